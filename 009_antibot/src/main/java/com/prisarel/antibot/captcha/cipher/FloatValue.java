/*
 * Wraps a single float as a captcha packet that is read and written as four bytes through data
 * streams, and reports that float as both its level and its scaled value. Its name, description
 * prefix, label and read-error text are not literals: each comes from a four-slot table of Base64
 * ciphertext filled when the class initialises, decrypted on first use by the static method a and
 * cached per slot. Each string is reached through one of four helper methods that link a
 * MutableCallSite through a bootstrap method handle once, store the outcome in a shared five-cell
 * array, then invoke the target with an index and a key seed.
 */
package com.prisarel.antibot.captcha.cipher;

import com.prisarel.antibot.StringDecoderD;
import com.prisarel.antibot.StringDecoderF2;
import com.prisarel.antibot.StringDecoderE;
import com.prisarel.antibot.ErrorMessageDecoder;
import com.prisarel.antibot.StringDecoderH2;
import com.prisarel.antibot.DescriptorDecoder;
import com.prisarel.antibot.StringDecoderC2;
import com.prisarel.antibot.StringDecoderB5;
import com.prisarel.antibot.StringDecoderC4;
import com.prisarel.antibot.StringDecoderA5;
import com.prisarel.antibot.StringDecoderN;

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
 * Instances are immutable: the only instance field is the final value, so equals, hashCode and
 * write depend on it alone.
 */
public class FloatValue extends CaptchaPacket {

    /**
     * Key seeds for the string slots, bit-reversed from constants at class load; labelKey,
     * descriptorKey and nameKey start from the same constant and so hold equal values.
     */
    private static long descKey;
    private static long labelKey;
    private static long nameKey;
    private static long descriptorKey;
    private static long keyOffset;
    private static long cipherKey3;
    /**
     * One cache slot per encrypted entry; null means not yet decrypted, and a fills the slot on
     * first request.
     */
    private static String[] decryptedStrings2;
    /**
     * Base64 ciphertext for each string, written by loadStrings and read by index in a.
     */
    private static String[] encryptedStrings6;
    /**
     * Slot 0 holds the text used as the prefix of the read-failure message.
     */
    private static int decodeIndex = 0;
    private static int descIndex;
    private static int nameIndex;
    private static int labelMaskA;
    private static int labelMaskB;
    /**
     * Set to 5 and returned as the packet id.
     */
    private static int sizeCode;
    /**
     * matchFlag and mismatchFlag are masked with 1 in equals, so 1 yields true and 0 yields false.
     */
    private static int matchFlag;
    private static int mismatchFlag;
    private static int stringCount;
    private static int encryptedCount;

    static {
        keyOffset = Long.reverse(8487658004593853441L);
        descKey = Long.reverse(-5332261958806667264L);
        descIndex = 1;
        labelKey = Long.reverse(-4338593734157319167L);
        labelMaskA = 2;
        labelMaskB = -1;
        descriptorKey = Long.reverse(-4338593734157319167L);
        nameIndex = 3;
        nameKey = Long.reverse(-4338593734157319167L);
        sizeCode = 5;
        matchFlag = 1;
        mismatchFlag = 0;
        stringCount = 4;
        encryptedCount = 4;
        // The arrays must be sized before loadStrings runs, because it writes slots 0 to 3 of
        // encryptedStrings6 and a later indexes decryptedStrings2 by the same numbers.
        decryptedStrings2 = new String[stringCount];
        encryptedStrings6 = new String[encryptedCount];
        loadStrings();
    }

    // Sets up the string cipher and fills the table of encrypted strings.
    private static void loadStrings() {
        try {
            // Stores the seed in cipherKey3 while deriving the key from it by XOR with a constant
            // that a also uses.
            long key = ((cipherKey3 = -9213648736630320210L) ^ 0xf590962afb30b4eL);
            Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // Splits the 64-bit key big-endian into eight bytes: byte i is the key shifted left by
            // i*8 then right by 56, so 0x0102030405060708 gives 01, 02, up to 08.
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE and the IV is eight zero bytes; the initialised cipher
            // stays local to this method.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            for (int count = 1, index = 0; index < count; ++index) {
                switch (index) {
                    case 0:
                        // Fills all four slots of the table, matching encryptedCount.
                        FloatValue.encryptedStrings6[0] = StringDecoderD.decode("", (byte) 123, 66);
                        FloatValue.encryptedStrings6[1] = StringDecoderH2.decode("", (byte) 123, 69);
                        FloatValue.encryptedStrings6[2] = StringDecoderE.decode("", (byte) 123, 68);
                        FloatValue.encryptedStrings6[3] = StringDecoderB5.decode("", (byte) 123, 65);
                        break;
                    case 1:
                        FloatValue.encryptedStrings6[0] = StringDecoderA5.decodeStringB("", (byte) 123, 70);
                        FloatValue.encryptedStrings6[1] = ErrorMessageDecoder.decodeText("", (byte) 123, 67);
                        FloatValue.encryptedStrings6[2] = ErrorMessageDecoder.decode("", (byte) 123, 66);
                        FloatValue.encryptedStrings6[3] = StringDecoderC2.decode("", (byte) 123, 69);
                        break;
                    case 2:
                        FloatValue.encryptedStrings6[0] = StringDecoderC4.decode("", (byte) 123, 65);
                        break;
                    case 4:
                        FloatValue.encryptedStrings6[0] = StringDecoderE.decodeText("", (byte) 123, 67);
                        break;
                }
            }
        } catch (Throwable t) {
            // Rethrows the original throwable unchanged, checked or not, so a failure here aborts
            // class initialisation.
            throw rethrow(t);
        }
    }

    public final float value;

    public FloatValue(float value) {
        this.value = value;
    }

    /**
     * Reads exactly one big-endian float; on an IOException it returns a CaptchaText instead of
     * throwing, whose text is the decrypted slot 0 followed by the exception message.
     */
    public static CaptchaPacket read(DataInputStream in) {
        try {
            return new FloatValue(in.readFloat());
        } catch (IOException e) {
            return new CaptchaText(decryptSite(FloatValue.decodeIndex, FloatValue.keyOffset ^ FloatValue.descKey) + e.getMessage());
        }
    }

    @Override
    public float getLevel() {
        return getValue();
    }

    @Override
    public float scale(float level) {
        return getValue();
    }

    @Override
    public int getPacketId() {
        return sizeCode;
    }

    @Override
    public int hashCode() {
        // Uses the raw IEEE bit pattern, so 1.0f hashes to 0x3F800000.
        return Float.floatToRawIntBits(value);
    }

    @Override
    public String getName() {
        // Slot 3, decrypted with nameKey.
        return nameSite(FloatValue.nameIndex, FloatValue.nameKey);
    }

    @Override
    public String describe() {
        // Slot 1 followed by the float's string form, so a value of 1.5 ends the text with 1.5.
        return describeSite(FloatValue.descIndex, FloatValue.labelKey) + getValue();
    }

    public float getValue() {
        return value;
    }

    // Bootstrap for the string call sites; links them to the decrypting method "a".
    private static Object createCallSite(MethodHandles.Lookup lookup, final String name, final MethodType type) {

        try {
            // Looks up the static method a using a descriptor decoded at run time, then asType
            // adapts the handle to the type the caller requested so invokeExact on the target
            // matches.
            return new MutableCallSite(lookup.findStatic(FloatValue.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DescriptorDecoder.decode("", (byte) 41, 65), FloatValue.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // Wraps any lookup or adaptation failure, naming the requested site and its type in
            // the message.
            throw new RuntimeException(StringDecoderN.decode("", (byte) 41, 68) + name + StringDecoderA5.decode("", (byte) 41, 67) + type.toString(), e);
        }
    }

    @Override
    public void write(DataOutputStream out) throws IOException {
        // Writes the same four bytes that read consumes, so a round trip restores the value.
        out.writeFloat(getValue());
    }

    @Override
    public boolean equals(Object obj) {
        // Equal when obj is this same instance, or another FloatValue whose value compares == to
        // this one; anything else, null included, gives false.
        return this != obj && (!(obj instanceof FloatValue) || ((FloatValue) obj).value != value)
                ? (FloatValue.mismatchFlag & 1) != 0 : (FloatValue.matchFlag & 1) != 0;
    }

    public String getLabel() {
        // 2 & -1 is 2, so the label is slot 2, keyed with descriptorKey.
        return labelSite(FloatValue.labelMaskA & FloatValue.labelMaskB, FloatValue.descriptorKey);
    }

    // Decrypts and caches the string at the given index; looked up by name from createCallSite.
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The seed is XORed with 109 and the constant shared with loadStrings to get the DES key
        // material.
        long key = seed ^ 109L ^ 0xf590962afb30b4eL;
        // Decrypts only on the first request for an index; later calls return the cached string,
        // and an index outside 0 to 3 makes the array access throw.
        if (FloatValue.decryptedStrings2[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoderF2.decode("", (byte) 91, 70));
            }

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);

            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }

            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the slot's ciphertext, decrypts it and reads the bytes as UTF-8.
            FloatValue.decryptedStrings2[index] = new String(cipher.doFinal(Base64.getDecoder().decode(FloatValue.encryptedStrings6[index])), StandardCharsets.UTF_8);
        }
        return FloatValue.decryptedStrings2[index];
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String decryptSite(int index, long seed) {
        // Cell 0 caches the linked call site for this helper; a null cell means not yet linked.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);

        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(0,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), new String(new byte[0], StandardCharsets.UTF_8), stringIntLongType()), null);
            } catch (LinkageError error) {
                // A linkage failure is stored too, so every later call rethrows the same error
                // instead of retrying.
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }

        try {
            // invokeExact needs the target to be exactly (int,long)String, which
            // CallSiteLinkage.site checks before the site is stored.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 1 holds the bootstrap handle shared by all four string helpers, resolved once.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1,
                        MethodHandles.lookup().findStatic(FloatValue.class, new String(new byte[0], StandardCharsets.UTF_8), bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective failures are converted to a LinkageError so they can be cached like
                // the others.
                linked = CallSiteLinkage.keep(1,
                        null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Shape of a bootstrap method: lookup, name and type in, an Object out.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Type of every string site: an int index and a long seed in, a String out.
     */
    private static MethodType stringIntLongType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same pattern as decryptSite, cached in cell 2.
     */
    private static String nameSite(int index, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);

        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), new String(new byte[0], StandardCharsets.UTF_8), stringIntLongType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(2, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Same pattern as decryptSite, cached in cell 3.
     */
    private static String describeSite(int index, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), new String(new byte[0], StandardCharsets.UTF_8), stringIntLongType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Same pattern as decryptSite, cached in cell 4.
     */
    private static String labelSite(int index, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), new String(new byte[0], StandardCharsets.UTF_8), stringIntLongType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Holds either a linked value or the LinkageError from linking it; cells has five slots, 0, 2,
     * 3 and 4 for the string sites and 1 for the bootstrap handle.
     */
    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet keeps only the first result stored in a cell, and reading the cell
            // back makes every racing thread use that winner rather than its own.
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A cached failure is thrown again on every use.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // Calls the bootstrap with lookup, name and type, and accepts the result only if
                // it is a CallSite whose target type equals the requested type in arguments[2].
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
            // A cause that is already a LinkageError is returned as is; otherwise the exception
            // maps by type to IllegalAccessError, NoSuchMethodError or NoSuchFieldError, or to
            // IncompatibleClassChangeError for anything else.
            if (!(thrown.getCause() instanceof LinkageError)) {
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

                // The cause is the exception's own cause when present, else the exception itself.
                error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
                return error;
            } else {
                return (LinkageError) thrown.getCause();
            }
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
