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

public class TaskScheduler {

    private static int stateMessageIndex = 0;
    private static long hashSeed = Long.reverse(6907219563874070189L);
    private static long taskPeriod = Long.reverse(5476377146882523136L);
    static int counterStep = 1;
    private static int encryptedStringCount = 2;
    private static int decryptedStringCount = 2;
    private static String[] decryptedStrings;
    private static String[] encryptedStrings;
    private static final int bootId;
    private static int bootKey;
    private static long cipherKey;
    static {
        bootKey = Integer.reverse(159383552);
        decryptedStrings = new String[decryptedStringCount];
        encryptedStrings = new String[encryptedStringCount];
        initEncryptedStrings();
        bootId = bootKey;
    }
    private static int threadNameSeed = 1;
    private static long threadNameKey = Long.reverse(-6351377739104670035L);
    private static long threadNameMask = Long.reverse(-576460752303423488L);
    private Timer timer;

    int counter;

    static void dispatchEvent(TaskScheduler scheduler, AntiBotPlugin plugin, AuthChallenge challenge) {
        scheduler.reportEvent(plugin, challenge);
    }

    public int getCounter() {
        return counter;
    }

    private static Object bootstrapLinkage(MethodHandles.Lookup l, String n, MethodType t) {
        try {
            return new MutableCallSite(l.findStatic(TaskScheduler.class,
                    new String(new byte[] {97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(KeyStringDecoder.decode("", (byte) 117, 66), TaskScheduler.class.getClassLoader())).asType(t));
        } catch (Exception e) {
            throw new RuntimeException(ErrorStringDecoder.decode("", (byte) 117, 66) + n + CipherStringDecoder.decode("", (byte) 117, 70) + t.toString(), e);
        }
    }

    private void reportStateChange(AntiBotPlugin plugin, ChallengeInfo info) {
        SchedulerHandle scheduler = plugin.getServers().getScheduler();
        if (scheduler != null) {
            scheduler.getChannel().send(new TextPacket(info.name()));
        }
    }

    public void startTimer(AntiBotPlugin plugin) {
        if (timer != null)
            throw new IllegalStateException(callDecryptA(stateMessageIndex, hashSeed));

        timer = new Timer(callDecryptB(threadNameSeed, threadNameKey ^ threadNameMask));

        long delay = 0;
        timer.scheduleAtFixedRate(new ScheduledCheckTask(this, plugin), delay, taskPeriod);
    }

    private static void initEncryptedStrings() {
        try {
            cipherKey = -5371129320750523419L;
            long key = cipherKey ^ 0xd269578adbf588aL;
            Cipher c = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            SecretKeyFactory instance = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));

            // DES key bytes, most significant byte first
            byte[] b = new byte[8];
            b[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                b[i] = (byte) (key << i * 8 >>> 56);
            }
            c.init(2, instance.generateSecret(new DESKeySpec(b)), new IvParameterSpec(new byte[8]));

            int count = 1;
            for (int index = 0; index < count; index++) {
                switch (index) {
                    case 0:
                        encryptedStrings[0] = ConfigTextDecoder.decode("", (byte) 16, 68);
                        encryptedStrings[1] = SecondaryTextDecoder.decode("", (byte) 16, 69);
                        break;
                    case 1:
                        encryptedStrings[0] = HexStringDecoder.decode("", (byte) 16, 70);
                        encryptedStrings[1] = AlternateTextDecoder.decode("", (byte) 16, 69);
                        break;
                    case 2:
                        encryptedStrings[0] = FallbackTextDecoder.decode("", (byte) 16, 69);
                        break;
                    case 4:
                        encryptedStrings[0] = ReserveTextDecoder.decode("", (byte) 16, 70);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    // looked up by this name from the call-site bootstrap
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long key = seed ^ 0x1fL ^ 0xd269578adbf588aL;
        if (decryptedStrings[index] == null) {
            Cipher c;
            SecretKeyFactory instance;

            try {
                c = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
                instance = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(CipherErrorDecoder.decode("", (byte) 109, 65));
            }

            byte[] b = new byte[8];
            b[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                b[i] = (byte) (key << i * 8 >>> 56);
            }
            c.init(2, instance.generateSecret(new DESKeySpec(b)), new IvParameterSpec(new byte[8]));
            decryptedStrings[index] = new String(c.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    private void reportEvent(AntiBotPlugin plugin, AuthChallenge challenge) {
        SchedulerHandle scheduler = plugin.getServers().getScheduler();
        if (scheduler != null) {
            scheduler.getChannel().send(new SessionPacket(challenge.getListener().name(), challenge.getOffset(), challenge.getCount(), ElapsedTimeFormatter.formatElapsed(challenge.getSalt(), challenge.getSeed())));
        }
    }

    static void dispatchStateChange(TaskScheduler scheduler, AntiBotPlugin plugin, ChallengeInfo info) {
        scheduler.reportStateChange(plugin, info);
    }

    public void stop() {
        if (timer != null)
            timer.cancel();
    }

    // returns the current counter value, then advances it
    static int nextCounter(TaskScheduler scheduler) {
        int counter = scheduler.counter;
        scheduler.counter = counter + counterStep;
        return counter;
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    private static String callDecryptA(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(TaskScheduler.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType decryptType() {
        return MethodType.methodType(String.class, new Class<?>[]{int.class, long.class});
    }

    private static String callDecryptB(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static final class CallSiteLinkage {

        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
            return cells.get(index);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle h, Object... args) {
            try {
                Object site = h.invokeWithArguments(args);
                if (!(site instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) site).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle h, Object... args) {
            try {
                if (h.type().parameterCount() < 2 || h.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(h.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException t) {
            if (t.getCause() instanceof LinkageError) {
                return (LinkageError) t.getCause();
            }
            LinkageError e = new IncompatibleClassChangeError(t.getMessage());
            if (t instanceof IllegalAccessException) {
                e = new IllegalAccessError(t.getMessage());
            }
            if (t instanceof NoSuchMethodException) {
                e = new NoSuchMethodError(t.getMessage());
            }
            if (t instanceof NoSuchFieldException) {
                e = new NoSuchFieldError(t.getMessage());
            }
            e.initCause(t.getCause() == null ? t : t.getCause());
            return e;
        }

        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
