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
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Generated;

public abstract class AbstractMessageListener<V extends PluginFacade<?>> implements JsonFrameCodec {

   protected final V context;
    private static long maskA;
    private static long maskD;
    private static int nullArgMessageId;
    private static String[] decryptedStrings;
    private static int nullMessageId = 0 >>> 85 | 0 << -85;
    private static String[] encryptedStrings;
    private static int encryptedCount;
    private static int delegatedResult;
    private static long maskC;
    private static int listedResult;
    private static int decryptedCount;
    private static long decryptKey;
    private static long maskB;
    private static int defaultResult;
    private static int emptyMessageId;
    private static int nullArgMask;

    static {
        maskA = Long.reverse(-6370548436692536788L);
        maskB = Long.reverse(-2305843009213693952L);
        emptyMessageId = (32768 >>> 15 | 32768 << ~15 + 1) & ~0;
        maskC = Long.reverse(5158666609375932972L);
        nullArgMessageId = Integer.MIN_VALUE >>> 254 | Integer.MIN_VALUE << -254;
        nullArgMask = (-1 >>> 60 | -1 << ~60 + 1) & ~0;
        maskD = Long.reverse(5158666609375932972L);
        delegatedResult = Integer.reverse(Integer.MIN_VALUE);
        listedResult = (32768 >>> 239 | 32768 << -239) & ~0;
        defaultResult = 0 >>> 37 | 0 << ~37 + 1;
        decryptedCount = Integer.reverse(-1073741824);
        encryptedCount = 12288 >>> 12 | 12288 << ~12 + 1;
        decryptedStrings = new String[decryptedCount];
        encryptedStrings = new String[encryptedCount];
        getConfigFile();
    }

    @Override
    public boolean validateWith(BotSession session, ActionType actionType, Object payload, byte[] data) {
        if (payload == null) throw new IllegalArgumentException(decryptSite0(nullMessageId, maskA ^ maskB));
        if (payload instanceof String && ((String) payload).isEmpty()) throw new IllegalArgumentException(decryptSite1(emptyMessageId, maskC));
        if (data == null) throw new IllegalArgumentException(decryptSite2(nullArgMessageId & nullArgMask, maskD));
        if (session != null) {
            session.handlePacket(context, actionType, payload, data);
            return delegatedResult != 0;
        }

        // Without an explicit session, the first active one handles the packet
        for (BotSession checker : context.getConfigFile().getCore()) {
            if (checker.isActive()) {
                checker.handlePacket(context, actionType, payload, data);
                return listedResult != 0;
            }
        }
        return defaultResult != 0;
    }

    // Looked up by name from the bootstrap method; decrypts and caches the string at the given index
    private static String a(int start, long crypt) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        final long key = crypt ^ 7 ^ 0xE69286175F084AC2L;
        final String name = decryptedStrings[start];

        if (name == null) {
            final Cipher c;
            final SecretKeyFactory skf;
            try {
                c = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception ignored) {
                throw new RuntimeException(CipherTextDecoder.decode("", (byte) 17, 70));
            }
            final byte[] raw = new byte[8];
            raw[0] = (byte) ((key >>> 56));
            for (int i = 1; i < 8; i++) {
                raw[i] = (byte) ((key << (i * 8) >>> 56));
            }
            final DESKeySpec ks = new DESKeySpec(raw);
            final SecretKey key2 = skf.generateSecret(ks);
            c.init(Cipher.DECRYPT_MODE, key2, new IvParameterSpec(new byte[8]));
            decryptedStrings[start] = new String(c.doFinal(Base64.getDecoder().decode(encryptedStrings[start])), StandardCharsets.UTF_8);
        }

        return decryptedStrings[start];
    }

    // Prepares the decryption cipher and fills the encrypted string table
    private static void getConfigFile() {
        try {
            decryptKey = 3769127444049750501L;
            final long key = decryptKey ^ 0xE69286175F084AC2L;
            final Cipher c = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            final SecretKeyFactory skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            final byte[] raw = new byte[8];
            raw[0] = (byte) ((key >>> 56));
            for (int i = 1; i < 8; i++) {
                raw[i] = (byte) ((key << (i * 8) >>> 56));
            }
            final DESKeySpec ks = new DESKeySpec(raw);
            final SecretKey key2 = skf.generateSecret(ks);
            c.init(Cipher.DECRYPT_MODE, key2, new IvParameterSpec(new byte[8]));
            final int count = 1;
            for (int x = 0; x < count; x++) {
                switch (x) {
                    case 0 -> {
                        encryptedStrings[0] = CipherUtil.decode("", (byte) 125, 69);
                        encryptedStrings[1] = CipherUtil.decodeAlternate("", (byte) 125, 68);
                        encryptedStrings[2] = MessageSender.decode("", (byte) 125, 68);
                    }
                    case 1 -> {
                        encryptedStrings[0] = StringDecoder22.decode("", (byte) 125, 65);
                        encryptedStrings[1] = MethodTypeDecoder.decode("", (byte) 125, 67);
                        encryptedStrings[2] = MethodTypeDecoder.decodeAlternate("", (byte) 125, 65);
                    }
                    case 2 -> encryptedStrings[0] = StringCipherWrapper.decode("", (byte) 125, 68);
                    case 4 ->
                            encryptedStrings[0] = ChannelStringsD.decode("", (byte) 125, 67);
                }
            }
        } catch (Throwable $ex) {
            throw rethrow($ex);
        }
    }

    @Generated
    public AbstractMessageListener(V context) {
        this.context = context;
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable it) throws T {
        throw (T) it;
    }

    private static String decryptSite0(int start, long crypt) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(decryptHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(start, crypt);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static MethodHandle decryptHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1,
                        MethodHandles.lookup().findStatic(AbstractMessageListener.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(1, null, error);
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

    private static String decryptSite1(int start, long crypt) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(decryptHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(start, crypt);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decryptSite2(int start, long crypt) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(decryptHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(start, crypt);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static final class CallSiteLinkage {

        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(4);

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
            } catch (Error e) {
                throw e;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2])
                        .invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error e) {
                throw e;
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
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(AbstractMessageListener.class, new String(new byte[]{0x61}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(ChannelStringsD.decodeAlternate("", (byte) 122, 70), AbstractMessageListener.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(StringDecoder.decode("", (byte) 122, 69) + name + StringDecoder7.decode("", (byte) 122, 68) + type.toString(), e);
        }
    }
}
