/*
 * Inspects inbound Netty messages for one reflectively resolved packet class, and passes each
 * matching message's text and id to a ConnectionFilter. A message is inspected only when all three
 * reflective handles are set, its runtime class is exactly that class, and the guard reports a
 * connected player. The static initializer first fills the encoded string table. It then obtains
 * the handler name, the candidate class names and the error texts through six call sites, each
 * linked once to a MutableCallSite whose target is the caching DES decryptor a. Init failures
 * after the string table is built are reported, not thrown, which leaves the handles null so
 * inspection is skipped. Every message is forwarded down the pipeline in a finally block,
 * including when inspection fails.
 */
package com.prisarel.antibot;

import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class PacketReadHandler extends ChannelDuplexHandler {

    /**
     * Final, and assigned exactly once in the static block from encoded entry 1.
     */
    public static final String handlerName;
    /**
     * These three stay null unless the version check passes and the class and both fields resolve,
     * so channelRead tests all three before reading.
     */
    private static Field messageField;
    private static Field idField;
    private static Class<?> handledClass;

    /**
     * Each index below is paired with a mask of -1, so index & mask yields the index unchanged;
     * for example nameIndex & nameIndexMask = 1 & -1 = 1.
     */
    private static long cipherKey = Long.reverse(-6100362368013934804L);
    private static int errorArgCount = 0>>>141 | 0<<(~141+1); // 0
    private static int tableSize = 768>>>71 | 768<<(~71+1); // 6
    private static int stringCount = 96>>>4 | 96<<(~4+1); // 6
    private static int nameIndex = 2048>>>43 | 2048<<(-43); // 1
    private static int nameIndexMask = Integer.reverse(-1); // -1
    private static long nameKey = Long.reverse(-6100362368013934804L);
    private static int arraySize = 4096>>>171 | 4096<<(-171); // 2
    private static int firstClassSlot = Integer.reverse(0); // 0
    private static int firstClassIndex = Integer.reverse(1073741824); // 2
    private static long firstClassKey = Long.reverse(-6100362368013934804L);
    private static int secondClassSlot = 32768>>>207 | 32768<<(-207); // 1
    private static int secondClassIndex = 1536>>>233 | 1536<<(~233+1); // 3
    private static int secondClassMask = Integer.reverse(-1); // -1
    private static long secondClassKey = Long.reverse(-6100362368013934804L);
    private static int missingClassIndex = Integer.reverse(536870912); // 4
    private static int missingClassMask = -1>>>64 | -1<<(~64+1); // -1
    private static long missingClassKey = Long.reverse(-6100362368013934804L);
    private static int messageFieldIndex = Integer.reverse(0); // 0
    private static int idFieldIndex = 0>>>220 | 0<<(~220+1); // 0
    private static int initErrorIndex = -2147483646>>>191 | -2147483646<<(~191+1); // 5
    private static long initErrorKey = Long.reverse(-6965053496469070036L);
    private static long initErrorKeyMask = Long.reverse(3746994889972252672L);
    private static int readErrorIndex = 0>>>48 | 0<<(-48); // 0
    private static int zeroLength = 0>>>129 | 0<<(~129+1); // 0
    private static int readErrorMask = -1>>>137 | -1<<(~137+1); // -1

    /**
     * Both tables hold six slots, so any index passed to a must be 0 to 5; decryptedCache is
     * filled lazily by a and encodedStrings eagerly by initEncodedStrings.
     */
    private static String[] decryptedCache = new String[tableSize];
    private static String[] encodedStrings = new String[stringCount];
    private static long cipherSeed;

    static {
        // Must run first, because every decryptSite call below reads encodedStrings; a failure
        // here escapes through rethrow and aborts class initialization.
        initEncodedStrings();
        handlerName = decryptSite0(nameIndex & nameIndexMask, nameKey);
        try {
            // On older versions nothing is resolved and the handler only forwards messages.
            if (MinecraftVersion.current().isAtLeast(MinecraftVersion.REQUIRED_VERSION)) {
                // Two candidate class names fill slots 0 and 1 from encoded entries 2 and 3, and
                // the first name that findClass resolves becomes handledClass.
                String[] possibleClasses = new String[arraySize];
                possibleClasses[firstClassSlot] = decryptSite1(firstClassIndex, firstClassKey);
                possibleClasses[secondClassSlot] = decryptSite2(secondClassIndex & secondClassMask, secondClassKey);
                handledClass = ReflectionHooks.findClass(possibleClasses);
                if (handledClass == null) {
                    // Thrown inside the try, so it ends up in the catch below and is reported with
                    // entry 5 rather than failing class initialization.
                    throw new RuntimeException(decryptSite3(missingClassIndex & missingClassMask, missingClassKey));
                }
                // The last argument picks among fields of the given type, so 0 selects the first
                // String field and the first int field.
                messageField = ReflectionUtil.findFieldAt(handledClass, String.class, messageFieldIndex);
                idField = ReflectionUtil.findFieldAt(handledClass, int.class, idFieldIndex);
            }
        } catch (Exception e) {
            // zeroLength gives an empty argument array, and the key is formed by XOR-ing two
            // reversed constants instead of using cipherKey.
            ErrorReporter.report(decryptSite4(initErrorIndex, initErrorKey ^ initErrorKeyMask), e, new Object[zeroLength]);
        }
    }

    /**
     * Lombok generates a constructor taking listener then guard, in declaration order, since both
     * fields are final.
     */
    private final ConnectionFilter listener;
    private final PlatformPlayer guard;

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        try {
            // The class test uses ==, so subclasses of handledClass are not inspected.
            if (handledClass != null && messageField != null && idField != null
                    && msg.getClass() == handledClass && guard.isConnected()) {
                String message = (String) messageField.get(msg);
                // Field.get returns a boxed Integer, which the cast unboxes.
                int id = (int) idField.get(msg);
                listener.handleMessage(guard, message, id);
            }
        } catch (Exception e) {
            // The message comes from entry 0, since 0 & -1 = 0.
            ErrorReporter.report(decryptSite5(readErrorIndex & readErrorMask, cipherKey), e, new Object[errorArgCount]);
            // The return does not skip forwarding, because the finally block still runs.
            return;
        } finally {
            // The message is passed on whether or not it was inspected or inspection threw.
            super.channelRead(ctx, msg);
        }
    }

    /**
     * Decodes the six Base64 ciphertexts into encodedStrings through helper decoders, each given a
     * byte and an int argument. The cipher built here from cipherSeed is initialized but not read
     * again within this method.
     */
    private static void initEncodedStrings() {
        try {
            cipherSeed = 3817498508958952185L;
            // For example, the key byte layout below turns k = 0x0102030405060708 into bytes 01 02
            // 03 04 05 06 07 08, most significant byte first.
            long k = cipherSeed ^ 0x6396f92ef4f65a6aL;

            Cipher c;
            SecretKeyFactory skf;

            c = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            skf = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(k >>> 56);
            for (int i = 1; i < 8; i++) {
                // Shifting left by i*8 moves byte i to the top, and >>> 56 brings it down; with i
                // = 1 and the example k this gives 0x02.
                keyBytes[i] = (byte)(k << (i * 8) >>> 56);
            }

            c.init(Cipher.DECRYPT_MODE, skf.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

            int index = 1;
            // With the bound at 1, only case 0 runs, and it fills all six slots; a larger bound
            // would let later cases overwrite entries already set.
            for (int x = 0; x < index; x++) {
                switch (x) {
                case 0:
                    encodedStrings[0] = StringDecoder14.decode(new String(new byte[] {}, StandardCharsets.UTF_8), (byte)33, 65);
                    encodedStrings[1] = StringDecoder4.decode(new String(new byte[] {}, StandardCharsets.UTF_8), (byte)33, 65);
                    encodedStrings[2] = StringDecoder3.expand(new String(new byte[] {}, StandardCharsets.UTF_8), (byte)33, 69);
                    encodedStrings[3] = ExceptionMessages.unscramble(new String(new byte[] {}, StandardCharsets.UTF_8), (byte)33, 66);
                    encodedStrings[4] = ParameterStrings.unpack(new String(new byte[] {}, StandardCharsets.UTF_8), (byte)33, 68);
                    encodedStrings[5] = ByteStringHelper.decode(new String(new byte[] {}, StandardCharsets.UTF_8), (byte)33, 65);
                    break;

                case 1:
                    encodedStrings[0] = ArrayStringHelper.decode(new String(new byte[] {}, StandardCharsets.UTF_8), (byte)33, 65);
                    encodedStrings[1] = DescriptorStrings.unmask(new String(new byte[] {}, StandardCharsets.UTF_8), (byte)33, 67);
                    encodedStrings[2] = StringDecoder22.unpack(new String(new byte[] {}, StandardCharsets.UTF_8), (byte)33, 68);
                    encodedStrings[3] = ChunkStringHelper.restore(new String(new byte[] {}, StandardCharsets.UTF_8), (byte)33, 70);
                    encodedStrings[4] = StringCrypt.unmask(new String(new byte[] {}, StandardCharsets.UTF_8), (byte)33, 67);
                    encodedStrings[5] = ExceptionMessageDecoder1.restore(new String(new byte[] {}, StandardCharsets.UTF_8), (byte)33, 70);
                    break;

                case 2:
                    encodedStrings[0] = StringDecoder11.unmask(new String(new byte[] {}, StandardCharsets.UTF_8), (byte)33, 67);
                    break;

                case 4:
                    encodedStrings[0] = CipherErrorStrings.unmask(new String(new byte[] {}, StandardCharsets.UTF_8), (byte)33, 67);
                    break;

                default:
                    break;
                }
            }
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    // Resolved by name ("a") from bootstrap(), so the name must stay.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is XOR-ed with 44 and a fixed constant before use, so callers pass a
        // pre-masked key.
        key = key ^ 44L ^ 0x6396f92ef4f65a6aL;

        // The cache is keyed only by index, so a later call with the same index returns the first
        // result whatever key it passes.
        if (decryptedCache[index] == null) {
            Cipher c;
            SecretKeyFactory skf;

            try {
                c = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                skf = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            } catch (Exception _e) {
                // Lookup failures for the cipher or key factory become an unchecked exception with
                // a decoded message, while init and doFinal failures propagate as the declared
                // checked exceptions.
                throw new RuntimeException(ByteStringHelper.restore(new String(new byte[] {}, StandardCharsets.UTF_8), (byte)45, 70));
            }

            // Same big-endian byte split as in initEncodedStrings: keyBytes[0] is the top byte of
            // key and keyBytes[7] the lowest.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte)(key << (i * 8) >>> 56);
            }
            // Uses a zero IV and decrypts the Base64-decoded entry, caching the UTF-8 result
            // before returning it.
            c.init(Cipher.DECRYPT_MODE, skf.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decryptedCache[index] = new String(c.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedCache[index];
    }

    /**
     * Bootstrap for the decrypt call sites. It finds the static method a under a decoded
     * descriptor and adapts it with asType to the requested type t. It returns a MutableCallSite
     * around that handle. Any lookup failure becomes a RuntimeException whose message includes the
     * requested name n and type t.
     */
    private static Object bootstrap(MethodHandles.Lookup l, String n, MethodType t) {
        try {
            MethodHandle mh = l.findStatic(PacketReadHandler.class, new String(new byte[] {97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoder4.unmask(new String(new byte[] {}, StandardCharsets.UTF_8), (byte)24, 67), PacketReadHandler.class.getClassLoader())).asType(t);
            return new MutableCallSite(mh);
        } catch (Exception e) {
            throw new RuntimeException(ChunkStringHelper.unpack(new String(new byte[] {}, StandardCharsets.UTF_8), (byte)24, 68) + n + ErrorMessages.restore(new String(new byte[] {}, StandardCharsets.UTF_8), (byte)24, 70) + t.toString(), e);
        }
    }

    /**
     * Throws any Throwable unchecked: T is inferred as RuntimeException at the call site, so
     * checked exceptions need no declaration. The return type lets callers write throw rethrow(e)
     * to end a path.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Links call site 0 on first use and caches it in cell 0, then invokes its target. invokeExact
     * needs an exact (int,long)String type, which the argument types and the String cast supply. A
     * link failure is stored, so every later call rethrows the same error.
     */
    private static String decryptSite0(int index, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable error) {
            throw CallSiteLinkage.pass(error);
        }
    }

    /**
     * Looks up the bootstrap handle once, with bootstrapType, and caches it in cell 1, which all
     * six decrypt sites share. A reflective failure is stored as the matching LinkageError, and
     * linkage.get() rethrows it on each use.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(PacketReadHandler.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * The (Lookup, String, MethodType) parameter shape of an invokedynamic bootstrap returning
     * Object, matching bootstrap above.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    /**
     * Matches the signature of a, and site checks each linked target against this exact type.
     */
    private static MethodType decryptType() {
        return MethodType.methodType(String.class, new Class<?>[] {int.class, long.class});
    }

    /**
     * Same linking scheme as decryptSite0, using cell 2.
     */
    private static String decryptSite1(int index, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable error) {
            throw CallSiteLinkage.pass(error);
        }
    }

    /**
     * Same linking scheme as decryptSite0, using cell 3.
     */
    private static String decryptSite2(int index, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable error) {
            throw CallSiteLinkage.pass(error);
        }
    }

    /**
     * Same linking scheme as decryptSite0, using cell 4.
     */
    private static String decryptSite3(int index, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable error) {
            throw CallSiteLinkage.pass(error);
        }
    }

    /**
     * Same linking scheme as decryptSite0, using cell 5.
     */
    private static String decryptSite4(int index, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable error) {
            throw CallSiteLinkage.pass(error);
        }
    }

    /**
     * Same linking scheme as decryptSite0, using cell 6.
     */
    private static String decryptSite5(int index, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable error) {
            throw CallSiteLinkage.pass(error);
        }
    }

    /**
     * Holds one linkage result, or the error from producing it, per slot. Slots 0 and 2 to 6 hold
     * call sites, and slot 1 holds the bootstrap handle.
     */
    private static final class CallSiteLinkage {
        /**
         * Seven slots, one for each linkage id used above; an id of 7 or more would throw
         * IndexOutOfBoundsException.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet from null means the first stored result wins when threads race. Each
         * caller gets the stored value back rather than its own, so all threads share one linkage.
         */
        static CallSiteLinkage keep(int id, Object value, LinkageError error) {
            cells.compareAndSet(id, null, new CallSiteLinkage(value, error));
            return cells.get(id);
        }

        /**
         * A stored error is rethrown on every call, so a failed link is never retried.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Invokes the bootstrap handle with (lookup, name, type). It requires the result to be a
         * CallSite whose target type equals arguments[2], the requested type. Errors pass through
         * unchanged, and any other Throwable is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle handle, Object... arguments) {
            try {
                Object result = handle.invokeWithArguments(arguments);
                if (!(result instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) result).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
                return result;
            } catch (Error error) {
                throw error;
            } catch (Throwable error) {
                throw new BootstrapMethodError(error);
            }
        }

        /**
         * Requires a handle with at least two parameters, the first a Lookup. It invokes the
         * handle and passes the result through an identity handle of the class in arguments[2],
         * which casts it to that class. Failures map to BootstrapMethodError as in site.
         */
        static Object constant(MethodHandle handle, Object... arguments) {
            try {
                if (handle.type().parameterCount() < 2 || handle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(handle.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable error) {
                throw new BootstrapMethodError(error);
            }
        }

        /**
         * Converts a reflective exception into the matching LinkageError. A cause that is already
         * a LinkageError is returned as is. Otherwise the default IncompatibleClassChangeError is
         * replaced by IllegalAccessError, NoSuchMethodError or NoSuchFieldError when the exception
         * type matches.
         */
        static LinkageError failure(ReflectiveOperationException error) {
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError) error.getCause();
            }
            LinkageError linkage = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) {
                linkage = new IllegalAccessError(error.getMessage());
            }
            if (error instanceof NoSuchMethodException) {
                linkage = new NoSuchMethodError(error.getMessage());
            }
            if (error instanceof NoSuchFieldException) {
                linkage = new NoSuchFieldError(error.getMessage());
            }
            // Chains the original cause, or the exception itself when it has none, so the root
            // failure stays visible.
            linkage.initCause(error.getCause() == null ? error : error.getCause());
            return linkage;
        }

        /**
         * Same unchecked rethrow as the outer rethrow, letting the sites propagate whatever
         * invokeExact threw without wrapping it.
         */
        static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
            throw (T) error;
        }
    }
}
