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
import java.security.Key;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.AllArgsConstructor;
import lombok.Generated;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class VersionInfo {

    private final String name;
    private final String tag;
    private final String label;
    private final VersionFlags config;
    private final boolean enabled;

    private static String[] encryptedStrings;
    private static String[] decodedCache;
    private static long seed;
    private static int flagA;
    private static int flagB;
    private static long firstKey;
    private static int secondIndex;
    private static long secondKey;
    private static int thirdIndex;
    private static long thirdKey;
    private static long thirdKeyMask;
    private static int fourthIndex;
    private static int fourthIndexMask;
    private static long fourthKey;
    private static int fifthIndex;
    private static long fifthKey;
    private static long fifthKeyMask;
    private static int sixthIndex;
    private static long sixthKey;
    private static int cacheSize;
    private static int stringCount;

    // Decrypts the string at the given index on first use and caches it
    private static String a(int index, long keyPart) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long keyValue = keyPart ^ 0x74L ^ 0x47f3e5fc1c1780ddL;
        if (decodedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            }
            catch (Exception e) {
                throw new RuntimeException(MethodDescriptorDecoder.decode("", (byte)123, 68));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(keyValue >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte)(keyValue << i * 8 >>> 56);
            }
            DESKeySpec keySpec = new DESKeySpec(keyBytes);
            Key key = keyFactory.generateSecret(keySpec);
            IvParameterSpec ivSpec = new IvParameterSpec(new byte[8]);
            cipher.init(2, key, ivSpec);
            decodedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedCache[index];
    }

    // Links a call site to the static string decryptor of this class
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(VersionInfo.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(MethodDescriptorDecoder.decipher("", (byte)81, 67), VersionInfo.class.getClassLoader())).asType(type));
        }
        catch (Exception e) {
            throw new RuntimeException(BootstrapErrorDecoder.decode("", (byte)81, 68) + name + StringCipherA2.unmask("", (byte)81, 65) + type.toString(), e);
        }
    }

    // Fills the table of encrypted strings
    private static void loadStrings() {
        try {
            seed = 5447992149229818426L;
            long keyValue = seed ^ 0x47f3e5fc1c1780ddL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(keyValue >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte)(keyValue << i * 8 >>> 56);
            }
            DESKeySpec keySpec = new DESKeySpec(keyBytes);
            Key key = keyFactory.generateSecret(keySpec);
            IvParameterSpec ivSpec = new IvParameterSpec(new byte[8]);
            cipher.init(2, key, ivSpec);
            int count = 1;
            for (int i = 0; i < count; i++) {
                switch (i) {
                    case 0: {
                        encryptedStrings[0] = ButtonTextDecoder.unmask("", (byte)48, 65);
                        encryptedStrings[1] = StringCipherB2.decode("", (byte)48, 68);
                        encryptedStrings[2] = StringCipherH.decode("", (byte)48, 68);
                        encryptedStrings[3] = ChatTextDecoder.decrypt("", (byte)48, 69);
                        encryptedStrings[4] = StringCipherI.unscramble("", (byte)48, 66);
                        encryptedStrings[5] = StringCipherC.reveal("", (byte)48, 70);
                        break;
                    }
                    case 1: {
                        encryptedStrings[0] = ChatTextDecoder.reveal("", (byte)48, 70);
                        encryptedStrings[1] = ErrorMessageDecoder2.unmask("", (byte)48, 65);
                        encryptedStrings[2] = ErrorMessageDecoder1.decipher("", (byte)48, 67);
                        encryptedStrings[3] = StringCipherD.decrypt("", (byte)48, 69);
                        encryptedStrings[4] = StringCipherC.unscramble("", (byte)48, 66);
                        encryptedStrings[5] = StringCipherD.unscramble("", (byte)48, 66);
                        break;
                    }
                    case 2: {
                        encryptedStrings[0] = StringCipherG.decrypt("", (byte)48, 69);
                        break;
                    }
                    case 4: {
                        encryptedStrings[0] = MessageCipher.decrypt("", (byte)48, 69);
                        break;
                    }
                    default:
                        break;
                }
            }
        }
        catch (Throwable t) {
            throw rethrow$(t);
        }
    }

    @Override
    @Generated
    public String toString() {
        return site$0(flagA & flagB, firstKey) + this.getName() + site$1(secondIndex, secondKey) + this.getTag() + site$2(thirdIndex, thirdKey ^ thirdKeyMask) + this.getLabel() + site$3(fourthIndex & fourthIndexMask, fourthKey) + this.getConfig() + site$4(fifthIndex, fifthKey ^ fifthKeyMask) + this.isEnabled() + site$5(sixthIndex, sixthKey);
    }

    // Throws any throwable without declaring it
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String site$0(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodHandle handle$0() {
        Linkage$ linked = Linkage$.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage$.keep(1,
                        MethodHandles.lookup()
                        .findStatic(VersionInfo.class, "", type$0()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(1, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType type$0() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType type$1() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String site$1(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage$.keep(2, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String site$2(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage$.keep(3, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String site$3(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage$.keep(4, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String site$4(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage$.keep(5, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String site$5(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage$.keep(6, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    // Holds each linked call site, or the error raised while linking it
    private static final class Linkage$ {
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage$ keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage$(value, error));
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

    static {
        flagA = 0 >>> 53 | 0 << -53;
        flagB = Integer.reverse(-1);
        firstKey = Long.reverse(8235869434567514578L);
        secondIndex = Integer.reverse(Integer.MIN_VALUE);
        secondKey = Long.reverse(8235869434567514578L);
        thirdIndex = Integer.reverse(1073741824);
        thirdKey = Long.reverse(6650602365733099986L);
        thirdKeyMask = Long.reverse(3314649325744685056L);
        fourthIndex = 24576 >>> 173 | 24576 << -173;
        fourthIndexMask = Integer.reverse(-1);
        fourthKey = Long.reverse(8235869434567514578L);
        fifthIndex = Integer.reverse(536870912);
        fifthKey = Long.reverse(6650602365733099986L);
        fifthKeyMask = Long.reverse(3314649325744685056L);
        sixthIndex = Integer.reverse(-1610612736);
        sixthKey = Long.reverse(8235869434567514578L);
        cacheSize = 3145728 >>> 19 | 3145728 << ~19 + 1;
        stringCount = Integer.reverse(1610612736);
        decodedCache = new String[cacheSize];
        encryptedStrings = new String[stringCount];
        VersionInfo.loadStrings();
    }
}
