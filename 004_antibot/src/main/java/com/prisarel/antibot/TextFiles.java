package com.prisarel.antibot;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.annotation.CheckReturnValue;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class TextFiles {

    private static int s0 = Integer.reverse(Integer.MIN_VALUE);
    private static int m0 = (-1 >>> 227 | -1 << -227) & ~0;
    private static long s1 = Long.reverse(5564063874601220928L);
    private static int s2 = (0 >>> 197 | 0 << ~197 + 1) & ~0;
    private static long k2 = Long.reverse(5275833498449509184L);
    private static long m2 = Long.reverse(288230376151711744L);
    private static String[] strCache;
    private static String[] encrypted;
    private static long key;
    private static int cacheSize = Integer.reverse(1073741824);
    private static int encryptedSize = 4096 >>> 75 | 4096 << ~75 + 1;

    static {
        strCache = new String[cacheSize];
        encrypted = new String[encryptedSize];
        initTables();
    }

    private static void initTables() {
        try {
            key = 206616388501105810L;
            long decodedKey = key ^ 0xad735f3320668eb3L;

            Cipher cipher = Cipher.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));
            SecretKeyFactory skf = SecretKeyFactory.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));

            byte[] foo = new byte[8];
            foo[0] = (byte) (int) (decodedKey >>> 56);
            for (int i = 1; i < 8; i++) {
                foo[i] = (byte) (int) (decodedKey << i * 8 >>> 56);
            }

            DESKeySpec keySpec = new DESKeySpec(foo);
            SecretKey secretKey = skf.generateSecret(keySpec);
            AlgorithmParameterSpec paramSpec = new IvParameterSpec(new byte[8]);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, paramSpec);

            for (int i = 0; i < 1; i++) {
                switch (i) {
                    case 0: {
                        encrypted[0] = ErrorMessageDecoder.decode("",
                                (byte) 83, 69);
                        encrypted[1] = MessageStringDC.decode("",
                                (byte) 83, 66);
                        break;
                    }
                    case 1: {
                        encrypted[0] = EncodedStrings09.decode("",
                                (byte) 83, 66);
                        encrypted[1] = ArrayDecoder.decode("",
                                (byte) 83, 66);
                        break;
                    }
                    case 2: {
                        encrypted[0] = DescriptorDecoder.decode("",
                                (byte) 83, 69);
                        break;
                    }
                    case 4: {
                        encrypted[0] = MessageStringDC.decodeString("",
                                (byte) 83, 65);
                        break;
                    }
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Resolved by name through the call-site bootstrap; decrypts and caches a table entry.
    private static String a(int id, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        key = key ^ 0x20L ^ 0xad735f3320668eb3L;
        if (strCache[id] == null) {
            Cipher cipher;
            SecretKeyFactory skf;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
                skf = SecretKeyFactory.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(ConfigStringD.decode("",
                        (byte) 99, 68));
            }

            byte[] foo = new byte[8];
            foo[0] = (byte) (int) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                foo[i] = (byte) (int) (key << i * 8 >>> 56);
            }

            DESKeySpec keySpec = new DESKeySpec(foo);
            SecretKey secretKey = skf.generateSecret(keySpec);
            AlgorithmParameterSpec paramSpec = new IvParameterSpec(new byte[8]);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, paramSpec);

            strCache[id] = new String(cipher.doFinal(Base64.getDecoder().decode(encrypted[id])), StandardCharsets.UTF_8);
        }
        return strCache[id];
    }

    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType typeText) {
        try {
            return new MutableCallSite(lookup.findStatic(TextFiles.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(BootstrapTextsE.decode("",
                            (byte) 18, 70), TextFiles.class.getClassLoader()))
                    .asType(typeText));
        } catch (Exception e) {
            throw new RuntimeException(CaptchaTexts.decode("",
                    (byte) 18, 66) + name + BootstrapTextsD.decode("",
                    (byte) 18, 70) + typeText.toString(), e);
        }
    }

    public static List<String> readLines(File file) throws IOException {
        return readLines(file, StandardCharsets.UTF_8);
    }

    public static List<String> readLines(File file, Charset charset) throws IOException {
        List<String> list = new ArrayList<>();
        if (file.exists()) {
            try (LineReader lineReader = open(file, charset)) {
                String s;
                while ((s = lineReader.readLine()) != null) {
                    list.add(s);
                }
            }
        }
        return list;
    }

    @CheckReturnValue
    public static LineReader open(File file) {
        return open(file, StandardCharsets.UTF_8);
    }

    @CheckReturnValue
    public static LineReader open(File file, Charset charset) {
        try {
            return open(new FileInputStream(file), charset);
        } catch (FileNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    public static String readString(File file) throws IOException {
        return readString(file, StandardCharsets.UTF_8);
    }

    public static String readString(File file, Charset cs) throws IOException {
        List<String> list = readLines(file, cs);
        return String.join(keySite(s2, k2 ^ m2), list);
    }

    public static List<String> readLines(InputStream inputStream) throws IOException {
        return readLines(inputStream, StandardCharsets.UTF_8);
    }

    public static List<String> readLines(InputStream inputStream, Charset charset) throws IOException {
        List<String> list = new ArrayList<>();
        try (LineReader lineReader = open(inputStream, charset)) {
            String s;
            while ((s = lineReader.readLine()) != null) {
                list.add(s);
            }
        }
        return list;
    }

    @CheckReturnValue
    public static LineReader open(InputStream inputStream) {
        return open(inputStream, StandardCharsets.UTF_8);
    }

    @CheckReturnValue
    public static LineReader open(InputStream inputStream, Charset charset) {
        return new LineReader(inputStream, charset);
    }

    public static String readString(InputStream inputStream) throws IOException {
        return readString(inputStream, StandardCharsets.UTF_8);
    }

    public static String readString(InputStream inputStream, Charset cs) throws IOException {
        List<String> list = readLines(inputStream, cs);
        return String.join(separatorSite(s0 & m0, s1), list);
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // Call sites are linked through the bootstrap on first use and cached.
    private static String separatorSite(int id, long key) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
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
                        .findStatic(TextFiles.class, "", bootstrapType()), null);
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

    private static String keySite(int id, long key) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(3);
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
}
