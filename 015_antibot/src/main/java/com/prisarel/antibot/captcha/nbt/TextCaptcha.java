/*
 * Models a string-valued tag that holds one text, writes it with writeUTF and reads it back
 * through readFrom. The fallback text, display prefix, type label, type name and read-error prefix
 * are kept as Base64 ciphertexts. Each is decrypted on first use by the private method a and then
 * cached by index. Every lookup goes through its own lazily linked call site, and the Linkage
 * cells keep either the linked object or its LinkageError. The static initializer must size both
 * string arrays before any call site runs, because a reads encryptedStrings2 and writes
 * decryptedCache.
 */
package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.StringDecoder1;
import com.prisarel.antibot.StringDecoderB;
import com.prisarel.antibot.StringDecoderA;
import com.prisarel.antibot.StringDecoderC;
import com.prisarel.antibot.StringDecoderC2;
import com.prisarel.antibot.StringDecoderL;
import com.prisarel.antibot.StringCipherF;
import com.prisarel.antibot.StringDecoderD;
import com.prisarel.antibot.StringDecoderI;
import com.prisarel.antibot.StringDecoderE;
import com.prisarel.antibot.StringCipherH;
import com.prisarel.antibot.StringDecoderG;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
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

public class TextCaptcha extends NbtTag {

    /**
     * Ciphertexts indexed like decryptedCache; initEncryptedStrings fills them and a reads them.
     */
    private static String[] encryptedStrings2;
    /**
     * Set once in initEncryptedStrings and XORed with a fixed mask to form that method's key
     * bytes.
     */
    private static long keySeed;

    /**
     * May be null; getText substitutes the string at index 1 for display and comparison.
     */
    public final String text;

    /**
     * Rotating zero by any distance leaves 0, so the read-error prefix lives at index 0.
     */
    private static int readErrorIndex = (0 >>> 197 | 0 << ~197 + 1) & ~0;
    private static long readErrorKeyA;
    private static long readErrorKeyB;
    private static int nullTextIndex;
    private static long nullTextKey;
    private static int prefixIndex;
    private static long prefixKeyA;
    private static long prefixKeyB;
    private static int quoteChar;
    private static int typeLabelIndex;
    private static long typeLabelKeyA;
    private static long typeLabelKeyB;
    private static int typeNameIndex;
    private static long typeNameKeyA;
    private static long typeNameKeyB;
    private static int typeId;
    private static int trueFlag;
    private static int falseFlag;
    private static int cacheSize;
    private static int encryptedCount;
    private static String[] decryptedCache;

    static {
        // Most strings take an index plus a key formed as the XOR of an A/B field pair at the
        // call, so neither field alone is the key passed to a.
        readErrorKeyA = Long.reverse(-234516916261540106L);
        readErrorKeyB = Long.reverse(8502796096475496448L);
        // Integer.reverse moves bit 31 to bit 0, giving index 1; in the same way prefixIndex is
        // reverse(2^30) = 2 and typeNameIndex is reverse(2^29) = 4.
        nullTextIndex = Integer.reverse(Integer.MIN_VALUE);
        nullTextKey = Long.reverse(-8449082636585324810L);
        prefixIndex = Integer.reverse(1073741824);
        prefixKeyA = Long.reverse(-234516916261540106L);
        prefixKeyB = Long.reverse(8502796096475496448L);
        // Shift distances are taken mod 32, so this is 17825792 >>> 19 (147 mod 32) OR 17825792 <<
        // 13; the left part overflows to 0 and the right gives 34, the double-quote character.
        quoteChar = (17825792 >>> 147 | 17825792 << ~147 + 1) & ~0;
        // 6 >>> 1 = 3, and 6 << 31 is 0 because bit 0 of 6 is clear, so the type label is at index
        // 3.
        typeLabelIndex = (6 >>> 193 | 6 << ~193 + 1) & ~0;
        typeLabelKeyA = Long.reverse(-234516916261540106L);
        typeLabelKeyB = Long.reverse(8502796096475496448L);
        typeNameIndex = Integer.reverse(536870912);
        typeNameKeyA = Long.reverse(-234516916261540106L);
        typeNameKeyB = Long.reverse(8502796096475496448L);
        // 200 mod 32 = 8 and -200 mod 32 = 24, so 2048 >>> 8 = 8 and 2048 << 24 overflows to 0;
        // getType returns 8.
        typeId = 2048 >>> 200 | 2048 << -200;
        // reverse gives trueFlag 1 and falseFlag 0; equals only reads their low bit.
        trueFlag = Integer.reverse(Integer.MIN_VALUE);
        falseFlag = Integer.reverse(0);
        // 160 rotated right by 5 is 5, and reversing 0xA0000000 sets bits 0 and 2, also 5, so both
        // arrays cover indices 0 to 4, the five indices used above.
        cacheSize = (160 >>> 165 | 160 << ~165 + 1) & ~0;
        encryptedCount = Integer.reverse(-1610612736);
        // Both arrays must exist before initEncryptedStrings stores into them and before any call
        // site reaches a.
        decryptedCache = new String[cacheSize];
        encryptedStrings2 = new String[encryptedCount];
        initEncryptedStrings();
    }

    public TextCaptcha(String text) {
        this.text = text;
    }

    @Override
    public int getType() {
        return typeId;
    }

    @Override
    public boolean matchesText(String s) {
        // Compares the fallback-resolved text, so a tag with null text matches the fallback
        // string; a null argument gives false.
        return getText().equals(s);
    }

    @Override
    public String getTextFor(String s) {
        return getText();
    }

    @Override
    public String getValue() {
        return getText();
    }

    @Override
    public boolean equals(Object o) {
        // True for the same object or for another TextCaptcha with equal raw text. Example: two
        // tags holding "x" make the condition false, so the result is trueFlag & 1, which is true.
        return this != o && (!(o instanceof TextCaptcha) || !((TextCaptcha)o).text.equals(this.text))
                ? (falseFlag & 1) != 0 : (trueFlag & 1) != 0;
    }

    @Override
    public int hashCode() {
        return this.text.hashCode();
    }

    public String getTypeLabel() {
        // Resolves index 3 through its own call site; the first call links it and later calls
        // reuse the link.
        return typeLabelSite(typeLabelIndex, typeLabelKeyA ^ typeLabelKeyB);
    }

    @Override
    public String getTypeName() {
        return typeNameSite(typeNameIndex, typeNameKeyA ^ typeNameKeyB);
    }

    @Override
    public String toDisplayString() {
        // The index-2 prefix, then the text (or fallback), then character 34.
        return prefixSite(prefixIndex, prefixKeyA ^ prefixKeyB) + getText() + (char) quoteChar;
    }

    public String getText() {
        return this.text != null ? this.text : nullTextSite(nullTextIndex, nullTextKey);
    }

    @Override
    public void write(DataOutputStream out) throws IOException {
        writeString(out, this.text);
    }

    /**
     * Reads a two-byte length and that many modified UTF-8 bytes. On IOException it returns a
     * CaptchaMessage made of the index-0 prefix plus the exception message, so callers never see
     * the exception; a null message is appended as "null".
     */
    public static NbtTag readFrom(DataInputStream in) {
        try {
            return new TextCaptcha(in.readUTF());
        } catch (IOException ex) {
            return new CaptchaMessage(readErrorSite(readErrorIndex, readErrorKeyA ^ readErrorKeyB) + ex.getMessage());
        }
    }

    static void writeString(DataOutputStream out, String data) throws IOException {
        // writeUTF throws UTFDataFormatException when the encoded form exceeds 65535 bytes.
        out.writeUTF(data);
    }

    static void skipShortField(DataInputStream in) {
        try {
            // The length is a signed short; a negative value skips nothing. An IOException is
            // swallowed, which can leave the stream partly consumed.
            in.skipBytes(in.readShort());
        } catch (IOException e) {
        }
    }

    private static void initEncryptedStrings() {
        try {
            keySeed = 8031209026008874303L;
            long key = keySeed ^ 0x17f8232bac89fbc2L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));
            // Splits the key big-endian: byte i is bits 63-8i down to 56-8i. For
            // 0x0102030405060708 the bytes are 01 through 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // With count fixed at 1 the loop runs once, so step 0 is the only case taken, and it
            // fills all five slots.
            int count = 1;
            for (int step = 0; step < count; step++) {
                switch (step) {
                    case 0:
                        encryptedStrings2[0] = StringCipherH.decode("", (byte) 91, 70);
                        encryptedStrings2[1] = StringDecoderG.decode("", (byte) 91, 69);
                        encryptedStrings2[2] = StringCipherF.decode("", (byte) 91, 65);
                        encryptedStrings2[3] = StringDecoder1.decode("", (byte) 91, 69);
                        encryptedStrings2[4] = StringDecoderA.decode("", (byte) 91, 65);
                        break;
                    case 1:
                        encryptedStrings2[0] = StringDecoderL.decode("", (byte) 91, 68);
                        encryptedStrings2[1] = StringDecoderL.decodeAlternate("", (byte) 91, 70);
                        encryptedStrings2[2] = StringDecoderC.decode("", (byte) 91, 69);
                        encryptedStrings2[3] = StringDecoderB.decode("", (byte) 91, 66);
                        encryptedStrings2[4] = StringDecoderC2.decode("", (byte) 91, 67);
                        break;
                    case 2:
                        encryptedStrings2[0] = StringDecoderC.decode("", (byte) 91, 69);
                        break;
                    case 4:
                        encryptedStrings2[0] = StringCipherH.decodeAlternate("", (byte) 91, 67);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Passes the original throwable on unchanged, checked or not, so class initialization
            // fails with it.
            throw rethrow(thrown);
        }
    }

    // Decrypts and caches the string at the given index; the bootstrap method looks this up by its name
    private static String a(int index, long key) throws InvalidAlgorithmParameterException,
            InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Mixes the caller's key with two fixed constants; the result yields the eight key bytes
        // below in the same big-endian order.
        long desKey = key ^ 0x6eL ^ 0x17f8232bac89fbc2L;
        // Each index is decrypted at most once per successful call. Concurrent first callers may
        // both decrypt and store, and the last store wins.
        if (decryptedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringCipherH.decodeError("", (byte) 112, 69));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (desKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (desKey << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored ciphertext, decrypts it (mode 2 is Cipher.DECRYPT_MODE,
            // with an all-zero IV) and reads the plaintext as UTF-8.
            decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings2[index])),
                    StandardCharsets.UTF_8);
        }
        return decryptedCache[index];
    }

    private static Object bootstrapStatic(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // The target is adapted with asType to the requested type; Linkage.site then checks
            // that it equals siteType before use.
            return new MutableCallSite(
                    lookup.findStatic(
                            TextCaptcha.class, new String(new byte[]{97}, StandardCharsets.UTF_8),
                            MethodType.fromMethodDescriptorString(StringDecoderI.decode("", (byte) 53, 67), TextCaptcha.class.getClassLoader())
                    )
                            .asType(type)
            );
        } catch (Exception e) {
            // The message carries the requested name and type, and the lookup exception is kept as
            // the cause.
            throw new RuntimeException(
                    StringDecoderD.decode("", (byte) 53, 65) + name + StringDecoderE.decode("", (byte) 53, 69) + type.toString(), e
            );
        }
    }

    /**
     * The unchecked generic cast erases to Throwable, so checked exceptions escape without being
     * wrapped or declared.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // Each call site below resolves its string lazily through the bootstrap method
    private static String typeLabelSite(int index, long key) {
        // Cell 0 belongs to this site only; the other sites use cells 2 to 5.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                // Storing the error makes every later call rethrow the same LinkageError instead
                // of trying to link again.
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs exactly (int, long)String, the type that siteType supplies and
            // site verified.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            // Rethrows whatever the target threw, including a's checked cipher exceptions, without
            // wrapping.
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 holds the bootstrap handle that all five call sites share, so the lookup happens
        // once.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(TextCaptcha.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                // Turns the reflective exception into the matching LinkageError so that it can be
                // cached like the other failures.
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

    private static String typeNameSite(int index, long key) {
        // Same pattern as typeLabelSite, using cell 2.
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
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

    private static String readErrorSite(int index, long key) {
        // Same pattern, using cell 3; reached from readFrom's error path.
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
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

    private static String prefixSite(int index, long key) {
        // Same pattern, using cell 4.
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String nullTextSite(int index, long key) {
        // Same pattern, using cell 5; reached only when text is null.
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static final class Linkage {
        /**
         * Six write-once slots: 0 and 2 to 5 for the call sites, 1 for the bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(6);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // Only the first record stored in a cell survives. Losing racers read the winner's
            // record back, so every thread sees the same link or error.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                // A failed link throws its stored error on every access.
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                // The bootstrap must return a CallSite whose target type equals the requested
                // type, which is arguments[2].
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
            // A LinkageError cause is returned as it is, without a new wrapper.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            // The fallback type is replaced by a more specific error when one of the three checks
            // below matches.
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
            // Keeps the deepest available cause, or the reflective exception itself when it has
            // none.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // Same unchecked rethrow as the outer rethrow, used for exceptions raised by a
            // call-site target.
            throw (T) thrown;
        }
    }
}
