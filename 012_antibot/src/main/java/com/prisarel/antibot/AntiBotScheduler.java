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

public class AntiBotScheduler {

    private static final int CONSTANT_VALUE;
    private static int indexMask;
    private static long errorKey;
    private static int timerNameIndex;
    private static long timerNameKey;
    private static long period;
    private static int errorIndex = 0 >>> 154 | 0 << -154;
    private static String[] decrypted;
    private static String[] encrypted;
    static int step;
    private static int rawConstant;
    int counter;
    private Timer timer;
    private static int sourceCount;
    private static int cacheSize;
    private static long keySeed;

    static {
        indexMask = (-1 >>> 124 | -1 << -124) & ~0;
        errorKey = Long.reverse(-2138771903182638387L);
        timerNameIndex = 4096 >>> 236 | 4096 << -236;
        timerNameKey = Long.reverse(-2138771903182638387L);
        period = Long.reverse(5476377146882523136L);
        step = Integer.reverse(Integer.MIN_VALUE);
        cacheSize = (134217728 >>> 122 | 134217728 << ~122 + 1) & ~0;
        sourceCount = (1 >>> 159 | 1 << ~159 + 1) & ~0;
        rawConstant = Integer.reverse(159383552);
        decrypted = new String[cacheSize];
        encrypted = new String[sourceCount];
        loadStrings();
        CONSTANT_VALUE = rawConstant;
    }

    // Decrypts and caches the string at the given index; looked up by name from the bootstrap method
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long derivedKey = key ^ 0x66L ^ 0x66235343379538a8L;
        if (decrypted[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{(byte) (26 + 42), (byte) (49 + 20),
                        (byte) (60 + 23), (byte) (15 + 32), 67, (byte) (63 + 3), (byte) (54 + 13), (byte) (6 + 41), 80,
                        (byte) (49 + 26), (byte) (43 + 24), (byte) (82 + 1), (byte) (20 + 33), (byte) (22 + 58),
                        (byte) (11 + 86), (byte) (76 + 24), (byte) (29 + 71), (byte) (35 + 70), (byte) (68 + 42),
                        (byte) (93 + 10)}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (60 + 8), 69, (byte) (32 + 51)},
                        StandardCharsets.UTF_8));
            } catch (Exception ex) {
                throw new RuntimeException(TextDecoder.decode("\u0126\u0133\u0132\u00f5\u0135\u0131\u012c\u0135\u0140\u012f\u00fc\u012f\u013d\u0144\u013a\u0134\u0142\u0148\u0104\u048c\u048f\u049f\u048f\u0497\u046e\u0492\u049f\u0492\u0495\u0498\u0492\u048b",
                        (byte) 34, 66));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (derivedKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (derivedKey << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decrypted[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encrypted[index])), StandardCharsets.UTF_8);
        }
        return decrypted[index];
    }

    private void notifyAttack(AntiBotCore core, AttackInfo info) {
        Notifier notifier = core.getIntegrations()
                .getNotifier();
        if (notifier != null) {
            notifier.getChannel()
                    .send(new AttackReport(info.getType()
                    .name(), info.getTotal(),
                    info.getBlocked(),
                    TimeFormat.format(info.getStartTime(),
                    info.getEndTime())));
        }
    }

    private void notifyState(AntiBotCore core, ProtectionState state) {
        Notifier notifier = core.getIntegrations()
                .getNotifier();
        if (notifier != null) {
            notifier.getChannel()
                    .send(new StateReport(state.name()));
        }
    }

    static void dispatchAttack(AntiBotScheduler scheduler, AntiBotCore core, AttackInfo info) {
        scheduler.notifyAttack(core, info);
    }

    static void dispatchState(AntiBotScheduler scheduler, AntiBotCore core, ProtectionState state) {
        scheduler.notifyState(core, state);
    }

    @Generated
    public int getCounter() {
        return counter;
    }

    private static void loadStrings() {
        try {
            keySeed = -5526359963771762143L;
            long key = keySeed ^ 0x66235343379538a8L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (12 + 56), (byte) (28 + 41),
                    (byte) (26 + 57), (byte) (19 + 28), (byte) (25 + 42), 66, (byte) (28 + 39), (byte) (7 + 40),
                    (byte) (54 + 26), (byte) (47 + 28), (byte) (36 + 31), (byte) (70 + 13), (byte) (38 + 15),
                    (byte) (52 + 28), (byte) (75 + 22), (byte) (85 + 15), 100, (byte) (11 + 94), (byte) (99 + 11),
                    (byte) (29 + 74)}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (12 + 56),
                    (byte) (57 + 12), 83}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int count = 1;
            for (int round = 0; round < count; round++) {
                switch (round) {
                    case 0:
                        encrypted[0] = StringDecoder.decode("\u03ec\u0422\u0400\u040c\u041a\u0424\u03f1\u0434\u03f6\u0426\u0422\u0437\u03f1\u040c\u03f9\u0439\u0430\u0434\u040b\u043e\u043b\u042b\u0431\u042f\u03fc\u03ff\u0443\u0443\u0402\u044b\u0445\u040b",
                                (byte) 0, 67);
                        encrypted[1] = CharDecoder.decode("\u052d\u0522\u050e\u0504\u0501\u0533\u0519\u052c\u0517\u051c\u0519\u051d\u053f\u0532\u0522\u0510\u0545\u0535\u0539\u0513\u051b\u0527\u0514\u053e\u0504\u0523\u053d\u0510\u050e\u0549\u0554\u050b",
                                (byte) 0, 69);
                        break;
                    case 1:
                        encrypted[0] = TextUnmasker.decode("\u00b6\u00ec\u00ca\u00d6\u00e4\u00ee\u00bb\u00fe\u00c0\u00f0\u00ec\u0101\u00bb\u00d6\u00c3\u0103\u00fa\u00fe\u00d5\u0108\u0105\u00ed\u00da\u00e7\u0110\u00d1\u0104\u00ca\u0104\u0100\u00d1\u00df\u00d2\u0102\u00f6\u00ef\u00d6\u00d9\u011b\u00e7\u00eb\u00dc\u0120\u00e7",
                                (byte) 0, 65);
                        encrypted[1] = StringUnmasker.decode("\u0426\u041b\u0407\u03fd\u03fa\u042c\u0412\u0425\u0410\u0415\u0412\u0416\u0438\u042b\u041b\u0409\u043e\u042e\u0432\u040c\u0414\u0420\u0416\u0417\u043e\u0428\u0404\u0419\u03fc\u0424\u0447\u043c",
                                (byte) 0, 67);
                        break;
                    case 2:
                        encrypted[0] = CharShifter.decode("\u0531\u0502\u0504\u0506\u0538\u04f8\u050d\u051c\u052a\u0535\u053a\u0541\u0515\u0537\u0541\u050d\u0532\u053c\u051b\u0546\u051a\u0538\u050f\u0510",
                                (byte) 0, 69);
                        break;
                    case 4:
                        encrypted[0] = TextShifter.decode("\u00f0\u00e4\u00b1\u00e8\u00ea\u00cd\u00c9\u00fd\u00ee\u00cf\u00e2\u00f3\u0101\u00d1\u00e1\u00f9\u00e1\u00fa\u00db\u0103\u00e4\u010b\u00d2\u00d3",
                                (byte) 0, 65);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Bootstrap method for the dynamic string call sites; looked up by name
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(AntiBotScheduler.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(LiteralDecoder.decode("\u0446\u0468\u046a\u044a\u046e\u048d\u0485\u049b\u0487\u0456\u0494\u048a\u0498\u0492\u045b\u0480\u04a2\u04a1\u0499\u049f\u0499\u046e",
                    (byte) 35, 68), AntiBotScheduler.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            throw new RuntimeException(LiteralUnmasker.decode("\u0128\u0135\u0134\u00f7\u0137\u0133\u012e\u0137\u0142\u0131\u00fe\u0131\u013f\u0146\u013c\u0136\u0144\u014a\u0106\u048e\u0491\u04a1\u0491\u0499\u0470\u0494\u04a1\u0494\u0497\u049a\u0494\u048d\u011f",
                    (byte) 35, 65) + name + LiteralShifter.decode("\u00ff", (byte) 35, 66) + type.toString(),
                    e);
        }
    }

    // Returns the current counter value and advances it by one step
    static int incrementCounter(AntiBotScheduler scheduler) {
        int current = scheduler.counter;
        scheduler.counter = current + step;
        return current;
    }

    public void start(AntiBotCore core) {
        if (timer != null) {
            throw new IllegalStateException(errorMessage(errorIndex & indexMask, errorKey));
        }
        timer = new Timer(timerName(timerNameIndex, timerNameKey));
        timer.scheduleAtFixedRate(new SchedulerTask(this,
                core), 0L, period);
    }

    public void stop() {
        if (timer != null) {
            timer.cancel();
        }
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String errorMessage(int index, long key) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup()
                        .findStatic(AntiBotScheduler.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType siteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String timerName(int index, long key) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Lazily linked call sites and handles, each kept once per cell
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(3);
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
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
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
}
