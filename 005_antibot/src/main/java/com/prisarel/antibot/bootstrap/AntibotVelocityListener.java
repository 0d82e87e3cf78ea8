/*
 * Connects the antibot plugin to two Velocity proxy events and resolves the text of its log
 * messages at run time. When a Minecraft listener is bound, the challenge manager is started. On
 * the first permissions-setup event, the session store is reconnected; if that fails, three
 * messages are logged and the thread waits. Each message comes from a decryptSite method. That
 * method links a call site once through a bootstrap handle, caches it in CallSiteLinkage, and
 * calls a target that decrypts and caches one string. The static initializer must fill the key
 * fields and string arrays before any of this runs.
 */
package com.prisarel.antibot.bootstrap;

import com.prisarel.antibot.AntiBotPlugin;
import com.prisarel.antibot.StringDecoderK;
import com.prisarel.antibot.Logger2;
import com.prisarel.antibot.StringDecoder06;
import com.prisarel.antibot.StringDecoderD;
import com.prisarel.antibot.StringDecoderC2;
import com.prisarel.antibot.StringDecoder03;
import com.prisarel.antibot.StringDecoderH;
import com.prisarel.antibot.CipherMessages;
import com.prisarel.antibot.StringDecoderE;
import com.prisarel.antibot.StringDecoder1;
import com.prisarel.antibot.PipelineInjector;
import com.prisarel.antibot.StringDecoderE2;
import com.prisarel.antibot.VelocityListener;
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

public class AntibotVelocityListener implements VelocityListener {

    /**
     * Source of the plugin instance and of the owner value placed into the third log message.
     */
    final AntibotVelocity velocity;
    private static int key1;

    private static int key2;
    private static int key3;
    private static long key4;
    /**
     * Base64 ciphertexts indexed like decryptedStrings; initStrings fills them during class
     * initialization, and a() reads them.
     */
    private static String[] encryptedStrings;
    private static int setupFlag;
    private static long key5;
    private static int shift1;

    /**
     * Starts false, so only the first onPermissionsSetup call gets past the getAndSet check before
     * the flag is overwritten.
     */
    private final AtomicBoolean permissionsSetUp;
    private static int cacheSize;
    private static long key6;

    /**
     * Lazy cache of plaintexts: a() fills a slot on first use and returns the stored String on
     * every later call for that index.
     */
    private static String[] decryptedStrings;
    private static int index1;

    private static long delayMillis;

    private static int count1;
    private static int key7;

    private static long key8;
    private static long cipherSeed;
    private static int key9;
    private static long key10;

    private static long key11;
    private static int cacheCount;
    private static int count2;

    /**
     * Bootstrap with the (Lookup, String, MethodType) -> Object shape that bootstrapHandle
     * searches for; it returns a MutableCallSite whose target is the static decrypt method,
     * adapted to the requested type.
     */
    private static Object createCallSite(
            final MethodHandles.Lookup lookup,
            final String name,
            final MethodType type) {
        try {
            // asType adapts the found handle to the caller's type; CallSiteLinkage.site later
            // rejects the result unless the target type equals that type exactly.
            return new MutableCallSite(lookup.findStatic(
                    AntibotVelocityListener.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(
                            StringDecoderE2.reveal(
                                    "",
                                    (byte) 91,
                                    69),
                            AntibotVelocityListener.class.getClassLoader()))
                    .asType(type));
        } catch (Exception cause) {
            // Lookup or descriptor failures are wrapped with the requested name and type appended,
            // so the failing link can be identified from the message.
            throw new RuntimeException(
                    CipherMessages.resolve(
                            "",
                            (byte) 91,
                            70)
                    + name
                    + StringDecoderK.decode(
                            "",
                            (byte) 91,
                            65)
                    + type.toString(),
                    cause);
        }
    }

    static {

        // The paired shifts in these lines act as rotations: Java uses only the low five bits of
        // an int shift count (six for long), so a negative or large count still gives a valid
        // distance.
        setupFlag = Integer.reverse(0X80000000);
        key10 = Long.reverse(-7953321806564054965L);
        key2 = -1 >>> 85 | -1 << -85;

        key8 = Long.reverse(4755801206503243776L);
        index1 = Integer.reverse(0);
        delayMillis = Long.reverse(1827335548805578752L);

        key5 = Long.reverse(-7953321806564054965L);
        key6 = Long.reverse(-3197520600060811189L);
        count1 = Integer.reverse(0);
        count2 = Integer.reverse(0);
        key9 = -1 >>> 182 | -1 << -182;

        key3 = Integer.reverse(1 << 30);
        key4 = Long.reverse(-3197520600060811189L);

        key1 = (3 >>> 160 | 3 << -160) & ~0;
        shift1 = (0 >>> 244 | 0 << -244) & ~0;
        key7 = (0X80000000 >>> 95 | 0X80000000 << ~95 + 1) & ~0;
        cacheSize = (1 << 30 >>> 252 | 1 << 30 << ~252 + 1) & ~0;
        cacheCount = (536870912 >>> 219 | 536870912 << -219) & ~0;

        key11 = Long.reverse(4755801206503243776L);
        // Both arrays are allocated before initStrings runs, because initStrings writes into
        // encryptedStrings directly.
        decryptedStrings = new String[cacheSize];
        encryptedStrings = new String[cacheCount];
        initStrings();
    }

    // Name must stay "a": createCallSite looks this method up by that name.
    private static String a(final int index, final long seed)
            throws InvalidAlgorithmParameterException,
            InvalidKeyException,
            InvalidKeySpecException,
            BadPaddingException,
            IllegalBlockSizeException {
        // The seed is XORed with two fixed constants to form the 64-bit DES key material; the
        // caller passes the seed already combined from the static key fields.
        long uKey = seed;
        uKey ^= 0x42L;
        uKey ^= 0x536c2811ade3d833L;
        // Decryption happens only on a cache miss; an index beyond the arrays' length throws
        // ArrayIndexOutOfBoundsException here.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                throw new RuntimeException(
                        StringDecoder03.decode(
                                "",
                                (byte) 70,
                                65));
            }
            // Splits the key big-endian into eight bytes, for example 0x1122334455667788 gives 11,
            // 22, 33, 44, 55, 66, 77, 88; shifting left 8*z and then right 56 isolates byte z.
            final byte[] bytes = new byte[8];
            bytes[0] = (byte) (uKey >>> 56);
            for (int z = 1; z < 8; z++)
                bytes[z] = (byte) (uKey << 8 * z >>> 56);
            // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes, so the same key and
            // ciphertext always give the same plaintext.
            cipher.init(
                    2,
                    factory.generateSecret(
                            new DESKeySpec(bytes)),
                    new IvParameterSpec(new byte[8]));
            // The stored ciphertext is Base64 text, so it is decoded to raw bytes before doFinal,
            // and the result is read as UTF-8.
            final String encrypted = encryptedStrings[index];
            decryptedStrings[index] = new String(
                    cipher.doFinal(
                            Base64.getDecoder().decode(encrypted)),
                    StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    /**
     * The permission flag is created per instance, so each listener instance runs its one-time
     * setup separately.
     */
    public AntibotVelocityListener(AntibotVelocity velocity) {
        this.velocity = velocity;
        this.permissionsSetUp = new AtomicBoolean();
    }

    /**
     * Starts the challenge manager only for Minecraft listener types; bindings of other listener
     * types are ignored.
     */
    @Subscribe
    public void onListenerBound(ListenerBoundEvent event) {
        if (event.getListenerType() == ListenerType.MINECRAFT) {
            // Assumes the plugin object is an AntiBotPlugin; any other type throws
            // ClassCastException inside the event handler.
            AntiBotPlugin antiBotPlugin = (AntiBotPlugin) velocity.getPlugin();
            antiBotPlugin.getChallengeManager().start();
        }
    }

    /**
     * Runs once from the static initializer and fills encryptedStrings; any failure is rethrown
     * unchanged, so it surfaces as a class-initialization error.
     */
    private static void initStrings() {
        try {
            long safeKey;
            cipherSeed = -3308590015143475831L;
            // Builds the key the same way a() does, but XORs with only one constant.
            safeKey = cipherSeed;
            safeKey ^= 0x536c2811ade3d833L;
            Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            SecretKeyFactory skf = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            byte[] raw = new byte[8];
            raw[0] = (byte) (safeKey >>> 56);
            for (int i = 1; i < 8; i++)
                raw[i] = (byte) (safeKey << 8 * i >>> 56);
            cipher.init(2, skf.generateSecret(new DESKeySpec(raw)), new IvParameterSpec(new byte[8]));
            int decryptId = 1;
            // With the bound fixed at 1, the loop runs once with i equal to 0, so that case
            // supplies the entries.
            for (int i = 0; i < decryptId; i++) {
                switch (i) {
                    case 0:
                        encryptedStrings[0] = StringDecoder06.decode("", (byte) 41, 65);
                        encryptedStrings[1] = StringDecoder1.reveal("", (byte) 41, 69);
                        encryptedStrings[2] = StringDecoderD.decode("", (byte) 41, 65);
                        encryptedStrings[3] = StringDecoderC2.decrypt("", (byte) 41, 66);
                        break;
                    case 1:
                        encryptedStrings[0] = StringDecoderE.resolve("", (byte) 41, 70);
                        encryptedStrings[1] = StringDecoderK.reveal("", (byte) 41, 69);
                        encryptedStrings[2] = StringDecoderH.unscramble("", (byte) 41, 67);
                        encryptedStrings[3] = StringDecoderC2.decrypt("", (byte) 41, 66);
                        break;
                    case 2:
                        encryptedStrings[0] = StringDecoderC2.unmask("", (byte) 41, 68);
                        break;
                    case 4:
                        encryptedStrings[0] = StringDecoderE2.decode("", (byte) 41, 65);
                        break;
                }
            }
        } catch (Throwable throwable) {
            // rethrow lets checked exceptions leave a method that declares none, without wrapping
            // them.
            throw rethrow(throwable);
        }
    }

    /**
     * PostOrder.LAST makes this handler run after other subscribers to the same event.
     */
    @Subscribe(order = PostOrder.LAST)
    public void onPermissionsSetup(PermissionsSetupEvent event) {
        // getAndSet returns the previous value, so the first call sees false and continues; later
        // calls return early whenever setupFlag is nonzero.
        if (this.permissionsSetUp.getAndSet(0 != setupFlag)) {
            return;
        }
        // Assumes the plugin's session store is a PipelineInjector; any other type throws
        // ClassCastException before reconnect is tried.
        PipelineInjector injector = (PipelineInjector) ((AntiBotPlugin)velocity.getPlugin()).getSessionStore();

        try {
            // Only a failed reconnect leads to the logging and waiting below; on success, the
            // handler does nothing more.
            injector.reconnect();
        } catch (Exception e) {
            e.printStackTrace();
            // Each decryptSite call links its call site on first use. The Object arrays are sized
            // by static counters and hold only nulls.
            Logger2.log(decryptSite0(shift1 & key2, key6), new Object[count1]);
            Logger2.log(decryptSite1(key7, key10 ^ key11), new Object[count2]);
            // The owner text is placed between two decrypted fragments to build one message.
            Logger2.log(decryptSite2(key3, key5 ^ key8)
                    + velocity.getOwner()
                    + decryptSite3(key1 & key9, key4), new Object[index1]);
            try {
                // Blocks the event-handling thread for delayMillis. An interrupt is turned into a
                // RuntimeException, and the interrupt flag is not restored.
                Thread.sleep(delayMillis);
            } catch (InterruptedException interruptedException) {
                throw new RuntimeException(interruptedException);
            }
        }
    }

    /**
     * Because of type erasure, the cast to T is unchecked, so the original Throwable is thrown as
     * is. The RuntimeException return type only lets callers write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(final Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Cell 0 caches this site's linkage. The first caller links it, and concurrent callers agree
     * on one stored result through CallSiteLinkage.keep.
     */
    private static String decryptSite0(final int index, final long seed) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(
                        0,
                        CallSiteLinkage.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                decryptStringType()),
                        null);
            } catch (LinkageError error) {
                // A linking error is cached too, so every later call throws the same LinkageError
                // instead of trying to link again.
                linkage = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the target's type to be exactly (int, long)String; site() checks
            // this at link time.
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable throwable) {
            // Passes any Throwable from the target, including checked exceptions from decryption,
            // to the caller without wrapping.
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Cell 1 holds the bootstrap MethodHandle shared by all four decryptSite methods, so the
     * reflective lookup happens only once.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(
                        1,
                        MethodHandles.lookup().findStatic(
                                AntibotVelocityListener.class,
                                "",
                                bootstrapType()),
                        null);
            } catch (ReflectiveOperationException exception) {
                // Reflective exceptions become the matching LinkageError through failure(), so the
                // cache stores only one error type.
                linkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(exception));
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(1, null, error);
            }
        }
        // Throws the cached error if the lookup failed; otherwise returns the handle.
        return (MethodHandle) linkage.get();
    }

    /**
     * The bootstrap shape: (Lookup, String, MethodType) returning Object, matching
     * createCallSite's parameters.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameterTypes = { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(Object.class, parameterTypes);
    }

    /**
     * The call-site shape (int, long) -> String, which site() compares against each linked target.
     */
    private static MethodType decryptStringType() {
        Class<?>[] parameterTypes = { int.class, long.class };
        return MethodType.methodType(String.class, parameterTypes);
    }

    /**
     * Same lazy link-and-invoke pattern as decryptSite0, cached in cell 2.
     */
    private static String decryptSite1(final int index, final long seed) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(
                        2,
                        CallSiteLinkage.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                decryptStringType()),
                        null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Same pattern, cached in cell 3.
     */
    private static String decryptSite2(final int index, final long seed) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(
                        3,
                        CallSiteLinkage.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                decryptStringType()),
                        null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Same pattern, cached in cell 4.
     */
    private static String decryptSite3(final int index, final long seed) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(
                        4,
                        CallSiteLinkage.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                decryptStringType()),
                        null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Holds either a linked value or the LinkageError raised while linking it. Five shared cells
     * store one entry each, so each call site and the bootstrap handle are linked once.
     */
    private static final class CallSiteLinkage {

        /**
         * Cell 1 holds the bootstrap handle; cells 0, 2, 3 and 4 hold the four call sites.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(final int cell, final Object value, final LinkageError error) {
            // compareAndSet from null makes the first stored entry final; a thread that loses the
            // race gets the winner's entry from the read below.
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        /**
         * Throws the stored error on every call, so a failed link keeps failing the same way.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * arguments are lookup, name and type in that order, so arguments[2] is the expected
         * MethodType.
         */
        static Object site(final MethodHandle bootstrap, final Object... arguments) {
            try {
                Object value = bootstrap.invokeWithArguments(arguments);
                if (!(value instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // Rejects a call site whose target type differs from the requested one; a later
                // invokeExact would otherwise throw.
                if (!((CallSite) value).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return value;
            } catch (Error error) {
                // Errors pass through unchanged, and any other Throwable is wrapped in
                // BootstrapMethodError, as the JVM does for failed bootstraps.
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Like site(), but for a constant value. arguments[2] must be a Class, and
         * identity().invoke casts the bootstrap result to it.
         */
        static Object constant(final MethodHandle bootstrap, final Object... arguments) {
            try {
                // A valid bootstrap needs at least a Lookup first parameter and one more
                // parameter; anything else fails before it is invoked.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Object value = bootstrap.invokeWithArguments(arguments);
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(value);
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Converts a reflective exception into the LinkageError the JVM would raise for the same
         * problem.
         */
        static LinkageError failure(final ReflectiveOperationException exception) {
            // A cause that is already a LinkageError is returned directly, without another
            // wrapper.
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError) exception.getCause();
            }
            // IncompatibleClassChangeError is the default. The three exception types checked below
            // are unrelated classes, so at most one replaces it.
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
            // Keeps the underlying cause when there is one; otherwise the original exception
            // becomes the cause.
            error.initCause(exception.getCause() == null ? exception : exception.getCause());
            return error;
        }

        /**
         * Same unchecked-cast throw as rethrow, so call sites can throw any Throwable from the
         * target without declaring it.
         */
        static <T extends Throwable> RuntimeException pass(final Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
