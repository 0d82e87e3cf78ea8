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

class JoinGuardListener implements EventRegistrar {

    private static long cipherSeed;
    private static String[] encryptedStrings;

    private static int cacheSize;
    private static int stringTableSize;
    private static String[] decryptedStrings;

    private static int nameIndex;

    private static long handlerSeed;

    private static long handlerKey;

    private static int killIndex;

    private static long killSeed;

    private static long killKey;

    private static int indexXor;

    private static int indexMask;

    // Bootstrap that binds each call site to the string decryption method "a"
    private static Object bootstrapCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(JoinGuardListener.class, new String(new byte[]{0x61}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(CommandStrings.reveal("", (byte)41, 69), JoinGuardListener.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(StringDecoderC3.decode("", (byte)41, 65) + name + StringDecoderA2.decode("", (byte)41, 65) + type.toString(), e);
        }
    }

    private static void initEncryptedStrings() {
        try {
            cipherSeed = -352442262585829349L;
            long key = cipherSeed ^ 0xD8523C08158B61DDL;
            Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(key >>> 56);
            for (int idx = 1; idx < 8; idx++) {
                keyBytes[idx] = (byte)(key << idx * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int count = 1;
            for (int step = 0; step < count; step++) {
                switch (step) {
                    case 0: {
                        encryptedStrings[0] = StringDecoderB3.reveal("", (byte)19, 69);
                        encryptedStrings[1] = StringDecoderB4.unmask("", (byte)19, 68);
                        encryptedStrings[2] = ConfigTextLookup.restore("", (byte)19, 70);
                        break;
                    }
                    case 1: {
                        encryptedStrings[0] = StringDecoder1.decrypt("", (byte)19, 66);
                        encryptedStrings[1] = StringDecoderB6.decrypt("", (byte)19, 66);
                        encryptedStrings[2] = StringDecoderB5.unscramble("", (byte)19, 67);
                        break;
                    }
                    case 2: {
                        encryptedStrings[0] = StringDecoderB3.decrypt("", (byte)19, 66);
                        break;
                    }
                    case 4: {
                        encryptedStrings[0] = StringDecoderB.decrypt("", (byte)19, 66);
                        break;
                    }
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Decrypts and caches the string at the given index; looked up by name from the bootstrap
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long key = seed ^ 0x52L ^ 0xD8523C08158B61DDL;
        if (decryptedStrings[index] != null) {
            return decryptedStrings[index];
        } else {
            Cipher cipher = null;
            SecretKeyFactory keyFactory = null;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoder72.restore("", (byte)4, 70));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(key >>> 56);
            for (int idx = 1; idx < 8; idx++) {
                keyBytes[idx] = (byte)(key << idx * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
            return decryptedStrings[index];
        }
    }

    final ChannelInjector plugin;
    final VerificationListener verificationListener;

    JoinGuardListener(ChannelInjector plugin, VerificationListener verificationListener) {
        this.plugin = plugin;
        this.verificationListener = verificationListener;
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onPlayerJoin(PlayerJoinEvent event) {
        if (plugin.shutdownStarted) {
            return;
        }
        Player player = event.getPlayer();
        Channel channel = plugin.getChannel(player);
        PluginContext pluginContext = plugin.pluginContext;
        BotSession session = pluginContext.getSessionManager().getSession(player);
        if (session.isOnline()) {
            try {
                channel.pipeline().addBefore(resolveName(indexMask & indexXor, handlerSeed), resolveHandler(nameIndex, handlerKey), new PacketInterceptHandler(verificationListener, session));
            } catch (NoSuchElementException e) {
                session.sendCommand(resolveKill(killIndex, killSeed ^ killKey));
            }
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // Lazily linked call site or linkage failure, one cell per site
    private static final class LinkageCell {

        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(4);

        final Object value;

        final LinkageError error;


        LinkageCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static LinkageCell keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new LinkageCell(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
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

        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }

    }

    private static String resolveName(int index, long seed) {
        LinkageCell linked = LinkageCell.cells.get(0);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(0, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        LinkageCell linked = LinkageCell.cells.get(1);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(1, MethodHandles.lookup()
                        .findStatic(JoinGuardListener.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = LinkageCell.keep(1, null, LinkageCell.failure(error));
            } catch (LinkageError error) {
                linked = LinkageCell.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decryptType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String resolveHandler(int index, long seed) {
        LinkageCell linked = LinkageCell.cells.get(2);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(2, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    private static String resolveKill(int index, long seed) {
        LinkageCell linked = LinkageCell.cells.get(3);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(3, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    static {
        indexMask = 0 >>> 243 | 0 << ~243 + 1;
        indexXor = Integer.reverse(-1);
        handlerSeed = Long.reverse(-7919230967800407841L);
        nameIndex = Integer.reverse(-2147483648);
        handlerKey = Long.reverse(-7919230967800407841L);
        killIndex = (67108864 >>> 217 | 67108864 << -217) & ~0;
        killSeed = Long.reverse(-2875199385145452321L);
        killKey = Long.reverse(5332261958806667264L);
        cacheSize = (192 >>> 198 | 192 << -198) & ~0;
        stringTableSize = Integer.reverse(-1073741824);
        decryptedStrings = new String[cacheSize];
        encryptedStrings = new String[stringTableSize];
        initEncryptedStrings();
    }
}
