/*
 * Counts connection events in lock-free atomic counters, keeps per-slot counts in three arrays
 * that advanceSlot walks as a ring, and turns the current counts into a ConnectionState3 through
 * evaluateState. Callers bump counters with the increment methods. They call advanceSlot and
 * refreshSummaries from time to time to rotate the window and rebuild the three summary strings.
 * They call checkActivity or checkTimeout to switch state once an interval has passed.
 * snapshotAndReset closes an episode into a PacketInfo, merging an earlier unflagged snapshot,
 * logs a report and returns to IDLE. Text labels come through cached dynamic call sites that
 * decrypt encoded entries once; the static initializers must fill those entries before any
 * instance exists.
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
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicIntegerArray;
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
 * Instances mix atomic counters, which the increment methods touch without locking, with plain
 * fields such as slotIndex, phase, startTime and currentState. Only some of the methods that touch
 * those plain fields hold the instance lock.
 */
public class BotCheckTracker {

    /**
     * Incremented once per incrementLogin and never cleared by advanceSlot. Only resetTo and the
     * report step in snapshotAndReset set it back to zero, so it counts logins over a whole
     * episode.
     */
    private final AtomicLong totalCounter = new AtomicLong();
    /**
     * Highest loginCounter value seen at any window wrap in advanceSlot. snapshotAndReset takes it
     * and replaces it with constAm in the same step.
     */
    private final AtomicInteger peakCounter = new AtomicInteger();

    /**
     * The ten window counters from here down to packetCounter are all cleared together when
     * advanceSlot wraps. evaluateState reads most of them to pick a state.
     */
    private final AtomicInteger loginCounter = new AtomicInteger();
    private final AtomicInteger kickCounter = new AtomicInteger();
    private final AtomicInteger pingCounter = new AtomicInteger();
    private final AtomicInteger chatCounter = new AtomicInteger();
    private final AtomicInteger moveCounter = new AtomicInteger();
    private final AtomicInteger connectCounter = new AtomicInteger();
    private final AtomicInteger failureCounter = new AtomicInteger();
    private final AtomicInteger baselineCounter = new AtomicInteger();
    private final AtomicInteger handshakeCounter = new AtomicInteger();
    private final AtomicInteger packetCounter = new AtomicInteger();

    /**
     * Bumped by incrementMove alongside moveCounter, but it survives window wraps. Only resetTo
     * and the report step in snapshotAndReset zero it.
     */
    private final AtomicLong joinCounter = new AtomicLong();
    /**
     * Same lifetime as joinCounter, but bumped by incrementConnect.
     */
    private final AtomicLong messageCounter = new AtomicLong();

    /**
     * Per-slot login counts indexed by slotIndex. Its length, from constA4, must exceed every
     * index advanceSlot can move to, or AtomicIntegerArray throws IndexOutOfBoundsException on the
     * next bump or clear.
     */
    private final AtomicIntegerArray hitCounters = new AtomicIntegerArray(com.prisarel.antibot.BotCheckTracker.constA4);
    /**
     * Per-slot counts from incrementMove; refreshSummaries sums them into clientBrand. The same
     * length rule as hitCounters applies, with constB4.
     */
    private final AtomicIntegerArray missCounters = new AtomicIntegerArray(com.prisarel.antibot.BotCheckTracker.constB4);
    /**
     * Per-slot counts from incrementConnect, summed into playerName. Its length comes from
     * constC3, which the first static initializer assigns before any constructor runs.
     */
    private final AtomicIntegerArray flagCounters = new AtomicIntegerArray(com.prisarel.antibot.BotCheckTracker.constC3);

    /**
     * Cleared only when advanceSlot wraps. Other code feeds it through getActivityTracker.
     */
    private final PacketCounter activityTracker = new PacketCounter();


    /**
     * Set by resetTo to the wall-clock start of an episode and zeroed when snapshotAndReset closes
     * it. It becomes the first constructor argument of the PacketInfo.
     */
    private long startTime;
    /**
     * Result of the most recent snapshotAndReset, or null before the first one. hasRecentSnapshot
     * measures its age, and the next snapshot may merge its values.
     */
    private PacketInfo lastSnapshot;
    /**
     * Time of the last switch into a measuring state. checkActivity and setState write it, and
     * checkActivity compares it against MEASURE_INTERVAL.
     */
    private long lastMarkA;
    /**
     * Time of the last switch into a waiting state. checkTimeout and setState write it, and
     * checkTimeout compares it against WAIT_INTERVAL.
     */
    private long lastActivityTime;
    /**
     * Starts at IDLE and goes back to IDLE after every snapshot. Callers must not pass null to
     * setState or resetTo: setState, checkActivity and checkTimeout read members of it directly.
     */
    private ConnectionState3 currentState = ConnectionState3.IDLE;

    /**
     * The three summary strings start as fixed labels fetched through site$20, site$21 and
     * site$22, and refreshSummaries later replaces them with formatted sums. These initializers
     * run per instance, after class initialization has filled the encoded entries that the call
     * sites decrypt.
     */
    private String brand = site$20(com.prisarel.antibot.BotCheckTracker.constD & com.prisarel.antibot.BotCheckTracker.constE, com.prisarel.antibot.BotCheckTracker.constF);
    private String clientBrand = site$21(com.prisarel.antibot.BotCheckTracker.constG, com.prisarel.antibot.BotCheckTracker.constH ^ com.prisarel.antibot.BotCheckTracker.constI);
    private String playerName = site$22(com.prisarel.antibot.BotCheckTracker.constJ2, com.prisarel.antibot.BotCheckTracker.constK);
    /**
     * Step counter for nextPhaseLabel. Only that method advances or resets it.
     */
    private byte phase;
    /**
     * Current ring position into the three per-slot arrays. It starts at the byte default of zero
     * and only advanceSlot moves it.
     */
    private byte slotIndex;

    /**
     * These bump methods take no lock. They can run alongside each other and alongside the
     * synchronized methods, so a bump that races a wrap in advanceSlot may be counted in either
     * the old window or the new one.
     */
    public void incrementPacket() {
        packetCounter.incrementAndGet();
    }

    public void incrementHandshake() {
        handshakeCounter.incrementAndGet();
    }

    /**
     * failureCounter feeds only hasTooManyFailures; evaluateState never reads it.
     */
    public void incrementFailure() {
        failureCounter.incrementAndGet();
    }

    /**
     * evaluateState subtracts baselineCounter from the login count in its login branch.
     */
    public void incrementBaseline() {
        baselineCounter.incrementAndGet();
    }

    /**
     * evaluateState checks kickCounter and pingCounter only after the move, connect, handshake and
     * packet tests have all failed to select a state.
     */
    public void incrementKick() {
        kickCounter.incrementAndGet();
    }

    public void incrementPing() {
        pingCounter.incrementAndGet();
    }

    /**
     * chatCounter decides between LOGIN_CHAT and LOGIN at the end of evaluateState.
     */
    public void incrementChat() {
        chatCounter.incrementAndGet();
    }

    /**
     * Records one event in three views: the window counter moveCounter, the current slot of
     * missCounters, and the episode total joinCounter.
     */
    public void incrementMove() {
        moveCounter.incrementAndGet();
        // slotIndex is read without the lock. If advanceSlot moves it at the same moment, the bump
        // may land in the slot being left or in the one just cleared.
        missCounters.incrementAndGet(slotIndex);
        joinCounter.incrementAndGet();
    }

    /**
     * Same three-view pattern as incrementMove, for connects: flagCounters is the slot array and
     * messageCounter the episode total.
     */
    public void incrementConnect() {
        connectCounter.incrementAndGet();
        flagCounters.incrementAndGet(slotIndex);
        messageCounter.incrementAndGet();
    }

    /**
     * Same pattern for logins. Only this path feeds totalCounter, which snapshotAndReset reports
     * as episode activity.
     */
    public void incrementLogin() {
        loginCounter.incrementAndGet();
        hitCounters.incrementAndGet(slotIndex);
        totalCounter.incrementAndGet();
    }

    /**
     * Moves slotIndex one step around the per-slot arrays and clears the slot it lands on, so each
     * entry counts only since that slot was entered. The sums in refreshSummaries therefore cover
     * the slots still in the ring. Once the index has reached constBm it wraps to constBn instead
     * and also closes the whole counting window. The method is synchronized so two callers cannot
     * both step, or both wrap, from the same index.
     */
    public synchronized boolean advanceSlot() {
        if (slotIndex >= com.prisarel.antibot.BotCheckTracker.constBm) {
            slotIndex = (byte) com.prisarel.antibot.BotCheckTracker.constBn;

            // Wrap branch: all window counters are cleared here, so evaluateState afterwards sees
            // only events since the wrap.
            activityTracker.reset();
            // getAndSet reads and clears loginCounter in one atomic step, so a login arriving
            // during the wrap counts in exactly one window. The old value then raises peakCounter
            // if it is larger. Example: previous 120 with peak 90 gives peak 120; previous 50
            // leaves the peak at 90.
            long previous = loginCounter.getAndSet(com.prisarel.antibot.BotCheckTracker.constBo);
            peakCounter.updateAndGet((current) ->
                    previous > current ? (int) previous : current);

            chatCounter.set(com.prisarel.antibot.BotCheckTracker.constBp);
            moveCounter.set(com.prisarel.antibot.BotCheckTracker.constBq);
            connectCounter.set(com.prisarel.antibot.BotCheckTracker.constBr);
            failureCounter.set(com.prisarel.antibot.BotCheckTracker.constBs);
            kickCounter.set(com.prisarel.antibot.BotCheckTracker.constBt);
            pingCounter.set(com.prisarel.antibot.BotCheckTracker.constBu);
            baselineCounter.set(com.prisarel.antibot.BotCheckTracker.constBv);
            handshakeCounter.set(com.prisarel.antibot.BotCheckTracker.constBw);
            packetCounter.set(com.prisarel.antibot.BotCheckTracker.constBx);

            // Only the slot at the wrapped index is cleared. The other slots keep their counts
            // until the ring reaches them again.
            hitCounters.set(slotIndex, com.prisarel.antibot.BotCheckTracker.constBy);
            missCounters.set(slotIndex, com.prisarel.antibot.BotCheckTracker.constBz);
            flagCounters.set(slotIndex, com.prisarel.antibot.BotCheckTracker.constCa);

            // The result in each branch is fixed, read from a static constant, not computed from
            // any counter.
            return com.prisarel.antibot.BotCheckTracker.constCb != 0;
        }

        // Non-wrap branch: constCc is added to the byte field with implicit narrowing. The new
        // slot's three entries are then cleared so counts from the previous lap do not carry over.
        slotIndex += com.prisarel.antibot.BotCheckTracker.constCc;
        hitCounters.set(slotIndex, com.prisarel.antibot.BotCheckTracker.constCd);
        missCounters.set(slotIndex, com.prisarel.antibot.BotCheckTracker.constCe);
        flagCounters.set(slotIndex, com.prisarel.antibot.BotCheckTracker.constCf);
        return com.prisarel.antibot.BotCheckTracker.constCg != 0;
    }

    /**
     * Rebuilds brand, playerName and clientBrand from the sums of the three slot arrays, but only
     * when the current slot falls on the summary interval. It is synchronized with advanceSlot, so
     * slotIndex cannot move during the check.
     */
    public synchronized boolean refreshSummaries() {
        // The interval is constBj divided by SUMMARY_INTERVAL in integer division. A
        // SUMMARY_INTERVAL of 0, or one large enough to make the quotient 0, makes the division or
        // the modulo throw ArithmeticException. Example: a quotient of 4 refreshes on slots 0, 4,
        // 8 and so on.
        int stateCheckInterval = com.prisarel.antibot.BotCheckTracker.constBj / CheckState.SUMMARY_INTERVAL.getValue();

        // aBoolean holds one of two int constants, picked by the slot test. The refresh runs when
        // it is nonzero, and the method returns its lowest bit.
        int aBoolean = slotIndex % stateCheckInterval == 0 ? com.prisarel.antibot.BotCheckTracker.constBk : com.prisarel.antibot.BotCheckTracker.constBl;
        if (aBoolean != 0) {
            // hitCounters, filled by incrementLogin, goes to brand. flagCounters, from
            // incrementConnect, goes to playerName. missCounters, from incrementMove, goes to
            // clientBrand.
            brand = CounterArrays.formatCount(CounterArrays.sum(hitCounters));
            playerName = CounterArrays.formatCount(CounterArrays.sum(flagCounters));
            clientBrand = CounterArrays.formatCount(CounterArrays.sum(missCounters));
        }

        return (aBoolean & 1) != 0;
    }

    /**
     * Tells whether the last snapshot is younger than baseTimeoutMs; a missing snapshot takes the
     * same branch as a stale one. Example: a snapshot captured at 10000, checked at now 14000 with
     * a 5000 timeout, is 4000 old. That is within the limit, so the low bit of constT is returned.
     */
    public boolean hasRecentSnapshot(long now, long baseTimeoutMs) {
        // The age test is inclusive, so an age exactly equal to baseTimeoutMs still takes the
        // recent branch.
        if (lastSnapshot != null && now - lastSnapshot.captureTime <= baseTimeoutMs) {
            return (com.prisarel.antibot.BotCheckTracker.constT & 1) != 0;
        }

        return (com.prisarel.antibot.BotCheckTracker.constU & 1) != 0;
    }

    /**
     * Switches into a measuring state at most once per MEASURE_INTERVAL. It skips evaluation while
     * the state is already in the measure group or the interval since lastMarkA has not passed.
     * Otherwise it adopts evaluateState's result only if that result is in the measure group. The
     * method is not synchronized, and currentState and lastMarkA are plain fields.
     */
    public boolean checkActivity(long timeNow) {
        // Example: lastMarkA 1000, timeNow 1500 and an interval of 1000 give an elapsed 500, so
        // the early branch returns without evaluating. The test is inclusive, so a call exactly
        // one interval later also returns early.
        if (currentState.measureGroup || timeNow - lastMarkA <= CheckState.MEASURE_INTERVAL.getValue()) {
            return com.prisarel.antibot.BotCheckTracker.constL2 != 0;
        }

        ConnectionState3 newState = evaluateState();
        // A null or non-measuring result leaves currentState and lastMarkA untouched. The next
        // call evaluates again instead of waiting another full interval.
        if (newState == null || !newState.measureGroup) {
            return com.prisarel.antibot.BotCheckTracker.constN2 != 0;
        }

        // State and timestamp are written together, so the interval restarts from the moment of
        // the switch.
        currentState = newState;
        lastMarkA = timeNow;
        return com.prisarel.antibot.BotCheckTracker.constM2 != 0;
    }

    /**
     * Same gating as checkActivity, but for the wait group, using lastActivityTime and
     * WAIT_INTERVAL. The two methods keep separate timers and never affect each other's.
     */
    public boolean checkTimeout(long timeNow) {
        if (currentState.waitGroup || timeNow - lastActivityTime <= CheckState.WAIT_INTERVAL.getValue()) {
            return com.prisarel.antibot.BotCheckTracker.constO != 0;
        }

        ConnectionState3 newState = evaluateState();
        // A rejected result leaves lastActivityTime alone, so every later call past the interval
        // evaluates again until a waiting state turns up.
        if (newState == null || !newState.waitGroup) {
            return com.prisarel.antibot.BotCheckTracker.constQ != 0;
        }

        currentState = newState;
        lastActivityTime = timeNow;
        return com.prisarel.antibot.BotCheckTracker.constP != 0;
    }

    /**
     * The comparison is strict: a failure count equal to SECONDARY_THRESHOLD takes the second
     * constant.
     */
    public boolean hasTooManyFailures() {
        return failureCounter.get() > CheckState.SECONDARY_THRESHOLD.getValue() ? (com.prisarel.antibot.BotCheckTracker.constR2 & 1) != 0 : (com.prisarel.antibot.BotCheckTracker.constS & 1) != 0;
    }

    /**
     * Classifies the window counters into one state by fixed priority: move and connect bursts,
     * then handshake, then packet, then kick and ping, then logins; null when no test selects a
     * state. Each atomic is read separately and without the lock, so the counts may come from
     * slightly different moments. Each test chooses between two constants by whether the counter
     * strictly exceeds its limit.
     */
    public @Nullable ConnectionState3 evaluateState() {
        // Move bursts use PRIMARY_THRESHOLD and connect bursts use SECONDARY_THRESHOLD. The kick
        // and ping tests below reuse the same two thresholds in the same roles.
        boolean burstDetected = moveCounter.get() > CheckState.PRIMARY_THRESHOLD.getValue() ? com.prisarel.antibot.BotCheckTracker.constCh != 0 : com.prisarel.antibot.BotCheckTracker.constCi != 0;
        boolean connectBurst = connectCounter.get() > CheckState.SECONDARY_THRESHOLD.getValue() ? com.prisarel.antibot.BotCheckTracker.constCj != 0 : com.prisarel.antibot.BotCheckTracker.constCk != 0;

        // A move burst outranks every later test; together with a connect burst it yields the
        // combined state.
        if (burstDetected) {
            return connectBurst ? ConnectionState3.MOVE_AND_CONNECT : ConnectionState3.MOVE;
        } else if (connectBurst) {
            return ConnectionState3.CONNECT;
        } else if (handshakeCounter.get() > com.prisarel.antibot.BotCheckTracker.constCl ? com.prisarel.antibot.BotCheckTracker.constCm != 0 : com.prisarel.antibot.BotCheckTracker.constCn != 0) {
            return ConnectionState3.HANDSHAKE;
        } else if (packetCounter.get() > com.prisarel.antibot.BotCheckTracker.constCo ? com.prisarel.antibot.BotCheckTracker.constCp != 0 : com.prisarel.antibot.BotCheckTracker.constCq != 0) {
            return ConnectionState3.PACKET;
        } else {
            // Reached only when the move, connect, handshake and packet tests all failed to select
            // a state.
            boolean kickBurst = kickCounter.get() > CheckState.PRIMARY_THRESHOLD.getValue() ? com.prisarel.antibot.BotCheckTracker.constCr != 0 : com.prisarel.antibot.BotCheckTracker.constCs != 0;
            boolean pingBurst = pingCounter.get() > CheckState.SECONDARY_THRESHOLD.getValue() ? com.prisarel.antibot.BotCheckTracker.constCt != 0 : com.prisarel.antibot.BotCheckTracker.constCu != 0;

            if (kickBurst) {
                return pingBurst ? ConnectionState3.KICK_AND_PING : ConnectionState3.KICK;
            } else if (pingBurst) {
                return ConnectionState3.PING;
            } else {
                // The login count is read once, so the threshold test, the ratio and the delta all
                // use the same value.
                long loginValue = loginCounter.get();
                if (loginValue > CheckState.LOGIN_THRESHOLD.getValue() ? com.prisarel.antibot.BotCheckTracker.constCv != 0 : com.prisarel.antibot.BotCheckTracker.constCw != 0) {
                    // ratio scales the login count by the double constCx, and delta is how far
                    // logins exceed baselineCounter. Example with a multiplier of 0.5: 200 logins
                    // and a baseline of 150 give ratio 100 and delta 50, so LOGIN_BASELINE. A
                    // baseline of 50 gives delta 150, and the chat count then decides.
                    double ratio = loginValue * com.prisarel.antibot.BotCheckTracker.constCx;
                    long delta = loginValue - baselineCounter.get();
                    if (delta <= ratio) {
                        return ConnectionState3.LOGIN_BASELINE;
                    } else {
                        // A chat count strictly above CHAT_THRESHOLD selects LOGIN_CHAT; otherwise
                        // LOGIN.
                        return chatCounter.get() > CheckState.CHAT_THRESHOLD.getValue() ? ConnectionState3.LOGIN_CHAT : ConnectionState3.LOGIN;
                    }
                }
            }
        }

        // Also reached when the login test fails, so callers must handle null. checkActivity and
        // checkTimeout treat null as no change.
        return null;
    }

    /**
     * Starts an episode: sets the state and start time and zeroes the three episode totals. The
     * window counters, peakCounter, slot arrays and both interval stamps stay as they are. Unlike
     * setState, it restarts neither interval timer.
     */
    public synchronized void resetTo(ConnectionState3 state) {
        this.currentState = state;
        startTime = System.currentTimeMillis();
        totalCounter.set(0);
        joinCounter.set(0);
        messageCounter.set(0);
    }

    /**
     * Ends an episode: builds a PacketInfo from the episode totals, keeps it as lastSnapshot,
     * returns to IDLE and writes a multi-line report. It is synchronized with resetTo, so an
     * episode cannot start and end at once.
     */
    public synchronized PacketInfo snapshotAndReset(AntiBotPlugin plugin) {
        TimeSpanFormatter formatter = new TimeSpanFormatter();
        // activity starts from totalCounter. capacity starts from the peak, which getAndSet clears
        // in the same step.
        long activity = totalCounter.get();
        int capacity = peakCounter.getAndSet(com.prisarel.antibot.BotCheckTracker.constAm);

        // An earlier snapshot whose isFlag is false is merged in: its getIssuedAt value is added
        // to activity, and its getRank raises capacity if larger. Example: total 40 and peak 30,
        // with an earlier unflagged snapshot holding 60 and 25, give activity 100 and capacity 30.
        if (lastSnapshot != null && !lastSnapshot.isFlag()) {
            activity += lastSnapshot.getIssuedAt();
            capacity = Math.max(capacity, lastSnapshot.getRank());
        }

        // Records the episode start, the current time, the merged values and the state in force
        // before the switch back to IDLE.
        lastSnapshot = new PacketInfo(startTime, System.currentTimeMillis(), activity, capacity, currentState);
        currentState = ConnectionState3.IDLE;
        startTime = 0;

        // Used only for its entry count in the report.
        AddressCache addressCache = plugin.getDataSource();

        // These log calls also clear state. The lines for totalCounter, joinCounter and
        // messageCounter use getAndSet(0), so that is where those totals get cleared. Dropping or
        // reordering them changes the next episode's counts.
        Logger2.log(site$23(com.prisarel.antibot.BotCheckTracker.constAn, com.prisarel.antibot.BotCheckTracker.constAo ^ com.prisarel.antibot.BotCheckTracker.constAp) + ByteSizeFormatter.formatSize(formatter, com.prisarel.antibot.BotCheckTracker.constAq != 0));
        // Logs the raw totalCounter, not the merged activity, and zeroes it.
        Logger2.log(site$24(com.prisarel.antibot.BotCheckTracker.constAr, com.prisarel.antibot.BotCheckTracker.constAs) + TextFormatter.formatCount(totalCounter.getAndSet(0L)));
        // The capacity logged here is the merged value, wrapped between two labels.
        Logger2.log(site$25(com.prisarel.antibot.BotCheckTracker.constAt, com.prisarel.antibot.BotCheckTracker.constAu) + TextFormatter.formatCount(capacity) + site$26(com.prisarel.antibot.BotCheckTracker.constAv, com.prisarel.antibot.BotCheckTracker.constAw ^ com.prisarel.antibot.BotCheckTracker.constAx));
        Logger2.log(site$27(com.prisarel.antibot.BotCheckTracker.constAy, com.prisarel.antibot.BotCheckTracker.constAz ^ com.prisarel.antibot.BotCheckTracker.constBa) + TextFormatter.formatCount(joinCounter.getAndSet(0L)));
        Logger2.log(site$28(com.prisarel.antibot.BotCheckTracker.constBb, com.prisarel.antibot.BotCheckTracker.constBc ^ com.prisarel.antibot.BotCheckTracker.constBd) + TextFormatter.formatCount(messageCounter.getAndSet(0L)));
        Logger2.log(site$29(com.prisarel.antibot.BotCheckTracker.constBe & com.prisarel.antibot.BotCheckTracker.constBf, com.prisarel.antibot.BotCheckTracker.constBg) + TextFormatter.formatCount(addressCache.entryCount()));
        // toString runs after the resets above, so the episode totals in this line read zero.
        Logger2.log(site$30(com.prisarel.antibot.BotCheckTracker.constBh, com.prisarel.antibot.BotCheckTracker.constBi) + this);

        return lastSnapshot;
    }

    /**
     * Builds one line from the twenty labels of site$0 to site$19, interleaved with the counters,
     * the summary strings and the two timestamps. The atomics contribute their current values
     * through their own toString. Each label is decrypted on first use and cached after that.
     */
    @Override
    public String toString() {
        return site$0(com.prisarel.antibot.BotCheckTracker.constCy & com.prisarel.antibot.BotCheckTracker.constCz, com.prisarel.antibot.BotCheckTracker.constDa) + getTotalCounter() + site$1(com.prisarel.antibot.BotCheckTracker.constDb, com.prisarel.antibot.BotCheckTracker.constDc ^ com.prisarel.antibot.BotCheckTracker.constDd) + joinCounter + site$2(com.prisarel.antibot.BotCheckTracker.constDe & com.prisarel.antibot.BotCheckTracker.constDf, com.prisarel.antibot.BotCheckTracker.constDg) + messageCounter + site$3(com.prisarel.antibot.BotCheckTracker.constDh & com.prisarel.antibot.BotCheckTracker.constDi, com.prisarel.antibot.BotCheckTracker.constDj) + peakCounter + site$4(com.prisarel.antibot.BotCheckTracker.constDk, com.prisarel.antibot.BotCheckTracker.constDl ^ com.prisarel.antibot.BotCheckTracker.constDm) + getLoginCounter() + site$5(com.prisarel.antibot.BotCheckTracker.constDn, com.prisarel.antibot.BotCheckTracker.constDo) + getKickCounter() + site$6(com.prisarel.antibot.BotCheckTracker.constDp, com.prisarel.antibot.BotCheckTracker.constDq ^ com.prisarel.antibot.BotCheckTracker.constDr) + getPingCounter() + site$7(com.prisarel.antibot.BotCheckTracker.constDs, com.prisarel.antibot.BotCheckTracker.constDt ^ com.prisarel.antibot.BotCheckTracker.constDu) + chatCounter + site$8(com.prisarel.antibot.BotCheckTracker.constDv & com.prisarel.antibot.BotCheckTracker.constDw, com.prisarel.antibot.BotCheckTracker.constDx) + moveCounter + site$9(com.prisarel.antibot.BotCheckTracker.constDy, com.prisarel.antibot.BotCheckTracker.constDz ^ com.prisarel.antibot.BotCheckTracker.constEa) + connectCounter + site$10(com.prisarel.antibot.BotCheckTracker.constEb, com.prisarel.antibot.BotCheckTracker.constEc ^ com.prisarel.antibot.BotCheckTracker.constEd) + failureCounter + site$11(com.prisarel.antibot.BotCheckTracker.constEe, com.prisarel.antibot.BotCheckTracker.constEf ^ com.prisarel.antibot.BotCheckTracker.constEg) + baselineCounter + site$12(com.prisarel.antibot.BotCheckTracker.constEh, com.prisarel.antibot.BotCheckTracker.constEi) + handshakeCounter + site$13(com.prisarel.antibot.BotCheckTracker.constEj, com.prisarel.antibot.BotCheckTracker.constEk ^ com.prisarel.antibot.BotCheckTracker.constEl) + packetCounter + site$14(com.prisarel.antibot.BotCheckTracker.constEm, com.prisarel.antibot.BotCheckTracker.constEn) + getBrand() + site$15(com.prisarel.antibot.BotCheckTracker.constEo, com.prisarel.antibot.BotCheckTracker.constEp) + getClientBrand() + site$16(com.prisarel.antibot.BotCheckTracker.constEq, com.prisarel.antibot.BotCheckTracker.constEr) + getPlayerName() + site$17(com.prisarel.antibot.BotCheckTracker.constEs, com.prisarel.antibot.BotCheckTracker.constEt ^ com.prisarel.antibot.BotCheckTracker.constEu) + lastMarkA + site$18(com.prisarel.antibot.BotCheckTracker.constEv & com.prisarel.antibot.BotCheckTracker.constEw, com.prisarel.antibot.BotCheckTracker.constEx) + lastActivityTime + site$19(com.prisarel.antibot.BotCheckTracker.constEy, com.prisarel.antibot.BotCheckTracker.constEz);
    }

    public ConnectionState3 getCurrentState() {
        return currentState;
    }

    /**
     * Advances phase by constV and maps the new value to a label. 1 and 2, 3 and 4, and 5 and 6
     * share a label each, and 7 has its own. Any other value resets phase to constAi and returns a
     * fifth label. The compound assignment narrows back to byte, and the method is not
     * synchronized.
     */
    public String nextPhaseLabel() {
        switch (phase += com.prisarel.antibot.BotCheckTracker.constV) {
            case 1:
            case 2:
                return site$31(com.prisarel.antibot.BotCheckTracker.constW, com.prisarel.antibot.BotCheckTracker.constX ^ com.prisarel.antibot.BotCheckTracker.constY);
            case 3:
            case 4:
                return site$32(com.prisarel.antibot.BotCheckTracker.constZ & com.prisarel.antibot.BotCheckTracker.constAa, com.prisarel.antibot.BotCheckTracker.constAb);
            case 5:
            case 6:
                return site$33(com.prisarel.antibot.BotCheckTracker.constAc, com.prisarel.antibot.BotCheckTracker.constAd ^ com.prisarel.antibot.BotCheckTracker.constAe);
            case 7:
                return site$34(com.prisarel.antibot.BotCheckTracker.constAf, com.prisarel.antibot.BotCheckTracker.constAg ^ com.prisarel.antibot.BotCheckTracker.constAh);
            default:
                // The reset happens before the return, so the next call continues from constAi.
                phase = (byte) com.prisarel.antibot.BotCheckTracker.constAi;
                return site$35(com.prisarel.antibot.BotCheckTracker.constAj, com.prisarel.antibot.BotCheckTracker.constAk ^ com.prisarel.antibot.BotCheckTracker.constAl);
        }
    }

    /**
     * Returns the live counter, not a copy, so callers can read or change it directly. The same
     * holds for the other getters that return atomics.
     */
    public AtomicLong getTotalCounter() {
        return totalCounter;
    }

    /**
     * Null before the first snapshotAndReset.
     */
    public PacketInfo getLastSnapshot() {
        return lastSnapshot;
    }

    /**
     * Zero between snapshotAndReset and the next resetTo.
     */
    public long getStartTime() {
        return startTime;
    }

    public AtomicInteger getLoginCounter() {
        return loginCounter;
    }

    public AtomicInteger getKickCounter() {
        return kickCounter;
    }

    public AtomicInteger getPingCounter() {
        return pingCounter;
    }

    /**
     * A fixed label until refreshSummaries stores the formatted login sum.
     */
    public String getBrand() {
        return brand;
    }

    /**
     * Formatted sum of missCounters after a refresh.
     */
    public String getClientBrand() {
        return clientBrand;
    }

    /**
     * Formatted sum of flagCounters after a refresh.
     */
    public String getPlayerName() {
        return playerName;
    }

    /**
     * The live tracker, which advanceSlot resets on each wrap.
     */
    public PacketCounter getActivityTracker() {
        return activityTracker;
    }

    /**
     * Sets the state without evaluating counters. It restarts the timer for each group the state
     * belongs to: a state that is both measuring and waiting stamps both, one that is neither
     * stamps none. The gates in checkActivity and checkTimeout then count from this moment only
     * for the stamped groups.
     */
    public void setState(ConnectionState3 currentState) {
        this.currentState = currentState;

        long now = System.currentTimeMillis();
        if (currentState.isMeasuring()) {
            lastMarkA = now;
        }
        if (currentState.isWaiting()) {
            lastActivityTime = now;
        }
    }

    static {
        // Computes the static constants read by the instance methods. Forms like x >>> n | x << ~n
        // + 1 rotate right by n, since ~n + 1 equals -n and Java uses only the low five bits of an
        // int shift count; & ~0 leaves the value unchanged. Integer.reverse and Long.reverse
        // mirror the bit order.
        constC3 = Integer.reverse(671088640);
        constD = Integer.reverse(0);
        constE = Integer.reverse(-1);
        constF = Long.reverse(345189006956325893L);
        constG = Integer.reverse(Integer.MIN_VALUE);
        constH = Long.reverse(-7725261525291602939L);
        constI = Long.reverse(-8070450532247928832L);
        constJ2 = 536870912 >>> 92 | 536870912 << ~92 + 1;
        constK = Long.reverse(345189006956325893L);
        constL2 = (8 >>> 131 | 8 << ~131 + 1) & ~0;
        constM2 = 65536 >>> 144 | 65536 << ~144 + 1;
        constN2 = Integer.reverse(0);
        constO = Integer.reverse(Integer.MIN_VALUE);
        constP = Integer.reverse(Integer.MIN_VALUE);
        constQ = Integer.reverse(0);
        constR2 = Integer.reverse(Integer.MIN_VALUE);
        constS = (0 >>> 177 | 0 << -177) & ~0;
        constT = Integer.reverse(Integer.MIN_VALUE);
        constU = (0 >>> 21 | 0 << -21) & ~0;
        constV = (65536 >>> 80 | 65536 << ~80 + 1) & ~0;
        constW = 49152 >>> 14 | 49152 << -14;
        constX = Long.reverse(-7725261525291602939L);
        constY = Long.reverse(-8070450532247928832L);
        constZ = (32 >>> 99 | 32 << ~99 + 1) & ~0;
        constAa = Integer.reverse(-1);
        constAb = Long.reverse(345189006956325893L);
        constAc = Integer.reverse(-1610612736);
        constAd = Long.reverse(-7725261525291602939L);
        constAe = Long.reverse(-8070450532247928832L);
        constAf = (96 >>> 68 | 96 << ~68 + 1) & ~0;
        constAg = Long.reverse(-7725261525291602939L);
        constAh = Long.reverse(-8070450532247928832L);
        constAi = (0 >>> 103 | 0 << ~103 + 1) & ~0;
        constAj = Integer.reverse(-536870912);
        constAk = Long.reverse(-7725261525291602939L);
        constAl = Long.reverse(-8070450532247928832L);
        constAm = 0 >>> 230 | 0 << -230;
        constAn = 1073741824 >>> 187 | 1073741824 << ~187 + 1;
        constAo = Long.reverse(-7725261525291602939L);
        constAp = Long.reverse(-8070450532247928832L);
        constAq = (0 >>> 73 | 0 << -73) & ~0;
        constAr = 36 >>> 34 | 36 << -34;
        constAs = Long.reverse(345189006956325893L);
        constAt = Integer.reverse(1342177280);
        constAu = Long.reverse(345189006956325893L);
        constAv = Integer.reverse(-805306368);
        constAw = Long.reverse(-7725261525291602939L);
        constAx = Long.reverse(-8070450532247928832L);
        constAy = 384 >>> 133 | 384 << ~133 + 1;
        constAz = Long.reverse(-7725261525291602939L);
        constBa = Long.reverse(-8070450532247928832L);
        constBb = Integer.reverse(-1342177280);
        constBc = Long.reverse(-7725261525291602939L);
        constBd = Long.reverse(-8070450532247928832L);
        constBe = Integer.reverse(1879048192);
        constBf = Integer.reverse(-1);
        constBg = Long.reverse(345189006956325893L);
        constBh = Integer.reverse(-268435456);
        constBi = Long.reverse(345189006956325893L);
        // constBj is the dividend of the summary interval in refreshSummaries.
        constBj = Integer.reverse(671088640);
        constBk = (8 >>> 67 | 8 << ~67 + 1) & ~0;
        constBl = Integer.reverse(0);
        // constBm is the slot index at which advanceSlot wraps instead of stepping.
        constBm = 38 >>> 129 | 38 << ~129 + 1;
        constBn = Integer.reverse(0);
        constBo = 0 >>> 116 | 0 << -116;
        constBp = Integer.reverse(0);
        constBq = Integer.reverse(0);
        constBr = 0 >>> 102 | 0 << -102;
        constBs = (0 >>> 150 | 0 << -150) & ~0;
        constBt = (0 >>> 68 | 0 << ~68 + 1) & ~0;
        constBu = 0 >>> 217 | 0 << ~217 + 1;
        constBv = (0 >>> 204 | 0 << ~204 + 1) & ~0;
        constBw = (0 >>> 207 | 0 << -207) & ~0;
        constBx = 0 >>> 130 | 0 << -130;
        constBy = 0 >>> 148 | 0 << -148;
        constBz = Integer.reverse(0);
        constCa = 0 >>> 161 | 0 << -161;
        constCb = (32768 >>> 15 | 32768 << -15) & ~0;
        // constCc is the step that advanceSlot adds to slotIndex.
        constCc = Integer.reverse(Integer.MIN_VALUE);
        constCd = 0 >>> 17 | 0 << ~17 + 1;
        constCe = (0 >>> 5 | 0 << -5) & ~0;
        constCf = 0 >>> 215 | 0 << -215;
        constCg = Integer.reverse(0);
        constCh = 524288 >>> 83 | 524288 << -83;
        constCi = 0 >>> 174 | 0 << ~174 + 1;
        constCj = 2097152 >>> 117 | 2097152 << -117;
        constCk = 0 >>> 23 | 0 << -23;
        // constCl and constCo are the fixed handshake and packet limits in evaluateState.
        constCl = 327680 >>> 46 | 327680 << -46;
        constCm = Integer.reverse(Integer.MIN_VALUE);
        constCn = Integer.reverse(0);
        constCo = 5242880 >>> 242 | 5242880 << -242;
        constCp = 128 >>> 231 | 128 << ~231 + 1;
        constCq = Integer.reverse(0);
        constCr = (Integer.MIN_VALUE >>> 255 | Integer.MIN_VALUE << -255) & ~0;
        constCs = 0 >>> 179 | 0 << ~179 + 1;
        constCt = 16384 >>> 238 | 16384 << ~238 + 1;
        constCu = Integer.reverse(0);
        constCv = Integer.reverse(Integer.MIN_VALUE);
        constCw = (0 >>> 63 | 0 << ~63 + 1) & ~0;
        // constCx is reinterpreted from raw long bits as a double. It is the multiplier
        // evaluateState applies to the login count.
        constCx = Double.longBitsToDouble(Long.reverse(-3689348814741910532L));
        constCy = Integer.reverse(134217728);
        constCz = Integer.reverse(-1);
        constDa = Long.reverse(345189006956325893L);
        constDb = 268435457 >>> 124 | 268435457 << ~124 + 1;
        constDc = Long.reverse(-7725261525291602939L);
        constDd = Long.reverse(-8070450532247928832L);
        constDe = 4608 >>> 72 | 4608 << -72;
        constDf = Integer.reverse(-1);
        constDg = Long.reverse(345189006956325893L);
        constDh = Integer.reverse(-939524096);
        constDi = (-1 >>> 229 | -1 << -229) & ~0;
        constDj = Long.reverse(345189006956325893L);
        constDk = 167772160 >>> 55 | 167772160 << ~55 + 1;
        constDl = Long.reverse(-7725261525291602939L);
        constDm = Long.reverse(-8070450532247928832L);
        constDn = (22020096 >>> 212 | 22020096 << ~212 + 1) & ~0;
        constDo = Long.reverse(345189006956325893L);
        constDp = 352 >>> 196 | 352 << -196;
        constDq = Long.reverse(-7725261525291602939L);
        constDr = Long.reverse(-8070450532247928832L);
        constDs = (48234496 >>> 181 | 48234496 << ~181 + 1) & ~0;
        constDt = Long.reverse(-7725261525291602939L);
        constDu = Long.reverse(-8070450532247928832L);
        constDv = (3145728 >>> 177 | 3145728 << -177) & ~0;
        constDw = Integer.reverse(-1);
        constDx = Long.reverse(345189006956325893L);
        constDy = Integer.reverse(-1744830464);
        constDz = Long.reverse(-7725261525291602939L);
        constEa = Long.reverse(-8070450532247928832L);
        constEb = Integer.reverse(1476395008);
        constEc = Long.reverse(-7725261525291602939L);
        constEd = Long.reverse(-8070450532247928832L);
        constEe = Integer.reverse(-671088640);
        constEf = Long.reverse(-7725261525291602939L);
        constEg = Long.reverse(-8070450532247928832L);
        constEh = 117440512 >>> 54 | 117440512 << -54;
        constEi = Long.reverse(345189006956325893L);
        constEj = (928 >>> 5 | 928 << -5) & ~0;
        constEk = Long.reverse(-7725261525291602939L);
        constEl = Long.reverse(-8070450532247928832L);
        constEm = (491520 >>> 206 | 491520 << -206) & ~0;
        constEn = Long.reverse(345189006956325893L);
        constEo = (-134217728 >>> 187 | -134217728 << -187) & ~0;
        constEp = Long.reverse(345189006956325893L);
        constEq = Integer.reverse(67108864);
        constEr = Long.reverse(345189006956325893L);
        constEs = Integer.reverse(-2080374784);
        constEt = Long.reverse(-7725261525291602939L);
        constEu = Long.reverse(-8070450532247928832L);
        constEv = 2176 >>> 230 | 2176 << ~230 + 1;
        constEw = -1 >>> 133 | -1 << -133;
        constEx = Long.reverse(345189006956325893L);
        constEy = Integer.reverse(-1006632960);
        constEz = Long.reverse(345189006956325893L);
        constFa = 1073741826 >>> 220 | 1073741826 << -220;
        constFb = Integer.reverse(603979776);
        // Both cache arrays are allocated here, after constFa and constFb are set. They must exist
        // before the second static initializer fills decryptedCache2 and before any call to a.
        decryptedCache = new String[com.prisarel.antibot.BotCheckTracker.constFa];
        decryptedCache2 = new String[com.prisarel.antibot.BotCheckTracker.constFb];
    }

    private static int constS;
    private static int constEb;
    private static int constM2;
    private static long constDg;
    private static int constEm;
    private static long constAg;
    private static long constAp;
    private static int constZ;
    private static int constW;
    private static long constAu;
    private static long constEn;
    private static long constF;
    private static int constAn;
    private static int constBt;
    private static long constDa;
    private static int constBn;
    private static int constBb;
    private static long constDo;
    private static int constCv;
    private static long constEp;
    private static int constDy;
    private static int constCb;
    private static long constEi;
    private static int constEs;
    private static int constAi;
    private static long constEc;
    private static int constEw;
    private static long constY;
    private static long constAb;
    private static long constK;
    private static long constBi;
    private static int constAt;
    private static int constAy;
    private static int constO;
    private static long constAl;
    private static int constT;
    private static long constEk;
    private static int constEe;
    private static long constEl;
    private static long constAz;
    private static int constDi;
    private static int constEy;
    private static long constEg;
    private static long constDd;
    private static int constV;
    private static int constBx;
    private static int constCs;
    private static int constCl;
    private static int constG;
    private static int constAv;
    private static int constAf;
    private static int constDn;
    private static int constEv;
    private static int constCf;
    private static int constDw;
    private static long constDu;
    private static int constCc;
    private static int constBo;
    private static int constCn;
    private static int constAj;
    private static double constCx;
    private static int constD;
    private static int constEj;
    private static long constAx;
    private static int constAa;
    private static int constCe;
    private static long constBc;
    private static int constAm;
    private static int constCp;
    private static int constCh;
    private static int constBy;
    private static int constCz;
    private static int constBq;
    private static int constCt;
    private static int constBz;
    private static long constI;
    /**
     * Assigned and masked in the second static initializer. a derives its own seed from its key
     * argument instead.
     */
    private static long keySeed;
    private static int constFa;
    private static int constCo;
    private static long constX;
    private static int constAr;
    private static long constH;
    private static long constEa;
    private static long constAo;
    private static int constBp;
    private static long constAd;
    private static long constDl;
    private static int constCg;
    private static int constQ;
    /**
     * The initializer in this declaration runs after the first static initializer, because it
     * comes later in the source. It still runs during class initialization, before any constructor
     * sizes hitCounters with it.
     */
    private static int constA4 = (1342177280 >>> 250 | 1342177280 << ~250 + 1) & ~0;
    private static int constAq;
    private static int constP;
    private static long constDc;
    private static long constEz;
    private static int constDk;
    private static int constBv;
    private static int constCu;
    private static int constEq;
    private static int constDs;
    private static int constN2;
    private static int constDv;
    private static int constCa;
    private static int constBu;
    private static long constDq;
    private static int constCd;
    private static long constAw;
    private static long constDz;
    private static int constDf;
    private static int constBs;
    private static long constBg;
    private static int constAc;
    private static int constCr;
    private static int constCw;
    private static int constCq;
    private static int constBj;
    /**
     * Decrypted strings by index, filled lazily by a; a null entry means not yet decrypted.
     */
    private static String[] decryptedCache;
    private static int constCm;
    private static long constEf;
    private static int constBr;
    private static long constEx;
    private static long constAe;
    private static long constDj;
    private static int constEh;
    private static int constDe;
    private static long constAk;
    private static long constEu;
    private static int constFb;
    private static int constBe;
    private static int constCj;
    private static long constAs;
    private static long constDr;
    private static int constE;
    private static long constEr;
    private static int constBl;
    private static int constDp;
    private static int constBk;
    private static int constBw;
    private static int constC3;
    private static int constDb;
    private static int constCy;
    private static long constDm;
    private static int constU;
    private static long constAh;
    /**
     * Encoded input for a, filled by the second static initializer.
     */
    private static String[] decryptedCache2;
    private static int constCk;
    private static int constBm;
    private static int constJ2;
    private static int constCi;
    private static int constDh;
    private static int constEo;
    private static int constR2;
    private static long constEd;
    private static long constEt;
    private static int constL2;
    /**
     * Same timing as constA4; sizes missCounters.
     */
    private static int constB4 = Integer.reverse(671088640);
    private static int constBf;
    private static long constDt;
    private static long constBa;
    private static long constDx;

    static {
        // Runs after the first static initializer has allocated decryptedCache2, and fills its
        // entries so a can decode them later. Any failure, checked or not, leaves through rethrow$
        // unchanged and makes class initialization fail.
        try {
            keySeed = -6902329150026394839L;
            long key = keySeed ^ 0x60eb661d449c3bcbL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));
            // The long key is split into eight bytes, most significant first. Byte 0 is the top
            // eight bits, and byte i comes from shifting left by 8i, then right by 56. Example:
            // 0x0102030405060708 gives bytes 01 through 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE. The key bytes go through DESKeySpec and the factory
            // before the cipher is initialized.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            final String[] string = decryptedCache2;
            final int n = 1;
            for (int i = 0; i < n; ++i) {
                switch (i) {
                    case 0: {
                        // Entries 0 through 35 are filled in order. Each comes from a decoder
                        // helper given the byte 27 and a selector argument. These are the strings
                        // that a later Base64-decodes and decrypts.
                        string[0] = StringDecoderI2.decode("", (byte) 27, 65);
                        string[1] = StringDecoderD2.reveal("", (byte) 27, 69);
                        string[2] = ErrorMessageDecoder.unmask("", (byte) 27, 68);
                        string[3] = StringDecoderI2.unmask("", (byte) 27, 68);
                        string[4] = StringDecryptorB.decode("", (byte) 27, 65);
                        string[5] = DescriptorText.decode("", (byte) 27, 65);
                        string[6] = StringDecryptorB.unmask("", (byte) 27, 68);
                        string[7] = DescriptorDecoder.decrypt("", (byte) 27, 66);
                        string[8] = StringDecoderE.unscramble("", (byte) 27, 67);
                        string[9] = EncodedStrings01.decrypt("", (byte) 27, 66);
                        string[10] = StringDecoderF.restore("", (byte) 27, 70);
                        string[11] = EncodedStrings01.unmask("", (byte) 27, 68);
                        string[12] = StringDecoderA.decrypt("", (byte) 27, 66);
                        string[13] = ErrorTextsA.unscramble("", (byte) 27, 67);
                        string[14] = StringDecoderA.unscramble("", (byte) 27, 67);
                        string[15] = ShiftedStringDecoder.unmask("", (byte) 27, 68);
                        string[16] = AccountTexts.reveal("", (byte) 27, 69);
                        string[17] = DescriptorDecoder.decrypt("", (byte) 27, 66);
                        string[18] = StringDecoderI2.decrypt("", (byte) 27, 66);
                        string[19] = GuiTexts.restore("", (byte) 27, 70);
                        string[20] = DescriptorText.decrypt("", (byte) 27, 66);
                        string[21] = StringDecoderI2.reveal("", (byte) 27, 69);
                        string[22] = ErrorTextsA.restore("", (byte) 27, 70);
                        string[23] = CipherStringDecoderE.decrypt("", (byte) 27, 66);
                        string[24] = StringDecoderD2.decode("", (byte) 27, 65);
                        string[25] = DescriptorDecryptor.unscramble("", (byte) 27, 67);
                        string[26] = DescriptorDecryptor.decrypt("", (byte) 27, 66);
                        string[27] = StringDecoderI2.decrypt("", (byte) 27, 66);
                        string[28] = KeyedStringDecoder.unmask("", (byte) 27, 68);
                        string[29] = ErrorMessageDecoder.reveal("", (byte) 27, 69);
                        string[30] = StringDecoderI2.decrypt("", (byte) 27, 66);
                        string[31] = DescriptorDecoder2.unscramble("", (byte) 27, 67);
                        string[32] = StringDecoder10.unscramble("", (byte) 27, 67);
                        string[33] = ErrorMessages.unscramble("", (byte) 27, 67);
                        string[34] = StringDecoderC2.decode("", (byte) 27, 65);
                        string[35] = StringDecoderF.reveal("", (byte) 27, 69);
                        break;
                    }
                    case 1: {
                        string[0] = PackedStringDecoder.decrypt("", (byte) 27, 66);
                        string[1] = CipherErrorTexts.decode("", (byte) 27, 65);
                        string[2] = StringDecoderA.unscramble("", (byte) 27, 67);
                        string[3] = DescriptorDecryptor.decrypt("", (byte) 27, 66);
                        string[4] = ErrorMessages.decrypt("", (byte) 27, 66);
                        string[5] = ErrorTextsA.unmask("", (byte) 27, 68);
                        string[6] = StringDecoderC2.reveal("", (byte) 27, 69);
                        string[7] = StringDecoderC2.decrypt("", (byte) 27, 66);
                        string[8] = DescriptorText.decode("", (byte) 27, 65);
                        string[9] = MaskedStringDecoder.unmask("", (byte) 27, 68);
                        string[10] = StringDecoderC3.unscramble("", (byte) 27, 67);
                        string[11] = StringDecoderI2.reveal("", (byte) 27, 69);
                        string[12] = StringDecoderA.decrypt("", (byte) 27, 66);
                        string[13] = StringDecoderC2.restore("", (byte) 27, 70);
                        string[14] = StringDecoderF.reveal("", (byte) 27, 69);
                        string[15] = DescriptorDecryptor.restore("", (byte) 27, 70);
                        string[16] = StringDecoderC3.decrypt("", (byte) 27, 66);
                        string[17] = StringDecryptorB.decode("", (byte) 27, 65);
                        string[18] = DescriptorDecoder.decode("", (byte) 27, 65);
                        string[19] = StringDecoder10.reveal("", (byte) 27, 69);
                        string[20] = DescriptorDecoder.decode("", (byte) 27, 65);
                        string[21] = ShiftedStringDecoder.decrypt("", (byte) 27, 66);
                        string[22] = StringDecryptorB.unscramble("", (byte) 27, 67);
                        string[23] = StringDecryptorB.decode("", (byte) 27, 65);
                        string[24] = StringDecoderF.decode("", (byte) 27, 65);
                        string[25] = StringDecoder10.unscramble("", (byte) 27, 67);
                        string[26] = DescriptorDecoder.decrypt("", (byte) 27, 66);
                        string[27] = CipherErrorTexts.reveal("", (byte) 27, 69);
                        string[28] = MaskedStringDecoder.unmask("", (byte) 27, 68);
                        string[29] = CipherErrorTexts.decrypt("", (byte) 27, 66);
                        string[30] = RotatedStringDecoder.restore("", (byte) 27, 70);
                        string[31] = DescriptorDecryptor.restore("", (byte) 27, 70);
                        string[32] = StringDecryptorB.decrypt("", (byte) 27, 66);
                        string[33] = StringDecoderF.reveal("", (byte) 27, 69);
                        string[34] = DescriptorStrings.unscramble("", (byte) 27, 67);
                        string[35] = StringDecoderC3.unscramble("", (byte) 27, 67);
                        break;
                    }
                    case 2: {
                        string[0] = StringDecoder9.unmask("", (byte) 27, 68);
                        break;
                    }
                    case 4: {
                        string[0] = EncodedStrings01.decrypt("", (byte) 27, 66);
                        break;
                    }
                    default:
                        break;
                }
            }
        }
        catch (Throwable t) {
            // rethrow$ throws the original throwable itself. The throw keyword here only lets the
            // compiler see that the block ends.
            throw rethrow$(t);
        }
    }

    // Bootstrap for the dynamic call sites; links them to the static method named "a".
    private static Object bootstrap(final MethodHandles.Lookup lookup, final String s, final MethodType methodType) {
        // Adapts the found method with asType to the type the call site requests and wraps it in a
        // MutableCallSite. The target's descriptor is decoded through DescriptorStrings at link
        // time. CallSiteCache.site then checks that the target type matches the requested one.
        try {
            return new MutableCallSite(lookup.findStatic(BotCheckTracker.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorStrings.decode("",
                    (byte) 95, 65), BotCheckTracker.class.getClassLoader()))
                    .asType(methodType));
        }
        catch (Exception ex) {
            // Any lookup or adaptation failure becomes a RuntimeException whose message includes
            // the requested name and type, with the original exception as cause.
            throw new RuntimeException(StringDecoderD2.reveal("", (byte) 95, 69) + s
                    + StringDecoderE.unmask("", (byte) 95, 68) + methodType.toString(), ex);
        }
    }

    // Decrypts and caches the string at the given index; looked up by name from the bootstrap.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The seed is the key argument XORed with 9 and a fixed mask, so each caller's key
        // argument determines the decryption key.
        long seed = key ^ 9L ^ 0x60eb661d449c3bcbL;
        // The check and the store are not under a lock. Two threads may both decrypt the same
        // entry on first use, and each stores the result it computed.
        if (decryptedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                // A new Cipher and factory are created for each first-time decryption. If creation
                // fails, a RuntimeException with a decoded message is thrown, without the original
                // exception as cause.
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(CipherErrorTexts.restore("", (byte) 3, 70));
            }
            // Same most-significant-first split of the seed into eight key bytes as in the static
            // initializer.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (seed >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (seed << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The stored text is Base64-decoded, decrypted in one doFinal call and read as UTF-8.
            // A damaged entry throws BadPaddingException or IllegalBlockSizeException, which the
            // method declares.
            decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(decryptedCache2[index])),
                    StandardCharsets.UTF_8);
        }
        // Later calls with the same index return the cached string without rebuilding the key.
        return decryptedCache[index];
    }

    /**
     * The unchecked cast to T erases to Throwable, so any throwable, checked or not, is thrown as
     * is without a throws clause. The RuntimeException return type lets callers write throw
     * rethrow$(t) so the compiler treats the path as ending.
     */
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Each site$ method links its call site once, keeps it in a CallSiteCache cell and invokes its
     * target with the two arguments, returning a label. site$0 uses cell 0 and handle$0 cell 1, so
     * site$N for N from 1 to 35 uses cell N + 1, covering all 37 cells. A LinkageError during
     * linking is kept in the cell too, so later calls rethrow it instead of retrying.
     */
    private static String site$0(int p0, long p1) {
        CallSiteCache linked = CallSiteCache.cells.get(0);
        if (linked == null) {
            try {
                // CallSiteCache.site runs the bootstrap handle with a lookup, a name and the type
                // from type$1. It rejects any result that is not a CallSite of exactly that type.
                linked = CallSiteCache.keep(0, CallSiteCache.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the static types to match type$1 exactly, which is why the result
            // is cast to String and the arguments are an int and a long. Any throwable from the
            // target goes out unchanged through CallSiteCache.pass.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Looks up, once, the static method of this class with the shape from type$0 and keeps the
     * handle in cell 1. CallSiteCache.failure turns a ReflectiveOperationException into a
     * LinkageError, which is cached like any other.
     */
    private static MethodHandle handle$0() {
        CallSiteCache linked = CallSiteCache.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(1,
                        MethodHandles.lookup().findStatic(BotCheckTracker.class, "", type$0()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteCache.keep(1, null, CallSiteCache.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Lookup, String and MethodType, returning Object: the same parameter and return types as
     * bootstrap.
     */
    private static MethodType type$0() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * int and long to String, the type of every site$ target and of a.
     */
    private static MethodType type$1() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Label placed before joinCounter in toString; cell 2.
     */
    private static String site$1(int p0, long p1) {
        CallSiteCache linked = CallSiteCache.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(2, CallSiteCache.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Label placed before messageCounter in toString; cell 3.
     */
    private static String site$2(int p0, long p1) {
        CallSiteCache linked = CallSiteCache.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(3, CallSiteCache.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Label placed before peakCounter in toString; cell 4.
     */
    private static String site$3(int p0, long p1) {
        CallSiteCache linked = CallSiteCache.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(4, CallSiteCache.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Label placed before the login count in toString; cell 5.
     */
    private static String site$4(int p0, long p1) {
        CallSiteCache linked = CallSiteCache.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(5, CallSiteCache.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Label placed before the kick count in toString; cell 6.
     */
    private static String site$5(int p0, long p1) {
        CallSiteCache linked = CallSiteCache.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(6, CallSiteCache.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Label placed before the ping count in toString; cell 7.
     */
    private static String site$6(int p0, long p1) {
        CallSiteCache linked = CallSiteCache.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(7, CallSiteCache.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Label placed before chatCounter in toString; cell 8.
     */
    private static String site$7(int p0, long p1) {
        CallSiteCache linked = CallSiteCache.cells.get(8);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(8, CallSiteCache.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Label placed before moveCounter in toString; cell 9.
     */
    private static String site$8(int p0, long p1) {
        CallSiteCache linked = CallSiteCache.cells.get(9);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(9, CallSiteCache.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Label placed before connectCounter in toString; cell 10.
     */
    private static String site$9(int p0, long p1) {
        CallSiteCache linked = CallSiteCache.cells.get(10);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(10, CallSiteCache.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Label placed before failureCounter in toString; cell 11.
     */
    private static String site$10(int p0, long p1) {
        CallSiteCache linked = CallSiteCache.cells.get(11);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(11, CallSiteCache.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Label placed before baselineCounter in toString; cell 12.
     */
    private static String site$11(int p0, long p1) {
        CallSiteCache linked = CallSiteCache.cells.get(12);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(12, CallSiteCache.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Label placed before handshakeCounter in toString; cell 13.
     */
    private static String site$12(int p0, long p1) {
        CallSiteCache linked = CallSiteCache.cells.get(13);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(13, CallSiteCache.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(13, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Label placed before packetCounter in toString; cell 14.
     */
    private static String site$13(int p0, long p1) {
        CallSiteCache linked = CallSiteCache.cells.get(14);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(14, CallSiteCache.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(14, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Label placed before brand in toString; cell 15.
     */
    private static String site$14(int p0, long p1) {
        CallSiteCache linked = CallSiteCache.cells.get(15);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(15, CallSiteCache.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(15, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Label placed before clientBrand in toString; cell 16.
     */
    private static String site$15(int p0, long p1) {
        CallSiteCache linked = CallSiteCache.cells.get(16);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(16, CallSiteCache.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(16, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Label placed before playerName in toString; cell 17.
     */
    private static String site$16(int p0, long p1) {
        CallSiteCache linked = CallSiteCache.cells.get(17);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(17, CallSiteCache.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(17, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Label placed before lastMarkA in toString; cell 18.
     */
    private static String site$17(int p0, long p1) {
        CallSiteCache linked = CallSiteCache.cells.get(18);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(18, CallSiteCache.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(18, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Label placed before lastActivityTime in toString; cell 19.
     */
    private static String site$18(int p0, long p1) {
        CallSiteCache linked = CallSiteCache.cells.get(19);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(19, CallSiteCache.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(19, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Closing label at the end of toString; cell 20.
     */
    private static String site$19(int p0, long p1) {
        CallSiteCache linked = CallSiteCache.cells.get(20);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(20, CallSiteCache.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(20, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Initial value of brand, fetched once per instance; cell 21.
     */
    private static String site$20(int p0, long p1) {
        CallSiteCache linked = CallSiteCache.cells.get(21);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(21, CallSiteCache.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(21, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Initial value of clientBrand; cell 22.
     */
    private static String site$21(int p0, long p1) {
        CallSiteCache linked = CallSiteCache.cells.get(22);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(22, CallSiteCache.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(22, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Initial value of playerName; cell 23.
     */
    private static String site$22(int p0, long p1) {
        CallSiteCache linked = CallSiteCache.cells.get(23);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(23, CallSiteCache.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(23, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Prefix of the first report line in snapshotAndReset, the one built with ByteSizeFormatter;
     * cell 24.
     */
    private static String site$23(int p0, long p1) {
        CallSiteCache linked = CallSiteCache.cells.get(24);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(24, CallSiteCache.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(24, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Prefix of the report line that logs and zeroes totalCounter; cell 25.
     */
    private static String site$24(int p0, long p1) {
        CallSiteCache linked = CallSiteCache.cells.get(25);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(25, CallSiteCache.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(25, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Prefix of the capacity report line; cell 26.
     */
    private static String site$25(int p0, long p1) {
        CallSiteCache linked = CallSiteCache.cells.get(26);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(26, CallSiteCache.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(26, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Suffix after the capacity value in the same report line; cell 27.
     */
    private static String site$26(int p0, long p1) {
        CallSiteCache linked = CallSiteCache.cells.get(27);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(27, CallSiteCache.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(27, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Prefix of the report line that logs and zeroes joinCounter; cell 28.
     */
    private static String site$27(int p0, long p1) {
        CallSiteCache linked = CallSiteCache.cells.get(28);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(28, CallSiteCache.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(28, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Prefix of the report line that logs and zeroes messageCounter; cell 29.
     */
    private static String site$28(int p0, long p1) {
        CallSiteCache linked = CallSiteCache.cells.get(29);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(29, CallSiteCache.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(29, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Prefix of the report line with the address cache entry count; cell 30.
     */
    private static String site$29(int p0, long p1) {
        CallSiteCache linked = CallSiteCache.cells.get(30);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(30, CallSiteCache.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(30, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Prefix of the last report line, which appends toString; cell 31.
     */
    private static String site$30(int p0, long p1) {
        CallSiteCache linked = CallSiteCache.cells.get(31);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(31, CallSiteCache.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(31, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Label nextPhaseLabel returns for phases 1 and 2; cell 32.
     */
    private static String site$31(int p0, long p1) {
        CallSiteCache linked = CallSiteCache.cells.get(32);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(32, CallSiteCache.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(32, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Label for phases 3 and 4; cell 33.
     */
    private static String site$32(int p0, long p1) {
        CallSiteCache linked = CallSiteCache.cells.get(33);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(33, CallSiteCache.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(33, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Label for phases 5 and 6; cell 34.
     */
    private static String site$33(int p0, long p1) {
        CallSiteCache linked = CallSiteCache.cells.get(34);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(34, CallSiteCache.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(34, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Label for phase 7; cell 35.
     */
    private static String site$34(int p0, long p1) {
        CallSiteCache linked = CallSiteCache.cells.get(35);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(35, CallSiteCache.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(35, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Label returned when nextPhaseLabel resets phase; cell 36, the last cell.
     */
    private static String site$35(int p0, long p1) {
        CallSiteCache linked = CallSiteCache.cells.get(36);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(36, CallSiteCache.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(36, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Write-once cells holding either a linked value or the LinkageError from linking it, shared
     * by handle$0 and every site$ method.
     */
    private static final class CallSiteCache
    {
        /**
         * 37 cells, indices 0 to 36, laid out by site$0, handle$0 and site$1 to site$35.
         */
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<CallSiteCache>(37);
        final Object value;
        final LinkageError error;
        
        CallSiteCache(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }
        
        /**
         * compareAndSet from null means the first stored result wins. A thread that loses the race
         * discards its own result and returns the stored one, so every caller of an index sees the
         * same call site or the same error.
         */
        static CallSiteCache keep(final int n, final Object o, final LinkageError linkageError) {
            CallSiteCache.cells.compareAndSet(n, null, new CallSiteCache(o, linkageError));
            return CallSiteCache.cells.get(n);
        }
        
        /**
         * Rethrows a stored linkage failure on every call, so a failed site stays failed for the
         * life of the class.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }
        
        /**
         * Invokes the bootstrap handle with the given arguments, where array[2] must be the
         * requested MethodType. Errors pass through as they are, and any other throwable is
         * wrapped in BootstrapMethodError.
         */
        static Object site(final MethodHandle methodHandle, final Object... array) {
            try {
                final Object invokeWithArguments = methodHandle.invokeWithArguments(array);
                if (!(invokeWithArguments instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // Compares with equals against the requested type. A site whose target would need
                // adapting is rejected with WrongMethodTypeException rather than adapted here.
                if (!((CallSite)invokeWithArguments).getTarget().type().equals(array[2])) {
                    throw new WrongMethodTypeException();
                }
                return invokeWithArguments;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        
        static Object constant(final MethodHandle methodHandle, final Object... array) {
            try {
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)array[2]).invoke(methodHandle.invokeWithArguments(array));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        
        /**
         * Converts a reflective failure into a LinkageError. A LinkageError cause is returned as
         * is. Otherwise IllegalAccessException becomes IllegalAccessError, NoSuchMethodException
         * becomes NoSuchMethodError, NoSuchFieldException becomes NoSuchFieldError, and anything
         * else becomes IncompatibleClassChangeError.
         */
        static LinkageError failure(final ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError)ex.getCause();
            }
            LinkageError link = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                link = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                link = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                link = new NoSuchFieldError(ex.getMessage());
            }
            // The new error's cause is the exception's own cause when it has one, otherwise the
            // exception itself.
            link.initCause(ex.getCause() == null ? ex : ex.getCause());
            return link;
        }
        
        /**
         * Same unchecked-cast rethrow as rethrow$, used by the site$ methods.
         */
        static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
            throw (T)t;
        }
    }
}
