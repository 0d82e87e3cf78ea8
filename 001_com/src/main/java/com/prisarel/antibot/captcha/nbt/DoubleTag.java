/*
 * Represents one double-valued tag of a binary tag format: it holds an immutable value, reads and
 * writes it on data streams as eight bytes, and reports an id, a tag name, a key and a suffix
 * text. Its text pieces come from four private helpers. Each helper links a call site once,
 * through a shared bootstrap whose target is the caching decrypt method a(), and then calls that
 * site with an index and a key. The static initializer sizes the text tables and fills the
 * encrypted inputs before any lookup can run. A nested cell class keeps each linked site or its
 * linkage failure in one of five slots, so later calls reuse it.
 */
package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.StringTableB;
import com.prisarel.antibot.ErrorStrings;
import com.prisarel.antibot.ChunkStringDecoder;
import com.prisarel.antibot.StringDecoderB;
import com.prisarel.antibot.ButtonStrings;
import com.prisarel.antibot.StringDecoderEta;
import com.prisarel.antibot.StringDecoder15;
import com.prisarel.antibot.MessageDecoder2;
import com.prisarel.antibot.StringDecryptorD;
import com.prisarel.antibot.ChatStringDecoder;
import com.prisarel.antibot.StringDecoderC2;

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

public class DoubleTag extends ImagePaletteMapper {
    private static int id;
    private static long nameSeed2;
    /**
     * Cache of decrypted texts, indexed like encodedStrings8; a null entry means that entry has
     * not been decrypted yet.
     */
    private static String[] decodedStrings9;
    /**
     * Set once by the constructor; equals, hashCode, write and every getter read it.
     */
    public final double value;
    private static int equalResult;
    private static int encodedSize2;
    private static long keyC;
    private static int decodedSize;
    private static int notEqualResult;
    private static int tagSeed1;
    private static long keyB;
    private static long tagSeed3;
    private static int onesMask;
    private static long cipherKey;
    private static long sitePrefixKey;
    private static long tagSeed2;
    private static int suffixSeed;
    /**
     * Encrypted Base64 inputs, written by initStrings and read by a().
     */
    private static String[] encodedStrings8;
    private static int zeroMask;
    private static int hashShift;
    private static int nameSeed1;

    static {
        zeroMask = Integer.reverse(0);
        onesMask = Integer.reverse(-1);
        sitePrefixKey = Long.reverse(8330252790182567433L);
        suffixSeed = 536870912 >>> 29 | 536870912 << ~29 + 1;
        keyB = Long.reverse(-1901925563203199479L);
        keyC = Long.reverse(-7638104968020361216L);
        nameSeed1 = Integer.reverse(1073741824);
        nameSeed2 = Long.reverse(8330252790182567433L);
        tagSeed1 = (1536 >>> 41 | 1536 << -41) & ~0;
        tagSeed2 = Long.reverse(-1901925563203199479L);
        tagSeed3 = Long.reverse(-7638104968020361216L);
        // 393216 is 6 << 16, and int shifts use only the low five bits of the count, so 80 acts as
        // 16: the right shift gives 6 and the left shift overflows to 0, making id 6.
        id = 393216 >>> 80 | 393216 << ~80 + 1;
        // 16777216 is 2^24 and 120 acts as 24, so this works out to 1; notEqualResult below is 0,
        // so equals returns true or false from their low bits.
        equalResult = (16777216 >>> 120 | 16777216 << ~120 + 1) & ~0;
        notEqualResult = Integer.reverse(0);
        // Reversing bit 26 lands on bit 5, so hashShift is 32.
        hashShift = Integer.reverse(67108864);
        // 256 >>> 6 is 4 while the left half overflows to 0; encodedSize2 reverses bit 29 to bit
        // 2, also 4, so both tables get four entries.
        decodedSize = 256 >>> 6 | 256 << ~6 + 1;
        encodedSize2 = Integer.reverse(536870912);
        // Both arrays must exist before initStrings runs, since it writes encodedStrings8 and a()
        // reads both.
        decodedStrings9 = new String[decodedSize];
        encodedStrings8 = new String[encodedSize2];
        initStrings();
    }

    @Override
    public int getId() {
        // Returns the id computed in the static block, 6.
        return id;
    }

    public double getValue() {
        return value;
    }

    public DoubleTag(double value) {
        this.value = value;
    }

    @Override
    public double zeroDouble() {
        // Returns the stored value unchanged.
        return getValue();
    }

    // Resolved by name ("a") from the bootstrap method.
    private static String a(int stringId, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is mixed by XOR with two constants; the eight key bytes below are cut
        // from this result.
        long decryptionKey = key ^ 0x69L ^ 0x3726d47d8ba944d7L;
        // Decryption happens only on a cache miss; later calls for the same index return the
        // stored String.
        if (decodedStrings9[stringId] == null) {
            Cipher decoder;
            SecretKeyFactory secretFactory;
            try {
                decoder = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // A failure to obtain the cipher or key factory is turned into an unchecked
                // exception.
                throw new RuntimeException(ButtonStrings.decipher("", (byte) 100, 66));
            }
            byte[] keyArray = new byte[8];
            // Key bytes go most significant first: byte i is the top eight bits after shifting
            // left by 8 * i.
            keyArray[0] = (byte) (decryptionKey >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyArray[i] = (byte) (decryptionKey << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes.
            decoder.init(2, secretFactory.generateSecret(new DESKeySpec(keyArray)), new IvParameterSpec(new byte[8]));
            // The input is Base64-decoded, decrypted, read as UTF-8 and cached before it is
            // returned.
            decodedStrings9[stringId] = new String(decoder.doFinal(Base64.getDecoder().decode(encodedStrings8[stringId])), StandardCharsets.UTF_8);
        }
        return decodedStrings9[stringId];
    }

    /**
     * Reads eight bytes; on IOException it returns an UnknownTag carrying a prefix text plus the
     * exception message instead of throwing, so callers must check what kind of tag came back.
     */
    public static ImagePaletteMapper read(DataInputStream stream) {
        try {
            return new DoubleTag(stream.readDouble());
        } catch (IOException e) {
            // zeroMask & onesMask is 0 & -1, so the prefix comes from index 0.
            return new UnknownTag(readErrorText(zeroMask & onesMask, sitePrefixKey) + e.getMessage());
        }
    }

    @Override
    public boolean equals(Object obj) {
        // The same instance counts as equal even when the value is NaN, because the value
        // comparison below is skipped.
        if (this == obj) {
            return (equalResult & 1) != 0;
        } else if (!(obj instanceof DoubleTag) || ((DoubleTag) obj).value != value) {
            return (notEqualResult & 1) != 0;
        } else {
            return (equalResult & 1) != 0;
        }
    }

    /**
     * Builds the key bytes the same way a() does and initializes the cipher, then fills
     * encodedStrings8; any failure is rethrown unwrapped.
     */
    private static void initStrings() {
        try {
            cipherKey = -8035670714352608857L;
            long decryptionKey = cipherKey ^ 0x3726d47d8ba944d7L;
            Cipher decoder = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory secretFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyArray = new byte[8];
            keyArray[0] = (byte) (decryptionKey >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyArray[i] = (byte) (decryptionKey << i * 8 >>> 56);
            }
            decoder.init(2, secretFactory.generateSecret(new DESKeySpec(keyArray)), new IvParameterSpec(new byte[8]));
            int i = 0;
            // With max at 1 the loop runs once with i = 0, filling entries 0 to 3.
            int max = 1;
            while (i < max) {
                switch (i) {
                    case 0:
                        String decodedValue1 = ErrorStrings.decode("", (byte) 117, 65);
                        String decodedValue2 = StringTableB.resolve("", (byte) 117, 68);
                        String decodedValue3 = ChatStringDecoder.expand("", (byte) 117, 69);
                        String decodedValue4 = StringDecoderB.unmask("", (byte) 117, 67);
                        encodedStrings8[0] = decodedValue1;
                        encodedStrings8[1] = decodedValue2;
                        encodedStrings8[2] = decodedValue3;
                        encodedStrings8[3] = decodedValue4;
                        break;
                    case 1:
                        decodedValue1 = StringDecoderEta.restore("", (byte) 117, 70);
                        decodedValue2 = StringTableB.expand("", (byte) 117, 69);
                        decodedValue3 = StringDecoderEta.restore("", (byte) 117, 70);
                        decodedValue4 = MessageDecoder2.unmask("", (byte) 117, 67);
                        encodedStrings8[0] = decodedValue1;
                        encodedStrings8[1] = decodedValue2;
                        encodedStrings8[2] = decodedValue3;
                        encodedStrings8[3] = decodedValue4;
                        break;
                    case 2:
                        decodedValue1 = ErrorStrings.resolve("", (byte) 117, 68);
                        encodedStrings8[0] = decodedValue1;
                        break;
                    case 3:
                    default:
                        break;
                    case 4:
                        decodedValue1 = StringDecryptorD.restore("", (byte) 117, 70);
                        encodedStrings8[0] = decodedValue1;
                }
                ++i;
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    @Override
    public String getTagName() {
        // The key passed is the XOR of two static fields.
        return tagNameText(tagSeed1, tagSeed2 ^ tagSeed3);
    }

    /**
     * Builds a MutableCallSite whose target is the static method named by the one-byte name, with
     * the type given by the descriptor text, adapted with asType to the type the linker asked for.
     * A lookup failure becomes a RuntimeException whose message includes the requested name and
     * type.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(DoubleTag.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(ChunkStringDecoder.decipher("", (byte) 63, 66), DoubleTag.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(StringDecoder15.decode("", (byte) 63, 65) + name + StringDecoderC2.expand("", (byte) 63, 69) + type.toString(), e);
        }
    }

    @Override
    public void write(DataOutputStream stream) throws IOException {
        // Mirrors read: writeDouble emits the eight bytes that readDouble consumes.
        stream.writeDouble(getValue());
    }

    public String getKey() {
        return keyNameText(nameSeed1, nameSeed2);
    }

    @Override
    public String getSuffix() {
        // String concatenation appends the value in Double.toString form.
        return suffixText(suffixSeed, keyB ^ keyC) + getValue();
    }

    @Override
    public int hashCode() {
        long bits = Double.doubleToRawLongBits(this.value);
        // With hashShift at 32, the XOR folds the high half of the raw bits into the low half, and
        // the cast keeps the low 32 bits; a sign-extending shift does not change those low bits.
        return (int) (bits ^ bits >> hashShift);
    }

    @Override
    public double acceptDouble(double zeroValue) {
        // The argument is ignored; the stored value is returned.
        return getValue();
    }

    /**
     * T is inferred as RuntimeException at the call site, so a checked Throwable passes through
     * with no throws clause. The declared return type lets callers write throw rethrow(x) to end
     * the path.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String readErrorText(int index, long key) {
        // Slot 0 caches the call site for the read-error text.
        CallSiteCell linked = CallSiteCell.cells.get(0);
        if (linked == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                String name = "";
                // link invokes the bootstrap handle with lookup, name and type, and accepts only a
                // CallSite whose target type equals stringIntLongType.
                linked = CallSiteCell.keep(0, CallSiteCell.link(bootstrapHandle(), lookup, name, stringIntLongType()), null);
            } catch (LinkageError error) {
                // The failure is stored, so every later call rethrows the same error from get()
                // instead of linking again.
                linked = CallSiteCell.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int,long)String shape; the primitive arguments and the
            // String cast supply it, and link has already checked that the target matches.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Slot 1 holds one method handle with the bootstrap signature, shared by all four text
        // helpers.
        CallSiteCell linked = CallSiteCell.cells.get(1);
        if (linked == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                String name = "";
                linked = CallSiteCell.keep(1, lookup.findStatic(DoubleTag.class, name, bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective lookup errors are turned into the matching LinkageError before being
                // stored.
                linked = CallSiteCell.keep(1, null, CallSiteCell.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        // Gives (Lookup,String,MethodType)Object, the exact shape bootstrap declares, so the
        // lookup can find it.
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType stringIntLongType() {
        // Gives (int,long)String, the shape of a() and of every call the helpers make through
        // invokeExact.
        Class<?>[] parameters = new Class<?>[]{int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String tagNameText(int index, long key) {
        // Same pattern as readErrorText, using slot 2 for the tag name.
        CallSiteCell linked = CallSiteCell.cells.get(2);
        if (linked == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                String name = "";
                linked = CallSiteCell.keep(2, CallSiteCell.link(bootstrapHandle(), lookup, name, stringIntLongType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    private static String keyNameText(int index, long key) {
        // Same pattern, using slot 3 for the key text.
        CallSiteCell linked = CallSiteCell.cells.get(3);
        if (linked == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                String name = "";
                linked = CallSiteCell.keep(3, CallSiteCell.link(bootstrapHandle(), lookup, name, stringIntLongType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    private static String suffixText(int index, long key) {
        // Same pattern, using slot 4 for the suffix text.
        CallSiteCell linked = CallSiteCell.cells.get(4);
        if (linked == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                String name = "";
                linked = CallSiteCell.keep(4, CallSiteCell.link(bootstrapHandle(), lookup, name, stringIntLongType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * An immutable holder of either a linked value or the LinkageError raised while linking. cells
     * has one entry per cached link, at indices 0 to 4.
     */
    private static final class CallSiteCell {
        static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        CallSiteCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCell keep(int index, Object value, LinkageError error) {
            // compareAndSet installs a cell only into an empty slot, so when threads race the
            // first cell wins, and each caller gets back the stored cell rather than its own.
            cells.compareAndSet(index, null, new CallSiteCell(value, error));
            return cells.get(index);
        }

        Object get() {
            if (error != null) {
                // A stored linkage error is thrown again on every access.
                throw error;
            }
            return value;
        }

        /**
         * Errors pass through unchanged; any other Throwable from the bootstrap or the checks
         * below is wrapped in BootstrapMethodError.
         */
        static Object link(MethodHandle bootstrap, Object... parameters) {
            try {
                Object value = bootstrap.invokeWithArguments(parameters);
                if (!(value instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite) value).getTarget().type().equals(parameters[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return value;
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable cause) {
                throw new BootstrapMethodError(cause);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... parameters) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                } else {
                    Class<?> type = (Class<?>) parameters[2];
                    MethodHandle identity = MethodHandles.identity(type);
                    return identity.invoke(bootstrap.invokeWithArguments(parameters));
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable cause) {
                throw new BootstrapMethodError(cause);
            }
        }

        static LinkageError failure(ReflectiveOperationException exception) {
            // A cause that is already a LinkageError is returned as is.
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError) exception.getCause();
            } else {
                // The checks below run in order, so a more specific error type replaces this
                // IncompatibleClassChangeError default.
                LinkageError translated = new IncompatibleClassChangeError(exception.getMessage());
                if (exception instanceof IllegalAccessException) {
                    translated = new IllegalAccessError(exception.getMessage());
                }
                if (exception instanceof NoSuchMethodException) {
                    translated = new NoSuchMethodError(exception.getMessage());
                }
                if (exception instanceof NoSuchFieldException) {
                    translated = new NoSuchFieldError(exception.getMessage());
                }
                // The cause is the exception's own cause when present, otherwise the exception
                // itself.
                translated.initCause(exception.getCause() == null ? exception : exception.getCause());
                return translated;
            }
        }

        /**
         * Works the same way as rethrow, letting callers write throw pass(t) for any Throwable
         * without declaring it.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
