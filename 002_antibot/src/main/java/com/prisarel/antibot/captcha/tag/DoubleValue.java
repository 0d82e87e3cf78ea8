/*
 * Holds one immutable double as a packet, with an 8-byte stream encoding, equality and hashing on
 * that value, and the packet id 6. Its display strings come from lazily linked method-handle call
 * sites, each passing a table index and a seed to a target made by bootstrap. a() fills a
 * four-slot cache on first use by Base64-decoding and DES-decrypting the matching slot of
 * encryptedStrings. The static block sizes both tables and runs loadStrings before any label can
 * be asked for. Linkage stores each site, or its linkage error, once per cell, so every caller
 * shares one outcome.
 */
package com.prisarel.antibot.captcha.tag;

import com.prisarel.antibot.ChatStrings;
import com.prisarel.antibot.StringDecoderE;
import com.prisarel.antibot.StringDecoderA;
import com.prisarel.antibot.StringDecoderA2;
import com.prisarel.antibot.StringDecoderH;
import com.prisarel.antibot.StringDecoderH2;
import com.prisarel.antibot.BlockDecryptor;
import com.prisarel.antibot.StringDecoder04;
import com.prisarel.antibot.AlgorithmStrings;
import com.prisarel.antibot.BlockDecoder;
import com.prisarel.antibot.ErrorStrings;
import com.prisarel.antibot.ConfigStrings;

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

public class DoubleValue extends Packet {

    private static int nameIndex;
    /**
     * Base64 ciphertexts for indices 0 to 3, written by loadStrings; a() reads the slot matching
     * its index argument.
     */
    private static String[] encryptedStrings;
    private static int hashShift;
    private static int encryptedCount;
    private static long describeKeyB;
    private static long suffixKeyA;
    private static int describeKeyA;
    public final double value;
    private static int typeCode;
    private static int equalResult;
    private static long key;
    private static int nameMask;
    /**
     * Rotating zero by any amount gives 0, the index used by readValue's error text.
     */
    private static int titleOffset = 0 >>> 47 | 0 << ~47 + 1;
    /**
     * Plain-text cache parallel to encryptedStrings; a null slot means that index has not been
     * decrypted yet.
     */
    private static String[] decryptedStrings;
    private static long nameKey;
    /**
     * Same reversed constant as nameKey and describeKeyB, so those three lookups pass one seed and
     * differ only by index.
     */
    private static long titleKey = Long.reverse(4220351159184437561L);
    private static long suffixKeyB;
    /**
     * Reversing MIN_VALUE moves bit 31 to bit 0, giving 1, the index used by getValueText.
     */
    private static int flagsKey = Integer.reverse(Integer.MIN_VALUE);
    private static int differentResult;
    private static int decryptedCount;

    static {
        suffixKeyA = Long.reverse(-6876518322656464583L);
        suffixKeyB = Long.reverse(-7349874591868649472L);
        // The two shifts rotate right by 237 & 31 = 13 bits: 16384 (2^14) becomes 2, and the
        // left-shifted half overflows to 0.
        nameIndex = 16384 >>> 237 | 16384 << ~237 + 1;
        // Reversing -1 gives -1, so the mask in getName leaves index 2 unchanged.
        nameMask = Integer.reverse(-1);
        nameKey = Long.reverse(4220351159184437561L);
        // Rotate right by 7: 384 >>> 7 is 3 and 384 << 25 overflows to 0, giving index 3 for
        // getDisplayName.
        describeKeyA = (384 >>> 135 | 384 << -135) & ~0;
        describeKeyB = Long.reverse(4220351159184437561L);
        // 1610612736 is 0x60000000, bits 30 and 29; reversed they land on bits 1 and 2, so
        // getPacketId returns 6.
        typeCode = Integer.reverse(1610612736);
        // Rotating 32 right by 5 gives 1, and differentResult below is 0; equals tests bit 0 of
        // these two to produce true or false.
        equalResult = (32 >>> 69 | 32 << ~69 + 1) & ~0;
        differentResult = 0 >>> 94 | 0 << -94;
        // MIN_VALUE rotated right by 26 moves bit 31 to bit 5, giving 32 for hashCode.
        hashShift = Integer.MIN_VALUE >>> 154 | Integer.MIN_VALUE << -154;
        // 2^29 reversed is 2^2, so both tables get 4 slots, matching indices 0 to 3.
        decryptedCount = Integer.reverse(536870912);
        encryptedCount = Integer.reverse(536870912);
        // Static code runs in textual order, and loadStrings writes into encryptedStrings, so the
        // arrays must be allocated before the call.
        decryptedStrings = new String[decryptedCount];
        encryptedStrings = new String[encryptedCount];
        loadStrings();
    }

    @Override
    public double getDoubleValue() {
        // Delegates to getValue, so an override of getValue changes this result too.
        return this.getValue();
    }

    @Override
    public String getDisplayName() {
        return linkedCall0(describeKeyA, describeKeyB);
    }

    public static Packet readValue(DataInputStream dis) {
        double value;
        try {
            // readDouble consumes 8 big-endian bytes; a short stream raises EOFException, an
            // IOException caught below.
            value = dis.readDouble();
        } catch (IOException e) {
            // A read failure is returned as a CaptchaMessages packet instead of being thrown; its
            // text is the index-0 label followed by the exception message, which appends "null"
            // when there is no message.
            return new CaptchaMessages(linkedCall1(titleOffset, titleKey) + e.getMessage());
        }
        return new DoubleValue(value);
    }

    @Override
    public double convert(double currentDoubleValue) {
        // The argument is ignored; the stored value is returned.
        return this.getValue();
    }

    // Fills the encrypted string table; the cipher is initialised with the derived key first.
    private static void loadStrings() {
        try {
            DoubleValue.key = -7166043484174055163L;
            // The eight key bytes below are taken from the most to the least significant byte, so
            // 0x0102030405060708 would give bytes 1 through 8.
            long derivedKey = DoubleValue.key ^ 0x537e12b9019f0338L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (derivedKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (derivedKey << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, with an IV of eight zero bytes.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int rounds = 1;
            // With rounds fixed at 1 the loop runs once, for round 0, so only the first case fills
            // the table.
            for (int round = 0; round < rounds; round++) {
                switch (round) {
                    case 0:
                        encryptedStrings[0] = StringDecoderA.decrypt("",
                                (byte) 57, 68);
                        encryptedStrings[1] = StringDecoderH2.unscramble("",
                                (byte) 57, 70);
                        encryptedStrings[2] = ErrorStrings.unmask("",
                                (byte) 57, 69);
                        encryptedStrings[3] = StringDecoderA2.unscramble("",
                                (byte) 57, 70);
                        break;
                    case 1:
                        encryptedStrings[0] = ConfigStrings.decode("",
                                (byte) 57, 65);
                        encryptedStrings[1] = StringDecoder04.decode("",
                                (byte) 57, 65);
                        encryptedStrings[2] = ConfigStrings.decrypt("",
                                (byte) 57, 68);
                        encryptedStrings[3] = StringDecoderH.decodeText("",
                                (byte) 57, 67);
                        break;
                    case 2:
                        encryptedStrings[0] = StringDecoderE.unmask("",
                                (byte) 57, 69);
                        break;
                    case 4:
                        encryptedStrings[0] = BlockDecoder.decrypt("",
                                (byte) 57, 68);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // The failure leaves unchanged, checked or not; during class initialisation a
            // non-Error surfaces as ExceptionInInitializerError.
            throw rethrow(thrown);
        }
    }

    @Override
    public int hashCode() {
        // The high and low 32-bit halves of the raw bits are XORed, and the cast keeps only the
        // low 32 bits, so the sign fill of the arithmetic shift never reaches the result.
        long hash = Double.doubleToRawLongBits(this.value);
        return (int) (hash >> hashShift ^ hash);
    }

    public String getName() {
        // 2 & -1 is 2, with the shared seed.
        return linkedCall2(nameIndex & nameMask, nameKey);
    }

    public double getValue() {
        return this.value;
    }

    @Override
    public String getValueText() {
        // The prefix uses index 1 and the XOR of the two suffix keys as seed; the double is
        // appended by Java string conversion, so 1.5 gives "1.5".
        return linkedCall3(flagsKey, suffixKeyA ^ suffixKeyB) + this.getValue();
    }

    public DoubleValue(double value) {
        this.value = value;
    }

    @Override
    public boolean equals(Object other) {
        // True for the same reference, or for another DoubleValue whose value compares equal with
        // ==; anything else, null included, gives false. Under ==, NaN never equals NaN unless
        // both sides are one object.
        return this != other && (!(other instanceof DoubleValue)
                || ((DoubleValue) other).value != this.value) ? (differentResult & 1) != 0 : (equalResult & 1) != 0;
    }

    // Bootstrap for the string call sites: binds them to the decrypting method.
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // asType adapts the found handle to the requested site type; Linkage.site then checks
            // that the target type matches exactly.
            return new MutableCallSite(lookup.findStatic(DoubleValue.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(BlockDecryptor.decode("",
                    (byte) 71, 65), DoubleValue.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            // The message carries the requested name and type, with the cause attached.
            throw new RuntimeException(ChatStrings.unmask("",
                    (byte) 71, 69) + name + AlgorithmStrings.decrypt("", (byte) 71, 68)
                    + type.toString(), e);
        }
    }

    @Override
    public int getPacketId() {
        return typeCode;
    }

    // Decrypts and caches one string of the table; named "a" because it is resolved by that name.
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long derivedKey = seed ^ 0x59L ^ 0x537e12b9019f0338L;
        // Only a null slot leads to decryption; later calls return the cached string.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Provider lookup failures become an unchecked RuntimeException, while key and
                // padding failures leave as the declared checked exceptions.
                throw new RuntimeException(ConfigStrings.decode("",
                        (byte) 85, 65));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (derivedKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (derivedKey << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    @Override
    public void writeValue(DataOutputStream dos) throws IOException {
        // Writes 8 big-endian bytes, the inverse of readValue.
        dos.writeDouble(this.getValue());
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable leaves unwrapped; the
        // RuntimeException return type lets callers write throw rethrow(x) so the compiler sees
        // the branch end.
        throw (T) thrown;
    }

    /**
     * Cell 0 is linked on the first call; later calls reuse the cached site or rethrow the cached
     * LinkageError.
     */
    private static String linkedCall0(int index, long seed) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the target type to be exactly (int, long)String; Linkage.site
            // checked this at link time.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            // Throwables from the target pass through without wrapping.
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 holds the bootstrap handle shared by all four call sites.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup()
                        .findStatic(DoubleValue.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // A reflective failure is turned into the matching LinkageError so that it is
                // cached and rethrown like any other link error.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // (Lookup, String, MethodType) returning Object, the shape of bootstrap.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType siteType() {
        // (int, long) returning String, the parameters every linkedCall method forwards.
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String linkedCall1(int index, long seed) {
        // Same pattern as linkedCall0, on cell 2.
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String linkedCall2(int index, long seed) {
        // Same pattern, on cell 3.
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String linkedCall3(int index, long seed) {
        // Same pattern, on cell 4.
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Lazily linked call sites and handles, caching either the result or the linkage error.
    private static final class Linkage {
        /**
         * Five cells: 0, 2, 3 and 4 for the sites of linkedCall0 to linkedCall3, and 1 for the
         * bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);
        final Object value;
        /**
         * When set, get throws this error instead of returning value.
         */
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet lets the first stored Linkage win; a racing thread drops its own and
            // returns the winner, so every caller sees one outcome.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // The arguments are lookup, name and requested type, in the order of the
                // bootstrap's parameters.
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // arguments[2] is the requested MethodType, so a mismatch fails here at link time
                // rather than at invokeExact.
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
                // The bootstrap must take a Lookup first and at least one more parameter.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // arguments[2] is used as a Class, and identity(...).invoke converts the bootstrap
                // result to that type, failing if it cannot.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A cause that is already a LinkageError is returned as it is.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            // IncompatibleClassChangeError is the default, replaced below for access, method or
            // field lookup failures.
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
            // The cause becomes the underlying cause when there is one, otherwise the reflective
            // exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // The same erased-cast rethrow as rethrow, used for throwables from invoked targets.
            throw (T) thrown;
        }
    }
}
