/*
 * Holds the static state behind IP filtering, per-rule rate limiting and the runtime flags read
 * from GuardSettings. update() copies settings into static fields and builds, refills or drops two
 * IpBlockManager lists: one consulted by isFiltered and one by isAllowed. checkRule counts hits
 * per rule id against a limit and time interval, using three parallel arrays filled in the static
 * initializer. Warning texts used by update() come from the linkString methods, which lazily build
 * a MutableCallSite through bootstrap, memoise it in CallSiteCell.cells, and invoke it to reach
 * a(), which DES-decrypts a Base64 entry of encodedStrings2 and caches the result in decodedCache.
 */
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

public class GuardChecks {

    /**
     * Per-rule hit counters indexed by rule id; only the four slots set in the static initializer
     * are non-null, so checkRule must only be passed one of those ids.
     */
    private static final AtomicInteger[] rules;
    /**
     * Per-rule hit limits, indexed by the same ids as rules; a counter reaching its limit restarts
     * that rule's interval.
     */
    private static final int[] limits;
    /**
     * Despite its name, this holds the start time in milliseconds of each rule's current interval,
     * indexed like rules; every slot starts at 0L, so the first check of each rule always sees a
     * full interval as elapsed.
     */
    private static final long[] encodedStrings;
    /**
     * Base64 ciphertexts filled by initDecoders and decrypted on demand by a(); a() reads entries
     * by index, so the array must be filled before any linkString call.
     */
    private static String[] encodedStrings2;

    public static final byte indexOffset;
    public static final byte probeIndex;
    public static final byte deferredFlag;
    public static final byte flagByte;

    /**
     * Seed that initDecoders XORs with a fixed constant to build its DES key bytes.
     */
    private static long cipherKey;
    /**
     * Decrypted strings cached by index so each entry of encodedStrings2 is decrypted at most
     * once; its length bounds the indexes a() accepts.
     */
    private static String[] decodedCache;
    private static int keyInt = Integer.reverse(0);
    private static long expiryDuration = Long.reverse(-3217530676411088224L);
    private static boolean activeFlag;
    private static boolean modeFlag;
    private static int selectedMode;
    private static int offsetBase = Integer.reverse(1024);
    /**
     * List manager consulted by isAllowed; null whenever trace is off or its entry list is empty.
     */
    private static IpBlockManager hitResult;
    /**
     * List manager consulted by isFiltered; null whenever the blacklist is off, its dependency is
     * missing, or its entry list is empty.
     */
    private static IpBlockManager PluginHolder;
    private static boolean blockFlag;
    private static boolean extraFlag;
    private static int entryFlag = 0 >>> 246 | 0 << -246;
    private static int defaultBlocked = 65536 >>> 176 | 65536 << -176;
    private static int rejectFlag = -1 >>> 2 | -1 << -2;
    private static long blockedFlag = Long.reverse(-3217530676411088224L);
    private static int rejectedFlag = Integer.reverse(1073741824);
    private static int allowedFlag = -1 >>> 217 | -1 << -217;
    private static long loopbackFlag = Long.reverse(-3217530676411088224L);
    private static int logFlag = (0 >>> 44 | 0 << ~44 + 1) & ~0;
    private static int logCode = Integer.reverse(0);
    private static int logSeed = Integer.reverse(-1073741824);
    private static long sessionFlag = Long.reverse(-3217530676411088224L);
    private static int entries2 = Integer.reverse(536870912);
    private static long fileFlag = Long.reverse(1826500906243867296L);
    private static long fileMask = Long.reverse(-3891110078048108544L);
    private static int listSize2 = Integer.reverse(0);
    private static int probeBase = 5120 >>> 138 | 5120 << -138;
    private static long emptySize = Long.reverse(1826500906243867296L);
    private static long delayFlag = Long.reverse(-3891110078048108544L);
    private static int baseCount = 4096 >>> 140 | 4096 << -140;
    private static int loopStart = 0 >>> 207 | 0 << ~207 + 1;
    private static int copyStart = 16 >>> 196 | 16 << ~196 + 1;
    private static int capacity = (0 >>> 93 | 0 << -93) & ~0;
    private static boolean traceFlag;
    /**
     * Interval length in milliseconds that checkRule compares against the time since a rule's
     * interval started.
     */
    private static long checkFlag = Long.reverse(684547143360315392L);
    private static int windowSeed = Integer.reverse(0);
    private static int windowLength = Integer.reverse(Integer.MIN_VALUE);
    private static int windowMask = Integer.reverse(0);
    private static int expiryMaskLow = Integer.reverse(1610612736);
    private static int stringCount = 48 >>> 227 | 48 << -227;
    private static int flagS = (4194304 >>> 54 | 4194304 << -54) & ~0;
    private static int rawFlag = 32 >>> 164 | 32 << ~164 + 1;
    private static int maxAge = Integer.reverse(0);
    private static int flagValue = Integer.reverse(-1073741824);
    private static int rulesSize = Integer.reverse(536870912);
    private static int cacheCapacity = 0 >>> 204 | 0 << -204;
    private static int slot1 = (1073741824 >>> 94 | 1073741824 << ~94 + 1) & ~0;
    private static int slot2 = Integer.reverse(1073741824);
    private static int slot3 = 393216 >>> 49 | 393216 << -49;
    private static int intSlots = (4096 >>> 170 | 4096 << ~170 + 1) & ~0;
    private static int bucket0 = 0 >>> 204 | 0 << -204;
    private static int bucketValue0 = 65536 >>> 238 | 65536 << ~238 + 1;
    private static int bucket2 = Integer.reverse(Integer.MIN_VALUE);
    private static int bucketValue2 = Integer.reverse(1073741824);
    private static int bucket3 = (134217728 >>> 186 | 134217728 << ~186 + 1) & ~0;
    private static int bucketValue3 = Integer.reverse(1073741824);
    private static int bucket4 = Integer.reverse(-1073741824);
    private static int bucketValue4 = Integer.reverse(Integer.MIN_VALUE);
    private static int cellCount = Integer.reverse(536870912);
    private static int cell0 = Integer.reverse(0);
    private static int cell1 = 1024 >>> 106 | 1024 << ~106 + 1;
    private static int cell2 = (2097152 >>> 116 | 2097152 << ~116 + 1) & ~0;
    private static int writeIndex = Integer.reverse(-1073741824);

    static {
        // Both string arrays are allocated before initDecoders runs, because initDecoders writes
        // encodedStrings2 and later a() reads both arrays by index.
        decodedCache = new String[expiryMaskLow];
        encodedStrings2 = new String[stringCount];
        initDecoders();
        indexOffset = (byte) flagS;
        probeIndex = (byte) rawFlag;
        deferredFlag = (byte) maxAge;
        flagByte = (byte) flagValue;
        // The three rule arrays are sized independently; checkRule indexes all three with the same
        // id, so a valid id must fit each array and hold a non-null counter.
        rules = new AtomicInteger[rulesSize];
        rules[cacheCapacity] = new AtomicInteger();
        rules[slot1] = new AtomicInteger();
        rules[slot2] = new AtomicInteger();
        rules[slot3] = new AtomicInteger();
        limits = new int[intSlots];
        limits[bucket0] = bucketValue0;
        limits[bucket2] = bucketValue2;
        limits[bucket3] = bucketValue3;
        limits[bucket4] = bucketValue4;
        encodedStrings = new long[cellCount];
        encodedStrings[cell0] = 0L;
        encodedStrings[cell1] = 0L;
        encodedStrings[cell2] = 0L;
        encodedStrings[writeIndex] = 0L;
    }

    /**
     * Builds a DES cipher from cipherKey and then fills encodedStrings2 with values from the
     * decoder classes. Any failure is rethrown unchanged through rethrow, so it escapes the static
     * initializer and the class fails to initialise.
     */
    private static void initDecoders() {
        try {
            cipherKey = 378893105598864024L;
            // The eight key bytes are the big-endian bytes of cipherKey XOR this constant.
            long hashInput = cipherKey ^ 0x40ff1cc64f6e67eeL;
            Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            SecretKeyFactory skf = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            byte[] hash = new byte[8];
            hash[0] = (byte)(hashInput >>> 56);
            for (int i = 1; i < 8; i++) {
                // Shifting left by i*8 and then right by 56 isolates byte i counting from the most
                // significant; for i = 1 the top byte is shifted out and the second-highest byte
                // lands in the low eight bits.
                hash[i] = (byte)(hashInput << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, skf.generateSecret(new DESKeySpec(hash)), new IvParameterSpec(new byte[8]));
            final int total = 1;
            for (int n = 0; n < total; n++) {
                switch (n) {
                    case 0:
                        encodedStrings2[0] = DecoderSeven.unmask("", (byte) 124, 67);
                        encodedStrings2[1] = DecoderFour.unscramble("", (byte) 124, 68);
                        encodedStrings2[2] = CipherStringsTen.unmask("", (byte) 124, 67);
                        encodedStrings2[3] = DecoderThree.unwrap("", (byte) 124, 69);
                        encodedStrings2[4] = DecoderNine.decrypt("", (byte) 124, 66);
                        encodedStrings2[5] = DecoderThree.decode("", (byte) 124, 65);
                        break;
                    case 1:
                        encodedStrings2[0] = DecoderOne.decode("", (byte) 124, 65);
                        encodedStrings2[1] = EncodedStrings12.restore("", (byte) 124, 70);
                        encodedStrings2[2] = DecoderSix.decrypt("", (byte) 124, 66);
                        encodedStrings2[3] = MessageStringsR.unwrap("", (byte) 124, 69);
                        encodedStrings2[4] = EncodedStrings04.unscramble("", (byte) 124, 68);
                        encodedStrings2[5] = DecoderNine.unwrap("", (byte) 124, 69);
                        break;
                    case 2:
                        encodedStrings2[0] = Decoder.unwrap("", (byte) 124, 69);
                        break;
                    case 4:
                        encodedStrings2[0] = MessageStringsJ.unscramble("", (byte) 124, 68);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Returns one fixed flag when the address is not exempt and either no block list is loaded or
     * the list contains it, and the other flag otherwise. With the blacklist disabled,
     * PluginHolder is null, so every non-exempt address takes the first branch. isExempt is
     * checked first, so exempt addresses never reach the list lookup.
     */
    public static boolean isFiltered(InetAddress address) {
        return !GuardSettings.isExempt(address, address.getHostAddress()) && (PluginHolder == null || PluginHolder.contains(address)) ? (baseCount & 1) != 0 : (loopStart & 1) != 0;
    }

    // Looked up by name from the bootstrap method; decrypts and caches the string at the given index.
    private static String a(int index, long hashInput) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's seed is XORed with two fixed constants, and the eight big-endian bytes of
        // the result form the DES key, with an all-zero IV.
        hashInput ^= 0x53L;
        hashInput ^= 0x40ff1cc64f6e67eeL;
        // Only the first call for an index decrypts; later calls return the cached string even if
        // hashInput differs, so the first key used for an index wins.
        if (decodedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory skf;
            try {
                cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                skf = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(DescriptorDecoder.decode("", (byte) 37, 65));
            }
            byte[] hash = new byte[8];
            hash[0] = (byte)(hashInput >>> 56);
            for (int i = 1; i < 8; i++) {
                hash[i] = (byte)(hashInput << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, skf.generateSecret(new DESKeySpec(hash)), new IvParameterSpec(new byte[8]));
            // The entry is Base64-decoded, decrypted and read as UTF-8; a wrong key surfaces as
            // BadPaddingException or InvalidKeyException to the caller.
            decodedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings2[index])), StandardCharsets.UTF_8);
        }
        return decodedCache[index];
    }

    /**
     * Resolves a static method of this class whose name is built from a byte array and whose
     * descriptor comes from DescriptorDecoder. It adapts the handle with asType when the requested
     * call type differs, then wraps it in a MutableCallSite. Lookup failures are wrapped in a
     * RuntimeException whose message carries the requested name and type.
     */
    private static Object bootstrap(MethodHandles.Lookup caller, String dynMethodName, MethodType type) {
        MethodHandle handle;
        try {
            String indyMethodName;
            String dynMethodSignature;
            indyMethodName = new String(new byte[] {97}, StandardCharsets.UTF_8);
            dynMethodSignature = DescriptorDecoder.unmask("", (byte) 39, 67);
            handle = caller.findStatic(GuardChecks.class, indyMethodName, MethodType.fromMethodDescriptorString(dynMethodSignature, GuardChecks.class.getClassLoader()));
            if (!type.equals(handle.type())) {
                handle = handle.asType(type);
            }
        } catch (Exception e) {
            throw new RuntimeException(MessageStringsJ.restore("", (byte) 39, 70) + dynMethodName + LinkErrorStrings.restore("", (byte) 39, 70) + type.toString(), e);
        }

        return new MutableCallSite(handle);
    }

    /**
     * Reflects AntiBotLogger.isEnabled() as last copied by update(); checkRule only counts hits
     * while this is true.
     */
    public static boolean isActive() {
        return activeFlag;
    }

    // Returns true once the rule's interval has passed; reaching the limit restarts the interval.
    public static boolean checkRule(byte id) {
        if (activeFlag) {
            long now = System.currentTimeMillis();
            if (now - encodedStrings[id] >= checkFlag) {
                if (rules[id].getAndIncrement() >= limits[id]) {
                    encodedStrings[id] = now;
                    rules[id].set(windowSeed);
                }

                return windowLength != 0;
            }
        }

        return windowMask != 0;
    }

    public static boolean isModeEnabled() {
        return modeFlag;
    }

    public static boolean isTraced() {
        return traceFlag;
    }

    public static int getSelectedMode() {
        return selectedMode;
    }

    public static boolean isAllowed(InetAddress address) {
        return hitResult != null && hitResult.contains(address) ? (copyStart & 1) != 0 : (capacity & 1) != 0;
    }

    /**
     * Must be called after settings change, since every getter here only returns what this method
     * last copied. Order matters: the blacklist dependency check runs before the list is built, so
     * a missing dependency turns blockFlag off and drops PluginHolder.
     */
    public static void update(AntiBotConfig config, boolean dev) {
        activeFlag = AntiBotLogger.isEnabled();
        modeFlag = GuardSettings.SECURITY.asBoolean();
        selectedMode = GuardSettings.MODE.asInt();
        // A negative MODE setting is replaced by the fixed fallback offsetBase.
        if (selectedMode < 0) {
            selectedMode = offsetBase;
        }

        String key = linkString0(keyInt, expiryDuration);
        blockFlag = GuardSettings.BLACKLIST.asBoolean();
        extraFlag = GuardSettings.WHITELIST.asBoolean();
        // The blacklist needs a class whose name is produced by linkString0; when that class is
        // absent the feature is switched off rather than left half-enabled.
        if (blockFlag && !ClassLookupHelper.isClassPresent(key, new String[entryFlag])) {
            // The warning is suppressed only when dev is true and the database type is
            // ProxyConstants.DEFAULT.
            if (config.getDatabase().getType() != ProxyConstants.DEFAULT || !dev) {
                AntiBotLogger.warn(linkString1(defaultBlocked & rejectFlag, blockedFlag) + key + linkString2(rejectedFlag & allowedFlag, loopbackFlag));
            }

            blockFlag = logFlag != 0;
        }

        if (blockFlag) {
            // Null entries are filtered out first, so a list that holds only nulls counts as empty
            // and takes the warning path.
            List blockedCountries = GuardSettings.BLACKLIST_ENTRIES.asList(new Object[logCode]).stream().filter(Objects::nonNull).collect(Collectors.toList());
            if (blockedCountries.isEmpty()) {
                AntiBotLogger.warn(linkString3(logSeed, sessionFlag));
                AntiBotLogger.warn(linkString4(entries2, fileFlag ^ fileMask));
                // An existing manager is cleared before the reference is dropped, so its loaded
                // entries are released even if something else still holds it.
                if (PluginHolder != null) {
                    PluginHolder.clear();
                }

                PluginHolder = null;
            } else {
                // The manager is created once and reused; later updates call load on the same
                // instance with the new entry list.
                if (PluginHolder == null) {
                    PluginHolder = new IpBlockManager(config);
                }

                PluginHolder.load(blockedCountries);
            }
        } else {
            if (PluginHolder != null) {
                PluginHolder.clear();
            }

            PluginHolder = null;
        }

        traceFlag = GuardSettings.TRACE.asBoolean();
        if (traceFlag) {
            // Mirrors the blacklist handling for hitResult: null entries are removed, an empty
            // list logs a warning and drops the manager, a non-empty one is loaded into a reused
            // or new manager.
            List tracedCountries = GuardSettings.TRACE_ENTRIES.asList(new Object[listSize2]).stream().filter(Objects::nonNull).collect(Collectors.toList());
            if (tracedCountries.isEmpty()) {
                AntiBotLogger.warn(linkString5(probeBase, emptySize ^ delayFlag));
                if (hitResult != null) {
                    hitResult.clear();
                }

                hitResult = null;
            } else {
                if (hitResult == null) {
                    hitResult = new IpBlockManager(config);
                }

                hitResult.load(tracedCountries);
            }
        } else {
            if (hitResult != null) {
                hitResult.clear();
            }

            hitResult = null;
        }

    }

    public static boolean isBlockEnabled() {
        return blockFlag;
    }

    public static boolean isExtraEnabled() {
        return extraFlag;
    }

    /**
     * Throws any Throwable, checked ones included, without wrapping; the generic T is erased, so
     * the compiler does not demand a throws clause. The declared return type only lets callers
     * write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T)t;
    }

    /**
     * Resolves its call site once and stores it in slot 0 of CallSiteCell.cells; a LinkageError is
     * stored too, so later calls rethrow the same error instead of retrying. invokeExact needs the
     * exact (int, long) String type, which is why both arguments are cast and stringCallType is
     * used to link the site.
     */
    private static String linkString0(int type, long hashValue) {
        GuardChecks.CallSiteCell cell = GuardChecks.CallSiteCell.cells.get(0);
        if (cell == null) {
            try {
                cell = GuardChecks.CallSiteCell.keep(0, GuardChecks.CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringCallType()), null);
            } catch (LinkageError error) {
                cell = GuardChecks.CallSiteCell.keep(0, null, error);
            }
        }

        try {
            MethodHandle target = ((CallSite)cell.get()).getTarget();
            return (String)target.invokeExact((int)type, (long)hashValue);
        } catch (Throwable t) {
            throw GuardChecks.CallSiteCell.pass(t);
        }
    }

    /**
     * Looks up the bootstrap method by bootstrapType and memoises it in slot 1, which every
     * linkString method shares. A reflective failure is converted to a LinkageError by failure, so
     * it too is stored and rethrown on each later call.
     */
    private static MethodHandle bootstrapHandle() {
        GuardChecks.CallSiteCell cell = GuardChecks.CallSiteCell.cells.get(1);
        if (cell == null) {
            try {
                cell = GuardChecks.CallSiteCell.keep(1, MethodHandles.lookup().findStatic(GuardChecks.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                cell = GuardChecks.CallSiteCell.keep(1, null, GuardChecks.CallSiteCell.failure(error));
            } catch (LinkageError error) {
                cell = GuardChecks.CallSiteCell.keep(1, null, error);
            }
        }

        return (MethodHandle)cell.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    private static MethodType stringCallType() {
        return MethodType.methodType(String.class, int.class, long.class);
    }

    /**
     * Same lazy link-and-invoke sequence as linkString0, using its own slot 2 so each message
     * string has its own call site.
     */
    private static String linkString1(int type, long hashValue) {
        GuardChecks.CallSiteCell cell = GuardChecks.CallSiteCell.cells.get(2);
        if (cell == null) {
            try {
                cell = GuardChecks.CallSiteCell.keep(2, GuardChecks.CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringCallType()), null);
            } catch (LinkageError error) {
                cell = GuardChecks.CallSiteCell.keep(2, null, error);
            }
        }

        try {
            MethodHandle target = ((CallSite)cell.get()).getTarget();
            return (String)target.invokeExact((int)type, (long)hashValue);
        } catch (Throwable t) {
            throw GuardChecks.CallSiteCell.pass(t);
        }
    }

    /**
     * Same lazy link-and-invoke sequence as linkString0, using slot 3.
     */
    private static String linkString2(int type, long hashValue) {
        GuardChecks.CallSiteCell cell = GuardChecks.CallSiteCell.cells.get(3);
        if (cell == null) {
            try {
                cell = GuardChecks.CallSiteCell.keep(3, GuardChecks.CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringCallType()), null);
            } catch (LinkageError error) {
                cell = GuardChecks.CallSiteCell.keep(3, null, error);
            }
        }

        try {
            MethodHandle target = ((CallSite)cell.get()).getTarget();
            return (String)target.invokeExact((int)type, (long)hashValue);
        } catch (Throwable t) {
            throw GuardChecks.CallSiteCell.pass(t);
        }
    }

    /**
     * Same lazy link-and-invoke sequence as linkString0, using slot 4.
     */
    private static String linkString3(int type, long hashValue) {
        GuardChecks.CallSiteCell cell = GuardChecks.CallSiteCell.cells.get(4);
        if (cell == null) {
            try {
                cell = GuardChecks.CallSiteCell.keep(4, GuardChecks.CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringCallType()), null);
            } catch (LinkageError error) {
                cell = GuardChecks.CallSiteCell.keep(4, null, error);
            }
        }

        try {
            MethodHandle target = ((CallSite)cell.get()).getTarget();
            return (String)target.invokeExact((int)type, (long)hashValue);
        } catch (Throwable t) {
            throw GuardChecks.CallSiteCell.pass(t);
        }
    }

    /**
     * Same lazy link-and-invoke sequence as linkString0, using slot 5; update() passes an XOR of
     * two fields as its long argument.
     */
    private static String linkString4(int type, long hashValue) {
        GuardChecks.CallSiteCell cell = GuardChecks.CallSiteCell.cells.get(5);
        if (cell == null) {
            try {
                cell = GuardChecks.CallSiteCell.keep(5, GuardChecks.CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringCallType()), null);
            } catch (LinkageError error) {
                cell = GuardChecks.CallSiteCell.keep(5, null, error);
            }
        }

        try {
            MethodHandle target = ((CallSite)cell.get()).getTarget();
            return (String)target.invokeExact((int)type, (long)hashValue);
        } catch (Throwable t) {
            throw GuardChecks.CallSiteCell.pass(t);
        }
    }

    /**
     * Same lazy link-and-invoke sequence as linkString0, using slot 6, the last index of the
     * seven-slot cells array.
     */
    private static String linkString5(int type, long hashValue) {
        GuardChecks.CallSiteCell cell = GuardChecks.CallSiteCell.cells.get(6);
        if (cell == null) {
            try {
                cell = GuardChecks.CallSiteCell.keep(6, GuardChecks.CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringCallType()), null);
            } catch (LinkageError error) {
                cell = GuardChecks.CallSiteCell.keep(6, null, error);
            }
        }

        try {
            MethodHandle target = ((CallSite)cell.get()).getTarget();
            return (String)target.invokeExact((int)type, (long)hashValue);
        } catch (Throwable t) {
            throw GuardChecks.CallSiteCell.pass(t);
        }
    }

    /**
     * Immutable holder for a resolved link result or the LinkageError that resolving it raised.
     * Slot 1 of cells holds the bootstrap handle; slots 0 and 2 to 6 hold one call site per
     * linkString method.
     */
    private static final class CallSiteCell {
        static final AtomicReferenceArray<GuardChecks.CallSiteCell> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        CallSiteCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet lets only the first thread fill a slot; reading the slot back means racing
         * threads all use that same cell, even if their own attempt produced a different result.
         */
        static GuardChecks.CallSiteCell keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new GuardChecks.CallSiteCell(value, error));
            return cells.get(index);
        }

        /**
         * A cell that stored an error throws that same instance on every access, so a failed link
         * fails the same way each time.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * Calls the bootstrap with lookup, name and type, and accepts the result only if it is a
         * CallSite whose target type equals the requested type in args[2]. Errors pass through
         * unchanged; any other throwable is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (result instanceof CallSite) {
                    if (!((CallSite)result).getTarget().type().equals(args[2])) {
                        throw new WrongMethodTypeException();
                    } else {
                        return result;
                    }
                } else {
                    throw new ClassCastException();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Requires a bootstrap whose first of at least two parameters is a Lookup, treats args[2]
         * as the result class, and passes the bootstrap's result through an identity handle of
         * that class, which checks it against that type.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                } else {
                    Class<?> type = (Class<?>) args[2];
                    return MethodHandles.identity(type).invoke(bootstrap.invokeWithArguments(args));
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps a reflective failure to the matching LinkageError: a LinkageError cause is returned
         * as is, IllegalAccessException becomes IllegalAccessError, NoSuchMethodException becomes
         * NoSuchMethodError, NoSuchFieldException becomes NoSuchFieldError, and anything else
         * becomes IncompatibleClassChangeError. The new error's cause is the original cause, or
         * the exception itself when there is none.
         */
        static LinkageError failure(ReflectiveOperationException error) {
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError)error.getCause();
            } else {
                LinkageError result = new IncompatibleClassChangeError(error.getMessage());
                if (error instanceof IllegalAccessException) {
                    result = new IllegalAccessError(error.getMessage());
                }

                if (error instanceof NoSuchMethodException) {
                    result = new NoSuchMethodError(error.getMessage());
                }

                if (error instanceof NoSuchFieldException) {
                    result = new NoSuchFieldError(error.getMessage());
                }

                result.initCause(error.getCause() == null ? error : error.getCause());
                return result;
            }
        }

        /**
         * Rethrows any throwable unwrapped through erasure, like rethrow, so checked exceptions
         * from invokeExact reach the linkString callers unchanged.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
