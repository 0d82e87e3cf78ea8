/*
 * Reads text from files and input streams, either as a list of lines or as one string joined with
 * a separator that is decrypted at run time. At class load the static block sizes two tables and
 * fills the cipher-text table through decoder calls. The joining methods reach the private
 * decryption method indirectly: each looks up a lazily linked MutableCallSite whose target the
 * bootstrap method c resolves. CallSiteLinkage keeps each linkage outcome, success or error, in an
 * atomic slot so that it is computed only once. The UTF-8 overloads delegate to the methods that
 * take a charset.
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
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class TextFileUtil {

    /**
     * Integer.reverse(0) is 0: the table index that readFileText decrypts as its separator.
     */
    private static int separatorIndex = Integer.reverse(0);
    /**
     * Base64 cipher texts, indexed like decryptCache and filled by initTexts.
     */
    private static String[] decodedTexts;
    private static long cipherSeed;
    /**
     * Integer.reverse(MIN_VALUE) moves the top bit to bit 0, giving 1: the table index that
     * readText decrypts.
     */
    private static int separatorCode = Integer.reverse(Integer.MIN_VALUE);
    private static long seedHigh = Long.reverse(-6811227442584889648L);
    private static long seedLow = Long.reverse(-8358680908399640576L);
    /**
     * seedMix and seedAlt repeat the literals of seedHigh and seedLow, so both separator lookups
     * pass the same seed value.
     */
    private static long seedMix = Long.reverse(-6811227442584889648L);
    private static long seedAlt = Long.reverse(-8358680908399640576L);
    /**
     * Integer.reverse(1 << 30) is 2, so both tables hold two entries, indices 0 and 1.
     */
    private static int cellCount = Integer.reverse(1073741824);
    private static int textCount = Integer.reverse(1073741824);
    /**
     * Plaintexts filled on demand by a; a null cell means that index has not been decrypted yet.
     */
    private static String[] decryptCache;

    static {
        // Both tables must exist before initTexts writes into decodedTexts.
        decryptCache = new String[cellCount];
        decodedTexts = new String[textCount];
        initTexts();
    }

    private static void initTexts() {
        try {
            // cipherSeed keeps this value, and cipherKey XORs it with the same constant that a
            // applies to its seed.
            long key = 822938404312686213L;
            long cipherKey = key ^ 0x48137799d9871fe9L;

            cipherSeed = key;

            Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (67 + 1), (byte) (68 + 1), 83,
                    (byte) (28 + 19), (byte) (46 + 21), (byte) (52 + 14), (byte) (40 + 27), (byte) (25 + 22),
                    (byte) (8 + 72), (byte) (42 + 33), 67, (byte) (52 + 31), (byte) (13 + 40), (byte) (48 + 32),
                    (byte) (88 + 9), (byte) (4 + 96), (byte) (86 + 14), (byte) (12 + 93), (byte) (90 + 20),
                    (byte) (52 + 51)}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte) (62 + 7), 83},
                    StandardCharsets.UTF_8));
            // Splits cipherKey into eight bytes, most significant first: byte i is (key << 8i) >>>
            // 56, so 0x0102030405060708 yields 01, 02, through 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (cipherKey >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) (cipherKey << (i * 8) >>> 56);
            }

            SecretKey secretKey = keyFactory.generateSecret(new DESKeySpec(keyBytes));
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(new byte[8]));

            // Fills the table of encrypted texts
            int limit = 1;
            // limit is 1, so the loop runs once with i = 0, and case 0 fills both table entries.
            for (int i = 0; i < limit; i++) {
                switch (i) {
                    case 0:
                        decodedTexts[0] = StringDecoderB2.decode("\u04e7\u04bb\u04cc\u04b3\u04df\u04cc\u04af\u04ae\u04c3\u04b6\u04e9\u04c0",
                                (byte) 65, 68);
                        decodedTexts[1] = HexStringDecoder.decode("\u056c\u0540\u0551\u0538\u0564\u0551\u0534\u0533\u0548\u053b\u056e\u0545",
                                (byte) 65, 70);
                        break;
                    case 1:
                        decodedTexts[0] = StringDecoderN.decode("\u054d\u0530\u054e\u0534\u0543\u0554\u0553\u0555\u053e\u056e\u053f\u0545",
                                (byte) 65, 69);
                        decodedTexts[1] = StringDecoderA3.decode("\u0547\u056a\u052a\u056b\u053a\u0567\u0576\u052f\u0556\u0574\u057a\u0545",
                                (byte) 65, 69);
                        break;
                    case 2:
                        decodedTexts[0] = StringDecoderA2.decode("\u0159\u0172\u014e\u017c\u0176\u0138\u014e\u0150\u0177\u015a\u0164\u013d\u0143\u0147\u0166\u0189\u0175\u0149\u017b\u0146\u0181\u0180\u0149\u0151\u016d\u0170\u0164\u016a\u016c\u0191\u0194\u016c",
                                (byte) 65, 66);
                        break;
                    case 4:
                        decodedTexts[0] = StringDecoderA3.decode("\u0553\u056e\u0559\u0543\u0577\u056e\u0570\u0573\u0578\u0557\u057f\u0538\u0579\u0543\u0555\u0551\u0570\u057f\u0587\u055d\u0544\u0589\u0550\u0551",
                                (byte) 65, 69);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable throwable) {
            // sneakyThrow rethrows the original throwable unwrapped, checked or not, so it
            // propagates out of the static initializer.
            throw sneakyThrow(throwable);
        }
    }

    /**
     * A missing file yields an empty list rather than an error, while a file that exists but
     * cannot be opened surfaces as openFile's RuntimeException; try-with-resources closes the
     * reader even when readLine throws.
     */
    public static List<String> readLines(File file, Charset charset) throws IOException {
        List<String> list = new ArrayList<>();
        if (file.exists()) {
            try (LineReader reader = openFile(file, charset)) {
                String line;
                while ((line = reader.readLine()) != null) {
                    list.add(line);
                }
            }
        }
        return list;
    }

    /**
     * Reads until readLine returns null, then closes the reader built over the given stream.
     */
    public static List<String> readLines(InputStream inputStream, Charset charset) throws IOException {
        List<String> list = new ArrayList<>();
        try (LineReader reader = openStream(inputStream, charset)) {
            String line;
            while ((line = reader.readLine()) != null) {
                list.add(line);
            }
        }
        return list;
    }

    /**
     * Lines are rejoined with the text decrypted from index 1, so the original line endings are
     * replaced and no trailing separator is added; an empty stream gives an empty result.
     */
    public static String readText(InputStream inputStream, Charset charset) throws IOException {
        List<String> lines = readLines(inputStream, charset);
        String separator = decryptTextLinked(separatorCode, seedHigh ^ seedLow);
        return String.join(separator, lines);
    }

    public static List<String> readLines(InputStream inputStream) throws IOException {
        return readLines(inputStream, StandardCharsets.UTF_8);
    }

    /**
     * Callers that drop the result are flagged, since the caller owns the returned reader and must
     * close it.
     */
    @CheckReturnValue
    public static LineReader openStreamReader(InputStream inputStream) {
        return openStream(inputStream, StandardCharsets.UTF_8);
    }

    @CheckReturnValue
    public static LineReader openFileReader(File file) {
        return openFile(file, StandardCharsets.UTF_8);
    }

    // Bootstrap of the emulated call sites; binds them to the text decryption method
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        // Resolves the target by a name and a descriptor decoded at run time, adapts it with
        // asType to the requested type ((int, long) to String here) and wraps it in a
        // MutableCallSite; name is used only in the error message.
        try {
            return new MutableCallSite(lookup.findStatic(TextFileUtil.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecoderA2.decodeAlternate("\u0501\u0523\u0525\u0505\u0529\u0548\u0540\u0556\u0542\u0511\u054f\u0545\u0553\u054d\u0516\u053b\u055d\u055c\u0554\u055a\u0554\u0529",
                    (byte) 29, 69), TextFileUtil.class.getClassLoader()))
                    .asType(type));
        } catch (Exception exception) {
            // Any lookup or adaptation failure becomes a RuntimeException whose message ends with
            // the requested name and type.
            throw new RuntimeException(MessageDecoder.decode("\u011c\u0129\u0128\u00eb\u012b\u0127\u0122\u012b\u0136\u0125\u00f2\u0125\u0133\u013a\u0130\u012a\u0138\u013e\u00fa\u048a\u048e\u048b\u0480\u0464\u0498\u049a\u0492\u0487\u0478\u0494\u046b\u04a1\u0113",
                    (byte) 29, 65) + name + MessagePartDecoder.decode("\u00f3", (byte) 29, 66)
                    + type.toString(), exception);
        }
    }

    public static List<String> readFileLines(File file) throws IOException {
        return readLines(file, StandardCharsets.UTF_8);
    }

    public static String readFileText(File file) throws IOException {
        return readFileText(file, StandardCharsets.UTF_8);
    }

    public static String readFileText(File file, Charset charset) throws IOException {
        List<String> lines = readLines(file, charset);
        // Uses index 0 and call-site slot 2, unlike readText's index 1 and slot 0, though the seed
        // value is the same.
        String separator = decryptTextLinkedAlt(separatorIndex, seedMix ^ seedAlt);
        return String.join(separator, lines);
    }

    public static String readText(InputStream inputStream) throws IOException {
        return readText(inputStream, StandardCharsets.UTF_8);
    }

    // Decrypts the text at the given index once and caches it; looked up by name from c
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Derives the key by XOR with 0x31 and with the constant from initTexts; the eight DES key
        // bytes are then taken most significant first, the same way as there.
        long decryptKey = seed ^ 0x31L ^ 0x48137799d9871fe9L;
        // Decryption runs only on the first request for an index and later calls return the cached
        // string; an index outside 0..1 throws ArrayIndexOutOfBoundsException.
        if (decryptCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{(byte) (16 + 52), (byte) (19 + 50),
                        (byte) (14 + 69), 47, (byte) (18 + 49), (byte) (28 + 38), 67, (byte) (14 + 33),
                        (byte) (50 + 30), (byte) (31 + 44), (byte) (47 + 20), (byte) (32 + 51), (byte) (21 + 32),
                        (byte) (44 + 36), (byte) (88 + 9), (byte) (86 + 14), (byte) (73 + 27), (byte) (5 + 100),
                        (byte) (79 + 31), (byte) (88 + 15)}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte) (41 + 28), 83},
                        StandardCharsets.UTF_8));
            } catch (Exception exception) {
                // Failure to get the cipher or key factory is rethrown unchecked with a decoded
                // message.
                throw new RuntimeException(CipherErrorDecoder.decode("\u0188\u0195\u0194\u0157\u0197\u0193\u018e\u0197\u01a2\u0191\u015e\u0191\u019f\u01a6\u019c\u0196\u01a4\u01aa\u0166\u04f6\u04fa\u04f7\u04ec\u04d0\u0504\u0506\u04fe\u04f3\u04e4\u0500\u04d7\u050d",
                        (byte) 83, 66));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (decryptKey >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) (decryptKey << (i * 8) >>> 56);
            }
            SecretKey secretKey = keyFactory.generateSecret(new DESKeySpec(keyBytes));
            // The cipher is rebuilt for each index with an eight-byte IV; the stored text is
            // Base64-decoded before doFinal, and the result is read as UTF-8.
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(new byte[8]));
            decryptCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(decodedTexts[index])), StandardCharsets.UTF_8);
        }
        return decryptCache[index];
    }

    @CheckReturnValue
    public static LineReader openFile(File file, Charset charset) {
        try {
            return openStream(new FileInputStream(file), charset);
        } catch (FileNotFoundException exception) {
            throw new RuntimeException(exception);
        }
    }

    @CheckReturnValue
    public static LineReader openStream(InputStream inputStream, Charset charset) {
        return new LineReader(inputStream, charset);
    }

    /**
     * The cast to T is erased, so any throwable, checked or not, leaves unwrapped; the
     * RuntimeException return type only lets callers write throw sneakyThrow(...) so the compiler
     * sees that the branch ends.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * On first use, links slot 0 by running the bootstrap with this class's lookup, a placeholder
     * name and the (int, long) to String type, then calls the site's current target; invokeExact
     * needs exactly that type, which the int and long arguments and the String cast match.
     */
    private static String decryptTextLinked(int index, long seed) {
        Object holder;
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(0);
        if (linkage == null) {
            try {
                holder = CallSiteLinkage.link(TextFileUtil.bootstrapHandle(), MethodHandles.lookup(), "\u3e80", TextFileUtil.decryptTextType());
                // store keeps whichever result landed first, so racing callers share one call
                // site; a LinkageError is stored as well, and get rethrows it on every later call.
                linkage = CallSiteLinkage.store(0, holder, null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.store(0, null, error);
            }
        }
        try {
            MethodHandle target = ((CallSite) linkage.get()).getTarget();
            return (String) target.invokeExact(index, seed);
        } catch (Throwable error) {
            // Errors from the target, including a's checked cipher exceptions, propagate
            // unwrapped.
            throw CallSiteLinkage.rethrowUnchecked(error);
        }
    }

    /**
     * Caches the handle for c in slot 1, shared by both separator lookups; reflective failures are
     * turned into matching LinkageErrors so they can be cached and rethrown like other linkage
     * failures.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);
        if (linkage == null) {
            try {
                MethodHandle bootstrap = MethodHandles.lookup().findStatic(TextFileUtil.class, "c", TextFileUtil.bootstrapType());
                linkage = CallSiteLinkage.store(1, bootstrap, null);
            } catch (ReflectiveOperationException error) {
                linkage = CallSiteLinkage.store(1, null, CallSiteLinkage.toLinkageError(error));
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.store(1, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType() {
        // Matches c's signature: a lookup, a name and a type in, an Object out.
        return MethodType.methodType(Object.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType decryptTextType() {
        return MethodType.methodType(String.class, new Class[]{Integer.TYPE, Long.TYPE});
    }

    /**
     * Same steps as decryptTextLinked but in slot 2, giving readFileText its own call site.
     */
    private static String decryptTextLinkedAlt(int index, long seed) {
        Object holder;
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(2);
        if (linkage == null) {
            try {
                holder = CallSiteLinkage.link(TextFileUtil.bootstrapHandle(), MethodHandles.lookup(), "\u3e80", TextFileUtil.decryptTextType());
                linkage = CallSiteLinkage.store(2, holder, null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.store(2, null, error);
            }
        }
        try {
            MethodHandle target = ((CallSite) linkage.get()).getTarget();
            return (String) target.invokeExact(index, seed);
        } catch (Throwable error) {
            throw CallSiteLinkage.rethrowUnchecked(error);
        }
    }

    /**
     * Holds the once-computed linkage results (or linkage errors) of the emulated call sites.
     */
    private static final class CallSiteLinkage {

        /**
         * Slot 0 holds readText's call site, slot 1 the bootstrap handle and slot 2 readFileText's
         * call site; an empty slot means not yet linked.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(3);

        /**
         * Callers pass either a value with a null error or a null value with the error.
         */
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage store(int index, Object value, LinkageError error) {
            // compareAndSet from null makes the first stored result final; a thread that loses the
            // race gets the winner's result back from the get that follows.
            cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
            return cells.get(index);
        }

        Object get() {
            if (error != null) {
                // A cached failure is thrown again on every access instead of retrying the link.
                throw error;
            }
            return value;
        }

        /**
         * Invokes the bootstrap handle and checks that it produced a call site of the requested type.
         */
        static Object link(MethodHandle bootstrapHandle, Object... effectiveBootstrapArgs) {
            try {
                Object ret = bootstrapHandle.invokeWithArguments(effectiveBootstrapArgs);
                if (!(ret instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // effectiveBootstrapArgs[2] is the requested MethodType, because the arguments
                // arrive as lookup, name, type.
                if (!((CallSite) ret).getTarget().type().equals(effectiveBootstrapArgs[2])) {
                    throw new WrongMethodTypeException();
                }
                return ret;
            } catch (Error e) {
                // Errors pass through as they are; any other throwable from the bootstrap is
                // wrapped in a BootstrapMethodError.
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Invokes the bootstrap handle and casts its result to the requested constant type.
         */
        static Object linkConstant(MethodHandle bootstrapHandle, Object... effectiveBootstrapArgs) {
            try {
                // Requires a bootstrap that takes a Lookup first and at least one more argument.
                if (bootstrapHandle.type().parameterCount() < 2 || bootstrapHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }

                Object constant = bootstrapHandle.invokeWithArguments(effectiveBootstrapArgs);

                // identity of the requested class, invoked with the constant, casts or unboxes it
                // to that type and fails if it does not fit.
                return MethodHandles.identity((Class<?>) effectiveBootstrapArgs[2]).invoke(constant);
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError toLinkageError(ReflectiveOperationException rethrow) {
            // A LinkageError cause is returned directly; otherwise the exception type chooses the
            // error: IllegalAccessError, NoSuchMethodError, NoSuchFieldError, or
            // IncompatibleClassChangeError for anything else.
            if (rethrow.getCause() instanceof LinkageError) {
                return (LinkageError) rethrow.getCause();
            } else {
                LinkageError error;
                error = new IncompatibleClassChangeError(rethrow.getMessage());
                if (rethrow instanceof IllegalAccessException) error = new IllegalAccessError(rethrow.getMessage());
                if (rethrow instanceof NoSuchMethodException) error = new NoSuchMethodError(rethrow.getMessage());
                if (rethrow instanceof NoSuchFieldException) error = new NoSuchFieldError(rethrow.getMessage());

                // The new error's cause is the original cause when there is one, else the
                // exception itself.
                error.initCause(rethrow.getCause() == null ? rethrow : rethrow.getCause());
                return error;
            }
        }

        /**
         * Uses the same erased cast as sneakyThrow to rethrow call-site failures without wrapping
         * them.
         */
        static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
