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
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Generated;

public class BotFilterListener implements VelocityListenerRegistrar {

    private final Set<Player> joinedPlayers = ConcurrentHashMap.newKeySet();
    private final AntiBotPlugin context;

    @Generated
    public BotFilterListener(AntiBotPlugin context) {
        this.context = context;
    }

    @Subscribe
    public void onServerConnect(ServerPostConnectEvent event) {
        if (event.getPreviousServer() != null) {
            return;
        }

        Player player = event.getPlayer();
        if (joinedPlayers.add(player)) {
            try {
                BotSession botSession = context.getSessionManager().getSession(player);
                context.getListenerSet().handleJoin(botSession);
            } catch (Exception e) {
                PluginLogger.error(decryptLinked(logMessageIndex, serverKeyA ^ serverKeyB), e,
                        new Object[argumentCount]);
                player.disconnect(TextUtil.toComponent(decryptLinked2(disconnectMessageIndex,
                        disconnectKeyA ^ disconnectKeyB)));
            }
        }
    }

    @Subscribe
    public void onChat(PlayerChatEvent event) {
        if (!event.getResult().isAllowed()) {
            return; // already denied
        }

        BotSession botSession = context.getSessionManager().getSession(event.getPlayer());
        NullableString response = context.getListenerSet().handleMessage(botSession, event.getMessage(),
                strictChatMode != 0);
        if (response != null) { // blocked
            event.setResult(PlayerChatEvent.ChatResult.denied());
            String reason = response.getValue();
            if (reason != null) {
                botSession.sendMessage(reason);
            }
        }
    }

    @Subscribe
    public void onCommand(CommandExecuteEvent event) {
        if (!event.getResult().isAllowed()) {
            return; // already denied
        }

        CommandSource source = event.getCommandSource();
        if (!(source instanceof Player)) {
            return;
        }

        BotSession botSession = context.getSessionManager().getSession(source);
        NullableString response = context.getListenerSet().handleMessage(botSession,
                (char) commandPrefixOffset + event.getCommand(), strictCommandMode != 0);
        if (response != null) { // blocked
            event.setResult(CommandExecuteEvent.CommandResult.denied());
            String reason = response.getValue();
            if (reason != null) {
                botSession.sendMessage(reason);
            }
        }
    }

    @Subscribe
    public void onDisconnect(DisconnectEvent event) {
        Player player = event.getPlayer();
        joinedPlayers.remove(player);

        BotSession botSession = context.getSessionManager().getSession(player);
        context.getListenerSet().handleQuit(botSession);
    }

    // Bootstrap for the string call sites: binds them to the static method "a"
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(BotFilterListener.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(SignatureStrings.unpack("", (byte) 55, 65), BotFilterListener.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(FailureStrings.resolve("", (byte) 55, 70) + name + StringPool.decode("", (byte) 55, 66) + type.toString(), e);
        }
    }

    private static long serverKeyA = Long.reverse(-5675709286650990852L);

    private static long serverKeyB = Long.reverse(-6485183463413514240L);

    private static int logMessageIndex = Integer.reverse(0);

    private static int argumentCount = 0 >>> 121 | 0 << ~121 + 1;

    private static int disconnectMessageIndex = (2048 >>> 203 | 2048 << ~203 + 1) & ~0;

    private static long disconnectKeyA = Long.reverse(-5675709286650990852L);

    private static long disconnectKeyB = Long.reverse(-6485183463413514240L);

    private static int strictChatMode = (0 >>> 39 | 0 << ~39 + 1) & ~0;

    private static int commandPrefixOffset = (-1140850688 >>> 26 | -1140850688 << -26) & ~0;

    private static int strictCommandMode = Integer.reverse(Integer.MIN_VALUE);

    private static String[] decryptedStrings;

    private static int stringCacheSize = (16777216 >>> 151 | 16777216 << -151) & ~0;

    private static String[] encryptedStrings;

    private static int encryptedStringCount = (16777216 >>> 87 | 16777216 << -87) & ~0;

    private static long cipherSeed;

    static {
        decryptedStrings = new String[stringCacheSize];
        encryptedStrings = new String[encryptedStringCount];

        initEncryptedStrings();
    }

    // Decrypts and caches the string at the given index; found by name through the bootstrap
    private static String a(int i, long l) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long l2 = l ^ 0x65L ^ 0x4c4d98a350a65ee6L;

        if (decryptedStrings[i] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringTable.decrypt("", (byte) 103, 68));
            }

            byte[] keyBytes = new byte[8];
            for (int j = 0; j < keyBytes.length; j++) {
                keyBytes[j] = (byte) (l2 >>> (8 * (7 - j) & ~0));
            }

            SecretKey key = secretKeyFactory.generateSecret(new DESKeySpec(keyBytes));
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(new byte[8]));
            decryptedStrings[i] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[i])), StandardCharsets.UTF_8);
        }

        return decryptedStrings[i];
    }

    private static void initEncryptedStrings() {
        try {
            cipherSeed = 4572300522436680845L;

            long key = cipherSeed ^ 0x4c4d98a350a65ee6L;

            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));

            byte[] keyBytes = new byte[8];
            for (int j = 0; j < keyBytes.length; j++) {
                keyBytes[j] = (byte) (key >>> (8 * (7 - j) & ~0));
            }

            SecretKey key2 = secretKeyFactory.generateSecret(new DESKeySpec(keyBytes));
            cipher.init(Cipher.DECRYPT_MODE, key2, new IvParameterSpec(new byte[8]));
            for (int i = 0, max = 1; i < max; i++) {
                switch (i) {
                    case 0:
                        encryptedStrings[0] = StringPool.resolve(new String(new byte[]{}, StandardCharsets.UTF_8), (byte) 99, 70);
                        encryptedStrings[1] = StringTable.decode(new String(new byte[]{}, StandardCharsets.UTF_8), (byte) 99, 66);
                        break;
                    case 1:
                        encryptedStrings[0] = StringStore.expand(new String(new byte[]{}, StandardCharsets.UTF_8), (byte) 99, 69);
                        encryptedStrings[1] = StringArchive.decrypt(new String(new byte[]{}, StandardCharsets.UTF_8), (byte) 99, 68);
                        break;
                    case 2:
                        encryptedStrings[0] = StringBank.decode(new String(new byte[]{}, StandardCharsets.UTF_8), (byte) 99, 66);
                        break;
                    case 4:
                        encryptedStrings[0] = StringTable.decode(new String(new byte[]{}, StandardCharsets.UTF_8), (byte) 99, 66);
                        break;
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Rethrows any throwable without wrapping it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String decryptLinked(int index, long key) {
        CallSiteCache cache = CallSiteCache.cells.get(0);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError le) {
                cache = CallSiteCache.keep(0, null, le);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteCache cache = CallSiteCache.cells.get(1);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(1,
                        MethodHandles.lookup().findStatic(BotFilterListener.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException e) {
                cache = CallSiteCache.keep(1, null, CallSiteCache.failure(e));
            } catch (LinkageError le) {
                cache = CallSiteCache.keep(1, null, le);
            }
        }
        return (MethodHandle) cache.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType siteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String decryptLinked2(int index, long key) {
        CallSiteCache cache = CallSiteCache.cells.get(2);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError le) {
                cache = CallSiteCache.keep(2, null, le);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    // Lazily linked call sites, one cell per site; a linkage failure is kept and rethrown
    private static final class CallSiteCache {
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError err) {
            this.value = value;
            this.error = err;
        }

        static CallSiteCache keep(int idx, Object v, LinkageError e) {
            cells.compareAndSet(idx, null, new CallSiteCache(v, e));
            return cells.get(idx);
        }

        Object get() {
            if (error != null) throw error;
            return value;
        }

        static Object site(MethodHandle boot, Object... args) {
            try {
                Object cs = boot.invokeWithArguments(args);
                if (!(cs instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) cs).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return cs;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle boot, Object... args) {
            try {
                if (boot.type().parameterCount() < 2 || boot.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(boot.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
            LinkageError out = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) out = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) out = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) out = new NoSuchFieldError(e.getMessage());
            out.initCause(e.getCause() == null ? e : e.getCause());
            return out;
        }

        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
