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

public class PlayerSession2 {
    final String host;
    final String identity;
    ClientSession2 listener;
    boolean verified;
    boolean bypassed;
    int penaltyCount;
    int score;
    final RecentEntryCache filter = new RecentEntryCache(),
    nameFilter = new RecentEntryCache();
    final PlayerSender server;
    final MessageCache checker = new MessageCache(),
            secondaryChecker = new MessageCache();
    final AtomicLong counter = new AtomicLong();

    final AtomicLong failures = new AtomicLong();
    @Nullable
    volatile Integer lastId;

    static int indexBase = 0 >>> 210 | 0 << -210;
    static int cipherCache;
    static long seedD;
    static int mixE;
    static int sentinel;
    static long seedG;
    static int maxNameLength;
    static int countI;
    static long seedJ;
    static long seedK;
    static int offset;
    static long seedM;
    static long seedN;
    static int maskO;
    static int mask1;
    static long seedQ1;
    static int penalty;
    static int penaltyStep;
    static int flagTrigger;
    static int bitU;
    static int bitV;
    static long seedW1;
    static long seedX;
    static int flagBase;
    static long seedZ;
    static int bitAa;
    static long startTime;
    static int flagBit;
    static int bitD;
    static long seedAe;
    static int threshold;
    static long ticks;
    static int bitH;
    static long seedAi;
    static long seedAj;
    static int bitK;
    static long cursor;
    static long seedAm;
    static int shiftP;
    static long seedAq;
    static int bitAr;
    static int limit;
    static long delayMs;
    static int bitAu;
    static long seedAv;
    static long seedAw;
    static int stringCount;
    static int bitAy;
    static int sizeLimit;
    static String[] decryptedStrings;
    static String[] encryptedStrings;
    static long seedC;
    public static final int MAX_TRIES;

    static {
        cipherCache = (-1 >>> 19 | -1 << ~19 + 1) & ~0;
        seedD = Long.reverse(620597879603974435L);
        mixE = Integer.reverse(Integer.MIN_VALUE);
        sentinel = Integer.reverse(-1);
        seedG = Long.reverse(620597879603974435L);
        maxNameLength = (67108864 >>> 210 | 67108864 << ~210 + 1) & ~0;
        countI = Integer.reverse(1073741824);
        seedJ = Long.reverse(5232283898031362339L);
        seedK = Long.reverse(4611686018427387904L);
        offset = Integer.reverse(-1073741824);
        seedM = Long.reverse(5232283898031362339L);
        seedN = Long.reverse(4611686018427387904L);
        maskO = Integer.reverse(536870912);
        mask1 = -1 >>> 10 | -1 << -10;
        seedQ1 = Long.reverse(620597879603974435L);
        penalty = 8192 >>> 141 | 8192 << ~141 + 1;
        penaltyStep = Integer.reverse(Integer.MIN_VALUE);
        flagTrigger = (1024 >>> 234 | 1024 << ~234 + 1) & ~0;
        bitU = (65536 >>> 144 | 65536 << ~144 + 1) & ~0;
        bitV = Integer.reverse(-1610612736);
        seedW1 = Long.reverse(5232283898031362339L);
        seedX = Long.reverse(4611686018427387904L);
        flagBase = Integer.reverse(1610612736);
        seedZ = Long.reverse(620597879603974435L);
        bitAa = Integer.reverse(-536870912);
        startTime = Long.reverse(620597879603974435L);
        flagBit = Integer.reverse(268435456);
        bitD = Integer.reverse(-1);
        seedAe = Long.reverse(620597879603974435L);
        threshold = 150994944 >>> 152 | 150994944 << ~152 + 1;
        ticks = Long.reverse(620597879603974435L);
        bitH = Integer.reverse(1342177280);
        seedAi = Long.reverse(5232283898031362339L);
        seedAj = Long.reverse(4611686018427387904L);
        bitK = Integer.reverse(-805306368);
        cursor = Long.reverse(5232283898031362339L);
        seedAm = Long.reverse(4611686018427387904L);
        shiftP = (24 >>> 97 | 24 << ~97 + 1) & ~0;
        seedAq = Long.reverse(620597879603974435L);
        bitAr = Integer.reverse(-1342177280);
        limit = (-1 >>> 59 | -1 << -59) & ~0;
        delayMs = Long.reverse(620597879603974435L);
        bitAu = (469762048 >>> 121 | 469762048 << ~121 + 1) & ~0;
        seedAv = Long.reverse(5232283898031362339L);
        seedAw = Long.reverse(4611686018427387904L);
        stringCount = Integer.reverse(-268435456);
        bitAy = Integer.reverse(-268435456);
        sizeLimit = Integer.reverse(1342177280);
        decryptedStrings = new String[stringCount];
        encryptedStrings = new String[bitAy];
        loadEncryptedStrings();
        MAX_TRIES = sizeLimit;
    }

    public PlayerSession2(PlayerSender player, String host, String identity) {
        server = player;
        this.host = host;
        this.identity = identity;
    }

    public synchronized void setListener(ClientSession2 listener) {
        if (this.listener != null) {
            throw new IllegalStateException(linkedString14(indexBase & cipherCache, seedD));
        }

        (this.listener = listener).attach(this);
    }

    public synchronized void onDetach() {
        if (listener != null) {
            listener.detach(this);
        }
    }

    public void refreshVerified() {
        verified = flagTrigger != 0;
    }

    public void refreshBypassed() {
        bypassed = bitU != 0;
    }

    public void forward(String message) {
        if (server.isVerified()) server.sendMessageAsync(message);
    }

    public boolean isBypassed() {
        return bypassed;
    }

    public boolean isVerified() {
        return verified;
    }

    public MessageCache getChecker() {
        return checker;
    }

    public RecentEntryCache getFilter() {
        return filter;
    }

    public RecentEntryCache getBackupFilter() {
        return nameFilter;
    }

    public String getHost() {
        return host;
    }

    public String getIdentity() {
        return identity;
    }

    public AtomicLong getCounter() {
        return counter;
    }

    @Nullable
    public Integer getLastId() {
        return lastId;
    }

    public void setLastId(int i) {
        lastId = i;
    }

    public int getPenaltyCount() {
        return penaltyCount;
    }

    public int getScore() {
        return score;
    }

    public AtomicLong getFailures() {
        return failures;
    }

    public ClientSession2 getListener() {
        if (listener == null) {
            throw new IllegalStateException(linkedString10(mixE & sentinel, seedG));
        }
        return listener;
    }

    public MessageCache getSecondaryChecker() {
        return secondaryChecker;
    }

    public void trackName(String name, boolean first) {
        if (name.length() > maxNameLength) {
            throw new IllegalArgumentException(linkedString11(countI, seedJ ^ seedK) + host
                    + linkedString12(offset, seedM ^ seedN) + name.length() + linkedString13(maskO & mask1, seedQ1));
        }

        if (first) {
            filter.add(name);
            if (checker.check(name)) {
                penaltyCount += penalty;
            }
        } else {
            secondaryChecker.check(name);
            if (secondaryChecker.check(name)) {
                score += penaltyStep;
            }
        }
    }

    @Override
    public String toString() {
        return linkedString0(bitV, seedW1 ^ seedX) + getHost() + linkedString1(flagBase, seedZ) + getIdentity()
                + linkedString2(bitAa, startTime) + isBypassed() + linkedString3(flagBit & bitD, seedAe) + verified
                + linkedString4(threshold, ticks) + getLastId() + linkedString5(bitH, seedAi ^ seedAj)
                + getPenaltyCount() + linkedString6(bitK, cursor ^ seedAm) + getScore()
                + linkedString7(shiftP, seedAq) + getCounter() + linkedString8(bitAr & limit, delayMs)
                + getFailures() + linkedString9(bitAu, seedAv ^ seedAw);
    }

    static void loadEncryptedStrings() {
        try {
            seedC = -4284079640366860014L;
            long key = seedC ^ 0x8300c4cf6cb66a54L;
            Cipher decipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] raw = new byte[8];
            raw[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                raw[i] = (byte) (key << i * 8 >>> 56);
            }
            decipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(raw)), new IvParameterSpec(new byte[8]));
            // Only the first round runs; the other cases are never reached.
            int rounds = 1;
            for (int round = 0; round < rounds; round++) {
                switch (round) {
                    case 0:
                        encryptedStrings[0] = TextPool.decode("", (byte) 27, 68);
                        encryptedStrings[1] = TextStore.unscramble("", (byte) 27, 66);
                        encryptedStrings[2] = TextTable.decode("", (byte) 27, 68);
                        encryptedStrings[3] = StringPool.decipher("", (byte) 27, 69);
                        encryptedStrings[4] = StringTable.decipher("", (byte) 27, 69);
                        encryptedStrings[5] = StringStore.decode("", (byte) 27, 68);
                        encryptedStrings[6] = StringBank.unscramble("", (byte) 27, 66);
                        encryptedStrings[7] = StringSource.unmask("", (byte) 27, 65);
                        encryptedStrings[8] = TextSource.decode("", (byte) 27, 68);
                        encryptedStrings[9] = StringTable.restore("", (byte) 27, 70);
                        encryptedStrings[10] = TextBank.unscramble("", (byte) 27, 66);
                        encryptedStrings[11] = TextBank.restore("", (byte) 27, 70);
                        encryptedStrings[12] = LiteralPool.restore("", (byte) 27, 70);
                        encryptedStrings[13] = TextSource.unmask("", (byte) 27, 65);
                        encryptedStrings[14] = StringTable.unmask("", (byte) 27, 65);
                        break;
                    case 1:
                        encryptedStrings[0] = StringTable.unscramble("", (byte) 27, 66);
                        encryptedStrings[1] = LiteralStore.decode("", (byte) 27, 68);
                        encryptedStrings[2] = LiteralTable.unwrap("", (byte) 27, 67);
                        encryptedStrings[3] = LiteralPool.unwrap("", (byte) 27, 67);
                        encryptedStrings[4] = TextBank.unscramble("", (byte) 27, 66);
                        encryptedStrings[5] = LiteralStore.restore("", (byte) 27, 70);
                        encryptedStrings[6] = StringStore.decode("", (byte) 27, 68);
                        encryptedStrings[7] = LiteralBank.unscramble("", (byte) 27, 66);
                        encryptedStrings[8] = LiteralBank.unwrap("", (byte) 27, 67);
                        encryptedStrings[9] = LiteralSource.decipher("", (byte) 27, 69);
                        encryptedStrings[10] = LiteralSource.decode("", (byte) 27, 68);
                        encryptedStrings[11] = ConstantStore.unmask("", (byte) 27, 65);
                        encryptedStrings[12] = ConstantStore.unwrap("", (byte) 27, 67);
                        encryptedStrings[13] = StringStore.restore("", (byte) 27, 70);
                        encryptedStrings[14] = ConstantTable.restore("", (byte) 27, 70);
                        break;
                    case 2:
                        encryptedStrings[0] = ConstantBank.decipher("", (byte) 27, 69);
                        break;
                    case 4:
                        encryptedStrings[0] = LiteralSource.restore("", (byte) 27, 70);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    // Reached only through the call sites linked by bootstrap, which looks this method up by its name.
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long key = seed ^ 2L ^ 0x8300c4cf6cb66a54L;
        if (decryptedStrings[index] == null) {
            Cipher decipher;
            SecretKeyFactory secretKeyFactory;
            try {
                decipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception exception) {
                throw new RuntimeException(StringTable.restore("", (byte) 39, 70));
            }

            byte[] raw = new byte[8];
            raw[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                raw[i] = (byte) (key << (8 * i) >>> 56);
            }

            decipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(raw)), new IvParameterSpec(new byte[8]));
            decryptedStrings[index] = new String(decipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }

        return decryptedStrings[index];
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            String staticMethodName = new String(new byte[]{97}, StandardCharsets.UTF_8);

            MethodType linkTarget = MethodType.fromMethodDescriptorString(ConstantSource.decode("", (byte) 27, 68),
                    PlayerSession2.class.getClassLoader());

            MethodHandle methodHandle = lookup.findStatic(PlayerSession2.class, staticMethodName, linkTarget);
            return new MutableCallSite(methodHandle.asType(type));
        } catch (Exception ex) {
            throw new RuntimeException(StringPool.restore("", (byte) 27, 70) + name
                    + StringSource.unmask("", (byte) 27, 65) + type.toString(), ex);
        }
    }

    private static MethodHandle bootstrap() {
        CallSiteLinkage link = CallSiteLinkage.cells.get(1);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(1,
                        MethodHandles.lookup().findStatic(PlayerSession2.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException exception) {
                link = CallSiteLinkage.keep(1, null, CallSiteLinkage.status(exception));
            } catch (LinkageError error) {
                link = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) link.invocation();
    }

    private static MethodType bootstrapType() {
        Class<?>[] types = new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(Object.class, types);
    }

    private static MethodType stringSiteType() {
        Class<?>[] types = new Class[] { int.class, long.class };
        return MethodType.methodType(String.class, types);
    }

    // Links the call site in the given cell on first use and invokes it.
    private static String invokeLinked(int cell, int arg0, long arg1) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(cell);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(cell,
                        CallSiteLinkage.site(bootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                link = CallSiteLinkage.keep(cell, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.invocation()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable exception) {
            throw CallSiteLinkage.pass(exception);
        }
    }

    private static String linkedString0(int arg0, long arg1) {
        return invokeLinked(0, arg0, arg1);
    }

    private static String linkedString1(int arg0, long arg1) {
        return invokeLinked(2, arg0, arg1);
    }

    private static String linkedString2(int arg0, long arg1) {
        return invokeLinked(3, arg0, arg1);
    }

    private static String linkedString3(int arg0, long arg1) {
        return invokeLinked(4, arg0, arg1);
    }

    private static String linkedString4(int arg0, long arg1) {
        return invokeLinked(5, arg0, arg1);
    }

    private static String linkedString5(int arg0, long arg1) {
        return invokeLinked(6, arg0, arg1);
    }

    private static String linkedString6(int arg0, long arg1) {
        return invokeLinked(7, arg0, arg1);
    }

    private static String linkedString7(int arg0, long arg1) {
        return invokeLinked(8, arg0, arg1);
    }

    private static String linkedString8(int arg0, long arg1) {
        return invokeLinked(9, arg0, arg1);
    }

    private static String linkedString9(int arg0, long arg1) {
        return invokeLinked(10, arg0, arg1);
    }

    private static String linkedString10(int arg0, long arg1) {
        return invokeLinked(11, arg0, arg1);
    }

    private static String linkedString11(int arg0, long arg1) {
        return invokeLinked(12, arg0, arg1);
    }

    private static String linkedString12(int arg0, long arg1) {
        return invokeLinked(13, arg0, arg1);
    }

    private static String linkedString13(int arg0, long arg1) {
        return invokeLinked(14, arg0, arg1);
    }

    private static String linkedString14(int arg0, long arg1) {
        return invokeLinked(15, arg0, arg1);
    }

    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(16);
        final Object value;
        final LinkageError status;

        CallSiteLinkage(Object value, LinkageError status) {
            this.value = value;
            this.status = status;
        }

        static CallSiteLinkage keep(int cell, Object value, LinkageError status) {
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, status));
            return cells.get(cell);
        }

        Object invocation() {
            if (status != null) throw status;
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) result).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return result;
            } catch (Error e) { throw e; } catch (Throwable t) { throw new BootstrapMethodError(t); }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) { throw e; } catch (Throwable t) { throw new BootstrapMethodError(t); }
        }

        static LinkageError status(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
            LinkageError status = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) status = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) status = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) status = new NoSuchFieldError(e.getMessage());
            status.initCause(e.getCause() == null ? e : e.getCause());
            return status;
        }

        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
