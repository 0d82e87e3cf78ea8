/*
 * Holds one integer as a tag that writes itself as a single byte, reports type 1, and treats any
 * nonzero value as both enabled and active. Its prefix, label, suffix text and read-error text are
 * not stored in plain form. Each comes from a lazily linked call site whose target decrypts a
 * Base64 entry of encodedStrings2 and caches it in decodedStrings2. The static initializer must
 * fill encodedStrings2 before any such string is requested. Linkage keeps the first linked site,
 * or the first linking failure, for each slot.
 */
package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.StringDecoderP;
import com.prisarel.antibot.StringDecoderC2;
import com.prisarel.antibot.StringDecoderL;
import com.prisarel.antibot.DescriptorStrings;
import com.prisarel.antibot.StringDecoderF;
import com.prisarel.antibot.StringDecoderH;
import com.prisarel.antibot.StringDecoder16;
import com.prisarel.antibot.StringDecoderEight;
import com.prisarel.antibot.StringDecoderNine;
import com.prisarel.antibot.StringTableG;
import com.prisarel.antibot.ErrorMessages;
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

public class CaptchaKind extends NbtTag {

    /**
     * Integer.reverse(0) is 0, the string index read() uses for its error text.
     */
    private static int errorKey = Integer.reverse(0);
    /**
     * Each seed is passed to a(int, long), which derives the decryption key from it.
     */
    private static long errorSeed = Long.reverse(-742142589860324580L);
    /**
     * The idiom x >>> n | x << -n rotates x right by n mod 32, and & ~0 changes nothing. Here 249
     * mod 32 = 25, so 0x2000000 (2^25) becomes 1, the string index getSuffix uses.
     */
    private static int keyOne = (0x2000000 >>> 249 | 0x2000000 << ~249 + 1) & ~0;
    /**
     * Each High/Low pair is XORed where it is used; the three pairs hold identical values, so all
     * three lookups pass the same seed.
     */
    private static long seedOneHigh = Long.reverse(8625344635070307100L);
    private static long seedOneLow = Long.reverse(-9079256848778919936L);
    /**
     * 252 mod 32 = 28, so 0x20000000 (2^29) rotates to 2, the index getLabel uses.
     */
    private static int keyTwo = 0x20000000 >>> 252 | 0x20000000 << ~252 + 1;
    private static long seedTwoHigh = Long.reverse(8625344635070307100L);
    private static long seedTwoLow = Long.reverse(-9079256848778919936L);
    /**
     * 186 mod 32 = 26, and 0xc000000 is 3·2^26, so this evaluates to 3, the index getPrefix uses.
     */
    private static int keyThree = (0xc000000 >>> 186 | 0xc000000 << ~186 + 1) & ~0;
    private static long seedThreeHigh = Long.reverse(8625344635070307100L);
    private static long seedThreeLow = Long.reverse(-9079256848778919936L);
    /**
     * 0x4000 is 2^14 rotated right by 14, giving 1, which getType returns.
     */
    private static int limit = 0x4000 >>> 14 | 0x4000 << ~14 + 1;
    /**
     * 118 mod 32 = 22, so 2^22 rotates to 1; disabledFlag below evaluates to 0.
     */
    private static int enabledFlag = (0x400000 >>> 118 | 0x400000 << ~118 + 1) & ~0;
    private static int disabledFlag = 0 >>> 185 | 0 << ~185 + 1;
    /**
     * Reversing the lone top bit of MIN_VALUE yields 1; inactiveFlag below is 0.
     */
    private static int activeFlag = Integer.reverse(Integer.MIN_VALUE);
    private static int inactiveFlag = 0 >>> 203 | 0 << ~203 + 1;
    /**
     * All bits set, so the low bit is 1; notEqualsFlag below is 0.
     */
    private static int equalsFlag = (((~0 ^ 0) & ~0) & ~0) & ~0;
    private static int notEqualsFlag = 0 >>> 12 | 0 << 19;
    public final int value;
    /**
     * Reversing 2^29 gives 2^2 = 4, so both string arrays hold indices 0 to 3.
     */
    private static int decodedCount = Integer.reverse(536870912);
    private static int encodedCount = Integer.reverse(536870912);
    private static String[] decodedStrings2 = new String[decodedCount];
    private static String[] encodedStrings2 = new String[encodedCount];
    private static long cipherSeed;

    static {
        // Must run before any string lookup, because a(int, long) reads encodedStrings2.
        initStrings3();
    }

    // Call-site bootstrap that binds to the string decryptor a(int, long).
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // asType adapts the found handle to the requested type. Linkage.site later requires
            // the target type to equal linkType() exactly.
            return new MutableCallSite(lookup.findStatic(CaptchaKind.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(
                            StringDecoderL.decodeC("\u045b\u047d\u047f\u045f\u0483\u04a2\u049a\u04b0\u049c\u046b\u04a9\u049f\u04ad\u04a7\u0470\u0495\u04b7\u04b6\u04ae\u04b4\u04ae\u0483",
                                    (byte) 42, 67), CaptchaKind.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // Any lookup failure becomes a RuntimeException whose message includes the requested
            // name and type, with the original exception as its cause.
            throw new RuntimeException(StringDecoderF.decodeA("\u0136\u0143\u0142\u0105\u0145\u0141\u013c\u0145\u0150\u013f\u010c\u013f\u014d\u0154\u014a\u0144\u0152\u0158\u0114\u0149\u0148\u0158\u015d\u014d\u0153\u014d\u011c\u015c\u0151\u0164\u0120\u0486\u04ba\u04af\u049e\u04be\u04ab\u04b3\u0494\u04b3\u04c2\u0136",
                    (byte) 42, 65) + name + DescriptorStrings.decodeC("\u046d", (byte) 42, 67)
                    + type.toString(), e);
        }
    }

    private static void initStrings3() {
        try {
            cipherSeed = 4097138186005171694L;
            long key = cipherSeed ^ 0x3f26eb35e4d89424L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (9 + 59), (byte) (32 + 37),
                    (byte) (32 + 51), (byte) (4 + 43), (byte) (35 + 32), 66, (byte) (51 + 16), (byte) (25 + 22),
                    (byte) (23 + 57), (byte) (31 + 44), (byte) (10 + 57), (byte) (20 + 63), (byte) (51 + 2),
                    (byte) (20 + 60), (byte) (70 + 27), (byte) (45 + 55), (byte) (52 + 48), 105, (byte) (46 + 64),
                    (byte) (102 + 1)}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (60 + 8), 69, 83},
                    StandardCharsets.UTF_8));
            // The long is split big-endian into eight bytes.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);

            for (int i = 1; i < 8; ++i) {
                // Shifting left by 8·i and then right by 56 isolates byte i. For
                // 0x0102030405060708, i = 1 gives 0x02 and i = 7 gives 0x08.
                keyBytes[i] = (byte) (key << (i << 3) >>> 56);
            }

            // Mode 2 is Cipher.DECRYPT_MODE, with an eight-byte IV.
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // With count at 1 the loop body runs once, for index 0, so case 0 supplies all four
            // Base64 inputs that a(int, long) later decrypts.
            int count = 1;
            for (int index = 0; index < count; index++) {
                switch (index) {
                    case 0:
                        encodedStrings2[0] = StringDecoderEight.decodeE("\u053d\u0501\u052e\u0546\u051c\u0516\u04fc\u0543\u054b\u053a\u053e\u052c\u052a\u052a\u0526\u0510\u0549\u050b\u0532\u0541\u0528\u0535\u0513\u0548\u054c\u053d\u0538\u055a\u0539\u0560\u0552\u0551\u0523\u055d\u0523\u053c\u0555\u055d\u0533\u053c\u051e\u0536\u0542\u052c\u055e\u0559\u0569\u054d\u0561\u055f\u055f\u056a\u052a\u0577\u053e\u053f",
                                (byte) 15, 69);
                        encodedStrings2[1] = StringDecoderNine.decodeF("\u051e\u0501\u0518\u0540\u0526\u0503\u0525\u0509\u050b\u0545\u052a\u0513",
                                (byte) 15, 70);
                        encodedStrings2[2] = ErrorMessages.decodeA("\u00e9\u00e6\u0101\u010b\u00d1\u0106\u00f5\u00f8\u00f0\u00df\u00f7\u00f7\u00ec\u011a\u011f\u00e4\u00df\u0101\u00f8\u0106\u00f5\u0103\u00f0\u00f1",
                                (byte) 15, 65);
                        encodedStrings2[3] = StringDecoderP.decodeF("\u0517\u0514\u052f\u0539\u04ff\u0534\u0523\u0526\u051e\u050d\u0525\u0525\u051a\u0548\u054d\u0512\u050d\u052f\u0526\u0534\u0523\u0531\u051e\u051f",
                                (byte) 15, 70);
                        break;
                    case 1:
                        encodedStrings2[0] = StringDecoderC2.decodeD("\u0454\u0418\u0445\u045d\u0433\u042d\u0413\u045a\u0462\u0451\u0455\u0443\u0441\u0441\u043d\u0427\u0460\u0422\u0449\u0458\u043f\u044c\u042a\u045f\u0463\u0454\u044f\u0471\u0450\u0477\u0469\u0468\u043a\u0474\u043a\u0453\u046c\u0474\u044a\u0453\u0435\u044d\u045b\u0460\u045a\u043a\u048a\u0488\u0489\u0488\u048a\u044c\u048c\u048e\u0455\u0456",
                                (byte) 15, 68);
                        encodedStrings2[1] = StringDecoderF.decodeA("\u00ea\u00d6\u00f0\u0118\u00da\u00e4\u00d5\u00f1\u00d6\u00fa\u0116\u00e5",
                                (byte) 15, 65);
                        encodedStrings2[2] = StringTableG.decodeB("\u00e9\u00e6\u0101\u010b\u00d1\u0106\u00f5\u00f8\u00f0\u00df\u00f6\u00fa\u00fe\u00eb\u00f7\u0126\u0123\u00fa\u00fc\u0125\u00e8\u0119\u00f0\u00f1",
                                (byte) 15, 66);
                        encodedStrings2[3] = StringDecoder16.decodeE("\u0517\u0514\u052f\u0539\u04ff\u0534\u0523\u0526\u051e\u050d\u0524\u0542\u053a\u054b\u052d\u0521\u053f\u0532\u0552\u0525\u0547\u0531\u051e\u051f",
                                (byte) 15, 69);
                        break;
                    case 2:
                        encodedStrings2[0] = StringDecoderG.decodeA("\u010b\u00f5\u0109\u00d2\u00f6\u00fa\u00f0\u00d5\u010f\u00eb\u00e8\u00e5",
                                (byte) 15, 65);
                        break;
                    case 4:
                        encodedStrings2[0] = StringDecoderH.decodeD("\u0454\u0428\u0450\u0415\u0428\u041a\u0460\u042a\u0457\u044f\u0450\u0457\u042f\u0468\u0437\u0438\u0449\u045d\u043c\u046c\u044b\u0438\u0435\u0436",
                                (byte) 15, 68);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // The failure is rethrown unchanged, checked or not, so class initialization fails.
            throw rethrow(thrown);
        }
    }

    /**
     * T is erased, so the cast is unchecked and checked exceptions escape undeclared. The
     * RuntimeException return type only lets callers write "throw rethrow(...)"; the method never
     * returns.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String linkSuffix(int key, long seed) {
        // Slot 0 belongs to this site. Slot 1 holds the bootstrap handle, and slots 2, 3 and 4
        // hold the prefix, error and label sites.
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                // c uses the name argument only in its failure message; the link type is (int,
                // long)String.
                linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", linkType()), (LinkageError) null);
            } catch (LinkageError linkageError) {
                // The failure is cached, so every later call rethrows it through get() instead of
                // relinking.
                linkage = Linkage.keep(0, (Object) null, linkageError);
            }
        }

        try {
            // invokeExact needs the call to match (int, long)String exactly, which the int and
            // long parameters and the String cast supply.
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable throwable) {
            // Whatever the target threw, including checked crypto exceptions from a, propagates
            // unwrapped.
            throw Linkage.pass(throwable);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // The bootstrap handle is looked up once and shared by all four link methods.
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(1, MethodHandles.lookup()
                        .findStatic(CaptchaKind.class, "c", bootstrapType()), (LinkageError) null);
            } catch (ReflectiveOperationException e) {
                // Reflective failures are turned into the matching LinkageError before caching.
                linkage = Linkage.keep(1, (Object) null, Linkage.asLinkageError(e));
            } catch (LinkageError e) {
                linkage = Linkage.keep(1, (Object) null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType() {
        // This must match c's signature (Lookup, String, MethodType)Object, or findStatic fails
        // with NoSuchMethodException.
        Class<?>[] params = new Class[3];
        params[0] = MethodHandles.Lookup.class;
        params[1] = String.class;
        params[2] = MethodType.class;
        return MethodType.methodType(Object.class, params);
    }

    private static MethodType linkType() {
        Class<?>[] params = new Class[2];
        params[0] = int.class;
        params[1] = long.class;
        return MethodType.methodType(String.class, params);
    }

    private static String linkPrefix(int key, long seed) {
        // Same pattern as linkSuffix on its own slot 2, so this site is linked separately from the
        // others.
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", linkType()), (LinkageError) null);
            } catch (LinkageError linkageError) {
                linkage = Linkage.keep(2, (Object) null, linkageError);
            }
        }

        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static String linkError(int key, long seed) {
        // Slot 3 serves the read-error text used by read().
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", linkType()), (LinkageError) null);
            } catch (LinkageError linkageError) {
                linkage = Linkage.keep(3, (Object) null, linkageError);
            }
        }

        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static String linkLabel(int key, long seed) {
        // Slot 4 serves the label text used by getLabel().
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", linkType()), (LinkageError) null);
            } catch (LinkageError linkageError) {
                linkage = Linkage.keep(4, (Object) null, linkageError);
            }
        }

        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    // Decrypts the string at the given index once and caches it; bound by name from c.
    private static String a(int index, long seed2) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key depends only on seed2, not on index. Each entry therefore decrypts with whatever
        // key the caller's seed yields.
        long mixed = seed2 ^ 0x41L ^ 0x3f26eb35e4d89424L;
        // A null entry means the string is not yet decrypted. An index outside 0 to 3 throws
        // ArrayIndexOutOfBoundsException.
        if (decodedStrings2[index] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{(byte) (66 + 2), (byte) (55 + 14), (byte) (32 + 51),
                        (byte) (20 + 27), (byte) (37 + 30), 66, (byte) (18 + 49), 47, (byte) (6 + 74), (byte) (43 + 32),
                        (byte) (11 + 56), (byte) (38 + 45), (byte) (31 + 22), (byte) (18 + 62), (byte) (31 + 66),
                        (byte) (51 + 49), (byte) (52 + 48), (byte) (92 + 13), (byte) (71 + 39), (byte) (31 + 72)},
                        StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (31 + 37), (byte) (37 + 32), 83},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Only the cipher and key-factory lookups are wrapped here; later crypto failures
                // propagate as the declared checked exceptions.
                throw new RuntimeException(StringDecoderNine.decodeD("\u0463\u0470\u046f\u0432\u0472\u046e\u0469\u0472\u047d\u046c\u0439\u046c\u047a\u0481\u0477\u0471\u047f\u0485\u0441\u0476\u0475\u0485\u048a\u047a\u0480\u047a\u0449\u0489\u047e\u0491\u044d\u07b3\u07e7\u07dc\u07cb\u07eb\u07d8\u07e0\u07c1\u07e0\u07ef",
                        (byte) 25, 68));
            }

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (mixed >>> 56);

            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) (mixed << (i << 3) >>> 56);
            }

            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The entry is Base64-decoded, decrypted and read as UTF-8. If doFinal throws, the
            // slot stays null and the next call tries again.
            decodedStrings2[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings2[index])), StandardCharsets.UTF_8);
        }

        return decodedStrings2[index];
    }

    @Override
    public void write(DataOutputStream stream) throws IOException {
        // writeByte keeps only the low 8 bits, so a value of 300 is written as 44 (300 − 256).
        stream.writeByte(this.getValue());
    }

    @Override
    public int getType() {
        // limit evaluates to 1.
        return limit;
    }

    @Override
    public String getPrefix() {
        // keyThree is 3, so this returns decrypted entry 3.
        return linkPrefix(keyThree, seedThreeHigh ^ seedThreeLow);
    }

    @Override
    public String getSuffix() {
        // keyOne is 1. For a value of 7, the result is entry 1 followed by "7".
        return linkSuffix(keyOne, seedOneHigh ^ seedOneLow) + this.getValue();
    }

    @Override
    public int getOrdinal() {
        // The ordinal is the stored value itself.
        return this.getValue();
    }

    public int getValue() {
        return this.value;
    }

    public static NbtTag read(DataInputStream stream) {
        try {
            // readByte sign-extends, so a stored 0xFF comes back as -1; only values in -128..127
            // survive a write/read round trip.
            return new CaptchaKind(stream.readByte());
        } catch (IOException e) {
            // The IOException is not rethrown. The caller gets a CaptchaMessage holding entry 0
            // plus the exception message, and a null message appends "null".
            return new CaptchaMessage(linkError(errorKey, errorSeed) + e.getMessage());
        }
    }

    public String getLabel() {
        // keyTwo is 2, so this returns decrypted entry 2.
        return linkLabel(keyTwo, seedTwoHigh ^ seedTwoLow);
    }

    @Override
    public boolean isEnabled() {
        // enabledFlag has low bit 1 and disabledFlag is 0, so this is value != 0: 0 gives false
        // and -3 gives true.
        return this.getValue() != 0 ? (enabledFlag & 1) != 0 : (disabledFlag & 1) != 0;
    }

    @Override
    public int resolve(int code) {
        // The code argument is ignored.
        return this.getValue();
    }

    @Override
    public boolean isActive(boolean online) {
        // This behaves like isEnabled, true only for a nonzero value; online is ignored.
        return this.getValue() != 0 ? (activeFlag & 1) != 0 : (inactiveFlag & 1) != 0;
    }

    @Override
    public int hashCode() {
        // Equal objects share a value, so using the value as the hash keeps hashCode consistent
        // with equals.
        return this.value;
    }

    @Override
    public boolean equals(Object o) {
        // This is true for the same object, or for any CaptchaKind (subclasses included) with the
        // same value. Null and other types reach notEqualsFlag, which is 0, giving false.
        return this != o && (!(o instanceof CaptchaKind) || ((CaptchaKind) o).value != this.value)
                ? (notEqualsFlag & 1) != 0 : (equalsFlag & 1) != 0;
    }

    public CaptchaKind(int value) {
        this.value = value;
    }

    // Lazily linked call sites, one cell per site.
    private static final class Linkage {
        /**
         * There are five slots: 0 suffix site, 1 bootstrap handle, 2 prefix site, 3 error site, 4
         * label site.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);
        final Object binding;
        final LinkageError failure;

        Linkage(Object binding, LinkageError failure) {
            this.binding = binding;
            this.failure = failure;
        }

        static Linkage keep(int slot, Object binding, LinkageError failure) {
            // compareAndSet stores only into an empty slot. A thread that loses the race discards
            // its own result and returns the winner's, so all threads share one binding.
            cells.compareAndSet(slot, null, new Linkage(binding, failure));
            return cells.get(slot);
        }

        Object get() {
            // A stored failure is rethrown on every call, so a failed link is never retried.
            if (this.failure != null) {
                throw this.failure;
            } else {
                return this.binding;
            }
        }

        /**
         * arguments are (lookup, name, type), so arguments[2] is the expected MethodType. The
         * bootstrap result must be a CallSite whose target has exactly that type.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object value = bootstrap.invokeWithArguments(arguments);
                if (!(value instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite) value).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return value;
                }
            } catch (Error error) {
                // Errors pass through as they are; anything else is wrapped in
                // BootstrapMethodError.
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // This requires a bootstrap with at least two parameters whose first is a Lookup.
                // The result passes through an identity handle typed by the class in arguments[2],
                // which casts it to that class.
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                // A failed cast surfaces here as a BootstrapMethodError.
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError asLinkageError(ReflectiveOperationException thrown) {
            // A LinkageError cause is returned directly; otherwise the exception type selects the
            // matching error.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            } else {
                IncompatibleClassChangeError error = new IncompatibleClassChangeError(thrown.getMessage());
                if (thrown instanceof IllegalAccessException) {
                    error = new IllegalAccessError(thrown.getMessage());
                }

                // The exception types are disjoint, so at most one of these replacements applies.
                // The default stays IncompatibleClassChangeError.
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
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // This works like rethrow: the erased cast lets any Throwable escape, and the method
            // never returns.
            throw (T) thrown;
        }
    }
}
