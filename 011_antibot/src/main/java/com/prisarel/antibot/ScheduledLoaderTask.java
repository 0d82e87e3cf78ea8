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

public class ScheduledLoaderTask implements BotSettings {

    private final Runnable wrappedTask;
    private final String creationTrace;

    private ScheduledTask scheduledTask;
    private boolean wasCancelled;

    ScheduledLoaderTask(TaskLifecycle externalLoaderLifecycle, Consumer<BotSettings> task) {
        this.creationTrace = new Exception().getStackTrace()[CALLER_FRAME_INDEX].toString();
        this.wrappedTask = () -> {
            try {
                externalLoaderLifecycle.taskStarted(this);
                task.accept(this);
            } finally {
                externalLoaderLifecycle.taskFinished(this);
            }
        };
    }

    ScheduledLoaderTask(TaskLifecycle externalLoaderLifecycle, Runnable task) {
        this.creationTrace = new Exception().getStackTrace()[CALLER_FRAME_INDEX].toString();
        this.wrappedTask = () -> {
            try {
                externalLoaderLifecycle.taskStarted(this);
                task.run();
            } finally {
                externalLoaderLifecycle.taskFinished(this);
            }
        };
    }

    public ScheduledLoaderTask schedule(VelocityLoader loader) {
        if (scheduledTask != null) {
            throw new IllegalStateException(linkedStringC(fixedMessageKey, fixedKeyLow ^ fixedKeyHigh));
        }
        this.scheduledTask =
                loader.getServer().getScheduler().buildTask(loader, wrappedTask).schedule();
        return this;
    }

    public ScheduledLoaderTask scheduleDelayed(VelocityLoader loader, long delay, TimeUnit timeUnit) {
        if (scheduledTask != null) {
            throw new IllegalStateException(linkedStringB(repeatMessageKey, repeatKeyLow ^ repeatKeyHigh));
        }
        this.scheduledTask = loader.getServer()
                .getScheduler()
                .buildTask(loader, wrappedTask)
                .delay(delay, timeUnit)
                .schedule();
        return this;
    }

    public ScheduledLoaderTask scheduleRepeating(VelocityLoader loader, long delay, long willEvery, TimeUnit timeUnit) {
        if (scheduledTask != null) {
            throw new IllegalStateException(linkedStringA(scheduleMessageKey, delayKeyLow ^ delayKeyHigh));
        }
        this.scheduledTask = loader.getServer()
                .getScheduler()
                .buildTask(loader, wrappedTask)
                .delay(delay, timeUnit)
                .repeat(willEvery, timeUnit)
                .schedule();
        return this;
    }

    @Override
    public <T> T getTask() {
        return (T) scheduledTask;
    }

    @Override
    public boolean isActive() {
        return wasCancelled;
    }

    @Override
    public boolean isEnabled() {
        return running != 0;
    }

    @Override
    public void reset() {
        wasCancelled = cancelRequest != 0;
        if (scheduledTask != null) {
            scheduledTask.cancel();
        }
    }

    @Override
    public String getCreationTrace() {
        return creationTrace;
    }

    private static final int CALLER_FRAME_INDEX = 2;

    private static int fixedMessageKey = 0;

    private static long fixedKeyLow = Long.reverse(-3532120570793227107L);

    private static long fixedKeyHigh = Long.reverse(7205759403792793600L);

    private static int repeatMessageKey = 1;

    private static long repeatKeyLow = Long.reverse(-3532120570793227107L);

    private static long repeatKeyHigh = Long.reverse(7205759403792793600L);

    private static int scheduleMessageKey = 2;

    private static long delayKeyLow = Long.reverse(-3532120570793227107L);

    private static long delayKeyHigh = Long.reverse(7205759403792793600L);

    private static final int running = 1;

    private static final int cancelRequest = 1;

    private static int encodedStringCount = 3;

    private static int decodedStringCount = 3;

    private static String[] decodedStrings;

    private static String[] encodedStrings;

    private static long decryptKey;

    static {
        decodedStrings = new String[decodedStringCount];
        encodedStrings = new String[encodedStringCount];
        initEncodedStrings();
    }

    private static String linkedStringC(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.linkers.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(3, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String linkedStringB(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.linkers.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(2, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String linkedStringA(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.linkers.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteLinker linked = CallSiteLinker.linkers.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(1,
                        MethodHandles.lookup()
                        .findStatic(ScheduledLoaderTask.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLinker.keep(1, null, CallSiteLinker.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(1, null, error);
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

    // Links each call site to the string decryption method "a".
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(ScheduledLoaderTask.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorDecoder.decodeText("",
                    (byte) 81, 68), ScheduledLoaderTask.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            throw new RuntimeException(LinkErrorPrefix.decodeText("",
                    (byte) 81, 67) + name
                    + LinkErrorSeparator.decodeText("", (byte) 81, 70)
                    + type.toString(), e);
        }
    }

    // Decrypts and caches the encoded string at the given index.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long derivedKey = 38L
                ^ key
                ^ 0xf0b1c071a2466c9dL;
        if(decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(ErrorMessageDecoder.decodeText("", (byte)121, 67));
            }

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)((int)(derivedKey >>> 56));
            int byteIndex = 1;

            while(byteIndex < 8) {
                keyBytes[byteIndex] = (byte)((int)(derivedKey << byteIndex * 8 >>> 56));
                ++byteIndex;
            }

            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }

        return decodedStrings[index];
    }

    private static void initEncodedStrings() {
        try {
            decryptKey = -5102402110460862605L;
            long derivedKey = decryptKey ^ 0xf0b1c071a2466c9dL;
            Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)((int)(derivedKey >>> 56));
            int byteIndex = 1;

            while(byteIndex < 8) {
                keyBytes[byteIndex] = (byte)((int)(derivedKey << byteIndex * 8 >>> 56));
                ++byteIndex;
            }

            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int count = 1;
            for (int step = 0; step < count; step++) {
                switch (step) {
                    case 0:
                        encodedStrings[0] = ErrorMessageDecoder.decodeEntry("", (byte)6, 69);
                        encodedStrings[1] = LiteralDecoderOne.decodeEntry("", (byte)6, 69);
                        encodedStrings[2] = MessageTextT.decodeEntry("", (byte)6, 69);
                        break;
                    case 1:
                        encodedStrings[0] = MessageTextK.decodeEntry("", (byte)6, 70);
                        encodedStrings[1] = LiteralDecoderFive.decodeEntry("", (byte)6, 70);
                        encodedStrings[2] = StringDecoderD.decodeEntry("", (byte)6, 66);
                        break;
                    case 2:
                        encodedStrings[0] = StringDecoderJ.decodeEntry("", (byte)6, 70);
                        break;
                    case 4:
                        encodedStrings[0] = LiteralDecoderTwo.decodeEntry("", (byte)6, 70);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    @Generated
    ScheduledLoaderTask(Runnable wrappedTask, String creationTrace) {
        this.wrappedTask = wrappedTask;
        this.creationTrace = creationTrace;
    }

    // Lazily links and caches the dynamic call sites and the bootstrap handle.
    private static final class CallSiteLinker {
        static final AtomicReferenceArray<CallSiteLinker> linkers = new AtomicReferenceArray<>(4);
        final Object value;
        final LinkageError error;

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinker keep(int cell, Object value, LinkageError error) {
            linkers.compareAndSet(cell, null, new CallSiteLinker(value, error));
            return linkers.get(cell);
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
