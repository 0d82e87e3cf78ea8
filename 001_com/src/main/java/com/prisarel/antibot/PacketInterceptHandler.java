/*
 * Watches inbound Netty messages on one player connection and acts on one packet class found by
 * reflection. When a message is exactly that class and the connection's settings report that
 * checking is on, it reads the packet's String and int fields and passes them to a
 * VerificationHandler's onFailure. The static initializer fills a six-entry encoded string table,
 * then resolves the packet class and its two fields only if the running server version is at least
 * a fixed known version. A failure there is logged and leaves the reflection fields null, so
 * channelRead then lets every message through untouched. Each text constant comes from one of six
 * lazily linked call sites, cached in a shared atomic slot array, whose target decrypts a table
 * entry and caches the plain text.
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
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Installed per connection with its own checker and settings; all reflection and string state is
 * static and shared by every instance.
 */
public class PacketInterceptHandler extends ChannelDuplexHandler {
    private static int secondClassNameIndex;
    private static long tableSeed;
    /**
     * Per-connection state, queried through isChecking on each read and passed back to the checker
     * on a match.
     */
    private final PlayerConnection settings;
    private static int handlerNameIndex;
    private static long readErrorKey;
    private static long secondClassNameKey;
    /**
     * Base64 ciphertexts indexed 0 to 5, filled once by initStrings before any decryption is
     * attempted.
     */
    private static String[] encodedStrings;
    private static long readErrorMask;
    private static Field stringField;
    private static Field intField;
    /**
     * Stays null unless the version check passes and a class name resolves, and in that case both
     * fields below also stay null.
     */
    private static Class<?> packetClass;
    private static int stringFieldIndex;
    private static int cacheSize;
    private static int intFieldIndex;
    private static int firstClassNameIndex;
    private static long handlerNameKey;
    private static long missingClassMask;
    private final VerificationHandler joinChecker;
    /**
     * Assigned in the static block from table entry 1, so reading it triggers the full static
     * setup, including the reflective lookup.
     */
    public static final String HANDLER_NAME;
    /**
     * Lazily filled plain-text cache, parallel to encodedStrings; a null slot means the entry has
     * not been decrypted yet.
     */
    private static String[] decryptedStrings;
    private static int setupErrorIndex;
    private static int secondClassSlot;
    private static int firstClassSlot;
    private static long setupErrorKey;
    /**
     * The expression evaluates to 0, the table entry used for the read-failure log message.
     */
    private static int readErrorIndex = (0 >>> 36 | 0 << -36) & ~0;
    private static int classNameCount;
    private static long firstClassNameKey;
    private static int missingClassIndex;
    private static long missingClassKey;
    private static long handlerNameMask;
    private static int tableSize;

    // Decrypts one entry of the string table and caches it; the name is looked up by the call site bootstrap
    private static String a(int index, long hash) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's hash is combined with two fixed constants, so the same index decrypts
        // correctly only with the matching hash passed by its call site.
        final long finalKey = hash ^ 0x77L ^ 0x191954d9e6b498aL;
        String str = decryptedStrings[index];
        // A cache hit returns at once, so each entry is decrypted at most once unless two threads
        // race past this check and both compute it.
        if (str != null) return str;
        Cipher cipher;
        SecretKeyFactory factory;
        try {
            cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
        } catch (Exception exception) {
            // Any failure to obtain the cipher or key factory becomes an unchecked exception
            // carrying a table-built message.
            throw new RuntimeException(ErrorMessages.decode("", (byte) 59, 65));
        }
        byte[] keyBytes = new byte[8];
        // The eight key bytes are the long's bytes from most to least significant: byte i is taken
        // by shifting the value left by i*8 and keeping its top eight bits.
        keyBytes[0] = (byte) (finalKey >>> 56);
        for (int i = 1; i < 8; i++) {
            keyBytes[i] = (byte) ((finalKey << i * 8) >>> 56);
        }
        Key desKey = factory.generateSecret(new DESKeySpec(keyBytes));
        AlgorithmParameterSpec ivParameterSpec = new IvParameterSpec(new byte[8]);
        cipher.init(Cipher.DECRYPT_MODE, desKey, ivParameterSpec);
        // Ciphertext is Base64-decoded, decrypted, read as UTF-8 and stored in the cache before it
        // is returned.
        decryptedStrings[index] = str = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        return str;
    }

    // Links a call site to the string decryptor above
    private static Object bootstrap(MethodHandles.Lookup caller, String invokedName, MethodType invokedType) {
        try {
            // The found static method is adapted with asType to the exact type the call site asked
            // for, so the later invokeExact with (int, long) and a String result matches.
            return new MutableCallSite(caller.findStatic(PacketInterceptHandler.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoder12.unmask("", (byte) 69, 66), PacketInterceptHandler.class.getClassLoader())).asType(invokedType));
        } catch (Exception exception) {
            // Lookup failures are rethrown unchecked, with the requested name and type in the
            // message and the original exception as cause.
            throw new RuntimeException(Base64Decoder.unscramble("", (byte) 69, 67) + invokedName + StringTableB.unscramble("", (byte) 69, 67) + invokedType.toString(), exception);
        }
    }

    public PacketInterceptHandler(VerificationHandler joinChecker, PlayerConnection settings) {
        this.joinChecker = joinChecker;
        this.settings = settings;
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        try {
            // The class test is exact equality, so subclasses of the resolved packet class are not
            // inspected; if any reflection piece is missing, nothing is read.
            if (packetClass == null || stringField == null || intField == null || msg.getClass() != packetClass || !this.settings.isChecking()) {
            } else {
                String message = (String) stringField.get(msg);
                // Field.get boxes a primitive int field to Integer, so the unboxing cast expects
                // the field found with Integer.TYPE.
                int option = (Integer) intField.get(msg);
                this.joinChecker.onFailure(this.settings, message, option);
            }
        } catch (Exception e) {
            // Reflection or checker errors are logged with table entry 0 and never stop the
            // pipeline.
            Logger3.error(PacketInterceptHandler.decryptSite5(readErrorIndex, readErrorKey ^ readErrorMask), e);
        } finally {
            // Runs on every path, so each message always continues down the pipeline whether or
            // not it was checked.
            super.channelRead(ctx, msg);
        }
    }

    static {
        // This key and mask pair is computed the same way as the handler-name and missing-class
        // pairs, so those three sites pass the same combined key.
        readErrorKey = Long.reverse(7671777761725249684L);
        readErrorMask = Long.reverse(-1297036692682702848L);
        // 1610612736 has only bits 30 and 29 set; reversing moves them to bits 1 and 2, giving 6
        // cache slots.
        cacheSize = Integer.reverse(1610612736);
        // Shifts are taken mod 32, so this rotates 1536 right by 8: 1536 >>> 8 is 6, and 1536 <<
        // 24 overflows to 0, giving 6 table entries.
        tableSize = (1536 >>> 200 | 1536 << -200) & ~0;
        handlerNameIndex = 65536 >>> 144 | 65536 << ~144 + 1;
        handlerNameKey = Long.reverse(7671777761725249684L);
        handlerNameMask = Long.reverse(-1297036692682702848L);
        // 1073741824 is bit 30 alone; reversed it becomes bit 1, so two class names are tried.
        classNameCount = Integer.reverse(1073741824);
        firstClassSlot = 0 >>> 38 | 0 << -38;
        firstClassNameIndex = (524288 >>> 178 | 524288 << -178) & ~0;
        firstClassNameKey = Long.reverse(-8901468866998175596L);
        // Rotating 268435456 right by 28 gives 1 and the left part overflows to 0, so the second
        // name goes in slot 1.
        secondClassSlot = (268435456 >>> 124 | 268435456 << ~124 + 1) & ~0;
        secondClassNameIndex = 805306368 >>> 28 | 805306368 << ~28 + 1;
        secondClassNameKey = Long.reverse(-8901468866998175596L);
        missingClassIndex = 128 >>> 69 | 128 << ~69 + 1;
        missingClassKey = Long.reverse(7671777761725249684L);
        missingClassMask = Long.reverse(-1297036692682702848L);
        stringFieldIndex = Integer.reverse(0);
        intFieldIndex = Integer.reverse(0);
        // 20971520 is 5 shifted left by 22; rotating right by 22 (182 mod 32) yields 5, the table
        // entry for the setup-failure log message.
        setupErrorIndex = 20971520 >>> 182 | 20971520 << ~182 + 1;
        setupErrorKey = Long.reverse(-8901468866998175596L);
        // Both arrays must exist before initStrings writes encodedStrings and before any call site
        // reads either array.
        decryptedStrings = new String[cacheSize];
        encodedStrings = new String[tableSize];
        PacketInterceptHandler.initStrings();
        HANDLER_NAME = PacketInterceptHandler.decryptSite0(handlerNameIndex, handlerNameKey ^ handlerNameMask);
        try {
            // On older servers the reflection fields stay null and the handler only forwards
            // messages.
            if (ServerVersion.create().isAtLeast(ServerVersion.knownVersionBravo)) {
                String[] packetClassNames = new String[classNameCount];
                packetClassNames[firstClassSlot] = PacketInterceptHandler.decryptSite1(firstClassNameIndex, firstClassNameKey);
                packetClassNames[secondClassSlot] = PacketInterceptHandler.decryptSite2(secondClassNameIndex, secondClassNameKey);
                // Two candidate class names from table entries 2 and 3 are handed over together; a
                // null result means neither produced a class.
                packetClass = PacketSender2.resolveFirstClass(packetClassNames);
                if (packetClass == null) {
                    // Thrown inside the try, so it is caught just below and logged rather than
                    // failing class initialization.
                    throw new RuntimeException(PacketInterceptHandler.decryptSite3(missingClassIndex, missingClassKey ^ missingClassMask));
                }
                // Both lookups pass index 0, selecting by type within the resolved class.
                stringField = ReflectionHelper.findFieldByIndexAndType(packetClass, String.class, stringFieldIndex);
                intField = ReflectionHelper.findFieldByIndexAndType(packetClass, Integer.TYPE, intFieldIndex);
            }
        } catch (Exception e) {
            // Any setup failure is logged with table entry 5; fields assigned before the failure
            // keep their values.
            Logger3.error(PacketInterceptHandler.decryptSite4(setupErrorIndex, setupErrorKey), e);
        }
    }

    // Fills the encoded string table; only the first variant is ever selected
    private static void initStrings() {
        try {
            // Kept in a static field; the decryption key is derived from it by a fixed XOR, in the
            // same way as the key in the decrypt method.
            tableSeed = 2963362904185106006L;
            long key = tableSeed ^ 0x191954d9e6b498aL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) ((key << i * 8) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int variantCount = 1;
            for (int variant = 0; variant < variantCount; variant++) {
                switch (variant) {
                    case 0:
                        encodedStrings[0] = CipherChunks.reveal("", (byte) 38, 70);
                        encodedStrings[1] = EncodedParts.decode("", (byte) 38, 65);
                        encodedStrings[2] = TextFragments.reveal("", (byte) 38, 70);
                        encodedStrings[3] = ErrorMessages.unmask("", (byte) 38, 66);
                        encodedStrings[4] = CipherChunks.unscramble("", (byte) 38, 67);
                        encodedStrings[5] = DataSegments.decode("", (byte) 38, 65);
                        break;
                    case 1:
                        encodedStrings[0] = CipherChunks.reveal("", (byte) 38, 70);
                        encodedStrings[1] = PayloadParts.unscramble("", (byte) 38, 67);
                        encodedStrings[2] = StringPieces.decipher("", (byte) 38, 68);
                        encodedStrings[3] = ConstantSlices.unmask("", (byte) 38, 66);
                        encodedStrings[4] = DataSegments.restore("", (byte) 38, 69);
                        encodedStrings[5] = ErrorMessages.decode("", (byte) 38, 65);
                        break;
                    case 2:
                        encodedStrings[0] = ErrorMessages.decipher("", (byte) 38, 68);
                        break;
                    case 4:
                        encodedStrings[0] = ConstantSlices.unscramble("", (byte) 38, 67);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable throwable) {
            // Checked exceptions escape undeclared from here; thrown during static initialization
            // they surface as ExceptionInInitializerError.
            throw rethrow(throwable);
        }
    }

    private static String decryptSite0(int index, long key) {
        // Slot 0 holds this site's linked call site; slot 1 is reserved for the shared bootstrap
        // handle and slots 2 to 6 for the other sites.
        CallSiteLinker linked = CallSiteLinker.methodPointerArray.get(0);

        if (linked == null) {
            try {
                // Links on first use only: the bootstrap runs with this class's lookup, an empty
                // name and the (int, long) String type, and the first result stored in the slot
                // wins.
                linked = CallSiteLinker.producePointer(0, CallSiteLinker.buildCallSite(bootstrapHandle(), MethodHandles.lookup(), "", decryptSiteType()), null);
            } catch (LinkageError error) {
                // A linkage failure is cached in the slot as well, so every later call rethrows
                // the same error instead of retrying.
                linked = CallSiteLinker.producePointer(0, null, error);
            }
        }

        try {
            // invokeExact needs the target type to be exactly (int, long) returning String, which
            // buildCallSite has already checked.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            // Rethrows whatever the target threw, without wrapping and without declaring it.
            throw CallSiteLinker.cleansePreservingKind(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteLinker linked = CallSiteLinker.methodPointerArray.get(1);

        if (linked == null) {
            try {
                // Resolved once and shared by all six sites; a failure is cached here and, when
                // thrown, also lands in the calling site's slot through that site's LinkageError
                // handler.
                linked = CallSiteLinker.producePointer(1, MethodHandles.lookup().findStatic(PacketInterceptHandler.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective failures are turned into the matching LinkageError first, because a
                // slot stores only LinkageError.
                linked = CallSiteLinker.producePointer(1, null, CallSiteLinker.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinker.producePointer(1, null, error);
            }
        }

        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // The lookup, name and type parameters returning Object match the bootstrap method's own
        // signature, as findStatic requires an exact match.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decryptSiteType() {
        // Must equal the type checked in buildCallSite and used by invokeExact in every site.
        Class<?>[] parameters = {Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, parameters);
    }

    private static String decryptSite1(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.methodPointerArray.get(2);

        if (linked == null) {
            try {
                linked = CallSiteLinker.producePointer(2, CallSiteLinker.buildCallSite(bootstrapHandle(), MethodHandles.lookup(), "", decryptSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.producePointer(2, null, error);
            }
        }

        try {
            // Same linking scheme as the first site, using slot 2.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.cleansePreservingKind(thrown);
        }
    }

    private static String decryptSite2(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.methodPointerArray.get(3);

        if (linked == null) {
            try {
                linked = CallSiteLinker.producePointer(3, CallSiteLinker.buildCallSite(bootstrapHandle(), MethodHandles.lookup(), "", decryptSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.producePointer(3, null, error);
            }
        }

        try {
            // Same linking scheme, using slot 3.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.cleansePreservingKind(thrown);
        }
    }

    private static String decryptSite3(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.methodPointerArray.get(4);

        if (linked == null) {
            try {
                linked = CallSiteLinker.producePointer(4, CallSiteLinker.buildCallSite(bootstrapHandle(), MethodHandles.lookup(), "", decryptSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.producePointer(4, null, error);
            }
        }

        try {
            // Same linking scheme, using slot 4.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.cleansePreservingKind(thrown);
        }
    }

    private static String decryptSite4(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.methodPointerArray.get(5);

        if (linked == null) {
            try {
                linked = CallSiteLinker.producePointer(5, CallSiteLinker.buildCallSite(bootstrapHandle(), MethodHandles.lookup(), "", decryptSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.producePointer(5, null, error);
            }
        }

        try {
            // Same linking scheme, using slot 5.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.cleansePreservingKind(thrown);
        }
    }

    private static String decryptSite5(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.methodPointerArray.get(6);

        if (linked == null) {
            try {
                linked = CallSiteLinker.producePointer(6, CallSiteLinker.buildCallSite(bootstrapHandle(), MethodHandles.lookup(), "", decryptSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.producePointer(6, null, error);
            }
        }

        try {
            // Same linking scheme, using slot 6; this site decrypts the read-failure message.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.cleansePreservingKind(thrown);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * Holds either a linked value or the LinkageError from linking it, so one attempt decides a
     * slot for good.
     */
    private static final class CallSiteLinker {
        final Object value;
        final LinkageError error;
        static final AtomicReferenceArray<CallSiteLinker> methodPointerArray;

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinker producePointer(int index, Object value, LinkageError error) {
            // compareAndSet only fills an empty slot, so under a race every thread ends up with
            // the first stored holder, not necessarily its own.
            methodPointerArray.compareAndSet(index, null, new CallSiteLinker(value, error));
            return methodPointerArray.get(index);
        }

        Object get() {
            if (this.error != null) {
                // A cached failure is rethrown on each access rather than retried.
                throw this.error;
            }
            return this.value;
        }

        static Object buildCallSite(MethodHandle handle, Object... args) {
            try {
                Object result = handle.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                MethodType foundType = ((CallSite) result).getTarget().type();
                // args[2] is the requested call site type, the third argument after the lookup and
                // the name.
                Object expectedType = args[2];
                if (!foundType.equals(expectedType)) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error throwable) {
                // Errors pass through unchanged, while other throwables, including the
                // ClassCastException and WrongMethodTypeException above, become
                // BootstrapMethodError, which the callers catch as a LinkageError.
                throw throwable;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object producePlainValue(MethodHandle handle, Object... args) {
            try {
                if (handle.type().parameterCount() < 2 || handle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(handle.invokeWithArguments(args));
            } catch (Error throwable) {
                throw throwable;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException exception) {
            LinkageError error;
            // A LinkageError cause is reused directly; otherwise the error kind follows the
            // exception type, and later checks replace earlier ones.
            if (exception.getCause() instanceof LinkageError) {
                error = (LinkageError) exception.getCause();
            } else {
                error = new IncompatibleClassChangeError(exception.getMessage());
                if (exception instanceof IllegalAccessException) {
                    error = new IllegalAccessError(exception.getMessage());
                }
                if (exception instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(exception.getMessage());
                }
                if (exception instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(exception.getMessage());
                }
                // For example, an IllegalAccessException with no cause becomes an
                // IllegalAccessError whose cause is that exception; initCause is allowed because
                // the new error was built without a cause.
                error.initCause(exception.getCause() == null ? exception : exception.getCause());
            }
            return error;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException cleansePreservingKind(Throwable throwable) throws T {
            throw (T) throwable;
        }

        static {
            // Seven slots: six call sites plus the one shared bootstrap handle.
            methodPointerArray = new AtomicReferenceArray<>(7);
        }
    }
}
