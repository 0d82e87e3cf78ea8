/*
 * Keeps per-player verification state for an anti-bot check: recorded name and value strings feed
 * counters that raise a score or a penalty, and verified and flagged flags are set on request. A
 * single listener can be attached, and it is notified on attach and detach. Every message text
 * (exception messages and the toString labels) is fetched through one of sixteen lazily linked
 * call sites. Each site is bound, through a bootstrap method, to method a, which decrypts a Base64
 * entry of a static string table and caches it. The string table is filled once, in the static
 * initializer, before any call site can run.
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
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Getter;

public class VerificationSession {

    /**
     * Handle to the player's connection; submit forwards text to it, and that is the only use of
     * it here.
     */
    private final PlayerHandle gate;
    /**
     * Blank static final; the static initializer assigns it after the string table is filled, so
     * it is readable only once class initialization has finished.
     */
    public static final int cacheSize;

    /**
     * Text is dropped silently when the gate is not active; callers get no signal that it was
     * ignored.
     */
    public void submit(String text) {
        if (gate.isActive()) {
            gate.requestAddress(text);
        }
    }

    private final String name;
    @Getter
    private final String label;

    /**
     * Counter for texts recorded with isName false; a true result from push is what adds
     * penaltyStep to penalty.
     */
    @Getter
    private final StringCounter shortCounter = new StringCounter();

    /**
     * Changes only through updateVerified, so it stays false until that is called.
     */
    private boolean verified;
    @Getter
    private int penalty;
    private boolean flagged;

    @Getter
    private final TextCollector valueCollector = new TextCollector();
    @Getter
    private final TextCollector nameCollector = new TextCollector();
    @Getter
    private final StringCounter longCounter = new StringCounter();

    @Getter
    private int score;
    @Getter
    private final AtomicLong hitCount = new AtomicLong();
    @Getter
    private final AtomicLong totalCount = new AtomicLong();

    /**
     * Null until setLevel is first called; volatile, so a level set on one thread is seen by
     * readers on other threads without locking.
     */
    @Nullable
    @Getter
    private volatile Integer level;

    /**
     * Taken from System.nanoTime at construction, so it is only meaningful when compared with
     * another nanoTime reading in the same JVM; toString prints the raw value.
     */
    private final long startTime = System.nanoTime();
    /**
     * Set at most once by attach; detach notifies it but leaves the field as it is.
     */
    private SessionListener listener;

    public VerificationSession(PlayerHandle gate, String name, String label) {
        this.gate = gate;
        this.name = name;
        this.label = label;
    }

    /**
     * Routes one string into either the name side or the value side of the session. A push that
     * returns true raises score by pageStep when isName is true, and raises penalty by penaltyStep
     * otherwise. Neither field is synchronized, so concurrent calls can lose increments.
     */
    public void record(String text, boolean isName) {
        // Rejects text longer than maxLength before any counter is touched, so an oversized string
        // leaves the session unchanged. The message joins three table strings with the session
        // name and the offending length.
        if (text.length() > maxLength) {
            throw new IllegalArgumentException(linkSite12(errorTag, keyI ^ keyE) + name + linkSite13(lengthMask & lengthLimit, seedI) + text.length() + linkSite14(countBits, seedB ^ keyJ));
        }
        // Name texts go to both nameCollector and longCounter, while value texts go only to
        // shortCounter; valueCollector is not filled here.
        if (isName) {
            nameCollector.add(text);
            if (longCounter.push(text)) {
                score += pageStep;
            }
        } else {
            shortCounter.push(text);
            if (shortCounter.push(text)) {
                penalty += penaltyStep;
            }
        }
    }

    public boolean isVerified() {
        return verified;
    }

    /**
     * The result depends only on the static constant minBit, not on anything recorded, so every
     * call stores the same value.
     */
    public void updateVerified() {
        this.verified = (minBit != 0);
    }

    public boolean isFlagged() {
        return flagged;
    }

    /**
     * Like updateVerified, this reads only the static constant flagBit, so repeated calls never
     * change the result.
     */
    public void updateFlagged() {
        this.flagged = (flagBit != 0);
    }

    public String getName() {
        return name;
    }

    /**
     * Synchronized, so two threads cannot both see a null listener and both attach. A second
     * attach throws IllegalStateException before anything changes, and onAttach runs while the
     * lock is still held.
     */
    public synchronized void attach(SessionListener listener) {
        if (this.listener != null) {
            throw new IllegalStateException(linkSite15(noneIndex, keyA ^ keyF));
        }
        this.listener = listener;
        listener.onAttach(this);
    }

    /**
     * Does nothing when no listener is attached; onDetach runs under the same lock as attach.
     */
    public synchronized void detach() {
        if (listener != null) {
            listener.onDetach(this);
        }
    }

    /**
     * Throws IllegalStateException instead of returning null, so callers may call it only after
     * attach has succeeded.
     */
    public SessionListener getListener() {
        if (listener == null) {
            throw new IllegalStateException(linkSite0(siteMask & allBits, seedH));
        }
        return listener;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    @Override
    public String toString() {
        // Alternates fixed label strings from the string table with live field values. A null
        // level prints as "null" through string concatenation, and the AtomicLong counters print
        // their current values.
        return linkSite1(bitsF, keyD ^ keyG)
                + getName() + linkSite2(maskF & maskD, keyC)
                + getLabel() + linkSite3(bitsE, seedM ^ seedJ)
                + isVerified() + linkSite4(threshold, seedK ^ seedD)
                + flagged + linkSite5(bitsC, seedF)
                + getLevel() + linkSite6(spanLimit, seedC ^ seedA)
                + getScore() + linkSite7(countShift, seedE)
                + getPenalty() + linkSite8(bitsA & maskC, seedG)
                + getHitCount() + linkSite9(bitsB & maskE, seedN)
                + getTotalCount() + linkSite10(nullMask & maskB, seedL)
                + startTime + linkSite11(bitsD, keyB ^ keyH);
    }

    /**
     * Bootstrap with the (Lookup, String, MethodType) shape that linkHandle looks up. It binds
     * every call site to the same static decoder, adapted to the requested type.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // Finds static method a on this class, whose type is parsed from a descriptor string
            // with this class's loader. asType then adapts it to the site type (int, long) to
            // String, and the handle is wrapped in a MutableCallSite.
            return new MutableCallSite(lookup.findStatic(VerificationSession.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(EncodedTextL.E("", (byte) 120, 69), VerificationSession.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // Any lookup or adaptation failure becomes a RuntimeException that carries the
            // requested name and type, and the original exception is kept as the cause.
            throw new RuntimeException(EncodedTextA.D("", (byte) 120, 68) + name + ErrorMessages.A("", (byte) 120, 65) + type.toString(), e);
        }
    }

    /**
     * Static constants: the int values serve as table indexes, thresholds and step sizes, and each
     * pair of longs is XORed into the seed handed to a string lookup. Changing any of them changes
     * which table entry a message reads or how it is decrypted.
     */
    private static final long keyA = Long.reverse(2567769981979917454L);
    private static final long keyF = Long.reverse(-2449958197289549824L);
    private static final int siteMask = (16 >>> 132 | 16 << -132) & ~0;
    private static final int allBits = Integer.reverse(-1);
    private static final long seedH = Long.reverse(-170418591461344114L);
    private final static int maxLength = Integer.reverse(8388608);
    private final static int errorTag = Integer.reverse(1073741824);
    private static final long keyI = Long.reverse(2567769981979917454L);
    private static final long keyE = Long.reverse(-2449958197289549824L);
    private final static int lengthMask = 196608 >>> 16 | 196608 << ~16 + 1;
    private final static int lengthLimit = (-1 >>> 176 | -1 << -176) & ~0;
    private static final long seedI = Long.reverse(-170418591461344114L);
    private final static int countBits = Integer.reverse(536870912);
    private static final long seedB = Long.reverse(2567769981979917454L);
    private static final long keyJ = Long.reverse(-2449958197289549824L);
    private static final int pageStep = 32 >>> 101 | 32 << -101, penaltyStep = 256 >>> 136 | 256 << -136;
    private final static int flagBit = 8388608 >>> 247 | 8388608 << ~247 + 1;
    private static final int minBit = Integer.reverse(Integer.MIN_VALUE);
    private final static int bitsF = Integer.reverse(-1610612736);
    private static final long keyD = Long.reverse(2567769981979917454L);
    private static final long keyG = Long.reverse(-2449958197289549824L);
    private final static int maskF = Integer.reverse(1610612736);
    private final static int maskD = -1 >>> 102 | -1 << -102;
    private static final long keyC = Long.reverse(-170418591461344114L);
    private final static int bitsE = Integer.reverse(-536870912);
    private static final long seedM = Long.reverse(2567769981979917454L), seedJ = Long.reverse(-2449958197289549824L);
    private final static int threshold = (262144 >>> 15 | 262144 << ~15 + 1) & ~0;
    private static final long seedK = Long.reverse(2567769981979917454L), seedD = Long.reverse(-2449958197289549824L);
    private static final int bitsC = Integer.reverse(-1879048192);
    private static final long seedF = Long.reverse(-170418591461344114L);
    private static final int spanLimit = 1280 >>> 39 | 1280 << -39;
    private static final long seedC = Long.reverse(2567769981979917454L), seedA = Long.reverse(-2449958197289549824L);
    private final static int countShift = 22 >>> 225 | 22 << ~225 + 1;
    private static final long seedE = Long.reverse(-170418591461344114L);
    private final static int bitsA = Integer.reverse(805306368);
    private final static int maskC = -1 >>> 193 | -1 << -193;
    private static final long seedG = Long.reverse(-170418591461344114L);
    private final static int bitsB = Integer.reverse(-1342177280);
    private final static int maskE = Integer.reverse(-1);
    private static final long seedN = Long.reverse(-170418591461344114L);
    private final static int nullMask = (57344 >>> 236 | 57344 << -236) & ~0;
    private final static int maskB = -1 >>> 177 | -1 << -177;
    private static final long seedL = Long.reverse(-170418591461344114L);
    private final static int bitsD = Integer.reverse(-268435456);
    private static final long keyB = Long.reverse(2567769981979917454L);
    private static final long keyH = Long.reverse(-2449958197289549824L);
    private final static int arraySize = 268435456 >>> 24 | 268435456 << ~24 + 1;
    private final static int tableSize = Integer.reverse(134217728);
    private final static int initialCacheSize = (655360 >>> 80 | 655360 << -80) & ~0;
    private static final int noneIndex = (0 >>> 84 | 0 << ~84 + 1) & ~0;

    /**
     * Both arrays are allocated before the static initializer below runs, which initStringTable
     * relies on; decodedStrings starts all null and is filled lazily by a.
     */
    private static String[] decodedStrings = new String[arraySize];
    private static String[] encodedStrings = new String[tableSize];

    /**
     * Written once by initStringTable and used there to derive the table's decryption key.
     */
    private static long cipherKey;

    static {
        // Order matters: the table must be filled before cacheSize is set, and before any instance
        // method can reach a call site.
        initStringTable();
        cacheSize = initialCacheSize;
    }

    // Decrypts and caches a string table entry; the bootstrap finds this method by its name "a".
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Folds the caller's seed with two fixed constants into the 64-bit value whose bytes
        // become the DES key, so each call site's seed decides the key for its entry.
        long key = seed ^ 0x7bL ^ 0x35c372cb5c28a3dL;
        // The cache is keyed only by index, so once an entry is decoded, later calls return it
        // whatever seed they pass.
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(CipherMessages.A("", (byte) 50, 65));
            }
            // Splits the key big-endian into eight bytes: for key 0x0102030405060708, key >>> 56
            // gives 0x01 for byte 0, and for byteIndex 3 the left shift by 24 leaves
            // 0x0405060708000000, so >>> 56 yields 0x04.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int byteIndex = 1; byteIndex < 8; byteIndex++) {
                keyBytes[byteIndex] = (byte) (key << byteIndex * 8 >>> 56);
            }
            // Uses an IV of eight zero bytes, so decryption depends only on the key and the
            // ciphertext.
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The entry is Base64-decoded, decrypted and read as UTF-8. A padding or block-size
            // failure propagates as a checked exception and leaves the cache entry null, so the
            // next call tries again.
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    /**
     * Fills encodedStrings with the Base64 ciphertexts that a decrypts later. Any failure here is
     * rethrown unchecked, which aborts class initialization.
     */
    private static void initStringTable() {
        try {
            // The fixed key is XORed with the same constant that a also folds into each per-site
            // key.
            cipherKey = 8160323605745452484L;
            long key = cipherKey ^ 0x35c372cb5c28a3dL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int byteIndex = 1; byteIndex < 8; byteIndex++) {
                keyBytes[byteIndex] = (byte) (key << byteIndex * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // With caseCount at 1, the loop runs only step 0, which fills entries 0 through 15 of
            // encodedStrings.
            int caseCount = 1;
            for (int step = 0; step < caseCount; step++) {
                switch (step) {
                    case 0:
                        encodedStrings[0] = EncodedTextP.F("", (byte) 108, 70);
                        encodedStrings[1] = FooterText.C("", (byte) 108, 67);
                        encodedStrings[2] = DescriptorStrings.C("", (byte) 108, 67);
                        encodedStrings[3] = EncodedTextH.F("", (byte) 108, 70);
                        encodedStrings[4] = ErrorTextTable.A("", (byte) 108, 65);
                        encodedStrings[5] = ButtonText.B("", (byte) 108, 66);
                        encodedStrings[6] = DescriptorStrings.D("", (byte) 108, 68);
                        encodedStrings[7] = EncodedTextF.F("", (byte) 108, 70);
                        encodedStrings[8] = HintText.D("", (byte) 108, 68);
                        encodedStrings[9] = EncodedTextD.A("", (byte) 108, 65);
                        encodedStrings[10] = EncodedTextL.A("", (byte) 108, 65);
                        encodedStrings[11] = EncodedTextI.E("", (byte) 108, 69);
                        encodedStrings[12] = EncodedTextO.D("", (byte) 108, 68);
                        encodedStrings[13] = EntryText.E("", (byte) 108, 69);
                        encodedStrings[14] = EncodedTextI.F("", (byte) 108, 70);
                        encodedStrings[15] = CaptionText.B("", (byte) 108, 66);
                        break;
                    case 1:
                        encodedStrings[0] = ErrorText.D("", (byte) 108, 68);
                        encodedStrings[1] = EncodedTextI.B("", (byte) 108, 66);
                        encodedStrings[2] = EncodedTextL.D("", (byte) 108, 68);
                        encodedStrings[3] = CaptionText.B("", (byte) 108, 66);
                        encodedStrings[4] = HintText.A("", (byte) 108, 65);
                        encodedStrings[5] = AlertText.D("", (byte) 108, 68);
                        encodedStrings[6] = CipherStrings.D("", (byte) 108, 68);
                        encodedStrings[7] = CipherStrings.D("", (byte) 108, 68);
                        encodedStrings[8] = AlertText.A("", (byte) 108, 65);
                        encodedStrings[9] = DetailText.C("", (byte) 108, 67);
                        encodedStrings[10] = CipherMessages.E("", (byte) 108, 69);
                        encodedStrings[11] = CaptionText.C("", (byte) 108, 67);
                        encodedStrings[12] = StringDecoderAlpha.E("", (byte) 108, 69);
                        encodedStrings[13] = CaptionText.F("", (byte) 108, 70);
                        encodedStrings[14] = DetailText.F("", (byte) 108, 70);
                        encodedStrings[15] = EncodedTextO.D("", (byte) 108, 68);
                        break;
                    case 2:
                        encodedStrings[0] = EncodedTextH.D("", (byte) 108, 68);
                        break;
                    case 4:
                        encodedStrings[0] = EncodedTextJ.E("", (byte) 108, 69);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable undeclared) {
            // Rethrows the original throwable as is, checked or not, rather than wrapping it.
            throw rethrow(undeclared);
        }
    }

    /**
     * The unchecked cast to T is erased at runtime, so checked exceptions escape without a throws
     * clause; the RuntimeException return type lets callers write throw rethrow(x), so the
     * compiler sees that control ends there.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // Resolves a string table entry through a lazily linked call site.
    private static String linkSite0(int index, long key) {
        // linkSite0 uses cell 0. The first call builds the call site through the bootstrap handle
        // and stores it, or stores the LinkageError if linking fails. Every later call reuses that
        // cell, so a failed link is rethrown on each call rather than retried.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact requires the call's static type to equal the target's, (int, long) to
            // String, so the argument types and the String cast must match siteType exactly. Any
            // exception from the decoder is rethrown unwrapped.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Looks up, in cell 1, a static method of this class with the bootstrapType signature. A
     * reflective failure is turned into the matching LinkageError and cached, so every call site
     * that needs the handle fails the same way.
     */
    private static MethodHandle linkHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1,
                        MethodHandles.lookup().findStatic(VerificationSession.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * (Lookup, String, MethodType) returning Object, which is the shape bootstrap has.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * The type every call site must have: an int table index and a long seed in, a String out.
     */
    private static MethodType siteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same pattern as linkSite0; linkSiteN uses cell N+1, since cell 1 holds the bootstrap handle,
     * so linkSite1 uses cell 2 and linkSite15 uses cell 16.
     */
    private static String linkSite1(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String linkSite2(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String linkSite3(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String linkSite4(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(5, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String linkSite5(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(6, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String linkSite6(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(7, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String linkSite7(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(8);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(8, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String linkSite8(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(9);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(9, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String linkSite9(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(10);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(10, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String linkSite10(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(11);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(11, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String linkSite11(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(12);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(12, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String linkSite12(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(13);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(13, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(13, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String linkSite13(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(14);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(14, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(14, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String linkSite14(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(15);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(15, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(15, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String linkSite15(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(16);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(16, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(16, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    // Holds the lazily linked call sites and bootstrap handle, or the error raised while linking them.
    private static final class CallSiteLinkage {
        /**
         * Seventeen slots: one for each of linkSite0 through linkSite15 plus cell 1 for the
         * bootstrap handle. A slot stays null until its first link attempt.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(17);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Publishes an entry only if the slot is still empty and then returns whatever the slot
         * holds. If two threads race on cell 5, both build entries, the first compareAndSet wins,
         * and both threads get the winner's entry, so each slot is written once.
         */
        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        /**
         * Stored failures are rethrown as the same LinkageError instance on every call; on success
         * the site or handle comes back untyped, and the caller casts it.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Invokes the bootstrap with (lookup, name, type), requires the result to be a CallSite
         * whose target type equals arguments[2], and otherwise fails. Errors pass through
         * unchanged, and any other throwable is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // Compares against arguments[2], so callers must pass the requested MethodType as
                // the third argument.
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Links a constant rather than a call site: the bootstrap must take a Lookup first and at
         * least two parameters. Its result is passed through an identity handle for the class in
         * arguments[2], which casts it to that type.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps a reflective failure to the LinkageError a JVM link would raise. A LinkageError
         * cause is returned as is; otherwise IllegalAccessException, NoSuchMethodException and
         * NoSuchFieldException become the matching error, and anything else becomes
         * IncompatibleClassChangeError. For example, a NoSuchMethodException with no cause becomes
         * a NoSuchMethodError with the same message and the exception itself as cause.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as rethrow; call sites use it so that exceptions from the decoder
         * reach the caller of linkSiteN unchanged.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
