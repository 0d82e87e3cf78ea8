/*
 * Tracks the login state of one client: nickname changes and rename attempts, burst and request
 * counts within time windows, an acquire/release flag, an attachment to a TrackEvent with an
 * expiry time, and a set of Session objects told about the first attach. Counters, windows and
 * result codes come from static fields set in the class initializer, which also fills an array of
 * encrypted label strings. toString gets its field labels from concatPart methods, each of which
 * links and caches a call site in CallSiteCache and then invokes method a, which decrypts and
 * remembers the string at a given index. Callers pass the timestamps for the windowed methods, and
 * sessions must be registered with addSession before attach can notify them.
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
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class LoginSession {

    /**
     * The public byte constants and totalLimit are final and are assigned at the end of the static
     * initializer from int fields computed there, so their values exist only once class
     * initialization has finished.
     */
    public static final byte lowCode;
    public static final byte highCode;
    public static final byte tertiaryType;
    public static final byte clearCode;
    public static final byte secondaryType;
    public static final int totalLimit;
    public static final byte baseCode;
    private static final int totalCount;

    private static long label12Key;
    private static long label5Key;
    private static int label14Index;
    private static int counterOnRename;
    private static int label6Mask;
    private static int label18Index;
    private static int pendingResult;
    private static int label0Mask;
    /**
     * Holds Base64 text per label index and is filled by loadStrings; decryptedStrings at the same
     * index caches the plain result of method a. Its length is encodedCount.
     */
    private static String[] encryptedStrings;
    private static int releaseValue;
    private static int burstStep;
    private static int label10Index;
    private static int label1Index;
    private static int limitLower;
    private static long label14Key;
    /**
     * Seeds counterN in every new instance; the byte cast in the constructor keeps only its low
     * eight bits.
     */
    private static int initialCounter = Integer.reverse(-1);
    private static int encodedCount;
    private static int label0Index;
    private static int label9Index;
    private static long seedKey;
    private static int label7Index;
    private static int label19Index;
    private static int label6Index;
    private static int label12Index;
    private static long label15Key;
    private static int label3Index;
    private static int label2Index;
    private static long inactiveTime;
    private static long label0Key;
    private static long label6Key;
    private static long label9KeyMix;
    private static int burstReset;
    private static long label19KeyMix;
    private static int label3Mask;
    private static long label4KeyMix;
    private static long label2KeyMix;
    private static long label8Key;
    private static int limitFactor;
    private static long label13Key;
    private static int requestFirst;
    private static long label17Key;
    private static int messageArgIndex;
    private static long label10Key;
    private static int limitBase;
    private static int unchangedResult;
    private static int limitUpper;
    private static long label19Key;
    private static int clearCodeValue;
    private static int noSessions;
    private static long label16Key;
    private static int lowCodeValue;
    private static long label10KeyMix;
    private static int highCodeValue;
    private static int label16Index;
    private static int label17Index;
    private static int label4Index;
    private static int label8Index;
    private static int acquireValue;
    private static int decodedCount;
    private static int label11Index;
    /**
     * The gap, in the units of the timestamps passed to updateNickname, beyond which a rename
     * resets attempts instead of adding to them.
     */
    private static long nicknameWindow = Long.reverse(456833887201394688L);
    private static int label1Mask;
    private static int label18Mask;
    private static long label5KeyMix;
    private static int messageArgCount;
    private static int attemptStep;
    private static long label4Key;
    private static long label18Key;
    private static long label11Key;
    private static long label1Key;
    private static int acquiredResult;
    private static int label5Index;
    private static int idleResult;
    private static int totalCountValue;
    /**
     * A lazy cache indexed like encryptedStrings: a slot stays null until method a first decrypts
     * that index, and its length is decodedCount.
     */
    private static String[] decryptedStrings;
    private static long label16KeyMix;
    private static int label11Mask;
    private static int requestReset;
    private static int label15Index;
    private static int label7Mask;
    private static int busyResult;
    private static int label17Mask;
    /**
     * The value attempts takes when a rename arrives after nicknameWindow has passed.
     */
    private static int attemptReset = Integer.MIN_VALUE >>> 31 | Integer.MIN_VALUE << ~31 + 1;
    private static long label7Key;
    private static long label15KeyMix;
    private static long label9Key;
    private static int label13Index;
    private static int baseCodeValue;
    private static long label2Key;
    private static long label3Key;
    private static int renamedResult;

    /**
     * Volatile, so a write by touch or resetActivity on one thread is seen by getLastActivity on
     * another.
     */
    private volatile long lastActivity;
    /**
     * Created on the first getCache call under the instance lock; null until then, and printed as
     * null by toString.
     */
    @Nullable
    private RecentStringCache emptyChain;
    private State state;
    /**
     * Starts from initialCounter and is overwritten with counterOnRename on each nickname change,
     * or directly through setCounterN.
     */
    private byte counterN;
    /**
     * The expiry of the current attachment. Zero means no attachment: attach tests it to decide
     * whether to notify sessions, and clearSession sets it back.
     */
    private long joinTime;
    /**
     * Atomic, so incrementAndGet in countRequest never loses a count when calls run at the same
     * time.
     */
    private final AtomicInteger requestCounter;
    private long nameTime;
    private String name;
    private long lastSeen;
    private String nickname;
    private int attempts;
    /**
     * The flag flipped by tryAcquire and resetTempDeny; getAndSet on AtomicBoolean reads and
     * writes it in one atomic step.
     */
    private final AtomicBoolean allowChain1 = new AtomicBoolean();
    private boolean active;
    private byte type;
    /**
     * Volatile and updated on every countRequest call, so the request window measures the gap
     * since the previous request.
     */
    private volatile long lastRequest;
    private TrackEvent client;
    private long lastBurst;
    private int burstCount;
    /**
     * Created lazily by addSession under the instance lock. Null means no session was ever added,
     * which countSessions reports as noSessions.
     */
    @Nullable
    private Set<Session> successChain;

    // Constant values are computed when the class loads.
    static {
        // The int and long settings are assigned first. decodedCount and encodedCount must be set
        // before the two arrays are allocated, and encryptedStrings must exist before loadStrings
        // writes into it. The public constants come last, built from the values above.
        attemptStep = Integer.reverse(Integer.MIN_VALUE);
        counterOnRename = -1 >>> 106 | -1 << ~106 + 1;
        renamedResult = Integer.reverse(Integer.MIN_VALUE);
        unchangedResult = (0 >>> 245 | 0 << -245) & ~0;
        burstReset = (1073741824 >>> 222 | 1073741824 << -222) & ~0;
        burstStep = (128 >>> 231 | 128 << -231) & ~0;
        requestReset = (262144 >>> 210 | 262144 << -210) & ~0;
        requestFirst = (256 >>> 200 | 256 << -200) & ~0;
        noSessions = Integer.reverse(0);
        acquireValue = Integer.reverse(Integer.MIN_VALUE);
        acquiredResult = Integer.reverse(Integer.MIN_VALUE);
        busyResult = (0 >>> 64 | 0 << -64) & ~0;
        releaseValue = 0 >>> 54 | 0 << ~54 + 1;
        pendingResult = 32 >>> 197 | 32 << ~197 + 1;
        idleResult = Integer.reverse(0);
        inactiveTime = Long.reverse(-1L);
        label0Index = Integer.reverse(0);
        label0Mask = Integer.reverse(-1);
        label0Key = Long.reverse(569342273462827905L);
        label1Index = Integer.reverse(Integer.MIN_VALUE);
        label1Mask = Integer.reverse(-1);
        label1Key = Long.reverse(569342273462827905L);
        label2Index = 32768 >>> 46 | 32768 << ~46 + 1;
        label2Key = Long.reverse(4748682727662648193L);
        label2KeyMix = Long.reverse(5044031582654955520L);
        label3Index = Integer.reverse(-1073741824);
        label3Mask = -1 >>> 184 | -1 << -184;
        label3Key = Long.reverse(569342273462827905L);
        label4Index = Integer.reverse(536870912);
        label4Key = Long.reverse(4748682727662648193L);
        label4KeyMix = Long.reverse(5044031582654955520L);
        label5Index = (1280 >>> 232 | 1280 << -232) & ~0;
        label5Key = Long.reverse(4748682727662648193L);
        label5KeyMix = Long.reverse(5044031582654955520L);
        label6Index = (-2147483647 >>> 62 | -2147483647 << -62) & ~0;
        label6Mask = Integer.reverse(-1);
        label6Key = Long.reverse(569342273462827905L);
        label7Index = -1073741823 >>> 158 | -1073741823 << ~158 + 1;
        label7Mask = (-1 >>> 51 | -1 << -51) & ~0;
        label7Key = Long.reverse(569342273462827905L);
        label8Index = 33554432 >>> 182 | 33554432 << ~182 + 1;
        label8Key = Long.reverse(569342273462827905L);
        label9Index = 288 >>> 101 | 288 << ~101 + 1;
        label9Key = Long.reverse(4748682727662648193L);
        label9KeyMix = Long.reverse(5044031582654955520L);
        label10Index = Integer.reverse(1342177280);
        label10Key = Long.reverse(4748682727662648193L);
        label10KeyMix = Long.reverse(5044031582654955520L);
        label11Index = Integer.reverse(-805306368);
        label11Mask = Integer.reverse(-1);
        label11Key = Long.reverse(569342273462827905L);
        label12Index = 49152 >>> 140 | 49152 << ~140 + 1;
        label12Key = Long.reverse(569342273462827905L);
        label13Index = Integer.reverse(-1342177280);
        label13Key = Long.reverse(569342273462827905L);
        label14Index = Integer.reverse(1879048192);
        label14Key = Long.reverse(569342273462827905L);
        label15Index = (60 >>> 194 | 60 << -194) & ~0;
        label15Key = Long.reverse(4748682727662648193L);
        label15KeyMix = Long.reverse(5044031582654955520L);
        label16Index = 33554432 >>> 181 | 33554432 << ~181 + 1;
        label16Key = Long.reverse(4748682727662648193L);
        label16KeyMix = Long.reverse(5044031582654955520L);
        label17Index = Integer.reverse(-2013265920);
        label17Mask = Integer.reverse(-1);
        label17Key = Long.reverse(569342273462827905L);
        label18Index = Integer.reverse(1207959552);
        label18Mask = Integer.reverse(-1);
        label18Key = Long.reverse(569342273462827905L);
        label19Index = (159383552 >>> 215 | 159383552 << -215) & ~0;
        label19Key = Long.reverse(4748682727662648193L);
        label19KeyMix = Long.reverse(5044031582654955520L);
        messageArgCount = Integer.reverse(Integer.MIN_VALUE);
        messageArgIndex = Integer.reverse(0);
        decodedCount = 1342177280 >>> 218 | 1342177280 << ~218 + 1;
        encodedCount = Integer.reverse(671088640);
        lowCodeValue = (1048576 >>> 244 | 1048576 << ~244 + 1) & ~0;
        highCodeValue = (536870912 >>> 188 | 536870912 << ~188 + 1) & ~0;
        totalCountValue = 9664 >>> 134 | 9664 << ~134 + 1;
        clearCodeValue = Integer.reverse(0);
        baseCodeValue = 0 >>> 188 | 0 << ~188 + 1;
        limitBase = Integer.reverse(-385875968);
        limitLower = Integer.reverse(-1);
        limitUpper = Integer.reverse(0);
        limitFactor = Integer.reverse(-1);
        // loadStrings writes slots 0 through 19 of encryptedStrings, so encodedCount must be at
        // least 20; otherwise the index error is rethrown and class initialization fails.
        decryptedStrings = new String[decodedCount];
        encryptedStrings = new String[encodedCount];
        loadStrings();
        lowCode = (byte) lowCodeValue;
        highCode = (byte) highCodeValue;
        totalCount = totalCountValue;
        clearCode = (byte) clearCodeValue;
        baseCode = (byte) baseCodeValue;
        // These bytes are ordinals of IdentityType, so reordering that enum's constants changes
        // the values exposed here.
        secondaryType = (byte) IdentityType.SECONDARY.ordinal();
        tertiaryType = (byte) IdentityType.TERTIARY.ordinal();
        // Adds limitBase to the smaller of limitLower and limitUpper multiplied by limitFactor.
        // This is int arithmetic, so a product out of range wraps silently.
        totalLimit = limitBase + Math.min(limitLower, limitUpper) * limitFactor;
    }

    /**
     * A new instance starts in State.CREATED with a fresh request counter. nickname, name, client
     * and both lazily built collections start null, and joinTime starts at zero.
     */
    public LoginSession() {
        this.counterN = (byte) initialCounter;
        this.state = State.CREATED;
        this.requestCounter = new AtomicInteger();
    }

    public String getNickname() {
        return this.nickname;
    }

    /**
     * Creates the set lazily under the instance lock. Because it is a HashSet, adding an equal
     * session twice keeps one entry, as decided by Session's equals and hashCode.
     */
    synchronized void addSession(Session session) {
        if (this.successChain == null) {
            this.successChain = new HashSet<>();
        }
        this.successChain.add(session);
    }

    /**
     * Removing before any add, or removing a session that is not in the set, does nothing.
     */
    synchronized void removeSession(Session session) {
        if (this.successChain != null) {
            this.successChain.remove(session);
        }
    }

    public String getName() {
        return this.name;
    }

    public byte getCounterN() {
        return this.counterN;
    }

    public byte getType() {
        return this.type;
    }

    /**
     * Stores wall-clock milliseconds; resetActivity stores the fixed inactiveTime value instead.
     */
    public void touch() {
        this.lastActivity = System.currentTimeMillis();
    }

    public void setCounterN(byte counterN) {
        this.counterN = counterN;
    }

    public int getAttempts() {
        return this.attempts;
    }

    /**
     * Returns the same instance on every call after the first; synchronized so two threads cannot
     * each create a cache.
     */
    public synchronized RecentStringCache getCache() {
        if (this.emptyChain == null) {
            this.emptyChain = new RecentStringCache();
        }
        return this.emptyChain;
    }

    /**
     * Fills encryptedStrings with the stored text for each label. It also sets seedKey and
     * initializes a cipher in decrypt mode with a DES key built from seedKey xor a fixed constant,
     * the same constant that method a mixes into its keys. Any failure, checked or not, is
     * rethrown unchanged and makes class initialization fail.
     */
    private static void loadStrings() {
        try {
            seedKey = -9088621664665770110L;
            long key = seedKey ^ 0x370a14f5dcad8629L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // Byte 0 is the top eight bits of the key. The loop shifts left by 8*index and back
            // down by 56, so byte index takes the next most significant byte and the long is laid
            // out in big-endian order.
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int index = 1; index < 8; index++) {
                keyBytes[index] = (byte) (int) (key << index * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int passes = 1;
            // Pass 0 fills slots 0 through 19, one stored text each, obtained from a store method
            // given an empty string, the byte 80 and a small selector.
            for (int pass = 0; pass < passes; pass++) {
                switch (pass) {
                    case 0:
                        encryptedStrings[0] = PhraseBook.reveal("", (byte) 80, 69);
                        encryptedStrings[1] = LabelStore.resolve("", (byte) 80, 70);
                        encryptedStrings[2] = TextVault.reveal("", (byte) 80, 69);
                        encryptedStrings[3] = MessageVault.decode("", (byte) 80, 68);
                        encryptedStrings[4] = WordList.resolve("", (byte) 80, 70);
                        encryptedStrings[5] = StringVault.decode("", (byte) 80, 68);
                        encryptedStrings[6] = StringVault.restore("", (byte) 80, 67);
                        encryptedStrings[7] = TextTable.unpack("", (byte) 80, 65);
                        encryptedStrings[8] = FallbackText.unpack("", (byte) 80, 65);
                        encryptedStrings[9] = TokenStore.restore("", (byte) 80, 67);
                        encryptedStrings[10] = NameTable.restore("", (byte) 80, 67);
                        encryptedStrings[11] = FallbackText.unpack("", (byte) 80, 65);
                        encryptedStrings[12] = KeyStrings.reveal("", (byte) 80, 69);
                        encryptedStrings[13] = LabelStore.unwrap("", (byte) 80, 66);
                        encryptedStrings[14] = NameTable.restore("", (byte) 80, 67);
                        encryptedStrings[15] = PromptStore.unpack("", (byte) 80, 65);
                        encryptedStrings[16] = MessageVault.restore("", (byte) 80, 67);
                        encryptedStrings[17] = CaptionStore.reveal("", (byte) 80, 69);
                        encryptedStrings[18] = StringVault.unwrap("", (byte) 80, 66);
                        encryptedStrings[19] = GlyphStore.unpack("", (byte) 80, 65);
                        break;
                    case 1:
                        encryptedStrings[0] = LineStore.restore("", (byte) 80, 67);
                        encryptedStrings[1] = TokenStore.unwrap("", (byte) 80, 66);
                        encryptedStrings[2] = NoteStore.unwrap("", (byte) 80, 66);
                        encryptedStrings[3] = TermStore.reveal("", (byte) 80, 69);
                        encryptedStrings[4] = GlyphStore.reveal("", (byte) 80, 69);
                        encryptedStrings[5] = TitleStore.unwrap("", (byte) 80, 66);
                        encryptedStrings[6] = StringVault.resolve("", (byte) 80, 70);
                        encryptedStrings[7] = LexiconStore.reveal("", (byte) 80, 69);
                        encryptedStrings[8] = ReasonStore.unwrap("", (byte) 80, 66);
                        encryptedStrings[9] = TextVault.restore("", (byte) 80, 67);
                        encryptedStrings[10] = MessageVault.reveal("", (byte) 80, 69);
                        encryptedStrings[11] = MessageVault.restore("", (byte) 80, 67);
                        encryptedStrings[12] = TextTable.unwrap("", (byte) 80, 66);
                        encryptedStrings[13] = GlyphStore.decode("", (byte) 80, 68);
                        encryptedStrings[14] = WordList.unpack("", (byte) 80, 65);
                        encryptedStrings[15] = StringVault.restore("", (byte) 80, 67);
                        encryptedStrings[16] = NoteStore.decode("", (byte) 80, 68);
                        encryptedStrings[17] = TextTable.restore("", (byte) 80, 67);
                        encryptedStrings[18] = TermStore.resolve("", (byte) 80, 70);
                        encryptedStrings[19] = NoteStore.resolve("", (byte) 80, 70);
                        break;
                    case 2:
                        encryptedStrings[0] = VerseStore.resolve("", (byte) 80, 70);
                        break;
                    case 4:
                        encryptedStrings[0] = PhraseBook.resolve("", (byte) 80, 70);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // rethrow lets the checked exceptions from cipher setup escape a static method that
            // declares none; the throw keyword tells the compiler the block ends here.
            throw rethrow(thrown);
        }
    }

    private static String concatPart18(int n, long l) {
        // Cell 19 belongs to concatPart18. Cell indexes skip 1, which bootstrapHandle uses, so
        // concatPart0 uses cell 0 and concatPartK uses cell K+1 for every other K.
        CallSiteCache callSiteCache = CallSiteCache.cells.get(19);
        if (callSiteCache == null) {
            try {
                // On first use the bootstrap handle is invoked with this class's lookup, an empty
                // name and the (int, long) to String type. keep stores the result only if the cell
                // is still empty, so when threads race, the first stored entry wins and all of
                // them use it.
                callSiteCache = CallSiteCache.keep(19, CallSiteCache.site(LoginSession.bootstrapHandle(), MethodHandles.lookup(), "", LoginSession.concatType()), null);
            }
            catch (LinkageError linkageError) {
                // A failed link is cached as well, so every later call rethrows the same
                // LinkageError from get instead of retrying.
                callSiteCache = CallSiteCache.keep(19, null, linkageError);
            }
        }
        try {
            // invokeExact requires the call shape to match the target type exactly, int and long
            // in and String out, with the cast counting as part of the signature; site has already
            // checked that the target type equals concatType.
            return (String)((CallSite)callSiteCache.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            // pass rethrows whatever the target threw, checked or not, without wrapping it.
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * The type of every label call site, (int, long) returning String, which matches method a
     * after asType.
     */
    private static MethodType concatType() {
        Class<?>[] classArray = new Class[2];
        classArray[0] = Integer.TYPE;
        classArray[1] = Long.TYPE;
        return MethodType.methodType(String.class, classArray);
    }

    /**
     * The standard bootstrap shape of Lookup, name and MethodType, returning Object so that site
     * can check for a CallSite itself.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Caches in cell 1 the handle that findStatic returns for a static method of this class with
     * bootstrapType; all twenty label call sites share it. failure converts a
     * ReflectiveOperationException into the matching LinkageError, so it can be stored and
     * rethrown like any other link failure.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCache callSiteCache = CallSiteCache.cells.get(1);
        if (callSiteCache == null) {
            try {
                callSiteCache = CallSiteCache.keep(1,
                        MethodHandles.lookup().findStatic(LoginSession.class, "", bootstrapType()),
                        null);
            }
            catch (ReflectiveOperationException error) {
                callSiteCache = CallSiteCache.keep(1, null, CallSiteCache.failure(error));
            }
            catch (LinkageError error) {
                callSiteCache = CallSiteCache.keep(1, null, error);
            }
        }
        // get throws the cached LinkageError if the lookup failed, so every later call fails the
        // same way.
        return (MethodHandle) callSiteCache.get();
    }

    // Looked up by its name "a" from the bootstrap method, so the name must stay.
    private static String a(int n, long l) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // l2 is the key for this label: the caller's long xored with 98 and with the fixed
        // constant also used in loadStrings. Decryption runs only on the first request for index
        // n; after that the cached string is returned.
        long l2 = l ^ 98L ^ 0x370A14F5DCAD8629L;
        if (decryptedStrings[n] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            }
            catch (Exception exception) {
                // A failure to create either engine becomes a RuntimeException whose message comes
                // from FallbackText.
                throw new RuntimeException(FallbackText.resolve("", (byte) 31, 70));
            }
            byte[] keyBytes = new byte[8];
            // The key bytes are laid out big-endian from l2, as in loadStrings.
            keyBytes[0] = (byte)(l2 >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte)(l2 << 8 * i >>> 56);
            }
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The stored text is Base64, so it is decoded before decryption, and the plain bytes
            // are read as UTF-8. If doFinal throws, the slot is never written and stays null, so a
            // later call tries again.
            LoginSession.decryptedStrings[n] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[n])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[n];
    }

    /**
     * The cast to the type parameter T is unchecked and erased, so any Throwable is thrown as is
     * while callers see no checked exception. The RuntimeException return type exists only so
     * callers can write throw rethrow(x).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    public void setActive(boolean value) {
        this.active = value;
    }


    /**
     * Stores the constant inactiveTime in lastActivity instead of a clock reading.
     */
    public void resetActivity() {
        this.lastActivity = inactiveTime;
    }

    /**
     * Records trackEvent as the client and sets joinTime to l plus ATTACH_TIME. Sessions are told
     * only when joinTime is zero, meaning no attachment since construction or since the last
     * clearSession; attaching again while attached just moves the expiry and replaces the client.
     * Each message is the ATTACHED template formatted with an array of messageArgCount slots whose
     * messageArgIndex slot holds the event label.
     */
    public void attach(TrackEvent trackEvent, long l) {
        if (this.joinTime == 0L && this.successChain != null) {
            this.successChain.forEach(session -> {
                EmptyArrays message = EmptyArrays.ATTACHED;
                Object[] args = new Object[messageArgCount];
                args[messageArgIndex] = trackEvent.getLabel();
                session.forward(message.format(args));
            });
        }
        // Example: attaching at l = 1000 with an ATTACH_TIME of 500 gives joinTime 1500, and
        // checkFlag then takes the pending branch for every time up to 1500 inclusive.
        this.joinTime = l + MessageTemplates.ATTACH_TIME.getValue();
        this.client = trackEvent;
    }

    public void setState(State state) {
        this.state = state;
    }

    public State getState() {
        return this.state;
    }

    public boolean checkFlag(long l) {
        // Uses joinTime - l >= 0 rather than joinTime >= l, so the comparison still holds if the
        // values straddle long overflow. All three conditions must hold for the pending result;
        // after clearSession joinTime is 0 and the idle result applies. Only the low bit of either
        // result code decides the boolean.
        if (this.joinTime != 0L && this.joinTime - l >= 0L && this.client != null) {
            return (pendingResult & 1) != 0;
        }
        return (idleResult & 1) != 0;
    }

    public TrackEvent getClient() {
        return this.client;
    }

    /**
     * Stores nick in name, not in nickname, which only updateNickname changes, and always moves
     * state to IDENTIFIED whatever the previous state was.
     */
    public void setIdentity(String nick, byte type) {
        this.name = nick;
        this.type = type;
        this.state = State.IDENTIFIED;
    }

    public long getLastActivity() {
        return this.lastActivity;
    }

    public boolean isActive() {
        return this.active;
    }

    /**
     * getAndSet reads the old flag and writes acquireValue != 0 in one atomic step. The caller
     * gets the low bit of acquiredResult if the flag was false before, and the low bit of
     * busyResult otherwise.
     */
    public boolean tryAcquire() {
        boolean previous = this.allowChain1.getAndSet(acquireValue != 0);
        if (!previous) {
            return (acquiredResult & 1) != 0;
        }
        return (busyResult & 1) != 0;
    }

    /**
     * This write is unconditional, so the next tryAcquire reports acquiredResult only when
     * releaseValue is zero.
     */
    public void resetTempDeny() {
        boolean value = releaseValue != 0;
        this.allowChain1.set(value);
    }

    public void setLastSeen(long lastSeen) {
        this.lastSeen = lastSeen;
    }

    /**
     * Calls equals on the argument, so a null nickname throws NullPointerException, while a stored
     * null nickname (before the first call) counts as a change. Only a real change touches
     * attempts, nameTime and counterN.
     */
    public boolean updateNickname(String nickname, long n) {
        if (!nickname.equals(this.nickname)) {
            // The gap is measured from the previous change, because nameTime moves on every
            // change. Example: with nameTime 0 and window w, a first change at n > w resets
            // attempts; a second change at n + 1 then adds attemptStep unless w is below 1.
            if (n - this.nameTime > nicknameWindow) {
                this.attempts = attemptReset;
            } else {
                this.attempts += attemptStep;
            }
            this.nickname = nickname;
            this.nameTime = n;
            this.counterN = (byte) counterOnRename;
            return renamedResult != 0;
        }
        return unchangedResult != 0;
    }

    /**
     * Uses the same gap-from-previous-call scheme: lastBurst moves on every call, so calls spaced
     * closer than BURST_WINDOW keep adding burstStep indefinitely. Example with a window of 100:
     * calls at 1000, 1050, 1100 and 1150 reset once and then add burstStep three times, even
     * though they span more than 100.
     */
    public int countBurst(long costMillis) {
        if (costMillis - this.lastBurst >= MessageTemplates.BURST_WINDOW.getValue()) {
            this.burstCount = burstReset;
        } else {
            this.burstCount += burstStep;
        }
        this.lastBurst = costMillis;
        return this.burstCount;
    }

    /**
     * Reports noSessions when no set was ever created; otherwise it returns the set's current
     * size, which can be zero after removals.
     */
    public int countSessions() {
        if (this.successChain != null) {
            return this.successChain.size();
        }
        return noSessions;
    }

    /**
     * A call at least REQUEST_WINDOW after the previous one sets the counter to requestReset and
     * returns requestFirst directly, not the counter value. Otherwise the counter is incremented
     * and its new value returned. As in countBurst, the window runs from the previous call, not
     * from the first call of a series.
     */
    public int countRequest(long l) {
        if (l - this.lastRequest >= MessageTemplates.REQUEST_WINDOW.getValue()) {
            this.lastRequest = l;
            this.requestCounter.set(requestReset);
            return requestFirst;
        }
        this.lastRequest = l;
        return this.requestCounter.incrementAndGet();
    }

    public long getLastSeenTime() {
        return this.lastSeen;
    }

    /**
     * Returns to the unattached state that attach and checkFlag test for, so the next attach
     * notifies sessions again.
     */
    public void clearSession() {
        this.joinTime = 0L;
        this.client = null;
    }

    /**
     * Bootstrap for the label call sites. It finds static method a of this class with the
     * descriptor from DescriptorStore, adapts it with asType to the requested type and wraps it in
     * a MutableCallSite. The name argument is used only in the error message. Any failure becomes
     * a RuntimeException carrying name and type, with the original as its cause.
     */
    private static Object bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
        try {
            return new MutableCallSite(caller.findStatic(LoginSession.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DescriptorStore.unpack("", (byte) 19, 65), LoginSession.class.getClassLoader())).asType(type));
        }
        catch (Exception exception) {
            throw new RuntimeException(ReasonStore.restore("", (byte) 19, 67) + name + TermStore.unpack("", (byte) 19, 65) + type.toString(), exception);
        }
    }

    // Field labels are resolved through dynamically linked call sites.
    @Override
    public String toString() {
        // Each field's label comes from concatPartK, given an index (some masked) and a key (some
        // xored with a mix value). Method a uses the index to pick the string and the key to
        // decrypt it. The first toString call therefore links call sites and decrypts strings, and
        // any failure there propagates out of toString. Field values are read without the instance
        // lock.
        return concatPart0(label0Index & label0Mask, label0Key) + this.getLastActivity()
                + concatPart1(label1Index & label1Mask, label1Key) + this.allowChain1
                + concatPart2(label2Index, label2Key ^ label2KeyMix) + this.getNickname()
                + concatPart3(label3Index & label3Mask, label3Key) + this.nameTime
                + concatPart4(label4Index, label4Key ^ label4KeyMix) + this.getCounterN()
                + concatPart5(label5Index, label5Key ^ label5KeyMix) + this.getAttempts()
                + concatPart6(label6Index & label6Mask, label6Key) + this.getType()
                + concatPart7(label7Index & label7Mask, label7Key) + this.getName()
                + concatPart8(label8Index, label8Key) + this.getClient()
                + concatPart9(label9Index, label9Key ^ label9KeyMix) + this.joinTime
                + concatPart10(label10Index, label10Key ^ label10KeyMix) + this.isActive()
                + concatPart11(label11Index & label11Mask, label11Key) + this.getState()
                + concatPart12(label12Index, label12Key) + this.successChain
                + concatPart13(label13Index, label13Key) + this.emptyChain
                + concatPart14(label14Index, label14Key) + this.getLastSeenTime()
                + concatPart15(label15Index, label15Key ^ label15KeyMix) + this.lastBurst
                + concatPart16(label16Index, label16Key ^ label16KeyMix) + this.burstCount
                + concatPart17(label17Index & label17Mask, label17Key) + this.lastRequest
                + concatPart18(label18Index & label18Mask, label18Key) + this.requestCounter
                + concatPart19(label19Index, label19Key ^ label19KeyMix);
    }

    /**
     * Follows the same pattern as concatPart18, bound to cell 0.
     */
    private static String concatPart0(int n, long l) {
        CallSiteCache callSiteCache = CallSiteCache.cells.get(0);
        if (callSiteCache == null) {
            try {
                callSiteCache = CallSiteCache.keep(0, CallSiteCache.site(LoginSession.bootstrapHandle(), MethodHandles.lookup(), "", LoginSession.concatType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteCache = CallSiteCache.keep(0, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteCache.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Bound to cell 2; cell 1 holds the shared bootstrap handle.
     */
    private static String concatPart1(int n, long l) {
        CallSiteCache callSiteCache = CallSiteCache.cells.get(2);
        if (callSiteCache == null) {
            try {
                callSiteCache = CallSiteCache.keep(2, CallSiteCache.site(LoginSession.bootstrapHandle(), MethodHandles.lookup(), "", LoginSession.concatType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteCache = CallSiteCache.keep(2, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteCache.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    private static String concatPart2(int n, long l) {
        CallSiteCache callSiteCache = CallSiteCache.cells.get(3);
        if (callSiteCache == null) {
            try {
                callSiteCache = CallSiteCache.keep(3, CallSiteCache.site(LoginSession.bootstrapHandle(), MethodHandles.lookup(), "", LoginSession.concatType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteCache = CallSiteCache.keep(3, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteCache.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    private static String concatPart3(int n, long l) {
        CallSiteCache callSiteCache = CallSiteCache.cells.get(4);
        if (callSiteCache == null) {
            try {
                callSiteCache = CallSiteCache.keep(4, CallSiteCache.site(LoginSession.bootstrapHandle(), MethodHandles.lookup(), "", LoginSession.concatType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteCache = CallSiteCache.keep(4, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteCache.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    private static String concatPart4(int n, long l) {
        CallSiteCache callSiteCache = CallSiteCache.cells.get(5);
        if (callSiteCache == null) {
            try {
                callSiteCache = CallSiteCache.keep(5, CallSiteCache.site(LoginSession.bootstrapHandle(), MethodHandles.lookup(), "", LoginSession.concatType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteCache = CallSiteCache.keep(5, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteCache.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    private static String concatPart5(int n, long l) {
        CallSiteCache callSiteCache = CallSiteCache.cells.get(6);
        if (callSiteCache == null) {
            try {
                callSiteCache = CallSiteCache.keep(6, CallSiteCache.site(LoginSession.bootstrapHandle(), MethodHandles.lookup(), "", LoginSession.concatType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteCache = CallSiteCache.keep(6, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteCache.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    private static String concatPart6(int n, long l) {
        CallSiteCache callSiteCache = CallSiteCache.cells.get(7);
        if (callSiteCache == null) {
            try {
                callSiteCache = CallSiteCache.keep(7, CallSiteCache.site(LoginSession.bootstrapHandle(), MethodHandles.lookup(), "", LoginSession.concatType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteCache = CallSiteCache.keep(7, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteCache.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    private static String concatPart7(int n, long l) {
        CallSiteCache callSiteCache = CallSiteCache.cells.get(8);
        if (callSiteCache == null) {
            try {
                callSiteCache = CallSiteCache.keep(8, CallSiteCache.site(LoginSession.bootstrapHandle(), MethodHandles.lookup(), "", LoginSession.concatType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteCache = CallSiteCache.keep(8, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteCache.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    private static String concatPart8(int n, long l) {
        CallSiteCache callSiteCache = CallSiteCache.cells.get(9);
        if (callSiteCache == null) {
            try {
                callSiteCache = CallSiteCache.keep(9, CallSiteCache.site(LoginSession.bootstrapHandle(), MethodHandles.lookup(), "", LoginSession.concatType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteCache = CallSiteCache.keep(9, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteCache.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    private static String concatPart9(int n, long l) {
        CallSiteCache callSiteCache = CallSiteCache.cells.get(10);
        if (callSiteCache == null) {
            try {
                callSiteCache = CallSiteCache.keep(10, CallSiteCache.site(LoginSession.bootstrapHandle(), MethodHandles.lookup(), "", LoginSession.concatType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteCache = CallSiteCache.keep(10, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteCache.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    private static String concatPart10(int n, long l) {
        CallSiteCache callSiteCache = CallSiteCache.cells.get(11);
        if (callSiteCache == null) {
            try {
                callSiteCache = CallSiteCache.keep(11, CallSiteCache.site(LoginSession.bootstrapHandle(), MethodHandles.lookup(), "", LoginSession.concatType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteCache = CallSiteCache.keep(11, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteCache.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    private static String concatPart11(int n, long l) {
        CallSiteCache callSiteCache = CallSiteCache.cells.get(12);
        if (callSiteCache == null) {
            try {
                callSiteCache = CallSiteCache.keep(12, CallSiteCache.site(LoginSession.bootstrapHandle(), MethodHandles.lookup(), "", LoginSession.concatType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteCache = CallSiteCache.keep(12, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteCache.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    private static String concatPart12(int n, long l) {
        CallSiteCache callSiteCache = CallSiteCache.cells.get(13);
        if (callSiteCache == null) {
            try {
                callSiteCache = CallSiteCache.keep(13, CallSiteCache.site(LoginSession.bootstrapHandle(), MethodHandles.lookup(), "", LoginSession.concatType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteCache = CallSiteCache.keep(13, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteCache.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    private static String concatPart13(int n, long l) {
        CallSiteCache callSiteCache = CallSiteCache.cells.get(14);
        if (callSiteCache == null) {
            try {
                callSiteCache = CallSiteCache.keep(14, CallSiteCache.site(LoginSession.bootstrapHandle(), MethodHandles.lookup(), "", LoginSession.concatType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteCache = CallSiteCache.keep(14, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteCache.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    private static String concatPart14(int n, long l) {
        CallSiteCache callSiteCache = CallSiteCache.cells.get(15);
        if (callSiteCache == null) {
            try {
                callSiteCache = CallSiteCache.keep(15, CallSiteCache.site(LoginSession.bootstrapHandle(), MethodHandles.lookup(), "", LoginSession.concatType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteCache = CallSiteCache.keep(15, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteCache.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    private static String concatPart15(int n, long l) {
        CallSiteCache callSiteCache = CallSiteCache.cells.get(16);
        if (callSiteCache == null) {
            try {
                callSiteCache = CallSiteCache.keep(16, CallSiteCache.site(LoginSession.bootstrapHandle(), MethodHandles.lookup(), "", LoginSession.concatType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteCache = CallSiteCache.keep(16, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteCache.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    private static String concatPart16(int n, long l) {
        CallSiteCache callSiteCache = CallSiteCache.cells.get(17);
        if (callSiteCache == null) {
            try {
                callSiteCache = CallSiteCache.keep(17, CallSiteCache.site(LoginSession.bootstrapHandle(), MethodHandles.lookup(), "", LoginSession.concatType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteCache = CallSiteCache.keep(17, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteCache.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    private static String concatPart17(int n, long l) {
        CallSiteCache callSiteCache = CallSiteCache.cells.get(18);
        if (callSiteCache == null) {
            try {
                callSiteCache = CallSiteCache.keep(18, CallSiteCache.site(LoginSession.bootstrapHandle(), MethodHandles.lookup(), "", LoginSession.concatType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteCache = CallSiteCache.keep(18, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteCache.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    private static String concatPart19(int n, long l) {
        CallSiteCache callSiteCache = CallSiteCache.cells.get(20);
        if (callSiteCache == null) {
            try {
                callSiteCache = CallSiteCache.keep(20, CallSiteCache.site(LoginSession.bootstrapHandle(), MethodHandles.lookup(), "", LoginSession.concatType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteCache = CallSiteCache.keep(20, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteCache.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * One immutable record per cell, holding either the linked value or the LinkageError from
     * linking it. Only keep writes cells, and it never replaces an entry once one is set.
     */
    private static final class CallSiteCache {
        final Object value;
        final LinkageError error;
        static final AtomicReferenceArray<CallSiteCache> cells;

        CallSiteCache(Object object, LinkageError linkageError) {
            this.value = object;
            this.error = linkageError;
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }

        static {
            // 21 cells: slot 1 holds the bootstrap handle, and slots 0 and 2 through 20 hold the
            // call sites of concatPart0 through concatPart19. A new call site needs its own slot
            // and a larger array.
            cells = new AtomicReferenceArray<>(21);
        }

        /**
         * Invokes the bootstrap with (lookup, name, type) and checks the result: a non-CallSite
         * raises ClassCastException, and a target type other than args[2] raises
         * WrongMethodTypeException. Errors pass through unchanged. Any other Throwable, including
         * those two, is wrapped in BootstrapMethodError, which is a LinkageError the callers can
         * cache.
         */
        static Object site(MethodHandle bootstrap, Object ... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            }
            catch (Error throwable) {
                throw throwable;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * compareAndSet from null means the first writer for cell n wins. The return reads the
         * cell again, so a losing thread gets the winner's entry and its own is discarded.
         */
        static CallSiteCache keep(int n, Object object, LinkageError linkageError) {
            cells.compareAndSet(n, null, new CallSiteCache(object, linkageError));
            return cells.get(n);
        }

        /**
         * Returns the cause directly when it is already a LinkageError. Otherwise it picks
         * IllegalAccessError, NoSuchMethodError or NoSuchFieldError by exception type, defaults to
         * IncompatibleClassChangeError, and chains the underlying cause, or the exception itself
         * when there is none.
         */
        static LinkageError failure(ReflectiveOperationException reflective) {
            if (reflective.getCause() instanceof LinkageError) {
                return (LinkageError)reflective.getCause();
            }
            LinkageError cause = new IncompatibleClassChangeError(reflective.getMessage());
            if (reflective instanceof IllegalAccessException) {
                cause = new IllegalAccessError(reflective.getMessage());
            }
            if (reflective instanceof NoSuchMethodException) {
                cause = new NoSuchMethodError(reflective.getMessage());
            }
            if (reflective instanceof NoSuchFieldException) {
                cause = new NoSuchFieldError(reflective.getMessage());
            }
            cause.initCause(reflective.getCause() == null ? reflective : reflective.getCause());
            return cause;
        }

        /**
         * Checks that the handle takes at least two parameters with Lookup first, invokes it with
         * args, and passes the result through an identity handle for the class in args[2], which
         * fails if the value does not fit that class. Errors propagate unchanged; other failures
         * become BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object ... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
            }
            catch (Error throwable) {
                throw throwable;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }
    }
}
