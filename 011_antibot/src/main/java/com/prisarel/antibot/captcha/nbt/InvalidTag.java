/*
 * A captcha cursor tag whose summary, header, details, default text and error messages are stored
 * as Base64 ciphertext and decrypted into plain strings on first use. The static initializer fills
 * encodedTexts. Each text accessor links a call site once through Linkage, using the bootstrap
 * method, and then invokes it with an index and a key. The static method behind that call site
 * decrypts the slot for that index with a DES key derived from the key argument and caches the
 * result in decodedTexts. writeTo and getId always throw, and their messages include the tag's
 * text.
 */
package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.MessageTextT;
import com.prisarel.antibot.ErrorDecoder;
import com.prisarel.antibot.MessageTextV;
import com.prisarel.antibot.LiteralDecoderOne;
import com.prisarel.antibot.ChannelDecoder;
import com.prisarel.antibot.StringDecoderC;
import com.prisarel.antibot.MessageTextK;
import com.prisarel.antibot.ErrorMessages;
import com.prisarel.antibot.StringDecoderD;
import com.prisarel.antibot.LiteralDecoderTwo;
import com.prisarel.antibot.MessageDecoder;
import com.prisarel.antibot.CipherDecoder;
import com.prisarel.antibot.StringDecoderA;
import com.prisarel.antibot.StringDecoderH;
import com.prisarel.antibot.StringDecoderL;
import com.prisarel.antibot.StringDecoderD2;
import com.prisarel.antibot.ErrorDecoder2;
import com.prisarel.antibot.LiteralDecoderNine;

import lombok.RequiredArgsConstructor;

import java.io.DataOutputStream;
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

@RequiredArgsConstructor
public class InvalidTag extends CaptchaCursor {

    /**
     * Plain-text cache with one slot per index; a slot stays null until its first decryption.
     */
    private static String[] decodedTexts;
    /**
     * Base64 ciphertexts indexed like decodedTexts, filled once by initEncodedStrings.
     */
    private static String[] encodedTexts;
    /**
     * Assigned inside initEncodedStrings and XORed with a fixed constant there to form the
     * initializer's cipher key.
     */
    private static long desKey;

    // Index and key pairs handed to the string lookup call sites
    private static int detailsIndex = 4;
    private static long detailsKey = Long.reverse(-5566052992521424880L);
    private static int writePrefixIndex = 0;
    /**
     * ANDing an index with -1 leaves it unchanged, so writeTo passes writePrefixIndex as is (0 &
     * -1 = 0).
     */
    private static int indexMask = -1;
    private static long writePrefixKey = Long.reverse(-5566052992521424880L);
    private static int writeSuffixIndex = 1;
    private static long writeSuffixKey = Long.reverse(6395507617774612496L);
    /**
     * Not used on its own; writeTo XORs it with writeSuffixKey on every call to produce the key it
     * passes.
     */
    private static long writeSuffixKeyMask = Long.reverse(-1585267068834414592L);
    private static int summaryIndex = 3;
    private static long summaryKey = Long.reverse(-5566052992521424880L);
    /**
     * Appended as a single char after the text in getSummary.
     */
    private static int closingChar = 34;
    private static int idPrefixIndex = 5;
    private static long idPrefixKey = Long.reverse(-5566052992521424880L);
    private static int idSuffixIndex = 6;
    private static long idSuffixKey = Long.reverse(6395507617774612496L);
    private static long idSuffixKeyMask = Long.reverse(-1585267068834414592L);
    private static int headerIndex = 7;
    private static long headerKey = Long.reverse(-5566052992521424880L);
    private static int defaultTextIndex = 2;
    private static long defaultTextKey = Long.reverse(-5566052992521424880L);

    static {
        // Both arrays hold eight slots, matching indices 0 to 7 used by the index fields above.
        InvalidTag.decodedTexts = new String[8];
        InvalidTag.encodedTexts = new String[8];
        // Must run after both arrays are allocated, because it writes into encodedTexts.
        InvalidTag.initEncodedStrings();
    }

    private static void initEncodedStrings() {
        try {
            InvalidTag.desKey = 580194439618003738L;
            // The cipher key is the stored value XOR a fixed mask; its eight bytes become the DES
            // key below.
            final long cipherKey = InvalidTag.desKey ^ 0x24a3b1d138f095a0L;
            final Cipher encoder = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            final SecretKeyFactory skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            final byte[] key = new byte[8];
            // Splits the long into bytes from most to least significant; for example
            // 0x0102030405060708 yields key {1,2,3,4,5,6,7,8}.
            key[0] = (byte)(cipherKey >>> 56);
            for (int i = 1; i < 8; i++) {
                // Shifting left by i*8 and then right by 56 isolates byte i counted from the top.
                key[i] = (byte)(cipherKey << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, used with an all-zero 8-byte IV.
            encoder.init(2, skf.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));
            final int rounds = 1;
            for (int round = 0; round < rounds; round++) {
                switch (round) {
                    case 0: {
                        // Fills each of the eight slots by index; each decrypt call later reads
                        // its slot by the same index.
                        InvalidTag.encodedTexts[0] = ChannelDecoder.decode("", (byte)125, 65);
                        InvalidTag.encodedTexts[1] = MessageTextT.decode("", (byte)125, 69);
                        InvalidTag.encodedTexts[2] = CipherDecoder.decode("", (byte)125, 66);
                        InvalidTag.encodedTexts[3] = StringDecoderD.decode("", (byte)125, 69);
                        InvalidTag.encodedTexts[4] = StringDecoderL.decode("", (byte)125, 67);
                        InvalidTag.encodedTexts[5] = MessageDecoder.decode("", (byte)125, 70);
                        InvalidTag.encodedTexts[6] = StringDecoderC.decode("", (byte)125, 66);
                        InvalidTag.encodedTexts[7] = ErrorDecoder2.decode("", (byte)125, 65);
                        break;
                    }
                    case 1: {
                        InvalidTag.encodedTexts[0] = MessageTextK.decodeText("", (byte)125, 67);
                        InvalidTag.encodedTexts[1] = StringDecoderC.decode("", (byte)125, 66);
                        InvalidTag.encodedTexts[2] = ErrorMessages.decode("", (byte)125, 69);
                        InvalidTag.encodedTexts[3] = MessageTextV.decode("", (byte)125, 66);
                        InvalidTag.encodedTexts[4] = LiteralDecoderTwo.decode("", (byte)125, 68);
                        InvalidTag.encodedTexts[5] = ErrorDecoder.decode("", (byte)125, 65);
                        InvalidTag.encodedTexts[6] = LiteralDecoderOne.decode("", (byte)125, 69);
                        InvalidTag.encodedTexts[7] = StringDecoderH.decode("", (byte)125, 68);
                        break;
                    }
                    case 2: {
                        InvalidTag.encodedTexts[0] = MessageTextK.decode("", (byte)125, 65);
                        break;
                    }
                    case 4: {
                        InvalidTag.encodedTexts[0] = ErrorDecoder.decodeText("", (byte)125, 68);
                        break;
                    }
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // rethrow lets any throwable, checked or not, leave the initializer without being
            // wrapped here.
            throw rethrow(thrown);
        }
    }

    // Looked up by its name "a" from the bootstrap method
    private static String a(final int index, final long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The per-call key mixes the caller's seed with two fixed masks before it is split into
        // DES key bytes.
        final long cipherKey = seed ^ 0x57L ^ 0x24a3b1d138f095a0L;
        // Decrypts only on a cache miss, so each index pays for decryption once and later calls
        // return the cached string.
        if (InvalidTag.decodedTexts[index] == null) {
            final Cipher decoder;
            final SecretKeyFactory skf;
            try {
                decoder = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            }
            catch (Exception ex) {
                // A missing cipher or key factory becomes an unchecked exception, so the method's
                // checked-exception list does not change.
                throw new RuntimeException(StringDecoderC.decodeText("", (byte)96, 67));
            }
            final byte[] key = new byte[8];
            key[0] = (byte)(cipherKey >>> 56);
            for (int i = 1; i < 8; i++) {
                key[i] = (byte)(cipherKey << i * 8 >>> 56);
            }
            decoder.init(2, skf.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored ciphertext, decrypts it in one doFinal, and reads the
            // bytes as UTF-8 into the cache slot.
            InvalidTag.decodedTexts[index] = new String(decoder.doFinal(Base64.getDecoder().decode(InvalidTag.encodedTexts[index])), StandardCharsets.UTF_8);
        }
        return InvalidTag.decodedTexts[index];
    }

    /**
     * The unchecked cast to T lets the compiler accept any Throwable without a throws clause; the
     * RuntimeException return type lets callers write "throw rethrow(t)" even though the method
     * never returns.
     */
    private static <T extends Throwable> RuntimeException rethrow(final Throwable t) throws T {
        throw (T) t;
    }
    /**
     * Lombok's required-args constructor takes this final field as its only parameter; it may be
     * null, and getText then falls back to the decrypted default.
     */
    public final String text;

    /**
     * Returns a MutableCallSite targeting a static method of this class, adapted with asType to
     * the requested type. A lookup failure is rethrown with the requested name and type in the
     * message.
     */
    private static Object bootstrap(final MethodHandles.Lookup lookup, final String s, final MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(InvalidTag.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderD2.decode("", (byte)97, 65), InvalidTag.class.getClassLoader())).asType(type));
        }
        catch (Exception cause) {
            throw new RuntimeException(LiteralDecoderNine.decode("", (byte)97, 70) + s + StringDecoderA.decode("", (byte)97, 67) + type.toString(), cause);
        }
    }

    /**
     * Returns the decrypted string stored at detailsIndex.
     */
    public String describeDetails() {
        return detailsText(detailsIndex, detailsKey);
    }

    @Override
    public String getSummary() {
        // Joins the decrypted summary prefix, the tag's text and closingChar into one string.
        return summaryText(summaryIndex, summaryKey) + this.getText() + (char) closingChar;
    }

    /**
     * Both flags are fixed to true for every instance.
     */
    @Override
    public boolean isSensitive() {
        return true;
    }

    @Override
    public boolean isRedacted() {
        return true;
    }

    @Override
    public String describeKey() {
        // Uses getText rather than the field, so a null text still yields the default string.
        return this.getText();
    }

    @Override
    public String describeHeader() {
        return headerText(headerIndex, headerKey);
    }

    @Override
    public void writeTo(DataOutputStream dataOutput) {
        // Never writes anything. The call always fails, with a message made of a decrypted prefix,
        // the text and a decrypted suffix; the suffix key is the XOR of two fields.
        throw new RuntimeException(writePrefixText(writePrefixIndex & indexMask, writePrefixKey) + this.getText() + writeSuffixText(writeSuffixIndex, writeSuffixKey ^ writeSuffixKeyMask));
    }

    @Override
    public int getId() {
        // Throws Error rather than an exception, so callers catching Exception do not intercept
        // it.
        throw new Error(idPrefixText(idPrefixIndex, idPrefixKey) + this.getText() + idSuffixText(idSuffixIndex, idSuffixKey ^ idSuffixKeyMask));
    }

    public String getText() {
        // A null text is replaced by the decrypted string at defaultTextIndex, so callers never
        // see null from here.
        return this.text != null ? this.text : defaultText(defaultTextIndex, defaultTextKey);
    }

    @Override
    public boolean equals(Object obj) {
        // Returns false even when an instance is compared with itself, so an equals-based search
        // such as List.indexOf never finds a tag.
        return false;
    }

    /**
     * Links its call site on first use and stores either the site or the linkage error in cell 0,
     * so later calls reuse the same outcome.
     */
    private static String detailsText(int index, long key) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact requires the (int, long) arguments and the String cast to match
            // textSiteType exactly; Linkage.site has already checked the target's type.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            // Passes any throwable through unchanged, including decryption failures from the
            // target.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 1 caches the bootstrap handle that every text accessor shares.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup()
                        .findStatic(InvalidTag.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // A reflective exception is converted into a LinkageError so that it fits the
                // record, which stores only errors.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        // Rethrows a stored error on every call, so one failed lookup fails all later accessors
        // the same way.
        return (MethodHandle) linked.get();
    }

    /**
     * Matches the bootstrap method's (Lookup, String, MethodType) parameters and Object return.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * (int, long) to String, the type every text call site must expose.
     */
    private static MethodType textSiteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same lazy pattern as detailsText, using cell 2 for the writeTo prefix.
     */
    private static String writePrefixText(int index, long key) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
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

    /**
     * Cell 3; supplies the writeTo suffix.
     */
    private static String writeSuffixText(int index, long key) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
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

    /**
     * Cell 4; supplies the prefix of getSummary.
     */
    private static String summaryText(int index, long key) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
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

    /**
     * Cell 5; supplies the getId message prefix.
     */
    private static String idPrefixText(int index, long key) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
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

    /**
     * Cell 6; supplies the getId message suffix.
     */
    private static String idSuffixText(int index, long key) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 7; supplies describeHeader.
     */
    private static String headerText(int index, long key) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 8; supplies the fallback used when text is null.
     */
    private static String defaultText(int index, long key) {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Lazily links each call site once and remembers either the result or the linkage error
    private static final class Linkage {
        /**
         * Nine cells: 0 and 2 to 8 hold the text call sites, and 1 holds the bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // Only the first record stored for a cell is kept. A thread that loses the race
            // returns the winner's record, so all callers share a single outcome per cell.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * Returns the linked value, or throws the stored error if linking failed.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Calls the bootstrap with (lookup, name, type) and accepts only a CallSite whose target
         * type equals the requested type in arguments[2].
         */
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
                // Errors pass through unchanged; any other throwable is wrapped in
                // BootstrapMethodError.
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Requires a bootstrap whose first parameter is a Lookup and that takes at least two
         * parameters. Its result passes through an identity handle for the class in arguments[2],
         * which converts or rejects values of the wrong type.
         */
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

        /**
         * A cause that is already a LinkageError is returned as is; otherwise the exception type
         * picks the error type.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            // The default for other reflective exceptions. For example, a NoSuchMethodException
            // with no cause becomes a NoSuchMethodError carrying the same message, with the
            // exception itself set as the cause.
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
         * Uses the same unchecked-cast rethrow as rethrow, so throwables leave the accessors
         * unwrapped.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
