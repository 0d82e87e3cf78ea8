/*
 * Keeps per-name player entries in a concurrent map and removes those whose timestamp has passed
 * the timeout, using a repeating task started in the constructor. It also maps each client
 * connection to one channel-init context, and queues pending address and name messages that
 * callers take out in batches under an atomic draining flag. The exception messages are built by
 * call sites that are linked on first use through bootstrap to method a, which decrypts strings
 * from encodedStrings and caches them in stringIndices. The static initializer must fill both
 * tables before any of those call sites runs.
 */
package com.prisarel.antibot;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;

import javax.annotation.Nullable;

public class Storage {

  /**
   * Keyed by player name; the values are created lazily by entryFactory in obtainEntry.
   */
  private final Map<String, PlayerSession> entries = new ConcurrentHashMap<>();
  /**
   * At most one context per connection; createSession throws when a connection already had one.
   */
  private final Map<ClientConnection2, ChannelInitContext> sessions = new ConcurrentHashMap<>();
  /**
   * Messages queued by addPending until drainPending moves a batch into readyEntries.
   */
  private final Set<BotMessage> pendingAddresses = ConcurrentHashMap.newKeySet();
  private final Set<BotMessage> readyEntries = ConcurrentHashMap.newKeySet();
  /**
   * Guards drainPending so that a batch is handed out again only after resetDraining or
   * resetPending sets this flag back.
   */
  private final AtomicBoolean draining = new AtomicBoolean();
  private final ConnectionSession scheduler;

  public Storage(TaskScheduler taskScheduler) {
    // The sweep treats getLevel() as a millisecond timestamp and skips values of 0 or below. For
    // example, with a 10-minute timeout, an entry stamped 600000 ms before now is removed.
    // Removing through the ConcurrentHashMap iterator is allowed while other threads read or write
    // the map.
    this.scheduler = taskScheduler.scheduleRepeating(() -> {
      if (entries.isEmpty()) {
        return;
      }
      long now = System.currentTimeMillis();
      Iterator<PlayerSession> entryIterator = entries.values().iterator();
      while (entryIterator.hasNext()) {
        long time = entryIterator.next().getLevel();
        if (time > 0 && now - time >= TimeUnit.MINUTES.toMillis(entryTimeoutMinutes)) {
          entryIterator.remove();
        }
      }
    }, taskInitialDelay, taskPeriod, TimeUnit.SECONDS);
  }

  public void tickScheduler() {
    scheduler.disconnect();
  }

  public void clearEntries() {
    entries.clear();
  }

  public int entryCount() {
    return entries.size();
  }

  /**
   * Returns null when no ACTIVE entry has this name, and a list of the matches otherwise. Once
   * more than expectedLimit matches are found, it returns an empty list. For example, with a limit
   * of 1, the first match starts the list and the second returns an empty list. The first match is
   * added without checking the limit.
   */
  @Nullable
  public List<PlayerSession> findEntriesByName(String name, int expectedLimit) {
    List<PlayerSession> result = null;
    for (PlayerSession entry : entries.values()) {
      if (entry.getHandler() != ActionResult.ACTIVE || !name.equals(entry.getName())) {
        continue;
      }
      if (result == null) {
        result = new ArrayList<>();
      } else if (result.size() >= expectedLimit) {
        return Collections.emptyList();
      }
      result.add(entry);
    }
    return result;
  }

  public PlayerSession obtainEntry(String name) {
    // computeIfAbsent creates and stores a new entry atomically, so concurrent callers with the
    // same name share one instance.
    PlayerSession entry = this.entries.computeIfAbsent(name, entryFactory);
    // An entry is touched unless its level equals emptyMarkerHigh.
    if (entry.getLevel() != emptyMarkerHigh) {
      entry.touch();
    }
    return entry;
  }

  private static final Function<String, PlayerSession> entryFactory;

  private static long taskInitialDelay = Long.reverse(-1152921504606846976L);

  public void removeEntry(String name) {
    entries.remove(name);
  }

  public boolean containsEntry(String name) {
    return entries.containsKey(name);
  }

  private static long taskPeriod = Long.reverse(-1152921504606846976L);
  private static long emptyMarkerLow = Long.reverse(-1L);
  private static long emptyMarkerHigh = Long.reverse(-1L);
  private static String[] stringIndices;
  private static int siteKeyIndex = (0 >>> 60 | 0 << ~60 + 1) & -1;
  private static long cipherSeed;

  /**
   * The address is wrapped in IpAddress2 before it is paired with the name, and duplicate pairs
   * collapse in the set according to BotMessage equality.
   */
  public void addPending(InetAddress address, String name) {
    pendingAddresses.add(new BotMessage(IpAddress2.of(address), name));
  }

  public void resetDraining() {
    draining.set(drainFlag != 0);
  }

  /**
   * The new context is put into the map before the old one is checked. If an old one existed, the
   * exception is thrown while the new context stays stored, and the old one is not closed.
   */
  public ChannelInitContext createSession(ClientConnection2 clientConnection2, PlayerSession PlayerSession) {
    ChannelInitContext session = new ChannelInitContext(
        clientConnection2,
        clientConnection2.getName(),
        StringCodec.formatAddress(clientConnection2.getSocketAddress().getAddress()));
    session.setSession(PlayerSession);
    ChannelInitContext old = sessions.put(clientConnection2, session);
    if (old != null) {
      // The message joins the connection name, the new session and the old session, with text
      // pieces fetched through the site helpers.
      throw new IllegalStateException(
          site0(siteKeyIndex, secretKeyHigh ^ keyLongD)
              + clientConnection2.getName()
              + site1(keyIntA, siteKeyHigh ^ siteKeyLow)
              + session
              + site2(keyBitsMask & keyIntB, keyLongB)
              + old);
    }
    return session;
  }

  /**
   * Closes the removed context before returning it, so callers get a context that has already been
   * closed, or null if none was stored.
   */
  @Nullable
  public ChannelInitContext removeSession(ClientConnection2 clientConnection2) {
    ChannelInitContext session = sessions.remove(clientConnection2);
    if (session != null) {
      session.close();
    }
    return session;
  }

  @Nullable
  public ChannelInitContext findSession(ClientConnection2 clientConnection2) {
    return sessions.get(clientConnection2);
  }

  /**
   * Same lookup as findSession, but a missing context is treated as an error and the message
   * includes the connection name.
   */
  public ChannelInitContext requireSession(ClientConnection2 clientConnection2) {
    ChannelInitContext session = findSession(clientConnection2);
    if (session == null) {
      throw new IllegalStateException(site3(stringKeyShift, keyLongC) + clientConnection2.getName());
    }
    return session;
  }

  /**
   * Clears the handed-out batch and sets the flag, so the next drainPending call refills
   * readyEntries from the queue.
   */
  public void resetPending() {
    readyEntries.clear();
    draining.set(drainFlagAlt != 0);
  }

  public int pendingCount() {
    return pendingAddresses.size();
  }

  private static int alphabetLimit = Integer.reverse(536870912);

  private static long secretKeyHigh = Long.reverse(8653189725948551826L);
  private static long keyLongD = Long.reverse(4467570830351532032L);
  private static int keyIntA = Integer.reverse(Integer.MIN_VALUE);
  private static long siteKeyHigh = Long.reverse(8653189725948551826L);

  /**
   * Returns null when nothing is pending or when the flag was already set; getAndSet sets the flag
   * in the same step, so concurrent callers cannot both pass. The set returned is the readyEntries
   * field itself, not a copy, and it stays in use until resetPending clears it.
   */
  @Nullable
  public Set<BotMessage> drainPending() {
    if (pendingAddresses.isEmpty() || draining.getAndSet(drainFlagB != 0)) {
      return null;
    }
    // The set is refilled only after it has been cleared, so a leftover batch is returned again as
    // it stands. Each item moved is removed from the pending queue, up to pendingBatchSize items.
    if (readyEntries.isEmpty()) {
      int size = pendingBatchSize;
      Iterator<BotMessage> iterator = pendingAddresses.iterator();
      while (iterator.hasNext() && readyEntries.size() < size) {
        readyEntries.add(iterator.next());
        iterator.remove();
      }
    }
    return readyEntries;
  }

  @Nullable
  public PlayerSession findEntry(String name) {
    PlayerSession entry = entries.get(name);
    if (entry != null && entry.getLevel() != emptyMarkerLow) {
      entry.touch();
    }
    return entry;
  }

  private static long siteKeyLow = Long.reverse(4467570830351532032L);
  private static int keyBitsMask = Integer.reverse(1073741824);
  private static int keyIntB = -1 >>> 44 | -1 << -44;
  private static long keyLongB = Long.reverse(5050310024052155026L);

  private static String[] encodedStrings;
  private static int stringKeyShift = 50331648 >>> 248 | 50331648 << ~248 + 1;

  private static long keyLongC = Long.reverse(5050310024052155026L);

  private static int monitorSlotCount = (64 >>> 132 | 64 << ~132 + 1) & -1;

  private static int drainFlagB = Integer.reverse(Integer.MIN_VALUE);
  private static int pendingBatchSize = Integer.reverse(-65536);

  private static int drainFlagAlt = Integer.reverse(0);
  private static int drainFlag = Integer.reverse(0);

  private static long entryTimeoutMinutes = Long.reverse(-6917529027641081856L);

  static {
    // stringIndices caches decrypted text by index and encodedStrings holds the Base64
    // ciphertexts; both are sized before loadEncodedStrings writes to them.
    stringIndices = new String[alphabetLimit];
    encodedStrings = new String[monitorSlotCount];
    loadEncodedStrings();
    // Assigned after the tables are loaded, so if loading throws, class initialization fails and
    // no Storage can be built.
    entryFactory = name -> new PlayerSession();
  }

  // Fills the table of encoded strings read by the decryptor
  private static void loadEncodedStrings() {
    try {
      cipherSeed = 5279516950101387294L;
      // The DES key comes from this salt: its eight bytes are taken from the most significant
      // down, so a salt of 0x0102030405060708 gives the key bytes 01 to 08.
      long siteSalt = cipherSeed ^ 0x2e25def098e1d04dL;
      javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance(
          new String(new byte[] {}, StandardCharsets.UTF_8));
      javax.crypto.SecretKeyFactory keyFactory = javax.crypto.SecretKeyFactory.getInstance(
          new String(new byte[] {}, StandardCharsets.UTF_8));
      byte[] keyBytes = new byte[8];
      keyBytes[0] = (byte) (siteSalt >>> 56);
      for (int i = 1; i < 8; ++i) {
        keyBytes[i] =
            (byte) (siteSalt << i * 8 >>> 56);
      }
      // Mode 2 is Cipher.DECRYPT_MODE, used here with an all-zero eight-byte IV.
      cipher.init(
          2,
          keyFactory.generateSecret(
              new javax.crypto.spec.DESKeySpec(keyBytes)),
          new javax.crypto.spec.IvParameterSpec(new byte[8]));
      // The loop runs once for each pass value below stringSalt, and the switch picks the decode
      // calls that fill the slots for that pass.
      int stringSalt = 1;
      for (int pass = 0; pass < stringSalt; ++pass) {
        switch (pass) {
          case 1:
            encodedStrings[0] = StringDecoder9.decode("", (byte)86, 65);
            encodedStrings[1] = StringDecoder21.decode("", (byte)86, 68);
            encodedStrings[2] = StringDecoder06.decode("", (byte)86, 68);
            encodedStrings[3] = StringDecoder3.decode("", (byte)86, 67);
            break;
          case 0:
            encodedStrings[0] = Descriptor.decode("", (byte)86, 66);
            encodedStrings[1] = StringDecoder102.decode("", (byte)86, 66);
            encodedStrings[2] = StringDecoder15.decode("", (byte)86, 66);
            encodedStrings[3] = StringDecoder8.decode("", (byte)86, 69);
            break;
          case 2:
            encodedStrings[0] = ErrorMessages.decode("", (byte)86, 65);
            break;
          case 4:
            encodedStrings[0] = StringDecoder06.decode("", (byte)86, 68);
            break;
        }
      }
    } catch (Throwable thrown) {
      // Passes any failure on unchanged through rethrow, so checked exceptions also abort static
      // initialization.
      throw rethrow(thrown);
    }
  }

  // Decrypts the encoded string at the given index and caches the result
  private static String a(int stringIndex, long callSiteKey) throws InvalidAlgorithmParameterException, java.security.InvalidKeyException, java.security.spec.InvalidKeySpecException, javax.crypto.BadPaddingException, javax.crypto.IllegalBlockSizeException {
    // The key is mixed from the per-call key and two constants, so each call site supplies its own
    // key.
    long dynamicKey = callSiteKey ^ 0x7cL ^ 0x2e25def098e1d04dL;
    // The cache is checked by index only, so the key given on the first call for an index decides
    // the text that later calls get.
    if (stringIndices[stringIndex] == null) {
      javax.crypto.Cipher cipher = null;
      javax.crypto.SecretKeyFactory keyFactory = null;
      try {
        cipher =
            javax.crypto.Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
        keyFactory =
            javax.crypto.SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
      } catch (Exception e) {
        throw new RuntimeException(StringDecoder21.decodeMessage("", (byte)4, 67));
      }
      byte[] keyBytes = new byte[8];
      keyBytes[0] = (byte) (dynamicKey >>> 56);
      for (int i = 1; i < 8; ++i) {
        keyBytes[i] =
            (byte) (dynamicKey << i * 8 >>> 56);
      }
      cipher.init(
          2,
          keyFactory.generateSecret(
              new javax.crypto.spec.DESKeySpec(keyBytes)),
          new javax.crypto.spec.IvParameterSpec(new byte[8]));
      // Base64 text is decoded to bytes, decrypted with DES under the derived key, and read back
      // as UTF-8.
      stringIndices[stringIndex] =
          new String(
              cipher.doFinal(Base64.getDecoder().decode(encodedStrings[stringIndex])),
              StandardCharsets.UTF_8);
    }
    return stringIndices[stringIndex];
  }

  // Bootstrap method for the string lookup call sites
  private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
    try {
      // Resolves a static method of Storage by name and descriptor, adapts it to the call site's
      // type with asType, and wraps it in a MutableCallSite. Any failure is rethrown with the
      // requested name and type in the message.
      return new MutableCallSite(lookup.findStatic(Storage.class,
          new String(new byte[] {97}, StandardCharsets.UTF_8),
          MethodType.fromMethodDescriptorString(Descriptor.decodeDescriptor("", (byte)75, 70),
              Storage.class.getClassLoader()))
          .asType(type));
    } catch (Exception e) {
      throw new RuntimeException(StringDecoder3.decodeMessage("", (byte)75, 68) + name
          + TextDecoder.decode("", (byte)75, 66) + type.toString(), e);
    }
  }

  /**
   * Casts to a generic throwable type so that checked exceptions escape without being declared;
   * the return type lets callers write throw rethrow(t).
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

  /**
   * Links on first use into cell 0, with handle0 as the factory and type1 as the expected type. A
   * linkage failure is stored as well, so every later call rethrows the same error instead of
   * trying again.
   */
  private static String site0(int index, long key) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
    if (linked == null) {
      try {
        linked =
            CallSiteLinkage.keep(
                0,
                CallSiteLinkage.site(
                    handle0(),
                    MethodHandles.lookup(),
                    "",
                    type1()),
                null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(0, null, error);
      }
    }
    try {
      return (String)
          ((java.lang.invoke.CallSite) linked.get())
              .getTarget()
              .invokeExact(index, key);
    } catch (Throwable t) {
      throw CallSiteLinkage.pass(t);
    }
  }

  /**
   * Cell 1 caches the factory handle for all four site helpers. Its lookup shape, from type0,
   * matches the signature of bootstrap.
   */
  private static MethodHandle handle0() {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
    if (linked == null) {
      try {
        linked =
            CallSiteLinkage.keep(
                1,
                MethodHandles.lookup()
                    .findStatic(
                        Storage.class,
                        "",
                        type0()),
                null);
      } catch (ReflectiveOperationException error) {
        // Reflective failures are turned into the matching LinkageError so that they can be stored
        // in the cell.
        linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(1, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType type0() {
    Class<?>[] params = new Class<?>[3];
    params[0] = MethodHandles.Lookup.class;
    params[1] = String.class;
    params[2] = MethodType.class;
    return MethodType.methodType(Object.class, params);
  }

  private static MethodType type1() {
    Class<?>[] params = new Class<?>[2];
    params[0] = int.class;
    params[1] = long.class;
    return MethodType.methodType(String.class, params);
  }

  /**
   * Same pattern as site0 but uses cell 2.
   */
  private static String site1(int index, long key) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
    if (linked == null) {
      try {
        linked =
            CallSiteLinkage.keep(
                2,
                CallSiteLinkage.site(
                    handle0(),
                    MethodHandles.lookup(),
                    "",
                    type1()),
                null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(2, null, error);
      }
    }
    try {
      return (String)
          ((java.lang.invoke.CallSite) linked.get())
              .getTarget()
              .invokeExact(index, key);
    } catch (Throwable t) {
      throw CallSiteLinkage.pass(t);
    }
  }

  /**
   * Same pattern as site0 but uses cell 3.
   */
  private static String site2(int index, long key) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
    if (linked == null) {
      try {
        linked =
            CallSiteLinkage.keep(
                3,
                CallSiteLinkage.site(
                    handle0(),
                    MethodHandles.lookup(),
                    "",
                    type1()),
                null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(3, null, error);
      }
    }
    try {
      return (String)
          ((java.lang.invoke.CallSite) linked.get())
              .getTarget()
              .invokeExact(index, key);
    } catch (Throwable t) {
      throw CallSiteLinkage.pass(t);
    }
  }

  /**
   * Same pattern as site0 but uses cell 4.
   */
  private static String site3(int index, long key) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
    if (linked == null) {
      try {
        linked =
            CallSiteLinkage.keep(
                4,
                CallSiteLinkage.site(
                    handle0(),
                    MethodHandles.lookup(),
                    "",
                    type1()),
                null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(4, null, error);
      }
    }
    try {
      return (String)
          ((java.lang.invoke.CallSite) linked.get())
              .getTarget()
              .invokeExact(index, key);
    } catch (Throwable t) {
      throw CallSiteLinkage.pass(t);
    }
  }

  /**
   * Holds, per cell index, either a linked value or the LinkageError from the attempt, so a link
   * is resolved once and its result or failure is reused.
   */
  private static final class CallSiteLinkage {
    static final java.util.concurrent.atomic.AtomicReferenceArray<CallSiteLinkage> cells =
        new java.util.concurrent.atomic.AtomicReferenceArray<>(5);
    final Object value;
    final LinkageError error;

    CallSiteLinkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
      // compareAndSet lets only the first writer store a result; reading the cell back means
      // racing threads all use that same stored result.
      cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
      return cells.get(cell);
    }

    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * Calls the factory with the lookup, name and type. It accepts the result only if it is a
     * CallSite whose target type equals the requested type in args[2]. Errors pass through, and
     * any other throwable is wrapped in BootstrapMethodError.
     */
    static Object site(MethodHandle factory, Object... args) {
      try {
        Object linked = factory.invokeWithArguments(args);
        if (!(linked instanceof java.lang.invoke.CallSite))
          throw new ClassCastException();
        if (!((java.lang.invoke.CallSite) linked)
            .getTarget()
            .type()
            .equals(args[2]))
          throw new java.lang.invoke.WrongMethodTypeException();
        return linked;
      } catch (Error error) {
        throw error;
      } catch (Throwable throwable) {
        throw new BootstrapMethodError(throwable);
      }
    }

    /**
     * Requires a factory whose first parameter is a Lookup and which takes at least two
     * parameters. The result is passed through an identity handle of the class in args[2], which
     * casts it to that class.
     */
    static Object constant(MethodHandle factory, Object... args) {
      try {
        if (factory.type().parameterCount() < 2
            || factory
                    .type()
                    .parameterType(0)
                != MethodHandles.Lookup.class)
          throw new BootstrapMethodError();
        return MethodHandles.identity(
                (Class<?>) args[2])
            .invoke(
                factory.invokeWithArguments(args));
      } catch (Error error) {
        throw error;
      } catch (Throwable throwable) {
        throw new BootstrapMethodError(throwable);
      }
    }

    /**
     * A LinkageError cause is returned as it is. Otherwise the exception kind decides the error:
     * IllegalAccessException gives IllegalAccessError, NoSuchMethodException gives
     * NoSuchMethodError, NoSuchFieldException gives NoSuchFieldError, and any other gives
     * IncompatibleClassChangeError.
     */
    static LinkageError failure(ReflectiveOperationException reflectiveException) {
      if (reflectiveException.getCause() instanceof LinkageError)
        return (LinkageError) reflectiveException.getCause();
      LinkageError linkageError = new IncompatibleClassChangeError(reflectiveException.getMessage());
      if (reflectiveException instanceof IllegalAccessException)
        linkageError = new IllegalAccessError(reflectiveException.getMessage());
      if (reflectiveException instanceof NoSuchMethodException)
        linkageError = new NoSuchMethodError(reflectiveException.getMessage());
      if (reflectiveException instanceof NoSuchFieldException)
        linkageError = new NoSuchFieldError(reflectiveException.getMessage());
      linkageError.initCause(
          reflectiveException.getCause() == null ? reflectiveException : reflectiveException.getCause());
      return linkageError;
    }

    /**
     * Same unchecked rethrow as Storage.rethrow, used by the site helpers for throwables from
     * invokeExact.
     */
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      throw (T) t;
    }
  }
}
