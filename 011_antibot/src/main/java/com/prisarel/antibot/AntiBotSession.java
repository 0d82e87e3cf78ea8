/*
 * Tracks per-player anti-bot state between packets: the last name seen and how many name changes
 * came close together, packet and tick counters that restart after a quiet gap, an expiry tied to
 * an attached connection, a one-shot flag, and a lazily created set of BotCheckSession listeners
 * told about a fresh attach. recordName, tick and nextSequence each compare the caller's now
 * against a stored timestamp, then either restart or increment a counter. toString gets its field
 * labels through call sites linked on first use and cached by the nested Linkage class. The linked
 * static method a decrypts entries of encryptedStrings, which the static block fills through
 * initStringTable, and caches them in decryptedStrings.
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
 * Instances are mutable and mostly unsynchronized. Only listener-set and cache creation take the
 * object's lock, while flag, sequence, lastTickTime and lastUpdate use atomics or volatile so
 * other threads see their writes.
 */
public class AntiBotSession {
    /**
     * Set by attach and cleared by detach. isExpired treats a null connection as not live,
     * whatever the expiry holds.
     */
    private Connection2 connection;
    /**
     * Last name passed to recordName. It starts as null, so the first non-null name always counts
     * as a change, and a null playerName throws NullPointerException at the equals call.
     */
    private String name;
    /**
     * Starts as IDLE. start moves it to STARTED, and setMode can store any value.
     */
    private ChannelState mode = ChannelState.IDLE;

    /**
     * Created on demand by getCache under the object's lock. It stays null for sessions that never
     * ask for it, and toString may print null.
     */
    @Nullable
    private RecentStringSet cache;
    /**
     * message and type are written only by start and read back through getMessage and getType.
     */
    private String message;
    private byte type;

    /**
     * Absolute time, in the units of the now values passed to attach, until which the attached
     * connection counts as live. A value of 0 means nothing is attached, and it also decides
     * whether attach notifies listeners.
     */
    private long expiry;
    /**
     * Time of the last accepted name change. recordName measures the gap to the next change from
     * here.
     */
    private long lastChange;
    /**
     * Count of name changes that arrived within threshold of each other. recordName restarts it
     * from cipherKeySeed after a longer gap.
     */
    private int streak;
    /**
     * The initial value comes from the static defaultThreshold, which class initialization sets
     * before any instance exists. recordName overwrites it with emptyArrayLength on every name
     * change.
     */
    private byte state = (byte) AntiBotSession.defaultThreshold;
    /**
     * One-shot latch. tryFlag answers from the value it replaces, and resetFlag rearms it.
     */
    private final AtomicBoolean flag = new AtomicBoolean();
    /**
     * Written by initStringTable during class initialization and used there to derive the table
     * key.
     */
    private static long cipherKey;

    /**
     * Packet counter driven by tick and paired with lastPacketTime, which marks the previous
     * packet.
     */
    private int ticks;
    private long lastPacketTime;
    /**
     * Volatile, as the atomic sequence is, so the timestamp nextSequence writes is visible to
     * other threads.
     */
    private volatile long lastTickTime;
    private volatile long lastUpdate;
    /**
     * Counter returned by nextSequence. It is reset to seedJ after a quiet gap and otherwise
     * incremented atomically.
     */
    private final AtomicInteger sequence;
    private boolean enabled;

    /**
     * Window used by recordName: a name change more than this many time units after the previous
     * one restarts the streak.
     */
    private static long threshold = Long.reverse(456833887201394688L);
    private long timeout;
    /**
     * Value the streak restarts from in recordName once the gap exceeds threshold.
     */
    private static int cipherKeySeed = 1024 >>> 170 | 1024 << ~170 + 1;
    /**
     * Null until the first addListener. getListenerCount and attach treat null as having no
     * listeners.
     */
    @Nullable
    private Set<BotCheckSession> listeners;

    /**
     * Only the sequence counter needs constructing; every other instance field starts at its
     * declared or default value.
     */
    public AntiBotSession() {
        this.sequence = new AtomicInteger();
    }

    public byte getState() {
        return this.state;
    }

    /**
     * Leaves counters, expiry and listeners untouched and changes only the message, its type byte
     * and the mode.
     */
    public void start(String message, byte type) {
        this.message = message;
        this.type = type;
        this.mode = ChannelState.STARTED;
    }

    /**
     * On a change, the gap since lastChange decides the streak. With lastChange 1000 and now 1600,
     * a gap of 600 above threshold restarts the streak, while a gap at or below threshold adds
     * seedD. The test is strictly greater than, so a gap exactly equal to threshold still extends
     * the streak. The return value comes from intSeedF for a change and from seedG for a repeat.
     */
    public boolean recordName(String playerName, long now) {
        if (!playerName.equals(this.name)) {
            if (now - this.lastChange > threshold) {
                this.streak = cipherKeySeed;
            } else {
                this.streak += seedD;
            }
            // Name, time and state are replaced together, so the next call measures from this
            // change and state starts over for the new name.
            this.name = playerName;
            this.lastChange = now;
            this.state = (byte) emptyArrayLength;
            return intSeedF != 0;
        }
        // A repeated name leaves streak, lastChange and state as they were.
        return seedG != 0;
    }

    // Links a call site to the label decryptor "a".
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        // Any failure below, including a malformed descriptor or a missing method, is caught and
        // rewrapped with the requested site name and type.
        try {
            String methodName = new String(new byte[]{97}, StandardCharsets.UTF_8);

            String methodDescriptor = MessageTextV.unmask("", (byte) 84, 67);

            Class<AntiBotSession> clazz = AntiBotSession.class;
            // The class's own loader resolves any class names that appear in the descriptor
            // string.
            ClassLoader classLoader = clazz.getClassLoader();

            // findStatic needs the given lookup to have access to the target method; an
            // IllegalAccessException or NoSuchMethodException ends up in the catch below.
            MethodHandle methodHandle = lookup.findStatic(
                    clazz,
                    methodName,
                    MethodType.fromMethodDescriptorString(methodDescriptor, classLoader)
            );

            // asType adapts the found handle to the type the site was requested with, and throws
            // WrongMethodTypeException when that is impossible, which the catch also handles. A
            // MutableCallSite lets the target be replaced later.
            return new MutableCallSite(methodHandle.asType(type));
        } catch (Exception e) {
            // Joins decoded text with the site name and the type's string form, and keeps the
            // original exception as cause.
            String exceptionMessage = StringDecoderA.unpack("", (byte) 84, 70)
                    + name + ErrorDecoder.unpack("", (byte) 84, 70)
                    + type.toString();

            throw new RuntimeException(exceptionMessage, e);
        }
    }

    /**
     * Counts packets in a burst. If at least the AddressChecks.intTableIndexE gap has passed since
     * lastPacketTime, the count restarts at seedH; otherwise intSeedI is added. With a gap setting
     * of 50, calls at 100, 120 and 200 give restart, add, restart, since 120−100 is 20 and 200−120
     * is 80.
     */
    public int tick(long now) {
        if (now - this.lastPacketTime >= AddressChecks.intTableIndexE.getValue()) {
            this.ticks = seedH;
        } else {
            this.ticks += intSeedI;
        }
        // Stored on every call, so the gap is measured from the previous packet, not from the
        // start of the burst.
        this.lastPacketTime = now;
        return this.ticks;
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    /**
     * Overwrites whatever recordName last set; the next name change resets it again.
     */
    public void setState(byte state) {
        this.state = state;
    }

    public int getStreak() {
        return this.streak;
    }

    /**
     * Read without locking; lastUpdate is volatile, so a value written by markUpdated on another
     * thread is seen.
     */
    public long getLastUpdate() {
        return this.lastUpdate;
    }

    /**
     * Synchronized with removeListener and getCache on this instance. The set is created on first
     * use, and HashSet ignores a listener already present by equals.
     */
    synchronized void addListener(BotCheckSession listener) {
        if (this.listeners == null) {
            this.listeners = new HashSet<>();
        }

        this.listeners.add(listener);
    }

    public long getTimeout() {
        return this.timeout;
    }

    public String getMessage() {
        return this.message;
    }

    /**
     * Does nothing when no listener was ever added. Once the set exists, it is kept even when it
     * is empty.
     */
    synchronized void removeListener(BotCheckSession listener) {
        if (this.listeners != null) {
            this.listeners.remove(listener);
        }

    }

    public Connection2 getConnection() {
        return this.connection;
    }

    /**
     * Uses wall-clock milliseconds, unlike the other timestamps, which take now from the caller.
     */
    public void markUpdated() {
        this.lastUpdate = System.currentTimeMillis();
    }

    public int getListenerCount() {
        // Falls back to emptyListenerCount when the set was never created, so callers need not
        // check for null.
        return this.listeners != null ? this.listeners.size() : emptyListenerCount;
    }

    @Override
    public String toString() {
        // Builds one line from twenty label pieces and the field values between them. Each label
        // comes from its own stringSite method, whose call site is linked on first use and kept in
        // Linkage.cells. Some index and key arguments are first combined with a mask by AND or
        // XOR, so the pair reaching a is computed here. A linkage failure for any label propagates
        // out of toString as the cached error.
        return stringSite0(lastUpdateLabelIndex, lastUpdateLabelKey) + this.getLastUpdate()
                + stringSite1(flagLabelIndex & flagLabelMask, flagLabelKey) + this.flag
                + stringSite2(nameLabelIndex & nameLabelMask, nameLabelKey) + this.getName()
                + stringSite3(lastChangeLabelIndex & lastChangeLabelMask, lastChangeLabelKey) + this.lastChange
                + stringSite4(stateLabelIndex & stateLabelMask, stateLabelKey) + this.getState()
                + stringSite5(streakLabelIndex, streakLabelKey ^ streakLabelKeyMask) + this.getStreak()
                + stringSite6(typeLabelIndex, typeLabelKey) + this.getType()
                + stringSite7(messageLabelIndex & messageLabelMask, messageLabelKey) + this.getMessage()
                + stringSite8(connectionLabelIndex, connectionLabelKey ^ connectionLabelKeyMask) + this.getConnection()
                + stringSite9(expiryLabelIndex, expiryLabelKey) + this.expiry
                + stringSite10(enabledLabelIndex, enabledLabelKey ^ enabledLabelKeyMask) + this.isEnabled()
                + stringSite11(modeLabelIndex, modeLabelKey ^ modeLabelKeyMask) + this.getMode()
                + stringSite12(listenersLabelIndex & listenersLabelMask, listenersLabelKey) + this.listeners
                + stringSite13(cacheLabelIndex, cacheLabelKey ^ cacheLabelKeyMask) + this.cache
                + stringSite14(timeoutLabelIndex, timeoutLabelKey) + this.getTimeout()
                + stringSite15(lastPacketTimeLabelIndex & lastPacketTimeLabelMask, lastPacketTimeLabelKey) + this.lastPacketTime
                + stringSite16(ticksLabelIndex, ticksLabelKey ^ ticksLabelKeyMask) + this.ticks
                + stringSite17(lastTickTimeLabelIndex, lastTickTimeLabelKey) + this.lastTickTime
                + stringSite18(sequenceLabelIndex, sequenceLabelKey ^ sequenceLabelKeyMask) + this.sequence
                + stringSite19(suffixLabelIndex, suffixLabelKey ^ suffixLabelKeyMask);
    }

    /**
     * Takes the first branch only while an expiry is set, it has not passed and a connection is
     * attached. Comparing by difference means now equal to expiry still counts: expiry 5000 with
     * now 5000 gives 0, while now 5001 gives −1 and falls to the second branch.
     */
    public boolean isExpired(long now) {
        if (this.expiry != 0L && this.expiry - now >= 0L && this.connection != null) {
            return (limitTable & 1) != 0;
        } else {
            return (maskAll & 1) != 0;
        }
    }

    /**
     * Sets lastUpdate to the static allowedFlags rather than to a clock reading.
     */
    public void clearLastUpdate() {
        this.lastUpdate = allowedFlags;
    }

    /**
     * getAndSet reads the old value and stores the new one in a single atomic step. Two concurrent
     * callers therefore cannot both read the same prior value before either one writes.
     */
    public boolean tryFlag() {
        return !this.flag.getAndSet(seedM != 0) ? (intSeedN & 1) != 0 : (seedO2 & 1) != 0;
    }

    /**
     * Synchronized so two first callers cannot each create a RecentStringSet and lose one; later
     * calls return the same instance.
     */
    public synchronized RecentStringSet getCache() {
        if (this.cache == null) {
            this.cache = new RecentStringSet();
        }

        return this.cache;
    }

    /**
     * Thread-aware version of tick. A gap of at least the AddressChecks.timeSeedA setting resets
     * sequence to seedJ and returns seedK2; otherwise the counter is atomically incremented and
     * the new value returned. With a setting of 1000, calls at 5000, 5400 and 7000 reset, return
     * seedJ+1, then reset again.
     */
    public int nextSequence(long now) {
        if (now - this.lastTickTime >= AddressChecks.timeSeedA.getValue()) {
            this.lastTickTime = now;
            this.sequence.set(seedJ);
            return seedK2;
        } else {
            // lastTickTime moves on both branches, so the gap is always measured from the previous
            // call.
            this.lastTickTime = now;
            return this.sequence.incrementAndGet();
        }
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    /**
     * Rearms tryFlag by storing seedP != 0.
     */
    public void resetFlag() {
        this.flag.set(seedP != 0);
    }

    /**
     * The stored value is read back only through isEnabled, which toString also prints.
     */
    public void setEnabled(boolean checkStarted) {
        this.enabled = checkStarted;
    }

    // Decrypts the label at the given index once and caches it; linked by name from bootstrap.
    private static String a(int stringIndex, long timeSeed) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key is timeSeed XORed with two fixed constants. XOR undoes itself, so the caller
        // must pass the matching seed for the entry to decrypt to readable text.
        long key = timeSeed ^ 0x2dL ^ 0x30912992bc9bbc74L;

        // Decryption runs only while the slot is empty; after that the cached plaintext is
        // returned without touching the cipher.
        if (decryptedStrings[stringIndex] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                // Provider lookups are wrapped, so a missing algorithm surfaces as a
                // RuntimeException with decoded text instead of a checked exception.
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoderL.unpack("", (byte) 16, 70));
            }
            // Splits key into eight bytes, most significant first. For key 0x0102030405060708,
            // each step shifts left by 8·i and keeps the top byte, giving 01, 02 … 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) ((key << i * 8) >>> 56);
            }
            // The IV is eight zero bytes, so the same key and ciphertext always yield the same
            // plaintext.
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The stored entry is Base64 text; it is decoded to bytes, decrypted and read back as
            // UTF-8 before being cached.
            decryptedStrings[stringIndex] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[stringIndex])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[stringIndex];
    }

    /**
     * Listeners hear about an attach only when expiry is 0, that is on a fresh session or after
     * detach. Attaching again while attached only pushes the expiry forward and swaps the
     * connection.
     */
    public void attach(Connection2 connection, long now) {
        if (this.expiry == 0L && this.listeners != null) {
            this.listeners.forEach((session) -> {
                // Each listener gets text formatted from the ATTACHED template, with the new
                // connection's address placed in the argument array.
                ArrayFactory notice = ArrayFactory.ATTACHED;
                Object[] args = new Object[seedCb];
                args[seedCc] = connection.getAddress();
                String text = notice.format(args);
                session.report(text);
            });
        }

        // Expiry is measured from the caller's now, so isExpired must be given times on the same
        // base.
        this.expiry = now + AddressChecks.expiryDelay.getValue();
        this.connection = connection;
    }

    /**
     * Zeroing expiry is what lets the next attach notify listeners again.
     */
    public void detach() {
        this.expiry = 0L;
        this.connection = null;
    }

    public void setMode(ChannelState mode) {
        this.mode = mode;
    }

    public byte getType() {
        return this.type;
    }

    public String getName() {
        return this.name;
    }

    public ChannelState getMode() {
        return this.mode;
    }

    /**
     * Static fields from here on are set by their initializers or by the static block below. The
     * JVM completes class initialization before any instance method can read them.
     */
    private static int defaultThreshold = Integer.reverse(-1);
    private static int seedD = (33554432 >>> 185 | 33554432 << -185) & ~0;
    private static int emptyArrayLength;
    private static int intSeedF;
    private static int seedG;
    private static int seedH;
    private static int intSeedI = (16 >>> 100 | 16 << ~100 + 1) & ~0;
    private static int seedJ;
    private static int seedK2;
    private static int emptyListenerCount;
    private static int seedM;
    private static int intSeedN = 4096 >>> 12 | 4096 << ~12 + 1;
    private static int seedO2;
    private static int seedP;
    private static int limitTable;
    private static int maskAll;
    private static long allowedFlags;

    private static int lastUpdateLabelIndex;
    private static long lastUpdateLabelKey;
    private static int flagLabelIndex;
    private static int flagLabelMask;
    private static long flagLabelKey;
    private static int nameLabelIndex;
    private static int nameLabelMask;
    private static long nameLabelKey;
    private static int lastChangeLabelIndex;
    private static int lastChangeLabelMask;
    private static long lastChangeLabelKey;
    private static int stateLabelIndex;
    private static int stateLabelMask;
    private static long stateLabelKey;
    private static int streakLabelIndex;
    private static long streakLabelKey;
    private static long streakLabelKeyMask;
    private static int typeLabelIndex;
    private static long typeLabelKey;
    private static int messageLabelIndex;
    private static int messageLabelMask;
    private static long messageLabelKey;
    private static int connectionLabelIndex;
    private static long connectionLabelKey;
    private static long connectionLabelKeyMask;
    private static int expiryLabelIndex;
    private static long expiryLabelKey;
    private static int enabledLabelIndex;
    private static long enabledLabelKey;
    private static long enabledLabelKeyMask;
    private static int modeLabelIndex;
    private static long modeLabelKey;
    private static long modeLabelKeyMask;
    private static int listenersLabelIndex;
    private static int listenersLabelMask;
    private static long listenersLabelKey;
    private static int cacheLabelIndex;
    private static long cacheLabelKey;
    private static long cacheLabelKeyMask;
    private static int timeoutLabelIndex;
    private static long timeoutLabelKey;
    private static int lastPacketTimeLabelIndex;
    private static int lastPacketTimeLabelMask;
    private static long lastPacketTimeLabelKey;
    private static int ticksLabelIndex;
    private static long ticksLabelKey;
    private static long ticksLabelKeyMask;
    private static int lastTickTimeLabelIndex;
    private static long lastTickTimeLabelKey;
    private static int sequenceLabelIndex;
    private static long sequenceLabelKey;
    private static long sequenceLabelKeyMask;
    private static int suffixLabelIndex;
    private static long suffixLabelKey;
    private static long suffixLabelKeyMask;

    private static int seedCb;
    private static int seedCc;
    private static int seedCd;
    private static int seedCe;
    private static int seedCf;
    private static int seedCg;
    private static int seedCh;
    private static int seedCi;
    private static int seedCj;
    private static int seedCk;
    private static int seedCl;
    private static int seedCm;
    private static int seedCn;
    /**
     * Parallel arrays indexed by label number: encryptedStrings holds the encoded entries filled
     * by initStringTable, and decryptedStrings caches what a returns for each index.
     */
    private static String[] decryptedStrings;
    private static String[] encryptedStrings;
    /**
     * Final statics assigned once, at the end of the static block, from values set just before.
     */
    private static final int seedAX;
    public static final int arraySize;
    public static final byte flagH;
    public static final byte flagL;
    public static final byte flagM;
    public static final byte timeSeedB;
    public static final byte directionC;
    public static final byte directionD;

    static {
        // Assignments run in textual order. The seedCd and seedCe sizes must be set before the
        // arrays are allocated, and the arrays before initStringTable writes into them.
        emptyArrayLength = Integer.reverse(-1);
        intSeedF = Integer.reverse(Integer.MIN_VALUE);
        seedG = 0 >>> 218 | 0 << -218;
        seedH = Integer.reverse(Integer.MIN_VALUE);
        seedJ = Integer.reverse(Integer.MIN_VALUE);
        seedK2 = Integer.reverse(Integer.MIN_VALUE);
        emptyListenerCount = Integer.reverse(0);
        seedM = 64 >>> 166 | 64 << -166;
        seedO2 = (0 >>> 216 | 0 << -216) & ~0;
        seedP = Integer.reverse(0);
        limitTable = (64 >>> 70 | 64 << -70) & ~0;
        maskAll = Integer.reverse(0);
        allowedFlags = Long.reverse(-1L);
        lastUpdateLabelIndex = (0 >>> 247 | 0 << ~247 + 1) & ~0;
        lastUpdateLabelKey = Long.reverse(-6523003665956221746L);
        flagLabelIndex = Integer.reverse(Integer.MIN_VALUE);
        flagLabelMask = Integer.reverse(-1);
        flagLabelKey = Long.reverse(-6523003665956221746L);
        nameLabelIndex = Integer.reverse(1073741824);
        nameLabelMask = -1 >>> 159 | -1 << -159;
        nameLabelKey = Long.reverse(-6523003665956221746L);
        lastChangeLabelIndex = -2147483647 >>> 223 | -2147483647 << ~223 + 1;
        lastChangeLabelMask = (-1 >>> 172 | -1 << ~172 + 1) & ~0;
        lastChangeLabelKey = Long.reverse(-6523003665956221746L);
        stateLabelIndex = Integer.reverse(536870912);
        stateLabelMask = (-1 >>> 248 | -1 << ~248 + 1) & ~0;
        stateLabelKey = Long.reverse(-6523003665956221746L);
        streakLabelIndex = Integer.reverse(-1610612736);
        streakLabelKey = Long.reverse(1259216490139995342L);
        streakLabelKeyMask = Long.reverse(-5476377146882523136L);
        typeLabelIndex = Integer.reverse(1610612736);
        typeLabelKey = Long.reverse(-6523003665956221746L);
        messageLabelIndex = 56 >>> 163 | 56 << ~163 + 1;
        messageLabelMask = Integer.reverse(-1);
        messageLabelKey = Long.reverse(-6523003665956221746L);
        connectionLabelIndex = 16384 >>> 171 | 16384 << ~171 + 1;
        connectionLabelKey = Long.reverse(1259216490139995342L);
        connectionLabelKeyMask = Long.reverse(-5476377146882523136L);
        expiryLabelIndex = Integer.reverse(-1879048192);
        expiryLabelKey = Long.reverse(-6523003665956221746L);
        enabledLabelIndex = (20480 >>> 107 | 20480 << ~107 + 1) & ~0;
        enabledLabelKey = Long.reverse(1259216490139995342L);
        enabledLabelKeyMask = Long.reverse(-5476377146882523136L);
        modeLabelIndex = Integer.reverse(-805306368);
        modeLabelKey = Long.reverse(1259216490139995342L);
        modeLabelKeyMask = Long.reverse(-5476377146882523136L);
        listenersLabelIndex = (402653184 >>> 153 | 402653184 << -153) & ~0;
        listenersLabelMask = Integer.reverse(-1);
        listenersLabelKey = Long.reverse(-6523003665956221746L);
        cacheLabelIndex = Integer.reverse(-1342177280);
        cacheLabelKey = Long.reverse(1259216490139995342L);
        cacheLabelKeyMask = Long.reverse(-5476377146882523136L);
        timeoutLabelIndex = 7340032 >>> 83 | 7340032 << -83;
        timeoutLabelKey = Long.reverse(-6523003665956221746L);
        lastPacketTimeLabelIndex = (30720 >>> 139 | 30720 << ~139 + 1) & ~0;
        lastPacketTimeLabelMask = Integer.reverse(-1);
        lastPacketTimeLabelKey = Long.reverse(-6523003665956221746L);
        ticksLabelIndex = Integer.reverse(134217728);
        ticksLabelKey = Long.reverse(1259216490139995342L);
        ticksLabelKeyMask = Long.reverse(-5476377146882523136L);
        lastTickTimeLabelIndex = Integer.reverse(-2013265920);
        lastTickTimeLabelKey = Long.reverse(-6523003665956221746L);
        sequenceLabelIndex = (603979776 >>> 153 | 603979776 << ~153 + 1) & ~0;
        sequenceLabelKey = Long.reverse(1259216490139995342L);
        sequenceLabelKeyMask = Long.reverse(-5476377146882523136L);
        suffixLabelIndex = Integer.reverse(-939524096);
        suffixLabelKey = Long.reverse(1259216490139995342L);
        suffixLabelKeyMask = Long.reverse(-5476377146882523136L);
        seedCb = Integer.reverse(Integer.MIN_VALUE);
        seedCc = Integer.reverse(0);
        seedCd = Integer.reverse(671088640);
        seedCe = Integer.reverse(671088640);
        seedCf = Integer.reverse(-385875968);
        seedCg = 0 >>> 181 | 0 << -181;
        seedCh = Integer.reverse(Integer.MIN_VALUE);
        seedCi = (8192 >>> 12 | 8192 << -12) & ~0;
        seedCj = Integer.reverse(0);
        seedCk = Integer.reverse(-385875968);
        seedCl = Integer.reverse(-1);
        seedCm = 0 >>> 209 | 0 << ~209 + 1;
        seedCn = Integer.reverse(-1);
        // Both arrays must hold indices 0 to 19, which initStringTable writes. Otherwise
        // ArrayIndexOutOfBoundsException passes out through rethrow and fails class
        // initialization.
        decryptedStrings = new String[seedCd];
        encryptedStrings = new String[seedCe];
        initStringTable();
        seedAX = seedCf;
        flagH = (byte) seedCg;
        flagL = (byte) seedCh;
        flagM = (byte) seedCi;
        timeSeedB = (byte) seedCj;
        // Stores the PacketDirection ordinals as bytes, so these values shift if the enum
        // constants are reordered.
        directionC = (byte) PacketDirection.INBOUND.ordinal();
        directionD = (byte) PacketDirection.OUTBOUND.ordinal();
        // Math.min picks the smaller of seedCl and seedCm before the product with seedCn is added
        // to seedCk.
        arraySize = seedCk + Math.min(seedCl, seedCm) * seedCn;
    }

    // Fills the table of encrypted labels used by toString.
    private static void initStringTable() {
        // Any Throwable here is rethrown unchanged through rethrow. During class initialization,
        // exceptions become the cause of an ExceptionInInitializerError, while Errors propagate as
        // themselves.
        try {
            cipherKey = 8301216477705772680L;

            // The table key is cipherKey with a fixed XOR, split into bytes the same way as in a.
            long key = cipherKey ^ 0x30912992bc9bbc74L;

            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The pass count bounds the loop, and the switch on pass picks the group of decoder
            // calls that fill the slots.
            int passes = 1;
            for (int pass = 0; pass < passes; pass++) {
                switch (pass) {
                    case 0:
                        // Each slot takes the result of a decoder method in another class, so
                        // those classes initialize while this one is still initializing.
                        encryptedStrings[0] = ErrorDecoder.decode("", (byte) 30, 65);
                        encryptedStrings[1] = ErrorMessages.decrypt("", (byte) 30, 66);
                        encryptedStrings[2] = LiteralDecoderTwo.unpack("", (byte) 30, 70);
                        encryptedStrings[3] = StringDecoderC.decrypt("", (byte) 30, 66);
                        encryptedStrings[4] = LiteralDecoderNine.unmask("", (byte) 30, 67);
                        encryptedStrings[5] = ErrorDecoder2.decode("", (byte) 30, 65);
                        encryptedStrings[6] = StringDecoderH.unmask("", (byte) 30, 67);
                        encryptedStrings[7] = ChannelDecoder.unscramble("", (byte) 30, 68);
                        encryptedStrings[8] = MessageTextG.unpack("", (byte) 30, 70);
                        encryptedStrings[9] = ErrorMessages.unpack("", (byte) 30, 70);
                        encryptedStrings[10] = LiteralDecoderOne.decode("", (byte) 30, 65);
                        encryptedStrings[11] = StringDecoderJ.decipher("", (byte) 30, 69);
                        encryptedStrings[12] = ChannelDecoder.unscramble("", (byte) 30, 68);
                        encryptedStrings[13] = MessageTextT.unmask("", (byte) 30, 67);
                        encryptedStrings[14] = MessageDecoder.decipher("", (byte) 30, 69);
                        encryptedStrings[15] = MessageTextL.decipher("", (byte) 30, 69);
                        encryptedStrings[16] = MessageTextV.unmask("", (byte) 30, 67);
                        encryptedStrings[17] = MessageTextQ.unscramble("", (byte) 30, 68);
                        encryptedStrings[18] = LiteralDecoderTwo.decrypt("", (byte) 30, 66);
                        encryptedStrings[19] = StringDecoderJ.decipher("", (byte) 30, 69);
                        break;
                    case 1:
                        encryptedStrings[0] = MessageTextK.decipher("", (byte) 30, 69);
                        encryptedStrings[1] = ChannelDecoder.unmask("", (byte) 30, 67);
                        encryptedStrings[2] = StringDecoderD2.decipher("", (byte) 30, 69);
                        encryptedStrings[3] = StringDecoderC.unpack("", (byte) 30, 70);
                        encryptedStrings[4] = MessageTextV.unscramble("", (byte) 30, 68);
                        encryptedStrings[5] = DescriptorDecoder.decode("", (byte) 30, 65);
                        encryptedStrings[6] = LiteralDecoderTwo.unpack("", (byte) 30, 70);
                        encryptedStrings[7] = MessageTextG.unscramble("", (byte) 30, 68);
                        encryptedStrings[8] = MessageTextD.decode("", (byte) 30, 65);
                        encryptedStrings[9] = StringDecoderL.decrypt("", (byte) 30, 66);
                        encryptedStrings[10] = CipherDecoder.decode("", (byte) 30, 65);
                        encryptedStrings[11] = MessageTextV.unmask("", (byte) 30, 67);
                        encryptedStrings[12] = StringDecoderL.decode("", (byte) 30, 65);
                        encryptedStrings[13] = LabelDecoder.unpack("", (byte) 30, 70);
                        encryptedStrings[14] = StringDecoderL.unscramble("", (byte) 30, 68);
                        encryptedStrings[15] = MessageTextV.unscramble("", (byte) 30, 68);
                        encryptedStrings[16] = LiteralDecoderOne.decipher("", (byte) 30, 69);
                        encryptedStrings[17] = StringDecoderD.decrypt("", (byte) 30, 66);
                        encryptedStrings[18] = MessageTextX.unscramble("", (byte) 30, 68);
                        encryptedStrings[19] = MessageDecoder.decrypt("", (byte) 30, 66);
                        break;
                    case 2:
                        encryptedStrings[0] = StringDecoderA.unpack("", (byte) 30, 70);
                        break;
                    case 4:
                        encryptedStrings[0] = LiteralDecoderTwo.decrypt("", (byte) 30, 66);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * T is inferred as RuntimeException at the call site, so a checked Throwable escapes without a
     * throws clause. The return type lets callers write throw rethrow(x), which tells the compiler
     * the path ends there.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Label accessor for cell 0. Cell 1 holds the bootstrap handle, so stringSite1 to stringSite19
     * use cells 2 to 20. The site is linked once even under races, because keep installs only the
     * first value, and a stored linkage error is rethrown on every later call.
     */
    private static String stringSite0(int index, long key) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(
                        0, Linkage.site(
                                bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()
                        ), null
                );
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }

        try {
            // invokeExact needs the exact (int, long) to String signature. The cast and argument
            // types supply it, and Linkage.site checked the target against stringSiteType when
            // linking.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            // pass rethrows whatever the target threw, checked or not, without wrapping.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Supplies the label printed before the flag value, cached in cell 2.
     */
    private static String stringSite1(int index, long key) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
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

    /**
     * Supplies the label printed before the name, cached in cell 3.
     */
    private static String stringSite2(int index, long key) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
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

    private static String stringSite3(int index, long key) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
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

    private static String stringSite4(int index, long key) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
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

    private static String stringSite5(int index, long key) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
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

    /**
     * Supplies the label printed before the type byte, cached in cell 7.
     */
    private static String stringSite6(int index, long key) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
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

    private static String stringSite7(int index, long key) {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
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

    private static String stringSite8(int index, long key) {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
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

    private static String stringSite9(int index, long key) {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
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

    private static String stringSite10(int index, long key) {
        Linkage linked = Linkage.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage.keep(11, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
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

    /**
     * Supplies the label printed before the mode, cached in cell 12.
     */
    private static String stringSite11(int index, long key) {
        Linkage linked = Linkage.cells.get(12);
        if (linked == null) {
            try {
                linked = Linkage.keep(12, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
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

    private static String stringSite12(int index, long key) {
        Linkage linked = Linkage.cells.get(13);
        if (linked == null) {
            try {
                linked = Linkage.keep(13, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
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

    private static String stringSite13(int index, long key) {
        Linkage linked = Linkage.cells.get(14);
        if (linked == null) {
            try {
                linked = Linkage.keep(14, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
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

    private static String stringSite14(int index, long key) {
        Linkage linked = Linkage.cells.get(15);
        if (linked == null) {
            try {
                linked = Linkage.keep(15, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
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

    private static String stringSite15(int index, long key) {
        Linkage linked = Linkage.cells.get(16);
        if (linked == null) {
            try {
                linked = Linkage.keep(16, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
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

    /**
     * Supplies the label printed before the packet counter, cached in cell 17.
     */
    private static String stringSite16(int index, long key) {
        Linkage linked = Linkage.cells.get(17);
        if (linked == null) {
            try {
                linked = Linkage.keep(17, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(17, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String stringSite17(int index, long key) {
        Linkage linked = Linkage.cells.get(18);
        if (linked == null) {
            try {
                linked = Linkage.keep(18, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(18, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String stringSite18(int index, long key) {
        Linkage linked = Linkage.cells.get(19);
        if (linked == null) {
            try {
                linked = Linkage.keep(19, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(19, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Supplies the closing label, cached in cell 20, the highest index the 21-cell array holds.
     */
    private static String stringSite19(int index, long key) {
        Linkage linked = Linkage.cells.get(20);
        if (linked == null) {
            try {
                linked = Linkage.keep(20, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(20, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Lazily linked call sites and bootstrap handle, one cell each.
    private static final class Linkage {
        /**
         * Twenty-one cells: 0 and 2 to 20 for the label sites, 1 for the bootstrap handle. A
         * filled cell is never replaced, because keep only writes over null.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(21);
        /**
         * Callers pass either a linked value or the error that stopped linking; get decides which
         * to surface.
         */
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet succeeds only on an empty cell, and the return reads the cell back. A
         * thread that loses a race therefore gets the winner's entry and drops its own.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * A cached failure is rethrown on each use instead of retrying the link.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * Calls the bootstrap with lookup, name and type, then checks that the result is a
         * CallSite whose target type equals arguments[2], the requested type. Errors pass through
         * unchanged. The ClassCastException and WrongMethodTypeException thrown here, like any
         * other non-Error, end up wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return made;
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Variant for a linked value rather than a call site. The bootstrap must take at least two
         * parameters with a Lookup first, and its result goes through an identity handle for the
         * class in arguments[2], which casts it to that type.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Turns a reflective failure into the matching LinkageError. A cause that already is one
         * is returned as is; otherwise IllegalAccessException, NoSuchMethodException and
         * NoSuchFieldException map to their Error counterparts, and anything else becomes
         * IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            LinkageError error;
            if (thrown.getCause() instanceof LinkageError) {
                error = (LinkageError) thrown.getCause();
            } else {
                error = new IncompatibleClassChangeError(thrown.getMessage());
                if (thrown instanceof IllegalAccessException) {
                    error = new IllegalAccessError(thrown.getMessage());
                }

                if (thrown instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(thrown.getMessage());
                }

                if (thrown instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(thrown.getMessage());
                }

                // The new error's cause is the original's cause when it has one, and the original
                // itself otherwise.
                Throwable cause = thrown.getCause() == null ? thrown : thrown.getCause();
                error.initCause(cause);
            }

            return error;
        }

        /**
         * Same undeclared rethrow as the outer rethrow, used by the label sites.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    /**
     * Looks up the static bootstrap with the (Lookup, String, MethodType) to Object shape once and
     * caches it in cell 1. Reflective failures go through failure, so later calls rethrow the same
     * LinkageError.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(AntiBotSession.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }

        return (MethodHandle) linked.get();
    }

    /**
     * Mirrors the parameters of bootstrap: lookup, site name and requested type, returning Object.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Type every label site is linked with and checked against in Linkage.site: (int, long) to
     * String, the signature of a.
     */
    private static MethodType stringSiteType() {
        Class<?>[] parameters = new Class<?>[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, parameters);
    }
}
