/*
 * Represents a tag holding a single float score, read from and written to a data stream as four
 * bytes, with its type id, prefix, suffix and name supplied by the class itself. Its text is kept
 * as Base64 ciphertext in a static table that the static initializer fills, and a() decrypts each
 * entry the first time it is requested. Each text accessor calls one of four stringSite methods.
 * On first use each of these links a MutableCallSite through the bootstrap c and caches it, or the
 * LinkageError, in a shared five-cell atomic array. Decrypted text is cached in a second
 * four-entry array, so every later call reuses both caches.
 */
package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.DescriptorDecoder;
import com.prisarel.antibot.StringDecoderD;
import com.prisarel.antibot.StringDecoder10;
import com.prisarel.antibot.StringDecoderB;
import com.prisarel.antibot.StringDecryptorH;
import com.prisarel.antibot.StringDecoderC2;
import com.prisarel.antibot.StringDecoderH;
import com.prisarel.antibot.StringDecoderI;
import com.prisarel.antibot.CipherErrors;
import com.prisarel.antibot.CaseTextDecoderC;
import com.prisarel.antibot.StringDecoderF3;
import com.prisarel.antibot.StringDecoderH2;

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
 * The score cannot change after construction, and the stream form is exactly one big-endian float
 * as DataOutputStream writes it.
 */
public class CaptchaScore extends Tag {

    /**
     * Ciphertext entries 0 to 3, assigned only by initStrings and read by a().
     */
    private static final String[] encryptedStrings6 = new String[4];
    /**
     * Parallel to encryptedStrings6; a null slot means that entry has not been decrypted yet.
     */
    private static String[] decryptedCache = new String[4];
    private static long secretSeed = 8873499170270623934L;
    /**
     * Zero stays zero under any shift, so stringSite0 asks for entry 0.
     */
    private static int zeroSalt = (0 >>> 231 | 0 << ~231 + 1) & ~0;
    /**
     * Every key pair in this class XORs the same two reversed constants, so all four string sites
     * pass one identical key.
     */
    private static long keyBase = Long.reverse(9015130456743519454L);
    private static long apKeyMask = Long.reverse(6196953087261802496L);
    /**
     * Shifts are taken mod 32, so 181 acts as 21: 2^21 >>> 21 is 1, and the left shift by 11
     * pushes the bit out to 0, giving 1, the entry getSuffix reads.
     */
    private static int labelSalt = (2097152 >>> 181 | 2097152 << ~181 + 1) & ~0;
    private static long fKey = Long.reverse(9015130456743519454L);
    private static long labelKey = Long.reverse(6196953087261802496L);
    /**
     * 32 >>> 4 is 2, and 32 << 28 overflows to 0, so the value is 2, the entry getName reads.
     */
    private static int nameSalt = 32 >>> 68 | 32 << ~68 + 1;
    private static long gKey = Long.reverse(9015130456743519454L);
    private static long gKeyMask = Long.reverse(6196953087261802496L);
    /**
     * Reversing 0xC0000000 moves bits 31 and 30 to bits 0 and 1, giving 3, the entry getPrefix
     * reads.
     */
    private static int hashSalt = Integer.reverse(-1073741824);
    private static long hashKey = Long.reverse(9015130456743519454L);
    private static long hKeyMask = Long.reverse(6196953087261802496L);
    /**
     * Reversing 0xA0000000 sets bits 0 and 2, giving 5, which getTypeId returns.
     */
    private static int order = Integer.reverse(-1610612736);
    /**
     * The same trace as labelSalt, with 245 mod 32 = 21, gives 1, so equals yields true on its
     * matching branch.
     */
    private static int equalsFalseBits = (2097152 >>> 245 | 2097152 << ~245 + 1) & ~0;
    /**
     * Evaluates to 0, so the non-matching branch of equals yields false.
     */
    private static int equalsTrueBits = (0 >>> 46 | 0 << -46) & ~0;
    /**
     * A shift by 128 is a shift by 0 for an int, so this is 4 | 4 = 4; stringTableSize below
     * likewise reverses bit 29 into bit 2, also 4.
     */
    private static int stringCount = (4 >>> 128 | 4 << -128) & ~0;
    private static int stringTableSize = Integer.reverse(536870912);

    static {
        // Static initializers run in textual order, so encryptedStrings6 already exists when
        // initStrings writes into it.
        CaptchaScore.initStrings();
    }

    /**
     * getScore, getScale and scaleFloat all return this value.
     */
    public final float score;

    public CaptchaScore(float score) {
        this.score = score;
    }

    /**
     * Consumes exactly four bytes, and a short stream raises EOFException, an IOException. Instead
     * of throwing, it returns an EncryptedStringHolder tag whose text is decrypted entry 0
     * followed by the exception message.
     */
    public static Tag read(DataInputStream in) {
        try {
            return new CaptchaScore(in.readFloat());
        } catch (IOException e) {
            return new EncryptedStringHolder(stringSite0(zeroSalt, keyBase ^ apKeyMask) + e.getMessage());
        }
    }

    /**
     * Uses the raw IEEE bit pattern, so NaN values with different payloads hash differently.
     */
    @Override
    public int hashCode() {
        return Float.floatToRawIntBits(this.score);
    }

    /**
     * Compares scores with float ==, so a NaN score matches only the very same instance.
     */
    @Override
    public boolean equals(Object o) {
        return this == o || (o instanceof CaptchaScore && ((CaptchaScore) o).score == this.score) ? (CaptchaScore.equalsFalseBits & 1) != 0 : (CaptchaScore.equalsTrueBits & 1) != 0;
    }

    public float getScore() {
        return this.score;
    }

    @Override
    public float getScale() {
        return getScore();
    }

    /**
     * The argument c is ignored; the result is always the stored score.
     */
    @Override
    public float scaleFloat(float c) {
        return getScore();
    }

    @Override
    public String getPrefix() {
        // Decrypted entry 3, fetched through stringSite2.
        return stringSite2(hashSalt, hashKey ^ hKeyMask);
    }

    @Override
    public String getSuffix() {
        // Decrypted entry 1 through stringSite3, followed by the score in Java's float string
        // form; for example, 0.5f appends "0.5".
        return stringSite3(labelSalt, fKey ^ labelKey) + getScore();
    }

    public String getName() {
        // Decrypted entry 2, fetched through stringSite1.
        return stringSite1(nameSalt, gKey ^ gKeyMask);
    }

    @Override
    public int getTypeId() {
        return order;
    }

    /**
     * Writes the same four-byte form that read consumes, so any non-NaN score survives a write
     * followed by a read unchanged.
     */
    @Override
    public void write(DataOutputStream out) throws IOException {
        out.writeFloat(getScore());
    }

    // Looked up by name from the call site bootstrap; decrypts and caches one string table entry.
    private static String a(int stringIndex, long stringKey) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Removes this class's XOR layer from the key the caller already built by XORing two
        // fields.
        stringKey = stringKey ^ 0x6aL ^ 0x78e6f0b055a03d7dL;
        // Each index is decrypted only once, and later calls return the cached string directly.
        if (decryptedCache[stringIndex] == null) {
            // Splits the 64-bit key big-endian: byte 0 is the top 8 bits, and byte i takes the top
            // 8 bits after a left shift of 8·i.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (stringKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (stringKey << i * 8 >>> 56);
            }
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                // The cipher and key factory names are assembled from byte arithmetic at run time,
                // and failing to obtain either becomes a RuntimeException.
                cipher = Cipher.getInstance(new String(new byte[]{(byte) (39 + 29), (byte) (32 + 37), (byte) (12 + 71), (byte) (37 + 10), (byte) (47 + 20), 66, (byte) (66 + 1), (byte) (8 + 39), (byte) (59 + 21), (byte) (10 + 65), (byte) (15 + 52), (byte) (31 + 52), (byte) (44 + 9), 80, (byte) (27 + 70), (byte) (42 + 58), (byte) (48 + 52), (byte) (33 + 72), (byte) (51 + 59), (byte) (21 + 82)}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (54 + 14), 69, 83}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(DescriptorDecoder.decode("\u0142\u014f\u014e\u0111\u0151\u014d\u0148\u0151\u015c\u014b\u0118\u014b\u0159\u0160\u0156\u0150\u015e\u0164\u0120\u0155\u0154\u0164\u0169\u0159\u015f\u0159\u0128\u0168\u015d\u0170\u012c\u04bf\u0493\u04b8\u04b5\u04b8\u04b4\u04c8\u04c9\u04cf\u04ad", (byte) 48, 66));
            }
            // Mode 2 is Cipher.DECRYPT_MODE; the key comes from a DESKeySpec over the eight bytes,
            // and the IV is eight zero bytes.
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The stored entry is Base64-decoded, decrypted and read as UTF-8. A padding or
            // block-size failure propagates out through the call site.
            decryptedCache[stringIndex] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings6[stringIndex])), StandardCharsets.UTF_8);
        }
        return decryptedCache[stringIndex];
    }

    // Bootstrap method for the string call sites; looked up by name.
    private static Object c(MethodHandles.Lookup lookup, String invokedName, MethodType invokedType) {
        // Resolves a static method of this class by a one-byte name and a decoded descriptor, then
        // adapts it with asType to the requested type, so the site's target has exactly the type
        // site() checks.
        try {
            return new MutableCallSite(lookup.findStatic(CaptchaScore.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderD.decode("\u040d\u042f\u0431\u0411\u0435\u0454\u044c\u0462\u044e\u041d\u045b\u0451\u045f\u0459\u0422\u0447\u0469\u0468\u0460\u0466\u0460\u0435", (byte) 16, 68), CaptchaScore.class.getClassLoader())).asType(invokedType));
        } catch (Exception e) {
            // Any lookup failure becomes a RuntimeException whose message includes the requested
            // name and type.
            throw new RuntimeException(CipherErrors.decode("\u0102\u010f\u010e\u00d1\u0111\u010d\u0108\u0111\u011c\u010b\u00d8\u010b\u0119\u0120\u0116\u0110\u011e\u0124\u00e0\u0115\u0114\u0124\u0129\u0119\u011f\u0119\u00e8\u0128\u011d\u0130\u00ec\u047f\u0453\u0478\u0475\u0478\u0474\u0488\u0489\u048f\u046d\u0102", (byte) 16, 66) + invokedName + StringDecoder10.decode("\u041f", (byte) 16, 67) + invokedType.toString(), e);
        }
    }

    private static void initStrings() {
        try {
            Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (38 + 30), (byte) (8 + 61), (byte) (49 + 34), (byte) (41 + 6), (byte) (54 + 13), (byte) (59 + 7), (byte) (42 + 25), (byte) (24 + 23), (byte) (69 + 11), (byte) (57 + 18), (byte) (65 + 2), 83, (byte) (50 + 3), (byte) (57 + 23), (byte) (54 + 43), 100, (byte) (54 + 46), (byte) (6 + 99), (byte) (33 + 77), (byte) (29 + 74)}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte) (39 + 30), 83}, StandardCharsets.UTF_8));
            // Derives the key bytes the same way as a(), but from secretSeed.
            long seedKey = secretSeed ^ 0x78e6f0b055a03d7dL;
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (seedKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (seedKey << i * 8 >>> 56);
            }
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // len is 1, so the body runs once, with i = 0, selecting case 0.
            for (int i = 0, len = 1; i < len; i++) {
                switch (i) {
                    case 0: {
                        // Each entry comes from a different decoder class with its own two
                        // parameters; entries 2 and 3 pass the same encoded text to different
                        // decoders.
                        encryptedStrings6[0] = StringDecoderH.decode("\u04b8\u04fb\u04d3\u04c9\u04de\u04ce\u04fa\u04d1\u0500\u04bd\u04cc\u04fd\u04d5\u04d4\u04be\u04dd\u04de\u04e6\u0506\u04e9\u0509\u0500\u04c9\u04ef\u0508\u04ef\u04e1\u04eb\u0504\u04f7\u050e\u04eb\u04e8\u04d6\u04d6\u04f4\u04fa\u051c\u0518\u04e9\u0520\u0512\u04e4\u0501\u0519\u04de\u04e2\u04fe\u051a\u04fb\u04f6\u0502\u051e\u0507\u04f4\u04f5", (byte) 68, 67);
                        encryptedStrings6[1] = StringDecoderB.decode("\u0533\u0546\u0575\u053b\u0559\u0553\u0537\u0569\u053c\u0534\u055f\u0548", (byte) 68, 69);
                        encryptedStrings6[2] = CaseTextDecoderC.decode("\u0555\u0544\u0546\u0579\u0556\u057b\u055b\u056b\u057b\u0574\u055a\u0544\u0575\u0565\u057b\u055b\u0567\u055b\u0566\u057d\u058b\u0566\u0553\u0554", (byte) 68, 69);
                        encryptedStrings6[3] = StringDecoderI.decode("\u0555\u0544\u0546\u0579\u0556\u057b\u055b\u056b\u057b\u0574\u055a\u0544\u0575\u0565\u057b\u055b\u0567\u055b\u0566\u057d\u058b\u0566\u0553\u0554", (byte) 68, 69);
                        break;
                    }
                    case 1: {
                        CaptchaScore.encryptedStrings6[0] = StringDecoderH2.decodeAlternate("\u0537\u057a\u0552\u0548\u055d\u054d\u0579\u0550\u057f\u053c\u054b\u057c\u0554\u0553\u053d\u055c\u055d\u0565\u0585\u0568\u0588\u057f\u0548\u056e\u0587\u056e\u0560\u056a\u0583\u0576\u058d\u056a\u0567\u0555\u0555\u0573\u0579\u059b\u0597\u0568\u059f\u0591\u0559\u0581\u0575\u0596\u05a1\u059e\u05a2\u0594\u059c\u0597\u05a2\u05a4\u05af\u05a4\u05a3\u056e\u059d\u05ab\u05ad\u059f\u058a\u05b5", (byte) 68, 70);
                        CaptchaScore.encryptedStrings6[1] = StringDecryptorH.decode("\u0153\u013f\u017d\u0162\u015c\u0176\u014f\u0187\u0160\u0179\u0184\u014f", (byte) 68, 66);
                        CaptchaScore.encryptedStrings6[2] = StringDecoderC2.decode("\u015c\u014b\u014d\u0180\u015d\u0182\u0162\u0172\u0182\u017b\u0160\u015e\u018a\u0176\u0179\u018b\u014e\u0171\u0171\u0194\u0154\u015d\u015a\u015b", (byte) 68, 66);
                        CaptchaScore.encryptedStrings6[3] = StringDecoderF3.decode("\u015c\u014b\u014d\u0180\u015d\u0182\u0162\u0172\u0182\u017b\u0160\u0155\u0174\u014b\u0187\u018a\u014d\u017a\u0171\u0174\u014f\u016d\u015a\u015b", (byte) 68, 65);
                        break;
                    }
                    case 2: {
                        CaptchaScore.encryptedStrings6[0] = StringDecoderH2.decode("\u04c9\u04b9\u04ae\u04f0\u04ee\u04ee\u04be\u04ee\u04d2\u04bf\u04ba\u04d2\u04d4\u04f2\u0505\u04fb\u0509\u0504\u04da\u04dc\u04df\u0505\u04fb\u04c7\u050e\u04ec\u04e6\u04ed\u0507\u04ea\u04f4\u0519", (byte) 68, 67);
                        break;
                    }
                    case 4: {
                        CaptchaScore.encryptedStrings6[0] = DescriptorDecoder.decode("\u0152\u017c\u0179\u013d\u016f\u0173\u0154\u0150\u0155\u0175\u017f\u0180\u0144\u0189\u0161\u017d\u016f\u0166\u0168\u016c\u0152\u0183\u015a\u015b", (byte) 68, 66);
                        break;
                    }
                }
            }
        } catch (Throwable t) {
            // Any Throwable, checked or not, leaves the static initializer without wrapping; the
            // JVM then reports a non-Error as ExceptionInInitializerError.
            throw rethrow(t);
        }
    }

    /**
     * Erasure makes the cast a no-op, so the original throwable is thrown unwrapped while the
     * compiler treats it as unchecked. The return type lets callers write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    private static String stringSite0(int stringIndex, long stringKey) {
        // Cell 0 holds this site's link, and null means it has not been linked yet.
        CallSiteCache linked = CallSiteCache.cells.get(0);
        if (linked == null) {
            try {
                // Links by invoking c with a fresh lookup, a fixed name and the (int,long)String
                // type. A LinkageError is stored instead, so every later call rethrows it rather
                // than relinking.
                linked = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError e) {
                linked = CallSiteCache.keep(0, null, e);
            }
        }
        try {
            // invokeExact needs exactly (int,long)String, which site() has already verified
            // against the target.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(stringIndex, stringKey);
        } catch (Throwable t) {
            // Decryption or linkage failures are rethrown unchanged.
            throw CallSiteCache.pass(t);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 caches the bootstrap handle that all four sites share, so c is looked up only
        // once.
        CallSiteCache linked = CallSiteCache.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(CaptchaScore.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                // Reflective failures are converted into the matching LinkageError before caching.
                linked = CallSiteCache.keep(1, null, CallSiteCache.failure(e));
            } catch (LinkageError e) {
                linked = CallSiteCache.keep(1, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] args = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, args);
    }

    private static MethodType siteType() {
        Class<?>[] args = {int.class, long.class};
        return MethodType.methodType(String.class, args);
    }

    private static String stringSite1(int stringIndex, long stringKey) {
        // Same steps as stringSite0, using cell 2; serves getName.
        CallSiteCache linked = CallSiteCache.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError e) {
                linked = CallSiteCache.keep(2, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(stringIndex, stringKey);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    private static String stringSite2(int stringIndex, long stringKey) {
        // Same steps, using cell 3; serves getPrefix.
        CallSiteCache linked = CallSiteCache.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(3, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError e) {
                linked = CallSiteCache.keep(3, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(stringIndex, stringKey);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    private static String stringSite3(int stringIndex, long stringKey) {
        // Same steps, using cell 4; serves getSuffix.
        CallSiteCache linked = CallSiteCache.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(4, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError e) {
                linked = CallSiteCache.keep(4, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(stringIndex, stringKey);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    private static final class CallSiteCache {
        /**
         * Cells 0, 2, 3 and 4 hold string call sites, and cell 1 holds the bootstrap handle.
         */
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet keeps only the first stored result. A thread that loses the race gets the
         * winner's cell back, so all callers share one link per cell.
         */
        static CallSiteCache keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new CallSiteCache(value, error));
            return cells.get(index);
        }

        /**
         * A stored error is rethrown on every access, not just the first.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * args are the lookup, name and type. The result must be a CallSite whose target type
         * equals args[2]; otherwise ClassCastException or WrongMethodTypeException ends up as a
         * BootstrapMethodError. Errors pass through unwrapped.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object value = bootstrap.invokeWithArguments(args);
                if (!(value instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) value).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return value;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Returns a LinkageError cause as it is. Otherwise it maps IllegalAccessException,
         * NoSuchMethodException and NoSuchFieldException to the matching Error, uses
         * IncompatibleClassChangeError for anything else, and sets the cause to the original cause
         * or to the exception itself.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            LinkageError error;
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                error = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(e.getMessage());
            }
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        /**
         * The same erasure trick as rethrow, letting call-site failures escape without wrapping.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
