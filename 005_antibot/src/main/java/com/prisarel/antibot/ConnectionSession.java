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

public class ConnectionSession {
    public static final int bitMask;
    private static int seedA;
    private static String[] stringCache;
    private static int connectedFlag;
    private static long seedC;
    private static int maskA;
    private static long keyA;
    private static long keyB;
    private static long keyC;
    private static long keyD;
    private static long keyE;
    private static long keyF;
    private static int bitMaskBase;
    private static int passIncrement;
    private static int seedM;
    private static int maskB;
    private static int seedJ;
    private static int seedD;
    private static int failIncrement;
    private static int seedE;
    private static long seedW;
    private static int seedF;
    private static long keyG;
    private static long keyH;
    private static long seedG;
    private static long seedH;
    private static long seedI;
    private static int seedO;
    private static long seedK;
    private static String[] decryptedCache;
    private static int ownerErrorKey = (0 >>> 176 | 0 << -176) & ~0;
    private static long seedL;
    private static long keyI;
    private static int seedB;
    private static int seedN;
    private static int seedP;
    private static long seedQ;
    private static int verifiedFlag;
    private static long seedR;
    private static long seedS;
    private static int seedT;
    private static long seedU;
    private static int seedV;
    private static int seedX;
    private static long seedY;
    private static long seedZ;
    private static int cacheSize;
    private static int cacheCount;
    private static int maskC;
    private static int seedAA;
    private static long seedAB;
    private static int seedAC;
    private static long seedAD;

    static {
        keyB = Long.reverse(1127806076635180331L);
        seedW = Long.reverse(-288230376151711744L);
        seedX = (64 >>> 230 | 64 << -230) & ~0;
        keyI = Long.reverse(1127806076635180331L);
        seedY = Long.reverse(-288230376151711744L);
        maxNameLength = (67108864 >>> 178 | 67108864 << -178) & ~0;
        seedP = 8192 >>> 236 | 8192 << -236;
        keyG = Long.reverse(1127806076635180331L);
        keyD = Long.reverse(-288230376151711744L);
        seedV = 12582912 >>> 150 | 12582912 << ~150 + 1;
        keyF = Long.reverse(1127806076635180331L);
        seedU = Long.reverse(-288230376151711744L);
        seedJ = Integer.reverse(0x20000000);
        seedQ = Long.reverse(-889806556426801877L);
        passIncrement = (2048 >>> 11 | 2048 << ~11 + 1) & ~0;
        failIncrement = Integer.reverse(Integer.MIN_VALUE);
        verifiedFlag = Integer.reverse(Integer.MIN_VALUE);
        connectedFlag = (1024 >>> 42 | 1024 << -42) & ~0;
        seedA = Integer.reverse(-1610612736);
        seedC = Long.reverse(-889806556426801877L);
        seedT = Integer.reverse(0x60000000);
        seedK = Long.reverse(-889806556426801877L);
        seedB = (-2147483645 >>> 191 | -2147483645 << ~191 + 1) & ~0;
        seedAB = Long.reverse(-889806556426801877L);
        seedAC = Integer.reverse(268435456);
        seedL = Long.reverse(1127806076635180331L);
        keyC = Long.reverse(-288230376151711744L);
        seedE = Integer.reverse(-1879048192);
        seedAD = Long.reverse(1127806076635180331L);
        seedZ = Long.reverse(-288230376151711744L);
        seedF = 10 >>> 64 | 10 << -64;
        maskA = (-1 >>> 76 | -1 << -76) & ~0;
        seedR = Long.reverse(-889806556426801877L);
        seedN = (46137344 >>> 54 | 46137344 << -54) & ~0;
        seedH = Long.reverse(-889806556426801877L);
        seedO = (24 >>> 161 | 24 << -161) & ~0;
        keyH = Long.reverse(1127806076635180331L);
        keyE = Long.reverse(-288230376151711744L);
        seedAA = Integer.reverse(-1342177280);
        seedI = Long.reverse(-889806556426801877L);
        seedM = Integer.reverse(0x70000000);
        maskB = (-1 >>> 136 | -1 << -136) & ~0;
        seedS = Long.reverse(-889806556426801877L);
        maskC = (1920 >>> 231 | 1920 << -231) & ~0;
        seedD = Integer.reverse(-1);
        seedG = Long.reverse(-889806556426801877L);
        cacheSize = 16777216 >>> 244 | 16777216 << -244;
        cacheCount = (268435456 >>> 152 | 268435456 << ~152 + 1) & ~0;
        bitMaskBase = (-1610612736 >>> 124 | -1610612736 << -124) & ~0;
        decryptedCache = new String[cacheSize];
        stringCache = new String[cacheCount];
        initLookupTable();
        bitMask = bitMaskBase;
    }

    private static int maxNameLength;
    private final String name;
    private final String host;
    private final EntryBuffer nameHistory = new EntryBuffer();
    private final RecentEntryRing secondaryFilter = new RecentEntryRing();
    private final RecentEntryRing nameFilter = new RecentEntryRing();
    private final EntryBuffer nameStore = new EntryBuffer();
    private final AtomicLong attemptCounter = new AtomicLong();
    private final AtomicLong rejectCounter = new AtomicLong();
    private final long createdNanos;
    private final AntiBotPlayer manager;
    private ProxySession owner;
    private int failureCount;
    private int passCount;
    private boolean verified;
    private boolean connected;
    @Nullable
    private volatile Integer code;

    public ConnectionSession(AntiBotPlayer manager, String name, String host) {
        this.createdNanos = System.nanoTime();
        this.manager = manager;
        this.name = name;
        this.host = host;
    }

    public ProxySession getOwner() {
        if (this.owner == null) {
            throw new IllegalStateException(decodeSite0(seedX, keyI ^ seedY));
        }
        return this.owner;
    }

    public synchronized void attach(ProxySession owner) {
        if (this.owner != null) {
            throw new IllegalStateException(decodeSite1(ownerErrorKey, keyB ^ seedW));
        }
        this.owner = owner;
        owner.addSession(this);
    }

    public synchronized void detach() {
        if (this.owner != null) {
            this.owner.removeSession(this);
        }
    }

    public void recordName(String value, boolean store) {
        if (value.length() > maxNameLength) {
            throw new IllegalArgumentException(decodeSite2(seedP, keyG ^ keyD) + this.name + decodeSite3(seedV, keyF ^ seedU) + value.length() + decodeSite4(seedJ, seedQ));
        }
        if (store) {
            this.nameStore.add(value);
            if (this.secondaryFilter.offer(value)) {
                this.passCount += passIncrement;
            }
        } else {
            this.nameFilter.offer(value);
            if (this.nameFilter.offer(value)) {
                this.failureCount += failIncrement;
            }

        }
    }

    public void refreshVerified() {
        this.verified = verifiedFlag != 0;
    }

    public void refreshConnected() {
        this.connected = connectedFlag != 0;
    }

    public void setCode(int value) {
        this.code = value;
    }

    public void report(String message) {
        if (this.manager.isOnline()) {
            this.manager.sendPacketAsync(message);
        }
    }

    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(ConnectionSession.class, new String(new byte[]{0x61}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringCipherZeta.unwrap("",
                    (byte) 49, 70), ConnectionSession.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(DecoderSix.reveal("",
                    (byte) 49, 68) + name + DecoderNine.decode("",
                    (byte) 49, 65) + type.toString(), e);
        }
    }

    // Resolved by name through the bootstrap method, so it must stay "a".
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long l1 = key ^ 0x3fL ^ 0xd8724013ee8c28b9L;
        if (decryptedCache[index] == null) {
            Cipher instance;
            SecretKeyFactory instance1;
            try {
                instance = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                instance1 = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringCipherGamma.unscramble("",
                        (byte) 122, 67));
            }
            byte[] bs = new byte[8];
            bs[0] = (byte) (int) (l1 >>> 56);
            for (int i1 = 1; i1 < 8; ++i1) {
                bs[i1] = (byte) (int) (l1 << i1 * 8 >>> 56);
            }
            instance.init(2, instance1.generateSecret(new DESKeySpec(bs)), new IvParameterSpec(new byte[8]));
            decryptedCache[index] = new String(instance.doFinal(Base64.getDecoder().decode(stringCache[index])), StandardCharsets.UTF_8);
        }
        return decryptedCache[index];
    }

    public boolean isVerified() {
        return this.verified;
    }

    public boolean isConnected() {
        return this.connected;
    }

    public String getName() {
        return this.name;
    }

    public String getHost() {
        return this.host;
    }

    public EntryBuffer getNameHistory() {
        return this.nameHistory;
    }

    public RecentEntryRing getSecondaryFilter() {
        return this.secondaryFilter;
    }

    public RecentEntryRing getNameFilter() {
        return this.nameFilter;
    }

    public EntryBuffer getNameStore() {
        return this.nameStore;
    }

    public AtomicLong getAttemptCounter() {
        return this.attemptCounter;
    }

    public AtomicLong getRejectCounter() {
        return this.rejectCounter;
    }

    public int getFailureCount() {
        return this.failureCount;
    }

    public int getPassCount() {
        return this.passCount;
    }

    @Nullable
    public Integer getCode() {
        return this.code;
    }

    @Override
    public String toString() {
        return decodeSite5(seedA, seedC) + getName() + decodeSite6(seedT, seedK) + getHost() + decodeSite7(seedB, seedAB) + isConnected()
                + decodeSite8(seedAC, seedL ^ keyC) + this.verified + decodeSite9(seedE, seedAD ^ seedZ) + getCode()
                + decodeSite10(seedF & maskA, seedR) + getPassCount() + decodeSite11(seedN, seedH) + getFailureCount()
                + decodeSite12(seedO, keyH ^ keyE) + getAttemptCounter() + decodeSite13(seedAA, seedI) + getRejectCounter()
                + decodeSite14(seedM & maskB, seedS) + this.createdNanos + decodeSite15(maskC & seedD, seedG);
    }

    private static void initLookupTable() {
        try {
            keyA = -3118818894313986576L;
            long l = keyA ^ 0xd8724013ee8c28b9L;
            Cipher instance = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory instance1 = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] bs = new byte[8];
            bs[0] = (byte) (int) (l >>> 56);
            for (int i = 1; i < 8; ++i) {
                bs[i] = (byte) (int) (l << i * 8 >>> 56);
            }
            instance.init(2, instance1.generateSecret(new DESKeySpec(bs)), new IvParameterSpec(new byte[8]));
            int i = 1;
            for (int i1 = 0; i1 < i; ++i1) {
                switch (i1) {
                    case 0:
                        stringCache[0] = StringDecryptor3.reveal("",
                                (byte) 44, 68);
                        stringCache[1] = Base64Decoder.decode("",
                                (byte) 44, 65);
                        stringCache[2] = StringDecoderNine.reveal("",
                                (byte) 44, 68);
                        stringCache[3] = StringDecryptor3.decode("",
                                (byte) 44, 65);
                        stringCache[4] = StringDecryptor2.unwrap("",
                                (byte) 44, 70);
                        stringCache[5] = DecoderTen.unmask("",
                                (byte) 44, 69);
                        stringCache[6] = StringCipherGamma.unwrap("",
                                (byte) 44, 70);
                        stringCache[7] = DecoderOne.decrypt("",
                                (byte) 44, 66);
                        stringCache[8] = DecoderThree.unmask("",
                                (byte) 44, 69);
                        stringCache[9] = DecoderSix.reveal("",
                                (byte) 44, 68);
                        stringCache[10] = DecoderEleven.decode("",
                                (byte) 44, 65);
                        stringCache[11] = DecoderFive.unwrap("",
                                (byte) 44, 70);
                        stringCache[12] = StringDecryptor3.decode("",
                                (byte) 44, 65);
                        stringCache[13] = StringDecryptor2.decrypt("",
                                (byte) 44, 66);
                        stringCache[14] = DecoderTwo.unwrap("",
                                (byte) 44, 70);
                        stringCache[15] = MessageDecoder7.reveal("",
                                (byte) 44, 68);
                        break;
                    case 1:
                        stringCache[0] = Base64Decoder.unwrap("",
                                (byte) 44, 70);
                        stringCache[1] = StringDecoderNine.unwrap("",
                                (byte) 44, 70);
                        stringCache[2] = DecoderFive.unmask("",
                                (byte) 44, 69);
                        stringCache[3] = DecoderEleven.unmask("",
                                (byte) 44, 69);
                        stringCache[4] = StringCipherZeta.decrypt("",
                                (byte) 44, 66);
                        stringCache[5] = DecoderSeven.reveal("",
                                (byte) 44, 68);
                        stringCache[6] = MessageDecoder1.reveal("",
                                (byte) 44, 68);
                        stringCache[7] = DecoderSeven.reveal("",
                                (byte) 44, 68);
                        stringCache[8] = DecoderTwo.reveal("",
                                (byte) 44, 68);
                        stringCache[9] = DecoderEleven.unscramble("",
                                (byte) 44, 67);
                        stringCache[10] = Base64Decoder.unscramble("",
                                (byte) 44, 67);
                        stringCache[11] = DecoderTwo.decode("",
                                (byte) 44, 65);
                        stringCache[12] = DecoderEleven.unwrap("",
                                (byte) 44, 70);
                        stringCache[13] = StringDecryptor2.reveal("",
                                (byte) 44, 68);
                        stringCache[14] = DecoderFour.reveal("",
                                (byte) 44, 68);
                        stringCache[15] = DecoderFour.decrypt("",
                                (byte) 44, 66);
                        break;
                    case 2:
                        stringCache[0] = StringDecryptor2.unscramble("",
                                (byte) 44, 67);
                        break;
                    case 4:
                        stringCache[0] = StringCipherZeta.decode("",
                                (byte) 44, 65);
                        break;
                }
            }
        } catch (Throwable undeclared$) {
            throw rethrow(undeclared$);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String decodeSite0(int p0, long p1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(ConnectionSession.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decodeType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String decodeSite1(int p0, long p1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decodeSite2(int p0, long p1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decodeSite3(int p0, long p1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decodeSite4(int p0, long p1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decodeSite5(int p0, long p1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decodeSite6(int p0, long p1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decodeSite7(int p0, long p1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(8);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(8, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decodeSite8(int p0, long p1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(9);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(9, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decodeSite9(int p0, long p1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(10);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(10, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decodeSite10(int p0, long p1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(11);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(11, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decodeSite11(int p0, long p1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(12);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(12, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decodeSite12(int p0, long p1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(13);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(13, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(13, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decodeSite13(int p0, long p1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(14);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(14, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(14, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decodeSite14(int p0, long p1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(15);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(15, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(15, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decodeSite15(int p0, long p1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(16);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(16, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(16, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(17);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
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
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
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
