/*
 * Holds one integer as a byte tag, reading it as a signed byte and writing its low eight bits,
 * with equality and hash both based on that integer. Its text for the type name, the suffix, the
 * SNBT form and read errors comes from four decodeSite methods, each taking an int and a long.
 * Each of them links a call site on first use through the bootstrap c, stores it in a
 * CallSiteLinker slot, and invokes that site's target on every later call. The static initializer
 * must fill encodedStrings2 before a can read from it.
 */
package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.StringDecoderB;
import com.prisarel.antibot.StringDecoderB2;
import com.prisarel.antibot.StringDecoderI2;
import com.prisarel.antibot.StringDecoderB3;
import com.prisarel.antibot.StringDecoder6;
import com.prisarel.antibot.StringDecoderG;
import com.prisarel.antibot.StringDecoderA2;
import com.prisarel.antibot.StringDecoderB6;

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
 * Keeps its number in value; every other field is a static constant or cache shared by all
 * instances.
 */
public class ByteTag extends Tag {

    /**
     * Integer.reverse moves the sign bit to bit 0, so this is 1; decodeSuffix ANDs it with maskB.
     */
    private static int reverseMaskA = Integer.reverse(Integer.MIN_VALUE);

    /**
     * Rotating -1 by any distance leaves -1, so ANDing it with reverseMaskA passes 1 to
     * decodeSite1.
     */
    private static int maskB = -1 >>> 210 | -1 << ~210 + 1;

    private static int shiftA = 0 >>> 105 | 0 << -105;

    private static long seedA = Long.reverse(-1180740354851231050L);

    private static long seedB = Long.reverse(-1180740354851231050L);

    /**
     * This rotates 2048 right by 74 mod 32 = 10 bits, giving 2, which toSnbt passes as its int
     * argument.
     */
    private static int textFlagsA = (2048 >>> 74 | 2048 << ~74 + 1) & ~0;

    private static long textKeyA = Long.reverse(-1180740354851231050L);

    /**
     * This rotates 96 right by 165 mod 32 = 5 bits, giving 3, the int argument typeName passes to
     * decodeSite0.
     */
    private static int nameFlags = 96 >>> 165 | 96 << ~165 + 1;

    private static long nameKeyA = Long.reverse(7466170929700121270L);

    private static long nameKeyB = Long.reverse(-8646911284551352320L);

    /**
     * Integer.reverse(MIN_VALUE) is 1, so getTypeId reports 1 for every instance.
     */
    private static int typeId = Integer.reverse(Integer.MIN_VALUE);

    /**
     * Set only by the constructor; read values fall in -128..127, but the constructor accepts any
     * int.
     */
    public final int value;

    private static int truthyFlagsA = Integer.reverse(Integer.MIN_VALUE);

    private static int truthyFlagsB = Integer.reverse(0);

    /**
     * 2^26 rotated right by 90 mod 32 = 26 bits is 1, so bit 0 is set and passBoolean yields true
     * for a nonzero value.
     */
    private static int boolTrueFlags = (67108864 >>> 90 | 67108864 << ~90 + 1) & ~0;

    private static int boolFalseFlags = Integer.reverse(0);

    /**
     * 2^29 rotated right by 93 mod 32 = 29 bits is 1, so equal tags compare true; notEqualsFlags
     * is 0, so unequal ones compare false.
     */
    private static int equalsFlags = 536870912 >>> 93 | 536870912 << ~93 + 1;

    private static int notEqualsFlags = 0 >>> 30 | 0 << -30;

    /**
     * Both sizes come to 4: 128 rotated right by 5 bits, and the reversal of 2^29 giving 2^2.
     */
    private static int decodedCacheSize = 128 >>> 229 | 128 << ~229 + 1;

    private static int encodedCacheSize = Integer.reverse(536870912);

    /**
     * Decoded text is cached per index; a null entry means that index has not been decoded yet.
     */
    private static String[] decodedStrings2 = new String[decodedCacheSize];

    private static String[] encodedStrings2 = new String[encodedCacheSize];

    /**
     * Set inside initCipherTable; it stays 0 until the static initializer runs.
     */
    private static long cipherKeySeed;

    static {

        // Runs once when the class initializes, before any decode call can read encodedStrings2.
        initCipherTable();

    }

    // Decrypts the encoded string at the given index once and caches the result.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {

        // Folds the caller's long with two fixed constants to form the 64-bit key material.
        long desKey = key ^ 0x11L ^ 0xcca908291081214aL;

        // A cache hit skips the cipher setup entirely, so each index pays the decryption cost only
        // once.
        if (decodedStrings2[index] == null) {

            Cipher cipher;

            SecretKeyFactory keyFactory;

            try {

                cipher = Cipher.getInstance(new String(new byte[]{(byte) (29 + 39), (byte) (43 + 26),
                        (byte) (69 + 14), (byte) (40 + 7), 67, (byte) (54 + 12), (byte) (45 + 22), (byte) (4 + 43),
                        (byte) (25 + 55), 75, (byte) (13 + 54), (byte) (62 + 21), (byte) (33 + 20), (byte) (17 + 63),
                        (byte) (95 + 2), (byte) (3 + 97), (byte) (25 + 75), (byte) (2 + 103), (byte) (31 + 79),
                        (byte) (40 + 63)}, StandardCharsets.UTF_8));

                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (8 + 60), 69, 83},
                        StandardCharsets.UTF_8));

            } catch (Exception ex) {

                // Failure to obtain the cipher or key factory is wrapped unchecked, so callers see
                // a RuntimeException instead of the provider exception.
                throw new RuntimeException(StringDecoderB6.reveal("\u0186\u0193\u0192\u0155\u0195\u0191\u018c\u0195\u01a0\u018f\u015c\u018f\u019d\u01a4\u019a\u0194\u01a2\u01a8\u0164\u0199\u0198\u01a8\u01ad\u019d\u01a3\u019d\u016c\u01ac\u01a1\u01b4\u0170\u04d6\u050a\u04ff\u04ee\u050e\u04fb\u0503\u04e4\u0503\u0512",
                        (byte) 82, 65));

            }

            // Spreads the 64-bit key big-endian over the 8 bytes that DESKeySpec needs.
            byte[] keyBytes = new byte[8];

            keyBytes[0] = (byte) (desKey >>> 56);

            for (int idx = 1; idx < keyBytes.length; idx++) {

                // Shifting left by idx*8 and then unsigned right by 56 isolates byte idx from the
                // top; for idx=1 that is bits 55..48.
                keyBytes[idx] = (byte) (desKey << idx * 8 >>> 56);

            }

            // Uses an all-zero 8-byte IV, so the same key and input always give the same
            // plaintext.
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

            // Base64-decodes the stored text, decrypts it and reads the bytes as UTF-8; a null
            // slot in encodedStrings2 would fail here.
            decodedStrings2[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings2[index])), StandardCharsets.UTF_8);

        }

        return decodedStrings2[index];

    }

    public int getValue() {
        return value;
    }

    @Override
    public int hashCode() {
        // Returns the stored int, which matches equals comparing only value.
        return value;
    }

    @Override
    public String typeName() {

        // The long argument is the XOR of the two name keys, computed on each call.
        return decodeSite0(nameFlags, nameKeyA ^ nameKeyB);

    }

    @Override
    public int asInt(int index) {
        // The index is ignored; a byte tag has only the one value.
        return getValue();
    }

    @Override
    public void writeTo(DataOutputStream target) throws IOException {
        // writeByte keeps only the low 8 bits, so a constructed value of 300 is written as 44.
        target.writeByte(getValue());
    }

    private static void initCipherTable() {

        try {

            cipherKeySeed = 7878476407214750182L;

            // Uses the same key folding as a, but without the extra 0x11 term.
            long key = cipherKeySeed ^ 0xcca908291081214aL;

            Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (56 + 12), (byte) (37 + 32),
                    (byte) (67 + 16), (byte) (24 + 23), (byte) (57 + 10), (byte) (64 + 2), (byte) (59 + 8),
                    (byte) (34 + 13), (byte) (5 + 75), (byte) (36 + 39), (byte) (56 + 11), (byte) (31 + 52),
                    (byte) (46 + 7), (byte) (75 + 5), (byte) (62 + 35), 100, (byte) (28 + 72), (byte) (56 + 49), 110,
                    (byte) (72 + 31)}, StandardCharsets.UTF_8));

            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (61 + 7), 69, 83},
                    StandardCharsets.UTF_8));

            byte[] keyBytes = new byte[8];


            keyBytes[0] = (byte) (key >>> 56);

            for (int k = 1; k < keyBytes.length; k++) {

                // Takes the bytes from the most significant end, in the same way as the loop in a.
                keyBytes[k] = (byte) (key << k * 8 >>> 56);

            }


            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

            // With passes at 1, only case 0 runs, filling all four slots of encodedStrings2.
            int passes = 1;

            for (int i = 0; i < passes; i++) {

                switch (i) {

                    case 0:
                        encodedStrings2[0] = StringDecoderB.unpack("\u04f8\u0539\u050a\u053b\u051b\u050f\u04fb\u04fb\u052d\u0538\u0523\u050e\u0518\u053c\u053a\u0514\u053b\u0534\u054a\u054b\u051c\u0538\u0527\u0503\u051f\u0524\u050b\u0523\u0541\u0514\u0517\u0537\u052a\u0517\u0551\u052b\u0537\u0554\u0553\u0513\u0539\u054f\u0531\u055f\u051d\u0523\u0542\u0521\u056b\u0538\u0568\u0559\u053f\u0537\u0534\u0535",
                                (byte) 5, 70);
                        encodedStrings2[1] = StringDecoderB3.unshift("\u0430\u03fa\u041b\u043e\u0439\u041e\u041d\u03ff\u043d\u0444\u041b\u040c",
                                (byte) 5, 67);
                        encodedStrings2[2] = StringDecoderB.unshift("\u03f3\u0417\u043e\u0428\u0419\u0415\u03f9\u03fe\u043a\u0420\u0413\u0413\u044a\u0401\u0406\u0424\u0445\u044f\u0443\u0422\u044f\u041a\u0417\u0418",
                                (byte) 5, 67);
                        encodedStrings2[3] = StringDecoderB.unpack("\u04f0\u0514\u053b\u0525\u0516\u0512\u04f6\u04fb\u0537\u051d\u0510\u0510\u0547\u04fe\u0503\u0521\u0542\u054c\u0540\u051f\u054c\u0517\u0514\u0515",
                                (byte) 5, 70);
                        break;
                    case 1:
                        encodedStrings2[0] = StringDecoder6.unpack("\u04f8\u0539\u050a\u053b\u051b\u050f\u04fb\u04fb\u052d\u0538\u0523\u050e\u0518\u053c\u053a\u0514\u053b\u0534\u054a\u054b\u051c\u0538\u0527\u0503\u051f\u0524\u050b\u0523\u0541\u0514\u0517\u0537\u052a\u0517\u0551\u052b\u0537\u0554\u0553\u0513\u0539\u054f\u0532\u054e\u053b\u052f\u0567\u0566\u0527\u053d\u0567\u053a\u054e\u0540\u0560\u0527\u056f\u0567\u0570\u052d\u0561\u0566\u054e\u0559",
                                (byte) 5, 70);
                        encodedStrings2[1] = StringDecoderB3.unxor("\u050a\u051a\u0533\u0526\u051a\u0531\u051f\u0517\u053f\u053a\u0514\u0509",
                                (byte) 5, 69);
                        encodedStrings2[2] = StringDecoderB3.unmix("\u03f3\u0417\u043e\u0428\u0419\u0415\u03f9\u03fe\u043a\u0420\u0413\u043f\u044a\u0413\u044b\u0421\u043a\u040d\u040e\u040f\u044d\u042a\u0417\u0418",
                                (byte) 5, 68);
                        encodedStrings2[3] = StringDecoderI2.unshift("\u03f3\u0417\u043e\u0428\u0419\u0415\u03f9\u03fe\u043a\u0420\u0413\u0446\u0443\u0422\u044b\u0415\u0406\u0438\u0408\u042b\u044c\u042a\u0417\u0418",
                                (byte) 5, 67);
                        break;
                    case 2:
                        encodedStrings2[0] = StringDecoderB6.unmix("\u03f3\u0413\u041b\u0429\u041c\u0423\u0441\u041f\u03fc\u03fd\u0445\u0406\u0447\u0402\u043f\u0415\u0423\u041c\u044c\u044b\u0442\u0440\u0417\u0418",
                                (byte) 5, 68);
                        break;
                    case 4:
                        encodedStrings2[0] = StringDecoderG.unscramble("\u00c2\u00db\u00fe\u00f1\u00d9\u0104\u00c5\u00d6\u00ea\u00c8\u00c5\u00e8\u00c0\u00f7\u0106\u00c8\u00fa\u00ca\u00e1\u00d2\u0108\u00ef\u00dc\u00dd",
                                (byte) 5, 66);
                        break;
                    default:
                        break;
                }

            }

        } catch (Throwable thrown) {

            // Rethrows any failure unwrapped, so the class fails to initialize with the original
            // throwable.
            throw rethrow(thrown);

        }

    }

    @Override
    public String decodeSuffix() {
        // Appends the number in decimal after the decoded prefix; for value 5 the result ends in
        // "5".
        return decodeSite1(reverseMaskA & maskB, seedA) + getValue();
    }

    public String toSnbt() {
        // Returns decoded text only; unlike decodeSuffix, it does not include value.
        return decodeSite2(textFlagsA, textKeyA);
    }

    public ByteTag(int value) {
        this.value = value;
    }

    @Override
    public boolean passBoolean(boolean fallback) {
        // The fallback argument is ignored; the result is true only when value is nonzero.
        return getValue() != 0 ? (boolTrueFlags & 1) != 0 : (boolFalseFlags & 1) != 0;
    }

    @Override
    public boolean equals(Object o) {
        // The ternary covers the whole disjunction, so identity, or another ByteTag with the same
        // value, picks equalsFlags.
        return this == o || o instanceof ByteTag && ((ByteTag) o).value == value ? (equalsFlags & 1) != 0 : (notEqualsFlags & 1) != 0;
    }

    @Override
    public int getTypeId() {
        return typeId;
    }

    public static Tag read(DataInputStream stream) {
        try {
            return new ByteTag(stream.readByte());
        } catch (IOException ex) {
            // Read errors are not thrown; the decoded prefix plus the exception message goes into
            // an EncryptedStrings, and a null message is concatenated as "null".
            return new EncryptedStrings(decodeSite3(shiftA, seedB) + ex.getMessage());
        }
    }

    // Bootstrap for the string call sites; links them to the static decoder above.
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // Finds a static method of this class by a name built from bytes and a decoded
            // descriptor, then adapts it with asType to the site's requested type.
            return new MutableCallSite(lookup.findStatic(ByteTag.class, new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecoderB2.unxor("\u04e4\u0506\u0508\u04e8\u050c\u052b\u0523\u0539\u0525\u04f4\u0532\u0528\u0536\u0530\u04f9\u051e\u0540\u053f\u0537\u053d\u0537\u050c",
                    (byte) 0, 69), ByteTag.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // The message built on failure includes the requested name and type, to identify which
            // site failed to link.
            throw new RuntimeException(StringDecoderA2.unscramble("\u00e2\u00ef\u00ee\u00b1\u00f1\u00ed\u00e8\u00f1\u00fc\u00eb\u00b8\u00eb\u00f9\u0100\u00f6\u00f0\u00fe\u0104\u00c0\u00f5\u00f4\u0104\u0109\u00f9\u00ff\u00f9\u00c8\u0108\u00fd\u0110\u00cc\u0432\u0466\u045b\u044a\u046a\u0457\u045f\u0440\u045f\u046e\u00e2",
                    (byte) 0, 66) + name + StringDecoderI2.unxor("\u04f6", (byte) 0, 69) + type.toString(), e);
        }
    }

    @Override
    public boolean asBoolean() {
        // Same selection as passBoolean, with truthyFlagsA being 1 and truthyFlagsB being 0, so
        // this returns value != 0.
        return getValue() != 0 ? (truthyFlagsA & 1) != 0 : (truthyFlagsB & 1) != 0;
    }

    @Override
    public int asInt() {
        return getValue();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static final class CallSiteLinker {
        /**
         * Five slots: 0, 2, 3 and 4 hold the call sites for decodeSite0 to decodeSite3, and slot 1
         * holds the bootstrap handle.
         */
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<CallSiteLinker>(5);
        final Object value;
        final LinkageError error;

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinker keep(int slot, Object value, LinkageError error) {
            // compareAndSet means the first stored result wins under a race, and every thread then
            // returns that same holder.
            cells.compareAndSet(slot, null, new CallSiteLinker(value, error));
            return cells.get(slot);
        }

        Object get() {
            // A cached linkage failure is rethrown on every later use instead of linking again.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                // args must be lookup, name and type in that order, since args[2] is compared as
                // the expected MethodType.
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // Rejects a site whose target type differs from the requested type, because
                // invokeExact would fail later.
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error e) {
                // Errors pass through unchanged; any other throwable is wrapped in
                // BootstrapMethodError.
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                // Requires at least two parameters with a Lookup first, before invoking anything.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Object value = bootstrap.invokeWithArguments(args);
                // Applies the identity handle for the class in args[2] to cast the produced value
                // to that class.
                return MethodHandles.identity((Class<?>) args[2]).invoke(value);
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException exception) {
            // A LinkageError cause is returned as it is; otherwise the exception type chooses
            // which error to build.
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError) exception.getCause();
            }

            // IncompatibleClassChangeError is the default; each later check can replace it with a
            // more specific error.
            LinkageError mapped = new IncompatibleClassChangeError(exception.getMessage());

            if (exception instanceof IllegalAccessException) {
                mapped = new IllegalAccessError(exception.getMessage());
            }

            if (exception instanceof NoSuchMethodException) {
                mapped = new NoSuchMethodError(exception.getMessage());
            }

            if (exception instanceof NoSuchFieldException) {
                mapped = new NoSuchFieldError(exception.getMessage());
            }

            // Keeps the deepest available cause, falling back to the reflection exception itself.
            mapped.initCause(exception.getCause() == null ? exception : exception.getCause());

            return mapped;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable exception) throws T {
            throw (T) exception;
        }
    }

    private static String decodeSite0(int a, long b) {
        // Checks the slot without locking; concurrent first calls may each link, but keep stores
        // only one result.
        CallSiteLinker linker = CallSiteLinker.cells.get(0);
        if (linker == null) {
            try {
                // The name is a fixed one-character string, which c uses only in its failure
                // message.
                linker = CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decodeType()), null);
            } catch (LinkageError e) {
                linker = CallSiteLinker.keep(0, null, e);
            }
        }
        try {
            // invokeExact needs the target type to be exactly (int, long) String, which site
            // already checked.
            return (String) ((CallSite) linker.get()).getTarget().invokeExact(a, b);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteLinker linker = CallSiteLinker.cells.get(1);
        if (linker == null) {
            try {
                // Resolves c itself, so linking fails with a mapped LinkageError if c's signature
                // ever stops matching bootstrapType.
                linker = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(ByteTag.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linker = CallSiteLinker.keep(1, null, CallSiteLinker.failure(e));
            } catch (LinkageError e) {
                linker = CallSiteLinker.keep(1, null, e);
            }
        }
        return (MethodHandle) linker.get();
    }

    private static MethodType bootstrapType() {
        // Must match c's parameters exactly for findStatic to succeed.
        return MethodType.methodType(Object.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType decodeType() {
        // The call-site shape shared by all four decode sites.
        return MethodType.methodType(String.class, new Class[]{int.class, long.class});
    }

    private static String decodeSite1(int a, long b) {
        // Same lazy linking as decodeSite0, but cached in slot 2.
        CallSiteLinker linker = CallSiteLinker.cells.get(2);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(2, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decodeType()), null);
            } catch (LinkageError e) {
                linker = CallSiteLinker.keep(2, null, e);
            }
        }
        try {
            return (String) ((CallSite) linker.get()).getTarget().invokeExact(a, b);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static String decodeSite2(int a, long b) {
        // Same as decodeSite0, but cached in slot 3.
        CallSiteLinker linker = CallSiteLinker.cells.get(3);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(3, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decodeType()), null);
            } catch (LinkageError e) {
                linker = CallSiteLinker.keep(3, null, e);
            }
        }
        try {
            return (String) ((CallSite) linker.get()).getTarget().invokeExact(a, b);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static String decodeSite3(int a, long b) {
        // Same as decodeSite0, using slot 4, the last one in cells.
        CallSiteLinker linker = CallSiteLinker.cells.get(4);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(4, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decodeType()), null);
            } catch (LinkageError e) {
                linker = CallSiteLinker.keep(4, null, e);
            }
        }
        try {
            return (String) ((CallSite) linker.get()).getTarget().invokeExact(a, b);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }
}
