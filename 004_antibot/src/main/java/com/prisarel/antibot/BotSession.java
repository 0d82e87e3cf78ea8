/*
 * Keeps the state of one session: two pattern sets with hit counters, two ring buffers of recent
 * strings, checked and blocked flags, an optional handle, two counters, a creation time, and a
 * link to one SessionHandler made by attach. record sends each string to one buffer and one
 * pattern set, chosen by its boolean argument, and counts matches; it rejects strings longer than
 * 256 characters. None of the fixed text pieces used in toString and in the exception messages is
 * a literal. Each piece comes from a helper that links a call site once, stores it in Linkage, and
 * calls through it to a(int, long), which decrypts one slot of a static table and caches the
 * result. The static block must allocate both arrays and fill the table before any text helper
 * runs.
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

/**
 * Per-instance fields hold the session state; the static fields below only feed the text lookup
 * and a few numeric settings computed at class initialization.
 */
public class BotSession {

    /**
     * Assigned last in the static block from exportedValue, which works out to 10, so it is
     * readable only after the table has been filled without error.
     */
    public static final int EXPORTED_VALUE;

    /**
     * A plain int raised only by record, by firstHitStep (1) for each string that firstPatterns
     * matches; it is not atomic, unlike attemptCount and counter.
     */
    private int firstHitCount;
    /**
     * Returned as-is by patternA, so callers can change the patterns that record checks against.
     */
    private final PatternSet firstPatterns = new PatternSet();
    private final PatternSet secondPatterns = new PatternSet();
    private int secondHitCount;

    /**
     * Also written into the oversize message built by record, between the first two text pieces.
     */
    private final String label;

    private final String tag;
    /**
     * Both flags start false and only the update methods change them; each update sets its flag to
     * true, because checkedFlag and blockedFlag are both 1.
     */
    private boolean checked;
    private boolean blocked;
    /**
     * No method in this class changes this value; callers get the AtomicLong itself from
     * getAttemptCount and update it there.
     */
    private final AtomicLong attemptCount = new AtomicLong();
    /**
     * Gets every string passed to record with pattern1 true; pendingStrings gets the rest.
     */
    private final RecentEntryRingBuffer encodedStrings = new RecentEntryRingBuffer();
    private final RecentEntryRingBuffer pendingStrings = new RecentEntryRingBuffer();
    /**
     * Used only by fetchIfReady.
     */
    private final PlayerConnection cachedConfigSource;
    private final AtomicLong counter = new AtomicLong();
    /**
     * Taken from System.nanoTime, so it can only be compared with other nanoTime readings in the
     * same JVM, not read as a wall-clock time.
     */
    private final long createdAt;
    /**
     * Null until setHandle is first called; volatile, so a value set on one thread is seen by
     * getHandle on another.
     */
    @Nullable
    private volatile Integer nullableHandle;

    /**
     * Set once by attach; detach calls unregister but leaves this field set.
     */
    private SessionHandler session;

    /**
     * The session is not attached here; attach must be called before requireSession can return.
     */
    public BotSession(PlayerConnection cachedConfigSource, String label, String tag) {
        this.createdAt = System.nanoTime();
        this.cachedConfigSource = cachedConfigSource;
        this.label = label;
        this.tag = tag;
    }

    public int firstHits() {
        return firstHitCount;
    }

    /**
     * When the source is not ready the text is dropped and nothing is queued or reported.
     */
    public void fetchIfReady(String text) {
        if (this.cachedConfigSource.isReady()) {
            this.cachedConfigSource.fetch(text);
        }
    }

    public PatternSet patternA() {
        return this.firstPatterns;
    }

    public PatternSet patternB() {
        return this.secondPatterns;
    }

    @Override
    public String toString() {
        // Alternates decrypted text pieces with field values. The pieces use table slots 5 through
        // 15 in order, for example labelText gets 5 & -1 = 5 and closingText gets 15. A plain key
        // field is passed for some pieces and the XOR of two fields for others, and a(int, long)
        // mixes in more bits. Any decryption or linking failure is thrown out of toString
        // unchanged, even checked exceptions.
        return labelText(labelTextIndex & labelTextMask, labelTextKey) + this.getLabel()
                + tagText(tagTextIndex, tagTextKey ^ tagTextKeyMask) + this.getTag()
                + blockedText(blockedTextIndex, blockedTextKey) + this.isBlocked()
                + checkedText(checkedTextIndex & checkedTextMask, checkedTextKey) + this.checked
                + handleText(handleTextIndex & handleTextMask, handleTextKey) + this.getHandle()
                + firstHitsText(firstHitsTextIndex, firstHitsTextKey ^ firstHitsTextKeyMask) + this.firstHits()
                + secondHitsText(secondHitsTextIndex, secondHitsTextKey) + this.getSecondHits()
                + attemptCountText(attemptCountTextIndex, attemptCountTextKey ^ attemptCountTextKeyMask) + this.getAttemptCount()
                + counterText(counterTextIndex, counterTextKey) + this.getCounter()
                + createdAtText(createdAtTextIndex, createdAtTextKey ^ createdAtTextKeyMask) + this.createdAt
                + closingText(closingTextIndex, closingTextKey ^ closingTextKeyMask);
    }

    public boolean isChecked() {
        return this.checked;
    }

    @Nullable
    public Integer getHandle() {
        return this.nullableHandle;
    }

    /**
     * Not synchronized, unlike attach and detach. The message comes from table slot 1, because 1 &
     * -1 = 1.
     */
    public SessionHandler requireSession() {
        if (this.session == null) {
            throw new IllegalStateException(missingSessionText(missingSessionIndex & missingSessionMask, missingSessionKey));
        } else {
            return this.session;
        }
    }

    public AtomicLong getAttemptCount() {
        return this.attemptCount;
    }

    public int getSecondHits() {
        return this.secondHitCount;
    }

    /**
     * checkedFlag is 1, so this always sets checked to true; there is no method that clears it.
     */
    public void updateChecked() {
        this.checked = checkedFlag != 0;
    }

    public String getTag() {
        return this.tag;
    }

    public void updateBlocked() {
        this.blocked = blockedFlag != 0;
    }

    /**
     * The int is autoboxed into the volatile Integer, after which getHandle no longer returns
     * null.
     */
    public void setHandle(int handle) {
        this.nullableHandle = handle;
    }

    public RecentEntryRingBuffer getPendingStrings() {
        return this.pendingStrings;
    }

    public boolean isBlocked() {
        return this.blocked;
    }

    public String getLabel() {
        return this.label;
    }

    public AtomicLong getCounter() {
        return this.counter;
    }

    public RecentEntryRingBuffer getEncodedStrings() {
        return this.encodedStrings;
    }

    /**
     * Does nothing if attach was never called. Because the session field is not cleared, a later
     * attach still throws and requireSession still returns the old handler.
     */
    public synchronized void detach() {
        if (this.session != null) {
            this.session.unregister(this);
        }
    }

    /**
     * Throws even when the same handler is passed again. The field is set before register is
     * called, so register already sees the session as attached.
     */
    public synchronized void attach(SessionHandler session) {
        if (this.session != null) {
            throw new IllegalStateException(alreadyAttachedText(alreadyAttachedIndex, alreadyAttachedKey ^ alreadyAttachedKeyMask));
        } else {
            this.session = session;
            session.register(this);
        }
    }

    public void record(String encoded, boolean pattern1) {
        // maxMessageLength is Integer.reverse(2^23) = 2^8 = 256, so a 256-character string is
        // accepted and a 257-character one is rejected. A null string fails here with a
        // NullPointerException. The message is made from slots 2, 3 and 4, with the label and the
        // length placed between them.
        if (encoded.length() > maxMessageLength) {
            throw new IllegalArgumentException(oversizedStartText(oversizedStartIndex, oversizedStartKey) + this.label
                    + oversizedMiddleText(oversizedMiddleIndex, oversizedMiddleKey) + encoded.length()
                    + oversizedEndText(oversizedEndIndex, oversizedEndKey ^ oversizedEndKeyMask));
        } else {
            // The string is added to the buffer before the pattern check, so it is stored whether
            // or not it matches.
            if (pattern1) {
                this.encodedStrings.add(encoded);
                if (this.firstPatterns.matches(encoded)) {
                    // firstHitStep and secondHitStep are both 1, so each matching string adds one
                    // to its counter.
                    this.firstHitCount += firstHitStep;
                }
            } else {
                this.pendingStrings.add(encoded);
                if (this.secondPatterns.matches(encoded)) {
                    this.secondHitCount += secondHitStep;
                }
            }
        }
    }

    /**
     * Holds 10 once the static block has run; it exists only so that EXPORTED_VALUE can be
     * assigned at the end of that block.
     */
    private static int exportedValue;
    /**
     * XORed with a fixed constant in initEncodedTable to make the eight-byte key for the table.
     */
    private static long tableSeed;
    // Encrypted string table, decrypted on demand by a(int, long) into decodedCache
    private static String[] encodedTable;
    /**
     * Slot i holds the decrypted text of encodedTable[i] once a(int, long) has been called for i;
     * until then it is null.
     */
    private static String[] decodedCache;
    /**
     * Both sizes are Integer.reverse(2^27) = 16, so valid slots run from 0 to 15, and every index
     * field below falls in that range.
     */
    private static int decodedCacheSize;
    private static int encodedTableSize;

    // Index/key pairs of the encrypted text pieces used below
    private static int alreadyAttachedIndex = 0 >>> 144 | 0 << ~144 + 1;
    /**
     * Several key fields are computed from the same Long.reverse input; what differs between
     * pieces is the index and whether a mask is XORed in.
     */
    private static long alreadyAttachedKey = Long.reverse(931979958774453991L);
    private static long alreadyAttachedKeyMask;
    private static int missingSessionIndex;
    private static int missingSessionMask;
    private static long missingSessionKey;
    /**
     * The largest string length that record accepts.
     */
    private static int maxMessageLength;
    private static int oversizedStartIndex;
    private static long oversizedStartKey;
    private static int oversizedMiddleIndex;
    private static long oversizedMiddleKey;
    private static int oversizedEndIndex;
    private static long oversizedEndKey;
    private static long oversizedEndKeyMask;
    private static int firstHitStep;
    private static int secondHitStep;
    private static int checkedFlag;
    private static int blockedFlag;
    private static int labelTextIndex;
    private static int labelTextMask;
    private static long labelTextKey;
    private static int tagTextIndex;
    private static long tagTextKey;
    private static long tagTextKeyMask;
    private static int blockedTextIndex;
    private static long blockedTextKey;
    private static int checkedTextIndex;
    private static int checkedTextMask;
    private static long checkedTextKey;
    private static int handleTextIndex;
    private static int handleTextMask;
    private static long handleTextKey;
    private static int firstHitsTextIndex;
    private static long firstHitsTextKey;
    private static long firstHitsTextKeyMask;
    private static int secondHitsTextIndex;
    private static long secondHitsTextKey;
    private static int attemptCountTextIndex;
    private static long attemptCountTextKey;
    private static long attemptCountTextKeyMask;
    private static int counterTextIndex;
    private static long counterTextKey;
    private static int createdAtTextIndex;
    private static long createdAtTextKey;
    private static long createdAtTextKeyMask;
    private static int closingTextIndex;
    private static long closingTextKey;
    private static long closingTextKeyMask;

    static {
        // Most ints here are rotations or bit reversals of a constant. For example, 128 >>> 167 |
        // 128 << -167 is a right rotation by 7, since shift distances are taken mod 32, giving 1.
        // Integer.reverse(2^30) gives 2.
        alreadyAttachedKeyMask = Long.reverse(7349874591868649472L);
        missingSessionIndex = 128 >>> 167 | 128 << -167;
        // Rotating -1 always gives -1, so every "& mask" on an index leaves the index unchanged.
        missingSessionMask = (-1 >>> 0 | -1 << -0) & ~0;
        missingSessionKey = Long.reverse(7705393798339679975L);
        maxMessageLength = Integer.reverse(8388608);
        oversizedStartIndex = Integer.reverse(1073741824);
        oversizedStartKey = Long.reverse(7705393798339679975L);
        // 1610612736 is 0x60000000; a right rotation by 221 mod 32 = 29 gives 3, and the
        // left-shifted part overflows to 0.
        oversizedMiddleIndex = 1610612736 >>> 221 | 1610612736 << -221;
        oversizedMiddleKey = Long.reverse(7705393798339679975L);
        oversizedEndIndex = Integer.reverse(536870912);
        oversizedEndKey = Long.reverse(931979958774453991L);
        oversizedEndKeyMask = Long.reverse(7349874591868649472L);
        // Integer.reverse(Integer.MIN_VALUE) moves the sign bit to bit 0, giving 1.
        firstHitStep = Integer.reverse(Integer.MIN_VALUE);
        secondHitStep = 262144 >>> 210 | 262144 << -210;
        checkedFlag = Integer.reverse(Integer.MIN_VALUE);
        blockedFlag = Integer.reverse(Integer.MIN_VALUE);
        // 10485760 is 10 * 2^20; a right rotation by 85 mod 32 = 21 gives 5, which is the slot
        // used for the first toString piece.
        labelTextIndex = (10485760 >>> 85 | 10485760 << -85) & ~0;
        labelTextMask = (-1 >>> 15 | -1 << ~15 + 1) & ~0;
        labelTextKey = Long.reverse(7705393798339679975L);
        tagTextIndex = 192 >>> 5 | 192 << ~5 + 1;
        tagTextKey = Long.reverse(931979958774453991L);
        tagTextKeyMask = Long.reverse(7349874591868649472L);
        // Integer.reverse(0xE0000000) gives 7. The remaining reversals produce 8 through 15 in the
        // same way, for example 0x50000000 reverses to 0b1010 = 10.
        blockedTextIndex = Integer.reverse(-536870912);
        blockedTextKey = Long.reverse(7705393798339679975L);
        checkedTextIndex = Integer.reverse(268435456);
        checkedTextMask = -1 >>> 44 | -1 << -44;
        checkedTextKey = Long.reverse(7705393798339679975L);
        handleTextIndex = Integer.reverse(-1879048192);
        handleTextMask = -1 >>> 161 | -1 << ~161 + 1;
        handleTextKey = Long.reverse(7705393798339679975L);
        firstHitsTextIndex = Integer.reverse(1342177280);
        firstHitsTextKey = Long.reverse(931979958774453991L);
        firstHitsTextKeyMask = Long.reverse(7349874591868649472L);
        secondHitsTextIndex = Integer.reverse(-805306368);
        secondHitsTextKey = Long.reverse(7705393798339679975L);
        attemptCountTextIndex = Integer.reverse(805306368);
        attemptCountTextKey = Long.reverse(931979958774453991L);
        attemptCountTextKeyMask = Long.reverse(7349874591868649472L);
        counterTextIndex = Integer.reverse(-1342177280);
        counterTextKey = Long.reverse(7705393798339679975L);
        createdAtTextIndex = (56 >>> 34 | 56 << ~34 + 1) & ~0;
        createdAtTextKey = Long.reverse(931979958774453991L);
        createdAtTextKeyMask = Long.reverse(7349874591868649472L);
        closingTextIndex = Integer.reverse(-268435456);
        closingTextKey = Long.reverse(931979958774453991L);
        closingTextKeyMask = Long.reverse(7349874591868649472L);
        // Both arrays must be created before initEncodedTable runs, because it writes into
        // encodedTable and a(int, long) reads both arrays.
        decodedCacheSize = Integer.reverse(134217728);
        encodedTableSize = Integer.reverse(134217728);
        // A rotation by 64 mod 32 = 0 leaves 10 unchanged.
        exportedValue = (10 >>> 64 | 10 << -64) & ~0;
        decodedCache = new String[decodedCacheSize];
        encodedTable = new String[encodedTableSize];
        // Any exception thrown here propagates out of the static initializer, so the class fails
        // to initialize and EXPORTED_VALUE is never set.
        initEncodedTable();
        EXPORTED_VALUE = exportedValue;
    }

    // Decrypts and caches entry idx of the encoded table; looked up by name from c
    private static String a(int idx, long keyBase) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key is the value the caller passed, XORed with 0x66 and with the same constant that
        // initEncodedTable uses. For a call such as tagText, the result is tagTextKey ^
        // tagTextKeyMask ^ 0x66 ^ 0xa599de616e287009.
        long key = keyBase ^ 0x66L ^ 0xa599de616e287009L;
        // Only the first call for a slot decrypts; later calls return the cached String. The cache
        // check is not synchronized, so two threads arriving at once may both decrypt and both
        // write the same text.
        if (decodedCache[idx] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            // A new Cipher and SecretKeyFactory are created for every slot that is decrypted, not
            // shared between calls.
            try {
                cipher = Cipher.getInstance(new String(new byte[]{68, (byte) (20 + 49), 83, (byte) (10 + 37),
                        (byte) (40 + 27), (byte) (37 + 29), (byte) (38 + 29), (byte) (17 + 30), (byte) (62 + 18),
                        (byte) (13 + 62), (byte) (48 + 19), (byte) (74 + 9), (byte) (33 + 20), (byte) (75 + 5),
                        (byte) (31 + 66), (byte) (19 + 81), (byte) (89 + 11), (byte) (79 + 26), (byte) (13 + 97),
                        (byte) (62 + 41)}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, (byte) (39 + 44)}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Failure to obtain either algorithm is turned into an unchecked RuntimeException,
                // while the checked exceptions declared on this method come from key setup and
                // decryption.
                throw new RuntimeException(BootstrapTextsH.decipher("\u0568\u0575\u0574\u0537\u0577\u0573\u056e\u0577\u0582\u0571\u053e\u0571\u057f\u0586\u057c\u0576\u0584\u058a\u0546\u08ce\u08d5\u08e1\u08e1\u08bf\u08d6\u08d3\u08dc\u08c8\u08c4\u08d6\u08be", (byte) 112, 67));
            }
            // Splits the long into eight bytes, most significant first. For example,
            // 0x0102030405060708 gives bytes 01 through 08, because shifting left by i*8 and then
            // unsigned right by 56 isolates byte i.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }

            // Mode 2 is Cipher.DECRYPT_MODE. The DES key is built from the eight key bytes, and
            // the IV is eight bytes long.
            cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The table entry is Base64 text; it is decoded to bytes, decrypted, and the plaintext
            // is read as UTF-8.
            decodedCache[idx] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedTable[idx])), StandardCharsets.UTF_8);
        }
        return decodedCache[idx];
    }

    private static void initEncodedTable() {
        try {
            // The seed is stored in a static field before the key is derived from it.
            tableSeed = -1771303106232912080L;
            long key = tableSeed ^ 0xa599de616e287009L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (15 + 53), (byte) (10 + 59),
                    (byte) (17 + 66), (byte) (23 + 24), (byte) (27 + 40), (byte) (65 + 1), (byte) (21 + 46),
                    (byte) (10 + 37), (byte) (4 + 76), 75, (byte) (59 + 8), (byte) (9 + 74), (byte) (42 + 11),
                    (byte) (47 + 33), 97, (byte) (3 + 97), (byte) (84 + 16), (byte) (65 + 40), (byte) (73 + 37),
                    (byte) (15 + 88)}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (67 + 1), 69,
                    (byte) (70 + 13)}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }

            cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // len is 1, so the loop runs once with i = 0, and the case 0 branch fills all 16 slots
            // from 0 to 15.
            for (int i = 0, len = 1; i < len; ++i) {
                switch (i) {
                    case 0:
                        // Each slot gets the result of a static helper call that takes a string
                        // and two numbers; a(int, long) later Base64-decodes and decrypts what is
                        // stored.
                        encodedTable[0] = BootstrapTextsD.unmask("\u0540\u0543\u052c\u052a\u0512\u0550\u0547\u0523\u0535\u0526\u0556\u0534\u052e\u054f\u054f\u052f\u0552\u0555\u0533\u054f\u054f\u0550\u055d\u055d\u0544\u0533\u056a\u055a\u055e\u052d\u0550\u053d\u054f\u0544\u0551\u054a\u052f\u054b\u0555\u0530\u054c\u0572\u056d\u0540", (byte) 28, 69);
                        encodedTable[1] = GuiTexts.decrypt("\u0471\u0474\u045d\u045b\u0443\u0481\u0478\u0454\u0466\u0457\u0488\u0444\u0482\u047f\u045c\u0484\u0468\u046f\u046a\u045e\u0456\u047f\u0451\u048a\u048d\u0451\u046b\u045d\u048f\u046a\u048b\u045d", (byte) 28, 68);
                        encodedTable[2] = ArrayDecoder.reveal("\u0519\u0543\u0545\u054a\u0535\u0515\u0555\u0524\u0543\u0559\u0550\u0556\u0539\u0553\u0538\u054e\u0513\u0532\u055d\u054c\u053f\u055f\u0548\u055f\u0567\u0520\u0555\u055e\u053e\u0549\u0537\u0559", (byte) 28, 70);
                        encodedTable[3] = ByteStringReader.decipher("\u043e\u044d\u0474\u0483\u046f\u0488\u045a\u0441\u0462\u0462\u048d\u0476\u0444\u0477\u0480\u045a\u0468\u045e\u048d\u0485\u0456\u0495\u045c\u045d", (byte) 28, 67);
                        encodedTable[4] = AccountTexts.decode("\u012b\u011c\u0110\u012d\u0124\u0116\u0115\u0134\u012b\u0104\u010e\u00ff", (byte) 28, 66);
                        encodedTable[5] = BootstrapTextsH.reveal("\u0548\u052a\u051b\u0550\u0514\u0514\u054d\u054f\u0550\u0545\u053b\u0535\u051a\u0527\u0534\u053e\u0555\u0518\u055b\u0555\u055f\u0520\u0519\u053e\u0542\u0569\u056a\u055b\u056e\u054e\u0568\u0549\u052f\u0549\u0566\u0543\u0568\u0543\u0548\u0555\u0570\u0576\u054b\u0540", (byte) 28, 70);
                        encodedTable[6] = DescriptorDecoder.decrypt("\u0434\u0474\u046c\u0443\u045b\u0475\u047d\u0448\u0485\u0477\u0448\u045d\u045c\u0446\u047f\u046a\u048f\u0450\u046b\u0474\u0471\u0495\u045c\u045d", (byte) 28, 68);
                        encodedTable[7] = EncodedStrings03.unmask("\u0528\u0529\u051e\u0550\u0556\u052f\u0522\u0535\u0519\u052e\u0549\u0520", (byte) 28, 69);
                        encodedTable[8] = EncodedStrings13.decode("\u0102\u00ef\u0111\u010a\u0106\u00f4\u00ff\u0123\u0116\u0128\u012c\u0117\u0135\u0114\u0134\u013f\u00fb\u010e\u013f\u012c\u0145\u0125\u0141\u0101\u011c\u013b\u011b\u014c\u013b\u014a\u0106\u011f", (byte) 28, 66);
                        encodedTable[9] = PathStringC.decipher("\u043e\u0456\u046c\u0459\u0440\u0468\u0442\u0466\u047e\u0448\u046a\u046e\u047e\u0465\u045f\u046b\u044c\u045c\u0450\u0469\u0468\u0491\u0476\u0455\u049b\u0489\u0452\u048c\u045d\u048c\u0490\u0457", (byte) 28, 67);
                        encodedTable[10] = ErrorMessageDecoder.decode("\u011b\u00fa\u011c\u010e\u0112\u0122\u0106\u0137\u0107\u0109\u0104\u0113\u0135\u0115\u011e\u00f5\u00fe\u012e\u0111\u0140\u0130\u0133\u010a\u010b", (byte) 28, 66);
                        encodedTable[11] = CaptchaTexts.decode("\u00ef\u012b\u0111\u0103\u00eb\u0105\u012b\u0132\u00ea\u00ef\u0105\u00fa\u00fc\u0135\u0131\u0130\u0138\u011f\u0141\u0103\u0138\u0143\u010a\u010b", (byte) 28, 66);
                        encodedTable[12] = MessageStringDC.decipher("\u0454\u047b\u0477\u0478\u0476\u043f\u0467\u0487\u0463\u0456\u047b\u0464\u045d\u0478\u0458\u044b\u0492\u0468\u0488\u048f\u0489\u046f\u045c\u045d", (byte) 28, 67);
                        encodedTable[13] = DescriptorDecoder.decrypt("\u045c\u047a\u044d\u0455\u0461\u045b\u0488\u0463\u0466\u0479\u047e\u0480\u0488\u044a\u046c\u0443\u0470\u0487\u0463\u0471\u044d\u045f\u045c\u045d", (byte) 28, 68);
                        encodedTable[14] = BootstrapTextsF.reveal("\u053d\u0531\u053d\u0545\u052a\u0554\u0553\u052b\u0538\u0556\u0544\u0526\u0557\u0539\u0535\u052f\u0534\u055b\u0522\u0565\u0550\u0555\u0533\u0526\u0524\u0547\u0557\u0554\u056b\u053a\u054b\u053c", (byte) 28, 70);
                        encodedTable[15] = TableStringDecoder.decrypt("\u0479\u045c\u045f\u0481\u043e\u0484\u0477\u045d\u0468\u0473\u0468\u0451", (byte) 28, 68);
                        break;
                    case 1:
                        encodedTable[0] = BootstrapTextsH.unscramble("\u011f\u0122\u010b\u0109\u00f1\u012f\u0126\u0102\u0114\u0105\u0135\u0113\u010d\u012e\u012e\u010e\u0131\u0134\u0112\u012e\u012e\u012f\u013c\u013c\u0123\u0112\u0149\u0139\u013d\u010c\u012f\u011c\u014e\u0108\u0147\u0144\u0135\u010b\u010e\u0142\u014b\u0157\u0122\u011f", (byte) 28, 65);
                        encodedTable[1] = EncodedStrings01.decode("\u011f\u0122\u010b\u0109\u00f1\u012f\u0126\u0102\u0114\u0105\u0136\u00f2\u0130\u012d\u010a\u0132\u0116\u011d\u0118\u010c\u0104\u0130\u0113\u0133\u011a\u011f\u0142\u0145\u0136\u013a\u012b\u010d\u0121\u0108\u011f\u0134\u014b\u0131\u0113\u014c\u0130\u0154\u012a\u011f", (byte) 28, 66);
                        encodedTable[2] = EncodedStrings03.decipher("\u044a\u0474\u0476\u047b\u0466\u0446\u0486\u0455\u0474\u048a\u0481\u0487\u046a\u0484\u0469\u047f\u0444\u0463\u048e\u047d\u0470\u0492\u0464\u0495\u0466\u0492\u0468\u0472\u046e\u0478\u0471\u0472\u0493\u047e\u0472\u0470\u0498\u0480\u0476\u0466\u048b\u04ac\u0480\u0471", (byte) 28, 67);
                        encodedTable[3] = CaptchaTexts.decode("\u00ec\u00fb\u0122\u0131\u011d\u0136\u0108\u00ef\u0110\u0110\u0139\u00f6\u010c\u0135\u012c\u011d\u0135\u0131\u013d\u0102\u0139\u0139\u011f\u0146\u0113\u0125\u013b\u0128\u0120\u0138\u012a\u0123", (byte) 28, 66);
                        encodedTable[4] = DescriptorDecoder.decode("\u00fc\u010d\u0112\u00ed\u012e\u0128\u0108\u0111\u010f\u0116\u00fa\u0117\u0130\u011c\u012a\u013c\u0129\u010f\u00f9\u013c\u0136\u0133\u010a\u010b", (byte) 28, 66);
                        encodedTable[5] = GuiTexts.decipher("\u0479\u045b\u044c\u0481\u0445\u0445\u047e\u0480\u0481\u0476\u046c\u0466\u044b\u0458\u0465\u046f\u0486\u0449\u048c\u0486\u0490\u0451\u044a\u046f\u0473\u049a\u049b\u048c\u049f\u047f\u0499\u047a\u049a\u0477\u0484\u0470\u0491\u047d\u0470\u0464\u049c\u049b\u04a2\u0471", (byte) 28, 67);
                        encodedTable[6] = BootstrapTextsD.unmask("\u0503\u0543\u053b\u0512\u052a\u0544\u054c\u0517\u0554\u0546\u0519\u053b\u0535\u052a\u0537\u051c\u051b\u054c\u0562\u0520\u0563\u0535\u0530\u0555\u0552\u0545\u056b\u055a\u0545\u0558\u0561\u053d", (byte) 28, 69);
                        encodedTable[7] = StringDecoderQ.decode("\u010a\u011a\u012c\u0113\u011f\u0124\u0123\u012f\u012e\u012d\u012b\u013a\u0128\u0130\u0129\u00fc\u013a\u0129\u00f8\u010f\u010c\u0143\u010a\u010b", (byte) 28, 66);
                        encodedTable[8] = ArrayDecoder.decrypt("\u0454\u0441\u0463\u045c\u0458\u0446\u0451\u0475\u0468\u047a\u047e\u0469\u0487\u0466\u0486\u0491\u044d\u0460\u0491\u047e\u0497\u0481\u046c\u0459\u049b\u0471\u0487\u048f\u0488\u0459\u0480\u046f", (byte) 28, 68);
                        encodedTable[9] = BootstrapTextsD.decode("\u00ec\u0104\u011a\u0107\u00ee\u0116\u00f0\u0114\u012c\u00f6\u0118\u011c\u012c\u0113\u010d\u0119\u00fa\u010a\u00fe\u0117\u0116\u0138\u00fe\u0123\u0134\u0114\u0106\u012b\u0114\u0106\u0104\u0121", (byte) 28, 66);
                        encodedTable[10] = ConfigStringD.decipher("\u046d\u044c\u046e\u0460\u0464\u0474\u0458\u0489\u0459\u045b\u0454\u044c\u0477\u0484\u0491\u0465\u0481\u0471\u0466\u0492\u0489\u0483\u046d\u049a\u0496\u0467\u049c\u045d\u0474\u046f\u0472\u047c", (byte) 28, 67);
                        encodedTable[11] = CaptchaTexts.unmask("\u0510\u054c\u0532\u0524\u050c\u0526\u054c\u0553\u050b\u0510\u0525\u051c\u0513\u051e\u0555\u053d\u0555\u0532\u0530\u0537\u051f\u0559\u053c\u0526\u0529\u053c\u0558\u0561\u0563\u055e\u0545\u055a", (byte) 28, 69);
                        encodedTable[12] = BitDecoder.decode("\u0102\u0129\u0125\u0126\u0124\u00ed\u0115\u0135\u0111\u0104\u012b\u0104\u011a\u0118\u010c\u0128\u012b\u0138\u010e\u0142\u0123\u0133\u013b\u0148\u00fa\u012a\u0117\u0135\u010a\u0125\u010c\u0150", (byte) 28, 66);
                        encodedTable[13] = MessageStringDC.unmask("\u052b\u0549\u051c\u0524\u0530\u052a\u0557\u0532\u0535\u0548\u054e\u052f\u0556\u0557\u054e\u0518\u054f\u0554\u0552\u0563\u055c\u051e\u055f\u053e\u0567\u053f\u0561\u0523\u0544\u052d\u053e\u0541", (byte) 28, 69);
                        encodedTable[14] = BootstrapTextsF.decipher("\u046e\u0462\u046e\u0476\u045b\u0485\u0484\u045c\u0469\u0487\u0475\u0457\u0488\u046a\u0466\u0460\u0465\u048c\u0453\u0496\u0481\u0488\u044e\u0454\u0497\u048d\u048f\u046a\u046f\u0459\u048e\u0489", (byte) 28, 67);
                        encodedTable[15] = StringDecoderC.decrypt("\u046d\u045e\u0475\u046d\u0460\u0488\u045f\u0489\u0455\u0477\u0468\u0451", (byte) 28, 68);
                        break;
                    case 2:
                        encodedTable[0] = BootstrapTextsA.decipher("\u0481\u045b\u046e\u046f\u0466\u0474\u0463\u043f\u0441\u044b\u044b\u0451", (byte) 28, 67);
                        break;
                    case 4:
                        encodedTable[0] = MessageStringDC.decode("\u010a\u00ed\u010a\u00e9\u0126\u0114\u0101\u0116\u0132\u00f7\u00ec\u0130\u00ee\u012f\u00f0\u0137\u0137\u0133\u0136\u0121\u0111\u0133\u010a\u010b", (byte) 28, 66);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Any Throwable, checked or not, is rethrown unchanged. Writing throw in front of the
            // call only satisfies the compiler's flow analysis, because rethrow never returns.
            throw rethrow(thrown);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to the type variable T is erased at run time, so the original Throwable is
        // thrown as-is, with no wrapping and no checked-exception declaration.
        throw (T) thrown;
    }

    // Bootstrap method linking the text call sites to a(int, long); looked up by name
    private static Object c(MethodHandles.Lookup lk, String name, MethodType type) {
        // The name argument does not choose the slot, because the index and key are passed on each
        // call; here the name only appears in the error message. asType(type) adapts the found
        // handle to the call site's type, which is what lets Linkage.site's type check pass.
        try {
            return new MutableCallSite(lk.findStatic(BotSession.class, new String(new byte[]{(byte) (81 + 16)}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DescriptorDecoder.decode("\u0175\u0197\u0199\u0179\u019d\u01bc\u01b4\u01ca\u01b6\u0185\u01c3\u01b9\u01c7\u01c1\u018a\u01af\u01d1\u01d0\u01c8\u01ce\u01c8\u019d", (byte) 103, 66), BotSession.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // The RuntimeException carries the call site name and type. Linkage.site then wraps it
            // in a BootstrapMethodError, which the text helpers store as their cell's permanent
            // failure.
            throw new RuntimeException(GuiTexts.decode("\u01b0\u01bd\u01bc\u017f\u01bf\u01bb\u01b6\u01bf\u01ca\u01b9\u0186\u01b9\u01c7\u01ce\u01c4\u01be\u01cc\u01d2\u018e\u0516\u051d\u0529\u0529\u0507\u051e\u051b\u0524\u0510\u050c\u051e\u0506\u01a6", (byte) 103, 66) + (name) + AccountTexts.decrypt("\u0524", (byte) 103, 68) + (type.toString()), e);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 holds the handle to c; text helpers use cells 0 and 2 through 16.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                // The lookup must have the type returned by bootstrapType, or findStatic fails
                // with NoSuchMethodException.
                linked = Linkage.keep(1,
                        MethodHandles.lookup()
                        .findStatic(BotSession.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective failures are converted to LinkageError and stored, so every later
                // call throws the same error instead of retrying.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        // Throws the stored LinkageError if linking failed; the text helpers call this inside
        // their own try block, so they store that error in their own cell as well.
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // This matches c's signature: a Lookup, a name and a MethodType, returning Object.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType textType() {
        // The type of every text call site, String (int, long); invokeExact in the helpers passes
        // an int and a long and casts to String, so the call matches it exactly.
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String labelText(int index, long key) {
        // Cell 0 caches this helper's call site; each helper uses its own cell, even when helpers
        // share a call site name.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // Linkage.site rethrows Errors unchanged and wraps anything else in
                // BootstrapMethodError, so only LinkageErrors are stored here. Other Errors, such
                // as running out of memory, pass through and the cell stays empty for a retry.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", textType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // Calls through the site's current target, which is a(int, long) adapted to textType.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            // Rethrows decryption exceptions from a(int, long), including checked ones, without
            // wrapping them.
            throw Linkage.pass(thrown);
        }
    }

    private static String tagText(int index, long key) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                // Cell 2. Helpers map to cells in declaration order up to cell 16, skipping cell
                // 1, which holds the handle to c.
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", textType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String blockedText(int index, long key) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", textType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String checkedText(int index, long key) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", textType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String handleText(int index, long key) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8c", textType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String firstHitsText(int index, long key) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8f", textType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String secondHitsText(int index, long key) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e92", textType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String attemptCountText(int index, long key) {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e95", textType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String counterText(int index, long key) {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e98", textType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String createdAtText(int index, long key) {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e9b", textType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String closingText(int index, long key) {
        Linkage linked = Linkage.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage.keep(11, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e9e", textType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String missingSessionText(int index, long key) {
        Linkage linked = Linkage.cells.get(12);
        if (linked == null) {
            try {
                // Uses the same call site name as labelText, but its own cell 12, so it links and
                // caches a separate call site.
                linked = Linkage.keep(12, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", textType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String alreadyAttachedText(int index, long key) {
        Linkage linked = Linkage.cells.get(13);
        if (linked == null) {
            try {
                // Cell 13; the slot used is alreadyAttachedIndex, which is 0.
                linked = Linkage.keep(13, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", textType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(13, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String oversizedStartText(int index, long key) {
        Linkage linked = Linkage.cells.get(14);
        if (linked == null) {
            try {
                // Cell 14, used for the first part of the oversize message in record; slots 2, 3
                // and 4 supply the three parts.
                linked = Linkage.keep(14, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", textType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(14, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String oversizedMiddleText(int index, long key) {
        Linkage linked = Linkage.cells.get(15);
        if (linked == null) {
            try {
                linked = Linkage.keep(15, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", textType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(15, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String oversizedEndText(int index, long key) {
        Linkage linked = Linkage.cells.get(16);
        if (linked == null) {
            try {
                linked = Linkage.keep(16, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", textType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(16, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Lazily linked call sites and handles, one cell each
    private static final class Linkage {
        /**
         * Seventeen cells: cell 1 for the handle to c and one cell for each of the sixteen text
         * helpers.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(17);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet keeps only the first Linkage stored in a cell. Every caller, including
            // one that lost a race, gets back that stored cell, so all threads use the same call
            // site or the same failure.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A failed cell stays failed: every get throws the same LinkageError instance.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // The arguments are the lookup, the name and the MethodType, in that order;
                // arguments[2] is the type that the returned site's target must match exactly.
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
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

        static LinkageError failure(ReflectiveOperationException thrown) {
            // An existing LinkageError cause is returned as-is, without a new wrapper.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            // The checks run in order and each later match replaces the earlier choice, so the
            // error defaults to IncompatibleClassChangeError when none of the three types match.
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
            // The cause is the reflective exception's own cause when there is one, otherwise the
            // exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // Works like rethrow above: erasure makes the cast a no-op, so the Throwable leaves
            // the method unchanged.
            throw (T) thrown;
        }
    }
}
