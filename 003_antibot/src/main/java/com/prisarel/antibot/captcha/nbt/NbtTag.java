/*
 * Supplies the shared base for captcha NBT tags: subclasses give a type name and a binary writer,
 * and this class adds text building, shared empty values and fixed answers. Text pieces come from
 * an eight-slot table of encrypted strings. The static block fills the raw table, and the slots
 * are decrypted lazily on first use. Each decoding accessor reaches the decryptor a(int, long)
 * through a call site that is linked once and then cached in CallSiteLinkage.cells. A linking
 * failure is also cached and thrown again on every later call through that cell.
 */
package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.DescriptorDecoder;
import com.prisarel.antibot.StringDecoder3;
import com.prisarel.antibot.StringDecoderI;
import com.prisarel.antibot.StringDecoderB2;
import com.prisarel.antibot.StringDecoderI2;
import com.prisarel.antibot.StringDecoder6;
import com.prisarel.antibot.StringDecoderE;
import com.prisarel.antibot.StringDecoderG;
import com.prisarel.antibot.ExceptionMessageDecoder;
import com.prisarel.antibot.StringDecoderA;
import com.prisarel.antibot.StringDecoderA2;
import com.prisarel.antibot.CommandStrings;
import com.prisarel.antibot.StringDecoderB5;
import com.prisarel.antibot.StringDecoder72;
import com.prisarel.antibot.StringDecoderB6;
import com.prisarel.antibot.StringDecoderK;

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
import java.security.Key;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Base64;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Subclasses must implement typeName and writeTo; every other member has a concrete body here that
 * many subclasses can inherit unchanged.
 */
public abstract class NbtTag {
    /**
     * B through N are set only at the end of the static block from valueB..valueH; traced through
     * the bit operations they come to B=0, C=1, D=2, E=3, F=4, G=5, H=6, I=7, J=8, K=9, L=10,
     * M=11, N=12.
     */
    public static final int B;
    public static final int C;
    public static final int D;
    public static final int E;
    public static final int F;
    public static final int G;
    public static final int H;
    public static final int I;
    public static final int J;
    public static final int K;
    public static final int L;
    public static final int M;
    public static final int N;
    /**
     * Holds one DefaultNbtPayload instance created once per class load and shared by every caller.
     */
    public static final CaptchaNbtPayload tagRegistry;
    /**
     * Rotating 0 by any distance and masking with ~0 leaves 0, so flagS is 0 and hasFlagS returns
     * false.
     */
    private static int flagS = (0 >>> 116 | 0 << -116) & ~0;
    /**
     * The static block sets each of these flags to 0 and no shown code changes them afterwards, so
     * every hasFlag method reads false.
     */
    private static int flagT;
    private static int flagA;
    private static int flagG;
    private static int flagO;
    private static int flagP;
    private static int flagR;
    private static int flagC;
    private static int intFlag;
    private static int intFlagA;
    /**
     * These are set to 0 in the static block, so shortValue, intQ and intR2 return 0.
     */
    private static int shortResult;
    private static int qResult;
    private static int r2Result;
    /**
     * All three sizes come to 0, so the newXxxArray methods return a new empty array on each call.
     */
    private static int byteArraySize;
    private static int intArraySize;
    private static int longArraySize;
    /**
     * Gives the starting capacity for the builder in buildText; 8192 rotated right by 33 mod 32 =
     * 1 gives 4096.
     */
    private static int textCapacity;
    /**
     * Each decoded string has an index, and some also have a mask, one seed or a pair of seeds.
     * The index picks the table slot, and the seed value or the XOR of the pair goes to a() as its
     * key seed.
     */
    private static int textIndex;
    private static int textMask;
    private static long textSeed;
    private static int separatorChar;
    private static int suffixIndex;
    private static int suffixMask;
    private static long suffixSeed;
    private static int labelIndex;
    private static long labelSeedA;
    private static long labelSeedB;
    private static int keyIndex;
    private static long keySeedA;
    private static long keySeedB;
    private static int namedChildIndex;
    private static long namedChildSeedA;
    private static long namedChildSeedB;
    private static int failNamedIndex;
    private static long failNamedSeedA;
    private static long failNamedSeedB;
    private static int failIndex;
    private static int failMask;
    private static long failSeed;
    private static int childIndex;
    private static int childMask;
    private static long childSeed;
    /**
     * Only loadEncodedStrings sets this, and it derives the key that method builds.
     */
    private static long cipherSeed;
    /**
     * Both counts come to 8, matching the eight slots 0 to 7 that the indices use.
     */
    private static int decodedCount;
    private static int encodedCount;
    private static int valueC;
    private static int valueN;
    private static int valueD;
    private static int valueB;
    private static int valueG;
    private static int valueF;
    private static int valueL;
    private static int valueI;
    private static int valueM;
    private static int valueK;
    private static int valueJ;
    private static int valueE;
    private static int valueH;
    /**
     * Gives the element-type value for emptyArgs, which comes to 0.
     */
    private static int listType;
    /**
     * Caches plaintext per slot; a null entry means that slot has not been decrypted yet.
     */
    private static String[] decodedStrings;
    /**
     * Holds the Base64 ciphertext per slot, filled by loadEncodedStrings and read by a().
     */
    private static String[] encodedStrings;
    /**
     * A single empty list shared by every tag, so getEmptyArgs returns the same object each time.
     */
    private static final NbtList emptyArgs;
    /**
     * A single CompoundTag shared by every instance; a change made through one getByteStore caller
     * shows up for all of them.
     */
    private static final CompoundTag byteStore;

    // All values are stored in scrambled form; the string table is filled before the constants are published.
    static {
        // All flag, result and size assignments here reduce to 0, because shifting, rotating or
        // bit-reversing 0 stays 0.
        flagA = 0 >>> 38 | 0 << ~38 + 1;
        flagG = Integer.reverse(0);
        // Rotation by 33 acts as rotation by 1, since Java takes int shift distances mod 32.
        textCapacity = (8192 >>> 33 | 8192 << -33) & ~0;
        textIndex = (0 >>> 163 | 0 << -163) & ~0;
        // Integer.reverse(-1) stays -1, so masking an index with it leaves the index unchanged.
        textMask = Integer.reverse(-1);
        textSeed = Long.reverse(-5411577051890036660L);
        // 1342177280 has bits 30 and 28 set; reversing moves them to bits 1 and 3, giving 10,
        // which appendTo appends as a char.
        separatorChar = Integer.reverse(1342177280);
        // Integer.MIN_VALUE has only bit 31 set, so its reverse is 1; the suffix reads slot 1.
        suffixIndex = Integer.reverse(Integer.MIN_VALUE);
        suffixMask = Integer.reverse(-1);
        suffixSeed = Long.reverse(-5411577051890036660L);
        flagR = 0 >>> 254 | 0 << ~254 + 1;
        // Reversing bit 30 gives bit 1, so the label reads slot 2.
        labelIndex = Integer.reverse(1073741824);
        labelSeedA = Long.reverse(5108831677647441996L);
        labelSeedB = Long.reverse(-1008806316530991104L);
        flagO = 0 >>> 35 | 0 << -35;
        qResult = (0 >>> 98 | 0 << ~98 + 1) & ~0;
        shortResult = Integer.reverse(0);
        r2Result = Integer.reverse(0);
        // -1073741824 sets bits 31 and 30, which reverse to bits 0 and 1, so the key reads slot 3.
        keyIndex = Integer.reverse(-1073741824);
        keySeedA = Long.reverse(5108831677647441996L);
        keySeedB = Long.reverse(-1008806316530991104L);
        byteArraySize = Integer.reverse(0);
        intArraySize = Integer.reverse(0);
        longArraySize = 0 >>> 217 | 0 << -217;
        flagP = Integer.reverse(0);
        flagT = 0 >>> 171 | 0 << -171;
        intFlagA = Integer.reverse(0);
        intFlag = Integer.reverse(0);
        flagC = Integer.reverse(0);
        // Reversing bit 29 gives bit 2, so childNamed reads slot 4.
        namedChildIndex = Integer.reverse(536870912);
        namedChildSeedA = Long.reverse(5108831677647441996L);
        namedChildSeedB = Long.reverse(-1008806316530991104L);
        // Bits 31 and 29 reverse to bits 0 and 2, so failNamed reads slot 5.
        failNamedIndex = Integer.reverse(-1610612736);
        failNamedSeedA = Long.reverse(5108831677647441996L);
        failNamedSeedB = Long.reverse(-1008806316530991104L);
        // Bits 30 and 29 reverse to bits 1 and 2, so failWith reads slot 6.
        failIndex = Integer.reverse(1610612736);
        failMask = Integer.reverse(-1);
        failSeed = Long.reverse(-5411577051890036660L);
        // A rotation by 0 leaves 7, so childAt reads slot 7; the text prefix index above is 0, and
        // slots 0 to 7 each go to one accessor.
        childIndex = 7 >>> 0 | 7 << -0;
        childMask = -1 >>> 149 | -1 << -149;
        childSeed = Long.reverse(-5411577051890036660L);
        // 2097152 is 2^21, and rotating right by 242 mod 32 = 18 gives 2^3 = 8.
        decodedCount = (2097152 >>> 242 | 2097152 << -242) & ~0;
        // Reversing bit 28 gives bit 3, which is 8.
        encodedCount = Integer.reverse(268435456);
        // 2048 is 2^11, and rotating right by 235 mod 32 = 11 gives 1; the left-shift half moves
        // the bit past bit 31 and adds nothing.
        valueC = 2048 >>> 235 | 2048 << ~235 + 1;
        valueN = Integer.reverse(805306368);
        valueD = Integer.reverse(1073741824);
        valueB = Integer.reverse(0);
        valueG = Integer.reverse(-1610612736);
        valueF = Integer.reverse(536870912);
        valueL = Integer.reverse(1342177280);
        valueI = Integer.reverse(-536870912);
        valueM = (369098752 >>> 153 | 369098752 << -153) & ~0;
        valueK = 18 >>> 97 | 18 << ~97 + 1;
        valueJ = Integer.reverse(268435456);
        valueE = (768 >>> 168 | 768 << ~168 + 1) & ~0;
        valueH = Integer.reverse(1610612736);
        listType = (0 >>> 151 | 0 << -151) & ~0;
        // Both arrays must exist before loadEncodedStrings writes into encodedStrings and before
        // any call to a() reads either one.
        decodedStrings = new String[decodedCount];
        encodedStrings = new String[encodedCount];
        loadEncodedStrings();
        // Copying into the public finals only now means no outside reader sees the constants
        // before the string table is in place.
        C = valueC;
        N = valueN;
        D = valueD;
        B = valueB;
        G = valueG;
        F = valueF;
        L = valueL;
        I = valueI;
        M = valueM;
        K = valueK;
        J = valueJ;
        E = valueE;
        H = valueH;
        // Depends on listType being set above; if it were moved earlier, listType would still read
        // its default of 0, the same value.
        emptyArgs = new NbtList(listType, Collections.emptyList());
        byteStore = new CompoundTag();
        tagRegistry = new DefaultNbtPayload();
    }

    protected NbtTag() {
    }

    // Decrypts and caches one entry of the string table. Looked up by the name "a" from bootstrap.
    private static String a(int n, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Derives the 64-bit DES key from the caller's seed by XOR with two fixed numbers, so each
        // slot's seed must pair with the key its ciphertext was made under.
        long key = seed ^ 0x4fL ^ 0x285ae9ff8882f939L;
        Cipher decipher;
        SecretKeyFactory factory;
        byte[] keyMat;
        byte[] keyBuffer;
        // Decrypts a slot only the first time it is asked for; after that the cached plaintext is
        // returned.
        if (decodedStrings[n] == null) {
            try {
                // The cipher and key factory are looked up by name, and any lookup failure is
                // turned into an unchecked RuntimeException.
                decipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                throw new RuntimeException(StringDecoder72.A("", (byte) 124, 65));
            }
            // Splits the key big-endian: byte i is taken by shifting it left 8*i bits and then
            // keeping the top 8, so keyMat[0] is the most significant byte.
            keyMat = new byte[8];
            keyMat[0] = (byte)(key >>> 56);
            int i = 1;
            while (i < 8) {
                keyMat[i] = (byte)(key << i * 8 >>> 56);
                i++;
            }
            keyBuffer = keyMat;
            final KeySpec keySpec = new DESKeySpec(keyBuffer);
            final Key secret = factory.generateSecret(keySpec);
            final IvParameterSpec ivParameterSpec = new IvParameterSpec(new byte[8]);
            // Mode 2 is Cipher.DECRYPT_MODE, and the IV is a fixed eight-byte array.
            decipher.init(2, secret, ivParameterSpec);
            // Base64-decodes the slot's ciphertext, decrypts it and reads the bytes as UTF-8; a
            // slot that loadEncodedStrings left null would fail here.
            decodedStrings[n] = new String(decipher.doFinal(Base64.getDecoder().decode(encodedStrings[n])), StandardCharsets.UTF_8);
        }
        String n2 = decodedStrings[n];
        return n2;
    }

    // Binds each call site to the string decoder a(int, long).
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        // asType adapts a(int, long) to the type the call site asks for, and a MutableCallSite
        // wraps it so CallSiteLinkage.site can check and invoke it.
        try {
            return new MutableCallSite(lookup.findStatic(NbtTag.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecoderK.A("", (byte) 102, 65), NbtTag.class.getClassLoader())
            ).asType(type));
        } catch (final Exception ex) {
            // Names the requested method and type in the message and keeps the original exception
            // as the cause.
            throw new RuntimeException(StringDecoder3.D("", (byte) 102, 68) + name + CommandStrings.E("", (byte) 102, 69) + type.toString(), ex);
        }
    }

    /**
     * Its result begins the text made by appendTo and toString.
     */
    public abstract String typeName();

    /**
     * Each subclass defines its own binary form.
     */
    public abstract void writeTo(final DataOutputStream p0) throws IOException;

    /**
     * Reads the shared static flag, not any per-instance state.
     */
    public boolean hasFlagS() {
        return flagS != 0;
    }

    public boolean hasFlagT() {
        return flagT != 0;
    }

    public short shortValue() {
        return (short) shortResult;
    }

    public double zeroDouble() {
        return 0.0;
    }

    public float zeroFloat() {
        return 0.0f;
    }

    public boolean passBoolean(boolean b) {
        return b;
    }

    public long zeroLong() {
        return 0L;
    }

    /**
     * Ignores its argument; the answer depends only on flagA.
     */
    public boolean hasFlagA(String s) {
        return flagA != 0;
    }

    /**
     * Decrypts slot 1 through cell 3 (linkSite2); the index is masked with -1 and so stays 1.
     */
    public String decodeSuffix() {
        return linkSite2(suffixIndex & suffixMask, suffixSeed);
    }

    public double passDouble(double d) {
        return d;
    }

    public float passFloat(float f) {
        return f;
    }

    public boolean hasFlagP() {
        return flagP != 0;
    }

    public String passString(final String s) {
        return s;
    }

    /**
     * Writes the type name, the decoded suffix and char 10, in that order.
     */
    public void appendTo(final StringBuilder sb) {
        sb.append(typeName())
                .append(decodeSuffix())
                .append((char) separatorChar);
    }

    public short passShort(short n) {
        return n;
    }

    /**
     * Ignores the name and builds a new EncryptedStrings from slot 4 on every call.
     */
    public NbtTag childNamed(String name) {
        return new EncryptedStrings(linkSite5(namedChildIndex, namedChildSeedA ^ namedChildSeedB));
    }

    /**
     * The given text goes before the tag's own text.
     */
    public void appendWithText(final StringBuilder sb, final String s) {
        sb.append(s);
        appendTo(sb);
    }

    /**
     * Ignores its argument.
     */
    public boolean hasFlagC(int n) {
        return flagC != 0;
    }

    /**
     * Returns a new zero-length array on each call, because byteArraySize is 0.
     */
    public byte[] newByteArray() {
        return new byte[byteArraySize];
    }

    public long[] newLongArray() {
        return new long[longArraySize];
    }

    public boolean hasFlagR() {
        return flagR != 0;
    }

    /**
     * Decrypts slot 3 through cell 0, with the seed formed as the XOR of keySeedA and keySeedB.
     */
    public String decodeKey() {
        return linkSite0(keyIndex, keySeedA ^ keySeedB);
    }

    /**
     * Ignores its argument.
     */
    public boolean hasFlagG(final String s) {
        return flagG != 0;
    }

    /**
     * Both arguments are ignored; the method always throws an Error whose message is slot 6.
     */
    public void failWith(final int n, final CaptchaNbtPayload payload) {
        throw new Error(linkSite1(failIndex & failMask, failSeed));
    }

    /**
     * Always throws an Error whose message is slot 5; the arguments are not used.
     */
    public void failNamed(final String s, final NbtTag nbtTag) {
        throw new Error(linkSite3(failNamedIndex, failNamedSeedA ^ failNamedSeedB));
    }

    public NbtTag self() {
        return this;
    }

    /**
     * The index argument is ignored; the result wraps slot 7 and a new object is created on each
     * call.
     */
    public NbtTag childAt(final int n) {
        return new EncryptedStrings(linkSite4(childIndex & childMask, childSeed));
    }

    public boolean hasFlagO() {
        return flagO != 0;
    }

    public long[] passLongArray(final long[] array) {
        return array;
    }

    public int[] newIntArray() {
        return new int[intArraySize];
    }

    public int passIntA(int n) {
        return n;
    }

    /**
     * Both int flag methods ignore their argument and return false, since the flags are 0.
     */
    public boolean hasIntFlag(int n) {
        return intFlag != 0;
    }

    public boolean hasIntFlagA(int n) {
        return intFlagA != 0;
    }

    public long passLong(final long n) {
        return n;
    }

    /**
     * Starts with capacity 4096 and lets appendWithText put decoded slot 0 before this tag's
     * appendTo text.
     */
    public String buildText() {
        StringBuilder sb = new StringBuilder(textCapacity);
        appendWithText(sb, linkSite6(textIndex & textMask, textSeed));
        return sb.toString();
    }

    public byte[] passByteArray(final byte[] array) {
        return array;
    }

    public int intQ() {
        return qResult;
    }

    public int intR2() {
        return r2Result;
    }

    public int passIntA2(int n) {
        return n;
    }

    public int[] passIntArray(int[] array) {
        return array;
    }

    /**
     * Returns the shared static list, not a copy.
     */
    public NbtList getEmptyArgs() {
        return emptyArgs;
    }

    /**
     * Returns the shared static compound, not a copy.
     */
    public CompoundTag getByteStore() {
        return byteStore;
    }

    public String decodeLabel() {
        return linkSite7(labelIndex, labelSeedA ^ labelSeedB);
    }

    /**
     * Differs from appendTo only in leaving out the trailing char 10.
     */
    @Override
    public String toString() {
        return typeName() + decodeSuffix();
    }

    // Prepares the cipher and fills the encrypted string table.
    private static void loadEncodedStrings() {
        try {
            // Uses a fixed seed so that the key built from it is the same on every load.
            cipherSeed = 3605710720646014818L;
            long key = cipherSeed ^ 0x285ae9ff8882f939L;
            Cipher decipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyMat = new byte[8];
            keyMat[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyMat[i] = (byte) (key << i * 8 >>> 56);
            }
            decipher.init(2, factory.generateSecret(new DESKeySpec(keyMat)), new IvParameterSpec(new byte[8]));
            // With rounds set to 1, the loop runs only round 0.
            int rounds = 1;
            for (int round = 0; round < rounds; round++) {
                switch (round) {
                    case 0:
                        // Round 0 fills all eight slots, 0 to 7, with Base64 text, and a()
                        // decrypts a slot only when it is first asked for.
                        encodedStrings[0] = StringDecoderI.E("", (byte) 72, 69);
                        encodedStrings[1] = StringDecoderE.D("", (byte) 72, 68);
                        encodedStrings[2] = StringDecoderG.A("", (byte) 72, 65);
                        encodedStrings[3] = StringDecoderK.D("", (byte) 72, 68);
                        encodedStrings[4] = StringDecoderB5.E("", (byte) 72, 69);
                        encodedStrings[5] = StringDecoderA.F("", (byte) 72, 70);
                        encodedStrings[6] = StringDecoderB2.D("", (byte) 72, 68);
                        encodedStrings[7] = StringDecoderB6.D("", (byte) 72, 68);
                        break;
                    case 1:
                        encodedStrings[0] = DescriptorDecoder.D("", (byte) 72, 68);
                        encodedStrings[1] = StringDecoder3.C("", (byte) 72, 67);
                        encodedStrings[2] = StringDecoder6.F("", (byte) 72, 70);
                        encodedStrings[3] = StringDecoderA2.D("", (byte) 72, 68);
                        encodedStrings[4] = StringDecoderE.B("", (byte) 72, 66);
                        encodedStrings[5] = StringDecoderB2.F("", (byte) 72, 70);
                        encodedStrings[6] = ExceptionMessageDecoder.E("", (byte) 72, 69);
                        encodedStrings[7] = StringDecoderI2.A("", (byte) 72, 65);
                        break;
                    case 2:
                        encodedStrings[0] = StringDecoderI.F("", (byte) 72, 70);
                        break;
                    case 4:
                        encodedStrings[0] = StringDecoder3.B("", (byte) 72, 66);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Rethrows the original throwable unchanged, so a checked exception from the crypto
            // setup escapes the static block as it is.
            throw rethrow(thrown);
        }
    }

    /**
     * The unchecked cast to T lets a checked throwable leave without a throws clause, and the
     * RuntimeException return type lets callers write throw rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Serves decodeKey and uses cell 0; each linkSite method has its own cell, and cell 1 is kept
     * for the bootstrap handle.
     */
    private static String linkSite0(final int n, final long n2) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        // Links only on first use; later calls reuse the CallSite stored in the cell.
        if (linked == null) {
            try {
                linked = CallSiteLinkage.store(0, CallSiteLinkage.site(CallSiteLinkage.bootstrapHandle(), MethodHandles.lookup(), "", CallSiteLinkage.decodeType()), null);
            } catch (final LinkageError error) {
                // Caches the LinkageError, so every later call on this cell throws it again
                // without relinking.
                linked = CallSiteLinkage.store(0, null, error);
            }
        }
        try {
            // invokeExact needs the static types (int, long) to String to match the target
            // exactly, which decodeType guarantees.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, n2);
        } catch (final Throwable throwable) {
            throw CallSiteLinkage.rethrow(throwable);
        }
    }

    /**
     * Serves failWith and uses cell 2; otherwise it matches linkSite0.
     */
    private static String linkSite1(final int n, final long n2) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.store(2, CallSiteLinkage.site(CallSiteLinkage.bootstrapHandle(), MethodHandles.lookup(), "", CallSiteLinkage.decodeType()), null);
            } catch (final LinkageError error) {
                linked = CallSiteLinkage.store(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, n2);
        } catch (final Throwable throwable) {
            throw CallSiteLinkage.rethrow(throwable);
        }
    }

    /**
     * Serves decodeSuffix and uses cell 3.
     */
    private static String linkSite2(final int n, final long n2) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.store(3, CallSiteLinkage.site(CallSiteLinkage.bootstrapHandle(), MethodHandles.lookup(), "", CallSiteLinkage.decodeType()), null);
            } catch (final LinkageError error) {
                linked = CallSiteLinkage.store(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, n2);
        } catch (final Throwable throwable) {
            throw CallSiteLinkage.rethrow(throwable);
        }
    }

    /**
     * Serves failNamed and uses cell 4.
     */
    private static String linkSite3(final int n, final long n2) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.store(4, CallSiteLinkage.site(CallSiteLinkage.bootstrapHandle(), MethodHandles.lookup(), "", CallSiteLinkage.decodeType()), null);
            } catch (final LinkageError error) {
                linked = CallSiteLinkage.store(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, n2);
        } catch (final Throwable throwable) {
            throw CallSiteLinkage.rethrow(throwable);
        }
    }

    /**
     * Serves childAt and uses cell 5.
     */
    private static String linkSite4(final int n, final long n2) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.store(5, CallSiteLinkage.site(CallSiteLinkage.bootstrapHandle(), MethodHandles.lookup(), "", CallSiteLinkage.decodeType()), null);
            } catch (final LinkageError error) {
                linked = CallSiteLinkage.store(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, n2);
        } catch (final Throwable throwable) {
            throw CallSiteLinkage.rethrow(throwable);
        }
    }

    /**
     * Serves childNamed and uses cell 6.
     */
    private static String linkSite5(final int n, final long n2) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.store(6, CallSiteLinkage.site(CallSiteLinkage.bootstrapHandle(), MethodHandles.lookup(), "", CallSiteLinkage.decodeType()), null);
            } catch (final LinkageError error) {
                linked = CallSiteLinkage.store(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, n2);
        } catch (final Throwable throwable) {
            throw CallSiteLinkage.rethrow(throwable);
        }
    }

    /**
     * Serves buildText and uses cell 7.
     */
    private static String linkSite6(final int n, final long n2) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.store(7, CallSiteLinkage.site(CallSiteLinkage.bootstrapHandle(), MethodHandles.lookup(), "", CallSiteLinkage.decodeType()), null);
            } catch (final LinkageError error) {
                linked = CallSiteLinkage.store(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, n2);
        } catch (final Throwable throwable) {
            throw CallSiteLinkage.rethrow(throwable);
        }
    }

    /**
     * Serves decodeLabel and uses cell 8.
     */
    private static String linkSite7(final int n, final long n2) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(8);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.store(8, CallSiteLinkage.site(CallSiteLinkage.bootstrapHandle(), MethodHandles.lookup(), "", CallSiteLinkage.decodeType()), null);
            } catch (final LinkageError error) {
                linked = CallSiteLinkage.store(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, n2);
        } catch (final Throwable throwable) {
            throw CallSiteLinkage.rethrow(throwable);
        }
    }

    /**
     * Stores either a linked result or the LinkageError from trying to link, one per cell.
     */
    private static final class CallSiteLinkage {

        /**
         * Nine cells: 0 and 2 to 8 for the call sites and 1 for the bootstrap method handle.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(9);
        final Object data;  // CallSite or MethodHandle
        /**
         * Set only when linking failed, and then data is null.
         */
        final LinkageError failure;

        CallSiteLinkage(final Object data, final LinkageError failure) {
            this.data = data;
            this.failure = failure;
        }

        /**
         * Only the first store into a cell wins; a thread that loses the race gets the winner's
         * entry back, so all threads share one linkage.
         */
        static CallSiteLinkage store(final int cell, final Object data, final LinkageError failure) {
            cells.compareAndSet(cell, null, new CallSiteLinkage(data, failure));
            return cells.get(cell);
        }

        /**
         * Looks up the static bootstrap method of NbtTag once and caches it in cell 1; a
         * reflection failure is turned into a LinkageError and cached too.
         */
        static MethodHandle bootstrapHandle() {
            CallSiteLinkage linkage = cells.get(1);
            if (linkage == null) {
                try {
                    linkage = store(1, MethodHandles.lookup().findStatic(NbtTag.class, "", bootstrapType()), null);
                } catch (ReflectiveOperationException e) {
                    linkage = store(1, null, failure(e));
                } catch (LinkageError e) {
                    linkage = store(1, null, e);
                }
            }
            return (MethodHandle) linkage.get();
        }

        /**
         * Throws the cached failure, if there is one, in place of returning data.
         */
        Object get() {
            if (failure != null) {
                throw failure;
            }
            return data;
        }

        /**
         * Matches the parameter list of bootstrap(Lookup, String, MethodType).
         */
        static MethodType bootstrapType() {
            Class<?>[] params = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
            return MethodType.methodType(Object.class, params);
        }

        /**
         * Gives the (int, long) to String shape that every linkSite call passes to invokeExact.
         */
        static MethodType decodeType() {
            return MethodType.methodType(String.class, int.class, long.class);
        }

        /**
         * args holds the lookup, the name and the expected type in that order; the bootstrap
         * result must be a CallSite whose target has exactly that type.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                final Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                final CallSite linked = (CallSite)result;
                if (!linked.getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return linked;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Treats the bootstrap result as a constant of the class given in args[2], passing it
         * through an identity handle so that it is cast to that class.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                // Rejects a bootstrap method whose first of at least two parameters is not a
                // Lookup.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * A cause that is already a LinkageError is returned as it is; otherwise the exception
         * type picks the error, with IncompatibleClassChangeError as the fallback.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError)e.getCause();
            }
            LinkageError oops = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                oops = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                oops = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                oops = new NoSuchFieldError(e.getMessage());
            }
            // Uses the exception's own cause when there is one, otherwise the exception itself.
            oops.initCause(e.getCause() == null ? e : e.getCause());
            return oops;
        }

        /**
         * Has the same rethrow-as-unchecked trick as the outer rethrow, used for failures from
         * invokeExact.
         */
        static <T extends Throwable> RuntimeException rethrow(final Throwable throwable) throws T {
            throw (T) throwable;
        }

    }
}
