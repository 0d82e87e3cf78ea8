/*
 * Keeps a map of CacheEntry records keyed by string, one SessionHandle per AntiBotPlayer, and a
 * queue of address and nickname records that callers drain in bounded batches. getOrCreateEntry
 * and findEntry stamp activity on entries, and a repeating scheduler task removes entries that
 * have been idle past a limit in minutes. Queued records move into a pending set through
 * pollPending, which is gated by an atomic flag that resetFlag and resetPending write again.
 * Exception message texts come from a static table of Base64 ciphertexts, decrypted on first use
 * by a Cipher keyed through a DESKeySpec and cached per index, and reached through call sites that
 * are linked lazily and stored in CallLinkage cells.
 */
package com.prisarel.antibot;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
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
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Function;

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class AddressCache {

    private static long stringKey;
    private static long decodedStrings = Long.reverse(-1152921504606846976L);
    private static long encodedStrings = Long.reverse(-1152921504606846976L);
    private static long encodedStrings2 = Long.reverse(-1L);
    private static long driverNameIndex = Long.reverse(-1L);
    private static long flagV = Long.reverse(-6917529027641081856L);
    /**
     * The two shifts form a rotation, because int shifts use only the low five bits of their count
     * and ~233 + 1 equals -233.
     */
    private static int countW = 2048 >>> 233 | 2048 << ~233 + 1;
    private static int encodedSize = 128 >>> 229 | 128 << ~229 + 1;
    /**
     * Cache of decrypted texts, filled lazily by a; a null slot means that index has not been
     * decrypted yet.
     */
    private static String[] decryptedStrings = new String[countW];
    /**
     * Base64 ciphertexts indexed like decryptedStrings; a reads slot idx, so every index passed to
     * it must be below this array's length.
     */
    private static String[] encryptedStrings = new String[encodedSize];
    /**
     * Gate for pollPending, which swaps it atomically and returns null when its earlier value was
     * true; resetFlag and resetPending are the only other writers.
     */
    private final AtomicBoolean flushing;
    /**
     * Records added by addAddress; because this is a set, a record equal to one already queued is
     * kept only once.
     */
    private final Set<AddressRecord> addressQueue;
    /**
     * Batch returned by pollPending. It is refilled only while empty, so the current batch must be
     * cleared through resetPending before the next one is taken.
     */
    private final Set<AddressRecord> pendingQueue;
    private final Map<String, CacheEntry> entries = new ConcurrentHashMap<>();
    /**
     * Holds at most one handle per player, added by openSession and removed by closeSession.
     */
    private final Map<AntiBotPlayer, SessionHandle> sessions = new ConcurrentHashMap<>();

    private final TaskContext cleaner;

    /**
     * Same lookup as getSession, but a missing session raises IllegalStateException whose message
     * ends with the player's display name.
     */
    public SessionHandle requireSession(AntiBotPlayer player) {
        SessionHandle handle = this.getSession(player);

        if (handle == null) {
            throw new IllegalStateException(linkedText0(maskO, maskP ^ seedQ) + player.getDisplayName());
        } else {
            return handle;
        }
    }

    public void clearEntries() {
        this.entries.clear();
    }

    public void removeEntry(String key) {
        this.entries.remove(key);
    }

    @Nullable
    public SessionHandle closeSession(AntiBotPlayer player) {
        // Removing the handle before detaching means a second call for the same player returns
        // null and detaches nothing.
        SessionHandle handle = this.sessions.remove(player);

        if (handle != null) {
            handle.detach();
        }

        return handle;
    }

    public AddressCache(Scheduler scheduler) {
        this.addressQueue = ConcurrentHashMap.newKeySet();
        this.pendingQueue = ConcurrentHashMap.newKeySet();
        this.flushing = new AtomicBoolean();
        // Idle sweep, scheduled with the two delay fields in seconds; it runs until shutdown
        // disconnects it.
        this.cleaner = scheduler.scheduleRepeating(() -> {
            if (this.entries.isEmpty()) {
                return;
            }

            long now = System.currentTimeMillis();

            // Removing through the iterator of a ConcurrentHashMap values view is supported and
            // does not disturb other threads using the map.
            for (Iterator<CacheEntry> iterator = this.entries.values().iterator(); iterator.hasNext(); ) {
                long lastActivity = iterator.next().getLastActivity();

                // An entry with last activity 0 or below never expires. For example, with a 5
                // minute limit, an entry last active at 1,000,000 ms is removed by the first run
                // at or after 1,300,000 ms.
                if (lastActivity > 0L && now - lastActivity >= TimeUnit.MINUTES.toMillis(flagV)) {
                    iterator.remove();
                }
            }
        }, decodedStrings, encodedStrings, TimeUnit.SECONDS);
    }

    public void shutdown() {
        // Only the sweep stops; entries and sessions stay in their maps.
        this.cleaner.disconnect();
    }

    public SessionHandle openSession(AntiBotPlayer player, CacheEntry listener) {
        // Requires the player to have an address; the formatted address and the display name are
        // fixed into the handle when it is created.
        SessionHandle handle = new SessionHandle(
                player, player.getDisplayName(), AddressFormatter.format(player.requireAddress().getAddress())
        );

        handle.setListener(listener);

        // The put runs before the check, so when a session already exists the new handle is in the
        // map at the moment the exception is thrown.
        SessionHandle previous = this.sessions.put(player, handle);

        if (previous != null) {
            throw new IllegalStateException(linkedText1(cachedLinks, keyLowPart ^ maskH2) + player.getDisplayName() +
                linkedText2(keyMidPart, nullCountJ ^ seedLowA) + handle +
                linkedText3(seedL, seedM ^ flagN) + previous);
        }

        return handle;
    }

    private static void initStrings() {
        try {
            // Seeds the key that the loop below turns into eight key bytes.
            stringKey = 8488007366421808190L;

            long k1 = stringKey ^ 0x2323395ef7060b0fL;
            Cipher c = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory f = SecretKeyFactory.getInstance(
                new String(new byte[]{}, StandardCharsets.UTF_8)
            );

            // Packs k1 big-endian: b1[0] is the top byte, and for i = 1 the shift left by 8 then
            // right by 56 leaves the second highest byte.
            byte[] b1 = new byte[8];
            b1[0] = (byte) (k1 >>> 56);
            for (int i = 1; i < 8; i++) {
                b1[i] = (byte) (k1 << i * 8 >>> 56);
            }

            // Mode 2 is Cipher.DECRYPT_MODE, used with an all-zero IV.
            c.init(2, f.generateSecret(new DESKeySpec(b1)), new IvParameterSpec(new byte[8]));

            // With tableCount at 1 the loop body runs once, with i2 = 0.
            int tableCount = 1;
            for (int i2 = 0; i2 < tableCount; i2++) {
                switch (i2) {
                    case 0:
                        encryptedStrings[0] =
                                StringDecoderA.decode("", (byte) 37, 65);
                        encryptedStrings[1] =
                                EncodedStringsD.decode("", (byte) 37, 65);
                        encryptedStrings[2] =
                                EncodedStringTable3.unscramble("", (byte) 37, 67);
                        encryptedStrings[3] =
                                EncodedStringTable1.restore("", (byte) 37, 70);
                        break;
                    case 1:
                        encryptedStrings[0] =
                                CredentialTexts.reveal("", (byte) 37, 69);
                        encryptedStrings[1] =
                                EncodedStringTable4.unscramble("", (byte) 37, 67);
                        encryptedStrings[2] =
                                StringCipherG.decipher("", (byte) 37, 68);
                        encryptedStrings[3] =
                                ChannelIdentifierFactory.restore("", (byte) 37, 70);
                        break;
                    case 2:
                        encryptedStrings[0] =
                                DescriptorDecoder.unmask("", (byte) 37, 66);
                        break;
                    case 4:
                        encryptedStrings[0] =
                                EncodedStringTable10.unscramble("", (byte) 37, 67);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable ex) {
            // rethrowUnchecked throws the original Throwable unchanged, so a failure here surfaces
            // as an error in class initialisation.
            throw rethrowUnchecked(ex);
        }
    }

    public void addAddress(InetAddress address, String nickname) {
        // Only queues the record; it reaches callers through pollPending.
        this.addressQueue.add(new AddressRecord(
            IpAddress.fromInetAddress(address), nickname
        ));
    }

    @Nullable
    public SessionHandle getSession(AntiBotPlayer player) {
        return this.sessions.get(player);
    }

    /**
     * Collects PENDING entries whose last message equals message. The result is null when none
     * match, and an empty list once more than max match. With max 2, the first match creates the
     * list, the second is added at size 1, and the third finds size 2 and returns empty. With max
     * 0 a single match is still returned, because the size check is skipped when the list is first
     * created.
     */
    @Nullable
    public List<CacheEntry> findEntries(String message, int max) {
        List<CacheEntry> result = null;

        for (CacheEntry entry : this.entries.values()) {
            if (entry.getStatus() == GuardAction2.PENDING && message.equals(entry.getLastMessage())) {
                if (result == null) {
                    result = new ArrayList<>();
                } else if (result.size() >= max) {
                    return Collections.emptyList();
                }

                result.add(entry);
            }
        }

        return result;
    }

    public void resetPending() {
        // Clears the handed-out batch so the next pollPending call refills it from addressQueue.
        this.pendingQueue.clear();
        this.flushing.set(keyHighPart != 0);
    }

    public CacheEntry getOrCreateEntry(String key) {
        // The shared entryFactory creates an entry only when the key is absent, atomically for
        // that key.
        CacheEntry entry = this.entries.computeIfAbsent(key, entryFactory);

        // An entry whose last activity equals the driverNameIndex sentinel keeps its timestamp;
        // any other entry is stamped with the current time.
        if (entry.getLastActivity() != driverNameIndex) {
            entry.markNow();
        }

        return entry;
    }

    // Linked by name through the call-site bootstrap below
    private static String a(int idx, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key comes from the seed argument XORed with two constants and is packed into bytes
        // the same way as in initStrings, so each call site's seed selects its key.
        long k1 = seed ^ 0x66L ^ 0x2323395ef7060b0fL;

        // Decrypts only on the first request for an index; later calls return the cached text.
        if (decryptedStrings[idx] == null) {
            Cipher c;
            SecretKeyFactory f;

            try {
                c = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                f = SecretKeyFactory.getInstance(
                    new String(new byte[]{}, StandardCharsets.UTF_8)
                );
            } catch (Exception ex) {
                throw new RuntimeException(EncodedStringTable10.unscramble("", (byte) 36, 67));
            }

            byte[] b1 = new byte[8];
            b1[0] = (byte) (k1 >>> 56);
            for (int i = 1; i < 8; i++) {
                b1[i] = (byte) (k1 << i * 8 >>> 56);
            }

            c.init(2, f.generateSecret(new DESKeySpec(b1)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the ciphertext, decrypts it and decodes the result as UTF-8 before
            // caching it.
            decryptedStrings[idx] = new String(c.doFinal(Base64.getDecoder().decode(encryptedStrings[idx])), StandardCharsets.UTF_8);
        }

        return decryptedStrings[idx];
    }

    public boolean containsEntry(String key) {
        return this.entries.containsKey(key);
    }

    public void resetFlag() {
        this.flushing.set(seedHighA != 0);
    }

    @Nullable
    public Set<AddressRecord> pollPending() {
        // When addressQueue is empty the flag is not touched, because of short-circuit evaluation.
        // Otherwise getAndSet lets only one of several racing callers see the earlier value.
        if (this.addressQueue.isEmpty() || this.flushing.getAndSet(countR != 0)) {
            return null;
        }

        if (this.pendingQueue.isEmpty()) {
            // For example, with a limit of 3 and five queued records, three move into pendingQueue
            // and two stay queued, so pendingCount then reports 2.
            int batchLimit = cacheSize;

            for (Iterator<AddressRecord> iterator = this.addressQueue.iterator(); iterator.hasNext();) {
                // Checked before next(), so no record leaves addressQueue once the batch is full.
                if (this.pendingQueue.size() >= batchLimit) {
                    break;
                }

                this.pendingQueue.add(iterator.next());
                iterator.remove();
            }
        }

        // Returns the live set rather than a copy, so later clearing through resetPending is
        // visible to the holder.
        return this.pendingQueue;
    }

    /**
     * Counts only records still waiting in addressQueue, not the batch already handed out.
     */
    public int pendingCount() {
        return this.addressQueue.size();
    }

    // Bootstrap that binds a call site to the string decoder
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(AddressCache.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(EncodedStringTable11.reveal("", (byte) 68, 69),
                            AddressCache.class.getClassLoader()))
                    .asType(type));
        } catch (Exception ex) {
            throw new RuntimeException(EncodedStringTable12.restore("", (byte) 68, 70) + name
                    + EncodedStringsD.restore("", (byte) 68, 70) + type.toString(), ex);
        }
    }

    private static final MethodHandle bootstrapHandle() {
      // Cell 1 caches the bootstrap handle, or the linkage error from finding it, so the lookup
      // runs at most once successfully.
      CallLinkage linked = CallLinkage.cells.get(1);

      if (linked == null) {
        try {
          linked = CallLinkage.keep(1,
              MethodHandles.lookup().findStatic(
                  AddressCache.class,
                  "",
                  bootstrapType()),
              null
          );
        } catch (final ReflectiveOperationException ex) {
          // Reflective failures are turned into the matching LinkageError and cached, so every
          // later call rethrows the same error.
          linked = CallLinkage.keep(1, null, CallLinkage.failure(ex));
        } catch (final LinkageError ex) {
          linked = CallLinkage.keep(1, null, ex);
        }
      }

      return (MethodHandle) linked.get();
    }

    /**
     * Signature of a call-site bootstrap: lookup, name and type, returning Object.
     */
    private static final MethodType bootstrapType() {
      return MethodType.methodType(
          Object.class,
          new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class }
      );
    }

    /**
     * Signature of a: an int index and a long seed, returning String.
     */
    private static final MethodType decryptType() {
      return MethodType.methodType(
          String.class,
          new Class<?>[] { int.class, long.class }
      );
    }

    private static final class CallLinkage {
      /**
       * Slot 0 and slots 2 to 4 hold the call sites of linkedText0 to linkedText3, and slot 1
       * holds the bootstrap handle.
       */
      static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(5);

      private final Object value;
      private final LinkageError error;

      private CallLinkage(final Object value, final LinkageError error) {
        this.value = value;
        this.error = error;
      }

      static CallLinkage keep(final int index, final Object value, final LinkageError error) {
        // compareAndSet keeps the first stored linkage when threads race; each caller then uses
        // whatever the cell holds, not necessarily its own result.
        cells.compareAndSet(index, null, new CallLinkage(value, error));
        return cells.get(index);
      }

      /**
       * A cached failure is rethrown on every call rather than retried.
       */
      Object get() {
        if (this.error != null) {
          throw this.error;
        }
        return this.value;
      }

      /**
       * Expects args to be lookup, name and type, in that order.
       */
      static Object site(final MethodHandle bootstrap, final Object... args) {
        try {
          final Object site = bootstrap.invokeWithArguments(args);
          if (!(site instanceof CallSite)) {
            throw new ClassCastException();
          }
          // Rejects a site whose target type differs from the requested type, which would
          // otherwise fail later at invokeExact.
          if (!((CallSite) site).getTarget().type().equals(args[2])) {
            throw new WrongMethodTypeException();
          }
          return site;
        } catch (final Error ex) {
          throw ex;
        } catch (final Throwable ex) {
          throw new BootstrapMethodError(ex);
        }
      }

      static Object constant(final MethodHandle bootstrap, final Object... args) {
        try {
          // Requires at least two bootstrap parameters, with Lookup first.
          if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
            throw new BootstrapMethodError();
          }
          // The identity handle checks that the bootstrap result fits the class given as args[2].
          return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
        } catch (final Error ex) {
          throw ex;
        } catch (final Throwable ex) {
          throw new BootstrapMethodError(ex);
        }
      }

      /**
       * A LinkageError already present as the cause is returned directly. Otherwise the default
       * IncompatibleClassChangeError is replaced by the error matching access, method or field
       * failures.
       */
      static LinkageError failure(final ReflectiveOperationException cause) {
        if (cause.getCause() instanceof LinkageError) {
          return (LinkageError) cause.getCause();
        }

        LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
        if (cause instanceof IllegalAccessException) {
          error = new IllegalAccessError(cause.getMessage());
        }
        if (cause instanceof NoSuchMethodException) {
          error = new NoSuchMethodError(cause.getMessage());
        }
        if (cause instanceof NoSuchFieldException) {
          error = new NoSuchFieldError(cause.getMessage());
        }

        // Chains the underlying cause when there is one, otherwise the reflective exception
        // itself.
        error.initCause(cause.getCause() == null ? cause : cause.getCause());
        return error;
      }

      /**
       * The generic cast is erased, so a checked Throwable is thrown without being declared. The
       * return type only lets callers write throw pass(ex).
       */
      @SuppressWarnings(value = "unchecked") static <T extends Throwable> RuntimeException pass(final Throwable error) throws T {
        throw (T) error;
      }
    }

    /**
     * One shared factory, so computeIfAbsent allocates no new lambda on each call.
     */
    private static final Function<String, CacheEntry> entryFactory = k -> new CacheEntry();

    private static String linkedText0(final int arg0, final long arg1) {
    CallLinkage linked = CallLinkage.cells.get(0);
    // Links cell 0 on first use. A concurrent first call may bootstrap twice, but keep stores only
    // one result.
    if (linked == null) {
      try {
        linked = CallLinkage.keep(0, CallLinkage.site(
            bootstrapHandle(),
            MethodHandles.lookup(),
            "",
            decryptType()
        ), null);
      } catch (final LinkageError ex) {
        linked = CallLinkage.keep(0, null, ex);
      }
    }
    try {
      // invokeExact needs the exact (int, long) to String type, which site has already checked.
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
    } catch (final Throwable ex) {
      throw CallLinkage.pass(ex);
    }
  }

    private static String linkedText1(final int arg0, final long arg1) {
    // Same as linkedText0, using cell 2.
    CallLinkage linked = CallLinkage.cells.get(2);
    if (linked == null) {
      try {
        linked = CallLinkage.keep(2, CallLinkage.site(
            bootstrapHandle(),
            MethodHandles.lookup(),
            "",
            decryptType()
        ), null);
      } catch (final LinkageError ex) {
        linked = CallLinkage.keep(2, null, ex);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
    } catch (final Throwable ex) {
      throw CallLinkage.pass(ex);
    }
  }

    private static String linkedText2(final int arg0, final long arg1) {
    // Same as linkedText0, using cell 3.
    CallLinkage linked = CallLinkage.cells.get(3);
    if (linked == null) {
      try {
        linked = CallLinkage.keep(3, CallLinkage.site(
            bootstrapHandle(),
            MethodHandles.lookup(),
            "",
            decryptType()
        ), null);
      } catch (final LinkageError ex) {
        linked = CallLinkage.keep(3, null, ex);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
    } catch (final Throwable ex) {
      throw CallLinkage.pass(ex);
    }
  }

    private static String linkedText3(final int arg0, final long arg1) {
    // Same as linkedText0, using cell 4.
    CallLinkage linked = CallLinkage.cells.get(4);
    if (linked == null) {
      try {
        linked = CallLinkage.keep(4, CallLinkage.site(
            bootstrapHandle(),
            MethodHandles.lookup(),
            "",
            decryptType()
        ), null);
      } catch (final LinkageError ex) {
        linked = CallLinkage.keep(4, null, ex);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
    } catch (final Throwable ex) {
      throw CallLinkage.pass(ex);
    }
  }

    /**
     * Same unchecked rethrow as CallLinkage.pass, used by initStrings.
     */
    @SuppressWarnings(value = "unchecked") private static <T extends Throwable> RuntimeException rethrowUnchecked(final Throwable error) throws T {
        throw (T) error;
    }

    public int entryCount() {
        return this.entries.size();
    }

    @Nullable
    public CacheEntry findEntry(String key) {
        // Never creates an entry; a missing key returns null.
        CacheEntry entry = this.entries.get(key);
        // An entry whose last activity equals the encodedStrings2 sentinel is not restamped.
        if (entry != null && entry.getLastActivity() != encodedStrings2) {
            entry.markNow();
        }

        return entry;
    }

    /**
     * These values are passed to the linkedText methods as index and seed pairs, or used as the
     * values that pollPending, resetFlag and resetPending give the flag and as the batch limit.
     */
    private static long nullCountJ = Long.reverse(8944463794301490094L);
    private static long maskH2 = Long.reverse(7349874591868649472L);
    private static int cachedLinks = Integer.reverse(0);
    private static long keyLowPart = Long.reverse(8944463794301490094L);
    private static long seedLowA = Long.reverse(7349874591868649472L);
    private static int keyMidPart = Integer.reverse(Integer.MIN_VALUE);
    private static int seedL = Integer.reverse(1073741824);
    private static long seedM = Long.reverse(8944463794301490094L);
    private static long flagN = Long.reverse(7349874591868649472L);
    private static int maskO = (24 >>> 227 | 24 << -227) & ~0;
    private static long maskP = Long.reverse(8944463794301490094L);
    private static long seedQ = Long.reverse(7349874591868649472L);
    private static int countR = Integer.reverse(Integer.MIN_VALUE);
    private static int seedHighA = Integer.reverse(0);
    private static int keyHighPart = (0 >>> 116 | 0 << ~116 + 1) & ~0;
    private static int cacheSize = Integer.reverse(-65536);
    static {
        initStrings();
    }
}
