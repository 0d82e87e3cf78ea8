/*
 * Hooks an anti-bot handler into Velocity proxy events. When a Minecraft listener binds, it
 * notifies the bot detector; on the first permissions-setup event, it installs the captcha
 * manager's pipeline initializer. Failure messages sit in a four-slot table of Base64 ciphertext,
 * filled during class initialization and decrypted on demand by a. Each log call goes through a
 * decodeSite method, which links a MutableCallSite once via bootstrapCallSite, caches it in
 * CallSiteCell.cells, and then invokes it with a table index and a key made by XORing two static
 * seeds. initStrings must finish before any decode, since a reads encodedStrings.
 */
package com.prisarel.antibot.bootstrap;

import com.prisarel.antibot.AntiBotConfig;
import com.prisarel.antibot.VelocityRegistrable;
import com.prisarel.antibot.CipherStringsSix;
import com.prisarel.antibot.DecoderSeven;
import com.prisarel.antibot.DecoderTen;
import com.prisarel.antibot.CipherStringsOne;
import com.prisarel.antibot.BootstrapMessageText;
import com.prisarel.antibot.AntiBotLogger;
import com.prisarel.antibot.CipherStringsNine;
import com.prisarel.antibot.CipherStringsSeven;
import com.prisarel.antibot.CipherStringsEight;
import com.prisarel.antibot.VelocityPipelineInjector;
import com.prisarel.antibot.EncodedStrings14;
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

/**
 * Both event methods cast velocity.getHandler() to AntiBotConfig, so the handler must have that
 * type or the event call ends in a ClassCastException.
 */
public class VelocityBootstrap implements VelocityRegistrable {

    /**
     * Each pair of seeds is XORed at a call site to form a decode key, so changing either member
     * of a pair changes the decrypted text; retryDelayMs is the pause after a failed injection.
     */
    private static long bootstrapSeedB = Long.reverse(-8214565720323784704L) , bootstrapSeedA = Long.reverse(-6727741889616357130L) , linkSeedB = Long.reverse(-8214565720323784704L) , linkSeedA = Long.reverse(-6727741889616357130L) , keyMaskA = Long.reverse(3216206087617698038L) , keyMaskB = Long.reverse(3216206087617698038L) , retryDelayMs = Long.reverse(1827335548805578752L) , keySeed;
    /**
     * The form x >>> n | x << ~n + 1 rotates 32 bits right by n mod 32: maskA rotates 2048 right
     * by 10 to 2, and cellIndexC rotates 3 << 27 right by 27 to 3. With cellIndexA = 0 and
     * cellIndexB = Integer.reverse(MIN_VALUE) = 1, the decode calls read slots 0 to 3. retryFlag
     * rotates 32 right by 5 to 1.
     */
    private static int cellIndexB = Integer.reverse(Integer.MIN_VALUE) , cellIndexA = Integer.reverse(0) , cellIndexC = (402653184 >>> 155 | 402653184 << ~155 + 1) & ~0 , maskA = 2048 >>> 74 | 2048 << ~74 + 1 , maskB = -1 >>> 152 | -1 << ~152 + 1 , retryFlag = (32 >>> 229 | 32 << ~229 + 1) & ~0;
    /**
     * Guards onPermissionsSetup so injection is attempted once per instance even if the event
     * fires many times.
     */
    private final AtomicBoolean permissionsApplied;
    final AntibotVelocity velocity;
    private static String[] encodedStrings, decodedStrings;

    static {
        // Both sizes rotate to 4 (16 right by 2, 8 right by 1), matching the slots 0 to 3 written
        // by initStrings; decodedStrings caches the plaintext per slot.
        decodedStrings = new String[16 >>> 98 | 16 << ~98 + 1];
        encodedStrings = new String[(8 >>> 225 | 8 << ~225 + 1) & ~0];
        initStrings();
    }

    public VelocityBootstrap(AntibotVelocity velocity) {
        this.velocity = velocity;
        permissionsApplied = new AtomicBoolean();
    }

    @Subscribe
    public void onListenerBound(ListenerBoundEvent event) {
        // Only the Minecraft listener counts; other listener types are ignored.
        if (event.getListenerType() == ListenerType.MINECRAFT) {
            ((AntiBotConfig) velocity.getHandler()).getBotDetector().onListenerBound();
        }
    }

    /**
     * PostOrder.LAST lets other subscribers handle the event before the initializer is injected.
     */
    @Subscribe(order = PostOrder.LAST)
    public void onPermissionsSetup(PermissionsSetupEvent event) {
        // getAndSet returns the old value, so the first call sees false and proceeds while the
        // flag becomes retryFlag != 0, which is true. Every later call returns at once, and
        // because the flag is set before injecting, a failed injection is not attempted again.
        if (permissionsApplied.getAndSet(retryFlag != 0)) {
            return;
        }

        // A captcha manager that is not a VelocityPipelineInjector throws ClassCastException here,
        // outside the try below.
        VelocityPipelineInjector injector = (VelocityPipelineInjector) ((AntiBotConfig) velocity.getHandler()).getCaptchaManager();
        try {
            injector.injectInitializer();
        } catch (Exception e) {
            e.printStackTrace();
            // Each log line decrypts one table slot; the third line has the database object placed
            // between two decrypted parts.
            AntiBotLogger.log(decodeSite0(cellIndexA, bootstrapSeedA ^ bootstrapSeedB));
            AntiBotLogger.log(decodeSite1(cellIndexB, linkSeedA ^ linkSeedB));
            AntiBotLogger.log(decodeSite2(maskA & maskB, keyMaskA) + velocity.getDatabase() + decodeSite3(cellIndexC, keyMaskB));
            try {
                // An interrupt during the pause is wrapped in RuntimeException and reaches the
                // event caller.
                Thread.sleep(retryDelayMs);
            } catch (InterruptedException e2) {
                throw new RuntimeException(e2);
            }
        }
    }

    /**
     * Binds a static method of this class, adapts it with asType to the requested type and wraps
     * it in a MutableCallSite; any lookup failure becomes a RuntimeException carrying the name and
     * type.
     */
    private static Object bootstrapCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(VelocityBootstrap.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(CipherStringsNine.C("", (byte) 118, 67), VelocityBootstrap.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(CipherStringsNine.C("", (byte) 118, 67) + name + CipherStringsEight.A("", (byte) 118, 65) + type.toString(), e);
        }
    }

    // Found by name from bootstrapCallSite, so the name must stay "a".
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long seed = key ^ 113 ^ 0xbed52bb6fc34cb4aL;
        // A cache hit returns earlier plaintext, so normally each slot is decrypted once; two
        // racing threads may both decrypt, and the later write wins.
        if (decodedStrings[index] != null) {
            return decodedStrings[index];
        }

        Cipher cipher;
        SecretKeyFactory secretKeyFactory;
        try {
            cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
        } catch (Exception ex) {
            throw new RuntimeException(CipherStringsEight.C("", (byte) 47, 67));
        }
        // Splits the 64-bit seed big-endian into eight key bytes: byte 0 is the top 8 bits, and
        // for i = 1 the left shift by 8 drops the top byte so >>> 56 yields bits 48 to 55.
        byte[] keyBytes = new byte[8];
        keyBytes[0] = (byte)(seed >>> 8 * 7);
        for (int i1 = 1; i1 < 8; ++i1) {
            keyBytes[i1] = (byte)(seed << 8 * i1 >>> 8 * 7);
        }
        // The IV is eight zero bytes, so the result depends only on the key and the stored
        // ciphertext.
        cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
        // The Base64 text is decoded, decrypted, read as UTF-8 and stored for later calls.
        decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        return decodedStrings[index];
    }

    // Fills the encoded string table; only the first case is reached.
    private static void initStrings() {
        try {
            keySeed = 8006106019363177797L;
            // Key derivation mirrors a, with keySeed in place of a caller key.
            long l = keySeed ^ 0xbed52bb6fc34cb4aL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(l >>> 8 * 7);
            for (int n = 1; n < 8; ++n) {
                keyBytes[n] = (byte)(l << n * 8 >>> 56);
            }
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

            for (int i1 = 0; i1 < 1; ++i1) {
                switch (i1) {
                    case 0: {
                        encodedStrings[0] = CipherStringsSeven.A("" , (byte) 76, 65);
                        encodedStrings[1] = CipherStringsSeven.D("" , (byte) 76, 68);
                        encodedStrings[2] = DecoderTen.B("" , (byte) 76, 66);
                        encodedStrings[3] = DecoderTen.C("" , (byte) 76, 67);
                        break;
                    }
                    case 1: {
                        encodedStrings[0] = DecoderSeven.E("" , (byte) 76, 69);
                        encodedStrings[1] = EncodedStrings14.B("" , (byte) 76, 66);
                        encodedStrings[2] = CipherStringsSix.C("" , (byte) 76, 67);
                        encodedStrings[3] = BootstrapMessageText.E("" , (byte) 76, 69);
                        break;
                    }
                    case 2: {
                        encodedStrings[0] = CipherStringsOne.A("" , (byte) 76, 65);
                        break;
                    }
                    case 4: {
                        encodedStrings[0] = CipherStringsNine.F("" , (byte) 76, 70);
                        break;
                    }
                }
            }
        } catch (Throwable throwable) {
            // Any failure leaves the static initializer unchanged; the JVM wraps non-Error
            // throwables in ExceptionInInitializerError and the class cannot be used afterwards.
            throw rethrow(throwable);
        }
    }

    /**
     * The unchecked generic cast is erased, so checked exceptions are thrown without being
     * declared; the RuntimeException return type lets callers write throw rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T)throwable;
    }

    /**
     * Holds one lazily created result per linkage slot: slots 0, 2, 3 and 4 for the decode call
     * sites, slot 1 for the bootstrap handle. An error is stored like a value, so later calls
     * rethrow it instead of relinking.
     */
    private static final class CallSiteCell {

        static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray(5);

        final Object value;

        final LinkageError error;

        CallSiteCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCell keep(int index, Object value, LinkageError error) {
            // compareAndSet from null lets the first finished thread win, and the re-read returns
            // that winner to every racing caller.
            cells.compareAndSet(index, null, new CallSiteCell(value, error));
            return cells.get(index);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object result = bootstrap.invokeWithArguments(arguments);
                if (result instanceof CallSite) {
                    // The target must match the requested type in arguments[2] exactly, because
                    // the decode sites call invokeExact.
                    if (!((CallSite) result).getTarget().type().equals(arguments[2])) {
                        throw new WrongMethodTypeException();
                    }
                    return result;
                }
                throw new ClassCastException();
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // Requires at least two parameters with a Lookup first, then casts the bootstrap
                // result to the class in arguments[2] through an identity handle.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * A LinkageError cause is returned as it is. Otherwise IllegalAccess, NoSuchMethod and
         * NoSuchField map to their Error forms, anything else to IncompatibleClassChangeError,
         * with the cause attached.
         */
        static LinkageError failure(ReflectiveOperationException exception) {
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError) exception.getCause();
            }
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

        /**
         * Uses the same erased-cast throw as rethrow to propagate whatever invokeExact throws.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T)thrown;
        }
    }

    private static String decodeSite0(int index, long key) {
        // The first caller links slot 0 through bootstrapHandle and CallSiteCell.site; a
        // LinkageError is cached so later calls rethrow it.
        CallSiteCell cell = CallSiteCell.cells.get(0);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(0, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "" , decodeType()), (LinkageError)null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(0, (Object)null, error);
            }
        }

        try {
            // invokeExact needs the call shape to equal decodeType, (int, long) returning String,
            // which the cast and argument types supply.
            return (String)((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // The handle is cached in slot 1 and shared by all four decode sites, so the lookup runs
        // once.
        CallSiteCell cell = CallSiteCell.cells.get(1);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(1, MethodHandles.lookup().findStatic(VelocityBootstrap.class, "" , bootstrapType()), (LinkageError)null);
            } catch (ReflectiveOperationException exception) {
                cell = CallSiteCell.keep(1, (Object)null, CallSiteCell.failure(exception));
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(1, (Object)null, error);
            }
        }

        return (MethodHandle)cell.get();
    }

    private static MethodType bootstrapType() {
        // The bootstrap shape is (Lookup, String, MethodType) returning Object, the signature of
        // bootstrapCallSite.
        Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decodeType() {
        // (int, long) returning String, the signature of a and of each decodeSite.
        Class[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Follows decodeSite0, using slot 2.
     */
    private static String decodeSite1(int index, long key) {
        CallSiteCell cell = CallSiteCell.cells.get(2);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(2, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "" , decodeType()), (LinkageError)null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(2, (Object)null, error);
            }
        }

        try {
            return (String)((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Follows decodeSite0, using slot 3.
     */
    private static String decodeSite2(int index, long key) {
        CallSiteCell cell = CallSiteCell.cells.get(3);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(3, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "" , decodeType()), (LinkageError)null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(3, (Object)null, error);
            }
        }

        try {
            return (String)((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Follows decodeSite0, using slot 4.
     */
    private static String decodeSite3(int index, long key) {
        CallSiteCell cell = CallSiteCell.cells.get(4);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(4, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "" , decodeType()), (LinkageError)null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(4, (Object)null, error);
            }
        }

        try {
            return (String)((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

}
