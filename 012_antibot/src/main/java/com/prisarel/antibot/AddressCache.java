/*
 * Decides for each incoming socket address whether a connection is turned back, using a
 * per-address RateLimiter map, the shared ConnectionContext state and Settings values, and can
 * append turned-back addresses to a CacheFile. shouldAllow is the main path: it counts the
 * connection, settles non-IP and restricted-mode cases first, then applies lockdown,
 * active-window, rate and STRICT join-record checks in that order. recordJoin opens a window on an
 * entry, and a scheduled task prunes expired entries from the same concurrent map. Debug messages
 * are built from encrypted strings that the static initializer prepares; they are decrypted lazily
 * through MutableCallSite targets that are linked once and cached, together with any linkage
 * error, in CallSiteLinkage slots.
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

/**
 * Instances hold per-address state; all string-decoding machinery and the constant table are
 * static and shared by every instance.
 */
public class AddressCache {

    /**
     * Caches the outcome of one lazy link step per slot, either a value or the LinkageError it
     * raised, so a failed link is rethrown on every later call instead of being retried.
     */
    private static final class CallSiteLinkage {
        /**
         * Slot 0 and slots 2 to 6 hold the call sites of decodeString0 to decodeString5, and slot
         * 1 holds the bootstrap handle.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object paramValue, LinkageError paramError) {
            this.value = paramValue;
            this.error = paramError;
        }

        /**
         * Only the first outcome stored in a slot sticks: compareAndSet succeeds only while the
         * slot is null, and the value read back is whichever thread won, so racing callers all use
         * one result.
         */
        static CallSiteLinkage keep(int paramId, Object paramValue, LinkageError paramError) {
            cells.compareAndSet(paramId, null, new CallSiteLinkage(paramValue, paramError));
            return cells.get(paramId);
        }

        /**
         * A stored error takes precedence; value is returned only when no error was recorded.
         */
        Object get() {
            if (error != null) throw error;
            return value;
        }

        /**
         * Runs the bootstrap with (lookup, name, type) and checks that it returned a CallSite
         * whose target type equals the requested type in argument 2. Errors pass through
         * unchanged; anything else, including the ClassCastException and WrongMethodTypeException
         * thrown here, is wrapped in BootstrapMethodError, which is a LinkageError that the
         * callers catch and cache.
         */
        static Object site(MethodHandle paramHandle, Object... paramArguments) {
            try {
                Object paramSite = paramHandle.invokeWithArguments(paramArguments);
                if (!(paramSite instanceof CallSite)) throw new ClassCastException();
                // Matching the target type here is what lets the later invokeExact calls succeed,
                // since invokeExact needs an exact type match.
                if (!((CallSite) paramSite).getTarget().type().equals(paramArguments[2])) throw new WrongMethodTypeException();
                return paramSite;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Accepts only handles whose first parameter is a Lookup and that take at least two
         * parameters, then coerces the handle's result to the Class in argument 2 through an
         * identity handle, so a result of the wrong type fails as a cast error wrapped in
         * BootstrapMethodError.
         */
        static Object constant(MethodHandle paramHandle, Object... paramArguments) {
            try {
                if (paramHandle.type().parameterCount() < 2 || paramHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                } else {
                    return MethodHandles.identity((Class<?>) paramArguments[2]).invoke(paramHandle.invokeWithArguments(paramArguments));
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps a reflective failure onto the matching LinkageError: a LinkageError cause is
         * returned as it is; otherwise IllegalAccessException becomes IllegalAccessError,
         * NoSuchMethodException becomes NoSuchMethodError, NoSuchFieldException becomes
         * NoSuchFieldError, and anything else becomes IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException paramException) {
            if (paramException.getCause() instanceof LinkageError) return (LinkageError) paramException.getCause();

            LinkageError error = new IncompatibleClassChangeError(paramException.getMessage());
            if (paramException instanceof IllegalAccessException) {
                error = new IllegalAccessError(paramException.getMessage());
            }

            if (paramException instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(paramException.getMessage());
            }

            if (paramException instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(paramException.getMessage());
            }

            // The new error is chained to the underlying cause when there is one, otherwise to the
            // reflective exception itself.
            error.initCause(paramException.getCause() == null ? paramException : paramException.getCause());
            return error;
        }

        /**
         * Rethrows any Throwable, checked ones included, without declaring it, because the
         * unchecked cast to T is erased; the RuntimeException return type only lets callers write
         * throw pass(x), and the method never returns.
         */
        @SuppressWarnings({"unchecked", "UnusedReturnValue"})
        static <T extends Throwable> RuntimeException pass(Throwable paramThrowable) throws T {
            throw (T) paramThrowable;
        }
    }

    /**
     * These statics are written only by the static initializer in this file and then read as
     * constants: ints act as booleans through != 0 or & 1, or serve as string indices, debug
     * levels and array sizes, while longs are passed as decryption keys.
     */
    private static long errorSaltC;
    private static int markerB;
    private static int codeX;

    private static int markerSeedA;
    private static int keyBaseA;
    private static long seedAh;

    private static int keyBaseC;
    private static int seedAg;
    private static int fallbackFlag;

    private static int removeValue;
    private static int codeV;

    /**
     * Base64 ciphertexts indexed 0 to 5, filled by initStrings; decryptedStrings at the same index
     * caches the plaintext.
     */
    private static String[] encryptedStrings;

    private static long seedE;
    private static long timeFactor;
    private static int resultStartIndex;

    private static int keyBaseD;
    /**
     * Null until a() first decrypts that index; after that the cached plaintext is returned
     * without decrypting again.
     */
    private static String[] decryptedStrings;

    private static long limitL;

    private static long errorCodeA;
    private static int seedAc;

    private static int flagE;
    private static int flagMaskA;
    private static int sizeH;

    private static int indexI;
    private static int startNanos;

    private static int markerSeedC;
    private static int errorCodeB;
    private static int errorSaltB;
    private static int errorMaskB;

    private static long maxStringLength;

    private static int seedZ;
    private static int maskB;
    private static int maskAb;

    private static long tableD;

    private static int limitF;

    private static long errorSaltA;

    private static int decodedCacheSize;
    private static int decryptedCount;
    private static int encryptedCount;

    private static int keepValue;
    private static int decryptedSize;
    private static int encryptedSize;

    private static long decryptKey;

    /**
     * The cleanup task starts 15 seconds after construction and then runs every 15 seconds.
     */
    private static long cleanupDelay = 15L;
    private static long cleanupInterval = 15L;

    /**
     * Paired with keyBaseA in isWindowActive: 1 for an entry whose window is open, while keyBaseA
     * is 0 for all other cases.
     */
    private static int windowActiveFlag = 1;

    private final ConnectionContext context;

    /**
     * Shared by every computeIfAbsent call; it ignores the key, so each newly seen address starts
     * with a fresh RateLimiter.
     */
    private final Function<String, RateLimiter> entryFactory;

    private final CacheFile storage;
    private final EntryStore entryStore;

    /**
     * Keyed by AddressFormatter output and shared between the calling threads and the scheduled
     * cleanup task, hence a ConcurrentHashMap, whose values view supports removeIf.
     */
    private final Map<String, RateLimiter> entries;

    static {
        keyBaseA = 0;
        flagE = 0;

        flagMaskA = 1;
        markerSeedA = 1;
        sizeH = 0;
        indexI = 0;

        keyBaseC = 2;
        keyBaseD = 0;

        limitL = Long.reverse(-3654448609943687352L);
        markerB = 1;
        errorCodeA = Long.reverse(8018881624200638280L);
        errorSaltA = 69L;

        startNanos = 0;

        markerSeedC = 1;
        errorCodeB = 2;
        errorSaltB = 2;

        // With errorSaltB at 2, the index passed to decodeString2 is 2 & -1 = 2; likewise limitF 5
        // & seedAg -1 gives index 5 for decodeString5.
        errorMaskB = -1;
        maxStringLength = limitL;
        codeV = 3;
        errorSaltC = limitL;

        codeX = 0;
        resultStartIndex = 1;

        seedZ = 1;
        maskB = 1;
        maskAb = 2;
        seedAc = 4;
        // tableD ^ seedE equals errorCodeA ^ errorSaltA, so decodeString1 and decodeString4
        // receive the same key, while decodeString0, 2, 3 and 5 all receive limitL.
        tableD = errorCodeA;
        seedE = errorSaltA;

        limitF = 5;
        seedAg = -1;
        seedAh = limitL;

        decodedCacheSize = 0;
        decryptedCount = 1;
        encryptedCount = 0;
        fallbackFlag = 0;
        timeFactor = 1000L;

        removeValue = 1;
        keepValue = 0;
        decryptedSize = 6;
        encryptedSize = 6;
        // The arrays have to exist before initStrings runs, and their length of 6 matches string
        // indices 0 to 5 used by the decodeString calls.
        decryptedStrings = new String[decryptedSize];
        encryptedStrings = new String[encryptedSize];

        initStrings();
    }

    // Looked up by name from the call site bootstrap; decrypts and caches one string
    private static String a(int paramIndex, long paramKey) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The 0x45 here cancels the errorSaltA (69 = 0x45) that some callers XOR into their key:
        // for key errorCodeA ^ 69 the result is errorCodeA ^ 0x8d8b0397371cff21, while for limitL
        // the 0x45 stays in.
        long keyBits = paramKey ^ 0x45L ^ 0x8d8b0397371cff21L;
        // Decryption happens only on the first request for an index; two threads arriving at once
        // may both decrypt, and both write the same text.
        if (AddressCache.decryptedStrings[paramIndex] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;

            try {
                cipher = Cipher.getInstance(new String(new byte[]{68, 69, 83, 47, 67, 66, 67, 47, 80, 75, 67, 83, 53, 80, 97, 100, 100, 105, 110, 103}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, 83}, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                throw new RuntimeException(StringDecoderA2.decode("\u01dc\u01e9\u01e8\u01ab\u01eb\u01e7\u01e2\u01eb\u01f6\u01e5\u01b2\u01e5\u01f3\u01fa\u01f0\u01ea\u01f8\u01fe\u01ba\u054f\u054a\u0554\u0555\u0538\u0551\u0554\u0545", (byte) 125, 65));
            }

            // The 64-bit key is split big-endian into eight bytes: byte 0 is the top eight bits,
            // and byte i is taken by shifting left 8*i and keeping the top eight bits, so
            // 0x0102030405060708 becomes {1,2,3,4,5,6,7,8}.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) ((int) (keyBits >>> 56));

            for(int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) ((int) (keyBits << 8 * i >>> 56));
            }

            // Mode 2 is Cipher.DECRYPT_MODE; the key bytes go through DESKeySpec and the key
            // factory, with a fixed IV.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The stored text is Base64-decoded, decrypted and read as UTF-8; a wrong key or
            // corrupt entry surfaces as BadPaddingException or IllegalBlockSizeException to the
            // caller.
            AddressCache.decryptedStrings[paramIndex] = new String(cipher.doFinal(Base64.getDecoder().decode(AddressCache.encryptedStrings[paramIndex])), StandardCharsets.UTF_8);
        }

        return AddressCache.decryptedStrings[paramIndex];
    }

    /**
     * Runs once from the static initializer, after the string arrays are allocated; any failure is
     * rethrown unchecked and so aborts class initialization.
     */
    private static void initStrings() {
        try {
            decryptKey = 1366638319635731190L;
            long keyBits = decryptKey ^ 0x8d8b0397371cff21L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{68, 69, 83, 47, 67, 66, 67, 47, 80, 75, 67, 83, 53, 80, 97, 100, 100, 105, 110, 103}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, 83}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) ((int) (keyBits >>> 56));

            for(int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) ((int) (keyBits << 8 * i >>> 56));
            }

            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

            // The loop runs once, with index 0, so the case 0 branch is the one that fills all six
            // ciphertext slots.
            for(int index = 0; index < 1; ++index) {
                switch (index) {
                case 0:
                    AddressCache.encryptedStrings[0] = ChatStringsB.unmask("\u019f\u0187\u0193\u0195\u0194\u0183\u01b4\u0199\u018d\u0185\u01ad\u0188\u01c8\u01a5\u01d1\u01d2\u01b0\u0190\u01b9\u0195\u01ae\u01a3\u01a0\u01a1", (byte) 103, 66);
                    AddressCache.encryptedStrings[1] = StringDecoderF.unscramble("\u0552\u0596\u0599\u055e\u0575\u0575\u0599\u0595\u0598\u0563\u0572\u05a8\u057c\u0562\u05a8\u0564\u059e\u05a8\u05a4\u05a3\u0591\u05ad\u05ac\u057d\u0593\u0570\u05a4\u05b2\u0581\u0587\u0589\u0595\u05b1\u056f\u05ad\u05b9\u059c\u05b7\u057c\u0580\u0583\u0577\u05a2\u058b", (byte) 103, 70);
                    AddressCache.encryptedStrings[2] = StringDecoderD.unscramble("\u0575\u055d\u0569\u056b\u056a\u0559\u058a\u056f\u0563\u055b\u0583\u055e\u059e\u057b\u05a7\u05a8\u0586\u0566\u058f\u056b\u0584\u0579\u0576\u0577", (byte) 103, 70);
                    AddressCache.encryptedStrings[3] = StringDecoderB2.reveal("\u0552\u0596\u0599\u055e\u0575\u0575\u0599\u0595\u0598\u0563\u0572\u05a8\u057c\u0562\u05a8\u0564\u059e\u05a8\u05a4\u05a3\u0591\u05ad\u05ac\u057d\u0593\u0570\u05a4\u05b2\u0581\u0587\u0589\u0595\u05b1\u056f\u05ad\u05b9\u059c\u05b7\u057c\u0580\u0583\u0577\u05a2\u058b", (byte) 103, 69);
                    AddressCache.encryptedStrings[4] = ByteStringDecoder2.unmask("\u019f\u0187\u0193\u0195\u0194\u0183\u01b4\u0199\u018d\u0185\u01ad\u0188\u01c8\u01a5\u01d1\u01d2\u01b0\u0190\u01b9\u0195\u01ae\u01a3\u01a0\u01a1", (byte) 103, 66);
                    AddressCache.encryptedStrings[5] = StringDecoderF.decode("\u017c\u01c0\u01c3\u0188\u019f\u019f\u01c3\u01bf\u01c2\u018d\u019c\u01d2\u01a6\u018c\u01d2\u018e\u01c8\u01d2\u01ce\u01cd\u01bb\u01d7\u01d6\u01a7\u01bd\u019a\u01ce\u01dc\u01ab\u01b1\u01b3\u01bf\u01db\u0199\u01d7\u01e3\u01c6\u01e1\u01a6\u01aa\u01ad\u01a1\u01cc\u01b5", (byte) 103, 65);
                    break;
                case 1:
                    AddressCache.encryptedStrings[0] = ErrorMessageDecoder.decode("\u019f\u0187\u0193\u0195\u0194\u0183\u01b4\u0199\u018d\u0185\u01ad\u01c1\u01ae\u01ad\u01a3\u01be\u019e\u01a6\u01c8\u0195\u01b4\u01b7\u01a9\u01b7\u01c7\u01d1\u01db\u01cf\u01ce\u019c\u01d7\u0197", (byte) 103, 65);
                    AddressCache.encryptedStrings[1] = ChatStringsB.unshift("\u0519\u055d\u0560\u0525\u053c\u053c\u0560\u055c\u055f\u052a\u0539\u056f\u0543\u0529\u056f\u052b\u0565\u056f\u056b\u056a\u0558\u0574\u0573\u0544\u055a\u0537\u056b\u0579\u0548\u054e\u0550\u055c\u055a\u0575\u057f\u053c\u054f\u0578\u057a\u0566\u0580\u0568\u0561\u0552", (byte) 103, 68);
                    AddressCache.encryptedStrings[2] = StringDecoderB3.decode("\u019f\u0187\u0193\u0195\u0194\u0183\u01b4\u0199\u018d\u0185\u01ae\u018f\u01cd\u01af\u0190\u01a1\u01cd\u01d2\u01ae\u01af\u01d9\u01a8\u01b6\u01b5\u0190\u01d3\u01be\u0198\u019f\u01cc\u01e2\u01d1", (byte) 103, 65);
                    AddressCache.encryptedStrings[3] = StringDecoderJ.unmask("\u017c\u01c0\u01c3\u0188\u019f\u019f\u01c3\u01bf\u01c2\u018d\u019c\u01d2\u01a6\u018c\u01d2\u018e\u01c8\u01d2\u01ce\u01cd\u01bb\u01d7\u01d6\u01a7\u01bd\u019a\u01ce\u01dc\u01ab\u01b1\u01b3\u01bf\u01d2\u01b9\u01e7\u01b9\u01b5\u01b5\u01a9\u01c1\u01ba\u01d9\u01c4\u01b5", (byte) 103, 66);
                    AddressCache.encryptedStrings[4] = StringDecoderB2.reveal("\u0575\u055d\u0569\u056b\u056a\u0559\u058a\u056f\u0563\u055b\u0582\u0565\u0582\u0579\u0586\u0599\u05a0\u05ad\u05a7\u05ae\u058f\u059f\u059f\u0585\u0594\u05a3\u0586\u05b5\u058d\u0582\u0595\u0594", (byte) 103, 69);
                    AddressCache.encryptedStrings[5] = StringDecoderJ.decode("\u017c\u01c0\u01c3\u0188\u019f\u019f\u01c3\u01bf\u01c2\u018d\u019c\u01d2\u01a6\u018c\u01d2\u018e\u01c8\u01d2\u01ce\u01cd\u01bb\u01d7\u01d6\u01a7\u01bd\u019a\u01ce\u01dc\u01ab\u01b1\u01b3\u01bf\u01c2\u01bf\u01e1\u01e7\u01b3\u01a2\u01dd\u01e8\u01e8\u01bb\u01bc\u01b5", (byte) 103, 65);
                    break;
                case 2:
                    AddressCache.encryptedStrings[0] = StringDecoderA2.unshift("\u051d\u0556\u0565\u053d\u0532\u0530\u055a\u0545\u0541\u0568\u0562\u0557\u053c\u055c\u0543\u052b\u056a\u0533\u052b\u0565\u0577\u0579\u0532\u0554\u0548\u056f\u055e\u0574\u054a\u0559\u055d\u055b", (byte) 103, 68);
                    break;
                default:
                    break;
                case 4:
                    AddressCache.encryptedStrings[0] = CipherErrorDecoder.reveal("\u0573\u0598\u0597\u055c\u0556\u056f\u0560\u05a3\u058e\u059c\u059f\u055d\u0580\u0583\u0581\u05a4\u0588\u057b\u05ad\u059f\u056c\u0579\u0576\u0577", (byte) 103, 69);
                }
            }

        } catch (Throwable throwable) {
            throw AddressCache.sneakyThrow(throwable);
        }
    }

    /**
     * Builds the entry map, wraps paramFile in a CacheFile and registers the cleanup task with
     * paramScheduler; the scheduler itself is not kept.
     */
    public AddressCache(File paramFile, TaskScheduler paramScheduler, ConnectionContext paramContext, EntryStore paramEntryStore) {
        entries = new ConcurrentHashMap<>();
        entryFactory = key -> new RateLimiter();

        this.context = paramContext;
        this.entryStore = paramEntryStore;

        storage = new CacheFile(paramFile);

        // Periodically drops entries whose window has expired
        paramScheduler.scheduleAtFixedRate(() -> {
            // One timestamp is taken per run so every entry in the sweep is judged against the
            // same instant.
            long now = System.currentTimeMillis();
            // entryTimeout is scaled by timeFactor (1000), so a setting of 30 gives a timeout of
            // 30000 ms.
            long timeout = Settings.entryTimeout.asInt() * timeFactor;
            int resetWindowSeconds = Settings.entryExpiry.asInt();

            // An entry for which checkWindow returns true is kept (keepValue is 0); otherwise it
            // is removed (removeValue is 1) once now minus windowStart reaches the entryExpiry
            // value.
            entries.values().removeIf(entry -> {
                if (entry.checkWindow(now, timeout)) return (keepValue & 1) != 0;
                return now - entry.windowStart >= resetWindowSeconds ? (removeValue & 1) != 0 : (keepValue & 1) != 0;
            });
        }, cleanupDelay, cleanupInterval, TimeUnit.SECONDS);
    }

    /**
     * Every path that calls countBlocked returns true. Order matters: non-IP addresses and
     * restricted mode are settled before any entry is created, and a protecting LOCKDOWN returns
     * before the entry lookup as well.
     */
    public boolean shouldAllow(SocketAddress address) {
        // Counted first, for every address, so the total seen by the threshold check below
        // includes connections rejected later.
        context.countConnection();

        // Addresses that are not InetSocketAddress return false at once, skipping every check
        // below.
        if (!(address instanceof InetSocketAddress)) {
            return flagE != 0;
        }

        // In restricted mode the result depends only on lockdown and the whitelist: LOCKDOWN gives
        // true, a disabled whitelist gives false, a non-whitelisted address gives true and a
        // whitelisted one false; nothing is counted or stored.
        if (AntiBotGuard.isRestrictedMode()) {
            if (context.getState() == ConnectionState.LOCKDOWN) {
                return flagMaskA != 0;
            }

            if (!AntiBotGuard.isWhitelistEnabled()) {
                return indexI != 0;
            }

            return !AntiBotGuard.isWhitelisted(((InetSocketAddress) address).getAddress())
                    ? (markerSeedA & 1) != 0
                    : (sizeH & 1) != 0;
        }

        // State is read once into a local so the checks below work on one snapshot.
        ConnectionState state = context.getState();

        if (state.isProtecting()) {
            if (state == ConnectionState.LOCKDOWN) {
                // Protecting LOCKDOWN rejects at once: it counts the block, may log and store the
                // address, and returns true without creating a RateLimiter entry.
                context.countBlocked();

                if (AntiBotGuard.isDebugEnabled((byte) keyBaseC)) {
                    // The message is decoded string 0, then the address, then decoded string 1;
                    // startNanos is 0, so the argument array is empty.
                    ErrorLogger.debug(decodeString0(keyBaseD, limitL) + address + decodeString1(markerB, errorCodeA ^ errorSaltA), new Object[startNanos]);
                }

                // Blocked addresses are written only when the setting is on and the CacheFile
                // reports itself enabled; the same guard appears on each storing path.
                if (Settings.saveBlockedAddresses.asBoolean() && storage.isEnabled()) {
                    InetSocketAddress inetSocketAddress = (InetSocketAddress) address;
                    String key = AddressFormatter.formatAddress(inetSocketAddress.getAddress());
                    storage.add(key);
                }

                return markerSeedC != 0;
            }
        } else {
            // The assignment also updates the local, so the protecting checks below see ACTIVE
            // rather than the stale state.
            if (context.getConnectionCount().get() > Settings.connectionThreshold.asInt()) {
                context.setState(state = ConnectionState.ACTIVE);
            }
        }

        InetSocketAddress socketAddress = (InetSocketAddress) address;
        InetAddress inetAddress = socketAddress.getAddress();
        String key = AddressFormatter.formatAddress(inetAddress);
        // The entry is created on first sight of an address, so the cleanup task and
        // isWindowActive see it afterward.
        RateLimiter entry = entries.computeIfAbsent(key, entryFactory);

        if (state.isProtecting()) {
            // An open window on this address means rejection while protecting: counted, optionally
            // logged with strings 2 and 3, stored, and true returned.
            if (entry.windowActive) {
                context.countBlocked();

                if (AntiBotGuard.isDebugEnabled((byte) errorCodeB)) {
                    ErrorLogger.debug(decodeString2(errorSaltB & errorMaskB,
                            maxStringLength) + address + decodeString3(codeV, errorSaltC), new Object[codeX]);
                }

                if (Settings.saveBlockedAddresses.asBoolean() && storage.isEnabled()) {
                    // Formats the same InetAddress again, giving the same value as key.
                    String accountKey = AddressFormatter.formatAddress(inetAddress);
                    storage.add(accountKey);
                }

                return resultStartIndex != 0;
            }

            // allowRequest(true) returning true makes the result true.
            if (entry.allowRequest(seedZ != 0)) {
                return maskB != 0;
            }

            // Only in STRICT state is the entry store consulted, under the same formatted key; no
            // tracker means this check passes and the method returns false.
            if (state == ConnectionState.STRICT) {
                JoinTracker joinTracker = entryStore.get(key);
                // Either the tracker's own blocked flag or a denied record is enough to reject.
                if (joinTracker != null && (joinTracker.isBlocked() || joinTracker.getRecord().isDenied())) {
                    if (AntiBotGuard.isDebugEnabled((byte) maskAb)) {
                        ErrorLogger.debug(decodeString4(seedAc, tableD ^ seedE) + address + decodeString5(limitF & seedAg, seedAh), new Object[decodedCacheSize]);
                    }

                    if (Settings.saveBlockedAddresses.asBoolean() && storage.isEnabled()) {
                        storage.add(key);
                    }

                    context.countBlocked();
                    return decryptedCount != 0;
                }
            }

            // A protecting state that none of the checks above rejected ends here with false.
            return encryptedCount != 0;
        }

        // When no protection applies, allowRequest(false) alone decides the result.
        return entry.allowRequest(fallbackFlag != 0);
    }

    /**
     * The key must be in the AddressFormatter form used by shouldAllow, or nothing is removed.
     */
    public void forget(String address) {
        entries.remove(address);
    }

    /**
     * Creates the entry if needed and opens its window at the current time; while protecting,
     * shouldAllow then rejects the address until the cleanup task removes the entry.
     */
    public void recordJoin(String address) {
        RateLimiter entry = entries.computeIfAbsent(address, entryFactory);
        long now = System.currentTimeMillis();
        entry.startWindow(now);

        // Each recorded join is also written to the CacheFile under the same setting and enabled
        // guard.
        if (Settings.saveBlockedAddresses.asBoolean() && storage.isEnabled()) {
            storage.add(address);
        }
    }

    public boolean isWindowActive(String address) {
        RateLimiter entry = entries.get(address);
        // An address with no entry reports false, the same as one whose window is closed.
        return entry != null && entry.windowActive ? (windowActiveFlag & 1) != 0 : (keyBaseA & 1) != 0;
    }

    public CacheFile getStorage() {
        return storage;
    }

    /**
     * Same trick as CallSiteLinkage.pass: lets initStrings rethrow any Throwable unchecked.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * (int, long) returning String, the type every decodeString call site is linked and invoked
     * with.
     */
    private static MethodType decodeType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * The standard bootstrap shape (Lookup, String, MethodType) returning Object, used to find c.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Links slot 0 on first use and caches the outcome, then invokes the linked target;
     * decodeString1 to 5 repeat this with slots 2 to 6.
     */
    private static String decodeString0(int index, long key) {
        CallSiteLinkage cached = CallSiteLinkage.cells.get(0);
        CallSiteLinkage linkage;
        if (cached == null) {
            try {
                // The name argument is used by c only in its error message.
                cached = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decodeType()), null);
            } catch (LinkageError error) {
                cached = CallSiteLinkage.keep(0, null, error);
            }

            linkage = cached;
        } else {
            linkage = cached;
        }

        // Rethrows the cached LinkageError if linking failed.
        Object target = linkage.get();

        try {
            // The String cast fixes the invokeExact type to (int, long)String, which site already
            // checked against the target type.
            return (String) ((CallSite) target).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            // Errors from the target, including the checked decryption exceptions, are rethrown
            // unchanged and undeclared.
            throw CallSiteLinkage.pass(thrown);
        }
    }

    // Bootstrap for the string call sites, looked up by name
    @SuppressWarnings("unused")
    private static Object c(MethodHandles.Lookup callerLookup, String name, MethodType invokedType) {
        try {
            // The method name comes from a byte array and the descriptor from
            // StringDecoderD.unshift; both are resolved through the caller's lookup.
            String actualName = new String(new byte[]{97}, StandardCharsets.UTF_8);
            String methodTypeDescriptor = StringDecoderD.unshift("\u0440\u0462\u0464\u0444\u0468\u0487\u047f\u0495\u0481\u0450\u048e\u0484\u0492\u048c\u0455\u047a\u049c\u049b\u0493\u0499\u0493\u0468",
                    (byte) 33, 68);
            MethodHandle decoderMethod = callerLookup.findStatic(AddressCache.class, actualName,
                    MethodType.fromMethodDescriptorString(methodTypeDescriptor, AddressCache.class.getClassLoader()));
            // asType adapts the found method to invokedType; a MutableCallSite wraps it so site
            // can check the target type.
            return new MutableCallSite(decoderMethod.asType(invokedType));
        } catch (Exception ex) {
            // This RuntimeException is wrapped by site in BootstrapMethodError, which the
            // decodeString methods cache as the slot's failure.
            throw new RuntimeException(ByteStringDecoder2.unmask("\u0124\u0131\u0130\u00f3\u0133\u012f\u012a\u0133\u013e\u012d\u00fa\u012d\u013b\u0142\u0138\u0132\u0140\u0146\u0102\u0497\u0492\u049c\u049d\u0480\u0499\u049c\u048d\u0116",
                    (byte) 33, 66) + name + StringDecoderA.unshift("\u0452", (byte) 33, 68) + invokedType.toString(), ex);
        }
    }

    /**
     * Slot 2, same lazy link and cache as decodeString0.
     */
    private static String decodeString1(int index, long key) {
        CallSiteLinkage cached = CallSiteLinkage.cells.get(2);
        CallSiteLinkage linkage;
        if (cached == null) {
            try {
                cached = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", decodeType()), null);
            } catch (LinkageError error) {
                cached = CallSiteLinkage.keep(2, null, error);
            }

            linkage = cached;
        } else {
            linkage = cached;
        }

        Object target = linkage.get();

        try {
            return (String) ((CallSite) target).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Slot 3, same lazy link and cache as decodeString0.
     */
    private static String decodeString2(int index, long key) {
        CallSiteLinkage cached = CallSiteLinkage.cells.get(3);
        CallSiteLinkage linkage;
        if (cached == null) {
            try {
                cached = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", decodeType()), null);
            } catch (LinkageError error) {
                cached = CallSiteLinkage.keep(3, null, error);
            }

            linkage = cached;
        } else {
            linkage = cached;
        }

        Object target = linkage.get();

        try {
            return (String) ((CallSite) target).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Slot 4, same lazy link and cache as decodeString0.
     */
    private static String decodeString3(int index, long key) {
        CallSiteLinkage cached = CallSiteLinkage.cells.get(4);
        CallSiteLinkage linkage;
        if (cached == null) {
            try {
                cached = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", decodeType()), null);
            } catch (LinkageError error) {
                cached = CallSiteLinkage.keep(4, null, error);
            }

            linkage = cached;
        } else {
            linkage = cached;
        }

        Object target = linkage.get();

        try {
            return (String) ((CallSite) target).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Slot 5, same lazy link and cache as decodeString0.
     */
    private static String decodeString4(int index, long key) {
        CallSiteLinkage cached = CallSiteLinkage.cells.get(5);
        CallSiteLinkage linkage;
        if (cached == null) {
            try {
                cached = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8c", decodeType()), null);
            } catch (LinkageError error) {
                cached = CallSiteLinkage.keep(5, null, error);
            }

            linkage = cached;
        } else {
            linkage = cached;
        }

        Object target = linkage.get();

        try {
            return (String) ((CallSite) target).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Slot 6, same lazy link and cache as decodeString0.
     */
    private static String decodeString5(int index, long key) {
        CallSiteLinkage cached = CallSiteLinkage.cells.get(6);
        CallSiteLinkage linkage;
        if (cached == null) {
            try {
                cached = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8f", decodeType()), null);
            } catch (LinkageError error) {
                cached = CallSiteLinkage.keep(6, null, error);
            }

            linkage = cached;
        } else {
            linkage = cached;
        }

        Object target = linkage.get();

        try {
            return (String) ((CallSite) target).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Slot 1 caches the handle for c, so reflection runs once no matter how many decodeString
     * slots link.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage cached = CallSiteLinkage.cells.get(1);
        CallSiteLinkage linkage;
        if (cached == null) {
            try {
                MethodHandle handle = MethodHandles.lookup().findStatic(AddressCache.class, "c", bootstrapType());
                cached = CallSiteLinkage.keep(1, handle, null);
            } catch (ReflectiveOperationException ex) {
                // Reflective failures are turned into the matching LinkageError before caching, so
                // get rethrows an unchecked error.
                cached = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(ex));
            } catch (LinkageError error) {
                cached = CallSiteLinkage.keep(1, null, error);
            }

            linkage = cached;
        } else {
            linkage = cached;
        }

        // Rethrows the cached error when the lookup failed, which each decodeString caller then
        // caches in its own slot.
        return (MethodHandle) linkage.get();
    }
}
