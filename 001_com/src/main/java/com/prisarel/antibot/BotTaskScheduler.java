package com.prisarel.antibot;

import com.prisarel.antibot.loader.platform.VelocityLoader;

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

public class BotTaskScheduler implements TaskScheduler2 {

    @Override
    public ScheduledLoaderTask schedule(boolean asyncTask, Runnable runnable, long delay, long period, TimeUnit unit) {
        return new ScheduledLoaderTask(runnable).scheduleRepeating(loader, delay, period, unit);
    }

    @Override
    public ScheduledLoaderTask schedule(boolean asyncTask, Consumer<ActionHandler> task) {
        return new ScheduledLoaderTask(task).scheduleImmediate(loader);
    }

    @Override
    public ScheduledLoaderTask schedule(boolean asyncTask, Runnable runnable) {
        return new ScheduledLoaderTask(runnable).scheduleImmediate(loader);
    }

    @Override
    public ScheduledLoaderTask schedule(boolean asyncTask, Consumer<ActionHandler> task, long delay, TimeUnit unit) {
        return new ScheduledLoaderTask(task).scheduleDelayed(loader, delay, unit);
    }

    @Override
    public ScheduledLoaderTask schedule(boolean asyncTask, Consumer<ActionHandler> task, long delay, long period, TimeUnit unit) {
        return new ScheduledLoaderTask(task).scheduleRepeating(loader, delay, period, unit);
    }

    @Override
    public ScheduledLoaderTask schedule(boolean asyncTask, Runnable runnable, long delay, TimeUnit unit) {
        return new ScheduledLoaderTask(runnable).scheduleDelayed(loader, delay, unit);
    }

    private final VelocityLoader loader;

    public BotTaskScheduler(VelocityLoader loader) {
        this.loader = loader;
    }

    @Override
    public void cancel2() {
        // Give running tasks a few rounds to finish, then interrupt whatever is left.
        for (int i = startIndex; i < waitRounds; i++) {
            if (ScheduledLoaderTask.activeThreads.isEmpty()) {
                continue;
            }
            try {
                Thread.sleep(sleepMillis);
            } catch (InterruptedException t) {
                throw new RuntimeException(t);
            }
        }

        int activeThreads = ScheduledLoaderTask.activeThreads.size();
        if (activeThreads > 0) {
            Logger3.log(decryptSiteA(prefixIndex, suffixPartA ^ suffixPartB)
                    + StringFormatter.formatLong(activeThreads) + decryptSiteB(code, secondKeyPart ^ prefixPartB));

            ScheduledLoaderTask.activeThreads.forEach(Thread::interrupt);
        }
    }

    private static int cacheSize;
    private static int stringTableSize;
    private static long keyBits;
    private static String[] decryptedStrings;
    private static String[] encryptedStrings;
    static {
        cacheSize = Integer.reverse(0x40000000);
        stringTableSize = Integer.reverse(0x40000000);
        decryptedStrings = new String[cacheSize];
        encryptedStrings = new String[stringTableSize];
        initStrings();
    }

    private static void initStrings() {
        keyBits = -4562950304181679540L;
        long mask = keyBits ^ 0xde1c64edde999e77L;
        Cipher cipher;
        SecretKeyFactory skf;
        byte[] keyData = new byte[8];
        byte[] iv = new byte[8];
        try {
            cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            keyData[0] = (byte) (mask >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyData[i] = (byte) (mask << 8 * i >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, skf.generateSecret(new DESKeySpec(keyData)), new IvParameterSpec(iv));
            int totalIterations = 1;
            for (int iteration = 0; iteration < totalIterations; ++iteration) {
                switch (iteration) {
                    case 0:
                        encryptedStrings[0] = ErrorMessages.decode("", (byte) 29, 65);
                        encryptedStrings[1] = StringDecoderEta.unmask("", (byte) 29, 70);
                        break;
                    case 1:
                        encryptedStrings[0] = ErrorMessageDecoder.unmask("", (byte) 29, 70);
                        encryptedStrings[1] = ButtonStrings.unmask("", (byte) 29, 70);
                        break;
                    case 2:
                        encryptedStrings[0] = ActionTextDecoder.decipher("", (byte) 29, 67);
                        break;
                    case 4:
                        encryptedStrings[0] = CipherErrorTextDecoder.decode("", (byte) 29, 65);
                        break;
                }
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // Resolved by name ("a") from the bootstrap method.
    private static String a(int stringId, long keyPart) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long keyValue = keyPart ^ 77L ^ 0xde1c64edde999e77L;
        if (decryptedStrings[stringId] == null) {
            Cipher cipher;
            SecretKeyFactory skf;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception exception) {
                throw new RuntimeException(StringDecoderC2.decipher("", (byte) 46, 67));
            }
            byte[] keyData = new byte[8];
            byte[] iv = new byte[8];
            keyData[0] = (byte) (keyValue >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyData[i] = (byte) (keyValue << 8 * i >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, skf.generateSecret(new DESKeySpec(keyData)), new IvParameterSpec(iv));
            decryptedStrings[stringId] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[stringId])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[stringId];
    }

    private static String decryptSiteA(int stringId, long keyPart) {
        BotTaskScheduler.CallSiteLinker link = BotTaskScheduler.CallSiteLinker.cells.get(0);
        if (link == null) {
            try {
                link = BotTaskScheduler.CallSiteLinker.keep(0, BotTaskScheduler.CallSiteLinker.site(BotTaskScheduler.bootstrapHandle(),
                        MethodHandles.lookup(), "", BotTaskScheduler.decryptType()), null);
            } catch (LinkageError error) {
                link = BotTaskScheduler.CallSiteLinker.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(stringId, keyPart);
        } catch (Throwable thrown) {
            throw BotTaskScheduler.CallSiteLinker.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        BotTaskScheduler.CallSiteLinker link = BotTaskScheduler.CallSiteLinker.cells.get(1);
        if (link == null) {
            try {
                link = BotTaskScheduler.CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(BotTaskScheduler.class,
                        "", BotTaskScheduler.bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                link = BotTaskScheduler.CallSiteLinker.keep(1, null, BotTaskScheduler.CallSiteLinker.failure(error));
            } catch (LinkageError error) {
                link = BotTaskScheduler.CallSiteLinker.keep(1, null, error);
            }
        }
        return (MethodHandle) link.get();
    }

    private static Object bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
        try {
            return new MutableCallSite(caller.findStatic(BotTaskScheduler.class, new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(ChunkStringDecoder.decipher("", (byte) 110, 67), BotTaskScheduler.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(ErrorMessages.unscramble("", (byte) 110, 69) + name + ErrorMessages.unmask("", (byte) 110, 70) + type.toString(), e);
        }
    }

    private static MethodType bootstrapType() {
        Class<?>[] ptypes = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, ptypes);
    }

    private static MethodType decryptType() {
        Class<?>[] ptypes = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, ptypes);
    }

    private static final class CallSiteLinker {
        static final AtomicReferenceArray<BotTaskScheduler.CallSiteLinker> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static BotTaskScheduler.CallSiteLinker keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new BotTaskScheduler.CallSiteLinker(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        static Object site(MethodHandle handle, Object... args) {
            try {
                Object value = handle.invokeWithArguments(args);
                if (!(value instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite) value).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return value;
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle handle, Object... args) {
            try {
                if (handle.type().parameterCount() >= 2 && handle.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class<?>) args[2]).invoke(handle.invokeWithArguments(args));
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            } else {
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
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }

    private static int startIndex = 0;
    private static int waitRounds = 20;
    private static long sleepMillis = Long.reverse(2738188573441261568L);
    private static int prefixIndex;
    private static long suffixPartA;
    private static long suffixPartB;
    private static int code;
    private static long secondKeyPart;
    private static long prefixPartB;

    static {
        prefixIndex = 0;
        suffixPartA = Long.reverse(3625889104339973379L);
        suffixPartB = Long.reverse(-5620492334958379008L);
        code = 1;
        secondKeyPart = Long.reverse(3625889104339973379L);
        prefixPartB = Long.reverse(-5620492334958379008L);
    }
    private static String decryptSiteB(int stringId, long keyPart) {
        BotTaskScheduler.CallSiteLinker link = BotTaskScheduler.CallSiteLinker.cells.get(2);
        if (link == null) {
            try {
                link = BotTaskScheduler.CallSiteLinker.keep(2, BotTaskScheduler.CallSiteLinker.site(BotTaskScheduler.bootstrapHandle(),
                        MethodHandles.lookup(), "", BotTaskScheduler.decryptType()), null);
            } catch (LinkageError error) {
                link = BotTaskScheduler.CallSiteLinker.keep(2, null, error);
            }
        }

        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(stringId, keyPart);
        } catch (Throwable thrown) {
            throw BotTaskScheduler.CallSiteLinker.pass(thrown);
        }
    }
}
