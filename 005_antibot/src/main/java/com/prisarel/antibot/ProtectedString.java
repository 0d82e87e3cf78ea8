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

import lombok.Generated;
import lombok.Getter;

public class ProtectedString {
    private static String[] decryptedCache;
    private static String[] encryptedStrings;
    private static int cacheSize;
    private static int encryptedSize;

    private static int replaceFromIndex = Integer.reverse(0);
    private static long replaceFromKey = Long.reverse(359430498167491724L);
    private static long replaceFromSalt = Long.reverse(-1585267068834414592L);
    private static int replaceToIndex = Integer.reverse(0x80000000);
    private static long replaceToKeyA = Long.reverse(359430498167491724L);
    private static long replaceToKeyB = Long.reverse(-1585267068834414592L);
    private static int prefixSeedA = 8192 >>> 204 | 8192 << -204;
    private static long prefixSeedB = Long.reverse(-1225836570666922868L);

    private static int midSeedA = Integer.reverse(0xC0000000);
    private static long midSeedB = Long.reverse(-1225836570666922868L);
    private static int tailSeedA = Integer.reverse(0x20000000);
    private static long tailSeedB = Long.reverse(-1225836570666922868L);
    private static long keySeed;

    @Getter
    private final String prefix;
    @Getter
    private final String suffix;

    static {
        cacheSize = 335544320 >>> 218 | 335544320 << -218;
        encryptedSize = Integer.reverse(0xA0000000);
        decryptedCache = new String[cacheSize];
        encryptedStrings = new String[encryptedSize];
        initEncryptedStrings();
    }

    @Generated
    public ProtectedString(String prefix, String suffix) {
        this.prefix = prefix;
        this.suffix = suffix;
    }

    // Resolved by its name "a" from the bootstrap method; decrypts and caches the string at the given index.
    private static String a(int index, long passphrase) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long key = passphrase ^ 0x57L ^ 0x92C7886BA6467063L;
        if (decryptedCache[index] == null) {
            SecretKeyFactory factory;
            Cipher cipher;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception exception) {
                throw new RuntimeException(StringDecoder06.message("", (byte) 78, 67));
            }
            byte[] data = new byte[8];
            data[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                data[i] = (byte) (key << i * 8 >>> 56);
            }
            cipher.init(2, factory.generateSecret(new DESKeySpec(data)), new IvParameterSpec(new byte[8]));
            decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedCache[index];
    }

    private static void initEncryptedStrings() {
        try {
            keySeed = 3544593749838348064L;
            long key = keySeed ^ 0x92C7886BA6467063L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] data = new byte[8];
            data[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                data[i] = (byte) (key << i * 8 >>> 56);
            }
            cipher.init(2, factory.generateSecret(new DESKeySpec(data)), new IvParameterSpec(new byte[8]));
            for (int i = 0, limit = 1; i < limit; ++i) {
                switch (i) {
                    case 0:
                        encryptedStrings[0] = StringDecoder06.fetch("", (byte) 53, 65);
                        encryptedStrings[1] = StringDecoder06.lookup("", (byte) 53, 66);
                        encryptedStrings[2] = StringDecoder15.resolve("", (byte) 53, 70);
                        encryptedStrings[3] = MessageDecoder.decode("", (byte) 53, 69);
                        encryptedStrings[4] = StringDecoderC4.decode("", (byte) 53, 69);
                        break;
                    case 1:
                        encryptedStrings[0] = StringDecoderD.fetch("", (byte) 53, 65);
                        encryptedStrings[1] = CipherMessages.resolve("", (byte) 53, 70);
                        encryptedStrings[2] = StringDecoderG.load("", (byte) 53, 68);
                        encryptedStrings[3] = ConfigStrings.load("", (byte) 53, 68);
                        encryptedStrings[4] = StringDecoder4.decode("", (byte) 53, 69);
                        break;
                    case 2:
                        encryptedStrings[0] = StringDecoder1.load("", (byte) 53, 68);
                        break;
                    case 4:
                        encryptedStrings[0] = StringDecoder04.fetch("", (byte) 53, 65);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public static ProtectedString create(String replacement, String string) {
        return new ProtectedString(string.replace(decodeReplaceFrom(replaceFromIndex, replaceFromKey ^ replaceFromSalt), decodeReplaceTo(replaceToIndex, replaceToKeyA ^ replaceToKeyB)), replacement);
    }

    // Throws any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    @Override
    @Generated
    public String toString() {
        return decodePrefix(prefixSeedA, prefixSeedB) + this.getPrefix() + decodeMiddle(midSeedA, midSeedB) + this.getSuffix() + decodeTail(tailSeedA, tailSeedB);
    }

    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(ProtectedString.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoder15.resolve("", (byte) 100, 70), ProtectedString.class.getClassLoader())).asType(type));
        } catch (Exception exception) {
            throw new RuntimeException(StringDecoderC4.decode("", (byte) 100, 69) + name + DecoderEleven.message("", (byte) 100, 67) + type.toString(), exception);
        }
    }

    private static String decodePrefix(int passphrase, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError failure) {
                linked = CallSiteLinkage.keep(0, null, failure);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(passphrase, key);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String decodeMiddle(int passphrase, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError failure) {
                linked = CallSiteLinkage.keep(2, null, failure);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(passphrase, key);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String decodeTail(int passphrase, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError failure) {
                linked = CallSiteLinkage.keep(3, null, failure);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(passphrase, key);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String decodeReplaceFrom(int passphrase, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError failure) {
                linked = CallSiteLinkage.keep(4, null, failure);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(passphrase, key);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String decodeReplaceTo(int passphrase, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError failure) {
                linked = CallSiteLinkage.keep(5, null, failure);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(passphrase, key);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(ProtectedString.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException failure) {
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(failure));
            } catch (LinkageError failure) {
                linked = CallSiteLinkage.keep(1, null, failure);
            }
        }
        return (MethodHandle)linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] arguments = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, arguments);
    }

    private static MethodType stringSiteType() {
        Class<?>[] arguments = new Class<?>[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, arguments);
    }

    // Lazily linked call sites and handles, one cell each, keeping either the value or the linkage failure.
    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(6);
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

        static Object site(MethodHandle handle, Object... args) {
            try {
                Object site = handle.invokeWithArguments(args);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)site).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle handle, Object... args) {
            try {
                if (handle.type().parameterCount() < 2 || handle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)args[2]).invoke(handle.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException source) {
            if (source.getCause() instanceof LinkageError) {
                return (LinkageError)source.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(source.getMessage());
            if (source instanceof IllegalAccessException) {
                error = new IllegalAccessError(source.getMessage());
            }
            if (source instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(source.getMessage());
            }
            if (source instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(source.getMessage());
            }
            error.initCause(source.getCause() == null ? source : source.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable source) throws T {
            throw (T) source;
        }
    }

}
