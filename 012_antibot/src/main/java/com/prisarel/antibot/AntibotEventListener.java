/*
 * Forwards Bukkit player events to the anti-bot services. Joins and quits go to the object
 * returned by createServerArray, and chat and commands go to checkMessage, whose non-null result
 * cancels the event and may carry a reply for the player. If join handling throws, the error is
 * logged and the player is kicked. Both of those texts come from call sites that Base64-decode,
 * decrypt and cache ciphertext on first use. Class initialization must size and fill the string
 * tables before any handler can fetch a text.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.bootstrap.AntibotBukkit;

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
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Lombok generates a constructor taking services and then plugin, in declaration order; the static
 * fields are not part of it.
 */
@lombok.AllArgsConstructor
public class AntibotEventListener implements PluginListenerModule {

    private final AntiBotPlugin services;
    private final AntibotBukkit plugin;

    /**
     * LOWEST priority makes Bukkit run this before listeners of higher priority on the same event.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        try {
            // The session lookup runs before onJoin, so a failure in either step reaches the catch
            // below.
            services.createServerArray().onJoin(services.getSessions().getSession(player));
        } catch (Exception e) {
            // joinSiteBase & joinSiteMask is 0 & -1 = 0, so the logged text comes from slot 0 of
            // the string tables; emptyArgCount is 0, giving an empty argument array.
            PluginLogger.error(joinSite(joinSiteBase & joinSiteMask, joinSiteSeed), e, new Object[emptyArgCount]);
            // kickSiteBase is 1024 rotated right by 10 bits (170 reduces to a shift of 10), which
            // is 1, and the mask is -1, so the kick reason is slot 1.
            player.kickPlayer(kickSite(kickSiteBase & kickSiteMask, kickSiteSeed));
        }
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onPlayerQuit(PlayerQuitEvent event) {
        // There is no try/catch here, so an exception from the session lookup or onQuit propagates
        // to Bukkit's event dispatch.
        services.createServerArray().onQuit(services.getSessions().getSession(event.getPlayer()));
    }

    @EventHandler(priority = EventPriority.LOW)
    public void onCommandPreprocess(PlayerCommandPreprocessEvent event) {
        // Commands already cancelled by an earlier listener are neither checked nor answered.
        if (event.isCancelled()) return;

        SessionKey sessionKey = services.getSessions().getSession(event.getPlayer());
        // commandVerifyEnabled is Integer.reverse(MIN_VALUE) = 1, so commands are checked with
        // true as the third argument; chat below passes false because chatVerifyEnabled is 0.
        NullableString validationResult = services.createServerArray().checkMessage(sessionKey, event.getMessage(), commandVerifyEnabled != 0);
        // A null result lets the command through; a non-null wrapper blocks it, and its value,
        // when present, is the reply.
        if (validationResult != null) {
            // commandCancelFlag is 8 rotated right by 3 bits (99 and -99 reduce to shifts of 3 and
            // 29, and 8 << 29 overflows to 0), which is 1, so this cancels.
            event.setCancelled(commandCancelFlag != 0);
            String message = validationResult.getValue();
            if (message != null) {
                sessionKey.sendMessage2(message);
            }
        }
    }

    @EventHandler(priority = EventPriority.LOW)
    public void onAsyncPlayerChat(AsyncPlayerChatEvent event) {
        if (event.isCancelled()) return;

        SessionKey sessionKey = services.getSessions().getSession(event.getPlayer());
        // Same flow as for commands, except that checkMessage gets false and Bukkit delivers this
        // event off the main server thread.
        NullableString validationResult = services.createServerArray().checkMessage(sessionKey, event.getMessage(), chatVerifyEnabled != 0);
        if (validationResult != null) {
            // chatCancelFlag is Integer.reverse(MIN_VALUE) = 1, so blocked chat is cancelled.
            event.setCancelled(chatCancelFlag != 0);
            String message = validationResult.getValue();
            if (message != null) {
                sessionKey.sendMessage2(message);
            }
        }
    }

    // --------------------
    // String decryption
    // --------------------

    private static String[] decryptedStrings;
    /**
     * Both tables share indexes: slot i here holds Base64 ciphertext whose plain text is cached in
     * slot i of decryptedStrings the first time a is called.
     */
    private static String[] encryptedStrings;

    /**
     * Runs from the static initializer; with length 1 only case 0 executes, putting the join error
     * ciphertext in slot 0 and the kick message ciphertext in slot 1.
     */
    private static void loadEncryptedStrings() {
        try {
            // keySeed is set here rather than at its declaration, which has no initializer and so
            // cannot overwrite this value.
            keySeed = -5759506306498123805L;
            long decryptionKey = keySeed ^ 0x2f9990ab7d2be028L;
            Cipher decryptor = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            byte[] key = new byte[8];
            key[0] = (byte) (decryptionKey >>> 56);
            for (int i = 1; i < 8; i++) key[i] = (byte) (decryptionKey << i * 8 >>> 56);
            SecretKey secretKey = keyFactory.generateSecret(new DESKeySpec(key));
            IvParameterSpec iv = new IvParameterSpec(new byte[8]);
            decryptor.init(Cipher.DECRYPT_MODE, secretKey, iv);
            int length = 1;
            for (int i = 0; i < length; i++) {
                switch (i) {
                    case 0:
                        encryptedStrings[0] = JoinErrorCipherText.decode("", (byte) 122, 68);
                        encryptedStrings[1] = KickMessageCipherText.decode("", (byte) 122, 69);
                        break;
                    case 1:
                        encryptedStrings[0] = SpareJoinCipherText.decode("", (byte) 122, 65);
                        encryptedStrings[1] = SpareKickCipherText.decode("", (byte) 122, 68);
                        break;
                    case 2:
                        encryptedStrings[0] = SpareCipherText.decode("", (byte) 122, 68);
                        break;
                    case 4:
                        encryptedStrings[0] = ReserveCipherText.decode("", (byte) 122, 66);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable e) {
            // Runs during class initialization, so a non-Error thrown here reaches the first user
            // of the class as ExceptionInInitializerError.
            throw rethrow(e);
        }
    }

    /**
     * The unchecked cast to T lets a checked Throwable be thrown undeclared and unwrapped; the
     * RuntimeException return type exists only so callers can write throw rethrow(e).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // Looked up by name "a" from the bootstrap method
    private static String a(int index, long encryptionKey) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The call site passes a seed, and XOR with 0x10 and the constant yields the 64-bit value
        // split into the key bytes.
        long decryptionKey = encryptionKey ^ 0x10L ^ 0x2f9990ab7d2be028L;
        // Each index is decrypted at most once per successful call; later calls return the cached
        // plain text without a cipher.
        if (decryptedStrings[index] == null) {
            Cipher decryptor;
            SecretKeyFactory keyFactory;
            try {
                decryptor = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            } catch (Exception ee) {
                throw new RuntimeException(ErrorTexts.cipherUnavailable("", (byte) 32, 66));
            }
            byte[] key = new byte[8];
            key[0] = (byte) (decryptionKey >>> 56);
            // The key is big-endian: shifting left by i*8 and then unsigned right by 56 isolates
            // the i-th byte from the top, so key[7] is the lowest byte.
            for (int i = 1; i < 8; i++) key[i] = (byte) (decryptionKey << i * 8 >>> 56);
            SecretKey secretKey = keyFactory.generateSecret(new DESKeySpec(key));
            IvParameterSpec iv = new IvParameterSpec(new byte[8]);
            decryptor.init(Cipher.DECRYPT_MODE, secretKey, iv);
            // A wrong key or corrupted text throws BadPaddingException or
            // IllegalBlockSizeException out of a, and nothing is cached.
            decryptedStrings[index] = new String(decryptor.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }

        return decryptedStrings[index];
    }

    // --------------------
    // Dynamic invokedynamic
    // --------------------

    private static final class CallSiteLinkage {
        /**
         * Three lazily filled slots: 0 holds the join call site, 1 the bootstrap method handle and
         * 2 the kick call site.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells =
                new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;
        CallSiteLinkage(Object v, LinkageError e) {
            value = v;
            error = e;
        }
        /**
         * compareAndSet writes only into an empty slot, so when threads race, the first stored
         * linkage wins and every caller gets that one back.
         */
        static CallSiteLinkage keep(int index, Object value,
                                    LinkageError error) {
            cells.compareAndSet(index, null,
                    new CallSiteLinkage(value, error));
            return cells.get(index);
        }
        /**
         * A failed link is cached as an error and rethrown on each later use, so a broken site
         * fails the same way every time instead of retrying.
         */
        Object get() {
            if (error != null) throw error;
            return value;
        }
        /**
         * args is (lookup, name, type); the returned CallSite's target must have exactly the type
         * in args[2], which is what the invokeExact calls in joinSite and kickSite rely on.
         */
        static Object site(MethodHandle bsm, Object... args) {
            try {
                Object result = bsm.invokeWithArguments(args);
                if (!(result instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) result).getTarget().type()
                        .equals(args[2])) throw new WrongMethodTypeException();
                return result;
            } catch (Error e) { throw e; }
            catch (Throwable t) { throw new BootstrapMethodError(t); }
        }
        /**
         * Accepts only a bootstrap that takes at least two parameters, the first a Lookup; its
         * result passes through identity on the class in args[2], so a value of the wrong type
         * fails as a ClassCastException wrapped in BootstrapMethodError.
         */
        static Object constant(MethodHandle bsm, Object... args) {
            try {
                if (bsm.type().parameterCount() < 2
                        || bsm.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) args[2])
                        .invoke(bsm.invokeWithArguments(args));
            } catch (Error e) { throw e; }
            catch (Throwable t) { throw new BootstrapMethodError(t); }
        }
        /**
         * A LinkageError cause is returned as is; otherwise the exception maps to
         * IllegalAccessError, NoSuchMethodError or NoSuchFieldError, with
         * IncompatibleClassChangeError as the fallback, and the underlying cause is kept.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError)
                return (LinkageError) e.getCause();
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException)
                error = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException)
                error = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException)
                error = new NoSuchFieldError(e.getMessage());
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }
        /**
         * Rethrows whatever the call-site target threw, unchanged, in the same way as rethrow.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }

    /**
     * Resolves the static method a with a descriptor decoded at run time, adapts it to the
     * requested type and wraps it in a MutableCallSite.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name,
                                    MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(
                    AntibotEventListener.class, new String(new byte[] {97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorText.decode("", (byte) 54, 66), AntibotEventListener.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            // asType throws WrongMethodTypeException when the method cannot be adapted, and that
            // exception is also caught here and reported with the site name and type.
            throw new RuntimeException(BootstrapErrorText.decode("", (byte) 54, 70)
                    + name + ErrorTexts.bootstrapFailureSuffix("", (byte) 54, 68) + type.toString(), e);
        }
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    private static MethodType decryptType() {
        // The type every string site is linked with: a String from an int index and a long seed.
        return MethodType.methodType(String.class, int.class, long.class);
    }

    private static MethodHandle bootstrapHandle() {
        // Slot 1 caches the handle so that the reflective lookup runs once; a
        // ReflectiveOperationException is converted by failure and cached as well.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);
        if (linkage == null) try {
            linkage = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(
                    AntibotEventListener.class, "", bootstrapType()), null);
        } catch (ReflectiveOperationException e) { linkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e)); }
        catch (LinkageError e) { linkage = CallSiteLinkage.keep(1, null, e); }
        return (MethodHandle) linkage.get();
    }

    private static String joinSite(int index, long encryptionKey) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(0);
        if (linkage == null) try {
            // site returns a CallSite already checked against decryptType, and keep stores it in
            // slot 0; a LinkageError from linking is cached instead.
            linkage = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(),
                    "", decryptType()), null);
        } catch (LinkageError failure) { linkage = CallSiteLinkage.keep(0, null, failure); }
        // invokeExact needs the static types here, (int, long) to String, to match the target type
        // exactly.
        try { return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, encryptionKey); }
        catch (Throwable t) { throw CallSiteLinkage.pass(t); }
    }

    /**
     * Same steps as joinSite but cached in slot 2, so the two texts have separate call sites that
     * share one bootstrap handle.
     */
    private static String kickSite(int index, long encryptionKey) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(2);
        if (linkage == null) try {
            linkage = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(),
                    "", decryptType()), null);
        } catch (LinkageError failure) { linkage = CallSiteLinkage.keep(2, null, failure); }
        try { return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, encryptionKey); }
        catch (Throwable t) { throw CallSiteLinkage.pass(t); }
    }

    // --------------------
    // Obfuscated constants
    // --------------------

    private static int encryptedCapacity = Integer.reverse(1073741824), decryptedCapacity = Integer.reverse(1073741824);
    /**
     * Each pair of shifts joined by | is a rotation: 0 rotates to 0 and -1 stays -1, so joinSite
     * is called with index 0.
     */
    private static int joinSiteBase = 0 >>> 41 | 0 << -41, joinSiteMask = (-1 >>> 6 | -1 << -6) & ~0;
    private static int chatVerifyEnabled = 0 >>> 204 | 0 << -204, commandVerifyEnabled = Integer.reverse(Integer.MIN_VALUE), chatCancelFlag = Integer.reverse(Integer.MIN_VALUE), commandCancelFlag = 8 >>> 99 | 8 << -99, kickSiteMask = Integer.reverse(-1), kickSiteBase = 1024 >>> 170 | 1024 << ~170 + 1, emptyArgCount = 0 >>> 22 | 0 << ~22 + 1;
    /**
     * The two seeds are the same reversed constant, so the join and kick texts are decrypted with
     * the same key.
     */
    private static long keySeed, kickSiteSeed = Long.reverse(-3466239123219003379L), joinSiteSeed = Long.reverse(-3466239123219003379L);

    static {
        // The field initializers above run first in text order, so both capacities are already
        // Integer.reverse(1 << 30) = 2; if this block were placed before them, the arrays would
        // have length 0.
        decryptedStrings = new String[decryptedCapacity];
        encryptedStrings = new String[encryptedCapacity];
        // Must come after the allocations, because loadEncryptedStrings writes into
        // encryptedStrings.
        loadEncryptedStrings();
    }

}
