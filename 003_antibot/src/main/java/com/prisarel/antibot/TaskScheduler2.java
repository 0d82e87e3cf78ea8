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
import java.util.Timer;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Generated;

public class TaskScheduler2 {

    int count;

    @Generated
    public int getCount() {
        return count;
    }

    private Timer timer;

    public void start(AntiBotPlugin plugin) {
        if (timer != null) throw new IllegalStateException(TaskScheduler2.decryptSite(msgIndex, msgSeed ^ msgKey));
        timer = new Timer(TaskScheduler2.timerNameSite(timerNameIndex, timerNameKey));
        timer.scheduleAtFixedRate(new VerificationTask(this, plugin), 0, period);
    }

    static int step = Integer.reverse(-2147483648);

    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(TaskScheduler2.class, new String(new byte[] {97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(MethodTypeDecoder.decryptString("\u043a\u045c\u045e\u043e\u0462\u0481\u0479\u048f\u047b\u044a\u0488\u047e\u048c\u0486\u044f\u0474\u0496\u0495\u048d\u0493\u048d\u0462",(byte) 31, 68), TaskScheduler2.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(CipherUtil.decryptString("\u0120\u012d\u012c\u00ef\u012f\u012b\u0126\u012f\u013a\u0129\u00f6\u0129\u0137\u013e\u0134\u012e\u013c\u0142\u00fe\u0499\u047a\u047b\u0484\u0493\u0491\u0495\u047a\u04a0\u0482\u0114",(byte) 31, 66) + name + ChannelStringsH.decryptString("\u00f7",(byte) 31, 66) + type.toString(), e);
        }
    }

    static int getCountStep(TaskScheduler2 taskScheduler) {
        int $count = taskScheduler.count;
        taskScheduler.count += step;
        return $count;
    }

    private static int msgIndex = Integer.reverse(0);
    private static long msgKey = Long.reverse(5188146770730811392L);
    private static long timerNameKey = Long.reverse(4625158673440849474L);
    private static int timerNameIndex = Integer.reverse(-2147483648);

    private static long msgSeed = Long.reverse(589933407316885058L);

    private static long period = Long.reverse(5476377146882523136L);

    private static final int seedB;
    private static int seedA = 3276800 >>> 173 | 3276800 << ~173 + 1;

    static {
        seedB = seedA;
    }

    private static int cacheSize = Integer.reverse(1073741824);
    private static String[] cache = new String[cacheSize];

    private static String[] strings;
    private static int stringCount;

    private static long stringKey;

    // === String Decryption ===
    private static String a(int index, long timeSeed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long key = timeSeed ^ 0x12 ^ 0x7a8bdaaf0c610503L;
        if (cache[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[] {
                        (byte) (10 + 58), (byte) (60 + 9), (byte) (15 + 68),
                        (byte) (22 + 25), (byte) (61 + 6), (byte) (39 + 27),
                        (byte) (10 + 57), (byte) (35 + 12), (byte) 80,
                        (byte) (25 + 50), (byte) (22 + 45), (byte) 83,
                        (byte) (38 + 15), (byte) (28 + 52), (byte) (4 + 93),
                        (byte) (91 + 9), (byte) (24 + 76), (byte) (17 + 88),
                        (byte) (78 + 32), (byte) (45 + 58)
                }, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {
                        (byte) (54 + 14), (byte) 69, (byte) (12 + 71)
                }, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                throw new RuntimeException(StringDecoderC3.decryptString("\u04e7\u04f4\u04f3\u04b6\u04f6\u04f2\u04ed\u04f6\u0501\u04f0\u04bd\u04f0\u04fe\u0505\u04fb\u04f5\u0503\u0509\u04c5\u0860\u0841\u0842\u084b\u085a\u0858\u085c\u0841\u0867\u0849", (byte) 69, 68));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE,
                    keyFactory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8])
            );
            cache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(strings[index])), StandardCharsets.UTF_8);
        }
        return cache[index];
    }

    private static void initStrings() {
        try {
            stringCount = (64 >>> 165 | 64 << ~165 + 1) & ~0;
            stringKey = 4790776737732228112L;
            strings = new String[stringCount];
            long key = stringKey;
            key ^= 0x7a8bdaaf0c610503L;
            Cipher cipher = Cipher.getInstance(new String(
                    new byte[] {(byte) (45 + 23), (byte) (31 + 38), (byte) (27 + 56), (byte) (14 + 33), (byte) 67, (byte) (11 + 55), (byte) (53 + 14), (byte) (4 + 43), (byte) (66 + 14), (byte) (53 + 22), (byte) 67, (byte) (18 + 65), (byte) (24 + 29), (byte) (77 + 3), (byte) (94 + 3), (byte) (85 + 15), (byte) (82 + 18), (byte) (23 + 82), (byte) (23 + 87), (byte) (46 + 57)
                    },
                    StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {
                    (byte) (67 + 1), (byte) 69, (byte) 83
            }, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for(int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE,
                    keyFactory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));
            final int partCount = 1;
            for(int i = 0; i < partCount; i++) {
                switch (i) {
                    case 0:
                        strings[0] = StringDecoder72.decryptString("\u054d\u053b\u0553\u0558\u0539\u0525\u0561\u054a\u0543\u0542\u0563\u0562\u055b\u0530\u0571\u0560\u0575\u052d\u0537\u056c\u0533\u0562\u0557\u0576\u054b\u0574\u0574\u0568\u0538\u053b\u0570\u057f",(byte) 48, 70);
                        strings[1] = ChannelStringsA.decryptString("\u0154\u0143\u0123\u0138\u013d\u013b\u0154\u011e\u015b\u0113\u015f\u015f\u013b\u013d\u0132\u015f\u0153\u015d\u0168\u0124\u0145\u016d\u0158\u015a\u0126\u013a\u0168\u0163\u012b\u016a\u016f\u0150",(byte) 48, 65);
                        break;
                    case 1:
                        strings[0] = ChallengeStore.decryptString("\u054d\u053b\u0553\u0558\u0539\u0525\u0561\u054a\u0543\u0542\u0563\u0562\u055b\u0530\u0571\u0560\u0575\u052d\u0537\u056c\u0533\u0567\u0557\u0559\u054b\u054a\u0553\u0573\u0570\u0558\u0560\u0577",(byte) 48, 69);
                        strings[1] = StringDecoder8.decryptA("\u0154\u0143\u0123\u0138\u013d\u013b\u0154\u011e\u015b\u0113\u015f\u015f\u013b\u013d\u0132\u015f\u0153\u015d\u0168\u0124\u0145\u0123\u012c\u0162\u0158\u013b\u0142\u0141\u0161\u0140\u0171\u0170",(byte) 48, 65);
                        break;
                    case 2:
                        strings[0] = StringDecoder3.decryptString("\u053d\u055a\u053e\u0540\u0559\u0535\u0562\u0561\u0559\u052d\u0537\u0534",(byte) 48, 69);
                        break;
                    case 4:
                        strings[0] = StringDecoderB.decryptString("\u0534\u0542\u0526\u0536\u0522\u0562\u0543\u0524\u052d\u0567\u054f\u0534",(byte) 48, 70);
                        break;
                }
            }
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    static {
        initStrings();
    }

    public void stop() {
        if (timer != null) {
            timer.cancel();
        }
    }

    private void handleEvent(AntiBotPlugin plugin, BotProfile botProfile) {
        AntiBotEventHandler eventHandler = plugin.getConfig2().getEventHandler();
        if (eventHandler != null) {
            eventHandler.getServices().send(new StringPayload(botProfile.name()));
        }
    }

    static void dispatchPacket(TaskScheduler2 taskScheduler, AntiBotPlugin plugin, StringVault2 vault) {
        taskScheduler.handlePacket(plugin, vault);
    }

    private void handlePacket(AntiBotPlugin plugin, StringVault2 vault) {
        AntiBotEventHandler eventHandler = plugin.getConfig2().getEventHandler();
        if (eventHandler != null) {
            eventHandler.getServices().send(new SessionPacket(
                    vault.getOwner().name(),
                    vault.getCreatedAt(),
                    vault.getSlotCount(),
                    DurationFormatter.formatDuration(vault.getStartTime(),
                            vault.getEndTime())));
        }
    }

    static void dispatchEvent(TaskScheduler2 taskScheduler, AntiBotPlugin plugin, BotProfile botProfile) {
        taskScheduler.handleEvent(plugin, botProfile);
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    private static final class CallSiteLinkage {
        private static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(3);
        private final Object value;
        private final LinkageError error;

        private CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        } 

        private static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        } 

        private Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        private static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) site).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return site;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        private static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        private static LinkageError failure(ReflectiveOperationException exception) {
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

        private static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

    private static String decryptSite(int index, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(TaskScheduler2.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException exception) {
                linkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(exception));
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class});
    }
    private static MethodType decryptType() {
        return MethodType.methodType(String.class, new Class<?>[] {int.class, long.class});
    }

    private static String timerNameSite(int index, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", decryptType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }
}
