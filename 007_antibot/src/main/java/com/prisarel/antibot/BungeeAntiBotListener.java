/*
 * Passes BungeeCord join, disconnect and chat events to the context's captcha logger, which can
 * cancel a chat line and reply to the player. The error-log and kick messages come from two
 * encrypted entries: the static initializer fills encryptedStrings, and decryptSite and
 * decryptSiteCached each link a call site whose target is a(), which decrypts an entry once and
 * caches it. CallSiteLinkage records the first linking result in a shared atomic array, so
 * concurrent callers reuse one outcome.
 */
package com.prisarel.antibot;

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

import lombok.RequiredArgsConstructor;

import net.md_5.bungee.api.connection.Connection;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.ChatEvent;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.ServerSwitchEvent;
import net.md_5.bungee.event.EventHandler;

@RequiredArgsConstructor
public class BungeeAntiBotListener implements MessageSource {

    /**
     * Key parts for a(); onServerSwitch combines seed, salt and xorKey into the keyPart arguments
     * it passes.
     */
    private static long seed = Long.reverse(8791026472627208192L);
    private static long salt = Long.reverse(4615575666893932880L);
    private static long xorKey = Long.reverse(4183230102666365264L);
    private static long cipherKey = 761782177557622876L;
    /**
     * Integer.reverse moves bit 31 to bit 0, so mask is 1.
     */
    private static int mask = Integer.reverse(-2147483648);
    /**
     * Shifting -1 right by 17 and left by 15 (113 and -113 taken mod 32) is a rotation of all
     * ones, so mask2 is -1 and mask & mask2 stays 1, the index of the kick message.
     */
    private static int mask2 = (-1 >>> 113) | (-1 << -113);
    /**
     * Reversing 0 gives 0, the index of the error-log message.
     */
    private static int siteFlag = Integer.reverse(0);
    /**
     * The two shifts (88 mod 32 is 24, -88 mod 32 is 8) rotate 1 << 25 right by 24, so stringCount
     * is 2.
     */
    private static int stringCount = (33554432 >>> 88 | 33554432 << -88) & ~0;
    /**
     * 1 << 30 reversed is 1 << 1, so cacheSize is 2, matching stringCount.
     */
    private static int cacheSize = Integer.reverse(1073741824);
    /**
     * Evaluates to 0, so logError receives an empty argument array.
     */
    private static int argsLength = (0 >>> 33) | (0 << ~33+1);
    /**
     * Reversing MIN_VALUE gives 1, so onChat cancels the event whenever a replacement is returned.
     */
    private static int cancelChat = Integer.reverse(Integer.MIN_VALUE);
    /**
     * Indexed in step with encryptedStrings, so any index passed to a() must be 0 or 1.
     */
    private static String[] decryptedCache = new String[cacheSize];
    private static String[] encryptedStrings = new String[stringCount];

    private final AntiBotContext context;

    private static void initStrings() {
        // Turns the long key into eight big-endian bytes for DESKeySpec; for example
        // 0x0102030405060708 gives bytes 01 through 08.
        long k = cipherKey ^ 0x3a99cd3ed92c72d5L;
        try {
            Cipher c = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(k >>> 56);
            for (int i = 1; i < 8; i++)
                keyBytes[i] = (byte)(k << (i * 8) >>> 56);
            c.init(Cipher.DECRYPT_MODE, skf.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));
            // n is 1, so the loop body runs once with i at 0.
            for (int i = 0, n = 1; i < n; i++) {
                switch (i) {
                    case 0:
                        // Case 0 fills both slots that a() later reads by index.
                        encryptedStrings[0] = EncryptedStrings.decode("", (byte) 16, 65);
                        encryptedStrings[1] = StringCipher.unscramble("", (byte) 16, 69);
                        break;
                    case 1:
                        encryptedStrings[0] = TextDecoder.unmask("", (byte) 16, 67);
                        encryptedStrings[1] = EncodedText.unscramble("", (byte) 16, 69);
                        break;
                    case 2:
                        encryptedStrings[0] = StringCipher.decode("", (byte) 16, 65);
                        break;
                    case 4:
                        encryptedStrings[0] = EncodedStrings.reveal("", (byte) 16, 70);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable t) {
            // Rethrows the original throwable unchecked; thrown from the static initializer, the
            // JVM reports non-Error exceptions as ExceptionInInitializerError.
            throw sneakyThrow(t);
        }
    }

    // Looked up by this name from bootstrap(), so the name must stay "a".
    private static String a(int index, long keyPart) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The xor constants are combined with the caller's keyPart, so callers pass a value
        // already mixed from the static key parts.
        long secretKey = keyPart ^ 0x5eL ^ 0x3a99cd3ed92c72d5L;
        // The decrypted text is cached per index, so later calls skip the cipher setup.
        if (decryptedCache[index] == null) {
            Cipher c;
            SecretKeyFactory skf;
            try {
                c = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(DescriptorDecoder.decrypt("", (byte) 94, 66));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(secretKey >>> 56);
            for (int i = 1; i < 8; i++)
                keyBytes[i] = (byte)(secretKey << (i * 8) >>> 56);
            String cipherData = encryptedStrings[index];
            // An all-zero eight-byte IV is used on every call, so the same cipher text always
            // yields the same text.
            c.init(Cipher.DECRYPT_MODE, skf.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decryptedCache[index] = new String(
                    c.doFinal(Base64.getDecoder().decode(cipherData)),
                    StandardCharsets.UTF_8
            );
        }
        return decryptedCache[index];
    }

    /**
     * Finds a() by name in this class and adapts it with asType to the type requested for the call
     * site, wrapping any lookup failure in a RuntimeException that carries the name and type.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(BungeeAntiBotListener.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(TextDecoder.unscramble("", (byte) 61, 69),
                            BungeeAntiBotListener.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(MessageDecoder.decrypt("", (byte) 61, 66) + name
                    + MessageDecoder.unscramble("", (byte) 61, 69)
                    + type.toString(), e);
        }
    }

    /**
     * Throws a checked throwable without declaring it; the generic cast is erased, so the original
     * object propagates unchanged.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Cell 1 keeps either the bootstrap handle or the LinkageError from its lookup, so a failed
     * lookup is rethrown by every later call instead of being retried.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1,
                        MethodHandles.lookup().findStatic(BungeeAntiBotListener.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e));
            } catch (LinkageError e) {
                linked = CallSiteLinkage.keep(1, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType decryptType() {
        return MethodType.methodType(String.class, new Class<?>[]{int.class, long.class});
    }

    /**
     * Uses cell 2, separate from decryptSite's cell 0, so the two callers link their own call
     * sites.
     */
    private static String decryptSiteCached(int key, long keyPart) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError e) {
                linked = CallSiteLinkage.keep(2, null, e);
            }
        }
        try {
            // invokeExact needs the exact (int, long) to String shape; site() has already checked
            // that the target type equals decryptType().
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, keyPart);
        } catch (Throwable t) {
            // Rethrows anything from a() unchecked.
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String decryptSite(int key, long keyPart) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError e) {
                linked = CallSiteLinkage.keep(0, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, keyPart);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Holds one linking result per slot of a shared three-slot array: slot 0 for decryptSite, 1
     * for the bootstrap handle, 2 for decryptSiteCached.
     */
    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;
        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
        static CallSiteLinkage keep(int index, Object value, LinkageError error) {
            // compareAndSet keeps the first stored result; a thread that loses the race returns
            // the winner's entry, so every caller sees one outcome.
            cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
            return cells.get(index);
        }
        /**
         * Rethrows a stored LinkageError on each call; otherwise returns the stored value.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }
        /**
         * Later checks override earlier ones, so a NoSuchMethodException becomes
         * NoSuchMethodError; an existing LinkageError cause is returned as it is.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError result = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                result = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                result = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                result = new NoSuchFieldError(e.getMessage());
            }
            result.initCause(e.getCause() == null ? e : e.getCause());
            return result;
        }
        /**
         * Runs a bootstrap handle with (lookup, name, type) and accepts only a CallSite whose
         * target type equals values[2]; non-Error failures become BootstrapMethodError.
         */
        static Object site(MethodHandle handle, Object... values) {
            try {
                Object result = handle.invokeWithArguments(values);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)result).getTarget().type().equals(values[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }
        static Object constant(MethodHandle handle, Object... values) {
            try {
                MethodType type = handle.type();
                if (type.parameterCount() < 2 || type.parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // identity of the class in values[2] checks and passes through the bootstrap
                // result.
                return MethodHandles.identity((Class<?>) values[2]).invoke(handle.invokeWithArguments(values));
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }
        static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
            throw (T) e;
        }
    }

    static {
        initStrings();
    }

    @EventHandler
    public void onServerSwitch(ServerSwitchEvent event) {
        // A null origin server marks the player's first server connection, so setup runs only once
        // per join.
        if (event.getFrom() == null) {
            ProxiedPlayer player = event.getPlayer();
            AntiBotPlayer antiBotPlayer = context.getPlayerFactory().create(player);
            // The join is reported only when inject returns true.
            if (ConnectionGuard2.inject(context, player, antiBotPlayer)) {
                try {
                    context.getCaptchaLogger().onJoin(antiBotPlayer);
                } catch (Exception e) {
                    // On failure the error is logged with message 0 and the player is kicked with
                    // message 1, each decrypted through its call site.
                    ErrorLogger.logError(decryptSite(siteFlag, xorKey ^ seed), e, new Object[argsLength]);
                    antiBotPlayer.kick(decryptSiteCached(mask & mask2, salt));
                }
            }
        }
    }

    @EventHandler
    public void onPlayerDisconnect(PlayerDisconnectEvent event) {
        // A fresh wrapper is built for the leaving player and handed to the logger.
        context.getCaptchaLogger().onLeave(context.getPlayerFactory().create(event.getPlayer()));
    }

    /**
     * Priority -32 runs before handlers at the default 0.
     */
    @EventHandler(priority = -32)
    public void onChat(ChatEvent event) {
        // Chat already cancelled by an earlier handler is left alone.
        if (event.isCancelled()) {
            return;
        }
        Connection sender = event.getSender();
        if (sender instanceof ProxiedPlayer) {
            AntiBotPlayer connection = context.getPlayerFactory().create(sender);
            NullableText replacement = context.getCaptchaLogger().onChat(connection, event.getMessage(), event.isCommand());
            // A null replacement lets the message through; a non-null one cancels it, and its
            // value, if present, is sent back to the sender.
            if (replacement != null) {
                event.setCancelled(cancelChat != 0);
                String message = replacement.getValue();
                if (message != null) {
                    connection.sendMessage(message);
                }
            }
        }
    }
}
