/*
 * Holds one 32-bit integer tag value, written and read as a single big-endian int, and exposes it
 * through the NbtTag accessors for rotation, flags, equality and text. The static initializer sets
 * the type id, the boolean flag constants and two four-slot string tables, then fills the encoded
 * table with Base64 ciphertexts that a() decrypts and caches by index. Text for describe, the type
 * label, the body and read errors comes from four helpers that each link a call site once into a
 * Carrier cell and invoke its target with an (int, long) pair. Static initialization has to finish
 * before these helpers run, because they read the static codes and keys.
 */
package com.prisarel.antibot.captcha.bootstrap;

import com.prisarel.antibot.StringDecoderC;
import com.prisarel.antibot.DescriptorDecoder;
import com.prisarel.antibot.StringDecoderE2;
import com.prisarel.antibot.StringDecoderD;
import com.prisarel.antibot.StringDecoderJ2;
import com.prisarel.antibot.StringDecoderD2;
import com.prisarel.antibot.DecoderZeta;
import com.prisarel.antibot.StringDecoderB3;
import com.prisarel.antibot.StringDecoderFive;
import com.prisarel.antibot.StringDecoderF2;
import com.prisarel.antibot.StringDecoderA2;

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

public class IntTag extends NbtTag {

    /**
     * Final, so equals and hashCode stay stable for the tag's lifetime.
     */
    public final int value;
    public static long seedA;
    public static long seedB;

    /**
     * trueFlags evaluates to 1 and falseFlags to 0. Java masks int shift counts to five bits, so
     * 0x04000000 >>> 122 is >>> 26, which gives 1, while << -122 is << 6, which overflows to 0.
     * XOR with ~0xFFFFFFFF, which is 0, leaves the value unchanged.
     */
    public static int trueFlags;
    public static int falseFlags;
    public static int tailCode;
    public static long tailKey;
    public static int labelCode;
    public static long labelKeyA;
    public static long labelKeyB;
    public static int bodyCode;
    public static long bodyKeyA;
    public static long bodyKeyB;
    public static int typeId;
    public static int trueFlagBits;
    public static int falseFlagBits;
    public static int trueAltFlagBits;
    public static int falseAltFlagBits;
    public static int equalsTrueFlags;
    public static int equalsFalseFlags;
    /**
     * Both counts evaluate to 4 and size the two string arrays allocated in the static block.
     */
    private static int decodedCount;
    private static int encodedCount;
    public static String[] decodedStrings;
    public static String[] encodedStrings;
    public static int errorPrefix;
    public static long keySeed;

    static {
        seedA         = Long.reverse(-3114452182621729601L);
        seedB         = Long.reverse(-2017612633061982208L);

        trueFlags     = (0x04000000 >>> 122 | 0x04000000 << -122) ^ ~0xFFFFFFFF;
        falseFlags    = (0x00000000 >>> 142 | 0x00000000 << -142) ^ ~0xFFFFFFFF;

        tailCode      = Integer.reverse(0x80000000);
        tailKey       = Long.reverse(3514846468867640511L);
        labelCode     = Integer.reverse(0x40000000);
        labelKeyA     = Long.reverse(-3114452182621729601L);
        labelKeyB     = Long.reverse(-2017612633061982208L);
        bodyCode      = Integer.reverse(-1073741824);
        bodyKeyA      = Long.reverse(-3114452182621729601L);
        bodyKeyB      = Long.reverse(-2017612633061982208L);

        // 6291456 is 0x600000, and >>> 85 acts as >>> 21, giving 3, while the left shift by 11
        // overflows to 0. So typeId is 3, the standard NBT id for an int tag.
        typeId           = (6291456 >>> 85 | 6291456 << ~85 + 1) & ~0;
        // trueFlagBits, trueAltFlagBits and equalsTrueFlags each evaluate to 1, and their false
        // counterparts to 0. The bit-0 tests further down therefore reduce to plain true or false.
        trueFlagBits     = Integer.reverse(Integer.MIN_VALUE);
        falseFlagBits    = 0 >>> 155 | 0 << -155;
        trueAltFlagBits  = 128 >>> 7 | 128 << ~7 + 1;
        falseAltFlagBits = Integer.reverse(0);
        equalsTrueFlags  = 16777216 >>> 216 | 16777216 << -216;
        equalsFalseFlags = (0 >>> 19 | 0 << ~19 + 1) & ~0;

        errorPrefix   = Integer.reverse(0x00000000);
        // 0x100 >>> 134 acts as >>> 6 and gives 4, and the left part shifts out to 0.
        // Integer.reverse moves bit 29 of 0x20000000 to bit 2, also giving 4. Indices passed to
        // a() must stay in 0..3 or the array access throws.
        decodedCount  = (0x00000100       >>> 134 | 0x00000100       << -134) ^ ~0xFFFFFFFF;
        encodedCount  = Integer.reverse(0x20000000);
        decodedStrings = new String[decodedCount];
        encodedStrings = new String[encodedCount];

        // Must come after both arrays are allocated, since initStrings writes into encodedStrings.
        initStrings();
    }

    // Decrypts the encoded string at the given index once and caches the result.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Mixes the caller's key with fixed constants, so the same key argument always yields the
        // same DES key bytes.
        long keyBits = key ^ 0x27L ^ 0xe260c7c7a07a5a1fL;
        // Decrypts only on the first request for an index. Later calls return the cached plaintext
        // without touching the cipher.
        if (IntTag.decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoderD.decodeLiteral("",
                        (byte) 110, 69));
            }
            // Splits keyBits into 8 big-endian bytes: shifting left by 8·i and then unsigned right
            // by 56 isolates byte i. For example, 0x0102030405060708 becomes 01, 02 … 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (keyBits >>> 56);
            for (int byteIndex = 1; byteIndex < 8; byteIndex++) {
                keyBytes[byteIndex] = (byte) (int) (keyBits << byteIndex * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE. The IV is 8 zero bytes, matching the DES block size.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored text, decrypts it and reads the result as UTF-8. Padding
            // or block-size failures propagate as the declared checked exceptions and leave the
            // slot null.
            IntTag.decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])),
                    StandardCharsets.UTF_8);
        }
        return IntTag.decodedStrings[index];
    }

    // Fills the table of encoded strings that a() decrypts on demand.
    private static void initStrings() {
        try {
            IntTag.keySeed = -202056093327891669L;
            // Derives a key from keySeed the same way for every class initialization.
            long key = IntTag.keySeed ^ 0xe260c7c7a07a5a1fL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int index = 1; index < 8; index++) {
                keyBytes[index] = (byte) (int) (key << index * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // With rounds at 1, only case 0 runs, and it fills all four encoded slots.
            int rounds = 1;
            for (int round = 0; round < rounds; round++) {
                switch (round) {
                    case 0:
                        encodedStrings[0] = StringDecoderD2.decodeLiteral("", (byte) 75, 69);
                        encodedStrings[1] = DescriptorDecoder.decodeText("", (byte) 75, 66);
                        encodedStrings[2] = StringDecoderD2.decodeEntry("", (byte) 75, 68);
                        encodedStrings[3] = StringDecoderD2.decode("", (byte) 75, 65);
                        break;
                    case 1:
                        encodedStrings[0] = StringDecoderJ2.decodeEntry("", (byte) 75, 68);
                        encodedStrings[1] = StringDecoderA2.decodeValue("", (byte) 75, 67);
                        encodedStrings[2] = StringDecoderC.decodeText("", (byte) 75, 66);
                        encodedStrings[3] = StringDecoderE2.decodeConstant("", (byte) 75, 70);
                        break;
                    case 2:
                        encodedStrings[0] = StringDecoderB3.decodeValue("", (byte) 75, 67);
                        break;
                    case 4:
                        encodedStrings[0] = StringDecoderFive.decodeConstant("", (byte) 75, 70);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Any failure, checked or not, escapes the static initializer unchanged through
            // rethrow.
            throw rethrow(thrown);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    @Override
    public int getTypeId() {
        return typeId;
    }

    @Override
    public void write(DataOutputStream stream) throws IOException {
        stream.writeInt(value);
    }

    @Override
    public String describe() {
        // Prefixes the value with the text produced from tailCode (1) and tailKey.
        return tailText(tailCode, tailKey) + getValue();
    }

    public IntTag(int value) {
        this.value = value;
    }

    public String getTypeLabel() {
        // labelCode evaluates to 2, and labelKeyA and labelKeyB use the same literals as seedA and
        // seedB, so the key equals seedA ^ seedB.
        return labelText(labelCode, labelKeyA ^ labelKeyB);
    }

    @Override
    public int getRotation() {
        return getValue();
    }

    @Override
    public boolean isEnabledFor(boolean normal) {
        // Ignores its parameter. The result is true exactly when the value is non-zero, because
        // only trueAltFlagBits has bit 0 set.
        return getValue() != 0 ? (trueAltFlagBits & 0x1) != 0 : (falseAltFlagBits & 0x1) != 0;
    }

    @Override
    public boolean isBoldFlag() {
        // True exactly when the value is non-zero, by the same bit-0 rule.
        return getValue() != 0 ? (trueFlagBits & 0x1) != 0 : (falseFlagBits & 0x1) != 0;
    }

    @Override
    public int identityInt(int start) {
        // Ignores start and always returns the stored value.
        return getValue();
    }

    @Override
    public String textBody() {
        // bodyCode evaluates to 3, since Integer.reverse moves bits 31 and 30 to bits 0 and 1.
        return bodyText(bodyCode, bodyKeyA ^ bodyKeyB);
    }

    @Override
    public boolean equals(Object o) {
        // Evaluates to true for the same object or another IntTag with an equal value, and false
        // otherwise. For example, new IntTag(5).equals(new IntTag(5)) is true, while equals(null)
        // is false because null is not an instance of IntTag.
        return this != o && (!(o instanceof IntTag) || ((IntTag) o).value != value) ? (equalsFalseFlags & 0x1) != 0
                : (equalsTrueFlags & 0x1) != 0;
    }

    public IntTag(boolean flag) {
        // Stores 1 for true and 0 for false, so isBoldFlag and isEnabledFor then return the same
        // boolean.
        this(flag ? trueFlags : falseFlags);
    }

    @Override
    public int hashCode() {
        // Using the value itself keeps hashCode consistent with equals.
        return value;
    }

    public int getValue() {
        return value;
    }

    public static NbtTag read(DataInputStream stream) {
        try {
            // Reads four big-endian bytes. On any IOException, including end of stream, it returns
            // an NbtCaptchaText carrying the error text plus the exception message instead of
            // throwing.
            return new IntTag(stream.readInt());
        } catch (IOException ex) {
            return new NbtCaptchaText(errorText(errorPrefix, seedA ^ seedB) + ex.getMessage());
        }
    }

    // Bootstrap for the call sites that resolve the encrypted strings through a().
    public static Object bootstrap(MethodHandles.Lookup caller, String invokedName, MethodType invokedType) {
        try {
            // Wraps the found static method in a MutableCallSite after asType adapts it to
            // invokedType. A failed lookup or an inconvertible type lands in the catch below.
            return new MutableCallSite(caller.findStatic(IntTag.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DecoderZeta.decodeEntry("",
                            (byte) 111, 68), IntTag.class.getClassLoader()))
                    .asType(invokedType));
        } catch (Exception e) {
            // The wrapped exception's message includes the requested name and type, which helps
            // trace which site failed to link.
            throw new RuntimeException(StringDecoderF2.decodeText("", (byte) 111, 66) + invokedName
                    + StringDecoderD.decodeText("", (byte) 111, 66) + invokedType.toString(), e);
        }
    }

    private static String tailText(int tail, long tm) {
        // Cell 0 is linked on first use. A LinkageError is stored in the cell, so later calls
        // rethrow the same error instead of retrying the link.
        Carrier linked = Carrier.cells.get(0);
        if (linked == null) {
            try {
                linked = Carrier.carrier(0, Carrier.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                linked = Carrier.carrier(0, null, error);
            }
        }

        try {
            // invokeExact needs the exact (int, long)String type, which site() has already checked
            // against stringType.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(tail, tm);
        } catch (Throwable ex) {
            // Rethrows the target's failure unchanged rather than wrapping it.
            throw Carrier.codecFault(ex);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 caches the bootstrap handle that the four text helpers share. Reflective lookup
        // failures are first converted to LinkageError subtypes by failure().
        Carrier linked = Carrier.cells.get(1);
        if (linked == null) {
            try {
                linked = Carrier.carrier(1,
                        MethodHandles.lookup().findStatic(IntTag.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = Carrier.carrier(1, null, Carrier.failure(error));
            } catch (LinkageError error) {
                linked = Carrier.carrier(1, null, error);
            }
        }
        // Throws the stored error if the lookup failed.
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {

        // Matches the (Lookup, String, MethodType) signature that Carrier.site passes to the
        // bootstrap handle.
        return MethodType.methodType(Object.class, new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType stringType() {

        // Each linked text site must have exactly this (int, long)String type.
        return MethodType.methodType(String.class, new Class<?>[] { int.class, long.class });
    }

    private static String bodyText(int code, long key) {
        // Same lazy-link pattern as tailText, using cell 2.
        Carrier linked = Carrier.cells.get(2);
        if (linked == null) {
            try {
                linked = Carrier.carrier(2, Carrier.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                linked = Carrier.carrier(2, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(code, key);
        } catch (Throwable ex) {
            throw Carrier.codecFault(ex);
        }
    }

    private static String labelText(int code, long key) {
        // Same lazy-link pattern, using cell 3.
        Carrier linked = Carrier.cells.get(3);
        if (linked == null) {
            try {
                linked = Carrier.carrier(3, Carrier.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                linked = Carrier.carrier(3, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(code, key);
        } catch (Throwable ex) {
            throw Carrier.codecFault(ex);
        }
    }

    private static String errorText(int code, long key) {
        // Same lazy-link pattern, using cell 4. It is called from read with errorPrefix, which is
        // 0.
        Carrier linked = Carrier.cells.get(4);
        if (linked == null) {
            try {
                linked = Carrier.carrier(4, Carrier.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                linked = Carrier.carrier(4, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(code, key);
        } catch (Throwable ex) {
            throw Carrier.codecFault(ex);
        }
    }

    // Lazily linked call sites and method handles, one cell per site.
    private static final class Carrier {

        /**
         * Five slots: 0 for tail text, 1 for the bootstrap handle, 2 for body text, 3 for the
         * label and 4 for error text.
         */
        static final AtomicReferenceArray<Carrier> cells = new AtomicReferenceArray<Carrier>(5);
        final Object value;
        final LinkageError error;

        Carrier(Object v, LinkageError e) {

            this.value = v;
            this.error = e;
        }

        static Carrier carrier(int idx, Object v, LinkageError e) {

            // compareAndSet keeps whichever Carrier is stored first. Returning cells.get hands
            // every racing thread that same instance, so all threads share one call site or one
            // error.
            cells.compareAndSet(idx, null, new Carrier(v, e));
            return cells.get(idx);
        }

        Object get() {

            // A failed link fails in the same way on every later access.
            if (error != null) {
                throw error;
            }

            return value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                // The arguments are (lookup, name, type), so args[2] is the expected MethodType.
                Object result = bootstrap.invokeWithArguments(args);

                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }

                // Rejects a call site whose target type differs from the requested type, so a
                // later invokeExact cannot fail on a type mismatch.
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }

                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                // Requires at least two parameters with a Lookup first, and fails fast otherwise.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }

                // An identity handle on the requested class casts the bootstrap result to that
                // type when invoked, throwing if it does not fit.
                MethodHandle unwrap = MethodHandles.identity((Class<?>) args[2]);
                Object result = bootstrap.invokeWithArguments(args);

                return unwrap.invoke(result);
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            // A LinkageError cause is returned as-is. Otherwise the code starts from
            // IncompatibleClassChangeError, which the specific checks below replace for access,
            // missing-method and missing-field failures.
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError result = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                result = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                result = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                result = new NoSuchFieldError(e.getMessage());
            }
            // Attaches the original cause when there is one, and otherwise the reflective
            // exception itself.
            result.initCause(e.getCause() == null ? e : e.getCause());

            return result;
        }

        @SuppressWarnings("unchecked")
        static <X extends Throwable> RuntimeException codecFault(Throwable ex) throws X {
            throw (X) ex;
        }
    }

}
