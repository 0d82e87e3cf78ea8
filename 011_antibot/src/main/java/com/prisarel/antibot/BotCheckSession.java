package com.prisarel.antibot;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.Nullable;
import javax.crypto.Cipher;

public class BotCheckSession {

    private final String playerName;
    private final String label;

    private final MessageFilter chatFilter = new MessageFilter();
    private final MessageFilter auxLog = new MessageFilter();
    public MessageFilter getAuxLog() { return this.auxLog; }
    private final EntryBuffer history = new EntryBuffer();
    private final EntryBuffer messageLog = new EntryBuffer();

    private final BotConnection owner;
    private int attempts;
    private boolean verified;
    private boolean flagged;
    private final AtomicLong totalCounter = new AtomicLong();
    private final AtomicLong retryCounter = new AtomicLong();
    private final long startNanos = System.nanoTime();

    @Nullable
    private volatile Integer code;
    private int score;

    private AntiBotSession listener;

    public BotCheckSession(BotConnection owner, String playerName, String countryCode) {
        this.owner = owner;
        this.playerName = playerName;
        this.label = countryCode;
    }

    // Links the string call sites to the static decoder method "a".
    private static Object bootstrap(MethodHandles.Lookup caller, String invokedName, MethodType invokedType) {
        try {
            return new MutableCallSite(caller.findStatic(
                    BotCheckSession.class,
                    new String(new byte[]{97}, java.nio.charset.StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecoderC4.F("", (byte) 22, 70), BotCheckSession.class.getClassLoader())).asType(invokedType));
        } catch (Exception ex) {
            throw new RuntimeException(StringDecoderA.E("", (byte) 22, 69) + invokedName + CipherDecoder.C("", (byte) 22, 67) + invokedType.toString(), ex);
        }
    }

    public synchronized void setListener(AntiBotSession listener) {
        if (this.listener != null) {
            throw new IllegalStateException(concat0(BotCheckSession.zeroOffset, BotCheckSession.lastTimes ^ BotCheckSession.seedD));
        }

        this.listener = listener;
        listener.register(this);
    }

    @Override
    public String toString() {
        return concat1(BotCheckSession.timeSeedA & BotCheckSession.seedW, BotCheckSession.hostNameDefaultFlags) + this.getPlayerName() + concat2(BotCheckSession.blockedFlags, BotCheckSession.defaultAddressFlags) + this.getLabel() + concat3(BotCheckSession.intervalMillis, BotCheckSession.resetValue) + this.isVerified() + concat4(BotCheckSession.trueResult, BotCheckSession.deniedResult ^ BotCheckSession.stringCacheSize) + this.flagged + concat5(BotCheckSession.encryptedStringCount & BotCheckSession.seventhIndex, BotCheckSession.intTableIndexJ) + this.getCode() + concat6(BotCheckSession.keyByteU, BotCheckSession.ninthIndex ^ BotCheckSession.counterArrayLength) + this.getScore() + concat7(BotCheckSession.firstCounterIndex, BotCheckSession.fifthIndex ^ BotCheckSession.sixthIndex) + this.getAttempts() + concat8(BotCheckSession.fourthCounterIndex, BotCheckSession.active ^ BotCheckSession.secondListEnabled) + this.getTotalCounter() + concat9(BotCheckSession.intTableIndexK & BotCheckSession.intTableIndexI, BotCheckSession.intTableIndexC) + this.getRetryCount() + concat10(BotCheckSession.intTableIndexH, BotCheckSession.intTableIndexD ^ BotCheckSession.longTableSize) + this.startNanos + concat11(BotCheckSession.longTableIndexA, BotCheckSession.longTableSeedB ^ BotCheckSession.intTableIndexB);
    }

    public AtomicLong getRetryCount() {
        return this.retryCounter;
    }

    @Nullable
    public Integer getCode() {
        return this.code;
    }

    public void report(String message) {
        if (this.owner.isConnected()) {
            this.owner.sendCommand(message);
        }
    }

    public boolean isFlagged() {
        return this.flagged;
    }

    public void refreshFlagged() {
        this.flagged = BotCheckSession.keyByteT != 0;
    }

    public String getLabel() {
        return this.label;
    }

    public int getAttempts() {
        return this.attempts;
    }

    public AtomicLong getTotalCounter() {
        return this.totalCounter;
    }

    public EntryBuffer getChatFilter() {
        return this.messageLog;
    }

    public void addMessage(String message, boolean toChat) {
        if (message.length() > BotCheckSession.seedH) {
            throw new IllegalArgumentException(concat12(BotCheckSession.intSeedI, BotCheckSession.seedJ ^ BotCheckSession.timeSeedB) + this.playerName + concat13(BotCheckSession.zeroFlag & BotCheckSession.listSizeHint, BotCheckSession.intSeedN) + message.length() + concat14(BotCheckSession.seedO, BotCheckSession.seedP ^ BotCheckSession.limitTable));
        }

        if (toChat) {
            this.messageLog.add(message);
            if (this.chatFilter.check(message)) {
                this.score += BotCheckSession.maskAll;
            }

        } else {
            this.auxLog.check(message);
            if (this.auxLog.check(message)) {
                this.attempts += BotCheckSession.seedS;
            }

        }
    }

    public void setCode(int code) {
        this.code = code;
    }

    public AntiBotSession getListener() {
        if (this.listener == null) {
            throw new IllegalStateException(concat15(BotCheckSession.emptyArrayLength & BotCheckSession.intSeedF2, BotCheckSession.seedG2));
        } else {
            return this.listener;
        }
    }

    public int getScore() {
        return this.score;
    }

    public boolean isVerified() {
        return this.verified;
    }

    public EntryBuffer getHistory() {
        return this.history;
    }

    public String getPlayerName() {
        return this.playerName;
    }

    public void refreshVerified() {
        this.verified = BotCheckSession.intTableIndexE != 0;
    }

    public MessageFilter getDetector() {
        return this.chatFilter;
    }

    public synchronized void detach() {
        if (this.listener != null) {
            this.listener.unregister(this);
        }
    }

    // Decrypts the table entry at the given index once and caches it.
    private static String a(int j, long seed) throws java.security.InvalidAlgorithmParameterException, java.security.InvalidKeyException, java.security.spec.InvalidKeySpecException, javax.crypto.BadPaddingException, javax.crypto.IllegalBlockSizeException {
        byte[] iv = new byte[]{0, 0, 0, 0, 0, 0, 0, 0};
        long k = seed ^ 0x5cL ^ 0x2ae1b169c1b18b03L;
        if (BotCheckSession.decodedCache[j] == null) {
            Cipher cipher;
            javax.crypto.SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, java.nio.charset.StandardCharsets.UTF_8));
                keyFactory = javax.crypto.SecretKeyFactory.getInstance(new String(new byte[]{}, java.nio.charset.StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoderD2.C("", (byte) 48, 67));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (k >>> 56);
            for (int i = 1; i < 8; i++)
                keyBytes[i] = (byte) (k << i * 8 >>> 56);

            cipher.init(Cipher.DECRYPT_MODE,
                    keyFactory.generateSecret(new javax.crypto.spec.DESKeySpec(keyBytes)),
                    new javax.crypto.spec.IvParameterSpec(iv));
            BotCheckSession.decodedCache[j] = new String(cipher.doFinal(Base64.getDecoder().decode(BotCheckSession.encodedTable[j])), java.nio.charset.StandardCharsets.UTF_8);
        }
        return BotCheckSession.decodedCache[j];
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType stringSiteType() {
        Class<?>[] parameters = new Class<?>[]{int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static MethodHandle bootstrapHandle() {
        CallLink cell = CallLink.cells.get(1);
        if (cell == null) {
            try {
                cell = CallLink.keep(1, MethodHandles.lookup().findStatic(BotCheckSession.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                cell = CallLink.keep(1, null, CallLink.failure(e));
            } catch (LinkageError e) {
                cell = CallLink.keep(1, null, e);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static String concat0(int a0, long a1) {
        CallLink cell = CallLink.cells.get(0);
        if (cell == null) {
            try {
                cell = CallLink.keep(0, CallLink.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                cell = CallLink.keep(0, null, e);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(a0, a1);
        } catch (Throwable e) {
            throw CallLink.pass(e);
        }
    }

    private static String concat1(int a0, long a1) {
        CallLink cell = CallLink.cells.get(2);
        if (cell == null) {
            try {
                cell = CallLink.keep(2, CallLink.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                cell = CallLink.keep(2, null, e);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(a0, a1);
        } catch (Throwable e) {
            throw CallLink.pass(e);
        }
    }

    private static String concat2(int a0, long a1) {
        CallLink cell = CallLink.cells.get(3);
        if (cell == null) {
            try {
                cell = CallLink.keep(3, CallLink.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                cell = CallLink.keep(3, null, e);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(a0, a1);
        } catch (Throwable e) {
            throw CallLink.pass(e);
        }
    }

    private static String concat3(int a0, long a1) {
        CallLink cell = CallLink.cells.get(4);
        if (cell == null) {
            try {
                cell = CallLink.keep(4, CallLink.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                cell = CallLink.keep(4, null, e);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(a0, a1);
        } catch (Throwable e) {
            throw CallLink.pass(e);
        }
    }

    private static String concat4(int a0, long a1) {
        CallLink cell = CallLink.cells.get(5);
        if (cell == null) {
            try {
                cell = CallLink.keep(5, CallLink.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                cell = CallLink.keep(5, null, e);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(a0, a1);
        } catch (Throwable e) {
            throw CallLink.pass(e);
        }
    }

    private static String concat5(int a0, long a1) {
        CallLink cell = CallLink.cells.get(6);
        if (cell == null) {
            try {
                cell = CallLink.keep(6, CallLink.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                cell = CallLink.keep(6, null, e);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(a0, a1);
        } catch (Throwable e) {
            throw CallLink.pass(e);
        }
    }

    private static String concat6(int a0, long a1) {
        CallLink cell = CallLink.cells.get(7);
        if (cell == null) {
            try {
                cell = CallLink.keep(7, CallLink.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                cell = CallLink.keep(7, null, e);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(a0, a1);
        } catch (Throwable e) {
            throw CallLink.pass(e);
        }
    }

    private static String concat7(int a0, long a1) {
        CallLink cell = CallLink.cells.get(8);
        if (cell == null) {
            try {
                cell = CallLink.keep(8, CallLink.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                cell = CallLink.keep(8, null, e);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(a0, a1);
        } catch (Throwable e) {
            throw CallLink.pass(e);
        }
    }

    private static String concat8(int a0, long a1) {
        CallLink cell = CallLink.cells.get(9);
        if (cell == null) {
            try {
                cell = CallLink.keep(9, CallLink.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                cell = CallLink.keep(9, null, e);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(a0, a1);
        } catch (Throwable e) {
            throw CallLink.pass(e);
        }
    }

    private static String concat9(int a0, long a1) {
        CallLink cell = CallLink.cells.get(10);
        if (cell == null) {
            try {
                cell = CallLink.keep(10, CallLink.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                cell = CallLink.keep(10, null, e);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(a0, a1);
        } catch (Throwable e) {
            throw CallLink.pass(e);
        }
    }

    private static String concat10(int a0, long a1) {
        CallLink cell = CallLink.cells.get(11);
        if (cell == null) {
            try {
                cell = CallLink.keep(11, CallLink.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                cell = CallLink.keep(11, null, e);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(a0, a1);
        } catch (Throwable e) {
            throw CallLink.pass(e);
        }
    }

    private static String concat11(int a0, long a1) {
        CallLink cell = CallLink.cells.get(12);
        if (cell == null) {
            try {
                cell = CallLink.keep(12, CallLink.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                cell = CallLink.keep(12, null, e);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(a0, a1);
        } catch (Throwable e) {
            throw CallLink.pass(e);
        }
    }

    private static String concat12(int a0, long a1) {
        CallLink cell = CallLink.cells.get(13);
        if (cell == null) {
            try {
                cell = CallLink.keep(13, CallLink.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                cell = CallLink.keep(13, null, e);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(a0, a1);
        } catch (Throwable e) {
            throw CallLink.pass(e);
        }
    }

    private static String concat13(int a0, long a1) {
        CallLink cell = CallLink.cells.get(14);
        if (cell == null) {
            try {
                cell = CallLink.keep(14, CallLink.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                cell = CallLink.keep(14, null, e);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(a0, a1);
        } catch (Throwable e) {
            throw CallLink.pass(e);
        }
    }

    private static String concat14(int a0, long a1) {
        CallLink cell = CallLink.cells.get(15);
        if (cell == null) {
            try {
                cell = CallLink.keep(15, CallLink.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                cell = CallLink.keep(15, null, e);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(a0, a1);
        } catch (Throwable e) {
            throw CallLink.pass(e);
        }
    }

    private static String concat15(int a0, long a1) {
        CallLink cell = CallLink.cells.get(16);
        if (cell == null) {
            try {
                cell = CallLink.keep(16, CallLink.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                cell = CallLink.keep(16, null, e);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(a0, a1);
        } catch (Throwable e) {
            throw CallLink.pass(e);
        }
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }

    private static final class CallLink {
        static final java.util.concurrent.atomic.AtomicReferenceArray<CallLink> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(17);

        final Object value;
        final LinkageError error;

        CallLink(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallLink keep(int idx, Object value, LinkageError error) {
            cells.compareAndSet(idx, null, new CallLink(value, error));
            return cells.get(idx);
        }

        Object get() {
            if (this.error != null) throw this.error;
            return this.value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof java.lang.invoke.CallSite)) throw new ClassCastException();
                if (!((java.lang.invoke.CallSite) site).getTarget().type().equals(args[2])) throw new java.lang.invoke.WrongMethodTypeException();
                return site;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new java.lang.BootstrapMethodError(e);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new java.lang.BootstrapMethodError();
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new java.lang.BootstrapMethodError(e);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
            LinkageError le = new java.lang.IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) le = new java.lang.IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) le = new java.lang.NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) le = new java.lang.NoSuchFieldError(e.getMessage());
            le.initCause(e.getCause() == null ? e : e.getCause());
            return le;
        }

        static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
            throw (T) e;
        }
    }

    private static void initEncodedTable() {
        try {
            BotCheckSession.cipherKeySeed = -8009806581272212654L;
            long k = BotCheckSession.cipherKeySeed ^ 0x2ae1b169c1b18b03L;
            javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance(
                    new String(new byte[]{}, java.nio.charset.StandardCharsets.UTF_8));
            javax.crypto.SecretKeyFactory keyFactory = javax.crypto.SecretKeyFactory.getInstance(
                    new String(new byte[]{}, java.nio.charset.StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (k >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (k << i * 8 >>> 56);
            }
            javax.crypto.spec.DESKeySpec desKeySpec = new javax.crypto.spec.DESKeySpec(keyBytes);
            cipher.init(javax.crypto.Cipher.DECRYPT_MODE,
                    keyFactory.generateSecret(desKeySpec),
                    new javax.crypto.spec.IvParameterSpec(new byte[8]));
            int sections = 1;
            for (int i = 0; i < sections; i++) {
                switch (i) {
                    case 0:
                        BotCheckSession.encodedTable[0] = MessageTextL.F("", (byte) 45, 70);
                        BotCheckSession.encodedTable[1] = StringDecoderD.C("", (byte) 45, 67);
                        BotCheckSession.encodedTable[2] = StringDecoderA.C("", (byte) 45, 67);
                        BotCheckSession.encodedTable[3] = StringDecoderL.B("", (byte) 45, 66);
                        BotCheckSession.encodedTable[4] = MessageTextQ.B("", (byte) 45, 66);
                        BotCheckSession.encodedTable[5] = ChannelDecoder.D("", (byte) 45, 68);
                        BotCheckSession.encodedTable[6] = LiteralDecoderNine.B("", (byte) 45, 66);
                        BotCheckSession.encodedTable[7] = DescriptorDecoder.C("", (byte) 45, 67);
                        BotCheckSession.encodedTable[8] = StringDecoderC.E("", (byte) 45, 69);
                        BotCheckSession.encodedTable[9] = ErrorDecoder2.D("", (byte) 45, 68);
                        BotCheckSession.encodedTable[10] = StringDecoderJ.C("", (byte) 45, 67);
                        BotCheckSession.encodedTable[11] = StringDecoderJ.F("", (byte) 45, 70);
                        BotCheckSession.encodedTable[12] = ErrorMessages.D("", (byte) 45, 68);
                        BotCheckSession.encodedTable[13] = StringDecoderC.F("", (byte) 45, 70);
                        BotCheckSession.encodedTable[14] = DescriptorDecoder.B("", (byte) 45, 66);
                        BotCheckSession.encodedTable[15] = MessageTextQ.F("", (byte) 45, 70);
                        break;
                    case 1:
                        BotCheckSession.encodedTable[0] = CipherDecoder.B("", (byte) 45, 66);
                        BotCheckSession.encodedTable[1] = LiteralDecoderFive.F("", (byte) 45, 70);
                        BotCheckSession.encodedTable[2] = StringDecoderC4.E("", (byte) 45, 69);
                        BotCheckSession.encodedTable[3] = DescriptorDecoder.A("", (byte) 45, 65);
                        BotCheckSession.encodedTable[4] = MessageTextG.E("", (byte) 45, 69);
                        BotCheckSession.encodedTable[5] = MessageTextD.F("", (byte) 45, 70);
                        BotCheckSession.encodedTable[6] = MessageTextD.C("", (byte) 45, 67);
                        BotCheckSession.encodedTable[7] = MessageTextV.E("", (byte) 45, 69);
                        BotCheckSession.encodedTable[8] = DescriptorDecoder.B("", (byte) 45, 66);
                        BotCheckSession.encodedTable[9] = StringDecoderC4.B("", (byte) 45, 66);
                        BotCheckSession.encodedTable[10] = MessageTextK.C("", (byte) 45, 67);
                        BotCheckSession.encodedTable[11] = StringDecoderA.E("", (byte) 45, 69);
                        BotCheckSession.encodedTable[12] = LiteralDecoderFive.C("", (byte) 45, 67);
                        BotCheckSession.encodedTable[13] = MessageTextK.B("", (byte) 45, 66);
                        BotCheckSession.encodedTable[14] = StringDecoderD2.D("", (byte) 45, 68);
                        BotCheckSession.encodedTable[15] = MessageTextT.C("", (byte) 45, 67);
                        break;
                    case 2:
                        BotCheckSession.encodedTable[0] = CipherDecoder.B("", (byte) 45, 66);
                        break;
                    case 4:
                        BotCheckSession.encodedTable[0] = StringDecoderL.A("", (byte) 45, 65);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    private static int maskAll;

    private static int zeroOffset;
    private static long lastTimes;
    private static long seedD;
    private static int emptyArrayLength;
    private static int intSeedF2;
    private static long seedG2;
    private static int seedH;
    private static int intSeedI;
    private static long seedJ;
    private static long timeSeedB;
    private static int zeroFlag;
    private static int listSizeHint;
    private static long intSeedN;
    private static int seedO;
    private static long seedP;
    private static long limitTable;
    private static int seedS;
    private static int keyByteT;
    private static int intTableIndexE;
    private static int timeSeedA;
    private static int seedW;
    private static long hostNameDefaultFlags;
    private static int blockedFlags;
    private static long defaultAddressFlags;
    private static int intervalMillis;
    private static long resetValue;
    private static int trueResult;
    private static long deniedResult;
    private static long stringCacheSize;
    private static int encryptedStringCount;
    private static int seventhIndex;
    private static long intTableIndexJ;
    private static int keyByteU;
    private static long ninthIndex;
    private static long counterArrayLength;
    private static int firstCounterIndex;
    private static long fifthIndex;
    private static long sixthIndex;
    private static int fourthCounterIndex;
    private static long active;
    private static long secondListEnabled;
    private static int intTableIndexK;
    private static int intTableIndexI;
    private static long intTableIndexC;
    private static int intTableIndexH;
    private static long intTableIndexD;
    private static long longTableSize;
    private static int longTableIndexA;
    private static long longTableSeedB;
    private static long intTableIndexB;
    private static int sizeIndex;
    private static int encodedTableSize;
    private static int longTableCount;
    private static long cipherKeySeed;
    private static String[] decodedCache;
    private static String[] encodedTable;
    public static final int longTableIndexB;

    static {
        BotCheckSession.zeroOffset = 0 >>> 174 | 0 << -174;
        BotCheckSession.lastTimes = Long.reverse(5391078977648388873L);

        BotCheckSession.seedD = Long.reverse(4179340454199820288L);
        BotCheckSession.emptyArrayLength = (16777216 >>> 24 | 16777216 << ~24 + 1) & ~0;
        BotCheckSession.intSeedF2 = Integer.reverse(-1);
        BotCheckSession.seedG2 = Long.reverse(8129267551089650441L);
        BotCheckSession.seedH = Integer.reverse(8388608);
        BotCheckSession.intSeedI = Integer.reverse(1073741824);
        BotCheckSession.seedJ = Long.reverse(5391078977648388873L);
        BotCheckSession.timeSeedB = Long.reverse(4179340454199820288L);
        BotCheckSession.zeroFlag = Integer.reverse(-1073741824);
        BotCheckSession.listSizeHint = (-1 >>> 22 | -1 << -22) & ~0;
        BotCheckSession.intSeedN = Long.reverse(8129267551089650441L);
        BotCheckSession.seedO = Integer.reverse(536870912);
        BotCheckSession.seedP = Long.reverse(5391078977648388873L);
        BotCheckSession.limitTable = Long.reverse(4179340454199820288L);
        BotCheckSession.maskAll = Integer.reverse(-2147483648);
        BotCheckSession.seedS = (67108864 >>> 154 | 67108864 << ~154 + 1) & ~0;
        BotCheckSession.keyByteT = (256 >>> 168 | 256 << -168) & ~0;
        BotCheckSession.intTableIndexE = (524288 >>> 147 | 524288 << -147) & ~0;
        BotCheckSession.timeSeedA = Integer.reverse(-1610612736);
        BotCheckSession.seedW = -1 >>> 218 | -1 << -218;
        BotCheckSession.hostNameDefaultFlags = Long.reverse(8129267551089650441L);
        BotCheckSession.blockedFlags = Integer.reverse(1610612736);
        BotCheckSession.defaultAddressFlags = Long.reverse(8129267551089650441L);
        BotCheckSession.intervalMillis = (224 >>> 37 | 224 << ~37 + 1) & ~0;
        BotCheckSession.resetValue = Long.reverse(8129267551089650441L);
        BotCheckSession.trueResult = 32 >>> 226 | 32 << -226;
        BotCheckSession.deniedResult = Long.reverse(5391078977648388873L);
        BotCheckSession.stringCacheSize = Long.reverse(4179340454199820288L);
        BotCheckSession.encryptedStringCount = Integer.reverse(-1879048192);
        BotCheckSession.seventhIndex = (-1 >>> 77 | -1 << -77) & ~0;
        BotCheckSession.intTableIndexJ = Long.reverse(8129267551089650441L);
        BotCheckSession.keyByteU = (81920 >>> 45 | 81920 << -45) & ~0;
        BotCheckSession.ninthIndex = Long.reverse(5391078977648388873L);
        BotCheckSession.counterArrayLength = Long.reverse(4179340454199820288L);
        BotCheckSession.firstCounterIndex = 44 >>> 226 | 44 << -226;
        BotCheckSession.fifthIndex = Long.reverse(5391078977648388873L);
        BotCheckSession.sixthIndex = Long.reverse(4179340454199820288L);
        BotCheckSession.fourthCounterIndex = Integer.reverse(805306368);
        BotCheckSession.active = Long.reverse(5391078977648388873L);
        BotCheckSession.secondListEnabled = Long.reverse(4179340454199820288L);
        BotCheckSession.intTableIndexK = -805306368 >>> 92 | -805306368 << -92;
        BotCheckSession.intTableIndexI = Integer.reverse(-1);
        BotCheckSession.intTableIndexC = Long.reverse(8129267551089650441L);
        BotCheckSession.intTableIndexH = Integer.reverse(1879048192);
        BotCheckSession.intTableIndexD = Long.reverse(5391078977648388873L);
        BotCheckSession.longTableSize = Long.reverse(4179340454199820288L);
        BotCheckSession.longTableIndexA = (503316480 >>> 217 | 503316480 << -217) & ~0;
        BotCheckSession.longTableSeedB = Long.reverse(5391078977648388873L);
        BotCheckSession.intTableIndexB = Long.reverse(4179340454199820288L);
        BotCheckSession.sizeIndex = (268435456 >>> 56 | 268435456 << -56) & ~0;
        BotCheckSession.encodedTableSize = Integer.reverse(134217728);
        BotCheckSession.longTableCount = Integer.reverse(1342177280);
        BotCheckSession.decodedCache = new String[BotCheckSession.sizeIndex];
        BotCheckSession.encodedTable = new String[BotCheckSession.encodedTableSize];
        BotCheckSession.initEncodedTable();
        longTableIndexB = BotCheckSession.longTableCount;
    }

}
