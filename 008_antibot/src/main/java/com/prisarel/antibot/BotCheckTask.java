/*
 * Runs on a java.util.Timer and, on each run, moves the statistics context between its current and
 * target channel modes, then rewrites the broadcast status text from live counters and asks for
 * the next mode. run reads the plugin's StatisticsContext and BroadcastHolder and updates the
 * owning BotCheckManager. The message prefixes and placeholder tags it uses come from a string
 * table decrypted on first use. The static initializer sets the index and key fields, then
 * initEncryptedStrings fills encryptedStrings. Each decryptSiteN links a call site to a(int, long)
 * through CallSiteLinkage, and a caches each result in decodedStrings.
 */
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
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Keeps the manager whose attempts field it resets and compares, and the plugin whose running
 * flag, statistics, cache and server status it reads on every run.
 */
class BotCheckTask extends TimerTask {
    /**
     * Passed to the manager's access methods, and its attempts field is written directly when a
     * defensive target is pending.
     */
    final BotCheckManager owner;
    final AntiBotPlugin plugin;

    BotCheckTask(BotCheckManager owner, AntiBotPlugin plugin) {
        this.owner = owner;
        this.plugin = plugin;
    }

    /**
     * One check cycle: the mode switch, then the status broadcast, then the mode request. All
     * three sit in one try block so a failure in any of them is only logged.
     */
    @Override
    public void run() {
        // cancel() stops all future runs of this task, so a plugin that is not running is never
        // checked again by this timer entry.
        if (!plugin.isRunning()) {
            cancel();
            return;
        }

        // Fetched before the try block so the catch clause can still log the context's text.
        StatisticsContext s = plugin.getStatisticsContext();
        BroadcastHolder bH = plugin.getBroadcastHolder();
        try {
            // current is reassigned below when a switch happens, so the broadcast and the request
            // step on this same run see the new mode.
            ChannelType current = s.getCurrentMode();
            ChannelType target = s.getTargetMode();
            // A locked current mode skips switching entirely, but the broadcast and request steps
            // still run.
            if (!current.isLocked()) {
                // While a defensive target is waiting, the manager's attempts counter is reset on
                // every run, including runs where the switch is still held back.
                if (target != null && target.isDefensive()) {
                    owner.attempts = attemptsReset;
                    // A lock time of zero lets the switch go ahead. Otherwise the target stays
                    // pending and a later run tries again.
                    if (s.getLockTime() == 0L) {
                        current = target;
                        s.setCurrentMode(target);
                        // The log line is a decrypted prefix followed by the current time.
                        // timeFormatFlag becomes the boolean second argument of formatDate.
                        ConsoleLogger.info(decryptSite0(switchMessageIndex, switchMessageKey ^ BotCheckTask.switchMessageMask)
                                + DurationFormatter.formatDate(System.currentTimeMillis(), timeFormatFlag != 0));
                        // The template gets a fresh array of switchArgsCount null elements.
                        bH.broadcast(MessageTemplates.SWITCHED.format(new Object[switchArgsCount]));
                        // The manager receives the mode that has just become current.
                        BotCheckManager.access$300(owner, plugin, current);
                    }
                } else if (current.isDefensive()) {
                    BotCheckManager.access$200(owner);
                    // When attempts reaches maxAttempts or more, connection data is gathered from
                    // the context and passed to the manager.
                    if (owner.attempts >= maxAttempts) {
                        ConnectionInfo data = s.collectConnectionInfo(plugin);
                        BotCheckManager.access$400(owner, plugin, data);
                    }
                }
            }
            // The status text is rebuilt only when the holder reports a nonzero size and the
            // context agrees to a broadcast on this run.
            if (bH.size() != 0 && s.shouldBroadcast()) {
                ConnectionCache cache = plugin.getConnectionCache();
                // The cast to long comes before the multiplication, so a large interval cannot
                // overflow int. For example, an interval of 30 with unitMillis of 1000 gives 30000
                // milliseconds before formatting.
                String formatted = DurationFormatter.formatDuration((long) cache.getInterval() * SessionSettings.unitMillis);
                MetricsTracker metrics = s.getMetrics();
                // The current mode picks the active or normal template. Each replace swaps every
                // literal occurrence of a decrypted tag for a live value, in the order written. If
                // a value inserted early contains a later tag's text, that text is replaced too.
                bH.update((current.isDefensive()
                        ? MessageTemplates.ACTIVE_STATUS.format(new Object[BotCheckTask.activeArgsCount])
                        : MessageTemplates.NORMAL_STATUS.format(new Object[inactiveArgsCount]))
                        .replace(decryptSite11(modeTagIndex, modeTagKey ^ modeTagMask), current.getDisplayName())
                        .replace(decryptSite10(rateTagIndex, rateTagKey), s.getRateText())
                        .replace(decryptSite9(peakTagIndex, peakTagKey ^ peakTagMask), s.getPeakText())
                        .replace(decryptSite8(BotCheckTask.totalTagIndex, totalTagKey ^ totalTagMask), s.getTotalText())
                        .replace(decryptSite7(blockedTagIndex, blockedTagKey ^ blockedTagMask),
                                TextConstants.formatLong(s.getBlockedCounter().get()))
                        .replace(decryptSite6(onlineTagIndex & onlineTagFilter, onlineTagKey),
                                TextConstants.formatLong(plugin.getServerStatus().getOnline()))
                        .replace(decryptSite5(cacheSizeTagIndex, cacheSizeTagKey ^ cacheSizeTagMask),
                                TextConstants.formatLong(cache.getSize()))
                        .replace(decryptSite4(intervalTagIndex, intervalTagKey ^ intervalTagMask), formatted)
                        .replace(decryptSite3(usageTagIndex & usageTagFilter, usageTagKey), metrics.getUsage())
                        .replace(decryptSite2(limitTagIndex, limitTagKey), metrics.getLimit())
                        .replace(decryptSite1(summaryTagIndex, summaryTagKey ^ summaryTagMask), s.getSummaryText())
                );
            }

            // switchDenied is chosen when the current mode is locked or no target exists;
            // otherwise switchAllowed is chosen. Only a nonzero choice leads to a request below.
            int canSwitch = !current.isLocked() && target != null ? switchAllowed : switchDenied;
            // With auto-switch on, an allowed target is requested whatever its level. With it off,
            // only a step to a higher level is requested. For example, current level 1 with target
            // level 2 requests it, while target level 0 does not.
            if (s.isAutoSwitch()) {
                if (canSwitch != 0) {
                    s.requestMode(target);
                }
            } else if (canSwitch != 0 && target.getLevel() > current.getLevel()) {
                s.requestMode(target);
            }
        } catch (Exception e) {
            // The exception is logged and not rethrown. An exception escaping TimerTask.run would
            // end the Timer's thread and every task on it.
            ConsoleLogger.error(decryptSite12(errorIndex, errorKey ^ errorMask) + Sanitizer.strip(s.toString()), e);
        }
    }

    /**
     * Written into owner.attempts each time a defensive target is pending.
     */
    static int attemptsReset = Integer.reverse(0);
    /**
     * Index and key for the switch log prefix. Like most tag fields below, the key is XORed with
     * its mask to form the k argument of a decryptSite method.
     */
    static int switchMessageIndex;
    static long switchMessageKey;
    static long switchMessageMask;
    /**
     * Nonzero selects the true form of formatDate's second argument.
     */
    static int timeFormatFlag;
    static int switchArgsCount;
    /**
     * Threshold the manager's attempts counter must reach before connection data is collected.
     */
    static int maxAttempts;
    static int activeArgsCount;
    static int inactiveArgsCount;
    /**
     * Each placeholder tag has an index and a key, plus either a mask XORed into the key or a
     * filter ANDed with the index. They are passed as the two arguments of one decryptSiteN call
     * in run.
     */
    static int modeTagIndex;
    static long modeTagKey;
    static long modeTagMask;
    static int rateTagIndex;
    static long rateTagKey;
    static int peakTagIndex;
    static long peakTagKey;
    static long peakTagMask;
    static int totalTagIndex;
    static long totalTagKey;
    static long totalTagMask;
    static int blockedTagIndex;
    static long blockedTagKey;
    static long blockedTagMask;
    /**
     * The online and usage tags use a filter on the index instead of a mask on the key.
     */
    static int onlineTagIndex;
    static int onlineTagFilter;
    static long onlineTagKey;
    static int cacheSizeTagIndex;
    static long cacheSizeTagKey;
    static long cacheSizeTagMask;
    static int intervalTagIndex;
    static long intervalTagKey;
    static long intervalTagMask;
    static int usageTagIndex;
    static int usageTagFilter;
    static long usageTagKey;
    static int limitTagIndex;
    static long limitTagKey;
    static int summaryTagIndex;
    static long summaryTagKey;
    static long summaryTagMask;
    /**
     * The two values run picks between for canSwitch.
     */
    static int switchAllowed;
    static int switchDenied;
    static int errorIndex;
    static long errorKey;
    static long errorMask;
    /**
     * Length of decodedStrings, the cache a fills by index.
     */
    static int decodedCount;
    /**
     * Length of encryptedStrings, the table initEncryptedStrings writes.
     */
    static int stringCount;
    /**
     * Set inside initEncryptedStrings and combined there with a constant to form the table key.
     */
    static long seedKey;
    /**
     * Base64 ciphertexts that a decodes by index.
     */
    static String[] encryptedStrings;
    /**
     * Plaintext cache. A null slot means that index has not been decrypted yet.
     */
    static String[] decodedStrings;

    static {
        // The form x >>> n | x << -n is a right rotation of x by n bits, because Java uses only
        // the low five bits of an int shift distance. The form ~n + 1 equals -n, so both spellings
        // rotate the same way.
        switchMessageIndex = (0 >>> 92 | 0 << ~92 + 1) & ~0;
        // Long.reverse mirrors the bit order of the literal. Several fields below repeat the same
        // key and mask expressions, so they hold equal values.
        switchMessageKey = Long.reverse(6760162097128956924L);
        switchMessageMask = Long.reverse(-5620492334958379008L);
        timeFormatFlag = (0 >>> 143 | 0 << ~143 + 1) & ~0;
        switchArgsCount = 0 >>> 252 | 0 << ~252 + 1;
        // Integer.reverse mirrors all 32 bits of the literal.
        maxAttempts = Integer.reverse(159383552);
        activeArgsCount = 0 >>> 130 | 0 << ~130 + 1;
        inactiveArgsCount = (0 >>> 176 | 0 << ~176 + 1) & ~0;
        modeTagIndex = (524288 >>> 211 | 524288 << -211) & ~0;
        modeTagKey = Long.reverse(6760162097128956924L);
        modeTagMask = Long.reverse(-5620492334958379008L);
        rateTagIndex = Integer.reverse(1073741824);
        rateTagKey = Long.reverse(-1166173247043116036L);
        peakTagIndex = Integer.reverse(-1073741824);
        peakTagKey = Long.reverse(6760162097128956924L);
        peakTagMask = Long.reverse(-5620492334958379008L);
        totalTagIndex = 1073741824 >>> 124 | 1073741824 << -124;
        totalTagKey = Long.reverse(6760162097128956924L);
        totalTagMask = Long.reverse(-5620492334958379008L);
        blockedTagIndex = Integer.reverse(-1610612736);
        blockedTagKey = Long.reverse(6760162097128956924L);
        blockedTagMask = Long.reverse(-5620492334958379008L);
        onlineTagIndex = Integer.reverse(1610612736);
        onlineTagFilter = Integer.reverse(-1);
        onlineTagKey = Long.reverse(-1166173247043116036L);
        cacheSizeTagIndex = (29360128 >>> 118 | 29360128 << -118) & ~0;
        cacheSizeTagKey = Long.reverse(6760162097128956924L);
        cacheSizeTagMask = Long.reverse(-5620492334958379008L);
        intervalTagIndex = 256 >>> 5 | 256 << ~5 + 1;
        intervalTagKey = Long.reverse(6760162097128956924L);
        intervalTagMask = Long.reverse(-5620492334958379008L);
        usageTagIndex = 18432 >>> 203 | 18432 << -203;
        usageTagFilter = Integer.reverse(-1);
        usageTagKey = Long.reverse(-1166173247043116036L);
        limitTagIndex = Integer.reverse(1342177280);
        limitTagKey = Long.reverse(-1166173247043116036L);
        summaryTagIndex = Integer.reverse(-805306368);
        summaryTagKey = Long.reverse(6760162097128956924L);
        summaryTagMask = Long.reverse(-5620492334958379008L);
        switchAllowed = Integer.reverse(Integer.MIN_VALUE);
        switchDenied = 0 >>> 77 | 0 << -77;
        errorIndex = Integer.reverse(805306368);
        errorKey = Long.reverse(6760162097128956924L);
        errorMask = Long.reverse(-5620492334958379008L);
        decodedCount = 13312 >>> 10 | 13312 << -10;
        stringCount = 52 >>> 194 | 52 << -194;

        // Both arrays must exist before initEncryptedStrings runs, because it writes
        // encryptedStrings by index and a reads decodedStrings.
        decodedStrings = new String[decodedCount];
        encryptedStrings = new String[stringCount];
        // Any throwable raised here propagates out of the static initializer and stops the class
        // from initializing.
        initEncryptedStrings();
    }

    // Fills the table of encrypted strings that a(int, long) decrypts on demand.
    static void initEncryptedStrings() {
        try {
            // The seed is stored in the static field before being mixed with the constant.
            seedKey = 4595491183783250874L;
            long keyPart = seedKey ^ 0xeb91f17cf26edaccL;
            Cipher cipherInstance = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactoryInstance = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            // Splits keyPart into eight bytes, most significant first. Shifting left by 8i and
            // then unsigned-right by 56 isolates byte i. For example, 0x0102030405060708L becomes
            // {1, 2, 3, 4, 5, 6, 7, 8}.
            byte[] keyMaterial = new byte[]{(byte)(keyPart >>> 56), (byte)(keyPart << 8 >>> 56), (byte)(keyPart << 16 >>> 56), (byte)(keyPart << 24 >>> 56), (byte)(keyPart << 32 >>> 56), (byte)(keyPart << 40 >>> 56), (byte)(keyPart << 48 >>> 56), (byte)(keyPart << 56 >>> 56)};
            // DESKeySpec reads the first eight bytes of the array as the key.
            SecretKey secretKey = keyFactoryInstance.generateSecret(new DESKeySpec(keyMaterial));
            // The IV is eight zero bytes, and a builds the same one, so both use identical
            // parameters.
            IvParameterSpec ivSpec = new IvParameterSpec(new byte[8]);
            cipherInstance.init(Cipher.DECRYPT_MODE, secretKey, ivSpec);
            // The loop runs index from 0 up to realCount minus 1, and each index selects one case
            // of the switch.
            int realCount = 1;
            int index = 0;
            while (index < realCount) {
                switch (index) {
                    case 0:
                        // Slots 0 through 12 are assigned in order. Each value comes from a
                        // decoder call with a byte and an int argument.
                        encryptedStrings[0] = PrimaryDecoder.decodeBeta("", (byte) 126, 66);
                        encryptedStrings[1] = MessageDecoder.decodeAlpha("", (byte) 126, 65);
                        encryptedStrings[2] = TextDecoder.decodeZeta("", (byte) 126, 70);
                        encryptedStrings[3] = ConfigStrings.decodeDelta("", (byte) 126, 68);
                        encryptedStrings[4] = BlockDecoder.decodeZeta("", (byte) 126, 70);
                        encryptedStrings[5] = MessageDecoder.decodeEpsilon("", (byte) 126, 69);
                        encryptedStrings[6] = PrimaryDecoder.decodeBeta("", (byte) 126, 66);
                        encryptedStrings[7] = DescriptorDecoder.decodeDelta("", (byte) 126, 68);
                        encryptedStrings[8] = LabelDecoder.decodeEpsilon("", (byte) 126, 69);
                        encryptedStrings[9] = MessageDecoder.decodeZeta("", (byte) 126, 70);
                        encryptedStrings[10] = ChainDecoder.decodeGamma("", (byte) 126, 67);
                        encryptedStrings[11] = ChainDecoder.decodeAlpha("", (byte) 126, 65);
                        encryptedStrings[12] = TableDecoder.decodeBeta("", (byte) 126, 66);
                        break;
                    case 1:
                        encryptedStrings[0] = PairDecoder.decodeEpsilon("", (byte) 126, 69);
                        encryptedStrings[1] = ChainDecoder.decodeBeta("", (byte) 126, 66);
                        encryptedStrings[2] = CountDecoder.decodeEpsilon("", (byte) 126, 69);
                        encryptedStrings[3] = MaskDecoder.decodeBeta("", (byte) 126, 66);
                        encryptedStrings[4] = ConfigStrings.decodeDelta("", (byte) 126, 68);
                        encryptedStrings[5] = LabelDecoder.decodeDelta("", (byte) 126, 68);
                        encryptedStrings[6] = MessageDecoder.decodeZeta("", (byte) 126, 70);
                        encryptedStrings[7] = ChainDecoder.decodeEpsilon("", (byte) 126, 69);
                        encryptedStrings[8] = PrimaryDecoder.decodeBeta("", (byte) 126, 66);
                        encryptedStrings[9] = RotationDecoder.decodeGamma("", (byte) 126, 67);
                        encryptedStrings[10] = PrimaryDecoder.decodeEpsilon("", (byte) 126, 69);
                        encryptedStrings[11] = PrimaryDecoder.decodeDelta("", (byte) 126, 68);
                        encryptedStrings[12] = BlockDecoder.decodeBeta("", (byte) 126, 66);
                        break;
                    case 2:
                        encryptedStrings[0] = ExceptionStrings.decodeZeta("", (byte) 126, 70);
                        break;
                    case 4:
                        encryptedStrings[0] = CountDecoder.decodeEpsilon("", (byte) 126, 69);
                        break;
                    default:
                        break;
                }
                index++;
            }
        } catch (Throwable t) { throw rethrow(t); }
    }

    // Decrypts the string at the given index once and caches it; the bootstrap finds this method by its name.
    private static String a(int index, long k) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The DES key is k XORed with 0x4d and with the same constant initEncryptedStrings uses.
        // Different k values therefore give different keys.
        long key = k ^ 0x4dL ^ 0xeb91f17cf26edaccL;
        // The first call for an index decrypts and stores the result. Later calls return the
        // stored string and never use k again. The check and the store take no lock.
        if (decodedStrings[index] == null) {
            Cipher cipherInstance;
            SecretKeyFactory keyFactoryInstance;
            try {
                cipherInstance = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactoryInstance = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // A failure to obtain the cipher or the key factory becomes a RuntimeException
                // with a decoded message, so callers see no checked exception here.
                throw new RuntimeException(CountDecoder.decodeAlpha("", (byte) 94, 65));
            }
            // Same big-endian byte split as in initEncryptedStrings, applied to the derived key.
            byte[] keyMaterial = new byte[]{(byte)(key >>> 56), (byte)(key << 8 >>> 56), (byte)(key << 16 >>> 56), (byte)(key << 24 >>> 56), (byte)(key << 32 >>> 56), (byte)(key << 40 >>> 56), (byte)(key << 48 >>> 56), (byte)(key << 56 >>> 56)};
            SecretKey secretKey = keyFactoryInstance.generateSecret(new DESKeySpec(keyMaterial));
            IvParameterSpec ivSpec = new IvParameterSpec(new byte[8]);
            cipherInstance.init(Cipher.DECRYPT_MODE, secretKey, ivSpec);
            // Base64-decodes the slot's ciphertext, decrypts it with doFinal and reads the
            // plaintext as UTF-8.
            decodedStrings[index] = new String(cipherInstance.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    /**
     * T is inferred as an unchecked type at the call site, so a checked throwable is thrown
     * without a throws clause. Declaring a return type lets callers write throw rethrow(t), which
     * reads as a statement that always ends.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable f) throws T {
        throw (T)f;
    }

    /**
     * Stores, per slot, either a linked value or the LinkageError that linking produced. Slot 1
     * holds the bootstrap handle. Slot 0 holds decryptSite0's call site, and slots 2 to 13 hold
     * those of decryptSite1 to decryptSite12.
     */
    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<CallSiteLinkage>(14);
        /**
         * Null when error is set.
         */
        final Object value;
        /**
         * Null after a successful link. When set, get throws it.
         */
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet keeps only the first result stored in a slot. A thread that loses the race
         * gets the winner's entry back from get(slot). A cached failure is therefore thrown again
         * on every later call instead of retried.
         */
        static CallSiteLinkage keep(int slot, Object value, LinkageError error) {
            cells.compareAndSet(slot, null, new CallSiteLinkage(value, error));
            return cells.get(slot);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Calls the bootstrap with the lookup, name and type. The result must be a CallSite whose
         * target type equals arguments[2]; otherwise ClassCastException or
         * WrongMethodTypeException is raised. Errors pass through unchanged, and any other
         * throwable is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object ... arguments) {
            try {
                Object value = bootstrap.invokeWithArguments(arguments);
                if (!(value instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)value).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return value;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError((Throwable)t);
            }
        }

        /**
         * Requires a bootstrap with at least two parameters whose first is MethodHandles.Lookup.
         * The identity handle of the class in arguments[2] then casts the bootstrap's result to
         * that class.
         */
        static Object constant(MethodHandle bootstrap, Object ... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError((Throwable)t);
            }
        }

        /**
         * A LinkageError cause is returned as it is. Otherwise the reflective exception maps to
         * IllegalAccessError, NoSuchMethodError or NoSuchFieldError, defaulting to
         * IncompatibleClassChangeError. The new error's cause is the original cause, or the
         * exception itself when it has none.
         */
        static LinkageError failure(ReflectiveOperationException failure) {
            if (failure.getCause() instanceof LinkageError) {
                return (LinkageError)failure.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(failure.getMessage());
            if (failure instanceof IllegalAccessException) {
                error = new IllegalAccessError(failure.getMessage());
            }
            if (failure instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(failure.getMessage());
            }
            if (failure instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(failure.getMessage());
            }
            error.initCause(failure.getCause() == null ? failure : failure.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as rethrow. The decryptSite methods use it so exceptions from
         * invokeExact, including those from a, reach run unchanged.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T)throwable;
        }
    }

    // Links a call site to the string decryption method a(int, long).
    static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // Looks up a static method of this class from a one-byte name and a method descriptor
            // decoded through this class's loader.
            MethodHandle target = lookup.findStatic(
                BotCheckTask.class,
                new String(new byte[]{97}, StandardCharsets.UTF_8),
                MethodType.fromMethodDescriptorString(ErrorStrings.decodeZeta("", (byte) 8, 70), BotCheckTask.class.getClassLoader())
            );
            // asType adapts the found handle to the requested type, and the MutableCallSite
            // carries that handle as its target.
            return new MutableCallSite(target.asType(type));
        } catch (Exception e) {
            // Any lookup or adaptation failure is rethrown with the requested name and type in its
            // message.
            throw new RuntimeException(Decryptor.decodeZeta("", (byte) 8, 70) + name + BitDecoder.decodeGamma("", (byte) 8, 67) + type.toString(), e);
        }
    }

    /**
     * Matches bootstrap's parameter list of Lookup, String and MethodType, with an Object return.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    /**
     * The (int, long) to String type that site compares each call-site target against, matching
     * a's parameters.
     */
    private static MethodType decryptSiteType() {
        return MethodType.methodType(String.class, new Class[]{int.class, long.class});
    }

    /**
     * Looked up once and cached in slot 1, whether the lookup succeeds or fails. A
     * ReflectiveOperationException is first converted by failure.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(BotCheckTask.class, "", BotCheckTask.bootstrapType()), null);
            } catch (ReflectiveOperationException failure) {
                linkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(failure));
            } catch (LinkageError failure) {
                linkage = CallSiteLinkage.keep(1, null, failure);
            }
        }
        return (MethodHandle)linkage.get();
    }

    /**
     * Serves the switch log prefix. The first call links slot 0 through site, and every call
     * invokes the target with invokeExact. The String cast and the int and long arguments must
     * match decryptSiteType exactly, or invokeExact throws WrongMethodTypeException.
     */
    private static String decryptSite0(int cipherIndex, long k) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(0, CallSiteLinkage.site(BotCheckTask.bootstrapHandle(), MethodHandles.lookup(), "", BotCheckTask.decryptSiteType()), null);
            } catch (LinkageError failure) {
                linkage = CallSiteLinkage.keep(0, null, failure);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(cipherIndex, k);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Slot 2. Decrypts the summary tag, the last replacement in run.
     */
    private static String decryptSite1(int cipherIndex, long k) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(2, CallSiteLinkage.site(BotCheckTask.bootstrapHandle(), MethodHandles.lookup(), "", BotCheckTask.decryptSiteType()), null);
            } catch (LinkageError failure) {
                linkage = CallSiteLinkage.keep(2, null, failure);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(cipherIndex, k);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Slot 3. Decrypts the limit tag. Its key reaches a without a mask.
     */
    private static String decryptSite2(int cipherIndex, long k) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(3, CallSiteLinkage.site(BotCheckTask.bootstrapHandle(), MethodHandles.lookup(), "", BotCheckTask.decryptSiteType()), null);
            } catch (LinkageError failure) {
                linkage = CallSiteLinkage.keep(3, null, failure);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(cipherIndex, k);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Slot 4. Decrypts the usage tag. Its index arrives already ANDed with usageTagFilter.
     */
    private static String decryptSite3(int cipherIndex, long k) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(4, CallSiteLinkage.site(BotCheckTask.bootstrapHandle(), MethodHandles.lookup(), "", BotCheckTask.decryptSiteType()), null);
            } catch (LinkageError failure) {
                linkage = CallSiteLinkage.keep(4, null, failure);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(cipherIndex, k);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Slot 5. Decrypts the interval tag, which is replaced with the formatted cache duration.
     */
    private static String decryptSite4(int cipherIndex, long k) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(5, CallSiteLinkage.site(BotCheckTask.bootstrapHandle(), MethodHandles.lookup(), "", BotCheckTask.decryptSiteType()), null);
            } catch (LinkageError failure) {
                linkage = CallSiteLinkage.keep(5, null, failure);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(cipherIndex, k);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Slot 6. Decrypts the cache-size tag.
     */
    private static String decryptSite5(int cipherIndex, long k) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(6, CallSiteLinkage.site(BotCheckTask.bootstrapHandle(), MethodHandles.lookup(), "", BotCheckTask.decryptSiteType()), null);
            } catch (LinkageError failure) {
                linkage = CallSiteLinkage.keep(6, null, failure);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(cipherIndex, k);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Slot 7. Decrypts the online-count tag. Its index is filtered and its key is not masked.
     */
    private static String decryptSite6(int cipherIndex, long k) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(7);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(7, CallSiteLinkage.site(BotCheckTask.bootstrapHandle(), MethodHandles.lookup(), "", BotCheckTask.decryptSiteType()), null);
            } catch (LinkageError failure) {
                linkage = CallSiteLinkage.keep(7, null, failure);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(cipherIndex, k);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Slot 8. Decrypts the blocked-count tag, which is replaced with the blocked counter's current
     * value.
     */
    private static String decryptSite7(int cipherIndex, long k) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(8);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(8, CallSiteLinkage.site(BotCheckTask.bootstrapHandle(), MethodHandles.lookup(), "", BotCheckTask.decryptSiteType()), null);
            } catch (LinkageError failure) {
                linkage = CallSiteLinkage.keep(8, null, failure);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(cipherIndex, k);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Slot 9. Decrypts the total tag.
     */
    private static String decryptSite8(int cipherIndex, long k) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(9);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(9, CallSiteLinkage.site(BotCheckTask.bootstrapHandle(), MethodHandles.lookup(), "", BotCheckTask.decryptSiteType()), null);
            } catch (LinkageError failure) {
                linkage = CallSiteLinkage.keep(9, null, failure);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(cipherIndex, k);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Slot 10. Decrypts the peak tag.
     */
    private static String decryptSite9(int cipherIndex, long k) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(10);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(10, CallSiteLinkage.site(BotCheckTask.bootstrapHandle(), MethodHandles.lookup(), "", BotCheckTask.decryptSiteType()), null);
            } catch (LinkageError failure) {
                linkage = CallSiteLinkage.keep(10, null, failure);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(cipherIndex, k);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Slot 11. Decrypts the rate tag, using an unmasked key.
     */
    private static String decryptSite10(int cipherIndex, long k) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(11);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(11, CallSiteLinkage.site(BotCheckTask.bootstrapHandle(), MethodHandles.lookup(), "", BotCheckTask.decryptSiteType()), null);
            } catch (LinkageError failure) {
                linkage = CallSiteLinkage.keep(11, null, failure);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(cipherIndex, k);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Slot 12. Decrypts the mode tag, the first replacement applied to the template.
     */
    private static String decryptSite11(int cipherIndex, long k) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(12);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(12, CallSiteLinkage.site(BotCheckTask.bootstrapHandle(), MethodHandles.lookup(), "", BotCheckTask.decryptSiteType()), null);
            } catch (LinkageError failure) {
                linkage = CallSiteLinkage.keep(12, null, failure);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(cipherIndex, k);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Slot 13. Decrypts the error prefix logged by run's catch clause. A linking failure here is
     * thrown from inside that catch clause.
     */
    private static String decryptSite12(int cipherIndex, long k) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(13);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(13, CallSiteLinkage.site(BotCheckTask.bootstrapHandle(), MethodHandles.lookup(), "", BotCheckTask.decryptSiteType()), null);
            } catch (LinkageError failure) {
                linkage = CallSiteLinkage.keep(13, null, failure);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(cipherIndex, k);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }
}
