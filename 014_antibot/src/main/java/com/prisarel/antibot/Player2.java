/*
 * Holds per-player state for the antibot. It records name changes with a counter and a level. It
 * counts ticks and connection attempts inside time windows that reset after a gap. It tracks an
 * assigned sender with an expiry, notifying listener sessions on the first assignment, and keeps a
 * one-shot check flag plus a lazily created string cache. toString labels each field with text
 * that label() fetches through per-cell call sites linked by the nested Linkage class. Those call
 * sites decrypt entries of encryptedStrings on first use and cache them in decryptedStrings, so
 * initEncryptedStrings in the static block must run before any label is read.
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
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Mixes plain fields, volatile fields and atomics with a few synchronized methods, so only the
 * listener set and the cache creation are guarded by the instance lock.
 */
public class Player2 {
    /**
     * Set at the end of the static block: NONE and DEFAULT are 0, FIRST is 1 and SECOND is 2. The
     * two check constants are the ordinals of CheckType.PRIMARY and CheckType.SECONDARY.
     */
    public static final byte NONE;
    public static final byte FIRST;
    public static final byte DEFAULT;
    public static final byte SECOND;
    public static final byte PRIMARY_CHECK;
    public static final byte SECONDARY_CHECK;
    /**
     * BASE_ID is 151, and NEXT_ID works out to 151 + min(-1, 0) * -1 = 152.
     */
    private static final int BASE_ID;
    public static final int NEXT_ID;

    /**
     * Rotating -1 by any distance gives -1, so every new instance starts with level -1.
     */
    private static int initialLevel = -1 >>> 44 | -1 << ~44 + 1;
    /**
     * Maximum gap, in the units of the timestamps passed to update(), for a name change to count
     * as following the previous one.
     */
    private static long nameChangeWindow = Long.reverse(456833887201394688L);
    /**
     * A rotation of 2048 right by 11 bits: 2048 >>> 11 is 1, and 2048 << 21 overflows to 0, so
     * update() restarts the counter at 1.
     */
    private static int counterStart = (2048 >>> 11 | 2048 << ~11 + 1) & ~0;

    /**
     * Results and step sizes used by the instance methods, assigned in the static block; each one
     * is worked out there.
     */
    private static int counterStep;
    private static int changedLevel;
    private static int changedResult;
    private static int unchangedResult;
    private static int attemptsStart;
    private static int attemptsStep;
    private static int counterRestart;
    private static int counterRestartResult;
    private static int noListeners;
    private static int checkedState;
    private static int firstCheckResult;
    private static int repeatedCheckResult;
    private static int uncheckedState;
    private static int pendingResult;
    private static int notPendingResult;
    private static long refreshedLastSeen;

    /**
     * Index and key pairs that toString hands to label(); some keys are XORed with a salt and some
     * labels are ANDed with a mask before the call.
     */
    private static int lastSeenLabel;
    private static long lastSeenKey;
    private static int checkedLabel;
    private static long checkedKey;
    private static long checkedSalt;
    private static int nameLabel;
    private static int nameLabelMask;
    private static long nameKey;
    private static int nameChangeLabel;
    private static long nameChangeKey;
    private static long nameChangeSalt;
    private static int levelLabel;
    private static int levelLabelMask;
    private static long levelKey;
    private static int counterLabel;
    private static long counterKey;
    private static long counterSalt;
    private static int modeLabel;
    private static long modeKey;
    private static long modeSalt;
    private static int hostLabel;
    private static long hostKey;
    private static long hostSalt;
    private static int senderLabel;
    private static long senderKey;
    private static long senderSalt;
    private static int senderExpiryLabel;
    private static long senderExpiryKey;
    private static long senderExpirySalt;
    private static int activeLabel;
    private static int activeLabelMask;
    private static long activeKey;
    private static int handlerLabel;
    private static long handlerKey;
    private static long handlerSalt;
    private static int listenersLabel;
    private static long listenersKey;
    private static long listenersSalt;
    private static int cacheLabel;
    private static long cacheKey;
    private static long cacheSalt;
    private static int timestampLabel;
    private static int timestampLabelMask;
    private static long timestampKey;
    private static int attemptTimeLabel;
    private static int attemptTimeLabelMask;
    private static long attemptTimeKey;
    private static int attemptsLabel;
    private static long attemptsKey;
    private static int counterTimeLabel;
    private static long counterTimeKey;
    private static long counterTimeSalt;
    private static int atomicCounterLabel;
    private static int atomicCounterLabelMask;
    private static long atomicCounterKey;
    private static int endLabel;
    private static long endKey;
    private static long endSalt;

    /**
     * messageArgCount is 1 and senderArgIndex is 0, so attach() formats its message with a
     * one-element array that holds the sender name.
     */
    private static int messageArgCount;
    private static int senderArgIndex;
    private static int cachedStringCount;
    private static int encryptedStringCount;
    private static int noneValue;
    private static int firstValue;
    private static int defaultValue;
    private static int baseIdValue;
    private static int secondValue;
    private static int nextIdBase;
    private static int nextIdLow;
    private static int nextIdHigh;
    private static int nextIdFactor;

    /**
     * Written by initEncryptedStrings and combined there into the key bytes.
     */
    private static long desSeed;
    /**
     * Lazy cache for a(): a null slot means that index has not been decrypted yet;
     * encryptedStrings holds the Base64 input for the same index.
     */
    private static String[] decryptedStrings;
    private static String[] encryptedStrings;

    /**
     * Counts ticks inside the current window; tick() restarts it at 1.
     */
    private final AtomicInteger atomicCounter;
    /**
     * False until passedCheck() flips it to true; resetCheck() clears it again.
     */
    private final AtomicBoolean checked = new AtomicBoolean();
    /**
     * Time of the previous tick() call, which is updated on every call and not only when the
     * window restarts.
     */
    private volatile long counterTime;
    private volatile long lastSeen;
    private long nameChangeTime;
    /**
     * Zero means no sender is attached; attach() sets it and reset() clears it.
     */
    private long senderExpiry;
    private long attemptTime;
    private long timestamp;
    private int counter;
    private int attempts;
    private byte mode;
    /**
     * Starts at -1 from initialLevel, and update() sets it back to -1 on every name change.
     */
    private byte level;
    private String name;
    private String host;
    private boolean active;
    private PlayerHandler context;
    private Sender sender;
    @Nullable
    private Set<Session> listeners;
    @Nullable
    private BoundedStringSet cache;

    static {
        // Shift distances on int are taken mod 32, so this is 8 >>> 3 = 1 OR 8 << 29, which
        // overflows to 0, giving a step of 1.
        counterStep = 8 >>> 195 | 8 << -195;
        // Reversing the bits of -1 leaves -1, so a name change resets the level to -1.
        changedLevel = Integer.reverse(-1);
        changedResult = 2048 >>> 43 | 2048 << -43;
        unchangedResult = (0 >>> 254 | 0 << -254) & ~0;
        // Integer.reverse moves bit 31 of MIN_VALUE to bit 0, giving 1; the same reversal sets
        // several of the 1-valued results below.
        attemptsStart = Integer.reverse(Integer.MIN_VALUE);
        attemptsStep = 65536 >>> 48 | 65536 << -48;
        counterRestart = Integer.reverse(Integer.MIN_VALUE);
        counterRestartResult = Integer.reverse(Integer.MIN_VALUE);
        // 0 rotated stays 0, so listenerCount() returns 0 before any listener is added.
        noListeners = 0 >>> 212 | 0 << ~212 + 1;
        checkedState = Integer.reverse(Integer.MIN_VALUE);
        firstCheckResult = Integer.reverse(Integer.MIN_VALUE);
        repeatedCheckResult = Integer.reverse(0);
        uncheckedState = 0 >>> 61 | 0 << -61;
        pendingResult = Integer.reverse(Integer.MIN_VALUE);
        notPendingResult = (0 >>> 50 | 0 << ~50 + 1) & ~0;
        // Long.reverse(-1L) is -1, the value refresh() stores into lastSeen.
        refreshedLastSeen = Long.reverse(-1L);
        lastSeenLabel = Integer.reverse(0);
        lastSeenKey = Long.reverse(6356930044463760853L);
        checkedLabel = (32 >>> 101 | 32 << -101) & ~0;
        checkedKey = Long.reverse(159976957201958357L);
        checkedSalt = Long.reverse(6485183463413514240L);
        nameLabel = (64 >>> 101 | 64 << -101) & ~0;
        nameLabelMask = (-1 >>> 38 | -1 << -38) & ~0;
        nameKey = Long.reverse(6356930044463760853L);
        nameChangeLabel = 1536 >>> 201 | 1536 << ~201 + 1;
        nameChangeKey = Long.reverse(159976957201958357L);
        nameChangeSalt = Long.reverse(6485183463413514240L);
        levelLabel = (128 >>> 5 | 128 << ~5 + 1) & ~0;
        levelLabelMask = (-1 >>> 254 | -1 << ~254 + 1) & ~0;
        levelKey = Long.reverse(6356930044463760853L);
        counterLabel = (1310720 >>> 178 | 1310720 << ~178 + 1) & ~0;
        counterKey = Long.reverse(159976957201958357L);
        counterSalt = Long.reverse(6485183463413514240L);
        modeLabel = Integer.reverse(1610612736);
        modeKey = Long.reverse(159976957201958357L);
        modeSalt = Long.reverse(6485183463413514240L);
        hostLabel = Integer.reverse(-536870912);
        hostKey = Long.reverse(159976957201958357L);
        hostSalt = Long.reverse(6485183463413514240L);
        senderLabel = 4096 >>> 9 | 4096 << ~9 + 1;
        senderKey = Long.reverse(159976957201958357L);
        senderSalt = Long.reverse(6485183463413514240L);
        senderExpiryLabel = (2304 >>> 8 | 2304 << ~8 + 1) & ~0;
        senderExpiryKey = Long.reverse(159976957201958357L);
        senderExpirySalt = Long.reverse(6485183463413514240L);
        activeLabel = Integer.reverse(1342177280);
        activeLabelMask = (-1 >>> 66 | -1 << ~66 + 1) & ~0;
        activeKey = Long.reverse(6356930044463760853L);
        handlerLabel = 90112 >>> 109 | 90112 << -109;
        handlerKey = Long.reverse(159976957201958357L);
        handlerSalt = Long.reverse(6485183463413514240L);
        listenersLabel = 384 >>> 37 | 384 << -37;
        listenersKey = Long.reverse(159976957201958357L);
        listenersSalt = Long.reverse(6485183463413514240L);
        cacheLabel = (425984 >>> 111 | 425984 << ~111 + 1) & ~0;
        cacheKey = Long.reverse(159976957201958357L);
        cacheSalt = Long.reverse(6485183463413514240L);
        timestampLabel = 1792 >>> 71 | 1792 << -71;
        timestampLabelMask = Integer.reverse(-1);
        timestampKey = Long.reverse(6356930044463760853L);
        attemptTimeLabel = Integer.reverse(-268435456);
        attemptTimeLabelMask = Integer.reverse(-1);
        attemptTimeKey = Long.reverse(6356930044463760853L);
        attemptsLabel = 33554432 >>> 21 | 33554432 << -21;
        attemptsKey = Long.reverse(6356930044463760853L);
        counterTimeLabel = 8912896 >>> 115 | 8912896 << ~115 + 1;
        counterTimeKey = Long.reverse(159976957201958357L);
        counterTimeSalt = Long.reverse(6485183463413514240L);
        atomicCounterLabel = Integer.reverse(1207959552);
        atomicCounterLabelMask = Integer.reverse(-1);
        atomicCounterKey = Long.reverse(6356930044463760853L);
        endLabel = 1275068416 >>> 186 | 1275068416 << ~186 + 1;
        endKey = Long.reverse(159976957201958357L);
        endSalt = Long.reverse(6485183463413514240L);
        messageArgCount = Integer.reverse(Integer.MIN_VALUE);
        senderArgIndex = (0 >>> 48 | 0 << ~48 + 1) & ~0;
        // 671088640 has only bits 29 and 27 set; reversing moves them to bits 2 and 4, so both
        // string arrays get 20 slots.
        cachedStringCount = Integer.reverse(671088640);
        encryptedStringCount = Integer.reverse(671088640);
        noneValue = 0 >>> 107 | 0 << -107;
        // 67108864 is 2 to the 26th: 218 mod 32 is 26, so the right shift gives 1, and the left
        // shift by 6 overflows to 0.
        firstValue = 67108864 >>> 218 | 67108864 << -218;
        defaultValue = Integer.reverse(0);
        // The set bits 31, 30, 29, 27 and 24 of this value reverse to bits 0, 1, 2, 4 and 7, which
        // sum to 151.
        baseIdValue = Integer.reverse(-385875968);
        // Distances reduce to 10 and 22, so 2048 >>> 10 = 2 OR 2048 << 22, which overflows to 0,
        // giving 2.
        secondValue = 2048 >>> 42 | 2048 << -42;
        nextIdBase = Integer.reverse(-385875968);
        nextIdLow = Integer.reverse(-1);
        nextIdHigh = (0 >>> 191 | 0 << -191) & ~0;
        // Rotating -1 gives -1, so NEXT_ID adds min(-1, 0) * -1 = 1 to its base.
        nextIdFactor = -1 >>> 14 | -1 << -14;
        // Both arrays must exist before initEncryptedStrings writes into encryptedStrings; the
        // public constants are assigned only after that call.
        decryptedStrings = new String[cachedStringCount];
        encryptedStrings = new String[encryptedStringCount];
        initEncryptedStrings();
        NONE = (byte) noneValue;
        FIRST = (byte) firstValue;
        DEFAULT = (byte) defaultValue;
        BASE_ID = baseIdValue;
        SECOND = (byte) secondValue;
        PRIMARY_CHECK = (byte) CheckType.PRIMARY.ordinal();
        SECONDARY_CHECK = (byte) CheckType.SECONDARY.ordinal();
        NEXT_ID = nextIdBase + Math.min(nextIdLow, nextIdHigh) * nextIdFactor;
    }

    /**
     * Starts at level -1 with the default handler; the atomic counter starts at 0 until the first
     * tick().
     */
    public Player2() {
        level = (byte) initialLevel;
        context = PlayerHandler.DEFAULT;
        atomicCounter = new AtomicInteger();
    }

    @Override
    public String toString() {
        // Each label() call resolves the call site kept in its own cell, 0 and 2 through 20, with
        // cell 1 left for the bootstrap handle. The first call for a cell links it, and later
        // calls reuse the link. A link failure is stored and rethrown on every later toString.
        return label(0, lastSeenLabel, lastSeenKey) + getLastSeen()
                + label(2, checkedLabel, checkedKey ^ checkedSalt) + checked
                + label(3, nameLabel & nameLabelMask, nameKey) + getName()
                + label(4, nameChangeLabel, nameChangeKey ^ nameChangeSalt) + nameChangeTime
                + label(5, levelLabel & levelLabelMask, levelKey) + getLevel()
                + label(6, counterLabel, counterKey ^ counterSalt) + getCounter()
                + label(7, modeLabel, modeKey ^ modeSalt) + getMode()
                + label(8, hostLabel, hostKey ^ hostSalt) + getHost()
                + label(9, senderLabel, senderKey ^ senderSalt) + getSender()
                + label(10, senderExpiryLabel, senderExpiryKey ^ senderExpirySalt) + senderExpiry
                + label(11, activeLabel & activeLabelMask, activeKey) + isActive()
                + label(12, handlerLabel, handlerKey ^ handlerSalt) + getHandler()
                + label(13, listenersLabel, listenersKey ^ listenersSalt) + listeners
                + label(14, cacheLabel, cacheKey ^ cacheSalt) + cache
                + label(15, timestampLabel & timestampLabelMask, timestampKey) + getTimestamp()
                + label(16, attemptTimeLabel & attemptTimeLabelMask, attemptTimeKey) + attemptTime
                + label(17, attemptsLabel, attemptsKey) + attempts
                + label(18, counterTimeLabel, counterTimeKey ^ counterTimeSalt) + counterTime
                + label(19, atomicCounterLabel & atomicCounterLabelMask, atomicCounterKey) + atomicCounter
                + label(20, endLabel, endKey ^ endSalt);
    }

    public byte getLevel() {
        return level;
    }

    private static void initEncryptedStrings() {
        try {
            desSeed = -6079118050096178112L;
            // The seed is XORed with a constant to form the 64-bit DES key value.
            long key = desSeed ^ 0x1c448447accc8ac1L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyAsBytes = new byte[8];
            // Splits the key big-endian: byte j is the key shifted left by 8*j and then right by
            // 56. For example, 0x0102030405060708L yields the bytes 01 through 08 in order.
            keyAsBytes[0] = (byte) (key >>> 56);
            for (int j = 1; j < 8; ++j) {
                keyAsBytes[j] = (byte) (key << j * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyAsBytes)), new IvParameterSpec(new byte[8]));
            // With passes set to 1, the loop body runs once with pass 0.
            int passes = 1;
            for (int pass = 0; pass < passes; pass++) {
                switch (pass) {
                    case 0:
                        // Fills all 20 slots that a() later reads by index, using the static
                        // helpers of other classes.
                        encryptedStrings[0] = StringDecoder09.unpack("", (byte) 3, 69);
                        encryptedStrings[1] = StringDecoder09.unscramble("", (byte) 3, 68);
                        encryptedStrings[2] = StringDecoder05.unpack("", (byte) 3, 69);
                        encryptedStrings[3] = StringDecoder.unmask("", (byte) 3, 67);
                        encryptedStrings[4] = StringDecoder05.unpack("", (byte) 3, 69);
                        encryptedStrings[5] = CipherMessages.unmask("", (byte) 3, 67);
                        encryptedStrings[6] = StringDecoder12.reveal("", (byte) 3, 70);
                        encryptedStrings[7] = StringDecoder08.unmask("", (byte) 3, 67);
                        encryptedStrings[8] = StringDecoderL.decrypt("", (byte) 3, 66);
                        encryptedStrings[9] = StringDecoder15.decrypt("", (byte) 3, 66);
                        encryptedStrings[10] = StringDecoder103.reveal("", (byte) 3, 70);
                        encryptedStrings[11] = StringDecoder09.unmask("", (byte) 3, 67);
                        encryptedStrings[12] = StringDecoder.unpack("", (byte) 3, 69);
                        encryptedStrings[13] = StringDecoderL.unmask("", (byte) 3, 67);
                        encryptedStrings[14] = ResourceKeyTable.reveal("", (byte) 3, 70);
                        encryptedStrings[15] = StringDecoder12.reveal("", (byte) 3, 70);
                        encryptedStrings[16] = StringDecoder12.decode("", (byte) 3, 65);
                        encryptedStrings[17] = ByteStringTool.unmask("", (byte) 3, 67);
                        encryptedStrings[18] = StringDecoder03.unscramble("", (byte) 3, 68);
                        encryptedStrings[19] = StringDecoderL.decrypt("", (byte) 3, 66);
                        break;
                    case 1:
                        encryptedStrings[0] = StringDecoder08.unpack("", (byte) 3, 69);
                        encryptedStrings[1] = StringDecoder10.decode("", (byte) 3, 65);
                        encryptedStrings[2] = ErrorMessages.unscramble("", (byte) 3, 68);
                        encryptedStrings[3] = StringDecoderL.unpack("", (byte) 3, 69);
                        encryptedStrings[4] = StringDecoder01.decrypt("", (byte) 3, 66);
                        encryptedStrings[5] = StringDecoder104.unmask("", (byte) 3, 67);
                        encryptedStrings[6] = StringDecoder8.decrypt("", (byte) 3, 66);
                        encryptedStrings[7] = StringDecoder104.unpack("", (byte) 3, 69);
                        encryptedStrings[8] = StringDecoder12.unmask("", (byte) 3, 67);
                        encryptedStrings[9] = MessageCodec.unmask("", (byte) 3, 67);
                        encryptedStrings[10] = StringDecoder9.decrypt("", (byte) 3, 66);
                        encryptedStrings[11] = StringDecoder104.decode("", (byte) 3, 65);
                        encryptedStrings[12] = ResourceKeyTable.decode("", (byte) 3, 65);
                        encryptedStrings[13] = StringDecoder11.decode("", (byte) 3, 65);
                        encryptedStrings[14] = ErrorMessages.unmask("", (byte) 3, 67);
                        encryptedStrings[15] = StringDecoder.unscramble("", (byte) 3, 68);
                        encryptedStrings[16] = StringDecoder12.reveal("", (byte) 3, 70);
                        encryptedStrings[17] = StringDecoder08.decode("", (byte) 3, 65);
                        encryptedStrings[18] = StringDecoder15.decrypt("", (byte) 3, 66);
                        encryptedStrings[19] = StringDecoder06.decrypt("", (byte) 3, 66);
                        break;
                    case 2:
                        encryptedStrings[0] = StringDecoder06.decode("", (byte) 3, 65);
                        break;
                    case 4:
                        encryptedStrings[0] = StringDecoder11.decrypt("", (byte) 3, 66);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable t$) {
            // Rethrows any throwable unchanged through the unchecked-cast trick; inside the static
            // initializer, a non-Error throwable surfaces as an ExceptionInInitializerError and
            // the class fails to load.
            throw rethrow(t$);
        }
    }

    public String getName() {
        return name;
    }

    public void resetCheck() {
        // uncheckedState is 0, so this clears the flag and the next passedCheck() returns true
        // again.
        checked.set(uncheckedState != 0);
    }

    synchronized void removeListener(Session session) {
        // Without a listener set there is nothing to remove.
        if (listeners != null) {
            listeners.remove(session);
        }
    }

    public void refresh() {
        // Stores -1 rather than a clock reading, unlike touch().
        lastSeen = refreshedLastSeen;
    }

    public void setLevel(byte level) {
        this.level = level;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public long getLastSeen() {
        return lastSeen;
    }

    public byte getMode() {
        return mode;
    }

    synchronized void addListener(Session session) {
        // The set is created on first use; since it is a HashSet, adding the same session twice
        // keeps one entry.
        if (listeners == null) {
            listeners = new HashSet<>();
        }
        listeners.add(session);
    }

    public void attach(Sender sender, long time) {
        // Listeners are told only when no sender is pending, meaning after construction or after
        // reset(); a second attach() just replaces the sender and pushes the expiry forward.
        if (senderExpiry == 0L && listeners != null) {
            listeners.forEach(session -> {
                Message message = Message.SENDER_ASSIGNED;
                Object[] args = new Object[messageArgCount];
                args[senderArgIndex] = sender.getName();
                session.send(message.format(args));
            });
        }
        // Example: with time 1000 and a timeout of 500, senderExpiry becomes 1500, and isPending()
        // stays true up to time 1500.
        senderExpiry = time + ConnectionSink.SENDER_TIMEOUT.getLong();
        this.sender = sender;
    }

    public Sender getSender() {
        return sender;
    }

    public boolean update(String key, long timestamp) {
        // A null key throws here. Because name starts null, the first non-null key always counts
        // as a change.
        if (!key.equals(name)) {
            // nameChangeTime starts at 0. Example, with a window W: changes at 0 and again within
            // W leave the counter at 1 and then 2; a change more than W after the previous one
            // restarts it at 1.
            if (timestamp - nameChangeTime > nameChangeWindow) {
                counter = counterStart;
            } else {
                counter += counterStep;
            }
            name = key;
            nameChangeTime = timestamp;
            // changedResult is 1 and unchangedResult is 0, so the method returns true only when
            // the name changed.
            level = (byte) changedLevel;
            return changedResult != 0;
        }
        return unchangedResult != 0;
    }

    // Bootstrap for the label call sites; links them to a(int, long).
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // asType adapts the found handle to the call-site type (int, long)String, which
            // label() needs for invokeExact to match.
            return new MutableCallSite(lookup.findStatic(Player2.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecoder.unscramble("", (byte) 54, 68),
                            Player2.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            // The wrapping exception names the requested site and type; Linkage.site wraps it
            // again as a BootstrapMethodError.
            throw new RuntimeException(StringDecoder12.unscramble("", (byte) 54, 68) + name
                    + StringDecoder12.unmask("", (byte) 54, 67) + type.toString(), e);
        }
    }

    public int getCounter() {
        return counter;
    }

    public void setHandler(PlayerHandler handler) {
        this.context = handler;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public boolean passedCheck() {
        // getAndSet is atomic, so among callers racing after a reset exactly one sees false and
        // gets true (firstCheckResult is 1); every other caller gets false (repeatedCheckResult is
        // 0).
        return !checked.getAndSet(checkedState != 0) ? (firstCheckResult & 1) != 0 : (repeatedCheckResult & 1) != 0;
    }

    public int tick(long time) {
        // The gap is measured from the previous tick(), not from the start of the window. Example
        // with a window of 1000: ticks at 5000, 5400 and 5900 return 1, 2 and 3, and a tick at
        // 7000 restarts at 1.
        if (time - counterTime >= ConnectionSink.COUNTER_WINDOW.getLong()) {
            counterTime = time;
            atomicCounter.set(counterRestart);
            return counterRestartResult;
        }
        counterTime = time;
        return atomicCounter.incrementAndGet();
    }

    public boolean isPending(long time) {
        // The difference senderExpiry - time is tested instead of comparing the two values
        // directly, which keeps the comparison correct if they straddle a long overflow. The
        // method returns true only when a sender is set and its expiry is still at or after the
        // given time.
        return senderExpiry != 0L && senderExpiry - time >= 0L && sender != null
                ? (pendingResult & 1) != 0
                : (notPendingResult & 1) != 0;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public int listenerCount() {
        // Returns 0 (noListeners) when no set has been created.
        if (listeners != null) {
            return listeners.size();
        }
        return noListeners;
    }

    // Decrypts and caches an encrypted string; looked up by name from the bootstrap.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The call-site key is XORed with two constants to recover the DES key value for this
        // index.
        long desKey = key ^ 0x5aL ^ 0x1c448447accc8ac1L;
        // The cache has no lock, so concurrent first calls for one index may both decrypt before
        // either stores its result.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Failing to create the cipher or key factory is reported as an unchecked
                // exception carrying a decoded message.
                throw new RuntimeException(ByteStringTool.decrypt("", (byte) 125, 66));
            }
            byte[] keyAsBytes = new byte[8];
            // Same big-endian byte split as in initEncryptedStrings.
            keyAsBytes[0] = (byte) (desKey >>> 56);
            for (int j = 1; j < 8; ++j) {
                keyAsBytes[j] = (byte) (desKey << j * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyAsBytes)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored entry, decrypts it, and reads the plaintext as UTF-8.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    public void setHost(String host, byte mode) {
        this.host = host;
        this.mode = mode;
        // Setting a host always switches the handler to HANDSHAKE, whatever handler was set
        // before.
        context = PlayerHandler.HANDSHAKE;
    }

    public void reset() {
        // Clearing senderExpiry lets the next attach() notify listeners again.
        senderExpiry = 0L;
        sender = null;
    }

    public boolean isActive() {
        return active;
    }

    public void touch() {
        lastSeen = System.currentTimeMillis();
    }

    public String getHost() {
        return host;
    }

    public int nextAttempt(long time) {
        // Same windowing as tick(), but on plain fields: the count restarts at 1 after a gap of at
        // least ATTEMPT_WINDOW and otherwise grows by 1.
        if (time - attemptTime >= ConnectionSink.ATTEMPT_WINDOW.getLong()) {
            attempts = attemptsStart;
        } else {
            attempts += attemptsStep;
        }
        attemptTime = time;
        return attempts;
    }

    public PlayerHandler getHandler() {
        return context;
    }

    /**
     * Synchronized so that concurrent first calls share one instance.
     */
    public synchronized BoundedStringSet getCache() {
        if (cache == null) {
            cache = new BoundedStringSet();
        }
        return cache;
    }

    /**
     * The unchecked cast lets a checked throwable escape without being declared; callers write
     * "throw rethrow(t)" so the compiler sees the path end, though the method itself never
     * returns.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    // Resolves the call site kept in the given cell (cell 1 holds the bootstrap handle).
    private static String label(int cell, int index, long key) {
        // A cell is filled once. If linking throws a LinkageError, that error is stored in the
        // cell, so later calls fail the same way without linking again.
        Linkage linked = Linkage.cells.get(cell);
        if (linked == null) {
            try {
                linked = Linkage.keep(cell, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", labelType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(cell, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int, long)String signature, which is why the result is
            // cast to String right at the call.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            // Rethrows whatever the target threw unchanged, without wrapping it.
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 caches the bootstrap method handle shared by every label cell.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(Player2.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                // A reflective lookup failure is converted into the matching LinkageError and
                // stored in place of a handle.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        // Throws the stored error if the lookup failed.
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // Matches the signature of bootstrap(): Lookup, String and MethodType in, Object out.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType labelType() {
        // The (int, long)String shape that every label call site must have.
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Write-once link results for label() and bootstrapHandle(): each cell holds either a linked
     * value or the LinkageError that linking raised.
     */
    private static final class Linkage {
        /**
         * 21 cells cover index 1 for the bootstrap handle and 0 and 2 through 20 for the labels.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(21);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet lets only the first writer fill a cell, and the stored entry is
            // returned, so racing threads all end up using the same link.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A stored error is thrown on every access, not just the first.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // The arguments are the lookup, the name and the MethodType, so arguments[2] is
                // the type the call site's target must have.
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
                // Requires a bootstrap that takes at least two parameters, the first being a
                // Lookup, and then passes its result through an identity handle for the class in
                // arguments[2], which checks it against that type.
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
            // A cause that is already a LinkageError is returned as is.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            // Maps the reflective exception to its Error counterpart, with
            // IncompatibleClassChangeError as the default, and keeps the underlying cause, or the
            // exception itself when it has none.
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

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // Same unchecked-rethrow trick as rethrow(); it never returns normally.
            throw (T) thrown;
        }
    }
}
