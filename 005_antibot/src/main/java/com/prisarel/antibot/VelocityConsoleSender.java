/*
 * Wraps a Velocity console source as a MessageSender: sendMessage trims a leading prefix character
 * and runs the rest as a console command, sendText prints formatted text to the console, isValid
 * checks permissions, and supply hands out the source. The prefix text is stored encrypted; the
 * static block fills encodedStrings, and getPrefix goes through siteDecrypt. siteDecrypt links a
 * MutableCallSite once, via bootstrap c, whose target a decrypts the text and caches it in
 * decodedStrings. Link results, whether success or LinkageError, are kept in CallSiteLinkage
 * cells, so later calls reuse them or rethrow the same error.
 */
package com.prisarel.antibot;

import com.velocitypowered.api.proxy.ConsoleCommandSource;
import com.velocitypowered.api.proxy.ProxyServer;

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

import lombok.AccessLevel;
import lombok.AllArgsConstructor;

/**
 * Lombok generates a private constructor taking proxy then source, in field order, so create is
 * the only way in from outside.
 */
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class VelocityConsoleSender implements MessageSender {

    private static int minimumLength;
    private static int firstCharIndex;
    private static int commandPrefixChar;
    private static int commandPrefixLength;
    private static int siteBase;
    private static int siteMask;
    /**
     * Passed by getPrefix as the long argument that a mixes into its key.
     */
    private static long cipherSeed;
    private static long keySeed;
    private static int decodedCacheSize;

    /**
     * Decryption cache indexed by string id, where a null slot means not yet decrypted; a indexes
     * this array and encodedStrings with the same id.
     */
    private static String[] decodedStrings;

    private static int encodedCount;

    private static String[] encodedStrings;

    static {
        // The order matters here: sizes are set before the arrays are allocated, and the arrays
        // before initStrings writes into them.
        minimumLength = (8388608 >>> 22 | 8388608 << ~22 + 1) & ~0;
        firstCharIndex = 0 >>> 36 | 0 << -36;
        commandPrefixChar = 3008 >>> 134 | 3008 << ~134 + 1;
        commandPrefixLength = (128 >>> 135 | 128 << -135) & ~0;
        siteBase = 0 >>> 231 | 0 << -231;
        siteMask = -1 >>> 112 | -1 << -112;
        cipherSeed = Long.reverse(-6995046616913090485L);
        decodedCacheSize = Integer.reverse(Integer.MIN_VALUE);
        encodedCount = Integer.reverse(Integer.MIN_VALUE);
        decodedStrings = new String[decodedCacheSize];
        // initStrings writes slot 0, so encodedCount must be at least one or the class fails to
        // initialise.
        encodedStrings = new String[encodedCount];
        initStrings();
    }

    /**
     * Used only to reach the command manager that runs console commands.
     */
    private final ProxyServer proxy;
    private final ConsoleCommandSource source;

    @Override
    public void sendMessage(String message) {
        // Drop a leading slash before running the text as a console command
        if (message.length() >= minimumLength) {
            // Reached only after the length check above, so the character lookup is guarded by
            // minimumLength.
            if (message.charAt(firstCharIndex) == commandPrefixChar) {
                message = message.substring(commandPrefixLength);
            }
        }

        // Runs asynchronously and ignores the returned future, so command failures are not seen by
        // this method.
        proxy.getCommandManager().executeImmediatelyAsync(source, message);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T supply() {
        // The caller picks T; a mismatched type fails with ClassCastException where the caller
        // uses the result.
        return (T) source;
    }

    @Override
    public String getPrefix() {
        // Goes through the linked call site on every call, but a caches the plaintext, so only the
        // first call decrypts.
        return siteDecrypt(siteBase & siteMask, cipherSeed);
    }

    // Call-site bootstrap, looked up by the name "c"
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // Finds the target by name and descriptor, and asType adapts it to the requested type.
            // Any failure becomes a RuntimeException carrying the name and type, which
            // CallSiteLinkage.site then wraps in BootstrapMethodError.
            return new MutableCallSite(lookup.findStatic(VelocityConsoleSender.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorTextDecoder.decode("\u00d1\u00f3\u00f5\u00d5\u00f9\u0118\u0110\u0126\u0112\u00e1\u011f\u0115\u0123\u011d\u00e6\u010b\u012d\u012c\u0124\u012a\u0124\u00f9",
                    (byte) 21, 66), VelocityConsoleSender.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(LinkErrorTextDecoder.decode("\u0457\u0464\u0463\u0426\u0466\u0462\u045d\u0466\u0471\u0460\u042d\u0460\u046e\u0475\u046b\u0465\u0473\u0479\u0435\u07bf\u07c9\u07bd\u07ad\u07bd\u07a0\u07d6\u07b1\u07aa\u044a",
                    (byte) 21, 67) + name + SeparatorTextDecoder.decode("\u050b", (byte) 21, 69) + type.toString(), e);
        }
    }

    // Decrypts and caches an encoded string; looked up by the name "a" from the bootstrap
    private static String a(int stringId, long dynamicKey) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's long is XORed with two fixed constants, so the key depends on the argument
        // passed through the call site.
        long key = dynamicKey ^ 0x3dL ^ 0x7931fa9d5430fac4L;
        // Only the first call for an id decrypts; later calls return the cached string.
        if (decodedStrings[stringId] == null) {
            Cipher desCipher;
            SecretKeyFactory desKeyFactory;

            try {
                desCipher = Cipher.getInstance(new String(new byte[]{(byte) (9 + 59), (byte) (56 + 13), 83,
                        (byte) (30 + 17), (byte) (5 + 62), (byte) (5 + 61), (byte) (14 + 53), 47, (byte) (44 + 36),
                        (byte) (70 + 5), (byte) (30 + 37), (byte) (16 + 67), (byte) (9 + 44), (byte) (62 + 18),
                        (byte) (40 + 57), (byte) (30 + 70), (byte) (54 + 46), (byte) (71 + 34), (byte) (95 + 15),
                        (byte) (76 + 27)}, StandardCharsets.UTF_8));
                desKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte) (51 + 18), 83}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Lookup failures become an unchecked exception; the checked exceptions declared
                // by a come from key generation, init and doFinal.
                throw new RuntimeException(CipherErrorTextDecoder.decode("\u016e\u017b\u017a\u013d\u017d\u0179\u0174\u017d\u0188\u0177\u0144\u0177\u0185\u018c\u0182\u017c\u018a\u0190\u014c\u04d6\u04e0\u04d4\u04c4\u04d4\u04b7\u04ed\u04c8\u04c1",
                        (byte) 70, 65));
            }

            // Splits the key into eight bytes, most significant first, so 0x0102030405060708L
            // yields {1,2,3,4,5,6,7,8}.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 64 - 8);

            for (int i = 1; i < 8; i++) {
                // Shifting left by i*8 drops the higher bytes, and the unsigned right shift by 56
                // keeps byte i alone.
                keyBytes[i] = (byte) (key << i * 8 >>> 64 - 8);
            }

            // The IV is a fixed block of eight zero bytes, so equal inputs always decrypt the same
            // way.
            desCipher.init(Cipher.DECRYPT_MODE, desKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The stored text is Base64 and is decoded before decryption; malformed Base64 throws
            // IllegalArgumentException from the decoder.
            decodedStrings[stringId] = new String(desCipher.doFinal(Base64.getDecoder().decode(encodedStrings[stringId])), StandardCharsets.UTF_8);
        }
        return decodedStrings[stringId];
    }

    private static void initStrings() {
        try {
            int stringCount = 1;
            keySeed = -3308147004762671292L;
            // Derives the key as a does, but without the extra 0x3d mix.
            long key = keySeed ^ 0x7931fa9d5430fac4L;

            Cipher desCipher = Cipher.getInstance(new String(new byte[]{68, (byte) (55 + 14), (byte) (16 + 67),
                    (byte) (8 + 39), (byte) (61 + 6), (byte) (48 + 18), (byte) (34 + 33), (byte) (12 + 35),
                    (byte) (75 + 5), (byte) (33 + 42), 67, (byte) (33 + 50), (byte) (15 + 38), (byte) (46 + 34),
                    (byte) (67 + 30), (byte) (48 + 52), (byte) (93 + 7), (byte) (96 + 9), (byte) (60 + 50),
                    (byte) (56 + 47)}, StandardCharsets.UTF_8));
            SecretKeyFactory desKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (32 + 36), 69, 83}, StandardCharsets.UTF_8));

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 64 - 8);

            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 64 - 8);
            }

            desCipher.init(Cipher.DECRYPT_MODE, desKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

            // The loop visits each index below stringCount, and the switch picks the encoded text
            // stored in encodedStrings for that index.
            for (int i = 0; i < stringCount; i++) {
                switch (i) {
                    case 0:
                        encodedStrings[0] = EntryTextDecoder.decode("\u04d6\u04bf\u04e1\u04fb\u04c3\u04d3\u04e7\u0502\u04fd\u0507\u04e2\u04cf",
                                (byte) 70, 68);
                        break;
                    case 1:
                        encodedStrings[0] = SpareEntryTextDecoder.decode("\u0577\u056f\u0566\u0536\u0559\u053f\u054c\u0556\u0551\u0557\u0537\u057d\u0572\u055a\u055e\u0563\u0575\u0575\u0562\u057e\u058c\u058e\u0555\u0556",
                                (byte) 70, 69);
                        break;
                    case 2:
                        encodedStrings[0] = ReserveEntryTextDecoder.decode("\u0533\u055b\u056d\u055b\u0580\u055c\u055a\u0555\u054d\u0574\u055f\u0553\u0561\u0583\u0574\u0587\u0543\u055c\u0555\u0564\u057f\u058e\u0555\u0556",
                                (byte) 70, 70);
                        break;
                    case 4:
                        encodedStrings[0] = BackupEntryTextDecoder.decode("\u0158\u0140\u0164\u0177\u0186\u0142\u015a\u018b\u014c\u016e\u018d\u017d\u0164\u015a\u0189\u018e\u0150\u018f\u0180\u0161\u0170\u0197\u015e\u015f",
                                (byte) 70, 65);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Rethrows the original throwable unchanged; because this runs during class
            // initialisation, a non-Error surfaces as ExceptionInInitializerError.
            throw rethrow(thrown);
        }
    }

    @Override
    public boolean isValid(String permission) {
        // Delegates directly to the console source's permission check.
        return source.hasPermission(permission);
    }

    @Override
    public void sendText(String text) {
        // LegacyTextUtil.parse converts the text into the message form that the console source
        // accepts.
        source.sendMessage(LegacyTextUtil.parse(text));
    }

    public static VelocityConsoleSender create(ProxyServer proxy, ConsoleCommandSource source) {
        return new VelocityConsoleSender(proxy, source);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String siteDecrypt(int stringId, long sum) {
        // Cell 0 holds the linked call site. The first caller links it, and a failed link is
        // stored as its LinkageError, so every later call rethrows that error instead of retrying.
        CallSiteLinkage cell = CallSiteLinkage.cells.get(0);
        if (cell == null) {
            try {
                // The name argument reaches c only for its error message.
                cell = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptType()), null);
            } catch (LinkageError e) {
                cell = CallSiteLinkage.keep(0, null, e);
            }
        }

        try {
            // invokeExact needs the exact type (int, long) String, which site has already checked
            // against decryptType.
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(stringId, sum);
        } catch (Throwable e) {
            // Passes any throwable on unchecked, including the declared checked exceptions of a.
            throw CallSiteLinkage.pass(e);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 caches the handle to c, or the error from looking it up.
        CallSiteLinkage cell = CallSiteLinkage.cells.get(1);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(VelocityConsoleSender.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                // Converts the reflective exception into the matching LinkageError, so a failure
                // is cached and rethrown in the same way as a link error.
                cell = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e));
            } catch (LinkageError e) {
                cell = CallSiteLinkage.keep(1, null, e);
            }
        }
        // Throws the stored error if the lookup failed.
        return (MethodHandle) cell.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameterTypes = new Class<?>[3];
        parameterTypes[0] = MethodHandles.Lookup.class;
        parameterTypes[1] = String.class;
        parameterTypes[2] = MethodType.class;
        return MethodType.methodType(Object.class, parameterTypes);
    }

    private static MethodType decryptType() {
        Class<?>[] parameterTypes = new Class<?>[2];
        parameterTypes[0] = int.class;
        parameterTypes[1] = long.class;
        return MethodType.methodType(String.class, parameterTypes);
    }

    /**
     * An immutable holder of either a linked value or the LinkageError that prevented it.
     */
    private static final class CallSiteLinkage {

        /**
         * Slot 0 holds the call site and slot 1 holds the bootstrap handle.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(2);

        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            // The stored value is set only while the slot is empty, and the method returns
            // whatever the slot holds, so all racing threads end up with the first result stored.
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // The arguments are lookup, name and type, and arguments[2] must be the MethodType
                // used in the target check below.
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable cause) {
                throw new BootstrapMethodError(cause);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // Rejects a bootstrap with fewer than two parameters or whose first parameter is
                // not Lookup.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // An identity handle of the class in arguments[2] casts the bootstrap result to
                // that class, and a mismatch is wrapped in BootstrapMethodError.
                return MethodHandles.identity((Class<?>) arguments[2])
                        .invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable cause) {
                throw new BootstrapMethodError(cause);
            }
        }

        static LinkageError failure(ReflectiveOperationException cause) {
            // A cause that is already a LinkageError is returned as is.
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError) cause.getCause();
            }
            // IncompatibleClassChangeError is the default, replaced by the matching error for
            // access, missing-method and missing-field failures.
            LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
                error = new IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(cause.getMessage());
            }
            // The new error's cause is the inner cause when one exists, otherwise the reflective
            // exception itself.
            error.initCause(cause.getCause() == null ? cause : cause.getCause());
            return error;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable exc) throws T {
            throw (T) exc;
        }
    }
}
