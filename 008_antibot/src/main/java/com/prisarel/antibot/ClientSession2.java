/*
 * Holds per-connection state for one client: timestamps, a sequence hit counter, a rate counter, a
 * label-change streak, an optional channel listener with an expiry, and a set of watching players.
 * Callers pass the current time into nextSequence, nextRate and updateLabel, and each compares the
 * gap since its previous call against a window from Settings. The static initializer sets the
 * tuning constants, sizes the string tables and fills encodedStrings before anything else runs.
 * toString interleaves field values with text from describe0 to describe18, each of which resolves
 * a cached CallSite through CallSiteLinker, whose bootstrap is c. The listener set and the data
 * set are created lazily under the instance lock.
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

public class ClientSession2 {

  /**
   * Value written into hits when nextSequence finds the sequence window has lapsed.
   */
  static int hitsReset;
  /**
   * Result nextSequence returns on the call that restarts the window, in place of a hit count.
   */
  static int defaultHits;
  /**
   * Count reported by listenerCount while no watcher set has been created.
   */
  static int defaultListeners;
  /**
   * Value consumeFlag stores into enabled; its previous state picks the result.
   */
  static int enableFlag;
  /**
   * consumeFlag answers with the low bit of this when enabled was previously false, and with the
   * low bit of consumeSecond otherwise.
   */
  static int consumeFirst;
  static int consumeSecond;
  /**
   * updateEnabled sets enabled to true exactly when this is non-zero.
   */
  static int enableValue;
  /**
   * isExpired reads only the low bit of these two: activeBits when the listener is unset or past
   * expiry, expiredBits when it is still live.
   */
  static int expiredBits;
  static int activeBits;
  /**
   * Timestamp that reset() writes into lastUpdate.
   */
  static long resetTime;
  /**
   * dispatch builds a format-argument array of dispatchSize slots and puts the channel name at
   * dispatchIndex, so the index must stay below the size.
   */
  static int dispatchSize;
  static int dispatchIndex;
  /**
   * Lengths of decodedStrings and encodedStrings, fixed in the static initializer before either
   * array is allocated.
   */
  static int decodedCount;
  static int encodedCount;
  static int ringInit;
  static int sizeA;
  static int sizeB;
  static int multiplier;
  /**
   * Lazily filled cache of method a: slot i stays null until entry i of encodedStrings is first
   * decrypted.
   */
  static String[] decodedStrings;
  static String[] encodedStrings;
  static final int ringCapacity;
  public static final byte defaultKindCode;
  public static final byte primaryKind;
  public static final byte secondaryKind;
  static int defaultKind;
  static int sameNameResult;
  /**
   * Computed once in the static initializer as sizeBase plus the smaller of sizeA and sizeB times
   * multiplier.
   */
  public static final int totalSize;
  /**
   * Added to counter by nextRate on each call that falls inside the rate window.
   */
  static int counterStep;
  static int counterReset;
  /**
   * Added to streak by updateLabel when a new label arrives within updateWindow of the previous
   * change.
   */
  static int streakStep;
  static int streakReset;
  static int sizeBase;
  /**
   * Non-zero makes updateLabel return true on a real change; sameNameResult plays the same role
   * for an unchanged label.
   */
  static int flagOnChange;
  /**
   * The key and salt fields below are consumed in pairs by toString, where a pair named A and B is
   * first merged with & for ints or ^ for longs before being passed to its describe method.
   */
  static long saltB17;
  static long saltA17;
  static int key17;
  static long salt16;
  static int keyB16;
  static int keyA16;
  static long salt15;
  static int key15B;
  static int key15A;
  static long salt14;
  static int key14;
  static long saltB13;
  static long saltA13;
  static int key13;
  static long saltB12;
  static long saltA12;
  static int key12;
  static long salt11;
  static int key11B;
  static int key11A;
  static long salt10;
  static int key10;
  static long saltB9;
  static long saltA9;
  static int key9;
  static long salt8;
  static int key8;
  static long salt7;
  static int key7;
  static long saltB6;
  static long saltA6;
  static int key6;
  static long saltB5;
  static long saltA5;
  static int key5;
  static long salt4;
  static int key4;
  /**
   * Gap, in the same units as the now values callers pass, beyond which updateLabel treats a
   * change as the start of a new streak.
   */
  static long updateWindow = Long.reverse(456833887201394688L);
  static long cipherKey;
  static long saltB3;
  static long saltA3;
  static int key3;
  static long saltB2;
  static long saltA2;
  static int key2;
  static long salt1;
  static int key1;
  static long salt0;
  static int key0B;
  static int key0A;
  static int key18;
  static long saltB18;
  static long saltA18;
  /**
   * Plain time value set by setTime and read by getTime; this class does not interpret it.
   */
  long time;
  /**
   * Atomic so consumeFlag can read and replace the flag in one step.
   */
  final AtomicBoolean enabled = new AtomicBoolean();
  /**
   * Starts at INITIAL; setIdentity moves it to IDENTIFIED, and setState can set any value.
   */
  FieldKind state = FieldKind.INITIAL;
  boolean flagged;
  int counter;
  int streak;
  /**
   * Time of the last nextSequence call; the sequence window is measured from here.
   */
  volatile long sequenceTime;
  String name;
  /**
   * Volatile so a time written by touch or reset on one thread is seen by getLastUpdate on
   * another.
   */
  volatile long lastUpdate;
  /**
   * Time of the last accepted label change, compared against updateWindow.
   */
  long lastChange;
  String label;
  /**
   * Zero means no listener is attached; otherwise it holds the caller's expiry plus
   * LISTENER_DURATION.
   */
  long expiry;
  /**
   * Created on first getData call under the instance lock; null until then.
   */
  @Nullable BoundedStringSet data;
  /**
   * Time of the last nextRate call; the rate window is measured from here.
   */
  long rateTime;
  ChannelState listener;
  /**
   * Players watching this session; created by addListener and notified by setListener when a
   * channel is first attached.
   */
  @Nullable Set<PlayerSession2> listeners;
  /**
   * Hit counter for the current sequence window, reset or incremented by nextSequence.
   */
  final AtomicInteger hits = new AtomicInteger();
  byte kind;

  // Looked up by name from the call site bootstrap
  private static String a(int index, long key)
      throws InvalidAlgorithmParameterException,
          InvalidKeyException,
          InvalidKeySpecException,
          BadPaddingException,
          IllegalBlockSizeException {
    // The incoming key is XORed with two fixed constants before use, so callers pass a masked key
    // and never the raw one.
    key = key ^ 0x75L ^ 0x8cfc076c405d1529L;
    // Each entry is decrypted at most once per cached result; later calls return the cached string
    // directly.
    if (decodedStrings[index] == null) {
      Cipher cipher;
      SecretKeyFactory secretKeyFactory;
      try {
        cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
        secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
      } catch (Exception exception) {
        // Failure to obtain either the cipher or the key factory becomes an unchecked exception,
        // so callers never see a null cipher.
        throw new RuntimeException(StringVault.reveal("", (byte) 101, 69));
      }

      byte[] keyBytes = new byte[8];

      // Splits the long into eight key bytes, most significant first: byte i is bits 63-8i down to
      // 56-8i, so 0x0102030405060708 yields bytes 01, 02 and so on up to 08.
      keyBytes[0] = (byte) (key >>> 56);
      for (int i = 1; i < 8; ++i) {
        keyBytes[i] = (byte) (key << i * 8 >>> 56);
      }

      // Mode 2 is Cipher.DECRYPT_MODE; the key bytes go through DESKeySpec and the factory to
      // build the secret key.
      cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
      // The stored entry is Base64 text; it is decoded to bytes, decrypted, and the plaintext read
      // as UTF-8 before caching.
      decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
    }
    return decodedStrings[index];
  }

  /**
   * Synchronized with addListener and getData on the same instance lock; a set that was never
   * created is left alone.
   */
  synchronized void removeListener(PlayerSession2 player) {
    if (listeners != null) listeners.remove(player);
  }

  public void touch() {
    lastUpdate = System.currentTimeMillis();
  }

  public long getLastUpdate() {
    return lastUpdate;
  }

  public void reset() {
    // Sets lastUpdate to the fixed resetTime constant, not to the current time.
    lastUpdate = resetTime;
  }

  public long getTime() {
    return time;
  }

  public void updateEnabled() {
    enabled.set(enableValue != 0);
  }

  @Override
  public String toString() {
    // Builds a single string by alternating a fragment from a describe method with one field or
    // getter value; the fragment order must match the value order, as each describeN is tied to
    // its own call-site slot.
    return describe0(key0A & key0B, salt0)
        + getLastUpdate()
        + describe1(key1, salt1)
        + enabled
        + describe2(key2, saltA2 ^ saltB2)
        + getLabel()
        + describe3(key3, saltA3 ^ saltB3)
        + lastChange
        + describe4(key4, salt4)
        + getStreak()
        + describe5(key5, saltA5 ^ saltB5)
        + getKind()
        + describe6(key6, saltA6 ^ saltB6)
        + getName()
        + describe7(key7, salt7)
        + getListener()
        + describe8(key8, salt8)
        + expiry
        + describe9(key9, saltA9 ^ saltB9)
        + isFlagged()
        + describe10(key10, salt10)
        + getState()
        + describe11(key11A & key11B, salt11)
        + listeners
        + describe12(key12, saltA12 ^ saltB12)
        + data
        + describe13(key13, saltA13 ^ saltB13)
        + getTime()
        + describe14(key14, salt14)
        + rateTime
        + describe15(key15A & key15B, salt15)
        + counter
        + describe16(keyA16 & keyB16, salt16)
        + sequenceTime
        + describe17(key17, saltA17 ^ saltB17)
        + hits
        + describe18(key18, saltA18 ^ saltB18);
  }

  /**
   * Lock ensures concurrent first callers share one set rather than each creating their own.
   */
  public synchronized BoundedStringSet getData() {
    if (data == null) data = new BoundedStringSet();
    return data;
  }

  /**
   * Writes name and kind together and marks the session IDENTIFIED; the state change happens even
   * if name is null.
   */
  public void setIdentity(String name, byte kind) {
    this.name = name;
    this.kind = kind;
    state = FieldKind.IDENTIFIED;
  }

  public void setTime(long time) {
    this.time = time;
  }

  public ChannelState getListener() {
    return listener;
  }

  public void setState(FieldKind state) {
    this.state = state;
  }

  public FieldKind getState() {
    return state;
  }

  public String getLabel() {
    return label;
  }

  /**
   * Sets cipherKey, prepares a cipher from a key derived from it, then fills encodedStrings from
   * the vault helpers; method a later reads these entries by index.
   */
  private static void initEncodedStrings() {
    try {
      cipherKey = 478589648986897595L;
      long derivedKey = cipherKey ^ 0x8cfc076c405d1529L;

      Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
      SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));

      byte[] keyBytes = new byte[8];

      keyBytes[0] = (byte) ((int) (derivedKey >>> 56));

      for (int i = 1; i < 8; ++i) {
        // Same big-endian split as in method a: byte i holds bits 63-8i down to 56-8i of the
        // derived key.
        keyBytes[i] = (byte) ((int) (derivedKey << i * 8 >>> 56));
      }

      cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
      int rounds = 1;

      // rounds is 1, so the loop runs once with round 0, and that case writes entries 0 to 18.
      for (int round = 0; round < rounds; ++round) {
        switch (round) {
          case 0:
            encodedStrings[0] = TextVault.decipher("", (byte) 122, 67);
            encodedStrings[1] = StringVault.reveal("", (byte) 122, 69);
            encodedStrings[2] = CipherVault.reveal("", (byte) 122, 69);
            encodedStrings[3] = PhraseVault.decipher("", (byte) 122, 67);
            encodedStrings[4] = StringVault.decode("", (byte) 122, 68);
            encodedStrings[5] = WordVault.decode("", (byte) 122, 68);
            encodedStrings[6] = TokenVault.unmask("", (byte) 122, 65);
            encodedStrings[7] = LetterVault.decode("", (byte) 122, 68);
            encodedStrings[8] = TokenVault.decipher("", (byte) 122, 67);
            encodedStrings[9] = CipherVault.restore("", (byte) 122, 70);
            encodedStrings[10] = GlyphVault.unscramble("", (byte) 122, 66);
            encodedStrings[11] = SymbolVault.unscramble("", (byte) 122, 66);
            encodedStrings[12] = ScriptVault.reveal("", (byte) 122, 69);
            encodedStrings[13] = MessageVault.decipher("", (byte) 122, 67);
            encodedStrings[14] = NoteVault.decipher("", (byte) 122, 67);
            encodedStrings[15] = LineVault.unmask("", (byte) 122, 65);
            encodedStrings[16] = ChunkVault.decode("", (byte) 122, 68);
            encodedStrings[17] = SymbolVault.unmask("", (byte) 122, 65);
            encodedStrings[18] = FragmentVault.decode("", (byte) 122, 68);
            break;
          case 1:
            encodedStrings[0] = PieceVault.unmask("", (byte) 122, 65);
            encodedStrings[1] = SliceVault.unscramble("", (byte) 122, 66);
            encodedStrings[2] = SegmentVault.decipher("", (byte) 122, 67);
            encodedStrings[3] = SignatureVault.decipher("", (byte) 122, 67);
            encodedStrings[4] = MessageVault.unscramble("", (byte) 122, 66);
            encodedStrings[5] = SnippetVault.unscramble("", (byte) 122, 66);
            encodedStrings[6] = StringVault.restore("", (byte) 122, 70);
            encodedStrings[7] = CharacterVault.unmask("", (byte) 122, 65);
            encodedStrings[8] = StringVault.decode("", (byte) 122, 68);
            encodedStrings[9] = TextVault.reveal("", (byte) 122, 69);
            encodedStrings[10] = ScriptVault.restore("", (byte) 122, 70);
            encodedStrings[11] = SliceVault.decode("", (byte) 122, 68);
            encodedStrings[12] = MessageVault.unmask("", (byte) 122, 65);
            encodedStrings[13] = GlyphVault.reveal("", (byte) 122, 69);
            encodedStrings[14] = GlyphVault.decode("", (byte) 122, 68);
            encodedStrings[15] = WordVault.restore("", (byte) 122, 70);
            encodedStrings[16] = NoteVault.restore("", (byte) 122, 70);
            encodedStrings[17] = CharacterVault.unscramble("", (byte) 122, 66);
            encodedStrings[18] = SentenceVault.unscramble("", (byte) 122, 66);
            break;
          case 2:
            encodedStrings[0] = LabelVault.reveal("", (byte) 122, 69);
            break;
          case 4:
            encodedStrings[0] = StringVault.decode("", (byte) 122, 68);
            break;
          default:
            break;
        }
      }
    } catch (Throwable thrown) {
      // Any failure, checked or not, leaves unchanged and uncaught, which aborts class
      // initialization.
      throw rethrow(thrown);
    }
  }

  public String getName() {
    return name;
  }

  public int nextSequence(long now) {
    // The window is measured from the previous call, not from when the window began, because
    // sequenceTime is written on both paths; with a 1000 window, calls at 5000, 5900 and 6800
    // never restart, while a call at 8000 after 6800 does.
    if (now - sequenceTime >= Settings.SEQUENCE_WINDOW.value()) {
      sequenceTime = now;
      // Reset before returning so the next in-window call increments from hitsReset.
      hits.set(hitsReset);
      return defaultHits;
    }

    sequenceTime = now;
    // Atomic increment, so concurrent callers in the same window each get a distinct count.
    return hits.incrementAndGet();
  }

  synchronized void addListener(PlayerSession2 player) {
    // Duplicate players are ignored by the HashSet, so adding the same player twice leaves one
    // entry.
    if (listeners == null) listeners = new HashSet<>();
    listeners.add(player);
  }

  public boolean isFlagged() {
    return flagged;
  }

  public int nextRate(long now) {
    // A gap of at least RATE_WINDOW since the last call resets counter; a shorter gap adds
    // counterStep. For example, with a window of 500, calls at 100 and 300 add, and a call at 900
    // resets.
    if (now - rateTime >= Settings.RATE_WINDOW.value()) counter = counterReset;
    else counter += counterStep;

    // Always updated, so the window is the gap between consecutive calls, not a fixed bucket.
    rateTime = now;
    return counter;
  }

  public int getStreak() {
    return streak;
  }

  public boolean updateLabel(String label, long now) {
    // this.label starts null, and equals with a null argument is false, so the first call always
    // counts as a change; a null label argument would throw here.
    if (!label.equals(this.label)) {
      // Strictly greater: a change exactly updateWindow after the last one still extends the
      // streak instead of resetting it.
      if (now - lastChange > updateWindow) {
        streak = streakReset;
      } else {
        streak += streakStep;
      }

      // label and lastChange move only on a real change; repeating the same label neither updates
      // the time nor touches streak.
      this.label = label;
      lastChange = now;
      return flagOnChange != 0;
    } else {
      return sameNameResult != 0;
    }
  }

  public int listenerCount() {
    if (listeners != null) {
      return listeners.size();
    }
    // With no set created, the count is the defaultListeners constant instead of zero from an
    // empty set.
    return defaultListeners;
  }

  public boolean isExpired(long now) {
    // Any of three conditions selects activeBits: no expiry recorded, expiry already passed, or no
    // listener object. Only a set listener with expiry still in the future selects expiredBits.
    // expiry - now < 0 compares by difference, which avoids trouble when both values are near the
    // long range.
    return expiry == 0L || expiry - now < 0L || listener == null
        ? (activeBits & 1) != 0
        : (expiredBits & 1) != 0;
  }

  public void setListener(ChannelState listener, long expiry) {
    // Watchers are notified only when no expiry was recorded; replacing a live listener with
    // another does not notify them again until clearListener has zeroed expiry.
    if (this.expiry == 0L && listeners != null) {
      // Each watcher receives a notice naming the new channel passed in, not the previous one.
      listeners.forEach(p -> dispatch(listener, p));
    }

    // The caller's expiry is extended by LISTENER_DURATION from Settings before being stored.
    this.expiry = expiry + Settings.LISTENER_DURATION.value();
    this.listener = listener;
  }

  public void setFlagged(boolean flagged) {
    this.flagged = flagged;
  }

  // Bootstrap for the string call sites; looked up by name
  static Object c(MethodHandles.Lookup caller, String name, MethodType type) {
    // Bootstrap for the describe call sites: finds a static method of this class by the name held
    // in the byte array and a descriptor from SignatureVault, adapts it with asType to the
    // requested type, and wraps it in a MutableCallSite.
    try {
      return new MutableCallSite(
          caller.findStatic(ClientSession2.class,
              new String(new byte[]{97}, StandardCharsets.UTF_8),
              MethodType.fromMethodDescriptorString(
                  SignatureVault.restore("", (byte) 107, 70),
                  ClientSession2.class.getClassLoader()
              )
          )
              .asType(type)
      );
    } catch (Exception exception) {
      // A failed lookup is rethrown with the requested name and type in the message, keeping the
      // original exception as cause.
      throw new RuntimeException(MessageVault.unmask("", (byte) 107, 65) + name
          + TermVault.decode("", (byte) 107, 68) + type.toString(), exception);
    }
  }

  public byte getKind() {
    return kind;
  }

  private static void dispatch(ChannelState channel, PlayerSession2 player) {
    MessageTemplates template = MessageTemplates.LISTENER_NOTICE;
    // Unused slots of the argument array stay null; only dispatchIndex receives the channel name.
    Object[] arguments = new Object[dispatchSize];
    arguments[dispatchIndex] = channel.getName();
    player.sendMessage(template.format(arguments));
  }

  public void clearListener() {
    // Zeroing expiry also makes isExpired take its no-listener branch and lets the next
    // setListener notify watchers again.
    expiry = 0L;
    listener = null;
  }

  public boolean consumeFlag() {
    // getAndSet atomically stores the enableFlag state and returns the previous one, so of two
    // racing callers exactly one observes the earlier value.
    return !enabled.getAndSet(enableFlag != 0)
        ? (consumeFirst & 1) != 0
        : (consumeSecond & 1) != 0;
  }

  static {
    // Most constants below use x >>> n | x << -n, which is Integer.rotateRight(x, n) with n taken
    // mod 32; for example rotating 8 right by 35 shifts by 3 and gives 1. The form ~n + 1 equals
    // -n, and & ~0 leaves the value unchanged.
    streakReset = Integer.reverse(Integer.MIN_VALUE);
    streakStep = (512 >>> 105 | 512 << -105) & ~0;
    flagOnChange = Integer.reverse(Integer.MIN_VALUE);
    sameNameResult = (0 >>> 160 | 0 << -160) & ~0;
    counterReset = (1 >>> 192 | 1 << ~192 + 1) & ~0;
    counterStep = Integer.reverse(Integer.MIN_VALUE);
    hitsReset = Integer.reverse(Integer.MIN_VALUE);
    defaultHits = Integer.reverse(Integer.MIN_VALUE);
    defaultListeners = Integer.reverse(0);
    enableFlag = Integer.reverse(Integer.MIN_VALUE);
    consumeFirst = (256 >>> 72 | 256 << ~72 + 1) & ~0;
    consumeSecond = 0 >>> 152 | 0 << ~152 + 1;
    enableValue = (0 >>> 129 | 0 << -129) & ~0;
    expiredBits = 524288 >>> 83 | 524288 << -83;
    activeBits = Integer.reverse(0);
    resetTime = Long.reverse(-1L);
    key0A = 0 >>> 27 | 0 << ~27 + 1;
    key0B = Integer.reverse(-1);
    salt0 = Long.reverse(8304444886075188576L);
    key1 = Integer.reverse(Integer.MIN_VALUE);
    salt1 = Long.reverse(8304444886075188576L);
    key2 = 512 >>> 232 | 512 << -232;
    saltA2 = Long.reverse(-2504194219614001824L);
    saltB2 = Long.reverse(-5908722711110090752L);
    key3 = (196608 >>> 176 | 196608 << -176) & ~0;
    saltA3 = Long.reverse(-2504194219614001824L);
    saltB3 = Long.reverse(-5908722711110090752L);
    key4 = Integer.reverse(536870912);
    salt4 = Long.reverse(8304444886075188576L);
    key5 = (2621440 >>> 179 | 2621440 << -179) & ~0;
    saltA5 = Long.reverse(-2504194219614001824L);
    saltB5 = Long.reverse(-5908722711110090752L);
    key6 = Integer.reverse(1610612736);
    saltA6 = Long.reverse(-2504194219614001824L);
    saltB6 = Long.reverse(-5908722711110090752L);
    key7 = Integer.reverse(-536870912);
    salt7 = Long.reverse(8304444886075188576L);
    key8 = Integer.reverse(268435456);
    salt8 = Long.reverse(8304444886075188576L);
    key9 = (576 >>> 166 | 576 << ~166 + 1) & ~0;
    saltA9 = Long.reverse(-2504194219614001824L);
    saltB9 = Long.reverse(-5908722711110090752L);
    key10 = Integer.reverse(1342177280);
    salt10 = Long.reverse(8304444886075188576L);
    key11A = Integer.reverse(-805306368);
    key11B = -1 >>> 60 | -1 << ~60 + 1;
    salt11 = Long.reverse(8304444886075188576L);
    key12 = 3072 >>> 200 | 3072 << -200;
    saltA12 = Long.reverse(-2504194219614001824L);
    saltB12 = Long.reverse(-5908722711110090752L);
    key13 = Integer.reverse(-1342177280);
    saltA13 = Long.reverse(-2504194219614001824L);
    saltB13 = Long.reverse(-5908722711110090752L);
    key14 = Integer.reverse(1879048192);
    salt14 = Long.reverse(8304444886075188576L);
    key15A = Integer.reverse(-268435456);
    key15B = Integer.reverse(-1);
    salt15 = Long.reverse(8304444886075188576L);
    keyA16 = 16 >>> 160 | 16 << -160;
    keyB16 = (-1 >>> 37 | -1 << ~37 + 1) & ~0;
    salt16 = Long.reverse(8304444886075188576L);
    key17 = Integer.reverse(-2013265920);
    saltA17 = Long.reverse(-2504194219614001824L);
    saltB17 = Long.reverse(-5908722711110090752L);
    key18 = 1179648 >>> 208 | 1179648 << ~208 + 1;
    saltA18 = Long.reverse(-2504194219614001824L);
    saltB18 = Long.reverse(-5908722711110090752L);
    dispatchSize = (65536 >>> 208 | 65536 << -208) & ~0;
    dispatchIndex = 0 >>> 195 | 0 << ~195 + 1;
    decodedCount = Integer.reverse(-939524096);
    encodedCount = (608 >>> 229 | 608 << -229) & ~0;
    ringInit = (2457600 >>> 110 | 2457600 << ~110 + 1) & ~0;
    defaultKind = Integer.reverse(0);
    sizeBase = 9830400 >>> 208 | 9830400 << -208;
    sizeA = Integer.reverse(Integer.MAX_VALUE);
    sizeB = Integer.reverse(0);
    multiplier = Integer.reverse(-1);
    // Both tables must be allocated here, after their sizes and before initEncodedStrings, which
    // writes into encodedStrings.
    decodedStrings = new String[decodedCount];
    encodedStrings = new String[encodedCount];
    initEncodedStrings();
    ringCapacity = ringInit;
    defaultKindCode = (byte) defaultKind;
    primaryKind = (byte) DesKeyTable.PRIMARY.ordinal();
    secondaryKind = (byte) DesKeyTable.SECONDARY.ordinal();
    // Math.min keeps only the smaller of sizeA and sizeB before scaling by multiplier.
    totalSize = sizeBase + Math.min(sizeA, sizeB) * multiplier;
  }

  /**
   * T is inferred as RuntimeException at the call site, so any Throwable, including checked ones,
   * is thrown unchanged without a throws clause; callers write throw rethrow(x) so the compiler
   * sees the path end.
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

  private static String describe0(int key, long salt) {
    // Slot 0 holds this method's call site; each later describeN uses slot N+1, since slot 1 holds
    // the bootstrap handle.
    CallSiteLinker cell = CallSiteLinker.cells.get(0);
    if (cell == null) {
      try {
        // keep stores only the first value for a slot, so threads racing here all end up using the
        // same call site.
        cell = CallSiteLinker.keep(
            0,
            CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntLongType()),
            null
        );
      } catch (LinkageError error) {
        // A linkage failure is cached in the slot, so every later call rethrows that same error
        // instead of retrying the bootstrap.
        cell = CallSiteLinker.keep(0, null, error);
      }
    }
    try {
      // invokeExact needs the exact (int, long)String type, which is why the result is cast to
      // String and the arguments are passed as an int and a long.
      return (String) ((CallSite) cell.get()).getTarget().invokeExact(key, salt);
    } catch (Throwable thrown) {
      // Whatever the target throws passes through unchanged, with checked exceptions left
      // unwrapped.
      throw CallSiteLinker.pass(thrown);
    }
  }

  private static MethodHandle bootstrapHandle() {
    // Slot 1 caches the bootstrap MethodHandle shared by every describe call site, so the lookup
    // runs at most once when it succeeds.
    CallSiteLinker cell = CallSiteLinker.cells.get(1);
    if (cell == null) {
      try {
        cell = CallSiteLinker.keep(
            1,
            MethodHandles.lookup()
                .findStatic(ClientSession2.class, "", bootstrapType()),
            null
        );
      } catch (ReflectiveOperationException error) {
        // Reflective lookup failures are turned into the matching LinkageError by failure so they
        // can be cached and rethrown like any other linkage error.
        cell = CallSiteLinker.keep(1, null, CallSiteLinker.failure(error));
      } catch (LinkageError error) {
        cell = CallSiteLinker.keep(1, null, error);
      }
    }
    return (MethodHandle) cell.get();
  }

  private static MethodType bootstrapType() {
    // (Lookup, String, MethodType) returning Object, the same shape as method c.
    Class<?>[] types = {MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(Object.class, types);
  }

  private static MethodType stringIntLongType() {
    // (int, long) returning String; CallSiteLinker.site checks the bootstrapped target against
    // exactly this type.
    Class<?>[] types = {int.class, long.class};
    return MethodType.methodType(String.class, types);
  }

  private static String describe1(int key, long salt) {
    // Same flow as describe0, cached in slot 2.
    CallSiteLinker cell = CallSiteLinker.cells.get(2);
    if (cell == null) {
      try {
        cell = CallSiteLinker.keep(
            2,
            CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntLongType()),
            null
        );
      } catch (LinkageError error) {
        cell = CallSiteLinker.keep(2, null, error);
      }
    }
    try {
      return (String) ((CallSite) cell.get()).getTarget().invokeExact(key, salt);
    } catch (Throwable thrown) {
      throw CallSiteLinker.pass(thrown);
    }
  }

  private static String describe2(int key, long salt) {
    // Same flow as describe0, cached in slot 3.
    CallSiteLinker cell = CallSiteLinker.cells.get(3);
    if (cell == null) {
      try {
        cell = CallSiteLinker.keep(
            3,
            CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntLongType()),
            null
        );
      } catch (LinkageError error) {
        cell = CallSiteLinker.keep(3, null, error);
      }
    }
    try {
      return (String) ((CallSite) cell.get()).getTarget().invokeExact(key, salt);
    } catch (Throwable thrown) {
      throw CallSiteLinker.pass(thrown);
    }
  }

  private static String describe3(int key, long salt) {
    // Same flow as describe0, cached in slot 4.
    CallSiteLinker cell = CallSiteLinker.cells.get(4);
    if (cell == null) {
      try {
        cell = CallSiteLinker.keep(
            4,
            CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntLongType()),
            null
        );
      } catch (LinkageError error) {
        cell = CallSiteLinker.keep(4, null, error);
      }
    }
    try {
      return (String) ((CallSite) cell.get()).getTarget().invokeExact(key, salt);
    } catch (Throwable thrown) {
      throw CallSiteLinker.pass(thrown);
    }
  }

  private static String describe4(int key, long salt) {
    // Same flow as describe0, cached in slot 5.
    CallSiteLinker cell = CallSiteLinker.cells.get(5);
    if (cell == null) {
      try {
        cell = CallSiteLinker.keep(
            5,
            CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntLongType()),
            null
        );
      } catch (LinkageError error) {
        cell = CallSiteLinker.keep(5, null, error);
      }
    }
    try {
      return (String) ((CallSite) cell.get()).getTarget().invokeExact(key, salt);
    } catch (Throwable thrown) {
      throw CallSiteLinker.pass(thrown);
    }
  }

  private static String describe5(int key, long salt) {
    // Same flow as describe0, cached in slot 6.
    CallSiteLinker cell = CallSiteLinker.cells.get(6);
    if (cell == null) {
      try {
        cell = CallSiteLinker.keep(
            6,
            CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntLongType()),
            null
        );
      } catch (LinkageError error) {
        cell = CallSiteLinker.keep(6, null, error);
      }
    }
    try {
      return (String) ((CallSite) cell.get()).getTarget().invokeExact(key, salt);
    } catch (Throwable thrown) {
      throw CallSiteLinker.pass(thrown);
    }
  }

  private static String describe6(int key, long salt) {
    // Same flow as describe0, cached in slot 7.
    CallSiteLinker cell = CallSiteLinker.cells.get(7);
    if (cell == null) {
      try {
        cell = CallSiteLinker.keep(
            7,
            CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntLongType()),
            null
        );
      } catch (LinkageError error) {
        cell = CallSiteLinker.keep(7, null, error);
      }
    }
    try {
      return (String) ((CallSite) cell.get()).getTarget().invokeExact(key, salt);
    } catch (Throwable thrown) {
      throw CallSiteLinker.pass(thrown);
    }
  }

  private static String describe7(int key, long salt) {
    // Same flow as describe0, cached in slot 8.
    CallSiteLinker cell = CallSiteLinker.cells.get(8);
    if (cell == null) {
      try {
        cell = CallSiteLinker.keep(
            8,
            CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntLongType()),
            null
        );
      } catch (LinkageError error) {
        cell = CallSiteLinker.keep(8, null, error);
      }
    }
    try {
      return (String) ((CallSite) cell.get()).getTarget().invokeExact(key, salt);
    } catch (Throwable thrown) {
      throw CallSiteLinker.pass(thrown);
    }
  }

  private static String describe8(int key, long salt) {
    // Same flow as describe0, cached in slot 9.
    CallSiteLinker cell = CallSiteLinker.cells.get(9);
    if (cell == null) {
      try {
        cell = CallSiteLinker.keep(
            9,
            CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntLongType()),
            null
        );
      } catch (LinkageError error) {
        cell = CallSiteLinker.keep(9, null, error);
      }
    }
    try {
      return (String) ((CallSite) cell.get()).getTarget().invokeExact(key, salt);
    } catch (Throwable thrown) {
      throw CallSiteLinker.pass(thrown);
    }
  }

  private static String describe9(int key, long salt) {
    // Same flow as describe0, cached in slot 10.
    CallSiteLinker cell = CallSiteLinker.cells.get(10);
    if (cell == null) {
      try {
        cell = CallSiteLinker.keep(
            10,
            CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntLongType()),
            null
        );
      } catch (LinkageError error) {
        cell = CallSiteLinker.keep(10, null, error);
      }
    }
    try {
      return (String) ((CallSite) cell.get()).getTarget().invokeExact(key, salt);
    } catch (Throwable thrown) {
      throw CallSiteLinker.pass(thrown);
    }
  }

  private static String describe10(int key, long salt) {
    // Same flow as describe0, cached in slot 11.
    CallSiteLinker cell = CallSiteLinker.cells.get(11);
    if (cell == null) {
      try {
        cell = CallSiteLinker.keep(
            11,
            CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntLongType()),
            null
        );
      } catch (LinkageError error) {
        cell = CallSiteLinker.keep(11, null, error);
      }
    }
    try {
      return (String) ((CallSite) cell.get()).getTarget().invokeExact(key, salt);
    } catch (Throwable thrown) {
      throw CallSiteLinker.pass(thrown);
    }
  }

  private static String describe11(int key, long salt) {
    // Same flow as describe0, cached in slot 12.
    CallSiteLinker cell = CallSiteLinker.cells.get(12);
    if (cell == null) {
      try {
        cell = CallSiteLinker.keep(
            12,
            CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntLongType()),
            null
        );
      } catch (LinkageError error) {
        cell = CallSiteLinker.keep(12, null, error);
      }
    }
    try {
      return (String) ((CallSite) cell.get()).getTarget().invokeExact(key, salt);
    } catch (Throwable thrown) {
      throw CallSiteLinker.pass(thrown);
    }
  }

  private static String describe12(int key, long salt) {
    // Same flow as describe0, cached in slot 13.
    CallSiteLinker cell = CallSiteLinker.cells.get(13);
    if (cell == null) {
      try {
        cell = CallSiteLinker.keep(
            13,
            CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntLongType()),
            null
        );
      } catch (LinkageError error) {
        cell = CallSiteLinker.keep(13, null, error);
      }
    }
    try {
      return (String) ((CallSite) cell.get()).getTarget().invokeExact(key, salt);
    } catch (Throwable thrown) {
      throw CallSiteLinker.pass(thrown);
    }
  }

  private static String describe13(int key, long salt) {
    // Same flow as describe0, cached in slot 14.
    CallSiteLinker cell = CallSiteLinker.cells.get(14);
    if (cell == null) {
      try {
        cell = CallSiteLinker.keep(
            14,
            CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntLongType()),
            null
        );
      } catch (LinkageError error) {
        cell = CallSiteLinker.keep(14, null, error);
      }
    }
    try {
      return (String) ((CallSite) cell.get()).getTarget().invokeExact(key, salt);
    } catch (Throwable thrown) {
      throw CallSiteLinker.pass(thrown);
    }
  }

  private static String describe14(int key, long salt) {
    // Same flow as describe0, cached in slot 15.
    CallSiteLinker cell = CallSiteLinker.cells.get(15);
    if (cell == null) {
      try {
        cell = CallSiteLinker.keep(
            15,
            CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntLongType()),
            null
        );
      } catch (LinkageError error) {
        cell = CallSiteLinker.keep(15, null, error);
      }
    }
    try {
      return (String) ((CallSite) cell.get()).getTarget().invokeExact(key, salt);
    } catch (Throwable thrown) {
      throw CallSiteLinker.pass(thrown);
    }
  }

  private static String describe15(int key, long salt) {
    // Same flow as describe0, cached in slot 16.
    CallSiteLinker cell = CallSiteLinker.cells.get(16);
    if (cell == null) {
      try {
        cell = CallSiteLinker.keep(
            16,
            CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntLongType()),
            null
        );
      } catch (LinkageError error) {
        cell = CallSiteLinker.keep(16, null, error);
      }
    }
    try {
      return (String) ((CallSite) cell.get()).getTarget().invokeExact(key, salt);
    } catch (Throwable thrown) {
      throw CallSiteLinker.pass(thrown);
    }
  }

  private static String describe16(int key, long salt) {
    // Same flow as describe0, cached in slot 17.
    CallSiteLinker cell = CallSiteLinker.cells.get(17);
    if (cell == null) {
      try {
        cell = CallSiteLinker.keep(
            17,
            CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntLongType()),
            null
        );
      } catch (LinkageError error) {
        cell = CallSiteLinker.keep(17, null, error);
      }
    }
    try {
      return (String) ((CallSite) cell.get()).getTarget().invokeExact(key, salt);
    } catch (Throwable thrown) {
      throw CallSiteLinker.pass(thrown);
    }
  }

  private static String describe17(int key, long salt) {
    // Same flow as describe0, cached in slot 18.
    CallSiteLinker cell = CallSiteLinker.cells.get(18);
    if (cell == null) {
      try {
        cell = CallSiteLinker.keep(
            18,
            CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntLongType()),
            null
        );
      } catch (LinkageError error) {
        cell = CallSiteLinker.keep(18, null, error);
      }
    }
    try {
      return (String) ((CallSite) cell.get()).getTarget().invokeExact(key, salt);
    } catch (Throwable thrown) {
      throw CallSiteLinker.pass(thrown);
    }
  }

  private static String describe18(int key, long salt) {
    // Same flow as describe0, cached in the last slot, 19.
    CallSiteLinker cell = CallSiteLinker.cells.get(19);
    if (cell == null) {
      try {
        cell = CallSiteLinker.keep(
            19,
            CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntLongType()),
            null
        );
      } catch (LinkageError error) {
        cell = CallSiteLinker.keep(19, null, error);
      }
    }
    try {
      return (String) ((CallSite) cell.get()).getTarget().invokeExact(key, salt);
    } catch (Throwable thrown) {
      throw CallSiteLinker.pass(thrown);
    }
  }

  /**
   * Write-once cell holding either a linked value or the LinkageError its creation raised; the
   * static array has 20 slots, slot 1 for the bootstrap handle and the others for the describe
   * call sites.
   */
  private static final class CallSiteLinker {
    static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(20);
    final Object value;
    final LinkageError error;

    CallSiteLinker(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static CallSiteLinker keep(int cell, Object value, LinkageError error) {
      // compareAndSet from null means the first stored cell wins; reading the slot back returns
      // that winner even when this thread's candidate was discarded.
      cells.compareAndSet(cell, null, new CallSiteLinker(value, error));
      return cells.get(cell);
    }

    Object get() {
      if (error != null) {
        // A cached failure is thrown again on every access rather than letting a null value
        // through.
        throw error;
      }
      return value;
    }

    static Object site(MethodHandle boot, Object... args) {
      try {
        // args are the lookup, the name and the expected MethodType, passed to the bootstrap in
        // that order.
        Object bound = boot.invokeWithArguments(args);
        if (!(bound instanceof CallSite)) {
          throw new ClassCastException();
        }
        // The call site's target must have exactly the requested type, args[2], or invokeExact in
        // the describe methods would fail later.
        if (!((CallSite) bound).getTarget().type().equals(args[2])) {
          throw new WrongMethodTypeException();
        }
        return bound;
      } catch (Error error) {
        // Errors such as the ones thrown just above pass unchanged; any other Throwable is wrapped
        // in BootstrapMethodError.
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    static Object constant(MethodHandle boot, Object... args) {
      try {
        // The bootstrap must take at least two parameters, starting with a Lookup, or it is
        // rejected before being invoked.
        if (boot.type().parameterCount() < 2
            || boot.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        // Passing the bootstrap result through identity of the class in args[2] converts it to
        // that type through invoke, so a mismatched result fails here.
        return MethodHandles.identity((Class<?>) args[2])
            .invoke(boot.invokeWithArguments(args));
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    static LinkageError failure(ReflectiveOperationException thrown) {
      // A LinkageError already present as the cause is returned as is.
      if (thrown.getCause() instanceof LinkageError) {
        return (LinkageError) thrown.getCause();
      }
      // Starts from IncompatibleClassChangeError, then replaces it with a more specific error when
      // the exception is an access, missing-method or missing-field failure.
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
      // The new error's cause is the original cause when present, otherwise the reflective
      // exception itself.
      error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
      return error;
    }

    /**
     * Same unchecked rethrow as the outer rethrow, used by the describe methods to pass call-site
     * exceptions through unchanged.
     */
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      throw (T) thrown;
    }
  }
}
