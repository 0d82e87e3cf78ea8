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

public class EncryptedTextReader {

    private static long textKey = Long.reverse(1213229089151200202L);
    private static long lineKey = Long.reverse(1213229089151200202L);
    private static long masterKey;
    private static int keyOffset = (0 >>> 206 | 0 << ~206 + 1) & ~0; // 0
    private static int keyMask = Integer.reverse(Integer.MIN_VALUE); // 1
    private static int cacheSize = Integer.reverse(1073741824); // 2
    private static int encryptedCount = 524288 >>> 178 | 524288 << -178; // 2
    private static int mask = Integer.reverse(-1); // -1
    private static String[] encryptedStrings = new String[encryptedCount];
    private static String[] decryptedCache = new String[cacheSize];

    static {
        // This must run after encryptedStrings and decryptedCache are assigned above, or
        // initStrings writes into a null array. It must also run before any call to a().
        initStrings();
    }

    public static List<String> readLines(File file) throws IOException {
        return readLines(file, StandardCharsets.UTF_8);
    }

    public static List<String> readLines(File file, Charset charset) throws IOException {
        List<String> lines = new ArrayList<>();
        // A missing file yields an empty list rather than an exception.
        if (file.exists()) {
            try (LineReader reader = openReader(file, charset)) {
                String line;
                while ((line = reader.readLine()) != null) {
                    lines.add(line);
                }
            }
        }
        return lines;
    }

    public static List<String> readLinesFromStream(InputStream stream) throws IOException {
        return readLines(stream, StandardCharsets.UTF_8);
    }

    public static List<String> readLines(InputStream stream, Charset charset) throws IOException {
        List<String> lines = new ArrayList<>();
        try (LineReader reader = openReaderWithCharset(stream, charset)) {
            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
        }
        return lines;
    }

    public static String readText(File file, Charset charset) throws IOException {
        List<String> lines = readLines(file, charset);
        return String.join(decryptCallB(keyOffset, textKey), lines);
    }

    public static String readText(File file) throws IOException {
        return readText(file, StandardCharsets.UTF_8);
    }

    public static String readText(InputStream stream) throws IOException {
        return readText(stream, StandardCharsets.UTF_8);
    }

    public static String readText(InputStream stream, Charset charset) throws IOException {
        List<String> lines = readLines(stream, charset);
        // The index is keyMask & mask, which is 1 & -1 = 1. The File variant passes keyOffset,
        // which is 0, so the two readText forms join with different cached slots.
        return String.join(decryptCallA(keyMask & mask, lineKey), lines);
    }

    @CheckReturnValue
    public static LineReader openReader(File file) {
        return openReader(file, StandardCharsets.UTF_8);
    }

    @CheckReturnValue
    public static LineReader openReader(File file, Charset charset) {
        try {
            return openReaderWithCharset(new FileInputStream(file), charset);
        } catch (FileNotFoundException e) {
            // Wrapped so openReader needs no throws clause. A file that exists at the readLines
            // check but cannot be opened still ends up here.
            throw new RuntimeException(e);
        }
    }

    @CheckReturnValue
    public static LineReader openReader(InputStream stream) {
        return openReaderWithCharset(stream, StandardCharsets.UTF_8);
    }

    @CheckReturnValue
    public static LineReader openReaderWithCharset(InputStream stream, Charset charset) {
        return new LineReader(stream, charset);
    }

    // Found by its name "a" from c(), so it keeps that name.
    private static String a(int index, long keySuffix) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long mainKey = 0x8E57DDE1ABB97DEBL;
        keySuffix = keySuffix ^ 0x2AL;
        mainKey = mainKey ^ keySuffix;
        // The result is cached per index only. The first caller's keySuffix fixes the text, and
        // later calls with another keySuffix get the cached value. There is no lock, so concurrent
        // first calls may both decrypt, and the last write wins.
        if (decryptedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{68, 69, 83, 47, 67, 66, 67, 47, 80, 75, 67, 83, 53, 80, 97, 100, 100, 105, 110, 103}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, 83}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoderK.reveal("\u048a\u0497\u0496\u0459\u0499\u0495\u0490\u0499\u04a4\u0493\u0460\u0493\u04a1\u04a8\u049e\u0498\u04a6\u04ac\u0468\u0801\u07f3\u07f0\u07d1\u07fd\u0805\u07e3\u0809\u080b\u07f4\u07fc\u07fb\u0808", (byte) 38, 67));
            }
            // Big-endian split: keyBytes[i] is byte i counted from the most significant. For
            // example, 0x0102030405060708 gives {1, 2, ..., 8}.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (mainKey >>> 56);
            for (int i = 1; i < 8; i++) keyBytes[i] = (byte) (mainKey << (i * 8) >>> 56);
            DESKeySpec keySpec = new DESKeySpec(keyBytes);
            SecretKey secretKey = secretKeyFactory.generateSecret(keySpec);
            // The IV is fixed, so the same key and input always decrypt to the same text.
            IvParameterSpec param = new IvParameterSpec(new byte[8]);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, param);
            // The index must be 0 or 1 because both arrays hold 2 entries. A null slot fails in
            // decode, and malformed Base64 throws IllegalArgumentException.
            byte[] result = cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index]));
            decryptedCache[index] = new String(result, StandardCharsets.UTF_8);
        }
        return decryptedCache[index];
    }

    private static void initStrings() {
        masterKey = 6040699693309258530L;
        long internalKey = masterKey ^ 0x8E57DDE1ABB97DEBL;
        try {
            Cipher cipher = Cipher.getInstance(new String(new byte[]{68, 69, 83, 47, 67, 66, 67, 47, 80, 75, 67, 83, 53, 80, 97, 100, 100, 105, 110, 103}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, 83}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (internalKey >>> 56);
            for (int i = 1; i < 8; i++) keyBytes[i] = (byte) (internalKey << (i * 8) >>> 56);
            DESKeySpec keySpec = new DESKeySpec(keyBytes);
            SecretKey secretKey = secretKeyFactory.generateSecret(keySpec);
            IvParameterSpec param = new IvParameterSpec(new byte[8]);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, param);
            int counter = 1;
            int idx = 0;
            // With idx 0 and counter 1, only case 0 runs, and it fills both slots.
            if (idx < counter) {
                switch (idx) {
                    case 0:
                        encryptedStrings[0] = EncodedStrings.decode("\u051a\u0507\u053e\u051a\u053a\u0522\u0507\u0506\u053a\u053e\u051c\u0515", (byte) 17, 69);
                        encryptedStrings[1] = MaskedStrings.decode("\u00ee\u00db\u0112\u00ee\u010e\u00f6\u00db\u00da\u010e\u0112\u00f0\u00e9", (byte) 17, 66);
                        break;
                    case 1:
                        encryptedStrings[0] = StringDecoderK.decode("\u00eb\u00e9\u00e5\u00ee\u00ec\u00fb\u00ec\u011a\u00fa\u0102\u011a\u00e9", (byte) 17, 65);
                        encryptedStrings[1] = StringDecoderK.unmask("\u00e8\u0112\u00f4\u00d4\u00ee\u0109\u00dc\u00fe\u00fe\u011c\u0100\u00e9", (byte) 17, 66);
                        break;
                    case 2:
                        encryptedStrings[0] = StringDecoderB2.decode("\u0421\u0440\u0455\u041a\u0435\u0464\u041e\u0425\u0421\u0439\u045a\u0443\u042d\u0442\u0467\u0422\u045a\u0468\u042e\u042a\u045e\u0440\u0448\u0469\u0457\u0431\u0456\u0467\u0435\u0456\u045d\u0474", (byte) 17, 67);
                        break;
                    case 4:
                        encryptedStrings[0] = DebugMessages.decode("\u0435\u042a\u041f\u045d\u0433\u0452\u0453\u0425\u0446\u0457\u0447\u0430", (byte) 17, 67);
                        break;
                }
            }
        } catch (Throwable throwable) {
            // Any failure, checked or not, leaves unwrapped. Thrown from class initialisation, it
            // surfaces as ExceptionInInitializerError, and the class is then unusable.
            throw rethrow(throwable);
        }
    }

    // Bootstrap for the call sites below; links them to a(int, long).
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(EncryptedTextReader.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DescriptorStrings.decode("\u0137\u0159\u015b\u013b\u015f\u017e\u0176\u018c\u0178\u0147\u0185\u017b\u0189\u0183\u014c\u0171\u0193\u0192\u018a\u0190\u018a\u015f", (byte) 72, 66), EncryptedTextReader.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(ErrorStrings.decode("\u0567\u0574\u0573\u0536\u0576\u0572\u056d\u0576\u0581\u0570\u053d\u0570\u057e\u0585\u057b\u0575\u0583\u0589\u0545\u08de\u08d0\u08cd\u08ae\u08da\u08e2\u08c0\u08e6\u08e8\u08d1\u08d9\u08d8\u08e5\u055e", (byte) 72, 70) + name + SeparatorStrings.decode("\u0149", (byte) 72, 66) + type.toString(), e);
        }
    }

    // Resolves its call site once through c() and keeps it in CallSiteCache.
    private static String decryptCallA(int index, long keySuffix) {
        // Slots are 0 for this method, 1 for the bootstrap handle and 2 for decryptCallB. A
        // linkage error is cached too, so every later call rethrows it without retrying.
        CallSiteCache cache = CallSiteCache.CACHE.get(0);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError ex) {
                cache = CallSiteCache.keep(0, null, ex);
            }
        }
        try {
            // invokeExact needs (int, long) -> String exactly, which is what siteType builds.
            // Changing a parameter type or the cast breaks the call with WrongMethodTypeException.
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(index, keySuffix);
        } catch (Throwable ex) {
            // Checked exceptions from a(), such as BadPaddingException, pass through unwrapped.
            throw CallSiteCache.pass(ex);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteCache cache = CallSiteCache.CACHE.get(1);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(EncryptedTextReader.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException ex) {
                cache = CallSiteCache.keep(1, null, CallSiteCache.failure(ex));
            } catch (LinkageError ex) {
                cache = CallSiteCache.keep(1, null, ex);
            }
        }
        return (MethodHandle) cache.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] classes = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, classes);
    }

    private static MethodType siteType() {
        Class<?>[] classes = {int.class, long.class};
        return MethodType.methodType(String.class, classes);
    }

    // Resolves its call site once through c() and keeps it in CallSiteCache.
    private static String decryptCallB(int index, long keySuffix) {
        CallSiteCache cache = CallSiteCache.CACHE.get(2);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError ex) {
                cache = CallSiteCache.keep(2, null, ex);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(index, keySuffix);
        } catch (Throwable ex) {
            throw CallSiteCache.pass(ex);
        }
    }

    /**
     * T is inferred as RuntimeException, so a checked throwable leaves without a throws clause.
     * The return type lets callers write "throw rethrow(...)".
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    // Holds a linked value, or the linkage error raised while linking it.
    private static final class CallSiteCache {
        static final AtomicReferenceArray<CallSiteCache> CACHE = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        CallSiteCache(Object v, LinkageError e) {
            this.value = v;
            this.error = e;
        }

        static CallSiteCache keep(int idx, Object value, LinkageError error) {
            // The first stored entry wins. A thread that loses the race drops its own entry and
            // returns the winner's, so all callers see one link result.
            CACHE.compareAndSet(idx, null, new CallSiteCache(value, error));
            return CACHE.get(idx);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle handle, Object... arguments) {
            try {
                Object made = handle.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // arguments[2] is the requested MethodType, and the linked target must match it
                // exactly.
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error ex) {
                throw ex;
            } catch (Throwable ex) {
                throw new BootstrapMethodError(ex);
            }
        }

        static Object constant(MethodHandle handle, Object... arguments) {
            try {
                // The handle must take at least two parameters, with a Lookup first. arguments[2]
                // is read as the Class whose identity passes the result through.
                if (handle.type().parameterCount() < 2 || handle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(handle.invokeWithArguments(arguments));
            } catch (Error ex) {
                throw ex;
            } catch (Throwable ex) {
                throw new BootstrapMethodError(ex);
            }
        }

        static LinkageError failure(ReflectiveOperationException checked) {
            // A LinkageError cause is returned as is. Otherwise the later checks override the
            // default, so the most specific matching error is kept, with the original cause
            // chained.
            if (checked.getCause() instanceof LinkageError) {
                return (LinkageError) checked.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(checked.getMessage());
            if (checked instanceof IllegalAccessException) {
                error = new IllegalAccessError(checked.getMessage());
            }
            if (checked instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(checked.getMessage());
            }
            if (checked instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(checked.getMessage());
            }
            error.initCause(checked.getCause() == null ? checked : checked.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
