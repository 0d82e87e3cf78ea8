/*
 * Holds one player's state for the antibot checks: name, suffix, an output connection, two shared
 * atomic counters, a score and a warning count, and two pairs of RecentEntryBuffer and
 * MessageHistory. record() sends each string to the primary or secondary pair and raises score or
 * warnings when that pair's MessageHistory reports true. The owning LoginSession is set at most
 * once through setOwner, which registers this session, and detach unregisters it. The exception
 * messages and toString labels come from a static table of Base64 DES ciphertexts. Each is
 * decrypted on first use through a method-handle call site cached in an IndyLinkage cell. The
 * static initializer sizes the tables and loads them before limit is assigned.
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

public class Session {
    /**
     * Each siteNIndex, siteNKey and optional siteNKeyMask feeds the matching decodeSiteN call: the
     * index selects the table slot, and the seed is the key, XORed with its mask where one exists.
     */
    private static long site7KeyMask;
    /**
     * Integer.reverse(0) is 0, and the static block never reassigns this field, so decodeSite12
     * always asks for slot 0.
     */
    private static int site12Index = Integer.reverse(0);
    /**
     * Added to score each time the primary MessageHistory accepts a string; the static block sets
     * it to Integer.reverse(Integer.MIN_VALUE), which moves bit 31 to bit 0 and gives 1.
     */
    private static int penaltyStep;
    private static int site9Index;
    private static int site2Index;
    /**
     * Created at construction and only handed out by getFailureCount; this class never changes it,
     * so callers count through the returned reference.
     */
    private final AtomicLong failureCount;
    private static long site14KeyMask;
    private static int site13Index;
    private static long site0KeyMask;
    private static int site11Index;
    private static long site5KeyMask;
    private static long site1Key;
    private static int site9IndexMask;
    private static int site8Index;
    private final String suffix;
    /**
     * Written only in loadEncodedStrings, where XOR with a fixed constant turns it into the DES
     * key for that method.
     */
    private static long stringKeySeed;
    /**
     * Copied into the flagged field by updateFlagged; the static block sets it to 2^28 rotated
     * right by 28, which is 1.
     */
    private static int flaggedState;
    private static int site3Index;
    private static int site1Index;
    private final String playerName;
    private static int site14Index;
    private static long site13Key;
    private static long site6KeyMask;
    private static long site14Key;
    /**
     * Changed only by record, in steps of penaltyStep.
     */
    private int score;
    private static long site10Key;
    private static long site5Key;
    private static long site15Key;
    private static int site6Index;
    /**
     * A System.nanoTime reading, meaningful only relative to another nanoTime value; it is used
     * only in toString.
     */
    private final long startTime;
    private static long site3Key;
    /**
     * Computed in the static block and copied into limit once the string table has loaded.
     */
    private static int limitSource;
    private static long site12KeyMask;
    private static long site8Key;
    private static long site2Key;
    private static int site4Index;
    /**
     * Size of the decodedStrings cache, worked out to 16 in the static block.
     */
    private static int decodedCount;
    /**
     * Set by updateFlagged and reported by isVerified.
     */
    private boolean flagged;
    private static long site11Key;
    /**
     * Receives every primary string in record before the primary filter is consulted.
     */
    private final RecentEntryBuffer primaryCounter = new RecentEntryBuffer();
    private int warnings;
    private static int site5Index;
    private static long site0Key;
    private static long site13KeyMask;
    private static int site15Index;
    /**
     * Inline initializers run before the static block, so this value is in place when the block
     * sets site12KeyMask beside it.
     */
    private static long site12Key = Long.reverse(-8935374794671531067L);
    /**
     * Target of forward; writes are skipped while it reports offline.
     */
    private final PlayerConnection sink;
    private static int site0Index;
    private final RecentEntryBuffer secondaryCounter = new RecentEntryBuffer();
    /**
     * Cache of plaintexts by slot; a null slot means that entry has not been decrypted yet, and
     * a() fills it on first request.
     */
    private static String[] decodedStrings;
    private final MessageHistory primaryFilter = new MessageHistory();
    private static int warningStep;
    private static long site4KeyMask;
    /**
     * Set by updateVerified; read by isFlagged and printed directly by toString.
     */
    private boolean verified;
    /**
     * Null until setOwner succeeds; detach leaves it in place.
     */
    private LoginSession owner;
    private static int site8IndexMask;
    private static long site4Key;
    /**
     * Base64 ciphertext for each slot, filled once by loadEncodedStrings during class
     * initialization.
     */
    private static String[] encodedStrings;
    /**
     * Assigned last in the static block from limitSource, Integer.reverse(1342177280): that value
     * is 0x50000000 with bits 30 and 28 set, reversal moves them to bits 1 and 3, giving 10.
     */
    public static final int limit;
    private static int encodedCount;
    private static int verifiedState;
    /**
     * Null until setStatusCode is first called, and it cannot be reset to null afterwards;
     * volatile makes a write on one thread visible to later getStatusCode calls on others.
     */
    @Nullable
    private volatile Integer statusCode;
    /**
     * Like failureCount, only exposed here; callers update the shared AtomicLong themselves.
     */
    private final AtomicLong requestCount;
    private final MessageHistory secondaryFilter = new MessageHistory();
    private static int site10Index;
    private static int site7Index;
    /**
     * record rejects longer strings; Integer.reverse(8388608) moves bit 23 to bit 8, so the limit
     * is 256 and a 256-character string still passes.
     */
    private static int maxLength;
    private static long site6Key;
    private static long site7Key;
    private static long site9Key;

    public RecentEntryBuffer getPrimaryCounter() {
        return this.primaryCounter;
    }

    /**
     * Returns the live AtomicLong, so increments made through it show up in later toString output.
     */
    public AtomicLong getRequestCount() {
        return this.requestCount;
    }

    @Override
    public String toString() {
        // Alternates decoded labels with current state, each label fetched with its own slot and
        // seed. The first call per site links it and may run a DES decryption. Counters print
        // through AtomicLong.toString, and a statusCode that was never set prints as null.
        return decodeSite0(site0Index, site0Key ^ site0KeyMask) + this.getPlayerName() + decodeSite1(site1Index, site1Key) + this.getSuffix() + decodeSite2(site2Index, site2Key) + this.isVerified() + decodeSite3(site3Index, site3Key) + this.verified + decodeSite4(site4Index, site4Key ^ site4KeyMask) + this.getStatusCode() + decodeSite5(site5Index, site5Key ^ site5KeyMask) + this.getScore() + decodeSite6(site6Index, site6Key ^ site6KeyMask) + this.getWarnings() + decodeSite7(site7Index, site7Key ^ site7KeyMask) + this.getRequestCount() + decodeSite8(site8Index & site8IndexMask, site8Key) + this.getFailureCount() + decodeSite9(site9Index & site9IndexMask, site9Key) + this.startTime + decodeSite10(site10Index, site10Key);
    }

    public LoginSession getOwner() {
        // Fails fast with a decoded message when setOwner has not run yet, rather than returning
        // null.
        if (this.owner == null) {
            throw new IllegalStateException(decodeSite11(site11Index, site11Key));
        }
        return this.owner;
    }

    /**
     * Synchronized with detach, so the owner check and the assignment happen as one step for
     * callers on different threads.
     */
    public synchronized void setOwner(LoginSession owner) {
        // A second call always throws, which keeps the owner fixed once set, even after detach.
        if (this.owner != null) {
            throw new IllegalStateException(decodeSite12(site12Index, site12Key ^ site12KeyMask));
        }
        this.owner = owner;
        // The field is set before register runs. A null argument is stored as null and then fails
        // here with NullPointerException, leaving the session still unowned.
        owner.register(this);
    }

    // Call-site bootstrap: binds each decode site to the static method named "a"
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType methodType) {
        try {
            // Finds the static decrypt method using a descriptor string from StringDecryptorH,
            // adapts it to the requested call-site type with asType, and wraps it in a
            // MutableCallSite; any lookup failure becomes a RuntimeException naming the site and
            // its type.
            return new MutableCallSite(lookup.findStatic(Session.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecryptorH.reveal("", (byte)118, 70), Session.class.getClassLoader())).asType(methodType));
        }
        catch (Exception e) {
            throw new RuntimeException(StringDecoderJ.decrypt("", (byte)118, 66) + name + StringDecoderH.decipher("", (byte)118, 67) + methodType.toString(), e);
        }
    }

    public void updateVerified() {
        // The static block sets verifiedState to 1, so after this call verified is true.
        this.verified = verifiedState != 0;
    }

    /**
     * The counters start at zero and startTime is captured here. score and warnings start at 0,
     * both booleans start false, and statusCode and owner start null.
     */
    public Session(PlayerConnection sink, String playerName, String suffix) {
        this.requestCount = new AtomicLong();
        this.failureCount = new AtomicLong();
        this.startTime = System.nanoTime();
        this.sink = sink;
        this.playerName = playerName;
        this.suffix = suffix;
    }

    @Nullable
    public Integer getStatusCode() {
        return this.statusCode;
    }

    public boolean isVerified() {
        // Reports the flagged field set by updateFlagged, not the verified field.
        return this.flagged;
    }

    public int getScore() {
        return this.score;
    }

    private static void loadEncodedStrings() {
        try {
            stringKeySeed = -6639439297179746367L;
            // XOR of the seed with a fixed constant gives the 64-bit value whose bytes become the
            // key.
            long key = stringKeySeed ^ 0xc423caa52dbb10fL;
            Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // Bytes are taken most significant first: for key 0x0102030405060708, (key << 8*i) >>>
            // 56 yields 01, 02, … 08 for i = 0 to 7.
            keyBytes[0] = (byte)(key >>> 56);
            int byteIndex = 1;
            while (byteIndex < 8) {
                keyBytes[byteIndex] = (byte)(key << byteIndex * 8 >>> 56);
                ++byteIndex;
            }
            // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight bytes long to match the DES block
            // size.
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int rounds = 1;
            int round = 0;
            while (round < rounds) {
                switch (round) {
                    // Round 0 fills all sixteen slots, matching encodedCount; rounds is 1, so the
                    // loop runs only this round.
                    case 0: {
                        encodedStrings[0] = StringDecoderF.unmask("", (byte)47, 69);
                        encodedStrings[1] = CipherStrings.decipher("", (byte)47, 67);
                        encodedStrings[2] = StringDecoderD.decode("", (byte)47, 65);
                        encodedStrings[3] = StringDecoderC.reveal("", (byte)47, 70);
                        encodedStrings[4] = StringDecoderB3.unmask("", (byte)47, 69);
                        encodedStrings[5] = StringCipher2.reveal("", (byte)47, 70);
                        encodedStrings[6] = StringDecoderI.decrypt("", (byte)47, 66);
                        encodedStrings[7] = StringDecoderB.unscramble("", (byte)47, 68);
                        encodedStrings[8] = StringDecoder11.decipher("", (byte)47, 67);
                        encodedStrings[9] = StringDecoderF3.reveal("", (byte)47, 70);
                        encodedStrings[10] = CaseTextDecoderC.unscramble("", (byte)47, 68);
                        encodedStrings[11] = StringDecoderB2.unscramble("", (byte)47, 68);
                        encodedStrings[12] = StringDecoderC2.unmask("", (byte)47, 69);
                        encodedStrings[13] = StringDecoderB3.decipher("", (byte)47, 67);
                        encodedStrings[14] = StringDecoderG.decode("", (byte)47, 65);
                        encodedStrings[15] = StringDecoderF3.decode("", (byte)47, 65);
                        break;
                    }
                    case 1: {
                        encodedStrings[0] = StringDecoderD.reveal("", (byte)47, 70);
                        encodedStrings[1] = StringDecoderEpsilon.reveal("", (byte)47, 70);
                        encodedStrings[2] = DescriptorDecoder.unscramble("", (byte)47, 68);
                        encodedStrings[3] = StringDecoderA.decipher("", (byte)47, 67);
                        encodedStrings[4] = StringDecoderA2.decipher("", (byte)47, 67);
                        encodedStrings[5] = StringDecryptorH.decipher("", (byte)47, 67);
                        encodedStrings[6] = StringDecryptorH.unmask("", (byte)47, 69);
                        encodedStrings[7] = CipherStrings.unscramble("", (byte)47, 68);
                        encodedStrings[8] = CaseTextDecoderC.decode("", (byte)47, 65);
                        encodedStrings[9] = StringDecoderA3.reveal("", (byte)47, 70);
                        encodedStrings[10] = StringDecoderH2.decode("", (byte)47, 65);
                        encodedStrings[11] = StringCipher2.decipher("", (byte)47, 67);
                        encodedStrings[12] = StringDecoderC2.decode("", (byte)47, 65);
                        encodedStrings[13] = StringDecoderI.unmask("", (byte)47, 69);
                        encodedStrings[14] = StringDecoder10.unscramble("", (byte)47, 68);
                        encodedStrings[15] = StringDecoderE2.unscramble("", (byte)47, 68);
                        break;
                    }
                    case 2: {
                        encodedStrings[0] = StringDecoderEpsilon.decode("", (byte)47, 65);
                        break;
                    }
                    case 4: {
                        encodedStrings[0] = CaseTextDecoderC.unmask("", (byte)47, 69);
                    }
                }
                ++round;
            }
            return;
        }
        catch (Throwable throwable) {
            // Rethrows the original throwable unchanged, so class initialization fails with the
            // real cause rather than a wrapped copy.
            throw rethrow(throwable);
        }
    }

    // Looked up by name from the call-site bootstrap; decrypts and caches one table entry
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The seed passed by each site is XORed with 3 and then with the same constant
        // loadEncodedStrings uses before it becomes the key.
        long mixed = seed ^ 3L;
        long key = mixed ^ 0xc423caa52dbb10fL;
        // Each slot is decrypted only on first request, and later calls return the cached string.
        // An index outside 0–15 throws ArrayIndexOutOfBoundsException.
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            }
            catch (Exception e) {
                // Provider lookup failures are replaced by an unchecked RuntimeException without
                // the original cause attached.
                throw new RuntimeException(StringDecoderE.decrypt("", (byte)51, 66));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(key >>> 56);
            int byteIndex = 1;
            while (byteIndex < 8) {
                keyBytes[byteIndex] = (byte)(key << byteIndex * 8 >>> 56);
                ++byteIndex;
            }
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored ciphertext, decrypts it, reads the bytes as UTF-8 and
            // caches the result. A wrong seed surfaces as BadPaddingException or a garbled string.
            Session.decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(Session.encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return Session.decodedStrings[index];
    }

    public boolean isFlagged() {
        // Reports the verified field set by updateVerified.
        return this.verified;
    }

    public AtomicLong getFailureCount() {
        return this.failureCount;
    }

    public MessageHistory getPrimaryFilter() {
        return this.primaryFilter;
    }

    public synchronized void detach() {
        // Does nothing when no owner was set. The owner is not cleared, so a repeated detach calls
        // unregister again, and setOwner keeps rejecting.
        if (this.owner != null) {
            this.owner.unregister(this);
        }
    }

    public String getPlayerName() {
        return this.playerName;
    }

    public MessageHistory getSecondaryFilter() {
        return this.secondaryFilter;
    }

    public void forward(String string) {
        // Strings are dropped silently while the sink reports offline.
        if (this.sink.isOnline()) {
            this.sink.sendAsync(string);
        }
    }

    public RecentEntryBuffer getSecondaryCounter() {
        return this.secondaryCounter;
    }

    public void record(String string, boolean primary) {
        // The length check runs before any buffer is touched, so a rejected string leaves all
        // state unchanged; a null string fails here with NullPointerException.
        if (string.length() > maxLength) {
            // The message wraps the player name and the actual length between three decoded
            // fragments.
            throw new IllegalArgumentException(decodeSite13(site13Index, site13Key ^ site13KeyMask) + this.playerName + decodeSite14(site14Index, site14Key ^ site14KeyMask) + string.length() + decodeSite15(site15Index, site15Key));
        }
        if (primary) {
            // Every primary string enters the counter whether or not the filter accepts it. For
            // example, three strings with the filter returning true twice raise score from 0 to 2.
            this.primaryCounter.addEntry(string);
            if (this.primaryFilter.addMessage(string)) {
                this.score += penaltyStep;
            }
        } else {
            this.secondaryCounter.addEntry(string);
            if (this.secondaryFilter.addMessage(string)) {
                // warningStep is 1, so each accepted secondary string adds one warning.
                this.warnings += warningStep;
            }
        }
    }

    public int getWarnings() {
        return this.warnings;
    }

    public String getSuffix() {
        return this.suffix;
    }

    public void setStatusCode(int statusCode) {
        // The int is autoboxed into the volatile Integer.
        this.statusCode = statusCode;
    }

    public void updateFlagged() {
        this.flagged = flaggedState != 0;
    }

    /**
     * The cast to T is erased at runtime, so any Throwable, checked or not, is thrown without
     * being declared. The RuntimeException return type lets callers write throw rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    private static String decodeSite0(int index, long key) {
        // Site 0 uses cell 0; cell 1 holds the bootstrap handle, and sites 1 to 15 use cells 2 to
        // 16.
        IndyLinkage indyLinkage = IndyLinkage.cells.get(0);
        if (indyLinkage == null) {
            try {
                // The first call runs the bootstrap with (lookup, name, siteType) and stores the
                // checked CallSite. If threads race, keep keeps whichever cell was stored first.
                indyLinkage = IndyLinkage.keep(0, IndyLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", Session.siteType()), null);
            }
            catch (LinkageError linkageError) {
                // A linkage failure is cached too, so every later call rethrows the same error
                // rather than retrying.
                indyLinkage = IndyLinkage.keep(0, null, linkageError);
            }
        }
        try {
            // invokeExact needs the target to be exactly (int,long)String, which IndyLinkage.site
            // verified when linking.
            return (String)((CallSite)indyLinkage.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable throwable) {
            throw IndyLinkage.pass(throwable);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Resolved once and shared by all sixteen sites, so the reflective lookup runs at most
        // once per winning thread.
        IndyLinkage cell = IndyLinkage.cells.get(1);
        if (cell == null) {
            try {
                cell = IndyLinkage.keep(1, MethodHandles.lookup().findStatic(Session.class, "", Session.bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                // ReflectiveOperationException is turned into the matching LinkageError, so it can
                // be cached and rethrown like other failures.
                cell = IndyLinkage.keep(1, null, IndyLinkage.failure(e));
            } catch (LinkageError e) { cell = IndyLinkage.keep(1, null, e); }
        }
        return (MethodHandle)cell.get();
    }

    private static MethodType bootstrapType() {
        // Matches the bootstrap signature: (Lookup, String, MethodType) returning Object.
        Class<?>[] ptypes = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, ptypes);
    }

    private static MethodType siteType() {
        // Matches the decodeSiteN parameters: (int, long) returning String.
        Class<?>[] ptypes = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, ptypes);
    }

    private static String decodeSite1(int index, long key) {
        // Cell 2; supplies the second toString label.
        IndyLinkage indyLinkage = IndyLinkage.cells.get(2);
        if (indyLinkage == null) {
            try {
                indyLinkage = IndyLinkage.keep(2, IndyLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", Session.siteType()), null);
            }
            catch (LinkageError linkageError) {
                indyLinkage = IndyLinkage.keep(2, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)indyLinkage.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable throwable) {
            throw IndyLinkage.pass(throwable);
        }
    }

    private static String decodeSite2(int index, long key) {
        // Cell 3; supplies the third toString label.
        IndyLinkage indyLinkage = IndyLinkage.cells.get(3);
        if (indyLinkage == null) {
            try {
                indyLinkage = IndyLinkage.keep(3, IndyLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", Session.siteType()), null);
            }
            catch (LinkageError linkageError) {
                indyLinkage = IndyLinkage.keep(3, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)indyLinkage.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable throwable) {
            throw IndyLinkage.pass(throwable);
        }
    }

    private static String decodeSite3(int index, long key) {
        // Cell 4; supplies the fourth toString label.
        IndyLinkage indyLinkage = IndyLinkage.cells.get(4);
        if (indyLinkage == null) {
            try {
                indyLinkage = IndyLinkage.keep(4, IndyLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", Session.siteType()), null);
            }
            catch (LinkageError linkageError) {
                indyLinkage = IndyLinkage.keep(4, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)indyLinkage.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable throwable) {
            throw IndyLinkage.pass(throwable);
        }
    }

    private static String decodeSite4(int index, long key) {
        // Cell 5; its seed arrives already XORed with site4KeyMask.
        IndyLinkage indyLinkage = IndyLinkage.cells.get(5);
        if (indyLinkage == null) {
            try {
                indyLinkage = IndyLinkage.keep(5, IndyLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", Session.siteType()), null);
            }
            catch (LinkageError linkageError) {
                indyLinkage = IndyLinkage.keep(5, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)indyLinkage.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable throwable) {
            throw IndyLinkage.pass(throwable);
        }
    }

    private static String decodeSite5(int index, long key) {
        // Cell 6; supplies the label before the score.
        IndyLinkage indyLinkage = IndyLinkage.cells.get(6);
        if (indyLinkage == null) {
            try {
                indyLinkage = IndyLinkage.keep(6, IndyLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", Session.siteType()), null);
            }
            catch (LinkageError linkageError) {
                indyLinkage = IndyLinkage.keep(6, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)indyLinkage.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable throwable) {
            throw IndyLinkage.pass(throwable);
        }
    }

    private static String decodeSite6(int index, long key) {
        // Cell 7; supplies the label before the warning count.
        IndyLinkage indyLinkage = IndyLinkage.cells.get(7);
        if (indyLinkage == null) {
            try {
                indyLinkage = IndyLinkage.keep(7, IndyLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", Session.siteType()), null);
            }
            catch (LinkageError linkageError) {
                indyLinkage = IndyLinkage.keep(7, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)indyLinkage.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable throwable) {
            throw IndyLinkage.pass(throwable);
        }
    }

    private static String decodeSite7(int index, long key) {
        // Cell 8; supplies the label before the request counter.
        IndyLinkage indyLinkage = IndyLinkage.cells.get(8);
        if (indyLinkage == null) {
            try {
                indyLinkage = IndyLinkage.keep(8, IndyLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", Session.siteType()), null);
            }
            catch (LinkageError linkageError) {
                indyLinkage = IndyLinkage.keep(8, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)indyLinkage.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable throwable) {
            throw IndyLinkage.pass(throwable);
        }
    }

    private static String decodeSite8(int index, long key) {
        // Cell 9; its index is ANDed with site8IndexMask by the caller.
        IndyLinkage indyLinkage = IndyLinkage.cells.get(9);
        if (indyLinkage == null) {
            try {
                indyLinkage = IndyLinkage.keep(9, IndyLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", Session.siteType()), null);
            }
            catch (LinkageError linkageError) {
                indyLinkage = IndyLinkage.keep(9, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)indyLinkage.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable throwable) {
            throw IndyLinkage.pass(throwable);
        }
    }

    private static String decodeSite9(int index, long key) {
        // Cell 10; its index is ANDed with site9IndexMask by the caller.
        IndyLinkage indyLinkage = IndyLinkage.cells.get(10);
        if (indyLinkage == null) {
            try {
                indyLinkage = IndyLinkage.keep(10, IndyLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", Session.siteType()), null);
            }
            catch (LinkageError linkageError) {
                indyLinkage = IndyLinkage.keep(10, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)indyLinkage.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable throwable) {
            throw IndyLinkage.pass(throwable);
        }
    }

    private static String decodeSite10(int index, long key) {
        // Cell 11; supplies the closing toString label.
        IndyLinkage indyLinkage = IndyLinkage.cells.get(11);
        if (indyLinkage == null) {
            try {
                indyLinkage = IndyLinkage.keep(11, IndyLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", Session.siteType()), null);
            }
            catch (LinkageError linkageError) {
                indyLinkage = IndyLinkage.keep(11, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)indyLinkage.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable throwable) {
            throw IndyLinkage.pass(throwable);
        }
    }

    private static String decodeSite11(int index, long key) {
        // Cell 12; used only for getOwner's failure message.
        IndyLinkage indyLinkage = IndyLinkage.cells.get(12);
        if (indyLinkage == null) {
            try {
                indyLinkage = IndyLinkage.keep(12, IndyLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", Session.siteType()), null);
            }
            catch (LinkageError linkageError) {
                indyLinkage = IndyLinkage.keep(12, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)indyLinkage.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable throwable) {
            throw IndyLinkage.pass(throwable);
        }
    }

    private static String decodeSite12(int index, long key) {
        // Cell 13; used only for setOwner's failure message.
        IndyLinkage indyLinkage = IndyLinkage.cells.get(13);
        if (indyLinkage == null) {
            try {
                indyLinkage = IndyLinkage.keep(13, IndyLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", Session.siteType()), null);
            }
            catch (LinkageError linkageError) {
                indyLinkage = IndyLinkage.keep(13, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)indyLinkage.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable throwable) {
            throw IndyLinkage.pass(throwable);
        }
    }

    private static String decodeSite13(int index, long key) {
        // Cell 14; supplies the first fragment of record's length error.
        IndyLinkage indyLinkage = IndyLinkage.cells.get(14);
        if (indyLinkage == null) {
            try {
                indyLinkage = IndyLinkage.keep(14, IndyLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", Session.siteType()), null);
            }
            catch (LinkageError linkageError) {
                indyLinkage = IndyLinkage.keep(14, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)indyLinkage.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable throwable) {
            throw IndyLinkage.pass(throwable);
        }
    }

    private static String decodeSite14(int index, long key) {
        // Cell 15; supplies the middle fragment of record's length error.
        IndyLinkage indyLinkage = IndyLinkage.cells.get(15);
        if (indyLinkage == null) {
            try {
                indyLinkage = IndyLinkage.keep(15, IndyLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", Session.siteType()), null);
            }
            catch (LinkageError linkageError) {
                indyLinkage = IndyLinkage.keep(15, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)indyLinkage.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable throwable) {
            throw IndyLinkage.pass(throwable);
        }
    }

    private static String decodeSite15(int index, long key) {
        // Cell 16, the last cell in the 17-slot array; supplies the final fragment of record's
        // length error.
        IndyLinkage indyLinkage = IndyLinkage.cells.get(16);
        if (indyLinkage == null) {
            try {
                indyLinkage = IndyLinkage.keep(16, IndyLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", Session.siteType()), null);
            }
            catch (LinkageError linkageError) {
                indyLinkage = IndyLinkage.keep(16, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)indyLinkage.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable throwable) {
            throw IndyLinkage.pass(throwable);
        }
    }

    static {
        site12KeyMask = Long.reverse(-4611686018427387904L);
        // (x >>> n | x << -n) rotates right by n mod 32, and ~27 + 1 equals -27; here 2^27 rotated
        // right by 27 gives 1.
        site11Index = (134217728 >>> 27 | 134217728 << ~27 + 1) & ~0;
        site11Key = Long.reverse(4899683260610632645L);
        // Gives 256, the longest string record accepts.
        maxLength = Integer.reverse(8388608);
        site13Index = Integer.reverse(1073741824);
        site13Key = Long.reverse(-8935374794671531067L);
        site13KeyMask = Long.reverse(-4611686018427387904L);
        site14Index = (1572864 >>> 51 | 1572864 << -51) & ~0;
        site14Key = Long.reverse(-8935374794671531067L);
        site14KeyMask = Long.reverse(-4611686018427387904L);
        site15Index = Integer.reverse(536870912);
        site15Key = Long.reverse(4899683260610632645L);
        penaltyStep = Integer.reverse(Integer.MIN_VALUE);
        // Shift distances use only the low five bits: 116 mod 32 is 20 and -116 mod 32 is 12, so
        // 2^20 >>> 20 is 1, 2^20 << 12 overflows to 0, and warningStep is 1.
        warningStep = 1048576 >>> 116 | 1048576 << -116;
        verifiedState = Integer.reverse(Integer.MIN_VALUE);
        flaggedState = (268435456 >>> 28 | 268435456 << ~28 + 1) & ~0;
        site0Index = Integer.reverse(-1610612736);
        site0Key = Long.reverse(-8935374794671531067L);
        site0KeyMask = Long.reverse(-4611686018427387904L);
        site1Index = 6291456 >>> 244 | 6291456 << ~244 + 1;
        site1Key = Long.reverse(4899683260610632645L);
        site2Index = 14336 >>> 107 | 14336 << -107;
        site2Key = Long.reverse(4899683260610632645L);
        site3Index = Integer.reverse(268435456);
        site3Key = Long.reverse(4899683260610632645L);
        site4Index = (288 >>> 69 | 288 << ~69 + 1) & ~0;
        site4Key = Long.reverse(-8935374794671531067L);
        site4KeyMask = Long.reverse(-4611686018427387904L);
        site5Index = (-1610612736 >>> 220 | -1610612736 << -220) & ~0;
        site5Key = Long.reverse(-8935374794671531067L);
        site5KeyMask = Long.reverse(-4611686018427387904L);
        site6Index = 44 >>> 130 | 44 << ~130 + 1;
        site6Key = Long.reverse(-8935374794671531067L);
        site6KeyMask = Long.reverse(-4611686018427387904L);
        site7Index = 805306368 >>> 58 | 805306368 << ~58 + 1;
        site7Key = Long.reverse(-8935374794671531067L);
        site7KeyMask = Long.reverse(-4611686018427387904L);
        site8Index = Integer.reverse(-1342177280);
        // Integer.reverse(-1) is still -1, so ANDing site8Index with this mask leaves the index
        // unchanged.
        site8IndexMask = Integer.reverse(-1);
        site8Key = Long.reverse(4899683260610632645L);
        site9Index = 229376 >>> 110 | 229376 << ~110 + 1;
        // Rotating -1 by any amount gives -1, so site9Index also passes through unchanged.
        site9IndexMask = (-1 >>> 12 | -1 << -12) & ~0;
        site9Key = Long.reverse(4899683260610632645L);
        site10Index = (-268435456 >>> 220 | -268435456 << ~220 + 1) & ~0;
        site10Key = Long.reverse(4899683260610632645L);
        // 145 mod 32 is 17, so 2^21 >>> 17 gives 16 and the left shift by 15 overflows to 0,
        // making the cache 16 slots long.
        decodedCount = (2097152 >>> 145 | 2097152 << -145) & ~0;
        // Reversing 2^27 moves bit 27 to bit 4, giving 16 ciphertext slots, the same as the cache.
        encodedCount = Integer.reverse(134217728);
        limitSource = Integer.reverse(1342177280);
        decodedStrings = new String[decodedCount];
        // Both arrays must exist before loadEncodedStrings writes into encodedStrings, or it would
        // throw NullPointerException.
        encodedStrings = new String[encodedCount];
        Session.loadEncodedStrings();
        // The final static limit is assigned only after the table has loaded; a load failure
        // aborts class initialization before this point.
        limit = limitSource;
    }

    /**
     * Holds one linked result, or the LinkageError raised while linking it, per slot of a shared
     * 17-cell array.
     */
    private static final class IndyLinkage {
        static final AtomicReferenceArray<IndyLinkage> cells = new AtomicReferenceArray(17);
        final Object value;
        final LinkageError error;

        IndyLinkage(Object value, LinkageError error) { this.value = value; this.error = error; }

        static IndyLinkage keep(int n, Object value, LinkageError error) {
            // compareAndSet keeps the first stored cell, and reading back afterwards makes racing
            // threads all use that same cell.
            cells.compareAndSet(n, null, new IndyLinkage(value, error));
            return cells.get(n);
        }

        Object get() {
            // A stored error is thrown on every call, so a failed link stays failed.
            if (this.error != null) throw this.error;
            return this.value;
        }

        static Object site(MethodHandle bootstrap, Object ... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                // Checks that the bootstrap returned a CallSite and that its target type equals
                // the requested type in args[2]; either mismatch is wrapped in
                // BootstrapMethodError.
                if (!(result instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite)result).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return result;
            } catch (Error e) {
                // Errors pass through unchanged, while any other throwable is wrapped.
                throw e;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle bootstrap, Object ... args) {
            try {
                // Requires the bootstrap to take a Lookup first and at least two parameters, then
                // converts its result to the class given in args[2] through an identity handle.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return MethodHandles.identity((Class)args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            // A LinkageError cause is returned as is. Otherwise the later checks override earlier
            // ones, so NoSuchMethodException becomes NoSuchMethodError and an unmatched type stays
            // IncompatibleClassChangeError.
            if (e.getCause() instanceof LinkageError) return (LinkageError)e.getCause();
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) error = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) error = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) error = new NoSuchFieldError(e.getMessage());
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            // Same unchecked rethrow as Session.rethrow; the erased cast lets checked throwables
            // escape from a method with no throws clause for them.
            T t = (T)throwable;
            throw t;
        }
    }
}
