/*
 * Keeps the anti-bot state shared by the rest of the program: address records keyed by nickname,
 * one traffic session per player handle, and a queue of address/nickname pairs handed out in
 * batches. Records live in a concurrent map, are refreshed when looked up, and are dropped by a
 * scheduled job the constructor starts once their last-seen time is older than expireMinutes.
 * Pending pairs move from pendingAddresses into readyAddresses through takePending, and a new
 * batch is drawn only when readyAddresses is empty, which clearPending ensures. Session errors
 * build their messages from a static string table that is decrypted entry by entry on first use,
 * through call sites linked lazily and cached in CallLinkage.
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

public class PlayerInfo {

    /**
     * Concurrent so the cleanup job can iterate and remove entries while other threads read and
     * insert records.
     */
    private final Map<String, AddressRecordFactory> records = new ConcurrentHashMap<>();

    /**
     * addSession treats a second entry for the same handle as an error.
     */
    private final Map<PlayerHandle, TrafficStats> sessions = new ConcurrentHashMap<>();

    /**
     * Pairs queued by addPending and not yet handed out; equal pairs collapse into one entry,
     * according to EncryptedMessage equality.
     */
    private final Set<EncryptedMessage> pendingAddresses = ConcurrentHashMap.newKeySet();
    /**
     * Batch currently handed out by takePending; it stays the same set object and keeps its
     * contents until it is emptied.
     */
    private final Set<EncryptedMessage> readyAddresses = ConcurrentHashMap.newKeySet();

    /**
     * Gate shared by takePending, clearPending and updateFlushFlag; when takePending finds it set,
     * it returns null without touching either queue.
     */
    private final AtomicBoolean pollGuard = new AtomicBoolean();

    /**
     * Handle the scheduler returned for the cleanup job, kept so resetTask can reset it.
     */
    private final Verifiable task;

    /**
     * The cleanup job is registered with cleanupPeriod and cleanupDelay in seconds, and its
     * enabled flag is cleanupEnabled != 0; these static values are set by the static block during
     * class initialization, before any instance exists.
     */
    public PlayerInfo(TaskScheduler2 scheduler) {
        // periodically drops records that have been idle for expireMinutes
        this.task = scheduler.scheduleRunnableAtRate(cleanupEnabled != 0, () -> {
            // Skips the scan when there is nothing to expire.
            if (records.isEmpty()) {
                return;
            }

            // One clock reading serves the whole pass, so every record is judged against the same
            // instant.
            long millis = System.currentTimeMillis();
            // ConcurrentHashMap iterators are weakly consistent and support remove, so records
            // added or removed by other threads during the pass cause no
            // ConcurrentModificationException.
            Iterator<AddressRecordFactory> iterator = records.values().iterator();
            while (iterator.hasNext()) {
                AddressRecordFactory addressRecord = iterator.next();
                long n = addressRecord.getLastSeen();
                // A last-seen value of zero or below is never expired. Example: if expireMinutes
                // were 10, the limit is 600000 ms, so a record last seen at 1000000 is removed on
                // any pass at 1600000 or later.
                if (n > 0 && (millis - n) >= TimeUnit.MINUTES.toMillis(expireMinutes)) {
                    iterator.remove();
                }
            }
        }, cleanupPeriod, cleanupDelay, TimeUnit.SECONDS);
    }

    public int recordCount() {
        return records.size();
    }

    @Nullable
    public AddressRecordFactory getRecord(String nickname) {
        // Returns null for an unknown nickname and creates nothing; a found record is refreshed
        // unless its last-seen value equals lastSeenSentinel, so records holding that marker are
        // not refreshed by lookups.
        AddressRecordFactory addressRecord = records.get(nickname);
        if (addressRecord != null && addressRecord.getLastSeen() != lastSeenSentinel) {
            addressRecord.touch();
        }
        return addressRecord;
    }

    /**
     * Shared factory for computeIfAbsent; the nickname is ignored and each new record starts
     * empty.
     */
    private static final Function<String, AddressRecordFactory> recordFactory = s -> new AddressRecordFactory();

    public AddressRecordFactory getOrCreateRecord(String nickname) {
        // computeIfAbsent is atomic on ConcurrentHashMap, so two threads asking for the same new
        // nickname receive the same record.
        AddressRecordFactory record = records.computeIfAbsent(nickname, recordFactory);
        // The refresh is skipped when the last-seen value equals unsetTime, whereas getRecord
        // tests against lastSeenSentinel.
        if (record.getLastSeen() != unsetTime) {
            record.touch();
        }
        return record;
    }

    public boolean containsRecord(String nickname) {
        return records.containsKey(nickname);
    }

    /**
     * Returns null when no ACTIVE record has this address, the matching list when there are at
     * most limit matches, and an empty list as soon as one more is found. With limit 2, the first
     * two matches are added and the third sees size 2 and returns an empty list; with limit 0 a
     * single match is still returned, because the size check only runs once the list exists.
     */
    @Nullable
    public List<AddressRecordFactory> findActive(String address, int limit) {
        List<AddressRecordFactory> matches = null;
        for (AddressRecordFactory addressRecord : records.values()) {
            // address.equals is only reached for ACTIVE records, and a record with a null address
            // simply fails the test.
            if (addressRecord.getState() == RecordState.ACTIVE && address.equals(addressRecord.getAddress())) {
                if (matches == null) {
                    matches = new ArrayList<>();
                } else if (matches.size() >= limit) {
                    // Collections.emptyList is immutable, so callers cannot add to this result.
                    return Collections.emptyList();
                }
                matches.add(addressRecord);
            }
        }
        return matches;
    }

    /**
     * Whether takePending may hand out a batch after this call follows flushFlag.
     */
    public void updateFlushFlag() {
        pollGuard.set(flushFlag != 0);
    }

    /**
     * Drops every record at once; sessions and the pending queues are left as they are.
     */
    public void clearRecords() {
        records.clear();
    }

    public void removeRecord(String nickname) {
        records.remove(nickname);
    }

    /**
     * The address is wrapped with IpAddress.of before queuing, so equality is decided on that
     * wrapped form.
     */
    public void addPending(InetAddress address, String nickname) {
        pendingAddresses.add(new EncryptedMessage(IpAddress.of(address), nickname));
    }

    @Nullable
    public Set<EncryptedMessage> takePending() {
        // With nothing queued the method returns before the gate is read or changed.
        if (pendingAddresses.isEmpty()) {
            return null;
        }
        // getAndSet reads the gate and stores pollFlag in one atomic step; when two callers race,
        // the first sees the old value and the second sees pollFlag, and whoever sees it set gets
        // null.
        if (pollGuard.getAndSet(pollFlag != 0)) {
            return null;
        }
        // While the previous batch is still in readyAddresses, no refill happens and that same
        // batch is returned again.
        if (readyAddresses.isEmpty()) {
            // Moves at most maxPending pairs; iterator.remove on the concurrent key set takes each
            // pair out of the queue as it is moved.
            int spots = maxPending;
            Iterator<EncryptedMessage> iterator = pendingAddresses.iterator();
            while (iterator.hasNext() && readyAddresses.size() < spots) {
                EncryptedMessage address = iterator.next();
                readyAddresses.add(address);
                iterator.remove();
            }
        }
        // The field itself is returned, so clearPending empties the set the caller holds.
        return readyAddresses;
    }

    public int pendingCount() {
        return pendingAddresses.size();
    }

    /**
     * Emptying readyAddresses lets the next takePending draw a fresh batch, and the gate is then
     * set from resetFlag.
     */
    public void clearPending() {
        readyAddresses.clear();
        pollGuard.set(resetFlag != 0);
    }

    @Nullable
    public TrafficStats getSession(PlayerHandle player) {
        return sessions.get(player);
    }

    @Nullable
    public TrafficStats removeSession(PlayerHandle player) {
        // The removed session is invalidated before it is returned, so a caller still holding it
        // sees it invalidated.
        TrafficStats removedSession = sessions.remove(player);
        if (removedSession != null) {
            removedSession.invalidate();
        }
        return removedSession;
    }

    public TrafficStats requireSession(PlayerHandle player) {
        TrafficStats session = getSession(player);
        if (session == null) {
            // The message prefix is table text fetched by missingSessionText with the seed XORed
            // with its mask, followed by the player's name.
            throw new IllegalStateException(missingSessionText(missingSessionIndex, missingSessionSeed ^ missingSessionSeedMask) + player.getName());
        }
        return session;
    }

    public TrafficStats addSession(PlayerHandle player, AddressRecordFactory addressRecord) {
        // The session records the player's name and the formatted raw bytes of the address from
        // requireAddress.
        TrafficStats session = new TrafficStats(player, player.getName(), IpAddressFormatter.formatBytes(player.requireAddress().getAddress()));
        session.setListener(addressRecord);

        // put replaces before the check, so when a previous session existed the new one is already
        // mapped when the exception is thrown, and the old one is not invalidated here.
        TrafficStats prevSession = sessions.put(player, session);
        if (prevSession != null) {
            // The message joins three table strings with the player name and the string forms of
            // both sessions; duplicateIndex is ANDed with its mask, the other seeds are XORed with
            // theirs.
            throw new IllegalStateException(duplicateSessionText(duplicateIndex & duplicateIndexMask, duplicateSeed) + player.getName()
                    + newSessionText(newSessionIndex, newSessionSeed ^ newSessionSeedMask) + session
                    + previousSessionText(previousSessionIndex, previousSessionSeed ^ previousSessionSeedMask) + prevSession);
        }
        return session;
    }

    /**
     * Delegates to the handle returned by the scheduler in the constructor.
     */
    public void resetTask() {
        task.reset();
    }

           /**
            * Static settings read by the constructor, the record lookups and the batch methods;
            * all are assigned in the static block.
            */
           private static int cleanupEnabled;
           private static long cleanupPeriod;
           private static long cleanupDelay;
           private static long expireMinutes;
           /**
            * decryptedCacheSize sizes decodedCache and encodedCount sizes encodedStrings; every
            * index passed to a(int, long) must fall inside both, and encodedStrings must fit each
            * slot initStrings writes.
            */
           private static int decryptedCacheSize;
           private static int encodedCount;
           /**
            * decodedCache[i] stays null until a(int, long) first decrypts encodedStrings[i].
            */
           private static String[] decodedCache;
           private static String[] encodedStrings;

           static {
               // Integer.reverse and Long.reverse mirror the bit order, and a shift count is
               // reduced modulo the operand width, 32 for int and 64 for long, so each expression
               // yields a fixed constant.
               cleanupEnabled = 512 >>> 73 | 512 << -73;
               cleanupPeriod = Long.reverse(-1152921504606846976L);
           lastSeenSentinel = Long.reverse(-1L);
           unsetTime = Long.reverse(-1L);
               duplicateIndex = Integer.reverse(0);
               duplicateIndexMask = Integer.reverse(-1);
           cleanupDelay = Long.reverse(-1152921504606846976L);
           duplicateSeed = Long.reverse(-3332465788899190365L);
           newSessionIndex = Integer.reverse(-2147483648);
           newSessionSeed = Long.reverse(-6791230302719731293L);
           newSessionSeedMask = Long.reverse(8070450532247928832L);
               previousSessionIndex = Integer.reverse(1073741824);
           previousSessionSeed = Long.reverse(-6791230302719731293L);
           previousSessionSeedMask = Long.reverse(8070450532247928832L);
           missingSessionIndex = Integer.reverse(-1073741824);
           missingSessionSeed = Long.reverse(-6791230302719731293L);
           missingSessionSeedMask = Long.reverse(8070450532247928832L);
           pollFlag = Integer.reverse(-2147483648);
           maxPending = -33553921 >>> 153 | -33553921 << ~153 + 1;
               resetFlag = 0 >>> 14 | 0 << -14;
           flushFlag = Integer.reverse(0);
               expireMinutes = Long.reverse(-6917529027641081856L);
               decryptedCacheSize = (262144 >>> 80 | 262144 << ~80 + 1) & ~0;
               encodedCount = Integer.reverse(536870912);
                   // Both arrays must exist before initStrings runs, because it writes into
                   // encodedStrings.
                   decodedCache = new String[decryptedCacheSize];
                   encodedStrings = new String[encodedCount];
                   initStrings();
           }

           // fills the table of encrypted strings that a(int, long) decrypts on demand
           private static void initStrings() {
               try {
                   // seedKey gets its value here during class initialization, not at its
                   // declaration.
                   seedKey = -4208154983374453883L;
                   long key = seedKey ^ 0xc74ff1175f0e49a6L;
                   Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (59 + 9), (byte) (4 + 65),
                           (byte) (18 + 65), (byte) (33 + 14), (byte) (24 + 43), (byte) (18 + 48), (byte) (22 + 45),
                           (byte) (45 + 2), (byte) (54 + 26), 75, (byte) (42 + 25), (byte) (25 + 58), (byte) (31 + 22),
                           (byte) (18 + 62), (byte) (15 + 82), 100, (byte) (6 + 94), (byte) (13 + 92), (byte) (77 + 33),
                           (byte) (39 + 64)}, StandardCharsets.UTF_8));
                   SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte) (7 + 62), (byte) (66 + 17)}, StandardCharsets.UTF_8));
                   // The 64-bit key is split into eight bytes, most significant first: each later
                   // byte is shifted into the top position and read from there. For key
                   // 0x0102030405060708 the bytes are 01, 02 and so on up to 08.
                   byte[] bytes = new byte[8];
                   bytes[0] = (byte) (key >>> 56);
                   for (int i = 1; i < 8; i++) {
                       bytes[i] = (byte) ((key << (8 * i)) >>> 56);
                   }
                   // Mode 2 is Cipher.DECRYPT_MODE, the IV is eight zero bytes, and DESKeySpec
                   // takes its key from the first eight bytes of the array.
                   cipher.init(2, keyFactory.generateSecret(new DESKeySpec(bytes)), new IvParameterSpec(new byte[8]));
                   int count = 1;
                   for (int index = 0; index < count; index++) {
                       switch (index) {
                           case 0:
                   // Each slot receives the result of a decoder helper applied to an encoded
                   // literal and two further arguments; a(int, long) later Base64-decodes and
                   // decrypts that slot.
                   encodedStrings[0] = TextDecoder.decode("\u0168\u015f\u0166\u0168\u0191\u0176\u0192\u019b\u0188\u0193\u0170\u0177\u01a3\u018b\u0191\u019c\u0193\u0197\u0193\u01a0\u0167\u018a\u016b\u01a0\u017e\u016f\u0181\u018f\u017a\u016a\u01a0\u0175\u018d\u01ab\u01a6\u0188\u01b0\u0178\u018b\u0174\u018f\u019a\u019f\u01c0\u01c0\u018c\u0191\u019c\u019d\u0197\u0197\u0189\u01ca\u01c9\u0190\u0191",
                           (byte) 79, 65);
                   encodedStrings[1] = CharDecoder.decode("\u0190\u016b\u0166\u0162\u016f\u0186\u0199\u0189\u016a\u015b\u0194\u016c\u019a\u0176\u0174\u015d\u0187\u017d\u0182\u017f\u0197\u01a9\u0170\u0171",
                           (byte) 79, 65);
                   encodedStrings[2] = StringCodec.decode("\u057c\u0564\u0572\u0565\u0551\u0574\u0576\u0556\u058a\u057a\u057d\u0583\u0546\u0565\u055f\u0590\u0568\u055e\u0593\u0562\u0553\u0571\u055e\u055f",
                           (byte) 79, 70);
                   encodedStrings[3] = TextCodec.unscramble("\u0168\u015f\u0166\u0168\u0191\u0176\u0192\u019b\u0188\u0193\u0170\u0177\u01a3\u018b\u0191\u019c\u0193\u0197\u0193\u01a0\u0167\u0196\u019b\u0179\u01a1\u017c\u01ad\u018b\u016a\u0180\u018d\u01a2\u0192\u01a0\u01a7\u018a\u01ba\u01b0\u019c\u01b3\u01ab\u0179\u019a\u0180\u017b\u0180\u01a1\u01a6\u01b8\u0191\u01a9\u01b1\u0184\u01b9\u0190\u0191",
                           (byte) 79, 66);
                   break;

                           case 1:
                   encodedStrings[0] = CharCodec.decode("\u0168\u015f\u0166\u0168\u0191\u0176\u0192\u019b\u0188\u0193\u0170\u0177\u01a3\u018b\u0191\u019c\u0193\u0197\u0193\u01a0\u0167\u018a\u016b\u01a0\u017e\u016f\u0181\u018f\u017a\u016a\u01a0\u0175\u018d\u01ab\u01a6\u0188\u01b0\u0178\u018b\u0174\u018f\u019a\u019e\u0189\u01b4\u0180\u019b\u01b7\u018e\u01c5\u0182\u01a5\u01c3\u01c0\u01c6\u01c2\u01be\u019f\u01c2\u01a7\u019d\u018d\u018e\u01a7",
                           (byte) 79, 65);
                   encodedStrings[1] = StringCodec.unscramble("\u0190\u016b\u0166\u0162\u016f\u0186\u0199\u0189\u016a\u015b\u0192\u01a2\u0171\u017b\u015c\u017a\u019d\u0175\u019f\u0160\u01a7\u0175\u0199\u0165\u0199\u0167\u0166\u016a\u01a3\u0193\u01a5\u01ae",
                           (byte) 79, 66);
                   encodedStrings[2] = LiteralDecoder.decode("\u057c\u0564\u0572\u0565\u0551\u0574\u0576\u0556\u058a\u057a\u057d\u057b\u0562\u0564\u055e\u056e\u058b\u058b\u0595\u0550\u0577\u0574\u0579\u0556\u0599\u057a\u0599\u057e\u0577\u055b\u05a3\u058d",
                           (byte) 79, 70);
                   encodedStrings[3] = SymbolDecoder.decipher("\u04ed\u04e4\u04eb\u04ed\u0516\u04fb\u0517\u0520\u050d\u0518\u04f5\u04fc\u0528\u0510\u0516\u0521\u0518\u051c\u0518\u0525\u04ec\u051b\u0520\u04fe\u0526\u0501\u0532\u0510\u04ef\u0505\u0512\u0527\u0517\u0525\u052c\u050f\u053f\u0535\u0521\u0538\u0530\u04fe\u051d\u0517\u051d\u0542\u0520\u052b\u0507\u0514\u050d\u050a\u052f\u0522\u050d\u0552\u051b\u0520\u0542\u0512\u0546\u0535\u0512\u0553",
                           (byte) 79, 67);
                   break;

                           case 2:
                   encodedStrings[0] = MessageDecoder.decode("\u0585\u0560\u0577\u055b\u0556\u0562\u055d\u0557\u0562\u0586\u056a\u057c\u055c\u058e\u0548\u0552\u056b\u0583\u0594\u0575\u0587\u0571\u055e\u055f",
                           (byte) 79, 70);
                   break;

                           case 4:
                   encodedStrings[0] = KeyTextDecoder.unscramble("\u018f\u018a\u0158\u017a\u018b\u0173\u0170\u0177\u016b\u0169\u0157\u0161\u015d\u016f\u019b\u01a2\u017e\u0193\u0189\u01a1\u01a1\u01a9\u0170\u0171",
                           (byte) 79, 66);
                   break;

                           default:
                   break;
                       }
                   }
               } catch (Throwable thrown) {
               // Failures leave the static initializer through rethrowUnchecked without wrapping;
               // class initialization then fails, an Error as it is and anything else wrapped by
               // the JVM in ExceptionInInitializerError.
               throw rethrowUnchecked(thrown);
               }
           }

           // decrypts and caches one entry of the string table; linked by name through c(...)
           private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException,
                   InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
               // The key is the caller's seed XORed with two fixed constants, so a different seed
               // gives a different key for the same slot.
               long key = seed ^ 0xeL ^ 0xc74ff1175f0e49a6L;
               // Decryption runs only on the first request for a slot; the check is not
               // synchronized, so concurrent first calls may each decrypt and store the same text.
               if (decodedCache[index] == null) {
                   Cipher cipher;
                   SecretKeyFactory keyFactory;
                   try {
                       // A new cipher and key factory are built for each first decryption, so no
                       // cipher state is shared between calls.
                       cipher = Cipher.getInstance(new String(new byte[]{(byte) (19 + 49), (byte) (13 + 56),
                               (byte) (26 + 57), (byte) (35 + 12), (byte) (35 + 32), 66, (byte) (46 + 21), (byte) (40 + 7),
                               (byte) (35 + 45), (byte) (8 + 67), (byte) (16 + 51), (byte) (54 + 29), (byte) (2 + 51),
                               (byte) (43 + 37), (byte) (41 + 56), (byte) (46 + 54), (byte) (46 + 54), (byte) (63 + 42),
                               (byte) (108 + 2), 103}, StandardCharsets.UTF_8));
                       keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte) (62 + 7), 83},
                               StandardCharsets.UTF_8));
                   } catch (Exception e) {
                       // Lookup failures for the cipher or key factory surface as an unchecked
                       // exception, which keeps them out of the method's throws clause.
                       throw new RuntimeException(MessageDecoder.decode("\u0568\u0575\u0574\u0537\u0577\u0573\u056e\u0577\u0582\u0571\u053e\u0571\u057f\u0586\u057c\u0576\u0584\u058a\u0546\u08d6\u08b9\u08de\u08be\u08e0\u08d0\u08cf\u08e7\u08d7\u08e2\u08ea\u08b6\u08c4\u08e9\u08e4",
                               (byte) 73, 70));
                   }
                   byte[] bytes = new byte[8];
                   bytes[0] = (byte) (key >>> 56);
                   for (int i = 1; i < 8; i++) {
                       bytes[i] = (byte) ((key << (8 * i)) >>> 56);
                   }
                   cipher.init(2, keyFactory.generateSecret(new DESKeySpec(bytes)), new IvParameterSpec(new byte[8]));
                   // The slot holds Base64 text: it is decoded to bytes, decrypted, and read as
                   // UTF-8.
                   decodedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
               }
               return decodedCache[index];
           }

           // bootstrap that links a string call site to the static method a(int, long)
           private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
               try {
               // The requested name is used only in the error message; the target method is found
               // by a fixed name and descriptor, and asType adapts it to the type the caller asked
               // for, throwing when the types cannot be converted.
               return new MutableCallSite(lookup.findStatic(PlayerInfo.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DescriptorDecoder.decode("\u052f\u0551\u0553\u0533\u0557\u0576\u056e\u0584\u0570\u053f\u057d\u0573\u0581\u057b\u0544\u0569\u058b\u058a\u0582\u0588\u0582\u0557", (byte) 75, 69), PlayerInfo.class.getClassLoader())).asType(type));
               } catch (Exception e) {
               // The message appends the requested name and type, and the original exception is
               // kept as the cause.
               throw new RuntimeException(StringDecoder2.decode("\u056a\u0577\u0576\u0539\u0579\u0575\u0570\u0579\u0584\u0573\u0540\u0573\u0581\u0588\u057e\u0578\u0586\u058c\u0548\u08d8\u08bb\u08e0\u08c0\u08e2\u08d2\u08d1\u08e9\u08d9\u08e4\u08ec\u08b8\u08c6\u08eb\u08e6\u0563", (byte) 75, 69) + name + ByteStringDecoder.decode("\u0541", (byte) 75, 70) + type.toString() , e);
               }
           }

           /**
            * Resolves a handle to c once and stores it, or its failure, in cell 1; later calls
            * reuse the stored handle, and a stored failure is thrown again on each call through
            * get.
            */
           private static MethodHandle bootstrapHandle() {
               CallLinkage linkage = CallLinkage.cells.get(1);
               if (linkage == null) {
               try {
               // The lookup type must match c exactly: Lookup, String and MethodType returning
               // Object, as bootstrapType builds it.
               linkage = CallLinkage.keep(1, MethodHandles.lookup().findStatic(PlayerInfo.class, "c", bootstrapType()), null);
           } catch (ReflectiveOperationException thrown) {
               // Reflective failures are turned into the matching LinkageError, so every stored
               // failure has one type.
               linkage = CallLinkage.keep(1, null, CallLinkage.failure(thrown));
           } catch (LinkageError thrown) {
               linkage = CallLinkage.keep(1, null, thrown);
           }
           }
               return (MethodHandle) linkage.get();
           }

           /**
            * Assigned by initStrings during class initialization.
            */
           private static long seedKey;

           private static MethodType bootstrapType() {
               Class<?>[] params = new Class<?>[3];
               params[0] = MethodHandles.Lookup.class;
               params[1] = String.class;
               params[2] = MethodType.class;
               return MethodType.methodType(Object.class, params);
           }
        /**
         * Write-once slots holding either a linked value or the LinkageError raised while linking
         * it.
         */
        private static final class CallLinkage {
    
            /**
             * Five slots: 0, 2, 3 and 4 hold the call sites of the four text methods and 1 holds
             * the handle to c.
             */
            static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(5);
    
            final Object value;
            final LinkageError error;
    
            CallLinkage(Object value, LinkageError error) {
                this.value = value;
                this.error = error;
            }
    
            /**
             * compareAndSet succeeds only on an empty slot, and a caller that loses the race
             * returns what the winner stored, so every caller of a slot sees the same linkage,
             * success or failure.
             */
            static CallLinkage keep(int cell, Object value, LinkageError error) {
                do {
                    CallLinkage linkage = cells.get(cell);
                    if (linkage != null) {
                        return linkage;
                    }
                    if (cells.compareAndSet(cell, null, new CallLinkage(value, error))) {
                        return cells.get(cell);
                    }
                } while (true);
            }
    
            /**
             * The stored error is thrown again on every call, so a failed link keeps failing
             * instead of being retried.
             */
            Object get() {
                if (error != null) {
                    throw error;
                }
                return value;
            }
    
            /**
             * Runs a bootstrap with lookup, name and type and requires the result to be a CallSite
             * whose target type equals the requested type; Errors pass through and any other
             * throwable becomes a BootstrapMethodError.
             */
            static Object site(MethodHandle bootstrap, Object... args) {
                try {
                    Object result = bootstrap.invokeWithArguments(args);
                    if (!(result instanceof CallSite)) {
                        throw new ClassCastException();
                    }
                    // args[2] is the requested MethodType; the asType call in c is what makes the
                    // target type equal to it.
                    if (!((CallSite) result).getTarget().type().equals(args[2])) {
                        throw new WrongMethodTypeException();
                    }
                    return result;
                } catch (Error thrown) {
                    throw thrown;
                } catch (Throwable thrown) {
                    throw new BootstrapMethodError(thrown);
                }
            }

            /**
             * Requires a bootstrap with a Lookup first and at least two parameters, invokes it,
             * and passes the result through an identity handle for the class in args[2], which
             * casts it to that class.
             */
            static Object constant(MethodHandle bootstrap, Object... args) {
                try {
                    if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                        throw new BootstrapMethodError();
                    }
                    return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
                } catch (Error thrown) {
                    throw thrown;
                } catch (Throwable thrown) {
                    throw new BootstrapMethodError(thrown);
                }
            }
    
            /**
             * A LinkageError cause is returned as it is; otherwise the default
             * IncompatibleClassChangeError is replaced by IllegalAccessError, NoSuchMethodError or
             * NoSuchFieldError to match the exception, keeping its message, with the exception's
             * own cause, or the exception itself, as cause.
             */
            static LinkageError failure(ReflectiveOperationException thrown) {
                if (thrown.getCause() instanceof LinkageError) {
                    return (LinkageError) thrown.getCause();
                }
                LinkageError failure = new IncompatibleClassChangeError(thrown.getMessage());
                if (thrown instanceof IllegalAccessException) {
                    failure = new IllegalAccessError(thrown.getMessage());
                }
                if (thrown instanceof NoSuchMethodException) {
                    failure = new NoSuchMethodError(thrown.getMessage());
                }
                if (thrown instanceof NoSuchFieldException) {
                    failure = new NoSuchFieldError(thrown.getMessage());
                }
                failure.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
                return failure;
            }

            /**
             * The cast to T is erased, so any Throwable, checked or not, is thrown without being
             * declared; the RuntimeException return type only lets callers write throw pass(...).
             */
            static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
                throw (T) thrown;
            }
        }
           /**
            * Same undeclared rethrow as CallLinkage.pass, used by initStrings.
            */
           private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t) throws T {
            throw (T) t;
           }
           /**
            * The exact shape of a(int, long); the text methods call invokeExact with an int, a
            * long and a String cast, so a change to this type must be matched at those calls.
            */
           private static MethodType stringLookupType() {
               Class<?>[] params = new Class<?>[2];
           params[0] = int.class;
           params[1] = long.class;
           return MethodType.methodType(String.class, params);
           }
           /**
            * Links cell 0 through c on first use, then calls the target with the given index and
            * seed; exceptions from decryption propagate unwrapped through pass.
            */
           private static String missingSessionText(int key, long seed) {
               CallLinkage linkage = CallLinkage.cells.get(0);
               if (linkage == null) {
               try {
               // The name string reaches c, which uses it only in its error message.
               linkage = CallLinkage.keep(0, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringLookupType()), null);
           } catch (LinkageError thrown) {
               linkage = CallLinkage.keep(0, null, thrown);
           }
           }
               try {
               return (String) ((CallSite) linkage.get()).getTarget().invokeExact(key, seed);
           } catch (Throwable thrown) {
               throw CallLinkage.pass(thrown);
           }
           }

        /**
         * Same steps as missingSessionText, using cell 2.
         */
        private static String duplicateSessionText(int key, long seed) {
            CallLinkage linkage = CallLinkage.cells.get(2);
            if (linkage == null) {
                try {
                    linkage = CallLinkage.keep(2, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringLookupType()), null);
                } catch (LinkageError thrown) {
                    linkage = CallLinkage.keep(2, null, thrown);
                }
            }
            try {
                return (String) ((CallSite) linkage.get()).getTarget().invokeExact(key, seed);
            } catch (Throwable thrown) {
                throw CallLinkage.pass(thrown);
            }
        }

        /**
         * Same steps as missingSessionText, using cell 3.
         */
        private static String newSessionText(int key, long seed) {
            CallLinkage linkage = CallLinkage.cells.get(3);
            if (linkage == null) {
                try {
                    linkage = CallLinkage.keep(3, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", stringLookupType()), null);
                } catch (LinkageError thrown) {
                    linkage = CallLinkage.keep(3, null, thrown);
                }
            }
            try {
                return (String) ((CallSite) linkage.get()).getTarget().invokeExact(key, seed);
            } catch (Throwable thrown) {
                throw CallLinkage.pass(thrown);
            }
        }

        /**
         * Same steps as missingSessionText, using cell 4.
         */
        private static String previousSessionText(int key, long seed) {
            CallLinkage linkage = CallLinkage.cells.get(4);
            if (linkage == null) {
                try {
                    linkage = CallLinkage.keep(4, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", stringLookupType()), null);
                } catch (LinkageError thrown) {
                    linkage = CallLinkage.keep(4, null, thrown);
                }
            }
            try {
                return (String) ((CallSite) linkage.get()).getTarget().invokeExact(key, seed);
            } catch (Throwable thrown) {
                throw CallLinkage.pass(thrown);
            }
        }

           /**
            * Declared after the static block that assigns them; they must stay without
            * initializers, because static initializers run in textual order and an initializer
            * here would overwrite the value set above.
            */
           private static int duplicateIndex;
           private static int duplicateIndexMask;
           private static long duplicateSeed;
           private static int newSessionIndex;
           private static long newSessionSeed;
           private static long newSessionSeedMask;
           private static int previousSessionIndex;
           private static long previousSessionSeed;
           private static long previousSessionSeedMask;
           private static int missingSessionIndex;
           private static long missingSessionSeed;
           private static long missingSessionSeedMask;
           /**
            * Values stored into the batch gate: pollFlag by takePending, resetFlag by
            * clearPending, flushFlag by updateFlushFlag.
            */
           private static int pollFlag;
           /**
            * Upper bound on how many pairs one takePending call moves into a batch.
            */
           private static int maxPending;
           private static int resetFlag;
           private static int flushFlag;
           /**
            * Markers compared with getLastSeen in getRecord and getOrCreateRecord to decide
            * whether a lookup refreshes a record.
            */
           private static long lastSeenSentinel;
           private static long unsetTime;
       }
