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

public class ClientSession3 {
    // Index, key and mask triples used to decrypt the labels of toString()
    private static int lastMessageTagLabelMask;
    private final AtomicInteger counter;
    private static long streakLabelMask;
    private static int recordedKind;
    private static int lastRecordedAtLabelMask;
    private static int ownerLabelIndex;
    private byte flagKind;
    private static long guardActionLabelMask;
    private static long stringSeed;
    private static long comboLabelKey;
    public static final byte noneCode;
    private static int lastCountAtLabelIndex;
    private static long flagKindLabelKey;
    private static long timestampLabelKey;
    private static int lastHitAtLabelIndex;
    private static long kindLabelMask;
    private SessionOwner owner;
    private static int noneCodeValue;
    private long expiresAt;
    private static int lastRecordedAtLabelIndex;
    private long lastRecordedAt;
    private final AtomicBoolean flagState = new AtomicBoolean();
    private static long flagStateLabelMask;
    private static int flagKindLabelIndex;
    private static int reservedCodeValue;
    private static long flaggedLabelKey;
    private static int flagWasSet;
    private static int timestampLabelIndex;
    private static int lastMessageLabelIndex;
    private static int lastMessageLabelMask;
    private static int activeFlag;
    private static int messageRepeatedFlag;
    private long lastCountAt;
    private int streak;
    private static int messageChangedFlag;
    private static int initialKind = (-1 >>> 196 | -1 << -196) & ~0;
    private static long flaggedLabelMask;
    private static String[] decodedStrings;
    private static int noListeners;
    private static long lastMessageLabelKey;
    private static int counterStart;
    private static long streakLabelKey;
    private static int decodedCount;
    private int combo;
    private static long counterLabelKey;
    private static long expiresAtLabelMask;
    private static String[] encodedStrings;
    private static int secondCodeValue;
    private static long listenersLabelMask;
    private volatile long lastActivity;
    private static int limitBase;
    @Nullable
    private Set<ConnectionSession> listeners;
    private static long ownerLabelKey;
    private static int resetCombo;
    private static long lastMessageTagLabelKey;
    private static long lastActivityLabelKey;
    private static long listenersLabelKey;
    private byte kind = (byte) ClientSession3.initialKind;
    private static int flaggedLabelIndex;
    private static int inactiveFlag;
    private static int limitScale;
    private static long seenNamesLabelMask;
    public static final byte clearCode;
    private volatile long lastHitAt;
    private static long noActivity;
    private static long flagStateLabelKey;
    private static long comboLabelMask;
    private long timestamp;
    private String lastMessage;
    private static int lastActivityLabelIndex;
    private static long flagKindLabelMask;
    private static int firstCodeValue;
    private static int encodedCount;
    private static int comboLabelIndex;
    private static long expiresAtLabelKey;
    private static int streakStep;
    public static final byte secondaryContext;
    private static int listenersLabelIndex;
    private static int streakStart;
    private static long guardActionLabelKey;
    private String lastMessageTag;
    private static int lastMessageTagLabelIndex;
    private static int limitFactorHigh;
    private static int ownerArgIndex;
    private static int seenNamesLabelIndex;
    private static int guardActionLabelIndex;
    private static int expiresAtLabelIndex;
    private static long lastHitAtLabelKey;
    private static int messageArgCount;
    private static int kindLabelIndex;
    private static int clearedFlag;
    private static long kindLabelKey;
    private GuardAction2 guardAction = GuardAction2.NONE;
    private static long lastRecordedAtLabelKey;
    private static long comboWindow = Long.reverse(456833887201394688L);
    private static int timestampLabelMask;
    private static int flagSetValue;
    private static long closingLabelKey;
    private static long lastCountAtLabelKey;
    private static int flagWasClear;
    private static long seenNamesLabelKey;
    private static long ownerLabelMask;
    private boolean flagged;
    private static int limitFactorLow;
    private static final int reservedCode;
    private static int closingLabelIndex;
    public static final int initialLimit;
    public static final byte primaryContext;
    private static int flagStateLabelIndex;
    private static int streakLabelIndex;
    private static int firstCount;
    private static int clearCodeValue;
    private static int counterLabelIndex;
    @Nullable
    private SeenNameCache seenNames;
    private static int comboStep;
    public static final byte firstCode;
    public static final byte secondCode;

    static {
        resetCombo = Integer.reverse(Integer.MIN_VALUE);
        comboStep = Integer.reverse(Integer.MIN_VALUE);
        recordedKind = -1 >>> 14 | -1 << ~14 + 1;
        messageChangedFlag = Integer.reverse(Integer.MIN_VALUE);
        messageRepeatedFlag = Integer.reverse(0);
        streakStart = 1024 >>> 202 | 1024 << ~202 + 1;
        streakStep = (Integer.MIN_VALUE >>> 127 | Integer.MIN_VALUE << ~127 + 1) & ~0;
        counterStart = 1 >>> 192 | 1 << -192;
        firstCount = Integer.reverse(Integer.MIN_VALUE);
        noListeners = (0 >>> 31 | 0 << ~31 + 1) & ~0;
        flagSetValue = Integer.reverse(Integer.MIN_VALUE);
        flagWasClear = Integer.reverse(Integer.MIN_VALUE);
        flagWasSet = 0 >>> 168 | 0 << ~168 + 1;
        clearedFlag = 0 >>> 18 | 0 << ~18 + 1;
        activeFlag = (4 >>> 194 | 4 << ~194 + 1) & ~0;
        inactiveFlag = 0 >>> 154 | 0 << ~154 + 1;
        noActivity = Long.reverse(-1L);
        lastActivityLabelIndex = (0 >>> 154 | 0 << -154) & ~0;
        lastActivityLabelKey = Long.reverse(4338126932266863582L);
        flagStateLabelIndex = 1048576 >>> 244 | 1048576 << -244;
        flagStateLabelKey = Long.reverse(-8488124806484309026L);
        flagStateLabelMask = Long.reverse(-5332261958806667264L);
        lastMessageLabelIndex = Integer.reverse(1073741824);
        lastMessageLabelMask = Integer.reverse(-1);
        lastMessageLabelKey = Long.reverse(4338126932266863582L);
        lastRecordedAtLabelIndex = Integer.reverse(-1073741824);
        lastRecordedAtLabelMask = -1 >>> 200 | -1 << -200;
        lastRecordedAtLabelKey = Long.reverse(4338126932266863582L);
        kindLabelIndex = Integer.reverse(536870912);
        kindLabelKey = Long.reverse(-8488124806484309026L);
        kindLabelMask = Long.reverse(-5332261958806667264L);
        comboLabelIndex = Integer.reverse(-1610612736);
        comboLabelKey = Long.reverse(-8488124806484309026L);
        comboLabelMask = Long.reverse(-5332261958806667264L);
        flagKindLabelIndex = Integer.reverse(1610612736);
        flagKindLabelKey = Long.reverse(-8488124806484309026L);
        flagKindLabelMask = Long.reverse(-5332261958806667264L);
        lastMessageTagLabelIndex = (-1073741823 >>> 30 | -1073741823 << -30) & ~0;
        lastMessageTagLabelMask = Integer.reverse(-1);
        lastMessageTagLabelKey = Long.reverse(4338126932266863582L);
        ownerLabelIndex = (16777216 >>> 181 | 16777216 << ~181 + 1) & ~0;
        ownerLabelKey = Long.reverse(-8488124806484309026L);
        ownerLabelMask = Long.reverse(-5332261958806667264L);
        expiresAtLabelIndex = Integer.reverse(-1879048192);
        expiresAtLabelKey = Long.reverse(-8488124806484309026L);
        expiresAtLabelMask = Long.reverse(-5332261958806667264L);
        flaggedLabelIndex = (163840 >>> 238 | 163840 << ~238 + 1) & ~0;
        flaggedLabelKey = Long.reverse(-8488124806484309026L);
        flaggedLabelMask = Long.reverse(-5332261958806667264L);
        guardActionLabelIndex = 184549376 >>> 120 | 184549376 << ~120 + 1;
        guardActionLabelKey = Long.reverse(-8488124806484309026L);
        guardActionLabelMask = Long.reverse(-5332261958806667264L);
        listenersLabelIndex = (100663296 >>> 23 | 100663296 << -23) & ~0;
        listenersLabelKey = Long.reverse(-8488124806484309026L);
        listenersLabelMask = Long.reverse(-5332261958806667264L);
        seenNamesLabelIndex = Integer.reverse(-1342177280);
        seenNamesLabelKey = Long.reverse(-8488124806484309026L);
        seenNamesLabelMask = Long.reverse(-5332261958806667264L);
        timestampLabelIndex = (14336 >>> 74 | 14336 << -74) & ~0;
        timestampLabelMask = Integer.reverse(-1);
        timestampLabelKey = Long.reverse(4338126932266863582L);
        lastCountAtLabelIndex = Integer.reverse(-268435456);
        lastCountAtLabelKey = Long.reverse(4338126932266863582L);
        streakLabelIndex = Integer.reverse(134217728);
        streakLabelKey = Long.reverse(-8488124806484309026L);
        streakLabelMask = Long.reverse(-5332261958806667264L);
        lastHitAtLabelIndex = 35651584 >>> 181 | 35651584 << -181;
        lastHitAtLabelKey = Long.reverse(4338126932266863582L);
        counterLabelIndex = Integer.reverse(1207959552);
        counterLabelKey = Long.reverse(4338126932266863582L);
        closingLabelIndex = Integer.reverse(-939524096);
        closingLabelKey = Long.reverse(4338126932266863582L);
        messageArgCount = Integer.reverse(Integer.MIN_VALUE);
        ownerArgIndex = (0 >>> 138 | 0 << ~138 + 1) & ~0;
        decodedCount = 335544320 >>> 88 | 335544320 << -88;
        encodedCount = 10485760 >>> 211 | 10485760 << ~211 + 1;
        noneCodeValue = (0 >>> 186 | 0 << ~186 + 1) & ~0;
        reservedCodeValue = Integer.reverse(-385875968);
        secondCodeValue = Integer.reverse(1073741824);
        clearCodeValue = Integer.reverse(0);
        firstCodeValue = (524288 >>> 179 | 524288 << ~179 + 1) & ~0;
        limitBase = 302 >>> 193 | 302 << ~193 + 1;
        limitFactorLow = (-1 >>> 184 | -1 << -184) & ~0;
        limitFactorHigh = Integer.reverse(0);
        limitScale = (-1 >>> 109 | -1 << -109) & ~0;
        decodedStrings = new String[decodedCount];
        encodedStrings = new String[encodedCount];
        initStrings();
        noneCode = (byte) noneCodeValue;
        reservedCode = reservedCodeValue;
        secondCode = (byte) secondCodeValue;
        clearCode = (byte) clearCodeValue;
        firstCode = (byte) firstCodeValue;
        primaryContext = (byte) SessionContext.PRIMARY.ordinal();
        secondaryContext = (byte) SessionContext.SECONDARY.ordinal();
        initialLimit = limitBase + Math.min(limitFactorLow, limitFactorHigh) * limitScale;
    }

    @Generated
    public long getLastActivity() {
        return this.lastActivity;
    }

    public int countHit(long now) {
        if (now - this.lastHitAt >= Threshold.hitWindow.toMillis()) {
            this.lastHitAt = now;
            this.counter.set(counterStart);
            return firstCount;
        }
        this.lastHitAt = now;
        return this.counter.incrementAndGet();
    }

    @Generated
    public long getTimestamp() {
        return this.timestamp;
    }

    public boolean recordMessage(String message, long now) {
        if (!message.equals(this.lastMessage)) {
            if (now - this.lastRecordedAt > comboWindow) {
                this.combo = resetCombo;
            } else {
                this.combo += comboStep;
            }
            this.lastMessage = message;
            this.lastRecordedAt = now;
            this.kind = (byte) recordedKind;
            return messageChangedFlag != 0;
        }
        return messageRepeatedFlag != 0;
    }

    @Generated
    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    @Generated
    public void setGuardAction(GuardAction2 guardAction) {
        this.guardAction = guardAction;
    }

    public boolean isActive(long now) {
        return this.expiresAt != 0L && this.expiresAt - now >= 0L && this.owner != null
                ? (activeFlag & 1) != 0 : (inactiveFlag & 1) != 0;
    }

    public synchronized SeenNameCache getSeenNames() {
        if (this.seenNames == null) {
            this.seenNames = new SeenNameCache();
        }
        return this.seenNames;
    }

    public void setTag(String tag, byte mask) {
        this.lastMessageTag = tag;
        this.flagKind = mask;
        this.guardAction = GuardAction2.TAGGED;
    }

    @Generated
    public void setKind(byte kind) {
        this.kind = kind;
    }

    @Generated
    public int getCombo() {
        return this.combo;
    }

    public int getListenerCount() {
        if (this.listeners != null) {
            return this.listeners.size();
        }
        return noListeners;
    }

    // Fills the table of encrypted strings; the key set up first is not used afterwards
    private static void initStrings() {
        try {
            stringSeed = 8922275346074053713L;
            long key = stringSeed ^ 0x1f462ae6ea8393aaL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int passes = 1;
            for (int pass = 0; pass < passes; pass++) {
                switch (pass) {
                    case 0:
                        encodedStrings[0] = TextDecoder.decode("",
                                (byte) 81, 69);
                        encodedStrings[1] = TextUnpacker.unpack("",
                                (byte) 81, 67);
                        encodedStrings[2] = TextCodec.decode("",
                                (byte) 81, 69);
                        encodedStrings[3] = BootstrapText.decrypt("",
                                (byte) 81, 70);
                        encodedStrings[4] = TextSource.unpack("",
                                (byte) 81, 67);
                        encodedStrings[5] = TextStore.unwrap("",
                                (byte) 81, 68);
                        encodedStrings[6] = TextTable.unmask("",
                                (byte) 81, 65);
                        encodedStrings[7] = TextDecoder.unmask("",
                                (byte) 81, 65);
                        encodedStrings[8] = TextUnpacker.unpack("",
                                (byte) 81, 67);
                        encodedStrings[9] = TextPool.unwrap("",
                                (byte) 81, 68);
                        encodedStrings[10] = TextSource.unscramble("",
                                (byte) 81, 66);
                        encodedStrings[11] = TextBank.unscramble("",
                                (byte) 81, 66);
                        encodedStrings[12] = CipherText.unwrap("",
                                (byte) 81, 68);
                        encodedStrings[13] = TextPool.unpack("",
                                (byte) 81, 67);
                        encodedStrings[14] = TextArchive.decode("",
                                (byte) 81, 69);
                        encodedStrings[15] = TextRegistry.unwrap("",
                                (byte) 81, 68);
                        encodedStrings[16] = TextIndex.unmask("",
                                (byte) 81, 65);
                        encodedStrings[17] = TextUnpacker.decrypt("",
                                (byte) 81, 70);
                        encodedStrings[18] = TextLibrary.decode("",
                                (byte) 81, 69);
                        encodedStrings[19] = TextBank.decode("",
                                (byte) 81, 69);
                        break;
                    case 1:
                        encodedStrings[0] = TextArchive.decrypt("",
                                (byte) 81, 70);
                        encodedStrings[1] = TextSource.unmask("",
                                (byte) 81, 65);
                        encodedStrings[2] = TextTable.unpack("",
                                (byte) 81, 67);
                        encodedStrings[3] = TextJoiner.decode("",
                                (byte) 81, 69);
                        encodedStrings[4] = TextCatalog.decode("",
                                (byte) 81, 69);
                        encodedStrings[5] = TextLedger.unscramble("",
                                (byte) 81, 66);
                        encodedStrings[6] = TextStore.decrypt("",
                                (byte) 81, 70);
                        encodedStrings[7] = TextCatalog.decode("",
                                (byte) 81, 69);
                        encodedStrings[8] = TextLibrary.unpack("",
                                (byte) 81, 67);
                        encodedStrings[9] = TextVault.decode("",
                                (byte) 81, 69);
                        encodedStrings[10] = TextLibrary.unmask("",
                                (byte) 81, 65);
                        encodedStrings[11] = TextCache.unwrap("",
                                (byte) 81, 68);
                        encodedStrings[12] = TextBundle.unpack("",
                                (byte) 81, 67);
                        encodedStrings[13] = TextRecords.unscramble("",
                                (byte) 81, 66);
                        encodedStrings[14] = TextLedger.decrypt("",
                                (byte) 81, 70);
                        encodedStrings[15] = TextSheet.unwrap("",
                                (byte) 81, 68);
                        encodedStrings[16] = TextCodec.unscramble("",
                                (byte) 81, 66);
                        encodedStrings[17] = TextShelf.decrypt("",
                                (byte) 81, 70);
                        encodedStrings[18] = TextVault.unwrap("",
                                (byte) 81, 68);
                        encodedStrings[19] = TextStack.unscramble("",
                                (byte) 81, 66);
                        break;
                    case 2:
                        encodedStrings[0] = TextBundle.unwrap("",
                                (byte) 81, 68);
                        break;
                    case 4:
                        encodedStrings[0] = TextSource.decode("",
                                (byte) 81, 69);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }

    @Generated
    public SessionOwner getOwner() {
        return this.owner;
    }

    public ClientSession3() {
        counter = new AtomicInteger();
    }

    @Generated
    public void setFlagged(boolean flagged) {
        this.flagged = flagged;
    }

    public boolean checkAndSetFlag() {
        return !this.flagState.getAndSet(flagSetValue != 0) ? (flagWasClear & 1) != 0 : (flagWasSet & 1) != 0;
    }

    public void resetLastActivity() {
        this.lastActivity = noActivity;
    }

    @Generated
    public byte getKind() {
        return this.kind;
    }

    @Generated
    public byte getFlagKind() {
        return this.flagKind;
    }

    public int countTimed(long now) {
        if (now - this.lastCountAt >= Threshold.cacheSize.toMillis()) {
            this.streak = streakStart;
        } else {
            this.streak += streakStep;
        }
        this.lastCountAt = now;
        return this.streak;
    }

    synchronized void addListener(ConnectionSession listener) {
        if (this.listeners == null) {
            this.listeners = new HashSet<>();
        }
        this.listeners.add(listener);
    }

    public void markNow() {
        this.lastActivity = System.currentTimeMillis();
    }

    public void reset() {
        this.expiresAt = 0L;
        this.owner = null;
    }

    public void bind(SessionOwner owner, long expiry) {
        if (this.expiresAt == 0L && this.listeners != null) {
            this.listeners.forEach(listener -> {
                Messages message = Messages.OWNER_BOUND;
                Object[] args = new Object[messageArgCount];
                args[ownerArgIndex] = owner.getName();
                listener.report(message.format(args));
            });
        }
        this.expiresAt = expiry + Threshold.bindDuration.toMillis();
        this.owner = owner;
    }

    @Generated
    public String getLastMessageTag() {
        return this.lastMessageTag;
    }

    synchronized void removeListener(ConnectionSession listener) {
        if (this.listeners != null) {
            this.listeners.remove(listener);
        }
    }

    // Bootstrap that links each string call site to the decryptor a(int, long)
    private static Object bootstrapDecrypt(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(ClientSession3.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(BootstrapText.decrypt("",
                    (byte) 57, 70), ClientSession3.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            throw new RuntimeException(BootstrapText.decode("",
                    (byte) 57, 69) + name + TextJoiner.decrypt("", (byte) 57, 70) + type.toString(),
                    e);
        }
    }

    @Generated
    public GuardAction2 getGuardAction() {
        return this.guardAction;
    }

    public void clearFlag() {
        this.flagState.set(clearedFlag != 0);
    }

    @Generated
    public boolean isFlagged() {
        return this.flagged;
    }

    @Generated
    public String getLastMessage() {
        return this.lastMessage;
    }

    @Override
    @Generated
    public String toString() {
        return site$0(lastActivityLabelIndex, lastActivityLabelKey) + getLastActivity()
                + site$1(flagStateLabelIndex, flagStateLabelKey ^ flagStateLabelMask) + flagState
                + site$2(lastMessageLabelIndex & lastMessageLabelMask, lastMessageLabelKey) + getLastMessage()
                + site$3(lastRecordedAtLabelIndex & lastRecordedAtLabelMask, lastRecordedAtLabelKey) + lastRecordedAt
                + site$4(kindLabelIndex, kindLabelKey ^ kindLabelMask) + getKind()
                + site$5(comboLabelIndex, comboLabelKey ^ comboLabelMask) + getCombo()
                + site$6(flagKindLabelIndex, flagKindLabelKey ^ flagKindLabelMask) + getFlagKind()
                + site$7(lastMessageTagLabelIndex & lastMessageTagLabelMask, lastMessageTagLabelKey)
                + getLastMessageTag()
                + site$8(ownerLabelIndex, ownerLabelKey ^ ownerLabelMask) + getOwner()
                + site$9(expiresAtLabelIndex, expiresAtLabelKey ^ expiresAtLabelMask) + expiresAt
                + site$10(flaggedLabelIndex, flaggedLabelKey ^ flaggedLabelMask) + isFlagged()
                + site$11(guardActionLabelIndex, guardActionLabelKey ^ guardActionLabelMask) + getGuardAction()
                + site$12(listenersLabelIndex, listenersLabelKey ^ listenersLabelMask) + listeners
                + site$13(seenNamesLabelIndex, seenNamesLabelKey ^ seenNamesLabelMask) + seenNames
                + site$14(timestampLabelIndex & timestampLabelMask, timestampLabelKey) + getTimestamp()
                + site$15(lastCountAtLabelIndex, lastCountAtLabelKey) + lastCountAt
                + site$16(streakLabelIndex, streakLabelKey ^ streakLabelMask) + streak
                + site$17(lastHitAtLabelIndex, lastHitAtLabelKey) + lastHitAt
                + site$18(counterLabelIndex, counterLabelKey) + counter
                + site$19(closingLabelIndex, closingLabelKey);
    }

    // Decrypts the string at the given index once and caches it
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long key = seed ^ 0x6dL ^ 0x1f462ae6ea8393aaL;
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(CipherText.decrypt("",
                        (byte) 38, 70));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int pos = 1; pos < 8; pos++) {
                keyBytes[pos] = (byte) (int) (key << pos * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])),
                    StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String site$0(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodHandle handle$0() {
        Linkage$ linked = Linkage$.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage$.keep(1,
                        MethodHandles.lookup()
                        .findStatic(ClientSession3.class, "", type$0()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(1, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType type$0() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType type$1() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String site$1(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage$.keep(2, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String site$2(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage$.keep(3, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String site$3(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage$.keep(4, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String site$4(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage$.keep(5, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String site$5(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage$.keep(6, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String site$6(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage$.keep(7, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String site$7(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage$.keep(8, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String site$8(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage$.keep(9, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String site$9(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage$.keep(10, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String site$10(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage$.keep(11, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String site$11(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(12);
        if (linked == null) {
            try {
                linked = Linkage$.keep(12, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String site$12(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(13);
        if (linked == null) {
            try {
                linked = Linkage$.keep(13, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(13, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String site$13(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(14);
        if (linked == null) {
            try {
                linked = Linkage$.keep(14, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(14, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String site$14(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(15);
        if (linked == null) {
            try {
                linked = Linkage$.keep(15, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(15, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String site$15(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(16);
        if (linked == null) {
            try {
                linked = Linkage$.keep(16, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(16, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String site$16(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(17);
        if (linked == null) {
            try {
                linked = Linkage$.keep(17, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(17, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String site$17(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(18);
        if (linked == null) {
            try {
                linked = Linkage$.keep(18, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(18, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String site$18(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(19);
        if (linked == null) {
            try {
                linked = Linkage$.keep(19, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(19, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String site$19(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(20);
        if (linked == null) {
            try {
                linked = Linkage$.keep(20, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(20, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static final class Linkage$ {
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(21);
        final Object value;
        final LinkageError error;

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage$ keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage$(value, error));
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
