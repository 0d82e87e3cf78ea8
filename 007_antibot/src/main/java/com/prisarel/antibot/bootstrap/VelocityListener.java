/*
 * Listens to Velocity proxy events: the first permissions-setup event makes the plugin's logger,
 * cast to PipelineInjector, run onRetry, and each bind of a Minecraft listener starts the captcha
 * session. When onRetry throws, the log text comes from an encrypted table. The static block fills
 * that table, and each decryptSite method resolves a call site whose target is the static method
 * a, which decrypts one entry with DES and caches it by index. CallLinkage cells keep each
 * resolved handle, or the LinkageError from resolving it, so every later call reuses the first
 * outcome. The static block must allocate both arrays before initEncryptedStrings writes into
 * them.
 */
package com.prisarel.antibot.bootstrap;

import com.prisarel.antibot.AntiBotContext;
import com.prisarel.antibot.Logger2;
import com.prisarel.antibot.StringDecoder17;
import com.prisarel.antibot.MessageSource;
import com.prisarel.antibot.StringDecoder;
import com.prisarel.antibot.StringDecryptorD;
import com.prisarel.antibot.StringDecoder2;
import com.prisarel.antibot.StringDecoderF;
import com.prisarel.antibot.StringDecoderD;
import com.prisarel.antibot.StringDecoderJ;
import com.prisarel.antibot.StringDecoder7;
import com.prisarel.antibot.StringDecoderD2;
import com.prisarel.antibot.StringDecoderC;
import com.prisarel.antibot.StringDecoder12;
import com.prisarel.antibot.PipelineInjector;
import com.prisarel.antibot.StringDecoder13;
import com.prisarel.antibot.StringDecoderH;
import com.velocitypowered.api.event.PostOrder;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.permission.PermissionsSetupEvent;
import com.velocitypowered.api.event.proxy.ListenerBoundEvent;
import com.velocitypowered.api.network.ListenerType;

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
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class VelocityListener implements MessageSource {
    /**
     * Set to 4 in the static block, so the encrypted table has slots 0 through 3.
     */
    private static int encryptedCacheSize;
    /**
     * Also set to 4, so each encrypted slot has a matching cache slot in decryptedStrings under
     * the same index.
     */
    private static int decryptedCacheSize;
    private static long keySeedA;
    /**
     * Integer.reverse(0) is 0, so decryptSite0 reads slot 0.
     */
    private static int seedA = Integer.reverse(0);
    /**
     * Reversing 0x80000000 moves its top bit to bit 0, giving 1, so setupFlag != 0 is true and the
     * first getAndSet marks setup as done.
     */
    private static int setupFlag = Integer.reverse(0x80000000);
    /**
     * Makes onPermissionsSetup run its body once per listener instance, even if events arrive on
     * several threads.
     */
    private final AtomicBoolean setupDone;
    final AntibotVelocity velocityPlugin;
    private static int maskValue;
    private static String[] encryptedStrings;
    private static long stringKeyC;
    private static int stringSiteKey;
    private static long retryDelayMillis;
    private static int firstArgCount;
    private static long stringKeyB;
    private static String[] decryptedStrings;
    private static long keyPartB;
    private static int stringFlagA;
    private static long cipherKeyLong;
    private static long keyPartA;
    private static int secondArgCount;
    private static int logArgCount;
    private static int keyPartC;

    static {
        // Java rotations use only the low five bits of the distance. For example, 0x73 & 31 is 19,
        // so rotating 0x00080000 right by 19 moves bit 19 to bit 0 and stringFlagA becomes 1.
        keySeedA = Long.reverse(-2519590451962820483L);
        firstArgCount = Integer.reverse(0);
        stringFlagA = Integer.rotateRight(0x00080000, 0x73);
        keyPartA = Long.reverse(8289048653726369917L);
        keyPartB = Long.reverse(-5908722711110090752L);
        // Rotating 0 by any distance gives 0. This count, firstArgCount and logArgCount all size
        // empty varargs arrays for Logger2.log.
        secondArgCount = Integer.rotateRight(0, 31);
        // 0x56 & 31 is 22, so bit 23 moves to bit 1, giving 2, the slot read by decryptSite2.
        stringSiteKey = Integer.rotateRight(0x00800000, 0x56);
        stringKeyB = Long.reverse(-2519590451962820483L);
        // 0x16 is 22, so bits 22 and 23 move to bits 0 and 1, giving 3. The mask is -1, so
        // keyPartC & maskValue stays 3, the slot read by decryptSite3.
        keyPartC = Integer.rotateRight(0x00C00000, 0x16);
        maskValue = Integer.rotateLeft(-1, 0);
        stringKeyC = Long.reverse(-2519590451962820483L);
        logArgCount = Integer.reverse(0);
        retryDelayMillis = Long.reverse(1827335548805578752L);
        // 0x17 is 23, so bit 25 lands on bit 2 and the size becomes 4.
        decryptedCacheSize = Integer.rotateRight(0x02000000, 0x17);
        // 0x98 & 31 is 24, so bit 26 lands on bit 2 and this size is also 4.
        encryptedCacheSize = Integer.rotateRight(0x04000000, 0x98);
        // Both arrays must exist before initEncryptedStrings runs; otherwise its first store into
        // encryptedStrings throws NullPointerException.
        decryptedStrings = new String[decryptedCacheSize];
        encryptedStrings = new String[encryptedCacheSize];
        initEncryptedStrings();
    }

    /**
     * The AtomicBoolean starts false, so the first permissions-setup event gets through the guard.
     */
    public VelocityListener(AntibotVelocity velocityPlugin) {
        this.velocityPlugin = velocityPlugin;
        this.setupDone = new AtomicBoolean();
    }

    @Subscribe(order = PostOrder.LAST)
    public void onPermissionsSetup(PermissionsSetupEvent event) {
        // getAndSet returns the old value. Only the first caller sees false and goes on; every
        // later event returns at once, even if the first attempt failed.
        boolean alreadyDone = setupDone.getAndSet(setupFlag != 0);
        if (alreadyDone) {
            return;
        }

        // asSelf must return an AntiBotContext, and its logger must be a PipelineInjector, or
        // these casts throw ClassCastException.
        AntiBotContext context = (AntiBotContext) velocityPlugin.asSelf();
        PipelineInjector logger = (PipelineInjector) context.getLogger();

        // On failure the stack trace is printed, three messages built from decrypted slots 0 to 3
        // are logged, with the plugin's handler between slots 2 and 3, and then the thread sleeps.
        try {
            logger.onRetry();
        } catch (Exception e) {
            e.printStackTrace();
            // keySeedA becomes the keyMaterial that a combines with its own constants to build the
            // DES key for slot 0.
            Logger2.log(decryptSite0(seedA, keySeedA),
                    new Object[firstArgCount]);
            // The two key parts are XORed here, and a XORs the result again, so changing either
            // part changes the key for slot 1.
            Logger2.log(decryptSite1(stringFlagA, keyPartA ^ keyPartB),
                    new Object[secondArgCount]);
            Logger2.log(decryptSite2(stringSiteKey, stringKeyB)
                    + velocityPlugin.getHandler()
                    + decryptSite3(keyPartC & maskValue, stringKeyC),
                    new Object[logArgCount]);

            // The sleep blocks the thread that delivered the event. An interrupt ends the sleep,
            // and the exception is rethrown wrapped in a RuntimeException.
            try {
                Thread.sleep(retryDelayMillis);
            } catch (InterruptedException e1) {
                throw new RuntimeException(e1);
            }
        }
    }

    private static void initEncryptedStrings() {
        try {
            cipherKeyLong = -4750643626504548146L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));

            // The same XOR constant appears in a, so the two methods build their keys the same
            // way.
            long keyLong = (cipherKeyLong ^ 0xe5404ccf5a5219d6L);
            // DES key bytes, most significant byte of the seed first
            byte[] keyBytes = new byte[8];
            // The key bytes are laid out big-endian. For keyIndex 1, shifting left by 8 drops the
            // top byte, and the unsigned shift right by 56 leaves the second-highest byte alone in
            // the low bits.
            keyBytes[0] = (byte) (keyLong >>> 56);
            int step = 1;

            for (int keyIndex = step; keyIndex < 8; ++keyIndex) {
                keyBytes[keyIndex] = (byte) (keyLong << keyIndex * 8 >>> 56);
            }

            // stringCount is 1, so the loop body runs once, with stringIndex 0, and that case
            // fills all four encrypted slots.
            int stringCount = step;

            // DES uses an 8-byte block, so the IV is eight zero bytes.
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));

            for (int stringIndex = 0; stringIndex < stringCount; ++stringIndex) {
                switch (stringIndex) {
                    case 0:
                        encryptedStrings[0] = StringDecoderC.decode("",
                                (byte) 78, 69);
                        encryptedStrings[1] = StringDecoderJ.decode("",
                                (byte) 78, 68);
                        encryptedStrings[2] = StringDecoder12.decode("",
                                (byte) 78, 69);
                        encryptedStrings[3] = StringDecoder7.decode("",
                                (byte) 78, 65);
                        break;
                    case 1:
                        encryptedStrings[0] = StringDecoder13.decode("",
                                (byte) 78, 66);
                        encryptedStrings[1] = StringDecoder17.decode("",
                                (byte) 78, 70);
                        encryptedStrings[2] = StringDecoderH.decode("",
                                (byte) 78, 68);
                        encryptedStrings[3] = StringDecoderD.decode("",
                                (byte) 78, 66);
                        break;
                    case 2:
                        encryptedStrings[0] = StringDecoderD2.decode("",
                                (byte) 78, 70);
                        break;
                    case 4:
                        encryptedStrings[0] = StringDecryptorD.decode("",
                                (byte) 78, 67);
                }
            }
        } catch (Throwable thrown) {
            // rethrow lets any Throwable, checked or not, leave the static initializer, so class
            // loading fails with the real cause attached.
            throw rethrow(thrown);
        }
    }

    // Looked up by name from bootstrapCallSite
    private static String a(int stringIndex, long keyMaterial) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key is keyMaterial XORed with 0x75 and the shared constant, and is then split into
        // eight DES key bytes as in initEncryptedStrings.
        long decryptKey = (keyMaterial ^ 0x75L ^ 0xe5404ccf5a5219d6L);
        // Each slot is decrypted only once. Two threads racing here may both decrypt, but both
        // store the same text. An index outside 0 to 3 throws ArrayIndexOutOfBoundsException.
        if (decryptedStrings[stringIndex] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // A failure to get the cipher or key factory becomes an unchecked exception with a
                // decoded message, so the caller does not have to declare it.
                throw new RuntimeException(StringDecoderF.decode("",
                        (byte) 3, 66));
            }

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (decryptKey >>> 56);

            for (int keyIndex = 1; keyIndex < 8; ++keyIndex) {
                keyBytes[keyIndex] = (byte) (decryptKey << keyIndex * 8 >>> 56);
            }

            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));
            // The slot is Base64-decoded, decrypted with doFinal, read as UTF-8, and cached for
            // later calls.
            decryptedStrings[stringIndex] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[stringIndex])), StandardCharsets.UTF_8);
        }

        return decryptedStrings[stringIndex];
    }

    /**
     * Each of the five cells holds one resolved object or one LinkageError. Cell 1 holds the
     * bootstrap handle, and cells 0, 2, 3 and 4 hold the call sites for decryptSite0 to
     * decryptSite3.
     */
    private static final class CallLinkage {
        static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        CallLinkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallLinkage keep(final int cell, final Object value, final LinkageError error) {
            // compareAndSet only fills an empty cell, and reading the cell back returns whoever
            // won the race, so all threads agree on one outcome.
            cells.compareAndSet(cell, null, new CallLinkage(value, error));
            return cells.get(cell);
        }

        /**
         * A stored error is thrown again on every call, so a failed resolution fails the same way
         * each time instead of being retried.
         */
        Object get() {
            if (this.error != null) {
                throw error;
            }
            return this.value;
        }

        /**
         * The bootstrap must return a CallSite whose target type equals args[2], the requested
         * MethodType. Errors propagate unchanged, and any other Throwable is wrapped in a
         * BootstrapMethodError.
         */
        static Object site(final MethodHandle bootstrap, final Object... args) {
            try {
                final Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (final Error cause) {
                throw cause;
            } catch (final Throwable cause) {
                throw new BootstrapMethodError(cause);
            }
        }

        /**
         * The bootstrap must take a Lookup first and have at least two parameters. Passing its
         * result through the identity handle for the class in args[2] casts it to that type.
         */
        static Object constant(final MethodHandle bootstrap, final Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (final Error cause) {
                throw cause;
            } catch (final Throwable cause) {
                throw new BootstrapMethodError(cause);
            }
        }

        /**
         * The later checks replace the default IncompatibleClassChangeError with a more specific
         * error. The cause is chained from the underlying exception where there is one, and an
         * existing LinkageError cause is returned as is.
         */
        static LinkageError failure(final ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError) cause.getCause();
            }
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
            error.initCause((Throwable) ((cause.getCause() == null) ? cause : cause.getCause()));
            return error;
        }

        /**
         * The unchecked cast lets a checked Throwable escape undeclared. The RuntimeException
         * return type only lets callers write throw pass(e) so the compiler sees the branch end.
         */
        static <T extends Throwable> RuntimeException pass(final Throwable value) throws T {
            throw (T) value;
        }
    }

    /**
     * The static-method lookup runs at most once per successful resolve. A
     * ReflectiveOperationException is turned into a matching LinkageError and cached like any
     * other failure.
     */
    private static MethodHandle bootstrapHandle() {
        CallLinkage linkage = CallLinkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(1, MethodHandles.lookup().findStatic(VelocityListener.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException exception) {
                linkage = CallLinkage.keep(1, null, CallLinkage.failure(exception));
            } catch (LinkageError error) {
                linkage = CallLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * The type (Lookup, String, MethodType) returning Object matches the parameters of
     * bootstrapCallSite.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameterTypes = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameterTypes);
    }

    /**
     * The type (int, long) returning String matches a and each decryptSite method, which
     * invokeExact needs.
     */
    private static MethodType decryptType() {
        Class<?>[] parameterTypes = {int.class, long.class};
        return MethodType.methodType(String.class, parameterTypes);
    }

    /**
     * Finds a static method of this class by name, using a descriptor decoded at runtime, adapts
     * it to methodType with asType, and wraps it in a MutableCallSite. A failure reports the name
     * and type it was asked for.
     */
    private static Object bootstrapCallSite(MethodHandles.Lookup lookup, String encrypted, MethodType methodType) {
        try {
            return new MutableCallSite(lookup.findStatic(VelocityListener.class,
                    new String(new byte[]{97},
                            StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecoder2.decode("",
                            (byte) 93, 68),
                            VelocityListener.class.getClassLoader()))
                    .asType(methodType));
        } catch (Exception e) {
            throw new RuntimeException(StringDecoder.decode("",
                    (byte) 93, 69) + encrypted +
                    StringDecoder2.decodeMessage("",
                            (byte) 93, 65) +
                    methodType.toString(), e);
        }
    }

    /**
     * On the first call the site is bootstrapped and cached in cell 0. invokeExact is safe to use
     * because site already checked that the target type equals decryptType.
     */
    private static String decryptSite0(int stringIndex, long keyMaterial) {
        CallLinkage linkage = CallLinkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(0, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linkage = CallLinkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(stringIndex, keyMaterial);
        } catch (Throwable e) {
            throw CallLinkage.pass(e);
        }
    }

    /**
     * This has the same flow as decryptSite0 but uses cell 2, because cell 1 holds the bootstrap
     * handle.
     */
    private static String decryptSite1(int stringIndex, long keyMaterial) {
        CallLinkage linkage = CallLinkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(2, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linkage = CallLinkage.keep(2, null, error);
            }
        }

        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(stringIndex, keyMaterial);
        } catch (Throwable e) {
            throw CallLinkage.pass(e);
        }
    }

    /**
     * This has the same flow but uses cell 3, for the prefix of the third log message.
     */
    private static String decryptSite2(int stringIndex, long keyMaterial) {
        CallLinkage linkage = CallLinkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(3, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linkage = CallLinkage.keep(3, null, error);
            }
        }

        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(stringIndex, keyMaterial);
        } catch (Throwable e) {
            throw CallLinkage.pass(e);
        }
    }

    /**
     * This has the same flow but uses cell 4, for the suffix of the third log message.
     */
    private static String decryptSite3(int stringIndex, long keyMaterial) {
        CallLinkage linkage = CallLinkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(4, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linkage = CallLinkage.keep(4, null, error);
            }
        }

        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(stringIndex, keyMaterial);
        } catch (Throwable e) {
            throw CallLinkage.pass(e);
        }
    }

    /**
     * There is no once-only guard here, so every bind of a Minecraft listener calls start again,
     * while binds of other listener types are ignored.
     */
    @Subscribe
    public void onListenerBound(ListenerBoundEvent event) {
        ListenerType listenerType = event.getListenerType();
        if (listenerType == ListenerType.MINECRAFT) {
            AntiBotContext context = (AntiBotContext) this.velocityPlugin.asSelf();
            context.getCaptchaSession().start();
        }
    }

    /**
     * This is the same unchecked-throw technique as CallLinkage.pass, used by the static
     * initializer.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }
}
