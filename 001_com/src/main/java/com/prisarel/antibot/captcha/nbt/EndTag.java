/*
 * Abstract base for tag objects whose subclasses must supply a name (getTagName) and a binary form
 * (write); the rest is defaults: identity accept/copy methods, zero or empty values, shared empty
 * singletons and false flag checks. Text pieces used in rendering and error messages come from an
 * encrypted string table. The table is filled during class initialization, then read through
 * lazily linked call sites cached in CallSiteCache. Rendering composes the subclass name with
 * those looked-up pieces in toString, appendTo and toStringBuilt.
 */
package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.StringDecoder01;
import com.prisarel.antibot.ChunkStringDecoder;
import com.prisarel.antibot.BlockStringDecoder;
import com.prisarel.antibot.StringDecoderB;
import com.prisarel.antibot.StringDecoderEta;
import com.prisarel.antibot.LookupStrings;
import com.prisarel.antibot.StringDecoder15;
import com.prisarel.antibot.MessageDecoder2;
import com.prisarel.antibot.Base64Decoder;
import com.prisarel.antibot.ChatStringDecoder;
import com.prisarel.antibot.StringDecoder2;
import com.prisarel.antibot.StringDecoderC;
import com.prisarel.antibot.ArrayTextDecoder;
import com.prisarel.antibot.ErrorMessages;
import com.prisarel.antibot.StringDecoderC2;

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
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public abstract class EndTag {

    /**
     * The pattern x >>> n | x << ~n + 1 & ~0 is a right rotation of x by n: ~n + 1 equals -n, an
     * int shift uses only the low five bits of its distance, and & ~0 keeps every bit. Here 162 &
     * 31 is 2, so 12 >>> 2 gives 3 and 12 << 30 gives 0, leaving 3.
     */
    private static int stringCountA = 12 >>> 162 | 12 << ~162 + 1 & ~0;
    /**
     * Integer.reverse mirrors the bit order, and the reverse of 0 is 0, so this field and every
     * other reverse(0) field starts at zero.
     */
    private static int flagAx = Integer.reverse(0);
    private static int flagB3 = Integer.reverse(0);
    private static int flagC2 = 0 >>> 94 | 0 << ~94 + 1 & ~0;
    /**
     * The shift by -2 uses distance 30, so 20 >>> 2 gives 5 and 20 << 30 gives 0, and the result
     * is 5.
     */
    private static int sizeAs = 20 >>> 2 | 20 << -2;
    /**
     * Assigned only inside decodeStrings, where it seeds the table key.
     */
    private static long keyLong;
    /**
     * Reversing 2^19 gives 2^12, so toStringBuilt starts its StringBuilder with 4096 chars of
     * capacity.
     */
    private static int initialCapacity = Integer.reverse(524288);
    private static int offsetE = Integer.reverse(0);
    /**
     * Each long key pairs with an int field as the (int, long) arguments of one invokeLinked call.
     * Only getKeyName and throwNamed XOR two keys first; the other keys are passed unchanged.
     */
    private static long keyF = Long.reverse(4020100832753817499L);
    private static int separatorG = 1342177280 >>> 123 | 1342177280 << ~123 + 1 & ~0;
    private static int keyH = 256 >>> 232 | 256 << ~232 + 1;
    private static long keyI = Long.reverse(4020100832753817499L);
    private static int flagJ = 0 >>> 174 | 0 << ~174 + 1;
    private static int sizeK = 1024 >>> 73 | 1024 << ~73 + 1 & ~0;
    private static long keyL = Long.reverse(-4770925639873390693L);
    private static long keyM = Long.reverse(-8502796096475496448L);
    private static int flagN = Integer.reverse(0);
    private static int flagO = 0 >>> 31 | 0 << ~31 + 1 & ~0;
    private static int valueP = 0 >>> 59 | 0 << ~59 + 1;
    private static int sizeQ = 0 >>> 26 | 0 << ~26 + 1 & ~0;
    /**
     * maskS below is reverse(-1), which is -1, so maskR & maskS in getPrefix leaves maskR
     * unchanged.
     */
    private static int maskR = Integer.reverse(-1073741824);
    private static int maskS = Integer.reverse(-1);
    private static long keyT = Long.reverse(4020100832753817499L);
    private static int sizeU = 0 >>> 13 | 0 << ~13 + 1 & ~0;
    private static int sizeV = 0 >>> 60 | 0 << ~60 + 1;
    private static int sizeW = Integer.reverse(0);
    private static int flagX = Integer.reverse(0);
    private static int flagAa = Integer.reverse(0);
    private static int flagAb = 0 >>> 49 | 0 << ~49 + 1 & ~0;
    private static int flagAc = 0 >>> 168 | 0 << ~168 + 1 & ~0;
    private static int flagAd = 0 >>> 131 | 0 << ~131 + 1 & ~0;
    private static int sizeAe = 8192 >>> 43 | 8192 << ~43 + 1;
    private static long keyAf = Long.reverse(4020100832753817499L);
    private static int sizeAg = 5 >>> 160 | 5 << ~160 + 1;
    private static long keyAh = Long.reverse(-4770925639873390693L);
    private static long keyAi = Long.reverse(-8502796096475496448L);
    private static int flagA3 = Integer.reverse(0);
    private static int maskAj = 1572864 >>> 146 | 1572864 << ~146 + 1 & ~0;
    private static long keyAk = Long.reverse(4020100832753817499L);
    private static int sizeAl = 14 >>> 97 | 14 << ~97 + 1 & ~0;
    private static long keyAm = Long.reverse(4020100832753817499L);
    /**
     * Reversing 2^28 gives 2^3, so both string arrays get 8 slots, matching indices 0 to 7 that
     * decodeStrings writes.
     */
    private static int tableSizeAn = Integer.reverse(268435456);
    private static int sizeAo = Integer.reverse(268435456);
    private static int sizeAp = 90112 >>> 109 | 90112 << ~109 + 1 & ~0;
    private static int sizeAq = 32768 >>> 143 | 32768 << ~143 + 1;
    private static int flagAt = 14336 >>> 139 | 14336 << ~139 + 1 & ~0;
    private static int sizeAu = Integer.reverse(805306368);
    private static int sizeAv = Integer.reverse(1073741824);
    private static int sizeAw = 524288 >>> 113 | 524288 << ~113 + 1 & ~0;
    private static int sizeAy = (6144 >>> 202 | 6144 << -202) & ~0;
    private static int sizeAz = (18 >>> 225 | 18 << ~225 + 1) & ~0;
    /**
     * Base64 ciphertext, indexed the same way as decodedStrings.
     */
    private static String[] encodedStrings;
    private static int sizeBa = (4 >>> 95 | 4 << ~95 + 1) & ~0;
    /**
     * Per-index cache of decrypted text; a slot stays null until a() first handles that index.
     */
    private static String[] decodedStrings;
    private static int sizeBc = Integer.reverse(0);
    private static int sizeBb = Integer.reverse(1342177280);
    /**
     * Blank finals, so the static block must assign each of these exactly once.
     */
    public static final int TAG_COMPOUND_FLAG;
    public static final int TAG_LONG_ARRAY_FLAG;
    public static final int TAG_DOUBLE_FLAG;
    public static final int TAG_INT_FLAG;
    public static final int TAG_FLOAT_FLAG;
    public static final int TAG_BYTE_ARRAY_FLAG;
    public static final int TAG_END_FLAG;
    public static final int TAG_BYTE_FLAG;
    public static final int TAG_INT_ARRAY_FLAG;
    public static final int TAG_STRING_FLAG;
    public static final int TAG_SHORT_FLAG;
    public static final int TAG_LIST_FLAG;
    public static final int TAG_LONG_FLAG;
    /**
     * Shared empty instances handed out by getEmptyList and getEmptyCompound instead of fresh
     * objects.
     */
    private static final ListTag EMPTY_TAG_LIST;
    private static final CaptchaSlot emptyDefault;
    public static final NbtTag EMPTY_CONTEXT;

    static {
        // Both arrays must exist before decodeStrings runs, since it stores into encodedStrings
        // and a() reads and writes decodedStrings.
        decodedStrings = new String[tableSizeAn];
        encodedStrings = new String[sizeAo];
        decodeStrings();
        TAG_INT_ARRAY_FLAG = sizeAp;
        TAG_BYTE_FLAG = sizeAq;
        TAG_INT_FLAG = stringCountA;
        TAG_FLOAT_FLAG = sizeAs;
        TAG_BYTE_ARRAY_FLAG = flagAt;
        TAG_LONG_ARRAY_FLAG = sizeAu;
        TAG_SHORT_FLAG = sizeAv;
        TAG_LONG_FLAG = sizeAw;
        TAG_END_FLAG = flagAx;
        TAG_DOUBLE_FLAG = sizeAy;
        TAG_LIST_FLAG = sizeAz;
        TAG_STRING_FLAG = sizeBa;
        TAG_COMPOUND_FLAG = sizeBb;
        // sizeBc is reverse(0), i.e. 0, so the shared list is built with 0 and an immutable empty
        // list.
        EMPTY_TAG_LIST = new ListTag(sizeBc, Collections.emptyList());
        emptyDefault = new CaptchaSlot();
        EMPTY_CONTEXT = new DefaultNbtTag();
    }

    /**
     * sizeV rotates 0 and stays 0, so each call returns a new empty array.
     */
    public int[] newIntBuffer() {
        return new int[this.sizeV];
    }

    /**
     * Returns its argument unchanged; the other accept, adjust and copy methods follow the same
     * pattern, and subclasses may override them.
     */
    public int adjustInt(int n) {
        return n;
    }

    /**
     * Returns the same array, not a copy, so changes made through the result reach the caller's
     * array.
     */
    public long[] copyLongs(long[] lArray) {
        return lArray;
    }

    /**
     * Ignores both arguments and always throws an Error whose message text comes from the call
     * site in cell 0.
     */
    public void throwUnsupported(int n, NbtTag nbtTag) {
        throw new Error(invokeLinked0(this.maskAj, this.keyAk));
    }

    /**
     * The float 0.0f widens exactly to 0.0.
     */
    public double zeroDouble() {
        return (double)0.0f;
    }

    /**
     * Ignores n; the new CaptchaMessage wraps text fetched through cell 3.
     */
    public EndTag createList(int n) {
        return new CaptchaMessage(invokeLinked2(this.sizeAl, this.keyAm));
    }

    public byte[] copyBytes(byte[] byArray) {
        return byArray;
    }

    /**
     * Nothing here reassigns flagB3 after its zero initializer, so this returns false. Every
     * hasFlag method below reads a field that is likewise zero, so each returns false too.
     */
    public boolean acceptName(String string) {
        return this.flagB3 != 0;
    }

    public boolean hasFlagC(int n) {
        return this.flagAd != 0;
    }

    public boolean hasFlagS() {
        return this.flagA3 != 0;
    }

    /**
     * Every caller shares this one instance.
     */
    public ListTag getEmptyList() {
        return EMPTY_TAG_LIST;
    }

    public boolean hasFlagStr(String string) {
        return this.flagC2 != 0;
    }

    public CaptchaSlot getEmptyCompound() {
        return emptyDefault;
    }

    public boolean hasFlagA4(int n) {
        return this.flagAb != 0;
    }

    public boolean hasFlagO() {
        return this.flagN != 0;
    }

    /**
     * Concatenates the subclass name with the suffix looked up through getSuffix.
     */
    @Override
    public String toString() {
        return this.getTagName() + this.getSuffix();
    }

    public boolean hasFlagT() {
        return this.flagAa != 0;
    }

    public float zeroFloat() {
        return 0.0f;
    }

    public long acceptLong(long l) {
        return l;
    }

    public abstract String getTagName();

    public boolean hasFlagR() {
        return this.flagJ != 0;
    }

    /**
     * Looked up on every call through cell 2; a() caches the decrypted text, so later lookups of
     * the same index skip the cipher work.
     */
    public String getSuffix() {
        return invokeLinked1(this.keyH, this.keyI);
    }

    public int[] copyInts(int[] nArray) {
        return nArray;
    }

    /**
     * flagO rotates 0, so this returns 0.
     */
    public int getSizeQ() {
        return this.flagO;
    }

    /**
     * separatorG is appended as a single char, not as its decimal digits.
     */
    public void appendTo(StringBuilder stringBuilder) {
        stringBuilder.append(this.getTagName()).append(this.getSuffix()).append((char)this.separatorG);
    }

    public int adjustIntB(int n) {
        return n;
    }

    /**
     * valueP is zero, so the cast yields 0.
     */
    public short getShortValue() {
        return (short)this.valueP;
    }

    public boolean hasFlagP() {
        return this.flagX != 0;
    }

    public double acceptDouble(double d) {
        return d;
    }

    public long zeroLong() {
        return 0L;
    }

    public abstract void write(DataOutputStream out) throws IOException;

    public String acceptStr(String string) {
        return string;
    }

    /**
     * sizeU is zero, so this returns a new empty array.
     */
    public byte[] newByteBuffer() {
        return new byte[this.sizeU];
    }

    /**
     * Ignores its argument; the message text comes through cell 4.
     */
    public EndTag createCompound(String string) {
        return new CaptchaMessage(invokeLinked3(this.sizeAe, this.keyAf));
    }

    /**
     * Because maskS is -1, the index passed is just maskR; the lookup goes through cell 6.
     */
    public String getPrefix() {
        return invokeLinked5(this.maskR & this.maskS, this.keyT);
    }

    public EndTag self() {
        return this;
    }

    public int getSizeR2() {
        return this.sizeQ;
    }

    /**
     * The key passed is keyL XOR keyM, looked up through cell 7.
     */
    public String getKeyName() {
        return invokeLinked6(this.sizeK, this.keyL ^ this.keyM);
    }

    public boolean acceptBool(boolean bl) {
        return bl;
    }

    public short acceptShort(short s) {
        return s;
    }

    // Decrypts and caches one entry of the string table; resolved by its name "a" in bootstrap().
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is XOR-ed with two constants before it becomes the 64-bit DES key
        // material.
        long desKey = key ^ 0x51L ^ 0x66bb0d04e5f83b55L;
        // Only an empty slot triggers decryption. Two threads racing on one slot both decrypt the
        // same input and store equal strings.
        if (decodedStrings[index] == null) {
            Cipher desCipher;
            SecretKeyFactory factory;
            try {
                desCipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Any failure to obtain the cipher or key factory becomes an unchecked exception,
                // so class users never see a checked provider error.
                throw new RuntimeException(StringDecoder15.E((String)"", (byte)32, (int)69));
            }
            // The long is split big-endian: byte 0 is the top 8 bits, and for byte i the left
            // shift by 8*i moves bits into the top so >>> 56 extracts them; for i = 1 that is bits
            // 55 to 48.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(desKey >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte)(desKey << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, and the IV is 8 zero bytes, one DES block.
            desCipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64 text is decoded to bytes, decrypted, read as UTF-8, then stored so the next
            // call returns it directly.
            decodedStrings[index] = new String(desCipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    // Fills the encoded string table; runs once from the static initializer.
    private static void decodeStrings() {
        try {
            // Sets the static seed before any table entry is needed.
            keyLong = -2744713564695407683L;
            long key = keyLong ^ 0x24L ^ 0x66bb0d04e5f83b52L ^ 0x66bb0d04e5f83b76L ^ 0x66bb0d04e5f83b55L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            // Same big-endian split of the long into 8 key bytes as in a().
            byte[] arrby = new byte[8];
            arrby[0] = (byte)(key >>> 56);
            for (int i = 1; i < 8; ++i) {
                arrby[i] = (byte)(key << i * 8 >>> 56);
            }
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(arrby)), new IvParameterSpec(new byte[8]));
            // With n equal to 1 the loop runs once, with j = 0, so case 0 fills encodedStrings
            // indices 0 to 7.
            int n = 1;
            for (int j = 0; j < n; ++j) {
                int n2 = j;
                switch (n2) {
                    case 0: {
                        String string = "";
                        // Each entry comes from a helper in another class, given an empty string,
                        // a byte and an int.
                        encodedStrings[0] = LookupStrings.F((String)string, (byte)81, (int)70);
                        string = "";
                        encodedStrings[1] = ErrorMessages.D((String)string, (byte)81, (int)68);
                        string = "";
                        encodedStrings[2] = Base64Decoder.B((String)string, (byte)81, (int)66);
                        string = "";
                        encodedStrings[3] = StringDecoderB.A((String)string, (byte)81, (int)65);
                        string = "";
                        encodedStrings[4] = StringDecoderEta.C((String)string, (byte)81, (int)67);
                        string = "";
                        encodedStrings[5] = MessageDecoder2.A((String)string, (byte)81, (int)65);
                        string = "";
                        encodedStrings[6] = StringDecoder01.B((String)string, (byte)81, (int)66);
                        string = "";
                        encodedStrings[7] = StringDecoderC.E((String)string, (byte)81, (int)69);
                        break;
                    }
                    case 1: {
                        String string = "";
                        encodedStrings[0] = Base64Decoder.B((String)string, (byte)81, (int)66);
                        string = "";
                        encodedStrings[1] = StringDecoderC.D((String)string, (byte)81, (int)68);
                        string = "";
                        encodedStrings[2] = StringDecoder15.F((String)string, (byte)81, (int)70);
                        string = "";
                        encodedStrings[3] = BlockStringDecoder.E((String)string, (byte)81, (int)69);
                        string = "";
                        encodedStrings[4] = ErrorMessages.A((String)string, (byte)81, (int)65);
                        string = "";
                        encodedStrings[5] = BlockStringDecoder.A((String)string, (byte)81, (int)65);
                        string = "";
                        encodedStrings[6] = ChatStringDecoder.B((String)string, (byte)81, (int)66);
                        string = "";
                        encodedStrings[7] = MessageDecoder2.E((String)string, (byte)81, (int)69);
                        break;
                    }
                    case 2: {
                        String string = "";
                        encodedStrings[0] = ArrayTextDecoder.B((String)string, (byte)81, (int)66);
                        break;
                    }
                    case 4: {
                        String string = "";
                        encodedStrings[0] = StringDecoderC2.E((String)string, (byte)81, (int)69);
                    }
                }
            }
        } catch (Throwable throwable) {
            // Any failure, checked or not, is rethrown as is. Since this runs during class
            // initialization, a non-Error surfaces as ExceptionInInitializerError.
            throw EndTag.rethrow(throwable);
        }
    }

    /**
     * Protected, so instances exist only through subclasses.
     */
    protected EndTag() {
    }

    public boolean hasFlagB(int n) {
        return this.flagAc != 0;
    }

    /**
     * Ignores its arguments and always throws an Error. The index is sizeAg and the key is keyAh
     * XOR keyAi, looked up through cell 8.
     */
    public void throwNamed(String string, EndTag endTag) {
        throw new Error(invokeLinked7(this.sizeAg, this.keyAh ^ this.keyAi));
    }

    /**
     * Output is the looked-up prefix from cell 5, then the tag name, the suffix and the separator
     * char.
     */
    public String toStringBuilt() {
        StringBuilder stringBuilder = new StringBuilder(this.initialCapacity);
        this.appendNamed(stringBuilder, this.invokeLinked4(this.offsetE, this.keyF));
        return stringBuilder.toString();
    }

    public float acceptFloat(float f) {
        return f;
    }

    /**
     * The given text is written first, then appendTo adds name, suffix and separator.
     */
    public void appendNamed(StringBuilder stringBuilder, String string) {
        stringBuilder.append(string);
        this.appendTo(stringBuilder);
    }

    /**
     * sizeW is zero, so this returns a new empty array.
     */
    public long[] newLongBuffer() {
        return new long[this.sizeW];
    }

    /**
     * Finds a static method on EndTag by name and descriptor, adapts it with asType to the
     * requested type, and wraps it in a MutableCallSite. The error message carries the requested
     * name and type.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String string, MethodType methodType) {
        try {
            return new MutableCallSite(lookup.findStatic(EndTag.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString((String)ErrorMessages.D((String)"", (byte)26, (int)68), EndTag.class.getClassLoader())).asType(methodType));
        } catch (Exception exception) {
            throw new RuntimeException(ChunkStringDecoder.B((String)"", (byte)26, (int)66) + string + StringDecoder2.E((String)"", (byte)26, (int)69) + methodType.toString(), exception);
        }
    }

    /**
     * Generic throw: T is inferred as an unchecked type at the call site, so checked throwables
     * pass without being declared or wrapped. Callers write throw rethrow(...) so flow analysis
     * sees the method end.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * Each invokeLinked method owns one cell (0 here, 2 to 8 for the others), and cell 1 holds the
     * shared bootstrap handle. The first call links and stores the site, later calls reuse it, and
     * a LinkageError is stored and rethrown on every call.
     */
    private static String invokeLinked0(int arg0, long arg1) {
        CallSiteCache cached = CallSiteCache.cells.get(0);
        if (cached == null) {
            try {
                cached = CallSiteCache.keep(0, CallSiteCache.site(EndTag.bootstrapHandle(), MethodHandles.lookup(), "", EndTag.callType()), null);
            } catch (LinkageError e) {
                cached = CallSiteCache.keep(0, null, e);
            }
        }
        try {
            // invokeExact requires the exact type (int, long)String, so the String cast and
            // primitive int/long arguments are required; any mismatch throws
            // WrongMethodTypeException.
            return (String)((CallSite)cached.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    /**
     * Cell 1 holds the handle. Reflective failures are turned into a LinkageError by failure() so
     * they are stored like other link errors.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCache cached = CallSiteCache.cells.get(1);
        if (cached == null) {
            try {
                cached = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(EndTag.class, "", EndTag.bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                cached = CallSiteCache.keep(1, null, CallSiteCache.failure(e));
            } catch (LinkageError e) {
                cached = CallSiteCache.keep(1, null, e);
            }
        }
        return (MethodHandle)cached.get();
    }

    /**
     * Shape of the handle looked up in bootstrapHandle: (Lookup, String, MethodType) returning
     * Object.
     */
    private static MethodType bootstrapType() {
        Class<?>[] types = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, types);
    }

    /**
     * (int, long)String, the type every site must have; site() rejects a target of any other type.
     */
    private static MethodType callType() {
        Class<?>[] types = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, types);
    }

    /**
     * Same linking as invokeLinked0, using cell 2; getSuffix calls it.
     */
    private static String invokeLinked1(int index, long key) {
        CallSiteCache cached = CallSiteCache.cells.get(2);
        if (cached == null) {
            try {
                cached = CallSiteCache.keep(2, CallSiteCache.site(EndTag.bootstrapHandle(), MethodHandles.lookup(), "", EndTag.callType()), null);
            } catch (LinkageError e) {
                cached = CallSiteCache.keep(2, null, e);
            }
        }
        try {
            return (String)((CallSite)cached.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    /**
     * Cell 3; createList calls it.
     */
    private static String invokeLinked2(int arg0, long arg1) {
        CallSiteCache cached = CallSiteCache.cells.get(3);
        if (cached == null) {
            try {
                cached = CallSiteCache.keep(3, CallSiteCache.site(EndTag.bootstrapHandle(), MethodHandles.lookup(), "", EndTag.callType()), null);
            } catch (LinkageError e) {
                cached = CallSiteCache.keep(3, null, e);
            }
        }
        try {
            return (String)((CallSite)cached.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    /**
     * Cell 4; createCompound calls it.
     */
    private static String invokeLinked3(int index, long key) {
        CallSiteCache cached = CallSiteCache.cells.get(4);
        if (cached == null) {
            try {
                cached = CallSiteCache.keep(4, CallSiteCache.site(EndTag.bootstrapHandle(), MethodHandles.lookup(), "", EndTag.callType()), null);
            } catch (LinkageError e) {
                cached = CallSiteCache.keep(4, null, e);
            }
        }
        try {
            return (String)((CallSite)cached.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    /**
     * Cell 5; toStringBuilt calls it for the leading text.
     */
    private static String invokeLinked4(int index, long key) {
        CallSiteCache cached = CallSiteCache.cells.get(5);
        if (cached == null) {
            try {
                cached = CallSiteCache.keep(5, CallSiteCache.site(EndTag.bootstrapHandle(), MethodHandles.lookup(), "", EndTag.callType()), null);
            } catch (LinkageError e) {
                cached = CallSiteCache.keep(5, null, e);
            }
        }
        try {
            return (String)((CallSite)cached.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    /**
     * Cell 6; getPrefix calls it.
     */
    private static String invokeLinked5(int index, long key) {
        CallSiteCache cached = CallSiteCache.cells.get(6);
        if (cached == null) {
            try {
                cached = CallSiteCache.keep(6, CallSiteCache.site(EndTag.bootstrapHandle(), MethodHandles.lookup(), "", EndTag.callType()), null);
            } catch (LinkageError e) {
                cached = CallSiteCache.keep(6, null, e);
            }
        }
        try {
            return (String)((CallSite)cached.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    /**
     * Cell 7; getKeyName calls it.
     */
    private static String invokeLinked6(int index, long key) {
        CallSiteCache cached = CallSiteCache.cells.get(7);
        if (cached == null) {
            try {
                cached = CallSiteCache.keep(7, CallSiteCache.site(EndTag.bootstrapHandle(), MethodHandles.lookup(), "", EndTag.callType()), null);
            } catch (LinkageError e) {
                cached = CallSiteCache.keep(7, null, e);
            }
        }
        try {
            return (String)((CallSite)cached.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    /**
     * Cell 8; throwNamed calls it.
     */
    private static String invokeLinked7(int index, long key) {
        CallSiteCache cached = CallSiteCache.cells.get(8);
        if (cached == null) {
            try {
                cached = CallSiteCache.keep(8, CallSiteCache.site(EndTag.bootstrapHandle(), MethodHandles.lookup(), "", EndTag.callType()), null);
            } catch (LinkageError e) {
                cached = CallSiteCache.keep(8, null, e);
            }
        }
        try {
            return (String)((CallSite)cached.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    // Lazily linked call sites and handles, one cell per site; a linkage failure is kept and rethrown.
    private static final class CallSiteCache {
        /**
         * Nine cells, indices 0 to 8, matching the cells used above.
         */
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray(9);
        final Object value;
        final LinkageError error;

        CallSiteCache(Object s, LinkageError e) {
            this.value = s;
            this.error = e;
        }

        static CallSiteCache keep(int index, Object s, LinkageError e) {
            // compareAndSet lets only the first writer store. A losing thread gets the winner's
            // cell back, so all callers share one site or one error.
            cells.compareAndSet(index, null, new CallSiteCache(s, e));
            return (CallSiteCache)cells.get(index);
        }

        Object get() {
            // The same stored error instance is thrown on every call; linking is never retried.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Invokes the bootstrap handle, then checks that the result is a CallSite whose target
         * type equals args[2], the requested MethodType. Errors pass through, and other throwables
         * become BootstrapMethodError.
         */
        static Object site(MethodHandle method, Object ... args) {
            try {
                Object result = method.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error result) {
                throw result;
            } catch (Throwable result) {
                throw new BootstrapMethodError(result);
            }
        }

        static Object constant(MethodHandle method, Object ... args) {
            try {
                if (method.type().parameterCount() < 2 || method.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class)args[2]).invoke(method.invokeWithArguments(args));
            } catch (Error result) {
                throw result;
            } catch (Throwable result) {
                throw new BootstrapMethodError(result);
            }
        }

        /**
         * A LinkageError cause is returned as is. Otherwise the exception type picks the matching
         * error: IllegalAccessError, NoSuchMethodError or NoSuchFieldError, with
         * IncompatibleClassChangeError for anything else.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError)e.getCause();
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
            // The new error's cause is the original cause if there is one, else the reflective
            // exception itself.
            result.initCause(e.getCause() == null ? e : e.getCause());
            return result;
        }

        /**
         * Same generic rethrow as EndTag.rethrow, so checked throwables from invokeExact escape
         * the static helpers undeclared.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
