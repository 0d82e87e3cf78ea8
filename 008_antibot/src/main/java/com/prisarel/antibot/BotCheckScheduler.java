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

public class BotCheckScheduler {

    static long flagF;
    static long countG;
    static int limitValue;
    static long stateMask;
    static long stateKey;
    static int decryptedLength;
    static int encryptedLength;
    int counter;
    static int threadNameIndex;
    static int stateMessageIndex = Integer.reverse(0);
    Timer timer;
    static String[] encryptedStrings;
    static String[] decryptedStrings;
    static final int limit;
    static long PERIOD;
    static long cipherKey;
    static int counterStep;

    // Slot indices, key parts and the timer period are computed at class load
    static {
        stateKey = Long.reverse(-5901240343240203222L);
        stateMask = Long.reverse(-8070450532247928832L);
        threadNameIndex = Integer.reverse(Integer.MIN_VALUE);
        flagF = Long.reverse(-5901240343240203222L);
        countG = Long.reverse(-8070450532247928832L);
        PERIOD = Long.reverse(5476377146882523136L);
        counterStep = 64 >>> 6 | 64 << -6;
        decryptedLength = 536870912 >>> 92 | 536870912 << -92;
        encryptedLength = 33554432 >>> 56 | 33554432 << ~56 + 1;
        limitValue = Integer.reverse(159383552);
        decryptedStrings = new String[decryptedLength];
        encryptedStrings = new String[encryptedLength];
        initStrings();
        limit = limitValue;
    }

    public int getCounter() {
        return counter;
    }

    private void sendNotice(AntiBotPlugin plugin, ChannelType channelType) {
        ConnectionHandler connection = plugin.getListener().getHandler();
        if (connection != null) {
            connection.getContext().sendPacket(new StringPacket2(channelType.name()));
        }
    }

    public void start(AntiBotPlugin plugin) {
        if (timer != null) {
            throw new IllegalStateException(((String)linkString(stateMessageIndex, stateKey ^ stateMask)));
        }
        timer = new Timer(((String)linkThreadName(threadNameIndex, flagF ^ countG)));
        timer.scheduleAtFixedRate(new BotCheckTask(this, plugin), 0, PERIOD);
    }

    public void stop() {
        if (timer != null) {
            timer.cancel();
        }
    }

    private void sendUpdate(AntiBotPlugin plugin, CipherSession connectionInfo) {
        ConnectionHandler connection = plugin.getListener().getHandler();
        if (connection != null) {
            connection.getContext().sendPacket(new UpdatePacket(connectionInfo.getTag().name(), connectionInfo.getTimestamp(), connectionInfo.getAlgorithm(), PacketFactory.formatDurationDefault(connectionInfo.getNonce(), connectionInfo.getToken())));
        }
    }

    // Returns the current count and advances it by one step
    static int access$200(BotCheckScheduler scheduler) {
        int current = scheduler.counter;
        scheduler.counter = current + counterStep;
        return current;
    }

    static void access$300(BotCheckScheduler scheduler, AntiBotPlugin plugin, ChannelType channelType) {
        scheduler.sendNotice(plugin, channelType);
    }

    static void access$400(BotCheckScheduler scheduler, AntiBotPlugin plugin, CipherSession connectionInfo) {
        scheduler.sendUpdate(plugin, connectionInfo);
    }

    static void initStrings() {
        try {
            cipherKey = 6063374936610265205L;
            long decryptionKey = (cipherKey ^ 0x40a964d8ca903a4fL);
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] key = new byte[8];
            key[0] = (byte) (decryptionKey >>> 56);
            for (int i = 1; i < 8; i++) {
                key[i] = (byte) (decryptionKey << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));
            int caseCount = 1;
            for (int step = 0; step < caseCount; step++) {
                switch (step) {
                    case 0:
                        encryptedStrings[0] = StringDecoderF2.reveal("", (byte) ((int)'N'), ((int)'E'));
                        encryptedStrings[1] = StringDecoderA.unwrap("", (byte) ((int)'N'), ((int)'C'));
                        break;
                    case 1:
                        encryptedStrings[0] = StringDecoderB3.decode("", (byte) ((int)'N'), ((int)'A'));
                        encryptedStrings[1] = StringDecoderD2.decrypt("", (byte) ((int)'N'), ((int)'B'));
                        break;
                    case 2:
                        encryptedStrings[0] = StringDecoderFive.decrypt("", (byte) ((int)'N'), ((int)'B'));
                        break;
                    case 4:
                        encryptedStrings[0] = StringDecoderA2.decode("", (byte) ((int)'N'), ((int)'A'));
                        break;
                }
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // Decrypts the string in the given slot once and caches it; looked up by the name "a"
    private static String a(int select, long bootstrapEncryptionKey) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        bootstrapEncryptionKey ^= 9L; long decryptionKey = (bootstrapEncryptionKey ^ 0x40a964d8ca903a4fL);
        if (decryptedStrings[select] == null) {

            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (final Exception baseEx) {
                throw new RuntimeException(StringDecoderN.decrypt("", (byte) 114, 66));
            }
            byte[] key = new byte[8];
            key[0] = (byte) (decryptionKey >>> 56);
            for (int i = 1; i < 8; i++) {
                key[i] = (byte) (decryptionKey << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));

            decryptedStrings[select] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[select])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[select];
    }

    // Links the decrypting call site on first use, then invokes it
    private static String linkString(final int arg1, final long arg2) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(linkBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(arg1, arg2);
        } catch (Throwable var6) {
            throw CallSiteLinkage.pass(var6);
        }
    }
    private static MethodHandle linkBootstrap() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1,
                        MethodHandles.lookup().findStatic(BotCheckScheduler.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle)linked.get();
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }
    static Object bootstrap(final MethodHandles.Lookup lookup, final String name, final MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(BotCheckScheduler.class,(new String(new byte[]{(byte)97}, StandardCharsets.UTF_8)),
                    MethodType.fromMethodDescriptorString(StringDecoderD2.restore("", (byte) 24, 68)
                    ,BotCheckScheduler.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            throw new RuntimeException(StringDecoderSix.decrypt("", (byte) 24, 66) + name + StringDecryptor8.reveal("", (byte) 24, 69)+type.toString(),e);
        }
    }

    private static String linkThreadName(final int arg1, final long arg2) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(linkBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(arg1, arg2);
        } catch (Throwable var6) {
            throw CallSiteLinkage.pass(var6);
        }
    }
    private static MethodType stringSiteType() {return MethodType.methodType(String.class, new Class<?>[]{int.class, long.class});}

    private static MethodType bootstrapType() {return MethodType.methodType(Object.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    // Holds each linked call site or the error from linking it
    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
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
