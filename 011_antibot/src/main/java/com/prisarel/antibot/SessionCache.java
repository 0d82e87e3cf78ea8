/*
 * Keeps the anti-bot state: sessions keyed by address string, one check per live connection, and a
 * set of address records that callers take out in batches. The constructor schedules a repeating
 * task that removes sessions whose last update is older than expiryMinutes. The static block fills
 * the encrypted string table. Error messages come from siteString0 to siteString3, which link a
 * call site once through c and then call a(int, long) to decrypt and cache the text. drainRecords
 * sets the cleaning flag, and no later drain returns records until clearAll or resetCleaning
 * clears it.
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

public class SessionCache {

    /**
     * Records added by addRecord wait here until drainRecords moves them into pendingRecords.
     */
    private final Set<AntibotStrings> records = ConcurrentHashMap.newKeySet();
    /**
     * The batch handed out by drainRecords; it is kept, not refilled, until clearAll empties it.
     */
    private final Set<AntibotStrings> pendingRecords = ConcurrentHashMap.newKeySet();
    private final Map<String, AntiBotSession> sessions = new ConcurrentHashMap<>();
    /**
     * One check per connection; createCheck adds entries and removeCheck takes them out.
     */
    private final Map<BotConnection, BotCheckSession> tasks = new ConcurrentHashMap<>();
    /**
     * True while a drained batch is out; drainRecords sets it and clearAll or resetCleaning clear
     * it.
     */
    private final AtomicBoolean cleaning = new AtomicBoolean();
    private static int seedG, seedJ, seedP, seedW;
    private static int intTableIndexE;
    private static long intSeedI, intSeedN;
    private static long noUpdateA, noUpdateB;
    private static int allowedFlags;
    private static int maxBatchSize;
    private static int bitMask;
    private static int keyByteT;
    private static int listSizeHint;
    private static int maskAll;
    private static long timeSeedB;
    private static long seedO;
    private final BotSettings scheduler;
    private static int decryptedStringCache;
    private static long initialDelay;
    private static long cleanPeriod;
    private static long zeroFlag;
    private static long limitTable;
    private static long cipherKeySeed;

    /**
     * Age in minutes at which the cleanup task in the constructor drops a session.
     */
    private static long expiryMinutes;

    static {
        initialDelay = Long.reverse(-1152921504606846976L);
        cleanPeriod = Long.reverse(-1152921504606846976L);

        noUpdateA = Long.reverse(-1L);
        noUpdateB = Long.reverse(-1L);

        seedG = 0 >>> 58 | 0 << -58;

        bitMask = -1 >>> 122 | -1 << -122;
        intSeedI = Long.reverse(-5456564138977503294L);

        seedJ = 1048576 >>> 52 | 1048576 << 12;

        timeSeedB = Long.reverse(596273760208443330L);
        zeroFlag = Long.reverse(-4899916394579099648L);

        listSizeHint = Integer.MIN_VALUE >>> 126 | Integer.MIN_VALUE << -126;

        intSeedN = Long.reverse(596273760208443330L);
        seedO = Long.reverse(-4899916394579099648L);

        seedP = Integer.reverse(-1073741824);

        limitTable = Long.reverse(-5456564138977503294L);

        maskAll = 2 << 31 | 0x00000001;

        maxBatchSize = 0 << 16 | 0x0000ffff;

        keyByteT = 0 >>> 5 | 0 << 5;
        intTableIndexE = 0 >>> 62 | 0 << 62;
        expiryMinutes = Long.reverse(-6917529027641081856L);

        seedW = 16 >>> 66 | 16 << -66;
        allowedFlags = Integer.reverse(536870912);
        decryptedStringCache = Integer.reverse(Integer.MIN_VALUE);
        decryptedCache = new String[seedW];
        encryptedStrings = new String[allowedFlags];
        // Runs last in the block, because it writes into encryptedStrings, which must already be
        // allocated on the line above.
        decryptStrings();
    }

    /**
     * Both arrays are assigned in the static block above. With no initializer here, static
     * initialization in textual order does not overwrite them with null.
     */
    private static String[] decryptedCache;
    private static String[] encryptedStrings;

    /**
     * Builds a cipher from cipherKeySeed in the same way as a() and fills encryptedStrings. Any
     * failure is rethrown unwrapped, so class initialization fails.
     */
    private static void decryptStrings() {
        try {
            cipherKeySeed = 4893785821809107472L;
            long keyLong = cipherKeySeed ^ 0xa915978aecc867ccL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{68, 69, 83, 47, 67, 66, 67, 47, 80, 75, 67, 83, 53, 80, 97, 100, 100, 105, 110, 103}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, 83}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // Splits keyLong into eight big-endian bytes: byte 0 is bits 63 to 56, and each later
            // byte is the next eight bits down.
            keyBytes[0] = (byte) (keyLong >>> 56);
            for (int i = 1; i < 8; i++) {
                // Shifting left by i*8 and then unsigned right by 56 leaves byte i. For example, i
                // = 1 keeps bits 55 to 48.
                keyBytes[i] = (byte) (keyLong << (i * 8) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

            // Fills the encrypted string table; only the first case is reached
            int target = 1;
            for (int n = 0; n < target; n++) {
                switch (n) {
                    case 0:
                        encryptedStrings[0] = MessageTextD.decode("\u055c\u0542\u0574\u0565\u0575\u0533\u0541\u0539\u053a\u054c\u0546\u057b\u0573\u056e\u0560\u054f\u057f\u054f\u054c\u0552\u057f\u0544\u0570\u0540\u055c\u0575\u056b\u0565\u0589\u058d\u0582\u0561\u057e\u0560\u0587\u0563\u0596\u0575\u0587\u0569\u0595\u0577\u057b\u059e\u0577\u0595\u056a\u0572\u0558\u0573\u0563\u05a2\u0599\u057f\u056c\u056d", (byte) 61, 69);
                        encryptedStrings[1] = JarComponent.decode("\u04db\u04cf\u04e1\u04de\u04bd\u04d9\u04c6\u04d7\u04dc\u04c6\u04a7\u04c7\u04db\u04c8\u04dd\u04d2\u04bf\u04c3\u04c8\u04d4\u04e2\u04c2\u04bf\u04c0", (byte) 61, 68);
                        encryptedStrings[2] = CipherDecoder.decode("\u013c\u013f\u015c\u015d\u0141\u0161\u0142\u016f\u0171\u0147\u016c\u017c\u0177\u0159\u0139\u0177\u0140\u0139\u0184\u0156\u0151\u0175\u014c\u014d", (byte) 61, 66);
                        encryptedStrings[3] = SoundComponent.decode("\u015c\u0142\u0174\u0165\u0175\u0133\u0141\u0139\u013a\u014c\u0146\u017b\u0173\u016e\u0160\u014f\u017f\u014f\u014c\u0152\u017f\u0146\u0172\u017e\u015c\u017b\u0189\u015e\u0188\u014f\u017f\u0180\u0150\u014e\u014c\u016a\u016c\u0150\u0152\u019a\u016e\u016d\u016a\u018d\u0173\u015c\u019e\u01a2\u0154\u017e\u015e\u0172\u0162\u0195\u016c\u016d", (byte) 61, 65);
                        break;
                    case 1:
                        encryptedStrings[0] = StringDecoder.decode("\u015c\u0142\u0174\u0165\u0175\u0133\u0141\u0139\u013a\u014c\u0146\u017b\u0173\u016e\u0160\u014f\u017f\u014f\u014c\u0152\u017f\u0144\u0170\u0140\u015c\u0175\u016b\u0165\u0189\u018d\u0182\u0161\u017e\u0160\u0187\u0163\u0196\u0175\u0187\u0169\u0195\u0177\u0179\u018f\u017d\u018f\u017a\u0177\u019e\u0195\u0192\u018f\u017d\u016f\u0173\u0168\u01a7\u019b\u016b\u01a2\u0166\u0168\u01a9\u019c", (byte) 61, 65);
                        encryptedStrings[1] = TextDecoder.decode("\u0568\u055c\u056e\u056b\u054a\u0566\u0553\u0564\u0569\u0553\u0534\u0569\u0576\u0551\u057f\u053f\u0583\u055b\u056d\u0566\u053c\u055d\u055a\u0589\u0587\u0579\u0556\u0562\u057b\u056c\u0580\u056c", (byte) 61, 70);
                        encryptedStrings[2] = CharDecoder.decode("\u04af\u04b2\u04cf\u04d0\u04b4\u04d4\u04b5\u04e2\u04e4\u04ba\u04de\u04ae\u04a9\u04cc\u04b1\u04d4\u04b5\u04d2\u04f6\u04b2\u04b6\u04b4\u04f3\u04e9\u04cf\u04c8\u04f5\u04bc\u04d8\u04f8\u04c1\u04f5", (byte) 61, 67);
                        encryptedStrings[3] = ShiftDecoder.decode("\u055c\u0542\u0574\u0565\u0575\u0533\u0541\u0539\u053a\u054c\u0546\u057b\u0573\u056e\u0560\u054f\u057f\u054f\u054c\u0552\u057f\u0546\u0572\u057e\u055c\u057b\u0589\u055e\u0588\u054f\u057f\u0580\u0550\u054e\u054c\u056a\u056c\u0550\u0552\u059a\u056e\u056d\u0569\u0586\u0589\u055b\u05a0\u0582\u058b\u056f\u05a4\u0570\u05a3\u0593\u0592\u0572\u0594\u05a7\u0594\u057b\u059b\u0586\u058e\u05a1", (byte) 61, 70);
                        break;
                    case 2:
                        encryptedStrings[0] = MessageTextL.decode("\u0568\u0564\u056f\u0576\u0535\u0556\u0563\u056e\u0532\u0563\u0556\u057e\u055b\u0537\u0550\u053a\u0539\u055b\u057b\u053b\u0565\u0571\u0561\u0575\u0589\u0559\u0577\u0555\u0568\u058a\u056e\u0547", (byte) 61, 70);
                        break;
                    case 4:
                        encryptedStrings[0] = TextDecoder.unscramble("\u04b6\u04a2\u04c5\u04c1\u04a6\u04d8\u04dc\u04c8\u04c6\u04e9\u04b7\u04b4", (byte) 61, 67);
                        break;
                    default:
                        break;
                }
            }
        }
        catch (Throwable throwable) {
            // rethrow lets a checked throwable escape a static method that declares no checked
            // exceptions, without wrapping it.
            throw rethrow(throwable);
        }
    }


    // Bootstrap for the string call sites; binds them to the static lookup a(int, long)
    private static Object c(MethodHandles.Lookup callerClass, String dynMethod, MethodType dynMethodType) {
        try {
            return new MutableCallSite(callerClass.findStatic(SessionCache.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(ConstantDecoder.decode("\u04f1\u0513\u0515\u04f5\u0519\u0538\u0530\u0546\u0532\u0501\u053f\u0535\u0543\u053d\u0506\u052b\u054d\u054c\u0544\u054a\u0544\u0519", (byte) 92, 67), SessionCache.class.getClassLoader())).asType(dynMethodType));
        }
        catch (Exception e) {
            throw new RuntimeException(SoundComponent.unscramble("\u019a\u01a7\u01a6\u0169\u01a9\u01a5\u01a0\u01a9\u01b4\u01a3\u0170\u01a3\u01b1\u01b8\u01ae\u01a8\u01b6\u01bc\u0178\u0508\u04eb\u0510\u04f0\u0512\u0502\u0501\u0519\u0509\u0514\u051c\u04e8\u04f6\u051b\u0516\u0193", (byte) 92, 66) + dynMethod + LiteralDecoder.decode("\u0503", (byte) 92, 68) + dynMethodType.toString(), e);
        }
    }


    /**
     * Empties the handed-out batch and sets cleaning to keyByteT != 0, which is false because
     * keyByteT is 0, so the next drainRecords can pull a new batch.
     */
    public void clearAll() {
        pendingRecords.clear();
        cleaning.set(keyByteT != 0x0);
    }

    public void clearSessions() {
        sessions.clear();
    }

    /**
     * Resets the handle returned when the cleanup task was scheduled in the constructor.
     */
    public void reap() {
        scheduler.reset();
    }

    public boolean containsSession(String antibotAddress) {
        return sessions.containsKey(antibotAddress);
    }

    /**
     * Shared factory, so getOrCreateSession creates no new lambda on each call.
     */
    private static final Function<String, AntiBotSession> sessionFactory = s -> new AntiBotSession();

    public AntiBotSession getOrCreateSession(String antibotAddress) {
        // computeIfAbsent is atomic on ConcurrentHashMap, so two callers with the same address get
        // the same session.
        AntiBotSession session = sessions.computeIfAbsent(antibotAddress, sessionFactory);
        // noUpdateB is Long.reverse(-1L), which is -1. A session whose last update is -1 is not
        // touched, and the cleanup task never expires it because it only removes lastUpdate > 0.
        if (session.getLastUpdate() != noUpdateB) {
            session.markUpdated();
        }

        return session;
    }

    // Decrypts and caches the string at the given index
    private static String a(int index, long sessionId) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long keyLong = sessionId ^ 0x3dL ^ 0xa915978aecc867ccL;
        if (decryptedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{68, 69, 83, 47, 67, 66, 67, 47, 80, 75, 67, 83, 53, 80, 97, 100, 100, 105, 110, 103}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, 83}, StandardCharsets.UTF_8));
            }
            catch (Exception e) {
                throw new RuntimeException(MessageTextL.unscramble("\u0122\u012f\u012e\u00f1\u0131\u012d\u0128\u0131\u013c\u012b\u00f8\u012b\u0139\u0140\u0136\u0130\u013e\u0144\u0100\u0490\u0473\u0498\u0478\u049a\u048a\u0489\u04a1\u0491\u049c\u04a4\u0470\u047e\u04a3\u049e", (byte) 32, 65));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (keyLong >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (keyLong << (i * 8) >>> 56);
            }

            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }

        return decryptedCache[index];
    }

    public int sessionCount() {
        return sessions.size();
    }

    public int recordCount() {
        return records.size();
    }

    /**
     * Sets cleaning to intTableIndexE != 0, which is false because intTableIndexE is 0. Unlike
     * clearAll, it leaves pendingRecords alone, so the next drain hands out the same batch again.
     */
    public void resetCleaning() {
        cleaning.set(intTableIndexE != 0x0);
    }

    /**
     * Builds a check from the connection's name and converted remote address and binds it to the
     * given session.
     */
    public BotCheckSession createCheck(BotConnection connection, AntiBotSession session) {
        BotCheckSession task = new BotCheckSession(connection, connection.getName(), AddressConverter.convert(connection.getRemoteAddress().getAddress()));
        task.setSession(session);
        // put replaces any earlier entry, so when the exception below is thrown the map already
        // holds the new task and the previous one is gone from it.
        BotCheckSession previous = tasks.put(connection, task);
        if (previous != null) {
            // Each siteStringN takes a table index and a long that a() folds into the key; the
            // message holds the connection name and both tasks.
            throw new IllegalStateException(siteString0(seedG & bitMask, intSeedI) + connection.getName() + siteString1(seedJ, timeSeedB ^ zeroFlag) + task + siteString2(listSizeHint, intSeedN ^ seedO) + previous);
        }

        return task;
    }

    /**
     * Like findCheck, but a missing check is an IllegalStateException that names the connection.
     */
    public BotCheckSession requireCheck(BotConnection connection) {
        BotCheckSession task = findCheck(connection);
        if (task == null) {
            throw new IllegalStateException(siteString3(seedP, limitTable) + connection.getName());
        }

        return task;
    }

    public @Nullable BotCheckSession removeCheck(BotConnection connection) {
        // The removed task is detached; if there is no entry, null is returned and nothing else
        // happens.
        BotCheckSession task = tasks.remove(connection);
        if (task != null) {
            task.detach();
        }

        return task;
    }

    public @Nullable BotCheckSession findCheck(BotConnection connection) {
        return tasks.get(connection);
    }

    public void removeSession(String antibotAddress) {
        sessions.remove(antibotAddress);
    }

    /**
     * Unlike getOrCreateSession, this never creates an entry. A hit is marked updated unless its
     * last update equals noUpdateA, which is also -1.
     */
    public @Nullable AntiBotSession getSession(String antibotAddress) {
        AntiBotSession session = sessions.get(antibotAddress);
        if (session != null) {
            if (session.getLastUpdate() != noUpdateA) {
                session.markUpdated();
            }
        }

        return session;
    }

    /**
     * Collects NAMED sessions whose name equals username. It returns null when none match, and an
     * empty list once a match arrives while the list already holds maxQueryResultSize entries.
     * With max 2: the first two matches are added and the third returns an empty list. The size
     * check is skipped for the first match, so with max 0 one match is still returned.
     */
    public @Nullable List<AntiBotSession> findSessions(String username, int maxQueryResultSize) {
        List<AntiBotSession> sessionsList = null;
        for (AntiBotSession session : sessions.values()) {
            if (session.getMode() == ChannelState.NAMED && username.equals(session.getName())) {
                if (sessionsList == null) {
                    sessionsList = new ArrayList<>();
                } else if (sessionsList.size() >= maxQueryResultSize) {
                    return Collections.emptyList();
                }

                sessionsList.add(session);
            }
        }

        return sessionsList;
    }

    public void addRecord(InetAddress inetAddress, String antibotAddress) {
        // Records go into a set, so an equal record added twice is stored once.
        records.add(new AntibotStrings(NetworkAddress.fromAddress(inetAddress), antibotAddress));
    }

    public SessionCache(TaskScheduler taskScheduler) {
        // The cleanup task runs every cleanPeriod seconds after initialDelay seconds and exits at
        // once when there are no sessions.
        scheduler = taskScheduler.scheduleRunnableAtRateWithUnit(decryptedStringCache != 0, () -> {
            if (sessions.isEmpty()) {
                return;
            }

            long currentTime = System.currentTimeMillis();
            Iterator<AntiBotSession> iterator = sessions.values().iterator();
            while (iterator.hasNext()) {
                AntiBotSession session = iterator.next();
                long lastUpdate = session.getLastUpdate();
                // A session is removed when lastUpdate is positive and at least expiryMinutes have
                // passed; the >= means an age exactly equal to the limit is removed. Sessions with
                // zero or negative lastUpdate stay.
                if (lastUpdate > 0L && currentTime - lastUpdate >= TimeUnit.MINUTES.toMillis(expiryMinutes)) {
                    // Removing through the values iterator deletes the map entry; the
                    // ConcurrentHashMap iterator allows this while other threads work on the map.
                    iterator.remove();
                }
            }
        }, initialDelay, cleanPeriod, TimeUnit.SECONDS);
    }

    /**
     * Returns null if there are no records, or if cleaning was already true. maskAll is 2 << 31 |
     * 1, and 2 << 31 is 0 in int arithmetic, so maskAll is 1 and getAndSet stores true. An empty
     * records set returns before the flag is touched. The returned set is the live pendingRecords.
     */
    public @Nullable Set<AntibotStrings> drainRecords() {
        if (records.isEmpty() || cleaning.getAndSet(maskAll != 0)) {
            return null;
        }

        // A batch left from an earlier drain is handed out again unchanged until clearAll empties
        // it.
        if (pendingRecords.isEmpty()) {
            // maxBatchSize is 0 << 16 | 0xffff, which is 65535 records per batch.
            int maxBatch = maxBatchSize;
            Iterator<AntibotStrings> iterator = records.iterator();
            while (iterator.hasNext() && pendingRecords.size() < maxBatch) {
                pendingRecords.add(iterator.next());
                // Each record leaves records as it enters the batch, so no record sits in both
                // sets.
                iterator.remove();
            }
        }

        return pendingRecords;
    }

    /**
     * The unchecked cast to T is erased, so x is thrown as it is while the compiler sees no
     * checked exception.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable x) throws T {
        throw (T) x;
    }

    /**
     * On first use, links cell 0 by running the bootstrap from bootstrapHandle with this lookup, a
     * name and the (int, long) String type. A LinkageError is stored too, so every later call
     * throws it again. The linked target is then called with i and n.
     */
    private static String siteString0(int i, long n) {
        Linkage site = Linkage.cells.get(0);
        if (site == null) {
            try {
                site = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            }
            catch (LinkageError e) {
                site = Linkage.keep(0, null, e);
            }
        }

        try {
            // invokeExact needs the exact (int, long)String type; Linkage.site has already checked
            // that the target has it.
            return (String)((CallSite) site.get()).getTarget().invokeExact(i, n);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Resolves c as a MethodHandle once and stores it in cell 1. A reflective failure is turned
     * into a matching LinkageError and stored instead.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage resolved = Linkage.cells.get(1);
        if (resolved == null) {
            try {
                resolved = Linkage.keep(1, MethodHandles.lookup().findStatic(SessionCache.class, "c", bootstrapType()), null);
            }
            catch (ReflectiveOperationException e) {
                resolved = Linkage.keep(1, null, Linkage.failure(e));
            }
            catch (LinkageError e) {
                resolved = Linkage.keep(1, null, e);
            }
        }

        return (MethodHandle)resolved.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameterTypes = new Class[] {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameterTypes);
    }

    private static MethodType siteType() {
        Class<?>[] parameterTypes = new Class[] {int.class, long.class};
        return MethodType.methodType(String.class, parameterTypes);
    }

    /**
     * Same as siteString0, but uses cell 2 and its own name.
     */
    private static String siteString1(int i, long n) {
        Linkage site = Linkage.cells.get(2);
        if (site == null) {
            try {
                site = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", siteType()), null);
            }
            catch (LinkageError e) {
                site = Linkage.keep(2, null, e);
            }
        }

        try {
            return (String)((CallSite) site.get()).getTarget().invokeExact(i, n);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Same as siteString0, but uses cell 3 and its own name.
     */
    private static String siteString2(int i, long n) {
        Linkage site = Linkage.cells.get(3);
        if (site == null) {
            try {
                site = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", siteType()), null);
            }
            catch (LinkageError e) {
                site = Linkage.keep(3, null, e);
            }
        }

        try {
            return (String)((CallSite) site.get()).getTarget().invokeExact(i, n);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Uses cell 4. Its name matches siteString0's, but its call site is linked and kept
     * separately.
     */
    private static String siteString3(int i, long n) {
        Linkage site = Linkage.cells.get(4);
        if (site == null) {
            try {
                site = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            }
            catch (LinkageError e) {
                site = Linkage.keep(4, null, e);
            }
        }

        try {
            return (String)((CallSite) site.get()).getTarget().invokeExact(i, n);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }
    /**
     * A lazily set slot that holds either a linked value or the error from linking it. Cells 0, 2,
     * 3 and 4 hold call sites, and cell 1 holds the bootstrap handle.
     */
    private static final class Linkage {

        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);

        final Object value;

        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet only fills an empty slot, so when threads race, the first stored result
         * wins and every caller gets that one back.
         */
        static Linkage keep(int slot, Object value, LinkageError error) {
            cells.compareAndSet(slot, null, new Linkage(value, error));
            return cells.get(slot);
        }

        Object get() {
            if (error != null) {
                throw error;
            }

            return value;
        }

        /**
         * args are the lookup, the name and the MethodType, in that order. The bootstrap result
         * must be a CallSite whose target type equals args[2]. Errors pass through, and any other
         * throwable becomes a BootstrapMethodError.
         */
        static Object site(MethodHandle handle, Object ... args) {
            try {
                Object site = handle.invokeWithArguments(args);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }

                if (!((CallSite)site).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }

                return site;
            }
            catch (Error e) {
                throw e;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Requires a handle whose first parameter is a Lookup and that takes at least two
         * parameters. It calls the handle and passes the result through identity on the class in
         * args[2], which casts it to that class.
         */
        static Object constant(MethodHandle handle, Object ... args) {
            try {
                if (handle.type().parameterCount() < 2 || handle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }

                return MethodHandles.identity((Class<?>)args[2]).invoke(handle.invokeWithArguments(args));
            }
            catch (Error e) {
                throw e;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * A cause that is already a LinkageError is returned as it is. Otherwise
         * IllegalAccessException, NoSuchMethodException and NoSuchFieldException map to the
         * matching error, and anything else becomes IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError)e.getCause();
            }

            LinkageError failure = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                failure = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                failure = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                failure = new NoSuchFieldError(e.getMessage());
            }

            failure.initCause(e.getCause() == null ? e : e.getCause());
            return failure;
        }

        /**
         * Same unchecked-throw method as rethrow, so a throwable from invokeExact reaches the
         * caller of siteStringN unchanged.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T)throwable;
        }
    }
}
