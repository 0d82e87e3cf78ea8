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
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Generated;

import net.kyori.adventure.text.Component;
import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.Server;
import org.bukkit.entity.Player;

public class PlayerMessenger2 extends GamePlayer {

    private static long keySeedLong0;
    private static long keySeedLong1;
    private static int keySeedInt0;
    private static long keySeedLong2;
    private static long keySeedLong3;
    private static int keySeedInt1;
    private static long desKeyBits;
    private static String[] encodedStrings;
    private static String[] decryptCache;
    private static int translateFlag = Integer.reverse(0x80000000);
    private final BukkitTaskExecutor playerSender;

    static {
        keySeedInt0 = Integer.reverse(0);
        keySeedLong0 = Long.reverse(6563588836963380877L);
        keySeedLong1 = Long.reverse(6629298651489370112L);
        keySeedInt1 = 0x200000 >>> 117 | 0x200000 << ~117 + 1;
        keySeedLong2 = Long.reverse(6563588836963380877L);
        keySeedLong3 = Long.reverse(6629298651489370112L);
        int arraySize = (0x80 >>> 70 | 0x80 << -70) & ~0;
        int encodedSize = 0x200000 >>> 20 | 0x200000 << -20;
        decryptCache = new String[arraySize];
        encodedStrings = new String[encodedSize];
        initStrings();
    }

    private static void initStrings() {
        try {
            desKeyBits = -5658817558066665254L;
            long desKey = desKeyBits ^ 0xeaac7cd0228f1202L;
            Cipher desCipher = Cipher.getInstance(new String(new byte[]{68, 69, 83, 47, 67, 66, 67, 47, 80, 75, 67, 83, 53, 80, 97, 100, 100, 105, 110, 103}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, 83}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (desKey >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) (desKey << i * 8 >>> 56);
            }
            SecretKey desKeySpec = secretKeyFactory.generateSecret(new DESKeySpec(keyBytes));
            desCipher.init(Cipher.DECRYPT_MODE, desKeySpec, new IvParameterSpec(new byte[8]));
            for (int i = 0; i < 1; ++i) {
                switch (i) {
                    case 0: {
                        encodedStrings[0] = StringDecoder9.decode("\u010a\u0130\u013d\u014d\u0155\u0125\u0126\u0109\u014b\u0132\u014b\u012a\u0152\u0128\u0147\u014b\u011b\u0120\u011c\u0120\u0154\u012d\u0142\u0154\u0139\u0157\u0140\u013e\u0139\u016d\u0125\u0158\u015b\u013f\u0150\u0153\u0168\u0169\u013f\u014d\u0143\u0159\u0139\u013f", (byte)44, 66);
                        encodedStrings[1] = StringDecoderH.decode("\u049d\u04af\u047d\u04ab\u0484\u0490\u0473\u0490\u0497\u0488\u0477\u0481", (byte)44, 67);
                        break;
                    }
                    case 1: {
                        encodedStrings[0] = StringDecryptorF.decrypt("\u051b\u0541\u054e\u055e\u0566\u0536\u0537\u051a\u055c\u0543\u055c\u053b\u0563\u0539\u0558\u055c\u052c\u0531\u052d\u0531\u0565\u053e\u0553\u0565\u054a\u0568\u0551\u054f\u054a\u057e\u0536\u0569\u0577\u0558\u0583\u0574\u0541\u0541\u055d\u0557\u0562\u057b\u0581\u0550", (byte)44, 70);
                        encodedStrings[1] = StringDecoderC5.decode("\u0518\u053f\u053c\u0565\u055a\u055e\u051e\u0526\u0543\u0564\u0533\u0530", (byte)44, 70);
                        break;
                    }
                    case 2: {
                        encodedStrings[0] = Descriptor.decode("\u0468\u049c\u04a9\u0470\u0474\u0496\u04a2\u04b8\u04b5\u04a3\u0494\u04ab\u0494\u0488\u049c\u04c2\u047a\u04ba\u047d\u04be\u04a5\u049d\u049c\u04ba\u04b5\u0499\u0495\u0483\u0496\u04aa\u04cc\u04bc", (byte)44, 67);
                        break;
                    }
                    case 4: {
                        encodedStrings[0] = StringDecoderH2.decode("\u0529\u0551\u053e\u0550\u0537\u052f\u0531\u0548\u0531\u055c\u0525\u055a\u054b\u0543\u0521\u0551\u056d\u056c\u052f\u0563\u0543\u053e\u053b\u053c", (byte)44, 70);
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    // Decrypts the string at the given index once and caches it; looked up by name from c().
    private static String a(int decryptedIndex, long decryptedKey) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long desKey = decryptedKey ^ 0x3AL ^ 0xeaac7cd0228f1202L;
        if (decryptCache[decryptedIndex] == null) {
            Cipher desCipher;
            SecretKeyFactory secretKeyFactory;
            try {
                desCipher = Cipher.getInstance(new String(new byte[]{68, 69, 83, 47, 67, 66, 67, 47, 80, 75, 67, 83, 53, 80, 97, 100, 100, 105, 110, 103}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, 83}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoderA.decode("\u016c\u0179\u0178\u013b\u017b\u0177\u0172\u017b\u0186\u0175\u0142\u0175\u0183\u018a\u0180\u017a\u0188\u018e\u014a\u04e2\u04dc\u04e3\u04e0\u04e7\u04e1\u04e8\u04de\u04c4", (byte)69, 65));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (desKey >>> 56);
            for (int j = 1; j < 8; ++j) {
                keyBytes[j] = (byte) (desKey << j * 8 >>> 56);
            }
            SecretKey desKeySpec = secretKeyFactory.generateSecret(new DESKeySpec(keyBytes));
            desCipher.init(Cipher.DECRYPT_MODE, desKeySpec, new IvParameterSpec(new byte[8]));
            byte[] encryptedString = Base64.getDecoder().decode(encodedStrings[decryptedIndex]);
            decryptCache[decryptedIndex] = new String(desCipher.doFinal(encryptedString), StandardCharsets.UTF_8);
        }
        String string = decryptCache[decryptedIndex];
        return string;
    }

    @Override
    public String toString() {
        return super.toString();
    }

    // Bootstrap for the string call sites; binds them to a(int, long).
    private static Object c(MethodHandles.Lookup caller, String methodName, MethodType type) {
        try {
            return new MutableCallSite(caller.findStatic(PlayerMessenger2.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderA.decodeDescriptor("\u011f\u0141\u0143\u0123\u0147\u0166\u015e\u0174\u0160\u012f\u016d\u0163\u0171\u016b\u0134\u0159\u017b\u017a\u0172\u0178\u0172\u0147", (byte)60, 66), PlayerMessenger2.class.getClassLoader())).asType(type));
        } catch (Exception exception) {
            throw new RuntimeException(StringDecryptorE2.decrypt("\u04cc\u04d9\u04d8\u049b\u04db\u04d7\u04d2\u04db\u04e6\u04d5\u04a2\u04d5\u04e3\u04ea\u04e0\u04da\u04e8\u04ee\u04aa\u0842\u083c\u0843\u0840\u0847\u0841\u0848\u083e\u0824\u04bf", (byte)60, 68) + methodName + DescriptorDecoder.decode("\u0532", (byte)60, 69) + type.toString(), exception);
        }
    }

    PlayerMessenger2(AntiBotLoader core, Player player, Server server) {
        super(core, player, server);
        this.playerSender = new BukkitTaskExecutor(core.core(), player);
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T)throwable;
    }

    private static String callSite0(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(0, CallSiteLinker.site(PlayerMessenger2.bootstrapHandle(), MethodHandles.lookup(), "\u3e80", PlayerMessenger2.decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(0, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteLinker linked = CallSiteLinker.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(PlayerMessenger2.class, "c", PlayerMessenger2.bootstrapType()), null);
            } catch (ReflectiveOperationException ex) {
                linked = CallSiteLinker.keep(1, null, CallSiteLinker.failure(ex));
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(1, null, error);
            }
        }
        return (MethodHandle)linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decryptType() {
        Class<?>[] parameters = new Class<?>[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, parameters);
    }

    private static String callSite1(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(2, CallSiteLinker.site(PlayerMessenger2.bootstrapHandle(), MethodHandles.lookup(), "\u3e83", PlayerMessenger2.decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(2, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    @Override
    @Generated
    public BukkitTaskExecutor getHandler() {
        return this.playerSender;
    }

    @Override
    public void sendPacket(Object object) {
        if (object instanceof String) {
            this.player.sendMessage(ChatColorUtil.parseLegacyWithLinks((String)object, translateFlag != 0));
        } else if (object instanceof Component) {
            this.player.sendMessage((Component)object);
        } else if (object instanceof BaseComponent) {
            this.player.spigot().sendMessage((BaseComponent)object);
        } else {
            throw new IllegalArgumentException(PlayerMessenger2.callSite0(keySeedInt0, keySeedLong0 ^ keySeedLong1) + object + PlayerMessenger2.callSite1(keySeedInt1, keySeedLong2 ^ keySeedLong3) + object.getClass().getCanonicalName());
        }
    }

    // Lazily links call sites and method handles once and caches the result or the linkage error.
    private static final class CallSiteLinker {
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinker keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteLinker(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle bootstrap, Object ... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                MethodType targetType = ((CallSite)made).getTarget().type();
                Object expectedType = arguments[2];
                if (!targetType.equals(expectedType)) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle bootstrap, Object ... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Class<?> cls = (Class<?>)arguments[2];
                return MethodHandles.identity(cls).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                return (LinkageError)reflectiveOperationException.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
            if (reflectiveOperationException instanceof IllegalAccessException) {
                error = new IllegalAccessError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(reflectiveOperationException.getMessage());
            }
            error.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T)throwable;
        }
    }
}
