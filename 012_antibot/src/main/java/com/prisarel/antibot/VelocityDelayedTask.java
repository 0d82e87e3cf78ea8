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

public class VelocityDelayedTask implements ManagedTask {
    private static int stackFrameIndex = 2048 >>> 202 | 2048 << ~202 + 1;
    private static long desKey;
    private static int siteMask;
    private static int siteOffset;
    private static String[] encryptedStrings;
    private static long siteSeed;
    private static long siteKey;
    private static int siteBaseA;
    private static int siteBaseB;
    private static int siteMaskA;
    private static int stringCount;
    private ScheduledTask task;
    private boolean cancelled;
    private final String origin;
    private static int encryptedCount;
    private static long siteKeyB;
    private static String[] decryptedStrings;
    private final Runnable action;
    private static int cancelFlag;
    private static int consumerStackIndex = 1073741824 >>> 93 | 1073741824 << -93;
    private static long siteKeyC;

    static {
        siteBaseA = Integer.reverse(0);
        siteMaskA = Integer.reverse(-1);
        siteSeed = Long.reverse(6164621343021679714L);
        siteOffset = Integer.reverse(Integer.MIN_VALUE);
        siteKey = Long.reverse(1552935324594291810L);
        siteKeyB = Long.reverse(4611686018427387904L);
        siteBaseB = (131072 >>> 80 | 131072 << ~80 + 1) & ~0;
        siteMask = -1 >>> 138 | -1 << -138;
        siteKeyC = Long.reverse(6164621343021679714L);
        cancelFlag = Integer.reverse(Integer.MIN_VALUE);
        stringCount = (25165824 >>> 23 | 25165824 << -23) & ~0;
        encryptedCount = Integer.reverse(-1073741824);
        decryptedStrings = new String[stringCount];
        encryptedStrings = new String[encryptedCount];
        initStrings();
    }

    VelocityDelayedTask(TaskTracker tracker, Runnable job) {
        // Remember where the task was created
        this.origin = new Exception().getStackTrace()[stackFrameIndex].toString();
        action = () -> {
            try {
                tracker.track(this);
                job.run();
            } finally {
                tracker.untrack(this);
            }
        };
    }

    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(VelocityDelayedTask.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorDecoder.decode("", (byte) 12, 70),
                            VelocityDelayedTask.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            throw new RuntimeException(MessageCipher.decode("", (byte) 12, 69) + name
                    + DecryptErrorHelper.decode("", (byte) 12, 67)
                    + type.toString(), e);
        }
    }

    public VelocityDelayedTask scheduleDelayed(VelocityLoader loader, long time, TimeUnit unit) {
        if (task != null) {
            throw new IllegalStateException(stringSite0(siteOffset, siteKey ^ siteKeyB));
        }
        task =
                loader.getServer().getScheduler().buildTask(loader, action).delay(time, unit).schedule();
        return this;
    }

    @Generated
    VelocityDelayedTask(Runnable action, String origin) {
        this.action = action;
        this.origin = origin;
    }

    // Resolved by name from the call-site bootstrap
    private static String a(int i, long k) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        k = k ^ 2L ^ 0x79F777FA7EB69683L;
        if (decryptedStrings[i] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringCipher.decode("", (byte) 35, 66));
            }
            byte[] rawKey = new byte[8];
            rawKey[0] = (byte) (k >>> 56);
            for (int index = 1; index < rawKey.length; ++index) {
                rawKey[index] = (byte) (k << index * 8 >>> 56);
            }
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(rawKey)), new IvParameterSpec(new byte[8]));
            decryptedStrings[i] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[i])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[i];
    }

    @Override
    public <T> T provide() {
        return (T) task;
    }

    @Override
    public String getOrigin() {
        return origin;
    }

    private static void initStrings() {
        try {
            desKey = 5053770733696889256L;
            long key = desKey ^ 0x79F777FA7EB69683L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int index = 1; index < keyBytes.length; ++index) {
                keyBytes[index] = (byte) (key << index * 8 >>> 56);
            }
            cipher.init(2, skf.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            final int size = 1;
            for (int step = 0; step < size; step++) {
                switch (step) {
                    case 0: {
                        encryptedStrings[0] = ConstantDecoder.decode("", (byte) 115, 67);
                        encryptedStrings[1] = StringTable.decode("", (byte) 115, 66);
                        encryptedStrings[2] = TextCipher.decode("", (byte) 115, 66);
                        break;
                    }
                    case 1: {
                        encryptedStrings[0] = MessageCipher.decode("", (byte) 115, 69);
                        encryptedStrings[1] = StringCipher.decrypt("", (byte) 115, 68);
                        encryptedStrings[2] = StringDecryptor.decode("", (byte) 115, 65);
                        break;
                    }
                    case 2: {
                        encryptedStrings[0] = TextCipher.decrypt("", (byte) 115, 70);
                        break;
                    }
                    case 4: {
                        encryptedStrings[0] = StringDecoder.decode("", (byte) 115, 69);
                        break;
                    }
                    default:
                        break;
                }
            }
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    public VelocityDelayedTask schedule(VelocityLoader loader) {
        if (task != null) {
            throw new IllegalStateException(stringSite1(siteBaseA & siteMaskA, siteSeed));
        }
        task = loader.getServer().getScheduler().buildTask(loader, action).schedule();
        return this;
    }

    VelocityDelayedTask(TaskTracker tracker, Consumer<ManagedTask> job) {
        this.origin = new Exception().getStackTrace()[consumerStackIndex].toString();
        action = () -> {
            try {
                tracker.track(this);
                job.accept(this);
            } finally {
                tracker.untrack(this);
            }
        };
    }

    @Override
    public void reset() {
        if (task != null) {
            task.cancel();
        }
        cancelled = cancelFlag != 0;
    }

    public VelocityDelayedTask scheduleRepeating(VelocityLoader loader, long time, long interval, TimeUnit unit) {
        if (task != null) {
            throw new IllegalStateException(stringSite2(siteBaseB & siteMask, siteKeyC));
        }
        task =
                loader.getServer()
                        .getScheduler()
                        .buildTask(loader, action)
                        .delay(time, unit)
                        .repeat(interval, unit)
                        .schedule();
        return this;
    }

    @Override
    public boolean isBlocked() {
        return cancelled;
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    private static String stringSite0(int arg1, long arg2) {
        CallSiteLinker l0 = CallSiteLinker.cells.get(0);
        if (l0 == null) {
            try {
                l0 = CallSiteLinker.keep(0, CallSiteLinker.site(
                        bootstrapHandle(),
                        MethodHandles.lookup(),
                        "",
                        VelocityDelayedTask.stringSiteType()), null);
            } catch (LinkageError error) {
                l0 = CallSiteLinker.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) l0.get()).getTarget().invokeExact(arg1, arg2);
        } catch (Throwable l1) {
            throw CallSiteLinker.pass(l1);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteLinker l0 = CallSiteLinker.cells.get(1);
        if (l0 == null) {
            try {
                l0 = CallSiteLinker.keep(1,
                        MethodHandles.lookup()
                                .findStatic(VelocityDelayedTask.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                l0 = CallSiteLinker.keep(1, null, CallSiteLinker.failure(error));
            } catch (LinkageError error) {
                l0 = CallSiteLinker.keep(1, null, error);
            }
        }
        return (MethodHandle) l0.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType stringSiteType() {
        return MethodType.methodType(String.class, new Class<?>[]{int.class, long.class});
    }

    private static String stringSite1(int arg1, long arg2) {
        CallSiteLinker l0 = CallSiteLinker.cells.get(2);
        if (l0 == null) {
            try {
                l0 = CallSiteLinker.keep(2, CallSiteLinker.site(
                        bootstrapHandle(),
                        MethodHandles.lookup(),
                        "",
                        VelocityDelayedTask.stringSiteType()), null);
            } catch (LinkageError error) {
                l0 = CallSiteLinker.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) l0.get()).getTarget().invokeExact(arg1, arg2);
        } catch (Throwable l1) {
            throw CallSiteLinker.pass(l1);
        }
    }

    private static String stringSite2(int arg1, long arg2) {
        CallSiteLinker l0 = CallSiteLinker.cells.get(3);
        if (l0 == null) {
            try {
                l0 = CallSiteLinker.keep(3, CallSiteLinker.site(
                        bootstrapHandle(),
                        MethodHandles.lookup(),
                        "",
                        VelocityDelayedTask.stringSiteType()), null);
            } catch (LinkageError error) {
                l0 = CallSiteLinker.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) l0.get()).getTarget().invokeExact(arg1, arg2);
        } catch (Throwable l1) {
            throw CallSiteLinker.pass(l1);
        }
    }

    private static final class CallSiteLinker {

        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(4);
        final Object value;
        final LinkageError error;

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinker keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new CallSiteLinker(value, error));
            return cells.get(index);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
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
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                error = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(e.getMessage());
            }
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
