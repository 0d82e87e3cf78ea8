/*
 * Shows a title and subtitle to a player as a captcha, and clears the title on verification.
 * Default texts and the names of two Player methods are kept as encoded strings in encodedStrings,
 * which the static block fills once. The private method a decrypts a slot on its first use and
 * caches the result in decodedStrings. Each decode helper reaches a through a call site that is
 * created lazily by a shared bootstrap handle and kept in one of five CallSiteLinkage cells, so
 * linking happens once per helper and a LinkageError raised while linking is cached.
 */
package com.prisarel.antibot;

import java.lang.invoke.MethodHandles;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.bukkit.entity.Player;

public class PlayerTitleSender implements VerificationHandler {
    /**
     * The index and mask fields are shift, rotate or bit-reverse expressions of small values;
     * paramIntA, for instance, is 32 >>> 4 = 2 ORed with 32 << 28, which overflows to 0, so it is
     * 2.
     */
    private static int paramIntA = 32 >>> 4 | 32 << ~4 + 1;
    /**
     * seedKey, titleKey and subtitleKey all reverse the same constant, so they hold one value.
     */
    private static long seedKey = Long.reverse(-7301517719118171279L);
    private static int titleMask = Integer.reverse(-1);
    /**
     * titleIndex is 2 (8 >>> 2, with 8 << 30 overflowing to 0), and titleMask is -1, so masking
     * leaves the index unchanged.
     */
    private static int titleIndex = (8 >>> 2 | 8 << -2) & ~0;
    private static long cipherKey;
    private static int methodIndex = 2048 >>> 75 | 2048 << -75;
    private static int noParams = (0 >>> 247 | 0 << -247) & ~0;
    /**
     * decodedCount and encodedCount both evaluate to 4, giving one slot for each string read
     * through slots 0 to 3.
     */
    private static int decodedCount = Integer.reverse(536870912);
    private static long subtitleKey = Long.reverse(-7301517719118171279L);
    /**
     * subtitleIndex is 3 (24 >>> 3), and subtitleMask is -1 because its halves 0x000FFFFF and
     * 0xFFF00000 together cover every bit.
     */
    private static int subtitleIndex = (24 >>> 99 | 24 << -99) & ~0;
    private static int subtitleMask = (-1 >>> 236 | -1 << ~236 + 1) & ~0;
    private static int paramStringA = 0 >>> 161 | 0 << ~161 + 1;
    private static int paramIntB = Integer.reverse(-1073741824);
    private static String[] decodedStrings;
    private static String[] encodedStrings;
    private static int paramIntC = (8 >>> 65 | 8 << -65) & ~0;
    private static final int ZERO_INDEX = Integer.reverse(0);
    private static int paramStringB = Integer.reverse(Integer.MIN_VALUE);
    private static long titleKey = Long.reverse(-7301517719118171279L);
    private static int encodedCount = (8192 >>> 107 | 8192 << -107) & ~0;
    private static int paramTypeCount = (10240 >>> 139 | 10240 << -139) & ~0;
    private static long methodKeyB = Long.reverse(8358680908399640576L);
    private static long methodKeyA = Long.reverse(-1248679819932224655L);

    /**
     * Fails with NoSuchMethodException when Player lacks either method, so an incompatible server
     * API is caught at construction instead of at the first captcha; the Method objects found are
     * discarded.
     */
    public PlayerTitleSender() throws NoSuchMethodException {
        Class<Player> player = Player.class;
        String methodName = decodeMethodName(ZERO_INDEX, seedKey);
        // Length is 5 (10240 >>> 11, with the left shift overflowing to 0); the index fields fill
        // it as String, String, int, int, int at positions 0 to 4, the same shape as the arguments
        // sendCaptcha passes to sendTitle.
        Class<?>[] parameterTypes = new Class<?>[paramTypeCount];
        parameterTypes[paramStringA] = String.class;
        parameterTypes[paramStringB] = String.class;
        parameterTypes[paramIntA] = int.class;
        parameterTypes[paramIntB] = int.class;
        parameterTypes[paramIntC] = int.class;
        player.getMethod(methodName, parameterTypes);
        // methodIndex is 1 and noParams is 0, so this looks up a method with no parameters whose
        // name is decoded from slot 1.
        player.getMethod(decodeParamName(methodIndex, methodKeyA ^ methodKeyB), new Class[noParams]);
    }

    @Override
    public void sendCaptcha(Player player, String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        // When both texts are empty there is nothing to show, so the title is cleared through
        // verify instead; a null title or subtitle fails at isEmpty.
        if (title.isEmpty() && subtitle.isEmpty()) {
            verify(player);
            return;
        }

        // Each empty text is replaced by its stored default; for example, an empty title with
        // subtitle "x" decodes slot 2 and sends it alongside "x".
        if (title.isEmpty()) title = decodeTitle(titleIndex & titleMask, titleKey);
        if (subtitle.isEmpty()) subtitle = decodeSubtitle(subtitleIndex & subtitleMask, subtitleKey);
        player.sendTitle(title, subtitle, fadeIn, stay, fadeOut);
    }

    @Override
    public void verify(Player player) {
        player.resetTitle();
    }

    static {
        // Sizes both tables to 4 before initDecoders fills them; this must finish before a reads
        // encodedStrings.
        decodedStrings = new String[decodedCount];
        encodedStrings = new String[encodedCount];
        initDecoders();
    }

    /**
     * The cast to the inferred type T lets a checked Throwable leave without a throws clause;
     * callers write throw sneakyThrow(e) so the compiler treats the statement as ending.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable exception) throws T {
        throw (T) exception;
    }

    private static void initDecoders() {
        try {
            cipherKey = -8156655046160558729L;
            // With length fixed at 1 the loop below takes only index 0, and that case fills all
            // four encoded slots.
            int length = 1;
            long cipherKey = PlayerTitleSender.cipherKey;
            long decoderKey = cipherKey ^ 0x4e21d6d941cbd4ecL;
            Cipher cipher = Cipher.getInstance(new String(new byte[] {}, java.nio.charset.StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[] {}, java.nio.charset.StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // Splits the long into eight key bytes, most significant first: shifting left by 8n
            // and then right by 56 keeps bits 63-8n down to 56-8n for position n.
            keyBytes[0] = (byte) (decoderKey >>> 56);

            for (int position = 1; position < keyBytes.length; ++position) {
                keyBytes[position] = (byte) (decoderKey << position * 8 >>> 56);
            }

            SecretKey secretKey = factory.generateSecret(new DESKeySpec(keyBytes));
            IvParameterSpec params = new IvParameterSpec(new byte[8]);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, params);

            for (int index = 0; index < length; ++index) {
                switch (index) {
                    case 0:
                        encodedStrings[0] = com.prisarel.antibot.MethodDescriptorParser.decodeF(new String(new byte[] {}, java.nio.charset.StandardCharsets.UTF_8), (byte) 13, 70);
                        encodedStrings[1] = com.prisarel.antibot.ByteStringHelper.decodeC(new String(new byte[] {}, java.nio.charset.StandardCharsets.UTF_8), (byte) 13, 67);
                        encodedStrings[2] = com.prisarel.antibot.ByteStringHelper.decodeE(new String(new byte[] {}, java.nio.charset.StandardCharsets.UTF_8), (byte) 13, 69);
                        encodedStrings[3] = com.prisarel.antibot.ChunkStringHelper.decodeA(new String(new byte[] {}, java.nio.charset.StandardCharsets.UTF_8), (byte) 13, 65);
                        break;
                    case 1:
                        encodedStrings[0] = com.prisarel.antibot.StringDecoder2.decodeE(new String(new byte[] {}, java.nio.charset.StandardCharsets.UTF_8), (byte) 13, 69);
                        encodedStrings[1] = com.prisarel.antibot.StringDecryptorB.decodeA(new String(new byte[] {}, java.nio.charset.StandardCharsets.UTF_8), (byte) 13, 65);
                        encodedStrings[2] = com.prisarel.antibot.CipherErrorStrings.decodeC(new String(new byte[] {}, java.nio.charset.StandardCharsets.UTF_8), (byte) 13, 67);
                        encodedStrings[3] = com.prisarel.antibot.StringDecryptorB.decodeC(new String(new byte[] {}, java.nio.charset.StandardCharsets.UTF_8), (byte) 13, 67);
                        break;
                    case 2:
                        encodedStrings[0] = com.prisarel.antibot.StringDecoder16.decodeE(new String(new byte[] {}, java.nio.charset.StandardCharsets.UTF_8), (byte) 13, 69);
                        break;
                    case 4:
                        encodedStrings[0] = com.prisarel.antibot.StringDecoder23.decodeA(new String(new byte[] {}, java.nio.charset.StandardCharsets.UTF_8), (byte) 13, 65);
                        break;
                }
            }

        } catch (Throwable error) {
            // Failures are rethrown unchanged; because this runs inside static initialisation, a
            // non-Error failure reaches the caller as ExceptionInInitializerError.
            throw sneakyThrow(error);
        }
    }

    // Resolved reflectively by its name "a" in createCallSite.
    private static String a(int index, long keyInput) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The two XOR constants are fixed, so equal keyInput values yield equal cipher keys, as
        // with seedKey, titleKey and subtitleKey.
        long decoderKey = keyInput ^ 0x2eL ^ 0x4e21d6d941cbd4ecL;

        // Only a null slot is decrypted; later calls with the same index return the cached string
        // without using the cipher, whatever keyInput they pass.
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory = null;
            try {
                cipher = Cipher.getInstance(new String(new byte[] {}, java.nio.charset.StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[] {}, java.nio.charset.StandardCharsets.UTF_8));
            } catch (Exception ex) {
                // Lookup failures become an unchecked RuntimeException, so only the key and cipher
                // exceptions named in the throws clause escape as checked.
                throw new RuntimeException(com.prisarel.antibot.ChunkStringHelper.decodeF(new String(new byte[] {}, java.nio.charset.StandardCharsets.UTF_8), (byte) 100, 70));
            }

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (decoderKey >>> 56);

            for (int position = 1; position < keyBytes.length; ++position) {
                keyBytes[position] = (byte) (decoderKey << position * 8 >>> 56);
            }

            SecretKey secretKey = factory.generateSecret(new DESKeySpec(keyBytes));
            // An 8-byte all-zero initialisation vector, the same one initDecoders builds.
            IvParameterSpec params = new IvParameterSpec(new byte[8]);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, params);

            // A null slot makes the Base64 decode throw, so index must be one that initDecoders
            // filled, 0 to 3.
            byte[] data = Base64.getDecoder().decode(encodedStrings[index]);
            decodedStrings[index] = new String(cipher.doFinal(data), StandardCharsets.UTF_8);
        }

        return decodedStrings[index];
    }

    /**
     * Holds one lazily linked value, or the LinkageError that linking raised, per slot of cells: 0
     * to 4 serve decodeMethodName, bootstrapHandle, decodeParamName, decodeTitle and
     * decodeSubtitle.
     */
    private static final class CallSiteLinkage {
        static final java.util.concurrent.atomic.AtomicReferenceArray<CallSiteLinkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(5);

        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int slot, Object value, LinkageError error) {
            // compareAndSet succeeds only on an empty slot, so when threads race the first stored
            // cell wins and every caller gets that same cell back, including a cached failure.
            cells.compareAndSet(slot, null, new CallSiteLinkage(value, error));
            return cells.get(slot);
        }

        Object get() {
            if (this.error != null) {
                // A cached LinkageError is rethrown on every use, so a failed link is never
                // retried.
                throw this.error;
            }
            return this.value;
        }

        static Object link(java.lang.invoke.MethodHandle bootstrap, Object... args) {
            try {
                // The result must be a CallSite whose target type equals args[2], the requested
                // MethodType; an Error passes through, and any other throwable becomes
                // BootstrapMethodError, so callers that catch LinkageError see it.
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof java.lang.invoke.CallSite)) {
                    throw new ClassCastException();
                }
                if (!((java.lang.invoke.CallSite) result).getTarget().type().equals(args[2])) {
                    throw new java.lang.invoke.WrongMethodTypeException();
                }
                return result;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(java.lang.invoke.MethodHandle bootstrap, Object... args) {
            try {
                // Requires at least two parameters with a Lookup first, then passes the bootstrap
                // result through an identity handle of type args[2], which casts it to that class.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException error) {
            // A LinkageError cause is returned as is; otherwise the exception type selects
            // IllegalAccessError, NoSuchMethodError or NoSuchFieldError, falling back to
            // IncompatibleClassChangeError, and the cause, or the exception itself when there is
            // none, is attached.
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError) error.getCause();
            }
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
         * Same unchecked rethrow as sneakyThrow, used around invokeExact, whose signature declares
         * Throwable.
         */
        static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
            throw (T) error;
        }
    }

    /**
     * methodName serves only the error message: the method a is always bound, adapted with asType
     * to the requested type and wrapped in a MutableCallSite, so every decode helper ends up
     * calling a.
     */
    private static Object createCallSite(java.lang.invoke.MethodHandles.Lookup lookup, String methodName, java.lang.invoke.MethodType methodType) {
        try {
            String invokerName = new String(new byte[] { 97 }, java.nio.charset.StandardCharsets.UTF_8);
            java.lang.invoke.MethodType descriptor = java.lang.invoke.MethodType.fromMethodDescriptorString(
                    com.prisarel.antibot.DigestStringHelper.decodeE("", (byte) 6, 69),
                    PlayerTitleSender.class.getClassLoader()
            );
            java.lang.invoke.MethodHandle handle = lookup.findStatic(PlayerTitleSender.class, invokerName, descriptor);
            return new java.lang.invoke.MutableCallSite(handle.asType(methodType));
        } catch (Exception ex) {
            // A lookup or type failure is wrapped with the requested name and type appended to the
            // message.
            throw new RuntimeException(DigestStringHelper.decodeF("", (byte) 6, 70) + methodName + StringDecoder14.decodeD("", (byte) 6, 68) + methodType.toString(), ex);
        }
    }

    /**
     * Resolves the bootstrap handle once in slot 1 and shares it with all four decode helpers; a
     * reflective failure is turned into the matching LinkageError by failure and cached just like
     * a success.
     */
    private static java.lang.invoke.MethodHandle bootstrapHandle() {
        CallSiteLinkage state = CallSiteLinkage.cells.get(1);
        if (state == null) {
            try {
                CallSiteLinkage enabledState;
                enabledState = CallSiteLinkage.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(PlayerTitleSender.class, new String(new byte[] {}, java.nio.charset.StandardCharsets.UTF_8), bootstrapType()), null);
                state = enabledState;
            } catch (ReflectiveOperationException error) {
                state = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                state = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (java.lang.invoke.MethodHandle) state.get();
    }

    /**
     * (Lookup, String, MethodType) returning Object, which is the shape createCallSite has.
     */
    private static java.lang.invoke.MethodType bootstrapType() {
        Class<?>[] parameterTypes = new Class<?>[] { java.lang.invoke.MethodHandles.Lookup.class, String.class, java.lang.invoke.MethodType.class };
        return java.lang.invoke.MethodType.methodType(Object.class, parameterTypes);
    }

    /**
     * (int, long) returning String, the shape of a; the invokeExact calls below must match it
     * exactly.
     */
    private static java.lang.invoke.MethodType decodeType() {
        Class<?>[] parameterTypes = new Class<?>[] { int.class, long.class };
        return java.lang.invoke.MethodType.methodType(String.class, parameterTypes);
    }

    private static String decodeMethodName(int slot, long key) {
        // Links cell 0 on the first call and afterwards reuses it; the four decode helpers differ
        // only in their cell, so each owns a separate call site leading to the same a.
        CallSiteLinkage state = CallSiteLinkage.cells.get(0);
        if (state == null) {
            try {
                CallSiteLinkage enabledState;
                enabledState = CallSiteLinkage.keep(0, CallSiteLinkage.link(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), new String(new byte[] {}, java.nio.charset.StandardCharsets.UTF_8), decodeType()), null);
                state = enabledState;
            } catch (LinkageError error) {
                state = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs exactly (int, long) to String, hence the primitive arguments and
            // the String cast; boxing either argument or dropping the cast throws
            // WrongMethodTypeException.
            return (String) ((java.lang.invoke.CallSite) state.get()).getTarget().invokeExact(slot, key);
        } catch (Throwable error) {
            // Checked throwables from the target, such as BadPaddingException from a, leave
            // unchecked through pass.
            throw CallSiteLinkage.pass(error);
        }
    }

    private static String decodeParamName(int slot, long key) {
        // Same linking as decodeMethodName, using cell 2; the constructor calls it with slot 1.
        CallSiteLinkage state = CallSiteLinkage.cells.get(2);
        if (state == null) {
            try {
                CallSiteLinkage enabledState;
                enabledState = CallSiteLinkage.keep(2, CallSiteLinkage.link(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), new String(new byte[] {}, java.nio.charset.StandardCharsets.UTF_8), decodeType()), null);
                state = enabledState;
            } catch (LinkageError error) {
                state = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) state.get()).getTarget().invokeExact(slot, key);
        } catch (Throwable error) {
            throw CallSiteLinkage.pass(error);
        }
    }

    private static String decodeTitle(int slot, long key) {
        // Uses cell 3; sendCaptcha calls it with slot 2 when the title is empty.
        CallSiteLinkage state = CallSiteLinkage.cells.get(3);
        if (state == null) {
            try {
                CallSiteLinkage enabledState;
                enabledState = CallSiteLinkage.keep(3, CallSiteLinkage.link(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), new String(new byte[] {}, java.nio.charset.StandardCharsets.UTF_8), decodeType()), null);
                state = enabledState;
            } catch (LinkageError error) {
                state = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) state.get()).getTarget().invokeExact(slot, key);
        } catch (Throwable error) {
            throw CallSiteLinkage.pass(error);
        }
    }

    private static String decodeSubtitle(int slot, long key) {
        // Uses cell 4; sendCaptcha calls it with slot 3 when the subtitle is empty.
        CallSiteLinkage state = CallSiteLinkage.cells.get(4);
        if (state == null) {
            try {
                CallSiteLinkage enabledState;
                enabledState = CallSiteLinkage.keep(4, CallSiteLinkage.link(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), new String(new byte[] {}, java.nio.charset.StandardCharsets.UTF_8), decodeType()), null);
                state = enabledState;
            } catch (LinkageError error) {
                state = CallSiteLinkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) state.get()).getTarget().invokeExact(slot, key);
        } catch (Throwable error) {
            throw CallSiteLinkage.pass(error);
        }
    }
}
