/*
 * Keeps mutable per-player join state: a one-shot atomic flag, a rejoin counter and a leave count
 * that restart after configured windows, a name-change streak, a pending session with a deadline,
 * and a lazily created set of connection handles that receive a message when a session is first
 * bound. Thresholds and return values come from static fields set once in the static initializer,
 * which also allocates and fills an encrypted string table before the final constants are
 * assigned. toString joins field values with label text from the siteN methods. Each siteN lazily
 * builds a call site through a factory handle, caches the site or its LinkageError in a
 * LinkageCache slot, and calls a target shaped (int, long) -> String, the same shape as a, which
 * decrypts one table entry and memoizes it. The handle set and the recent-string cache are guarded
 * by the instance monitor.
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

public class JoinTracker {
    /**
     * These static int and long settings are written only in the static initializer and then read
     * as windows, starting values, steps and boolean results by the instance methods below.
     */
    private static long nameStreakWindow;
    private static int nameStreakStart;
    private static int nameStreakStep;
    private static int nameChangedSeed;
    private static int nameChangedResult;
    private static int nameUnchangedResult;
    private static int countStart;
    private static int countStep;
    private static int rejoinCounterStart;
    private static int rejoinCounterResult;
    private static int noHandlesSize;
    private static int flagTakenValue;
    private static int flagFreeResult;
    private static int flagTakenResult;
    private static int flagResetValue;
    private static int pendingResult;
    private static int notPendingResult;
    private static long stampResetValue;
    /**
     * Each labelN group supplies the index and key handed to siteN in toString; an index may first
     * be ANDed with its IndexMask and a key XORed with its KeyMask before the call.
     */
    private static int label0Index;
    private static int label0IndexMask;
    private static long label0Key;
    private static int label1Index;
    private static long label1Key;
    private static long label1KeyMask;
    private static int label2Index;
    private static long label2Key;
    private static long label2KeyMask;
    private static int label3Index;
    private static long label3Key;
    private static int label4Index;
    private static long label4Key;
    private static int label5Index;
    private static long label5Key;
    private static long label5KeyMask;
    private static int label6Index;
    private static long label6Key;
    private static int label7Index;
    private static long label7Key;
    private static long label7KeyMask;
    private static int label8Index;
    private static long label8Key;
    private static long label8KeyMask;
    private static int label9Index;
    private static long label9Key;
    private static long label9KeyMask;
    private static int label10Index;
    private static long label10Key;
    private static long label10KeyMask;
    private static int label11Index;
    private static int label11IndexMask;
    private static long label11Key;
    private static int label12Index;
    private static int label12IndexMask;
    private static long label12Key;
    private static int label13Index;
    private static int label13IndexMask;
    private static long label13Key;
    private static int label14Index;
    private static long label14Key;
    private static long label14KeyMask;
    private static int label15Index;
    private static long label15Key;
    private static int label16Index;
    private static long label16Key;
    private static long label16KeyMask;
    private static int label17Index;
    private static int label17IndexMask;
    private static long label17Key;
    private static int label18Index;
    private static long label18Key;
    private static int label19Index;
    private static int label19IndexMask;
    private static long label19Key;
    /**
     * bind builds an argument array of formatArgCount slots and puts the session owner at
     * formatArgIndex, so the index must be below the count or bind throws.
     */
    private static int formatArgCount;
    private static int formatArgIndex;
    /**
     * These two counts size decryptedCache and encryptedStrings; a reads both arrays at the same
     * index, so each index it is given must fit both arrays.
     */
    private static int decryptedCount;
    private static int encryptedCount;
    private static int reservedCodeValue;
    private static int maskLValue;
    private static int keyKValue;
    private static int maskMValue;
    private static int seedHValue;
    private static int setting82Base;
    private static int setting82Left;
    private static int setting82Right;
    private static int setting82Factor;
    /**
     * Evaluated by its field initializer when the class initializes, before the static block runs,
     * so every new instance's seedN starts from this value.
     */
    private static int initialSeedN = Integer.reverse(-1);
    /**
     * Assigned inside initStrings; the key actually used there is this value XORed with a fixed
     * constant.
     */
    private static long cipherKey;
    /**
     * Decrypted text, filled lazily by a; a null slot means that entry has not been decrypted yet.
     */
    private static String[] decryptedCache;
    /**
     * Base64 ciphertext filled by initStrings; a decodes and decrypts an entry only when first
     * asked for it.
     */
    private static String[] encryptedStrings;
    /**
     * These finals are assigned at the end of the static block, after initStrings, from the
     * matching Value fields narrowed to byte where declared so.
     */
    private static final int reservedCode;
    public static final byte maskL;
    public static final byte keyK;
    public static final byte maskM;
    public static final byte seedH;
    /**
     * Both hold enum ordinals of Callback, so reordering that enum's constants changes these
     * values.
     */
    public static final byte checkKind;
    public static final byte keyJ;
    /**
     * Computed as base plus the smaller of left and right times factor.
     */
    public static final int setting82;

    /**
     * Claimed with getAndSet in checkAndSetFlag, so only one caller sees it free until updateFlag
     * sets it again.
     */
    private final AtomicBoolean flag;
    /**
     * Rejoin counter driven by touch; atomic so concurrent increments are not lost.
     */
    private final AtomicInteger counter;
    /**
     * Last username passed to record; null until the first call, so the first record always counts
     * as a change.
     */
    private String name;
    /**
     * Time of the previous touch call; volatile so a write by one thread is visible to the next
     * caller on another thread.
     */
    private volatile long lastTick;
    /**
     * Timestamp of the last accepted name change, used to decide whether the streak restarts or
     * grows.
     */
    private long lastTime;
    private byte seedN = (byte) initialSeedN;
    /**
     * Volatile so stampNow and getStamp on different threads see the latest write.
     */
    private volatile long stamp;
    private boolean enabled;
    @Nullable
    private Set<ConnectionHandle> handles;
    private Session session;
    @Nullable
    private RecentStringCache recentCache;
    private long seenAt;
    /**
     * Time of the previous nextCount call, so the leave window is measured between consecutive
     * calls.
     */
    private long lastSecond;
    private int streak;
    /**
     * Zero means no session is pending; bind sets it, clear resets it.
     */
    private long deadline;
    /**
     * Plain int updated by nextCount without locking, unlike the atomic rejoin counter.
     */
    private int count;
    private byte kind;
    /**
     * Starts as DEFAULT; setLabel switches it to BLOCK and setMode can change it again.
     */
    private ActionMode mode = ActionMode.DEFAULT;
    private String label;

    /**
     * Only the two final atomics need construction here; every other field starts at its default
     * or its declared initializer.
     */
    public JoinTracker() {
        flag = new AtomicBoolean();
        counter = new AtomicInteger();
    }

    public void resetStamp() {
        // Sets the stamp to a fixed value from the static initializer rather than to a clock
        // reading.
        this.stamp = stampResetValue;
    }

    public void stampNow() {
        // Wall-clock milliseconds, so comparisons against this stamp follow system clock changes.
        this.stamp = System.currentTimeMillis();
    }

    public long getStamp() {
        return stamp;
    }

    public void updateFlag() {
        // Writes the flag as true or false depending on whether flagResetValue is nonzero, making
        // it claimable again through checkAndSetFlag.
        flag.set(flagResetValue != 0);
    }

    public boolean checkAndSetFlag() {
        // getAndSet returns the previous state atomically, so among racing callers only the one
        // that saw it clear gets flagFreeResult; the others get flagTakenResult, and only the low
        // bit of either setting is used.
        return !flag.getAndSet(flagTakenValue != 0)
                ? (flagFreeResult & 1) != 0 : (flagTakenResult & 1) != 0;
    }

    public void bind(Session session, long ttl) {
        // The handles are messaged only when no deadline is set, that is, on the first bind since
        // construction or since clear; a second bind before clear only moves the deadline.
        if (deadline == 0 && handles != null) {
            handles.forEach(h -> {
                Messages message = Messages.FORMAT;
                // A fresh argument array per handle, holding the session owner at formatArgIndex
                // and nothing else.
                Object[] args = new Object[formatArgCount];
                args[formatArgIndex] = session.getOwner();
                h.forwardMessage(message.format(args));
            });
        }

        // The deadline is ttl plus the join window, so ttl is expected as an absolute time; for
        // example, ttl 1000 with a 5000 ms window gives a deadline of 6000.
        this.deadline = ttl + GuardSettings.joinWindow.millis();
        this.session = session;
    }

    public void clear() {
        // Zeroing the deadline both ends the pending state and re-arms the handle message in the
        // next bind.
        this.deadline = 0;
        this.session = null;
    }

    public boolean isPending(long now) {
        // Comparing deadline - now with zero instead of deadline >= now keeps the test correct if
        // the values wrap; with deadline 6000, now 5999 gives 1 and selects pendingResult, while
        // now 6001 gives -1 and selects notPendingResult, and only the low bit of either is used.
        return deadline != 0 && deadline - now >= 0 && session != null
                ? (pendingResult & 1) != 0 : (notPendingResult & 1) != 0;
    }

    /**
     * Records the given username and returns {@code true} if it differs from the previously recorded one.
     */
    public boolean record(String username, long timestamp) {
        // username must be non-null, since equals is called on it; a stored null name never equals
        // a new one.
        if (!username.equals(this.name)) {
            // A change coming more than nameStreakWindow after the previous change restarts the
            // streak; a closer one grows it by nameStreakStep. Before any change lastTime is 0, so
            // the first gap is measured from 0.
            if (timestamp - lastTime > nameStreakWindow) {
                streak = nameStreakStart;
            } else {
                streak += nameStreakStep;
            }

            this.name = username;
            this.lastTime = timestamp;
            // Every accepted change also resets seedN, overwriting any value set through setSeedN.
            seedN = (byte) nameChangedSeed;
            return nameChangedResult != 0;
        }

        // Repeating the same name touches neither the streak nor lastTime.
        return nameUnchangedResult != 0;
    }

    /**
     * Increments the rejoin counter, restarting it once the rejoin window has passed since the last call.
     */
    public int touch(long second) {
        // With a 3000 ms window and a previous call at 1000, a call at 4000 gives a gap of 3000
        // and restarts the counter, while a call at 3999 increments it.
        if (second - lastTick >= GuardSettings.rejoinWindow.millis()) {
            // lastTick moves on both paths, so the window is measured from the previous call and a
            // steady stream of calls closer than the window keeps counting up.
            lastTick = second;
            counter.set(rejoinCounterStart);
            // The restart path returns rejoinCounterResult instead of reading the counter back.
            return rejoinCounterResult;
        }

        lastTick = second;
        return counter.incrementAndGet();
    }

    public int nextCount(long second) {
        // Same rule as touch, using the leave window: a gap of at least the window restarts count
        // at countStart, a shorter one adds countStep.
        if (second - lastSecond >= GuardSettings.leaveWindow.millis()) {
            this.count = countStart;
        } else {
            this.count += countStep;
        }

        this.lastSecond = second;
        return count;
    }

    public int size() {
        // Before any handle is added there is no set, so noHandlesSize is reported; after the last
        // one is removed the empty set itself is reported.
        return handles != null ? handles.size() : noHandlesSize;
    }

    /**
     * Synchronized so two threads cannot each create and keep a different cache.
     */
    public synchronized RecentStringCache getRecentCache() {
        if (recentCache == null) {
            this.recentCache = new RecentStringCache();
        }

        return this.recentCache;
    }

    /**
     * Uses the same monitor as getRecentCache and removeHandle; a handle already in the set, by
     * its equals and hashCode, is not added twice.
     */
    synchronized void addHandle(ConnectionHandle handle) {
        if (this.handles == null) {
            this.handles = new HashSet<>();
        }

        this.handles.add(handle);
    }

    /**
     * A no-op when the set was never created; an emptied set is kept rather than discarded.
     */
    synchronized void removeHandle(ConnectionHandle handle) {
        if (this.handles != null) {
            this.handles.remove(handle);
        }
    }

    /**
     * Setting a label always switches the mode to BLOCK, whatever mode was set before.
     */
    public void setLabel(String label, byte kind) {
        this.label = label;
        this.kind = kind;
        this.mode = ActionMode.BLOCK;
    }

    @Override
    public String toString() {
        // Alternates label text from site0 through site19 with field values; some parts read
        // fields directly and others go through getters, and no lock is taken, so the snapshot can
        // mix values from concurrent updates.
        return site0(label0Index & label0IndexMask, label0Key) + getStamp() +
                site1(label1Index, label1Key ^ label1KeyMask) + flag +
                site2(label2Index, label2Key ^ label2KeyMask) + getName() +
                site3(label3Index, label3Key) + lastTime +
                site4(label4Index, label4Key) + getSeedN() +
                site5(label5Index, label5Key ^ label5KeyMask) + getStreak() +
                site6(label6Index, label6Key) + getKind() +
                site7(label7Index, label7Key ^ label7KeyMask) + getLabel() +
                site8(label8Index, label8Key ^ label8KeyMask) + getSession() +
                site9(label9Index, label9Key ^ label9KeyMask) + deadline +
                site10(label10Index, label10Key ^ label10KeyMask) + isEnabled() +
                site11(label11Index & label11IndexMask, label11Key) + getMode() +
                site12(label12Index & label12IndexMask, label12Key) + handles +
                site13(label13Index & label13IndexMask, label13Key) + recentCache +
                site14(label14Index, label14Key ^ label14KeyMask) + getSeenAt() +
                site15(label15Index, label15Key) + lastSecond +
                site16(label16Index, label16Key ^ label16KeyMask) + count +
                site17(label17Index & label17IndexMask, label17Key) + lastTick +
                site18(label18Index, label18Key) + counter +
                site19(label19Index & label19IndexMask, label19Key);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public ActionMode getMode() {
        return mode;
    }

    public void setMode(ActionMode mode) {
        this.mode = mode;
    }

    public int getStreak() {
        return streak;
    }

    public byte getSeedN() {
        return seedN;
    }

    public void setSeedN(byte seedN) {
        this.seedN = seedN;
    }

    public String getName() {
        return name;
    }

    public String getLabel() {
        return label;
    }

    public byte getKind() {
        return kind;
    }

    public Session getSession() {
        return session;
    }

    public long getSeenAt() {
        return seenAt;
    }

    public void setSeenAt(long seenAt) {
        this.seenAt = seenAt;
    }

    /**
     * On the first call this builds cell 0 from a call site made by the handle0 factory with type
     * (int, long) -> String; a LinkageError during linking is cached too, so every later call
     * rethrows the same error instead of retrying.
     */
    private static String site0 (int index, long key) {
        LinkageCache __c = (LinkageCache) LinkageCache.cells.get (0);
        if (__c == null) {
            try {
                // keep only installs into an empty slot, so when two threads race, both continue
                // with whichever entry landed first.
                __c = LinkageCache.keep (0, LinkageCache.site (handle0 (), MethodHandles.lookup (), "", type1 ()), null);
            }
            catch (LinkageError __e) {
                __c = LinkageCache.keep (0, null, __e);
            }
        }
        try {
            // invokeExact needs the exact call type, int and long in and String out, which is why
            // the arguments are passed unboxed and the result is cast right at the call.
            return (String) ((CallSite) __c.get ()).getTarget ().invokeExact (index, key);
        }
        catch (Throwable $) {
            // pass lets any Throwable from the target, checked or not, leave this method unwrapped
            // even though none is declared.
            throw LinkageCache.pass ($);
        }
    }

    /**
     * Slot 1 holds the factory handle shared by all twenty site methods, looked up once as a
     * static method of this class with the type0 signature.
     */
    private static MethodHandle handle0 () {
        LinkageCache __c = (LinkageCache) LinkageCache.cells.get (1);
        if (__c == null) {
            try {
                __c = LinkageCache.keep (1, MethodHandles.lookup ().findStatic (JoinTracker.class, "", type0 ()), null);
            }
            catch (ReflectiveOperationException __e) {
                // A reflective lookup failure is turned into the matching LinkageError so it can
                // be cached and rethrown like any other linking error.
                __c = LinkageCache.keep (1, null, LinkageCache.failure (__e));
            }
            catch (LinkageError __e) {
                __c = LinkageCache.keep (1, null, __e);
            }
        }
        return (MethodHandle) __c.get ();
    }

    private static MethodType type0 () {
        // The factory shape is lookup, name and requested type in, Object out, the same parameters
        // as bootstrap.
        Class<?>[] __a = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType (Object.class, __a);
    }

    private static MethodType type1 () {
        // Matches the parameters of a and the call made by every siteN.
        Class<?>[] __a = {int.class, long.class};
        return MethodType.methodType (String.class, __a);
    }

    private static String site1 (int index, long key) {
        // Identical to site0 except for the slot; from site1 on, siteN uses slot N + 1, because
        // slot 1 belongs to handle0.
        LinkageCache __c = (LinkageCache) LinkageCache.cells.get (2);
        if (__c == null) {
            try {
                __c = LinkageCache.keep (2, LinkageCache.site (handle0 (), MethodHandles.lookup (), "", type1 ()), null);
            }
            catch (LinkageError __e) {
                __c = LinkageCache.keep (2, null, __e);
            }
        }
        try {
            return (String) ((CallSite) __c.get ()).getTarget ().invokeExact (index, key);
        }
        catch (Throwable $) {
            throw LinkageCache.pass ($);
        }
    }

    private static String site2 (int index, long key) {
        LinkageCache __c = (LinkageCache) LinkageCache.cells.get (3);
        if (__c == null) {
            try {
                __c = LinkageCache.keep (3, LinkageCache.site (handle0 (), MethodHandles.lookup (), "", type1 ()), null);
            }
            catch (LinkageError __e) {
                __c = LinkageCache.keep (3, null, __e);
            }
        }
        try {
            return (String) ((CallSite) __c.get ()).getTarget ().invokeExact (index, key);
        }
        catch (Throwable $) {
            throw LinkageCache.pass ($);
        }
    }

    private static String site3 (int index, long key) {
        LinkageCache __c = (LinkageCache) LinkageCache.cells.get (4);
        if (__c == null) {
            try {
                __c = LinkageCache.keep (4, LinkageCache.site (handle0 (), MethodHandles.lookup (), "", type1 ()), null);
            }
            catch (LinkageError __e) {
                __c = LinkageCache.keep (4, null, __e);
            }
        }
        try {
            return (String) ((CallSite) __c.get ()).getTarget ().invokeExact (index, key);
        }
        catch (Throwable $) {
            throw LinkageCache.pass ($);
        }
    }

    private static String site4 (int index, long key) {
        LinkageCache __c = (LinkageCache) LinkageCache.cells.get (5);
        if (__c == null) {
            try {
                __c = LinkageCache.keep (5, LinkageCache.site (handle0 (), MethodHandles.lookup (), "", type1 ()), null);
            }
            catch (LinkageError __e) {
                __c = LinkageCache.keep (5, null, __e);
            }
        }
        try {
            return (String) ((CallSite) __c.get ()).getTarget ().invokeExact (index, key);
        }
        catch (Throwable $) {
            throw LinkageCache.pass ($);
        }
    }

    private static String site5 (int index, long key) {
        LinkageCache __c = (LinkageCache) LinkageCache.cells.get (6);
        if (__c == null) {
            try {
                __c = LinkageCache.keep (6, LinkageCache.site (handle0 (), MethodHandles.lookup (), "", type1 ()), null);
            }
            catch (LinkageError __e) {
                __c = LinkageCache.keep (6, null, __e);
            }
        }
        try {
            return (String) ((CallSite) __c.get ()).getTarget ().invokeExact (index, key);
        }
        catch (Throwable $) {
            throw LinkageCache.pass ($);
        }
    }

    private static String site6 (int index, long key) {
        LinkageCache __c = (LinkageCache) LinkageCache.cells.get (7);
        if (__c == null) {
            try {
                __c = LinkageCache.keep (7, LinkageCache.site (handle0 (), MethodHandles.lookup (), "", type1 ()), null);
            }
            catch (LinkageError __e) {
                __c = LinkageCache.keep (7, null, __e);
            }
        }
        try {
            return (String) ((CallSite) __c.get ()).getTarget ().invokeExact (index, key);
        }
        catch (Throwable $) {
            throw LinkageCache.pass ($);
        }
    }

    private static String site7 (int index, long key) {
        LinkageCache __c = (LinkageCache) LinkageCache.cells.get (8);
        if (__c == null) {
            try {
                __c = LinkageCache.keep (8, LinkageCache.site (handle0 (), MethodHandles.lookup (), "", type1 ()), null);
            }
            catch (LinkageError __e) {
                __c = LinkageCache.keep (8, null, __e);
            }
        }
        try {
            return (String) ((CallSite) __c.get ()).getTarget ().invokeExact (index, key);
        }
        catch (Throwable $) {
            throw LinkageCache.pass ($);
        }
    }

    private static String site8 (int index, long key) {
        LinkageCache __c = (LinkageCache) LinkageCache.cells.get (9);
        if (__c == null) {
            try {
                __c = LinkageCache.keep (9, LinkageCache.site (handle0 (), MethodHandles.lookup (), "", type1 ()), null);
            }
            catch (LinkageError __e) {
                __c = LinkageCache.keep (9, null, __e);
            }
        }
        try {
            return (String) ((CallSite) __c.get ()).getTarget ().invokeExact (index, key);
        }
        catch (Throwable $) {
            throw LinkageCache.pass ($);
        }
    }

    private static String site9 (int index, long key) {
        LinkageCache __c = (LinkageCache) LinkageCache.cells.get (10);
        if (__c == null) {
            try {
                __c = LinkageCache.keep (10, LinkageCache.site (handle0 (), MethodHandles.lookup (), "", type1 ()), null);
            }
            catch (LinkageError __e) {
                __c = LinkageCache.keep (10, null, __e);
            }
        }
        try {
            return (String) ((CallSite) __c.get ()).getTarget ().invokeExact (index, key);
        }
        catch (Throwable $) {
            throw LinkageCache.pass ($);
        }
    }

    private static String site10 (int index, long key) {
        LinkageCache __c = (LinkageCache) LinkageCache.cells.get (11);
        if (__c == null) {
            try {
                __c = LinkageCache.keep (11, LinkageCache.site (handle0 (), MethodHandles.lookup (), "", type1 ()), null);
            }
            catch (LinkageError __e) {
                __c = LinkageCache.keep (11, null, __e);
            }
        }
        try {
            return (String) ((CallSite) __c.get ()).getTarget ().invokeExact (index, key);
        }
        catch (Throwable $) {
            throw LinkageCache.pass ($);
        }
    }

    private static String site11 (int index, long key) {
        LinkageCache __c = (LinkageCache) LinkageCache.cells.get (12);
        if (__c == null) {
            try {
                __c = LinkageCache.keep (12, LinkageCache.site (handle0 (), MethodHandles.lookup (), "", type1 ()), null);
            }
            catch (LinkageError __e) {
                __c = LinkageCache.keep (12, null, __e);
            }
        }
        try {
            return (String) ((CallSite) __c.get ()).getTarget ().invokeExact (index, key);
        }
        catch (Throwable $) {
            throw LinkageCache.pass ($);
        }
    }

    private static String site12 (int index, long key) {
        LinkageCache __c = (LinkageCache) LinkageCache.cells.get (13);
        if (__c == null) {
            try {
                __c = LinkageCache.keep (13, LinkageCache.site (handle0 (), MethodHandles.lookup (), "", type1 ()), null);
            }
            catch (LinkageError __e) {
                __c = LinkageCache.keep (13, null, __e);
            }
        }
        try {
            return (String) ((CallSite) __c.get ()).getTarget ().invokeExact (index, key);
        }
        catch (Throwable $) {
            throw LinkageCache.pass ($);
        }
    }

    private static String site13 (int index, long key) {
        LinkageCache __c = (LinkageCache) LinkageCache.cells.get (14);
        if (__c == null) {
            try {
                __c = LinkageCache.keep (14, LinkageCache.site (handle0 (), MethodHandles.lookup (), "", type1 ()), null);
            }
            catch (LinkageError __e) {
                __c = LinkageCache.keep (14, null, __e);
            }
        }
        try {
            return (String) ((CallSite) __c.get ()).getTarget ().invokeExact (index, key);
        }
        catch (Throwable $) {
            throw LinkageCache.pass ($);
        }
    }

    private static String site14 (int index, long key) {
        LinkageCache __c = (LinkageCache) LinkageCache.cells.get (15);
        if (__c == null) {
            try {
                __c = LinkageCache.keep (15, LinkageCache.site (handle0 (), MethodHandles.lookup (), "", type1 ()), null);
            }
            catch (LinkageError __e) {
                __c = LinkageCache.keep (15, null, __e);
            }
        }
        try {
            return (String) ((CallSite) __c.get ()).getTarget ().invokeExact (index, key);
        }
        catch (Throwable $) {
            throw LinkageCache.pass ($);
        }
    }

    private static String site15 (int index, long key) {
        LinkageCache __c = (LinkageCache) LinkageCache.cells.get (16);
        if (__c == null) {
            try {
                __c = LinkageCache.keep (16, LinkageCache.site (handle0 (), MethodHandles.lookup (), "", type1 ()), null);
            }
            catch (LinkageError __e) {
                __c = LinkageCache.keep (16, null, __e);
            }
        }
        try {
            return (String) ((CallSite) __c.get ()).getTarget ().invokeExact (index, key);
        }
        catch (Throwable $) {
            throw LinkageCache.pass ($);
        }
    }

    private static String site16 (int index, long key) {
        LinkageCache __c = (LinkageCache) LinkageCache.cells.get (17);
        if (__c == null) {
            try {
                __c = LinkageCache.keep (17, LinkageCache.site (handle0 (), MethodHandles.lookup (), "", type1 ()), null);
            }
            catch (LinkageError __e) {
                __c = LinkageCache.keep (17, null, __e);
            }
        }
        try {
            return (String) ((CallSite) __c.get ()).getTarget ().invokeExact (index, key);
        }
        catch (Throwable $) {
            throw LinkageCache.pass ($);
        }
    }

    private static String site17 (int index, long key) {
        LinkageCache __c = (LinkageCache) LinkageCache.cells.get (18);
        if (__c == null) {
            try {
                __c = LinkageCache.keep (18, LinkageCache.site (handle0 (), MethodHandles.lookup (), "", type1 ()), null);
            }
            catch (LinkageError __e) {
                __c = LinkageCache.keep (18, null, __e);
            }
        }
        try {
            return (String) ((CallSite) __c.get ()).getTarget ().invokeExact (index, key);
        }
        catch (Throwable $) {
            throw LinkageCache.pass ($);
        }
    }

    private static String site18 (int index, long key) {
        LinkageCache __c = (LinkageCache) LinkageCache.cells.get (19);
        if (__c == null) {
            try {
                __c = LinkageCache.keep (19, LinkageCache.site (handle0 (), MethodHandles.lookup (), "", type1 ()), null);
            }
            catch (LinkageError __e) {
                __c = LinkageCache.keep (19, null, __e);
            }
        }
        try {
            return (String) ((CallSite) __c.get ()).getTarget ().invokeExact (index, key);
        }
        catch (Throwable $) {
            throw LinkageCache.pass ($);
        }
    }

    private static String site19 (int index, long key) {
        // Slot 20 is the last of the 21 entries in LinkageCache.cells.
        LinkageCache __c = (LinkageCache) LinkageCache.cells.get (20);
        if (__c == null) {
            try {
                __c = LinkageCache.keep (20, LinkageCache.site (handle0 (), MethodHandles.lookup (), "", type1 ()), null);
            }
            catch (LinkageError __e) {
                __c = LinkageCache.keep (20, null, __e);
            }
        }
        try {
            return (String) ((CallSite) __c.get ()).getTarget ().invokeExact (index, key);
        }
        catch (Throwable $) {
            throw LinkageCache.pass ($);
        }
    }

    /**
     * Holds either a linked object or the LinkageError from linking it; instances are published
     * through the shared atomic array and never change afterwards.
     */
    private static final class LinkageCache {
        /**
         * Twenty-one slots: slot 0 and slots 2 through 20 for the site methods, slot 1 for the
         * factory handle.
         */
        static final AtomicReferenceArray<LinkageCache> cells = new AtomicReferenceArray<> (21);
        final Object value;
        final LinkageError error;

        LinkageCache (Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static LinkageCache keep (int key, Object value, LinkageError error) {
            // compareAndSet from null means the first entry written wins; a losing thread's
            // freshly built entry is dropped and the stored one returned.
            cells.compareAndSet (key, null, new LinkageCache (value, error));
            return cells.get (key);
        }

        Object get () {
            // A stored error is thrown on every access, so a failed link stays failed for the life
            // of the class.
            if (error != null) {
                throw error;
            }

            return value;
        }

        static Object site (MethodHandle factory, Object... arguments) {
            try {
                // The arguments are expected as lookup, name and requested type, in that order,
                // since index 2 is compared with the target type below.
                Object result = factory.invokeWithArguments (arguments);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException ();
                }

                CallSite site = (CallSite) result;
                // The target's type must equal the requested type exactly; otherwise invokeExact
                // in the caller would fail later with a less direct error.
                if (!site.getTarget ().type ().equals (arguments[2])) {
                    throw new WrongMethodTypeException ();
                }

                return result;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable failure) {
                throw new BootstrapMethodError (failure);
            }
        }

        static Object constant (MethodHandle factory, Object... arguments) {
            try {
                // The factory must take at least two parameters, the first a Lookup, or linking
                // fails at once.
                if (factory.type ().parameterCount () < 2 || factory.type ().parameterType (0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError ();
                }

                // identity on the class in arguments[2] casts the factory result to that class,
                // raising an error if it does not fit.
                return MethodHandles.identity ((Class<?>) arguments[2]).invoke (factory.invokeWithArguments (arguments));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable failure) {
                throw new BootstrapMethodError (failure);
            }
        }

        static LinkageError failure (ReflectiveOperationException exception) {
            // A cause that is already a LinkageError is returned as it is, with no wrapping.
            if (exception.getCause () instanceof LinkageError) {
                return (LinkageError) exception.getCause ();
            }

            // Starts from IncompatibleClassChangeError and replaces it when a more specific
            // reflective failure matches.
            LinkageError error = new IncompatibleClassChangeError (exception.getMessage ());
            if (exception instanceof IllegalAccessException) {
                error = new IllegalAccessError (exception.getMessage ());
            }
            if (exception instanceof NoSuchMethodException) {
                error = new NoSuchMethodError (exception.getMessage ());
            }
            if (exception instanceof NoSuchFieldException) {
                error = new NoSuchFieldError (exception.getMessage ());
            }
            // The cause is the original cause if there is one, otherwise the reflective exception
            // itself.
            error.initCause (exception.getCause () == null ? exception : exception.getCause ());
            return error;
        }

        static <T extends Throwable> RuntimeException pass (Throwable failure) throws T {
            // T is inferred as an unchecked type at the call site, so checked throwables escape
            // without a throws clause; the declared return type only lets callers write throw
            // before the call.
            throw (T) failure;
        }
    }

    private static Object bootstrap (MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // Looks up a static method of this class whose name comes from a byte array and whose
            // descriptor is decoded by StringCrypt, adapts it to the requested type with asType,
            // and wraps it in a MutableCallSite.
            return new MutableCallSite (lookup.findStatic (
                    JoinTracker.class,
                    new String (new byte[] {97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString (StringCrypt.decodeB ("", (byte) 12, 66), JoinTracker.class.getClassLoader ()))
                    .asType (type));
        }
        catch (Exception e) {
            // Any lookup or adaptation failure becomes a RuntimeException whose message joins
            // decoded text with the requested name and type, keeping the original as cause.
            throw new RuntimeException (StringDecoder1.decodeB ("", (byte) 12, 66) + name + StringDecoder4.decodeD ("", (byte) 12, 68) + type.toString (), e);
        }
    }

    static {
        // Values come from Integer.reverse or Long.reverse, or from a rotation written as an
        // unsigned right shift ORed with a left shift; Java takes int shift counts modulo 32, so
        // the large or negative counts still give an ordinary rotation.
        nameStreakWindow = Long.reverse(456833887201394688L);
        nameStreakStart = Integer.reverse(Integer.MIN_VALUE);
        nameStreakStep = Integer.reverse(Integer.MIN_VALUE);
        nameChangedSeed = -1 >>> 95 | -1 << -95;
        nameChangedResult = Integer.reverse(Integer.MIN_VALUE);
        nameUnchangedResult = 0 >>> 35 | 0 << ~35 + 1;
        countStart = 268435456 >>> 220 | 268435456 << -220;
        // ANDing with ~0 keeps every bit, so this form gives the same value as the rotation alone.
        countStep = (1 >>> 64 | 1 << ~64 + 1) & ~0;
        rejoinCounterStart = 131072 >>> 177 | 131072 << ~177 + 1;
        rejoinCounterResult = Integer.reverse(Integer.MIN_VALUE);
        noHandlesSize = 0 >>> 168 | 0 << ~168 + 1;
        flagTakenValue = (67108864 >>> 250 | 67108864 << ~250 + 1) & ~0;
        flagFreeResult = Integer.reverse(Integer.MIN_VALUE);
        flagTakenResult = Integer.reverse(0);
        flagResetValue = (0 >>> 67 | 0 << ~67 + 1) & ~0;
        pendingResult = (32768 >>> 15 | 32768 << -15) & ~0;
        notPendingResult = (0 >>> 77 | 0 << ~77 + 1) & ~0;
        stampResetValue = Long.reverse(-1L);
        label0Index = (0 >>> 54 | 0 << ~54 + 1) & ~0;
        label0IndexMask = (-1 >>> 132 | -1 << -132) & ~0;
        label0Key = Long.reverse(-7066910411072400533L);
        label1Index = (512 >>> 9 | 512 << ~9 + 1) & ~0;
        label1Key = Long.reverse(3597613506540933995L);
        label1KeyMask = Long.reverse(-6052837899185946624L);
        label2Index = Integer.reverse(1073741824);
        label2Key = Long.reverse(3597613506540933995L);
        label2KeyMask = Long.reverse(-6052837899185946624L);
        label3Index = Integer.reverse(-1073741824);
        label3Key = Long.reverse(-7066910411072400533L);
        label4Index = 256 >>> 134 | 256 << ~134 + 1;
        label4Key = Long.reverse(-7066910411072400533L);
        label5Index = (1310720 >>> 210 | 1310720 << -210) & ~0;
        label5Key = Long.reverse(3597613506540933995L);
        label5KeyMask = Long.reverse(-6052837899185946624L);
        label6Index = Integer.reverse(1610612736);
        label6Key = Long.reverse(-7066910411072400533L);
        label7Index = (3670016 >>> 83 | 3670016 << ~83 + 1) & ~0;
        label7Key = Long.reverse(3597613506540933995L);
        label7KeyMask = Long.reverse(-6052837899185946624L);
        label8Index = Integer.reverse(268435456);
        label8Key = Long.reverse(3597613506540933995L);
        label8KeyMask = Long.reverse(-6052837899185946624L);
        label9Index = (1207959552 >>> 59 | 1207959552 << -59) & ~0;
        label9Key = Long.reverse(3597613506540933995L);
        label9KeyMask = Long.reverse(-6052837899185946624L);
        label10Index = Integer.reverse(1342177280);
        label10Key = Long.reverse(3597613506540933995L);
        label10KeyMask = Long.reverse(-6052837899185946624L);
        label11Index = 46137344 >>> 118 | 46137344 << ~118 + 1;
        label11IndexMask = Integer.reverse(-1);
        label11Key = Long.reverse(-7066910411072400533L);
        label12Index = Integer.reverse(805306368);
        label12IndexMask = Integer.reverse(-1);
        label12Key = Long.reverse(-7066910411072400533L);
        label13Index = Integer.reverse(-1342177280);
        label13IndexMask = Integer.reverse(-1);
        label13Key = Long.reverse(-7066910411072400533L);
        label14Index = Integer.reverse(1879048192);
        label14Key = Long.reverse(3597613506540933995L);
        label14KeyMask = Long.reverse(-6052837899185946624L);
        label15Index = (15728640 >>> 52 | 15728640 << -52) & ~0;
        label15Key = Long.reverse(-7066910411072400533L);
        label16Index = Integer.reverse(134217728);
        label16Key = Long.reverse(3597613506540933995L);
        label16KeyMask = Long.reverse(-6052837899185946624L);
        label17Index = 2176 >>> 39 | 2176 << ~39 + 1;
        label17IndexMask = (-1 >>> 20 | -1 << ~20 + 1) & ~0;
        label17Key = Long.reverse(-7066910411072400533L);
        label18Index = (-1879048192 >>> 123 | -1879048192 << -123) & ~0;
        label18Key = Long.reverse(-7066910411072400533L);
        label19Index = 1245184 >>> 80 | 1245184 << ~80 + 1;
        label19IndexMask = Integer.reverse(-1);
        label19Key = Long.reverse(-7066910411072400533L);
        formatArgCount = Integer.reverse(Integer.MIN_VALUE);
        formatArgIndex = (0 >>> 253 | 0 << -253) & ~0;
        decryptedCount = 640 >>> 101 | 640 << ~101 + 1;
        encryptedCount = Integer.reverse(671088640);
        reservedCodeValue = (38656 >>> 168 | 38656 << ~168 + 1) & ~0;
        maskLValue = Integer.reverse(Integer.MIN_VALUE);
        keyKValue = Integer.reverse(0);
        maskMValue = Integer.reverse(1073741824);
        seedHValue = (0 >>> 73 | 0 << -73) & ~0;
        setting82Base = Integer.reverse(-385875968);
        setting82Left = (-1 >>> 109 | -1 << ~109 + 1) & ~0;
        setting82Right = 0 >>> 237 | 0 << -237;
        setting82Factor = Integer.reverse(-1);
        // Both arrays must exist before initStrings writes into encryptedStrings and before any a
        // call reads them.
        decryptedCache = new String[decryptedCount];
        encryptedStrings = new String[encryptedCount];
        // Runs before the final constants below are assigned, so a failure here aborts class
        // initialization first.
        initStrings();
        reservedCode = reservedCodeValue;
        maskL = (byte) maskLValue;
        keyK = (byte) keyKValue;
        maskM = (byte) maskMValue;
        seedH = (byte) seedHValue;
        // Narrowing to byte assumes the ordinals fit in a byte.
        checkKind = (byte) Callback.CHECK.ordinal();
        keyJ = (byte) Callback.KICK.ordinal();
        // For example, base 10, left 2, right 5 and factor 3 would give 10 + 2 * 3 = 16.
        setting82 = setting82Base + Math.min(setting82Left, setting82Right) * setting82Factor;
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable value) throws T {
        // The same unchecked rethrow as LinkageCache.pass, used by initStrings.
        throw (T) value;
    }

    // Fills the encrypted string table that a(int, long) decodes on demand.
    private static void initStrings() {
        try {
            cipherKey = -2969946820298229876L;
            // The key used is the stored cipherKey XORed with a fixed mask.
            long key = cipherKey ^ 0x7afb6f9229082a8cL;
            Cipher cipher = Cipher.getInstance("");
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("");
            byte[] keyBytes = new byte[8];
            // The eight key bytes are taken big-endian: byte 0 is the top 8 bits, and byte ki is
            // found by shifting left ki * 8 and keeping the top 8 bits, so 0x0102030405060708
            // gives bytes 01 through 08.
            keyBytes[0] = (byte) (key >>> 56);
            for (int ki = 1; ki < 8; ki++)
            keyBytes[ki] = (byte) (key << (ki * 8) >>> 56);
            // Decrypt mode with an all-zero eight-byte IV and a key built through DESKeySpec.
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The loop visits block 0 only, which writes slots 0 through 19, so encryptedCount
            // must be at least 20 or the store throws.
            for (int block = 0; block < 1; block++) {
                switch (block) {
                    case 0:
                        encryptedStrings[0] = StringDecoder1.decodeA("", (byte) 36, 65);
                        encryptedStrings[1] = StringCrypt.decodeC("", (byte) 36, 67);
                        encryptedStrings[2] = StringDecoder2.decodeF("", (byte) 36, 70);
                        encryptedStrings[3] = StringDecoder2.decodeA("", (byte) 36, 65);
                        encryptedStrings[4] = StringCrypt.decodeC("", (byte) 36, 67);
                        encryptedStrings[5] = StringDecoder3.decodeE("", (byte) 36, 69);
                        encryptedStrings[6] = StringDecoder5.decodeE("", (byte) 36, 69);
                        encryptedStrings[7] = StringDecoder6.decodeA("", (byte) 36, 65);
                        encryptedStrings[8] = StringDecoder7.decodeC("", (byte) 36, 67);
                        encryptedStrings[9] = StringDecoder8.decodeA("", (byte) 36, 65);
                        encryptedStrings[10] = StringDecoder1.decodeF("", (byte) 36, 70);
                        encryptedStrings[11] = StringDecoder9.decodeC("", (byte) 36, 67);
                        encryptedStrings[12] = StringDecoder9.decodeE("", (byte) 36, 69);
                        encryptedStrings[13] = StringDecoder10.decodeC("", (byte) 36, 67);
                        encryptedStrings[14] = StringDecoder11.decodeC("", (byte) 36, 67);
                        encryptedStrings[15] = StringDecoder12.decodeA("", (byte) 36, 65);
                        encryptedStrings[16] = StringDecoder1.decodeD("", (byte) 36, 68);
                        encryptedStrings[17] = StringDecoder13.decodeD("", (byte) 36, 68);
                        encryptedStrings[18] = StringDecoder4.decodeF("", (byte) 36, 70);
                        encryptedStrings[19] = StringDecoder14.decodeB("", (byte) 36, 66);
                        break;
                    case 1:
                        encryptedStrings[0] = StringDecoder15.decodeE("", (byte) 36, 69);
                        encryptedStrings[1] = StringDecoder13.decodeF("", (byte) 36, 70);
                        encryptedStrings[2] = StringDecoder16.decodeC("", (byte) 36, 67);
                        encryptedStrings[3] = StringDecoder3.decodeA("", (byte) 36, 65);
                        encryptedStrings[4] = StringDecoder8.decodeD("", (byte) 36, 68);
                        encryptedStrings[5] = StringDecoder13.decodeC("", (byte) 36, 67);
                        encryptedStrings[6] = StringDecoder17.decodeB("", (byte) 36, 66);
                        encryptedStrings[7] = StringDecoder18.decodeC("", (byte) 36, 67);
                        encryptedStrings[8] = StringDecoder19.decodeD("", (byte) 36, 68);
                        encryptedStrings[9] = StringDecoder1.decodeB("", (byte) 36, 66);
                        encryptedStrings[10] = StringDecoder20.decodeA("", (byte) 36, 65);
                        encryptedStrings[11] = StringDecoder21.decodeF("", (byte) 36, 70);
                        encryptedStrings[12] = StringDecoder16.decodeF("", (byte) 36, 70);
                        encryptedStrings[13] = StringDecoder21.decodeB("", (byte) 36, 66);
                        encryptedStrings[14] = StringDecoder22.decodeB("", (byte) 36, 66);
                        encryptedStrings[15] = StringDecoder23.decodeD("", (byte) 36, 68);
                        encryptedStrings[16] = StringDecoder21.decodeF("", (byte) 36, 70);
                        encryptedStrings[17] = StringDecoder21.decodeA("", (byte) 36, 65);
                        encryptedStrings[18] = StringDecoder19.decodeB("", (byte) 36, 66);
                        encryptedStrings[19] = StringDecoder3.decodeC("", (byte) 36, 67);
                        break;
                    case 2:
                        encryptedStrings[0] = StringDecoder6.decodeF("", (byte) 36, 70);
                        break;
                    case 4:
                        encryptedStrings[0] = StringDecoder16.decodeE("", (byte) 36, 69);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Any failure is rethrown unchanged; since this runs during static initialization, the
            // JVM reports it as an ExceptionInInitializerError.
            throw rethrow(thrown);
        }
    }

    // Resolved by name from the bootstrap method; decrypts and caches one string of the table.
    private static String a(int index, long key)
            throws InvalidKeySpecException, InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException,
            IllegalBlockSizeException {
        // The key passed in is XORed with two fixed masks, so callers must hand over keys already
        // combined the way toString's KeyMask XORs do.
        long cipherKeyValue = key ^ 0x35L ^ 0x7afb6f9229082a8cL;
        // Only the first request for an index decrypts; later ones return the cached string.
        if (decryptedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                // A new Cipher and key factory are made for each cache miss rather than reused.
                cipher = Cipher.getInstance("");
                keyFactory = SecretKeyFactory.getInstance("");
            } catch (Exception e) {
                // A failure to obtain either object becomes a RuntimeException carrying only a
                // decoded message.
                throw new RuntimeException(StringDecoder2.decodeA("", (byte) 124, 65));
            }
            byte[] keyBytes = new byte[8];
            // Same big-endian byte split as in initStrings, applied to the key derived above.
            keyBytes[0] = (byte) (cipherKeyValue >>> 56);
            for (int ki = 1; ki < 8; ki++)
            keyBytes[ki] = (byte) (cipherKeyValue << (ki * 8) >>> 56);
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The table entry is Base64-decoded and decrypted in one doFinal call; an
            // IllegalBlockSizeException or BadPaddingException from it leaves through the throws
            // clause.
            byte[] bytes = cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index]));
            // Decrypted bytes are read as UTF-8 and stored, so the cost is paid once per index.
            decryptedCache[index] = new String(bytes, StandardCharsets.UTF_8);
        }
        return decryptedCache[index];
    }

}
