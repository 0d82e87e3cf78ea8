package com.prisarel.antibot;

import com.prisarel.antibot.loader.platform.VelocityLoader;
import com.velocitypowered.api.scheduler.ScheduledTask;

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
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Consumer;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Generated;

public class DelayedVelocityTask implements ClientSession {

    private static int callerFrameDepth = Integer.reverse(1073741824);
    private static int callerFrameIndex;
    private static int immediateMessageIndex;
    private static long immediateMessageKey;
    private static int delayedMessageIndex;
    private static long delayedMessageKey;
    private static long delayedMessageKeyMask;
    private static int repeatingMessageIndex;
    private static int repeatingIndexMask;
    private static long repeatingMessageKey;
    private static int cancelFlag;
    private static int cacheSize;
    private static int encryptedCount;
    private static long cipherSeed;
    private static String[] decryptedCache;
    private static String[] encryptedStrings;

    private final Runnable action;
    private final String origin;
    private ScheduledTask scheduledTask;
    private boolean cancelled;

    @Generated
    DelayedVelocityTask(Runnable action, String origin) {
        this.action = action;
        this.origin = origin;
    }

    DelayedVelocityTask(ListenerRegistry registry, Consumer<ClientSession> clientSessionConsumer) {
        this.origin = new Exception().getStackTrace()[callerFrameIndex].toString();
        this.action = () -> {
            try {
                registry.onTaskStart(this);
                clientSessionConsumer.accept(this);
            } finally {
                registry.onTaskFinish(this);
            }
        };
    }

    DelayedVelocityTask(ListenerRegistry registry, Runnable action) {
        this.origin = new Exception().getStackTrace()[callerFrameDepth].toString();
        this.action = () -> {
            try {
                registry.onTaskStart(this);
                action.run();
            } finally {
                registry.onTaskFinish(this);
            }
        };
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getTask() {
        return (T) this.scheduledTask;
    }

    @Override
    public String getOrigin() {
        return this.origin;
    }

    @Override
    public boolean isOnline() {
        return this.cancelled;
    }

    @Override
    public void disconnect() {
        if (this.scheduledTask != null) {
            this.scheduledTask.cancel();
        }
        this.cancelled = cancelFlag != 0;
    }

    public DelayedVelocityTask scheduleAfter(VelocityLoader v, long delay, TimeUnit tu) {
        if (this.scheduledTask != null) {
            throw new IllegalStateException(decodeSite0(delayedMessageIndex, delayedMessageKey ^ delayedMessageKeyMask));
        }
        this.scheduledTask = v.getServer().getScheduler().buildTask(v, action).delay(delay, tu).schedule();
        return this;
    }

    public DelayedVelocityTask scheduleRepeating(VelocityLoader v, long delay, long period, TimeUnit tu) {
        if (this.scheduledTask != null) {
            throw new IllegalStateException(decodeSite2(repeatingMessageIndex & repeatingIndexMask, repeatingMessageKey));
        }
        this.scheduledTask = v.getServer().getScheduler().buildTask(v, action).delay(delay, tu).repeat(period, tu).schedule();
        return this;
    }

    public DelayedVelocityTask schedule(VelocityLoader v){
        if (this.scheduledTask != null) {
            throw new IllegalStateException(decodeSite1(immediateMessageIndex, immediateMessageKey));
        }
        this.scheduledTask = v.getServer().getScheduler().buildTask(v, action).schedule();
        return this;
    }

    static {
        callerFrameIndex = Integer.reverse(1073741824);
        immediateMessageIndex = Integer.reverse(0);
        immediateMessageKey = Long.reverse(-9093711271251861264L);
        delayedMessageIndex = (8 >>> 3 | 8 << -3) & ~0;
        delayedMessageKey = Long.reverse(-2608527807838347024L);
        delayedMessageKeyMask = Long.reverse(6485183463413514240L);
        repeatingMessageIndex = (1 >>> 31 | 1 << -31) & ~0;
        repeatingIndexMask = Integer.reverse(-1);
        repeatingMessageKey = Long.reverse(-9093711271251861264L);
        cancelFlag = 268435456 >>> 124 | 268435456 << -124;
        cacheSize = (12288 >>> 172 | 12288 << ~172 + 1) & ~0;
        encryptedCount = Integer.reverse(-1073741824);
        decryptedCache = new String[cacheSize];
        encryptedStrings = new String[encryptedCount];
        initStrings();
    }

    private static void initStrings() {
        try {
            cipherSeed = 1082140176805082075L;
            final long decrypted = cipherSeed ^ 0xB28A78A85AE47EC9L;
            final Cipher cipher = Cipher.getInstance(new String(new byte[] { (byte) (3 + 65), (byte) (45 + 24),
                    (byte) (53 + 30), (byte) (27 + 20), (byte) (44 + 23), (byte) (43 + 23), (byte) (7 + 60),
                    (byte) (42 + 5), (byte) (36 + 44), (byte) (25 + 50), (byte) (46 + 21), (byte) (50 + 33),
                    (byte) (25 + 28), (byte) (32 + 48), (byte) (42 + 55), (byte) (92 + 8), (byte) (27 + 73),
                    (byte) (93 + 12), 110, 103 }, StandardCharsets.UTF_8));
            final SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[] { (byte) (26 + 42), 69,
                    (byte) (2 + 81) }, StandardCharsets.UTF_8));
            final byte[] keyBytes = new byte[8];
            for (int i = 0; i < keyBytes.length; i++) {
                keyBytes[i] = (byte)(decrypted << i * 8 >>> 56);
            }
            cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            for (int round = 0; round < 1; round++) {
                switch (round) {
                    case 0: {
                        DelayedVelocityTask.encryptedStrings[0] = EncodedStringsD.decode("\u00f7\u00e6\u00fe\u011d\u011e\u010a\u012a\u012d\u011a\u0108\u0135\u0108\u0124\u012c\u0137\u0118\u012d\u010c\u00f5\u012e\u00f6\u013a\u0135\u0114\u011d\u0132\u0114\u0146\u011e\u013f\u0147\u0145", (byte) 25, 66);
                        DelayedVelocityTask.encryptedStrings[1] = ChannelIdentifierFactory.decode("\u0446\u0435\u044d\u046c\u046d\u0459\u0479\u047c\u0469\u0457\u0484\u0457\u0473\u047b\u0486\u0467\u047c\u045b\u0444\u047d\u0445\u0489\u0484\u0463\u046c\u0481\u0463\u0495\u046d\u048e\u0496\u0494", (byte) 25, 68);
                        DelayedVelocityTask.encryptedStrings[2] = CredentialTexts.decode("\u051b\u050a\u0522\u0541\u0542\u052e\u054e\u0551\u053e\u052c\u0559\u052c\u0548\u0550\u055b\u053c\u0551\u0530\u0519\u0552\u051a\u055e\u0559\u0538\u0541\u0556\u0538\u056a\u0542\u0563\u056b\u0569", (byte) 25, 69);
                        continue;
                    }
                    case 1: {
                        DelayedVelocityTask.encryptedStrings[0] = CredentialTexts.decodeAlternate("\u0446\u0435\u044d\u046c\u046d\u0459\u0479\u047c\u0469\u0457\u0484\u0457\u0473\u047b\u0486\u0467\u047c\u045b\u0444\u047d\u0445\u0489\u0447\u046a\u0450\u045b\u045d\u047f\u0484\u044f\u0494\u046d\u046a\u046e\u0456\u0474\u0499\u049d\u045f\u048a\u0473\u048e\u0477\u0468", (byte) 25, 68);
                        DelayedVelocityTask.encryptedStrings[1] = EncodedStringsE.decode("\u051b\u050a\u0522\u0541\u0542\u052e\u054e\u0551\u053e\u052c\u0559\u052c\u0548\u0550\u055b\u053c\u0551\u0530\u0519\u0552\u051a\u055e\u0516\u054d\u0560\u0556\u0520\u0562\u0524\u054c\u055a\u0568\u0525\u053f\u053c\u056f\u053e\u055b\u054b\u0549\u054e\u0570\u0533\u053d", (byte) 25, 70);
                        DelayedVelocityTask.encryptedStrings[2] = EncodedStringTable11.decode("\u0446\u0435\u044d\u046c\u046d\u0459\u0479\u047c\u0469\u0457\u0484\u0457\u0473\u047b\u0486\u0467\u047c\u045b\u0444\u047d\u0445\u0486\u0445\u044e\u045d\u0470\u0465\u0488\u047e\u044e\u046d\u0487\u046a\u046d\u048f\u048e\u0495\u0493\u049f\u045a\u0499\u0475\u049d\u0468", (byte) 25, 67);
                        continue;
                    }
                    case 4: {
                        DelayedVelocityTask.encryptedStrings[0] = EncodedStringsL.decode("\u0115\u0125\u0103\u012c\u00ea\u0117\u0119\u010e\u011f\u012b\u00ec\u00f0\u0103\u0109\u0104\u0131\u0129\u00f7\u0106\u0132\u0115\u012d\u0104\u0105", (byte) 25, 65);
                        continue;
                    }
                    case 2: {
                        DelayedVelocityTask.encryptedStrings[0] = CipherErrors.decode("\u0523\u050d\u050f\u0510\u052e\u0509\u0527\u0551\u054e\u0551\u0544\u0521\u0515\u0557\u0530\u055b\u055d\u0538\u053c\u054b\u054b\u053f\u055c\u0534\u0534\u0533\u0560\u0521\u0553\u0557\u0566\u055b", (byte) 25, 69);
                        continue;
                    }
                }
            }
        }
        catch (Throwable t) {
            throw rethrow(t);
        }
    }

    // Looked up by name from the bootstrap method; decrypts and caches one string.
    private static String a(final int idx, final long keyHint) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        final long decrypted = keyHint ^ 0x5AL ^ 0xB28A78A85AE47EC9L;
        if (DelayedVelocityTask.decryptedCache[idx] == null) {
            final Cipher cipher;
            final SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[] { (byte) (32 + 36), 69, (byte) (57 + 26),
                        (byte) (25 + 22), (byte) (17 + 50), (byte) (52 + 14), (byte) (35 + 32), (byte) (23 + 24),
                        (byte) (68 + 12), (byte) (45 + 30), (byte) (15 + 52), (byte) (56 + 27), (byte) (15 + 38),
                        (byte) (74 + 6), (byte) (79 + 18), (byte) (36 + 64), 100, (byte) (9 + 96), (byte) (28 + 82),
                        (byte) (93 + 10) }, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[] { 68, (byte) (50 + 19), 83 },
                        StandardCharsets.UTF_8));
            } catch (Exception x) {
                throw new RuntimeException(DescriptorDecoder3.decode("\u01a6\u01b3\u01b2\u0175\u01b5\u01b1\u01ac\u01b5\u01c0\u01af\u017c\u01af\u01bd\u01c4\u01ba\u01b4\u01c2\u01c8\u0184\u050f\u051e\u0521\u051e\u0510\u051b\u0524\u0514\u051a\u0528\u04f4\u0525\u0508\u051b", (byte) 98, 65));
            }
            final byte[] keyBytes = new byte[8];
            for (int i = 0; i < keyBytes.length; i++) {
                keyBytes[i] = (byte)(decrypted << i * 8 >>> 56);
            }
            cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            DelayedVelocityTask.decryptedCache[idx] = new String(cipher.doFinal(Base64.getDecoder().decode(DelayedVelocityTask.encryptedStrings[idx])), StandardCharsets.UTF_8);
        }
        return DelayedVelocityTask.decryptedCache[idx];
    }

    // Bootstrap method, looked up by name; binds call sites to the decrypting method.
    private static Object c(final MethodHandles.Lookup lookup, final String name, final MethodType type) {
        try {
            final MethodType decryptType = MethodType.fromMethodDescriptorString(EncodedStringsA.decode("\u00e9\u010b\u010d\u00ed\u0111\u0130\u0128\u013e\u012a\u00f9\u0137\u012d\u013b\u0135\u00fe\u0123\u0145\u0144\u013c\u0142\u013c\u0111", (byte) 33, 65), DelayedVelocityTask.class.getClassLoader());
            return new MutableCallSite(lookup.findStatic(DelayedVelocityTask.class, new String(new byte[]{97}, StandardCharsets.UTF_8), decryptType).asType(type));
        } catch (Exception x) {
            throw new RuntimeException(EncodedStringTable3.decode("\u047b\u0488\u0487\u044a\u048a\u0486\u0481\u048a\u0495\u0484\u0451\u0484\u0492\u0499\u048f\u0489\u0497\u049d\u0459\u07e4\u07f3\u07f6\u07f3\u07e5\u07f0\u07f9\u07e9\u07ef\u07fd\u07c9\u07fa\u07dd\u07f0\u0473", (byte) 33, 68) + name + EncodedStringTable13.decode("\u00fb", (byte) 33, 66) + type.toString(), x);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(final Throwable x) throws T {
        throw (T)x;
    }

    // Links call site 0 once, then decrypts the requested string through it.
    private static String decodeSite0(int index, long key) {
        Resolver linked = Resolver.cells.get(0);
        if (linked == null) {
            try {
                linked = Resolver.keep(0, Resolver.site(resolveBootstrap(), MethodHandles.lookup(), "\u3e80", decryptType()), null);
            } catch (LinkageError e) {
                linked = Resolver.keep(0, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable e) {
            throw Resolver.raiseException(e);
        }
    }

    private static MethodHandle resolveBootstrap() {
        Resolver linked = Resolver.cells.get(1);
        if (linked == null) {
            try {
                linked = Resolver.keep(1, MethodHandles.lookup().findStatic(DelayedVelocityTask.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linked = Resolver.keep(1, null, Resolver.toLinkageError(e));
            } catch (LinkageError e) {
                linked = Resolver.keep(1, null, e);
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

    private static String decodeSite1(int index, long key) {
        Resolver linked = Resolver.cells.get(2);
        if (linked == null) {
            try {
                linked = Resolver.keep(2, Resolver.site(resolveBootstrap(), MethodHandles.lookup(), "\u3e80", decryptType()), null);
            } catch (LinkageError e) {
                linked = Resolver.keep(2, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable e) {
            throw Resolver.raiseException(e);
        }
    }

    private static String decodeSite2(int index, long key) {
        Resolver linked = Resolver.cells.get(3);
        if (linked == null) {
            try {
                linked = Resolver.keep(3, Resolver.site(resolveBootstrap(), MethodHandles.lookup(), "\u3e80", decryptType()), null);
            } catch (LinkageError e) {
                linked = Resolver.keep(3, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable e) {
            throw Resolver.raiseException(e);
        }
    }

    // Holds either a linked value or the linkage error for one cell.
    private static final class Resolver {
        static final AtomicReferenceArray<Resolver> cells = new AtomicReferenceArray<>(4);
        final Object value;
        final LinkageError error;

        Resolver(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Resolver keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Resolver(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        public static Object site(final MethodHandle bsm, final Object... args) {
            try {
                Object site = bsm.invokeWithArguments(args);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)site).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }
        public static Object constant(final MethodHandle bsm, final Object... args) {
            try {
                if (bsm.type().parameterCount() < 2 || bsm.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)args[2]).invoke(bsm.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }
        public static LinkageError toLinkageError(final ReflectiveOperationException d) {
            if (d.getCause() instanceof LinkageError) {
                return (LinkageError)d.getCause();
            }
            LinkageError e = new IncompatibleClassChangeError(d.getMessage());
            if (d instanceof IllegalAccessException) {
                e = new IllegalAccessError(d.getMessage());
            }
            if (d instanceof NoSuchMethodException) {
                e = new NoSuchMethodError(d.getMessage());
            }
            if (d instanceof NoSuchFieldException) {
                e = new NoSuchFieldError(d.getMessage());
            }
            e.initCause(d.getCause() == null? d: d.getCause());
            return e;
        }
        @SuppressWarnings("unchecked")
        public static <T extends Throwable> RuntimeException raiseException(final Throwable e) throws T {
            throw (T)e;
        }
    }
}
