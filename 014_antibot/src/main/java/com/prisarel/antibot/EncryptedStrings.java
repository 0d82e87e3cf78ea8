package com.prisarel.antibot;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Generated;

public class EncryptedStrings {

    private static int stringIndex0 = Integer.reverse(0);

    private static long masterKey;

    private static String[] encoded = new String[5];

    private static String[] decoded = new String[5];

    private static final long _cipherKey = Long.reverse(4208054732143232112L);

    private static final int stringIndex1 = Integer.reverse(Integer.MIN_VALUE);

    private static final long _cipherKey1 = Long.reverse(4208054732143232112L);

    private static final int stringIndex2 = 1048576 >>> 19 | 1048576 << ~19 + 1;

    private static final int stringMask2 = Integer.reverse(-1);

    private static final long _cipherKey2 = Long.reverse(4208054732143232112L);

    private static final int stringIndex3 = Integer.reverse(-1073741824);

    private final String title;

    private final String version;

    private final List<String> entries;

    @Nullable
    private final Path directory;

    private static final long _cipherKey3 = Long.reverse(3919824355991520368L);

    private static final long _cipherKey4 = Long.reverse(864691128455135232L);

    private static final int stringIndex4 = Integer.reverse(536870912);

    private static final int stringMask4 = -1 >>> 102 | -1 << ~102 + 1;

    private static final long _cipherKey5 = Long.reverse(4208054732143232112L);

    @Generated
    public EncryptedStrings(String title, String version, List<String> entries, @Nullable Path directory) {
        this.title = title;
        this.version = version;
        this.entries = entries;
        this.directory = directory;
    }

    // Decrypts the string at the given index once and caches it; looked up by name from the bootstrap.
    private static String a(int index, long cipherKey) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException,
            BadPaddingException, IllegalBlockSizeException {
        long secretKey = cipherKey ^ 0x30 ^ 0x24f6471c449abfbdL;
        if (decoded[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(LabelDecoder.decode("", (byte) 5, 69));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (secretKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (secretKey << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decoded[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encoded[index])), StandardCharsets.UTF_8);
        }
        return decoded[index];
    }

    private static Object bootstrap(MethodHandles.Lookup methodHandles, String desc, MethodType methodType) {
        try {
            return new MutableCallSite(methodHandles.findStatic(
                            EncryptedStrings.class, new String(new byte[] { 97 }, StandardCharsets.UTF_8),
                            MethodType.fromMethodDescriptorString(PhraseDecoder.decode("", (byte) 97, 69), EncryptedStrings.class.getClassLoader()))
                    .asType(methodType));
        } catch (Exception e) {
            throw new RuntimeException(MessageDecoder.expand("", (byte) 97, 66) + desc
                    + TokenDecoder.unwrap("", (byte) 97, 68) + methodType.toString(), e);
        }
    }

    @Generated
    public String getTitle() {
        return this.title;
    }

    @Override
    @Generated
    public String toString() {
        return decodeSite0(stringIndex0, _cipherKey) + this.getTitle()
                + decodeSite1(stringIndex1, _cipherKey1) + this.getVersion()
                + decodeSite2(stringIndex2 & stringMask2, _cipherKey2) + this.getEntries()
                + decodeSite3(stringIndex3, _cipherKey3 ^ _cipherKey4) + this.getDirectory()
                + decodeSite4(stringIndex4 & stringMask4, _cipherKey5);
    }

    private static void initEncoded() {
        try {
            masterKey = 1018151116837250668L;
            long secretKey = masterKey ^ 0x24f6471c449abfbdL;
            Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (secretKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (secretKey << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int count = 1;
            for (int n = 0; n < count; n++) {
                switch (n) {
                    case 0:
                        encoded[0] = SymbolDecoder.unwrap("", (byte) 28, 68);
                        encoded[1] = PhraseDecoder.expand("", (byte) 28, 66);
                        encoded[2] = ScriptDecoder.unmask("", (byte) 28, 70);
                        encoded[3] = CaptionDecoder.restore("", (byte) 28, 67);
                        encoded[4] = FragmentDecoder.decode("", (byte) 28, 69);
                        break;
                    case 1:
                        encoded[0] = LiteralDecoder.resolve("", (byte) 28, 65);
                        encoded[1] = TokenDecoder.resolve("", (byte) 28, 65);
                        encoded[2] = GlyphDecoder.unmask("", (byte) 28, 70);
                        encoded[3] = LiteralDecoder.restore("", (byte) 28, 67);
                        encoded[4] = SnippetDecoder.unmask("", (byte) 28, 70);
                        break;
                    case 2:
                        encoded[0] = MessageDecoder.decode("", (byte) 28, 69);
                        break;
                    case 4:
                        encoded[0] = SymbolDecoder.restore("", (byte) 28, 67);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    @Nullable
    @Generated
    public Path getDirectory() {
        return this.directory;
    }

    @Generated
    public List<String> getEntries() {
        return this.entries;
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String decodeSite0(int callerID, long itemID) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(callerID, itemID);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(EncryptedStrings.class, "", bootstrapType()),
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

    private static MethodType siteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String decodeSite1(int callerID, long itemID) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(callerID, itemID);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decodeSite2(int callerID, long itemID) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(callerID, itemID);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decodeSite3(int callerID, long itemID) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(callerID, itemID);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decodeSite4(int callerID, long itemID) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(callerID, itemID);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    @Generated
    public String getVersion() {
        return this.version;
    }

    // Lazily linked call sites and handles, each kept once in its own cell.
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(6);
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

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    static {
        initEncoded();
    }
}
