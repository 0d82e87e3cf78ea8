/*
 * Provides helpers that read a stream or a file as a list of lines or as one joined string. The
 * separator used for joining comes from a lazily linked call site that decrypts a stored string.
 * The static initializer sets the numeric seeds, sizes both string arrays and calls initStrings to
 * fill the encrypted table, so every helper depends on that having finished. readAllText and
 * readFileText go through decryptStringSite or decryptStringSite2, which build a MutableCallSite
 * once via the bootstrap c, cache it in CallSiteCache.cells and invoke its target, method a.
 * Method a decrypts the Base64 entry at the given index and memoizes the plaintext in
 * decryptedStrings.
 */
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
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class StringDecryptor8 {
    /**
     * Base64 ciphertexts filled by initStrings, indexed the same way as decryptedStrings.
     */
    private static String[] encryptedStrings;
    /**
     * keyHigh and seedD are XORed together in readFileText to form the key argument for the second
     * call site.
     */
    private static long keyHigh;
    private static long seedG;
    private static long seedD;
    private static long cipherKeySeed;
    private static int decryptedCount;
    /**
     * emptyArrayLength & intSeedF gives the index that readAllText passes, and seedG is its key
     * argument.
     */
    private static int emptyArrayLength;
    private static int intSeedF;
    /**
     * Plaintext cache; an entry stays null until method a decrypts that index successfully.
     */
    private static String[] decryptedStrings;
    private static int decryptedStringCache;
    private static int encryptedCount;

    static {
        decryptedStringCache = Integer.reverse(0);
        keyHigh = Long.reverse(4072059724124477793L);
        seedD = Long.reverse(5476377146882523136L);
        emptyArrayLength = (536870912 >>> 61 | 536870912 << ~61 + 1) & ~0;
        intSeedF = (-1 >>> 96 | -1 << ~96 + 1) & ~0;
        seedG = Long.reverse(8395515366400153953L);
        decryptedCount = Integer.reverse(1073741824);
        encryptedCount = Integer.reverse(1073741824);
        // Both arrays must be allocated before initStrings runs, because it writes into
        // encryptedStrings directly.
        decryptedStrings = new String[decryptedCount];
        encryptedStrings = new String[encryptedCount];
        initStrings();
    }

    /**
     * Reads until readLine returns null, so an empty stream yields an empty list.
     * try-with-resources closes the reader even if a read throws.
     */
    public static List<String> readLines(InputStream stream, Charset charset) throws IOException {
        List list = new ArrayList();

        try (LineReader lr = openLineReader(stream, charset)) {
            String line;
            while ((line = lr.readLine()) != null) {
                list.add(line);
            }
        }

        return list;
    }

    /**
     * Any Throwable, checked or not, is rethrown as-is through rethrowUnchecked, so a failure here
     * propagates out of the static initializer.
     */
    private static void initStrings() {
        try {
            cipherKeySeed = -8747475875806887652L;

            long key = cipherKeySeed ^ 0x916c3b1660fff1f6L;
            byte[] alg;

            {
                Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) 68, (byte) 69, (byte) 83, (byte) 47, (byte) 67, (byte) 66, (byte) 67, (byte) 47, (byte) 80, (byte) 75, (byte) 67, (byte) 83, (byte) 53, (byte) 80, (byte) 97, (byte) 100, (byte) 100, (byte) 105, (byte) 110, (byte) 103}, StandardCharsets.UTF_8));
                SecretKeyFactory keyFac = SecretKeyFactory.getInstance(new String(new byte[]{(byte) 68, (byte) 69, (byte) 83}, StandardCharsets.UTF_8));
                alg = new byte[8];
                // Builds the 8 key bytes big-endian from the 64-bit key, in the same way method a
                // does.
                alg[0] = (byte) ((int) (key >>> 56));

                for (int keyBytes = 1; keyBytes < 8; ++keyBytes) {
                    alg[keyBytes] = (byte) ((int) (key << keyBytes * 8 >>> 56));
                }

                // Mode 2 is Cipher.DECRYPT_MODE. The IV is eight zero bytes.
                cipher.init(2, keyFac.generateSecret(new DESKeySpec(alg)), new IvParameterSpec(new byte[8]));
            }

            // With count at 1 the loop body runs once, for n = 0, so case 0 supplies the entries
            // at indices 0 and 1.
            int count = 1;
            for (int n = 0; n < count; ++n) {
                switch (n) {
                    case 0:
                        encryptedStrings[0] = MessageTextG.decode("\u0514\u0532\u053a\u0501\u053a\u0528\u0501\u0536\u053e\u0546\u0521\u0512", (byte) 14, 70);
                        encryptedStrings[1] = LabelDecoder.decode("\u0429\u0447\u044f\u0416\u044f\u043d\u0416\u044b\u0453\u045b\u0436\u0427", (byte) 14, 67);
                        break;
                    case 1:
                        encryptedStrings[0] = MessageTextX.decode("\u00f2\u00e8\u00cd\u00ea\u010e\u00d6\u00ec\u00e4\u00e6\u00ea\u0118\u00e3", (byte) 14, 66);
                        encryptedStrings[1] = LiteralDecoderFive.decode("\u0437\u0411\u042d\u044e\u045b\u0413\u0431\u043d\u0428\u0435\u045c\u0427", (byte) 14, 67);
                        break;
                    case 2:
                        encryptedStrings[0] = StringDecoderD2.decode("\u0513\u052d\u0535\u0537\u0507\u04fe\u0537\u0529\u0516\u0518\u0529\u053e\u0508\u0522\u0520\u051f\u0552\u0542\u0554\u0511\u0527\u0546\u051d\u051e", (byte) 14, 69);
                        break;
                    case 3:
                    default:
                        break;
                    case 4:
                        encryptedStrings[0] = MessageTextX.unscramble("\u0445\u0410\u0455\u045c\u0425\u0416\u0452\u041b\u0438\u042f\u041d\u043c\u0455\u043c\u0445\u0423\u0453\u046a\u0464\u046c\u046c\u044b\u043c\u0421\u0422\u042e\u045d\u0425\u0460\u044f\u0467\u046a", (byte) 14, 68);
                }
            }

        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    // Keeps the name "a": the call-site bootstrap looks it up by that name.
    private static String a(int index, long l) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key depends only on the caller's long argument, so the same (index, l) pair always
        // yields the same plaintext.
        long key = l ^ 0x32L ^ 0x916c3b1660fff1f6L;
        // Decrypts only on a cache miss. Concurrent first calls may each decrypt, but each stores
        // a string with the same content.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFac;

            try {
                cipher = Cipher.getInstance(new String(new byte[]{(byte) 68, (byte) 69, (byte) 83, (byte) 47, (byte) 67, (byte) 66, (byte) 67, (byte) 47, (byte) 80, (byte) 75, (byte) 67, (byte) 83, (byte) 53, (byte) 80, (byte) 97, (byte) 100, (byte) 100, (byte) 105, (byte) 110, (byte) 103}, StandardCharsets.UTF_8));
                keyFac = SecretKeyFactory.getInstance(new String(new byte[]{(byte) 68, (byte) 69, (byte) 83}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Only failure to obtain the cipher or key factory is wrapped here. Key, padding
                // and block-size errors propagate as the declared checked exceptions.
                throw new RuntimeException(MessageTextV.decode("\u04db\u04e8\u04e7\u04aa\u04ea\u04e6\u04e1\u04ea\u04f5\u04e4\u04b1\u04e4\u04f2\u04f9\u04ef\u04e9\u04f7\u04fd\u04b9\u0852\u0844\u0841\u0822\u084e\u0856\u0834\u085a\u085c\u0845\u084d\u084c\u0859", (byte) 65, 67));
            }

            byte[] keyBytes = new byte[8];

            // Byte i is the i-th most significant byte of key. For example, key 0x0102030405060708
            // gives bytes 01, 02, …, 08.
            keyBytes[0] = (byte) ((int) (key >>> 56));

            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) ((int) (key << i * 8 >>> 56));
            }

            cipher.init(2, keyFac.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Decodes Base64, decrypts and reads the bytes as UTF-8. If doFinal throws, the entry
            // stays null and the next call retries.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }

        return decryptedStrings[index];
    }

    /**
     * Joins the lines with the separator resolved through the first call site. An empty list gives
     * an empty string.
     */
    public static String readAllText(InputStream stream, Charset charset) throws IOException {
        List list = readLines(stream, charset);
        return String.join(decryptStringSite(emptyArrayLength & intSeedF, seedG), list);
    }

    public static String readFileText(File file) throws IOException {
        return readFileText(file, StandardCharsets.UTF_8);
    }

    /**
     * The returned reader holds the stream open, so the caller must use and close it.
     */
    @CheckReturnValue
    public static LineReader openLineReader(InputStream stream) {
        return openLineReader(stream, StandardCharsets.UTF_8);
    }

    @CheckReturnValue
    public static LineReader openLineReader(InputStream stream, Charset charset) {
        return new LineReader(stream, charset);
    }

    public static List<String> readLines(File file) throws IOException {
        return readLines(file, StandardCharsets.UTF_8);
    }

    @CheckReturnValue
    public static LineReader openFileReader(File file) {
        return openFileReader(file, StandardCharsets.UTF_8);
    }

    @CheckReturnValue
    public static LineReader openFileReader(File file, Charset charset) {
        try {
            // The opened stream is handed to the returned LineReader. FileNotFoundException, for
            // example when the file vanishes after an exists check, is rethrown unchecked.
            FileInputStream stream = new FileInputStream(file);
            return openLineReader(stream, charset);
        } catch (FileNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    public static String readAllText(InputStream stream) throws IOException {
        return readAllText(stream, StandardCharsets.UTF_8);
    }

    public static List<String> readLines(InputStream stream) throws IOException {
        return readLines(stream, StandardCharsets.UTF_8);
    }

    /**
     * A missing file yields an empty list rather than an exception.
     */
    public static List<String> readLines(File file, Charset charset) throws IOException {
        List lines = new ArrayList();
        if (file.exists()) {
            try (LineReader reader = openFileReader(file, charset)) {
                String line;
                while ((line = reader.readLine()) != null) {
                    lines.add(line);
                }
            }
        }
        return lines;
    }

    // Call-site bootstrap; keeps the name "c" because it is looked up by that name.
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(StringDecryptor8.class, new String(new byte[]{(byte) 97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(LiteralDecoderNine.decode("\u04b5\u04d7\u04d9\u04b9\u04dd\u04fc\u04f4\u050a\u04f6\u04c5\u0503\u04f9\u0507\u0501\u04ca\u04ef\u0511\u0510\u0508\u050e\u0508\u04dd", (byte) 72, 68), StringDecryptor8.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(ErrorMessageDecoder.decode("\u0567\u0574\u0573\u0536\u0576\u0572\u056d\u0576\u0581\u0570\u053d\u0570\u057e\u0585\u057b\u0575\u0583\u0589\u0545\u08de\u08d0\u08cd\u08ae\u08da\u08e2\u08c0\u08e6\u08e8\u08d1\u08d9\u08d8\u08e5\u055e", (byte) 72, 70) + name + StringDecoderD.decode("\u0149", (byte) 72, 66) + type.toString(), e);
        }
    }

    public static String readFileText(File file, Charset charset) throws IOException {
        List list = readLines(file, charset);
        // Same join as readAllText, but the separator comes from the second call site with its own
        // index and key.
        return String.join(decryptStringSite2(decryptedStringCache, keyHigh ^ seedD), list);
    }

    /**
     * The unchecked cast to T is erased, so any Throwable, checked included, escapes without being
     * declared. The RuntimeException return type lets callers write throw.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable e) throws T {
        throw (T) e;
    }

    private static String decryptStringSite(int index, long key) {
        // Cell 0 caches either this site's CallSite or the LinkageError raised while linking it.
        StringDecryptor8.CallSiteCache linked = (StringDecryptor8.CallSiteCache) StringDecryptor8.CallSiteCache.cells.get(0);
        if (linked == null) {
            try {
                linked = StringDecryptor8.CallSiteCache.keep(0, StringDecryptor8.CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptStringType()), null);
            } catch (LinkageError error) {
                // Caching the error means every later call rethrows the same LinkageError from
                // get() instead of retrying the link.
                linked = StringDecryptor8.CallSiteCache.keep(0, (Object) null, error);
            }
        }

        CallSite callSite = (CallSite) linked.get();

        try {
            // invokeExact needs the exact (int, long) to String type; site() has already checked
            // that the target's type equals decryptStringType().
            return (String) callSite.getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            // Rethrows whatever the target threw, including checked exceptions from a, without
            // wrapping.
            throw StringDecryptor8.CallSiteCache.pass(thrown);
        }
    }

    /**
     * Cell 1 holds the handle to bootstrap c, which both call sites share. Reflective failures are
     * converted to LinkageError through failure().
     */
    private static MethodHandle bootstrapHandle() {
        StringDecryptor8.CallSiteCache linked = (StringDecryptor8.CallSiteCache) StringDecryptor8.CallSiteCache.cells.get(1);
        if (linked == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                linked = StringDecryptor8.CallSiteCache.keep(1, lookup.findStatic(StringDecryptor8.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = StringDecryptor8.CallSiteCache.keep(1, (Object) null, StringDecryptor8.CallSiteCache.failure(error));
            } catch (LinkageError error) {
                linked = StringDecryptor8.CallSiteCache.keep(1, (Object) null, error);
            }
        }

        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decryptStringType() {
        Class<?>[] parameters = new Class<?>[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, parameters);
    }

    private static String decryptStringSite2(int index, long key) {
        // Uses cell 2, so this site links and caches independently of the first, although both
        // resolve to the same target.
        StringDecryptor8.CallSiteCache linked = (StringDecryptor8.CallSiteCache) StringDecryptor8.CallSiteCache.cells.get(2);
        if (linked == null) {
            try {
                linked = StringDecryptor8.CallSiteCache.keep(2, StringDecryptor8.CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptStringType()), null);
            } catch (LinkageError error) {
                linked = StringDecryptor8.CallSiteCache.keep(2, (Object) null, error);
            }
        }

        CallSite callSite = (CallSite) linked.get();

        try {
            return (String) callSite.getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw StringDecryptor8.CallSiteCache.pass(thrown);
        }
    }

    /**
     * Holds either a linked value or the LinkageError from linking it. cells has one slot each for
     * the first site, the bootstrap handle and the second site.
     */
    private static final class CallSiteCache {
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static StringDecryptor8.CallSiteCache keep(int cell, Object value, LinkageError error) {
            // compareAndSet stores only into an empty slot, so when threads race, the first entry
            // stored wins. Reading the slot back returns that winner to every caller.
            cells.compareAndSet(cell, null, new StringDecryptor8.CallSiteCache(value, error));
            return (StringDecryptor8.CallSiteCache) cells.get(cell);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * args are (lookup, name, type). The result must be a CallSite whose target type equals
         * args[2], or linking fails.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (args[2].equals(((CallSite) site).getTarget().type())) {
                    return site;
                } else {
                    throw new WrongMethodTypeException();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Accepts only a bootstrap with at least two parameters and a Lookup first. The result is
         * passed through an identity handle of class args[2], so a result of the wrong class fails
         * with BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    Object result = bootstrap.invokeWithArguments(args);
                    return MethodHandles.identity((Class<?>) args[2]).invoke(result);
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError cause is returned directly. Otherwise the default
            // IncompatibleClassChangeError is replaced by the matching IllegalAccessError,
            // NoSuchMethodError or NoSuchFieldError, with the original cause, or the exception
            // itself, attached.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            } else {
                LinkageError err = new IncompatibleClassChangeError(thrown.getMessage());
                if (thrown instanceof IllegalAccessException) {
                    err = new IllegalAccessError(thrown.getMessage());
                }

                if (thrown instanceof NoSuchMethodException) {
                    err = new NoSuchMethodError(thrown.getMessage());
                }

                if (thrown instanceof NoSuchFieldException) {
                    err = new NoSuchFieldError(thrown.getMessage());
                }

                ((LinkageError) err).initCause(thrown.getCause() == null ? thrown : thrown.getCause());
                return (LinkageError) err;
            }
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
