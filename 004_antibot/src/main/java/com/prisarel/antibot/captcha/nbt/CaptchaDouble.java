/*
 * Represents a packet that carries one double, written and read as eight bytes through the Data
 * streams, with text, label and type-name strings built on demand. Each string comes from a
 * per-purpose linker that creates a call site once, keeps it in a shared five-slot Linkage array,
 * and then calls it with an index and a passcode. The call site targets the decrypting lookup
 * method, which decodes one of four Base64 entries filled by the static initializer and caches the
 * plain text. The static initializer must therefore finish before any of these strings is asked
 * for, which the JVM ensures by running it at class initialization.
 */
package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.StringDecryptorF;
import com.prisarel.antibot.StringDecoderB;
import com.prisarel.antibot.StringDecryptorP;
import com.prisarel.antibot.StringDecoderF;
import com.prisarel.antibot.ErrorMessages;
import com.prisarel.antibot.StringDecoderD;
import com.prisarel.antibot.StringDecoderD2;
import com.prisarel.antibot.StringDecoderC;
import com.prisarel.antibot.StringDecoderA;
import com.prisarel.antibot.StringDecoderI;
import com.prisarel.antibot.ReflectionUtil;
import com.prisarel.antibot.DescriptorDecryptor;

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

/**
 * An immutable packet whose equality, hash and every getter are based on the single stored double.
 */
public class CaptchaDouble extends AbstractPacket {

    public final double value;

    public CaptchaDouble(double value) {
        this.value = value;
    }

    @Override
    public void write(DataOutputStream stream) throws IOException {
        // DataOutputStream writes the raw IEEE 754 bits as eight big-endian bytes, so read
        // restores the exact value, including NaN payloads and negative zero.
        stream.writeDouble(getValue());
    }

    @Override
    public int getType() {
        // The constant evaluates to 6: shift counts are taken mod 32, so 24 >>> 130 is 24 >>> 2 =
        // 6, and 24 << -130 is 24 << 30, which shifts every set bit out.
        return priority;
    }

    @Override
    public String toText() {
        // The string at table index 1 is followed by the number in Java's default double format;
        // textCode evaluates to 1 because 1073741824 >>> 30 is 1 and 1073741824 << 2 overflows to
        // 0.
        return linkText(textCode, textSeed ^ textMask) + getValue();
    }

    public double getValue() {
        return value;
    }

    @Override
    public double doubleValue() {
        return getValue();
    }

    /**
     * The argument is ignored; the stored value is always returned.
     */
    @Override
    public double echoDouble(double value) {
        return getValue();
    }

    /**
     * The IOException is never propagated: on failure the caller gets an NbtCaptchaMessage holding
     * the string at index 0 plus the exception message, so callers must check the returned type to
     * detect a failed read.
     */
    public static AbstractPacket read(DataInputStream stream) {
        try {
            return new CaptchaDouble(stream.readDouble());
        } catch (IOException e) {
            return new NbtCaptchaMessage(linkRead(streamIndex, streamCode ^ streamMask) + e.getMessage());
        }
    }

    /**
     * Integer.reverse(0) is 0, so the read failure text uses table index 0.
     */
    private static final int streamIndex = Integer.reverse(0);
    private static final long streamMask = Long.reverse(1152921504606846976L);
    private static final long streamCode = Long.reverse(-2197994340737854641L);

    /**
     * labelCode evaluates to 2 (268435456 >>> 27 is 2; the left shift by 5 overflows to 0), so the
     * label uses table index 2.
     */
    public String label() {
        return linkLabel(labelCode, labelSeed ^ labelMask);
    }

    /**
     * Unlike the other string getters, the passcode is nameMask as is, not a seed XOR mask;
     * nameCode evaluates to 3 (0xC0000000 >>> 30 is 3; the shift by 2 overflows to 0).
     */
    @Override
    public String typeName() {
        return linkTypeName(nameCode, nameMask);
    }

    @Override
    public int hashCode() {
        // Raw bits are used, so NaNs with different payloads can hash differently.
        long longValue = Double.doubleToRawLongBits(value);
        // hashShift is Integer.reverse(1 << 26), which moves bit 26 to bit 5, giving 32, so the
        // high and low 32-bit halves are folded together.
        return (int) (longValue ^ (longValue >> hashShift));
    }

    @Override
    public boolean equals(Object other) {
        // equalBit is Integer.reverse(Integer.MIN_VALUE), which moves the sign bit to bit 0,
        // giving 1, so this branch returns true.
        if (this == other) return (equalBit & 00000000000000000000000000000001) != 0;
        // Primitive == is used, so NaN never equals itself here, while 0.0 and -0.0 compare equal
        // even though their hash codes differ.
        if (other instanceof CaptchaDouble && ((CaptchaDouble) other).value == value) {
            return (equalBit & 00000000000000000000000000000001) != 0;
        }
        // unequalBit is 0, so this returns false.
        return (unequalBit & 00000000000000000000000000000001) != 0;
    }

    private static final long nameMask = Long.reverse(-1045072836131007665L);
    private static final int nameCode = -1073741824 >>> 158 | -1073741824 << -158;
    private static final int textCode = 1073741824 >>> 126 | 1073741824 << ~126 + 1;
    private static final long textSeed = Long.reverse(-2197994340737854641L);
    private static final long textMask = Long.reverse(1152921504606846976L);
    private static final int labelCode = 268435456 >>> 219 | 268435456 << ~219 + 1;
    private static final long labelSeed = Long.reverse(-2197994340737854641L);
    private static final long labelMask = Long.reverse(1152921504606846976L);
    private static final int priority = 24 >>> 130 | 24 << -130;
    private static final int equalBit = Integer.reverse(Integer.MIN_VALUE);
    private static final int unequalBit = Integer.reverse(0);
    private static final int hashShift = Integer.reverse(67108864);

    /**
     * 1 >>> 30 is 0 and 1 << -30 is 1 << 2 = 4, so both caches hold four entries and every index
     * passed to the lookup must be 0 to 3.
     */
    private static final int decodedCount = (1 >>> 30 | 1 << -30) & ~0;
    /**
     * Integer.reverse(1 << 29) moves bit 29 to bit 2, giving 4.
     */
    private static final int encodedCount = Integer.reverse(536870912);
    private static final String[] decodedStrings = new String[decodedCount];
    private static final String[] encodedStrings = new String[encodedCount];
    /**
     * Set once by initTables.
     */
    private static long cipherKey;

    static {
        // Runs at class initialization, so the encoded table is filled before any string getter
        // can call the lookup method.
        initTables();
    }

    /**
     * Matches bootstrapType, so the bootstrapHandle lookup can find this method; it returns a
     * MutableCallSite whose target is the decrypting lookup method, adapted with asType to the
     * requested descriptor.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String text, MethodType descriptor) {
        try {
            return new MutableCallSite(lookup.findStatic(CaptchaDouble.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecoderC.reveal("", (byte) 6, 70),
                            CaptchaDouble.class.getClassLoader())).asType(descriptor));
        } catch (Exception e) {
            // Any lookup or adaptation failure is wrapped with the requested name and descriptor
            // in the message, so the caller can tell which link failed.
            throw new RuntimeException(
                    StringDecoderB.decode("", (byte) 6, 66) + text + StringDecoderD.reveal("", (byte) 6, 70) + descriptor.toString(), e);
        }
    }

    @SuppressWarnings("all")
    private static void initTables() {
        try {
            // The eight key bytes are taken from this long XOR a fixed constant, most significant
            // byte first.
            cipherKey = -951947927446290809L;
            long temp = cipherKey ^ 0x147038b661a39105L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] bytes = new byte[8];
            bytes[0] = (byte) (temp >>> 56);
            for (int i = 1; i < 8; i++) {
                // Shifting left by i*8 and then unsigned right by 56 isolates byte i, counting
                // from the top; for i = 7 that is the lowest byte.
                bytes[i] = (byte) (temp << (i * 8) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(bytes)),
                    new IvParameterSpec(new byte[8]));
            // With stage set to 1 the loop runs once, with i = 0, and case 0 fills all four slots
            // of encodedStrings.
            int stage = 1;
            for (int i = 0; i < stage; i++) {
                switch (i) {
                    case 0: {
                        encodedStrings[0] = StringDecoderI.unscramble("", (byte) 63, 69);
                        encodedStrings[1] = ErrorMessages.reveal("", (byte) 63, 70);
                        encodedStrings[2] = DescriptorDecryptor.decrypt("", (byte) 63, 67);
                        encodedStrings[3] = StringDecryptorP.decrypt("", (byte) 63, 67);
                    }   break;
                    case 1: {
                        encodedStrings[0] = StringDecoderF.decrypt("", (byte) 63, 67);
                        encodedStrings[1] = ReflectionUtil.unmask("", (byte) 63, 65);
                        encodedStrings[2] = StringDecoderF.resolve("", (byte) 63, 68);
                        encodedStrings[3] = StringDecoderA.decrypt("", (byte) 63, 67);
                    }   break;
                    case 2: {
                        encodedStrings[0] = StringDecryptorF.reveal("", (byte) 63, 70);
                    }   break;
                    case 4: {
                        encodedStrings[0] = StringDecoderI.decrypt("", (byte) 63, 67);
                    }
                    break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Rethrows the original throwable unwrapped, checked or not, so a failure here
            // surfaces as the class initialization error.
            throw rethrow(thrown);
        }
    }

    // Looked up by name from the bootstrap method; decrypts and caches the string at the given index.
    private static String a(int index, long passcode) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Each caller's passcode is mixed with 8 and the same constant used in initTables before
        // being split into key bytes.
        long temp = passcode ^ 8L ^ 0x147038b661a39105L;
        String decoded = decodedStrings[index];
        // A null slot means the entry has not been decrypted yet; after the first success the
        // cached text is returned with no cipher work.
        if (decoded == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Only a failure to get the cipher or the key factory is turned into a
                // RuntimeException here; key, padding and block-size errors from the steps below
                // propagate as the declared checked exceptions.
                throw new RuntimeException(StringDecoderD2.reveal("", (byte) 5, 70));
            }
            byte[] bytes = new byte[8];
            // The index expression evaluates to 0: 0 shifted either way stays 0.
            bytes[(0b00000000_00000000_00000000_00000000 >>> 30 | 0b00000000_00000000_00000000_00000000 << ~(30) + 1)  ] = (byte) (temp >>> 56);
            for (int i = 1; i < 8; i++) {
                bytes[i] = (byte) (temp << (i * 8) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(bytes)),
                    new IvParameterSpec(new byte[8]));
            // The entry is Base64-decoded, decrypted in CBC style with an all-zero IV, and read as
            // UTF-8; a wrong passcode usually shows up as BadPaddingException.
            decoded = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
            decodedStrings[index] = decoded;
        }
        return decoded;
    }

    /**
     * Generic erasure makes the cast unchecked, so any throwable leaves without being declared;
     * returning RuntimeException lets callers write throw rethrow(x) to satisfy flow analysis.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String linkLabel(int code, long seed) {
        // Cell 0 belongs to linkLabel; cells 2, 3 and 4 serve linkText, linkRead and linkTypeName,
        // and cell 1 holds the shared bootstrap handle.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                // A linkage failure is cached as well, so every later call rethrows the same error
                // instead of retrying the bootstrap.
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the call exactly typed as (int, long) returning String, which site
            // has already checked against decryptType.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(code, seed);
        } catch (Throwable thrown) {
            // Passes the target's exceptions through unchanged, including the checked cipher
            // exceptions.
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup()
                        .findStatic(CaptchaDouble.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective lookup failures are turned into the matching LinkageError so they can
                // be cached like the other errors.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        // Throws the cached error if the lookup failed.
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // The bootstrap method's own shape: a lookup, a name and a requested type, returning
        // Object.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decryptType() {
        // The call-site type every linker uses; site compares the created target against it.
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same link-once-then-invoke pattern as linkLabel, on cell 2.
     */
    private static String linkText(int code, long seed) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(code, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same pattern on cell 3, used by read to build its failure message.
     */
    private static String linkRead(int code, long seed) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(code, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same pattern on cell 4.
     */
    private static String linkTypeName(int code, long seed) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(code, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Caches the linked call sites and handles, or the linkage error each one failed with.
    private static final class Linkage {
        /**
         * One slot per linker plus the bootstrap handle; slots start null and are set at most
         * once.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet keeps whichever Linkage was stored first, and the re-read returns that
         * winner, so racing threads all use the same call site or error.
         */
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

        /**
         * arguments[2] is expected to be the requested MethodType, so the created target must have
         * exactly the type the linker will invoke.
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
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // Rejects a bootstrap handle that takes fewer than two parameters or does not take
                // a Lookup first.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // The identity handle on the class in arguments[2] converts the bootstrap result
                // to that type, failing if it does not fit.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError already carried as the cause is returned as is rather than wrapped
            // again.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            // Falls back to IncompatibleClassChangeError when the exception is none of the three
            // specific kinds checked below.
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
            // The cause is the underlying cause when there is one, otherwise the reflective
            // exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as rethrow, used on the invocation paths.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

}
