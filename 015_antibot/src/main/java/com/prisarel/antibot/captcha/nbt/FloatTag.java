/*
 * Wraps one float as a tag that is written to and read from a data stream as four big-endian
 * bytes, and supplies fixed text for getPrefix, getSuffix, toPrettyString and the read-error
 * message. That text is not stored as literals. Each text getter calls a small site method that,
 * on first use, links a MutableCallSite through the bootstrap method c and then invokes its target
 * with an int index and a long seed. a() Base64-decodes and decrypts one of four entries with an
 * 8-byte DESKeySpec key derived from its seed, and caches the result per index. The static block
 * must run initStrings2 before any text is requested, since that fills the encoded array a()
 * reads. Linking outcomes, failures included, are kept per site in a shared atomic array, so each
 * site links at most once.
 */
package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.StringDecoderA;
import com.prisarel.antibot.StringDecoderC;
import com.prisarel.antibot.StringDecoderC2;
import com.prisarel.antibot.StringDecoderL;
import com.prisarel.antibot.DescriptorStrings;
import com.prisarel.antibot.CipherErrorFactory;
import com.prisarel.antibot.StringDecoderK;
import com.prisarel.antibot.StringDecoderI;
import com.prisarel.antibot.ErrorStrings;
import com.prisarel.antibot.StringDecoderNine;
import com.prisarel.antibot.StringDecoderE;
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

/**
 * Immutable once built: value is final, and equals, hashCode, write and the accessors read only
 * that field, while every other field is static and shared by all instances.
 */
public class FloatTag extends NbtTag {

    /**
     * The wrapped number, written and read as a 4-byte IEEE 754 float in big-endian order by
     * DataOutputStream and DataInputStream.
     */
    public final float value;

    /**
     * The seed fields supply the long argument of the string sites; seedD is set from the same
     * literal as seedE, seedC as seedF and seedB as seedG.
     */
    private static long seedE;
    private static long seedF;
    private static int idShift;
    private static int idMask;
    private static long seedG;
    private static int flagBits;
    private static long seedD;
    private static long seedC;
    private static int sizeMask;
    private static int typeMask;
    private static long seedB;
    private static int tagId;
    private static int equalsFalseFlag;
    private static int equalsTrueFlag;
    private static int zeroBits = Integer.reverse(0);
    private static int cacheSize;
    private static int encodedSize;
    private static long keySeed;
    private static String[] decodedStrings4;
    private static String[] encodedStrings7;

    static {
        // Every value here comes from Long.reverse, Integer.reverse or a rotate written as (x >>>
        // n | x << -n); int shift distances are taken mod 32, so the large counts reduce to small
        // ones.
        seedE = Long.reverse(9184405197354304995L);
        seedF = Long.reverse(7061644215716937728L);
        // Rotate right by 104 mod 32 = 8: 256 >>> 8 is 1 and 256 << 24 overflows to 0, so idShift
        // is 1 and, with idMask of -1, getSuffix uses index 1.
        idShift = 256 >>> 104 | 256 << -104;
        idMask = Integer.reverse(-1);
        seedG = Long.reverse(2122760981637367267L);
        // Reversing 1 << 30 moves that bit to position 1, so flagBits is 2, the index
        // toPrettyString uses.
        flagBits = Integer.reverse(1073741824);
        seedD = Long.reverse(9184405197354304995L);
        seedC = Long.reverse(7061644215716937728L);
        // Both shift distances reduce to 0 mod 32, so sizeMask is 3 | 3 = 3; with typeMask of -1,
        // getPrefix uses index 3.
        sizeMask = (3 >>> 32 | 3 << -32) & ~0;
        typeMask = Integer.reverse(-1);
        seedB = Long.reverse(2122760981637367267L);
        // -1610612736 has bits 31 and 29 set; reversed they become bits 0 and 2, so getType
        // returns 5.
        tagId = Integer.reverse(-1610612736);
        // Reversing Integer.MIN_VALUE gives 1 and reversing 0 gives 0; equals tests bit 0 of
        // these, so equalsFalseFlag yields true and equalsTrueFlag yields false.
        equalsFalseFlag = Integer.reverse(Integer.MIN_VALUE);
        equalsTrueFlag = Integer.reverse(0);
        // 2^21 rotated right by 83 mod 32 = 19 gives 4, and 2^28 rotated right by 250 mod 32 = 26
        // also gives 4, so both string arrays hold slots 0 to 3.
        cacheSize = 2097152 >>> 83 | 2097152 << -83;
        encodedSize = 268435456 >>> 250 | 268435456 << -250;
        decodedStrings4 = new String[cacheSize];
        encodedStrings7 = new String[encodedSize];
        // Must come after both arrays are allocated, because it stores into encodedStrings7 and
        // the decryption step reads those entries later.
        initStrings2();
    }

    public FloatTag(float value) {
        this.value = value;
    }

    @Override
    public String getPrefix() {
        // Text for index 3 with seedB; after the first call it comes from the cache, so it is the
        // same for every instance.
        return prefixSite(sizeMask & typeMask, seedB);
    }

    @Override
    public String getSuffix() {
        // String concatenation formats the float with Float.toString and appends it to the cached
        // index-1 text.
        return suffixSite(idShift & idMask, seedG) + this.getValue();
    }

    @Override
    public int getType() {
        return tagId;
    }

    @Override
    public float asFloat() {
        return this.getValue();
    }

    /**
     * Ignores speed: a constant tag yields the same value at any step.
     */
    @Override
    public float interpolate(float speed) {
        return this.getValue();
    }

    @Override
    public boolean equals(Object o) {
        // True when o is this object or a FloatTag whose value compares == to this one, otherwise
        // false, via the bit-0 tests of the two flag fields; because the test is float ==, NaN
        // never matches and 0.0 matches -0.0.
        return this != o && (!(o instanceof FloatTag) || ((FloatTag) o).value != this.value)
                ? (equalsTrueFlag & 1) != 0 : (equalsFalseFlag & 1) != 0;
    }

    @Override
    public int hashCode() {
        // Raw IEEE 754 bits of value, without the NaN canonicalising that floatToIntBits would
        // apply.
        return Float.floatToRawIntBits(this.value);
    }

    @Override
    public void write(DataOutputStream output) throws IOException {
        // Emits exactly four bytes, the same count readFloatTag consumes.
        output.writeFloat(this.getValue());
    }

    /**
     * Reads four bytes. An IOException such as a short stream is not propagated: it becomes a
     * CaptchaMessage holding the index-0 text followed by the exception message, so callers
     * receive an NbtTag in both cases.
     */
    public static NbtTag readFloatTag(DataInputStream input) {
        try {
            return new FloatTag(input.readFloat());
        } catch (IOException e) {
            return new CaptchaMessage(errorSite(zeroBits, seedE ^ seedF) + e.getMessage());
        }
    }

    public float getValue() {
        return this.value;
    }

    public String toPrettyString() {
        // Returns only the index-2 text; value is not included.
        return prettySite(flagBits, seedD ^ seedC);
    }

    // Decrypts and caches the encoded string at the given index; resolved by name from the bootstrap method.
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Mixes the caller's seed with two constants, so different seeds give different keys for
        // the same index.
        long key = seed ^ 0x46L ^ 0x731D9AA8E4BB15A0L;
        // Decrypts once per index; later calls return the cached string without touching the
        // cipher.
        if (decodedStrings4[index] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                // The cipher and key factory names are built from byte arrays at run time; if
                // either cannot be created, the failure is wrapped in a RuntimeException.
                cipher = Cipher.getInstance(new String(new byte[]{(byte) (43 + 25), (byte) (15 + 54),
                        (byte) (11 + 72), (byte) (4 + 43), (byte) (45 + 22), (byte) (33 + 33), (byte) (56 + 11),
                        (byte) (30 + 17), 80, (byte) (49 + 26), (byte) (44 + 23), (byte) (78 + 5), (byte) (40 + 13),
                        (byte) (30 + 50), (byte) (60 + 37), 100, (byte) (76 + 24), (byte) (43 + 62), (byte) (65 + 45),
                        (byte) (78 + 25)}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte) (5 + 64), 83}, StandardCharsets.UTF_8));
            } catch (Exception exception) {
                throw new RuntimeException(StringDecoderG.decode("\u04f6\u0503\u0502\u04c5\u0505\u0501\u04fc\u0505\u0510\u04ff\u04cc\u04ff\u050d\u0514\u050a\u0504\u0512\u0518\u04d4\u0509\u0508\u0518\u051d\u050d\u0513\u050d\u04dc\u051c\u0511\u0524\u04e0\u0873\u0847\u086c\u0869\u086c\u0868\u087c\u087d\u0883\u0861",
                        (byte) 74, 68));
            }
            // Splits key into eight bytes, most significant first: for 0x0102030405060708L,
            // shifting left by i*8 and then right by 56 isolates byte i, giving bytes 1 through 8.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE; the IV is eight zero bytes, so the output depends
            // only on the key and the ciphertext.
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the entry set by initStrings2, decrypts it and reads the plaintext as
            // UTF-8.
            FloatTag.decodedStrings4[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings7[index])), StandardCharsets.UTF_8);
        }
        return FloatTag.decodedStrings4[index];
    }

    // Each call site is linked lazily through the bootstrap method and cached in its own cell.
    private static String prefixSite(int index, long seed) {
        // Cell 0 caches the linked site for the prefix; a LinkageError raised while linking is
        // stored too, so later calls rethrow it instead of retrying.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError linkageError) {
                linked = Linkage.keep(0, null, linkageError);
            }
        }
        try {
            // invokeExact needs the static call type to be exactly (int, long)String; the
            // primitive arguments and the (String) cast provide that, and Linkage.site has already
            // checked the target's type.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable throwable) {
            // Rethrows any failure unchanged, including checked exceptions from decryption,
            // without declaring them.
            throw Linkage.pass(throwable);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 caches the handle to the bootstrap method c, which all four sites share, so the
        // reflective lookup happens once.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(FloatTag.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException exception) {
                // Reflective failures are turned into the matching LinkageError so they can be
                // stored and rethrown like linking errors.
                linked = Linkage.keep(1, null, Linkage.failure(exception));
            } catch (LinkageError linkageError) {
                linked = Linkage.keep(1, null, linkageError);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Matches the signature of c: (Lookup, String, MethodType) returning Object.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * The type every site must have: an int index and a long seed in, a String out.
     */
    private static MethodType siteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same lazy linking as prefixSite, using cell 2.
     */
    private static String suffixSite(int index, long seed) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError linkageError) {
                linked = Linkage.keep(2, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Same pattern in cell 3; called only from the error path of readFloatTag.
     */
    private static String errorSite(int index, long seed) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError linkageError) {
                linked = Linkage.keep(3, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Same pattern in cell 4, used by toPrettyString.
     */
    private static String prettySite(int index, long seed) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError linkageError) {
                linked = Linkage.keep(4, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Fills encodedStrings7 with the Base64 ciphertexts that the decryption step reads; each entry
     * is produced by a helper decoder from a masked literal and two small arguments.
     */
    private static void initStrings2() {
        try {
            // XORed with the same constant a() uses, keySeed yields this method's key.
            keySeed = -4062121838531989762L;
            long key = keySeed ^ 0x731D9AA8E4BB15A0L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (39 + 29), (byte) (33 + 36), 83,
                    (byte) (36 + 11), (byte) (12 + 55), (byte) (37 + 29), (byte) (16 + 51), (byte) (5 + 42),
                    (byte) (14 + 66), (byte) (70 + 5), (byte) (40 + 27), (byte) (70 + 13), (byte) (26 + 27),
                    (byte) (59 + 21), (byte) (33 + 64), (byte) (86 + 14), (byte) (85 + 15), 105, (byte) (49 + 61),
                    (byte) (98 + 5)}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, (byte) (38 + 45)}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int n = 1; n < 8; ++n) {
                keyBytes[n] = (byte) (key << n * 8 >>> 56);
            }
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The loop runs once with n = 0, so case 0 is the branch that fills slots 0 to 3.
            for (int n = 0; n < 1; ++n) {
                switch (n) {
                    case 0: {
                        encodedStrings7[0] = ErrorStrings.decipher("\u0518\u053d\u0520\u050f\u0549\u0525\u0523\u0531\u0556\u0556\u0525\u0557\u0527\u052c\u052e\u0556\u055e\u0537\u054b\u052c\u052f\u054d\u0558\u053d\u052f\u0523\u055a\u0569\u053d\u0558\u055e\u0535\u0535\u052d\u0537\u052c\u0548\u0547\u052b\u0541\u0552\u0554\u0548\u0562\u0566\u0543\u053b\u0557\u055a\u0546\u055a\u0568\u055f\u0570\u0547\u0548",
                                (byte) 24, 69);
                        encodedStrings7[1] = StringDecoderC.decode("\u0455\u044e\u0447\u0443\u0463\u0436\u0471\u046f\u047e\u0435\u0448\u0445",
                                (byte) 24, 68);
                        encodedStrings7[2] = StringDecoderNine.unmask("\u0536\u054f\u053f\u0519\u0544\u0548\u050a\u052f\u0544\u054e\u054d\u0524\u0531\u0519\u0517\u052a\u051d\u0549\u0551\u0552\u0533\u053a\u0527\u0528",
                                (byte) 24, 70);
                        encodedStrings7[3] = StringDecoderC2.restore("\u0111\u012a\u011a\u00f4\u011f\u0123\u00e5\u010a\u011f\u0129\u0128\u00ff\u010c\u00f4\u00f2\u0105\u00f8\u0124\u012c\u012d\u010e\u0115\u0102\u0103",
                                (byte) 24, 66);
                        break;
                    }
                    case 1: {
                        encodedStrings7[0] = StringDecoderC.unmask("\u0518\u053d\u0520\u050f\u0549\u0525\u0523\u0531\u0556\u0556\u0525\u0557\u0527\u052c\u052e\u0556\u055e\u0537\u054b\u052c\u052f\u054d\u0558\u053d\u052f\u0523\u055a\u0569\u053d\u0558\u055e\u0535\u0535\u052d\u0537\u052c\u0548\u0547\u052b\u0541\u0552\u0554\u0549\u052a\u0562\u0532\u0537\u054b\u0545\u0577\u0575\u056d\u057f\u055a\u0547\u0548",
                                (byte) 24, 70);
                        encodedStrings7[1] = ErrorStrings.reveal("\u011f\u00f3\u0108\u00e2\u0114\u010c\u0117\u00ed\u0108\u0101\u010a\u00f7",
                                (byte) 24, 65);
                        encodedStrings7[2] = StringDecoderK.reveal("\u0111\u012a\u011a\u00f4\u011f\u0123\u00e5\u010a\u011f\u0129\u0129\u00ec\u0133\u0132\u00f0\u00ff\u0123\u012b\u00ec\u0138\u0119\u0115\u0102\u0103",
                                (byte) 24, 65);
                        encodedStrings7[3] = StringDecoderA.unmask("\u0536\u054f\u053f\u0519\u0544\u0548\u050a\u052f\u0544\u054e\u0550\u0539\u054d\u054c\u0524\u0516\u0516\u0527\u0515\u055d\u055d\u053a\u0527\u0528",
                                (byte) 24, 70);
                        break;
                    }
                    case 2: {
                        encodedStrings7[0] = CipherErrorFactory.reveal("\u011d\u00f2\u012b\u011c\u0128\u00e3\u00e0\u00fd\u012f\u00ef\u0113\u012a\u010a\u0124\u0104\u0103\u0117\u0104\u010f\u012d\u012e\u013b\u0102\u0103",
                                (byte) 24, 65);
                        break;
                    }
                    case 4: {
                        encodedStrings7[0] = StringDecoderL.unscramble("\u0463\u0462\u0478\u046b\u044a\u0446\u0457\u0469\u0430\u0452\u0470\u045f\u0480\u044d\u044e\u0441\u0470\u0451\u0465\u0446\u0485\u0487\u0446\u048d\u0462\u0446\u045b\u046d\u047a\u0465\u048a\u0485",
                                (byte) 24, 67);
                        break;
                    }
                    default:
                        break;
                }
            }
        } catch (Throwable throwable) {
            // Any failure, checked or not, leaves the static initializer, so initialization of the
            // class fails.
            throw rethrow(throwable);
        }
    }

    // Bootstrap method for the string call sites; looked up by name.
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType methodType) {
        try {
            // The class loader resolves the classes named in the decoded method descriptor.
            ClassLoader classLoader = FloatTag.class.getClassLoader();
            // asType adapts the found method to the requested type, and the MutableCallSite
            // wrapper lets Linkage.site check the target type.
            return new MutableCallSite(lookup.findStatic(FloatTag.class, new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecoderE.decipher("\u050b\u052d\u052f\u050f\u0533\u0552\u054a\u0560\u054c\u051b\u0559\u054f\u055d\u0557\u0520\u0545\u0567\u0566\u055e\u0564\u055e\u0533",
                    (byte) 39, 69), classLoader)).asType(methodType));
        } catch (Exception exception) {
            // The message appends the requested name and type to the decoded text and keeps the
            // original exception as the cause.
            throw new RuntimeException(DescriptorStrings.unscramble("\u048d\u049a\u0499\u045c\u049c\u0498\u0493\u049c\u04a7\u0496\u0463\u0496\u04a4\u04ab\u04a1\u049b\u04a9\u04af\u046b\u04a0\u049f\u04af\u04b4\u04a4\u04aa\u04a4\u0473\u04b3\u04a8\u04bb\u0477\u080a\u07de\u0803\u0800\u0803\u07ff\u0813\u0814\u081a\u07f8\u048d",
                    (byte) 39, 67) + name + StringDecoderI.decode("\u0464", (byte) 39, 68)
                    + methodType.toString(), exception);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        // The cast to T is erased, so the throwable leaves as is, checked or not; the
        // RuntimeException return type only lets callers write throw rethrow(...).
        throw (T) throwable;
    }

    /**
     * Holds one linking outcome per cell: either a value (a CallSite or a MethodHandle) or the
     * LinkageError that prevented it.
     */
    private static final class Linkage {
        /**
         * Five cells: 0, 2, 3 and 4 for the string sites and 1 for the bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // Only the first store into a cell succeeds; a thread that loses a race drops its own
            // result and returns the stored one, so all threads use one outcome per cell.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A stored error is thrown again on every call, so a failed cell stays failed.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Calls the bootstrap handle with (lookup, name, type) and rejects a result that is not a
         * CallSite or whose target type differs from the requested type in args[2]; Errors pass
         * through and other throwables become BootstrapMethodError.
         */
        static Object site(MethodHandle handle, Object ... args) {
            try {
                Object object = handle.invokeWithArguments(args);
                if (!(object instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) object).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return object;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle handle, Object ... args) {
            try {
                if (handle.type().parameterCount() < 2 || handle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(handle.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Returns an existing LinkageError cause directly; otherwise it starts from
         * IncompatibleClassChangeError and replaces it for failed access, method or field lookups.
         */
        static LinkageError failure(ReflectiveOperationException exception) {
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError) exception.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) {
                error = new IllegalAccessError(exception.getMessage());
            }
            if (exception instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(exception.getMessage());
            }
            if (exception instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(exception.getMessage());
            }
            // Uses the underlying cause when there is one, else the reflective exception itself,
            // so the chain is kept.
            error.initCause(exception.getCause() == null ? exception : exception.getCause());
            return error;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
