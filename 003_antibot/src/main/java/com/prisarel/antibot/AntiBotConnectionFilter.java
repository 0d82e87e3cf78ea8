/*
 * Decides, per incoming socket address, whether a connection falls into a case the filter marks
 * true, using per-address ThrottleGate entries, the JoinTracker's current BotProfile,
 * AntiBotGuard2 state and the SessionRegistry3 session lookup. Connection threads call
 * shouldAllowConnection and recordAccess while a scheduled task prunes the shared concurrent map
 * of gates. Addresses hit in attack-type cases are also appended to the ProcessScanner store when
 * both the config log switch and the store are enabled. Log message fragments are produced lazily
 * through cached call sites that decrypt strings from a static table filled during class
 * initialization.
 */
package com.prisarel.antibot;

import java.io.File;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Function;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class AntiBotConnectionFilter {

    // Result flags, log string indices and keys used by the connection checks
    private static int blockedFlag = 1;
    private static int defaultAllowFlag = 0;
    private static int nonInetFlag = 0;
    private static int guardAttackFlag = 1;
    private static int unknownAddressFlag = 1;
    private static int unresolvedFlag = 0;
    private static int notInetFlag = 0;
    private static int logByteA = 2;
    private static int logIndexA = 0;
    private static long logKeyA = Long.reverse(-6460629955484429238L);
    private static long logMaskA = Long.reverse(2161727821137838080L);
    private static int logIndexB = 1;
    private static long logKeyB = Long.reverse(-6460629955484429238L);
    private static long logMaskB = Long.reverse(2161727821137838080L);
    private static int logArgCountA = 0;
    private static int blockedAfterLogFlag = 1;
    private static int logByteB = 2;
    private static int logIndexC = 2;
    private static long logKeyC = Long.reverse(-6460629955484429238L);
    private static long logMaskC = Long.reverse(2161727821137838080L);
    private static int logIndexD = 3;
    private static long logKeyD = Long.reverse(-6460629955484429238L);
    private static long logMaskD = Long.reverse(2161727821137838080L);
    private static int blockedLogArgs = 0;
    private static int cachedBlockFlag = 1;
    private static int rateFlagA = 1;
    private static int rateLimitedFlag = 1;
    private static int logByteC = 2;
    private static int logIndexE = 4;
    private static long logKeyE = Long.reverse(-6460629955484429238L);
    private static long logMaskE = Long.reverse(2161727821137838080L);
    private static int logIndexF = 5;
    private static long logKeyF = Long.reverse(-6460629955484429238L);
    private static long logMaskF = Long.reverse(2161727821137838080L);
    private static int logArgCountB = 0;
    private static int blockRecordedFlag = 1;
    private static int unlistedFlag = 0;
    private static int inactiveAcquireFlag = 0;
    private static long windowScale = 1000L;
    private static int removeTrueFlag = 1;
    private static int removeFalseFlag = 0;
    /**
     * Sizes of the two string tables; they must cover every log index used by the checks (0
     * through 5), or a lookup past the end throws.
     */
    private static int decodedCount = 6;
    private static int encodedCount = 6;
    /**
     * Both the first delay and the repeat period of the cleanup task, read as seconds by the
     * constructor's schedule call.
     */
    private static long initialDelay = 15L;
    private static long cleanupPeriod = 15L;
    /**
     * Set during initEncodedStrings and mixed with a fixed constant to form that method's key;
     * nothing else in the shown code reads it.
     */
    private static long cipherKey;
    /**
     * Per-index cache of decrypted strings; a null slot means that index has not been decrypted
     * yet.
     */
    private static String[] decodedStrings;
    private static String[] encodedStrings;

    /**
     * One throttle gate per formatted address, shared by connection threads and the scheduled
     * cleanup, hence the concurrent map.
     */
    private final Map<String, ThrottleGate> entries = new ConcurrentHashMap<>();
    private final ProcessScanner store;
    private final JoinTracker tracker;
    private final SessionRegistry3 blockList;
    /**
     * Kept as a field so every computeIfAbsent call reuses one factory; a new gate is only built
     * when the address has no entry.
     */
    private final Function<String, ThrottleGate> entryFactory = address -> new ThrottleGate();

    static {
        // Runs after the count fields above are assigned, because static initialization follows
        // source order; placed earlier, both counts would still be 0 and initEncodedStrings would
        // fail writing slot 0.
        decodedStrings = new String[decodedCount];
        encodedStrings = new String[encodedCount];
        initEncodedStrings();
    }

    public ProcessScanner getStore() {
        return store;
    }

    /**
     * Creates the gate on first sight, stamps it with the current time, then adds the raw address
     * to the store only when both logging switches are on.
     */
    public void recordAccess(String address) {
        this.entries.computeIfAbsent(address, this.entryFactory).markSeen(System.currentTimeMillis());
        if (AntiBotConfig.logEnabled.isEnabled() && this.store.isEnabled()) {
            this.store.addEntry(address);
        }
    }

    /**
     * Drops the address's gate; the next check for it starts from a freshly built gate.
     */
    public void forget(String address) {
        this.entries.remove(address);
    }

    /**
     * Returns true only when a gate exists for the address and it is throttled; an unknown address
     * gives false.
     */
    public boolean isCachedAllowed(String address) {
        ThrottleGate entry = this.entries.get(address);
        return entry != null && entry.throttled ? (AntiBotConnectionFilter.blockedFlag & 1) != 0 : (AntiBotConnectionFilter.defaultAllowFlag & 1) != 0;
    }

    /**
     * Returns a flag chosen by a fixed order of cases: non-inet address, guard mode, attack
     * profile, throttled gate, rate acquisition, suspect session, and finally the inactive-profile
     * acquisition. The tracker is refreshed first so every later profile read sees current state.
     */
    public boolean shouldAllowConnection(SocketAddress socketAddress) {
        this.tracker.refresh();
        // Any non-InetSocketAddress gives false, which also makes the casts below safe.
        if (!(socketAddress instanceof InetSocketAddress)) {
            return AntiBotConnectionFilter.nonInetFlag != 0;
        }
        // With the guard enabled the per-address gates are never consulted: an ATTACK profile
        // gives true, attack mode depends on the host block list, and anything else gives false.
        if (AntiBotGuard2.isEnabled()) {
            if (this.tracker.getProfile() == BotProfile.ATTACK) {
                return AntiBotConnectionFilter.guardAttackFlag != 0;
            }
            // An address the guard does not list as blocked gives true; a listed one gives false.
            if (AntiBotGuard2.isAttackMode()) {
                return !AntiBotGuard2.isBlockedHost(((InetSocketAddress) socketAddress).getAddress()) ? (AntiBotConnectionFilter.unknownAddressFlag & 1) != 0 : (AntiBotConnectionFilter.unresolvedFlag & 1) != 0;
            }
            return AntiBotConnectionFilter.notInetFlag != 0;
        }
        // An inactive profile is promoted to MONITOR once the tracker counter exceeds idleLimit,
        // e.g. a counter of 51 against a limit of 50; the promoted value is stored and used by the
        // checks below.
        BotProfile profile = this.tracker.getProfile();
        if (!profile.isActive()) {
            if (this.tracker.getCounter().get() > AntiBotConfig.idleLimit.get()) {
                profile = BotProfile.MONITOR;
                this.tracker.setProfile(profile);
            }
        } else if (profile == BotProfile.ATTACK) {
            this.tracker.recordJoin();
            if (AntiBotGuard2.checkRateLimit((byte) AntiBotConnectionFilter.logByteA)) {
                // The message is two decrypted fragments around the socket address; checkRateLimit
                // with channel 2 limits how often it is logged.
                Logger2.log(AntiBotConnectionFilter.linkSite0(AntiBotConnectionFilter.logIndexA, AntiBotConnectionFilter.logKeyA ^ AntiBotConnectionFilter.logMaskA) + socketAddress + AntiBotConnectionFilter.linkSite1(AntiBotConnectionFilter.logIndexB, AntiBotConnectionFilter.logKeyB ^ AntiBotConnectionFilter.logMaskB), new Object[AntiBotConnectionFilter.logArgCountA]);
            }
            if (AntiBotConfig.logEnabled.isEnabled() && this.store.isEnabled()) {
                String address = AddressFormatter.formatAddress(((InetSocketAddress) socketAddress).getAddress());
                this.store.addEntry(address);
            }
            // Store writes here use the formatted address, unlike recordAccess, which stores the
            // string it was given.
            return AntiBotConnectionFilter.blockedAfterLogFlag != 0;
        }
        // The formatted address is the map key, so gates are shared by every connection whose
        // address formats to the same string.
        InetAddress inetAddress = ((InetSocketAddress) socketAddress).getAddress();
        String formatted = AddressFormatter.formatAddress(inetAddress);
        // Creating the gate here means even a first-time address has an entry before any
        // acquisition is tried.
        ThrottleGate analysis = this.entries.computeIfAbsent(formatted, this.entryFactory);
        if (profile.isActive()) {
            // A gate already throttled short-circuits: join recorded, optional log and store
            // write, result true.
            if (analysis.throttled) {
                this.tracker.recordJoin();
                if (AntiBotGuard2.checkRateLimit((byte) AntiBotConnectionFilter.logByteB)) {
                    Logger2.log(AntiBotConnectionFilter.linkSite2(AntiBotConnectionFilter.logIndexC, AntiBotConnectionFilter.logKeyC ^ AntiBotConnectionFilter.logMaskC) + socketAddress + AntiBotConnectionFilter.linkSite3(AntiBotConnectionFilter.logIndexD, AntiBotConnectionFilter.logKeyD ^ AntiBotConnectionFilter.logMaskD), new Object[AntiBotConnectionFilter.blockedLogArgs]);
                }
                if (AntiBotConfig.logEnabled.isEnabled() && this.store.isEnabled()) {
                    this.store.addEntry(AddressFormatter.formatAddress(inetAddress));
                }
                return AntiBotConnectionFilter.cachedBlockFlag != 0;
            }
            // tryAcquire is called with true in active profiles; if it reports true, the result is
            // true with no logging.
            if (analysis.tryAcquire(AntiBotConnectionFilter.rateFlagA != 0)) {
                return AntiBotConnectionFilter.rateLimitedFlag != 0;
            }
            // Only the SUSPECT profile consults the session registry; a missing session falls
            // through to false.
            if (profile == BotProfile.SUSPECT) {
                ConnectionTracker connectionTracker = this.blockList.getSession(formatted);
                // Either a flagged session or one whose state is expired is enough for this
                // branch, which logs, stores and records a join before returning true.
                if (connectionTracker != null && (connectionTracker.isFlagged() || connectionTracker.getState().isExpired())) {
                    if (AntiBotGuard2.checkRateLimit((byte) AntiBotConnectionFilter.logByteC)) {
                        Logger2.log(AntiBotConnectionFilter.linkSite4(AntiBotConnectionFilter.logIndexE, AntiBotConnectionFilter.logKeyE ^ AntiBotConnectionFilter.logMaskE) + socketAddress + AntiBotConnectionFilter.linkSite5(AntiBotConnectionFilter.logIndexF, AntiBotConnectionFilter.logKeyF ^ AntiBotConnectionFilter.logMaskF), new Object[AntiBotConnectionFilter.logArgCountB]);
                    }
                    if (AntiBotConfig.logEnabled.isEnabled() && this.store.isEnabled()) {
                        this.store.addEntry(formatted);
                    }
                    this.tracker.recordJoin();
                    return AntiBotConnectionFilter.blockRecordedFlag != 0;
                }
            }
            // Active profile, gate not throttled, acquisition false and no matching suspect
            // session give false.
            return AntiBotConnectionFilter.unlistedFlag != 0;
        }
        // With an inactive profile the answer is whatever tryAcquire(false) returns for this
        // address.
        return analysis.tryAcquire(AntiBotConnectionFilter.inactiveAcquireFlag != 0);
    }

    /**
     * The store file is wrapped in a new ProcessScanner, while tracker and block list are shared
     * with the caller; the cleanup task starts here, so gates begin to be pruned after the initial
     * delay.
     */
    public AntiBotConnectionFilter(File store, TaskScheduler scheduler, JoinTracker tracker, SessionRegistry3 blockList) {
        this.tracker = tracker;
        this.blockList = blockList;
        this.store = new ProcessScanner(store);
        // Runs on the scheduler's thread, concurrently with connection checks; removeIf on the
        // concurrent map's values is applied per entry.
        scheduler.scheduleAtFixedRate(() -> {
            long time = System.currentTimeMillis();
            // Config is reread on each run, so changes apply at the next sweep; a timeScale of 5
            // gives 5 × 1000 = 5000.
            long windowMillis = AntiBotConfig.timeScale.get() * AntiBotConnectionFilter.windowScale;
            int maxPerWindow = AntiBotConfig.maxRequests.get();
            // A gate is removed only when it is not cooling down for this window and the time
            // since its lastWindowStart is at least maxRequests; gates failing either test are
            // kept.
            this.entries.values().removeIf(info -> !info.isCoolingDown(time, windowMillis) && time - info.lastWindowStart >= maxPerWindow ? (AntiBotConnectionFilter.removeTrueFlag & 1) != 0 : (AntiBotConnectionFilter.removeFalseFlag & 1) != 0);
        }, AntiBotConnectionFilter.initialDelay, AntiBotConnectionFilter.cleanupPeriod, TimeUnit.SECONDS);
    }

    /**
     * Builds a MutableCallSite targeting a static method of this class, adapted with asType to the
     * requested call type; any lookup or adaptation failure becomes a RuntimeException carrying
     * the requested name and type.
     */
    private static Object bootstrap(MethodHandles.Lookup methodHandles_Lookup, String developerName, MethodType type) {
        try {
            MutableCallSite callSite = new MutableCallSite(methodHandles_Lookup.findStatic(AntiBotConnectionFilter.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(CommandStrings.decodeA("", (byte) 70, 65), AntiBotConnectionFilter.class.getClassLoader())).asType(type));
            return callSite;
        } catch (Exception e) {
            throw new RuntimeException(StringDecoder7.decodeF("", (byte) 70, 70) + developerName + StringDecoderD.decodeB("", (byte) 70, 66) + type.toString(), e);
        }
    }

    // Decrypts and caches the string at the given index; linked by name from the call-site bootstrap
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller passes key and mask already XORed; two further fixed values are folded in
        // here before the bytes are taken.
        long finalKey = key ^ 120L ^ 0xf5789d311e655ce4L;
        // Decryption runs at most once per index in the usual case; later calls return the cached
        // string. Two threads racing on an empty slot can both decrypt and write the same slot.
        if (AntiBotConnectionFilter.decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoder6.decodeF("", (byte) 47, 70));
            }

            // Packs the 64-bit key big-endian into eight bytes: a key of 0x0102030405060708 gives
            // bytes 01 through 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (finalKey >>> 56);

            // Shifting left by i×8 and then right by 56 leaves byte i of the key in the low bits,
            // which the cast keeps.
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) (finalKey << i * 8 >>> 56);
            }

            // Mode 2 is Cipher.DECRYPT_MODE; DESKeySpec reads the first eight bytes of the array
            // as the key.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The stored text is Base64, decoded to bytes, decrypted, then read as UTF-8 before
            // caching.
            AntiBotConnectionFilter.decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(AntiBotConnectionFilter.encodedStrings[index])), StandardCharsets.UTF_8);
        }

        return AntiBotConnectionFilter.decodedStrings[index];
    }

    /**
     * Fills encodedStrings from helper decoders; any failure, checked or not, is rethrown
     * unchanged and so aborts class initialization.
     */
    private static void initEncodedStrings() {
        try {
            AntiBotConnectionFilter.cipherKey = 5920641900655471205L;
            long finalKey = AntiBotConnectionFilter.cipherKey ^ 0xf5789d311e655ce4L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (finalKey >>> 56);

            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) (finalKey << i * 8 >>> 56);
            }

            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // With rounds set to 1, only case 0 executes, filling all six slots 0 through 5.
            int rounds = 1;

            for (int round = 0; round < rounds; ++round) {
                switch (round) {
                    case 0:
                        AntiBotConnectionFilter.encodedStrings[0] = StringDecoder7.decodeC("", (byte) 33, 67);
                        AntiBotConnectionFilter.encodedStrings[1] = StringDecoder22.decodeC("", (byte) 33, 67);
                        AntiBotConnectionFilter.encodedStrings[2] = StringDecoderB2.decodeB("", (byte) 33, 66);
                        AntiBotConnectionFilter.encodedStrings[3] = StringDecoderA2.decodeC("", (byte) 33, 67);
                        AntiBotConnectionFilter.encodedStrings[4] = StringDecoder22.decodeD("", (byte) 33, 68);
                        AntiBotConnectionFilter.encodedStrings[5] = StringDecoder22.decodeA("", (byte) 33, 65);
                        break;
                    case 1:
                        AntiBotConnectionFilter.encodedStrings[0] = StringDecoder1.decodeD("", (byte) 33, 68);
                        AntiBotConnectionFilter.encodedStrings[1] = StringDecoderG.decodeB("", (byte) 33, 66);
                        AntiBotConnectionFilter.encodedStrings[2] = StringDecoderB.decodeE("", (byte) 33, 69);
                        AntiBotConnectionFilter.encodedStrings[3] = StringDecoderB6.decodeC("", (byte) 33, 67);
                        AntiBotConnectionFilter.encodedStrings[4] = StringDecoder6.decodeA("", (byte) 33, 65);
                        AntiBotConnectionFilter.encodedStrings[5] = StringDecoder1.decodeD("", (byte) 33, 68);
                        break;
                    case 2:
                        AntiBotConnectionFilter.encodedStrings[0] = StringDecoder7.decodeB("", (byte) 33, 66);
                    case 3:
                    default:
                        break;
                    case 4:
                        AntiBotConnectionFilter.encodedStrings[0] = StringDecoderE.decodeA("", (byte) 33, 65);
                }
            }
        } catch (Throwable t) {
            // Rethrows the original throwable without wrapping it, so callers see its real type.
            throw sneakyThrow(t);
        }
    }

    /**
     * Generic erasure makes the cast unchecked, so any Throwable escapes without a throws clause;
     * the RuntimeException return type only lets callers write throw in front of the call.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Uses cell 0. The site is linked on first use and its result, success or LinkageError, is
     * kept, so later calls either reuse the site or rethrow the same error.
     */
    private static String linkSite0(final int p0, final long p1) {
        AntiBotConnectionFilter.CallSiteLinker linked = CallSiteLinker.cells.get(0);
        // Two threads may both link; keep's compare-and-set keeps only the first stored result,
        // and each thread uses that one.
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(0, null, error);
            }
        }

        try {
            // invokeExact needs the exact (int, long) to String signature, which site already
            // checked against decryptType.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Cell 1 holds the bootstrap handle shared by all six sites; reflective failures are turned
     * into LinkageErrors and cached like the sites' own failures.
     */
    private static MethodHandle bootstrapHandle() {
        AntiBotConnectionFilter.CallSiteLinker linked = CallSiteLinker.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(AntiBotConnectionFilter.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException exception) {
                linked = CallSiteLinker.keep(1, null, CallSiteLinker.failure(exception));
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(1, null, error);
            }
        }

        return (MethodHandle) linked.get();
    }

    /**
     * Matches bootstrap's signature (Lookup, String, MethodType) returning Object.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * The (int, long) to String type that every linked site must expose.
     */
    private static MethodType decryptType() {
        Class<?>[] parameters = new Class<?>[]{int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same scheme as linkSite0, using cell 2.
     */
    private static String linkSite1(final int p0, final long p1) {
        AntiBotConnectionFilter.CallSiteLinker linked = CallSiteLinker.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(2, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(2, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String linkSite2(final int p0, final long p1) {
        AntiBotConnectionFilter.CallSiteLinker linked = CallSiteLinker.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(3, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(3, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String linkSite3(final int p0, final long p1) {
        AntiBotConnectionFilter.CallSiteLinker linked = CallSiteLinker.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(4, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(4, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String linkSite4(final int p0, final long p1) {
        AntiBotConnectionFilter.CallSiteLinker linked = CallSiteLinker.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(5, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(5, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String linkSite5(final int p0, final long p1) {
        AntiBotConnectionFilter.CallSiteLinker linked = CallSiteLinker.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(6, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(6, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * One cached linking result per cell: either a value or the LinkageError to rethrow, never
     * replaced once stored.
     */
    private static final class CallSiteLinker {
        /**
         * Seven cells: 0 and 2 through 6 for the six sites, 1 for the bootstrap handle.
         */
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * First writer wins; the returned cell may hold another thread's result rather than the
         * one passed in.
         */
        static CallSiteLinker keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new CallSiteLinker(value, error));
            return cells.get(index);
        }

        /**
         * A stored error is rethrown on every call, so a failed link fails each time it is used.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * Mirrors invokedynamic linking: the bootstrap's result must be a CallSite whose target
         * type equals arguments[2], the requested type; non-Error throwables are wrapped in
         * BootstrapMethodError, Errors pass through.
         */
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

        /**
         * Constant-style bootstrap: the first parameter must be a Lookup, and the result is cast
         * to the class given in arguments[2] via an identity handle.
         */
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

        /**
         * A LinkageError cause is returned as is; otherwise the exception maps to the matching
         * error type, defaulting to IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException exception) {
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError) exception.getCause();
            } else {
                LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
                if (exception instanceof IllegalAccessException) {
                    error = new IllegalAccessError(exception.getMessage());
                }
                if (exception instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(exception.getMessage());
                }
                if (exception instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(exception.getMessage());
                }
                ((Throwable) error).initCause(exception.getCause() == null ? exception : exception.getCause());
                return error;
            }
        }

        /**
         * Same unchecked rethrow as sneakyThrow, used by the site helpers to pass invocation
         * failures through unchanged.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
