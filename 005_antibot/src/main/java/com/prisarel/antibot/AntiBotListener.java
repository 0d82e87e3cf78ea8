/*
 * Feeds Velocity player events into the plugin's listener hub: the first backend connection joins
 * a player, a disconnect makes them leave, and chat and command text is passed through the hub's
 * filter, which can deny the event. The joinedPlayers set makes sure join runs at most once per
 * player until that player disconnects. If joining fails, the player is logged and disconnected,
 * using strings fetched through lazily linked call sites. The CallSiteCache slots, the static key
 * fields and the string arrays are all shared by those lookups, and the static initializer must
 * fill the arrays before any lookup runs.
 */
package com.prisarel.antibot;

import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.command.CommandExecuteEvent;
import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.event.player.PlayerChatEvent;
import com.velocitypowered.api.event.player.ServerPostConnectEvent;
import com.velocitypowered.api.proxy.Player;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

public class AntiBotListener implements VelocityListener {

    private final AntiBotPlugin plugin;
    /**
     * A concurrent key set, so handlers running on different threads can add and remove players
     * without explicit locking.
     */
    private final Set<Player> joinedPlayers = ConcurrentHashMap.newKeySet();

    public AntiBotListener(AntiBotPlugin plugin) {
        this.plugin = plugin;
    }

    @Subscribe
    public void onServerPostConnect(ServerPostConnectEvent event) {
        // A null previous server means this is the player's first backend connection since logging
        // in to the proxy, so later server switches never reach join.
        if (event.getPreviousServer() != null) return;

        Player player = event.getPlayer();
        // Set.add returns false when the player is already present, which blocks a second join
        // until onDisconnect removes the entry.
        if (joinedPlayers.add(player)) {
            try {
                plugin.getListenerHub().join(plugin.getPlayerFactory().create(player));
            } catch (Exception e) {
                // baseIndex and argCount are both 0 after static initialization, so the log text
                // comes from index 0 and an empty argument array is passed.
                ConsoleLogger.log(logMessageSite(baseIndex, keySeed), e, new Object[argCount]);
                // A failed join must not leave the player connected, so they are removed with the
                // text from index 1, parsed as legacy-formatted text.
                player.disconnect(LegacyTextUtil.parse(kickMessageSite(1, keySeed)));
            }
        }
    }

    @Subscribe
    public void onDisconnect(DisconnectEvent event) {
        Player player = event.getPlayer();
        // The player is removed before leave so that a reconnect can join again; leave still runs
        // for players who never reached a backend and so were never joined.
        joinedPlayers.remove(player);
        plugin.getListenerHub().leave(plugin.getPlayerFactory().create(player));
    }

    @Subscribe
    public void onPlayerChat(PlayerChatEvent event) {
        // Events already denied by another listener are left alone and never reach the filter.
        if (!event.getResult().isAllowed()) return;

        AntiBotPlayer antiBotPlayer = plugin.getPlayerFactory().create(event.getPlayer());
        // A non-null result means block; the false flag marks the text as chat, whereas the
        // command handler passes true.
        NullableText filter = plugin.getListenerHub().filter(antiBotPlayer, event.getMessage(), false);
        if (filter != null) {
            event.setResult(PlayerChatEvent.ChatResult.denied());
            String message = filter.getText();
            // A blocked result with null text denies the message silently, without notifying the
            // player.
            if (message != null) {
                antiBotPlayer.send(message);
            }
        }
    }

    @Subscribe
    public void onCommandExecute(CommandExecuteEvent event) {
        if (!event.getResult().isAllowed()) return;

        CommandSource source = event.getCommandSource();
        // Console and other non-player sources skip filtering entirely.
        if (!(source instanceof Player)) return;

        AntiBotPlayer antiBotPlayer = plugin.getPlayerFactory().create(source);
        // A slash is prepended so the filter receives the command in the form a player types it,
        // and true marks it as a command.
        NullableText filter = plugin.getListenerHub().filter(antiBotPlayer, '/' + event.getCommand(), true);
        if (filter != null) {
            event.setResult(CommandExecuteEvent.CommandResult.denied());
            String message = filter.getText();
            if (message != null) {
                antiBotPlayer.send(message);
            }
        }
    }

    /**
     * A write-once holder for either a linked value or the LinkageError raised while linking it,
     * so a failure is rethrown identically on every later call rather than retried.
     */
    private static final class CallSiteCache {
        /**
         * Slot 0 holds the log-message call site, slot 1 the bootstrap handle and slot 2 the
         * kick-message call site.
         */
        static final java.util.concurrent.atomic.AtomicReferenceArray<AntiBotListener.CallSiteCache> cells = new java.util.concurrent.atomic.AtomicReferenceArray(3);
        final Object value;
        final LinkageError error;

        CallSiteCache(Object x, LinkageError e) {
            this.value = x;
            this.error = e;
        }

        /**
         * compareAndSet only stores into an empty slot, so when threads race, the first result
         * wins and every caller gets back that stored cell, not its own.
         */
        static AntiBotListener.CallSiteCache keep(int i, Object x, LinkageError e) {
            cells.compareAndSet(i, null, new AntiBotListener.CallSiteCache(x, e));
            return cells.get(i);
        }

        /**
         * A cached failure is rethrown as the same error object each time.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * Runs the bootstrap with (lookup, name, type) and accepts the result only if it is a
         * CallSite whose target type equals args[2]; Errors pass through unchanged and any other
         * Throwable is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bsm, Object... args) {
            try {
                Object csi = bsm.invokeWithArguments(args);
                if (!(csi instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite) csi).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return csi;
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Requires a bootstrap that takes at least two parameters with a Lookup first, then passes
         * its result through an identity handle of class args[2], which casts it to that type.
         */
        static Object constant(MethodHandle bsm, Object... args) {
            try {
                if (bsm.type().parameterCount() < 2 || bsm.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }

                return MethodHandles.identity((Class) args[2]).invoke(bsm.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Converts a reflective lookup failure into the matching LinkageError, for example
         * NoSuchMethodException into NoSuchMethodError; an exception whose cause is already a
         * LinkageError returns that cause, and any unmatched type falls back to
         * IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException x) {
            if (x.getCause() instanceof LinkageError) {
                return (LinkageError) x.getCause();
            } else {
                LinkageError y = new IncompatibleClassChangeError(x.getMessage());
                if (x instanceof IllegalAccessException) {
                    y = new IllegalAccessError(x.getMessage());
                }

                if (x instanceof NoSuchMethodException) {
                    y = new NoSuchMethodError(x.getMessage());
                }

                if (x instanceof NoSuchFieldException) {
                    y = new NoSuchFieldError(x.getMessage());
                }

                // The exception's own cause is kept when present; otherwise the exception itself
                // becomes the cause, so the original stack trace survives.
                y.initCause(x.getCause() == null ? x : x.getCause());
                return y;
            }
        }

        /**
         * Rethrows any Throwable, checked or not, without wrapping; the RuntimeException return
         * type lets callers write "throw pass(x)" so the compiler sees the branch end.
         */
        static <T extends Throwable> RuntimeException pass(Throwable x) throws T {
            throw (T) x;
        }
    }

    private static long keySeed;
    /**
     * Shifting zero by any amount gives zero, so this evaluates to 0.
     */
    private static int baseIndex = 0 >>> 190 ^ 0 << 190;
    private static int argCount;
    /**
     * Parallel to decodedStrings: the same index selects the stored input and its cached plain
     * result, and both arrays have length 2.
     */
    private static java.lang.String[] encryptedStrings;
    private static java.lang.String[] decodedStrings;

    static {
        // Long.reverse mirrors the bit order; argCount ends as 0 because reversing zero stays
        // zero.
        keySeed = Long.reverse(7802408000412868520L);
        argCount = Integer.reverse(0);
        decodedStrings = new java.lang.String[2];
        encryptedStrings = new java.lang.String[2];
        // Must run last in this block, after both arrays exist, because it writes into
        // encryptedStrings.
        initEncryptedStrings();
    }

    private static void initEncryptedStrings() {
        long key = 1583686603499233890L;
        long keyBits = key ^ 0x841a39186cc51e77L;

        javax.crypto.Cipher decKey;
        javax.crypto.SecretKeyFactory keyFactory;

        try {
            decKey = javax.crypto.Cipher.getInstance(new String(new byte[] {}, java.nio.charset.StandardCharsets.UTF_8));
            keyFactory = javax.crypto.SecretKeyFactory.getInstance(new String(new byte[] {}, java.nio.charset.StandardCharsets.UTF_8));
            // Unpacks the long into bytes with the most significant first; for 0x0102030405060708,
            // i = 1 shifts left 8 bits and then right 56, giving 0x02, so the bytes are
            // {1,2,...,8}.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (keyBits >>> 56);
            for (int i = 1; i < 8; i++)
            {
                keyBytes[i] = (byte) (keyBits << i * 8 >>> 56);
            }
            javax.crypto.spec.DESKeySpec desKey = new javax.crypto.spec.DESKeySpec(keyBytes);
            javax.crypto.SecretKey key2 = keyFactory.generateSecret(desKey);
            byte[] ivBytes = new byte[8];
            javax.crypto.spec.IvParameterSpec ivspec = new javax.crypto.spec.IvParameterSpec(ivBytes);
            decKey.init(javax.crypto.Cipher.DECRYPT_MODE, key2, ivspec);
        }
        catch (Throwable _x) {
            throw sneakyThrow(_x);
        }

        // With count at 1, only case 0 runs, which fills both slots; the other cases are never
        // reached.
        int count = 1;
        for (int i = 0; i < count; i++)
        {
            switch (i)
            {
                case 0:
                    encryptedStrings[0] = StringCipherAlpha.decode("", (byte) 57, 69);
                    encryptedStrings[1] = StringCipherBeta.decode("", (byte) 57, 65);
                    break;
                case 1:
                    encryptedStrings[0] = StringCipherDelta.decode("", (byte) 57, 66);
                    encryptedStrings[1] = StringCipherDelta.decode("", (byte) 57, 66);
                    break;
                case 2:
                    encryptedStrings[0] = StringCipherEpsilon.decode("", (byte) 57, 66);
                    break;
                case 4:
                    encryptedStrings[0] = StringCipherZeta.decode("", (byte) 57, 66);
                    break;
            }
        }
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    private static java.lang.String kickMessageSite(int index, long seed) {
        // Slot 2 is read first; linking happens only while the slot is still empty.
        AntiBotListener.CallSiteCache callSiteCache = (AntiBotListener.CallSiteCache) AntiBotListener.CallSiteCache.cells.get(2);
        if (callSiteCache == null) {
            try {
                callSiteCache = AntiBotListener.CallSiteCache.keep(2, AntiBotListener.CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", MethodType.methodType(String.class, int.class, long.class)), (LinkageError) null);
            }
            catch (LinkageError linkageError) {
                // A linking failure is stored too, so later calls rethrow it through get instead
                // of linking again.
                callSiteCache = AntiBotListener.CallSiteCache.keep(2, (Object) null, linkageError);
            }
        }

        try {
            // invokeExact needs the exact (int, long) to String shape, which site has already
            // checked against the target's type.
            return (java.lang.String) ((CallSite) callSiteCache.get()).getTarget().invokeExact(index, seed);
        }
        catch (Throwable thrown) {
            throw AntiBotListener.CallSiteCache.pass(thrown);
        }
    }

    private static java.lang.String logMessageSite(int index, long seed) {
        AntiBotListener.CallSiteCache callSiteCache = (AntiBotListener.CallSiteCache) AntiBotListener.CallSiteCache.cells.get(0);
        if (callSiteCache == null) {
            try {
                callSiteCache = AntiBotListener.CallSiteCache.keep(0, AntiBotListener.CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", MethodType.methodType(String.class, int.class, long.class)), (LinkageError) null);
            }
            catch (LinkageError linkageError) {
                callSiteCache = AntiBotListener.CallSiteCache.keep(0, (Object) null, linkageError);
            }
        }

        try {
            // Same lookup pattern as kickMessageSite, using slot 0.
            return (java.lang.String) ((CallSite) callSiteCache.get()).getTarget().invokeExact(index, seed);
        }
        catch (Throwable thrown) {
            throw AntiBotListener.CallSiteCache.pass(thrown);
        }
    }

    // Resolves and caches the bootstrap method used by the string call sites.
    private static MethodHandle bootstrapHandle() {
        // Slot 1 caches the bootstrap handle, which both string call sites share.
        AntiBotListener.CallSiteCache callSiteCache = (AntiBotListener.CallSiteCache) AntiBotListener.CallSiteCache.cells.get(1);
        if (callSiteCache == null) {
            try {
                callSiteCache = AntiBotListener.CallSiteCache.keep(1, MethodHandles.lookup().findStatic(AntiBotListener.class, "", MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class)), (LinkageError) null);
            }
            catch (ReflectiveOperationException reflectionError) {
                // Reflective failures are stored as LinkageErrors so that get can rethrow them
                // without a checked exception.
                callSiteCache = AntiBotListener.CallSiteCache.keep(1, (Object) null, AntiBotListener.CallSiteCache.failure(reflectionError));
            }
            catch (LinkageError linkageError) {
                callSiteCache = AntiBotListener.CallSiteCache.keep(1, (Object) null, linkageError);
            }
        }
        return (MethodHandle) callSiteCache.get();
    }

    /**
     * Has the bootstrap shape (Lookup, name, MethodType): it finds a static method of this class,
     * wraps it in a MutableCallSite and returns that call site.
     */
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            MethodHandle target = lookup.findStatic(AntiBotListener.class, new String(new byte[] { (byte) 97 }, java.nio.charset.StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringCipherEta.decode("", (byte) 7, 67), AntiBotListener.class.getClassLoader()));
            // asType adapts the found method to the exact type the caller asked for, which site
            // later compares against args[2].
            MutableCallSite callSite = new MutableCallSite(target.asType(type));
            return callSite;
        }
        catch (Exception failure) {
            // Any failure is rethrown with the requested name and type in the message, keeping the
            // original exception as the cause.
            throw new RuntimeException(StringCipherTheta.decode("", (byte) 7, 65) + name + StringCipherIota.decode("", (byte) 7, 68) + type.toString(), failure);
        }
    }

    // Decrypts the string at the given index once and caches the result.
    private static java.lang.String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The per-string key mixes the caller's seed with two fixed constants through XOR; a
        // different seed yields a different key.
        long key = seed ^ 0x54L ^ 0x841a39186cc51e77L;

        // Decrypts once per index and then returns the cached result; threads racing on an empty
        // slot each compute the same string, so either write gives the same value.
        if (decodedStrings[index] == null)
        {
            javax.crypto.Cipher decKey;
            javax.crypto.SecretKeyFactory keyFactory;

            try {
                decKey = javax.crypto.Cipher.getInstance(new String(new byte[] {}, java.nio.charset.StandardCharsets.UTF_8));
                keyFactory = javax.crypto.SecretKeyFactory.getInstance(new String(new byte[] {}, java.nio.charset.StandardCharsets.UTF_8));
            }
            catch (Exception x) {
                throw new RuntimeException(StringCipherGamma.decode("", (byte) 119, 67));
            }

            // Same most-significant-first byte layout as in initEncryptedStrings, producing the 8
            // bytes that DESKeySpec needs.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++)
            {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            javax.crypto.spec.DESKeySpec desKey = new javax.crypto.spec.DESKeySpec(keyBytes);
            javax.crypto.SecretKey key2 = keyFactory.generateSecret(desKey);
            byte[] ivBytes = new byte[8];
            javax.crypto.spec.IvParameterSpec ivspec = new javax.crypto.spec.IvParameterSpec(ivBytes);
            decKey.init(javax.crypto.Cipher.DECRYPT_MODE, key2, ivspec);
            // The stored text is Base64-decoded, then decrypted, then read as UTF-8; index must be
            // 0 or 1 and its encryptedStrings entry non-null.
            decodedStrings[index] = new String(decKey.doFinal(java.util.Base64.getDecoder().decode(encryptedStrings[index])), java.nio.charset.StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }
}
