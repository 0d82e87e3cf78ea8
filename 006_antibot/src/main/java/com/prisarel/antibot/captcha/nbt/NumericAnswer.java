/*
 * A packet holding one double. read builds one from eight bytes of a DataInputStream, write emits
 * those same eight bytes, and asDouble, doubleValue and getValue all return the stored field.
 * Error, label, tag-name and asText text come from four helpers. On first use each one links a
 * call site through the bootstrap c to the static method a, which decrypts a Base64 entry of
 * encodedStrings7 and caches the plaintext in decodedCache by index. The static initializer must
 * run first: it computes the index and seed fields, sizes both arrays and fills the encoded
 * entries. LinkageCell.cells shares the linked sites and the bootstrap handle among all callers.
 */
package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.StringDecoderA;
import com.prisarel.antibot.CaptchaStringDecoder;
import com.prisarel.antibot.StringDecoder27;
import com.prisarel.antibot.ErrorMessages;
import com.prisarel.antibot.ErrorMessages2;
import com.prisarel.antibot.ErrorMessages3;
import com.prisarel.antibot.MessageStrings;
import com.prisarel.antibot.StringCipherM;
import com.prisarel.antibot.ConfigStringDecoder;
import com.prisarel.antibot.AddressStrings;
import com.prisarel.antibot.StringDecoderD;
import com.prisarel.antibot.XorStringDecoder;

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

public class NumericAnswer extends Packet {
    private static long labelSeed;
    private static int textMaskB;
    private static int textMaskA;
    private static int encodedCount;
    private static long nameSeedA;
    /**
     * The only instance state; it is final, so equals and hashCode give the same answer for the
     * object's whole lifetime.
     */
    public final double value;
    private static int labelCode;
    private static int hashShift;
    private static int textCacheSize;
    private static int typeId;
    private static long errorSeed;
    private static int unequalFlag;
    /**
     * Filled lazily by a: slot n holds the decrypted form of encodedStrings7[n], so each entry is
     * decrypted at most once.
     */
    private static String[] decodedCache;
    private static long nameSeedB;
    /**
     * Rotating 0 by any distance gives 0, so errorText reads slot 0.
     */
    private static int errorCode = 0 >>> 24 | 0 << ~24 + 1;
    private static long keySeed;
    private static int nameCode;
    private static int equalFlag;
    private static long textSeed;
    private static String[] encodedStrings7;

    static {
        // Each int field below is either Integer.reverse or a rotate written as x >>> k | x << -k,
        // with shift distances taken mod 32. For labelCode, 268435456 is 2^28 and 220 mod 32 is
        // 28, so the right shift gives 1. The left shift by 4 overflows to 0, so labelCode is 1.
        errorSeed = Long.reverse(6221656530337257814L);
        labelCode = 268435456 >>> 220 | 268435456 << ~220 + 1;
        labelSeed = Long.reverse(6221656530337257814L);
        nameCode = Integer.reverse(1073741824);
        nameSeedA = Long.reverse(-3289945882669229738L);
        nameSeedB = Long.reverse(-8935141660703064064L);
        textMaskA = (196608 >>> 144 | 196608 << ~144 + 1) & ~0;
        textMaskB = (-1 >>> 146 | -1 << ~146 + 1) & ~0;
        textSeed = Long.reverse(6221656530337257814L);
        typeId = Integer.reverse(1610612736);
        // 8 >>> 3 is 1 and 8 << 29 overflows to 0, so equalFlag is 1, while unequalFlag rotates 0
        // and stays 0; equals reads only the low bit of each.
        equalFlag = (8 >>> 35 | 8 << ~35 + 1) & ~0;
        unequalFlag = (0 >>> 184 | 0 << -184) & ~0;
        // Reversing 2^26 gives 2^5, so hashShift is 32.
        hashShift = Integer.reverse(67108864);
        textCacheSize = Integer.reverse(536870912);
        // 8192 is 2^13 and 235 mod 32 is 11, giving 4, while the left shift by 21 overflows to 0.
        // So encodedCount is 4, the same as textCacheSize (reverse of 2^29).
        encodedCount = 8192 >>> 235 | 8192 << -235;
        // Both arrays must exist before initTables writes into encodedStrings7, so this order in
        // the static block is required.
        NumericAnswer.decodedCache = new String[NumericAnswer.textCacheSize];
        NumericAnswer.encodedStrings7 = new String[NumericAnswer.encodedCount];
        initTables();
    }

    /**
     * Any double is accepted unchecked, including NaN and infinities.
     */
    public NumericAnswer(final double value) {
        this.value = value;
    }

    /**
     * Returns the stored value; the argument n plays no part in the result.
     */
    @Override
    public double asDouble(final double n) {
        return this.getValue();
    }

    /**
     * True for the same object, or another NumericAnswer whose value is equal by ==; with
     * equalFlag 1 and unequalFlag 0 the ternary yields true or false. Because == is used, two
     * different instances holding NaN never match.
     */
    @Override
    public boolean equals(final Object o) {
        return (this == o || (o instanceof NumericAnswer && ((NumericAnswer)o).value == this.value)) ? ((NumericAnswer.equalFlag & 0x1) != 0x0) : ((NumericAnswer.unequalFlag & 0x1) != 0x0);
    }

    // Looked up by name "a" from the call site bootstrap below
    private static String a(final int n, final long n2) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key material is the caller's long mixed with two constants, so which key is used
        // depends only on n2, while n only picks the slot.
        final long n3 = n2 ^ 0x21L ^ 0x414D013226D85167L;
        // Decryption happens only on the first request for slot n; n must lie in 0 to 3 or the
        // array access throws.
        if (NumericAnswer.decodedCache[n] == null) {
            final Cipher instance;
            final SecretKeyFactory instance2;
            try {
                instance = Cipher.getInstance(new String(new byte[] { (byte)(30 + 38), (byte)(11 + 58), (byte)(80 + 3), (byte)(24 + 23), 67, (byte)(22 + 44), (byte)(31 + 36), (byte)(2 + 45), (byte)(41 + 39), (byte)(30 + 45), (byte)(23 + 44), (byte)(54 + 29), (byte)(15 + 38), 80, (byte)(57 + 40), (byte)(94 + 6), (byte)(39 + 61), (byte)(88 + 17), (byte)(23 + 87), (byte)(4 + 99) }, StandardCharsets.UTF_8));
                instance2 = SecretKeyFactory.getInstance(new String(new byte[] { (byte)(45 + 23), 69, 83 }, StandardCharsets.UTF_8));
            }
            catch (final Exception ex) {
                // Missing cipher or key factory support is rethrown unchecked, so it surfaces on
                // the first decode rather than at class load.
                throw new RuntimeException(CaptchaStringDecoder.decode("\u0142\u014f\u014e\u0111\u0151\u014d\u0148\u0151\u015c\u014b\u0118\u014b\u0159\u0160\u0156\u0150\u015e\u0164\u0120\u0155\u0154\u0164\u0169\u0159\u015f\u0159\u0128\u0168\u015d\u0170\u012c\u04c1\u04b6\u04b7\u04bb\u04c6\u04be\u04c5\u04cc\u04cf\u04b9\u049b\u04c2\u04c8", (byte)48, 66));
            }
            // Splits n3 into eight big-endian bytes: array[0] is the top byte, and for each i a
            // left shift by 8*i followed by >>> 56 isolates the next byte down.
            final byte[] array = new byte[8];
            array[0] = (byte)(n3 >>> 56);
            for (int i = 1; i < 8; ++i) {
                array[i] = (byte)(n3 << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE; the key comes from an 8-byte DESKeySpec and the IV is
            // a fixed 8-byte array.
            instance.init(2, instance2.generateSecret(new DESKeySpec(array)), new IvParameterSpec(new byte[8]));
            // The stored entry is Base64 text, decoded to bytes before decryption; the plaintext
            // is read as UTF-8 and kept for later calls.
            NumericAnswer.decodedCache[n] = new String(instance.doFinal(Base64.getDecoder().decode(NumericAnswer.encodedStrings7[n])), StandardCharsets.UTF_8);
        }
        return NumericAnswer.decodedCache[n];
    }

    /**
     * Reads exactly eight bytes as a big-endian double. Any IOException, end of stream included,
     * produces an NbtCaptcha2 carrying the decoded error prefix plus the exception message instead
     * of propagating.
     */
    public static Packet read(final DataInputStream dataInputStream) {
        try {
            return new NumericAnswer(dataInputStream.readDouble());
        }
        catch (final IOException ex) {
            return new NbtCaptcha2(errorText(NumericAnswer.errorCode, NumericAnswer.errorSeed) + ex.getMessage());
        }
    }

    /**
     * Folds the high 32 bits of the raw bit pattern into the low 32 (hashShift is 32), the same
     * fold Double.hashCode uses but on raw bits, so different NaN bit patterns hash differently.
     */
    @Override
    public int hashCode() {
        final long doubleToRawLongBits = Double.doubleToRawLongBits(this.value);
        return (int)(doubleToRawLongBits >> NumericAnswer.hashShift ^ doubleToRawLongBits);
    }

    /**
     * Called once from the static initializer after the arrays exist; the cipher here is set up
     * the same way as in a. Any throwable escapes through sneakyThrow, which fails initialization
     * of the class.
     */
    private static void initTables() {
        try {
            NumericAnswer.keySeed = 7681941059513084491L;
            final long n = NumericAnswer.keySeed ^ 0x414D013226D85167L;
            final Cipher instance = Cipher.getInstance(new String(new byte[] { (byte)(57 + 11), (byte)(20 + 49), (byte)(24 + 59), (byte)(32 + 15), (byte)(49 + 18), (byte)(47 + 19), 67, (byte)(21 + 26), (byte)(18 + 62), (byte)(8 + 67), (byte)(61 + 6), (byte)(76 + 7), 53, (byte)(29 + 51), (byte)(54 + 43), (byte)(20 + 80), (byte)(4 + 96), (byte)(103 + 2), (byte)(85 + 25), (byte)(100 + 3) }, StandardCharsets.UTF_8));
            final SecretKeyFactory instance2 = SecretKeyFactory.getInstance(new String(new byte[] { 68, 69, (byte)(75 + 8) }, StandardCharsets.UTF_8));
            final byte[] array = new byte[8];
            array[0] = (byte)(n >>> 56);
            for (int i = 1; i < 8; ++i) {
                array[i] = (byte)(n << i * 8 >>> 56);
            }
            instance.init(2, instance2.generateSecret(new DESKeySpec(array)), new IvParameterSpec(new byte[8]));
            // j starts at 0 and n2 is 1, so the body runs once, with j equal to 0, and the case 0
            // branch fills slots 0 to 3.
            for (int j = (0 >>> 16 | 0 << 16) & ~0, n2 = 1; j < n2; ++j) {
                switch (j) {
                    case 0: {
                        // Each helper turns a scrambled literal into the Base64 text that a later
                        // decrypts; the array slot here is the index a is called with.
                        NumericAnswer.encodedStrings7[0] = ErrorMessages3.unscramble("\u054F\u054A\u0575\u057B\u0536\u0548\u057A\u0555\u056E\u053C\u055B\u0558\u0555\u057B\u0541\u0583\u0568\u0587\u0582\u0564\u055C\u0562\u0576\u0547\u055E\u057A\u057B\u0569\u0581\u0568\u0581\u056F\u0574\u0589\u0594\u058D\u0596\u057B\u054F\u058E\u0598\u0595\u0575\u058E\u0575\u0596\u0597\u0562\u05A7\u0581\u059F\u0587\u057C\u0584\u0571\u0572", (byte)66, 69);
                        NumericAnswer.encodedStrings7[1] = ErrorMessages.restore("\u0572\u0555\u0565\u0579\u0533\u0551\u0577\u0568\u0579\u056E\u056F\u0546", (byte)66, 70);
                        NumericAnswer.encodedStrings7[2] = XorStringDecoder.unscramble("\u0540\u0565\u0563\u053A\u055A\u0533\u0550\u054F\u055D\u057E\u056A\u0562\u053C\u057C\u055C\u055F\u0557\u055D\u0549\u0576\u0560\u058A\u0551\u0552", (byte)66, 69);
                        NumericAnswer.encodedStrings7[3] = StringDecoderA.decode("\u0145\u016A\u0168\u013F\u015F\u0138\u0155\u0154\u0162\u0183\u016F\u0167\u0141\u0181\u0161\u0164\u015C\u0162\u014E\u017B\u0165\u018F\u0156\u0157", (byte)66, 66);
                        break;
                    }
                    case 1: {
                        NumericAnswer.encodedStrings7[0] = ErrorMessages2.reveal("\u0154\u014F\u017A\u0180\u013B\u014D\u017F\u015A\u0173\u0141\u0160\u015D\u015A\u0180\u0146\u0188\u016D\u018C\u0187\u0169\u0161\u0167\u017B\u014C\u0163\u017F\u0180\u016E\u0186\u016D\u0186\u0174\u0179\u018E\u0199\u0192\u019B\u0180\u0154\u0193\u019D\u019A\u017B\u0181\u01A0\u01A9\u01A6\u0181\u0199\u0168\u0160\u0187\u0179\u0171\u019E\u0187\u01B0\u01AC\u01B0\u0177\u016E\u0185\u019B\u0178", (byte)66, 65);
                        NumericAnswer.encodedStrings7[1] = StringCipherM.unscramble("\u054E\u0540\u0537\u0545\u0563\u0538\u052F\u057B\u0569\u0569\u056B\u0546", (byte)66, 69);
                        NumericAnswer.encodedStrings7[2] = ConfigStringDecoder.unmask("\u04BD\u04E2\u04E0\u04B7\u04D7\u04B0\u04CD\u04CC\u04DA\u04FB\u04DF\u04F6\u04E9\u04F9\u04D7\u04D0\u04C3\u04F0\u04DF\u04D2\u04FE\u0507\u04CE\u04CF", (byte)66, 68);
                        NumericAnswer.encodedStrings7[3] = CaptchaStringDecoder.decode("\u0145\u016A\u0168\u013F\u015F\u0138\u0155\u0154\u0162\u0183\u0167\u0187\u0155\u0157\u018B\u0168\u014C\u0189\u0178\u0141\u0164\u018F\u0156\u0157", (byte)66, 66);
                        break;
                    }
                    case 2: {
                        NumericAnswer.encodedStrings7[0] = ErrorMessages3.unmask("\u04D2\u04D2\u04E4\u04E9\u04B8\u04E2\u04E5\u04E6\u04AE\u04F2\u04C9\u04CD\u04CD\u04BC\u04CA\u04E1\u04BE\u04BB\u04CE\u0508\u04E5\u050A\u04BC\u04D5\u04C4\u04C8\u04C5\u04E3\u04EA\u04C8\u0502\u04EE", (byte)66, 68);
                        break;
                    }
                    case 4: {
                        NumericAnswer.encodedStrings7[0] = StringDecoderD.unscramble("\u054E\u0559\u0545\u054F\u0569\u0552\u053B\u057E\u053A\u0577\u054A\u057D\u0576\u0573\u0573\u0542\u0578\u0568\u0561\u0574\u0587\u0587\u0566\u056C\u0546\u056D\u0543\u056C\u058F\u056D\u054E\u0595", (byte)66, 69);
                        break;
                    }
                }
            }
        }
        catch (final Throwable t) {
            // sneakyThrow rethrows t unchanged, checked or not, so the original cause is what
            // callers see.
            throw sneakyThrow(t);
        }
    }

    // Looked up by name "c" as the bootstrap for the string call sites
    private static Object c(final MethodHandles.Lookup lookup, final String s, final MethodType methodType) {
        // Bootstrap for the text call sites: finds the static method named a using a descriptor
        // decoded at run time, adapts it with asType to the requested type, and wraps it in a
        // MutableCallSite. The name s is used only in the error text.
        try {
            return new MutableCallSite(lookup.findStatic(NumericAnswer.class, new String(new byte[] { 97 }, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(AddressStrings.unmask("\u0434\u0456\u0458\u0438\u045C\u047B\u0473\u0489\u0475\u0444\u0482\u0478\u0486\u0480\u0449\u046E\u0490\u048F\u0487\u048D\u0487\u045C", (byte)29, 68), NumericAnswer.class.getClassLoader())).asType(methodType));
        }
        catch (final Exception ex) {
            // A failed lookup or adaptation is reported with the site name and requested type
            // appended, and the original exception is kept as cause.
            throw new RuntimeException(MessageStrings.decipher("\u046F\u047C\u047B\u043E\u047E\u047A\u0475\u047E\u0489\u0478\u0445\u0478\u0486\u048D\u0483\u047D\u048B\u0491\u044D\u0482\u0481\u0491\u0496\u0486\u048C\u0486\u0455\u0495\u048A\u049D\u0459\u07EE\u07E3\u07E4\u07E8\u07F3\u07EB\u07F2\u07F9\u07FC\u07E6\u07C8\u07EF\u07F5\u0472", (byte)29, 67) + s + StringDecoder27.unmask("\u0446", (byte)29, 68) + methodType.toString(), ex);
        }
    }

    @Override
    public double doubleValue() {
        return this.getValue();
    }

    /**
     * nameCode is 2, so this reads slot 2; the two name seeds are XORed into the single long that
     * a receives.
     */
    public String getLabel() {
        return labelText(NumericAnswer.nameCode, NumericAnswer.nameSeedA ^ NumericAnswer.nameSeedB);
    }

    /**
     * textMaskA evaluates to 3 and textMaskB to -1, so the AND gives slot 3.
     */
    @Override
    public String getTagName() {
        return hintText(NumericAnswer.textMaskA & NumericAnswer.textMaskB, NumericAnswer.textSeed);
    }

    public double getValue() {
        return this.value;
    }

    /**
     * Writes the same eight bytes that read consumes, so a written value reads back as the same
     * double.
     */
    @Override
    public void write(final DataOutputStream dataOutputStream) throws IOException {
        dataOutputStream.writeDouble(this.getValue());
    }

    /**
     * 1610612736 has bits 29 and 30 set; reversing moves them to bits 2 and 1, so the type id is
     * 6.
     */
    @Override
    public int getTypeId() {
        return NumericAnswer.typeId;
    }

    /**
     * Prefix from slot 1 (labelCode is 1), followed by Java's default string form of the double.
     */
    @Override
    public String asText() {
        return suffixText(NumericAnswer.labelCode, NumericAnswer.labelSeed) + this.getValue();
    }

    /**
     * T is erased, so the cast is never checked and t propagates as is; the RuntimeException
     * return type lets callers write throw sneakyThrow(t).
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Uses cell 0. The first call runs the bootstrap to build a call site of type (int, long)
     * returning String and stores it, or stores the LinkageError instead, so a failed link fails
     * the same way every time. invokeExact then requires the argument types to match that type
     * exactly.
     */
    private static String errorText(final int n, final long n2) { LinkageCell linkedStringCell = LinkageCell.cells.get(0);
        if (linkedStringCell == null) {
            try {
                linkedStringCell = LinkageCell.keep(0, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringIntLongType()), null);
            } catch (final LinkageError x) {
                linkedStringCell = LinkageCell.keep(0, null, x);
            }
        }
        try {
            return (String) ((CallSite) linkedStringCell.get()).getTarget().invokeExact(n, n2);
        } catch (final Throwable x) {
            throw LinkageCell.pass(x);
        } }

    /**
     * Cell 1 caches the handle to c, which all four text helpers share; a reflective failure is
     * turned into the matching LinkageError and cached just like a success.
     */
    private static MethodHandle bootstrapHandle() { LinkageCell bootstrapCell = LinkageCell.cells.get(1);
        if (bootstrapCell == null) {
            try {
                bootstrapCell = LinkageCell.keep(1, MethodHandles.lookup().findStatic(NumericAnswer.class, "c", bootstrapType()), null);
            } catch (final ReflectiveOperationException x) {
                bootstrapCell = LinkageCell.keep(1, null, LinkageCell.failure(x));
            } catch (final LinkageError x2) {
                bootstrapCell = LinkageCell.keep(1, null, x2);
            }
        }
        return (MethodHandle) bootstrapCell.get();
    }

    /**
     * Matches the signature of c: Lookup, String and MethodType in, Object out.
     */
    private static MethodType bootstrapType() { return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class); }

    /**
     * The call site type each text helper requests from c and then invokes with (n, n2).
     */
    private static MethodType stringIntLongType() { return MethodType.methodType(String.class, Integer.TYPE, Long.TYPE); }

    /**
     * Same linking and invocation steps as errorText, using cell 2.
     */
    private static String labelText(final int n, final long n2) { LinkageCell linkedStringCell = LinkageCell.cells.get(2);
        if (linkedStringCell == null) {
            try {
                linkedStringCell = LinkageCell.keep(2, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringIntLongType()), null);
            } catch (final LinkageError x) {
                linkedStringCell = LinkageCell.keep(2, null, x);
            }
        }
        try {
            return (String) ((CallSite) linkedStringCell.get()).getTarget().invokeExact(n, n2);
        } catch (final Throwable x) {
            throw LinkageCell.pass(x);
        } }

    /**
     * Same steps as errorText, using cell 3.
     */
    private static String hintText(final int n, final long n2) { LinkageCell linkedStringCell = LinkageCell.cells.get(3);
        if (linkedStringCell == null) {
            try {
                linkedStringCell = LinkageCell.keep(3, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringIntLongType()), null);
            } catch (final LinkageError x) {
                linkedStringCell = LinkageCell.keep(3, null, x);
            }
        }
        try {
            return (String) ((CallSite) linkedStringCell.get()).getTarget().invokeExact(n, n2);
        } catch (final Throwable x) {
            throw LinkageCell.pass(x);
        } }

    /**
     * Same steps as errorText, using cell 4.
     */
    private static String suffixText(final int n, final long n2) { LinkageCell linkedStringCell = LinkageCell.cells.get(4);
        if (linkedStringCell == null) {
            try {
                linkedStringCell = LinkageCell.keep(4, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringIntLongType()), null);
            } catch (final LinkageError x) {
                linkedStringCell = LinkageCell.keep(4, null, x);
            }
        }
        try {
            return (String) ((CallSite) linkedStringCell.get()).getTarget().invokeExact(n, n2);
        } catch (final Throwable x) {
            throw LinkageCell.pass(x);
        } }

    /**
     * Each cell holds either a linked value or the LinkageError raised while producing it, and get
     * rethrows that error on every call.
     */
    private static final class LinkageCell {
        /**
         * Five slots: 1 holds the bootstrap handle and 0, 2, 3 and 4 hold the text call sites.
         */
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(5); final Object value; final LinkageError error;

        LinkageCell(final Object value, final LinkageError error) { this.value = value; this.error = error; }

        /**
         * compareAndSet keeps only the first cell stored in slot n; a thread that loses the race
         * gets the winner's cell back, so all callers share one call site.
         */
        static LinkageCell keep(final int n, final Object o, final LinkageError linkageError) { LinkageCell.cells.compareAndSet(n, null, new LinkageCell(o, linkageError)); return LinkageCell.cells.get(n); }

        Object get() { if (this.error != null) throw this.error; return this.value; }

        /**
         * Calls the bootstrap with (lookup, name, type), then requires a CallSite whose target
         * type equals array[2]. Errors pass through unchanged and any other throwable becomes a
         * BootstrapMethodError, as the JVM does when linking invokedynamic.
         */
        static Object site(final MethodHandle methodHandle, final Object... array) { try { final Object invokeWithArguments = methodHandle.invokeWithArguments(array); if (!(invokeWithArguments instanceof CallSite)) throw new ClassCastException(); if (!((CallSite) invokeWithArguments).getTarget().type().equals(array[2])) throw new WrongMethodTypeException(); return invokeWithArguments; } catch (final Error x) { throw x; } catch (final Throwable t) { throw new BootstrapMethodError(t); } }

        /**
         * Accepts only a handle with at least two parameters and Lookup first. It calls that
         * handle with array and passes the result through an identity handle for the class in
         * array[2], which converts it to that type; failures are wrapped as in site.
         */
        static Object constant(final MethodHandle methodHandle, final Object... array) { try { if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError(); return MethodHandles.identity((Class<?>) array[2]).invoke(methodHandle.invokeWithArguments(array)); } catch (final Error x) { throw x; } catch (final Throwable t) { throw new BootstrapMethodError(t); } }

        /**
         * A LinkageError cause is returned as is. Otherwise IllegalAccessError, NoSuchMethodError
         * or NoSuchFieldError is picked by exception type, with IncompatibleClassChangeError as
         * the default, and the cause (or the exception itself) is attached.
         */
        static LinkageError failure(final ReflectiveOperationException ex) { if (ex.getCause() instanceof LinkageError) return (LinkageError) ex.getCause(); LinkageError error = new IncompatibleClassChangeError(ex.getMessage()); if (ex instanceof IllegalAccessException) error = new IllegalAccessError(ex.getMessage()); if (ex instanceof NoSuchMethodException) error = new NoSuchMethodError(ex.getMessage()); if (ex instanceof NoSuchFieldException) error = new NoSuchFieldError(ex.getMessage()); error.initCause((ex.getCause() == null) ? ex : ex.getCause()); return error; }

        /**
         * Same unchecked rethrow as sneakyThrow, so whatever invokeExact throws leaves the text
         * helpers unchanged.
         */
        static <T extends Throwable> RuntimeException pass(final Throwable t) throws T { throw (T) t; } }
}
