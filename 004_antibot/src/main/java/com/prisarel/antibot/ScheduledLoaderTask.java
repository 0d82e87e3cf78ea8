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

public class ScheduledLoaderTask implements GuardedSession {

    private final Runnable task;

    private ScheduledTask scheduledTask;

    private boolean active;

    // Stack frame of the code that created this task
    private final String callerInfo;

    ScheduledLoaderTask(ListenerRegistry listenerRegistry, Runnable runnable) {
        this.callerInfo = new Exception().getStackTrace()[runnableTraceDepth].toString();
        this.task = () -> {
            try {
                listenerRegistry.register(this);
                runnable.run();
            } finally {
                listenerRegistry.unregister(this);
            }
        };
    }

    ScheduledLoaderTask(ListenerRegistry listenerRegistry, Consumer<GuardedSession> consumer) {
        this.callerInfo = new Exception().getStackTrace()[consumerTraceDepth].toString();
        this.task = () -> {
            try {
                listenerRegistry.register(this);
                consumer.accept(this);
            } finally {
                listenerRegistry.unregister(this);
            }
        };
    }

    @Generated
    ScheduledLoaderTask(Runnable task, String callerInfo) {
        this.task = task;
        this.callerInfo = callerInfo;
    }

    public ScheduledLoaderTask schedule(VelocityLoader loader) {
        if (scheduledTask != null) {
            throw new IllegalStateException(immediateScheduleMessage(immediateIndex & immediateIndexMask, immediateKey));
        }
        this.scheduledTask = loader.getServer().getScheduler()
                .buildTask(loader, task)
                .schedule();
        return this;
    }

    public ScheduledLoaderTask scheduleDelayed(VelocityLoader loader, long delay, TimeUnit unit) {
        if (scheduledTask != null) {
            throw new IllegalStateException(delayedScheduleMessage(delayedIndex, delayedKey ^ delayedKeyMask));
        }
        this.scheduledTask = loader.getServer().getScheduler()
                .buildTask(loader, task)
                .delay(delay, unit)
                .schedule();
        return this;
    }

    public ScheduledLoaderTask scheduleRepeating(VelocityLoader loader, long delay, long repeat, TimeUnit unit) {
        if (scheduledTask != null) {
            throw new IllegalStateException(repeatingScheduleMessage(repeatingIndex, repeatingKey ^ repeatingKeyMask));
        }
        this.scheduledTask = loader.getServer().getScheduler()
                .buildTask(loader, task)
                .delay(delay, unit)
                .repeat(repeat, unit)
                .schedule();
        return this;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getHandle() {
        return (T) scheduledTask;
    }

    @Override
    public String getCreationTrace() {
        return callerInfo;
    }

    @Override
    public boolean isEnabled() {
        return enabledFlag != 0;
    }

    @Override
    public void start() {
        active = cancelledFlag != 0;
        if (scheduledTask != null) {
            scheduledTask.cancel();
        }
    }

    @Override
    public boolean isActive() {
        return active;
    }

    private static long immediateKey;
    private static long keySeed;
    private static String[] decryptedStrings;
    private static int immediateIndexMask;
    private static int immediateIndex;
    private static long delayedKey;
    private static int decryptedCount;
    private static String[] encryptedStrings;
    private static int repeatingIndex;
    private static int cancelledFlag;
    private static int enabledFlag;
    private static int runnableTraceDepth = Integer.reverse(1073741824);
    private static int delayedIndex;
    private static long repeatingKeyMask;
    private static long delayedKeyMask;
    private static int consumerTraceDepth = 256 >>> 39 | 256 << -39;
    private static long repeatingKey;
    private static int encryptedCount;

    static {
        immediateIndex = 0 >>> 94 | 0 << ~94 + 1;
        immediateIndexMask = Integer.reverse(-1);
        immediateKey = Long.reverse(8317010547504122169L);
        delayedIndex = Integer.reverse(Integer.MIN_VALUE);
        delayedKey = Long.reverse(-8112120893143447239L);
        delayedKeyMask = Long.reverse(-288230376151711744L);
        repeatingIndex = (131072 >>> 208 | 131072 << ~208 + 1) & ~0;
        repeatingKey = Long.reverse(-8112120893143447239L);
        repeatingKeyMask = Long.reverse(-288230376151711744L);
        enabledFlag = Integer.reverse(Integer.MIN_VALUE);
        cancelledFlag = 2048 >>> 171 | 2048 << -171;
        decryptedCount = 24576 >>> 13 | 24576 << -13;
        encryptedCount = 1536 >>> 137 | 1536 << ~137 + 1;
        decryptedStrings = new String[decryptedCount];
        encryptedStrings = new String[encryptedCount];
        loadEncryptedStrings();
    }

    // Decrypts and caches the string at the given index; looked up by the name "a" in bootstrap
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long keyLongPart = key ^ 0x3fL ^ 0xc95e5c0fa660fb2dL;
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(ErrorStrings.decrypt("", (byte) 97, 69));
            }

            byte[] keyBytesArray = new byte[8];
            keyBytesArray[0] = (byte) (keyLongPart >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytesArray[i] = (byte) (keyLongPart << i * 8 >>> 56);
            }

            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytesArray)),
                    new IvParameterSpec(new byte[8]));
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])),
                    StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    private static Object bootstrap(MethodHandles.Lookup lookup, String str, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(ScheduledLoaderTask.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorStrings.unmask("", (byte) 124, 70),
                            ScheduledLoaderTask.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(ErrorStrings.reveal("", (byte) 124, 65) + str
                    + SeparatorStrings.unmask("", (byte) 124, 70) + type.toString(), e);
        }
    }

    private static void loadEncryptedStrings() {
        try {
            keySeed = -7165063519741683983L;
            long keyLongPart = keySeed ^ 0xc95e5c0fa660fb2dL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));
            byte[] keyBytesArray = new byte[8];
            keyBytesArray[0] = (byte) (keyLongPart >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytesArray[i] = (byte) (keyLongPart << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytesArray)),
                    new IvParameterSpec(new byte[8]));
            int count = 1;
            for (int index = 0; index < count; index++) {
                switch (index) {
                    case 0:
                        encryptedStrings[0] = CipherTextStore.restore("",
                                (byte) 25, 66);
                        encryptedStrings[1] = CipherTextSource.decode("",
                                (byte) 25, 68);
                        encryptedStrings[2] = CipherTextParts.reveal("",
                                (byte) 25, 65);
                        break;
                    case 1:
                        encryptedStrings[0] = AlternateCipherText.decode("",
                                (byte) 25, 68);
                        encryptedStrings[1] = BackupCipherText.decrypt("",
                                (byte) 25, 69);
                        encryptedStrings[2] = DescriptorStrings.decrypt("",
                                (byte) 25, 69);
                        break;
                    case 2:
                        encryptedStrings[0] = SeparatorStrings.unmask("",
                                (byte) 25, 70);
                        break;
                    case 4:
                        encryptedStrings[0] = SpareCipherText.decode("",
                                (byte) 25, 68);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String delayedScheduleMessage(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(0,
                        CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", messageType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteCache linked = CallSiteCache.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(1,
                        MethodHandles.lookup().findStatic(ScheduledLoaderTask.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteCache.keep(1, null, CallSiteCache.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType messageType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String repeatingScheduleMessage(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(2,
                        CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", messageType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static String immediateScheduleMessage(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(3,
                        CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", messageType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static final class CallSiteCache {
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(4);
        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCache keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteCache(value, error));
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

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
