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
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.AllArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

@Setter
@Accessors(chain = true)
@AllArgsConstructor
public class SessionSettings implements Cloneable {

    private static int valueMask;
    private static int defaultDuration;
    static SessionSettings prototype;
    private static long keySeed;
    private static int decryptedCount = (64 >>> 229 | 64 << -229) & ~0;
    private static long keyB;
    private static String[] encryptedValues;
    private static long keyD;
    private static String[] decryptedValues;
    private static int seed;
    private static int encryptedCount = Integer.reverse(1073741824);
    private static long keyC;

    String name;
    String host;
    TimeUnit unit;
    int duration;

    static {
        seed = (0 >>> 68 | 0 << ~68 + 1) & ~0;
        keyB = Long.reverse(-9105745926726544993L);
        keyD = Long.reverse(-576460752303423488L);
        valueMask = Integer.reverse(Integer.MIN_VALUE);
        keyC = Long.reverse(8764537394679583135L);
        defaultDuration = 1610612736 >>> 189 | 1610612736 << ~189 + 1;
        decryptedValues = new String[decryptedCount];
        encryptedValues = new String[encryptedCount];
        loadEncryptedValues();
        prototype = new SessionSettings(linkSeedKey(seed, keyB ^ keyD), linkMaskValues(valueMask, keyC), TimeUnit.MILLISECONDS, defaultDuration);
    }

    private static void loadEncryptedValues() {
        try {
            keySeed = -465980212087650943L;
            long key = keySeed ^ 0x7f6459ac6b2bd577L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory sf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, sf.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int count = 1;
            for (int i = 0; i < count; i++) {
                switch (i) {
                    case 0:
                        encryptedValues[0] = LiteralDecoder.decode("", (byte) 33, 69);
                        encryptedValues[1] = TextDecoder.decode("", (byte) 33, 65);
                        break;
                    case 1:
                        encryptedValues[0] = CharDecoder.decode("", (byte) 33, 68);
                        encryptedValues[1] = SymbolDecoder.decode("", (byte) 33, 70);
                        break;
                    case 2:
                        encryptedValues[0] = TokenDecoder.decode("", (byte) 33, 67);
                        break;
                    case 4:
                        encryptedValues[0] = PhraseDecoder.decode("", (byte) 33, 70);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable raw) {
            throw rethrow(raw);
        }
    }

    public static SessionSettings copy() {
        try {
            return (SessionSettings) prototype.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }

    // Bootstrap for the linked call sites: binds them to the static decrypt method "a".
    private static Object bootstrap(MethodHandles.Lookup lookup, String caller, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(SessionSettings.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(ChunkStringHelper.decode("", (byte) 67, 67), SessionSettings.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(StringDecoder14.decode("", (byte) 67, 65) + caller + ArrayStringHelper.decode("", (byte) 67, 68) + type.toString(), e);
        }
    }

    // Looked up by name from bootstrap; decrypts and caches the value at the given index.
    private static String a(int index, long keyMask) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {

        long keyFinal = keyMask ^ 0x1fL ^ 0x7f6459ac6b2bd577L;

        if (decryptedValues[index] != null)
            return decryptedValues[index];

        Cipher cipher;
        SecretKeyFactory sf;
        try {
            cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            sf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
        } catch (Exception ex) {
            throw new RuntimeException(MethodDescriptorParser.decode("", (byte) 102, 65));
        }
        byte[] keyBytes = new byte[8];
        keyBytes[0] = (byte) (keyFinal >>> 56);
        for (int i = 1; i < 8; i++) {
            keyBytes[i] = (byte) (keyFinal << i * 8 >>> 56);
        }
        cipher.init(Cipher.DECRYPT_MODE, sf.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
        decryptedValues[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedValues[index])), StandardCharsets.UTF_8);

        return decryptedValues[index];
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable raw) throws T {
        throw (T) raw;
    }

    private static String linkSeedKey(int p0, long p1) {
        HybridBootstrap linked = HybridBootstrap.cells.get(0);
        if (linked == null) {
            try {
                linked = HybridBootstrap.keep(0, HybridBootstrap.site(bootstrapHandle(), MethodHandles.lookup(), "", callType()), null);
            } catch (LinkageError error) {
                linked = HybridBootstrap.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw HybridBootstrap.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        HybridBootstrap linked = HybridBootstrap.cells.get(1);
        if (linked == null) {
            try {
                linked = HybridBootstrap.keep(1, MethodHandles.lookup().findStatic(SessionSettings.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = HybridBootstrap.keep(1, null, HybridBootstrap.failure(error));
            } catch (LinkageError error) {
                linked = HybridBootstrap.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType callType() {
        Class<?>[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, parameters);
    }

    private static String linkMaskValues(int p0, long p1) {
        HybridBootstrap linked = HybridBootstrap.cells.get(2);
        if (linked == null) {
            try {
                linked = HybridBootstrap.keep(2, HybridBootstrap.site(bootstrapHandle(), MethodHandles.lookup(), "", callType()), null);
            } catch (LinkageError error) {
                linked = HybridBootstrap.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw HybridBootstrap.pass(thrown);
        }
    }

    private static final class HybridBootstrap {
        static final AtomicReferenceArray<HybridBootstrap> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        HybridBootstrap(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static HybridBootstrap keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new HybridBootstrap(value, error));
            return cells.get(index);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object made = bootstrap.invokeWithArguments(args);
                if (!(made instanceof CallSite callSite))
                    throw new ClassCastException();
                if (!callSite.getTarget().type().equals(args[2]))
                    throw new WrongMethodTypeException();
                return callSite;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException raw) {
            if (raw.getCause() instanceof LinkageError)
                return (LinkageError) raw.getCause();
            LinkageError error = new IncompatibleClassChangeError(raw.getMessage());
            if (raw instanceof IllegalAccessException)
                error = new IllegalAccessError(raw.getMessage());
            if (raw instanceof NoSuchMethodException)
                error = new NoSuchMethodError(raw.getMessage());
            if (raw instanceof NoSuchFieldException)
                error = new NoSuchFieldError(raw.getMessage());
            error.initCause(raw.getCause() != null ? raw.getCause() : raw);
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable raw) throws T {
            throw (T) raw;
        }
    }
}
