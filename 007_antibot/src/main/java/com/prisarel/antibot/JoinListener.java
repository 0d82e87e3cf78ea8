/*
 * On player join, unless the plugin is disabled or the player's wrapper reports offline, this code
 * inserts a PacketInterceptor into the player's Netty pipeline, placing it before a named handler.
 * If that handler is absent, it sends the player a command instead. The handler names and the
 * command text come from a three-slot encrypted table: the static initializer fills
 * encryptedStrings, and a(id, seed) decrypts one entry with DES on first use and caches it in
 * decryptedStrings. decryptA, decryptB and decryptC reach a through a call site built by a
 * bootstrap method, and each keeps its linkage result in its own CallLinkage cell.
 */
package com.prisarel.antibot;

import io.netty.channel.Channel;
import io.netty.channel.ChannelPipeline;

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
import java.util.NoSuchElementException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.player.PlayerJoinEvent;

class JoinListener implements ListenerModule {
    /**
     * Plaintext cache indexed like encryptedStrings; a null slot means that id has not been
     * decrypted yet.
     */
    private static String[] decryptedStrings;
    private static String[] encryptedStrings;

    /**
     * Assigned in the static block before initStrings runs, because initStrings derives its DES
     * key from it.
     */
    private static final long cipherKey;
    private static long keyOne = Long.reverse(2017612633061982208L);
    private static long keyTwo = Long.reverse(-7259066179425111526L);
    private static long keyThree = Long.reverse(-7259066179425111526L);
    private static long keyFour = Long.reverse(-8700218060183670246L);
    /**
     * Reversing zero gives zero, so decryptA always asks for id 0.
     */
    private static final int seedA = Integer.reverse(0);
    /**
     * Each of these has the form x >>> n | x << m, and Java takes int shift counts mod 32. Here
     * 188 mod 32 = 28, so 0x10000000 >>> 28 = 1, while the left shift by 4 pushes the bit out to
     * 0; shiftA is 1.
     */
    private static final int shiftA = 0x10000000 >>> 188 | 0x10000000 << -59 + -129;
    /**
     * -1 >>> 5 gives the low 27 bits and -1 << 26 gives the high 6, so maskA is -1 and shiftA &
     * maskA stays 1, the id decryptB uses.
     */
    private static final int maskA = -1 >>> 165 | -1 << -165 + -1;
    /**
     * 128 >>> 6 = 2 and 128 << 25 overflows to 0, so shiftB is 2; maskB is likewise -1, giving
     * decryptC id 2.
     */
    private static final int shiftB = 128 >>> 38 | 128 << -38 + -1;
    private static final int maskB = -1 >>> 23 | -1 << -23 + -1;
    /**
     * 25165824 is 3·2^23, so >>> 23 gives 3 and the left term is 0. seedL, the reverse of
     * 0xC0000000, is also 3, so both tables hold exactly the ids 0 to 2.
     */
    private static final int tableSize = 25165824 >>> 247 | 25165824 << ~247 + 1;
    private static final int seedL = Integer.reverse(-1073741824);
    final AntiBotContext plugin;
    final AntiBotFilter packetHandler;

    static {
        // The arrays must exist before initStrings writes into encryptedStrings, or it would fail
        // on a null array.
        decryptedStrings = new String[tableSize];
        encryptedStrings = new String[seedL];
        cipherKey = 6363034836780270305L;
        initStrings();
    }

    JoinListener(AntiBotContext plugin, AntiBotFilter packetHandler) {
        this.plugin = plugin;
        this.packetHandler = packetHandler;
    }

    /**
     * Bukkit calls LOWEST-priority handlers first, so the interceptor is in place before other
     * listeners of this event run.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onPlayerJoin(PlayerJoinEvent event) {
        if (plugin.disabled) {
            return;
        }

        Player player = event.getPlayer();
        Channel channel = plugin.getChannel(player);
        AntiBotPlayer abp = plugin.pluginContext.getPlayerManager().getPlayer(player);
        // Players whose wrapper is not online get no interceptor.
        if (!abp.isOnline()) {
            return;
        }

        ChannelPipeline pipeline = channel.pipeline();
        try {
            // In Netty's addBefore(baseName, name, handler), the id 0 string names the existing
            // handler and the id 1 string names the new one. A duplicate name throws
            // IllegalArgumentException, which is not caught here.
            pipeline.addBefore(decryptA(seedA, keyFour ^ keyOne),
                    decryptB(shiftA & maskA, keyThree),
                    new PacketInterceptor(packetHandler, abp));
        } catch (NoSuchElementException e) { // the handler to insert before is not in the pipeline
            // Fallback used only when the base handler is missing; the command text is table entry
            // 2.
            abp.sendCommand(decryptC(shiftB & maskB, keyTwo));
        }
    }

    // looked up by its name "a" from linkDecrypt
    private static String a(int id, long seed) throws
            InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException,
            BadPaddingException, IllegalBlockSizeException {
        // Derives the DES key from the caller's seed: first xor with 0x38, then with the same
        // constant initStrings uses.
        final long v = seed ^ 0x38L;
        final long encKey = v ^ 0x4ff78e4739300ec8L;

        // After a successful decrypt, later calls with the same id return the cached string
        // without touching the cipher.
        if (decryptedStrings[id] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(
                        EncodedStringTable7.decode(
                                "",
                                (byte) 32,
                                65));
            }

            // Packs the 64-bit key into 8 bytes, most significant first: byte i is (encKey << 8i)
            // >>> 56, so 0x0102030405060708 becomes {1,2,3,4,5,6,7,8}.
            byte[] desKey = new byte[8];
            desKey[0] = (byte) (encKey >>> 56);
            for (int i = 1; i < 8; i++) {
                desKey[i] = (byte) (encKey << (i * 8) >>> 56);
            }
            byte[] iv = new byte[8];
            IvParameterSpec ivSpec = new IvParameterSpec(iv);
            cipher.init(Cipher.DECRYPT_MODE,
                    keyFactory.generateSecret(new DESKeySpec(desKey)),
                    ivSpec);
            // The table entry is Base64 text; it is decoded to bytes, decrypted, and read back as
            // UTF-8.
            String decrypted = new String(cipher.doFinal(
                    Base64.getDecoder().decode(encryptedStrings[id])), StandardCharsets.UTF_8);

            decryptedStrings[id] = decrypted;
        }

        return decryptedStrings[id];
    }

    private static void initStrings() {
        try {
            long seed = cipherKey;
            // Same key derivation as in a, without the extra xor with 0x38.
            long v = seed ^ 0x4ff78e4739300ec8L;
            Cipher cipher = Cipher.getInstance(
                    new String(
                            new byte[]{}
                            , StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(
                    new String(
                            new byte[]{}
                            , StandardCharsets.UTF_8));

            byte[] desKey = new byte[8];
            desKey[0] = (byte) (v >>> 56);
            for (int i = 1; i < 8; i++) {
                desKey[i] = (byte) (v << (i * 8) >>> 56);
            }
            byte[] iv = new byte[8];
            IvParameterSpec ivSpec = new IvParameterSpec(iv);
            cipher.init(Cipher.DECRYPT_MODE,
                    keyFactory.generateSecret(new DESKeySpec(desKey)),
                    ivSpec);

            // The loop starts at j = 0, so case 0 is the branch that fills slots 0, 1 and 2, the
            // ids the join handler requests.
            for (int j = 0; j < 1; j++) {
                switch (j) {
                    case 0:
                        encryptedStrings[0] = CredentialTexts.decode(
                                "",
                                (byte) 15,
                                66);
                        encryptedStrings[1] = StringDecoderA.decode(
                                "",
                                (byte) 15,
                                65);
                        encryptedStrings[2] = EncodedStringTable13.decode(
                                "",
                                (byte) 15,
                                69);
                        break;
                    case 1:
                        encryptedStrings[0] = DescriptorDecoder.decode(
                                "",
                                (byte) 15,
                                67);
                        encryptedStrings[1] = StringDecoderI.decode(
                                "",
                                (byte) 15,
                                68);
                        encryptedStrings[2] = StringCipherI.decode(
                                "",
                                (byte) 15,
                                67);
                        break;
                    case 2:
                        encryptedStrings[0] = PoolTexts.decode(
                                "",
                                (byte) 15,
                                67);
                        break;
                    case 4:
                        encryptedStrings[0] = HiddenTexts.decode(
                                "",
                                (byte) 15,
                                65);
                        break;
                }
            }

        }
        catch (Throwable e) {
            // Rethrows the original throwable unwrapped; because this runs during class
            // initialization, the JVM reports non-Error exceptions as ExceptionInInitializerError.
            throw sneakyThrow(e);
        }
    }

    // bootstrap that links a call site to the string decryption method
    private static Object linkDecrypt(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // The found handle is wrapped in a MutableCallSite and adapted with asType to the type
            // the caller asked for. Any lookup failure is rethrown as a RuntimeException that
            // carries the requested name and type.
            return new MutableCallSite(lookup.findStatic(JoinListener.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(SealedTexts.decode("",
                            (byte) 10, 68), JoinListener.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            throw new RuntimeException(MaskedTexts.decode("",
                    (byte) 10, 70) + name
                    + PackedTexts.decode("", (byte) 10, 69)
                    + type.toString(), e);
        }
    }

    /**
     * The unchecked cast to T is erased, so checked throwables pass through without a throws
     * clause. The RuntimeException return type lets callers write throw sneakyThrow(e).
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Records the single outcome of a linking step, either a value or a LinkageError. Cell 0
     * serves decryptA, cell 1 the bootstrap handle, cell 2 decryptB and cell 3 decryptC.
     */
    private static final class CallLinkage {
        static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(4);
        final Object value;
        final LinkageError error;

        CallLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallLinkage keep(int index, Object value, LinkageError error) {
            // compareAndSet installs only into an empty cell, so when threads race the first entry
            // wins and every caller gets that same entry back.
            cells.compareAndSet(index, null, new CallLinkage(value, error));
            return cells.get(index);
        }

        Object get() {
            // A cached failure is rethrown on every use, so a failed link fails every later call
            // the same way instead of retrying.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Calls the bootstrap with (lookup, name, type) and accepts only a CallSite whose target
         * type exactly equals args[2]. Errors propagate as they are; other throwables are wrapped
         * in BootstrapMethodError.
         */
        static Object site(MethodHandle boot, Object... args) {
            try {
                Object result = boot.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error err) {
                throw err;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle boot, Object... args) {
            try {
                // Requires a bootstrap with at least two parameters and a Lookup first. Passing
                // the result through identity of the class in args[2] casts it to that class, so a
                // wrong type fails with ClassCastException, which is then wrapped.
                if (boot.type().parameterCount() < 2 || boot.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class) args[2]).invoke(boot.invokeWithArguments(args));
            } catch (Error err) {
                throw err;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Maps reflective exceptions to the matching linkage errors: IllegalAccessException,
         * NoSuchMethodException and NoSuchFieldException get their own error types, and anything
         * else becomes IncompatibleClassChangeError. A LinkageError cause is returned directly.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError)
                return (LinkageError) e.getCause();
            LinkageError err = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException)
                err = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException)
                err = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException)
                err = new NoSuchFieldError(e.getMessage());
            err.initCause(e.getCause() == null ? e : e.getCause());
            return err;
        }

        /**
         * Same unchecked-rethrow trick as sneakyThrow, used to let the target's checked crypto
         * exceptions escape unwrapped.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }

    private static String decryptA(int id, long seed) {
        // The first call links and caches cell 0; later calls reuse it. invokeExact needs the
        // exact (int, long)String type, which site has already checked against decryptType.
        CallLinkage entry = CallLinkage.cells.get(0);
        if (entry == null)
            try {
                entry = CallLinkage.keep(0, CallLinkage.site(JoinListener.bootstrapHandle(), MethodHandles.lookup(), "", JoinListener.decryptType()), null);
            } catch (LinkageError err) {
                entry = CallLinkage.keep(0, null, err);
            }
        try {
            return ((String) ((CallSite) entry.get()).getTarget().invokeExact(id, seed));
        } catch (Throwable x) {
            throw CallLinkage.pass(x);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Reflective lookup failures go through failure, so cell 1 always caches either a handle
        // or a LinkageError.
        CallLinkage entry = CallLinkage.cells.get(1);
        if (entry == null)
            try {
                entry = CallLinkage.keep(1, MethodHandles.lookup().findStatic(JoinListener.class, "", JoinListener.bootstrapType()), null);
            } catch (ReflectiveOperationException err) {
                entry = CallLinkage.keep(1, null, CallLinkage.failure(err));
            } catch (LinkageError err) {
                entry = CallLinkage.keep(1, null, err);
            }
        return (MethodHandle) entry.get();
    }

    private static MethodType bootstrapType() {
        // Parameters are (Lookup, String, MethodType) returning Object, the shape of linkDecrypt.
        return MethodType.methodType(Object.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType decryptType() {
        // (int, long) returning String, the shape of a and of the exact calls in the decrypt
        // helpers.
        return MethodType.methodType(String.class,
                new Class[]{Integer.TYPE, Long.TYPE});
    }

    private static String decryptB(int id, long seed) {
        // Same as decryptA but linked and cached in cell 2.
        CallLinkage entry = CallLinkage.cells.get(2);
        if (entry == null)
            try {
                entry = CallLinkage.keep(2, CallLinkage.site(JoinListener.bootstrapHandle(), MethodHandles.lookup(), "", JoinListener.decryptType()), null);
            } catch (LinkageError err) {
                entry = CallLinkage.keep(2, null, err);
            }
        try {
            return ((String) ((CallSite) entry.get()).getTarget().invokeExact(id, seed));
        } catch (Throwable x) {
            throw CallLinkage.pass(x);
        }
    }

    private static String decryptC(int id, long seed) {
        // Same as decryptA but linked and cached in cell 3.
        CallLinkage entry = CallLinkage.cells.get(3);
        if (entry == null)
            try {
                entry = CallLinkage.keep(3, CallLinkage.site(JoinListener.bootstrapHandle(), MethodHandles.lookup(), "", JoinListener.decryptType()), null);
            } catch (LinkageError err) {
                entry = CallLinkage.keep(3, null, err);
            }
        try {
            return ((String) ((CallSite) entry.get()).getTarget().invokeExact(id, seed));
        } catch (Throwable x) {
            throw CallLinkage.pass(x);
        }
    }
}
