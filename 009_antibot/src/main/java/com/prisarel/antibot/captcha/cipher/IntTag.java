/*
 * Wraps one int that is written as four big-endian bytes and read back the same way, and gives
 * equality, hashing, boolean views and a fixed type id for it. Its text labels sit encrypted in
 * static tables. Each of four label methods links a cached call site once, and that site's target
 * decrypts a table entry by index and seed and then memoizes it in decodedCache. The static
 * initializer must finish first, because it sizes both tables and fills encodedStrings before any
 * label method runs. Link failures are cached per slot in CallSiteCell, so a slot that failed once
 * fails the same way on every later call.
 */
package com.prisarel.antibot.captcha.cipher;

import com.prisarel.antibot.PayloadDecoder;
import com.prisarel.antibot.MessageDecoder;
import com.prisarel.antibot.EntryDecoder;
import com.prisarel.antibot.DescriptorDecoder;
import com.prisarel.antibot.TableDecoder;
import com.prisarel.antibot.BootstrapTextDecoder;
import com.prisarel.antibot.RecordDecoder;
import com.prisarel.antibot.SeparatorDecoder;
import com.prisarel.antibot.ValueDecoder;
import com.prisarel.antibot.FallbackDecoder;
import com.prisarel.antibot.ChunkDecoder;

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

public class IntTag
extends BaseValue {
    /**
     * Final, so an instance never changes; this keeps hashCode stable while the tag sits in a
     * hashed collection.
     */
    public final int value;
    /**
     * equals returns the low bit of equalBits or unequalBits; the static block sets them to 1 and
     * 0.
     */
    private static int equalBits;
    private static long stringKeyGA;
    private static int unequalBits;
    private static int zeroOptionBits;
    private static int nonZeroOptionBits;
    private static long errorTextKeyA;
    private static long stringKeyHB;
    private static int trueBoolBits;
    private static long stringKeyFA;
    private static int trueValue;
    private static long stringKeyFB;
    private static int stringMaskHHigh;
    private static int falseBoolBits;
    private static int tagId;
    private static long key;
    private static int stringIndexF;
    /**
     * stringCount and cacheSize give the lengths of encodedStrings and decodedCache; both work out
     * to 4 in the static block.
     */
    private static int stringCount;
    private static String[] decodedCache;
    private static int falseValue;
    private static int stringMaskH;
    /**
     * Integer.reverse(0) is 0, so the read error prefix is table entry 0.
     */
    private static int errorTextIndex = Integer.reverse(0);
    private static int cacheSize;
    private static long errorTextKeyB;
    private static String[] encodedStrings;
    private static int stringIndexG;

    public int getValue() {
        return this.value;
    }

    @Override
    public String formatValue() {
        // Decodes entry 1 (stringIndexF) with seed stringKeyFA ^ stringKeyFB, then appends the int
        // by string concatenation; for value -5 the result is that prefix followed by "-5".
        return IntTag.decodeValueText(stringIndexF, stringKeyFA ^ stringKeyFB) + this.getValue();
    }

    @Override
    public int getValueAt(int index) {
        // The index is ignored: one int reads the same at every position.
        return this.getValue();
    }

    @Override
    public boolean equals(Object other) {
        // With unequalBits 0 and equalBits 1, this is true when other is this same object or an
        // IntTag with the same value, and false otherwise, null included, since instanceof fails
        // on null. Trace: new IntTag(7).equals(new IntTag(7)) has a different reference but the
        // same value, so the condition is false and equalBits gives true.
        return this != other && (!(other instanceof IntTag) || ((IntTag)other).value != this.value) ? (unequalBits & 1) != 0 : (equalBits & 1) != 0;
    }

    @Override
    public int getIntValue() {
        return this.getValue();
    }

    @Override
    public boolean toBoolean(boolean flag) {
        // The flag is ignored; since trueBoolBits is 1 and falseBoolBits is 0, any nonzero value
        // such as -3 gives true and only 0 gives false.
        return this.getValue() != 0 ? (trueBoolBits & 1) != 0 : (falseBoolBits & 1) != 0;
    }

    @Override
    public int hashCode() {
        // Agrees with equals, because equal values produce equal hashes.
        return this.value;
    }

    @Override
    public int getPacketId() {
        // tagId is Integer.reverse(0xC0000000), which is 3, and is the same for every instance.
        return tagId;
    }

    @Override
    public boolean asBoolean() {
        // Gives the same result as toBoolean, because nonZeroOptionBits is 1 and zeroOptionBits is
        // 0.
        return this.getValue() != 0 ? (nonZeroOptionBits & 1) != 0 : (zeroOptionBits & 1) != 0;
    }

    @Override
    public void write(DataOutputStream dataOutputStream) throws IOException {
        // Writes four bytes, high byte first, which are exactly the bytes read consumes.
        dataOutputStream.writeInt(this.value);
    }

    @Override
    public String toNbtString() {
        // The index is stringMaskH & stringMaskHHigh, which is 3 & -1 = 3, so this returns a fixed
        // decoded string that does not depend on value.
        return IntTag.decodeNbtString(stringMaskH & stringMaskHHigh, stringKeyHB);
    }

    // Fills the encrypted string table; only the first branch runs.
    private static void initStrings() {
        try {
            IntTag.key = 2004324314292328580L;
            long keyBits = IntTag.key ^ 0x150CAAC14519114CL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (6 + 62), (byte) (47 + 22), (byte) (36 + 47), (byte) (19 + 28), (byte) (7 + 60), (byte) (50 + 16), (byte) (18 + 49), (byte) (20 + 27), 80, (byte) (7 + 68), (byte) (44 + 23), (byte) (38 + 45), (byte) (10 + 43), 80, (byte) (78 + 19), (byte) (49 + 51), (byte) (68 + 32), (byte) (51 + 54), (byte) (109 + 1), (byte) (19 + 84)}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, (byte) (3 + 80)}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // The 64-bit key is split big-endian. Byte i comes from shifting left by 8*i so that
            // byte reaches the top, then shifting right by 56; for 0x0102030405060708 the bytes
            // are 01 through 08.
            keyBytes[0] = (byte)(keyBits >>> 56);
            for (int index = 1; index < keyBytes.length; ++index) {
                int shift = 8 * index;
                keyBytes[index] = (byte)(keyBits << shift >>> 56);
            }
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            for (int entry = 0; entry < 1; ++entry) {
                switch (entry) {
                    case 0: {
                        // Fills all four slots of encodedStrings. Each slot is later
                        // Base64-decoded and decrypted by a with the seed paired to its index, so
                        // slot text and seed must stay matched.
                        IntTag.encodedStrings[0] = TableDecoder.decode("\u051f\u04fd\u0543\u0530\u051a\u0504\u0523\u0516\u0533\u051b\u0507\u052a\u0541\u0526\u051f\u0503\u0529\u0513\u052e\u0510\u0531\u0554\u050a\u054f\u055a\u054a\u0518\u055d\u055a\u053d\u0552\u052b\u052a\u051b\u0521\u051d\u0563\u0559\u055c\u053e\u0536\u0540\u0537\u053e\u0563\u0562\u0546\u054f\u0570\u052d\u0564\u0541\u056b\u0575\u053c\u053d", (byte)92, 67);
                        IntTag.encodedStrings[1] = ValueDecoder.decode("\u053f\u053b\u050c\u0505\u0522\u0501\u0524\u0543\u0543\u0508\u0503\u0511", (byte)92, 67);
                        IntTag.encodedStrings[2] = EntryDecoder.decode("\u057c\u054b\u056e\u0592\u058d\u0581\u0566\u058d\u0573\u0575\u0573\u0560", (byte)92, 70);
                        IntTag.encodedStrings[3] = TableDecoder.decode("\u052d\u04fc\u051f\u0543\u053e\u0532\u0517\u053e\u0524\u0526\u0524\u0511", (byte)92, 67);
                        break;
                    }
                    case 1: {
                        IntTag.encodedStrings[0] = RecordDecoder.decode("\u051f\u04fd\u0543\u0530\u051a\u0504\u0523\u0516\u0533\u051b\u0507\u052a\u0541\u0526\u051f\u0503\u0529\u0513\u052e\u0510\u0531\u0554\u050a\u054f\u055a\u054a\u0518\u055d\u055a\u053d\u0552\u052b\u052a\u051b\u0521\u051d\u0563\u0559\u055c\u053e\u0536\u0540\u0537\u052a\u0567\u055f\u052b\u0544\u0572\u056c\u0548\u0566\u0528\u054f\u053c\u053d", (byte)92, 68);
                        IntTag.encodedStrings[1] = ChunkDecoder.decode("\u050b\u0544\u051d\u0538\u0502\u0548\u0540\u0549\u052a\u04fd\u052c\u0511", (byte)92, 68);
                        IntTag.encodedStrings[2] = PayloadDecoder.decodeAlternate("\u055e\u058b\u055d\u0563\u0571\u054f\u0570\u0576\u0598\u058d\u0577\u0555\u0577\u056e\u0589\u058a\u058e\u055a\u0599\u0579\u058d\u05a4\u056b\u056c", (byte)92, 69);
                        IntTag.encodedStrings[3] = MessageDecoder.decodeAlternate("\u0511\u051e\u0525\u051c\u053b\u051e\u053e\u0507\u0525\u0536\u0514\u0535\u0529\u0543\u0527\u0510\u0549\u0510\u052b\u0529\u0557\u052f\u051c\u051d", (byte)92, 68);
                        break;
                    }
                    case 2: {
                        IntTag.encodedStrings[0] = PayloadDecoder.decode("\u0536\u0531\u0536\u0523\u0545\u0532\u0542\u0519\u0508\u0518\u0536\u0511", (byte)92, 67);
                        break;
                    }
                    case 4: {
                        IntTag.encodedStrings[0] = FallbackDecoder.decode("\u053b\u052d\u051e\u0542\u0523\u0520\u0545\u051d\u053b\u0546\u0520\u0511", (byte)92, 68);
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
        catch (Throwable throwable) {
            // The original throwable escapes unwrapped by rethrow; the JVM then reports any
            // non-Error as ExceptionInInitializerError, and the class cannot be used.
            throw IntTag.rethrow(throwable);
        }
    }

    public static BaseValue read(DataInputStream dataInputStream) {
        try {
            // readInt consumes exactly four bytes and assembles them high byte first.
            return new IntTag(dataInputStream.readInt());
        }
        catch (IOException iOException) {
            // An IOException, such as the EOFException readInt throws when fewer than four bytes
            // remain, is not thrown on. It becomes a CaptchaText holding decoded entry 0 plus the
            // exception message, so callers must check which BaseValue type came back.
            return new CaptchaText(IntTag.decodeErrorPrefix(errorTextIndex, errorTextKeyA ^ errorTextKeyB) + iOException.getMessage());
        }
    }

    // Decrypts and caches a table entry; bound by name from c.
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        Cipher cipher;
        SecretKeyFactory secretKeyFactory;
        // The key comes from the caller's seed mixed with two constants, so a seed not paired with
        // this index yields a different DES key and either an exception from doFinal or wrong
        // text.
        long keyBits = seed ^ 0x21L ^ 0x150CAAC14519114CL;
        // A successful decryption is stored, so each index is decrypted at most once and the seed
        // passed on later calls is ignored.
        if (decodedCache[index] == null) {
            try {
                cipher = Cipher.getInstance(new String(new byte[]{(byte) (22 + 46), (byte) (33 + 36), (byte) (6 + 77), (byte) (4 + 43), (byte) (13 + 54), (byte) (30 + 36), (byte) (43 + 24), (byte) (40 + 7), (byte) (36 + 44), 75, (byte) (3 + 64), (byte) (42 + 41), (byte) (4 + 49), (byte) (65 + 15), (byte) (96 + 1), (byte) (91 + 9), 100, (byte) (88 + 17), (byte) (76 + 34), (byte) (33 + 70)}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte) (21 + 48), (byte) (49 + 34)}, StandardCharsets.UTF_8));
            }
            catch (Exception exception) {
                // Failure to get the cipher or key factory becomes an unchecked RuntimeException
                // with a fixed message; its cause is not attached.
                throw new RuntimeException(MessageDecoder.decode("\u0466\u0473\u0472\u0435\u0475\u0471\u046c\u0475\u0480\u046f\u043c\u046f\u047d\u0484\u047a\u0474\u0482\u0488\u0444\u0479\u0478\u0488\u048d\u047d\u0483\u047d\u044c\u048c\u0481\u0494\u0450\u07c5\u07e8\u07b7\u07de\u07ee\u07c7\u07ec\u07ef\u07e9", (byte)26, 67));
            }
            // The key bytes are split big-endian, the same way as in initStrings.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(keyBits >>> 56);
            for (int position = 1; position < keyBytes.length; ++position) {
                int shift = 8 * position;
                keyBytes[position] = (byte)(keyBits << shift >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight bytes long.
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64 text is decoded, then decrypted, then read as UTF-8. The cache is written
            // only after all three succeed, so an index that failed is tried again on the next
            // call.
            IntTag.decodedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedCache[index];
    }

    /**
     * T erases to Throwable, so the cast is unchecked and the throwable, checked or not, is thrown
     * as it is; the RuntimeException return type only lets callers write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    public IntTag(int value) {
        this.value = value;
    }

    /**
     * true maps to trueValue (1) and false to falseValue (0), so new IntTag(true).getValue() is 1.
     */
    public IntTag(boolean flag) {
        this(flag ? trueValue : falseValue);
    }

    public String getTypeName() {
        // Decodes entry 2 (stringIndexG) with seed stringKeyGA.
        return IntTag.decodeTypeName(stringIndexG, stringKeyGA);
    }

    // Bootstrap for the string call sites; looked up by name.
    private static Object c(MethodHandles.Lookup lookup, String string, MethodType methodType) {
        try {
            // Looks up a static method of IntTag by name and by descriptor text, adapts it with
            // asType to the requested call-site type, and wraps it in a MutableCallSite. The
            // string argument is used only in the error message.
            return new MutableCallSite(lookup.findStatic(IntTag.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DescriptorDecoder.decode("\u00bd\u00df\u00e1\u00c1\u00e5\u0104\u00fc\u0112\u00fe\u00cd\u010b\u0101\u010f\u0109\u00d2\u00f7\u0119\u0118\u0110\u0116\u0110\u00e5", (byte)11, 65), IntTag.class.getClassLoader())).asType(methodType));
        }
        catch (Exception exception) {
            // The message includes the requested name and method type to identify the failing
            // link.
            throw new RuntimeException(BootstrapTextDecoder.decode("\u00f8\u0105\u0104\u00c7\u0107\u0103\u00fe\u0107\u0112\u0101\u00ce\u0101\u010f\u0116\u010c\u0106\u0114\u011a\u00d6\u010b\u010a\u011a\u011f\u010f\u0115\u010f\u00de\u011e\u0113\u0126\u00e2\u0457\u047a\u0449\u0470\u0480\u0459\u047e\u0481\u047b\u00f7", (byte)11, 66) + string + SeparatorDecoder.decode("\u00cf", (byte)11, 65) + methodType.toString(), exception);
        }
    }

    private static String decodeTypeName(int index, long seed) {
        // Slot 0 belongs to getTypeName. The first call links it, and later calls reuse the stored
        // cell.
        CallSiteCell callSiteCell = CallSiteCell.cells.get(0);
        if (callSiteCell == null) {
            try {
                // Linking calls c through the cached handle with this class's lookup, a fixed
                // name, and the (int,long)String type that link then checks.
                callSiteCell = CallSiteCell.keep(0, CallSiteCell.link(IntTag.callSiteHandle(), MethodHandles.lookup(), "\u3e80", IntTag.decryptStringType()), null);
            }
            catch (LinkageError linkageError) {
                // The LinkageError is stored, so every later call rethrows that same error without
                // trying to link again.
                callSiteCell = CallSiteCell.keep(0, null, linkageError);
            }
        }
        try {
            // invokeExact needs the exact types: int and long arguments and a String cast,
            // matching (int,long)String; any mismatch throws WrongMethodTypeException.
            return (String)((CallSite)callSiteCell.get()).getTarget().invokeExact(index, seed);
        }
        catch (Throwable throwable) {
            // Throws the decryption's checked exceptions on unchanged, with no wrapping.
            throw CallSiteCell.passThrough(throwable);
        }
    }

    private static String decodeNbtString(int index, long seed) {
        // Slot 2 belongs to toNbtString and is linked and reused the same way as slot 0.
        CallSiteCell callSiteCell = CallSiteCell.cells.get(2);
        if (callSiteCell == null) {
            try {
                callSiteCell = CallSiteCell.keep(2, CallSiteCell.link(IntTag.callSiteHandle(), MethodHandles.lookup(), "\u3e80", IntTag.decryptStringType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteCell = CallSiteCell.keep(2, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteCell.get()).getTarget().invokeExact(index, seed);
        }
        catch (Throwable throwable) {
            throw CallSiteCell.passThrough(throwable);
        }
    }

    private static String decodeErrorPrefix(int index, long seed) {
        // Slot 4 serves the error path in read, so a link failure here surfaces while a read
        // failure is being reported.
        CallSiteCell callSiteCell = CallSiteCell.cells.get(4);
        if (callSiteCell == null) {
            try {
                callSiteCell = CallSiteCell.keep(4, CallSiteCell.link(IntTag.callSiteHandle(), MethodHandles.lookup(), "\u3e80", IntTag.decryptStringType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteCell = CallSiteCell.keep(4, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteCell.get()).getTarget().invokeExact(index, seed);
        }
        catch (Throwable throwable) {
            throw CallSiteCell.passThrough(throwable);
        }
    }

    private static MethodHandle callSiteHandle() {
        // Slot 1 caches the handle to c, which the four label slots share, so c is looked up at
        // most once while that lookup succeeds.
        CallSiteCell callSiteCell = CallSiteCell.cells.get(1);
        if (callSiteCell == null) {
            try {
                callSiteCell = CallSiteCell.keep(1, MethodHandles.lookup().findStatic(IntTag.class, "c", IntTag.callSiteFactoryType()), null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                // A reflective failure is turned into the matching LinkageError so it can be
                // cached and rethrown like the other link errors.
                callSiteCell = CallSiteCell.keep(1, null, CallSiteCell.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                callSiteCell = CallSiteCell.keep(1, null, linkageError);
            }
        }
        // get rethrows the cached error, if there is one, on every call.
        return (MethodHandle)callSiteCell.get();
    }

    private static MethodType callSiteFactoryType() {
        // (Lookup, String, MethodType) returning Object must match c's signature exactly, or
        // findStatic fails.
        Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decryptStringType() {
        // (int, long) returning String is the type each label method's invokeExact uses and the
        // type link checks the call site target against.
        Class[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, parameters);
    }

    private static String decodeValueText(int index, long seed) {
        // Slot 3 belongs to formatValue.
        CallSiteCell callSiteCell = CallSiteCell.cells.get(3);
        if (callSiteCell == null) {
            try {
                callSiteCell = CallSiteCell.keep(3, CallSiteCell.link(IntTag.callSiteHandle(), MethodHandles.lookup(), "\u3e80", IntTag.decryptStringType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteCell = CallSiteCell.keep(3, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteCell.get()).getTarget().invokeExact(index, seed);
        }
        catch (Throwable throwable) {
            throw CallSiteCell.passThrough(throwable);
        }
    }

    static {
        // errorTextKeyA/B use the same constants as stringKeyFA/FB, so entries 0 and 1 are
        // decrypted with the same seed.
        IntTag.errorTextKeyA = Long.reverse(2385016694487845848L);
        IntTag.errorTextKeyB = Long.reverse(-8935141660703064064L);
        // Int shifts use only the low five bits of the count, so x >>> n | x << -n rotates right
        // by n mod 32. Here 2^27 is rotated by 91 & 31 = 27, which gives 1.
        IntTag.trueValue = (134217728 >>> 91 | 134217728 << -91) & ~0;
        IntTag.falseValue = 0 >>> 52 | 0 << -52;
        IntTag.stringIndexF = 33554432 >>> 121 | 33554432 << -121;
        IntTag.stringKeyFA = Long.reverse(2385016694487845848L);
        IntTag.stringKeyFB = Long.reverse(-8935141660703064064L);
        // 2^24 is rotated right by 215 & 31 = 23, which gives 2; ~215 + 1 is -215.
        IntTag.stringIndexG = 16777216 >>> 215 | 16777216 << ~215 + 1;
        IntTag.stringKeyGA = Long.reverse(-6550124966215218216L);
        IntTag.stringMaskH = (196608 >>> 144 | 196608 << -144) & ~0;
        // -1 stays -1 under any rotation, so the mask keeps every bit.
        IntTag.stringMaskHHigh = (-1 >>> 33 | -1 << ~33 + 1) & ~0;
        IntTag.stringKeyHB = Long.reverse(-6550124966215218216L);
        IntTag.tagId = Integer.reverse(-1073741824);
        IntTag.nonZeroOptionBits = Integer.reverse(Integer.MIN_VALUE);
        IntTag.zeroOptionBits = (0 >>> 33 | 0 << ~33 + 1) & ~0;
        IntTag.trueBoolBits = 1048576 >>> 52 | 1048576 << -52;
        IntTag.falseBoolBits = Integer.reverse(0);
        IntTag.equalBits = Integer.reverse(Integer.MIN_VALUE);
        IntTag.unequalBits = Integer.reverse(0);
        // 2^16 is rotated right by 206 & 31 = 14, giving 4; the next line rotates 2^21 right by
        // 147 & 31 = 19, also giving 4.
        IntTag.cacheSize = (65536 >>> 206 | 65536 << -206) & ~0;
        IntTag.stringCount = 2097152 >>> 147 | 2097152 << ~147 + 1;
        // The sizes must be set before these arrays are created, and the arrays must exist before
        // initStrings fills them, so this order is required.
        IntTag.decodedCache = new String[IntTag.cacheSize];
        IntTag.encodedStrings = new String[IntTag.stringCount];
        IntTag.initStrings();
    }

    /**
     * Holds either a linked value or the LinkageError from linking; cells keeps one per lazily
     * linked slot.
     */
    private static final class CallSiteCell {
        final Object value;
        static final AtomicReferenceArray<CallSiteCell> cells;
        final LinkageError error;

        CallSiteCell(Object object, LinkageError linkageError) {
            this.value = object;
            this.error = linkageError;
        }

        Object get() {
            // A stored error takes precedence, so a failed cell never yields a value.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object link(MethodHandle methodHandle, Object ... arguments) {
            try {
                // Calls the bootstrap handle with lookup, name and type, in that order.
                Object object = methodHandle.invokeWithArguments(arguments);
                if (!(object instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // arguments[2] is the requested MethodType, and the target must have exactly that
                // type.
                if (!((CallSite)object).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return object;
            }
            catch (Error error) {
                // Errors pass through unchanged. Anything else, including the ClassCastException
                // and WrongMethodTypeException above, becomes a BootstrapMethodError, a
                // LinkageError that the slot methods catch and cache.
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle methodHandle, Object ... arguments) {
            try {
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class)arguments[2]).invoke(methodHandle.invokeWithArguments(arguments));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            // A cause that is already a LinkageError is returned as it is.
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                return (LinkageError)reflectiveOperationException.getCause();
            }
            // The default is IncompatibleClassChangeError; access, missing-method and
            // missing-field failures then replace it with the matching subclass.
            IncompatibleClassChangeError incompatibleClassChangeError = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
            if (reflectiveOperationException instanceof IllegalAccessException) {
                incompatibleClassChangeError = new IllegalAccessError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchMethodException) {
                incompatibleClassChangeError = new NoSuchMethodError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchFieldException) {
                incompatibleClassChangeError = new NoSuchFieldError(reflectiveOperationException.getMessage());
            }
            // The cause is the original cause when there is one, and otherwise the reflective
            // exception itself.
            incompatibleClassChangeError.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
            return incompatibleClassChangeError;
        }

        static <T extends Throwable> RuntimeException passThrough(Throwable throwable) throws T {
            // Works like rethrow: throws the throwable unchecked, with no wrapping.
            throw (T) throwable;
        }

        static {
            // Five slots, indices 0 to 4, one per lazily linked site.
            cells = new AtomicReferenceArray(5);
        }

        static CallSiteCell keep(int cell, Object object, LinkageError linkageError) {
            // compareAndSet installs a cell only into an empty slot, and re-reading means racing
            // threads all get the first cell stored, even when their own attempt produced
            // something else.
            cells.compareAndSet(cell, null, new CallSiteCell(object, linkageError));
            return cells.get(cell);
        }
    }

}
