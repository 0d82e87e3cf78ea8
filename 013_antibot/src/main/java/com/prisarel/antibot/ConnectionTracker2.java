/*
 * Keeps per-address entries, live sessions keyed by SessionKey, and a queue of pending addresses,
 * all in concurrent maps and sets so several threads can call in at once. The constructor
 * schedules a periodic sweep that drops entries idle longer than a set number of minutes.
 * addPending fills a queue set, and drainPending moves bounded batches from it into a second set.
 * An AtomicBoolean gate lets only one caller hold a batch until rearm or reset clears it. Error
 * message text comes through lazily linked call sites that decrypt Base64 entries of a static
 * table and cache the results.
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

public class ConnectionTracker2 {

    /**
     * Live sessions by key; createSession treats an existing mapping as an error, and
     * removeSession detaches what it removes.
     */
    private final Map<SessionKey, Session> secondFlag = new ConcurrentHashMap<>();
    /**
     * Entries by address string, created on demand by getOrCreateEntry and pruned by the scheduled
     * sweep.
     */
    private final Map<String, Entry> blockedChain = new ConcurrentHashMap<>();
    /**
     * Queue of address and name pairs written by addPending and emptied in batches by
     * drainPending.
     */
    private final Set<PendingAddress> rejectChain = ConcurrentHashMap.newKeySet();
    /**
     * Current batch; drainPending returns this same set instance each time, so a caller sees any
     * later change to it until reset clears it.
     */
    private final Set<PendingAddress> cipherSeed2 = ConcurrentHashMap.newKeySet();
    /**
     * Gate that stays set while a batch is handed out; drainPending claims it, and rearm or reset
     * releases it.
     */
    private final AtomicBoolean keyH = new AtomicBoolean();
    /**
     * Base64 ciphertexts filled by initStrings; the decrypted text for each index is cached in
     * emptyChain.
     */
    private static String[] encodedStrings;
    private static String[] emptyChain;
    private static long cooldownChain;
    private static long denyFlag;
    /**
     * One shared factory for computeIfAbsent, so no new lambda is made per lookup.
     */
    private static final Function<String, Entry> clock = k -> new Entry();
    private static long pendingChain;
    private static long period;
    private static long joinChain;
    private static long keyJ;
    private static long partCount;
    private static long counterN;
    private static long tempBanChain;
    private static long keyTau;
    private static long decodedCache;
    private static int indexP;
    private static int indexI;
    private static int keyKappa;
    private static int queueChain;
    private static int successChain;
    private static int flagS;
    private static int maskR;
    private static int batchSize;
    private static int maskU;
    private static int blockValueV;
    private static int decryptedStrings = (1048576 >>> 244 | 1048576 << -244) & ~0;

    static {
        // The numeric fields are set from bit-reversal and shift expressions before the two string
        // tables are sized. initStrings must run after the arrays exist, because it writes into
        // encodedStrings.
        pendingChain = Long.reverse(-1152921504606846976L);
        period = Long.reverse(-1152921504606846976L);
        cooldownChain = Long.reverse(-1L);
        denyFlag = Long.reverse(-1L);
        queueChain = 0 >>> 121 | 0 << ~121 + 1;
        tempBanChain = Long.reverse(1471525800896894566L);
        indexI = Integer.reverse(Integer.MIN_VALUE);
        keyJ = Long.reverse(1471525800896894566L);
        keyKappa = Integer.reverse(1073741824);
        joinChain = Long.reverse(1471525800896894566L);
        successChain = (3072 >>> 234 | 3072 << -234) & ~0;
        counterN = Long.reverse(-3860736157909772698L);
        partCount = Long.reverse(-2449958197289549824L);
        indexP = Integer.reverse(Integer.MIN_VALUE);
        batchSize = 33553920 >>> 41 | 33553920 << -41;
        maskR = (0 >>> 140 | 0 << -140) & ~0;
        flagS = 0 >>> 150 | 0 << ~150 + 1;
        keyTau = Long.reverse(-6917529027641081856L);
        maskU = 131072 >>> 79 | 131072 << ~79 + 1;
        blockValueV = Integer.reverse(536870912);
        emptyChain = new String[maskU];
        encodedStrings = new String[blockValueV];
        initStrings();
    }

    /**
     * Returns null when the queue is empty or another caller already holds the gate; otherwise
     * returns the batch set.
     */
    @Nullable
    public Set<PendingAddress> drainPending() {
        // The queue is checked first, so an empty queue leaves the gate untouched; getAndSet then
        // tests and claims the gate in one atomic step, so two racing callers cannot both receive
        // a batch.
        if (!this.rejectChain.isEmpty() && !this.keyH.getAndSet(indexP != 0)) {
            // A batch that reset has not yet cleared is handed back as is, not refilled, so
            // unprocessed addresses are never mixed with new ones.
            if (this.cipherSeed2.isEmpty()) {
                int limit = batchSize;
                Iterator<PendingAddress> i = this.rejectChain.iterator();
                // At most limit addresses move per fill; for example, with a limit of 3 and 5
                // queued, 3 move and 2 wait for a later fill.
                while (i.hasNext() && this.cipherSeed2.size() < limit) {
                    this.cipherSeed2.add(i.next());
                    // Removing through the iterator takes each moved address out of the queue, so
                    // it ends up in only the batch.
                    i.remove();
                }
            }
            return this.cipherSeed2;
        } else {
            return null;
        }
    }

    public void rearm() {
        // Releases the gate but keeps the batch. The next drainPending that finds the queue
        // non-empty returns the same unfinished batch.
        this.keyH.set(flagS != 0);
    }

    /**
     * Plain lookup that creates nothing. An entry whose last-activity value equals cooldownChain
     * is returned without being touched.
     */
    public @Nullable Entry getEntry(String address) {
        Entry v = this.blockedChain.get(address);
        if (v != null && v.getLastActivity() != cooldownChain) {
            v.touch();
        }

        return v;
    }

    public void clearBlocked() {
        this.blockedChain.clear();
    }

    public Session createSession(SessionKey key, Entry owner) {
        // The session records the key's name and the encoded form of the key's address.
        Session session = new Session(key, key.getName(), AddressCodec.encode(key.requireAddress().getAddress()));
        session.setOwner(owner);

        // put returns the previous mapping, so a duplicate key is detected in the same atomic call
        // that stores the session.
        Session old = this.secondFlag.put(key, session);
        if (old != null) {
            // The message joins decrypted fragments with the key name, the new session and the old
            // one.
            throw new IllegalStateException(linkString0(queueChain, tempBanChain) + key.getName() + linkString1(indexI, keyJ) + session + linkString2(keyKappa, joinChain) + old);
        }
        return session;
    }

    // Bootstrap for the string call sites: binds them to the decrypting method a(int, long).
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // Looks up the static method whose name and descriptor are decoded here, adapts it to
            // the call-site type with asType, and wraps it in a MutableCallSite.
            return new MutableCallSite(lookup.findStatic(ConnectionTracker2.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorText.decode("\u0470\u0492\u0494\u0474\u0498\u04b7\u04af\u04c5\u04b1\u0480\u04be\u04b4\u04c2\u04bc\u0485\u04aa\u04cc\u04cb\u04c3\u04c9\u04c3\u0498",
                    (byte) 49, 68), ConnectionTracker2.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            // Any lookup or type-adaptation failure becomes a RuntimeException whose message
            // carries the site name and the requested type.
            throw new RuntimeException(BootstrapText.decode("\u0144\u0151\u0150\u0113\u0153\u014f\u014a\u0153\u015e\u014d\u011a\u014d\u015b\u0162\u0158\u0152\u0160\u0166\u0122\u04b2\u0495\u04ba\u049a\u04bc\u04ac\u04ab\u04c3\u04b3\u04be\u04c6\u0492\u04a0\u04c5\u04c0\u013d",
                    (byte) 49, 65) + name + SeparatorText.decode("\u0527", (byte) 49, 70)
                    + type.toString(), e);
        }
    }

    // Fills the table of encrypted, Base64-encoded strings read by a(int, long).
    private static void initStrings() {
        try {
            decodedCache = 7379167810034325075L;
            // The key material comes from XORing decodedCache with a fixed constant.
            long mask = decodedCache ^ 0xb97b1f8473cad510L;
            Cipher c = Cipher.getInstance(new String(new byte[]{(byte) (43 + 25), (byte) (24 + 45),
                    (byte) (63 + 20), (byte) (44 + 3), (byte) (23 + 44), (byte) (11 + 55), 67, (byte) (8 + 39),
                    (byte) (46 + 34), (byte) (61 + 14), (byte) (34 + 33), (byte) (49 + 34), 53, (byte) (58 + 22),
                    (byte) (24 + 73), (byte) (90 + 10), (byte) (15 + 85), (byte) (18 + 87), (byte) (12 + 98),
                    (byte) (29 + 74)}, StandardCharsets.UTF_8));
            SecretKeyFactory x = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (14 + 54), 69, 83},
                    StandardCharsets.UTF_8));
            // The eight key bytes are the long's bytes, most significant first; for example,
            // 0x0102030405060708 gives {1,2,3,4,5,6,7,8}.
            byte[] k = new byte[8];
            k[0] = (byte) ((byte) (mask >>> 56));
            for (int i = 1; i < k.length; ++i) {
                // Shifting left by i*8 drops the higher bytes, and the unsigned shift by 56 leaves
                // byte i in the low bits.
                k[i] = (byte) ((byte) (mask << (i * 8) >>> 56));
            }
            // Mode 1 + 1 is Cipher.DECRYPT_MODE.
            c.init(1 + 1, x.generateSecret(new DESKeySpec(k)), new IvParameterSpec(new byte[8]));
            int n = 1;
            for (int i = 0; i < n; ++i) {
                switch (i) {
                    case 0:
                        // Each slot holds text that a() later Base64-decodes and decrypts, so a
                        // slot's index must match the index its call site passes.
                        encodedStrings[0] = FirstChunk.decode("\u0579\u0576\u0534\u056a\u054e\u053e\u054a\u0580\u0572\u0553\u057d\u0580\u0546\u0559\u0540\u0582\u058c\u0581\u0575\u055d\u056b\u0569\u055f\u0565\u054e\u0564\u0566\u0597\u056b\u0577\u0587\u0598\u0588\u058b\u0568\u0586\u0568\u058f\u056f\u0594\u0555\u05a0\u05a5\u0579\u0583\u055f\u0562\u057b\u058c\u0579\u0564\u05ac\u0580\u0578\u0575\u0576",
                                (byte) 70, 69);
                        encodedStrings[1] = SecondChunk.decode("\u016d\u0158\u016f\u0150\u015e\u0169\u0173\u015c\u017c\u0155\u0149\u0163\u016e\u0164\u018e\u0185\u018f\u017d\u0195\u0182\u0185\u0197\u015e\u015f",
                                (byte) 70, 65);
                        encodedStrings[2] = ThirdChunk.decode("\u04fc\u04da\u04f5\u04ee\u0502\u04c0\u04de\u04df\u04de\u0500\u04fa\u04d3\u04dd\u0504\u04e1\u04cd\u04f9\u04cc\u0508\u04ce\u04e1\u04dd\u04da\u04db",
                                (byte) 70, 67);
                        encodedStrings[3] = FourthChunk.decode("\u0182\u017f\u013d\u0173\u0157\u0147\u0153\u0189\u017b\u015c\u0186\u0189\u014f\u0162\u0149\u018b\u0195\u018a\u017e\u0166\u0174\u0176\u016a\u018f\u0166\u0196\u0168\u018c\u017d\u018b\u0161\u0194\u0160\u0178\u0180\u0187\u0196\u0182\u01a7\u0185\u0164\u018a\u018a\u01a3\u019c\u0187\u0169\u01a2\u01a8\u01a7\u0193\u01aa\u01ab\u0191\u017e\u017f",
                                (byte) 70, 65);
                        break;
                    case 1:
                        encodedStrings[0] = SpareChunk.decode("\u04fe\u04fb\u04b9\u04ef\u04d3\u04c3\u04cf\u0505\u04f7\u04d8\u0502\u0505\u04cb\u04de\u04c5\u0507\u0511\u0506\u04fa\u04e2\u04f0\u04ee\u04e4\u04ea\u04d3\u04e9\u04eb\u051c\u04f0\u04fc\u050c\u051d\u050d\u0510\u04ed\u050b\u04ed\u0514\u04f4\u0519\u04da\u0525\u052a\u052b\u0523\u04fb\u052b\u051a\u04fa\u0523\u0523\u0528\u04ee\u050c\u050f\u0535\u0520\u0503\u04f6\u0518\u04f7\u051b\u0519\u052d",
                                (byte) 70, 67);
                        encodedStrings[1] = SpareSecondChunk.decode("\u0564\u054f\u0566\u0547\u0555\u0560\u056a\u0553\u0573\u054c\u0543\u055b\u0577\u055f\u0542\u053c\u055e\u0576\u057b\u0545\u0570\u0568\u0555\u0556",
                                (byte) 70, 70);
                        encodedStrings[2] = SpareThirdChunk.decode("\u04fc\u04da\u04f5\u04ee\u0502\u04c0\u04de\u04df\u04de\u0500\u04f9\u04c7\u04c8\u04ff\u04d6\u04e5\u0504\u050e\u04e0\u04e3\u0508\u04e2\u04e2\u0504\u04f8\u04e7\u04e4\u04f9\u04fd\u051d\u051b\u0509",
                                (byte) 70, 67);
                        encodedStrings[3] = SpareChunk.decodeTail("\u04fe\u04fb\u04b9\u04ef\u04d3\u04c3\u04cf\u0505\u04f7\u04d8\u0502\u0505\u04cb\u04de\u04c5\u0507\u0511\u0506\u04fa\u04e2\u04f0\u04f2\u04e6\u050b\u04e2\u0512\u04e4\u0508\u04f9\u0507\u04dd\u0510\u04dc\u04f4\u04fc\u0503\u0512\u04fe\u0523\u0501\u04e0\u0506\u0509\u04e8\u0524\u0501\u04ec\u0518\u051a\u0527\u0522\u0524\u04ea\u0504\u0502\u0515\u0508\u04f2\u04f3\u0523\u0515\u053a\u053a\u0528",
                                (byte) 70, 68);
                        break;
                    case 2:
                        encodedStrings[0] = FallbackChunk.decode("\u0570\u053b\u054c\u053d\u054d\u0559\u053a\u056b\u056b\u056c\u057c\u0551\u055c\u0567\u0544\u0558\u0579\u055e\u0549\u0564\u0580\u0568\u0555\u0556",
                                (byte) 70, 69);
                        break;
                    case 4:
                        encodedStrings[0] = BootstrapText.decodeChunk("\u0154\u015a\u0145\u0181\u0153\u0169\u0146\u0176\u016b\u0189\u0140\u0178\u016b\u0181\u017a\u016e\u0188\u0194\u0172\u018f\u0151\u0153\u0154\u0198\u0167\u019c\u016d\u0199\u019b\u016b\u017e\u0198",
                                (byte) 70, 66);
                        break;
                    default:
                        break;
                }
            }

        } catch (Throwable throwable) {
            // The generic rethrow passes checked exceptions through unwrapped; thrown from the
            // static initializer, they surface as ExceptionInInitializerError.
            throw rethrow(throwable);
        }
    }

    /**
     * Like getSession, but a missing session becomes an IllegalStateException that names the key.
     */
    public Session requireSession(SessionKey key) {
        Session session = this.getSession(key);
        if (session == null) {
            // The long argument is the XOR of two static values; a() mixes it further to build its
            // key.
            throw new IllegalStateException(linkString3(successChain, counterN ^ partCount) + key.getName());
        }
        return session;
    }

    public ConnectionTracker2(SchedulerApi schedulers) {
        // The boolean flag, initial delay and period come from static fields; the delay and period
        // are in seconds.
        schedulers.schedule(decryptedStrings != 0, () -> {
            // An empty map returns at once, so idle ticks cost no iteration.
            if (this.blockedChain.isEmpty()) {
                return;
            }

            long now = System.currentTimeMillis();
            Iterator<Entry> iterator = this.blockedChain.values().iterator();
            while (iterator.hasNext()) {
                long last = iterator.next().getLastActivity();
                // A last-activity value of zero or less is never expired. Otherwise the entry goes
                // once now minus last reaches keyTau minutes; with keyTau at 10, an entry last
                // active 600000 ms ago is removed.
                if (last > 0 && now - last >= TimeUnit.MINUTES.toMillis(keyTau)) {
                    // ConcurrentHashMap's value iterator supports remove and does not throw
                    // ConcurrentModificationException while other threads update the map.
                    iterator.remove();
                }
            }
        }, pendingChain, period, TimeUnit.SECONDS);
    }

    /**
     * Checks membership only; unlike getEntry, it does not refresh activity.
     */
    public boolean isBlocked(String address) {
        return this.blockedChain.containsKey(address);
    }

    /**
     * Matches entries whose status is SessionState.denyFlag and whose nickname equals the address.
     * Returns null when nothing matches, a list of 1 to limit entries, or an empty list once a
     * match arrives with the list already at limit. With limit 2: the first match creates and
     * fills the list, the second adds, and a third returns empty. With limit 0, a second match
     * returns empty.
     */
    public @Nullable List<Entry> findEntries(String address, int limit) {
        List<Entry> results = null;
        for (Entry entry : this.blockedChain.values()) {
            if (entry.getStatusCode() == SessionState.denyFlag && address.equals(entry.getNickname())) {
                if (results == null) {
                    results = new ArrayList<>();
                } else if (results.size() >= limit) {
                    return Collections.emptyList();
                }
                results.add(entry);
            }
        }
        return results;
    }

    /**
     * Returns null when the key is absent; detach runs only on a session actually removed.
     */
    public @Nullable Session removeSession(SessionKey key) {
        Session session = this.secondFlag.remove(key);
        if (session != null) {
            session.detach();
        }
        return session;
    }


    /**
     * The queue is a set, so a pair equal to one already queued, by PendingAddress equality, is
     * not added again.
     */
    public void addPending(InetAddress address, String name) {
        this.rejectChain.add(new PendingAddress(AddressKeys.toKey(address), name));
    }

    public @Nullable Session getSession(SessionKey key) {
        return this.secondFlag.get(key);
    }

    public Entry getOrCreateEntry(String address) {
        // computeIfAbsent creates at most one Entry per address, even when threads race on the
        // same address.
        Entry entry = this.blockedChain.computeIfAbsent(address, clock);
        // An entry whose last-activity value equals denyFlag is returned without being touched.
        if (entry.getLastActivity() != denyFlag) {
            entry.touch();
        }
        return entry;
    }

    public void removeEntry(String address) {
        this.blockedChain.remove(address);
    }

    public void reset() {
        // Drops the batch and releases the gate, so the next drainPending refills from the queue.
        this.cipherSeed2.clear();
        this.keyH.set(maskR != 0);
    }

    /**
     * Under concurrent updates, ConcurrentHashMap's size is only a snapshot estimate.
     */
    public int blockedCount() {
        return this.blockedChain.size();
    }

    /**
     * Also only an estimate while addPending and drainPending run concurrently.
     */
    public int pendingCount() {
        return this.rejectChain.size();
    }

    // Decrypts and caches one string of the table; looked up by name from the bootstrap c.
    private static String a(int index, long mask) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The call-site value is XORed with two constants, and the result's bytes become the DES
        // key, most significant first.
        mask ^= 0x7bL;
        mask ^= 0xb97b1f8473cad510L;
        // Decryption runs once per index, and later calls return the cached text. Two first calls
        // racing here do the same deterministic work and store the same string.
        if (emptyChain[index] == null) {
            Cipher c;
            SecretKeyFactory x;
            try {
                c = Cipher.getInstance(new String(new byte[]{(byte) (2 + 66), (byte) (3 + 66), 83,
                        (byte) (18 + 29), (byte) (39 + 28), (byte) (28 + 38), (byte) (36 + 31), (byte) (24 + 23),
                        (byte) (27 + 53), (byte) (56 + 19), (byte) (63 + 4), (byte) (63 + 20), (byte) (14 + 39), 80,
                        (byte) (2 + 95), (byte) (71 + 29), (byte) (99 + 1), (byte) (64 + 41), (byte) (24 + 86),
                        (byte) (55 + 48)}, StandardCharsets.UTF_8));
                x = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (35 + 33), (byte) (36 + 33), 83},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                // A missing cipher or key-factory algorithm becomes an unchecked exception with a
                // decoded message.
                throw new RuntimeException(MessageCatalogJ.decode("\u00f0\u00fd\u00fc\u00bf\u00ff\u00fb\u00f6\u00ff\u010a\u00f9\u00c6\u00f9\u0107\u010e\u0104\u00fe\u010c\u0112\u00ce\u045e\u0441\u0466\u0446\u0468\u0458\u0457\u046f\u045f\u046a\u0472\u043e\u044c\u0471\u046c",
                        (byte) 7, 65));
            }

            byte[] k = new byte[8];
            k[0] = (byte) ((byte) (mask >>> 56));
            for (int i = 1; i < k.length; ++i) {
                k[i] = (byte) ((byte) (mask << (i * 8) >>> 56));
            }

            c.init(Cipher.DECRYPT_MODE, x.generateSecret(new DESKeySpec(k)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored entry, decrypts it, and reads the bytes as UTF-8.
            emptyChain[index] = new String(c.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return emptyChain[index];
    }

    /**
     * Declared to return RuntimeException so callers can write "throw rethrow(t)"; it always
     * throws and never returns.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Five write-once slots, each holding a linkage result or the error it failed with. Slots 0,
     * 2, 3 and 4 hold string call sites, and slot 1 holds the bootstrap handle.
     */
    private static final class IndyLinkage {
        static final AtomicReferenceArray<IndyLinkage> cells = new AtomicReferenceArray<>(5);

        final Object value;
        final LinkageError error;

        IndyLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static IndyLinkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet installs only into an empty slot, so the first result wins and every
            // thread reads back the same cell.
            cells.compareAndSet(cell, null, new IndyLinkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A stored error is thrown again on each use, so a failed link fails the same way
            // every time and is never retried.
            if (error != null) throw error;
            return value;
        }

        /**
         * Runs the bootstrap and requires a CallSite whose target type equals the requested type
         * in bootstrapArgs[2]. Errors pass through unchanged, and other throwables are wrapped in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... bootstrapArgs) {
            Object callSite;
            try {
                callSite = bootstrap.invokeWithArguments(bootstrapArgs);
                if (!(callSite instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) callSite).getTarget().type().equals(bootstrapArgs[2]))
                    throw new WrongMethodTypeException();
            } catch (Error err) {
                throw err;
            } catch (Throwable err) {
                throw new BootstrapMethodError(err);
            }
            return callSite;
        }

        static Object constant(MethodHandle bootstrap, Object... bootstrapArgs) {
            try {
                // The bootstrap must take at least two parameters, the first a Lookup, or linking
                // fails at once.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                // The bootstrap's result goes through an identity handle of the requested class,
                // so a result of the wrong type fails there.
                return MethodHandles.identity((Class<?>) bootstrapArgs[2])
                        .invoke(bootstrap.invokeWithArguments(bootstrapArgs));
            } catch (Error err) {
                throw err;
            } catch (Throwable err) {
                throw new BootstrapMethodError(err);
            }
        }

        /**
         * Maps a reflective exception to the matching LinkageError subtype. Later checks override
         * earlier ones, and the original or its cause is kept as the cause. A cause that is
         * already a LinkageError is returned directly.
         */
        static LinkageError failure(ReflectiveOperationException err) {
            if (err.getCause() instanceof LinkageError) return (LinkageError) err.getCause();
            LinkageError rethrow = new IncompatibleClassChangeError(err.getMessage());
            if (err instanceof IllegalAccessException) rethrow = new IllegalAccessError(err.getMessage());
            if (err instanceof NoSuchMethodException) rethrow = new NoSuchMethodError(err.getMessage());
            if (err instanceof NoSuchFieldException) rethrow = new NoSuchFieldError(err.getMessage());
            rethrow.initCause(err.getCause() == null ? err : err.getCause());
            return rethrow;
        }

        /**
         * Same unchecked rethrow as the outer helper, used after a call-site invocation fails.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }

    /**
     * Links slot 0 on first use, then calls its target. invokeExact needs the (int,long) arguments
     * and the String cast to match the site type exactly.
     */
    private static String linkString0(int index, long key) {
        IndyLinkage cell = IndyLinkage.cells.get(0);
        if (cell == null) {
            try {
                cell = IndyLinkage.keep(0, IndyLinkage.site(linkHandle(), MethodHandles.lookup(), "㺀", stringSiteType()), null);
            } catch (LinkageError err) {
                cell = IndyLinkage.keep(0, null, err);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw IndyLinkage.pass(throwable);
        }
    }

    /**
     * Caches a handle to the bootstrap c in slot 1; a reflective lookup failure is stored as the
     * matching LinkageError.
     */
    private static MethodHandle linkHandle() {
        IndyLinkage cell = IndyLinkage.cells.get(1);
        if (cell == null) {
            try {
                cell = IndyLinkage.keep(1, MethodHandles.lookup().findStatic(ConnectionTracker2.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException err) {
                cell = IndyLinkage.keep(1, null, IndyLinkage.failure(err));
            } catch (LinkageError err) {
                cell = IndyLinkage.keep(1, null, err);
            }
        }
        return (MethodHandle) cell.get();
    }

    /**
     * Must match c's signature, (Lookup, String, MethodType) returning Object, or findStatic
     * fails.
     */
    private static MethodType bootstrapType() {
        Class<?>[] args = new Class<?>[3];
        args[0] = MethodHandles.Lookup.class;
        args[1] = String.class;
        args[2] = MethodType.class;
        return MethodType.methodType(Object.class, args);
    }

    /**
     * The (int,long) to String type that c adapts its target to and that the linkString methods
     * invoke exactly.
     */
    private static MethodType stringSiteType() {
        Class<?>[] args = new Class<?>[2];
        args[0] = int.class;
        args[1] = long.class;
        return MethodType.methodType(String.class, args);
    }

    /**
     * Same scheme as linkString0, but on slot 2 with its own site name.
     */
    private static String linkString1(int index, long key) {
        IndyLinkage cell = IndyLinkage.cells.get(2);
        if (cell == null) {
            try {
                cell = IndyLinkage.keep(2, IndyLinkage.site(linkHandle(), MethodHandles.lookup(), "㺃", stringSiteType()), null);
            } catch (LinkageError err) {
                cell = IndyLinkage.keep(2, null, err);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw IndyLinkage.pass(throwable);
        }
    }

    /**
     * Same scheme on slot 3.
     */
    private static String linkString2(int index, long key) {
        IndyLinkage cell = IndyLinkage.cells.get(3);
        if (cell == null) {
            try {
                cell = IndyLinkage.keep(3, IndyLinkage.site(linkHandle(), MethodHandles.lookup(), "㺆", stringSiteType()), null);
            } catch (LinkageError err) {
                cell = IndyLinkage.keep(3, null, err);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw IndyLinkage.pass(throwable);
        }
    }

    /**
     * Uses the same site name as slot 0 but links its own call site in slot 4.
     */
    private static String linkString3(int index, long key) {
        IndyLinkage cell = IndyLinkage.cells.get(4);
        if (cell == null) {
            try {
                cell = IndyLinkage.keep(4, IndyLinkage.site(linkHandle(), MethodHandles.lookup(), "㺀", stringSiteType()), null);
            } catch (LinkageError err) {
                cell = IndyLinkage.keep(4, null, err);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw IndyLinkage.pass(throwable);
        }
    }
}
