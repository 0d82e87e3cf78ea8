/*
 * Holds one immutable double as a tag that reads and writes itself as the 8 big-endian bytes of
 * DataInput/DataOutput, compares by numeric ==, and hashes the raw IEEE 754 bits. Its labels (the
 * read-error prefix, the value prefix, the display name and the type name) come from a four-slot
 * table of Base64 strings. These are decrypted on first use with a DES key derived from a per-slot
 * long and then cached. Each label method reaches the decryptor a() through its own CallSite,
 * linked once by the bootstrap c() and kept in CallSiteLinkage.cells. The static initializer must
 * finish before any label is read, because it sizes both tables and fills the encoded slots.
 */
package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.StringDecoder06;
import com.prisarel.antibot.StringDecoderF;
import com.prisarel.antibot.StringTableG;
import com.prisarel.antibot.StringDecoderD;
import com.prisarel.antibot.ArrayDecoder;
import com.prisarel.antibot.MessageStrings;
import com.prisarel.antibot.StringDecoderG;
import com.prisarel.antibot.MessageDecoder;
import com.prisarel.antibot.StringDecoder1;
import com.prisarel.antibot.StringDecoder15;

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
 * Value tag whose getType() returns typeId, and whose text methods return decrypted labels rather
 * than literals.
 */
public class DoubleTag extends CaptchaPacket2 {

    private static int typeId;
    private static long nameKeyHigh;
    private static long suffixKeyLow;
    /**
     * Cache of decrypted labels indexed like encodedStrings; a null slot means that slot has not
     * been decrypted yet.
     */
    private static String[] decodedStrings;
    private static int groupIndex;
    private static int decodedCount;
    private static int encodedCount;
    /**
     * Low bit gives the result of equals for a match; it evaluates to 1, while equalFlagAlt
     * evaluates to 0 for a mismatch.
     */
    private static int equalFlag;
    private static long cipherKeyHigh;
    private static long errorKey;
    private static long groupKey;
    private static long suffixKeyHigh;
    private static int suffixIndex;
    private static int errorIndex = (0<<215)>>>215;
    private static int nameIndex;
    public final double value;
    /**
     * Evaluates to 32 in the static block, so hashCode folds the high word of the bits onto the
     * low word.
     */
    private static int hashShift;
    private static long nameKeyLow;
    /**
     * Base64 ciphertexts filled by initTables; a() decodes a slot and decrypts it with the key
     * passed for that slot.
     */
    private static String[] encodedStrings;
    private static int equalFlagAlt;

    public DoubleTag(double value) {
        this.value = value;
    }

    /**
     * Reads exactly 8 bytes; a short stream raises EOFException, which is an IOException and is
     * handled below.
     */
    public static CaptchaPacket2 read(DataInputStream in) {
        try {
            return new DoubleTag(in.readDouble());
        } catch (IOException e) {
            // A read failure does not propagate: the caller gets an EncryptedText made from label
            // slot 0 followed by the exception message.
            return new EncryptedText(linkText0(errorIndex, errorKey) + e.getMessage());
        }
    }

    @Override
    public boolean equals(Object object) {
        // Identity is checked first, so even a NaN value equals itself here, although NaN == NaN
        // is false in the value comparison below.
        if (this == object) {
            return (equalFlag & 1) != 0;
        }
        if (!(object instanceof DoubleTag)) {
            return (equalFlagAlt & 1) != 0;
        }
        // With equalFlag 1 and equalFlagAlt 0 this returns true exactly when the values are ==;
        // for example, 0.0 and -0.0 compare equal.
        return ((DoubleTag) object).value == this.value ? (equalFlag & 1) != 0 : (equalFlagAlt & 1) != 0;
    }

    public double getValue() {
        return value;
    }

    @Override
    public double convert(double converter) {
        return getValue();
    }

    @Override
    public void write(DataOutputStream out) throws IOException {
        out.writeDouble(getValue());
    }

    @Override
    public int hashCode() {
        long hash;
        // Raw bits keep the exact NaN payload rather than collapsing NaNs to one canonical
        // pattern.
        hash = Double.doubleToRawLongBits(this.value);
        // For 1.0 the bits are 0x3FF0000000000000, shifting by 32 gives 0x3FF00000, the XOR keeps
        // that in the low word, and the cast yields 0x3FF00000.
        return (int) (hash >> hashShift ^ hash);
    }

    @Override
    public double getDoubleValue() {
        return getValue();
    }

    // Looked up by name from c(), so the name must stay "a".
    private static String a(int idx, long keyBase) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long longKey;
        // Per-slot key: the caller's keyBase is mixed with two fixed constants, so the same
        // keyBase always gives the same DES key.
        longKey = keyBase ^ 0x4dL ^ 0x735a3ec053779750L;
        // Decryption runs only on the first request for a slot; later calls return the cached
        // string. idx must be 0 to 3, since both tables have length 4.
        if (decodedStrings[idx] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{68, 69, 83, 47, 67, 66, 67, 47, 80, 75, 67, 83, 53, 80, 97, 100, 100, 105, 110, 103}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, 83}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Failure to obtain the cipher or key factory is reported as an unchecked
                // RuntimeException, so the label request fails.
                throw new RuntimeException(StringDecoder15.decipher("\u0478\u0485\u0484\u0447\u0487\u0483\u047e\u0487\u0492\u0481\u044e\u0481\u048f\u0496\u048c\u0486\u0494\u049a\u0456\u048b\u048a\u049a\u049f\u048f\u0495\u048f\u045e\u049e\u0493\u04a6\u0462\u07f7\u07ec\u07ed\u07f1\u07fc\u07f4\u07fb\u0802\u0805\u07ef\u07d1\u07f8\u07fe", (byte) 32, 67));
            }
            byte[] keyBytes = new byte[8];
            // Key bytes are big-endian: byte i is bits 63-8i down to 56-8i, so 0x0102030405060708
            // gives bytes 01 through 08.
            keyBytes[0] = (byte) (longKey >>> 56);
            for (int i = 1; i < 8; ++i) {
                // Shifting left by i*8 and then unsigned right by 56 isolates the i-th most
                // significant byte without sign smearing.
                keyBytes[i] = (byte) (longKey << i * 8 >>> 56);
            }
            DESKeySpec keySpec = new DESKeySpec(keyBytes);
            // The IV must match the one used for encryption, or the first block decrypts wrongly
            // and padding checks can fail.
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(keySpec), new IvParameterSpec(new byte[8]));
            // Padding or block-size errors surface as the checked exceptions this method declares;
            // invokers receive them through CallSiteLinkage.pass.
            String result = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[idx])), StandardCharsets.UTF_8);
            decodedStrings[idx] = result;
        }
        return decodedStrings[idx];
    }

    static {
        // Order matters: the counts are computed before the arrays are allocated, and the arrays
        // exist before initTables writes into encodedStrings.
        errorKey = Long.reverse(-6035371663164159291L);
        // 137 & 31 is 9, so 512 >>> 9 is 1; -137 & 31 is 23, and 512 << 23 overflows to 0, giving
        // suffixIndex 1.
        suffixIndex = (512 >>> 137 | 512 << -137) & ~0;
        suffixKeyHigh = Long.reverse(2179194057159625413L);
        suffixKeyLow = Long.reverse(-5620492334958379008L);
        // Integer.reverse moves bit 30 to bit 1, so groupIndex is 2; errorIndex is already 0 from
        // its initializer.
        groupIndex = Integer.reverse(1073741824);
        groupKey = Long.reverse(-6035371663164159291L);
        // 0x80000001 >>> 31 is 1 and 0x80000001 << 1 is 2, so nameIndex is 3.
        nameIndex = (-2147483647 >>> 191 | -2147483647 << ~191 + 1) & ~0;
        nameKeyHigh = Long.reverse(2179194057159625413L);
        nameKeyLow = Long.reverse(-5620492334958379008L);
        typeId = Integer.reverse(1610612736);
        // Reversing bit 31 gives 1; the shifts of 0 below give 0.
        equalFlag = Integer.reverse(Integer.MIN_VALUE);
        equalFlagAlt = 0 >>> 174 | 0 << ~174+1;
        // 2048 >>> 6 is 32 and 2048 << 26 overflows to 0, so hashShift is 32.
        hashShift = (2048 >>> 70 | 2048 << ~70 + 1) & ~0;
        // 1 << 2 gives decodedCount 4; 8192 >>> 11 gives encodedCount 4, matching the four label
        // indices 0 to 3.
        decodedCount = 1 >>> 254 | 1 << ~254+1;
        encodedCount = (8192 >>> 203 | 8192 << ~203 + 1) & ~0;
        decodedStrings = new String[decodedCount];
        encodedStrings = new String[encodedCount];
        initTables();
    }

    /**
     * Fills encodedStrings during class initialization; any failure escapes unchecked and aborts
     * initialization of this class.
     */
    private static void initTables() {
        try {
            cipherKeyHigh = -6678233931286807432L;
            long longKey;
            longKey = cipherKeyHigh ^ 0x735a3ec053779750L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{68, 69, 83, 47, 67, 66, 67, 47, 80, 75, 67, 83, 53, 80, 97, 100, 100, 105, 110, 103}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, 83}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (longKey >>> 56);
            int i = 1;
            while (i < 8) {
                keyBytes[i] = (byte) (longKey << i * 8 >>> 56);
                ++i;
            }
            DESKeySpec keySpec = new DESKeySpec(keyBytes);
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(keySpec), new IvParameterSpec(new byte[8]));
            // With passes set to 1, the loop body runs once, with pass 0.
            int passes = 1;
            int pass = 0;
            while (pass < passes) {
                switch (pass) {
                    case 1: {
                        encodedStrings[0] = StringDecoder06.unscramble("\u0573\u0563\u0562\u054b\u0568\u0569\u0574\u053c\u0536\u057e\u0577\u0541\u057c\u057a\u0585\u0541\u0573\u0559\u055a\u0582\u0547\u0584\u0560\u0579\u058b\u055b\u0562\u0562\u054b\u0594\u0548\u0577\u054f\u0558\u056f\u056a\u0569\u0573\u058f\u0598\u05a0\u058e\u0599\u0592\u057b\u056e\u059a\u059e\u057c\u0569\u05a6\u0567\u05a1\u0566\u059e\u05a0\u05a1\u059a\u0584\u058a\u0594\u05a0\u057f\u05b4", (byte) 110, 68);
                        encodedStrings[1] = ArrayDecoder.reveal("\u0592\u0580\u05a3\u05a6\u0584\u0575\u0583\u0585\u0581\u0568\u0585\u0572", (byte) 110, 70);
                        encodedStrings[2] = StringTableG.unscramble("\u052f\u0579\u0539\u056e\u057d\u0555\u0554\u0537\u0553\u0557\u0575\u055b\u057b\u054e\u057d\u056f\u0542\u0574\u057c\u057d\u0559\u058b\u0552\u0553", (byte) 110, 68);
                        encodedStrings[3] = MessageDecoder.unmask("\u018b\u01d5\u0195\u01ca\u01d9\u01b1\u01b0\u0193\u01af\u01b3\u01d3\u01b5\u01aa\u01e2\u01a2\u01e0\u01c4\u01e5\u01e4\u01a4\u01b6\u01e7\u01ae\u01af", (byte) 110, 65);
                        break;
                    }
                    case 4: {
                        encodedStrings[0] = StringDecoder06.decode("\u01a5\u0187\u01d1\u01a0\u01b1\u0190\u01d7\u01ac\u01c7\u01cc\u01d4\u01a3", (byte) 110, 66);
                        break;
                    }
                    case 2: {
                        encodedStrings[0] = MessageStrings.decipher("\u0572\u056d\u0576\u0555\u054f\u055a\u057c\u0548\u0580\u0575\u056f\u053f\u0574\u0543\u057a\u0542\u0569\u0586\u0555\u0543\u0589\u0565\u0552\u0553", (byte) 110, 67);
                        break;
                    }
                    case 0: {
                        // Slots 0 to 3 receive the Base64 ciphertexts that a() later decrypts for
                        // the error, value, display and type labels.
                        encodedStrings[0] = StringDecoder06.decrypt("\u059e\u058e\u058d\u0576\u0593\u0594\u059f\u0567\u0561\u05a9\u05a2\u056c\u05a7\u05a5\u05b0\u056c\u059e\u0584\u0585\u05ad\u0572\u05af\u058b\u05a4\u05b6\u0586\u058d\u058d\u0576\u05bf\u0573\u05a2\u057a\u0583\u059a\u0595\u0594\u059e\u05ba\u05c3\u05cb\u05b9\u05c5\u058e\u058b\u05c9\u058c\u05b1\u05a1\u05b4\u05aa\u058c\u0592\u05a0\u059d\u059e", (byte) 110, 69);
                        encodedStrings[1] = StringDecoder15.decode("\u01ca\u019e\u01c3\u01c8\u0190\u01b2\u01da\u0196\u01ad\u01a5\u01ba\u01a3", (byte) 110, 66);
                        encodedStrings[2] = StringDecoder1.decipher("\u052f\u0579\u0539\u056e\u057d\u0555\u0554\u0537\u0553\u0557\u0576\u0557\u055a\u053c\u0560\u055d\u0560\u057a\u0557\u054b\u0555\u0555\u0552\u0553", (byte) 110, 67);
                        encodedStrings[3] = StringDecoderD.decrypt("\u055a\u05a4\u0564\u0599\u05a8\u0580\u057f\u0562\u057e\u0582\u05a1\u0582\u0585\u0567\u058b\u0588\u058b\u05a5\u0582\u0576\u0580\u0580\u057d\u057e", (byte) 110, 69);
                    }
                }
                ++pass;
            }
        } catch (Throwable throwable) {
            // The static initializer cannot throw checked exceptions, so rethrow lets any
            // Throwable leave unchanged; the JVM then reports a non-Error as
            // ExceptionInInitializerError.
            throw rethrow(throwable);
        }
    }

    @Override
    public String getValueText() {
        // Slot 1 keyed by suffixKeyHigh ^ suffixKeyLow, followed by Double.toString of the value,
        // for example a prefix plus "1.5".
        return linkText2(suffixIndex, suffixKeyHigh ^ suffixKeyLow) + this.getValue();
    }

    public String getDisplayName() {
        // Slot 2 with groupKey, which is computed the same way as errorKey.
        return linkText3(groupIndex, groupKey);
    }

    @Override
    public String getTypeName() {
        // Slot 3, keyed by the same XOR as slot 1 but with a different index, so it decrypts a
        // different ciphertext.
        return linkText1(nameIndex, nameKeyHigh ^ nameKeyLow);
    }

    @Override
    public int getType() {
        return typeId;
    }

    // Bootstrap for the lazily linked text sites; found by name in linkHandle().
    private static Object c(MethodHandles.Lookup caller, String name, MethodType type) {
        try {
            Class<?> cls = DoubleTag.class;
            String str = new String(new byte[]{97}, StandardCharsets.UTF_8);
            // asType must produce exactly (int, long)String, because site() rejects a target whose
            // type differs from the requested one.
            return new MutableCallSite(caller.findStatic(cls, str, MethodType.fromMethodDescriptorString(StringDecoder1.decode("\u013f\u0161\u0163\u0143\u0167\u0186\u017e\u0194\u0180\u014f\u018d\u0183\u0191\u018b\u0154\u0179\u019b\u019a\u0192\u0198\u0192\u0167", (byte) 76, 66), DoubleTag.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            String str = StringDecoderF.decode("\u017a\u0187\u0186\u0149\u0189\u0185\u0180\u0189\u0194\u0183\u0150\u0183\u0191\u0198\u018e\u0188\u0196\u019c\u0158\u018d\u018c\u019c\u01a1\u0191\u0197\u0191\u0160\u01a0\u0195\u01a8\u0164\u04f9\u04ee\u04ef\u04f3\u04fe\u04f6\u04fd\u0504\u0507\u04f1\u04d3\u04fa\u0500\u017d", (byte) 76, 66);
            // Lookup failures become a RuntimeException naming the requested site and its type,
            // with the original exception as cause.
            throw new RuntimeException(str + name + StringDecoderG.decrypt("\u0542", (byte) 76, 69) + type.toString(), e);
        }
    }

    /**
     * Label accessor for slot 0; cell 0 holds its linked CallSite, so bootstrapping runs at most
     * once per cell.
     */
    private static String linkText0(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                // If two threads link at once, keep() stores only the first result and both
                // threads continue with that stored entry.
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "\u3e80", MethodType.methodType(String.class, int.class, long.class)), null);
            } catch (LinkageError error) {
                // A linkage failure is stored in the cell, so every later call rethrows the same
                // error instead of retrying.
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact static types int and long with a String result; widening
            // index or dropping the cast would raise WrongMethodTypeException.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            // Checked exceptions from a() pass through unwrapped and undeclared.
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Returns the handle for bootstrap c(), cached in cell 1 and shared by all four label
     * accessors.
     */
    private static MethodHandle linkHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(DoubleTag.class, "c", MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class)), null);
            } catch (ReflectiveOperationException failure) {
                // A reflective failure is turned into the matching LinkageError so it can be
                // cached and rethrown like other linkage errors.
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(failure));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(1, null, error);
            }
        }
        // get() throws the cached error if lookup failed, so every accessor sees the same failure.
        return (MethodHandle) linked.get();
    }

    /**
     * The unchecked cast to T is erased, so the original throwable is thrown as is; the return
     * type lets callers write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Same pattern as linkText0, using cell 2; it serves the type name.
     */
    private static String linkText1(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "\u3e80", MethodType.methodType(String.class, int.class, long.class)), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Same pattern as linkText0, using cell 3; it serves the value prefix.
     */
    private static String linkText2(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "\u3e80", MethodType.methodType(String.class, int.class, long.class)), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Same pattern as linkText0, using cell 4; it serves the display name.
     */
    private static String linkText3(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "\u3e80", MethodType.methodType(String.class, int.class, long.class)), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * One immutable result of a linking attempt: either a value or the LinkageError it produced,
     * never replaced once stored.
     */
    private static final class CallSiteLinkage {
        final LinkageError error;
        /**
         * Five write-once cells: 0, 2, 3 and 4 hold label CallSites, and 1 holds the bootstrap
         * handle.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(5);
        final Object value;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet from null makes the first stored result win, so a later value or error for
         * the same cell is discarded.
         */
        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        /**
         * Cached failures are rethrown on each access, not only on the first.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * args are (lookup, name, type), matching c()'s parameters; the result must be a CallSite
         * whose target type equals args[2].
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object value = bootstrap.invokeWithArguments(args);
                if (value instanceof CallSite stableCallSite) {
                    // A call site with a different target type would make the later invokeExact
                    // fail, so it is rejected here at link time.
                    if (!stableCallSite.getTarget().type().equals(args[2])) {
                        throw new WrongMethodTypeException();
                    }
                    return stableCallSite;
                }
                throw new ClassCastException();
            } catch (Error failure) {
                throw failure;
            } catch (Throwable failure) {
                throw new BootstrapMethodError(failure);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Object value = bootstrap.invokeWithArguments(args);
                return MethodHandles.identity((Class<?>) args[2]).invoke(value);
            } catch (Error failure) {
                throw failure;
            } catch (Throwable failure) {
                throw new BootstrapMethodError(failure);
            }
        }

        /**
         * A LinkageError cause is returned directly; otherwise the exception type chooses the
         * error, with IncompatibleClassChangeError as the default.
         */
        static LinkageError failure(ReflectiveOperationException failure) {
            if (failure.getCause() instanceof LinkageError nested) {
                return nested;
            }
            LinkageError linkage = new IncompatibleClassChangeError(failure.getMessage());
            if (failure instanceof IllegalAccessException) {
                linkage = new IllegalAccessError(failure.getMessage());
            }
            if (failure instanceof NoSuchMethodException) {
                linkage = new NoSuchMethodError(failure.getMessage());
            }
            if (failure instanceof NoSuchFieldException) {
                linkage = new NoSuchFieldError(failure.getMessage());
            }
            // The cause is the underlying cause when there is one, otherwise the reflective
            // exception itself.
            linkage.initCause(failure.getCause() == null ? failure : failure.getCause());
            return linkage;
        }

        /**
         * Same erased-cast rethrow as the outer rethrow, used to pass checked exceptions from
         * invoked targets.
         */
        static <T extends Throwable> RuntimeException pass(Throwable failure) throws T {
            throw (T) failure;
        }
    }
}
