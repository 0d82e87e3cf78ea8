/*
 * Offers lenient parsers that turn a string into a boxed number, a percentage helper and a
 * character test. It also holds a table of strings that are stored as Base64 ciphertext and
 * decrypted on demand into a parallel cache. The static block sets the counters and flags, sizes
 * both arrays, fills the ciphertext slots and then computes label. Some lookups go through method
 * handles and call sites that are linked on first use. Each link, or the error it raised, is
 * cached in a three-slot atomic array inside CallSiteLinker.
 */
package com.prisarel.antibot;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.annotation.Nullable;
import javax.crypto.SecretKeyFactory;

public class StringCipher2 {
   /**
    * 536870912 is 2^29. Shifting right by 29 (189 mod 32) gives 1, and shifting left by 28
    * overflows to 0, so the value is 1.
    */
   static int siteSelector = (536870912 >>> 189 | 536870912 << ~(-189 & -1)) & ~0;
   /**
    * Traced: the inner shift expression is 1, and -1 ^ -1 is 0, so the value becomes ~0 & 1, which
    * is 1. isMarkerChar returns this flag for a character it finds.
    */
   static int primaryFlag = ~(-(-((128 >>> 39 | 128 << ~(-1 + 39)) & ~0) ^ -1) & 1) & 1;
   /**
    * Integer.reverse of all ones is still all ones, which is -1. The test indexOf(c) > threshold
    * therefore means the character was found.
    */
   static int threshold = Integer.reverse(0xffffffff);
   static long cipherKey;
   static int encodedCount;
   static int decodedCount;
   static double ratio;
   static long stringSeed;
   /**
    * Cache of decrypted text, indexed the same way as encodedStrings. A null entry means that
    * index has not been decrypted yet.
    */
   static String[] decodedStrings;
   static String[] encodedStrings;
   static int mask;
   static int secondaryFlag;
   static int offsetIndex;
   final static String label;
   static long bootstrapSeed;

    // Looked up by name through bootstrapCallSite.
    private static java.lang.String a(final int index, final long key) throws javax.crypto.BadPaddingException, javax.crypto.IllegalBlockSizeException, java.security.InvalidKeyException, java.security.spec.InvalidKeySpecException, java.security.InvalidAlgorithmParameterException {
        // Two constants are XORed into the key. The second is the same constant that
        // initEncodedStrings uses, so both methods derive their DES key bytes the same way.
        long xorKey = key ^ 9L ^ 0x42ffb23fd551ffb2L;

        // Each index is decrypted once; later calls return the cached string directly.
        if (decodedStrings[index] == null) {
            javax.crypto.Cipher cipher;
            SecretKeyFactory skf;
            try {
                cipher = javax.crypto.Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // If either crypto provider lookup fails, the failure becomes an unchecked
                // RuntimeException whose message comes from the decoder.
                throw new RuntimeException(com.prisarel.antibot.StringDecoderE3.decode("", (byte) 6, 68));
            }

            // Fills the key bytes big-endian. For i = 1, shifting left by 8 drops the top byte,
            // and >>> 56 then leaves the second-highest byte.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (xorKey >>> 56);

            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (xorKey << i * 8 >>> 56);
            }

            // DESKeySpec takes the 8 key bytes. The IV is 8 zero bytes, so every entry decrypts
            // with the same key and IV.
            cipher.init(javax.crypto.Cipher.DECRYPT_MODE, skf.generateSecret(new javax.crypto.spec.DESKeySpec(keyBytes)), new javax.crypto.spec.IvParameterSpec(new byte[8]));
            // Decodes the stored text from Base64, decrypts it, and reads the plaintext as UTF-8
            // before caching it.
            decodedStrings[index] = (new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8));
        }

        return decodedStrings[index];
    }

    /**
     * Returns defaultValue for null or unparsable input. For example, "12" gives 12, while "12a",
     * " 12" (Integer.valueOf does not trim) and an out-of-range value all give the default.
     */
    public static Integer parseIntegerOrDefault(String s, Integer defaultValue) {
        if (s == null) {
            return defaultValue;
        } else {
            try {
                return Integer.valueOf(s);
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }
    }

    @Nullable
    public static Integer parseInteger(String s) {
        // Passing null as the default makes any failure return null, which is why the result is
        // @Nullable.
        return parseIntegerOrDefault(s, (Integer) null);
    }

    /**
     * Fills encodedStrings. The static block calls it after the array has been allocated.
     */
    static void initEncodedStrings() {
        java.lang.Throwable caught;
        try {
            int n = 1;
            javax.crypto.Cipher cipher;
            cipherKey = -1815596286247052024L;
            long xorKey = cipherKey ^ 0x42ffb23fd551ffb2L;
            cipher = javax.crypto.Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            javax.crypto.SecretKeyFactory skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (xorKey >>> 56);

            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (xorKey << i * 8 >>> 56);
            }

            cipher.init(javax.crypto.Cipher.DECRYPT_MODE, skf.generateSecret(new javax.crypto.spec.DESKeySpec(keyBytes)), new javax.crypto.spec.IvParameterSpec(new byte[8]));

            // With n set to 1, the loop runs once, for step 0, which writes slots 0 and 1.
            for (int step = 0; step < n; step++) {
                switch (step) {
                    case 0:
                        encodedStrings[0] = com.prisarel.antibot.StringDecryptor7.decode("", (byte) 9, 67);
                        encodedStrings[1] = com.prisarel.antibot.StringDecoderE3.decode("", (byte) 9, 68);
                        break;
                    case 1:
                        encodedStrings[0] = com.prisarel.antibot.StringDecoderB2.decode("", (byte) 9, 69);
                        encodedStrings[1] = com.prisarel.antibot.StringDecoderB3.decode("", (byte) 9, 69);
                        break;
                    case 2:
                        encodedStrings[0] = com.prisarel.antibot.StringDecoderF2.decode("", (byte) 9, 70);
                        break;
                    case 4:
                        encodedStrings[0] = com.prisarel.antibot.StringDecoderE.decode("", (byte) 9, 68);
                        break;
                    default:
                        break;
                }
            }
        } catch (java.lang.Throwable throwable) {
            caught = throwable;
            throw StringCipher2.rethrowUnchecked(caught);
        }
    }

    /**
     * ratio works out to 100.0, so this returns a percentage. For example, scaleRatio(25, 200) =
     * 2500.0 / 200 = 12.5. The division is in double, so a baseline of 0 gives Infinity, or NaN
     * when value is also 0.
     */
    public static double scaleRatio(long value, long baseline) {
        return value * ratio / baseline;
    }

    /**
     * Same contract as the integer parser, except that Double.valueOf accepts surrounding
     * whitespace and forms such as "1e3".
     */
    public static Double parseDoubleOrDefault(String s, Double defaultValue) {
        if (s == null) {
            return defaultValue;
        } else {
            try {
                return Double.valueOf(s);
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }
    }

    /**
     * Bootstrap for a call site. It finds a static method of this class by a name built from bytes
     * and a descriptor returned by the decoder, adapts that method to the requested type, and
     * wraps it in a MutableCallSite. Any failure becomes a RuntimeException whose message includes
     * methodName and type.
     */
    static java.lang.Object bootstrapCallSite(java.lang.invoke.MethodHandles.Lookup lookup, java.lang.String methodName, java.lang.invoke.MethodType type) {
        try {
            java.lang.invoke.MethodHandle handle = lookup.findStatic(StringCipher2.class, new java.lang.String(new byte[]{97}, StandardCharsets.UTF_8), java.lang.invoke.MethodType.fromMethodDescriptorString(com.prisarel.antibot.StringDecoder2.decode("", (byte) 64, 70), StringCipher2.class.getClassLoader()));
            return new java.lang.invoke.MutableCallSite(handle.asType(type));
        } catch (java.lang.Exception e) {
            throw new java.lang.RuntimeException(com.prisarel.antibot.StringDecoderH.decode("", (byte) 64, 70) + methodName + com.prisarel.antibot.StringDecoderFive.decode("", (byte) 64, 70) + type.toString(), e);
        }
    }

    @Nullable
    public static Double parseDouble(String s) {
        return parseDoubleOrDefault(s, (Double) null);
    }

    /**
     * markerSet(0, stringSeed) supplies the characters to look in. A character found there returns
     * primaryFlag, which is 1 and so true. A character not found returns secondaryFlag, which is 0
     * and so false.
     */
    public static boolean isMarkerChar(char c) {
        String markers = markerSet(offsetIndex, stringSeed);
        boolean result = markers.indexOf(c) > threshold ?
                (primaryFlag & 1) != 0 :
                (secondaryFlag & 1) != 0;
        return result;
    }

    /**
     * Long.valueOf does not trim whitespace, so " 5" falls back to defaultValue.
     */
    public static Long parseLongOrDefault(String s, Long defaultValue) {
        if (s == null) {
            return defaultValue;
        } else {
            try {
                return Long.valueOf(s);
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }
    }

    @Nullable
    public static Short parseShort(String s) {
        return parseShortOrDefault(s, (Short) null);
    }

    /**
     * Values outside the short range, such as "40000", throw NumberFormatException inside
     * Short.valueOf and so return defaultValue.
     */
    public static Short parseShortOrDefault(String s, Short defaultValue) {
        if (s == null) {
            return defaultValue;
        } else {
            try {
                return Short.valueOf(s);
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }
    }

    @Nullable
    public static Long parseLong(String s) {
        return parseLongOrDefault(s, (Long) null);
    }

    /**
     * The cast to T is erased, so the throwable is thrown as it is without being declared as
     * checked. The RuntimeException return type lets a caller write throw in front of the call.
     */
    private static <T extends java.lang.Throwable> java.lang.RuntimeException rethrowUnchecked(java.lang.Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * Uses slot 0. On first use it links a call site through bootstrapHandle; after that it calls
     * the site's target with (offset, key).
     */
    private static java.lang.String decodeLabel(int offset, long key) {
        CallSiteLinker cell = CallSiteLinker.cells.get(0);
        if (cell == null) {
            try {
                java.lang.invoke.MethodHandle ref = bootstrapHandle();
                java.lang.invoke.MethodHandles.Lookup caller = java.lang.invoke.MethodHandles.lookup();
                // Passes the lookup, a name and decodeType as the three bootstrap arguments.
                // site() checks that the target's type equals decodeType, which invokeExact below
                // relies on.
                java.lang.Object site = CallSiteLinker.site(ref, caller, "", decodeType());
                cell = CallSiteLinker.keep(0, site, null);
            } catch (LinkageError caught) {
                LinkageError error = caught;
                // A linking failure is cached too, so every later call rethrows the same error
                // from cell.get().
                cell = CallSiteLinker.keep(0, null, error);
            }
        }

        try {
            // invokeExact needs the exact type (int, long)String, which the int and long arguments
            // and the String cast provide.
            return (String) ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(offset, key);
        } catch (java.lang.Throwable caught) {
            java.lang.Throwable throwable = caught;
            throw CallSiteLinker.pass(throwable);
        }
    }

    /**
     * Uses slot 1. Both decodeLabel and markerSet share the one handle resolved here, whose
     * signature comes from bootstrapType.
     */
    private static java.lang.invoke.MethodHandle bootstrapHandle() {
        CallSiteLinker cell = CallSiteLinker.cells.get(1);
        if (cell == null) {
            try {
                java.lang.invoke.MethodHandles.Lookup caller = java.lang.invoke.MethodHandles.lookup();
                java.lang.invoke.MethodType type = bootstrapType();
                java.lang.Object resolved = caller.findStatic(StringCipher2.class, "", type);
                cell = CallSiteLinker.keep(1, resolved, null);
            } catch (java.lang.ReflectiveOperationException caught) {
                java.lang.ReflectiveOperationException error = caught;
                // Reflective failures are turned into the matching LinkageError before they are
                // cached.
                cell = CallSiteLinker.keep(1, null, CallSiteLinker.failure(error));
            } catch (LinkageError caught) {
                LinkageError error = caught;
                cell = CallSiteLinker.keep(1, null, error);
            }
        }

        return (java.lang.invoke.MethodHandle) cell.get();
    }

    private static java.lang.invoke.MethodType bootstrapType() {
        java.lang.Class<?>[] params = new java.lang.Class<?>[]{java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class};
        return java.lang.invoke.MethodType.methodType(java.lang.Object.class, params);
    }

    private static java.lang.invoke.MethodType decodeType() {
        java.lang.Class<?>[] params = new java.lang.Class<?>[]{Integer.TYPE, Long.TYPE};
        return java.lang.invoke.MethodType.methodType(java.lang.String.class, params);
    }

    /**
     * Same linking pattern as decodeLabel, but in slot 2, so this call site is linked and cached
     * separately.
     */
    private static java.lang.String markerSet(int offset, long key) {
        CallSiteLinker cell = CallSiteLinker.cells.get(2);
        if (cell == null) {
            try {
                java.lang.invoke.MethodHandle ref = bootstrapHandle();
                java.lang.invoke.MethodHandles.Lookup caller = java.lang.invoke.MethodHandles.lookup();
                java.lang.Object site = CallSiteLinker.site(ref, caller, "", decodeType());
                cell = CallSiteLinker.keep(2, site, null);
            } catch (LinkageError caught) {
                LinkageError error = caught;
                cell = CallSiteLinker.keep(2, null, error);
            }
        }

        try {
            return (String) ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(offset, key);
        } catch (java.lang.Throwable caught) {
            java.lang.Throwable throwable = caught;
            throw CallSiteLinker.pass(throwable);
        }
    }

    /**
     * Holds either a linked value or the LinkageError that linking raised, never both from the
     * paths shown.
     */
    private static final class CallSiteLinker {
        private final java.lang.Object value;
        private final LinkageError error;
        /**
         * Slot 0 holds the decodeLabel site, slot 1 the bootstrap handle and slot 2 the markerSet
         * site.
         */
        private static final java.util.concurrent.atomic.AtomicReferenceArray<CallSiteLinker> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(3);

        private CallSiteLinker(java.lang.Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        private static CallSiteLinker keep(int index, java.lang.Object value, LinkageError error) {
            // Only the first thread to store a value wins. Reading the slot back makes a losing
            // thread use the winner's entry rather than its own.
            cells.compareAndSet(index, null, new CallSiteLinker(value, error));
            return cells.get(index);
        }

        private java.lang.Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * Calls the bootstrap with (lookup, name, type) and accepts the result only if it is a
         * CallSite whose target type equals args[2].
         */
        private static java.lang.Object site(java.lang.invoke.MethodHandle bootstrap, java.lang.Object... args) {
            try {
                java.lang.Object value = bootstrap.invokeWithArguments(args);
                if (!(value instanceof java.lang.invoke.CallSite)) {
                    throw new java.lang.ClassCastException();
                } else {
                    java.lang.invoke.CallSite site = (java.lang.invoke.CallSite) value;
                    if (!site.getTarget().type().equals(args[2])) {
                        throw new java.lang.invoke.WrongMethodTypeException();
                    } else {
                        return site;
                    }
                }
            } catch (java.lang.Error caught) {
                java.lang.Error error = caught;
                throw error;
            } catch (java.lang.Throwable caught) {
                java.lang.Throwable throwable = caught;
                throw new java.lang.BootstrapMethodError(throwable);
            }
        }

        /**
         * Accepts only a bootstrap that has at least two parameters and takes a Lookup first. Its
         * result is passed through an identity handle for the class given in args[2].
         */
        private static java.lang.Object constant(java.lang.invoke.MethodHandle bootstrap, java.lang.Object... args) {
            try {
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == java.lang.invoke.MethodHandles.Lookup.class) {
                    return java.lang.invoke.MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (java.lang.Error caught) {
                java.lang.Error error = caught;
                throw error;
            } catch (java.lang.Throwable caught) {
                java.lang.Throwable throwable = caught;
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * A cause that is already a LinkageError is returned as it is. Otherwise the exception
         * type is mapped to a specific error: for example, a NoSuchMethodException with no cause
         * becomes a NoSuchMethodError with the same message, and its cause is the exception
         * itself.
         */
        private static LinkageError failure(java.lang.ReflectiveOperationException error) {
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError) error.getCause();
            } else {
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

                linkage.initCause(error.getCause() == null ? error : error.getCause());
                return linkage;
            }
        }

        /**
         * Same unchecked-rethrow trick as rethrowUnchecked, used by the linking code.
         */
        private static <T extends java.lang.Throwable> RuntimeException pass(java.lang.Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

    static {
        // Reversing 39426 sets bits 62, 54, 52, 51 and 48. That gives exponent 1029 (2^6) and
        // mantissa 1.5625, so the value is 1.5625 × 64 = 100.0.
        ratio = Double.longBitsToDouble(Long.reverse(39426L));
        // 4 >>> 1 (65 mod 32) is 2, and 4 << 30 overflows to 0, so the cache has 2 entries.
        decodedCount = (4 >>> 65 | 4 << ~65) & ~0;
        // 2^19 >>> 18 is 2, and 2^19 << 17 overflows to 0, so there are 2 ciphertext slots, enough
        // for the writes to indices 0 and 1.
        encodedCount = (524288 >>> 146 | 524288 << ~-146) & ~0;
        mask = Integer.reverse(0xffffffff);
        threshold = Integer.reverse(0xffffffff);
        stringSeed = Long.reverse(-9170563110989352089L);
        bootstrapSeed = Long.reverse(-9170563110989352089L);
        secondaryFlag = Integer.reverse(0);
        offsetIndex = (0 >>> 121 | 0 << -121) & 0xffff;
        // Both arrays must exist before initEncodedStrings writes into encodedStrings and before
        // decodeLabel runs, because decoding can read decodedStrings.
        decodedStrings = new String[decodedCount];
        encodedStrings = new String[encodedCount];
        initEncodedStrings();
        // Runs last, once the tables are filled. siteSelector & mask is 1 & -1, which is 1.
        label = decodeLabel(siteSelector & mask, bootstrapSeed);
    }
}
