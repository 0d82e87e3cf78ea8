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
import java.util.Base64;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.stream.Collectors;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class AntiBotGuard2 {
    private static int defaultProtectionCount = Integer.reverse(1024);
    private static int site0Index = Integer.reverse(0);
    private static long keySeedA = Long.reverse(1173854615695604397L);
    private static long keySeedB;
    private static int emptyStringArgs;
    private static int site1Index;
    private static long keySeedC;
    private static long keySeedD;
    private static int site2Index;
    private static long keySeedE;
    private static long keySeedF;
    private static int emptyArgsA;
    private static int guardOnFail;
    private static int emptyArgsB;
    private static int site3Index;
    private static long keySeedG;
    private static long keySeedH;
    private static int emptyArgsC;
    private static int site4Index;
    private static long keySeedI;
    private static int emptyArgsD;
    private static int emptyArgsE;
    private static int site5Index;
    private static long keySeedJ;
    private static long keySeedK;
    private static int emptyArgsF;
    private static int blockedAddressFlag;
    private static int allowedAddressFlag;
    private static int blockedHostFlag;
    private static int allowedHostFlag;
    private static long windowMillis;
    private static int resetValue;
    private static int blockedRateResult;
    private static int allowedRateResult;
    private static int decryptedCacheSize;
    private static int encryptedStringCount;
    private static int byteKeySeedA;
    private static int byteKeySeedC;
    private static int byteKeySeedD;
    private static int byteKeySeedB;
    private static int counterArraySize;
    private static int counterIndex0;
    private static int counterIndex1;
    private static int counterIndex2;
    private static int counterIndex3;
    private static int limitSize;
    private static int limitIndex0;
    private static int limitValue0;
    private static int limitIndex1;
    private static int limitValue1;
    private static int limitIndex2;
    private static int limitValue2;
    private static int limitIndex3;
    private static int limitValue3;
    private static int rateWindowSize;
    private static int rateIndex0;
    private static int rateIndex1;
    private static int rateIndex2;
    private static int rateIndex3;
    private static String[] decryptedCache;
    private static String[] encryptedStrings;
    private static long lastSeenKey;
    public static final byte byteKeyA;
    public static final byte byteKeyC;
    public static final byte byteKeyD;
    public static final byte byteKeyB;
    private static final AtomicInteger[] rateCounters;
    private static final int[] rateLimits;
    private static final long[] rateWindowStarts;
    private static boolean guardActive;
    private static int protectionCount;
    private static boolean guardEnabled;
    private static boolean attackActive;
    private static boolean rateLimitedFlag;
    private static AddressBlocklist addressWatcher;
    private static AddressBlocklist hostWatcher;

    public AntiBotGuard2() {

    }

    public static void handle(AntiBotPlugin plugin, boolean silent) {
        guardActive = AntiBotConfig.GUARD_ACTIVE.getBoolean();
        protectionCount = AntiBotConfig.PROTECTION_COUNT.getCount();
        if (protectionCount < 0) {
            protectionCount = defaultProtectionCount;
        }

        String className = callSite0(site0Index, keySeedA ^ keySeedB);
        guardEnabled = AntiBotConfig.GUARD_ENABLED.getBoolean();
        attackActive = AntiBotConfig.ATTACK_MODE.getBoolean();
        if (guardEnabled && !ReflectionHelper.isClassAvailable(className, new String[emptyStringArgs])) {
            if (plugin.getPlatform().getType() != DefaultsHolder.PRIMARY || !silent) {
                Logger2.warn(callSite1(site1Index, keySeedC ^ keySeedD) + className + callSite2(site2Index, keySeedE ^ keySeedF),
                        new Object[emptyArgsA]);
            }
            guardEnabled = guardOnFail != ('\u0000' & '\uffff');
        }

        List<String> addresses;
        if (guardEnabled) {
            addresses = AntiBotConfig.ADDRESS_LIST.getList(new Object[emptyArgsB]).stream().filter(Objects::nonNull).collect(Collectors.toList());
            if (addresses.isEmpty()) {
                Logger2.warn(callSite3(site3Index, keySeedG ^ keySeedH), new Object[emptyArgsC]);
                Logger2.warn(callSite4(site4Index, keySeedI), new Object[emptyArgsD]);
                if (addressWatcher != null) {
                    addressWatcher.cancelRefresh();
                }

                addressWatcher = null;
            } else {
                if (addressWatcher == null) {
                    addressWatcher = new AddressBlocklist(plugin);
                }

                addressWatcher.setAddresses(addresses);
            }
        } else {
            if (addressWatcher != null) {
                addressWatcher.cancelRefresh();
            }

            addressWatcher = null;
        }

        rateLimitedFlag = AntiBotConfig.RATE_LIMITED.getBoolean();
        if (rateLimitedFlag) {
            addresses = AntiBotConfig.HOST_LIST.getList(new Object[emptyArgsE]).stream().filter(Objects::nonNull).collect(Collectors.toList());
            if (addresses.isEmpty()) {
                Logger2.warn(callSite5(site5Index, keySeedJ ^ keySeedK), new Object[emptyArgsF]);
                if (hostWatcher != null) {
                    hostWatcher.cancelRefresh();
                }

                hostWatcher = null;
            } else {
                if (hostWatcher == null) {
                    hostWatcher = new AddressBlocklist(plugin);
                }

                hostWatcher.setAddresses(addresses);
            }
        } else {
            if (hostWatcher != null) {
                hostWatcher.cancelRefresh();
            }

            hostWatcher = null;
        }

    }

    public static boolean isEnabled() {
        return guardEnabled;
    }

    public static boolean isAttackMode() {
        return attackActive;
    }

    public static boolean isGuardActive() {
        return guardActive;
    }

    public static boolean isRateLimited() {
        return rateLimitedFlag;
    }

    public static boolean isBlockedAddress(InetAddress address) {
        return hostWatcher != null && hostWatcher.isBlocked(address) ? (blockedHostFlag & 1) != 0 : (allowedHostFlag & 1) != 0;
    }

    public static boolean isBlockedHost(InetAddress address) {
        return !AntiBotConfig.matchesHost(address, address.getHostAddress()) && (addressWatcher == null || addressWatcher.isBlocked(address)) ? (blockedAddressFlag & 1) != 0 : (allowedAddressFlag & 1) != 0;
    }

    public static int getProtectionCount() {
        return protectionCount;
    }

    // Counts calls per slot; once the window has passed and the limit is reached, the slot is reset.
    public static boolean checkRateLimit(byte slot) {
        if (Logger2.isActive()) {
            long now = System.currentTimeMillis();
            if (now - rateWindowStarts[slot] >= windowMillis) {
                if (rateCounters[slot].getAndIncrement() >= rateLimits[slot]) {
                    rateWindowStarts[slot] = now;
                    rateCounters[slot].set(resetValue);
                }

                return blockedRateResult != ('\u0000' & '\uffff');
            }
        }

        return allowedRateResult != ('\u0000' & '\uffff');
    }

    // Constants are kept in encoded form and decoded when the class loads.
    static {
        keySeedB = Long.reverse(1873497444986126336L);
        emptyStringArgs = Integer.reverse(0);
        site1Index = (1073741824 >>> 222 | 1073741824 << -222) & ~0;
        keySeedC = Long.reverse(1173854615695604397L);
        keySeedD = Long.reverse(1873497444986126336L);
        site2Index = Integer.reverse(1073741824);
        keySeedE = Long.reverse(1173854615695604397L);
        keySeedF = Long.reverse(1873497444986126336L);
        emptyArgsA = 0 >>> 65 | 0 << -65;
        guardOnFail = Integer.reverse(0);
        emptyArgsB = Integer.reverse(0);
        site3Index = Integer.reverse(-1073741824);
        keySeedG = Long.reverse(1173854615695604397L);
        keySeedH = Long.reverse(1873497444986126336L);
        emptyArgsC = 0 >>> 40 | 0 << -40;
        site4Index = 8 >>> 225 | 8 << -225;
        keySeedI = Long.reverse(741509051468036781L);
        emptyArgsD = Integer.reverse(0);
        emptyArgsE = Integer.reverse(0);
        site5Index = Integer.reverse(-1610612736);
        keySeedJ = Long.reverse(1173854615695604397L);
        keySeedK = Long.reverse(1873497444986126336L);
        emptyArgsF = (0 >>> 59 | 0 << ~59 + 1) & ~0;
        blockedAddressFlag = Integer.reverse(Integer.MIN_VALUE);
        allowedAddressFlag = Integer.reverse(0);
        blockedHostFlag = Integer.reverse(Integer.MIN_VALUE);
        allowedHostFlag = 0 >>> 213 | 0 << -213;
        windowMillis = Long.reverse(684547143360315392L);
        resetValue = 0 >>> 115 | 0 << -115;
        blockedRateResult = Integer.reverse(Integer.MIN_VALUE);
        allowedRateResult = Integer.reverse(0);
        decryptedCacheSize = 12288 >>> 75 | 12288 << -75;
        encryptedStringCount = Integer.reverse(1610612736);
        byteKeySeedA = (0 >>> 169 | 0 << -169) & ~0;
        byteKeySeedC = (131072 >>> 48 | 131072 << -48) & ~0;
        byteKeySeedD = Integer.reverse(-1073741824);
        byteKeySeedB = (2048 >>> 75 | 2048 << ~75 + 1) & ~0;
        counterArraySize = Integer.reverse(536870912);
        counterIndex0 = 0 >>> 175 | 0 << ~175 + 1;
        counterIndex1 = (1048576 >>> 20 | 1048576 << -20) & ~0;
        counterIndex2 = (536870912 >>> 28 | 536870912 << ~28 + 1) & ~0;
        counterIndex3 = Integer.reverse(-1073741824);
        limitSize = 65536 >>> 238 | 65536 << -238;
        limitIndex0 = Integer.reverse(0);
        limitValue0 = (32 >>> 67 | 32 << -67) & ~0;
        limitIndex1 = 128 >>> 103 | 128 << -103;
        limitValue1 = Integer.reverse(1073741824);
        limitIndex2 = Integer.reverse(1073741824);
        limitValue2 = (8388608 >>> 214 | 8388608 << -214) & ~0;
        limitIndex3 = (48 >>> 100 | 48 << ~100 + 1) & ~0;
        limitValue3 = (4096 >>> 236 | 4096 << ~236 + 1) & ~0;
        rateWindowSize = (4096 >>> 138 | 4096 << ~138 + 1) & ~0;
        rateIndex0 = Integer.reverse(0);
        rateIndex1 = 2 >>> 65 | 2 << -65;
        rateIndex2 = Integer.reverse(1073741824);
        rateIndex3 = Integer.reverse(-1073741824);
        decryptedCache = new String[decryptedCacheSize];
        encryptedStrings = new String[encryptedStringCount];
        initStrings();
        byteKeyA = (byte)byteKeySeedA;
        byteKeyC = (byte)byteKeySeedC;
        byteKeyD = (byte)byteKeySeedD;
        byteKeyB = (byte)byteKeySeedB;
        AtomicInteger[] counters = new AtomicInteger[counterArraySize];
        counters[counterIndex0] = new AtomicInteger();
        counters[counterIndex1] = new AtomicInteger();
        counters[counterIndex2] = new AtomicInteger();
        counters[counterIndex3] = new AtomicInteger();
        rateCounters = counters;
        int[] limits = new int[limitSize];
        limits[limitIndex0] = limitValue0;
        limits[limitIndex1] = limitValue1;
        limits[limitIndex2] = limitValue2;
        limits[limitIndex3] = limitValue3;
        rateLimits = limits;
        long[] windowStarts = new long[rateWindowSize];
        windowStarts[rateIndex0] = 0L;
        windowStarts[rateIndex1] = 0L;
        windowStarts[rateIndex2] = 0L;
        windowStarts[rateIndex3] = 0L;
        rateWindowStarts = windowStarts;
    }

    private static void initStrings() {
        try {
            lastSeenKey = -5378214545368395256L;
            long key = lastSeenKey ^ 0xb431e97ec2bf8e6bL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(int)(key >>> 56);

            for(int index = 1; index < 8; ++index) {
                keyBytes[index] = (byte)(int)(key << index * 8 >>> 56);
            }

            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int tableCount = 1;

            // Fills the encrypted string table.
            for(int table = 0; table < tableCount; ++table) {
                switch (table) {
                    case 0:
                        encryptedStrings[0] = ChannelStringsE.fetch("", (byte) 99, 69);
                        encryptedStrings[1] = EncodedStringTable.decode("", (byte) 99, 66);
                        encryptedStrings[2] = EncodedStringDecoder2.fetch("", (byte) 99, 69);
                        encryptedStrings[3] = ChannelStringsG.fetch("", (byte) 99, 69);
                        encryptedStrings[4] = MessageSender.resolve("", (byte) 99, 67);
                        encryptedStrings[5] = ChannelStringsC.decode("", (byte) 99, 66);
                        break;
                    case 1:
                        encryptedStrings[0] = StringDecoder.lookup("", (byte) 99, 68);
                        encryptedStrings[1] = StringDecoderC.fetch("", (byte) 99, 69);
                        encryptedStrings[2] = ChannelStringsE.read("", (byte) 99, 65);
                        encryptedStrings[3] = ErrorMessageDecoder.decode("", (byte) 99, 66);
                        encryptedStrings[4] = StringDecoder.fetch("", (byte) 99, 69);
                        encryptedStrings[5] = ChallengeStore.read("", (byte) 99, 65);
                        break;
                    case 2:
                        encryptedStrings[0] = ChannelStringsF.lookup("", (byte) 99, 68);
                        break;
                    case 4:
                        encryptedStrings[0] = EncodedStringPool.load("", (byte) 99, 70);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Decrypts the string at the given index once and caches it; looked up by name from the call site bootstrap.
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long key = seed ^ 88L ^ 0xb431e97ec2bf8e6bL;
        if (decryptedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;

            try {
                cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            } catch (Exception exception) {
                throw new RuntimeException(ChannelStringsC.lookup("", (byte) 3, 68));
            }

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)((int)(key >>> 56));

            for(int position = 1; position < 8; ++position) {
                keyBytes[position] = (byte)((int)(key << position * 8 >>> 56));
            }

            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }

        return decryptedCache[index];
    }

    // Bootstrap for the string call sites: binds them to the decryption method.
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(AntiBotGuard2.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorStrings.decode("",
                    (byte) 53, 66), AntiBotGuard2.class.getClassLoader())).asType(type));
        } catch (Exception exception) {
            throw new RuntimeException(LinkErrorStrings.resolve("",
                    (byte) 53, 67) + name + StringDecoderC.resolve("", (byte) 53, 67) + type.toString(),
                    exception);
        }
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String callSite0(int index, long seed) {
        CallSiteCell linked = CallSiteCell.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(0, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteCell linked = CallSiteCell.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(1,
                        MethodHandles.lookup().findStatic(AntiBotGuard2.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteCell.keep(1, null, CallSiteCell.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decryptType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String callSite1(int index, long seed) {
        CallSiteCell linked = CallSiteCell.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(2, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    private static String callSite2(int index, long seed) {
        CallSiteCell linked = CallSiteCell.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(3, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    private static String callSite3(int index, long seed) {
        CallSiteCell linked = CallSiteCell.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(4, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    private static String callSite4(int index, long seed) {
        CallSiteCell linked = CallSiteCell.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(5, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    private static String callSite5(int index, long seed) {
        CallSiteCell linked = CallSiteCell.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(6, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    private static final class CallSiteCell {
        static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        CallSiteCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError)thrown.getCause();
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

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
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
                    MethodHandle identity = MethodHandles.identity((Class<?>)arguments[2]);
                    return identity.invoke(bootstrap.invokeWithArguments(arguments));
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static CallSiteCell keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteCell(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
