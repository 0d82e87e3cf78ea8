/*
 * Wraps one immutable short as an NBT tag: it is written and read as two bytes through the data
 * streams, and its boolean, equality and hash answers come from that value. The text accessors and
 * the read-failure message take their strings from an encrypted table. The static initializer
 * sizes the caches and calls initStrings to fill encodedStrings with Base64 ciphertext. Each
 * invoke helper links a MutableCallSite through bootstrap to the private method a, which
 * DES-decrypts an entry and caches it in decodedStrings. Linkage keeps each helper's first linked
 * site, or its linkage error, in one of five atomic cells, and every later call reuses it.
 */
package com.prisarel.antibot.captcha.bootstrap;

import com.prisarel.antibot.ChatStrings;
import com.prisarel.antibot.DescriptorDecoder;
import com.prisarel.antibot.KeyedStringDecoder;
import com.prisarel.antibot.MessageDecoderE;
import com.prisarel.antibot.CountDecoder;
import com.prisarel.antibot.Decryptor;
import com.prisarel.antibot.CipherFailureFactory;
import com.prisarel.antibot.StringTableDecoder;
import com.prisarel.antibot.ConfigStrings;
import com.prisarel.antibot.CipherMessageDecoder;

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

public class ShortTag extends NbtTag {
    /**
     * Length of decodedStrings; it must be set before the array is allocated in the static block.
     */
    public static int decodedCacheSize;
    public static long nameKeyLow;
    public static int encodedCacheSize;
    /**
     * Plaintext cache indexed like encodedStrings; a slot stays null until a decrypts it.
     */
    public static String[] decodedStrings;
    public static long descKeyHigh;
    public static int nameIndex;
    /**
     * Each low/high key pair is XORed together at its call site to form the seed passed to a with
     * the matching index field.
     */
    public static long messagePrefixKeyLow;
    /**
     * Only bit 0 of this and the other *Bits fields is read; it becomes the boolean returned for
     * that case.
     */
    public static int toBooleanTrueBits;
    public static int labelIndex;
    public static int nonZeroFalseBits;
    public static int descIndex;
    public static int toBooleanFalseBits;
    public static long desKeySeed;
    public static int nonZeroTrueBits;
    /**
     * Base64 ciphertext filled by initStrings; a reads slot i when decodedStrings[i] is still
     * null.
     */
    public static String[] encodedStrings;
    public static int equalsTrueBits;
    public static long labelKeyHigh;
    public static int equalsFalseBits;
    public static long nameKeyHigh;
    public static long messagePrefixKeyHigh;
    public static int messagePrefixIndex = Integer.reverse(0);
    public static long labelKeyLow;
    public static long descKeyLow;
    public static int typeId;
    /**
     * Immutable payload; every accessor, write and hashCode derive from it.
     */
    public final short value;

    static {
        // Order matters here: the sizes are computed before the arrays are created, and the arrays
        // exist before initStrings writes into them. If the arrays were allocated first, they
        // would have length 0 and initStrings would throw ArrayIndexOutOfBoundsException.
        messagePrefixKeyLow = Long.reverse(2238883144255856099L);
        messagePrefixKeyHigh = Long.reverse(-3314649325744685056L);
        descIndex = Integer.reverse(Integer.MIN_VALUE);
        descKeyLow = Long.reverse(2238883144255856099L);
        descKeyHigh = Long.reverse(-3314649325744685056L);
        labelIndex = (512 >>> 104 | 512 << ~104 + 1) & ~0;
        labelKeyLow = Long.reverse(2238883144255856099L);
        labelKeyHigh = Long.reverse(-3314649325744685056L);
        nameIndex = (100663296 >>> 121 | 100663296 << ~121 + 1) & ~0;
        nameKeyLow = Long.reverse(2238883144255856099L);
        nameKeyHigh = Long.reverse(-3314649325744685056L);
        typeId = 32768 >>> 46 | 32768 << ~46 + 1;
        nonZeroTrueBits = Integer.reverse(Integer.MIN_VALUE);
        nonZeroFalseBits = Integer.reverse(0);
        toBooleanTrueBits = Integer.reverse(Integer.MIN_VALUE);
        toBooleanFalseBits = Integer.reverse(0);
        equalsTrueBits = (8 >>> 195 | 8 << -195) & ~0;
        equalsFalseBits = Integer.reverse(0);
        decodedCacheSize = 4096 >>> 42 | 4096 << -42;
        encodedCacheSize = 64 >>> 68 | 64 << -68;
        decodedStrings = new String[decodedCacheSize];
        encodedStrings = new String[encodedCacheSize];
        initStrings();
    }

    public short getValue() {
        return value;
    }

    @Override
    public void write(DataOutputStream stream) throws IOException {
        // DataOutputStream writes the short as two bytes, high byte first, which is what readShort
        // in read expects.
        stream.writeShort(getValue());
    }

    /**
     * A failed read does not throw; it returns an NbtCaptchaText holding the decrypted prefix
     * followed by the exception message, so callers must check the returned type.
     */
    public static NbtTag read(DataInputStream stream) {
        try {
            return new ShortTag(stream.readShort());
        } catch (IOException e) {
            return new NbtCaptchaText(invokeDecrypt(messagePrefixIndex, messagePrefixKeyLow ^ messagePrefixKeyHigh)
                    + e.getMessage());
        }
    }

    @Override
    public int getTypeId() {
        return typeId;
    }

    @Override
    public boolean toBoolean(boolean fallback) {
        // The fallback argument is ignored; a non-zero value picks bit 0 of toBooleanTrueBits, and
        // zero picks bit 0 of toBooleanFalseBits.
        return getValue() != 0 ? (toBooleanTrueBits & 1) != 0 : (toBooleanFalseBits & 1) != 0;
    }

    @Override
    public boolean equals(Object obj) {
        // Trace: a different ShortTag instance with the same value 5 makes the left side true &&
        // false, so equalsTrueBits decides. The same instance does too. A non-ShortTag or a
        // different value selects equalsFalseBits.
        return this != obj && (!(obj instanceof ShortTag)
                || ((ShortTag) obj).value != value) ? (equalsFalseBits & 1) != 0
                : (equalsTrueBits & 1) != 0;
    }

    @Override
    public int hashCode() {
        // The short is sign-extended, so a value of -1 hashes to -1.
        return value;
    }

    public ShortTag(short value) {
        this.value = value;
    }

    // Fills the encrypted string table used by the call sites below.
    public static void initStrings() {
        try {
            ShortTag.desKeySeed = -4054542234358888200L;
            // The seed is XORed with the same constant that a applies, before its bytes become the
            // DES key.
            long seed = ShortTag.desKeySeed ^ 0x7f4429dde523afb4L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // The key bytes are the seed in big-endian order: byte i is bits 63-8i down to 56-8i.
            // For example, a seed of 0x0102030405060708 gives the bytes 01 through 08.
            keyBytes[0] = (byte) (int) (seed >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (seed << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int rounds = 1;
            // Since rounds is 1, only case 0 executes and fills slots 0 to 3.
            for (int round = 0; round < rounds; round++) {
                switch (round) {
                    case 0:
                        encodedStrings[0] = StringTableDecoder.decodeText("",
                                (byte) 119, 66);
                        encodedStrings[1] = ConfigStrings.decodeField("",
                                (byte) 119, 70);
                        encodedStrings[2] = KeyedStringDecoder.decodeField("",
                                (byte) 119, 70);
                        encodedStrings[3] = CountDecoder.decodeString("",
                                (byte) 119, 65);
                        break;
                    case 1:
                        encodedStrings[0] = CountDecoder.decodeText("",
                                (byte) 119, 66);
                        encodedStrings[1] = KeyedStringDecoder.decodeString("",
                                (byte) 119, 65);
                        encodedStrings[2] = ChatStrings.decodeEntry("",
                                (byte) 119, 69);
                        encodedStrings[3] = ConfigStrings.decodeString("",
                                (byte) 119, 65);
                        break;
                    case 2:
                        encodedStrings[0] = DescriptorDecoder.decodeField("",
                                (byte) 119, 70);
                        break;
                    case 4:
                        encodedStrings[0] = CipherMessageDecoder.decodeValue("",
                                (byte) 119, 68);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable fault) {
            // rethrow throws the original Throwable as is, so checked exceptions such as key or
            // padding failures leave the static initializer unwrapped.
            throw rethrow(fault);
        }
    }

    @Override
    public short getShortValue() {
        return getValue();
    }

    @Override
    public String textBody() {
        // Decrypts the entry at nameIndex through the call site kept in Linkage cell 2.
        return invokeBody(nameIndex, nameKeyLow ^ nameKeyHigh);
    }

    // Bootstrap for the string call sites; links them to the decryption method "a".
    public static Object bootstrap(MethodHandles.Lookup lookup, String methodName, MethodType methodType) {
        try {
            // Resolves a static method of ShortTag whose descriptor is decoded by MessageDecoderE.
            // It adapts that method with asType to the requested call type and wraps it in a
            // MutableCallSite. Any lookup or adaptation failure becomes a RuntimeException whose
            // message includes methodName and methodType.
            return new MutableCallSite(lookup.findStatic(ShortTag.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(MessageDecoderE.decodeValue("",
                    (byte) 113, 68),
                    ShortTag.class.getClassLoader())).asType(methodType));
        } catch (Exception e) {
            throw new RuntimeException(CipherFailureFactory.decodeString("",
                    (byte) 113, 65) + methodName + KeyedStringDecoder.decodeValue("", (byte) 113, 68)
                    + methodType.toString(), e);
        }
    }

    // Decrypts and caches the string table entry at the given index; looked up by name.
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key is the caller's seed XORed with two fixed constants. Decryption happens only on
        // the first request for an index; later calls return the cached string. Concurrent first
        // calls may each decrypt, but they store the same text.
        long key = seed ^ 0x4bL ^ 0x7f4429dde523afb4L;
        if (ShortTag.decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(Decryptor.decodeField("",
                        (byte) 64, 70));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The entry is Base64-decoded, DES-decrypted, and read as UTF-8 before being cached.
            ShortTag.decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder()
                    .decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return ShortTag.decodedStrings[index];
    }

    public String label() {
        // Uses the call site in Linkage cell 3 with labelIndex.
        return invokeLabel(labelIndex, labelKeyLow ^ labelKeyHigh);
    }

    @Override
    public short normalize(short val) {
        // The argument is ignored; the stored value is always returned.
        return getValue();
    }

    @Override
    public String textTail() {
        // Appends the value in decimal, so a value of -7 yields the decrypted text followed by
        // "-7".
        return invokeTail(descIndex, descKeyLow ^ descKeyHigh) + getValue();
    }

    @Override
    public boolean isBoldFlag() {
        // Follows the same rule as toBoolean, using the nonZero bit fields.
        return getValue() != 0 ? (nonZeroTrueBits & 1) != 0 : (nonZeroFalseBits & 1) != 0;
    }

    /**
     * T is erased, so the cast is unchecked and the original throwable is thrown unchanged. The
     * RuntimeException return type lets callers write throw rethrow(x).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable obj) throws T {
        throw (T) obj;
    }

    private static String invokeDecrypt(int index, long key) {
        // Cell 0 belongs to this helper. On first use it runs bootstrap, and a LinkageError is
        // stored so every later call rethrows that same error.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the target type to be exactly (int,long)String; site has already
            // checked it against decryptType.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Caches the handle to the bootstrap method in cell 1. Reflective failures are converted
        // to LinkageErrors by Linkage.failure before they are stored.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup()
                        .findStatic(ShortTag.class, "", bootstrapType()),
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
        // Must match bootstrap's parameters (Lookup, String, MethodType) and Object return, or
        // findStatic cannot resolve it.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decryptType() {
        // Matches the signature of a, (int, long) returning String; site compares the linked
        // target's type against it.
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same linking pattern as invokeDecrypt, but kept in cell 2.
     */
    private static String invokeBody(int index, long key) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Same linking pattern, kept in cell 3.
     */
    private static String invokeLabel(int index, long key) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Same linking pattern, kept in cell 4.
     */
    private static String invokeTail(int index, long key) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static final class Linkage {
        /**
         * Five slots, indexed 0 to 4, one for each helper above; an empty slot means "not yet
         * linked".
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet installs only into an empty slot. A thread that loses the race gets
            // the winner's entry back, so all threads see one outcome.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * A stored error is rethrown on every access rather than being retried.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // The arguments are lookup, name and type, so arguments[2] is the MethodType that
                // the target must equal.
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
                // Non-Error throwables from bootstrapping are wrapped in BootstrapMethodError;
                // Errors pass through unchanged.
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // Requires at least two parameters with Lookup first. The result is passed through
                // an identity handle for the class in arguments[2], which checks it against that
                // type.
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

        static LinkageError failure(ReflectiveOperationException found) {
            // A LinkageError cause is returned directly. Otherwise the error type is chosen from
            // the exception type, defaulting to IncompatibleClassChangeError, and its cause is set
            // to the exception's cause or to the exception itself.
            if (found.getCause() instanceof LinkageError) {
                return (LinkageError) found.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(found.getMessage());
            if (found instanceof IllegalAccessException) {
                error = new IllegalAccessError(found.getMessage());
            }
            if (found instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(found.getMessage());
            }
            if (found instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(found.getMessage());
            }
            error.initCause(found.getCause() == null ? found : found.getCause());
            return error;
        }

        /**
         * Works like rethrow: the throwable propagates unchanged and unwrapped.
         */
        static <T extends Throwable> RuntimeException pass(Throwable problem) throws T {
            throw (T) problem;
        }
    }
}
