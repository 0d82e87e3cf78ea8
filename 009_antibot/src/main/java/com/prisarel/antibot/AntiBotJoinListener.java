/*
 * Attaches a packet interceptor to the network pipeline of each joining player whom the player
 * manager flags as needing verification, and sends that player a command instead when the pipeline
 * lacks the expected handler. The handler names and the command text are held as Base64 ciphertext
 * that is decrypted on first use and cached by index. Each string is fetched through one of three
 * accessor methods. On first call, an accessor resolves a bootstrap method handle, asks it for a
 * call site bound to the decryption method and caches that site, or the linkage error, in a shared
 * atomic array. The static initializer must finish first so that the string tables exist before
 * any lookup.
 */
package com.prisarel.antibot;

import io.netty.channel.Channel;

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

class AntiBotJoinListener implements AntiBotListener3 {
    final ChannelInjector plugin;
    final VerificationListener settings;

    AntiBotJoinListener(ChannelInjector plugin, VerificationListener settings) {
        this.plugin = plugin;
        this.settings = settings;
    }

    /**
     * LOWEST priority makes Bukkit run this before other join handlers at higher priorities, so
     * the interceptor is in the pipeline before they act.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onPlayerJoin(PlayerJoinEvent event) {
        // Returns before touching the pipeline when the injector is switched off, so no
        // interceptor is added and no command is sent.
        if (plugin.disabled) {
            return;
        }
        Player player = event.getPlayer();
        Channel channel = plugin.getChannel(player);
        AntiBotPlayer antiBotPlayer = plugin.plugin.getPlayerManager().getPlayer(player);
        if (antiBotPlayer.needsVerification()) {
            try {
                // Inserts the interceptor ahead of the handler named by decrypted string 0 and
                // registers it under string 1. Netty's addBefore throws NoSuchElementException
                // when the base handler is not in the pipeline.
                channel.pipeline().addBefore(decryptSiteA(channelOffset & pipelineOffset, siteKeyC), decryptSiteB(handlerSlot, siteKeyA ^ cipherKeyLow), new PacketInterceptor(settings, antiBotPlayer));
            } catch (NoSuchElementException e) {
                // Fallback when the base handler is missing: the player is sent decrypted string 2
                // rather than having an interceptor added.
                antiBotPlayer.sendCommand(decryptSiteC(siteOffset, siteKeyB));
            }
        }
    }

    /**
     * encryptedStrings holds Base64 ciphertext per index. decryptedCache holds the matching
     * plaintext once a() has produced it and is null until then. The static block sizes both
     * arrays.
     */
    private static String[] encryptedStrings, decryptedCache;
    private static long encryptedKey;

    private static void initEncryptedStrings() {
        try {
            encryptedKey = 8324273684687083304L;
            long key = encryptedKey ^ 0x99c12232b2e5bc74L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            // Splits the long into eight bytes, most significant first. For example, with i = 1
            // the shift left by 8 and then unsigned right by 56 isolates bits 55 to 48.
            byte[] key2 = new byte[8];
            key2[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                key2[i] = (byte) (key << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(key2)), new IvParameterSpec(new byte[8]));
            // The loop runs only with i = 0, so case 0 fills all three slots.
            for (int i = 0; i < 1; i++) {
                switch (i) {
                    case 0:
                        encryptedStrings[0] = ProtocolStrings.decode("", (byte) 21, 66);
                        encryptedStrings[1] = ByteStringDecoder.decode("", (byte) 21, 66);
                        encryptedStrings[2] = Cipher2.decode("", (byte) 21, 70);
                        break;
                    case 1:
                        encryptedStrings[0] = Cipher2.decrypt("", (byte) 21, 65);
                        encryptedStrings[1] = Cipher6.decode("", (byte) 21, 68);
                        encryptedStrings[2] = Cipher1.decode("", (byte) 21, 68);
                        break;
                    case 2:
                        encryptedStrings[0] = ByteStringDecoder.decode("", (byte) 21, 66);
                        break;
                    default:
                        break;
                    case 4:
                        encryptedStrings[0] = Cipher24.decode("", (byte) 21, 69);
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Propagates the original throwable, checked or not, out of the static initializer.
            throw rethrow(thrown);
        }
    }

    /**
     * Unchecked rethrow: T is inferred as RuntimeException at the call, so a checked Throwable
     * escapes without a throws clause. The RuntimeException return type only lets callers write
     * throw rethrow(x).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // Decrypts and caches the string at the given index; looked up by name from bootstrapCallSite.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The seed is folded with 47 and a fixed long, so the key bytes below come from this mixed
        // value rather than from the seed directly.
        key = key ^ 47 ^ 0x99c12232b2e5bc74L;
        // Decrypts only on the first request for an index; later calls return the cached
        // plaintext.
        if (decryptedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // A provider lookup failure becomes an unchecked exception, so the only checked
                // exceptions callers see are the declared key and padding ones.
                throw new RuntimeException(Cipher10.decode("", (byte) 39, 69));
            }
            byte[] key2 = new byte[8];
            key2[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                key2[i] = (byte) (key << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(key2)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored ciphertext, decrypts it and reads the bytes as UTF-8. A
            // wrong key or bad padding surfaces as BadPaddingException or
            // IllegalBlockSizeException.
            decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedCache[index];
    }

    /**
     * Integer.reverse(-1 << 30) is 3, which gives one cache slot per stored string.
     */
    private static int stringCount = Integer.reverse(-1 << 30);
    private static int encryptedCount;

    /**
     * Evaluates to 0. ANDed with channelOffset, which is -1, it gives index 0, the base handler
     * name used at join.
     */
    private static int pipelineOffset = 0 >>> 137 | 0 << ~137 + 1;
    private static int channelOffset = Integer.reverse(-1);
    private static long siteKeyC = Long.reverse(-2239442196555914802L);
    /**
     * Integer.reverse(Integer.MIN_VALUE) is 1, the index of the interceptor's handler name.
     */
    private static int handlerSlot = Integer.reverse(Integer.MIN_VALUE);
    private static long siteKeyA = Long.reverse(1507552693416337870L);

    private static long cipherKeyLow = Long.reverse(-864691128455135232L);

    /**
     * Integer.reverse(1 << 30) is 2, the index of the fallback command text.
     */
    private static int siteOffset = Integer.reverse(1 << 30);
    private static long siteKeyB = Long.reverse(-2239442196555914802L);

    static {
        // Runs after the field initializers above, so stringCount is already 3. Both arrays must
        // exist before initEncryptedStrings writes into encryptedStrings.
        encryptedCount = Integer.reverse(-1 << 30);
        decryptedCache = new String[stringCount];
        encryptedStrings = new String[encryptedCount];
        initEncryptedStrings();
    }

    // Links a call site to the string decryption method.
    private static Object bootstrapCallSite(MethodHandles.Lookup lookup, String site, MethodType type) {
        try
        {
            // Resolves the static decryption method with the parameter types from the descriptor,
            // adapts it with asType to the type the caller requested and wraps it in a
            // MutableCallSite. Any failure becomes a RuntimeException naming the site and type.
            return new MutableCallSite(lookup.findStatic(AntiBotJoinListener.class, new String(new byte[]{ 97 }, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DescriptorStrings.decode("", (byte) 18, 66), AntiBotJoinListener.class.getClassLoader())).asType(type));
        }
        catch (Exception e)
        {
            throw new RuntimeException(Cipher8.decode("", (byte) 18, 69) + site + StringDecoderC.decode("", (byte) 18, 67) + type.toString(), e);
        }
    }

    private static String decryptSiteA(int index, long seed) {
        // Slot 0 caches this accessor's call site. Slots 2 and 3 serve decryptSiteB and
        // decryptSiteC, and slot 1 holds the bootstrap handle.
        BootstrapCell linked = BootstrapCell.cells.get(0);
        if (linked == null) {
            try {
                // On first use, links a call site through the bootstrap handle with decryptType as
                // the requested type. A LinkageError is stored instead, so every later call
                // rethrows that same error rather than retrying.
                linked = BootstrapCell.keep(0, BootstrapCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError e) {
                linked = BootstrapCell.keep(0, null, e);
            }
        }
        try {
            // invokeExact needs the exact static type (int, long)String. The String cast and the
            // primitive arguments supply it, and any other shape throws WrongMethodTypeException.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable e) {
            // Throwables from the target, checked ones included, pass through unwrapped.
            throw BootstrapCell.pass(e);
        }
    }

    private static final class BootstrapCell {
        /**
         * Holds one cell per linked item; keep writes each slot at most once.
         */
        static final AtomicReferenceArray<BootstrapCell> cells = new AtomicReferenceArray<>(4);
        final Object value;

        final LinkageError error;

        BootstrapCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static BootstrapCell keep(int index, Object value, LinkageError error) {
            // compareAndSet stores only into an empty slot, so when threads race the first cell
            // wins, and every caller gets that cell back from the read below.
            cells.compareAndSet(index, null, new BootstrapCell(value, error));
            return cells.get(index);
        }

        Object get() {
            // A cell records either a value or the error that linking produced, and get rethrows
            // the stored error on every call.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                // Calls the bootstrap with (lookup, name, type) and applies the same checks the
                // JVM uses when linking a dynamic call site: the result must be a CallSite whose
                // target type equals the requested type in args[2].
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error error2) {
                throw error2;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return ((MethodHandle) MethodHandles.identity((Class<?>) args[2])).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static LinkageError failure(ReflectiveOperationException exception) {
            // A LinkageError carried as the cause is returned as it is. Otherwise the reflective
            // exception maps to the matching linkage error, defaulting to
            // IncompatibleClassChangeError, with the original cause attached.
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

        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
			// Unchecked rethrow working the same way as the class-level rethrow.
			throw (T)t;
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Slot 1 caches the bootstrap method handle, which all three accessors share; a failed
        // lookup is cached as its LinkageError.
        final BootstrapCell linked = BootstrapCell.cells.get(1);
        if (linked != null) {
            return (MethodHandle) linked.get();
        }
        try {
            // Looks up a static method of this class with the shape (Lookup, String,
            // MethodType)Object, which is the shape site() invokes.
            return (MethodHandle) BootstrapCell.keep(1, MethodHandles.lookup().findStatic(AntiBotJoinListener.class, "", bootstrapType()), null).get();
        } catch (ReflectiveOperationException e) {
            // Reflective failures are converted to linkage errors before caching, so get() throws
            // an Error, as a failed JVM link would.
            return (MethodHandle) BootstrapCell.keep(1, null, BootstrapCell.failure(e)).get();
        } catch (LinkageError e) {
            return (MethodHandle) BootstrapCell.keep(1, null, e).get();
        }
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType decryptType() {
        // Matches a(int, long), the method the call sites target, and the type site() checks the
        // linked target against.
        return MethodType.methodType(String.class, new Class<?>[]{int.class, long.class});
    }

    private static String decryptSiteB(int index, long seed) {
        // Same linking as decryptSiteA, cached in slot 2; it supplies the interceptor's handler
        // name.
        BootstrapCell linked = BootstrapCell.cells.get(2);
        if (linked == null) {
            try {
                linked = BootstrapCell.keep(2, BootstrapCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError e) {
                linked = BootstrapCell.keep(2, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable e) {
            throw BootstrapCell.pass(e);
        }
    }

    private static String decryptSiteC(int index, long seed) {
        // Same linking, cached in slot 3; it supplies the fallback command text.
        BootstrapCell linked = BootstrapCell.cells.get(3);
        if (linked == null) {
            try {
                linked = BootstrapCell.keep(3, BootstrapCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError e) {
                linked = BootstrapCell.keep(3, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable e) {
            throw BootstrapCell.pass(e);
        }
    }
}
