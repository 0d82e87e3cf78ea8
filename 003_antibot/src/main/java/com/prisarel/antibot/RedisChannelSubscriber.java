package com.prisarel.antibot;

import com.prisarel.antibot.lib.jedis.JedisCluster;
import com.prisarel.antibot.lib.jedis.JedisPooled;
import com.prisarel.antibot.lib.jedis.JedisPubSub;
import com.prisarel.antibot.lib.jedis.UnifiedJedis;

import java.io.Closeable;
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
import java.util.function.Consumer;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Generated;

class RedisChannelSubscriber extends JedisPubSub implements Closeable, Runnable {
    private static String[] decryptedCache;
    private static String[] encryptedStrings;
    private final RedisPublisher jedisHolder;
    private final String channelName;
    private final Consumer<String> messageListener;
    private boolean closed;

    static {
        decryptedCache = new String[7];
        encryptedStrings = new String[7];
        initStrings();
    }

    @Override
    public void close() {
        closed = 5 - 5 == 0;
        try {
            unsubscribe();
        } catch (Exception e) {
            Logger.error(linkedString0(5, Long.reverse(-3382860462040740167L)) + channelName + linkedString1(6, Long.reverse(-500556700523622727L) ^ Long.reverse(2882303761517117440L)), e, new Object[0]);
        }
    }

    @Override
    public void onMessage(String channel, String message) {
        if (!channel.equals(channelName)) return;
        messageListener.accept(message);
    }

    private boolean isConnected() {
        UnifiedJedis jedis = jedisHolder.jedis;
        if (jedis instanceof JedisPooled) {
            JedisPooled pooled = (JedisPooled) jedis;
            return !pooled.getPool().isClosed() ? true : 1 == 0;
        }
        if (jedis instanceof JedisCluster) {
            return !((JedisCluster) jedis).getClusterNodes().isEmpty() ? (~(~1)) != 0 : 0 != 0;
        }
        throw new RuntimeException(linkedString2(4, Long.reverse(-3382860462040740167L)) + jedis.getClass().getName());
    }

    @Override
    public void run() {
        boolean first = true;
        while ((-2 | 1) != 0) {
            if (closed || Thread.interrupted()) break;
            if (!isConnected()) break;
            try {
                if (first) {
                    first = 1 >= 2;
                } else {
                    Logger.info(linkedString3(0, Long.reverse(-3382860462040740167L)) + channelName + linkedString4(1, Long.reverse(-3382860462040740167L)), new Object[0]);
                }
                jedisHolder.jedis.subscribe(this, new String[]{channelName});
            } catch (Exception e) {
                if (closed) return;
                Logger.error(linkedString5(2, Long.reverse(-3382860462040740167L)) + channelName + linkedString6(3, Long.reverse(-3382860462040740167L)), e, new Object[0]);
                try {
                    unsubscribe();
                } catch (Exception e2) {
                }
                try {
                    Thread.sleep(5000L);
                } catch (InterruptedException e3) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    // Looked up by name from the bootstrap method; decrypts the string at the given index once and caches it
    private static String a(int n, long l) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        l ^= 0x14L ^ 0x5b509fc8389a4625L;
        if (decryptedCache[n] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception exception) {
                throw new RuntimeException(StringTokens.restore("", (byte) 50, 70));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(l >>> 56);
            int i = 1;
            while (i < keyBytes.length) {
                keyBytes[i] = (byte)(l << i * 8 >>> 56);
                ++i;
            }
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decryptedCache[n] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[n])), StandardCharsets.UTF_8);
        }
        return decryptedCache[n];
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    private static void initStrings() {
        try {
            long l = -7102006339822047073L ^ 0x5b509fc8389a4625L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(l >>> (98 ^ 154));
            int n = 1;
            while (n < keyBytes.length) {
                keyBytes[n] = (byte)(l << n * 8 >>> 56);
                ++n;
            }
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int count = 1;
            int part = 0;
            while (part < count) {
                switch (part) {
                    default: {
                        break;
                    }
                    case 0: {
                        encryptedStrings[0] = StringFragments.restore("", (byte) 91, 70);
                        encryptedStrings[1] = TextFragments.decode("", (byte) 91, 65);
                        encryptedStrings[2] = StringPieces.unmask("", (byte) 91, 66);
                        encryptedStrings[3] = TextPieces.unmask("", (byte) 91, 66);
                        encryptedStrings[4] = StringParts.decode("", (byte) 91, 65);
                        encryptedStrings[5] = TextParts.unshift("", (byte) 91, 68);
                        encryptedStrings[6] = StringShards.unscramble("", (byte) 91, 67);
                        break;
                    }
                    case 1: {
                        encryptedStrings[0] = StringFragments.reveal("", (byte) 91, 69);
                        encryptedStrings[1] = TextShards.reveal("", (byte) 91, 69);
                        encryptedStrings[2] = StringChunks.unmask("", (byte) 91, 66);
                        encryptedStrings[3] = TextChunks.restore("", (byte) 91, 70);
                        encryptedStrings[4] = StringSegments.decode("", (byte) 91, 65);
                        encryptedStrings[5] = TextSegments.unshift("", (byte) 91, 68);
                        encryptedStrings[6] = StringChunks.decode("", (byte) 91, 65);
                        break;
                    }
                    case 2: {
                        encryptedStrings[0] = StringTokens.restore("", (byte) 91, 70);
                        break;
                    }
                    case 4: {
                        encryptedStrings[0] = TextTokens.reveal("", (byte) 91, 69);
                    }
                }
                ++part;
            }
        } catch (Throwable t) {
            throw RedisChannelSubscriber.rethrow(t);
        }
    }

    // Each linked string is resolved once through the bootstrap method and kept in its own cell
    private static String linkedString0(int n, long l) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(0);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(0, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                callSiteLinkage = CallSiteLinkage.keep(0, null, e);
            }
        }
        try {
            return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String linkedString1(int n, long l) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(2);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(2, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                callSiteLinkage = CallSiteLinkage.keep(2, null, e);
            }
        }
        try {
            return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String linkedString2(int n, long l) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(3);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(3, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                callSiteLinkage = CallSiteLinkage.keep(3, null, e);
            }
        }
        try {
            return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String linkedString3(int n, long l) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(4);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(4, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                callSiteLinkage = CallSiteLinkage.keep(4, null, e);
            }
        }
        try {
            return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String linkedString4(int n, long l) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(5);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(5, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                callSiteLinkage = CallSiteLinkage.keep(5, null, e);
            }
        }
        try {
            return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String linkedString5(int n, long l) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(6);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(6, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                callSiteLinkage = CallSiteLinkage.keep(6, null, e);
            }
        }
        try {
            return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String linkedString6(int n, long l) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(7);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(7, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                callSiteLinkage = CallSiteLinkage.keep(7, null, e);
            }
        }
        try {
            return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    // Links a call site to the static string decryptor of this class
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType methodType) {
        try {
            return new MutableCallSite(lookup.findStatic(RedisChannelSubscriber.class, new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringBlocks.reveal("", (byte) 29, 69), RedisChannelSubscriber.class.getClassLoader()))
                    .asType(methodType));
        } catch (Exception e) {
            throw new RuntimeException(TextBlocks.unmask("", (byte) 29, 66) + name + StringTokens.reveal("", (byte) 29, 69)
                    + methodType.toString(), e);
        }
    }

    private static MethodHandle linkHandle() {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(1);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(RedisChannelSubscriber.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                callSiteLinkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e));
            } catch (LinkageError e) {
                callSiteLinkage = CallSiteLinkage.keep(1, null, e);
            }
        }
        return (MethodHandle)callSiteLinkage.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] classArray = new Class[3];
        classArray[0] = MethodHandles.Lookup.class;
        classArray[1] = String.class;
        classArray[2] = MethodType.class;
        return MethodType.methodType(Object.class, classArray);
    }

    private static MethodType stringSiteType() {
        Class<?>[] classArray = new Class[2];
        classArray[0] = Integer.TYPE;
        classArray[1] = Long.TYPE;
        return MethodType.methodType(String.class, classArray);
    }

    @Generated
    RedisChannelSubscriber(RedisPublisher jedisHolder, String channelName, Consumer<String> messageListener) {
        this.jedisHolder = jedisHolder;
        this.channelName = channelName;
        this.messageListener = messageListener;
    }

    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(8);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int n, Object value, LinkageError error) {
            cells.compareAndSet(n, null, new CallSiteLinkage(value, error));
            return cells.get(n);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }

        static Object site(MethodHandle methodHandle, Object ... arguments) {
            try {
                Object made = methodHandle.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) throw new ClassCastException();
                if (((CallSite)made).getTarget().type().equals(arguments[2])) return made;
                throw new WrongMethodTypeException();
            } catch (Error exception) {
                throw exception;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle methodHandle, Object ... arguments) {
            try {
                boolean enoughParameters = methodHandle.type().parameterCount() >= 2;
                if (enoughParameters && methodHandle.type().parameterType(0) == MethodHandles.Lookup.class) return MethodHandles.identity((Class<?>)arguments[2]).invoke(methodHandle.invokeWithArguments(arguments));
                throw new BootstrapMethodError();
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
            LinkageError linkageError = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
            if (reflectiveOperationException instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(reflectiveOperationException.getMessage());
            }
            linkageError.initCause(reflectiveOperationException.getCause() != null ? reflectiveOperationException.getCause() : reflectiveOperationException);
            return linkageError;
        }
    }
}
