/*
 * Produces the toString text by DES-decrypting a Base64 table entry, reached through a
 * MutableCallSite that is linked once on first use. The static block sizes the cache and encrypted
 * arrays and fills encrypted through initTable. callSite then invokes the linked target with an
 * index and a long key, and static method a turns the key into eight DES key bytes, decrypts the
 * entry at that index and caches the text. CallLinkage keeps the linked handle and call site in a
 * two-slot atomic array, so linking runs once and a failure is stored and rethrown on every later
 * call.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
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

public class ObfuscatedStrings implements TrafficTracker, Packet {

    private static String[] cache;
    private static String[] encrypted;
    private static long seed;

    @Override
    public void process(ByteBuf buffer, CaptchaPart part) {
        // do nothing
    }

    /**
     * Returns the shared PacketType.EMPTY, since process and write carry no data for this type.
     */
    @Override
    public PacketType snapshot() {
        return PacketType.EMPTY;
    }

    @Override
    public void write(ByteBuf part, CaptchaPart skin) {
        // do nothing
    }

    @Override
    public String toString() {
        // Uses index 0 and a key formed by XORing two stored constants, so the text is decrypted
        // on the first call and served from the cache afterwards.
        return callSite(zeroIndex, toStringKey ^ toStringMask);
    }

    /**
     * Runs from the static block once cache and encrypted exist; any throwable, checked or not,
     * leaves through rethrow and so makes class initialization fail.
     */
    private static void initTable() {
        try {
            seed = -3583864663342512475L;
            long desKey = seed ^ 0xccfd33b077784e8bL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            // Splits the long into eight bytes, most significant first: shifting left by i*8
            // brings byte i to the top and >>> 56 extracts it, so 0x0102030405060708 gives the
            // bytes 1 through 8.
            byte[] key = new byte[8];
            key[0] = (byte) (desKey >>> 56);
            for (int i = 1; i < 8; i++) {
                key[i] = (byte) (desKey << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));

            // With count 1 the loop body runs once, so only case 0 executes and fills
            // encrypted[0], the only slot since tableSize is 1.
            int count = 1;
            for (int i = 0; i < count; i++) {
                switch (i) {
                    case 0:
                        encrypted[0] = StringCipher.decode("", (byte) 93, 67);
                        break;
                    case 1:
                        encrypted[0] = EncodedStringTable.decode("", (byte) 93, 65);
                        break;
                    case 2:
                        encrypted[0] = EncodedStrings.decode("", (byte) 93, 70);
                        break;
                    case 4:
                        encrypted[0] = DescriptorCipher.decode("", (byte) 93, 65);
                        break;
                    default:
                        break;
                }
            }
        }
        catch (Throwable throwable) {
            // rethrow never returns; writing throw only satisfies the compiler while the original
            // throwable leaves unwrapped.
            throw rethrow(throwable);
        }
    }

    // looked up by this exact name in createCallSite
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is XORed with 0x63 and with the same mask initTable uses before being
        // split into DES key bytes.
        long desKey = key ^ 0x63L ^ 0xccfd33b077784e8bL;

        // Decryption happens once per index; later calls return the cached string without touching
        // the cipher.
        if (cache[index] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            }
            catch (Exception e) {
                // Failure to obtain the cipher or key factory surfaces as an unchecked
                // RuntimeException with a decoded message.
                throw new RuntimeException(CipherErrorStrings.decode("", (byte) 46, 70));
            }
            byte[] desKeyEncoded = new byte[8];
            desKeyEncoded[0] = (byte) (desKey >>> 56);
            for (int i = 1; i < 8; i++) {
                desKeyEncoded[i] = (byte) (desKey << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(desKeyEncoded)), new IvParameterSpec(new byte[8]));
            // The entry is Base64-decoded, decrypted and read as UTF-8; bad padding or a wrong key
            // throws here, before anything is cached.
            cache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encrypted[index])), StandardCharsets.UTF_8);
        }
        return cache[index];
    }

    /**
     * Finds a static method of this class by a byte-built name and a decoded descriptor, adapts it
     * with asType to the requested type and wraps it in a MutableCallSite. Any lookup or
     * adaptation failure becomes a RuntimeException carrying the requested name and type.
     */
    private static Object createCallSite(MethodHandles.Lookup caller, String name, MethodType type) {
        try {
            return new MutableCallSite(caller.findStatic(
                            ObfuscatedStrings.class,
                            new String(new byte[]{97}, StandardCharsets.UTF_8),
                            MethodType.fromMethodDescriptorString(DescriptorCipher.decodeDescriptor("", (byte) 80, 69),
                                    ObfuscatedStrings.class.getClassLoader())
                    ).asType(type));
        }
        catch (Exception e) {
            throw new RuntimeException(MessageStrings.decode("", (byte) 80, 69)
                    + name + MessagePartStrings.decode("", (byte) 80, 65)
                    + type.toString()
                    , e);
        }
    }

    /**
     * Looks up, once, a static method of this class with the signature from bootstrapType and
     * stores it in slot 1. Reflective failures are converted by failure and a LinkageError is
     * stored as is, so every later call rethrows the same error from get.
     */
    private static MethodHandle callHandle() {
        CallLinkage linkage = CallLinkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(1, MethodHandles.lookup().findStatic(
                                ObfuscatedStrings.class,
                                new String(new byte[]{}, StandardCharsets.UTF_8),
                                bootstrapType()
                        )
                        , null
                );
            }
            catch (ReflectiveOperationException exception) {
                linkage = CallLinkage.keep(1,null, CallLinkage.failure(exception));
            }
            catch (LinkageError error) {
                linkage = CallLinkage.keep(1,null, error);
            }
        }
        return ((MethodHandle) linkage.get());
    }

    /**
     * The (Lookup, String, MethodType) to Object shape that site later feeds through
     * invokeWithArguments.
     */
    private static MethodType bootstrapType() {
        Class<?>[] params = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, params);
    }

    /**
     * On first use, slot 0 is linked by calling the handle from callHandle with a lookup, an empty
     * name and the (int, long) to String type; site rejects any call site whose target type
     * differs.
     */
    private static String callSite(int i, long p0) {
        CallLinkage linkage = CallLinkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(0, CallLinkage.site(
                                    callHandle()
                                    , MethodHandles.lookup()
                                    , ""
                                    , stringType()
                                )
                        , null
                );
            }
            catch (LinkageError x) {
                linkage = CallLinkage.keep(0,null, x);
            }
        }
        try {
            // invokeExact demands the exact type (int, long) returning String, which the cast and
            // parameter types here supply; any throwable from the target is passed on unwrapped.
            return (String) (((CallSite) linkage.get()).getTarget()).invokeExact(i, p0);
        }
        catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    private static MethodType stringType() {
        Class<?>[] params = {int.class, long.class};
        return MethodType.methodType(String.class, params);
    }

    /**
     * Erasure makes the cast unchecked, so checked throwables escape undeclared; the
     * RuntimeException return type lets callers write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * Holds either a linked value or the LinkageError from linking it; slot 0 of cells is the call
     * site and slot 1 the bootstrap handle.
     */
    private static final class CallLinkage {
        static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(2);
        final Object value;
        final LinkageError error;

        CallLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallLinkage keep(int index, Object value, LinkageError error) {
            // compareAndSet keeps only the first stored linkage, so racing threads all return the
            // same cell contents, including a stored failure.
            cells.compareAndSet(index, null, new CallLinkage(value, error));
            return cells.get(index);
        }

        /**
         * Rethrows the stored error on each call, so a failed link is never retried.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * args[2] is the requested MethodType, and the handle's result must be a CallSite whose
         * target has exactly that type. Errors pass through; other throwables, including the
         * ClassCastException and WrongMethodTypeException thrown here, become
         * BootstrapMethodError.
         */
        static Object site(MethodHandle handle, Object... args) {
            try {
                Object callSite = handle.invokeWithArguments(args);
                if (!(callSite instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (((CallSite) callSite).getTarget().type().equals(args[2])) {
                    return callSite;
                }
                throw new WrongMethodTypeException();
            }
            catch (Error e) {
                throw e;
            }
            catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Requires a handle with at least two parameters and a Lookup first; its result goes
         * through identity on the class in args[2], so a value of another class fails and ends up
         * as BootstrapMethodError.
         */
        static Object constant(MethodHandle handle, Object... args) {
            try {
                if (handle.type().parameterCount() < 2 || handle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity(((Class<?>) args[2])).invoke(handle.invokeWithArguments(args));
            }
            catch (Error e) {
                throw e;
            }
            catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * A LinkageError cause is returned as is; otherwise the later instanceof checks replace
         * the IncompatibleClassChangeError default, and the new error's cause is the original
         * cause or, failing that, the exception itself.
         */
        static LinkageError failure(ReflectiveOperationException exception) {
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError) exception.getCause();
            } else {
                LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
                if (exception instanceof IllegalAccessException) {
                    error = new IllegalAccessError(exception.getMessage());
                }
                if (exception instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(exception.getMessage());
                }
                if (exception instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(exception.getMessage());
                }
                error.initCause(exception.getCause() == null ? exception : exception.getCause());
                return error;
            }
        }

        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

    /**
     * Integer.reverse of the sign bit gives 1. These initializers run before the static block
     * below because static initialization follows source order; placing that block above them
     * would size both arrays at 0.
     */
    private static int tableSize = Integer.reverse(Integer.MIN_VALUE);
    /**
     * ~11 + 1 is -11 and int shifts use only the low five bits, so 2048 << 21 overflows to 0 while
     * 2048 >>> 11 is 1, making cacheSize 1.
     */
    private static int cacheSize = 2048 >>> 11 | 2048 << ~11 + 1;
    private static int zeroIndex = 0;
    /**
     * Only the XOR of these two reversed constants is used, as the key toString passes.
     */
    private static long toStringKey = Long.reverse(-6530036572321889677L);
    private static long toStringMask = Long.reverse(-4179340454199820288L);

    static {
        cache = new String[cacheSize];
        encrypted = new String[tableSize];
        initTable();
    }
}
