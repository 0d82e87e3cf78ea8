/*
 * Keeps per-nick AddressRecord entries, per-connection Session objects and a set of hashed
 * addresses waiting for batch processing, all in concurrent collections. A repeating task started
 * by the constructor drops records whose last access is at least expiryMinutes minutes old.
 * pollBatch sets the atomic busy flag, and later polls get null until flush or unlock clears it,
 * so each caller that gets a batch must call one of the two. Exception texts come from message
 * methods that lazily link a call site through the bootstrap c and cache it in
 * CallSiteLinkage.cells.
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

public class EntryStore {

    /**
     * get skips touch for a record whose last-access value equals this one.
     */
    private static long keyBaseA = Long.reverse(-1L);

    /**
     * getOrCreate skips touch for a record whose last-access value equals this one.
     */
    private static long sentinel = Long.reverse(-1L);

    /**
     * Int argument passed to message1 for the duplicate-session message.
     */
    private static int flagMaskA = (0 >>> 98 | 0 << -98) & ~0;

    /**
     * XORed with errorSaltC to form the long argument of message1.
     */
    private static long errorKeyC = Long.reverse(-3305122240856795465L);

    private static long errorSaltC = Long.reverse(1585267068834414592L);

    /**
     * indexI and keyBaseC are the int and long arguments passed to message2.
     */
    private static int indexI = 1073741824 >>> 62 | 1073741824 << ~62 + 1;

    private static long keyBaseC = Long.reverse(-4313928557387786569L);

    /**
     * keyBaseD and limitL are the int and long arguments passed to message3.
     */
    private static int keyBaseD = (134217728 >>> 186 | 134217728 << ~186 + 1) & ~0;

    private static long limitL = Long.reverse(-4313928557387786569L);

    /**
     * Int argument of message0 for the missing-session message; errorCodeA ^ errorSaltA gives its
     * long argument.
     */
    private static int markerB = Integer.reverse(-1073741824);

    private static long errorCodeA = Long.reverse(-3305122240856795465L);

    private static long errorSaltA = Long.reverse(1585267068834414592L);

    /**
     * pollBatch writes errorMaskA != 0 into busy, so this value decides what the flag is set to
     * while a batch is out.
     */
    private static int errorMaskA = (65536 >>> 16 | 65536 << ~16 + 1) & ~0;

    /**
     * Upper bound on how many pending addresses pollBatch moves into one batch.
     */
    private static int markerSeedC = (-8388481 >>> 183 | -8388481 << ~183 + 1) & ~0;

    /**
     * initialDelay and period are passed to the scheduler in seconds for the expiry sweep.
     */
    private static long initialDelay = Long.reverse(-1152921504606846976L);

    private static long period = Long.reverse(-1152921504606846976L);

    /**
     * Both errorCodeB and errorSaltB are computed from 0, so the != 0 tests in flush and unlock
     * set busy to false.
     */
    private static int errorCodeB = 0 >>> 191 | 0 << -191;

    private static int errorSaltB = Integer.reverse(0);

    /**
     * Idle time in minutes after which the sweep removes a record; it is converted to milliseconds
     * on each check.
     */
    private static long expiryMinutes = Long.reverse(-6917529027641081856L);

    /**
     * Assigned in initTables and XORed with a constant there to form the DES key bytes.
     */
    private static long keySeed;

    /**
     * Length of encryptedStrings.
     */
    private static int codeV;

    /**
     * Plaintext per string-table index, filled lazily by a; a null slot means not yet decrypted.
     */
    private static String[] cacheSize;

    /**
     * Base64 ciphertext per index, filled by initTables and read by a.
     */
    private static String[] encryptedStrings;

    /**
     * Length of cacheSize, set in the static block before the array is created.
     */
    private static int maxStringLength;

    /**
     * Mapping function for computeIfAbsent; it ignores the nick and returns a fresh AddressRecord.
     */
    private static final Function<String, AddressRecord> recordFactory;

    /**
     * Records keyed by nick; the scheduled sweep removes stale ones while other threads read and
     * write.
     */
    private final Map<String, AddressRecord> records = new ConcurrentHashMap<>();
    /**
     * One Session per ChatContext; registerSession treats a second one for the same context as an
     * error.
     */
    private final Map<ChatContext, Session> sessions;

    /**
     * Pending addresses from add, waiting to be moved into batch; as a set, an element equal to
     * one already queued is not stored twice.
     */
    private final Set<PendingAddress> queue;
    /**
     * Reused across polls; pollBatch returns this same set, so a caller holding it sees it emptied
     * by flush.
     */
    private final Set<PendingAddress> batch;

    /**
     * Set by pollBatch and cleared by flush or unlock; it keeps two callers from working on the
     * batch at the same time.
     */
    private final AtomicBoolean busy = new AtomicBoolean();

    /**
     * Handle returned by scheduleAtFixedRate for the sweep; resetSession passes the call on to it.
     */
    private final ClientSession context;

    public void remove(String nick) {
        // ConcurrentHashMap rejects a null key with a NullPointerException; removing an absent
        // nick changes nothing.
        records.remove(nick);
    }

    public void resetSession() {
        context.reset();
    }

    @Nullable
    public AddressRecord get(String nick) {
        AddressRecord record = records.get(nick);
        if (record != null) {
            // A looked-up record is touched unless its last-access value equals keyBaseA; an
            // absent nick returns null and touches nothing.
            if (record.getLastAccess() != keyBaseA) {
                record.touch();
            }
        }
        return record;
    }

    @Nullable
    public Session removeSession(ChatContext ctx) {
        // The session leaves the map before it is invalidated, so no later lookup returns an
        // invalidated session from this store.
        Session session = sessions.remove(ctx);
        if (session != null) {
            session.invalidate();
        }
        return session;
    }

    public Session getAndDeleteOrThrow(ChatContext context) {
        // getAndDelete only reads the map, so the session stays registered after this call.
        Session session = getAndDelete(context);
        if (session == null) {
            // The text is message0 followed by the context name.
            throw new IllegalStateException(message0(markerB, errorCodeA ^ errorSaltA) + context.getName());
        }
        return session;
    }

    public void clear() {
        records.clear();
    }

    public int recordCount() {
        return records.size();
    }

    public int pendingCount() {
        return queue.size();
    }

    public EntryStore(TaskScheduler scheduler) {
        this.sessions = new ConcurrentHashMap<>();
        this.queue = ConcurrentHashMap.newKeySet();
        this.batch = ConcurrentHashMap.newKeySet();
        // The sweep runs on the scheduler's thread, concurrently with callers of get, getOrCreate
        // and remove on the same map.
        this.context = scheduler.scheduleAtFixedRate(() -> {
            if (records.isEmpty()) {
                return;
            }

            // One clock reading is used for the whole pass, so all records are judged against the
            // same moment.
            long now = System.currentTimeMillis();
            // The iterator over a ConcurrentHashMap view is weakly consistent, and iterator.remove
            // deletes the entry from records itself.
            for (Iterator<AddressRecord> iterator = records.values().iterator(); iterator.hasNext();) {
                long lastAccess = iterator.next().getLastAccess();
                // Values of 0 or below are never expired. With a 10-minute expiry the limit is
                // 600000 ms, and a record last accessed exactly 600000 ms ago is removed because
                // the test is >=.
                if (lastAccess > 0 && (now - lastAccess) >= TimeUnit.MINUTES.toMillis(expiryMinutes)) {
                    iterator.remove();
                }
            }
        }, initialDelay, period, TimeUnit.SECONDS);
    }

    // Bootstrap for the message call sites; links them to the string table decryptor.
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // Looks up a static method of EntryStore with a decoded descriptor and adapts it to
            // the requested type with asType. Wrapping it in a MutableCallSite lets
            // CallSiteLinkage.site check that the target type matches.
            return new MutableCallSite(lookup.findStatic(EntryStore.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DescriptorDecoder.decode("\u00ef\u0111\u0113\u00f3\u0117\u0136\u012e\u0144\u0130\u00ff\u013d\u0133\u0141\u013b\u0104\u0129\u014b\u014a\u0142\u0148\u0142\u0117", (byte) 36, 65), EntryStore.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // Any lookup or descriptor failure becomes a RuntimeException whose text includes the
            // requested name and type.
            throw new RuntimeException(BootstrapErrorDecoder.decode("\u012a\u0137\u0136\u00f9\u0139\u0135\u0130\u0139\u0144\u0133\u0100\u0133\u0141\u0148\u013e\u0138\u0146\u014c\u0108\u049a\u04a1\u0484\u0498\u04a2\u0482\u0491\u04a0\u047d\u04a0\u0477\u0479\u047a\u04ac\u0122", (byte) 36, 66) + name + ErrorTextDecoder.decode("\u051a", (byte) 36, 69) + type.toString(), e);
        }
    }

    public AddressRecord getOrCreate(String nick) {
        // computeIfAbsent is atomic per key, so concurrent callers for one new nick share a single
        // record.
        AddressRecord record = records.computeIfAbsent(nick, recordFactory);
        // As in get, a record whose last-access value equals sentinel is returned without touch.
        if (record.getLastAccess() != sentinel) {
            record.touch();
        }
        return record;
    }

    @Nullable
    public Session getAndDelete(ChatContext ctx) {
        return sessions.get(ctx);
    }

    // Fills the encrypted string table.
    private static void initTables() {
        try {
            // The long key is keySeed XORed with a fixed constant.
            keySeed = -1338907801994689461L;
            long key = keySeed ^ 0x8efb74dfed49660cL;

            int i, c;
            // Cipher and key factory names are built from byte arrays at run time.
            Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (40 + 28), (byte) (21 + 48), (byte) (38 + 45), (byte) (38 + 9), (byte) (64 + 3), (byte) (18 + 48), (byte) (41 + 26), (byte) (4 + 43), (byte) (20 + 60), 75, (byte) (65 + 2), (byte) (73 + 10), (byte) (36 + 17), (byte) (49 + 31), (byte) (89 + 8), (byte) (20 + 80), (byte) (63 + 37), 105, (byte) (3 + 107), (byte) (27 + 76)}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (41 + 27), 69, 83}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // Splits key into eight bytes, most significant first: byte i is bits 63-8i down to
            // 56-8i. For example, 0x0102030405060708 becomes 1,2,3,4,5,6,7,8.
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (((key << (i * 8)) >>> 56));
            }
            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // With size 1, the loop body runs only for c = 0.
            int size = 1;
            for (c = 0; c < size; c++) {
                switch (c) {
                    case 0:
                        // Fills indices 0 through 3 of encryptedStrings, each through its own
                        // decoder class.
                        encryptedStrings[0] = StringCipherC.decode("\u0558\u053b\u057d\u0581\u057c\u0574\u0555\u0576\u054f\u057c\u055b\u058a\u0579\u0563\u057b\u058e\u0584\u0588\u0559\u0562\u0587\u0549\u0573\u0588\u0593\u0596\u0597\u056d\u0568\u0553\u054e\u0590\u0579\u0598\u0558\u058d\u058e\u057d\u057e\u0591\u05a5\u0597\u059e\u0563\u0569\u0597\u05a4\u05ab\u056c\u058a\u057d\u05ae\u059e\u05b1\u0578\u0579", (byte) (40 + 72), 67);
                        encryptedStrings[1] = StringCipherF.decode("\u0575\u057a\u0559\u05a1\u05a1\u0587\u056a\u059b\u0586\u058c\u0586\u057e\u0581\u0580\u0580\u05b5\u056c\u05b0\u0587\u05a0\u05a3\u05b8\u057f\u0580", (byte) (42 + 70), 70);
                        encryptedStrings[2] = ConstantDecoder.decode("\u01d0\u01d2\u01c8\u01ba\u01bc\u01ca\u01b4\u01aa\u01cb\u01af\u01cb\u01d8\u01ac\u01bb\u019e\u01e0\u01b8\u01b9\u01c0\u01bd\u01b6\u01eb\u01b2\u01b3", (byte) (36 + 76), 66);
                        encryptedStrings[3] = ErrorMessageDecoder1.decode("\u01b2\u0195\u01d7\u01db\u01d6\u01ce\u01af\u01d0\u01a9\u01d6\u01b5\u01e4\u01d3\u01bd\u01d5\u01e8\u01de\u01e2\u01b3\u01bc\u01e1\u01a7\u01ca\u01df\u01e0\u01ba\u01aa\u01e6\u01f4\u01e8\u01d5\u01ea\u01cb\u01c6\u01e6\u01dc\u01f5\u01ea\u01d9\u01d4\u01f6\u01d1\u01c0\u01d5\u01da\u0201\u01f9\u01e5\u01f9\u01d4\u0207\u01d6\u0208\u01e5\u01d2\u01d3", (byte) (31 + 81), 66);
                        break;
                    case 1:
                        encryptedStrings[0] = StringCipherL.decode("\u057f\u0562\u05a4\u05a8\u05a3\u059b\u057c\u059d\u0576\u05a3\u0582\u05b1\u05a0\u058a\u05a2\u05b5\u05ab\u05af\u0580\u0589\u05ae\u0570\u059a\u05af\u05ba\u05bd\u05be\u0594\u058f\u057a\u0575\u05b7\u05a0\u05bf\u057f\u05b4\u05b5\u05a4\u05a5\u05b8\u05cc\u05be\u05c8\u058b\u0583\u058c\u05c3\u05cb\u05d6\u05a1\u05c5\u05c9\u0598\u05c3\u05b8\u05ae\u05c5\u05b4\u05d2\u05d1\u05b0\u05a2\u05d9\u05cc", (byte) (11 + 101), 70);
                        encryptedStrings[1] = StringCipherB2.decode("\u01a8\u01ad\u018c\u01d4\u01d4\u01ba\u019d\u01ce\u01b9\u01bf\u01b6\u01d3\u019b\u01c4\u01c0\u01a1\u01e7\u01dc\u01d8\u01c3\u01a8\u01b5\u01b2\u01b3", (byte) (26 + 86), 65);
                        encryptedStrings[2] = StringDecoderI.decode("\u0576\u0578\u056e\u0560\u0562\u0570\u055a\u0550\u0571\u0555\u0571\u0584\u0558\u0553\u0556\u0585\u054d\u0580\u057e\u055d\u054f\u0581\u0558\u0559", (byte) (28 + 84), 67);
                        encryptedStrings[3] = StringCipherB.decode("\u01b2\u0195\u01d7\u01db\u01d6\u01ce\u01af\u01d0\u01a9\u01d6\u01b5\u01e4\u01d3\u01bd\u01d5\u01e8\u01de\u01e2\u01b3\u01bc\u01e1\u01a7\u01ca\u01df\u01e0\u01ba\u01aa\u01e6\u01f4\u01e8\u01d5\u01ea\u01cb\u01c6\u01e6\u01dc\u01f5\u01ea\u01d9\u01d4\u01f6\u01d1\u01be\u01bf\u01ec\u01fe\u01e0\u0203\u01f4\u01c9\u0209\u01fc\u01db\u01c6\u01f9\u01c7\u01d0\u01e0\u0206\u01e0\u0202\u0206\u01f3\u01f4", (byte) (23 + 89), 66);
                        break;
                    case 2:
                        encryptedStrings[0] = StringCipherB.unscramble("\u01d6\u01c2\u01a9\u01b4\u01d7\u01b1\u01cc\u01e0\u01b4\u01b4\u0198\u01bd\u01d0\u01dc\u01df\u01be\u01a5\u01c6\u01e6\u01db\u01c2\u01b5\u01b2\u01b3", (byte) (29 + 83), 65);
                        break;
                    case 4:
                        encryptedStrings[0] = StringCipherI.decode("\u0197\u0192\u01c4\u01c8\u01dd\u0197\u01d0\u0191\u01b7\u01d8\u01ca\u0195\u01b5\u01b4\u01e0\u01b8\u01ba\u01df\u01ca\u01ca\u01df\u01db\u01b2\u01b3", (byte) (28 + 84), 66);
                        break;
                }
            }
        } catch (Throwable thrown) {
            // rethrow passes the original throwable through unchanged, checked ones included,
            // without wrapping.
            throw rethrow(thrown);
        }
    }

    // Decrypts the string table entry at the given index once and caches it.
    private static String a(int i, long c) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The DES key comes from the caller's long argument XORed with two fixed constants.
        long key = c ^ 0x68L ^ 0x8efb74dfed49660cL;

        // The cache check is not synchronized, so two threads may both decrypt one index; each
        // writes the same text.
        if (cacheSize[i] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{(byte) (39 + 29), (byte) (55 + 14), (byte) (23 + 60), (byte) (39 + 8), (byte) (50 + 17), (byte) (65 + 1), (byte) (61 + 6), (byte) (2 + 45), (byte) (67 + 13), (byte) (8 + 67), (byte) (43 + 24), (byte) (17 + 66), (byte) (47 + 6), (byte) (46 + 34), 97, (byte) (21 + 79), (byte) (11 + 89), 105, (byte) (81 + 29), (byte) (55 + 48)}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte) (34 + 35), 83}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(ErrorMessageDecoder.decode("\u045d\u046a\u0469\u042c\u046c\u0468\u0463\u046c\u0477\u0466\u0433\u0466\u0474\u047b\u0471\u046b\u0479\u047f\u043b\u07cd\u07d4\u07b7\u07cb\u07d5\u07b5\u07c4\u07d3\u07b0\u07d3\u07aa\u07ac\u07ad\u07df", (byte) 23, 68));
            }
            byte[] keyBytes = new byte[8];
            // Same big-endian split of the key into eight bytes as in initTables.
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int j = 1; j < 8; j++) {
                keyBytes[j] = (byte) (int) (((key << (j * 8)) >>> 56));
            }
            cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored entry, decrypts it and reads the bytes as UTF-8; a wrong
            // key or corrupt entry surfaces as BadPaddingException or IllegalBlockSizeException.
            cacheSize[i] = new String(cipher.doFinal(Base64
                    .getDecoder()
                    .decode(encryptedStrings[i])), StandardCharsets.UTF_8);
        }
        return cacheSize[i];
    }

    public void add(InetAddress address, String nick) {
        // Only the hashed form of the address is kept, together with the nick.
        queue.add(new PendingAddress(AddressHasher.of(address), nick));
    }

    @Nullable
    public Set<PendingAddress> pollBatch() {
        // An empty queue returns null before busy is touched. Otherwise getAndSet sets the flag
        // and returns null if it was already set, so only one caller at a time gets the batch.
        if (queue.isEmpty() || busy.getAndSet(errorMaskA != 0)) {
            return null;
        }

        // The batch is refilled only when empty, so a batch released with unlock instead of flush
        // is handed out again on the next poll.
        if (batch.isEmpty()) {
            int maxSize = markerSeedC;

            for (Iterator<PendingAddress> iterator = queue.iterator(); iterator.hasNext();) {
                // Stops once markerSeedC elements are moved; anything left stays queued for a
                // later poll.
                if (batch.size() >= maxSize) {
                    break;
                }

                // Each moved element is removed from queue, so it is in at most one of the two
                // sets after this step.
                batch.add(iterator.next());
                iterator.remove();
            }
        }
        // This is the live shared set, not a copy.
        return batch;
    }

    public Session registerSession(ChatContext context, AddressRecord record) {
        // The session stores the context, its name and the formatted remote address, then gets the
        // record attached.
        Session session = new Session(context, context.getName(), AddressFormatter.formatAddress(context.getRemoteAddress().getAddress()));
        session.attach(record);

        // put has already stored the new session when a previous one is found, so after the
        // exception the map holds the new session and old is only named in the message.
        Session old = sessions.put(context, session);
        if (old != null) {
            throw new IllegalStateException(message1(flagMaskA, errorKeyC ^ errorSaltC) + context.getName() + message2(indexI, keyBaseC) + session + message3(keyBaseD, limitL) + old);
        }
        return session;
    }

    public boolean containsRecord(String nick) {
        return records.containsKey(nick);
    }

    public void flush() {
        // Clearing before releasing busy means the next caller to win pollBatch finds the batch
        // empty and refills it from queue.
        batch.clear();
        busy.set(errorCodeB != 0);
    }

    public void unlock() {
        // Releases busy but keeps the batch, so the same elements are returned by the next
        // successful poll.
        busy.set(errorSaltB != 0);
    }

    @Nullable
    public List<AddressRecord> findActive(String nick, int max) {
        // Stays null when no record matches, which callers see as different from the empty list.
        List<AddressRecord> results = null;

        for (AddressRecord record : records.values()) {
            // Only records whose state is ActionResult.flagMaskA are counted.
            if (record.getState() != ActionResult.flagMaskA) {
                continue;
            }

            // nick must not be null, because equals is called on it.
            if (nick.equals(record.getName())) {
                // The first match always goes in. Each later match returns an empty list once max
                // records are already held. With max 2 and three matches, the third match returns
                // an empty list; with max 0, a second match does.
                if (results == null) {
                    results = new ArrayList<>();
                } else if (results.size() >= max) {
                    return Collections.emptyList();
                }
                results.add(record);
            }
        }
        return results;
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast to T lets a checked throwable escape without being declared or
        // wrapped; the declared return type only lets callers write throw rethrow(...).
        throw (T) thrown;
    }

    private static String message0(int i, long c) {
        // Slot 0 caches the linked call site, or the linkage error, for message0.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                // Links through the shared bootstrap handle with this method's own name and the
                // (int,long)String type.
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringType()), null);
            }
            catch (LinkageError linkageError) {
                // Storing the error means every later call throws the same LinkageError instead of
                // trying to link again.
                linked = CallSiteLinkage.keep(0, null, linkageError);
            }
        }
        CallSite callSite = (CallSite)linked.get();
        try {
            // invokeExact needs the exact (int,long)String signature, which the casts provide.
            return (String) callSite.getTarget().invokeExact((int) i, (long) c);
        } catch (Throwable throwable) {
            // Errors raised by the target pass through unchanged.
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Slot 1 holds the bootstrap handle shared by all four message methods.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                // Looks up the static bootstrap c with the (Lookup,String,MethodType)Object type.
                linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(EntryStore.class, "c", bootstrapType()), null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                // A reflective failure is turned into the matching LinkageError before it is
                // cached.
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                linked = CallSiteLinkage.keep(1, null, linkageError);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class[] classArray = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, (Class<?>[])classArray);
    }

    private static MethodType stringType() {
        Class[] classArray = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, (Class<?>[])classArray);
    }

    private static String message1(int i, long c) {
        // Slot 2 serves message1; message2 and message3 use slots 3 and 4 the same way.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringType()), null);
            }
            catch (LinkageError linkageError) {
                linked = CallSiteLinkage.keep(2, null, linkageError);
            }
        }
        CallSite callSite = (CallSite)linked.get();
        try {
            return (String) callSite.getTarget().invokeExact((int) i, (long) c);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String message2(int i, long c) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", stringType()), null);
            }
            catch (LinkageError linkageError) {
                linked = CallSiteLinkage.keep(3, null, linkageError);
            }
        }
        CallSite callSite = (CallSite)linked.get();
        try {
            return (String) callSite.getTarget().invokeExact((int) i, (long) c);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String message3(int i, long c) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", stringType()), null);
            }
            catch (LinkageError linkageError) {
                linked = CallSiteLinkage.keep(4, null, linkageError);
            }
        }
        CallSite callSite = (CallSite)linked.get();
        try {
            return (String) callSite.getTarget().invokeExact((int) i, (long) c);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static final class CallSiteLinkage {
        /**
         * Five slots: index 1 holds the bootstrap handle, indices 0, 2, 3 and 4 hold one call site
         * each.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray(5);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object object, LinkageError linkageError) {
            this.value = object;
            this.error = linkageError;
        }

        static CallSiteLinkage keep(int n, Object object, LinkageError linkageError) {
            // compareAndSet keeps whichever entry was stored first; a thread that loses the race
            // gets the winner's entry back.
            cells.compareAndSet(n, null, new CallSiteLinkage(object, linkageError));
            return cells.get(n);
        }

        Object get() {
            if (this.error != null) {
                // A cached failure is thrown again on every access.
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle methodHandle, Object ... objectArray) {
            try {
                Object object = methodHandle.invokeWithArguments(objectArray);
                // The bootstrap result must be a CallSite whose target type equals the requested
                // type at objectArray[2].
                if (!(object instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)object).getTarget().type().equals(objectArray[2])) {
                    throw new WrongMethodTypeException();
                }
                return object;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle methodHandle, Object ... objectArray) {
            try {
                // Requires a bootstrap handle with at least two parameters whose first is Lookup,
                // and returns its result through an identity handle of the class at
                // objectArray[2].
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class)objectArray[2]).invoke(methodHandle.invokeWithArguments(objectArray));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            // A LinkageError cause is returned as it is. Otherwise the exception type picks the
            // error: IllegalAccessException gives IllegalAccessError, NoSuchMethodException gives
            // NoSuchMethodError, NoSuchFieldException gives NoSuchFieldError, and anything else
            // gives IncompatibleClassChangeError.
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                return (LinkageError)reflectiveOperationException.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
            if (reflectiveOperationException instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(reflectiveOperationException.getMessage());
            }
            // The cause becomes the original's cause when it has one, otherwise the exception
            // itself.
            linkageError.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
            return linkageError;
        }

        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

    static {
        maxStringLength = (134217728 >>> 153 | 134217728 << ~153 + 1) & ~0;
        codeV = Integer.reverse(536870912);
        // Both arrays must exist before initTables writes into encryptedStrings and before any
        // call to a reads cacheSize.
        cacheSize = new String[maxStringLength];
        encryptedStrings = new String[codeV];
        EntryStore.initTables();
        recordFactory = s -> new AddressRecord();
    }
}
