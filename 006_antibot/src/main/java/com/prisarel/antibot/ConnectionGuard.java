/*
 * Decides whether a new connection from a socket address is admitted, using a map of RateLimiter
 * entries keyed by a hashed address string, the state of the shared ConnectionMonitor, and, in
 * VERIFY state, a SessionCache lookup. Addresses judged blocked are counted as attempts and, when
 * firewall sync is on and enabled, queued in FirewallRuleSync. A task scheduled in the constructor
 * prunes idle entries from the map. The track, forget and isHidden methods let other code restart,
 * drop or inspect an entry by key. Log text comes from lazily linked call sites cached in
 * CallSiteCell slots, backed by tables that the static initializer fills and a DES decryption
 * helper that caches each decoded entry.
 */
package com.prisarel.antibot;

import java.io.File;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Function;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class ConnectionGuard {

  /**
   * Built in the constructor from the data folder; blocked address keys are queued into it by
   * track and admit.
   */
  private final FirewallRuleSync pluginHolder;
  private final ConnectionMonitor hitResult;
  private final SessionCache rules;
  /**
   * Passed to computeIfAbsent, so a RateLimiter is created only for a key with no entry yet;
   * ConcurrentHashMap runs it at most once per absent key, even when calls race.
   */
  private final Function<String, RateLimiter> entryFactory = key -> new RateLimiter();
  /**
   * Keys written by admit are AddressHasher.hash output, so forget, track and isHidden only match
   * those entries if their callers pass keys in that same form.
   */
  private final Map<String, RateLimiter> entries2 = new ConcurrentHashMap<>();

  public ConnectionGuard(File dataFolder,
      TaskScheduler scheduler,
      ConnectionMonitor hitResult,
      SessionCache rules) {
    this.hitResult = hitResult;
    this.rules = rules;

    this.pluginHolder = new FirewallRuleSync(dataFolder);

    // Periodically drops entries that are outside their window and have been idle long enough.
    scheduler.schedule(offsetBase != 0, () -> {
      // The time is read once per sweep, so every entry in one pass is judged against the same
      // instant.
      long now = System.currentTimeMillis();
      // The int setting is multiplied by the long maxAge, so the product is computed in long
      // arithmetic and a large setting does not overflow int.
      long expiryMs = GuardSettings.entryExpiry.asInt() * maxAge;
      int idleMs = GuardSettings.idleTimeout.asInt();
      // removeIf on the values view removes the whole map entry. The test is an entry outside its
      // window whose window began at least idleMs ago; the low bit of sweepFlag or keepFlag then
      // decides removal for each branch.
      entries2.values()
          .removeIf(entry -> !entry.withinWindow(now, expiryMs)
              && now - entry.windowStart >= idleMs ? (
              sweepFlag & 1) != 0 :
              (keepFlag & 1) != 0);
    }, encodedStrings, expiryDuration, TimeUnit.SECONDS);
  }

  public FirewallRuleSync pluginHolder() {
    return pluginHolder;
  }

  /**
   * Removing an absent key does nothing.
   */
  public void forget(String ip) {
    entries2.remove(ip);
  }

  public void track(String ip) {
    // Creates the entry if needed, then restarts its window at the current time, whether the entry
    // is new or old.
    entries2.computeIfAbsent(ip, entryFactory).startWindow(System.currentTimeMillis());
    // Both the setting and the sync's own enabled state must hold before an address is queued.
    if (GuardSettings.firewallSync.asBoolean() && pluginHolder.isEnabled()) {
      pluginHolder.addPendingIp(ip);
    }
  }

  public boolean admit(SocketAddress address) {
    // Every packet is counted before any check, so rejected and non-IP addresses still show in the
    // monitor's totals.
    hitResult.recordPacket();
    // A non-IP address never touches the map; its result is fixed by rejectFlag.
    if (!(address instanceof InetSocketAddress)) {
      return rejectFlag != 0;
    }
    // While the override is active, rate limits are skipped. BLOCK_ALL is checked first, then
    // allow-list-only mode, where the result depends on whether the address is on the allow list.
    if (ProtocolUtils.isOverrideActive()) {
      if (hitResult.getState() == MonitorState.BLOCK_ALL) {
        return blockedFlag != 0;
      } else if (ProtocolUtils.isAllowListOnly()) {
        return !ProtocolUtils.isAllowListed(((InetSocketAddress) address).getAddress()) ?
            (rejectedFlag & 1) != 0 :
            (allowedFlag & 1) != 0;
      }
      return loopbackFlag != 0;
    }

    // The state is read once and may be raised below, so the rest of this call uses the local
    // copy.
    MonitorState state = hitResult.getState();
    if (!state.isActive()) {
      // When the monitor is inactive and joins exceed the threshold, for example 51 joins against
      // a threshold of 50, the monitor is set to TRIGGERED and the local state changes too, so the
      // checks below already see TRIGGERED for this same connection.
      if (hitResult.getJoins().get() > GuardSettings.joinThreshold.asInt()) {
        state = MonitorState.TRIGGERED;
        hitResult.setState(state);
      }
    } else if (state == MonitorState.BLOCK_ALL) {
      // Under BLOCK_ALL the address is counted and queued, and the fixed fileFlag result is
      // returned without creating a map entry.
      hitResult.recordAttempt();
      // The log text is built from the linked call sites only when logging is allowed for this
      // flag.
      if (ProtocolUtils.shouldLog((byte) logFlag)) {
        ErrorLogger.log(linkedString0(logCode, logSeed)
            + address
            + linkedString1(sessionFlag, logSeedTwo));
      }
      if (GuardSettings.firewallSync.asBoolean() && pluginHolder.isEnabled()) {
        // The hash is computed here because this branch returns before the map lookup below.
        String ip = AddressHasher.hash(((InetSocketAddress) address).getAddress());
        pluginHolder.addPendingIp(ip);
      }
      return fileFlag != 0;
    }

    InetAddress inetAddress = ((InetSocketAddress) address).getAddress();
    String ip = AddressHasher.hash(inetAddress);
    // From here on, even a first-time address gets an entry, so the map grows with each distinct
    // address that reaches this point.
    RateLimiter entry = entries2.computeIfAbsent(ip, entryFactory);

    if (state.isActive()) {
      // An entry already marked blocked is rejected early, counted and queued, before its limiter
      // is consulted.
      if (entry.blocked) {
        hitResult.recordAttempt();
        if (ProtocolUtils.shouldLog((byte) deferredFlag)) {
          ErrorLogger.log(linkedString2(indexOffset, probeIndex)
              + address
              + linkedString3(emptySizeInt, emptySize));
        }
        if (GuardSettings.firewallSync.asBoolean() && pluginHolder.isEnabled()) {
          pluginHolder.addPendingIp(AddressHasher.hash(inetAddress));
        }
        return baseCount != 0;
      }

      // If the limiter grants the attempt, the result is fixed by copyStart.
      if (entry.tryAcquire(loopStart != 0)) {
        return copyStart != 0;
      }

      // In VERIFY state, an address that failed the limiter is checked against its cached session.
      // A flagged or rejected session is logged, queued and counted; a missing session falls
      // through to ignoredFlag.
      if (state == MonitorState.VERIFY) {
        Packet3 session = rules.find(ip);
        if (session != null && (session.isFlagged()
            || session.getState().isRejected())) {
          if (ProtocolUtils.shouldLog((byte) capacity)) {
            ErrorLogger.log(linkedString4(checkFlag, windowSeed)
                + address
                + linkedString5(windowLength, windowMask ^ expiryMaskLow));
          }
          if (GuardSettings.firewallSync.asBoolean() && pluginHolder.isEnabled()) {
            pluginHolder.addPendingIp(ip);
          }
          hitResult.recordAttempt();
          return loggedFlag != 0;
        }
      }
      return ignoredFlag != 0;
    }

    // When the monitor is inactive, the limiter alone decides admission.
    return entry.tryAcquire(rawFlag != 0);
  }

  public boolean isHidden(String ip) {
    RateLimiter entry = entries2.get(ip);
    // && binds tighter than ?:, so the test is (entry != null && entry.blocked); a missing key and
    // an unblocked entry both take the defaultBlocked branch.
    return entry != null && entry.blocked ? (entryFlag & 1) != 0 : (defaultBlocked & 1) != 0;
  }

  /**
   * Looks up a static method of this class by a one-byte name and a descriptor from
   * StringDecoderI, wraps it in a MutableCallSite adapted by asType to the requested type, and
   * wraps any failure in a RuntimeException that carries the name and type.
   */
  private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
    try {
      CallSite site = new MutableCallSite(lookup.findStatic(ConnectionGuard.class,
          new String(new byte[]{(byte) 97}, StandardCharsets.UTF_8),
          MethodType.fromMethodDescriptorString(StringDecoderI.B(
              "",
              (byte) 105, 66), ConnectionGuard.class.getClassLoader())).asType(type));
      return site;
    } catch (Exception e) {
      throw new RuntimeException(
          StringDecoderD.E(
              "",
              (byte) 105, 69)
              + name + StringDecoderSeven.A(
              "",
              (byte) 105, 65) + type.toString(), e);
    }
  }

  /**
   * Uses slot 0. On first use the call site is linked through the bootstrap handle from linkHandle
   * with the (int,long)String type; a LinkageError is stored in the slot, so each later call
   * rethrows it.
   */
  private static String linkedString0(int arg0, long arg1) {
    CallSiteCell cached = CallSiteCell.cells.get(0);
    if (cached == null) {
      try {
        cached = CallSiteCell.keep(
            0,
            CallSiteCell.site(linkHandle(), MethodHandles.lookup(),
                "",
                linkStringType()),
            null);
      } catch (LinkageError thrown) {
        cached = CallSiteCell.keep(0, null, thrown);
      }
    }
    try {
      // invokeExact needs the exact (int,long)String signature, which CallSiteCell.site checked at
      // link time; pass rethrows any throwable unchanged, checked ones included.
      return (String) ((CallSite) cached.get()).getTarget().invokeExact(arg0, arg1);
    } catch (Throwable thrown) {
      throw CallSiteCell.pass(thrown);
    }
  }

  /**
   * Caches the bootstrap handle in slot 1. A reflective failure becomes a LinkageError through
   * failure, so it can be cached and rethrown like a link error.
   */
  private static MethodHandle linkHandle() {
    CallSiteCell cached = CallSiteCell.cells.get(1);
    if (cached == null) {
      try {
        cached = CallSiteCell.keep(
            1,
            MethodHandles.lookup().findStatic(ConnectionGuard.class, "",
                linkLookupType()),
            null);
      } catch (ReflectiveOperationException thrown) {
        cached = CallSiteCell.keep(1, null, CallSiteCell.failure(thrown));
      } catch (LinkageError thrown) {
        cached = CallSiteCell.keep(1, null, thrown);
      }
    }
    return (MethodHandle) cached.get();
  }

  /**
   * (Lookup, String, MethodType) returning Object, matching the bootstrap method's signature.
   */
  private static MethodType linkLookupType() {
    Class<?>[] parameterTypes = {MethodHandles.Lookup.class,
        String.class, MethodType.class};
    return MethodType.methodType(Object.class, parameterTypes);
  }

  /**
   * The type each linked string site must have: (int, long) returning String.
   */
  private static MethodType linkStringType() {
    Class<?>[] parameterTypes = {Integer.TYPE, Long.TYPE};
    return MethodType.methodType(String.class, parameterTypes);
  }

  /**
   * Same lazy pattern as linkedString0, using slot 2.
   */
  private static String linkedString1(int arg0, long arg1) {
    CallSiteCell cached = CallSiteCell.cells.get(2);
    if (cached == null) {
      try {
        cached = CallSiteCell.keep(
            2,
            CallSiteCell.site(linkHandle(), MethodHandles.lookup(),
                "",
                linkStringType()),
            null);
      } catch (LinkageError thrown) {
        cached = CallSiteCell.keep(2, null, thrown);
      }
    }
    try {
      return (String) ((CallSite) cached.get()).getTarget().invokeExact(arg0, arg1);
    } catch (Throwable thrown) {
      throw CallSiteCell.pass(thrown);
    }
  }

  /**
   * Same pattern, using slot 3.
   */
  private static String linkedString2(int arg0, long arg1) {
    CallSiteCell cached = CallSiteCell.cells.get(3);
    if (cached == null) {
      try {
        cached = CallSiteCell.keep(
            3,
            CallSiteCell.site(linkHandle(), MethodHandles.lookup(),
                "",
                linkStringType()),
            null);
      } catch (LinkageError thrown) {
        cached = CallSiteCell.keep(3, null, thrown);
      }
    }
    try {
      return (String) ((CallSite) cached.get()).getTarget().invokeExact(arg0, arg1);
    } catch (Throwable thrown) {
      throw CallSiteCell.pass(thrown);
    }
  }

  /**
   * Same pattern, using slot 4.
   */
  private static String linkedString3(int arg0, long arg1) {
    CallSiteCell cached = CallSiteCell.cells.get(4);
    if (cached == null) {
      try {
        cached = CallSiteCell.keep(
            4,
            CallSiteCell.site(linkHandle(), MethodHandles.lookup(),
                "",
                linkStringType()),
            null);
      } catch (LinkageError thrown) {
        cached = CallSiteCell.keep(4, null, thrown);
      }
    }
    try {
      return (String) ((CallSite) cached.get()).getTarget().invokeExact(arg0, arg1);
    } catch (Throwable thrown) {
      throw CallSiteCell.pass(thrown);
    }
  }

  /**
   * Same pattern, using slot 5.
   */
  private static String linkedString4(int arg0, long arg1) {
    CallSiteCell cached = CallSiteCell.cells.get(5);
    if (cached == null) {
      try {
        cached = CallSiteCell.keep(
            5,
            CallSiteCell.site(linkHandle(), MethodHandles.lookup(),
                "",
                linkStringType()),
            null);
      } catch (LinkageError thrown) {
        cached = CallSiteCell.keep(5, null, thrown);
      }
    }
    try {
      return (String) ((CallSite) cached.get()).getTarget().invokeExact(arg0, arg1);
    } catch (Throwable thrown) {
      throw CallSiteCell.pass(thrown);
    }
  }

  /**
   * Same pattern, using slot 6.
   */
  private static String linkedString5(int arg0, long arg1) {
    CallSiteCell cached = CallSiteCell.cells.get(6);
    if (cached == null) {
      try {
        cached = CallSiteCell.keep(
            6,
            CallSiteCell.site(linkHandle(), MethodHandles.lookup(),
                "",
                linkStringType()),
            null);
      } catch (LinkageError thrown) {
        cached = CallSiteCell.keep(6, null, thrown);
      }
    }
    try {
      return (String) ((CallSite) cached.get()).getTarget().invokeExact(arg0, arg1);
    } catch (Throwable thrown) {
      throw CallSiteCell.pass(thrown);
    }
  }

  // Holds the linked value or the linkage error for one call site slot.
  private static final class CallSiteCell {

    /**
     * Seven slots: 0 and 2 to 6 for linkedString0 to linkedString5, and 1 for the bootstrap
     * handle.
     */
    static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray<>(7);

    final Object value;
    final LinkageError error;

    CallSiteCell(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static CallSiteCell keep(int index, Object value, LinkageError error) {
      // The compare-and-set stores a cell only into an empty slot, so racing threads all end up
      // using whichever cell was stored first, which may be another thread's.
      cells.compareAndSet(index, null, new CallSiteCell(value, error));
      return cells.get(index);
    }

    Object get() {
      // A cached failure is rethrown on every call, so a site that failed to link keeps failing
      // the same way.
      if (error != null) throw error;
      return value;
    }

    /**
     * args are (lookup, name, type), so args[2] is the expected MethodType. A result that is not a
     * CallSite, or whose target type differs, is rejected. Errors pass through unchanged, and
     * other throwables become BootstrapMethodError.
     */
    static Object site(MethodHandle bsm, Object... args) {
      try {
        Object site = bsm.invokeWithArguments(args);
        if (!(site instanceof CallSite)) throw new ClassCastException();
        if (!((CallSite) site).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
        return site;
      } catch (Error thrown) {
        throw thrown;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    static Object constant(MethodHandle bsm, Object... args) {
      try {
        // The bootstrap must take at least two parameters with a Lookup first; args[2] is treated
        // as the result Class, and the identity handle casts the bootstrap result to it.
        if (bsm.type().parameterCount() < 2 || bsm.type().parameterType(0) != MethodHandles.Lookup.class)
          throw new BootstrapMethodError();
        return MethodHandles.identity((Class<?>) args[2]).invoke(bsm.invokeWithArguments(args));
      } catch (Error thrown) {
        throw thrown;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    static LinkageError failure(ReflectiveOperationException thrown) {
      // A LinkageError cause is returned as is. Otherwise the later checks override the default,
      // so a NoSuchMethodException becomes a NoSuchMethodError with the same message, and the
      // cause is set to the original cause or to the exception itself.
      if (thrown.getCause() instanceof LinkageError) return (LinkageError) thrown.getCause();
      LinkageError linkage = new IncompatibleClassChangeError(thrown.getMessage());
      if (thrown instanceof IllegalAccessException) linkage = new IllegalAccessError(thrown.getMessage());
      if (thrown instanceof NoSuchMethodException) linkage = new NoSuchMethodError(thrown.getMessage());
      if (thrown instanceof NoSuchFieldException) linkage = new NoSuchFieldError(thrown.getMessage());
      linkage.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
      return linkage;
    }

    /**
     * The unchecked cast to T lets a checked throwable leave without being declared; the
     * RuntimeException return type lets callers write throw pass(...) so the compiler sees the
     * branch end.
     */
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      throw (T) thrown;
    }
  }

  /**
   * These static values are set when the class loads, and the results of admit, isHidden and the
   * sweep read them.
   */
  private static int offsetBase = Integer.reverse(Integer.MIN_VALUE);
  private static long encodedStrings = Long.reverse(-1152921504606846976L);
  private static int decodeSlots;
  private static int cacheCapacity;
  private static int defaultBlocked;
  private static int rejectFlag;
  private static int blockedFlag;
  private static int rejectedFlag;
  private static int allowedFlag;
  private static int loopbackFlag = 0 >>> 9 | 0 << -9;
  private static long maxAge;
  /**
   * ~64 + 1 equals -64 in two's complement, and an int shift uses only the low five bits of its
   * distance, so both shifts here move by zero bits.
   */
  private static int logFlag = (2 >>> 64 | 2 << ~64 + 1) & ~0;
  private static int logCode = Integer.reverse(0);
  private static int sessionFlag;
  private static long logSeed = Long.reverse(4011397905918149179L);
  private static int fileFlag;
  private static long logSeedTwo = Long.reverse(4011397905918149179L);
  private static int entryFlag;
  private static int deferredFlag;
  /**
   * With the distance masked to five bits, 64 >>> 69 shifts by 5 and 64 << -69 shifts by 27.
   */
  private static int indexOffset = 64 >>> 69 | 64 << -69;
  private static long probeIndex = Long.reverse(4011397905918149179L);
  private static int emptySizeInt = 24576 >>> 141 | 24576 << ~141 + 1;
  private static long emptySize = Long.reverse(4011397905918149179L);
  private static int baseCount = (536870912 >>> 93 | 536870912 << -93) & ~0;
  private static int loopStart;
  private static int copyStart = 2 >>> 129 | 2 << ~129 + 1;
  private static int capacity;
  /**
   * Holds Base64 ciphertexts that initStrings fills; decodedCache keeps each decrypted result at
   * the same index.
   */
  private static String[] encodedStrings2;
  private static int checkFlag;
  private static long windowSeed = Long.reverse(4011397905918149179L);
  private static int windowLength = 10240 >>> 75 | 10240 << -75;
  private static long windowMask = Long.reverse(-2041439993267797445L);
  private static long expiryMaskLow = Long.reverse(-3170534137668829184L);
  private static int loggedFlag;
  private static long expiryDuration = Long.reverse(-1152921504606846976L);
  private static int ignoredFlag = (0 >>> 165 | 0 << ~165 + 1) & ~0;
  private static int rawFlag = (0 >>> 235 | 0 << -235) & ~0;
  private static String[] decodedCache;
  private static int sweepFlag = (131072 >>> 145 | 131072 << -145) & ~0;
  private static int keepFlag;
  private static long cipherKey;

  static {
    // This block follows the field declarations in the class text, so it runs after their
    // initializers and overwrites some of them, such as logCode and ignoredFlag.
    defaultBlocked = Integer.reverse(0);
    rejectFlag = Integer.reverse(0);
    blockedFlag = Integer.reverse(-2147483648);
    rejectedFlag = Integer.reverse(-2147483648);
    allowedFlag = Integer.reverse(0);
    maxAge = Long.reverse(1711367858400788480L);
    logCode = Integer.reverse(0);
    sessionFlag = Integer.reverse(-2147483648);
    fileFlag = Integer.reverse(-2147483648);
    entryFlag = Integer.reverse(-2147483648);
    deferredFlag = Integer.reverse(1073741824);
    loopStart = Integer.reverse(-2147483648);
    capacity = Integer.reverse(1073741824);
    checkFlag = Integer.reverse(536870912);
    loggedFlag = Integer.reverse(-2147483648);
    ignoredFlag = Integer.reverse(0);
    rawFlag = Integer.reverse(0);
    keepFlag = Integer.reverse(0);
    // The array sizes must be set before the arrays are allocated, and encodedStrings2 must exist
    // before initStrings writes into it.
    cacheCapacity = Integer.reverse(1610612736);
    decodedCache = new String[cacheCapacity];
    decodeSlots = 201326592 >>> 249 | 201326592 << ~249 + 1;
    encodedStrings2 = new String[decodeSlots];
    // initStrings writes indexes 0 to 5, so decodeSlots must be at least 6; otherwise the error
    // escapes from class initialization.
    initStrings();
  }

  // Decrypts the encoded string at the given index once and caches the result.
  private static String a(int index, long key) throws InvalidAlgorithmParameterException,
      InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
    // The caller's key is XORed with two constants before use, so the same mixing has to be
    // applied wherever these keys are produced.
    key = key ^ 0x2bL ^ 0x23d2b09ab951783L;
    // Each index is decrypted at most once; later calls return the cached string.
    if (decodedCache[index] == null) {
      Cipher cipher;
      SecretKeyFactory keyFactory;
      try {
        cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
        keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
      } catch (Exception e) {
        throw new RuntimeException(StringDecoderSeven.E(
            "",
            (byte) 89, 69));
      }
      // The key is split big-endian, with k[i] the i-th byte from the most significant end; for
      // example, 0x0102030405060708 gives {1, 2, 3, 4, 5, 6, 7, 8}.
      byte[] k = new byte[8];
      k[0] = (byte) (key >>> 56);
      for (int i = 1; i < 8; i++) {
        k[i] = (byte) ((key << i * 8) >>> 56);
      }
      // An eight-byte all-zero IV matches DES's eight-byte block.
      cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(k)),
          new IvParameterSpec(new byte[8]));
      // The text is Base64-decoded, decrypted, then read as UTF-8.
      decodedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings2[index])), StandardCharsets.UTF_8);
    }
    return decodedCache[index];
  }

  @SuppressWarnings("resource")
  private static void initStrings() {
    try {
      // The key is mixed with the same constant that a() applies, then split into bytes the same
      // way.
      cipherKey = -2575215360175581753L;
      long key = cipherKey ^ 0x23d2b09ab951783L;
      Cipher c = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
      SecretKeyFactory skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
      byte[] k = new byte[8];
      k[0] = (byte) (key >>> 56);
      for (int i = 1; i < 8; i++) {
        k[i] = (byte) ((key << i * 8) >>> 56);
      }
      c.init(Cipher.DECRYPT_MODE, skf.generateSecret(new DESKeySpec(k)), new IvParameterSpec(new byte[8]));
      // The loop bound is 1, so only i = 0 runs, and case 0 fills slots 0 to 5.
      for (int i = 0; i < 1; i++) {
        switch (i) {
          case 0:
            encodedStrings2[0] =
                AddressStrings.D("", (byte) 62, 68);
            encodedStrings2[1] =
                StringDecoderC3.D("", (byte) 62, 68);
            encodedStrings2[2] =
                StringCipherG.F("", (byte) 62, 70);
            encodedStrings2[3] =
                StringDecoderJ.B("", (byte) 62, 66);
            encodedStrings2[4] =
                StringDecoderJ.A("", (byte) 62, 65);
            encodedStrings2[5] =
                StringDecoderA.F("", (byte) 62, 70);
            break;
          case 1:
            encodedStrings2[0] =
                StringDecoderJ.F("", (byte) 62, 70);
            encodedStrings2[1] =
                StringDecoderJ.F("", (byte) 62, 70);
            encodedStrings2[2] =
                ErrorMessages3.D("", (byte) 62, 68);
            encodedStrings2[3] =
                AddressStrings.B("", (byte) 62, 66);
            encodedStrings2[4] =
                StringDecoderI.F("", (byte) 62, 70);
            encodedStrings2[5] =
                StringDecoderC2.F("", (byte) 62, 70);
            break;
          case 2:
            encodedStrings2[0] =
                StringDecoderI.F("", (byte) 62, 70);
            break;
          case 4:
            encodedStrings2[0] =
                StringDecoderD.B("", (byte) 62, 66);
            break;
        }
      }
    } catch (Throwable e) {
      // Every throwable is rethrown unchanged through rethrow, so checked crypto exceptions escape
      // this method without being declared.
      throw rethrow(e);
    }
  }

  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable e) throws T {
    throw (T) e;
  }
}
