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
import lombok.Getter;

public class BotCheckSession {
    public static final int maxLength;
    private static int maxInputLength = Integer.reverse(-1);
    private static int flagsA = (0 >>> 71 | 0 << -71) & ~0;
    private static int strikeIncrement;
    private static int scoreIncrement;
    private static int maxLengthLimit;
    private static int dirtyFlag;
    private static int enableFlag;
    private static int bufferSizeA;
    private static int bufferSizeB;
    private static int bufferSizeC;
    private static String[] decodedStrings;
    private static String[] encodedStrings;
    private static long keyTime;
    private static int modeA;
    private static int modeB;
    private static int modeC;
    private static int modeD;
    private static int modeE;
    private static int modeF;
    private static int modeG;
    private static int modeH;
    private static int modeI;
    private static int modeJ;
    private static int modeK;
    private static int modeL;
    private static int modeM;
    private static int modeN;
    private static int modeO;
    private static int modeP;
    private static int modeQ;
    private static int modeR;
    private static int modeS;
    private static int modeT;
    private static long seedA;
    private static long seedB;
    private static long seedC;
    private static long seedD;
    private static long seedE;
    private static long seedF;
    private static long seedH;
    private static long seedI;
    private static long seedJ;
    private static long seedK;
    private static long seedL;
    private static long seedM;
    private static long seedN;
    private static long seedO;
    private static long seedP;
    private static long seedQ;
    private static long seedR;
    private static long seedS;
    private static long seedT;
    private static long seedU;
    private static long seedV;
    private static long seedW;
    @Getter
    private final CircularHistory history = new CircularHistory();
    @Getter
    private final CircularHistory store = new CircularHistory();
    private final BotSession owner;
    @Getter
    private final EntryRingBuffer pending = new EntryRingBuffer();
    @Getter
    private final EntryRingBuffer cache = new EntryRingBuffer();
    @Getter
    private final AtomicLong hits = new AtomicLong();
    @Getter
    private final AtomicLong misses = new AtomicLong();
    @Getter
    private final String name;
    @Getter
    private final String label;
    private final long createdAt = System.nanoTime();
    @Getter
    private boolean ready;
    private boolean dirty;
    private PlayerProfile listener;
    @Nullable
    @Getter
    private volatile Integer code;
    @Getter
    private int strikes;
    @Getter
    private int score;

    static {
        seedB = Long.reverse(860162644790128259L);
        modeI = Integer.reverse(Integer.MIN_VALUE);
        seedI = Long.reverse(7057115732051930755L);
        seedM = Long.reverse(7638104968020361216L);
        maxLengthLimit = Integer.reverse(8388608);
        modeD = Integer.reverse(1073741824);
        seedT = Long.reverse(7057115732051930755L);
        seedR = Long.reverse(7638104968020361216L);
        modeT = Integer.reverse(-1073741824);
        seedS = Long.reverse(7057115732051930755L);
        seedP = Long.reverse(7638104968020361216L);
        modeE = Integer.reverse(536870912);
        seedV = Long.reverse(7057115732051930755L);
        seedD = Long.reverse(7638104968020361216L);
        scoreIncrement = Integer.reverse(Integer.MIN_VALUE);
        strikeIncrement = 524288 >>> 179 | 524288 << -179;
        dirtyFlag = Integer.reverse(Integer.MIN_VALUE);
        enableFlag = (65536 >>> 48 | 65536 << -48) & ~0;
        modeG = Integer.reverse(-1610612736);
        modeN = -1 >>> 224 | -1 << ~224 + 1;
        seedU = Long.reverse(860162644790128259L);
        modeP = 50331648 >>> 183 | 50331648 << -183;
        seedL = Long.reverse(7057115732051930755L);
        seedK = Long.reverse(7638104968020361216L);
        modeS = Integer.reverse(-536870912);
        modeB = Integer.reverse(-1);
        seedE = Long.reverse(860162644790128259L);
        modeR = (134217728 >>> 120 | 134217728 << -120) & ~0;
        seedO = Long.reverse(7057115732051930755L);
        seedH = Long.reverse(7638104968020361216L);
        modeJ = 75497472 >>> 215 | 75497472 << ~215 + 1;
        seedF = Long.reverse(860162644790128259L);
        modeH = 1310720 >>> 81 | 1310720 << -81;
        modeA = Integer.reverse(-1);
        seedJ = Long.reverse(860162644790128259L);
        modeK = (369098752 >>> 89 | 369098752 << -89) & ~0;
        seedN = Long.reverse(860162644790128259L);
        modeM = Integer.reverse(805306368);
        modeQ = -1 >>> 34 | -1 << ~34 + 1;
        seedA = Long.reverse(860162644790128259L);
        modeO = 1073741827 >>> 126 | 1073741827 << -126;
        seedW = Long.reverse(860162644790128259L);
        modeC = Integer.reverse(1879048192);
        seedC = Long.reverse(860162644790128259L);
        modeF = Integer.reverse(-268435456);
        modeL = (-1 >>> 145 | -1 << -145) & ~0;
        seedQ = Long.reverse(860162644790128259L);
        bufferSizeA = Integer.reverse(134217728);
        bufferSizeC = Integer.reverse(134217728);
        bufferSizeB = (160 >>> 164 | 160 << -164) & ~0;
        decodedStrings = new String[bufferSizeA];
        encodedStrings = new String[bufferSizeC];
        init();
        maxLength = bufferSizeB;
    }

    @Generated
    public BotCheckSession(BotSession owner, String name, String label) {
        this.owner = owner;
        this.name = name;
        this.label = label;
    }

    public PlayerProfile getListener() {
        if (listener == null)
            throw new IllegalStateException(stringSite0(modeI, seedI ^ seedM));
        return listener;
    }

    public void setCode(int value) {
        code = value;
    }

    public void report(String s) {
        if (owner.isVerified())
            owner.sendMessage(s);
    }

    public void updateReady() {
        ready = enableFlag != 0;
    }

    public synchronized void setListener(PlayerProfile listener) {
        if (this.listener != null) {
            throw new IllegalStateException(stringSite12(flagsA & maxInputLength, seedB));
        }

        this.listener = listener;
        listener.addListener(this);
    }

    public void updateDirty() {
        dirty = dirtyFlag != 0;
    }

    public boolean isDirty() {
        return dirty;
    }

    public void recordInput(String input, boolean store) {
        if (input.length() > maxLengthLimit) {
            throw new IllegalArgumentException(stringSite13(modeD, seedT ^ seedR) + name + stringSite14(modeT, seedS ^ seedP) + input.length() + stringSite15(modeE, seedV ^ seedD));
        }

        if (store) {
            history.add(input);
            if (pending.recordName(input)) {
                score += scoreIncrement;
            }
        } else {
            this.store.add(input);
            if (cache.recordName(input)) {
                strikes += strikeIncrement;
            }
        }
    }

    public synchronized void detachListener() {
        if (listener != null) {
            listener.removeListener(this);
        }
    }

    @Override
    public String toString() {
        return stringSite1(modeG & modeN, seedU) + name + stringSite2(modeP, seedL ^ seedK) + label
                + stringSite3(modeS & modeB, seedE) + ready + stringSite4(modeR, seedO ^ seedH) + dirty
                + stringSite5(modeJ, seedF) + code + stringSite6(modeH & modeA, seedJ) + score
                + stringSite7(modeK, seedN) + strikes + stringSite8(modeM & modeQ, seedA) + hits
                + stringSite9(modeO, seedW) + misses + stringSite10(modeC, seedC) + createdAt
                + stringSite11(modeF & modeL, seedQ);
    }

    // Fills the table of encrypted strings that a(int, long) decrypts on demand.
    private static void init() {
        try {
            keyTime = -4506586053513578618L;
            long key = keyTime ^ 0x69c49e376ec96622L;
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
                        encodedStrings[0] = TextVault.unscramble("", (byte) 119, 69);
                        encodedStrings[1] = TextArchive.reveal("", (byte) 119, 70);
                        encodedStrings[2] = TextCatalog.unmask("", (byte) 119, 67);
                        encodedStrings[3] = TextLedger.unwrap("", (byte) 119, 68);
                        encodedStrings[4] = TextRegistry.unscramble("", (byte) 119, 69);
                        encodedStrings[5] = TextStore.unpack("", (byte) 119, 66);
                        encodedStrings[6] = TextDepot.reveal("", (byte) 119, 70);
                        encodedStrings[7] = TextIndex.decode("", (byte) 119, 65);
                        encodedStrings[8] = TextCatalog.unwrap("", (byte) 119, 68);
                        encodedStrings[9] = TextBundle.unwrap("", (byte) 119, 68);
                        encodedStrings[10] = TextDepot.unmask("", (byte) 119, 67);
                        encodedStrings[11] = TextPool.unwrap("", (byte) 119, 68);
                        encodedStrings[12] = TextPool.unscramble("", (byte) 119, 69);
                        encodedStrings[13] = TextTable.reveal("", (byte) 119, 70);
                        encodedStrings[14] = TextTable.unmask("", (byte) 119, 67);
                        encodedStrings[15] = TextCache.decode("", (byte) 119, 65);
                        break;
                    case 1:
                        encodedStrings[0] = TextRepository.unpack("", (byte) 119, 66);
                        encodedStrings[1] = TextLibrary.unwrap("", (byte) 119, 68);
                        encodedStrings[2] = BootstrapDetailText.unpack("", (byte) 119, 66);
                        encodedStrings[3] = TextCollection.unmask("", (byte) 119, 67);
                        encodedStrings[4] = TextLedger.unpack("", (byte) 119, 66);
                        encodedStrings[5] = TextReserve.unwrap("", (byte) 119, 68);
                        encodedStrings[6] = TextDepot.unwrap("", (byte) 119, 68);
                        encodedStrings[7] = TextSupply.decode("", (byte) 119, 65);
                        encodedStrings[8] = TextRecords.unscramble("", (byte) 119, 69);
                        encodedStrings[9] = TextArchive.unpack("", (byte) 119, 66);
                        encodedStrings[10] = DescriptorText.unpack("", (byte) 119, 66);
                        encodedStrings[11] = BootstrapDetailText.unpack("", (byte) 119, 66);
                        encodedStrings[12] = TextRecords.reveal("", (byte) 119, 70);
                        encodedStrings[13] = TextList.reveal("", (byte) 119, 70);
                        encodedStrings[14] = BootstrapErrorText.unpack("", (byte) 119, 66);
                        encodedStrings[15] = BootstrapErrorText.unpack("", (byte) 119, 66);
                        break;
                    case 2:
                        encodedStrings[0] = TextCache.unpack("", (byte) 119, 66);
                        break;
                    case 4:
                        encodedStrings[0] = TextIndex.unscramble("", (byte) 119, 69);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Decrypts and caches one entry of the string table; found by name from c(...).
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long keyValue = key ^ 0x56L ^ 0x69c49e376ec96622L;
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(CipherErrorText.reveal("", (byte) 91, 70));
            }

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (keyValue >>> 56);

            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (keyValue << i * 8 >>> 56);
            }

            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }

        return decodedStrings[index];
    }

    // Bootstrap for the string call sites; looked up by name in bootstrapHandle().
    private static Object c(MethodHandles.Lookup lookup, String siteName, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(BotCheckSession.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorText.unmask("",
                    (byte) 51, 67), BotCheckSession.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            throw new RuntimeException(BootstrapErrorText.decode("",
                    (byte) 51, 65) + siteName
                    + BootstrapDetailText.decode("", (byte) 51, 65)
                    + type.toString(), e);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String stringSite0(int index, long key) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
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
                        .findStatic(BotCheckSession.class, "", bootstrapType()), null);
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

    private static MethodType stringSiteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String stringSite1(int index, long key) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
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

    private static String stringSite2(int index, long key) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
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

    private static String stringSite3(int index, long key) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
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

    private static String stringSite4(int index, long key) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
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

    private static String stringSite5(int index, long key) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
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

    private static String stringSite6(int index, long key) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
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

    private static String stringSite7(int index, long key) {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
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

    private static String stringSite8(int index, long key) {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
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

    private static String stringSite9(int index, long key) {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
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

    private static String stringSite10(int index, long key) {
        Linkage linked = Linkage.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage.keep(11, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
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

    private static String stringSite11(int index, long key) {
        Linkage linked = Linkage.cells.get(12);
        if (linked == null) {
            try {
                linked = Linkage.keep(12, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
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

    private static String stringSite12(int index, long key) {
        Linkage linked = Linkage.cells.get(13);
        if (linked == null) {
            try {
                linked = Linkage.keep(13, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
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

    private static String stringSite13(int index, long key) {
        Linkage linked = Linkage.cells.get(14);
        if (linked == null) {
            try {
                linked = Linkage.keep(14, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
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

    private static String stringSite14(int index, long key) {
        Linkage linked = Linkage.cells.get(15);
        if (linked == null) {
            try {
                linked = Linkage.keep(15, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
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

    private static String stringSite15(int index, long key) {
        Linkage linked = Linkage.cells.get(16);
        if (linked == null) {
            try {
                linked = Linkage.keep(16, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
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
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return made;
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            } else {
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
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
