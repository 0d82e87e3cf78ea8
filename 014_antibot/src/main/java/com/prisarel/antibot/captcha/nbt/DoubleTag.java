package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.StringDecoderC;
import com.prisarel.antibot.StringDecoderD;
import com.prisarel.antibot.StringDecoderC2;
import com.prisarel.antibot.DescriptorDecoder2;
import com.prisarel.antibot.StringDecoderC3;
import com.prisarel.antibot.StringDecoderK;
import com.prisarel.antibot.StringDecoderC4;
import com.prisarel.antibot.DescriptorTextDecoder;
import com.prisarel.antibot.StringDecryptorE2;
import com.prisarel.antibot.StringDecoder2;
import com.prisarel.antibot.CaptchaStringDecoder;
import com.prisarel.antibot.DescriptorDecoder3;
import com.prisarel.antibot.StringDecoderE3;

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
 * Holds one double as an NBT tag, writing and reading it as eight big-endian bytes, and fetches
 * its display and error text from per-class caches of decrypted strings through lazily linked call
 * sites.
 */
public class DoubleTag extends NbtTag {

    /**
     * Returned by typeId(); its value is fixed once in the static initializer.
     */
    private static int typeId;
    /**
     * Only the low bit of this and of unequalResult matters; equals turns each into a boolean by
     * testing bit 0.
     */
    private static int equalResult;
    private static int unequalResult;
    /**
     * Right-shift distance used by hashCode to fold the high bits of the double into the low 32
     * bits.
     */
    private static int hashShift;
    /**
     * errIndex and errKey pick and unlock the prefix that read puts in front of an I/O failure
     * message.
     */
    private static int errIndex = 0 >>> 111 | 0 << -111;
    private static long errKey = Long.reverse(-6421375586443856534L);
    private static int decodedSize;
    private static int encodedSize;
    /**
     * Lazily filled cache of decrypted text, indexed like encoded; a null slot means that entry
     * has not been decrypted yet.
     */
    private static String[] decoded;
    /**
     * Base64 ciphertext per slot, filled by initStrings2 and consumed by a().
     */
    private static String[] encoded;

    /**
     * Each text index is paired with a high and a low key half; callers pass high ^ low as the key
     * argument, so both halves must be set before the matching text is first requested.
     */
    private static int typeIndex;
    private static int nameIndex;
    private static int descIndex;
    private static long typeKeyHigh;
    private static long nameKeyHigh2;
    private static long descKeyHigh;
    private static long typeKeyLow;
    private static long nameKeyLow2;
    private static long descKeyLow;
    private static long cipherKey;
    public final double value;

    static {
        // Each shift pair rotates the constant; Java masks int shift distances to their low five
        // bits, so the large and negative counts still yield valid rotations.
        typeId = (1536 >>> 136 | 1536 << -136) & ~0;
        equalResult = (512 >>> 137 | 512 << ~137 + 1) & ~0;
        unequalResult = (0 >>> 167 | 0 << -167) & ~0;
        hashShift = (4 >>> 29 | 4 << -29) & ~0;

        // strings
        decodedSize = Integer.reverse(536870912);
        encodedSize = (32 >>> 163 | 32 << -163) & ~0;

        // Both arrays must exist before initStrings2 runs, because it stores straight into
        // encoded.
        decoded = new String[decodedSize];
        encoded = new String[encodedSize];
        typeKeyHigh = Long.reverse(6548991340383171946L);
        descKeyLow = Long.reverse(-288230376151711744L);
        // Runs after the arrays are allocated; the remaining index and key fields are only read
        // later when text is requested, so setting them afterwards is still in time.
        initStrings2();
        typeIndex = (-2147483647 >>> 31 | -2147483647 << (~31 + 1)) & ~0;
        typeKeyLow = Long.reverse(-288230376151711744L);
        nameIndex = Integer.reverse(1073741824);
        nameKeyHigh2 = Long.reverse(6548991340383171946L);
        descIndex = Integer.reverse(Integer.MIN_VALUE);
        descKeyHigh = Long.reverse(6548991340383171946L);
        nameKeyLow2 = Long.reverse(-288230376151711744L);
    }

    @Override
    public int typeId() {
        return typeId;
    }

    @Override
    public void write(DataOutputStream stream) throws IOException {
        // DataOutputStream.writeDouble emits the IEEE 754 bits as eight big-endian bytes, the same
        // layout read consumes with readDouble.
        stream.writeDouble(this.getValue6());
    }

    /**
     * The input is ignored; the stored value is always returned unchanged.
     */
    @Override
    public double normalizeDouble(double input) {
        return this.getValue6();
    }

    /**
     * Concatenates a decrypted prefix with Java's default double formatting, so a value of 2.0
     * contributes "2.0" after the prefix.
     */
    @Override
    public String getValue() {
        return siteDescriptor(descIndex, descKeyHigh ^ descKeyLow) + this.getValue6();
    }

    @Override
    public String getTypeName() {
        return siteTypeName(typeIndex, typeKeyHigh ^ typeKeyLow);
    }

    public double getValue6() {
        return this.value;
    }

    /**
     * Bootstrap for the string call sites: finds a static method of this class by name and
     * descriptor, and wraps it so each site resolves to that decrypting method.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            MethodHandle handle = lookup.findStatic(
                DoubleTag.class,
                new String(new byte[]{97}, StandardCharsets.UTF_8),
                MethodType.fromMethodDescriptorString(StringDecoderK.decodeDescriptor("", (byte) 106, 'E'), DoubleTag.class.getClassLoader())
            );
            // asType adapts the found handle to the type the site requests; if it cannot be
            // adapted the resulting exception is caught below and rewrapped.
            return new MutableCallSite(handle.asType(type));
        } catch (Exception e) {
            // Any lookup or adaptation failure becomes a RuntimeException whose message carries
            // the requested name and type.
            throw new RuntimeException(DescriptorDecoder3.decodeMessage("", (byte) 106, 'A') + name + StringDecoderD.decodeMessage("", (byte) 106, 'F') + type.toString(), e);
        }
    }

    public String getName4() {
        return siteName(nameIndex, nameKeyHigh2 ^ nameKeyLow2);
    }

    @Override
    public boolean equals(Object other) {
        // Starts from the "unequal" outcome and switches to the "equal" one only on identity or on
        // a numerically equal DoubleTag.
        boolean result = (unequalResult & 1) != 0;

        if (this == other) {
            result = (equalResult & 1) != 0;
        } else if (other instanceof DoubleTag && ((DoubleTag) other).value == this.value) {
            result = (equalResult & 1) != 0;
        }

        return result;
    }

    public DoubleTag(double value) {
        this.value = value;
    }

    @Override
    public int hashCode() {
        // Raw bits keep distinct NaN payloads distinct; the shift and XOR mix the upper word into
        // the lower before the int cast drops the top 32 bits.
        long bits = Double.doubleToRawLongBits(value);
        return (int) (bits >> hashShift ^ bits);
    }

    /**
     * Reads exactly eight bytes; a short stream raises EOFException, which is an IOException and
     * takes the error path.
     */
    public static NbtTag read(DataInputStream stream) {
        double value;

        try {
            value = stream.readDouble();
        } catch (IOException e) {
            // On failure a CaptchaMessage is returned instead of a DoubleTag, so callers must not
            // assume the result's type.
            return new CaptchaMessage(siteError(errIndex, errKey) + e.getMessage());
        }

        return new DoubleTag(value);
    }

    @Override
    public double toDouble() {
        return this.getValue6();
    }

    /**
     * Throws any Throwable without declaring it, because the unchecked cast to T lets checked
     * exceptions escape a method that lists none.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    // Looked up by its name "a" in bootstrap.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        Cipher cipher = null;
        // Mixes the caller's key with fixed constants; the result is split into the eight DES key
        // bytes below.
        long keyLong = key ^ (long) 0x3f ^ 0x9cb360d7f5984a80L;

        // Decryption happens once per index; later calls return the cached string directly.
        if (decoded[index] == null) {
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Any failure to obtain the cipher or key factory is reported as a
                // RuntimeException with a decrypted message.
                throw new RuntimeException(CaptchaStringDecoder.decodeMessage("", (byte) 109, 'F'));
            }

            final byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (keyLong >>> 56);

            for (int i = 1; i < 8; i++) {
                // Shifting left by i*8 and then unsigned right by 56 isolates byte i from the top,
                // so a key of 0x0102030405060708 gives bytes 01 through 08.
                keyBytes[i] = (byte) (keyLong << i*8 >>> 56);
            }

            // DES decryption with an all-zero eight-byte IV; the same key always yields the same
            // plaintext for a given slot.
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

            // encoded[index] must be filled and valid Base64, otherwise decoding throws before the
            // cache slot is written.
            final byte[] decodedBytes = Base64.getDecoder().decode(encoded[index]);
            decoded[index] = new String(cipher.doFinal(decodedBytes), StandardCharsets.UTF_8);
        }

        return decoded[index];
    }

    /**
     * Links call site 0 on first use, then invokes its target with the (int, long) pair; the text
     * goes through the site rather than calling a() directly.
     */
    private static String siteDescriptor(int entry, long flow) {
        AbstractObject callSite = Linkage.cells.get(0);
        if (callSite == null) {
            try {
                // Stores either the built site or the LinkageError, so a failed link is remembered
                // and rethrown on every later call.
                callSite = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                callSite = Linkage.keep(0, null, error);
            }
        }

        try {
            //noinspection ConstantConditions
            MethodHandle resolve = ((CallSite) callSite.get()).getTarget();
            // invokeExact needs the call to match (int, long)String exactly, which is why the
            // result is cast to String and the arguments are int and long.
            return (String) resolve.invokeExact(entry, flow);
        } catch (Throwable throwable) {
            // Rethrows whatever the target threw, checked or not, without wrapping it.
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Caches the bootstrap handle in cell 1, shared by all four string sites; a lookup failure is
     * turned into a LinkageError and cached like a success.
     */
    private static MethodHandle bootstrapHandle() {
        AbstractObject callSite = Linkage.cells.get(1);

        if (callSite == null) {
            try {
                MethodHandle handle = MethodHandles.lookup().findStatic(
                    DoubleTag.class,
                    "",
                    bootstrapType()
                );
                callSite = Linkage.keep(1, handle, null);
            } catch (ReflectiveOperationException e) {
                callSite = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError e) {
                callSite = Linkage.keep(1, null, e);
            }
        }

        return (MethodHandle) callSite.get();
    }

    /**
     * Matches the bootstrap signature (Lookup, String, MethodType) returning Object.
     */
    private static MethodType bootstrapType() {
        final Class<?>[] parameterTypes = new Class<?>[]{
            MethodHandles.Lookup.class,
            String.class,
            MethodType.class
        };

        return MethodType.methodType(Object.class, parameterTypes);
    }

    /**
     * The (int, long) -> String type every string site and a() share.
     */
    private static MethodType stringSiteType() {
        final Class<?>[] parameterTypes = new Class<?>[]{
            int.class,
            long.class
        };

        return MethodType.methodType(String.class, parameterTypes);
    }

    /**
     * Fills the encoded table; with count fixed at 1 only case 0 runs, writing slots 0 to 3, so
     * encoded must hold at least four entries.
     */
    private static void initStrings2() {
        int count = 1;

        try {
            cipherKey = 6246392665035589466L;
            long key = cipherKey ^ 0x9cb360d7f5984a80L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) ((int) (key >>> 56));

            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) ((int) (key << i*8 >>> 56));
            }

            // Builds a DES decryptor from the fixed key the same way a() does.
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

            for (int i = 0; i < count; i++) {
                switch (i) {
                    case 0 -> {
                        encoded[0] = StringDecoderC2.decodeEntry("", (byte) 60, 'E');
                        encoded[1] = StringDecoder2.decodeEntry("", (byte) 60, 'D');
                        encoded[2] = StringDecoderC.decodeEntry("", (byte) 60, 'F');
                        encoded[3] = StringDecoderC3.decodeEntry("", (byte) 60, 'C');
                    }
                    case 1 -> {
                        encoded[0] = StringDecryptorE2.decodeEntry("", (byte) 60, 'F');
                        encoded[1] = StringDecryptorE2.decodePart("", (byte) 60, 'D');
                        encoded[2] = DescriptorDecoder2.decodeEntry("", (byte) 60, 'D');
                        encoded[3] = DescriptorTextDecoder.decodeEntry("", (byte) 60, 'E');
                    }
                    case 2 -> encoded[0] = StringDecoderC4.decodeEntry("", (byte) 60, 'F');
                    case 4 -> encoded[0] = StringDecoderE3.decodeEntry("", (byte) 60, 'D');
                }
            }
        } catch (Throwable thrown) {
            // Any failure, checked or not, leaves the static initializer unwrapped via rethrow.
            throw rethrow(thrown);
        }
    }

    /**
     * Same lazy link-then-invoke pattern as siteDescriptor, but on cell 2.
     */
    private static String siteTypeName(int entry, long flow) {
        AbstractObject callSite = Linkage.cells.get(2);
        if (callSite == null) {
            try {
                callSite = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                callSite = Linkage.keep(2, null, error);
            }
        }

        try {
            //noinspection ConstantConditions
            MethodHandle resolve = ((CallSite) callSite.get()).getTarget();
            return (String) resolve.invokeExact(entry, flow);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Same pattern on cell 3, serving the prefix for read's error message.
     */
    private static String siteError(int entry, long flow) {
        AbstractObject callSite = Linkage.cells.get(3);
        if (callSite == null) {
            try {
                callSite = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                callSite = Linkage.keep(3, null, error);
            }
        }

        try {
            //noinspection ConstantConditions
            MethodHandle resolve = ((CallSite) callSite.get()).getTarget();
            return (String) resolve.invokeExact(entry, flow);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Same pattern on cell 4, used by getName4.
     */
    private static String siteName(int entry, long flow) {
        AbstractObject callSite = Linkage.cells.get(4);
        if (callSite == null) {
            try {
                callSite = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                callSite = Linkage.keep(4, null, error);
            }
        }

        try {
            //noinspection ConstantConditions
            MethodHandle resolve = ((CallSite) callSite.get()).getTarget();
            return (String) resolve.invokeExact(entry, flow);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Five write-once cells: 0, 2, 3 and 4 hold string call sites, 1 holds the bootstrap handle.
     */
    private static final class Linkage {
        static final AtomicReferenceArray<AbstractObject> cells = new AtomicReferenceArray<>(5);

        static AbstractObject keep(int entry, Object tagged, LinkageError error) {
            // compareAndSet lets only the first writer win when threads race, and every caller
            // then reads back the winner, so all share one site or one error.
            cells.compareAndSet(entry, null, new AbstractObject(tagged, error));
            return cells.get(entry);
        }

        static Object site(MethodHandle handle, Object... properties) {
            try {
                Object site = handle.invokeWithArguments(properties);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }

                CallSite track = (CallSite) site;
                // properties[2] is the requested MethodType; a site whose target has any other
                // type is rejected.
                if (!track.getTarget().type().equals(properties[2])) {
                    throw new WrongMethodTypeException();
                }

                return site;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static Object constant(MethodHandle handle, Object... properties) {
            try {
                MethodType bootstrap = handle.type();
                if (bootstrap.parameterCount() >= 2 && bootstrap.parameterType(0) == MethodHandles.Lookup.class) {
                    MethodHandle connect = MethodHandles.identity((Class<?>) properties[2]);
                    return connect.invoke(handle.invokeWithArguments(properties));
                }

                throw new BootstrapMethodError();
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static LinkageError failure(ReflectiveOperationException exc) {
            // A cause that is already a LinkageError is reused as-is.
            if (exc.getCause() instanceof LinkageError) {
                return (LinkageError) exc.getCause();
            }

            LinkageError error = new IncompatibleClassChangeError(exc.getMessage());
            // Later checks override earlier ones, so a NoSuchMethodException becomes
            // NoSuchMethodError and any other reflective failure stays
            // IncompatibleClassChangeError.
            if (exc instanceof IllegalAccessException) error = new IllegalAccessError(exc.getMessage());
            if (exc instanceof NoSuchMethodException) error = new NoSuchMethodError(exc.getMessage());
            if (exc instanceof NoSuchFieldException) error = new NoSuchFieldError(exc.getMessage());

            // Links the original cause when there is one, otherwise the reflective exception
            // itself.
            error.initCause(exc.getCause() == null ? exc : exc.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable exc) throws T {
            throw (T) exc;
        }
    }

    /**
     * Holds either a linked value or the LinkageError from linking it.
     */
    private static final class AbstractObject {
        final Object value;
        final LinkageError error;

        AbstractObject(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Rethrows the stored error on every call, so a failed link fails the same way each time.
         */
        Object get() {
            if (error != null) {
                throw error;
            }

            return value;
        }
    }
}
