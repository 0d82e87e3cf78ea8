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
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Generated;

/**
 * Holds the state tracked for a single connection.
 */
public class ChangeListener {
    private static int s12Code = Integer.reverse(0);
    private static long s12KeyA = Long.reverse(-3356116485394230592L);
    private static long s12KeyB;
    private static int s0Code;
    private static long s0KeyA;
    private static long s0KeyB;
    private static int maxLength;
    private static int s13Code;
    private static long s13Key;
    private static int s14Code;
    private static long s14Key;
    private static int s15CodeA;
    private static int s15CodeB;
    private static long s15Key;
    private static int recentHitStep;
    private static int otherHitStep;
    private static int flagOValue;
    private static int flagNValue;
    private static int s1Code;
    private static long s1Key;
    private static int s2Code;
    private static long s2KeyA;
    private static long s2KeyB;
    private static int s3Code;
    private static long s3KeyA;
    private static long s3KeyB;
    private static int s4Code;
    private static long s4KeyA;
    private static long s4KeyB;
    private static int s5Code;
    private static long s5KeyA;
    private static long s5KeyB;
    private static int s6Code;
    private static long s6KeyA;
    private static long s6KeyB;
    private static int s7Code;
    private static long s7Key;
    private static int s8Code;
    private static long s8KeyA;
    private static long s8KeyB;
    private static int s9Code;
    private static long s9KeyA;
    private static long s9KeyB;
    private static int s10CodeA;
    private static int s10CodeB;
    private static long s10Key;
    private static int s11Code;
    private static long s11Key;
    private static int decodedCount;
    private static int encodedCount;
    private static int publicConstantValue;
    private static String[] decodedStrings;
    private static String[] encodedStrings;
    private static long keySeed;
    public static final int PUBLIC_CONSTANT;

    private final BotSession session;
    private final String identifier;
    private final String address;
    private final RecentEntryCache entryCache = new RecentEntryCache();
    private final RecentLoginBuffer loginBuffer = new RecentLoginBuffer();
    private final RecentLoginBuffer otherBuffer = new RecentLoginBuffer();
    private final RecentEntryCache otherCache = new RecentEntryCache();
    private final AtomicLong counterA = new AtomicLong();
    private final AtomicLong counterB = new AtomicLong();
    private final long createdAt = System.nanoTime();
    private boolean flagN;
    private boolean flagO;
    private int otherHits;
    private int recentHits;
    private ConnectionTracker tracker;
    @Nullable
    private volatile Integer lastCode;

    static {
        s12KeyB = Long.reverse(-5188146770730811392L);
        s0Code = Integer.reverse(Integer.MIN_VALUE);
        s0KeyA = Long.reverse(-3356116485394230592L);
        s0KeyB = Long.reverse(-5188146770730811392L);
        maxLength = (524288 >>> 75 | 524288 << -75) & ~0;
        s13Code = (134217728 >>> 122 | 134217728 << ~122 + 1) & ~0;
        s13Key = Long.reverse(7596637808370815680L);
        s14Code = 25165824 >>> 247 | 25165824 << -247;
        s14Key = Long.reverse(7596637808370815680L);
        s15CodeA = 67108864 >>> 152 | 67108864 << ~152 + 1;
        s15CodeB = -1 >>> 236 | -1 << ~236 + 1;
        s15Key = Long.reverse(7596637808370815680L);
        recentHitStep = Integer.reverse(Integer.MIN_VALUE);
        otherHitStep = (4096 >>> 44 | 4096 << -44) & ~0;
        flagOValue = Integer.reverse(Integer.MIN_VALUE);
        flagNValue = (131072 >>> 49 | 131072 << ~49 + 1) & ~0;
        s1Code = (20480 >>> 76 | 20480 << ~76 + 1) & ~0;
        s1Key = Long.reverse(7596637808370815680L);
        s2Code = Integer.reverse(1610612736);
        s2KeyA = Long.reverse(-3356116485394230592L);
        s2KeyB = Long.reverse(-5188146770730811392L);
        s3Code = Integer.reverse(-536870912);
        s3KeyA = Long.reverse(-3356116485394230592L);
        s3KeyB = Long.reverse(-5188146770730811392L);
        s4Code = Integer.reverse(268435456);
        s4KeyA = Long.reverse(-3356116485394230592L);
        s4KeyB = Long.reverse(-5188146770730811392L);
        s5Code = 2359296 >>> 242 | 2359296 << -242;
        s5KeyA = Long.reverse(-3356116485394230592L);
        s5KeyB = Long.reverse(-5188146770730811392L);
        s6Code = 10 >>> 32 | 10 << -32;
        s6KeyA = Long.reverse(-3356116485394230592L);
        s6KeyB = Long.reverse(-5188146770730811392L);
        s7Code = 704 >>> 198 | 704 << -198;
        s7Key = Long.reverse(7596637808370815680L);
        s8Code = Integer.reverse(805306368);
        s8KeyA = Long.reverse(-3356116485394230592L);
        s8KeyB = Long.reverse(-5188146770730811392L);
        s9Code = -2147483642 >>> 63 | -2147483642 << -63;
        s9KeyA = Long.reverse(-3356116485394230592L);
        s9KeyB = Long.reverse(-5188146770730811392L);
        s10CodeA = (112 >>> 195 | 112 << ~195 + 1) & ~0;
        s10CodeB = Integer.reverse(-1);
        s10Key = Long.reverse(7596637808370815680L);
        s11Code = Integer.reverse(-268435456);
        s11Key = Long.reverse(7596637808370815680L);
        decodedCount = (134217728 >>> 183 | 134217728 << ~183 + 1) & ~0;
        encodedCount = Integer.reverse(134217728);
        publicConstantValue = Integer.reverse(1342177280);
        decodedStrings = new String[decodedCount];
        encodedStrings = new String[encodedCount];
        loadEncodedStrings();
        PUBLIC_CONSTANT = publicConstantValue;
    }

    @Generated
    public int getOtherHits() {
        return otherHits;
    }

    @Generated
    public RecentLoginBuffer getOtherBuffer() {
        return otherBuffer;
    }

    public ConnectionTracker getTracker() {
        if (tracker == null) {
            throw new IllegalStateException(decode0(s0Code, s0KeyA ^ s0KeyB));
        }
        return tracker;
    }

    @Override
    @Generated
    public String toString() {
        return decode1(s1Code, s1Key) + getIdentifier() + decode2(s2Code, s2KeyA ^ s2KeyB) + getAddress()
                + decode3(s3Code, s3KeyA ^ s3KeyB) + isFlagN() + decode4(s4Code, s4KeyA ^ s4KeyB) + flagO
                + decode5(s5Code, s5KeyA ^ s5KeyB) + getLastCode() + decode6(s6Code, s6KeyA ^ s6KeyB)
                + getRecentHits() + decode7(s7Code, s7Key) + getOtherHits() + decode8(s8Code, s8KeyA ^ s8KeyB)
                + getCounterA() + decode9(s9Code, s9KeyA ^ s9KeyB) + getCounterB()
                + decode10(s10CodeA & s10CodeB, s10Key) + createdAt + decode11(s11Code, s11Key);
    }

    @Generated
    public RecentEntryCache getOtherCache() {
        return otherCache;
    }

    @Generated
    public RecentEntryCache getEntryCache() {
        return entryCache;
    }

    @Generated
    public AtomicLong getCounterB() {
        return counterB;
    }

    @Generated
    public RecentLoginBuffer getLoginBuffer() {
        return loginBuffer;
    }

    @Generated
    public ChangeListener(BotSession session, String identifier, String address) {
        this.session = session;
        this.identifier = identifier;
        this.address = address;
    }

    public void sendCommandIfOnline(String ip) {
        if (session.isOnline()) {
            session.sendCommand(ip);
        }
    }

    public synchronized void setTracker(ConnectionTracker tracker) {
        if (this.tracker != null) {
            throw new IllegalStateException(decode12(s12Code, s12KeyA ^ s12KeyB));
        }
        this.tracker = tracker;
        tracker.register(this);
    }

    @Generated
    public int getRecentHits() {
        return recentHits;
    }

    private static void loadEncodedStrings() {
        try {
            keySeed = 236857763030185611L;
            long key = keySeed ^ 0x1be925c1297ebea1L;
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
                        encodedStrings[0] = LabelDecoder.decodeEcho("", (byte) 54, 69);
                        encodedStrings[1] = MessageDecoder.decodeBravo("", (byte) 54, 66);
                        encodedStrings[2] = TextDecoder.decodeAlpha("", (byte) 54, 65);
                        encodedStrings[3] = KeyDecoder.decodeDelta("", (byte) 54, 68);
                        encodedStrings[4] = NameDecoder.decodeAlpha("", (byte) 54, 65);
                        encodedStrings[5] = PathDecoder.decodeFoxtrot("", (byte) 54, 70);
                        encodedStrings[6] = ValueDecoder.decodeEcho("", (byte) 54, 69);
                        encodedStrings[7] = TokenDecoder.decodeDelta("", (byte) 54, 68);
                        encodedStrings[8] = FieldDecoder.decodeEcho("", (byte) 54, 69);
                        encodedStrings[9] = KeyDecoder.decodeEcho("", (byte) 54, 69);
                        encodedStrings[10] = TextDecoder.decodeFoxtrot("", (byte) 54, 70);
                        encodedStrings[11] = FieldDecoder.decodeFoxtrot("", (byte) 54, 70);
                        encodedStrings[12] = SymbolDecoder.decodeCharlie("", (byte) 54, 67);
                        encodedStrings[13] = ResourceDecoder.decodeEcho("", (byte) 54, 69);
                        encodedStrings[14] = ConstantDecoder.decodeCharlie("", (byte) 54, 67);
                        encodedStrings[15] = PhraseDecoder.decodeCharlie("", (byte) 54, 67);
                        break;
                    case 1:
                        encodedStrings[0] = EntryDecoder.decodeDelta("", (byte) 54, 68);
                        encodedStrings[1] = PatternDecoder.decodeBravo("", (byte) 54, 66);
                        encodedStrings[2] = DescriptorDecoder.decodeCharlie("", (byte) 54, 67);
                        encodedStrings[3] = FormatDecoder.decodeDelta("", (byte) 54, 68);
                        encodedStrings[4] = FieldDecoder.decodeFoxtrot("", (byte) 54, 70);
                        encodedStrings[5] = KeyDecoder.decodeFoxtrot("", (byte) 54, 70);
                        encodedStrings[6] = HeaderDecoder.decodeBravo("", (byte) 54, 66);
                        encodedStrings[7] = SymbolDecoder.decodeBravo("", (byte) 54, 66);
                        encodedStrings[8] = DescriptorDecoder.decodeCharlie("", (byte) 54, 67);
                        encodedStrings[9] = RecordDecoder.decodeFoxtrot("", (byte) 54, 70);
                        encodedStrings[10] = TokenDecoder.decodeBravo("", (byte) 54, 66);
                        encodedStrings[11] = PatternDecoder.decodeBravo("", (byte) 54, 66);
                        encodedStrings[12] = PathDecoder.decodeAlpha("", (byte) 54, 65);
                        encodedStrings[13] = MessageDecoder.decodeEcho("", (byte) 54, 69);
                        encodedStrings[14] = EntryDecoder.decodeEcho("", (byte) 54, 69);
                        encodedStrings[15] = HeaderDecoder.decodeDelta("", (byte) 54, 68);
                        break;
                    case 2:
                        encodedStrings[0] = LabelDecoder.decodeFoxtrot("", (byte) 54, 70);
                        break;
                    case 4:
                        encodedStrings[0] = LabelDecoder.decodeAlpha("", (byte) 54, 65);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Decrypts and caches the encoded string at the given index. Resolved by name from the bootstrap method.
     */
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long key = seed ^ 0x1dL ^ 0x1be925c1297ebea1L;
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(ErrorTextDecoder.decodeEcho("", (byte) 117, 69));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int byteIndex = 1; byteIndex < 8; byteIndex++) {
                keyBytes[byteIndex] = (byte) (int) (key << byteIndex * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])),
                    StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    public void updateFlagO() {
        flagO = flagOValue != 0;
    }

    @Generated
    public String getIdentifier() {
        return identifier;
    }

    public void record(String ip, boolean saveAsLogin) {
        if (ip.length() > maxLength) {
            throw new IllegalArgumentException(decode13(s13Code, s13Key) + identifier + decode14(s14Code, s14Key)
                    + ip.length() + decode15(s15CodeA & s15CodeB, s15Key));
        }
        if (saveAsLogin) {
            entryCache.addEntry(ip);
            if (loginBuffer.recordName(ip)) {
                recentHits += recentHitStep;
            }
        } else {
            otherBuffer.recordName(ip);
            if (otherBuffer.recordName(ip)) {
                otherHits += otherHitStep;
            }
        }
    }

    @Generated
    public String getAddress() {
        return address;
    }

    public void updateFlagN() {
        flagN = flagNValue != 0;
    }

    @Generated
    public AtomicLong getCounterA() {
        return counterA;
    }

    @Generated
    public boolean isFlagN() {
        return flagN;
    }

    public void setLastCode(int code) {
        lastCode = code;
    }

    /**
     * Bootstrap for the string decoding call sites.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(ChangeListener.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecoderC2.decodeBravo("",
                    (byte) 41, 66), ChangeListener.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            throw new RuntimeException(ExceptionMessageDecoder.decodeEcho("",
                    (byte) 41, 69) + name + DescriptorDecoder.decodeBravo("", (byte) 41, 66) + type.toString(),
                    e);
        }
    }

    public boolean isFlagO() {
        return flagO;
    }

    @Nullable
    @Generated
    public Integer getLastCode() {
        return lastCode;
    }

    public synchronized void unregisterFromTracker() {
        if (tracker != null) {
            tracker.unregister(this);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String decode0(int code, long key) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(code, key);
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
                        .findStatic(ChangeListener.class, "", bootstrapType()),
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

    private static MethodType decoderType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String decode1(int code, long key) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(code, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decode2(int code, long key) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(code, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decode3(int code, long key) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(code, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decode4(int code, long key) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(code, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decode5(int code, long key) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(code, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decode6(int code, long key) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(code, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decode7(int code, long key) {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(code, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decode8(int code, long key) {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(code, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decode9(int code, long key) {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(code, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decode10(int code, long key) {
        Linkage linked = Linkage.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage.keep(11, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(code, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decode11(int code, long key) {
        Linkage linked = Linkage.cells.get(12);
        if (linked == null) {
            try {
                linked = Linkage.keep(12, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(code, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decode12(int code, long key) {
        Linkage linked = Linkage.cells.get(13);
        if (linked == null) {
            try {
                linked = Linkage.keep(13, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(13, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(code, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decode13(int code, long key) {
        Linkage linked = Linkage.cells.get(14);
        if (linked == null) {
            try {
                linked = Linkage.keep(14, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(14, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(code, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decode14(int code, long key) {
        Linkage linked = Linkage.cells.get(15);
        if (linked == null) {
            try {
                linked = Linkage.keep(15, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(15, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(code, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decode15(int code, long key) {
        Linkage linked = Linkage.cells.get(16);
        if (linked == null) {
            try {
                linked = Linkage.keep(16, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(16, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(code, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Lazily linked call sites and handles, one cell per site.
     */
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(17);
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
