/*
 * Holds the anti-bot plugin's in-memory state: name-keyed sessions, per-handle verification
 * entries, and a queue of pending joins handed out in batches. A single AtomicBoolean lets only
 * one caller hold a batch at a time, so takePendingBatch must be followed by clearBatch (done) or
 * resetFlushing (keep the batch for a retry). A task scheduled in the constructor drops sessions
 * idle for five minutes. Texts for entry errors are decrypted on first use through lazily linked
 * method-handle call sites that route to a(int, long), which caches each decrypted string.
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

public class MessageSink {

    /**
     * Base64 ciphertexts filled by the static initializer; a(int, long) reads a slot by index.
     */
    private static String[] encodedStrings;
    /**
     * Per-index cache of decrypted text; a null slot means that index has not been decrypted yet.
     */
    private static String[] decodedStrings;
    private static int encodedStringCount;
    private static int decodedStringCount;
    private static long cryptoKeySeed;
    /**
     * Thread-safe map from player handle to its verification entry; putEntry and removeEntry keep
     * it in step with attach/detach calls.
     */
    private final Map<PlayerHandle, VerificationSession> entriesByKey = new ConcurrentHashMap<>();
    private final Map<String, SessionListener> sessionsByName = new ConcurrentHashMap<>();
    /**
     * Joins waiting to be batched; takePendingBatch moves entries from here into batch.
     */
    private final Set<EncryptedStringHolder2> pendingJoins = ConcurrentHashMap.newKeySet();
    /**
     * The batch currently handed out; it persists across calls until clearBatch empties it.
     */
    private final Set<EncryptedStringHolder2> batch = ConcurrentHashMap.newKeySet();
    /**
     * True while a caller holds the batch; set by takePendingBatch, released by resetFlushing or
     * clearBatch.
     */
    private final AtomicBoolean flushing = new AtomicBoolean();

    /**
     * Rotating 8192 right by 13 gives 1 (the left-shift half overflows to 0), so getAndSet
     * receives true.
     */
    private static int acquireFlushValue = 8192 >>> 237 | 8192 << -237;

    /**
     * Reverses to 0, so resetFlushing stores false.
     */
    private static int resetFlushValue = Integer.reverse(0);

    /**
     * Evaluates to 0, so clearBatch stores false.
     */
    private static int clearFlushValue = (0 >>> 93 | 0 << -93) & ~0;

    /**
     * Long.reverse(-1L) is -1, the lastSeen value for which getSession skips touch().
     */
    private static long emptyTime = Long.reverse(-1L);

    private static long unsetTime = Long.reverse(-1L);

    /**
     * Reverses to 1, so the scheduler receives true.
     */
    private static int cleanupEnabled = Integer.reverse(Integer.MIN_VALUE);

    /**
     * -2^60 has only its top four bits set; reversed they become 15, so cleanup first runs after
     * 15 seconds.
     */
    private static long cleanupInitialDelay = Long.reverse(-1152921504606846976L);

    private static long cleanupPeriod = Long.reverse(-1152921504606846976L);
    /**
     * Rotating right by 29 (left by 3) yields 0xFFFF, so a batch holds at most 65535 joins.
     */
    private static int batchSize = -536862721 >>> 29 | -536862721 << -29;

    /**
     * Reversal yields 5, so idle sessions expire after TimeUnit.MINUTES.toMillis(5) = 300000 ms.
     */
    private static long expiryMinutes = Long.reverse(-6917529027641081856L);

    // Table indices and keys passed to the text call sites below
    private static int missingEntryIndex = 12582912 >>> 246 | 12582912 << ~246 + 1;
    private static long missingEntryKey = Long.reverse(-4515767034554978352L);
    private static int duplicateEntryIndex = (0 >>> 39 | 0 << ~39 + 1) & ~0;
    private static long duplicateEntryKey = Long.reverse(-4515767034554978352L);
    private static int newEntryIndex = Integer.reverse(Integer.MIN_VALUE);
    private static long newEntryKey = Long.reverse(-2930499965720563760L);
    private static long newEntryKeyMask = Long.reverse(1585267068834414592L);
    private static int existingEntryIndex = Integer.reverse(1073741824);
    private static long existingEntryKey = Long.reverse(-2930499965720563760L);
    private static long existingEntryKeyMask = Long.reverse(1585267068834414592L);

    /**
     * Shared so computeIfAbsent allocates no lambda per call; the key is ignored.
     */
    private static final Function<String, SessionListener> sessionFactory = key -> new SessionListener();

    /**
     * Returns null when no session has this name; a found session is refreshed unless its lastSeen
     * equals -1.
     */
    @Nullable
    public SessionListener getSession(String name) {
        SessionListener session = this.sessionsByName.get(name);
        if (session != null && session.getLastSeen() != emptyTime) {
            session.touch();
        }
        return session;
    }

    /**
     * computeIfAbsent creates and stores a new session atomically, so concurrent callers with the
     * same name receive the same instance.
     */
    public SessionListener getOrCreateSession(String name) {
        SessionListener session = sessionsByName.computeIfAbsent(name, sessionFactory);
        if (session.getLastSeen() != unsetTime) {
            session.touch();
        }
        return session;
    }

    /**
     * Collects PENDING sessions whose getName equals name. Returns null when none match, and an
     * empty list once a match arrives after limit are collected: with limit 2 and three matches,
     * the third sees size 2 and returns empty. The first match skips the limit check, so limit 0
     * still returns one match.
     */
    @Nullable
    public List<SessionListener> findSessionsByName(String name, int limit) {
        List<SessionListener> results = null;
        for (SessionListener session : this.sessionsByName.values()) {
            if (session.getState() != ChallengeState.PENDING) {
                continue;
            }

            String sessionName = session.getName();
            if (name.equals(sessionName)) {
                if (results == null) {
                    results = new ArrayList<>();
                } else if (results.size() >= limit) {
                    return Collections.emptyList();
                }

                results.add(session);
            }
        }
        return results;
    }

    public int sessionCount() {
        return this.sessionsByName.size();
    }

    public int pendingCount() {
        return this.pendingJoins.size();
    }

    @Nullable
    public VerificationSession getEntry(PlayerHandle handle) {
        return this.entriesByKey.get(handle);
    }

    /**
     * Like getEntry but treats absence as a broken precondition, appending the handle's
     * description to the message.
     */
    public VerificationSession requireEntry(PlayerHandle handle) {
        VerificationSession entry = getEntry(handle);
        if (entry == null) {
            throw new IllegalStateException(missingEntryText(missingEntryIndex, missingEntryKey) + handle.describe());
        }
        return entry;
    }

    /**
     * The new entry is attached to the session before it is published in the map. put replaces any
     * existing value, so on a duplicate the exception is thrown after the map already holds the
     * new entry; the message carries both entries.
     */
    public VerificationSession putEntry(PlayerHandle handle, SessionListener session) {
        VerificationSession entry = new VerificationSession(handle, handle.describe(),
                AddressFormatter.formatAddress(handle.requireAddress().getAddress()));
        entry.attach(session);
        VerificationSession existing = this.entriesByKey.put(handle, entry);
        if (existing != null) {
            throw new IllegalStateException(duplicateEntryText(duplicateEntryIndex, duplicateEntryKey) + handle.describe()
                    + newEntryText(newEntryIndex, newEntryKey ^ newEntryKeyMask) + entry
                    + existingEntryText(existingEntryIndex, existingEntryKey ^ existingEntryKeyMask) + existing);
        }
        return entry;
    }

    /**
     * Detaches only an entry actually removed; returns null and does nothing else when the handle
     * had none.
     */
    @Nullable
    public VerificationSession removeEntry(PlayerHandle handle) {
        VerificationSession removed = this.entriesByKey.remove(handle);
        if (removed != null) {
            removed.detach();
        }
        return removed;
    }

    public boolean hasSession(String name) {
        return this.sessionsByName.containsKey(name);
    }

    public void removeSession(String name) {
        this.sessionsByName.remove(name);
    }

    public void clearSessions() {
        this.sessionsByName.clear();
    }

    /**
     * The address is converted to IpAddress first; being a Set, equal holders are stored once.
     */
    public void addPendingJoin(InetAddress address, String name) {
        this.pendingJoins.add(new EncryptedStringHolder2(IpAddress.fromAddress(address), name));
    }

    /**
     * Returns null when nothing is pending or another caller already holds the flag; an empty
     * queue leaves the flag unchanged. A leftover batch (after resetFlushing) is returned again
     * without refilling, otherwise up to 65535 joins move from the queue into it. The live set is
     * returned, not a copy.
     */
    @Nullable
    public Set<EncryptedStringHolder2> takePendingBatch() {
        if (this.pendingJoins.isEmpty() || this.flushing.getAndSet(acquireFlushValue != 0)) {
            return null;
        }

        if (this.batch.isEmpty()) {
            int limit = batchSize;
            Iterator<EncryptedStringHolder2> iterator = this.pendingJoins.iterator();
            // Removing through the iterator keeps each join in exactly one of the two sets.
            while (iterator.hasNext() && this.batch.size() < limit) {
                this.batch.add(iterator.next());
                iterator.remove();
            }
        }
        return this.batch;
    }

    /**
     * Releases the flag but keeps the batch, so the next takePendingBatch returns the same joins,
     * though only once the queue is non-empty again.
     */
    public void resetFlushing() {
        this.flushing.set(resetFlushValue != 0);
    }

    /**
     * Batch is emptied before the flag is released, so the next holder starts with a fresh batch.
     */
    public void clearBatch() {
        this.batch.clear();
        this.flushing.set(clearFlushValue != 0);
    }

    /**
     * Schedules a repeating sweep every 15 seconds after a 15-second delay; the first argument is
     * true.
     */
    public MessageSink(PlatformOptions scheduler) {
        scheduler.schedule(cleanupEnabled != 0, () -> {
            if (this.sessionsByName.isEmpty()) {
                return;
            }

            long now = System.currentTimeMillis();
            Iterator<SessionListener> iterator = this.sessionsByName.values().iterator();
            while (iterator.hasNext()) {
                long lastSeen = iterator.next().getLastSeen();
                // Sessions with lastSeen 0 or negative, including the -1 unset value, never expire
                // here.
                if (lastSeen <= 0L) {
                    continue;
                }
                long expiryDurationMs = TimeUnit.MINUTES.toMillis(expiryMinutes);
                // Example: lastSeen 1000000 and now 1300000 give a difference of 300000 ms, which
                // meets the five-minute limit and removes the session.
                if (now - lastSeen >= expiryDurationMs) {
                    // Iterator removal on the values view deletes the whole mapping from
                    // sessionsByName.
                    iterator.remove();
                }
            }
        }, cleanupInitialDelay, cleanupPeriod, TimeUnit.SECONDS);
    }

    static {
        // Rotating 2^19 right by 17 gives 4; the left half overflows to 0.
        decodedStringCount = (524288 >>> 145 | 524288 << ~145 + 1) & ~0;
        // Reversing 2^29 gives 4, so both tables have four slots, allocated before
        // initDecodedStrings writes into them.
        encodedStringCount = Integer.reverse(536870912);
        decodedStrings = new String[decodedStringCount];
        encodedStrings = new String[encodedStringCount];
        initDecodedStrings();
    }

    private static void initDecodedStrings() {
        try {
            cryptoKeySeed = 862007235396709099L;
            long k = cryptoKeySeed;
            long key = k ^ 0x56f5916287bb0c8dL;
            // Transformation and key-factory names are built from byte arithmetic and read as
            // UTF-8.
            Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (19 + 49), (byte) (23 + 46),
                    (byte) (24 + 59), (byte) (38 + 9), (byte) (35 + 32), (byte) (44 + 22), (byte) (53 + 14),
                    (byte) (31 + 16), (byte) (4 + 76), (byte) (20 + 55), 67, (byte) (29 + 54), (byte) (45 + 8),
                    (byte) (69 + 11), (byte) (4 + 93), 100, (byte) (51 + 49), (byte) (31 + 74), (byte) (45 + 65),
                    (byte) (101 + 2)}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (47 + 21),
                    (byte) (11 + 58), 83}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // The 64-bit key is split big-endian: byte 0 is the top byte, and for i = 1 the shift
            // left by 8 then right by 56 isolates the second byte.
            keyBytes[0] = (byte) (key >>> 56);
            for(int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            // Uses an all-zero 8-byte IV; a(int, long) builds the same IV when it decrypts.
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

            // With lim set to 1 only round 0 runs, which fills all four encodedStrings slots.
            int lim = 1;
            for(int round = 0; round < lim; ++round) {
                switch (round) {
                    case 0:
                        encodedStrings[0] = PrimaryEntryText.decode("\u0552\u0581\u0586\u057a\u056d\u054b\u058a\u057b\u058a\u0583\u0587\u055e\u0561\u055e\u058d\u0574\u0565\u0558\u0555\u057c\u0569\u0590\u058a\u0559\u0576\u057e\u059e\u056d\u05a5\u057f\u0587\u0585\u0578\u0596\u05ab\u059a\u057f\u057e\u05a7\u0579\u0588\u0584\u057b\u058c\u05ab\u05b3\u0573\u057f\u05ab\u0587\u0597\u05a7\u05a5\u0585\u0582\u0583",
                                (byte) 83, 70);
                        encodedStrings[1] = SharedEntryText.decode("\u055a\u057f\u0547\u0546\u0542\u057e\u058a\u057b\u0590\u058a\u056b\u056b\u057d\u0590\u054d\u0585\u058d\u058d\u0555\u0563\u0588\u059b\u0562\u0563",
                                (byte) 83, 69);
                        encodedStrings[2] = LabelEntryText.decode("\u0191\u0193\u0172\u0182\u017e\u0171\u019c\u0163\u015c\u0185\u0182\u0176\u0186\u01a6\u01ab\u0183\u016d\u0166\u0178\u01b0\u018b\u017b\u0178\u0179",
                                (byte) 83, 66);
                        encodedStrings[3] = MessageEntryText.decode("\u04f1\u0520\u0525\u0519\u050c\u04ea\u0529\u051a\u0529\u0522\u0526\u04fd\u0500\u04fd\u052c\u0513\u0504\u04f7\u04f4\u051b\u0508\u0530\u0514\u0531\u0520\u04f7\u051c\u050a\u0503\u050f\u0517\u04fc\u051c\u0544\u051a\u0549\u04fd\u0515\u051f\u053f\u0539\u0510\u0547\u054a\u053d\u0513\u0511\u0522\u0509\u0529\u0552\u054a\u0558\u0524\u0521\u0522",
                                (byte) 83, 68);
                        break;
                    case 1:
                        encodedStrings[0] = SharedEntryText.decode("\u0552\u0581\u0586\u057a\u056d\u054b\u058a\u057b\u058a\u0583\u0587\u055e\u0561\u055e\u058d\u0574\u0565\u0558\u0555\u057c\u0569\u0590\u058a\u0559\u0576\u057e\u059e\u056d\u05a5\u057f\u0587\u0585\u0578\u0596\u05ab\u059a\u057f\u057e\u05a7\u0579\u0588\u0584\u057d\u05a6\u05ab\u056f\u058f\u05ae\u058d\u059a\u0576\u0584\u0591\u059b\u0575\u05ab\u0597\u058a\u05ae\u05bf\u05b0\u05ba\u05b2\u05b0",
                                (byte) 83, 69);
                        encodedStrings[1] = NoteEntryText.decode("\u0170\u0195\u015d\u015c\u0158\u0194\u01a0\u0191\u01a6\u01a0\u0181\u0196\u0178\u0194\u01ab\u0189\u016c\u0199\u018c\u01a7\u01ac\u01a1\u0178\u0179",
                                (byte) 83, 65);
                        encodedStrings[2] = BootstrapErrorText.decodeEntry("\u051a\u051c\u04fb\u050b\u0507\u04fa\u0525\u04ec\u04e5\u050e\u0509\u04ff\u0524\u050c\u0529\u0528\u050d\u0507\u0518\u0524\u0525\u0508\u050b\u050d\u0529\u050d\u0531\u0516\u052b\u050d\u0522\u0523",
                                (byte) 83, 67);
                        encodedStrings[3] = DetailEntryText.decode("\u04f1\u0520\u0525\u0519\u050c\u04ea\u0529\u051a\u0529\u0522\u0526\u04fd\u0500\u04fd\u052c\u0513\u0504\u04f7\u04f4\u051b\u0508\u0530\u0514\u0531\u0520\u04f7\u051c\u050a\u0503\u050f\u0517\u04fc\u051c\u0544\u051a\u0549\u04fd\u0515\u051f\u053f\u0539\u0510\u0549\u0546\u0543\u051e\u0514\u0521\u052c\u0525\u052a\u0554\u0511\u054f\u052e\u0518\u054d\u0517\u055f\u052c\u055e\u0542\u0534\u0562",
                                (byte) 83, 68);
                        break;
                    case 2:
                        encodedStrings[0] = FallbackEntryText.decode("\u0587\u0542\u053c\u0543\u058b\u053f\u0549\u0567\u0582\u057d\u056c\u057b\u0588\u057e\u055e\u054f\u056b\u0573\u058a\u0583\u0572\u0575\u0562\u0563",
                                (byte) 83, 70);
                        break;
                    case 4:
                        encodedStrings[0] = SpareEntryText.decode("\u0567\u0553\u0558\u054a\u0566\u0547\u0589\u054c\u058c\u0591\u0561\u0562\u0570\u054d\u0556\u0581\u058f\u0571\u0572\u0555\u0568\u059b\u0562\u0563",
                                (byte) 83, 70);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Rethrows any failure unchanged, checked or not, so class initialization fails with
            // the original exception.
            throw sneakyThrow(thrown);
        }
    }

    // Decrypts a table entry on first use and caches it; looked up by name from the bootstrap method c
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Each call derives its key from the caller's seed and two fixed constants, so a wrong
        // seed yields a padding or decoding failure instead of text.
        long key = seed ^ 0x68L ^ 0x56f5916287bb0c8dL;
        // Decryption runs only while the slot is empty; afterwards the cached string is returned
        // and seed is not used.
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{(byte) (66 + 2), (byte) (27 + 42), (byte) (72 + 11),
                        (byte) (2 + 45), (byte) (31 + 36), (byte) (52 + 14), (byte) (60 + 7), (byte) (16 + 31),
                        (byte) (69 + 11), (byte) (18 + 57), 67, (byte) (27 + 56), (byte) (10 + 43), 80, (byte) (94 + 3),
                        (byte) (10 + 90), (byte) (70 + 30), (byte) (64 + 41), (byte) (80 + 30), (byte) (26 + 77)},
                        StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte) (19 + 50), 83},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(CipherErrorText.decode("\u0451\u045e\u045d\u0420\u0460\u045c\u0457\u0460\u046b\u045a\u0427\u045a\u0468\u046f\u0465\u045f\u046d\u0473\u042f\u07bf\u07a2\u07c7\u07a7\u07c9\u07b9\u07b8\u07d0\u07c0\u07cb\u07d3\u079f\u07ad\u07d2\u07cd",
                        (byte) 19, 68));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for(int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The stored text is Base64-decoded, decrypted, then read as UTF-8.
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    // Bootstrap for the text call sites; binds them to a(int, long)
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // The looked-up handle is adapted with asType to the requested call-site type; a
            // mismatch throws and is reported with the name and type.
            return new MutableCallSite(lookup.findStatic(MessageSink.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorText.decode("\u00db\u00fd\u00ff\u00df\u0103\u0122\u011a\u0130\u011c\u00eb\u0129\u011f\u012d\u0127\u00f0\u0115\u0137\u0136\u012e\u0134\u012e\u0103",
                    (byte) 26, 65), MessageSink.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            throw new RuntimeException(BootstrapErrorText.decode("\u0466\u0473\u0472\u0435\u0475\u0471\u046c\u0475\u0480\u046f\u043c\u046f\u047d\u0484\u047a\u0474\u0482\u0488\u0444\u07d4\u07b7\u07dc\u07bc\u07de\u07ce\u07cd\u07e5\u07d5\u07e0\u07e8\u07b4\u07c2\u07e7\u07e2\u045f",
                    (byte) 26, 68) + name + SeparatorText.decode("\u0510", (byte) 26, 69)
                    + type.toString(), e);
        }
    }

    /**
     * The unchecked cast to T lets a checked Throwable escape undeclared; the RuntimeException
     * return type lets callers write throw.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Links cell 0 once through the bootstrap handle, then calls the site's target with exactly
     * (int, long); the String cast and argument types must match textType or invokeExact fails.
     */
    private static String missingEntryText(int index, long key) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", textType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Finds c once and caches it in cell 1; reflective lookup errors are converted to the matching
     * LinkageError before caching.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup()
                        .findStatic(MessageSink.class, "c", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType textType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same linking pattern as missingEntryText, using cell 2.
     */
    private static String duplicateEntryText(int index, long key) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", textType()), null);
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
     * Same linking pattern, using cell 3.
     */
    private static String newEntryText(int index, long key) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", textType()), null);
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
     * Same linking pattern, using cell 4.
     */
    private static String existingEntryText(int index, long key) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", textType()), null);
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

    // Caches lazily linked call sites and handles, or the error that linking raised
    private static final class Linkage {
        /**
         * Five cells: 0 and 2 through 4 hold the text call sites, 1 holds the bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet keeps the first stored result; a racing caller receives that stored value
         * instead of its own.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * A cached error is rethrown on every access.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Arguments are (lookup, name, type); the bootstrap result must be a CallSite whose target
         * type equals type, else a ClassCastException or WrongMethodTypeException is wrapped in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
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

        /**
         * Requires a bootstrap whose first of at least two parameters is Lookup, then passes its
         * result through an identity handle of the class in arguments[2], failing if it is not of
         * that type.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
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

        /**
         * A LinkageError cause is returned as is; otherwise the type is chosen by the later
         * matching check, defaulting to IncompatibleClassChangeError, with the cause or the
         * exception itself attached.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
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

        /**
         * Same unchecked rethrow as sneakyThrow, used after invokeExact so its Throwable passes
         * through unwrapped.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
