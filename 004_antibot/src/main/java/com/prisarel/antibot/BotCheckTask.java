/*
 * Runs as a repeating timer job that reconciles the tracker's current and previous connection
 * states, fires an engine event once a counter reaches a threshold, pushes a filled-in status line
 * to listening clients, and logs any failure without stopping the timer. Every message text comes
 * from a thirteen-entry table of Base64 ciphertext. The table is filled when the class initializes
 * and is decrypted one entry at a time by a(int, long). The decryptSite methods reach a(int, long)
 * through call sites that the bootstrap c links on first use. Their results are kept in
 * CallSiteCache slots so each site links at most once. The static block must finish filling the
 * table before run or any decryptSite method is called.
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
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * One instance is bound to a single engine and service set; all the decryption machinery below is
 * static and shared by every instance.
 */
class BotCheckTask extends TimerTask {
    /**
     * Supplies the running flag, tracker, broadcaster, address cache and statistics; run fetches
     * each of these again on every tick instead of holding them.
     */
    final AntibotServices services;
    /**
     * Engine whose count field run overwrites and compares; it is also passed to the static
     * AntiBotEngine helpers.
     */
    final AntiBotEngine encodedTable;

    // Indices and keys of the encrypted messages looked up through the call sites.
    private static String[] encrypted;
    private static int blockedIndex;
    private static long cacheSizeKey;
    private static long stateNameKey;
    private static long seed;
    private static int verifiedIndex;
    private static int stateNameIndexMask;
    private static int switchArgCount;
    private static int cacheSizeIndex;
    private static int enabledFlag;
    private static int outgoingIndex;
    private static int encryptedSize;
    private static int idleArgCount;
    private static long errorKey;
    private static int incomingIndex;
    private static int intervalIndexMask;
    private static long connectionsKey;
    private static long outgoingKey;
    private static int connectionsIndex;
    private static long verifiedMask;
    private static int statisticsIndex;
    private static int outgoingIndexMask;
    private static long errorMask;
    private static long statusMask;
    private static int disabledFlag;
    private static long connectionsMask;
    private static long switchMessageMask;
    private static long switchMessageKey;
    private static long blockedKey;
    private static long intervalKey;
    private static int switchMessageIndex;
    private static String[] decrypted;
    /**
     * Both shifts of zero give zero, so this is 0; run writes it into encodedTable.count.
     */
    private static int initialCount = (0 >>> 90 | 0 << ~90 + 1) & ~0;
    private static long statusKey;
    private static long blockedMask;
    private static int intervalIndex;
    private static int statusIndex;
    private static int errorIndex;
    private static long statisticsKey;
    private static long incomingKey;
    private static long cacheSizeMask;
    private static int decryptedSize;
    private static int stateNameIndex;
    private static int attemptsIndex;
    private static long verifiedKey;
    private static int switchTimeFlag;
    private static int eventThreshold;
    private static long attemptsKey;
    private static int activeArgCount;

    static {
        // Each index is a bit reversal or a rotation of a literal, and together they cover 0 to
        // 12, one per table entry; this one is 0.
        switchMessageIndex = (0 >>> 147 | 0 << -147) & ~0;
        // Each key is paired with a mask that most call sites XOR in at the call; a few sites pass
        // the key alone, and a(int, long) mixes whatever arrives again before use.
        switchMessageKey = Long.reverse(-7878313513655222619L);
        switchMessageMask = Long.reverse(6052837899185946624L);
        // Zero, so run passes false as the second argument of ByteSizeFormatter.formatTime.
        switchTimeFlag = 0 >>> 30 | 0 << ~30 + 1;
        // The three argument counts are all zero, so every CheckType.format call in run gets an
        // empty Object array.
        switchArgCount = Integer.reverse(0);
        // 159383552 is 0x09800000, with bits 27, 24 and 23 set; reversal moves them to bits 4, 7
        // and 8, giving 400.
        eventThreshold = Integer.reverse(159383552);
        activeArgCount = Integer.reverse(0);
        idleArgCount = 0 >>> 82 | 0 << -82;
        // Reversing Integer.MIN_VALUE moves bit 31 to bit 0, giving 1; the mask below reverses -1
        // to -1, so the AND in run keeps 1.
        stateNameIndex = Integer.reverse(Integer.MIN_VALUE);
        stateNameIndexMask = Integer.reverse(-1);
        stateNameKey = Long.reverse(-4131318623682969947L);
        // Reversal of 0x40000000 gives 2, and of 0xC0000000 below gives 3.
        connectionsIndex = Integer.reverse(1073741824);
        connectionsKey = Long.reverse(-7878313513655222619L);
        connectionsMask = Long.reverse(6052837899185946624L);
        blockedIndex = Integer.reverse(-1073741824);
        blockedKey = Long.reverse(-7878313513655222619L);
        blockedMask = Long.reverse(6052837899185946624L);
        // An int shift uses only the low five bits of its distance, so this is a right rotation by
        // 103 mod 32 = 7: 512 >>> 7 = 4 and 512 << 25 overflows to 0, giving 4.
        verifiedIndex = 512 >>> 103 | 512 << ~103 + 1;
        verifiedKey = Long.reverse(-7878313513655222619L);
        verifiedMask = Long.reverse(6052837899185946624L);
        // 0x50000000 rotated right by 156 mod 32 = 28 gives 5; the statistics index below rotates
        // 0x30000000 right by 27, giving 6.
        attemptsIndex = 1342177280 >>> 156 | 1342177280 << ~156 + 1;
        attemptsKey = Long.reverse(-4131318623682969947L);
        statisticsIndex = (805306368 >>> 219 | 805306368 << ~219 + 1) & ~0;
        statisticsKey = Long.reverse(-4131318623682969947L);
        // Reversals give 7 here, 8 for the interval index, 9 for incoming, 10 for outgoing and 11
        // for status.
        cacheSizeIndex = Integer.reverse(-536870912);
        cacheSizeKey = Long.reverse(-7878313513655222619L);
        cacheSizeMask = Long.reverse(6052837899185946624L);
        intervalIndex = Integer.reverse(268435456);
        // Rotating -1 by any distance leaves -1, so masking the interval index keeps it at 8.
        intervalIndexMask = (-1 >>> 52 | -1 << ~52 + 1) & ~0;
        intervalKey = Long.reverse(-4131318623682969947L);
        incomingIndex = Integer.reverse(-1879048192);
        incomingKey = Long.reverse(-4131318623682969947L);
        outgoingIndex = Integer.reverse(1342177280);
        outgoingIndexMask = Integer.reverse(-1);
        outgoingKey = Long.reverse(-4131318623682969947L);
        statusIndex = Integer.reverse(-805306368);
        statusKey = Long.reverse(-7878313513655222619L);
        statusMask = Long.reverse(6052837899185946624L);
        // Reversal of Integer.MIN_VALUE is 1 and the disabled flag is 0; run uses these as the
        // true and false values of sendState.
        enabledFlag = Integer.reverse(Integer.MIN_VALUE);
        disabledFlag = 0 >>> 52 | 0 << -52;
        // A right rotation by 30 is a left rotation by 2, so 3 becomes 12, the last table entry.
        errorIndex = (3 >>> 30 | 3 << -30) & ~0;
        errorKey = Long.reverse(-7878313513655222619L);
        errorMask = Long.reverse(6052837899185946624L);
        // -1342177280 is 0xB0000000, with bits 31, 29 and 28 set; reversal gives bits 0, 2 and 3,
        // so both tables hold 13 entries.
        decryptedSize = Integer.reverse(-1342177280);
        encryptedSize = Integer.reverse(-1342177280);
        // Every decrypted slot starts as null, and a(int, long) takes null to mean that slot has
        // not been decrypted yet.
        decrypted = new String[decryptedSize];
        encrypted = new String[encryptedSize];
        // Must run after both arrays exist, because it writes straight into encrypted.
        loadEncryptedStrings();
    }

    /**
     * Stores both references without checking them; a null would surface only on the first run.
     */
    BotCheckTask(AntiBotEngine encodedTable, AntibotServices services) {
        super();
        this.encodedTable = encodedTable;
        this.services = services;
    }

    @Override
    public void run() {
        // Cancelling removes this task from its timer, and the return skips all other work on this
        // final tick.
        if (!this.services.isRunning()) {
            this.cancel();
            return;
        }

        // Fetched before the try block so the catch can still include the tracker's text in the
        // error log.
        BotCheckTracker tracker = this.services.getTracker();
        ClientBroadcaster broadcaster = this.services.getBroadcaster();
        try {
            // Both states are read once per tick; oldState may be null, and later steps guard for
            // that.
            ConnectionState3 newState = tracker.getState();
            ConnectionState3 oldState = tracker.getOldState();
            // A locked current state skips the whole switching step, but the status broadcast
            // below still runs.
            if (!newState.isLocked()) {
                // When the previous state is active, it takes priority over checking the current
                // one.
                if (oldState != null && oldState.isActive()) {
                    // The count is reset to 0 on every such tick, whether or not the switch below
                    // happens.
                    this.encodedTable.count = initialCount;
                    // Only a cooldown of exactly zero reverts the state; any other value leaves
                    // the state as it is, and the check repeats on the next tick.
                    if (tracker.getCooldown() == 0L) {
                        // Reassigning newState makes the status broadcast and the level check
                        // below see the reverted state.
                        newState = oldState;
                        tracker.setState(oldState);
                        // The log text is table entry 0 followed by the current time;
                        // switchTimeFlag passes false to the formatter.
                        ConsoleLogger.info(decryptSite0(switchMessageIndex, switchMessageKey ^ switchMessageMask)
                                + ByteSizeFormatter.formatTime(System.currentTimeMillis(), switchTimeFlag != 0));
                        broadcaster.broadcast(CheckType.STATE_CHANGE.format(new Object[switchArgCount]));
                        // The status is sent after the broadcast, and it carries the reverted
                        // state.
                        AntiBotEngine.sendStatus(this.encodedTable, this.services, newState);
                    }
                } else if (newState.isActive()) {
                    // The comparison below reads the count after this helper has run on the
                    // engine.
                    AntiBotEngine.resetCount(this.encodedTable);
                    // With the threshold at 400, a count of 400 fires the event and 399 does not.
                    if (this.encodedTable.count >= eventThreshold) {
                        PacketInfo packetInfo = tracker.createPacketInfo(this.services);
                        AntiBotEngine.sendEvent(this.encodedTable, this.services, packetInfo);
                    }
                }
            }

            // The status line is built only when the broadcaster has recipients and the tracker is
            // broadcasting.
            if (broadcaster.size() != 0 && tracker.isBroadcasting()) {
                AddressCache addressCache = this.services.getAddressCache();
                // The interval count is cast to long before multiplying, so the product is
                // computed in 64 bits and cannot wrap at the int range.
                String next = ByteSizeFormatter.formatDuration((long) addressCache.getIntervalCount() * SessionHandler.intervalMillis);
                PacketCounter packetCounter = tracker.getPacketCounter();
                // The template is chosen by whether newState is active; String.replace then swaps
                // each placeholder for a live value, with placeholder texts from table entries 1
                // through 11. The replacement is literal, with no regex, and it happens in the
                // order written.
                broadcaster.sendStatus((newState.isActive()
                        ? CheckType.ACTIVE.format(new Object[activeArgCount])
                        : CheckType.IDLE.format(new Object[idleArgCount]))
                        .replace(decryptSite11(stateNameIndex & stateNameIndexMask, stateNameKey), newState.getName())
                        .replace(decryptSite10(connectionsIndex, connectionsKey ^ connectionsMask), tracker.getConnections())
                        .replace(decryptSite9(blockedIndex, blockedKey ^ blockedMask), tracker.getBlocked())
                        .replace(decryptSite8(verifiedIndex, verifiedKey ^ verifiedMask), tracker.getVerified())
                        .replace(decryptSite7(attemptsIndex, attemptsKey), DurationFormatter.format(tracker.getAttempts().get()))
                        .replace(decryptSite6(statisticsIndex, statisticsKey), DurationFormatter.format(this.services.getStatistics().getTotal()))
                        .replace(decryptSite5(cacheSizeIndex, cacheSizeKey ^ cacheSizeMask), DurationFormatter.format(addressCache.getSize()))
                        .replace(decryptSite4(intervalIndex & intervalIndexMask, intervalKey), next)
                        .replace(decryptSite3(incomingIndex, incomingKey), packetCounter.getIncoming())
                        .replace(decryptSite2(outgoingIndex & outgoingIndexMask, outgoingKey), packetCounter.getOutgoing())
                        .replace(decryptSite1(statusIndex, statusKey ^ statusMask), tracker.getStatus()));
            }

            // sendState is 1 only when the current state is unlocked and a previous state exists,
            // and 0 otherwise.
            int sendState = !newState.isLocked()
                    && oldState != null ? enabledFlag : disabledFlag;
            // In always-updating mode, the previous state is passed on whenever sendState is set,
            // whatever the levels.
            if (tracker.isAlwaysUpdating()) {
                if (sendState != 0) {
                    tracker.updateState(oldState);
                }
            } else if (sendState != 0 && oldState.getLevel() > newState.getLevel()) {
                tracker.updateState(oldState);
            }
        } catch (Exception e) {
            // The exception is logged and not rethrown, because an uncaught exception would end
            // the java.util.Timer thread and stop every later tick. The prefix comes from table
            // entry 12, and an exception thrown while decrypting it would still escape.
            ConsoleLogger.error(decryptSite12(errorIndex, errorKey ^ errorMask) + ExceptionFormatter.format(tracker.toString()), e);
        }
    }

    // Fills the table of encrypted strings that a(int, long) decrypts on demand.
    private static void loadEncryptedStrings() {
        // Any throwable from here is rethrown unchecked, so a failure ends class initialization.
        try {
            // Sets the static seed, and the cipher key below is derived from it.
            seed = -6521820644263766711L;
            long encKey = seed ^ 0xfc8f5b3422b2316fL;

            // The transformation name is assembled from byte sums and built the same way a(int,
            // long) builds it; it is left undecoded here.
            Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (46 + 22), (byte) (29 + 40),
                    (byte) (29 + 54), (byte) (3 + 44), (byte) (65 + 2), (byte) (10 + 56), (byte) (7 + 60),
                    (byte) (17 + 30), (byte) (57 + 23), 75, (byte) (63 + 4), (byte) (34 + 49), (byte) (51 + 2),
                    (byte) (57 + 23), 97, (byte) (17 + 83), (byte) (56 + 44), (byte) (14 + 91), (byte) (14 + 96),
                    (byte) (24 + 79)}, StandardCharsets.UTF_8));

            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (62 + 6),
                    (byte) (48 + 21), 83}, StandardCharsets.UTF_8));

            // Splits the 64-bit key into eight big-endian bytes. For i = 1, shifting left by 8
            // drops the top byte and >>> 56 keeps the next one.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (encKey >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) (encKey << (i * 8) >>> 56);
            }
            // Uses an all-zero IV; DESKeySpec reads the first eight bytes of the array.
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

            // Only the first round runs, so only the first table is used.
            int rounds = 1;
            // Each entry is the result of a helper decoder called with a text, a byte and an int.
            // a(int, long) later Base64-decodes that result, so each entry must be valid Base64.
            for (int round = 0; round < rounds; ++round) {
                switch (round) {
                    case 0:
                        // Entry 0 is the state-switch log prefix, entries 1 to 11 are the status
                        // placeholders, and entry 12 is the error prefix, matching the indices set
                        // in the static block.
                        encrypted[0] = TextDecoder.unscramble(
                                "\u044a\u046f\u0453\u044e\u0484\u0493\u0485\u0454\u049c\u0457\u046f\u0473\u04a0\u0470\u0472\u0496\u047d\u0480\u047f\u0483\u0466\u0482\u0467\u04ac\u049a\u047f\u0479\u047f\u04ac\u049f\u049b\u046a",
                                (byte) 34, 68);
                        encrypted[1] = StringDecoder.reveal(
                                "\u0545\u0525\u052a\u0550\u052d\u055d\u0558\u0546\u0536\u0540\u0551\u0534\u0550\u0516\u052f\u0536\u051e\u0528\u053e\u0561\u0539\u0534\u0531\u0532",
                                (byte) 34, 70);
                        encrypted[2] = StringDecoder.unmask(
                                "\u050f\u054c\u0511\u053a\u053a\u054c\u055a\u055a\u0531\u052f\u052f\u0533\u0533\u0550\u054d\u055a\u051f\u0549\u0559\u0561\u0556\u0534\u0531\u0532",
                                (byte) 34, 69);
                        encrypted[3] = CharDecoder.unscramble(
                                "\u046e\u0461\u046c\u0493\u0492\u0456\u0453\u0475\u0470\u046f\u047a\u0492\u045e\u045c\u049f\u0475\u0496\u0480\u0490\u047f\u049f\u0497\u046e\u046f",
                                (byte) 34, 68);
                        encrypted[4] = MessageDecoder.unscramble(
                                "\u044e\u047f\u0476\u0456\u048c\u0456\u048e\u048e\u049b\u0475\u048c\u0463",
                                (byte) 34, 68);
                        encrypted[5] = LiteralDecoder.unscramble(
                                "\u0461\u048c\u0493\u0481\u0460\u0495\u0459\u0469\u048f\u046f\u049c\u0463",
                                (byte) 34, 68);
                        encrypted[6] = ConstantDecoder.reveal(
                                "\u0509\u0528\u054f\u0539\u0526\u0548\u0539\u053f\u053b\u054e\u0539\u052c\u055d\u051f\u0558\u0567\u053e\u053a\u0562\u0561\u0565\u056a\u0531\u0532",
                                (byte) 34, 70);
                        encrypted[7] = SymbolDecoder.decrypt(
                                "\u010b\u0137\u0116\u0117\u0120\u0136\u0101\u0124\u010f\u0123\u0101\u0146\u0134\u0113\u0145\u0141\u0116\u0105\u0121\u012c\u0149\u013f\u0116\u0117",
                                (byte) 34, 66);
                        encrypted[8] = TextDecoder.decrypt(
                                "\u0109\u0133\u00fb\u013b\u0130\u0134\u012c\u011f\u0116\u0138\u0132\u0128\u0149\u0141\u012b\u0106\u0121\u0139\u012d\u0150\u011f\u013f\u0116\u0117",
                                (byte) 34, 66);
                        encrypted[9] = TokenDecoder.reveal(
                                "\u0552\u0551\u052b\u053b\u0523\u0534\u0553\u054e\u0557\u053d\u055f\u0526",
                                (byte) 34, 70);
                        encrypted[10] = PhraseDecoder.reveal(
                                "\u0548\u0532\u0519\u0511\u0557\u0537\u054a\u0529\u0538\u053b\u0556\u053e\u051e\u0559\u052f\u0530\u0520\u0561\u0554\u0524\u0568\u0534\u0531\u0532",
                                (byte) 34, 70);
                        encrypted[11] = WordDecoder.decipher(
                                "\u046f\u044c\u0495\u0494\u0494\u044b\u0492\u0452\u0467\u0478\u049e\u0497\u049b\u0475\u046a\u04a3\u0485\u049b\u0493\u0472\u0477\u0471\u046e\u046f",
                                (byte) 34, 67);
                        encrypted[12] = CharDecoder.decipher(
                                "\u0487\u0496\u044c\u0449\u048b\u048b\u046f\u047b\u047a\u0497\u048b\u046a\u048d\u0475\u0473\u0474\u04a3\u0492\u0475\u049a\u0477\u04a1\u0466\u04a5\u0477\u0466\u049c\u0469\u047d\u04a1\u049e\u0482\u04a7\u046d\u04ab\u04a9\u0472\u04b0\u049a\u0497\u04bd\u0475\u047c\u048c\u049a\u04b8\u04bd\u04a4\u04b2\u0482\u04bd\u04b1\u04b3\u0492\u0499\u04a2\u04a0\u04a3\u04bc\u04a6\u049d\u048d\u04ae\u04d3",
                                (byte) 34, 67);
                        // Leaving the switch here means no other case overwrites the entries just
                        // written.
                        break;
                    case 1:
                        encrypted[0] = PhraseDecoder.decrypt(
                                "\u00f2\u0117\u00fb\u00f6\u012c\u013b\u012d\u00fc\u0144\u00ff\u0117\u011b\u0148\u0118\u011a\u013e\u0125\u0128\u0127\u012b\u010e\u012f\u013f\u0111\u011e\u0156\u014b\u012f\u0138\u0110\u0143\u014f\u0135\u0125\u0147\u014a\u0116\u0153\u015c\u011d\u0139\u0152\u013a\u012b",
                                (byte) 34, 66);
                        encrypted[1] = LabelDecoder.decrypt(
                                "\u012a\u010a\u010f\u0135\u0112\u0142\u013d\u012b\u011b\u0125\u0136\u0144\u0102\u0106\u011b\u0124\u0141\u014a\u011d\u0127\u0127\u0119\u0116\u0117",
                                (byte) 34, 66);
                        encrypted[2] = StringDecoder.decode(
                                "\u00f4\u0131\u00f6\u011f\u011f\u0131\u013f\u013f\u0116\u0114\u0113\u0123\u0110\u0124\u0134\u0149\u0137\u0145\u010d\u010b\u0148\u0119\u0116\u0117",
                                (byte) 34, 65);
                        encrypted[3] = NameDecoder.unmask(
                                "\u0531\u0524\u052f\u0556\u0555\u0519\u0516\u0538\u0533\u0532\u0540\u054c\u0541\u053b\u0531\u054f\u0550\u0543\u053f\u0520\u056a\u0544\u0531\u0532",
                                (byte) 34, 69);
                        encrypted[4] = TermDecoder.unmask(
                                "\u052c\u0559\u0544\u0513\u0554\u0512\u052c\u0554\u0537\u0548\u0529\u0557\u0540\u0555\u052e\u055d\u055f\u0555\u0528\u056a\u0522\u0534\u0531\u0532",
                                (byte) 34, 69);
                        encrypted[5] = GlyphDecoder.decrypt(
                                "\u0138\u010d\u0112\u0119\u00ff\u010d\u0142\u00fc\u010e\u0144\u013d\u0114\u0103\u0112\u013d\u0128\u0107\u0127\u014d\u0126\u0145\u0119\u0116\u0117",
                                (byte) 34, 66);
                        encrypted[6] = ScriptDecoder.unscramble(
                                "\u0446\u0465\u048c\u0476\u0463\u0485\u0476\u047c\u0478\u048b\u0478\u049d\u049e\u046f\u0476\u045a\u0474\u0491\u0462\u045e\u049e\u049a\u0460\u047a\u049a\u047b\u04ac\u04a6\u04a3\u0483\u04a6\u0492",
                                (byte) 34, 68);
                        encrypted[7] = CharDecoder.reveal(
                                "\u0526\u0552\u0531\u0532\u053b\u0551\u051c\u053f\u052a\u053e\u051c\u0522\u052c\u0522\u052f\u0565\u0547\u0531\u055f\u0543\u0568\u0529\u051f\u0545\u0529\u0551\u0548\u053a\u0533\u053e\u054e\u0555",
                                (byte) 34, 70);
                        encrypted[8] = LetterDecoder.reveal(
                                "\u0524\u054e\u0516\u0556\u054b\u054f\u0547\u053a\u0531\u0553\u054e\u054e\u0522\u053b\u0524\u0530\u0522\u0523\u053e\u0552\u0522\u056a\u0531\u0532",
                                (byte) 34, 70);
                        encrypted[9] = StringDecoder.decipher(
                                "\u0495\u0451\u0451\u048e\u0489\u0490\u0493\u0498\u048a\u0471\u0494\u046b\u0456\u046e\u0497\u0492\u0483\u048d\u0498\u0497\u04a1\u04a7\u046e\u046f",
                                (byte) 34, 67);
                        encrypted[10] = ValueDecoder.decipher(
                                "\u0485\u046f\u0456\u044e\u0494\u0474\u0487\u0466\u0475\u0478\u0492\u047f\u046f\u04a2\u0476\u04a4\u04a2\u047e\u047d\u04a5\u049f\u04a7\u046e\u046f",
                                (byte) 34, 67);
                        encrypted[11] = PhraseDecoder.decipher(
                                "\u046f\u044c\u0495\u0494\u0494\u044b\u0492\u0452\u0467\u0478\u049f\u047d\u0457\u0480\u046c\u04a2\u04a0\u0462\u049f\u0497\u0482\u0471\u046e\u046f",
                                (byte) 34, 67);
                        encrypted[12] = LabelDecoder.decipher(
                                "\u0487\u0496\u044c\u0449\u048b\u048b\u046f\u047b\u047a\u0497\u048b\u046a\u048d\u0475\u0473\u0474\u04a3\u0492\u0475\u049a\u0477\u04a1\u0466\u04a5\u0477\u0466\u049c\u0469\u047d\u04a1\u049e\u0482\u04a7\u046d\u04ab\u04a9\u0472\u04b0\u049a\u0497\u04bd\u0475\u047c\u048c\u049a\u04b8\u04bd\u04a4\u04b2\u0482\u04bd\u04b1\u04b3\u049c\u04a2\u0496\u0484\u04a5\u04c3\u04ad\u04b0\u048e\u049d\u04a6",
                                (byte) 34, 67);
                        break;
                    case 2:
                        encrypted[0] = EntryDecoder.unmask(
                                "\u0532\u0543\u052e\u0536\u0531\u055b\u052a\u054c\u0529\u052c\u0519\u0563\u055e\u052d\u0544\u0554\u0564\u0525\u0537\u0521\u0535\u055a\u0531\u0532",
                                (byte) 34, 69);
                        break;
                    case 4:
                        encrypted[0] = CodeDecoder.decrypt(
                                "\u0112\u013e\u011b\u0134\u013f\u012f\u013a\u0119\u0113\u00fe\u013d\u013d\u0108\u011a\u0119\u012a\u011d\u0123\u0108\u012f\u0120\u0147\u011f\u0127\u0144\u010b\u0110\u0111\u0110\u0146\u014a\u0131",
                                (byte) 34, 66);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // The generic rethrow lets a checked throwable leave the initializer undeclared; the
            // JVM then reports the class as failed to initialize.
            throw rethrow(thrown);
        }
    }

    // Bootstrap that links every call site to a(int, long).
    private static Object c(final MethodHandles.Lookup caller, final String s, final MethodType mt) {
        // Looks up a static method of this class by a name and descriptor built at run time, using
        // this class's loader. asType adapts it to the requested type mt, and a MutableCallSite
        // holds that target.
        try {
            return new MutableCallSite(caller.findStatic(BotCheckTask.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(NameDecoder.decode("\u019f\u01c1\u01c3\u01a3\u01c7\u01e6\u01de\u01f4\u01e0\u01af\u01ed\u01e3\u01f1\u01eb\u01b4\u01d9\u01fb\u01fa\u01f2\u01f8\u01f2\u01c7", (byte) 124, 65),
                    BotCheckTask.class.getClassLoader())).asType(mt));
        } catch (Exception e) {
            // Any lookup failure becomes a RuntimeException. Its message joins a decoded prefix,
            // the call-site name s, a decoded separator and the type, and the original exception
            // is kept as the cause.
            throw new RuntimeException(
                    SignDecoder.decrypt("\u01da\u01e7\u01e6\u01a9\u01e9\u01e5\u01e0\u01e9\u01f4\u01e3\u01b0\u01e3\u01f1\u01f8\u01ee\u01e8\u01f6\u01fc\u01b8\u053d\u054a\u0543\u0548\u0547\u054b\u0545\u0551\u0549\u01cd",
                            (byte) 124, 66)
                            + s + TokenDecoder.decipher("\u0563", (byte) 124, 67) + mt.toString(), e);
        }
    }

    // Decrypts the string at the given index once and caches it.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The mixed key is computed on every call, even when the entry is already cached; it
        // depends only on the key the call site passes.
        long mixedKey = key ^ 0x2aL ^ 0xfc8f5b3422b2316fL;
        // Decryption is lazy, so an entry that is never requested is never decrypted.
        if (decrypted[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                // A new cipher and key factory are created on each cache miss and are not kept
                // afterwards.
                cipher = Cipher.getInstance(new String(new byte[]{(byte) (67 + 1), (byte) (67 + 2), (byte) (72 + 11),
                        (byte) (15 + 32), (byte) (64 + 3), (byte) (35 + 31), (byte) (24 + 43), (byte) (3 + 44), 80,
                        (byte) (46 + 29), (byte) (64 + 3), (byte) (81 + 2), (byte) (8 + 45), 80, (byte) (93 + 4),
                        (byte) (30 + 70), (byte) (18 + 82), (byte) (87 + 18), (byte) (78 + 32), (byte) (101 + 2)},
                        StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (11 + 57), 69, 83},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                // A failed algorithm lookup becomes a RuntimeException with a decoded message and
                // no cause attached.
                throw new RuntimeException(ResourceDecoder.decrypt("\u0144\u0151\u0150\u0113\u0153\u014f\u014a\u0153\u015e\u014d\u011a\u014d\u015b\u0162\u0158\u0152\u0160\u0166\u0122\u04a7\u04b4\u04ad\u04b2\u04b1\u04b5\u04af\u04bb\u04b3",
                        (byte) 49, 66));
            }
            // Uses the same big-endian split of the key as loadEncryptedStrings.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (mixedKey >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) (mixedKey << (i * 8) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64 decode, then decrypt, then read as UTF-8. The stored string is returned on
            // every later call. A wrong key or bad padding throws one of the declared checked
            // exceptions, which pass through the call site to the caller.
            decrypted[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encrypted[index])), StandardCharsets.UTF_8);
        }
        return decrypted[index];
    }

    /**
     * The cast to T is unchecked, so callers can throw any throwable without declaring it. The
     * RuntimeException return type exists only so a caller can write throw rethrow(t); the method
     * never returns.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Holds, per slot, either a linked value or the linkage error that occurred, so a slot is
     * resolved only once.
     */
    private static final class CallSiteCache {

        final Object value;

        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet lets only the first writer fill the slot; re-reading the slot makes a
         * thread that lost the race use the winner's entry.
         */
        static CallSiteCache keep(final int index, final Object value, final LinkageError failure) {
            cells.compareAndSet(index, null, new CallSiteCache(value, failure));
            return cells.get(index);
        }

        /**
         * A stored error is thrown again on every call, so a failed link is never retried.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Fourteen slots: slot 0 for decryptSite0, slot 1 for the bootstrap handle, and slots 2 to
         * 13 for decryptSite1 through decryptSite12.
         */
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(14);

        /**
         * Expects args to be the lookup, the call-site name and the requested MethodType, which
         * are the bootstrap's three parameters.
         */
        static Object site(final MethodHandle handle, final Object... args) {
            try {
                final Object result = handle.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // c adapts its target with asType to the requested type, so a mismatch here means
                // the bootstrap returned a site of another shape.
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (final Error e) {
                throw e;
            } catch (final Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(final MethodHandle handle, final Object... args) {
            try {
                if (handle.type().parameterCount() < 2 || handle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(handle.invokeWithArguments(args));
            } catch (final Error e) {
                throw e;
            } catch (final Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Turns a reflective lookup exception into the matching LinkageError, using the
         * exception's own cause directly when that cause is already a LinkageError.
         */
        static LinkageError failure(final ReflectiveOperationException exception) {
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError) exception.getCause();
            }

            // IncompatibleClassChangeError is the default, and the checks below replace it with
            // the specific error for access, method and field failures.
            LinkageError e = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) {
                e = new IllegalAccessError(exception.getMessage());
            }

            if (exception instanceof NoSuchMethodException) {
                e = new NoSuchMethodError(exception.getMessage());
            }

            if (exception instanceof NoSuchFieldException) {
                e = new NoSuchFieldError(exception.getMessage());
            }

            // The new error's cause is the underlying cause when there is one, and otherwise the
            // reflective exception itself.
            e.initCause(exception.getCause() == null ? exception : exception.getCause());
            return e;
        }

        /**
         * Works like rethrow, and lets the call-site methods rethrow whatever invokeExact throws,
         * checked or not.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }

    /**
     * Resolves slot 0 on first use, then invokes the linked target with the given index and key.
     */
    private static String decryptSite0(int offset, long encOffset) {
        CallSiteCache cache = CallSiteCache.cells.get(0);
        if (cache == null) {
            try {
                // The name string reaches c only as the name argument, which c uses only in its
                // failure message.
                cache = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(),
                        "\u3e80", callSiteType()), null);
            } catch (LinkageError error) {
                // Only LinkageErrors are cached; any other Error from linking propagates and
                // leaves the slot empty, so linking is tried again on the next call.
                cache = CallSiteCache.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int, long)String shape; the String cast and the
            // primitive arguments supply it, and any other types would throw
            // WrongMethodTypeException.
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(offset, encOffset);
        } catch (Throwable error) {
            // Checked exceptions from a(int, long) are rethrown unchanged instead of being
            // wrapped.
            throw CallSiteCache.pass(error);
        }
    }

    /**
     * The bootstrap handle is looked up once, kept in slot 1 and shared by all thirteen call-site
     * methods.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCache cache = CallSiteCache.cells.get(1);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(BotCheckTask.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // A reflective failure is converted to its LinkageError form before caching, so
                // every later call throws the same error.
                cache = CallSiteCache.keep(1, null, CallSiteCache.failure(error));
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(1, null, error);
            }
        }
        return (MethodHandle) cache.get();
    }

    /**
     * Matches c's signature (Lookup, String, MethodType)Object; findStatic fails if the two
     * differ.
     */
    private static MethodType bootstrapType() {
        Class<?>[] p = new Class<?>[3];
        p[0] = MethodHandles.Lookup.class;
        p[1] = String.class;
        p[2] = MethodType.class;
        return MethodType.methodType(Object.class, p);
    }

    /**
     * The type every call site is linked with; it must match the shape of the invokeExact calls.
     */
    private static MethodType callSiteType() {
        Class<?>[] p = new Class<?>[2];
        p[0] = int.class;
        p[1] = long.class;
        return MethodType.methodType(String.class, p);
    }

    /**
     * Uses slot 2; run passes index 11 for the status placeholder. All sites link to the same
     * method, so the index argument alone picks the table entry.
     */
    private static String decryptSite1(int offset, long encOffset) {
        CallSiteCache cache = CallSiteCache.cells.get(2);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(),
                        "\u3ea1", callSiteType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(offset, encOffset);
        } catch (Throwable error) {
            throw CallSiteCache.pass(error);
        }
    }

    /**
     * Uses slot 3; run passes index 10 for the outgoing-packet placeholder.
     */
    private static String decryptSite2(int offset, long encOffset) {
        CallSiteCache cache = CallSiteCache.cells.get(3);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(3, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(),
                        "\u3e9e", callSiteType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(offset, encOffset);
        } catch (Throwable error) {
            throw CallSiteCache.pass(error);
        }
    }

    /**
     * Uses slot 4; run passes index 9 for the incoming-packet placeholder.
     */
    private static String decryptSite3(int offset, long encOffset) {
        CallSiteCache cache = CallSiteCache.cells.get(4);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(4, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(),
                        "\u3e9b", callSiteType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(offset, encOffset);
        } catch (Throwable error) {
            throw CallSiteCache.pass(error);
        }
    }

    /**
     * Uses slot 5; run passes index 8 for the interval placeholder.
     */
    private static String decryptSite4(int offset, long encOffset) {
        CallSiteCache cache = CallSiteCache.cells.get(5);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(5, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(),
                        "\u3e98", callSiteType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(offset, encOffset);
        } catch (Throwable error) {
            throw CallSiteCache.pass(error);
        }
    }

    /**
     * Uses slot 6; run passes index 7 for the cache-size placeholder.
     */
    private static String decryptSite5(int offset, long encOffset) {
        CallSiteCache cache = CallSiteCache.cells.get(6);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(6, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(),
                        "\u3e95", callSiteType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(offset, encOffset);
        } catch (Throwable error) {
            throw CallSiteCache.pass(error);
        }
    }

    /**
     * Uses slot 7; run passes index 6 for the statistics placeholder.
     */
    private static String decryptSite6(int offset, long encOffset) {
        CallSiteCache cache = CallSiteCache.cells.get(7);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(7, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(),
                        "\u3e92", callSiteType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(offset, encOffset);
        } catch (Throwable error) {
            throw CallSiteCache.pass(error);
        }
    }

    /**
     * Uses slot 8; run passes index 5 for the attempts placeholder.
     */
    private static String decryptSite7(int offset, long encOffset) {
        CallSiteCache cache = CallSiteCache.cells.get(8);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(8, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(),
                        "\u3e8f", callSiteType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(offset, encOffset);
        } catch (Throwable error) {
            throw CallSiteCache.pass(error);
        }
    }

    /**
     * Uses slot 9; run passes index 4 for the verified placeholder.
     */
    private static String decryptSite8(int offset, long encOffset) {
        CallSiteCache cache = CallSiteCache.cells.get(9);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(9, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(),
                        "\u3e8c", callSiteType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(offset, encOffset);
        } catch (Throwable error) {
            throw CallSiteCache.pass(error);
        }
    }

    /**
     * Uses slot 10; run passes index 3 for the blocked placeholder.
     */
    private static String decryptSite9(int offset, long encOffset) {
        CallSiteCache cache = CallSiteCache.cells.get(10);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(10, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(),
                        "\u3e89", callSiteType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(offset, encOffset);
        } catch (Throwable error) {
            throw CallSiteCache.pass(error);
        }
    }

    /**
     * Uses slot 11; run passes index 2 for the connections placeholder.
     */
    private static String decryptSite10(int offset, long encOffset) {
        CallSiteCache cache = CallSiteCache.cells.get(11);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(11, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(),
                        "\u3e86", callSiteType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(offset, encOffset);
        } catch (Throwable error) {
            throw CallSiteCache.pass(error);
        }
    }

    /**
     * Uses slot 12; run passes index 1 for the state-name placeholder.
     */
    private static String decryptSite11(int offset, long encOffset) {
        CallSiteCache cache = CallSiteCache.cells.get(12);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(12, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(),
                        "\u3e83", callSiteType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(offset, encOffset);
        } catch (Throwable error) {
            throw CallSiteCache.pass(error);
        }
    }

    /**
     * Uses slot 13, the last one; run's catch block passes index 12 for the error prefix.
     */
    private static String decryptSite12(int offset, long encOffset) {
        CallSiteCache cache = CallSiteCache.cells.get(13);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(13, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(),
                        "\u3ea4", callSiteType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(13, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(offset, encOffset);
        } catch (Throwable error) {
            throw CallSiteCache.pass(error);
        }
    }
}
