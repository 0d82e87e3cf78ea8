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
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class VerificationTask implements AuthListener {

    private static int packetId = Integer.reverse(-1610612736);
    private static int emptyArgCount = Integer.reverse(0);
    private final AntiBotChannelHandler session;
    private final PublicKey publicKey;

    @Override
    public ConnectionState2 getState() {
        return ConnectionState2.INSTANCE;
    }

    public VerificationTask(PublicKey publicKey, AntiBotChannelHandler session) {
        this.publicKey = publicKey;
        this.session = session;
    }

    @Override
    public void sendRequest() {
        session.getMessageSink().send(new IntStringPacket(packetId, CheckState.INSTANCE.build(new Object[emptyArgCount])));
    }

    @Override
    public void handleEvent(Packet3 packetType) {
        if (packetType instanceof LoginEvent2) {
            session.setSession(new PacketCipherHandler(publicKey, session));
        } else if (packetType instanceof KeyedMessage) {
            KeyedMessage textPacket = (KeyedMessage) packetType;
            Logger2.log(logSite(logKeyInt, logKeyLong) + textPacket.getText());
        } else {
            throw new IllegalArgumentException(warnSite(warnKeyInt & warnKeyMask, warnKeyLong) + packetType.getClass().getCanonicalName() + nameSite(nameKeyInt, nameKeyLong ^ nameKeyMask) + getState() + suffixSite(suffixKeyInt, suffixKeyLong));
        }
    }

    private static int logKeyInt = Integer.reverse(0);
    private static long logKeyLong = Long.reverse(7004136108405602436L);
    private static int warnKeyInt = ((2 << ~161 + 1) | (2 >>> 161)) & ~0;
    private static int warnKeyMask = Integer.reverse(-1);
    private static long warnKeyLong = Long.reverse(7004136108405602436L);
    private static int nameKeyInt = Integer.reverse(1073741824);
    private static long nameKeyLong = Long.reverse(-6686806758800705404L);
    private static long nameKeyMask = Long.reverse(-4467570830351532032L);
    private static int suffixKeyInt = ((100663296 << -185) | (100663296 >>> 185)) & ~0;
    private static long suffixKeyLong = Long.reverse(7004136108405602436L);
    private static int cacheSize = Integer.reverse(536870912);
    private static int entryCount = ((256 << -38) | (256 >>> 38)) & ~0;
    private static String[] decrypted;
    private static String[] encrypted;
    private static long keySeed;

    static {
        decrypted = new String[cacheSize];
        encrypted = new String[entryCount];
        initStrings();
    }

    private static void initStrings() {
        try {
            keySeed = 2386063628648172741L;
            long keyInt = keySeed ^ 0x2ce4fca903c6ba37L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)((int)(keyInt >>> 56));

            for(int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte)((int)(keyInt << i * 8 >>> 56));
            }

            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

            byte passCount = 1;

            for (int pass = 0; pass < passCount; pass++) {
                switch (pass) {
                    case 0: {
                        encrypted[0] = ReflectionUtil.decode("", (byte) 39, 70);
                        encrypted[1] = ErrorMessageDecoder.decodeEntry("", (byte) 39, 66);
                        encrypted[2] = CipherStringDecoderC.decode("", (byte) 39, 69);
                        encrypted[3] = CipherStringDecoderE.decode("", (byte) 39, 65);
                        break;
                    }
                    case 1: {
                        encrypted[0] = StringDecoderD2.decode("", (byte) 39, 66);
                        encrypted[1] = StringDecoder10.decode("", (byte) 39, 65);
                        encrypted[2] = StringDecryptorB.decode("", (byte) 39, 68);
                        encrypted[3] = StringDecoderC2.decode("", (byte) 39, 66);
                        break;
                    }

                    case 4: {
                        encrypted[0] = CipherStringDecoderE.decodeAlternate("", (byte) 39, 67);
                        break;
                    }

                    case 2: {
                        encrypted[0] = StringDecoderD2.decodeAlternate("", (byte) 39, 70);
                        break;
                    }

                    default:
                        break;
                }
            }
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    // Looked up by name from the bootstrap method, so it keeps this name.
    private static String a(int index, long pr) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long lockKey = pr;
        long keyInt = lockKey ^ 67L ^ 0x2ce4fca903c6ba37L;
        if (decrypted[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(InitFailureDecoder.decode("", (byte) 93, 67));
            }

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)((int)(keyInt >>> 56));

            for(int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte)((int)(keyInt << i * 8 >>> 56));
            }

            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decrypted[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encrypted[index])), StandardCharsets.UTF_8);
        }

        return decrypted[index];
    }

    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            MutableCallSite callSite = new MutableCallSite(lookup.findStatic(VerificationTask.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DescriptorDecoder.decode("", (byte) 22, 69), VerificationTask.class.getClassLoader())).asType(type));
            return callSite;
        } catch (Exception e) {
            throw new RuntimeException(StringDecoder9.decode("", (byte) 22, 65) + name + ErrorMessageDecoder.decode("", (byte) 22, 65) + type.toString(), e);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable failure) throws T {
        throw (T) failure;
    }

    private static final class CallSiteCache {
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;
        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
        static CallSiteCache keep(int key, Object value, LinkageError error) {
            cells.compareAndSet(key, null, new CallSiteCache(value, error));
            return cells.get(key);
        }
        Object get() {
            LinkageError error = this.error;
            if (error != null) {
                throw error;
            }
            return this.value;
        }
        static Object site(MethodHandle method, Object... args) {
            try {
                Object result = method.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                CallSite callSite = (CallSite) result;
                if (!callSite.getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }
        static Object constant(MethodHandle method, Object... args) {
            try {
                if (method.type().parameterCount() < 2 || method.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(method.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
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
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw ((T) thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteCache cache = CallSiteCache.cells.get(1);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(VerificationTask.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                cache = CallSiteCache.keep(1, null, CallSiteCache.failure(e));
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(1, null, error);
            }
        }
        return (MethodHandle) cache.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    private static MethodType stringSiteType() {
        return MethodType.methodType(String.class, Integer.TYPE, Long.TYPE);
    }

    private static String warnSite(int key, long token) {
        CallSiteCache cache = CallSiteCache.cells.get(0);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(key, token);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static String nameSite(int key, long token) {
        CallSiteCache cache = CallSiteCache.cells.get(2);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(key, token);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static String suffixSite(int key, long token) {
        CallSiteCache cache = CallSiteCache.cells.get(3);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(3, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(key, token);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static String logSite(int key, long token) {
        CallSiteCache cache = CallSiteCache.cells.get(4);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(4, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(key, token);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }
}
