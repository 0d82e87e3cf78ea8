/*
 * Inspects inbound Netty messages of one packet class, found by reflection, and reports a String
 * field and an int field from each to a VerificationListener while the player's settings say
 * checking is on. The class and its two fields are resolved once in the static initializer, and
 * only when the server version is before ServerVersion.LEGACY_LIMIT; otherwise they stay null and
 * the handler just passes messages along. Label and error text come from a six-entry table of
 * Base64 DES ciphertexts, which a decrypts and caches. The stringSite methods reach a through
 * lazily linked call sites whose links are stored in a shared seven-cell atomic array.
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
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

/**
 * Per-connection duplex handler: instances hold the listener and settings, while the packet class
 * and fields are static and shared by every instance.
 */
public class PacketInterceptor extends ChannelDuplexHandler {
    private final VerificationListener listener;
    private final PlayerHandle settings;

    /**
     * Null means resolution was skipped or failed, which turns inspection off for all instances.
     */
    private static Class<?> packetClass;
    /**
     * Both field handles are only set if packetClass was found.
     */
    private static Field nameField;
    private static Field countField;

    public PacketInterceptor(
            VerificationListener listener,
            PlayerHandle settings
    ) {
        this.listener = listener;
        this.settings = settings;
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        try {
            // All three null checks are needed because static setup can stop partway. The exact
            // class comparison skips subclasses, and settings.isChecking() is only asked for
            // messages that match.
            if (packetClass != null && nameField != null && countField != null &&
                    msg.getClass() == packetClass && settings.isChecking()) {
                String name = (String) nameField.get(msg);
                // Field.get returns a boxed Integer, which the cast unboxes.
                int count = (int) countField.get(msg);
                listener.onPacketRead(settings, name, count);
            }
        } catch (Exception e) {
            // Failures are logged, not rethrown. The message is table entry 0 (stringIndex
            // reverses 0 to 0).
            ErrorLogger.logError(stringSite5(stringIndex, errorKey), e);
        } finally {
            // Placed in finally so the message reaches the next handler even when reading or
            // logging throws; without it matching packets would be dropped.
            super.channelRead(ctx, msg);
        }
    }

    /**
     * These initializers run before the static block below, so every index and key is set before
     * any string is decrypted.
     */
    private static int stringIndex = Integer.reverse(0);
    /**
     * The same reversed literal is used for nameKeyC, errorSalt and logKey, so these four keys are
     * equal.
     */
    private static long errorKey = Long.reverse(-4130371259970659956L);
    /**
     * Integer.reverse mirrors bit order: 1610612736 has bits 29 and 30 set, which become bits 2
     * and 1, giving 6, the size of the decrypted cache.
     */
    private static int decryptedCount = Integer.reverse(1610612736);
    /**
     * Reversing Integer.MIN_VALUE (only bit 31) gives 1, the table entry for LABEL.
     */
    private static int labelIndex = Integer.reverse(Integer.MIN_VALUE);
    private static long cipherKey;
    private static java.lang.String[] decryptedStrings;
    private static java.lang.String[] encryptedStrings;
    /**
     * Java takes int shift counts mod 32, so this is 48 >>> 3 = 6 OR 48 << 29, which overflows to
     * 0: the encrypted table also has 6 entries.
     */
    private static int encryptedCount = (48 >>> 67 | 48 << -67) & ~0;
    public static final java.lang.String LABEL;
    /**
     * labelKeyA/B equal nameKeyA/B, so LABEL and the first packet name use the same combined key.
     */
    private static long labelKeyA = Long.reverse(-8453826902246336116L);
    private static long labelKeyB = Long.reverse(5476377146882523136L);
    /**
     * 1073741824 is bit 30, which reverses to bit 1, giving 2 candidate packet names.
     */
    private static int nameCount = Integer.reverse(1073741824);
    private static int zeroIndex = 0 >>> 198 | 0 << ~198 + 1;
    /**
     * 104 mod 32 is 8 and 512 >>> 8 is 2, while 512 << 24 overflows to 0, so the first name comes
     * from entry 2.
     */
    private static int nameOffsetA = 512 >>> 104 | 512 << -104;
    private static long nameKeyA = Long.reverse(-8453826902246336116L);
    private static long nameKeyB = Long.reverse(5476377146882523136L);
    /**
     * 4 >>> 2 is 1 and 4 << 30 overflows to 0, so the second name is stored at array slot 1.
     */
    private static int nameIndexB = (4 >>> 162 | 4 << -162) & ~0;
    /**
     * -1073741824 has bits 30 and 31, which reverse to bits 1 and 0, giving entry 3 for the second
     * name.
     */
    private static int nameOffsetB = Integer.reverse(-1073741824);
    private static long nameKeyC = Long.reverse(-4130371259970659956L);
    /**
     * 262144 >>> 16 is 4 and the left shift by 16 overflows to 0. ANDed with errorIndexB (-1
     * reversed is -1) the error message index stays 4.
     */
    private static int errorIndexA = (262144 >>> 16 | 262144 << ~16 + 1) & ~0;
    private static int errorIndexB = Integer.reverse(-1);
    private static long errorSalt = Long.reverse(-4130371259970659956L);
    private static int fieldIndexA = Integer.reverse(0);
    private static int fieldIndexB = 0 >>> 149 | 0 << ~149 + 1;
    /**
     * -2147483646 is 0x80000002; with counts mod 32 this is >>> 31 = 1 OR << 1 = 4, so 5.
     * logIndexB evaluates to -1, leaving entry 5 for the init-failure log.
     */
    private static int logIndexA = (-2147483646 >>> 95 | -2147483646 << -95) & ~0;
    private static int logIndexB = (-1 >>> 233 | -1 << -233) & ~0;
    private static long logKey = Long.reverse(-4130371259970659956L);

    static {
        decryptedStrings = new java.lang.String[decryptedCount];
        encryptedStrings = new java.lang.String[encryptedCount];
        // Must come after both arrays are sized and before the first stringSite call, because a
        // reads encryptedStrings.
        initEncryptedStrings();
        LABEL = stringSite0(labelIndex, labelKeyA ^ labelKeyB);
        try {
            // On later versions nothing is resolved and the handler only forwards messages.
            if (ServerVersion.getCurrent().isBefore(ServerVersion.LEGACY_LIMIT)) {
                String[] packetNames = new String[nameCount];
                // Slot 0 gets entry 2 and slot 1 gets entry 3; both candidates go to
                // findClassByName.
                packetNames[zeroIndex] = stringSite1(nameOffsetA, nameKeyA ^ nameKeyB);
                packetNames[nameIndexB] = stringSite2(nameOffsetB, nameKeyC);
                packetClass = ReflectiveSoundHandler.findClassByName(packetNames);
                if (packetClass != null) {
                    // fieldIndexA and fieldIndexB both evaluate to 0, and each lookup also passes
                    // the wanted field type.
                    nameField = ReflectionHelper.findFieldByIndex(packetClass, String.class, fieldIndexA);  // Campo para "String"
                    countField = ReflectionHelper.findFieldByIndex(packetClass, int.class, fieldIndexB);    // Campo para "int"
                } else {
                    // This is thrown inside the try, so the catch below logs it instead of failing
                    // class initialization.
                    throw new RuntimeException(stringSite3(errorIndexA & errorIndexB, errorSalt));
                }
            }
        } catch (Exception e) {
            // Catching Exception keeps class loading alive; any fields already assigned keep their
            // values.
            ErrorLogger.logError(stringSite4(logIndexA & logIndexB, logKey), e);
        }
    }

    // Decrypts the table entry at the given index once and caches it.
    private static java.lang.String a(int index, long littleEndianLong)
            throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException,
            IllegalBlockSizeException {
        // Callers pass a combined key, which is XORed here with the same constant
        // initEncryptedStrings uses before it becomes the DES key.
        littleEndianLong = littleEndianLong ^ 50L ^ 0x834b8f8bb70df798L;
        // Each index is decrypted once; later calls return the cached string.
        if (decryptedStrings[index] == null) {
            javax.crypto.Cipher cipher;
            javax.crypto.SecretKeyFactory keyFactory;
            try {
                cipher = javax.crypto.Cipher.getInstance(new java.lang.String(new byte[] {}, java.nio.charset.StandardCharsets.UTF_8));
                keyFactory = javax.crypto.SecretKeyFactory
                        .getInstance(new java.lang.String(new byte[] {}, java.nio.charset.StandardCharsets.UTF_8));
            } catch (java.lang.Exception e) {
                throw new java.lang.RuntimeException(StringDecoderA5.decode("", (byte) 74, 68));
            }
            // Splits the long into 8 bytes, most significant first, for the 8-byte DESKeySpec.
            byte[] bigEndianBytes = new byte[8];
            bigEndianBytes[0] = (byte) (int) (littleEndianLong >>> 56);

            for (int i = 1; i < 8; i++) {
                // Shifting left by 8*i then right by 56 isolates byte i; for i = 1 this is the
                // second-highest byte.
                bigEndianBytes[i] = (byte) (int) (littleEndianLong << i * 8 >>> 56);
            }
            cipher.init(
                    javax.crypto.Cipher.DECRYPT_MODE,
                    keyFactory.generateSecret(new javax.crypto.spec.DESKeySpec(bigEndianBytes)),
                    new javax.crypto.spec.IvParameterSpec(new byte[8]));
            // Decodes the Base64 entry, decrypts it, reads the result as UTF-8 and caches it under
            // the same index.
            decryptedStrings[index] = new java.lang.String(
                    cipher.doFinal(java.util.Base64.getDecoder().decode(encryptedStrings[index])),
                    java.nio.charset.StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    // Fills the table of encrypted strings.
    private static void initEncryptedStrings() {
        try {
            // Stored in a static field; the XOR on the next line derives the working key from it.
            cipherKey = 3574432315056567633L;
            long key = cipherKey ^ 0x834b8f8bb70df798L;
            javax.crypto.Cipher cipher = javax.crypto.Cipher
                    .getInstance(new java.lang.String(new byte[] {}, java.nio.charset.StandardCharsets.UTF_8));
            javax.crypto.SecretKeyFactory keyFactory = javax.crypto.SecretKeyFactory
                    .getInstance(new java.lang.String(new byte[] {}, java.nio.charset.StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);

            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
            }
            cipher.init(
                    javax.crypto.Cipher.DECRYPT_MODE,
                    keyFactory.generateSecret(new javax.crypto.spec.DESKeySpec(keyBytes)),
                    new javax.crypto.spec.IvParameterSpec(new byte[8]));
            // count is fixed at 1, so the loop runs once with step 0.
            for (int count = 1, step = 0; step < count; step++)
                switch (step) {
                    case 0:
                        // Fills entries 0 to 5, the indices the call sites use: 0 read error, 1
                        // LABEL, 2 and 3 packet names, 4 missing class, 5 setup failure.
                        encryptedStrings[0] = DescriptorDecoder2.decode("", (byte) 123, 67);
                        encryptedStrings[1] = ErrorMessageDecoder.decode("", (byte) 123, 68);
                        encryptedStrings[2] = StringDecoderF2.decode("", (byte) 123, 68);
                        encryptedStrings[3] = DescriptorDecoder2.decode("", (byte) 123, 67);
                        encryptedStrings[4] = StringDecoderC3.decode("", (byte) 123, 66);
                        encryptedStrings[5] = StringDecoderC.decode("", (byte) 123, 65);
                        break;
                    case 1:
                        encryptedStrings[0] = StringDecoderC.decodeEntry("", (byte) 123, 70);
                        encryptedStrings[1] = StringDecoderI.decode("", (byte) 123, 68);
                        encryptedStrings[2] = StringDecoderB5.decode("", (byte) 123, 65);
                        encryptedStrings[3] = DebugMessages.decode("", (byte) 123, 70);
                        encryptedStrings[4] = StringDecoderN.decode("", (byte) 123, 70);
                        encryptedStrings[5] = StringDecoderB4.decode("", (byte) 123, 66);
                        break;
                    case 2:
                        encryptedStrings[0] = StringDecoderE.decode("", (byte) 123, 68);
                        break;
                    case 3:
                    default:
                        break;
                    case 4:
                        encryptedStrings[0] = StringDecoderA5.decodeEntry("", (byte) 123, 69);
                }
        } catch (Throwable thrown) {
            // This method is called outside the static block's try, so anything rethrown here
            // fails class initialization.
            throw rethrowUnchecked(thrown);
        }
    }

    // Links a string call site to the static method "a".
    private static java.lang.Object bootstrap(
            MethodHandles.Lookup lookup, java.lang.String name, MethodType type) {
        try {
            // asType adapts a's handle to the type the caller asked for, so the call site's target
            // has exactly that type.
            return new MutableCallSite(
                    lookup.findStatic(
                            PacketInterceptor.class,
                            new java.lang.String(new byte[] {97}, java.nio.charset.StandardCharsets.UTF_8),
                            MethodType.fromMethodDescriptorString(
                                    StringDecoderB5.decode("", (byte) 108, 65), PacketInterceptor.class.getClassLoader()))
                            .asType(type));
        } catch (java.lang.Exception e) {
            // The message includes the requested name and type to identify which link failed.
            throw new java.lang.RuntimeException(
                    StringDecoderD3.decode("", (byte) 108, 68) + name + StringDecoderB3.decode("", (byte) 108, 65) + type.toString(), e);
        }
    }

    /**
     * T is inferred as an unchecked type, so checked throwables pass through unwrapped. The
     * RuntimeException return type lets callers write throw and satisfy flow analysis.
     */
    private static <T extends java.lang.Throwable> RuntimeException rethrowUnchecked(java.lang.Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Cell 0 holds this site's link. The first call builds it, and a LinkageError is cached too,
     * so every later call fails the same way.
     */
    private static String stringSite0(int index, long key) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(0);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringCallType()), null);
            } catch (LinkageError e) {
                link = CallSiteLinkage.keep(0, null, e);
            }
        }
        try {
            // invokeExact needs exactly (int, long)String, which the cast and argument types
            // supply; throwables from a propagate unchanged.
            return (String) ((CallSite) link.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 1 caches the bootstrap handle shared by all six string sites. Reflective failures are
     * converted to a LinkageError so callers handle one error type.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage link = CallSiteLinkage.cells.get(1);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(
                        PacketInterceptor.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                link = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e));
            } catch (LinkageError e) {
                link = CallSiteLinkage.keep(1, null, e);
            }
        }
        return (MethodHandle) link.get();
    }

    /**
     * Signature (Lookup, String, MethodType)Object, the shape of bootstrap.
     */
    private static MethodType bootstrapType() {
        Class<?>[] p = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(java.lang.Object.class, p);
    }

    /**
     * Matches a's (int, long) parameters and String result; site compares the linked target
     * against this type.
     */
    private static MethodType stringCallType() {
        Class<?>[] p = {int.class, long.class};
        return MethodType.methodType(String.class, p);
    }

    /**
     * Each cell holds either a value or the LinkageError from linking it. Cells 0 and 2 to 6
     * belong to the string sites, cell 1 to the bootstrap handle.
     */
    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells =
                new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object v, LinkageError e) {
            value = v;
            error = e;
        }

        static CallSiteLinkage keep(int cell, Object v, LinkageError e) {
            // The compare-and-set only fills an empty cell, so under concurrent first calls the
            // first stored link wins and every caller gets that one back.
            cells.compareAndSet(cell, null, new CallSiteLinkage(v, e));
            return cells.get(cell);
        }

        Object get() {
            // A stored error is rethrown on each use rather than retrying the link.
            if (error != null) throw error;
            return value;
        }

        /**
         * args are (lookup, name, type). The result must be a CallSite whose target type equals
         * args[2]; Errors pass through, anything else becomes BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                java.lang.Object x = bootstrap.invokeWithArguments(args);
                if (!(x instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) x).getTarget().type().equals(args[2]))
                    throw new WrongMethodTypeException();
                return x;
            } catch (Error e) {
                throw e;
            } catch (Throwable th) {
                throw new BootstrapMethodError(th);
            }
        }

        static java.lang.Object constant(MethodHandle bootstrap, Object... args) {
            try {
                // Requires at least two parameters with a Lookup first. The identity handle for
                // args[2] then casts or unboxes the bootstrap result to that class.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                java.lang.Object obj = bootstrap.invokeWithArguments(args);
                return MethodHandles.identity((Class<?>) args[2]).invoke(obj);
            } catch (Error e) {
                throw e;
            } catch (Throwable th) {
                throw new BootstrapMethodError(th);
            }
        }

        /**
         * A LinkageError cause is returned directly. Otherwise IllegalAccess, NoSuchMethod and
         * NoSuchField map to their Error forms, anything else to IncompatibleClassChangeError,
         * with the cause set to the original cause or the exception itself.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError)
                return (LinkageError) e.getCause();
            LinkageError out = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException)
                out = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException)
                out = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException)
                out = new NoSuchFieldError(e.getMessage());
            out.initCause(e.getCause() == null ? e : e.getCause());
            return out;
        }

        /**
         * Same unchecked rethrow as rethrowUnchecked, used by the sites.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }

    /**
     * Same as stringSite0 but on cell 2. If the bootstrap handle failed, its LinkageError is
     * caught here and cached in this site's cell as well.
     */
    private static String stringSite1(int index, long key) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(2);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringCallType()), null);
            } catch (LinkageError e) {
                link = CallSiteLinkage.keep(2, null, e);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 3 version, used for the second packet name.
     */
    private static String stringSite2(int index, long key) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(3);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringCallType()), null);
            } catch (LinkageError e) {
                link = CallSiteLinkage.keep(3, null, e);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 4 version, used for the missing-class exception message.
     */
    private static String stringSite3(int index, long key) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(4);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringCallType()), null);
            } catch (LinkageError e) {
                link = CallSiteLinkage.keep(4, null, e);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 5 version, used when static setup throws.
     */
    private static String stringSite4(int index, long key) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(5);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringCallType()), null);
            } catch (LinkageError e) {
                link = CallSiteLinkage.keep(5, null, e);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 6 version, used by channelRead's error log, so it is first linked on the first read
     * failure.
     */
    private static String stringSite5(int index, long key) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(6);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringCallType()), null);
            } catch (LinkageError e) {
                link = CallSiteLinkage.keep(6, null, e);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

}
