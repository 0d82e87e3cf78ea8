/*
 * Compresses and decompresses Netty buffers with a per-instance Deflater or Inflater, and builds
 * its error messages from strings that are decrypted on demand and cached. The static initializer
 * sizes two-slot string tables and calls initStrings to store the encrypted Base64 texts.
 * configure must run before encode or decode8, because it creates the codec that each of them
 * needs. When that codec is missing, decodeSite0 or decodeSite1 lazily links a MutableCallSite
 * through the bootstrap method c, and the text it returns becomes the IllegalStateException
 * message. Linkage records each linking outcome once, in a shared atomic array, so later calls
 * reuse it.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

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
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Instance state is only the two codecs and the scratch buffer; every other field is static,
 * shared by all instances, and set during class initialization.
 */
public class InvalidTag {
    private static String[] strings;
    private static long keyMid;
    /**
     * Scratch space that encode and decode8 fill and copy out on each loop pass; static
     * initialization has already set BUFFER_SIZE by the time any instance is created.
     */
    private final byte[] buffer = new byte[InvalidTag.BUFFER_SIZE];
    private static int offsetOut;
    private static int offsetIn;
    private static long keyLow;
    private static long keyHigh;
    /**
     * Holds decrypted texts by index and is filled lazily by a; it has the same length as strings,
     * so an index that is valid for one table is valid for the other.
     */
    private static String[] cache;
    private static int flagsB;
    private Inflater inflater;
    private Deflater deflater;
    private static int flagsA;
    private static long keyAltLow;
    private static int cacheSize;
    private static long keyAlt;
    /**
     * Rotating 8192 by zero bits leaves it unchanged, so the scratch buffer is 8192 bytes.
     */
    private static int BUFFER_SIZE = (8192 >>> 0 | 8192 << ~0 + 1) & ~0;
    private static int stringCount;

    static {
        // Reversing the bits of 0 gives 0, so flagsA, offsetIn and offsetOut are all 0; flagsA is
        // the index that decodeSite1 passes.
        flagsA = Integer.reverse(0);
        // keyHigh/keyMid and keyAlt/keyAltLow come from the same two literals, so keyHigh ^ keyMid
        // and keyAlt ^ keyAltLow give the same key to both error sites.
        keyHigh = Long.reverse(1504582391758399455L);
        keyMid = Long.reverse(-6196953087261802496L);
        offsetIn = Integer.reverse(0);
        // The distance 119 masks to 23 and -119 masks to 9, so 2^23 >>> 23 is 1 and 2^23 << 9
        // overflows to 0; flagsB is therefore 1, the index that decodeSite0 passes.
        flagsB = (8388608 >>> 119 | 8388608 << ~119 + 1) & ~0;
        keyAlt = Long.reverse(1504582391758399455L);
        keyAltLow = Long.reverse(-6196953087261802496L);
        offsetOut = Integer.reverse(0);
        // The same rotation works out here: 1024 >>> 9 is 2 and 1024 << 23 overflows to 0, and
        // stringCount likewise comes to 2 (2^27 >>> 26). Both tables therefore have exactly the
        // slots 0 and 1.
        cacheSize = 1024 >>> 73 | 1024 << ~73 + 1;
        stringCount = 134217728 >>> 218 | 134217728 << -218;
        cache = new String[cacheSize];
        strings = new String[stringCount];
        // This call must come after strings is allocated, because initStrings stores into
        // strings[0] and strings[1].
        initStrings();
    }

    /**
     * Deflates every readable byte of buf into output as one complete stream, advancing buf's
     * reader index to its end. It requires a prior configure(true, level); otherwise it throws an
     * IllegalStateException whose message is the text at index 1.
     */
    public void encode(ByteBuf buf, ByteBuf output) {
        if (this.deflater == null) {
            throw new IllegalStateException(InvalidTag.decodeSite0(InvalidTag.flagsB, InvalidTag.keyAlt ^ InvalidTag.keyAltLow));
        }
        byte[] bs = new byte[buf.readableBytes()];
        buf.readBytes(bs);
        this.deflater.setInput(bs);
        // finish marks the array as the whole input, so deflate writes the stream trailer and
        // finished() eventually turns true; without it the loop never ends.
        this.deflater.finish();
        while (!this.deflater.finished()) {
            // Each pass fills at most 8192 bytes, and the returned count says how many of them,
            // starting at offset 0, to copy to output.
            int deflate = this.deflater.deflate(this.buffer);
            output.writeBytes(this.buffer, InvalidTag.offsetOut, deflate);
        }
        // reset clears the finished state so the same Deflater can compress the input of the next
        // call.
        this.deflater.reset();
    }

    /**
     * Derives an eight-byte key from a fixed long and sets up a cipher in decrypt mode, then
     * stores the two Base64 ciphertexts that a later decodes and decrypts on demand.
     */
    private static void initStrings() {
        try {
            InvalidTag.keyLow = -295961946805860568L;
            // The fixed long is XORed with the same constant that a folds into its own key.
            long seed = InvalidTag.keyLow ^ 0x2b0b0d2c1e42e479L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (37 + 31), (byte) (42 + 27), 83, (byte) (40 + 7), (byte) (14 + 53), (byte) (22 + 44), 67, (byte) (41 + 6), (byte) (33 + 47), (byte) (37 + 38), (byte) (39 + 28), (byte) (28 + 55), (byte) (32 + 21), (byte) (74 + 6), (byte) (13 + 84), (byte) (91 + 9), (byte) (6 + 94), (byte) (37 + 68), (byte) (20 + 90), (byte) (89 + 14)}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (2 + 66), 69, 83}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // Splits the long into bytes, most significant first: byte i is (seed << 8i) >>> 56,
            // so i = 1 takes bits 55 to 48.
            keyBytes[0] = (byte) (int) (seed >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (seed << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE; DESKeySpec reads the first eight bytes of keyBytes.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // With count fixed at 1, the loop visits only index 0, so the case 0 branch is the one
            // that fills both table slots.
            int count = 1;
            for (int index = 0; index < count; index++) {
                switch (index) {
                    case 0: {
                        InvalidTag.strings[0] = DescriptorDecoder.decode("\u0432\u0439\u0416\u0422\u041c\u03fa\u0439\u0419\u0408\u0426\u044e\u0420\u0421\u0443\u0445\u044f\u0410\u043d\u0445\u040d\u0416\u0422\u044e\u0448\u043a\u0430\u043b\u0449\u0411\u0437\u045b\u0414", (byte) 7, 67);
                        InvalidTag.strings[1] = LabelDecoder.decode("\u00d1\u00c7\u0105\u00e9\u00ff\u0108\u00ca\u00f7\u00c4\u010c\u00d8\u0106\u0100\u00ef\u00fe\u00c7\u00ec\u0111\u0100\u0113\u00f3\u00f6\u00fa\u0119\u00ea\u011e\u0121\u00dd\u0118\u00fe\u00f3\u0121", (byte) 7, 66);
                        break;
                    }
                    case 1: {
                        InvalidTag.strings[0] = StringDecoderG.decode("\u052b\u0532\u050f\u051b\u0515\u04f3\u0532\u0512\u0501\u051f\u0547\u0519\u051a\u053c\u053e\u0548\u0509\u0536\u053e\u0506\u050f\u051c\u0549\u0523\u0528\u0543\u0542\u0527\u0513\u0549\u054f\u054d", (byte) 7, 69);
                        InvalidTag.strings[1] = StringTableDecoder.decode("\u00d1\u00c7\u0105\u00e9\u00ff\u0108\u00ca\u00f7\u00c4\u010c\u00d8\u0106\u0100\u00ef\u00fe\u00c7\u00ec\u0111\u0100\u0113\u00f3\u00f4\u00f5\u010b\u00f5\u00f2\u0115\u00db\u011d\u0124\u0104\u011a", (byte) 7, 66);
                        break;
                    }
                    case 2: {
                        InvalidTag.strings[0] = ErrorDecoder.decode("\u00d8\u00bd\u0105\u00e3\u00fb\u00f3\u00ec\u00c8\u010b\u00cd\u00f8\u010a\u00de\u010e\u0112\u00fe\u00e1\u0116\u00e2\u010b\u00da\u00f3\u010e\u011d\u00ed\u00f3\u00e8\u010a\u0118\u011b\u00fc\u0104", (byte) 7, 66);
                        break;
                    }
                    case 4: {
                        InvalidTag.strings[0] = StringDecoderG.decodeAlternate("\u0531\u052e\u04fd\u053f\u0513\u050b\u050b\u053a\u053d\u053b\u0502\u0527\u051d\u053f\u0546\u0508\u050a\u052d\u0518\u0521\u0550\u0519\u0516\u0517", (byte) 7, 70);
                    }
                }
            }
        }
        catch (Throwable thrown) {
            // Any failure, checked crypto exceptions included, leaves unwrapped, which makes the
            // static initializer fail and the class fail to load.
            throw InvalidTag.rethrow(thrown);
        }
    }

    // Bootstrap method; looked up by the name "c"
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        // Returns a MutableCallSite whose target is a static method of this class, found by a name
        // built from a byte array and by a decoded descriptor, then adapted with asType to the
        // requested call-site type; the name argument is used only in the failure message.
        try {
            return new MutableCallSite(lookup.findStatic(InvalidTag.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderD2.decode("\u052c\u054e\u0550\u0530\u0554\u0573\u056b\u0581\u056d\u053c\u057a\u0570\u057e\u0578\u0541\u0566\u0588\u0587\u057f\u0585\u057f\u0554", (byte) 72, 70), InvalidTag.class.getClassLoader())).asType(type));
        }
        catch (Exception e) {
            // A lookup or descriptor failure is wrapped with the site name and type appended, so
            // the message shows which site failed to link.
            throw new RuntimeException(StringDecoderC.decode("\u04f0\u04fd\u04fc\u04bf\u04ff\u04fb\u04f6\u04ff\u050a\u04f9\u04c6\u04f9\u0507\u050e\u0504\u04fe\u050c\u0512\u04ce\u0867\u0868\u085f\u0864\u086c\u0839\u0868\u083a\u084e\u086f\u0845\u083f\u04e6", (byte) 72, 68) + name + ErrorDecoder2.decode("\u04c7", (byte) 72, 67) + type.toString(), e);
        }
    }

    // String decryptor; looked up by the name "a"
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's seed is XORed with 0x55 and with the constant that initStrings also uses;
        // the result is split into the eight key bytes below.
        long key = seed ^ 0x55L ^ 0x2b0b0d2c1e42e479L;
        // Decryption runs once per index and later calls return the cached text; index must be 0
        // or 1, the table length, or the array access throws.
        if (InvalidTag.cache[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{(byte) (8 + 60), (byte) (42 + 27), (byte) (42 + 41), (byte) (4 + 43), (byte) (7 + 60), (byte) (39 + 27), (byte) (65 + 2), (byte) (26 + 21), (byte) (71 + 9), (byte) (22 + 53), (byte) (56 + 11), (byte) (58 + 25), (byte) (34 + 19), (byte) (23 + 57), (byte) (72 + 25), (byte) (38 + 62), (byte) 100, (byte) (60 + 45), (byte) (27 + 83), (byte) 103}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) 68, (byte) 69, (byte) (31 + 52)}, StandardCharsets.UTF_8));
            }
            catch (Exception e) {
                // A failure to obtain the cipher or key factory becomes an unchecked exception, so
                // the checked lookup exceptions do not appear in the signature.
                throw new RuntimeException(StringDecoderA.decode("\u014e\u015b\u015a\u011d\u015d\u0159\u0154\u015d\u0168\u0157\u0124\u0157\u0165\u016c\u0162\u015c\u016a\u0170\u012c\u04c5\u04c6\u04bd\u04c2\u04ca\u0497\u04c6\u0498\u04ac\u04cd\u04a3\u049d", (byte) 54, 65));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int pos = 1; pos < 8; pos++) {
                keyBytes[pos] = (byte) (int) (key << pos * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored ciphertext, decrypts it, and reads the plaintext as UTF-8
            // before caching it.
            InvalidTag.cache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(InvalidTag.strings[index])), StandardCharsets.UTF_8);
        }
        return InvalidTag.cache[index];
    }

    /**
     * Sets the mode: release ends any existing codec, then compress true builds a Deflater at the
     * given level for encode, and false builds an Inflater for decode8.
     */
    public void configure(boolean compress, int level) {
        this.release();
        if (compress) {
            this.deflater = new Deflater(level);
        } else {
            this.inflater = new Inflater();
        }
    }

    /**
     * Frees the native memory held by whichever codec exists; call it once the instance is no
     * longer needed.
     */
    public void release() {
        if (this.deflater != null) {
            this.deflater.end();
        }
        if (this.inflater != null) {
            this.inflater.end();
        }
    }

    /**
     * Inflates every readable byte of buf into output. It requires a prior configure(false,
     * level); otherwise it throws an IllegalStateException whose message is the text at index 0.
     */
    public void decode8(ByteBuf buf, ByteBuf output) {
        try {
            if (this.inflater == null) {
                throw new IllegalStateException(InvalidTag.decodeSite1(InvalidTag.flagsA, InvalidTag.keyHigh ^ InvalidTag.keyMid));
            }
            byte[] bs = new byte[buf.readableBytes()];
            buf.readBytes(bs);
            this.inflater.setInput(bs);
            // The loop stops when the stream ends or when the Inflater has consumed every input
            // byte; getTotalIn counts from the last reset, and the reset below keeps that count
            // per call.
            while (!this.inflater.finished() && this.inflater.getTotalIn() < bs.length) {
                int inflate = this.inflater.inflate(this.buffer);
                output.writeBytes(this.buffer, InvalidTag.offsetIn, inflate);
            }
            this.inflater.reset();
        }
        catch (Throwable thrown) {
            // A DataFormatException from inflate is checked, but it still reaches the caller
            // unwrapped through rethrow.
            throw InvalidTag.rethrow(thrown);
        }
    }

    /**
     * The unchecked cast lets T be inferred as RuntimeException at call sites, so checked
     * exceptions escape without wrapping; the RuntimeException return type lets callers write
     * throw rethrow(...) even though the method never returns.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Links cell 0 on first use and calls its target with (index, key); the literal string is
     * passed to the bootstrap as the site name. A linking failure is stored and rethrown on every
     * later call instead of being retried.
     */
    private static String decodeSite0(int index, long key) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(InvalidTag.bootstrapHandle(), MethodHandles.lookup(), "\u3e80", InvalidTag.callSiteType()), null);
            }
            catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact type (int, long)String that callSiteType supplies and
            // site verifies, so this cast and the argument types must stay in step with it.
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 1 caches the handle to bootstrap c; reflective failures are converted to the matching
     * LinkageError so they can be stored and rethrown like the other linking errors.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvalidTag.class, "c", InvalidTag.bootstrapType()), null);
            }
            catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            }
            catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle)linked.get();
    }

    /**
     * Must match c's signature, (Lookup, String, MethodType) returning Object, or findStatic
     * fails.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType callSiteType() {
        Class<?>[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Works like decodeSite0 but uses cell 2, so the two sites link and fail independently while
     * sharing the bootstrap handle in cell 1.
     */
    private static String decodeSite1(int index, long key) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(InvalidTag.bootstrapHandle(), MethodHandles.lookup(), "\u3e80", InvalidTag.callSiteType()), null);
            }
            catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Holds one linking outcome: either the linked value or the LinkageError that prevented it.
     */
    private static final class Linkage {
        /**
         * Cells 0 and 2 hold the call sites of the two error paths, and cell 1 holds the bootstrap
         * handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray(3);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet keeps only the first outcome stored; a thread that loses the race
            // reads back the winner's entry, so all callers see one result per cell.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (this.error != null) {
                // A stored failure is thrown again on every access, so a cell that failed to link
                // stays failed.
                throw this.error;
            }
            return this.value;
        }

        /**
         * Invokes the bootstrap with (lookup, name, type) and rejects a result that is not a
         * CallSite or whose target type differs from arguments[2], the requested type; Errors pass
         * through unchanged and anything else becomes a BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps a reflective exception to the nearest LinkageError: its cause if that is already
         * one, otherwise IllegalAccessError, NoSuchMethodError, NoSuchFieldError, or
         * IncompatibleClassChangeError for any other kind; the original exception stays in the
         * cause chain.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError)thrown.getCause();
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

        /**
         * Rethrows the call-site target's exception unwrapped, in the same way as rethrow.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

}
