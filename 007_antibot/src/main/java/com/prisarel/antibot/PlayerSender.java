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

import lombok.Generated;

import net.kyori.adventure.text.Component;
import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.Server;
import org.bukkit.entity.Player;

public class PlayerSender extends BukkitPlayer {

    private static int seedHighA;
    private static long flagAd;
    private static int countW;
    private final BukkitTaskFactory taskFactory;
    private static long decryptedKey;
    private static int seedAe;
    private static int seedQ;
    private static int zeroFlagA;
    private static String[] decodedCache;
    private static String[] encryptedStrings;
    private static int maskP;
    private static int flagAc;
    private static long driverNameIndex;

    static {
        maskP = Integer.reverse(Integer.MIN_VALUE);
        seedQ = Integer.reverse(0);
        seedHighA = (-1 >>> 222 | -1 << -222) & ~0;
        decryptedKey = Long.reverse(4676270361840462473L);
        countW = Integer.reverse(Integer.MIN_VALUE);
        flagAc = Integer.reverse(-1);
        flagAd = Long.reverse(4676270361840462473L);
        seedAe = 1 >>> 191 | 1 << ~191 + 1;
        zeroFlagA = (16777216 >>> 215 | 16777216 << ~215 + 1) & ~0;
        decodedCache = new String[seedAe];
        encryptedStrings = new String[zeroFlagA];
        initEncryptedStrings();
    }

    // Links a call site to the string decoder method "a".
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(PlayerSender.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DescriptorStrings.resolve("", (byte) 111, 70), PlayerSender.class.getClassLoader())).asType(type));
        } catch (Exception ex) {
            throw new RuntimeException(PoolTexts.decode("", (byte) 111, 65) + name + EncodedStringTable1.unmask("", (byte) 111, 68) + type.toString(), ex);
        }
    }

    private static void initEncryptedStrings() {
        try {
            driverNameIndex = -7974734761668204740L;
            long key = driverNameIndex ^ 0x41e3c2729be5ecf1L;
            int limit = 1;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] raw = new byte[8];
            raw[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                raw[i] = (byte) (key << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(raw)), new IvParameterSpec(new byte[8]));
            for (int i = 0; i < limit; i++) {
                switch (i) {
                    case 0: {
                        encryptedStrings[0] = PrimaryStrings.unpack("", (byte) 76, 66);
                        encryptedStrings[1] = SharedStrings.unpack("", (byte) 76, 66);
                        break;
                    }
                    case 1: {
                        encryptedStrings[0] = SecondaryStrings.restore("", (byte) 76, 69);
                        encryptedStrings[1] = AlternateStrings.decode("", (byte) 76, 65);
                        break;
                    }
                    case 2: {
                        encryptedStrings[0] = ReserveStrings.restore("", (byte) 76, 69);
                        break;
                    }
                    case 4: {
                        encryptedStrings[0] = SharedStrings.resolve("", (byte) 76, 70);
                    }
                }
            }
        } catch (Throwable localException) {
            throw PlayerSender.rethrowChecked(localException);
        }
    }

    @Override
    public String toString() {
        return super.toString();
    }

    PlayerSender(PluginContext context, Player player, Server server) {
        super(context, player, server);
        this.taskFactory = new BukkitTaskFactory(context.getPlugin(), player);
    }

    @Override
    public void sendObject(Object object) {
        if (object instanceof String) {
            this.player.sendMessage(LegacyTextUtil.deserializeLegacy((String) object, maskP != 0));
        } else if (object instanceof Component) {
            this.player.sendMessage((Component) object);
        } else if (object instanceof BaseComponent) {
            this.player.spigot().sendMessage((BaseComponent) object);
        } else {
            throw new IllegalArgumentException(PlayerSender.linkedDecryptA(seedQ & seedHighA, decryptedKey) + object + PlayerSender.linkedDecryptB(countW & flagAc, flagAd) + object.getClass().getCanonicalName());
        }
    }

    // Decrypts the pooled string at the given index once and caches it; looked up by name.
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long key = seed ^ 62L ^ 0x41e3c2729be5ecf1L;
        if (decodedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(ErrorStrings.unmask("", (byte) 118, 68));
            }
            byte[] raw = new byte[8];
            raw[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                raw[i] = (byte) (key << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(raw)), new IvParameterSpec(new byte[8]));
            decodedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedCache[index];
    }

    @Override
    @Generated
    public BukkitTaskFactory getTaskFactory() {
        return this.taskFactory;
    }

    private static <T extends Throwable> RuntimeException rethrowChecked(Throwable throwable) throws T {
        throw (T) throwable;
    }

    private static String linkedDecryptA(int index, long seed) {
        CallLinkage linked = CallLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(0, CallLinkage.site(PlayerSender.bootstrapHandle(), MethodHandles.lookup(), "", PlayerSender.decryptType()), null);
            } catch (LinkageError e) {
                linked = CallLinkage.keep(0, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallLinkage linked = CallLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(1, MethodHandles.lookup().findStatic(PlayerSender.class, "", PlayerSender.bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linked = CallLinkage.keep(1, null, CallLinkage.failure(e));
            } catch (LinkageError e) {
                linked = CallLinkage.keep(1, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decryptType() {
        Class<?>[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, parameters);
    }

    private static String linkedDecryptB(int index, long seed) {
        CallLinkage linked = CallLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(2, CallLinkage.site(PlayerSender.bootstrapHandle(), MethodHandles.lookup(), "", PlayerSender.decryptType()), null);
            } catch (LinkageError e) {
                linked = CallLinkage.keep(2, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    private static final class CallLinkage {
        static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        CallLinkage(Object target, LinkageError e) {
            this.value = target;
            this.error = e;
        }

        static CallLinkage keep(int i, Object target, LinkageError error) {
            cells.compareAndSet(i, null, new CallLinkage(target, error));
            return cells.get(i);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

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
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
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
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError le = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                le = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                le = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                le = new NoSuchFieldError(e.getMessage());
            }
            le.initCause(e.getCause() == null ? e : e.getCause());
            return le;
        }

        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
