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

public class BotDetectionTracker {

    private final CounterReporter reporter;
    private String requestsText, hitsText, missesText;

    private NetworkSession session = NetworkSession.NONE;

    private long startTime;
    private StringCipher lastSnapshot;

    private final AtomicLong bytesRead = new AtomicLong();
    private final AtomicLong packetsSent = new AtomicLong();

    private final AtomicInteger maxValue = new AtomicInteger();

    private static final int slotCount = 20;
    private static final int hitSlotCount = 20;
    private static final int missSlotCount = 20;

    private final AtomicIntegerArray requestSlots = new AtomicIntegerArray(slotCount);
    private final AtomicIntegerArray hitSlots = new AtomicIntegerArray(hitSlotCount);
    private final AtomicIntegerArray missSlots = new AtomicIntegerArray(missSlotCount);
    private byte statusCode;
    private long lastSeenTime;
    private long lastHitTime;

    public BotDetectionTracker() {
        this.requestsText = siteString(9, 0, STRING_KEY);
        this.hitsText = siteString(10, 1, STRING_KEY);
        this.missesText = siteString(11, 2, STRING_KEY);
        this.reporter = new CounterReporter();
    }

    public String getName() {
        return this.requestsText;
    }

    public String getDescription() {
        statusCode++;

        switch (statusCode) {
            case 1:
            case 2: return siteString(12, 3, STRING_KEY);
            case 3:
            case 4: return siteString(13, 4, STRING_KEY);
            case 5:
            case 6: return siteString(14, 5, STRING_KEY);
            case 7: return siteString(15, 6, STRING_KEY);
            default:
                statusCode = 0;
                return siteString(16, 7, STRING_KEY);
        }
    }

    public String getIdentifier() {
        return this.missesText;
    }

    public NetworkSession getCurrentState() {
        return this.session;
    }

    public void setSession(NetworkSession session) {
        this.session = session;

        long now = System.currentTimeMillis();
        if (session.marksIdle()) {
            lastHitTime = now;
        }
        if (session.marksStale()) {
            lastSeenTime = now;
        }
    }

    public boolean isIdle(long now) {
        if (session.idleState) {
            return true;
        }

        if (now - lastHitTime <= ConfigKey.IDLE_DELAY.getValue()) {
            return true;
        }

        NetworkSession state = evaluateState();
        if (state == null || !state.idleState) {
            return false;
        }

        session = state;
        lastHitTime = now;
        return true;
    }

    public boolean isStale(long now) {
        if (session.staleState) {
            return true;
        }

        if (now - lastSeenTime <= ConfigKey.STALE_DELAY.getValue()) {
            return true;
        }

        NetworkSession state = evaluateState();
        if (state == null || !state.staleState) {
            return false;
        }

        session = state;
        lastSeenTime = now;
        return true;
    }

    public long getStartTime() {
        return startTime;
    }

    public AtomicLong getTotalCount() {
        return totalCount;
    }

    public AtomicInteger getRequests() {
        return requests;
    }

    public AtomicInteger getErrors() {
        return errors;
    }

    public AtomicInteger getRetries() {
        return retries;
    }

    public boolean isOverLimit(long connectionCount, long ipCount) {
        if (lastSnapshot != null && connectionCount - lastSnapshot.endTime <= ipCount) {
            return true;
        }
        return false;
    }

    public boolean isFailing() {
        return failures.get() > ConfigKey.MISS_LIMIT.getValue();
    }

    private final AtomicLong totalCount = new AtomicLong();
    private final AtomicInteger requests = new AtomicInteger();
    private final AtomicInteger errors = new AtomicInteger();
    private final AtomicInteger retries = new AtomicInteger();
    private final AtomicInteger timeouts = new AtomicInteger();
    private final AtomicInteger hits = new AtomicInteger();
    private final AtomicInteger misses = new AtomicInteger();
    private final AtomicInteger failures = new AtomicInteger();
    private final AtomicInteger pingCount = new AtomicInteger();
    private final AtomicInteger blocks = new AtomicInteger();
    private final AtomicInteger drops = new AtomicInteger();

    private byte slot;
    private static final byte slotStart = 0;
    private static final byte slotStep = 1;
    private static final byte slotLimit = slotCount - 1;

    public synchronized boolean advance() {
        if (slot >= slotLimit) {
            slot = slotStart;

            // reset all the things
            reporter.reset();
            long requestCount = requests.getAndSet(0);

            maxValue.updateAndGet(current ->
                    requestCount > current ? (int) requestCount : current);

            timeouts.set(0);
            hits.set(0);
            misses.set(0);
            failures.set(0);
            errors.set(0);
            retries.set(0);
            pingCount.set(0);
            blocks.set(0);
            drops.set(0);

            // reset slots
            requestSlots.set(slot, 0);
            hitSlots.set(slot, 0);
            missSlots.set(slot, 0);

            return true;
        }

        slot += slotStep;

        // reset slots
        requestSlots.set(slot, 0);
        hitSlots.set(slot, 0);
        missSlots.set(slot, 0);

        return false;
    }

    private static final int sampleBase = 20;

    public synchronized boolean refresh() {
        int timestep = sampleBase / ConfigKey.REFRESH_DIVISOR.getValue();
        boolean rt = slot % timestep == 0;

        String values;
        if (rt) {
            // sum values and set counters
            values = CipherStringLoader.formatCount(CipherStringLoader.sumValues(requestSlots));
            this.requestsText = values;

            values = CipherStringLoader.formatCount(CipherStringLoader.sumValues(missSlots));
            this.missesText = values;

            values = CipherStringLoader.formatCount(CipherStringLoader.sumValues(hitSlots));
            this.hitsText = values;
        }

        return rt;
    }

    public String getStatusText() {
        return this.hitsText;
    }

    public synchronized StringCipher snapshot(AntiBotPlugin services) {
        TimeFormatter timeFormatter = new TimeFormatter();
        long connections = totalCount.get();
        int hits = this.maxValue.getAndSet(0);

        long time = System.currentTimeMillis();

        if (this.lastSnapshot == null || this.lastSnapshot.isExpired()) {
            this.lastSnapshot = new StringCipher(this.startTime, time, connections, hits, session);
        } else {
            connections += this.lastSnapshot.getConnections();
            hits = Math.max(hits, this.lastSnapshot.getPeak());

            this.lastSnapshot = new StringCipher(this.startTime, time, connections, hits, session);
        }

        session = NetworkSession.NONE;
        startTime = 0;

        ConnectionTracker analyzer = services.getConnectionTracker();

        Logger2.log(siteString(0, 8, STRING_KEY) + SizeFormatter.format(timeFormatter, false), new Object[0]);
        Logger2.log(siteString(2, 9, STRING_KEY) + TextFormatter.format(totalCount.getAndSet(0)), new Object[0]);
        Logger2.log(siteString(3, 10, STRING_KEY) + TextFormatter.format(hits) + siteString(4, 11, STRING_KEY),
                new Object[0]);

        Logger2.log(siteString(5, 12, STRING_KEY) + TextFormatter.format(bytesRead.getAndSet(0)), new Object[0]);
        Logger2.log(siteString(6, 13, STRING_KEY) + TextFormatter.format(packetsSent.getAndSet(0)), new Object[0]);
        Logger2.log(siteString(7, 14, STRING_KEY) + TextFormatter.format(analyzer.getCount()), new Object[0]);

        Logger2.log(siteString(8, 15, STRING_KEY) + this, new Object[0]);

        return lastSnapshot;
    }

    public StringCipher getLastSnapshot() {
        return lastSnapshot;
    }

    @Nullable
    public NetworkSession evaluateState() {
        int active = this.hits.get() > ConfigKey.HIT_LIMIT.getValue() ? 1 : 0;
        int suspicious = this.misses.get() > ConfigKey.MISS_LIMIT.getValue() ? 1 : 0;

        if (active != 0 && suspicious != 0) {
            return NetworkSession.HITS_AND_MISSES;
        }

        if (active != 0) {
            return NetworkSession.HITS;
        }

        if (suspicious != 0) {
            return NetworkSession.MISSES;
        }

        if (this.blocks.get() > 20) {
            return NetworkSession.BLOCKS;
        }

        if (this.drops.get() > 20) {
            return NetworkSession.DROPS;
        }

        active = this.errors.get() > ConfigKey.HIT_LIMIT.getValue() ? 1 : 0;
        suspicious = this.retries.get() > ConfigKey.MISS_LIMIT.getValue() ? 1 : 0;

        if (active != 0 && suspicious != 0) {
            return NetworkSession.ERRORS_AND_RETRIES;
        }

        if (active != 0) {
            return NetworkSession.ERRORS;
        }

        if (suspicious != 0) {
            return NetworkSession.RETRIES;
        }

        long totalRequests = this.requests.get();
        if (totalRequests > ConfigKey.REQUEST_LIMIT.getValue()) {
            double ratio = totalRequests * 0.3;
            if (totalRequests - this.pingCount.get() <= ratio) {
                return NetworkSession.PINGS;
            }

            return this.timeouts.get() > ConfigKey.TIMEOUT_LIMIT.getValue()
                    ? NetworkSession.TIMEOUTS
                    : NetworkSession.REQUESTS;
        }

        return null;
    }

    public CounterReporter getRateCounter() {
        return reporter;
    }

    public void onRequest() {
        requests.incrementAndGet();
        requestSlots.incrementAndGet(slot);
        totalCount.incrementAndGet();
    }

    public void onHit() {
        hits.incrementAndGet();
        hitSlots.incrementAndGet(slot);
        bytesRead.incrementAndGet();
    }

    public void onMiss() {
        misses.incrementAndGet();
        missSlots.incrementAndGet(slot);
        packetsSent.incrementAndGet();
    }

    public void onError() {
        errors.incrementAndGet();
    }

    public void onTimeout() {
        timeouts.incrementAndGet();
    }

    public void onRetry() {
        retries.incrementAndGet();
    }

    public synchronized void reset(NetworkSession session) {
        this.session = session;
        this.startTime = System.currentTimeMillis();
        totalCount.set(0);
        bytesRead.set(0);
        packetsSent.set(0);
    }

    public void onBlock() {
        blocks.incrementAndGet();
    }

    public void onFailure() {
        failures.incrementAndGet();
    }

    public void onPing() {
        pingCount.incrementAndGet();
    }

    public void onDrop() {
        drops.incrementAndGet();
    }

    @Override
    public String toString() {
        return siteString(17, 16, STRING_KEY)
                + getTotalCount() + siteString(18, 17, STRING_KEY)
                + bytesRead + siteString(19, 18, STRING_KEY)
                + packetsSent + siteString(20, 19, STRING_KEY)
                + maxValue + siteString(21, 20, STRING_KEY)
                + getRequests() + siteString(22, 21, STRING_KEY)
                + getErrors() + siteString(23, 22, STRING_KEY)
                + getRetries() + siteString(24, 23, STRING_KEY)
                + timeouts + siteString(25, 24, STRING_KEY)
                + hits + siteString(26, 25, STRING_KEY)
                + misses + siteString(27, 26, STRING_KEY)
                + failures + siteString(28, 27, STRING_KEY)
                + pingCount + siteString(29, 28, STRING_KEY)
                + blocks + siteString(30, 29, STRING_KEY)
                + drops + siteString(31, 30, STRING_KEY)
                + getName() + siteString(32, 31, STRING_KEY)
                + getStatusText() + siteString(33, 32, STRING_KEY)
                + getIdentifier() + siteString(34, 33, STRING_KEY)
                + lastHitTime + siteString(35, 34, STRING_KEY)
                + lastSeenTime + siteString(36, 35, STRING_KEY);
    }

    // key handed to every string call site
    private static final long STRING_KEY = Long.reverse(-8850515148840825500L);

    private static long seed;
    private static String[] decryptedStrings = new String[36];
    private static String[] encryptedStrings = new String[36];

    static {
        loadEncryptedStrings();
    }

    // DES-decrypts the encrypted table entry at the given index once and caches the result
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long derived = key ^ 0x54L ^ 0xfee94ba6c6bab8d3L;
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(MapleStrings.decodeAlpha("",
                        (byte) 108, 65));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (derived >>> 56);
            for (int position = 1; position < 8; position++) {
                keyBytes[position] = (byte) (int) (derived << position * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])),
                    StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    private static void loadEncryptedStrings() {
        try {
            seed = 2787873703149778165L;
            long key = seed ^ 0xfee94ba6c6bab8d3L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int position = 1; position < 8; position++) {
                keyBytes[position] = (byte) (int) (key << position * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int count = 1;
            for (int step = 0; step < count; step++) {
                switch (step) {
                    case 0:
                        encryptedStrings[0] = AlderStrings.decodeDelta("", (byte) 17, 68);
                        encryptedStrings[1] = AspenStrings.decodeAlpha("", (byte) 17, 65);
                        encryptedStrings[2] = BirchStrings.decodeEpsilon("", (byte) 17, 69);
                        encryptedStrings[3] = CedarStrings.decodeEpsilon("", (byte) 17, 69);
                        encryptedStrings[4] = CypressStrings.decodeGamma("", (byte) 17, 67);
                        encryptedStrings[5] = ElmStrings.decodeGamma("", (byte) 17, 67);
                        encryptedStrings[6] = FirStrings.decodeAlpha("", (byte) 17, 65);
                        encryptedStrings[7] = AlderStrings.decodeGamma("", (byte) 17, 67);
                        encryptedStrings[8] = HazelStrings.decodeAlpha("", (byte) 17, 65);
                        encryptedStrings[9] = HemlockStrings.decodeEpsilon("", (byte) 17, 69);
                        encryptedStrings[10] = HemlockStrings.decodeDelta("", (byte) 17, 68);
                        encryptedStrings[11] = HollyStrings.decodeEpsilon("", (byte) 17, 69);
                        encryptedStrings[12] = JuniperStrings.decodeAlpha("", (byte) 17, 65);
                        encryptedStrings[13] = LarchStrings.decodeEpsilon("", (byte) 17, 69);
                        encryptedStrings[14] = LaurelStrings.decodeDelta("", (byte) 17, 68);
                        encryptedStrings[15] = LindenStrings.decodeEpsilon("", (byte) 17, 69);
                        encryptedStrings[16] = MapleStrings.decodeDelta("", (byte) 17, 68);
                        encryptedStrings[17] = OakStrings.decodeBeta("", (byte) 17, 66);
                        encryptedStrings[18] = BirchStrings.decodeDelta("", (byte) 17, 68);
                        encryptedStrings[19] = OliveStrings.decodeZeta("", (byte) 17, 70);
                        encryptedStrings[20] = JuniperStrings.decodeEpsilon("", (byte) 17, 69);
                        encryptedStrings[21] = PineStrings.decodeDelta("", (byte) 17, 68);
                        encryptedStrings[22] = PoplarStrings.decodeAlpha("", (byte) 17, 65);
                        encryptedStrings[23] = RowanStrings.decodeEpsilon("", (byte) 17, 69);
                        encryptedStrings[24] = MapleStrings.decodeZeta("", (byte) 17, 70);
                        encryptedStrings[25] = BirchStrings.decodeZeta("", (byte) 17, 70);
                        encryptedStrings[26] = ElmStrings.decodeDelta("", (byte) 17, 68);
                        encryptedStrings[27] = PineStrings.decodeZeta("", (byte) 17, 70);
                        encryptedStrings[28] = HazelStrings.decodeZeta("", (byte) 17, 70);
                        encryptedStrings[29] = SpruceStrings.decodeAlpha("", (byte) 17, 65);
                        encryptedStrings[30] = JuniperStrings.decodeGamma("", (byte) 17, 67);
                        encryptedStrings[31] = RowanStrings.decodeAlpha("", (byte) 17, 65);
                        encryptedStrings[32] = SpruceStrings.decodeGamma("", (byte) 17, 67);
                        encryptedStrings[33] = LaurelStrings.decodeBeta("", (byte) 17, 66);
                        encryptedStrings[34] = SycamoreStrings.decodeGamma("", (byte) 17, 67);
                        encryptedStrings[35] = OliveStrings.decodeEpsilon("", (byte) 17, 69);
                        break;
                    case 1:
                        encryptedStrings[0] = WalnutStrings.decodeDelta("", (byte) 17, 68);
                        encryptedStrings[1] = BirchStrings.decodeZeta("", (byte) 17, 70);
                        encryptedStrings[2] = CedarStrings.decodeBeta("", (byte) 17, 66);
                        encryptedStrings[3] = WillowStrings.decodeGamma("", (byte) 17, 67);
                        encryptedStrings[4] = PoplarStrings.decodeBeta("", (byte) 17, 66);
                        encryptedStrings[5] = HazelStrings.decodeAlpha("", (byte) 17, 65);
                        encryptedStrings[6] = PineStrings.decodeAlpha("", (byte) 17, 65);
                        encryptedStrings[7] = LindenStrings.decodeEpsilon("", (byte) 17, 69);
                        encryptedStrings[8] = WillowStrings.decodeGamma("", (byte) 17, 67);
                        encryptedStrings[9] = YewStrings.decodeBeta("", (byte) 17, 66);
                        encryptedStrings[10] = AlderStrings.decodeBeta("", (byte) 17, 66);
                        encryptedStrings[11] = WillowStrings.decodeDelta("", (byte) 17, 68);
                        encryptedStrings[12] = HemlockStrings.decodeEpsilon("", (byte) 17, 69);
                        encryptedStrings[13] = LaurelStrings.decodeGamma("", (byte) 17, 67);
                        encryptedStrings[14] = AlderStrings.decodeDelta("", (byte) 17, 68);
                        encryptedStrings[15] = PoplarStrings.decodeAlpha("", (byte) 17, 65);
                        encryptedStrings[16] = AlderStrings.decodeGamma("", (byte) 17, 67);
                        encryptedStrings[17] = HemlockStrings.decodeDelta("", (byte) 17, 68);
                        encryptedStrings[18] = SpruceStrings.decodeBeta("", (byte) 17, 66);
                        encryptedStrings[19] = LindenStrings.decodeEpsilon("", (byte) 17, 69);
                        encryptedStrings[20] = BirchStrings.decodeZeta("", (byte) 17, 70);
                        encryptedStrings[21] = HollyStrings.decodeDelta("", (byte) 17, 68);
                        encryptedStrings[22] = AshStrings.decodeDelta("", (byte) 17, 68);
                        encryptedStrings[23] = ElmStrings.decodeGamma("", (byte) 17, 67);
                        encryptedStrings[24] = LindenStrings.decodeAlpha("", (byte) 17, 65);
                        encryptedStrings[25] = SpruceStrings.decodeGamma("", (byte) 17, 67);
                        encryptedStrings[26] = WalnutStrings.decodeZeta("", (byte) 17, 70);
                        encryptedStrings[27] = BeechStrings.decodeEpsilon("", (byte) 17, 69);
                        encryptedStrings[28] = JuniperStrings.decodeEpsilon("", (byte) 17, 69);
                        encryptedStrings[29] = OliveStrings.decodeZeta("", (byte) 17, 70);
                        encryptedStrings[30] = CedarStrings.decodeAlpha("", (byte) 17, 65);
                        encryptedStrings[31] = SycamoreStrings.decodeEpsilon("", (byte) 17, 69);
                        encryptedStrings[32] = HazelStrings.decodeBeta("", (byte) 17, 66);
                        encryptedStrings[33] = HemlockStrings.decodeAlpha("", (byte) 17, 65);
                        encryptedStrings[34] = BeechStrings.decodeDelta("", (byte) 17, 68);
                        encryptedStrings[35] = PineStrings.decodeDelta("", (byte) 17, 68);
                        break;
                    case 2:
                        encryptedStrings[0] = AspenStrings.decodeBeta("", (byte) 17, 66);
                        break;
                    case 4:
                        encryptedStrings[0] = HemlockStrings.decodeDelta("", (byte) 17, 68);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    // bootstrap for the string call sites: binds them to the static decryptor
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(BotDetectionTracker.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(SycamoreStrings.decodeGamma("",
                    (byte) 43, 67), BotDetectionTracker.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            throw new RuntimeException(ChestnutStrings.decodeEpsilon("",
                    (byte) 43, 69) + name
                    + MagnoliaStrings.decodeZeta("", (byte) 43, 70)
                    + type.toString(), e);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // resolves the call site cached in the given cell once, then invokes it for the string at the index
    private static String siteString(int cell, int index, long key) {
        Linkage linked = Linkage.cells.get(cell);
        if (linked == null) {
            try {
                linked = Linkage.keep(cell, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(cell, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup()
                        .findStatic(BotDetectionTracker.class, "", bootstrapType()),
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

    private static MethodType stringType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    // holds a resolved value or the linkage error raised while resolving it
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(37);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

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

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
