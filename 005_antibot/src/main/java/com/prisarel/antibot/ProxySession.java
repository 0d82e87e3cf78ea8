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

import lombok.Generated;

public class ProxySession {

    public static final byte flagH;
    public static final byte flagK;
    public static final byte flagL;
    public static final byte codeM;
    public static final byte kindI;
    public static final byte kindJ;
    private static final int limitBi;
    public static final int limitBj;

    private static long nameDeltaWindow;
    private static int nameDeltaReset;
    private static int nameDeltaStep;
    private static int nonceReset;
    private static int addressChanged;
    private static int addressUnchanged;
    private static int countValueReset;
    private static int countValueStep;
    private static int counterReset;
    private static int counterFirst;
    private static int noListeners;
    private static int pendingSet;
    private static int pendingFirst;
    private static int pendingRepeat;
    private static int pendingCleared;
    private static int ownerActive;
    private static int ownerInactive;
    private static long seenReset;
    private static int nonceInitial = -1 >>> 190 | -1 << ~190 + 1;

    private static int seenLabelIndex;
    private static long seenLabelKey;
    private static long seenLabelMask;
    private static int pendingLabelIndex;
    private static long pendingLabelKey;
    private static long pendingLabelMask;
    private static int addressLabelIndex;
    private static long addressLabelKey;
    private static int stampLabelIndex;
    private static long stampLabelKey;
    private static long stampLabelMask;
    private static int nonceLabelIndex;
    private static long nonceLabelKey;
    private static long nonceLabelMask;
    private static int nameDeltaLabelIndex;
    private static long nameDeltaLabelKey;
    private static int modeLabelIndex;
    private static long modeLabelKey;
    private static int usernameLabelIndex;
    private static long usernameLabelKey;
    private static long usernameLabelMask;
    private static int ownerLabelIndex;
    private static long ownerLabelKey;
    private static long ownerLabelMask;
    private static int expiryLabelIndex;
    private static long expiryLabelKey;
    private static long expiryLabelMask;
    private static int verifiedLabelIndex;
    private static long verifiedLabelKey;
    private static long verifiedLabelMask;
    private static int stateLabelIndex;
    private static long stateLabelKey;
    private static long stateLabelMask;
    private static int listenersLabelIndex;
    private static long listenersLabelKey;
    private static int handlerLabelIndex;
    private static long handlerLabelKey;
    private static long handlerLabelMask;
    private static int timeLabelIndex;
    private static long timeLabelKey;
    private static long timeLabelMask;
    private static int attemptLabelIndex;
    private static long attemptLabelKey;
    private static long attemptLabelMask;
    private static int countValueLabelIndex;
    private static long countValueLabelKey;
    private static long countValueLabelMask;
    private static int countTimeLabelIndex;
    private static long countTimeLabelKey;
    private static int counterLabelIndex;
    private static long counterLabelKey;
    private static long counterLabelMask;
    private static int endLabelIndex;
    private static int endLabelFilter;
    private static long endLabelKey;

    private static int ownerArgCount;
    private static int ownerArgIndex;
    private static int stringCacheSize;
    private static int stringDataSize;
    private static int flagHBase;
    private static int flagKBase;
    private static int limitBiBase;
    private static int flagLBase;
    private static int codeMBase;
    private static int limitBjBase;
    private static int limitBjLeft;
    private static int limitBjRight;
    private static int limitBjFactor;

    private static long stringKeySeed;
    private static String[] stringCache;
    private static String[] stringData;

    private volatile long seen;
    @Nullable
    private Cache handler;
    private Account owner;
    private long lastAttempt;
    @Nullable
    private Set<Callback> listeners;
    private boolean verified;
    private int nameDelta;
    private final AtomicInteger counter;
    private volatile long lastCountTime;
    private byte nonce;
    private byte mode;
    private long lastNameStamp;
    private int countValue;
    private final AtomicBoolean pending = new AtomicBoolean();
    private long expiry;
    private long time;
    private String username;
    private String address;
    private CheckState state;

    static {
        nameDeltaWindow = Long.reverse(456833887201394688L);
        nameDeltaReset = Integer.reverse(Integer.MIN_VALUE);
        nameDeltaStep = Integer.reverse(Integer.MIN_VALUE);
        nonceReset = (-1 >>> 82 | -1 << -82) & ~0;
        addressChanged = 67108864 >>> 250 | 67108864 << ~250 + 1;
        addressUnchanged = Integer.reverse(0);
        countValueReset = Integer.reverse(Integer.MIN_VALUE);
        countValueStep = Integer.reverse(Integer.MIN_VALUE);
        counterReset = 16384 >>> 206 | 16384 << -206;
        counterFirst = 8192 >>> 45 | 8192 << -45;
        noListeners = 0 >>> 174 | 0 << -174;
        pendingSet = Integer.reverse(Integer.MIN_VALUE);
        pendingFirst = Integer.reverse(Integer.MIN_VALUE);
        pendingRepeat = 0 >>> 96 | 0 << -96;
        pendingCleared = 0 >>> 104 | 0 << -104;
        ownerActive = (512 >>> 233 | 512 << -233) & ~0;
        ownerInactive = Integer.reverse(0);
        seenReset = Long.reverse(-1L);
        seenLabelIndex = Integer.reverse(0);
        seenLabelKey = Long.reverse(2824987659148464883L);
        seenLabelMask = Long.reverse(2738188573441261568L);
        pendingLabelIndex = (65536 >>> 16 | 65536 << -16) & ~0;
        pendingLabelKey = Long.reverse(2824987659148464883L);
        pendingLabelMask = Long.reverse(2738188573441261568L);
        addressLabelIndex = 128 >>> 6 | 128 << -6;
        addressLabelKey = Long.reverse(86799085707203315L);
        stampLabelIndex = 768 >>> 168 | 768 << -168;
        stampLabelKey = Long.reverse(2824987659148464883L);
        stampLabelMask = Long.reverse(2738188573441261568L);
        nonceLabelIndex = 8192 >>> 235 | 8192 << -235;
        nonceLabelKey = Long.reverse(2824987659148464883L);
        nonceLabelMask = Long.reverse(2738188573441261568L);
        nameDeltaLabelIndex = Integer.reverse(-1610612736);
        nameDeltaLabelKey = Long.reverse(86799085707203315L);
        modeLabelIndex = 100663296 >>> 88 | 100663296 << ~88 + 1;
        modeLabelKey = Long.reverse(86799085707203315L);
        usernameLabelIndex = Integer.reverse(-536870912);
        usernameLabelKey = Long.reverse(2824987659148464883L);
        usernameLabelMask = Long.reverse(2738188573441261568L);
        ownerLabelIndex = 16384 >>> 11 | 16384 << ~11 + 1;
        ownerLabelKey = Long.reverse(2824987659148464883L);
        ownerLabelMask = Long.reverse(2738188573441261568L);
        expiryLabelIndex = (144 >>> 196 | 144 << ~196 + 1) & ~0;
        expiryLabelKey = Long.reverse(2824987659148464883L);
        expiryLabelMask = Long.reverse(2738188573441261568L);
        verifiedLabelIndex = Integer.reverse(1342177280);
        verifiedLabelKey = Long.reverse(2824987659148464883L);
        verifiedLabelMask = Long.reverse(2738188573441261568L);
        stateLabelIndex = (5767168 >>> 179 | 5767168 << -179) & ~0;
        stateLabelKey = Long.reverse(2824987659148464883L);
        stateLabelMask = Long.reverse(2738188573441261568L);
        listenersLabelIndex = (786432 >>> 112 | 786432 << -112) & ~0;
        listenersLabelKey = Long.reverse(86799085707203315L);
        handlerLabelIndex = 851968 >>> 240 | 851968 << ~240 + 1;
        handlerLabelKey = Long.reverse(2824987659148464883L);
        handlerLabelMask = Long.reverse(2738188573441261568L);
        timeLabelIndex = 1879048192 >>> 219 | 1879048192 << -219;
        timeLabelKey = Long.reverse(2824987659148464883L);
        timeLabelMask = Long.reverse(2738188573441261568L);
        attemptLabelIndex = Integer.reverse(-268435456);
        attemptLabelKey = Long.reverse(2824987659148464883L);
        attemptLabelMask = Long.reverse(2738188573441261568L);
        countValueLabelIndex = Integer.reverse(134217728);
        countValueLabelKey = Long.reverse(2824987659148464883L);
        countValueLabelMask = Long.reverse(2738188573441261568L);
        countTimeLabelIndex = 34 >>> 65 | 34 << ~65 + 1;
        countTimeLabelKey = Long.reverse(86799085707203315L);
        counterLabelIndex = Integer.reverse(1207959552);
        counterLabelKey = Long.reverse(2824987659148464883L);
        counterLabelMask = Long.reverse(2738188573441261568L);
        endLabelIndex = 9961472 >>> 115 | 9961472 << -115;
        endLabelFilter = -1 >>> 17 | -1 << ~17 + 1;
        endLabelKey = Long.reverse(86799085707203315L);
        ownerArgCount = Integer.reverse(Integer.MIN_VALUE);
        ownerArgIndex = 0 >>> 252 | 0 << -252;
        stringCacheSize = Integer.reverse(671088640);
        stringDataSize = Integer.reverse(671088640);
        flagHBase = (0 >>> 173 | 0 << -173) & ~0;
        flagKBase = Integer.reverse(0);
        limitBiBase = Integer.reverse(-385875968);
        flagLBase = Integer.reverse(Integer.MIN_VALUE);
        codeMBase = Integer.reverse(1073741824);
        limitBjBase = Integer.reverse(-385875968);
        limitBjLeft = -1 >>> 161 | -1 << -161;
        limitBjRight = 0 >>> 244 | 0 << ~244 + 1;
        limitBjFactor = (-1 >>> 183 | -1 << ~183 + 1) & ~0;
        stringCache = new String[stringCacheSize];
        stringData = new String[stringDataSize];
        loadStrings();
        flagH = (byte) flagHBase;
        flagK = (byte) flagKBase;
        limitBi = limitBiBase;
        flagL = (byte) flagLBase;
        codeM = (byte) codeMBase;
        kindI = (byte) SessionKind.LOCAL.ordinal();
        kindJ = (byte) SessionKind.REMOTE.ordinal();
        limitBj = limitBjBase + Math.min(limitBjLeft, limitBjRight) * limitBjFactor;
    }

    public ProxySession() {
        nonce = (byte) nonceInitial;
        state = CheckState.WAITING;
        counter = new AtomicInteger();
    }

    @Generated
    public void setNonce(byte nonce) {
        this.nonce = nonce;
    }

    @Generated
    public byte getNonce() {
        return nonce;
    }

    @Override
    @Generated
    public String toString() {
        return seenLabel(seenLabelIndex, seenLabelKey ^ seenLabelMask) + getSeen()
                + pendingLabel(pendingLabelIndex, pendingLabelKey ^ pendingLabelMask) + pending
                + addressLabel(addressLabelIndex, addressLabelKey) + getAddress()
                + stampLabel(stampLabelIndex, stampLabelKey ^ stampLabelMask) + lastNameStamp
                + nonceLabel(nonceLabelIndex, nonceLabelKey ^ nonceLabelMask) + getNonce()
                + nameDeltaLabel(nameDeltaLabelIndex, nameDeltaLabelKey) + getNameDelta()
                + modeLabel(modeLabelIndex, modeLabelKey) + getMode()
                + usernameLabel(usernameLabelIndex, usernameLabelKey ^ usernameLabelMask) + getUsername()
                + ownerLabel(ownerLabelIndex, ownerLabelKey ^ ownerLabelMask) + getOwner()
                + expiryLabel(expiryLabelIndex, expiryLabelKey ^ expiryLabelMask) + expiry
                + verifiedLabel(verifiedLabelIndex, verifiedLabelKey ^ verifiedLabelMask) + isVerified()
                + stateLabel(stateLabelIndex, stateLabelKey ^ stateLabelMask) + getState()
                + listenersLabel(listenersLabelIndex, listenersLabelKey) + listeners
                + handlerLabel(handlerLabelIndex, handlerLabelKey ^ handlerLabelMask) + handler
                + timeLabel(timeLabelIndex, timeLabelKey ^ timeLabelMask) + getTime()
                + attemptLabel(attemptLabelIndex, attemptLabelKey ^ attemptLabelMask) + lastAttempt
                + countValueLabel(countValueLabelIndex, countValueLabelKey ^ countValueLabelMask) + countValue
                + countTimeLabel(countTimeLabelIndex, countTimeLabelKey) + lastCountTime
                + counterLabel(counterLabelIndex, counterLabelKey ^ counterLabelMask) + counter
                + endLabel(endLabelIndex & endLabelFilter, endLabelKey);
    }

    @Generated
    public long getTime() {
        return time;
    }

    public void attach(Account owner, long now) {
        if (expiry == 0L && listeners != null) {
            listeners.forEach(listener -> {
                MessageTemplates template = MessageTemplates.OWNER_ATTACHED;
                Object[] arguments = new Object[ownerArgCount];
                arguments[ownerArgIndex] = owner.getName();
                listener.send(template.format(arguments));
            });
        }
        expiry = now + BotConfig.OWNER_TIMEOUT.asLong();
        this.owner = owner;
    }

    @Generated
    public void setVerified(boolean verified) {
        this.verified = verified;
    }

    @Generated
    public String getUsername() {
        return username;
    }

    // Decrypts the string at the given index once and caches it.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long seed = key ^ 0x64L ^ 0x6af8028df09c3c3L;
        if (stringCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(TextCodec.unscramble("",
                        (byte) 49, 69));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (seed >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (seed << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            stringCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(stringData[index])),
                    StandardCharsets.UTF_8);
        }
        return stringCache[index];
    }

    public void setUser(String username, byte mode) {
        this.username = username;
        this.mode = mode;
        state = CheckState.JOINED;
    }

    public synchronized Cache getHandler() {
        if (handler == null) {
            handler = new Cache();
        }
        return handler;
    }

    public boolean updateAddress(String address, long now) {
        if (!address.equals(this.address)) {
            if (now - lastNameStamp > nameDeltaWindow) {
                nameDelta = nameDeltaReset;
            } else {
                nameDelta += nameDeltaStep;
            }
            this.address = address;
            lastNameStamp = now;
            nonce = (byte) nonceReset;
            return addressChanged != 0;
        }
        return addressUnchanged != 0;
    }

    public boolean isPending() {
        return !pending.getAndSet(pendingSet != 0) ? (pendingFirst & 1) != 0 : (pendingRepeat & 1) != 0;
    }

    // Bootstrap for the string call sites; links them to the static method "a".
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(ProxySession.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(SignatureText.decrypt("",
                    (byte) 69, 67), ProxySession.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            throw new RuntimeException(ErrorText.decrypt("",
                    (byte) 69, 67) + name
                    + TextCodec.decrypt("", (byte) 69, 67)
                    + type.toString(), e);
        }
    }

    synchronized void removeListener(Callback callback) {
        if (listeners != null) {
            listeners.remove(callback);
        }
    }

    public void resetFlag() {
        pending.set(pendingCleared != 0);
    }

    private static void loadStrings() {
        try {
            stringKeySeed = -3510531172889645852L;
            long seed = stringKeySeed ^ 0x6af8028df09c3c3L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (seed >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (seed << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int passes = 1;
            for (int pass = 0; pass < passes; pass++) {
                switch (pass) {
                    case 0:
                        stringData[0] = LabelText.decode("",
                                (byte) 110, 66);
                        stringData[1] = FieldText.unmask("",
                                (byte) 110, 68);
                        stringData[2] = NameText.unmask("",
                                (byte) 110, 68);
                        stringData[3] = ErrorText.unscramble("",
                                (byte) 110, 69);
                        stringData[4] = LabelText.decrypt("",
                                (byte) 110, 67);
                        stringData[5] = KeyText.decode("",
                                (byte) 110, 66);
                        stringData[6] = ValueText.decode("",
                                (byte) 110, 66);
                        stringData[7] = PartText.decode("",
                                (byte) 110, 66);
                        stringData[8] = PieceText.reveal("",
                                (byte) 110, 70);
                        stringData[9] = TokenText.unscramble("",
                                (byte) 110, 69);
                        stringData[10] = WordText.decode("",
                                (byte) 110, 66);
                        stringData[11] = KeyText.unmask("",
                                (byte) 110, 68);
                        stringData[12] = SignatureText.reveal("",
                                (byte) 110, 70);
                        stringData[13] = PhraseText.unmask("",
                                (byte) 110, 68);
                        stringData[14] = LineText.decrypt("",
                                (byte) 110, 67);
                        stringData[15] = EntryText.decode("",
                                (byte) 110, 66);
                        stringData[16] = SegmentText.decrypt("",
                                (byte) 110, 67);
                        stringData[17] = FieldText.decrypt("",
                                (byte) 110, 67);
                        stringData[18] = ChunkText.unscramble("",
                                (byte) 110, 69);
                        stringData[19] = WordText.decode("",
                                (byte) 110, 66);
                        break;
                    case 1:
                        stringData[0] = LineText.reveal("",
                                (byte) 110, 70);
                        stringData[1] = BlockText.unscramble("",
                                (byte) 110, 69);
                        stringData[2] = FieldText.unpack("",
                                (byte) 110, 65);
                        stringData[3] = RecordText.unscramble("",
                                (byte) 110, 69);
                        stringData[4] = SignatureText.unpack("",
                                (byte) 110, 65);
                        stringData[5] = NoteText.decode("",
                                (byte) 110, 66);
                        stringData[6] = CaptionText.reveal("",
                                (byte) 110, 70);
                        stringData[7] = ErrorText.decode("",
                                (byte) 110, 66);
                        stringData[8] = TitleText.unmask("",
                                (byte) 110, 68);
                        stringData[9] = PhraseText.unmask("",
                                (byte) 110, 68);
                        stringData[10] = SegmentText.reveal("",
                                (byte) 110, 70);
                        stringData[11] = SegmentText.unmask("",
                                (byte) 110, 68);
                        stringData[12] = SignatureText.reveal("",
                                (byte) 110, 70);
                        stringData[13] = PieceText.decode("",
                                (byte) 110, 66);
                        stringData[14] = PartText.decrypt("",
                                (byte) 110, 67);
                        stringData[15] = TextCodec.reveal("",
                                (byte) 110, 70);
                        stringData[16] = HintText.unscramble("",
                                (byte) 110, 69);
                        stringData[17] = SegmentText.reveal("",
                                (byte) 110, 70);
                        stringData[18] = SymbolText.decrypt("",
                                (byte) 110, 67);
                        stringData[19] = MarkText.unmask("",
                                (byte) 110, 68);
                        break;
                    case 2:
                        stringData[0] = EntryText.unpack("",
                                (byte) 110, 65);
                        break;
                    case 4:
                        stringData[0] = TitleText.reveal("",
                                (byte) 110, 70);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public boolean isAttached(long now) {
        return expiry != 0L && expiry - now >= 0L && owner != null ? (ownerActive & 1) != 0 : (ownerInactive & 1) != 0;
    }

    @Generated
    public int getNameDelta() {
        return nameDelta;
    }

    @Generated
    public byte getMode() {
        return mode;
    }

    public int nextStamp(long now) {
        if (now - lastAttempt >= BotConfig.ATTEMPT_WINDOW.asLong()) {
            countValue = countValueReset;
        } else {
            countValue += countValueStep;
        }
        lastAttempt = now;
        return countValue;
    }

    public void resetDeadline() {
        seen = seenReset;
    }

    public void touch() {
        seen = System.currentTimeMillis();
    }

    @Generated
    public boolean isVerified() {
        return verified;
    }

    @Generated
    public String getAddress() {
        return address;
    }

    @Generated
    public CheckState getState() {
        return state;
    }

    @Generated
    public void setState(CheckState state) {
        this.state = state;
    }

    public int nextCount(long now) {
        if (now - lastCountTime >= BotConfig.COUNT_WINDOW.asLong()) {
            lastCountTime = now;
            counter.set(counterReset);
            return counterFirst;
        }
        lastCountTime = now;
        return counter.incrementAndGet();
    }

    @Generated
    public Account getOwner() {
        return owner;
    }

    public int getListenerCount() {
        if (listeners != null) {
            return listeners.size();
        }
        return noListeners;
    }

    public void clearOwner() {
        expiry = 0L;
        owner = null;
    }

    synchronized void addListener(Callback callback) {
        if (listeners == null) {
            listeners = new HashSet<>();
        }
        listeners.add(callback);
    }

    @Generated
    public void setTime(long time) {
        this.time = time;
    }

    @Generated
    public long getSeen() {
        return seen;
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String seenLabel(int index, long key) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", labelType()), null);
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

    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup()
                        .findStatic(ProxySession.class, "", bootstrapType()),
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

    private static MethodType labelType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String pendingLabel(int index, long key) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", labelType()), null);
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

    private static String addressLabel(int index, long key) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", labelType()), null);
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

    private static String stampLabel(int index, long key) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", labelType()), null);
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

    private static String nonceLabel(int index, long key) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", labelType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String nameDeltaLabel(int index, long key) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", labelType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String modeLabel(int index, long key) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", labelType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String usernameLabel(int index, long key) {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", labelType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String ownerLabel(int index, long key) {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", labelType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String expiryLabel(int index, long key) {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", labelType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String verifiedLabel(int index, long key) {
        Linkage linked = Linkage.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage.keep(11, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", labelType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String stateLabel(int index, long key) {
        Linkage linked = Linkage.cells.get(12);
        if (linked == null) {
            try {
                linked = Linkage.keep(12, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", labelType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String listenersLabel(int index, long key) {
        Linkage linked = Linkage.cells.get(13);
        if (linked == null) {
            try {
                linked = Linkage.keep(13, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", labelType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(13, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String handlerLabel(int index, long key) {
        Linkage linked = Linkage.cells.get(14);
        if (linked == null) {
            try {
                linked = Linkage.keep(14, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", labelType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(14, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String timeLabel(int index, long key) {
        Linkage linked = Linkage.cells.get(15);
        if (linked == null) {
            try {
                linked = Linkage.keep(15, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", labelType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(15, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String attemptLabel(int index, long key) {
        Linkage linked = Linkage.cells.get(16);
        if (linked == null) {
            try {
                linked = Linkage.keep(16, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", labelType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(16, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String countValueLabel(int index, long key) {
        Linkage linked = Linkage.cells.get(17);
        if (linked == null) {
            try {
                linked = Linkage.keep(17, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", labelType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(17, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String countTimeLabel(int index, long key) {
        Linkage linked = Linkage.cells.get(18);
        if (linked == null) {
            try {
                linked = Linkage.keep(18, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", labelType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(18, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String counterLabel(int index, long key) {
        Linkage linked = Linkage.cells.get(19);
        if (linked == null) {
            try {
                linked = Linkage.keep(19, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", labelType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(19, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String endLabel(int index, long key) {
        Linkage linked = Linkage.cells.get(20);
        if (linked == null) {
            try {
                linked = Linkage.keep(20, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", labelType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(20, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Lazily linked call sites, one cell per site; a failed link is kept and rethrown on every use.
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(21);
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
