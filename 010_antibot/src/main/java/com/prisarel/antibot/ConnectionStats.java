/*
 * Counts connection activity in fixed time windows and turns the counts into a flood
 * classification. The record methods bump atomic counters; sessions, handshakes and packets also
 * bump one slot of a 20-slot ring picked by bucket. resetWindow moves to the next slot and clears
 * the counters after each full cycle, while refreshSamples sums the rings into sample strings.
 * classify compares the counters with GuardSettings limits, and isExpired, isThrottled and
 * setState keep the chosen ClientConnection in state until takeSnapshot packs the totals into a
 * CipherStringCache. All text comes from a table of Base64 DES ciphertexts, which each accessor
 * reaches through a call site bound to a(int, long) on first use.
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

import lombok.Getter;

/**
 * Several threads update one instance: counters are atomics, while resetWindow, refreshSamples,
 * updateState and takeSnapshot are synchronized. classify, isExpired, isThrottled, setState and
 * nextStatusText take no lock.
 */
public class ConnectionStats {

  /**
   * Size of each per-bucket ring. resetWindow wraps at the literal 19 and refreshSamples divides
   * the literal 20, so both must change together with this value.
   */
  private static final int BUCKET_COUNT = 20;

  // Keys handed to a(int, long) for the encrypted string table.
  private static final long STRING_KEY = Long.reverse(-5971827494201020268L);
  /**
   * Both keys are fixed when the class loads. a(int, long) folds the key it receives into the DES
   * key, so each call must pass the key its table entry was encrypted under.
   */
  private static final long ALT_STRING_KEY =
      Long.reverse(-6260057870352732012L) ^ Long.reverse(288230376151711744L);

  /**
   * Cache of plain strings filled on demand by a(int, long); a null slot means the entry has not
   * been decrypted yet.
   */
  private static String[] decryptedStrings;
  /**
   * Base64 ciphertext for each table index, filled once by initStrings before any accessor can
   * run.
   */
  private static String[] encodedStrings;

  static {
    // Both arrays hold 36 slots, matching the table indices 0 to 35 that the accessors pass in.
    decryptedStrings = new String[36];
    encodedStrings = new String[36];
    // Must run after both arrays exist, because it writes into encodedStrings and a(int, long)
    // reads it later.
    initStrings();
  }

  @Getter private final AtomicInteger joinCount;
  @Getter private final AtomicInteger pingCount;
  private final AtomicInteger failCount;
  private final AtomicInteger errors;
  private final AtomicInteger handshakeCount;
  private final AtomicInteger packetCount;
  private final AtomicInteger attemptCount;
  private final AtomicInteger dropCount;
  private final AtomicInteger closeCount;
  /**
   * Grows by one on each recordSession call, not by byte counts. Only updateState and takeSnapshot
   * clear it; resetWindow leaves it alone.
   */
  @Getter private final AtomicLong totalBytes = new AtomicLong();
  /**
   * Running totals kept apart from handshakeCount and packetCount: resetWindow does not clear
   * them, so they span many windows until updateState or takeSnapshot zeroes them.
   */
  private final AtomicLong handshakeTotal = new AtomicLong();
  private final AtomicLong packetTotal;
  /**
   * Largest sessionCount seen at the end of any window since the last snapshot; takeSnapshot reads
   * and clears it in one step.
   */
  private final AtomicInteger peakSessions;
  @Getter private final CounterTracker history;
  /**
   * Stays null until the first takeSnapshot, and isWithinLimit returns false while it is null.
   */
  @Getter private CipherStringCache snapshot;
  /**
   * The three sample strings start as table entries 0, 1 and 2 and are replaced by refreshSamples
   * whenever the bucket lands on a sampling slot.
   */
  @Getter private String sessionSample;
  @Getter private String handshakeSample;
  @Getter private String packetSample;

  /**
   * Session total for the current window; resetWindow moves it into peakSessions and zeroes it
   * when the ring wraps.
   */
  @Getter private final AtomicInteger sessionCount;
  /**
   * Per-slot counts indexed by bucket. A slot is zeroed just before it becomes current again, so
   * the sum always covers at most the last 20 slots.
   */
  private final AtomicIntegerArray sessionsByBucket;
  private final AtomicIntegerArray handshakesByBucket;
  private final AtomicIntegerArray packetsByBucket;

  /**
   * Current ring slot, always in 0..19, and advanced only under the lock in resetWindow. The
   * record methods read it without the lock, so a count may land in the slot that is being rotated
   * out.
   */
  private byte bucket;
  @Getter private long lastSeen;
  private long lastEventAt;
  private long lastSessionAt;
  /**
   * Position in the eight-step cycle of nextStatusText, kept in 0..7.
   */
  private byte statusIndex;

  /**
   * Starts as NONE. isExpired, isThrottled, setState and updateState replace it, and takeSnapshot
   * puts NONE back.
   */
  @Getter private ClientConnection state = ClientConnection.NONE;

  public ConnectionStats() {
    packetTotal = new AtomicLong();
    peakSessions = new AtomicInteger();
    sessionsByBucket = new AtomicIntegerArray(BUCKET_COUNT);
    handshakesByBucket = new AtomicIntegerArray(BUCKET_COUNT);
    packetsByBucket = new AtomicIntegerArray(BUCKET_COUNT);
    sessionCount = new AtomicInteger();
    joinCount = new AtomicInteger();
    pingCount = new AtomicInteger();
    errors = new AtomicInteger();
    handshakeCount = new AtomicInteger();
    packetCount = new AtomicInteger();
    failCount = new AtomicInteger();
    dropCount = new AtomicInteger();
    attemptCount = new AtomicInteger();
    closeCount = new AtomicInteger();
    // The static block has already filled the table, so these accessors can decrypt entries 0, 1
    // and 2 during construction.
    sessionSample = defaultSessionSample(0, STRING_KEY);
    handshakeSample = defaultHandshakeSample(1, STRING_KEY);
    packetSample = defaultPacketSample(2, ALT_STRING_KEY);
    history = new CounterTracker();
  }

  public boolean isBlocked() {
    // Strictly greater than the limit: with SECONDARY_LIMIT at 10, the eleventh recordFail call is
    // the first one that makes this true.
    return failCount.get() > GuardSettings.SECONDARY_LIMIT.asInt();
  }

  @Nullable
  public ClientConnection classify() {
    // Checks run in a fixed priority: handshake/packet floods, then attempts, then closes, then
    // join/ping, then session-based results. The first match wins, so a connection flooding both
    // handshakes and joins reports only the handshake result.
    boolean handshakeFlood = handshakeCount.get() > GuardSettings.PRIMARY_LIMIT.asInt();
    boolean packetFlood = packetCount.get() > GuardSettings.SECONDARY_LIMIT.asInt();
    if (handshakeFlood && packetFlood) return ClientConnection.HANDSHAKE_AND_PACKET_FLOOD;
    if (handshakeFlood) return ClientConnection.HANDSHAKE_FLOOD;
    if (packetFlood) return ClientConnection.PACKET_FLOOD;
    // Attempts and closes use a fixed threshold of 20 rather than a GuardSettings value; 21 calls
    // within one window trigger the result.
    if (attemptCount.get() > 20)
      return ClientConnection.ATTEMPT_FLOOD;
    if (closeCount.get() > 20)
      return ClientConnection.CLOSE_FLOOD;
    boolean joinFlood = joinCount.get() > GuardSettings.PRIMARY_LIMIT.asInt();
    boolean pingFlood = pingCount.get() > GuardSettings.SECONDARY_LIMIT.asInt();
    // When both limits are passed, the combined type is returned before the single ones are
    // checked.
    if (joinFlood && pingFlood) return ClientConnection.JOIN_AND_PING_FLOOD;
    if (joinFlood) return ClientConnection.JOIN_FLOOD;
    if (pingFlood) return ClientConnection.PING_FLOOD;
    // Only when the window's session total is above SESSION_LIMIT does the code go on; otherwise
    // no flood is reported and null is returned.
    long sessions = sessionCount.get();
    boolean sessionViolation = sessions > GuardSettings.SESSION_LIMIT.asInt();
    if (!sessionViolation) return null;
    // DROP_FLOOD applies when drops reach at least 70% of sessions. For example, with 100 sessions
    // the limit is 30.0: 75 drops leave 25, which is within 30, so DROP_FLOOD is returned; 60
    // drops leave 40, so the error count decides.
    double dropLimit = sessions * 0.3;
    if (sessions - dropCount.get() <= dropLimit) return ClientConnection.DROP_FLOOD;
    // Above the session limit and below the drop share, the error count picks ERROR_FLOOD or plain
    // SESSION_FLOOD.
    return errors.get() > GuardSettings.ERROR_LIMIT.asInt()
        ? ClientConnection.ERROR_FLOOD
        : ClientConnection.SESSION_FLOOD;
  }

  public boolean isWithinLimit(long timestamp, long limit) {
    // Compares the elapsed time since the snapshot's expiresAt with the limit. For example,
    // expiresAt 1000, timestamp 1500 and limit 600 give 500 <= 600, which is true. A later
    // expiresAt can give a negative difference, which also passes.
    return snapshot != null
        && timestamp - snapshot.expiresAt <= limit;
  }

  // Returns false only when a check ran and found no session-type attack.
  public boolean isExpired(long timestamp) {
    // Classification reruns only when the current state lacks the sessionCheck flag and the
    // interval since the last session detection has passed. lastSessionAt moves only on a
    // detection, so after the interval every call classifies again until one is found.
    if (!state.sessionCheck
        && timestamp - lastSessionAt > GuardSettings.SESSION_CHECK_INTERVAL.asInt()) {
      ClientConnection detected = classify();
      if (detected != null && detected.sessionCheck) {
        // Replaces any earlier state, including an event-type one, and restarts the interval from
        // this timestamp.
        state = detected;
        lastSessionAt = timestamp;
        return true;
      }
      return false;
    }
    return true;
  }

  // Returns false only when a check ran and found no event-type attack.
  public boolean isThrottled(long timestamp) {
    // Same scheme as isExpired but for event-type results, with its own timestamp and
    // EVENT_CHECK_INTERVAL, so the two checks run on independent timers.
    if (!state.eventCheck
        && timestamp - lastEventAt > GuardSettings.EVENT_CHECK_INTERVAL.asInt()) {
      ClientConnection detected = classify();
      // A session-only result here yields false without changing state, leaving it for isExpired
      // to pick up.
      if (detected != null && detected.eventCheck) {
        state = detected;
        lastEventAt = timestamp;
        return true;
      }
      return false;
    }
    return true;
  }

  public synchronized void updateState(ClientConnection state) {
    // Unlike setState, this stamps lastSeen with wall-clock time and clears the three running
    // totals under the instance lock, so takeSnapshot sees either the old or the new values, never
    // a mix.
    this.state = state;
    lastSeen = System.currentTimeMillis();
    totalBytes.set(0L);
    handshakeTotal.set(0L);
    packetTotal.set(0L);
  }

  public void setState(ClientConnection state) {
    this.state = state;
    long now = System.currentTimeMillis();
    // Stamping the matching timestamps makes isThrottled and isExpired wait a full interval before
    // they reclassify. A state with both flags stamps both.
    if (state.tracksEvents()) {
      lastEventAt = now;
    }
    if (state.tracksSessions()) {
      lastSessionAt = now;
    }
  }

  public void recordSession() {
    sessionCount.incrementAndGet();
    // Counts go into whatever slot is current at the moment, so resetWindow's clearing decides
    // which window a concurrent call falls into.
    sessionsByBucket.incrementAndGet(bucket);
    // Each session adds exactly one to totalBytes.
    totalBytes.incrementAndGet();
  }

  public void recordAttempt() {
    attemptCount.incrementAndGet();
  }

  public void recordPing() {
    pingCount.incrementAndGet();
  }

  public void recordJoin() {
    joinCount.incrementAndGet();
  }

  public void recordDrop() {
    dropCount.incrementAndGet();
  }

  public void recordClose() {
    closeCount.incrementAndGet();
  }

  public void recordFail() {
    failCount.incrementAndGet();
  }

  public void recordError() {
    errors.incrementAndGet();
  }

  public void recordPacket() {
    packetCount.incrementAndGet();
    // Besides the window counter and the ring slot, the running packetTotal grows until
    // updateState or takeSnapshot clears it.
    packetsByBucket.incrementAndGet(bucket);
    packetTotal.incrementAndGet();
  }

  public void recordHandshake() {
    handshakeCount.incrementAndGet();
    // Mirrors recordPacket: the window count, the current ring slot and the long-running
    // handshakeTotal each grow by one.
    handshakesByBucket.incrementAndGet(bucket);
    handshakeTotal.incrementAndGet();
  }

  // Advances to the next bucket; after the last one, counters are cleared and true is returned.
  public synchronized boolean resetWindow() {
    // Twenty calls make one full window: buckets 0 to 18 each advance by one, and the call at 19
    // wraps. For example, bucket 5 becomes 6 with slot 6 zeroed and returns false; bucket 19
    // becomes 0, clears everything and returns true.
    if (bucket >= 19) {
      bucket = 0;
      // Runs before any counter is cleared, so CounterTracker sees this instance's state as it was
      // at the end of the window.
      history.updateSummaries();
      // Takes the window's session total and resets it in one atomic step, so recordSession calls
      // racing with the wrap are counted in the next window rather than lost. peakSessions keeps
      // the larger of this total and its previous value.
      long current = sessionCount.getAndSet(0);
      peakSessions.updateAndGet(prev -> current > prev ? (int) current : prev);
      errors.set(0);
      handshakeCount.set(0);
      packetCount.set(0);
      failCount.set(0);
      joinCount.set(0);
      pingCount.set(0);
      dropCount.set(0);
      attemptCount.set(0);
      closeCount.set(0);
      // Only slot 0 is cleared on a wrap; the other slots are each cleared just before they become
      // current again.
      sessionsByBucket.set(bucket, 0);
      handshakesByBucket.set(bucket, 0);
      packetsByBucket.set(bucket, 0);
      return true;
    }
    bucket += 1;
    // The new slot is zeroed before any record call can see the new bucket value, so it never
    // carries counts from 20 steps earlier.
    sessionsByBucket.set(bucket, 0);
    handshakesByBucket.set(bucket, 0);
    packetsByBucket.set(bucket, 0);
    return false;
  }

  public synchronized boolean refreshSamples() {
    boolean flushed = false;
    // Integer division decides how often samples refresh. SAMPLE_INTERVAL 4 gives divisor 5, so
    // buckets 0, 5, 10 and 15; 3 gives divisor 6, so buckets 0, 6, 12 and 18. A value of 0, or one
    // above 20, makes this line or the modulo throw ArithmeticException.
    int divisor = 20 / GuardSettings.SAMPLE_INTERVAL.asInt();
    if (bucket % divisor == 0) {
      flushed = true;
      // Each sample sums all 20 slots, so it covers the current slot plus as much of the previous
      // full cycle as has not been cleared yet.
      sessionSample = CounterFormat.formatDuration(CounterFormat.sumValues(sessionsByBucket));
      packetSample = CounterFormat.formatDuration(CounterFormat.sumValues(packetsByBucket));
      handshakeSample = CounterFormat.formatDuration(CounterFormat.sumValues(handshakesByBucket));
    }
    return flushed;
  }

  public String nextStatusText() {
    // Counts 1 to 8 and returns, in order, the first text twice, the second twice, the third
    // twice, the fourth once and the reset text once. On the eighth call the counter goes back to
    // 0, so the cycle repeats.
    statusIndex += 1;
    switch (statusIndex) {
      case 1:
      case 2:
        return firstStatusText(3, ALT_STRING_KEY);
      case 3:
      case 4:
        return secondStatusText(4, ALT_STRING_KEY);
      case 5:
      case 6:
        return thirdStatusText(5, STRING_KEY);
      case 7:
        return fourthStatusText(6, STRING_KEY);
      default:
        // Starting over from 0 keeps the byte from ever passing 8, so it cannot wrap to negative
        // values.
        statusIndex = (byte) 0;
        return resetStatusText(7, ALT_STRING_KEY);
    }
  }

  public synchronized CipherStringCache takeSnapshot(PluginHost host) {
    ConsoleLogger units = new ConsoleLogger();
    // bytes and peak are taken before any reset, so the snapshot holds totals up to this moment;
    // peakSessions is cleared here so the next snapshot starts fresh.
    long bytes = totalBytes.get();
    int peak = peakSessions.getAndSet(0);
    // A previous snapshot for which isEnabled is false is merged in: its getLastAccess value adds
    // to the byte total and its getFlags value competes for the peak.
    if (snapshot != null && !snapshot.isEnabled()) {
      bytes += snapshot.getLastAccess();
      peak = Math.max(peak, snapshot.getFlags());
    }
    // The new snapshot records lastSeen as its start and the current time as its second timestamp,
    // then state and lastSeen are reset so a new period begins.
    snapshot = new CipherStringCache(lastSeen, System.currentTimeMillis(), bytes, peak, state);
    state = ClientConnection.NONE;
    lastSeen = 0L;
    ServerMetrics metrics = host.getMetrics();
    DebugLog.debug(unitsMessage(8, STRING_KEY) + UnitFormatter.format(units, false), new Object[0]);
    // totalBytes, handshakeTotal and packetTotal are cleared by the getAndSet calls inside these
    // log arguments. Java evaluates the arguments before each call, so the counters are reset
    // whatever DebugLog does with them.
    DebugLog.debug(totalBytesMessage(9, STRING_KEY) + TextFormatter.formatNumber(totalBytes.getAndSet(0L)),
        new Object[0]);
    DebugLog.debug(peakSessionsMessage(10, STRING_KEY) + TextFormatter.formatNumber(peak)
        + peakSessionsSuffix(11, STRING_KEY), new Object[0]);
    DebugLog.debug(handshakeTotalMessage(12, STRING_KEY)
        + TextFormatter.formatNumber(handshakeTotal.getAndSet(0L)), new Object[0]);
    DebugLog.debug(packetTotalMessage(13, ALT_STRING_KEY)
        + TextFormatter.formatNumber(packetTotal.getAndSet(0L)), new Object[0]);
    DebugLog.debug(metricsTotalMessage(14, ALT_STRING_KEY) + TextFormatter.formatNumber(metrics.getTotal()),
        new Object[0]);
    // By the time this line runs, the totals and peakSessions have been zeroed, so the logged text
    // shows the state after the reset.
    DebugLog.debug(statsMessage(15, STRING_KEY) + this, new Object[0]);
    return snapshot;
  }

  @Override
  public String toString() {
    // Each label is a table entry fetched through its own cached call site. The atomics append
    // their current values through their toString, read one by one, so concurrent updates can make
    // the fields inconsistent with each other.
    return totalBytesLabel(16, STRING_KEY) + getTotalBytes()
        + handshakeTotalLabel(17, STRING_KEY) + handshakeTotal
        + packetTotalLabel(18, STRING_KEY) + packetTotal
        + peakSessionsLabel(19, STRING_KEY) + peakSessions
        + sessionCountLabel(20, STRING_KEY) + getSessionCount()
        + joinCountLabel(21, ALT_STRING_KEY) + getJoinCount()
        + pingCountLabel(22, STRING_KEY) + getPingCount()
        + errorsLabel(23, STRING_KEY) + errors
        + handshakeCountLabel(24, STRING_KEY) + handshakeCount
        + packetCountLabel(25, STRING_KEY) + packetCount
        + failCountLabel(26, STRING_KEY) + failCount
        + dropCountLabel(27, STRING_KEY) + dropCount
        + attemptCountLabel(28, STRING_KEY) + attemptCount
        + closeCountLabel(29, STRING_KEY) + closeCount
        + sessionSampleLabel(30, STRING_KEY) + getSessionSample()
        + handshakeSampleLabel(31, STRING_KEY) + getHandshakeSample()
        + packetSampleLabel(32, ALT_STRING_KEY) + getPacketSample()
        + lastEventAtLabel(33, ALT_STRING_KEY) + lastEventAt
        + lastSessionAtLabel(34, ALT_STRING_KEY) + lastSessionAt
        + toStringSuffix(35, STRING_KEY);
  }

  // Fills the encrypted string table; entries are decrypted lazily by a(int, long).
  private static void initStrings() {
    try {
      // The DES key is the eight bytes of a long, highest byte first, in the same layout a(int,
      // long) uses.
      long key = 2958086763235768469L ^ 0x45ea0638f5a2a3f1L;
      Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
      SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
      byte[] keyBytes = new byte[8];
      // The byte at position i is (key << 8*i) >>> 56, i.e. the i-th byte counted from the top.
      // For 0x0102030405060708 this gives 01, 02, 03, 04, 05, 06, 07, 08.
      keyBytes[0] = (byte) (int) (key >>> 56);

      for (int index = 1; index < 8; index++) {
        keyBytes[index] = (byte) (int) (key << index * 8 >>> 56);
      }

      // DES in CBC mode with PKCS5 padding and an eight-byte IV, matching the setup in a(int,
      // long).
      cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
      int passes = 1;

      for (int pass = 0; pass < passes; pass++) {
        switch (pass) {
          // This branch stores ciphertext for every index 0 to 35, each obtained from a helper
          // decoder called with its own text and parameters.
          case 0:
            encodedStrings[0] = TextDecoder.unscramble("\u0478\u04b9\u04be\u04b3\u04b9\u04c0\u04c0\u04c2\u0497\u049c\u04a1\u048a",
                (byte) 47, 67);
            encodedStrings[1] = MessageDecoder.unscramble("\u0478\u04b9\u04be\u04b3\u04b9\u04c0\u04c0\u04c2\u0497\u049c\u04a1\u048a",
                (byte) 47, 67);
            encodedStrings[2] = ByteStringDecoder.unscramble("\u0478\u04b9\u04be\u04b3\u04b9\u04c0\u04c0\u04c2\u0497\u049c\u04a1\u048a",
                (byte) 47, 67);
            encodedStrings[3] = ConfigTextDecoder.unscramble("\u04a3\u0489\u04a6\u04bd\u0497\u0480\u047a\u04bf\u049f\u04c3\u04c3\u048a",
                (byte) 47, 67);
            encodedStrings[4] = FieldNameDecoder.decode("\u0146\u0117\u014c\u0114\u0135\u0143\u012d\u013a\u0115\u013b\u0140\u0125",
                (byte) 47, 65);
            encodedStrings[5] = ActionTextDecoder.restore("\u052d\u0554\u0542\u0555\u0537\u0522\u0560\u052b\u055c\u0536\u0525\u0533",
                (byte) 47, 70);
            encodedStrings[6] = ReflectionNameDecoder.unmask("\u04b4\u04a9\u04af\u04bf\u047e\u0494\u04b8\u047a\u049e\u049b\u048d\u048a",
                (byte) 47, 68);
            encodedStrings[7] = LabelDecoder.unmask("\u04b4\u04a9\u04af\u04bf\u047e\u0494\u04b8\u047a\u049e\u049b\u048d\u048a",
                (byte) 47, 68);
            encodedStrings[8] = ErrorTextDecoder.unshift("\u052d\u0524\u0542\u0545\u0522\u0551\u055b\u0561\u0534\u0540\u0538\u052e\u052b\u0559\u056e\u053d\u056b\u054b\u054f\u0535\u052a\u0541\u0562\u056f\u0577\u054d\u0537\u0558\u057f\u0540\u0561\u0543",
                (byte) 47, 69);
            encodedStrings[9] = ByteStringDecoder.unshift("\u0555\u0521\u0526\u0561\u0566\u055c\u055b\u0543\u0566\u0562\u054f\u0549\u0563\u0563\u056d\u0552\u054c\u054f\u0561\u0557\u0560\u0533\u0572\u056a\u057b\u057a\u0547\u053d\u057e\u055c\u057f\u0552",
                (byte) 47, 69);
            encodedStrings[10] = StatusTextDecoder.unmask("\u0491\u048d\u048c\u0491\u049a\u04a1\u047e\u047b\u0495\u04b9\u04be\u0492\u0479\u04b4\u04b3\u0494\u04b5\u04bf\u0487\u04c4\u0481\u04a4\u04bc\u049d\u04b3\u049f\u0487\u04b6\u04c1\u04c4\u04cc\u04da",
                (byte) 47, 68);
            encodedStrings[11] = CommandTextDecoder.unmask("\u04a5\u048c\u048e\u04b0\u04af\u04ac\u0481\u047c\u0496\u048f\u04bf\u048a",
                (byte) 47, 68);
            encodedStrings[12] = TokenDecoder.decrypt("\u0147\u0113\u0118\u0153\u0158\u014e\u014d\u0135\u0158\u0154\u0148\u013d\u015b\u012b\u0153\u011c\u0156\u013c\u0123\u0147\u0134\u0155\u0159\u0129\u0166\u0170\u014b\u0161\u0170\u013d\u0134\u012b",
                (byte) 47, 66);
            encodedStrings[13] = ErrorTextDecoder.unmask("\u04ac\u0478\u047d\u04b8\u04bd\u04b3\u04b2\u049a\u04bd\u04b9\u04a6\u0485\u04bb\u04a8\u0483\u04b2\u0487\u04c0\u04c0\u0499\u04b8\u04c4\u04d0\u04af\u0493\u0492\u04c8\u04d1\u04b5\u048f\u04a1\u04d1",
                (byte) 47, 68);
            encodedStrings[14] = SymbolDecoder.restore("\u0533\u0555\u0554\u0524\u0536\u0536\u0563\u0567\u053d\u0529\u052a\u053e\u054e\u052e\u0569\u0574\u0568\u056b\u0577\u0540\u0573\u0567\u053e\u053f",
                (byte) 47, 70);
            encodedStrings[15] = LabelDecoder.decrypt("\u0155\u014f\u010a\u0155\u0132\u0126\u0156\u0114\u0127\u0160\u013c\u0125",
                (byte) 47, 66);
            encodedStrings[16] = EntryDecoder.decode("\u014c\u0143\u0125\u0150\u0113\u0144\u0136\u0151\u0118\u015a\u013f\u012e\u0133\u012d\u012c\u011f\u0118\u015e\u0155\u011f\u0143\u0122\u0135\u0149\u0149\u016d\u0140\u0143\u0160\u0125\u012a\u0160\u016f\u0162\u016a\u0137\u0174\u0164\u0175\u017d\u016b\u0154\u0150\u0145",
                (byte) 47, 65);
            encodedStrings[17] = WordDecoder.decrypt("\u0134\u0156\u014f\u014a\u012f\u012e\u014c\u0146\u014b\u014b\u015b\u015a\u0160\u0119\u015b\u0150\u0154\u015f\u0167\u0122\u015c\u0159\u0130\u0131",
                (byte) 47, 66);
            encodedStrings[18] = MessageDecoder.unshift("\u0543\u0550\u0531\u0567\u055d\u0534\u051c\u0528\u054c\u0567\u0524\u0565\u0527\u0563\u052a\u0568\u0560\u055e\u053f\u054a\u0566\u0567\u053e\u053f",
                (byte) 47, 69);
            encodedStrings[19] = ValueDecoder.restore("\u052c\u055f\u055b\u0564\u0531\u051f\u0545\u0563\u053a\u055e\u056b\u0541\u054e\u056b\u0548\u0550\u0555\u0544\u0569\u054d\u056d\u0547\u0578\u0563\u056f\u053b\u0556\u055e\u0577\u0576\u053a\u0561",
                (byte) 47, 70);
            encodedStrings[20] = WordDecoder.decrypt("\u0141\u012a\u0149\u015a\u0151\u0125\u0115\u0132\u0132\u0116\u0140\u0125",
                (byte) 47, 66);
            encodedStrings[21] = TokenDecoder.unscramble("\u0472\u04a7\u0498\u04b1\u047b\u04ab\u049a\u0490\u04bd\u048c\u04af\u048a",
                (byte) 47, 67);
            encodedStrings[22] = ByteStringDecoder.restore("\u0541\u0558\u0562\u053e\u0550\u0555\u054a\u0569\u053d\u0538\u0560\u0533",
                (byte) 47, 70);
            encodedStrings[23] = ConfigTextDecoder.restore("\u0542\u0537\u0552\u055e\u0562\u0564\u053a\u0522\u0542\u051f\u0560\u0533",
                (byte) 47, 70);
            encodedStrings[24] = KeyDecoder.unscramble("\u0483\u0479\u0498\u04b5\u04b0\u0490\u0481\u0492\u0494\u049a\u0495\u048a",
                (byte) 47, 67);
            encodedStrings[25] = ActionTextDecoder.decode("\u012e\u013f\u012f\u0139\u0123\u0158\u015d\u0131\u015b\u013e\u014a\u0125",
                (byte) 47, 65);
            encodedStrings[26] = ReflectionNameDecoder.unshift("\u052f\u0517\u051e\u0523\u051a\u0533\u0523\u055e\u0536\u0568\u0558\u0533",
                (byte) 47, 69);
            encodedStrings[27] = LineDecoder.unmask("\u0484\u04b9\u04be\u0470\u04b9\u049d\u04a2\u04ab\u049e\u04b6\u049f\u0499\u0485\u049f\u0489\u04ba\u04a7\u04c7\u04c7\u048e\u048c\u0498\u0495\u0496",
                (byte) 47, 68);
            encodedStrings[28] = RecordDecoder.decrypt("\u0143\u0142\u0126\u014d\u0128\u010d\u0151\u0114\u011a\u012b\u013a\u015c\u011f\u012f\u0163\u0165\u0159\u0124\u0152\u0136\u0135\u014b\u0147\u0143\u0149\u016f\u016b\u016f\u014c\u0160\u0164\u0143",
                (byte) 47, 66);
            encodedStrings[29] = StatusTextDecoder.restore("\u053f\u055e\u053d\u0530\u055c\u0528\u052a\u055e\u0537\u0549\u0542\u053d\u052e\u054f\u0543\u0543\u054c\u054d\u0567\u0566\u0568\u0577\u053e\u053f",
                (byte) 47, 70);
            encodedStrings[30] = PhraseDecoder.decrypt("\u0131\u0120\u012e\u0126\u0150\u010d\u012f\u0129\u0135\u0158\u014c\u015f\u013e\u0123\u0143\u014f\u0132\u012f\u0162\u0136\u013f\u0143\u0130\u0131",
                (byte) 47, 66);
            encodedStrings[31] = WordDecoder.unmask("\u04b3\u049d\u04b1\u04a8\u0476\u04bf\u04c2\u049a\u048e\u04c0\u04a1\u04b4\u04a5\u04c7\u0491\u04a0\u04c7\u04c7\u04bb\u04ab\u04bb\u04a8\u0495\u0496",
                (byte) 47, 68);
            encodedStrings[32] = ReflectionNameDecoder.unscramble("\u04bc\u04a9\u0494\u049c\u04b6\u0477\u049d\u04ae\u04b9\u04b6\u047f\u0485\u0497\u049c\u047f\u04a5\u0484\u04c8\u04a5\u0480\u04a9\u04be\u0495\u0496",
                (byte) 47, 67);
            encodedStrings[33] = NoticeDecoder.restore("\u051d\u0552\u0551\u0526\u0564\u0557\u0526\u0540\u0524\u0528\u055b\u0526\u055f\u055a\u0571\u0563\u0574\u0568\u0528\u0545\u052e\u0541\u053e\u053f",
                (byte) 47, 70);
            encodedStrings[34] = EntryDecoder.unscramble("\u0490\u0498\u0492\u04ac\u048f\u04b6\u049c\u0480\u04b5\u04bb\u04ba\u04b5\u04a2\u04b4\u04c5\u04c9\u0496\u04cb\u04ca\u049b\u049b\u04ce\u0495\u0496",
                (byte) 47, 67);
            encodedStrings[35] = StatusTextDecoder.unshift("\u0539\u054e\u0521\u0533\u0554\u0522\u0548\u0554\u0554\u055a\u055c\u0533",
                (byte) 47, 69);
            break;
          case 1:
            encodedStrings[0] = LineDecoder.decrypt("\u0110\u011f\u014d\u0136\u0131\u012a\u0131\u014a\u0110\u0138\u015e\u0125",
                (byte) 47, 66);
            encodedStrings[1] = KeyDecoder.decode("\u013f\u0109\u012b\u0135\u0146\u0118\u0125\u0157\u0133\u0158\u0128\u0132\u0136\u0137\u013d\u013f\u012f\u0151\u0140\u0133\u0163\u0133\u0130\u0131",
                (byte) 47, 65);
            encodedStrings[2] = TitleDecoder.decrypt("\u0153\u014f\u0122\u0132\u0125\u0116\u013c\u0129\u015a\u013a\u013c\u0125",
                (byte) 47, 66);
            encodedStrings[3] = PromptDecoder.decode("\u0120\u010e\u012c\u0156\u0143\u0146\u0159\u0130\u0132\u0131\u0130\u0125",
                (byte) 47, 65);
            encodedStrings[4] = PromptDecoder.decode("\u0135\u0155\u0115\u0133\u0155\u0123\u0130\u0153\u0150\u0136\u013c\u0125",
                (byte) 47, 65);
            encodedStrings[5] = HintDecoder.decode("\u0134\u0131\u0154\u0147\u0144\u0118\u0133\u015b\u0149\u013e\u012c\u0125",
                (byte) 47, 65);
            encodedStrings[6] = TokenDecoder.restore("\u0533\u0560\u054e\u051d\u0542\u0525\u055f\u0534\u052c\u0548\u054a\u0533",
                (byte) 47, 70);
            encodedStrings[7] = KeyDecoder.unscramble("\u0490\u047c\u04ac\u04bf\u04ac\u04ab\u048a\u0495\u04b8\u047d\u04a5\u048a",
                (byte) 47, 67);
            encodedStrings[8] = MessageDecoder.unscramble("\u0484\u047b\u0499\u049c\u0479\u04a8\u04b2\u04b8\u048b\u0497\u048f\u0485\u0482\u04b0\u04c5\u0494\u04c2\u04a2\u04a6\u048c\u0481\u04a1\u04b0\u04a5\u048e\u04cb\u04c2\u04a4\u04d4\u04a6\u04c5\u04cc\u04cb\u04b7\u04af\u04a9\u04ac\u04d7\u04cb\u04b0\u049f\u049d\u04c5\u04aa",
                (byte) 47, 67);
            encodedStrings[9] = RecordDecoder.unshift("\u0555\u0521\u0526\u0561\u0566\u055c\u055b\u0543\u0566\u0562\u054f\u0549\u0563\u0563\u056d\u0552\u054c\u054f\u0561\u0557\u0560\u0539\u0537\u053b\u057a\u0554\u057d\u054f\u054c\u0572\u0554\u057b\u0583\u0552\u055c\u0588\u0572\u055a\u0584\u0564\u0567\u0557\u0545\u0553",
                (byte) 47, 69);
            encodedStrings[10] = DescriptorDecoder.unshift("\u053a\u0536\u0535\u053a\u0543\u054a\u0527\u0524\u053e\u0562\u0567\u053b\u0522\u055d\u055c\u053d\u055e\u0568\u0530\u056d\u052a\u0546\u0567\u0549\u054c\u0565\u0559\u0554\u0571\u054e\u0558\u055d",
                (byte) 47, 69);
            encodedStrings[11] = PhraseDecoder.unmask("\u0492\u04b5\u04a8\u04ad\u047a\u0493\u04bc\u0474\u04b8\u04a4\u049d\u048a",
                (byte) 47, 68);
            encodedStrings[12] = FailureTextDecoder.decrypt("\u0147\u0113\u0118\u0153\u0158\u014e\u014d\u0135\u0158\u0154\u0148\u013d\u015b\u012b\u0153\u011c\u0156\u013c\u0123\u0147\u0134\u0157\u0143\u0157\u0158\u0129\u0126\u0146\u0151\u0142\u0126\u0133",
                (byte) 47, 66);
            encodedStrings[13] = SegmentDecoder.decrypt("\u0147\u0113\u0118\u0153\u0158\u014e\u014d\u0135\u0158\u0154\u0141\u0120\u0156\u0143\u011e\u014d\u0122\u015b\u015b\u0134\u0153\u0159\u0124\u012a\u0126\u016c\u0127\u014b\u0153\u0170\u0154\u012d",
                (byte) 47, 66);
            encodedStrings[14] = FragmentDecoder.unmask("\u048a\u04ac\u04ab\u047b\u048d\u048d\u04ba\u04be\u0494\u0480\u0482\u047e\u04c3\u0481\u04bb\u0485\u04b5\u04bc\u04aa\u04a2\u04a6\u04c4\u04ca\u048b\u0491\u04b5\u04a5\u04c1\u04ae\u04a2\u04da\u04cc",
                (byte) 47, 68);
            encodedStrings[15] = ValueDecoder.unscramble("\u0489\u049a\u0489\u0496\u04ba\u04c1\u047c\u0479\u04b4\u04b7\u048e\u0478\u0481\u049a\u0480\u04c7\u04c3\u048b\u04a4\u04cc\u04a8\u04ce\u0495\u0496",
                (byte) 47, 67);
            encodedStrings[16] = ActionTextDecoder.decrypt("\u014c\u0143\u0125\u0150\u0113\u0144\u0136\u0151\u0118\u015a\u013f\u012e\u0133\u012d\u012c\u011f\u0118\u015e\u0155\u011f\u0143\u0122\u0135\u0149\u0149\u016d\u0140\u0143\u0160\u0125\u012a\u0160\u0165\u0176\u016d\u0156\u0145\u0170\u0178\u014c\u0136\u013d\u013f\u0145",
                (byte) 47, 66);
            encodedStrings[17] = RecordDecoder.unmask("\u0499\u04bb\u04b4\u04af\u0494\u0493\u04b1\u04ab\u04b0\u04b0\u04bf\u04b2\u04a2\u0490\u0492\u04b5\u04c1\u049a\u0498\u04a9\u04ad\u04a8\u0495\u0496",
                (byte) 47, 68);
            encodedStrings[18] = DescriptorDecoder.restore("\u0543\u0550\u0531\u0567\u055d\u0534\u051c\u0528\u054c\u0567\u052d\u056c\u053f\u0523\u054d\u0571\u0545\u056f\u0548\u0575\u054c\u0541\u053e\u053f",
                (byte) 47, 70);
            encodedStrings[19] = PromptDecoder.unmask("\u0483\u04b6\u04b2\u04bb\u0488\u0476\u049c\u04ba\u0491\u04b5\u04c2\u0498\u04a5\u04c2\u049f\u04a7\u04ac\u049b\u04c0\u04a4\u04c4\u049b\u0490\u048b\u04ad\u04a9\u04a2\u04af\u04cb\u04d3\u04ac\u04d6",
                (byte) 47, 68);
            encodedStrings[20] = WordDecoder.decrypt("\u014b\u0152\u012f\u0137\u0155\u012a\u011a\u015e\u011b\u011e\u015a\u013b\u0133\u013a\u0165\u0159\u0166\u0126\u0128\u013c\u016a\u0159\u0130\u0131",
                (byte) 47, 66);
            encodedStrings[21] = ReflectionNameDecoder.decrypt("\u0141\u0141\u010f\u0137\u0138\u0159\u0154\u015b\u013a\u0157\u014c\u011e\u0139\u015e\u011c\u0135\u0166\u0145\u0142\u0134\u013b\u0159\u0130\u0131",
                (byte) 47, 66);
            encodedStrings[22] = SymbolDecoder.unshift("\u055d\u0531\u0535\u0537\u0539\u0524\u053a\u055f\u0555\u0537\u052a\u0540\u0543\u053f\u056f\u0525\u0549\u054c\u0563\u0576\u0545\u0541\u053e\u053f",
                (byte) 47, 69);
            encodedStrings[23] = FragmentDecoder.unscramble("\u04b3\u04bd\u0486\u049c\u04b5\u0491\u0489\u048a\u04c2\u049a\u049a\u047c\u04a5\u0495\u0494\u04a6\u0493\u04b6\u0495\u04b7\u04a0\u04ce\u0495\u0496",
                (byte) 47, 67);
            encodedStrings[24] = ActionTextDecoder.decrypt("\u012b\u014a\u014e\u0142\u0145\u013c\u0127\u0138\u015c\u014f\u015d\u0152\u014d\u0162\u0130\u0130\u0158\u0156\u0139\u0144\u0141\u0143\u0130\u0131",
                (byte) 47, 66);
            encodedStrings[25] = MessageDecoder.restore("\u0544\u053c\u0554\u0527\u051a\u053e\u0547\u0526\u0543\u0557\u052e\u052c\u055d\u0551\u052f\u052f\u0574\u0542\u0535\u0575\u056e\u0541\u053e\u053f",
                (byte) 47, 70);
            encodedStrings[26] = TitleDecoder.decrypt("\u0134\u0155\u0113\u0128\u0112\u0130\u0155\u0114\u014b\u0150\u012b\u0162\u0134\u0142\u0122\u0162\u0141\u0148\u0137\u0123\u0155\u0169\u0130\u0131",
                (byte) 47, 66);
            encodedStrings[27] = CommandTextDecoder.restore("\u052d\u0562\u0567\u0519\u0562\u0546\u054b\u0554\u0547\u055f\u0549\u054a\u052e\u0528\u0564\u0531\u0575\u0540\u055e\u0551\u0565\u054c\u055b\u0577\u0547\u055e\u0549\u0571\u0537\u0569\u0555\u0571",
                (byte) 47, 70);
            encodedStrings[28] = TextDecoder.restore("\u0551\u0550\u0534\u055b\u0536\u051b\u055f\u0522\u0528\u0539\u0548\u056a\u052d\u053d\u0571\u0573\u0567\u0532\u0560\u0544\u0543\u0558\u0552\u057c\u0564\u057c\u056b\u0559\u056d\u057c\u0583\u054c",
                (byte) 47, 70);
            encodedStrings[29] = LabelDecoder.unmask("\u0496\u04b5\u0494\u0487\u04b3\u047f\u0481\u04b5\u048e\u04a0\u049b\u04bf\u0497\u04c7\u04aa\u0494\u0488\u04b9\u048b\u0488\u04c8\u04cc\u0487\u0490\u048e\u048f\u04b6\u04d0\u04c9\u04cd\u04c8\u049a",
                (byte) 47, 68);
            encodedStrings[30] = HintDecoder.unshift("\u053f\u052e\u053c\u0534\u055e\u051b\u053d\u0537\u0543\u0566\u055b\u053b\u0539\u056b\u0552\u054f\u0562\u0531\u0554\u0553\u0562\u0577\u053e\u053f",
                (byte) 47, 69);
            encodedStrings[31] = ErrorTextDecoder.unshift("\u055c\u0546\u055a\u0551\u051f\u0568\u056b\u0543\u0537\u0569\u054d\u0541\u0568\u0559\u0561\u052f\u056f\u0540\u0561\u0533\u0545\u0567\u053e\u053f",
                (byte) 47, 69);
            encodedStrings[32] = ReflectionNameDecoder.unscramble("\u04bc\u04a9\u0494\u049c\u04b6\u0477\u049d\u04ae\u04b9\u04b6\u047f\u049b\u04b9\u04c4\u04b2\u04c9\u04c8\u04a6\u04c7\u04ac\u04bf\u04ce\u0495\u0496",
                (byte) 47, 67);
            encodedStrings[33] = HintDecoder.decrypt("\u010f\u0144\u0143\u0118\u0156\u0149\u0118\u0132\u0116\u011a\u014b\u014d\u0118\u013f\u012e\u0141\u0159\u012f\u0133\u013a\u0141\u0133\u0130\u0131",
                (byte) 47, 66);
            encodedStrings[34] = ByteStringDecoder.unshift("\u0539\u0541\u053b\u0555\u0538\u055f\u0545\u0529\u055e\u0564\u0562\u0542\u053c\u0561\u052e\u0525\u0532\u055f\u0536\u054e\u0553\u0551\u053e\u053f",
                (byte) 47, 69);
            encodedStrings[35] = LabelDecoder.unmask("\u048c\u0486\u047b\u04b2\u04b8\u0496\u048a\u048a\u04c2\u047b\u04af\u048a",
                (byte) 47, 68);
            break;
          case 2:
            encodedStrings[0] = SegmentDecoder.restore("\u0559\u0542\u0518\u0556\u051e\u054a\u0545\u0534\u053d\u055a\u056b\u0549\u052b\u0541\u052e\u052b\u0546\u0553\u0556\u0545\u056e\u0537\u056f\u054f\u0555\u0569\u055d\u056e\u0532\u0562\u0555\u0558",
                (byte) 47, 70);
            break;
          case 4:
            encodedStrings[0] = FragmentDecoder.unmask("\u0496\u0492\u04ad\u04bb\u04ba\u047a\u04b0\u0497\u048d\u048d\u04b0\u047e\u04b6\u0481\u04c8\u04c5\u04b9\u04a2\u04a0\u0497\u04d0\u04be\u0495\u0496",
                (byte) 47, 68);
            break;
          default:
            break;
        }
      }
    } catch (Throwable thrown) {
      // Any failure is rethrown unchanged. Because this runs from the static initializer, a
      // checked exception or RuntimeException reaches callers wrapped in
      // ExceptionInInitializerError, and the class cannot be used.
      throw rethrow(thrown);
    }
  }

  // Decrypts and caches the table entry at the given index; looked up by name from c.
  private static String a(int i, long l) throws InvalidAlgorithmParameterException, InvalidKeyException,
      InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
    // The long argument, xored with two fixed values, becomes the DES key, so the same index
    // decrypts correctly only under the key it was encrypted with.
    long key = l ^ 0x20L ^ 0x45ea0638f5a2a3f1L;
    // Each entry is decrypted at most once per slot. Two threads may both see null and decrypt the
    // same entry; each then stores the same text.
    if (decryptedStrings[i] == null) {
      Cipher cipher;
      SecretKeyFactory keyFactory;
      try {
        cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
        keyFactory = SecretKeyFactory.getInstance("DES");
      } catch (Exception e) {
        // Failing to obtain the DES cipher or key factory is turned into an unchecked exception;
        // key, padding and block-size failures pass on as the declared checked exceptions.
        throw new RuntimeException(FailureTextDecoder.decrypt("\u0142\u014f\u014e\u0111\u0151\u014d\u0148\u0151\u015c\u014b\u0118\u014b\u0159\u0160\u0156\u0150\u015e\u0164\u0120\u04b4\u04ad\u04bc\u04bd\u04b7\u04be\u0498\u04b7\u04c2\u04ae\u04b5\u04be\u04c2\u0492\u04bd",
            (byte) 48, 66));
      }

      byte[] keyBytes = new byte[8];
      // Same big-endian layout as initStrings: the top byte first, then each lower byte shifted
      // into the low eight bits.
      keyBytes[0] = (byte) (int) (key >>> 56);

      for (int index = 1; index < 8; index++) {
        keyBytes[index] = (byte) (int) (key << index * 8 >>> 56);
      }

      cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
      // The table holds Base64 text: it is decoded to ciphertext, decrypted, read as UTF-8 and
      // cached before being returned.
      decryptedStrings[i] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[i])), StandardCharsets.UTF_8);
    }
    return decryptedStrings[i];
  }

  // Bootstrap for the string call sites; links them to a(int, long).
  private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
    try {
      // Looks up a(int, long) by name with a descriptor built at run time, then adapts it with
      // asType to the type requested by the call site, which Linkage.site then checks.
      return new MutableCallSite(lookup.findStatic(ConnectionStats.class, "a",
          MethodType.fromMethodDescriptorString(DescriptorDecoder.unmask("\u04c4\u04e6\u04e8\u04c8\u04ec\u050b\u0503\u0519\u0505\u04d4\u0512\u0508\u0516\u0510\u04d9\u04fe\u0520\u051f\u0517\u051d\u0517\u04ec",
              (byte) 77, 68), ConnectionStats.class.getClassLoader()))
          .asType(type));
    } catch (Exception e) {
      // The site's name and type are appended to the failure message; name has no other use in
      // linking.
      throw new RuntimeException(ErrorTextDecoder.restore("\u056c\u0579\u0578\u053b\u057b\u0577\u0572\u057b\u0586\u0575\u0542\u0575\u0583\u058a\u0580\u057a\u0588\u058e\u054a\u08de\u08d7\u08e6\u08e7\u08e1\u08e8\u08c2\u08e1\u08ec\u08d8\u08df\u08e8\u08ec\u08bc\u08e7\u0565",
          (byte) 77, 70) + name + MessageDecoder.unmask("\u04d6", (byte) 77, 68)
          + type.toString(), e);
    }
  }

  /**
   * The unchecked cast to T is erased, so the throwable is rethrown unchanged even when it is a
   * checked exception. The RuntimeException return type lets callers write throw rethrow(...),
   * which the compiler accepts as ending the method.
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

  private static String totalBytesLabel(int index, long key) {
    // Cell 0 caches this accessor's call site. The first caller builds it; later calls reuse it or
    // rethrow the error stored there.
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        // Builds a site through the c bootstrap with the (int, long)String type; the index and key
        // are passed to a(int, long) only when the target is invoked below.
        linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringSiteType()), null);
      } catch (LinkageError error) {
        // A link failure is cached too, so every later call rethrows the same error instead of
        // trying to link again.
        linked = Linkage.keep(0, null, error);
      }
    }

    try {
      // invokeExact needs the exact (int, long)String signature, which the explicit String cast
      // and the primitive arguments supply.
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      // Passes on whatever the target throws, checked or not, without wrapping it.
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Cell 1 is used only for the bootstrap handle, which every accessor shares; it is resolved at
   * most once and then reused.
   */
  private static MethodHandle bootstrapHandle() {
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        // Looks up c using the standard bootstrap shape (Lookup, String, MethodType) returning
        // Object, the type built by bootstrapType.
        linked = Linkage.keep(1, MethodHandles.lookup().findStatic(ConnectionStats.class, "c", bootstrapType()), null);
      } catch (ReflectiveOperationException error) {
        // Reflective failures are turned into the matching LinkageError so they can be cached and
        // rethrown like the others.
        linked = Linkage.keep(1, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(1, null, error);
      }
    }

    return (MethodHandle) linked.get();
  }

  /**
   * Must match the signature of c exactly, or findStatic fails and cell 1 keeps the failure.
   */
  private static MethodType bootstrapType() {
    Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(Object.class, parameters);
  }

  /**
   * Shape shared by a(int, long) and every accessor; Linkage.site rejects any site whose target
   * type differs from it.
   */
  private static MethodType stringSiteType() {
    Class<?>[] parameters = {int.class, long.class};
    return MethodType.methodType(String.class, parameters);
  }

  /**
   * Cell 2; used by toString for the handshake total label, table index 17.
   */
  private static String handshakeTotalLabel(int index, long key) {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", stringSiteType()), null);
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

  private static String packetTotalLabel(int index, long key) {
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
        linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", stringSiteType()), null);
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

  /**
   * Cell 4, label for peakSessions in toString. Each accessor owns a distinct cell, so linking one
   * never affects another.
   */
  private static String peakSessionsLabel(int index, long key) {
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try {
        linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", stringSiteType()), null);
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

  private static String sessionCountLabel(int index, long key) {
    Linkage linked = Linkage.cells.get(5);
    if (linked == null) {
      try {
        linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8c", stringSiteType()), null);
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

  private static String joinCountLabel(int index, long key) {
    Linkage linked = Linkage.cells.get(6);
    if (linked == null) {
      try {
        linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8f", stringSiteType()), null);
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
   * Cell 7; the accessor name is the only link to getPingCount in toString, and it decrypts table
   * index 22.
   */
  private static String pingCountLabel(int index, long key) {
    Linkage linked = Linkage.cells.get(7);
    if (linked == null) {
      try {
        linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e92", stringSiteType()), null);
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

  private static String errorsLabel(int index, long key) {
    Linkage linked = Linkage.cells.get(8);
    if (linked == null) {
      try {
        linked = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e95", stringSiteType()), null);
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

  private static String handshakeCountLabel(int index, long key) {
    Linkage linked = Linkage.cells.get(9);
    if (linked == null) {
      try {
        linked = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e98", stringSiteType()), null);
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

  private static String packetCountLabel(int index, long key) {
    Linkage linked = Linkage.cells.get(10);
    if (linked == null) {
      try {
        linked = Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e9b", stringSiteType()), null);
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

  /**
   * Cell 11 holds the site for the fail count label, table index 26.
   */
  private static String failCountLabel(int index, long key) {
    Linkage linked = Linkage.cells.get(11);
    if (linked == null) {
      try {
        linked = Linkage.keep(11, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e9e", stringSiteType()), null);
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

  private static String dropCountLabel(int index, long key) {
    Linkage linked = Linkage.cells.get(12);
    if (linked == null) {
      try {
        linked = Linkage.keep(12, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ea1", stringSiteType()), null);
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

  private static String attemptCountLabel(int index, long key) {
    Linkage linked = Linkage.cells.get(13);
    if (linked == null) {
      try {
        linked = Linkage.keep(13, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ea4", stringSiteType()), null);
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

  private static String closeCountLabel(int index, long key) {
    Linkage linked = Linkage.cells.get(14);
    if (linked == null) {
      try {
        linked = Linkage.keep(14, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ea7", stringSiteType()), null);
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

  /**
   * Cell 15, session sample label for toString, table index 30 under STRING_KEY.
   */
  private static String sessionSampleLabel(int index, long key) {
    Linkage linked = Linkage.cells.get(15);
    if (linked == null) {
      try {
        linked = Linkage.keep(15, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3eaa", stringSiteType()), null);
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

  private static String handshakeSampleLabel(int index, long key) {
    Linkage linked = Linkage.cells.get(16);
    if (linked == null) {
      try {
        linked = Linkage.keep(16, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ead", stringSiteType()), null);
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
   * Cell 17; unlike most labels, it is called with ALT_STRING_KEY, for table index 32.
   */
  private static String packetSampleLabel(int index, long key) {
    Linkage linked = Linkage.cells.get(17);
    if (linked == null) {
      try {
        linked = Linkage.keep(17, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3eb0", stringSiteType()), null);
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

  private static String lastEventAtLabel(int index, long key) {
    Linkage linked = Linkage.cells.get(18);
    if (linked == null) {
      try {
        linked = Linkage.keep(18, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3eb3", stringSiteType()), null);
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

  private static String lastSessionAtLabel(int index, long key) {
    Linkage linked = Linkage.cells.get(19);
    if (linked == null) {
      try {
        linked = Linkage.keep(19, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3eb6", stringSiteType()), null);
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
   * Cell 20, last text appended by toString, table index 35.
   */
  private static String toStringSuffix(int index, long key) {
    Linkage linked = Linkage.cells.get(20);
    if (linked == null) {
      try {
        linked = Linkage.keep(20, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3eb9", stringSiteType()), null);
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

  /**
   * First message accessor used by takeSnapshot. It reuses a site name also used by
   * totalBytesLabel, but owns cell 21, so it links its own site.
   */
  private static String unitsMessage(int index, long key) {
    Linkage linked = Linkage.cells.get(21);
    if (linked == null) {
      try {
        linked = Linkage.keep(21, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringSiteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(21, null, error);
      }
    }

    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static String totalBytesMessage(int index, long key) {
    Linkage linked = Linkage.cells.get(22);
    if (linked == null) {
      try {
        linked = Linkage.keep(22, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", stringSiteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(22, null, error);
      }
    }

    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static String peakSessionsMessage(int index, long key) {
    Linkage linked = Linkage.cells.get(23);
    if (linked == null) {
      try {
        linked = Linkage.keep(23, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", stringSiteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(23, null, error);
      }
    }

    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Cell 24; takeSnapshot appends this text after the formatted peak value.
   */
  private static String peakSessionsSuffix(int index, long key) {
    Linkage linked = Linkage.cells.get(24);
    if (linked == null) {
      try {
        linked = Linkage.keep(24, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", stringSiteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(24, null, error);
      }
    }

    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static String handshakeTotalMessage(int index, long key) {
    Linkage linked = Linkage.cells.get(25);
    if (linked == null) {
      try {
        linked = Linkage.keep(25, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8c", stringSiteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(25, null, error);
      }
    }

    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static String packetTotalMessage(int index, long key) {
    Linkage linked = Linkage.cells.get(26);
    if (linked == null) {
      try {
        linked = Linkage.keep(26, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8f", stringSiteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(26, null, error);
      }
    }

    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Cell 27 links the message placed before the ServerMetrics total in takeSnapshot's log output.
   */
  private static String metricsTotalMessage(int index, long key) {
    Linkage linked = Linkage.cells.get(27);
    if (linked == null) {
      try {
        linked = Linkage.keep(27, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e92", stringSiteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(27, null, error);
      }
    }

    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Cell 28, prefix for the full toString dump logged at the end of takeSnapshot.
   */
  private static String statsMessage(int index, long key) {
    Linkage linked = Linkage.cells.get(28);
    if (linked == null) {
      try {
        linked = Linkage.keep(28, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e95", stringSiteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(28, null, error);
      }
    }

    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Cells 29 to 33 serve nextStatusText, one per branch; this one serves its first two steps with
   * table index 3.
   */
  private static String firstStatusText(int index, long key) {
    Linkage linked = Linkage.cells.get(29);
    if (linked == null) {
      try {
        linked = Linkage.keep(29, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringSiteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(29, null, error);
      }
    }

    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static String secondStatusText(int index, long key) {
    Linkage linked = Linkage.cells.get(30);
    if (linked == null) {
      try {
        linked = Linkage.keep(30, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", stringSiteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(30, null, error);
      }
    }

    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static String thirdStatusText(int index, long key) {
    Linkage linked = Linkage.cells.get(31);
    if (linked == null) {
      try {
        linked = Linkage.keep(31, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", stringSiteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(31, null, error);
      }
    }

    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static String fourthStatusText(int index, long key) {
    Linkage linked = Linkage.cells.get(32);
    if (linked == null) {
      try {
        linked = Linkage.keep(32, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", stringSiteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(32, null, error);
      }
    }

    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Cell 33; reached on the eighth step of nextStatusText, when the counter resets.
   */
  private static String resetStatusText(int index, long key) {
    Linkage linked = Linkage.cells.get(33);
    if (linked == null) {
      try {
        linked = Linkage.keep(33, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8c", stringSiteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(33, null, error);
      }
    }

    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Cells 34 to 36 supply the initial sample strings the constructor stores, from table indices 0
   * to 2.
   */
  private static String defaultSessionSample(int index, long key) {
    Linkage linked = Linkage.cells.get(34);
    if (linked == null) {
      try {
        linked = Linkage.keep(34, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringSiteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(34, null, error);
      }
    }

    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static String defaultHandshakeSample(int index, long key) {
    Linkage linked = Linkage.cells.get(35);
    if (linked == null) {
      try {
        linked = Linkage.keep(35, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", stringSiteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(35, null, error);
      }
    }

    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Cell 36 is the highest index, which is why the cells array holds 37 entries.
   */
  private static String defaultPacketSample(int index, long key) {
    Linkage linked = Linkage.cells.get(36);
    if (linked == null) {
      try {
        linked = Linkage.keep(36, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", stringSiteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(36, null, error);
      }
    }

    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Holds one link result, either a linked value or the error from linking, so a result is
   * computed once and then replayed for good.
   */
  private static final class Linkage {
    /**
     * One cell per accessor plus cell 1 for the bootstrap handle, 37 in all; a null cell means
     * that link has not been tried yet.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(37);
    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * compareAndSet from null means only the first result stored in a cell is kept. Returning the
     * cell's content, not the new object, makes every racing thread use that same first result.
     */
    static Linkage keep(int cell, Object value, LinkageError error) {
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    /**
     * A cached failure is thrown again on every use, so a cell that failed once never yields a
     * value.
     */
    Object get() {
      if (this.error != null) {
        throw this.error;
      } else {
        return this.value;
      }
    }

    /**
     * The arguments are lookup, name and type, in that order, so arguments[2] is the site type
     * that the target must match.
     */
    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        Object made = bootstrap.invokeWithArguments(arguments);
        // A bootstrap that returns something other than a CallSite is rejected here rather than
        // failing later at the cast in the accessor.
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

    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        } else {
          return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
        }
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    /**
     * Maps a reflective exception to the LinkageError that the JVM would raise for the same fault,
     * keeping a LinkageError cause if there is one.
     */
    static LinkageError failure(ReflectiveOperationException thrown) {
      if (thrown.getCause() instanceof LinkageError) {
        return (LinkageError) thrown.getCause();
      } else {
        // IncompatibleClassChangeError is the fallback, and the checks below replace it when the
        // exception is one of the three specific kinds.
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

        // The underlying cause is attached when there is one; otherwise the reflective exception
        // itself becomes the cause, so the stack trace is kept.
        error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
        return error;
      }
    }

    /**
     * Same erased-cast rethrow as the outer class's helper, so accessors can pass checked
     * exceptions from invokeExact on unchanged.
     */
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      throw (T) thrown;
    }
  }
}
