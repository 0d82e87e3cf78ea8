/*
 * Formats a long as a prefix chosen by its size followed by the number, sums an AtomicIntegerArray
 * into a long, and supplies the prefixes from a table of Base64 ciphertexts that are decrypted
 * with a DES key and cached the first time each is used. The static initializer sets the numeric
 * keys, limits and indexes, fills the ciphertext table through initTables, and only then resolves
 * label, so the table must be filled before any lookup. Each lookup goes through a callSite method
 * that lazily builds a MutableCallSite with the bootstrap method c, stores it in the shared
 * CallSiteLinkage.cells array, and invokes its target with an index and a key. Per its own
 * comment, that target is a, which decrypts and caches the entry.
 */
package com.prisarel.antibot;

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
import java.util.concurrent.atomic.AtomicIntegerArray;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class ArrayEncoder {

    private static int fifthIndex;
    /**
     * Integer.reverse(0) is 0. This field initializer runs before the static block because static
     * initializers run in textual order.
     */
    private static int emptyIndex = Integer.reverse(0);
    private static int secondIndex;
    private static long fifthKeyMask;
    private static long secondKeyMask;
    /**
     * Decrypted strings share indexes with decryptMode. A null slot means that entry has not been
     * decrypted yet.
     */
    private static String[] captchas;
    private static int firstIndex;
    private static long thirdKey;
    private static int fourthIndex;
    private static long firstKeyMask;
    private static int ctorArgCount;
    private static long secondLimit;
    private static int imageWidth;
    private static long clearWidth;
    private static int thirdIndex;
    private static int imageType;
    private static long fourthLimit;
    private static long firstKey;
    private static long fourthKey;
    /**
     * Resolved once at class initialization through call site 0. It can only be assigned after
     * initTables has filled decryptMode.
     */
    private static final String label;
    private static long secondKey;
    private static long fifthKey;
    private static long cipherSeed;
    private static long emptyKey;
    private static long firstLimit;
    private static long thirdLimit;
    /**
     * Base64 ciphertexts written by initTables. a reads the slot with the same index.
     */
    private static String[] decryptMode;
    private static int clearX;
    private static int thirdIndexMask;
    private static int clearY;
    /**
     * Written as a rotation of all-ones bits. ~9 + 1 is -9, and Java uses only the low five bits
     * of an int shift count, so -9 acts as 23. Rotating -1 gives -1, so the mask leaves emptyIndex
     * unchanged.
     */
    private static int emptyIndexMask = -1 >>> 9 | -1 << ~9 + 1;

    static {
        // The constants are stored bit-reversed and restored with Long.reverse and
        // Integer.reverse. Every value here must be set before initTables and the label lookup at
        // the end of this block.
        emptyKey = Long.reverse(-3612455498509172874L);
        firstLimit = Long.reverse(3422735716801576960L);
        firstIndex = Integer.reverse(Integer.MIN_VALUE);
        firstKey = Long.reverse(7052068419104161654L);
        firstKeyMask = Long.reverse(-6052837899185946624L);
        secondLimit = Long.reverse(4296434044511453184L);
        secondIndex = Integer.reverse(1073741824);
        secondKey = Long.reverse(7052068419104161654L);
        secondKeyMask = Long.reverse(-6052837899185946624L);
        thirdLimit = Long.reverse(7309342195222315008L);
        thirdIndex = Integer.reverse(-1073741824);
        // Same all-ones rotation as emptyIndexMask, so ANDing with it keeps thirdIndex as it is.
        thirdIndexMask = -1 >>> 4 | -1 << ~4 + 1;
        thirdKey = Long.reverse(-3612455498509172874L);
        fourthLimit = Long.reverse(3654671097611157504L);
        // A rotation written as two shifts. The counts 75 and ~75 + 1 are taken modulo 32, so this
        // rotates 8192 right by 11 bits.
        fourthIndex = 8192 >>> 75 | 8192 << ~75 + 1;
        fourthKey = Long.reverse(-3612455498509172874L);
        fifthIndex = Integer.reverse(-1610612736);
        fifthKey = Long.reverse(7052068419104161654L);
        fifthKeyMask = Long.reverse(-6052837899185946624L);
        imageWidth = Integer.reverse(0);
        ctorArgCount = Integer.reverse(-536870912);
        imageType = 1835008 >>> 146 | 1835008 << -146;
        clearX = -1073741824 >>> 61 | -1073741824 << ~61 + 1;
        clearY = Integer.reverse(-1);
        clearWidth = Long.reverse(-3612455498509172874L);
        // Both arrays must exist before initTables writes into decryptMode and before a reads
        // captchas.
        captchas = new String[ctorArgCount];
        decryptMode = new String[imageType];
        initTables();
        // Goes through the whole chain (call site, then bootstrap, then decrypt), so any failure
        // there surfaces as a class initialization error.
        label = callSite0(clearX & clearY, clearWidth);
    }

    /**
     * Decrypts the table entry at {@code index} once and caches it.
     * Looked up by its name from {@link #c}.
     */
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is mixed with two constants to form the DES key. It only matters on the
        // first call for an index, because later calls return the cached string.
        long derived = key ^ 0x35L ^ 0x523721c0f3ea19a0L;
        // Check-then-set with no lock, so two threads may both decrypt the same entry. Each writes
        // the result of the same decryption.
        if (captchas[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                // The transformation and key factory names come from byte arrays. A missing
                // provider is wrapped in a RuntimeException carrying a decoded message.
                cipher = Cipher.getInstance(new String(new byte[]{(byte) (31 + 37), (byte) (64 + 5), (byte) (75 + 8),
                        (byte) (36 + 11), (byte) (52 + 15), (byte) (8 + 58), (byte) (20 + 47), (byte) (3 + 44),
                        (byte) (41 + 39), (byte) (53 + 22), (byte) (6 + 61), (byte) (59 + 24), 53, 80, (byte) (17 + 80),
                        (byte) (20 + 80), (byte) (39 + 61), (byte) (76 + 29), (byte) (73 + 37), (byte) (48 + 55)},
                        StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (55 + 13), 69, 83},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringCodec.decode("\u0158\u0165\u0164\u0127\u0167\u0163\u015e\u0167\u0172\u0161\u012e\u0161\u016f\u0176\u016c\u0166\u0174\u017a\u0136\u04c4\u04d1\u04be\u04d0\u04cc\u04c7\u04cf\u04d0\u04a3\u04cb\u04cc\u04a6\u04a7\u04bd",
                        (byte) 59, 66));
            }
            // The DES key bytes are packed big-endian from the 64-bit value. Byte 0 is the top
            // eight bits.
            byte[] raw = new byte[8];
            raw[0] = (byte) (derived >>> 56);
            for (int i = 1; i < 8; i++) {
                // Shifting left by i*8 drops the higher bytes, and >>> 56 keeps the next one. For
                // example, i = 1 yields bits 55..48.
                raw[i] = (byte) (derived << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE. The IV is a fresh eight-byte array.
            cipher.init(2, factory.generateSecret(new DESKeySpec(raw)), new IvParameterSpec(new byte[8]));
            // The stored Base64 text is decoded, decrypted and read as UTF-8. Padding or
            // block-size failures propagate as the declared checked exceptions and leave the slot
            // null.
            captchas[index] = new String(cipher.doFinal(Base64.getDecoder().decode(decryptMode[index])), StandardCharsets.UTF_8);
        }
        return captchas[index];
    }

    /**
     * Accumulates in a long, so two elements of Integer.MAX_VALUE give 4294967294 rather than
     * wrapping. The loop starts at imageWidth, which is Integer.reverse(0), so at index 0. An
     * empty array returns 0. Each element is read separately, so concurrent updates may mix old
     * and new values.
     */
    public static long sumArray(AtomicIntegerArray array) {
        long sum = 0L;
        int i = imageWidth;
        while (i < array.length()) {
            sum += (long) array.get(i);
            ++i;
        }
        return sum;
    }

    /**
     * Bootstrap method whose parameters match bootstrapType. It finds a static method of this
     * class by a one-byte name and a decoded descriptor, and adapts the handle with asType(type)
     * so that the target type equals the requested one, which site checks. The name parameter is
     * only used in the error message.
     */
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(ArrayEncoder.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(TextCodec.decode("\u00f7\u0119\u011b\u00fb\u011f\u013e\u0136\u014c\u0138\u0107\u0145\u013b\u0149\u0143\u010c\u0131\u0153\u0152\u014a\u0150\u014a\u011f",
                    (byte) 40, 66), ArrayEncoder.class.getClassLoader()))
                    .asType(type));
        }
        catch (Exception e) {
            // Any lookup failure becomes a RuntimeException that appends the requested name and
            // type. site then wraps it in a BootstrapMethodError.
            throw new RuntimeException(MessageCodec.reveal("\u0490\u049d\u049c\u045f\u049f\u049b\u0496\u049f\u04aa\u0499\u0466\u0499\u04a7\u04ae\u04a4\u049e\u04ac\u04b2\u046e\u07fc\u0809\u07f6\u0808\u0804\u07ff\u0807\u0808\u07db\u0803\u0804\u07de\u07df\u07f5\u0488",
                    (byte) 40, 67) + name
                    + LabelCodec.decode("\u0109", (byte) 40, 66)
                    + type.toString(), e);
        }
    }

    /**
     * Called from the static initializer before any table lookup. It fills decryptMode, which a
     * later decrypts entry by entry.
     */
    private static void initTables() {
        try {
            cipherSeed = 7997317859499817862L;
            // The key is derived from cipherSeed with the same XOR constant and big-endian byte
            // packing used in a.
            long key = cipherSeed ^ 0x523721c0f3ea19a0L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (53 + 15), (byte) (53 + 16),
                    (byte) (22 + 61), (byte) (27 + 20), (byte) (44 + 23), (byte) (62 + 4), (byte) (10 + 57), 47,
                    (byte) (48 + 32), (byte) (44 + 31), (byte) (16 + 51), (byte) (2 + 81), (byte) (50 + 3),
                    (byte) (59 + 21), (byte) (21 + 76), (byte) (77 + 23), 100, (byte) (101 + 4), (byte) (100 + 10),
                    (byte) (73 + 30)}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (35 + 33), 69,
                    (byte) (16 + 67)}, StandardCharsets.UTF_8));
            byte[] raw = new byte[8];
            raw[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                raw[i] = (byte) (key << i * 8 >>> 56);
            }
            cipher.init(2, factory.generateSecret(new DESKeySpec(raw)), new IvParameterSpec(new byte[8]));
            // rounds is 1, so only case 0 executes. It writes slots 0 to 6, so decryptMode needs
            // at least seven slots.
            int rounds = 1;
            for (int round = 0; round < rounds; round++) {
                switch (round) {
                    case 0: {
                        // Each helper codec turns an encoded char string, a seed byte and a number
                        // into one Base64 ciphertext for the matching slot.
                        ArrayEncoder.decryptMode[0] = SymbolCodec.restore("\u055a\u054c\u0589\u054b\u057f\u058b\u0581\u054c\u0586\u0562\u056c\u055d",
                                (byte) 89, 70);
                        ArrayEncoder.decryptMode[1] = PhraseCodec.unmask("\u015c\u0198\u019e\u019d\u0188\u018c\u0167\u01a4\u01a2\u016e\u016f\u0179",
                                (byte) 89, 65);
                        ArrayEncoder.decryptMode[2] = WordCodec.reveal("\u0537\u0509\u0516\u050d\u0527\u0519\u052e\u050b\u053f\u053d\u0517\u0508",
                                (byte) 89, 67);
                        ArrayEncoder.decryptMode[3] = PhraseCodec.restore("\u0568\u058e\u056f\u0583\u0591\u0582\u0594\u056f\u054f\u058e\u0574\u055d",
                                (byte) 89, 70);
                        ArrayEncoder.decryptMode[4] = CharCodec.unmask("\u0182\u01ac\u017f\u018e\u0198\u0197\u0190\u01aa\u018d\u017e\u019e\u0179",
                                (byte) 89, 65);
                        ArrayEncoder.decryptMode[5] = GlyphCodec.reveal("\u04f3\u0516\u0510\u04f4\u04fd\u04f6\u04f6\u0531\u0531\u0515\u051f\u0508",
                                (byte) 89, 67);
                        ArrayEncoder.decryptMode[6] = TokenCodec.unmask("\u0176\u0168\u01a5\u0167\u019b\u01a7\u019d\u0168\u01a2\u017e\u0188\u0179",
                                (byte) 89, 65);
                        break;
                    }
                    case 1: {
                        ArrayEncoder.decryptMode[0] = NameCodec.decipher("\u0537\u04f2\u04f9\u0536\u0535\u0534\u0508\u051b\u0510\u0511\u052d\u0508",
                                (byte) 89, 68);
                        ArrayEncoder.decryptMode[1] = SignCodec.unscramble("\u055d\u0560\u0587\u0562\u0549\u0561\u0552\u0574\u0563\u058d\u0570\u055d",
                                (byte) 89, 69);
                        ArrayEncoder.decryptMode[2] = LetterCodec.reveal("\u0522\u052c\u0514\u0516\u0534\u052d\u0508\u0519\u04fb\u053c\u053d\u0508",
                                (byte) 89, 67);
                        ArrayEncoder.decryptMode[3] = ScriptCodec.reveal("\u0505\u0504\u04f5\u0506\u052c\u050c\u052d\u050b\u050f\u04ff\u0541\u0508",
                                (byte) 89, 67);
                        ArrayEncoder.decryptMode[4] = MessageCodec.decipher("\u052a\u04f7\u053a\u04f4\u0514\u051e\u0530\u04fc\u04f7\u0533\u0541\u0508",
                                (byte) 89, 68);
                        ArrayEncoder.decryptMode[5] = RuneCodec.decipher("\u050c\u04f0\u051a\u0525\u053d\u04f0\u0531\u0517\u051d\u0531\u0539\u0508",
                                (byte) 89, 68);
                        ArrayEncoder.decryptMode[6] = CipherCodec.restore("\u055c\u0584\u0561\u054b\u0552\u0572\u0590\u0569\u058f\u0594\u0572\u056a\u0565\u056c\u0559\u054f\u057a\u0578\u059c\u05a0\u0571\u056b\u0568\u0569",
                                (byte) 89, 70);
                        break;
                    }
                    case 2: {
                        ArrayEncoder.decryptMode[0] = SymbolCodec.unmask("\u01a6\u0182\u017f\u0188\u019a\u0165\u01b0\u0181\u01ac\u01a5\u01a5\u0192\u0188\u0177\u018c\u0173\u01a4\u0184\u01b3\u01a5\u0186\u0187\u0184\u0185",
                                (byte) 89, 65);
                        break;
                    }
                    case 4: {
                        ArrayEncoder.decryptMode[0] = WordCodec.restore("\u0548\u058f\u054c\u057e\u0549\u055f\u058c\u054c\u0596\u0550\u0592\u058a\u0592\u0552\u054e\u057d\u0558\u0594\u0578\u0596\u055a\u056b\u0568\u0569",
                                (byte) 89, 70);
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
        catch (Throwable throwable) {
            // Rethrows the original throwable unchanged, including checked crypto exceptions, so
            // it escapes the static initializer as the cause of the initialization error.
            throw rethrow(throwable);
        }
    }

    /**
     * The branches are tested in order and the first match wins. Zero or negative input returns
     * only the call site 1 entry. Values below firstLimit get the call site 2 prefix plus the
     * plain decimal number. Larger values get StringFormatter's text after the prefix of the first
     * limit they fall under. Values at or above fourthLimit get the call site 6 prefix.
     */
    public static String formatValue(long value) {
        if (value <= 0L) {
            // emptyIndex is 0 and the mask is all ones, so this always asks for entry 0.
            return callSite1(emptyIndex & emptyIndexMask, emptyKey);
        }
        if (value < firstLimit) {
            return callSite2(firstIndex, firstKey ^ firstKeyMask) + value;
        }
        String string = StringFormatter.formatLong(value);
        if (value < secondLimit) {
            return callSite3(secondIndex, secondKey ^ secondKeyMask) + string;
        }
        if (value < thirdLimit) {
            return callSite4(thirdIndex & thirdIndexMask, thirdKey) + string;
        }
        if (value < fourthLimit) {
            return callSite5(fourthIndex, fourthKey) + string;
        }
        return callSite6(fifthIndex, fifthKey ^ fifthKeyMask) + string;
    }

    /**
     * Unchecked generic cast: because of erasure the throwable is thrown as is, without wrapping.
     * The RuntimeException return type lets callers write throw rethrow(t), so the compiler sees
     * the branch end.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * Linked once per process in cell 0. The first call builds the call site through
     * bootstrapHandle and caches it, or caches the LinkageError, which every later call then
     * rethrows.
     */
    private static String callSite0(int i, long key) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(0);
        if (callSiteLinkage == null) {
            try {
                // siteType is (int, long)String, which is the type site checks the bootstrap
                // result against.
                callSiteLinkage = CallSiteLinkage.keep(0, CallSiteLinkage.site(ArrayEncoder.bootstrapHandle(), MethodHandles.lookup(), "\u3e80", ArrayEncoder.siteType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(0, null, linkageError);
            }
        }
        try {
            // invokeExact needs the exact static types (int, long) returning String, which is why
            // the result is cast to String inside the expression.
            return (String) ((CallSite) callSiteLinkage.get()).getTarget().invokeExact(i, key);
        }
        catch (Throwable throwable) {
            // Any throwable from the target, checked or not, propagates unchanged.
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * The handle to c is cached in cell 1 and shared by every call site. Reflective lookup errors
     * are converted to the matching LinkageError and cached, so each later call rethrows that same
     * error.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(1);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(ArrayEncoder.class, "c", ArrayEncoder.bootstrapType()), null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                callSiteLinkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(1, null, linkageError);
            }
        }
        return (MethodHandle) callSiteLinkage.get();
    }

    /**
     * Must match c's parameters exactly: Lookup, String, MethodType, returning Object.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameterTypes = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameterTypes);
    }

    /**
     * Shared type of every call site, and the type of the target produced by c.
     */
    private static MethodType siteType() {
        Class<?>[] parameterTypes = {int.class, long.class};
        return MethodType.methodType(String.class, parameterTypes);
    }

    /**
     * Same pattern as callSite0, with its own cell (2) so that each site is linked and cached
     * separately.
     */
    private static String callSite1(int i, long key) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(2);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(2, CallSiteLinkage.site(ArrayEncoder.bootstrapHandle(), MethodHandles.lookup(), "\u3e80", ArrayEncoder.siteType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(2, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) callSiteLinkage.get()).getTarget().invokeExact(i, key);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Cell 3. This site serves the prefix for values below firstLimit.
     */
    private static String callSite2(int i, long key) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(3);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(3, CallSiteLinkage.site(ArrayEncoder.bootstrapHandle(), MethodHandles.lookup(), "\u3e83", ArrayEncoder.siteType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(3, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) callSiteLinkage.get()).getTarget().invokeExact(i, key);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Cell 4, for values below secondLimit.
     */
    private static String callSite3(int i, long key) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(4);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(4, CallSiteLinkage.site(ArrayEncoder.bootstrapHandle(), MethodHandles.lookup(), "\u3e86", ArrayEncoder.siteType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(4, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) callSiteLinkage.get()).getTarget().invokeExact(i, key);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Cell 5, for values below thirdLimit.
     */
    private static String callSite4(int i, long key) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(5);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(5, CallSiteLinkage.site(ArrayEncoder.bootstrapHandle(), MethodHandles.lookup(), "\u3e89", ArrayEncoder.siteType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(5, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) callSiteLinkage.get()).getTarget().invokeExact(i, key);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Cell 6, for values below fourthLimit.
     */
    private static String callSite5(int i, long key) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(6);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(6, CallSiteLinkage.site(ArrayEncoder.bootstrapHandle(), MethodHandles.lookup(), "\u3e8c", ArrayEncoder.siteType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(6, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) callSiteLinkage.get()).getTarget().invokeExact(i, key);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Cell 7, for values at or above fourthLimit.
     */
    private static String callSite6(int i, long key) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(7);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(7, CallSiteLinkage.site(ArrayEncoder.bootstrapHandle(), MethodHandles.lookup(), "\u3e8f", ArrayEncoder.siteType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(7, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) callSiteLinkage.get()).getTarget().invokeExact(i, key);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Holds either a linked value or the LinkageError from linking it. This lets a failed link
     * fail the same way on every later call.
     */
    private static final class CallSiteLinkage {

        /**
         * Eight cells: 0 and 2 to 7 are call sites, and 1 is the bootstrap handle.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(8);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet makes the first stored result win when threads race. The returned entry is
         * whatever the cell holds, not necessarily the one just created.
         */
        static CallSiteLinkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
            return cells.get(index);
        }

        /**
         * Throws the cached error instead of returning a value, so callers never see a null left
         * behind by a failed link.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Invokes the bootstrap with (lookup, name, type) and accepts only a CallSite whose target
         * type equals args[2], the requested MethodType. Errors pass through unchanged; other
         * throwables are wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object ... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Rejects bootstraps with fewer than two parameters or without a Lookup first. The result
         * is then passed through an identity handle for the class in args[2], which casts it to
         * that type.
         */
        static Object constant(MethodHandle bootstrap, Object ... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * A LinkageError cause is returned as is. Otherwise the exception is mapped to the
         * matching error: IllegalAccessError, NoSuchMethodError or NoSuchFieldError, and
         * IncompatibleClassChangeError for anything else. These exception classes are disjoint, so
         * at most one reassignment applies.
         */
        static LinkageError failure(ReflectiveOperationException exception) {
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError) exception.getCause();
            }
            LinkageError result = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) {
                result = new IllegalAccessError(exception.getMessage());
            }
            if (exception instanceof NoSuchMethodException) {
                result = new NoSuchMethodError(exception.getMessage());
            }
            if (exception instanceof NoSuchFieldException) {
                result = new NoSuchFieldError(exception.getMessage());
            }
            // The cause is the underlying cause when there is one, and the reflective exception
            // itself otherwise.
            result.initCause(exception.getCause() == null ? exception : exception.getCause());
            return result;
        }

        /**
         * Same unchecked-cast rethrow as rethrow in the outer class, used to propagate any
         * throwable from an invoked target unchanged.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
