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
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Generated;
import lombok.Getter;
import lombok.Setter;

public class ConnectionTracker {

    public static final byte KIND_ZERO;
    public static final byte KIND_ONE;
    public static final byte KIND_TWO;
    private static final int maxCount;
    public static final byte KIND_THREE;
    public static final byte MODE_C;
    public static final byte MODE_D;
    public static final int threshold;
    private static String[] decodedCache;
    private static String[] encodedTexts;

    private static int initialCode = (-1 >>> 2 | -1 << -2) & ~0;
    private static long textTimeout;
    private static int rankReset;
    private static int rankStep;
    private static int newCode;
    private static int changedFlag;
    private static int sameFlag;
    private static int levelReset;
    private static int levelStep;
    private static int initialCounter;
    private static int initialReturn;
    private static int emptySize;
    private static int swapFlag;
    private static int firstResult;
    private static int secondResult;
    private static int enableFlag;
    private static int heldBits;
    private static int freeBits;
    private static long resetTime;
    private static int siteInt0;
    private static long siteLongA0;
    private static long siteLongB0;
    private static int siteInt1;
    private static long siteLong1;
    private static int siteInt2;
    private static long siteLongA2;
    private static long siteLongB2;
    private static int siteInt3;
    private static long siteLongA3;
    private static long siteLongB3;
    private static int siteInt4;
    private static int siteMask4;
    private static long siteLong4;
    private static int siteInt5;
    private static long siteLongA5;
    private static long siteLongB5;
    private static int siteInt6;
    private static long siteLongA6;
    private static long siteLongB6;
    private static int siteInt7;
    private static long siteLong7;
    private static int siteInt8;
    private static int siteMask8;
    private static long siteLong8;
    private static int siteInt9;
    private static long siteLongA9;
    private static long siteLongB9;
    private static int siteInt10;
    private static long siteLongA10;
    private static long siteLongB10;
    private static int siteInt11;
    private static long siteLong11;
    private static int siteInt12;
    private static int siteMask12;
    private static long siteLong12;
    private static int siteInt13;
    private static long siteLongA13;
    private static long siteLongB13;
    private static int siteInt14;
    private static long siteLongA14;
    private static long siteLongB14;
    private static int siteInt15;
    private static int siteMask15;
    private static long siteLong15;
    private static int siteInt16;
    private static long siteLong16;
    private static int siteInt17;
    private static long siteLong17;
    private static int siteInt18;
    private static long siteLongA18;
    private static long siteLongB18;
    private static int siteInt19;
    private static int siteMask19;
    private static long siteLong19;
    private static int argCount;
    private static int zeroIndex;
    private static int cacheCount;
    private static int encodedCount;
    private static int kindZeroRaw;
    private static int oneKindRaw;
    private static int twoKindRaw;
    private static int maxCountRaw;
    private static int kindThreeRaw;
    private static int baseThreshold;
    private static int minLeft;
    private static int minRight;
    private static int scale;
    private static long keySeed;

    @Getter @Setter
    private CodeType codeType;
    private byte code;
    @Getter
    private int rank;
    @Getter
    private byte kind;
    @Getter
    private String name;
    @Getter
    private String text;
    private long textTime;
    @Getter @Setter
    private long stamp;
    private long levelTime;
    private int level;
    private volatile long countTime;
    private final AtomicInteger counter;
    private final AtomicBoolean flag;
    private long requestTime;
    private Request request;
    @Getter @Setter
    private boolean enabled;
    private volatile long timestamp;
    private @Nullable RecentStringSet recent;
    private @Nullable Set<ChangeListener> listeners;

    static {
        textTimeout = Long.reverse(456833887201394688L);
        rankReset = (134217728 >>> 91 | 134217728 << -91) & ~0;
        rankStep = Integer.reverse(Integer.MIN_VALUE);
        newCode = (-1 >>> 230 | -1 << ~230 + 1) & ~0;
        changedFlag = Integer.reverse(Integer.MIN_VALUE);
        sameFlag = Integer.reverse(0);
        levelReset = (536870912 >>> 253 | 536870912 << -253) & ~0;
        levelStep = (65536 >>> 112 | 65536 << ~112 + 1) & ~0;
        initialCounter = Integer.reverse(Integer.MIN_VALUE);
        initialReturn = Integer.reverse(Integer.MIN_VALUE);
        emptySize = 0 >>> 241 | 0 << ~241 + 1;
        swapFlag = Integer.reverse(Integer.MIN_VALUE);
        firstResult = Integer.reverse(Integer.MIN_VALUE);
        secondResult = 0 >>> 94 | 0 << -94;
        enableFlag = Integer.reverse(0);
        heldBits = (4194304 >>> 54 | 4194304 << -54) & ~0;
        freeBits = Integer.reverse(0);
        resetTime = Long.reverse(-1L);
        siteInt0 = Integer.reverse(0);
        siteLongA0 = Long.reverse(-670662987686021617L);
        siteLongB0 = Long.reverse(8646911284551352320L);
        siteInt1 = 262144 >>> 146 | 262144 << ~146 + 1;
        siteLong1 = Long.reverse(-8164652767630526961L);
        siteInt2 = Integer.reverse(1073741824);
        siteLongA2 = Long.reverse(-670662987686021617L);
        siteLongB2 = Long.reverse(8646911284551352320L);
        siteInt3 = (3 >>> 0 | 3 << -0) & ~0;
        siteLongA3 = Long.reverse(-670662987686021617L);
        siteLongB3 = Long.reverse(8646911284551352320L);
        siteInt4 = (536870912 >>> 59 | 536870912 << -59) & ~0;
        siteMask4 = -1 >>> 14 | -1 << -14;
        siteLong4 = Long.reverse(-8164652767630526961L);
        siteInt5 = (83886080 >>> 216 | 83886080 << -216) & ~0;
        siteLongA5 = Long.reverse(-670662987686021617L);
        siteLongB5 = Long.reverse(8646911284551352320L);
        siteInt6 = Integer.reverse(1610612736);
        siteLongA6 = Long.reverse(-670662987686021617L);
        siteLongB6 = Long.reverse(8646911284551352320L);
        siteInt7 = Integer.reverse(-536870912);
        siteLong7 = Long.reverse(-8164652767630526961L);
        siteInt8 = Integer.reverse(268435456);
        siteMask8 = -1 >>> 195 | -1 << -195;
        siteLong8 = Long.reverse(-8164652767630526961L);
        siteInt9 = Integer.reverse(-1879048192);
        siteLongA9 = Long.reverse(-670662987686021617L);
        siteLongB9 = Long.reverse(8646911284551352320L);
        siteInt10 = Integer.reverse(1342177280);
        siteLongA10 = Long.reverse(-670662987686021617L);
        siteLongB10 = Long.reverse(8646911284551352320L);
        siteInt11 = (-2147483643 >>> 223 | -2147483643 << ~223 + 1) & ~0;
        siteLong11 = Long.reverse(-8164652767630526961L);
        siteInt12 = 3072 >>> 72 | 3072 << ~72 + 1;
        siteMask12 = Integer.reverse(-1);
        siteLong12 = Long.reverse(-8164652767630526961L);
        siteInt13 = (1744830464 >>> 123 | 1744830464 << ~123 + 1) & ~0;
        siteLongA13 = Long.reverse(-670662987686021617L);
        siteLongB13 = Long.reverse(8646911284551352320L);
        siteInt14 = Integer.reverse(1879048192);
        siteLongA14 = Long.reverse(-670662987686021617L);
        siteLongB14 = Long.reverse(8646911284551352320L);
        siteInt15 = (7864320 >>> 83 | 7864320 << -83) & ~0;
        siteMask15 = (-1 >>> 145 | -1 << ~145 + 1) & ~0;
        siteLong15 = Long.reverse(-8164652767630526961L);
        siteInt16 = Integer.reverse(134217728);
        siteLong16 = Long.reverse(-8164652767630526961L);
        siteInt17 = Integer.reverse(-2013265920);
        siteLong17 = Long.reverse(-8164652767630526961L);
        siteInt18 = 1207959552 >>> 90 | 1207959552 << -90;
        siteLongA18 = Long.reverse(-670662987686021617L);
        siteLongB18 = Long.reverse(8646911284551352320L);
        siteInt19 = Integer.reverse(-939524096);
        siteMask19 = (-1 >>> 223 | -1 << -223) & ~0;
        siteLong19 = Long.reverse(-8164652767630526961L);
        argCount = 4096 >>> 44 | 4096 << -44;
        zeroIndex = 0 >>> 134 | 0 << ~134 + 1;
        cacheCount = (10 >>> 255 | 10 << -255) & ~0;
        encodedCount = 320 >>> 36 | 320 << ~36 + 1;
        kindZeroRaw = Integer.reverse(0);
        oneKindRaw = (512 >>> 40 | 512 << ~40 + 1) & ~0;
        twoKindRaw = Integer.reverse(0);
        maxCountRaw = Integer.reverse(-385875968);
        kindThreeRaw = Integer.reverse(Integer.MIN_VALUE);
        baseThreshold = (2416 >>> 196 | 2416 << -196) & ~0;
        minLeft = Integer.reverse(-1);
        minRight = Integer.reverse(0);
        scale = (-1 >>> 250 | -1 << ~250 + 1) & ~0;
        decodedCache = new String[cacheCount];
        encodedTexts = new String[encodedCount];
        initTables();
        KIND_ZERO = (byte) kindZeroRaw;
        KIND_ONE = (byte) oneKindRaw;
        KIND_TWO = (byte) twoKindRaw;
        maxCount = maxCountRaw;
        KIND_THREE = (byte) kindThreeRaw;
        MODE_C = (byte) Mode.PRIMARY.ordinal();
        MODE_D = (byte) Mode.SECONDARY.ordinal();
        threshold = baseThreshold + Math.min(minLeft, minRight) * scale;
    }

    private static void initTables() {
        try {
            long seed, keyValue;
            keySeed = -1121643254785602193L;
            seed = keySeed;
            keyValue = seed ^ 0xead06f6001c282feL;
            //noinspection SpellCheckingInspection
            String string1 = "";
            Cipher cipher1 = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] input = new byte[8];
            input[0] = (byte)(keyValue >>> 56);
            input[1] = (byte)(keyValue << 8 >>> 56);
            input[2] = (byte)(keyValue << 16 >>> 56);
            input[3] = (byte)(keyValue << 24 >>> 56);
            input[4] = (byte)(keyValue << 32 >>> 56);
            input[5] = (byte)(keyValue << 40 >>> 56);
            input[6] = (byte)(keyValue << 48 >>> 56);
            input[7] = (byte)(keyValue << 56 >>> 56);
            DESKeySpec spec = new DESKeySpec(input);
            SecretKey key = secretKeyFactory.generateSecret(spec);
            IvParameterSpec iv = new IvParameterSpec(new byte[8]);
            cipher1.init(Cipher.DECRYPT_MODE, key, iv);
            byte[] hash = new byte[] { 87 };
            for (int n = 0 ; n < 1; n++) {
                switch (n) {
                    case 2:
                        encodedTexts[0] = StringDecoderA.F(string1, hash[0], 70);
                        break;
                    case 1:
                        encodedTexts[0] = StringDecoderK.C(string1, hash[0], 67);
                        encodedTexts[1] = StringDecoderB4.B(string1, hash[0], 66);
                        encodedTexts[2] = ExceptionMessageDecoder.D(string1, hash[0], 68);
                        encodedTexts[3] = ExceptionMessageDecoder.F(string1, hash[0], 70);
                        encodedTexts[4] = StringDecoderA2.D(string1, hash[0], 68);
                        encodedTexts[5] = StringDecoderB5.B(string1, hash[0], 66);
                        encodedTexts[6] = StringDecoderI2.B(string1, hash[0], 66);
                        encodedTexts[7] = StringDecoderC.E(string1, hash[0], 69);
                        encodedTexts[8] = DescriptorDecoder.A(string1, hash[0], 65);
                        encodedTexts[9] = StringDecoderE.A(string1, hash[0], 65);
                        encodedTexts[10] = StringDecoderG2.B(string1, hash[0], 66);
                        encodedTexts[11] = StringDecoder8.E(string1, hash[0], 69);
                        encodedTexts[12] = StringDecoder72.E(string1, hash[0], 69);
                        encodedTexts[13] = StringDecoderE.B(string1, hash[0], 66);
                        encodedTexts[14] = StringDecoderG.F(string1, hash[0], 70);
                        encodedTexts[15] = StringDecoderG.A(string1, hash[0], 65);
                        encodedTexts[16] = StringDecoderD.C(string1, hash[0], 67);
                        encodedTexts[17] = StringDecoderI.A(string1, hash[0], 65);
                        encodedTexts[18] = StringDecoderA2.F(string1, hash[0], 70);
                        encodedTexts[19] = StringDecoderK.C(string1, hash[0], 67);
                        break;
                    case 0:
                        encodedTexts[0] = StringDecoder1.D(string1, hash[0], 68);
                        encodedTexts[1] = StringDecoder3.F(string1, hash[0], 70);
                        encodedTexts[2] = StringDecoderC3.E(string1, hash[0], 69);
                        encodedTexts[3] = StringDecoderA.A(string1, hash[0], 65);
                        encodedTexts[4] = StringDecoderD.C(string1, hash[0], 67);
                        encodedTexts[5] = StringDecoderC3.A(string1, hash[0], 65);
                        encodedTexts[6] = StringDecoderB4.D(string1, hash[0], 68);
                        encodedTexts[7] = StringDecoder72.D(string1, hash[0], 68);
                        encodedTexts[8] = StringDecoderB3.F(string1, hash[0], 70);
                        encodedTexts[9] = StringDecoder72.E(string1, hash[0], 69);
                        encodedTexts[10] = DescriptorDecoder.B(string1, hash[0], 66);
                        encodedTexts[11] = StringDecoder22.B(string1, hash[0], 66);
                        encodedTexts[12] = StringDecoderG.C(string1, hash[0], 67);
                        encodedTexts[13] = StringDecoder22.C(string1, hash[0], 67);
                        encodedTexts[14] = ConfigTextLookup.E(string1, hash[0], 69);
                        encodedTexts[15] = StringDecoder6.E(string1, hash[0], 69);
                        encodedTexts[16] = StringDecoder11.A(string1, hash[0], 65);
                        encodedTexts[17] = StringDecoderC3.A(string1, hash[0], 65);
                        encodedTexts[18] = StringDecoder11.F(string1, hash[0], 70);
                        encodedTexts[19] = DescriptorDecoder.C(string1, hash[0], 67);
                        break;
                    case 4:
                        encodedTexts[0] = StringDecoder3.D(string1, hash[0], 68);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Looked up by name from the bootstrap; decrypts and caches one entry of the text table.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long keyValue = key ^ 0x1eL ^ 0xead06f6001c282feL;
        if (decodedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoderB3.E("", (byte) 87, 69));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (keyValue >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (keyValue << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decodedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedTexts[index])), StandardCharsets.UTF_8);
        }
        return decodedCache[index];
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType mtype_String_int_long() {
        Class<?>[] arg = {int.class, long.class};
        return MethodType.methodType(String.class, arg);
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(ConnectionTracker.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static String linkedString(int cell, int intVal, long longVal) {
        Linkage linked = Linkage.cells.get(cell);
        if (linked == null) {
            try {
                linked = Linkage.keep(cell, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", mtype_String_int_long()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(cell, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(intVal, longVal);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String linkedString0(int intVal, long longVal) {
        return linkedString(0, intVal, longVal);
    }

    private static String linkedString1(int intVal, long longVal) {
        return linkedString(2, intVal, longVal);
    }

    private static String linkedString10(int intVal, long longVal) {
        return linkedString(11, intVal, longVal);
    }

    private static String linkedString11(int intVal, long longVal) {
        return linkedString(12, intVal, longVal);
    }

    private static String linkedString12(int intVal, long longVal) {
        return linkedString(13, intVal, longVal);
    }

    private static String linkedString13(int intVal, long longVal) {
        return linkedString(14, intVal, longVal);
    }

    private static String linkedString14(int intVal, long longVal) {
        return linkedString(15, intVal, longVal);
    }

    private static String linkedString15(int intVal, long longVal) {
        return linkedString(16, intVal, longVal);
    }

    private static String linkedString16(int intVal, long longVal) {
        return linkedString(17, intVal, longVal);
    }

    private static String linkedString17(int intVal, long longVal) {
        return linkedString(18, intVal, longVal);
    }

    private static String linkedString18(int intVal, long longVal) {
        return linkedString(19, intVal, longVal);
    }

    private static String linkedString19(int intVal, long longVal) {
        return linkedString(20, intVal, longVal);
    }

    private static String linkedString2(int intVal, long longVal) {
        return linkedString(3, intVal, longVal);
    }

    private static String linkedString3(int intVal, long longVal) {
        return linkedString(4, intVal, longVal);
    }

    private static String linkedString4(int intVal, long longVal) {
        return linkedString(5, intVal, longVal);
    }

    private static String linkedString5(int intVal, long longVal) {
        return linkedString(6, intVal, longVal);
    }

    private static String linkedString6(int intVal, long longVal) {
        return linkedString(7, intVal, longVal);
    }

    private static String linkedString7(int intVal, long longVal) {
        return linkedString(8, intVal, longVal);
    }

    private static String linkedString8(int intVal, long longVal) {
        return linkedString(9, intVal, longVal);
    }

    private static String linkedString9(int intVal, long longVal) {
        return linkedString(10, intVal, longVal);
    }

    public void reset() {
        timestamp = resetTime;
    }

    public ConnectionTracker() {
        codeType = CodeType.INITIAL;
        code = (byte) initialCode;
        flag = new AtomicBoolean();
        counter = new AtomicInteger();
    }

    public int nextCount(long t) {
        int c;
        if (t - countTime >= AntiBotConfig.COUNT_INTERVAL.getValue()) {
            countTime = t;
            counter.set(initialCounter);
            c = initialReturn;
        } else {
            countTime = t;
            c = counter.incrementAndGet();
        }
        return c;
    }

    public boolean checkRequest(long t) {
        if (requestTime != 0) {
            long remaining = requestTime - t;
            if (remaining >= 0 && request != null) {
                return (heldBits & 1) != 0;
            }
        }
        return (freeBits & 1) != 0;
    }

    public void setRequest(Request req, long t) {
        if (requestTime == 0 && listeners != null) {
            listeners.forEach(listener -> {
                Message message = Message.REQUEST_SET;
                Object[] args = new Object[argCount];
                args[zeroIndex] = req.getName();
                listener.onChange(message.format(args));
            });
        }
        this.requestTime = t + AntiBotConfig.REQUEST_TIMEOUT.getValue();
        this.request = req;
    }

    public Request getRequest() {
        return request;
    }

    public void clearRequest() {
        this.requestTime = 0;
        this.request = null;
    }

    public byte getCode() {
        return code;
    }

    public void resetFlag() {
        flag.set(enableFlag != 0);
    }

    public void setCode(byte code) {
        this.code = code;
    }

    public void setName(String name, byte kind) {
        this.name = name;
        this.kind = kind;
        this.codeType = CodeType.NAMED;
    }

    public boolean toggle() {
        return !flag.getAndSet(swapFlag != 0) ? (firstResult & 1) != 0 : (secondResult & 1) != 0;
    }

    public void touch() {
        this.timestamp = System.currentTimeMillis();
    }

    synchronized void addListener(ChangeListener listener) {
        if (listeners == null) listeners = new HashSet<>();
        listeners.add(listener);
    }

    synchronized void removeListener(ChangeListener listener) {
        if (listeners != null) {
            listeners.remove(listener);
        }
    }

    public int listenerCount() {
        return listeners != null ? listeners.size() : emptySize;
    }

    public synchronized RecentStringSet getRecent() {
        if (recent == null) {
            recent = new RecentStringSet();
        }
        return recent;
    }

    @Generated
    public long getTimestamp() {
        return timestamp;
    }

    public int nextLevel(long t) {
        if (t - levelTime >= AntiBotConfig.LEVEL_INTERVAL.getValue()) {
            level = levelReset;
        } else {
            level = level + levelStep;
        }
        levelTime = t;
        return level;
    }

    public boolean update(String text, long t) {
        if (!text.equals(this.text)) {
            if (t - textTime > textTimeout) {
                rank = rankReset;
            } else {
                rank += rankStep;
            }
            this.text = text;
            this.textTime = t;
            this.code = (byte) newCode;
            return changedFlag != 0;
        }
        return sameFlag != 0;
    }

    @Override
    @Generated
    public String toString() {
        return linkedString0(siteInt0, siteLongA0 ^ siteLongB0) + getTimestamp() + linkedString1(siteInt1, siteLong1) + flag
                + linkedString2(siteInt2, siteLongA2 ^ siteLongB2) + getText()
                + linkedString3(siteInt3, siteLongA3 ^ siteLongB3) + textTime
                + linkedString4(siteInt4 & siteMask4, siteLong4) + getCode()
                + linkedString5(siteInt5, siteLongA5 ^ siteLongB5) + getRank()
                + linkedString6(siteInt6, siteLongA6 ^ siteLongB6) + getKind()
                + linkedString7(siteInt7, siteLong7) + getName()
                + linkedString8(siteInt8 & siteMask8, siteLong8) + getRequest()
                + linkedString9(siteInt9, siteLongA9 ^ siteLongB9) + requestTime
                + linkedString10(siteInt10, siteLongA10 ^ siteLongB10) + isEnabled()
                + linkedString11(siteInt11, siteLong11) + getCodeType()
                + linkedString12(siteInt12 & siteMask12, siteLong12) + listeners
                + linkedString13(siteInt13, siteLongA13 ^ siteLongB13) + recent
                + linkedString14(siteInt14, siteLongA14 ^ siteLongB14) + getStamp()
                + linkedString15(siteInt15 & siteMask15, siteLong15) + levelTime
                + linkedString16(siteInt16, siteLong16) + level
                + linkedString17(siteInt17, siteLong17) + countTime
                + linkedString18(siteInt18, siteLongA18 ^ siteLongB18) + counter
                + linkedString19(siteInt19 & siteMask19, siteLong19);
    }

    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType mt) {
        try {
            return new MutableCallSite(lookup.findStatic(ConnectionTracker.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderA2.A("", (byte) 22, 65), ConnectionTracker.class.getClassLoader())).asType(mt));
        } catch (Exception e) {
            throw new RuntimeException(StringDecoderC3.B("", (byte) 22, 66) + name + StringDecoder11.C("", (byte) 22, 67) + mt.toString(), e);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        //noinspection unchecked
        throw (T) t;
    }

    // Lazily linked call sites, one cell per site.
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
