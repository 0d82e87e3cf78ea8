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
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Generated;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class PlayerListener2 implements ListenerModule {
    private final AntibotBukkit plugin;
    private final AntiBotContext context;

    @EventHandler(priority = EventPriority.LOWEST)
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        try {
            context.getCaptchaLogger().add(context.sessions().forPlayer(player));
        } catch (Exception e) {
            ConsoleLogger.logError(logTextSite(PlayerListener2.logTextIndex & PlayerListener2.indexMask, PlayerListener2.logTextKey), e,
                    new Object[PlayerListener2.logArgumentCount]);
            player.kickPlayer(kickTextSite(PlayerListener2.kickTextIndex, PlayerListener2.kickTextKey ^ PlayerListener2.kickTextKeyMask));
        }
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onQuit(PlayerQuitEvent event) {
        context.getCaptchaLogger().remove(context.sessions().forPlayer(event.getPlayer()));
    }

    @EventHandler(priority = EventPriority.LOW)
    public void onChat(AsyncPlayerChatEvent event) {
        if (event.isCancelled()) return;
        ClientSession session = context.sessions().forPlayer(event.getPlayer());
        NullableText nullableText = context.getCaptchaLogger().filterChat(session, event.getMessage(), PlayerListener2.chatFilterFlag != 0);
        if (nullableText != null) {
            // the filter took the message, so it is not passed on
            event.setCancelled(PlayerListener2.chatCancelFlag != 0);
            String notNullText = nullableText.getValue();
            if (notNullText != null) {
                session.handleChat(notNullText);
            }
        }
    }

    @EventHandler(priority = EventPriority.LOW)
    public void onCommand(PlayerCommandPreprocessEvent event) {
        if (event.isCancelled()) return;
        ClientSession session = context.sessions().forPlayer(event.getPlayer());
        NullableText nullableText = context.getCaptchaLogger().filterChat(session, event.getMessage(), PlayerListener2.commandFilterFlag != 0);
        if (nullableText != null) {
            // the filter took the command, so it is not passed on
            event.setCancelled(PlayerListener2.commandCancelFlag != 0);
            String notNullText = nullableText.getValue();
            if (notNullText != null) {
                session.handleChat(notNullText);
            }
        }
    }

    @Generated
    public PlayerListener2(AntiBotContext context, AntibotBukkit plugin) {
        this.context = context;
        this.plugin = plugin;
    }

    private static int logTextIndex = 0 >>> 177 | 0 << ~177 + 1;
    private static int chatFilterFlag;
    private static int chatCancelFlag;
    private static int commandFilterFlag;
    private static int logArgumentCount;
    private static int kickTextIndex;
    private static int decryptedCount;
    private static int commandCancelFlag;
    private static long logTextKey;
    private static long keySeed;
    private static long kickTextKeyMask;
    private static int encryptedCount;
    private static java.lang.String[] encryptedParams;
    private static java.lang.String[] decrypted;
    private static int indexMask = Integer.reverse(-1);
    private static long kickTextKey;

    // obfuscated constants; the string tables are filled by initStrings()
    static {
        PlayerListener2.logTextKey = Long.reverse(-3080850112022648018L);
        PlayerListener2.logArgumentCount = 0 >>> 130 | 0 << ~130 + 1;
        PlayerListener2.kickTextIndex = Integer.reverse(Integer.MIN_VALUE);
        PlayerListener2.kickTextKey = Long.reverse(3260218163315010350L);
        PlayerListener2.kickTextKeyMask = Long.reverse(-576460752303423488L);
        PlayerListener2.chatFilterFlag =(0>>>236|0<<~236+1)&~0;
        PlayerListener2.chatCancelFlag = Integer.reverse(Integer.MIN_VALUE);
        PlayerListener2.commandFilterFlag = 131072 >>> 177 | 131072 << -177;
        PlayerListener2.commandCancelFlag = 8192 >>> 77 | 8192 << -77;
        PlayerListener2.decryptedCount = (33554432 >>> 56 | 33554432 << -56) & ~0;
        PlayerListener2.encryptedCount = Integer.reverse(1073741824);
        PlayerListener2.decrypted = new String[PlayerListener2.decryptedCount];
        PlayerListener2.encryptedParams = new String[PlayerListener2.encryptedCount];
        initStrings();
    }

    private static void initStrings() {
        try {
            PlayerListener2.keySeed = 8419291859015793844L;
            long tk = PlayerListener2.keySeed ^ 0xcb2df9cf097362b2L;
            Cipher cipher = Cipher.getInstance(new String(new byte[] { }, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[] { }, StandardCharsets.UTF_8));
            byte[] desK = new byte[8];
            int i = 0;
            desK[i] = (byte)(tk>>>56);
            for (i = 1; i < 8; ++i) {
                desK[i] = (byte)((tk<<i*8)>>>56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(desK)), new IvParameterSpec(new byte[8]));
            for (int j = 0; j < 1; ++j) {
                switch (j) {
                    case 0:
                        PlayerListener2.encryptedParams[0] = LogMessageSource.decode("",(byte)21,69);
                        PlayerListener2.encryptedParams[1] = KickMessageSource.decode("",(byte)21,67);
                        continue;
                    case 1:
                        PlayerListener2.encryptedParams[0] = SpareLogMessageSource.decode("",(byte)21,69);
                        PlayerListener2.encryptedParams[1] = SpareKickMessageSource.decode("",(byte)21,65);
                        continue;
                    case 2:
                        PlayerListener2.encryptedParams[0] = FallbackMessageSource.decode("",(byte)21,70);
                        continue;
                    case 4:
                        PlayerListener2.encryptedParams[0] = DecoyMessageSource.decode("",(byte)21,70);
                        continue;
                }
            }
        } catch (Throwable t) { throw rethrow(t);}
    }

    // links the call sites to a(int, long)
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(PlayerListener2.class,
                    new String(new byte[] {97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorSource.decode("", (byte) 41, 68),
                            PlayerListener2.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(LinkErrorPrefixSource.decode("", (byte) 41, 67) + name
                    + LinkErrorSeparatorSource.decode("", (byte) 41, 69) + type.toString(), e);
        }
    }

    // decrypts the string at the given index once and caches it
    private static java.lang.String a(int id, long variant) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long k = variant^0x1fL^0xcb2df9cf097362b2L;
        if (PlayerListener2.decrypted[id] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[] { }, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[] { }, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(CipherErrorSource.decode("", (byte) 71, 66));
            }
            byte[] desK = new byte[8];
            int i = 0;
            desK[i] = (byte)(k>>>56);
            for (i = 1; i < 8; ++i) {
                desK[i] = (byte)((k<<i*8)>>>56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(desK)), new IvParameterSpec(new byte[8]));
            PlayerListener2.decrypted[id] = new String(cipher.doFinal(Base64.getDecoder().decode(PlayerListener2.encryptedParams[id])), StandardCharsets.UTF_8);
        }
        return PlayerListener2.decrypted[id];
    }

    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(3);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) throw error;
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite)made).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
                return made;
            } catch (Error error) {
                throw error;
            }catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            }catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) return (LinkageError)thrown.getCause();
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) error = new IllegalAccessError(thrown.getMessage());
            if (thrown instanceof NoSuchMethodException) error = new NoSuchMethodError(thrown.getMessage());
            if (thrown instanceof NoSuchFieldException) error = new NoSuchFieldError(thrown.getMessage());
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage l = Linkage.cells.get(1);
        if (l == null) {
            try {
                l = Linkage.keep(1, MethodHandles.lookup().findStatic(PlayerListener2.class, "", bootstrapType()), null);
            }catch (ReflectiveOperationException e) {
                l = Linkage.keep(1, null, Linkage.failure(e));
            }catch (LinkageError e) {
                l = Linkage.keep(1, null, e);
            }
        }
        return (MethodHandle)l.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType decryptType() {
        return MethodType.methodType(String.class, new Class<?>[] {int.class, long.class});
    }

    private static java.lang.String logTextSite(int index, long key) {
        Linkage l = Linkage.cells.get(0);
        if (l == null) {
            try {
                l = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError e) {
                l = Linkage.keep(0, null, e);
            }
        }
        try {
            return (java.lang.String)((CallSite)l.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {throw Linkage.pass(t);}
    }

    private static java.lang.String kickTextSite(int index, long key) {
        Linkage l = Linkage.cells.get(2);
        if (l == null) {
            try {
                l = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError e) {
                l = Linkage.keep(2, null, e);
            }
        }
        try {
            return (java.lang.String)((CallSite)l.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {throw Linkage.pass(t);}
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable e) throws T { throw (T) e; }
}
