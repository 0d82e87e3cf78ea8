/*
 * Supplies a captcha NBT tag whose text body is a string kept encrypted in the class and decrypted
 * only when first requested. The static initializer fills encodedStrings5, and a decrypts an entry
 * into decodedStrings5 on demand. textBody goes through callSite, which links a MutableCallSite to
 * a once via bootstrap and caches that result in LinkageCell slots. encodedStrings5 must be filled
 * before a runs, which the static initialization order ensures.
 */
package com.prisarel.antibot.captcha.bootstrap;

import com.prisarel.antibot.ErrorMessages;
import com.prisarel.antibot.StringDecoder2;
import com.prisarel.antibot.StringDecoderB2;
import com.prisarel.antibot.StringDecoderJ2;
import com.prisarel.antibot.StringDecoderN;
import com.prisarel.antibot.StringDecoderN2;
import com.prisarel.antibot.StringDecryptor8;

import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.invoke.CallSite;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.DESKeySpec;

public final class EncryptedCaptchaTask extends NbtTag {
    public static long keySeed;

    /**
     * Rotating 0 still gives 0, so textBody asks for slot 0, the only slot the arrays have.
     */
    public static int nameSeedHigh = (0 >>> 155 | 0 << -155) & ~0;


    public static long keyMask = Long.reverse(6836961466828915686L);

    public static long maskSeed;
    public static int weight;

    static {
        // textBody XORs this with keyMask to form the key it passes to a.
        maskSeed = Long.reverse(7493989779944505344L);
        weight = (0 >>> 247 | 0 << -247) & ~0;
    }

    /**
     * Java masks int shift counts to five bits, so this is 256 >>> 8 | 256 << 24, which is 1 | 0 =
     * 1; isUnderlineFlag therefore returns true.
     */
    public static int enabledFlag = (256 >>> 40 | 256 << -40)
            & ~0;
    /**
     * With the same masking, 2^26 >>> 26 = 1 and 2^26 << 6 overflows to 0, so cacheSize is 1;
     * encodedCount2 is 8 >>> 3 | 8 << 29, which is 1 | 0 = 1.
     */
    public static int cacheSize = (67108864 >>> 58 | 67108864 << -58)
            & ~0, encodedCount2 = (8 >>> 3 | 8 << ~3 + 1);
    public static String[] decodedStrings5 = new String[cacheSize];
    public static String[] encodedStrings5 = new String[encodedCount2];
    static {
        initStrings();
    }

    // Found by name from bootstrap(), so the name has to stay.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // After the first call fills decodedStrings5[index], later calls return the stored string
        // without decrypting again; an index other than 0 throws ArrayIndexOutOfBoundsException.
        javax.crypto.SecretKeyFactory keyFactory = null;
        javax.crypto.Cipher cipher = null;
        if (decodedStrings5[index] == null) {
            // The caller's key is XORed with 0x16 and with the same constant initStrings uses.
            long desKey = key ^ 0x16 ^ 0x1640b8f654bffab5L;
            try {
                cipher =
                        javax.crypto.Cipher.getInstance(new String(new byte[] {}, java.nio.charset.StandardCharsets.UTF_8));
                keyFactory =
                        javax.crypto.SecretKeyFactory.getInstance(new String(new byte[] {}, java.nio.charset.StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Lookup failures become an unchecked exception, so callers need not handle the
                // algorithm exceptions.
                throw new RuntimeException(StringDecryptor8.decode("", (byte) 64, 69));
            }
            // Mode 2 is Cipher.DECRYPT_MODE; shifting left by 8k and then unsigned right by 56
            // keeps byte k from the top, so 0x0102030405060708L gives the key bytes 01 through 08,
            // and the IV is eight zero bytes.
            cipher.init(2,
                    keyFactory.generateSecret(
                            new DESKeySpec(
                                    new byte[] {(byte) (desKey >>> 56), (byte) (desKey << 8 >>> 56),
                                            (byte) (desKey << 16 >>> 56), (byte) (desKey << 24 >>> 56),
                                            (byte) (desKey << 32 >>> 56), (byte) (desKey << 40 >>> 56),
                                            (byte) (desKey << 48 >>> 56), (byte) (desKey << 56 >>> 56)})),
                    new javax.crypto.spec.IvParameterSpec(new byte[] {0, 0, 0, 0, 0, 0, 0, 0}));

            // The stored text is Base64, which is decoded before decryption, and the plaintext
            // bytes are read as UTF-8.
            decodedStrings5[index] =
                    new String(cipher.doFinal(java.util.Base64.getDecoder().decode(encodedStrings5[index])), java.nio.charset.StandardCharsets.UTF_8);
        }
        return decodedStrings5[index];
    }

    /**
     * It takes the (Lookup, name, MethodType) shape of a bootstrap method; the target's descriptor
     * is parsed with this class's loader, and asType fails if the target can't be adapted to the
     * requested type.
     */
    public static Object bootstrap(java.lang.invoke.MethodHandles.Lookup lookup, String name,
            java.lang.invoke.MethodType type) {
        try {
            CallSite callSite = new java.lang.invoke.MutableCallSite(lookup.findStatic(EncryptedCaptchaTask.class, new String(new byte[] {97}, StandardCharsets.UTF_8),
                    java.lang.invoke.MethodType
                            .fromMethodDescriptorString(StringDecoder2.decode("", (byte) 44, 65), EncryptedCaptchaTask.class.getClassLoader())).asType(type));
            return callSite;
        } catch (Exception e) {
            // The requested name and type go into the message so a linkage failure can be traced.
            throw new RuntimeException(StringDecoderN2.decode("", (byte) 44, 65) + name
                    + StringDecoderJ2.decode("", (byte) 44, 69) + type.toString(), e);
        }
    }

    @Override
    public void writeTo(DataOutputStream stream) throws IOException {
        writeTag(stream);
    }

    @Override
    public boolean isUnderlineFlag() {
        return enabledFlag != 0;
    }

    @Override
    public int getTypeId() {
        return weight;
    }

    @Override
    public String textBody() {
        // The key sent here is XORed again inside a before use.
        return callSite(nameSeedHigh, keyMask ^ maskSeed);
    }

    /**
     * Sets keySeed and builds a cipher from it the way a does, then stores the encoded string that
     * a later decrypts.
     */
    public static void initStrings() {
        try {
            keySeed = 7476251012507076474L;
            long secKey = keySeed ^ 0x1640b8f654bffab5L;
            javax.crypto.Cipher cipher =
                    javax.crypto.Cipher.getInstance(new String(new byte[] {}, java.nio.charset.StandardCharsets.UTF_8));
            javax.crypto.SecretKeyFactory keyFactory =
                    javax.crypto.SecretKeyFactory.getInstance(new String(new byte[] {}, java.nio.charset.StandardCharsets.UTF_8));
            cipher.init(2,
                    keyFactory.generateSecret(
                            new DESKeySpec(
                                    new byte[] {(byte) (secKey >>> 56), (byte) (secKey << 8 >>> 56),
                                            (byte) (secKey << 16 >>> 56), (byte) (secKey << 24 >>> 56),
                                            (byte) (secKey << 32 >>> 56), (byte) (secKey << 40 >>> 56),
                                            (byte) (secKey << 48 >>> 56), (byte) (secKey << 56 >>> 56)})),
                    new javax.crypto.spec.IvParameterSpec(new byte[] {0, 0, 0, 0, 0, 0, 0, 0}));
            // With count at 1 the loop runs only slot 0, so case 0 supplies encodedStrings5[0].
            int count = 1;

            for (int slot = 0; slot < count; ++slot) {
                switch (slot) {
                    case 0:
                        encodedStrings5[0] = ErrorMessages.decode("", (byte) 80, 69);
                        break;
                    case 1:
                        encodedStrings5[0] = ErrorMessages.decodeAlternate("", (byte) 80, 66);
                        break;
                    case 2:
                        encodedStrings5[0] = StringDecoderB2.decode("", (byte) 80, 68);
                        break;
                    case 3:
                    default:
                        break;
                    case 4:
                        encodedStrings5[0] = StringDecoderN.decode("", (byte) 80, 67);
                }
            }

        } catch (Throwable undeclared) {
            // Checked throwables pass through unwrapped; leaving the static initializer, the JVM
            // wraps any non-Error in ExceptionInInitializerError.
            throw rethrow(undeclared);
        }
    }


    /**
     * T is inferred as RuntimeException at the call site, so the unchecked cast lets a checked
     * throwable escape undeclared; it never returns, and the return type lets callers write throw
     * rethrow(x).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable e) throws T {
        throw (T) e;
    }


    /**
     * Slot 0 holds the linked call site, or the LinkageError from linking, so a failed link is
     * rethrown on every later call without trying again.
     */
    private static String callSite(int index, long key) {
        EncryptedCaptchaTask.LinkageCell cell = EncryptedCaptchaTask.LinkageCell.cells.get(0);
        if (cell == null) {
            try {
                cell = EncryptedCaptchaTask.LinkageCell.keep(0,
                        EncryptedCaptchaTask.LinkageCell.site(bootstrapHandle(),
                                java.lang.invoke.MethodHandles.lookup(), "", decryptType()),
                        null);
            } catch (LinkageError e) {
                cell = EncryptedCaptchaTask.LinkageCell.keep(0, null, e);
            }
        }
        try {
            // invokeExact needs the exact (int, long) String type, which site already checked
            // against decryptType; the String cast sets the return type of the call.
            return (String) ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {

            // Exceptions from a, checked ones included, reach the caller unwrapped.
            throw EncryptedCaptchaTask.LinkageCell.pass(t);
        }
    }

    /**
     * The handle is resolved once into slot 1; a reflective failure is turned into a LinkageError
     * so the cell can store it and get can rethrow it.
     */
    private static java.lang.invoke.MethodHandle bootstrapHandle() {
        EncryptedCaptchaTask.LinkageCell cell = EncryptedCaptchaTask.LinkageCell.cells.get(1);
        if (cell == null) {
            try {
                cell = EncryptedCaptchaTask.LinkageCell.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(
                        EncryptedCaptchaTask.class,
                        "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException e) {
                cell = EncryptedCaptchaTask.LinkageCell.keep(1, null, EncryptedCaptchaTask.LinkageCell.failure(e));
            } catch (LinkageError e) {
                cell = EncryptedCaptchaTask.LinkageCell.keep(1, null, e);
            }
        }
        return (java.lang.invoke.MethodHandle) cell.get();
    }


    /**
     * Matches the parameters and return type of bootstrap.
     */
    private static java.lang.invoke.MethodType bootstrapType() {
        @SuppressWarnings("unchecked")
        Class<?>[] types = new Class[] {java.lang.invoke.MethodHandles.Lookup.class, String.class,
                java.lang.invoke.MethodType.class};
        return java.lang.invoke.MethodType.methodType(Object.class, types);
    }

    /**
     * Matches a's (int, long) String signature; site compares the linked target's type with this.
     */
    private static java.lang.invoke.MethodType decryptType() {
        @SuppressWarnings("unchecked")
        Class<?>[] types = new Class[] {int.class, long.class};
        return java.lang.invoke.MethodType.methodType(String.class, types);
    }

    /**
     * Holds the outcome of one linkage step, either a value or the error it raised; slot 0 is the
     * call site and slot 1 the bootstrap handle.
     */
    private static final class LinkageCell {
        static final java.util.concurrent.atomic.AtomicReferenceArray<EncryptedCaptchaTask.LinkageCell> cells =
                new java.util.concurrent.atomic.AtomicReferenceArray<>(2);

        final Object value;
        final LinkageError error;

        LinkageCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static EncryptedCaptchaTask.LinkageCell keep(int slot, Object value, LinkageError error) {
            // compareAndSet lets the first stored cell win, and returning cells.get(slot) makes a
            // thread that lost a race use the winner's result.
            cells.compareAndSet(slot, null, new EncryptedCaptchaTask.LinkageCell(value, error));
            return cells.get(slot);
        }

        /**
         * Throws the stored error on each call, so a failed linkage stays failed for the life of
         * the class.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }


        /**
         * args are the lookup, name and expected type; a result that is not a CallSite, or whose
         * target type differs from args[2], is rejected.
         */
        static Object site(java.lang.invoke.MethodHandle bootstrap, Object... args) {
            try {
                Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof java.lang.invoke.CallSite)) {
                    throw new ClassCastException();
                }

                if (!((java.lang.invoke.CallSite) site).getTarget().type().equals(args[2])) {
                    throw new java.lang.invoke.WrongMethodTypeException();
                }
                return site;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new java.lang.BootstrapMethodError(t);
            }
        }

        /**
         * The bootstrap must take at least two parameters with a Lookup first; its result is
         * passed through the identity handle of class args[2], which casts it to that type.
         */
        static Object constant(java.lang.invoke.MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
                    throw new java.lang.BootstrapMethodError();
                }
                return java.lang.invoke.MethodHandles.identity((Class<?>) args[2])
                        .invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new java.lang.BootstrapMethodError(t);
            }
        }

        /**
         * A cause that is already a LinkageError is returned as is; for example, a
         * NoSuchMethodException with no cause becomes a NoSuchMethodError caused by that
         * exception.
         */
        static LinkageError failure(ReflectiveOperationException error) {
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError) error.getCause();
            }
            // Reflective exceptions other than the three checked below become
            // IncompatibleClassChangeError.
            LinkageError converted = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) {
                converted = new IllegalAccessError(error.getMessage());
            }
            if (error instanceof NoSuchMethodException) {
                converted = new NoSuchMethodError(error.getMessage());
            }
            if (error instanceof NoSuchFieldException) {
                converted = new NoSuchFieldError(error.getMessage());
            }
            converted.initCause(error.getCause() == null ? error : error.getCause());
            return converted;
        }


        /**
         * Uses the same unchecked-cast rethrow as rethrow above.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
