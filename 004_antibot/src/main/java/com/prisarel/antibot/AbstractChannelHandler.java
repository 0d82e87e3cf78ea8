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
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.RequiredArgsConstructor;
import lombok.SneakyThrows;

@RequiredArgsConstructor
public abstract class AbstractChannelHandler<V extends BotPlugin<?>> implements MessageHandler {

    private static int unhandledResult;
    private static long nullMessageKey;
    private static int nullPayloadIndexMask;
    private static long keySeed;
    private static int forwardedResult;
    private static int decryptedCacheSize;
    private static int nullPayloadIndexBits;
    private static long nullPayloadKey;
    private static int delegatedResult;
    private static int emptyMessageIndex;
    private static int encryptedCount;
    private static int nullMessageIndexMask = (0 >>> 171 | 0 << ~171 + 1) & ~0;
    private static long emptyMessageKey;
    private static int nullMessageIndexBits = Integer.reverse(-1);
    private static String[] DECRYPTED_STRINGS;
    private static String[] ENCRYPTED_STRINGS;

    protected final V session;

    static {
        nullMessageKey = Long.reverse(-1668313224016451234L);
        emptyMessageIndex = 4194304 >>> 86 | 4194304 << ~86 + 1;
        emptyMessageKey = Long.reverse(-1668313224016451234L);
        nullPayloadIndexMask = Integer.reverse(1073741824);
        nullPayloadIndexBits = -1 >>> 122 | -1 << -122;
        nullPayloadKey = Long.reverse(-1668313224016451234L);
        delegatedResult = 64 >>> 38 | 64 << -38;
        forwardedResult = (256 >>> 200 | 256 << -200) & ~0;
        unhandledResult = Integer.reverse(0);
        decryptedCacheSize = (96 >>> 165 | 96 << ~165 + 1) & ~0;
        encryptedCount = Integer.reverse(-1073741824);
        DECRYPTED_STRINGS = new String[decryptedCacheSize];
        ENCRYPTED_STRINGS = new String[encryptedCount];
        initEncryptedStrings();
    }

    // Bootstrap for the dynamic call sites that resolve the encrypted strings through a(int, long)
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(AbstractChannelHandler.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorText.reveal("",
                    (byte) 77, 69), AbstractChannelHandler.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            throw new RuntimeException(ErrorPrefixText.reveal("",
                    (byte) 77, 69) + name + ErrorSeparatorText.decode("", (byte) 77, 66)
                    + type.toString(), e);
        }
    }

    @Override
    public boolean dispatch(PlayerSession delegate, ValidationTarget target, Object message, byte[] decoded) {
        if (message == null) {
            throw new IllegalArgumentException(nullMessageError(nullMessageIndexMask & nullMessageIndexBits, nullMessageKey));
        }
        if (message instanceof String && ((String) message).isEmpty()) {
            throw new IllegalArgumentException(emptyMessageError(emptyMessageIndex, emptyMessageKey));
        }
        if (decoded == null) {
            throw new IllegalArgumentException(nullPayloadError(nullPayloadIndexMask & nullPayloadIndexBits, nullPayloadKey));
        }
        if (delegate != null) {
            delegate.handle(session, target, message, decoded);
            return delegatedResult != 0;
        }
        for (PlayerSession playerSession : session.getSessionManager().getSessions()) {
            if (playerSession.isActive()) {
                playerSession.handle(session, target, message, decoded);
                return forwardedResult != 0;
            }
        }
        return unhandledResult != 0;
    }

    @SneakyThrows
    private static void initEncryptedStrings() {
        keySeed = 8833131430473046875L;
        long key = keySeed ^ 0xd115040fc1700f27L;
        Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
        byte[] keyBytes = new byte[8];
        keyBytes[0] = (byte) (int) (key >>> 56);
        for (int i = 1; i < 8; i++) {
            keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
        }
        cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)),
                new IvParameterSpec(new byte[8]));
        int count = 1;
        for (int index = 0; index < count; index++) {
            switch (index) {
                case 0:
                    ENCRYPTED_STRINGS[0] = MaskedText.unscramble("",
                            (byte) 77, 70);
                    ENCRYPTED_STRINGS[1] = ObscuredText.decrypt("",
                            (byte) 77, 65);
                    ENCRYPTED_STRINGS[2] = HiddenText.reveal("",
                            (byte) 77, 69);
                    break;
                case 1:
                    ENCRYPTED_STRINGS[0] = HiddenText.reveal("",
                            (byte) 77, 69);
                    ENCRYPTED_STRINGS[1] = CipherText.decrypt("",
                            (byte) 77, 65);
                    ENCRYPTED_STRINGS[2] = DescriptorText.decrypt("",
                            (byte) 77, 65);
                    break;
                case 2:
                    ENCRYPTED_STRINGS[0] = ScrambledText.unmask("",
                            (byte) 77, 67);
                    break;
                case 4:
                    ENCRYPTED_STRINGS[0] = EncodedText.unscramble("",
                            (byte) 77, 70);
                    break;
                default:
                    break;
            }
        }
    }

    // Decrypts and caches the string at the given index; looked up by name from the call site bootstrap
    private static String a(int id, long nonce) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long key = nonce ^ 0x4cL ^ 0xd115040fc1700f27L;
        if (DECRYPTED_STRINGS[id] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
            } catch (Exception ex) {
                throw new RuntimeException(ScrambledText.unmask("",
                        (byte) 100, 67));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            DECRYPTED_STRINGS[id] = new String(cipher.doFinal(Base64.getDecoder().decode(ENCRYPTED_STRINGS[id])), StandardCharsets.UTF_8);
        }
        return DECRYPTED_STRINGS[id];
    }

    private static String nullMessageError(int index, long key) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup()
                        .findStatic(AbstractChannelHandler.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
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

    private static String emptyMessageError(int index, long key) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String nullPayloadError(int index, long key) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Caches each linked call site, or the error that linking it raised
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(4);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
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
