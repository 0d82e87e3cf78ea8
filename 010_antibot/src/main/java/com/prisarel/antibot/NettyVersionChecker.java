/*
 * Detects the Netty version once, when the class loads, and exposes it as raw text, as a parsed
 * three-number array, and through two yes/no checks built on that array; it also exposes a Netty
 * ByteBufAllocator. String constants come from six string-site methods. Each one lazily links a
 * CallSite through a shared bootstrap handle and caches the result in Linkage.cells. The linked
 * target gets its text from method a, which DES-decrypts Base64 entries of encodedStrings and
 * caches the plain text in decodedStrings. The first static block must fill the seed fields and
 * encodedStrings before the second block calls any string site.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;
import io.netty.buffer.Unpooled;
import io.netty.util.Version;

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
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class NettyVersionChecker {
    /**
     * Detected version text, assigned only in the second static block; parseVersion splits it and
     * getVersion returns it unchanged.
     */
    private static final String nettyVersion;
    /**
     * Allocator chosen in the second static block and handed out by getAllocator.
     */
    private static final ByteBufAllocator bufAllocator;
    /**
     * The int and long fields from here down are written only by the first static block. The
     * version methods read them as array lengths, indexes, limits and result flags, and the string
     * sites read them as a seed and key pair.
     */
    private static int versionMatchSeed;
    private static long keyLongA;
    private static long keyLongB;
    private static int versionArrayLength;
    private static int majorIndex;
    private static int majorDefault;
    private static int minorIndex;
    private static int minorDefault;
    private static int patchIndex;
    private static int patchDefault;
    private static int splitSeed;
    private static long splitKeyLong;
    private static long splitKeyLongB;
    private static int minPartCount;
    private static int firstPartIndex;
    private static int secondPartIndex;
    private static int thirdPartIndex;
    private static int parsedLength;
    private static int parsedMajorIndex;
    private static int parsedMinorIndex;
    private static int parsedPatchIndex;
    private static int logSeedInt;
    private static long logSeedLong;
    private static int logArgCount;
    private static int flaggedFalseValue;
    private static int majorThreshold;
    private static int majorLimit;
    private static int majorFlagValue;
    private static int minorThreshold;
    private static int minorLimit;
    private static int minorFlagValue;
    private static int patchThreshold;
    private static int patchLimit;
    private static int patchFlagValue;
    private static int minorMatchValue;
    private static int majorMatchValue;
    private static int patchMatchLimit;
    private static int minorMatchLimit;
    private static int blockedFlagValue;
    private static int allowedFlagValue;
    private static int supportMajorIndex;
    private static int supportMajorValue;
    private static int supportMinorIndex;
    private static int supportMinorLimit;
    private static int supportPatchIndex;
    private static int supportPatchLimit;
    private static int supportedFlagValue;
    private static int unsupportedFlagValue;
    private static int decodedCount;
    private static int encodedCount;
    private static int versionSeedA;
    private static long versionSeedLongA;
    private static long versionSeedLongB;
    private static int errorSeedInt;
    private static long errorSeedLongA;
    private static long errorSeedLongB;
    private static int errorArgCount;
    private static int fallbackSeedInt;
    private static long fallbackSeedLongA;
    private static long fallbackSeedLongB;
    /**
     * Written by initEncodedStrings and XORed there into the DES key material.
     */
    private static long stringKeySeed;
    /**
     * Per-index cache of decrypted text, filled lazily by a; a null entry means that index has not
     * been decoded yet.
     */
    private static String[] decodedStrings;
    /**
     * Base64 ciphertext per index, filled by initEncodedStrings and read only by a.
     */
    private static String[] encodedStrings;

    static {
        // Java runs static initializers in textual order, so this block runs before the one that
        // calls the string sites. Those calls depend on the seeds and on encodedStrings being set
        // here first.
        NettyVersionChecker.versionMatchSeed = 0 >>> 115 | 0 << -115;
        // Each long pair such as keyLongA and keyLongB is XORed at its call site, and the result
        // is passed as the key argument to a string site.
        NettyVersionChecker.keyLongA = Long.reverse(7790099562804688704L);
        NettyVersionChecker.keyLongB = Long.reverse(-4899916394579099648L);
        NettyVersionChecker.versionArrayLength = (12582912 >>> 150 | 12582912 << -150) & ~0;
        NettyVersionChecker.majorIndex = (0 >>> 75 | 0 << ~75 + 1) & ~0;
        NettyVersionChecker.majorDefault = 262144 >>> 144 | 262144 << -144;
        NettyVersionChecker.minorIndex = Integer.reverse(Integer.MIN_VALUE);
        NettyVersionChecker.minorDefault = (0 >>> 36 | 0 << -36) & ~0;
        NettyVersionChecker.patchIndex = (Integer.MIN_VALUE >>> 94 | Integer.MIN_VALUE << -94) & ~0;
        NettyVersionChecker.patchDefault = (0 >>> 26 | 0 << ~26 + 1) & ~0;
        NettyVersionChecker.splitSeed = (1 >>> 224 | 1 << -224) & ~0;
        NettyVersionChecker.splitKeyLong = Long.reverse(7790099562804688704L);
        NettyVersionChecker.splitKeyLongB = Long.reverse(-4899916394579099648L);
        NettyVersionChecker.minPartCount = (6144 >>> 107 | 6144 << ~107 + 1) & ~0;
        NettyVersionChecker.firstPartIndex = (0 >>> 5 | 0 << ~5 + 1) & ~0;
        NettyVersionChecker.secondPartIndex = 32 >>> 5 | 32 << -5;
        NettyVersionChecker.thirdPartIndex = (134217728 >>> 250 | 134217728 << -250) & ~0;
        NettyVersionChecker.parsedLength = (402653184 >>> 59 | 402653184 << ~59 + 1) & ~0;
        NettyVersionChecker.parsedMajorIndex = 0 >>> 31 | 0 << ~31 + 1;
        NettyVersionChecker.parsedMinorIndex = (2048 >>> 203 | 2048 << -203) & ~0;
        NettyVersionChecker.parsedPatchIndex = Integer.reverse(1073741824);
        NettyVersionChecker.logSeedInt = Integer.reverse(1073741824);
        NettyVersionChecker.logSeedLong = Long.reverse(-3450885107112069312L);
        NettyVersionChecker.logArgCount = Integer.reverse(0);
        NettyVersionChecker.flaggedFalseValue = Integer.reverse(0);
        NettyVersionChecker.majorThreshold = (0 >>> 35 | 0 << ~35 + 1) & ~0;
        NettyVersionChecker.majorLimit = 16777216 >>> 246 | 16777216 << ~246 + 1;
        NettyVersionChecker.majorFlagValue = 0 >>> 168 | 0 << ~168 + 1;
        NettyVersionChecker.minorThreshold = 0 >>> 3 | 0 << ~3 + 1;
        NettyVersionChecker.minorLimit = Integer.reverse(536870912);
        NettyVersionChecker.minorFlagValue = Integer.reverse(Integer.MIN_VALUE);
        NettyVersionChecker.patchThreshold = 131072 >>> 241 | 131072 << -241;
        NettyVersionChecker.patchLimit = (2 >>> 193 | 2 << ~193 + 1) & ~0;
        NettyVersionChecker.patchFlagValue = 256 >>> 8 | 256 << ~8 + 1;
        NettyVersionChecker.minorMatchValue = (134217728 >>> 91 | 134217728 << ~91 + 1) & ~0;
        NettyVersionChecker.majorMatchValue = (134217728 >>> 123 | 134217728 << ~123 + 1) & ~0;
        NettyVersionChecker.patchMatchLimit = 524288 >>> 114 | 524288 << ~114 + 1;
        NettyVersionChecker.minorMatchLimit = (25690112 >>> 115 | 25690112 << -115) & ~0;
        NettyVersionChecker.blockedFlagValue = 268435456 >>> 92 | 268435456 << ~92 + 1;
        NettyVersionChecker.allowedFlagValue = 0 >>> 237 | 0 << -237;
        NettyVersionChecker.supportMajorIndex = (0 >>> 58 | 0 << ~58 + 1) & ~0;
        NettyVersionChecker.supportMajorValue = Integer.reverse(536870912);
        NettyVersionChecker.supportMinorIndex = 256 >>> 168 | 256 << -168;
        NettyVersionChecker.supportMinorLimit = 33554432 >>> 25 | 33554432 << ~25 + 1;
        NettyVersionChecker.supportPatchIndex = Integer.reverse(1073741824);
        NettyVersionChecker.supportPatchLimit = (560 >>> 100 | 560 << -100) & ~0;
        NettyVersionChecker.supportedFlagValue = (134217728 >>> 123 | 134217728 << ~123 + 1) & ~0;
        NettyVersionChecker.unsupportedFlagValue = Integer.reverse(0);
        NettyVersionChecker.decodedCount = Integer.reverse(1610612736);
        NettyVersionChecker.encodedCount = Integer.reverse(1610612736);
        NettyVersionChecker.versionSeedA = (1610612736 >>> 29 | 1610612736 << ~29 + 1) & ~0;
        NettyVersionChecker.versionSeedLongA = Long.reverse(7790099562804688704L);
        NettyVersionChecker.versionSeedLongB = Long.reverse(-4899916394579099648L);
        NettyVersionChecker.errorSeedInt = Integer.reverse(536870912);
        NettyVersionChecker.errorSeedLongA = Long.reverse(7790099562804688704L);
        NettyVersionChecker.errorSeedLongB = Long.reverse(-4899916394579099648L);
        NettyVersionChecker.errorArgCount = Integer.reverse(0);
        NettyVersionChecker.fallbackSeedInt = Integer.reverse(-1610612736);
        NettyVersionChecker.fallbackSeedLongA = Long.reverse(7790099562804688704L);
        NettyVersionChecker.fallbackSeedLongB = Long.reverse(-4899916394579099648L);
        // Both arrays take their lengths from the count fields above, so any index that reaches a
        // must be below decodedCount.
        NettyVersionChecker.decodedStrings = new String[NettyVersionChecker.decodedCount];
        NettyVersionChecker.encodedStrings = new String[NettyVersionChecker.encodedCount];
        // Must come after both arrays are allocated, because it writes into encodedStrings.
        initEncodedStrings();
    }

    static {
        // Resolves the version text and the allocator; each step has a fallback so that both final
        // fields get assigned.
        String s;
        try {
            // Version.identify maps artifact ids to Version objects for the given loader. When
            // there are several, the map's iteration order decides which artifactVersion is used.
            final Map<String, Version> mapArtifactVersions = Version.identify(Version.class.getClassLoader());
            // An empty map falls back to a decoded constant instead of the detected text.
            s = (!mapArtifactVersions.isEmpty()) ? mapArtifactVersions.values().iterator().next().artifactVersion() : stringSite0(NettyVersionChecker.versionSeedA, NettyVersionChecker.versionSeedLongA ^ NettyVersionChecker.versionSeedLongB);
        }
        catch (NoClassDefFoundError e) {
            // Reached when Netty's Version class cannot be loaded. The failure is logged with a
            // decoded message, and a second decoded fallback is assigned so that nettyVersion
            // still gets a value.
            ConsoleLogger.log(stringSite1(NettyVersionChecker.errorSeedInt, NettyVersionChecker.errorSeedLongA ^ NettyVersionChecker.errorSeedLongB), new Object[NettyVersionChecker.errorArgCount]);
            s = stringSite2(NettyVersionChecker.fallbackSeedInt, NettyVersionChecker.fallbackSeedLongA ^ NettyVersionChecker.fallbackSeedLongB);
        }
        nettyVersion = s;
        ByteBufAllocator default1;
        try {
            // If the running Netty lacks the DEFAULT field, this access throws NoSuchFieldError
            // and the catch branch takes over.
            default1 = ByteBufAllocator.DEFAULT;
        }
        catch (NoSuchFieldError e2) {
            // Takes the allocator from a temporary unpooled buffer, then releases that buffer so
            // it is not left holding its reference count.
            final ByteBuf buffer = Unpooled.buffer();
            default1 = buffer.alloc();
            buffer.release();
        }
        bufAllocator = default1;
    }
    
    // Looked up by the name "a" from bootstrap
    private static String a(final int n, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Two XORs turn the caller's key into the long whose eight bytes become the DES key.
        key ^= 0x3DL;
        key = (key ^ 0x8E5364A03A001B5CL);
        // Decryption runs only on the first call for index n. Later calls return the cached text
        // whatever key they pass.
        if (NettyVersionChecker.decodedStrings[n] == null) {
            Cipher instance;
            SecretKeyFactory instance2;
            try {
                instance = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
                instance2 = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            }
            catch (Exception ex) {
                throw new RuntimeException(ErrorFactory.decode("", (byte)35, 67));
            }
            // Splits the long into bytes from most to least significant. For i = 1, shifting left
            // by 8 drops the top byte and >>> 56 leaves the second-highest byte.
            final byte[] array = new byte[8];
            array[0] = (byte)(key >>> 56);
            for (int i = 1; i < 8; ++i) {
                array[i] = (byte)(key << i * 8 >>> 56);
            }
            final SecretKey generateSecret = instance2.generateSecret(new DESKeySpec(array));
            // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes.
            instance.init(2, generateSecret, new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored entry, decrypts it and reads the result as UTF-8, then
            // caches it.
            NettyVersionChecker.decodedStrings[n] = new String(instance.doFinal(Base64.getDecoder().decode(NettyVersionChecker.encodedStrings[n])), StandardCharsets.UTF_8);
        }
        return NettyVersionChecker.decodedStrings[n];
    }
    
    /**
     * Parses the version on every call and compares three of its components with the support
     * fields. A null parse always selects the unsupported branch.
     */
    public static boolean isSupportedVersion() {
        final int[] version = parseVersion();
        // Both outcomes test only the lowest bit of their flag field, so the flag value, not the
        // branch taken, fixes the boolean.
        return version != null && version[supportMajorIndex] == supportMajorValue && version[supportMinorIndex] < supportMinorLimit && version[supportPatchIndex] < supportPatchLimit ? (supportedFlagValue & 1) != 0 : (unsupportedFlagValue & 1) != 0;
    }
    
    @Nullable
    public static int[] parseVersion() {
        // No detected version means there is nothing to parse, so callers get null.
        if (NettyVersionChecker.nettyVersion == null) {
            return null;
        }
        // When the detected text equals a decoded constant, a fixed array of the default fields is
        // returned without splitting.
        if (stringSite3(NettyVersionChecker.versionMatchSeed, NettyVersionChecker.keyLongA ^ NettyVersionChecker.keyLongB).equals(NettyVersionChecker.nettyVersion)) {
            final int[] array = new int[NettyVersionChecker.versionArrayLength];
            array[NettyVersionChecker.majorIndex] = NettyVersionChecker.majorDefault;
            array[NettyVersionChecker.minorIndex] = NettyVersionChecker.minorDefault;
            array[NettyVersionChecker.patchIndex] = NettyVersionChecker.patchDefault;
            return array;
        }
        // String.split treats the decoded separator as a regular expression.
        final String[] split = NettyVersionChecker.nettyVersion.split(stringSite4(NettyVersionChecker.splitSeed, NettyVersionChecker.splitKeyLong ^ NettyVersionChecker.splitKeyLongB));
        // Too few parts returns null, which keeps the three index reads below from running past
        // the split array.
        if (split.length < NettyVersionChecker.minPartCount) {
            return null;
        }
        // A part that parseIntOrNull cannot turn into an Integer yields null and ends in the
        // warning branch.
        final Integer intOrNull = ByteSizeFormatter.parseIntOrNull(split[NettyVersionChecker.firstPartIndex]);
        final Integer intOrNull2 = ByteSizeFormatter.parseIntOrNull(split[NettyVersionChecker.secondPartIndex]);
        final Integer intOrNull3 = ByteSizeFormatter.parseIntOrNull(split[NettyVersionChecker.thirdPartIndex]);
        if (intOrNull == null || intOrNull2 == null || intOrNull3 == null) {
            // Warns with a decoded prefix followed by the raw version text, and passes an empty
            // argument array of length logArgCount.
            ConsoleLogger.warn(stringSite5(NettyVersionChecker.logSeedInt, NettyVersionChecker.logSeedLong) + NettyVersionChecker.nettyVersion, new Object[NettyVersionChecker.logArgCount]);
            return null;
        }
        // A new array is built on every call, so a caller may change the one it gets without
        // affecting later results.
        final int[] array2 = new int[NettyVersionChecker.parsedLength];
        array2[NettyVersionChecker.parsedMajorIndex] = intOrNull;
        array2[NettyVersionChecker.parsedMinorIndex] = intOrNull2;
        array2[NettyVersionChecker.parsedPatchIndex] = intOrNull3;
        return array2;
    }
    
    /**
     * Returns the text exactly as detected, with no parsing, so it can be set even when
     * parseVersion returns null.
     */
    public static String getVersion() {
        return NettyVersionChecker.nettyVersion;
    }
    
    /**
     * Checks run in a fixed order and the first rule that matches decides the result, so
     * reordering them changes which flag a version gets.
     */
    public static boolean isFlaggedVersion() {
        final int[] version = parseVersion();
        if (version == null) {
            // An unparseable or missing version returns the flaggedFalseValue outcome.
            return flaggedFalseValue != 0;
        }
        // Major above its limit is tested first, before the lower-bound minor and patch checks.
        if (version[majorThreshold] > majorLimit) {
            return majorFlagValue != 0;
        }
        if (version[minorThreshold] < minorLimit) {
            return minorFlagValue != 0;
        }
        if (version[patchThreshold] < patchLimit) {
            return patchFlagValue != 0;
        }
        // The last rule combines an equality test and a bound, and like isSupportedVersion it
        // reads only the low bit of the chosen flag.
        return version[minorMatchValue] == majorMatchValue && version[patchMatchLimit] < minorMatchLimit ? (blockedFlagValue & 1) != 0 : (allowedFlagValue & 1) != 0;
    }
    
    /**
     * Fills encodedStrings with the ciphertext entries that a decrypts later. It is called once,
     * from the first static block.
     */
    private static void initEncodedStrings() {
        try {
            NettyVersionChecker.stringKeySeed = 210657266221701174L;
            final long key = NettyVersionChecker.stringKeySeed ^ 0x8E5364A03A001B5CL;
            final Cipher instance = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            final SecretKeyFactory instance2 = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            final byte[] array = new byte[8];
            array[0] = (byte)(key >>> 56);
            for (int i = 1; i < 8; ++i) {
                array[i] = (byte)(key << i * 8 >>> 56);
            }
            final SecretKey generateSecret = instance2.generateSecret(new DESKeySpec(array));
            instance.init(2, generateSecret, new IvParameterSpec(new byte[8]));
            // With count set to 1 the loop body runs only for j = 0, so entries 0 through 5 come
            // from case 0.
            final byte count = 1;
            for (int j = 0; j < count; ++j) {
                switch (j) {
                    case 0: {
                        NettyVersionChecker.encodedStrings[0] = ErrorStringDecoder.decode("", (byte)63, 65);
                        NettyVersionChecker.encodedStrings[1] = EntryStringDecoder.decode("", (byte)63, 67);
                        NettyVersionChecker.encodedStrings[2] = ErrorMessageDecoder.decode("", (byte)63, 66);
                        NettyVersionChecker.encodedStrings[3] = MethodNameStrings.decode("", (byte)63, 66);
                        NettyVersionChecker.encodedStrings[4] = CaptchaLogStringDecoder.decode("", (byte)63, 67);
                        NettyVersionChecker.encodedStrings[5] = DetailMessageDecoder.decode("", (byte)63, 66);
                        break;
                    }
                    case 1: {
                        NettyVersionChecker.encodedStrings[0] = FieldNameStrings.decode("", (byte)63, 69);
                        NettyVersionChecker.encodedStrings[1] = ErrorMessageDecoder.decodeEntry("", (byte)63, 67);
                        NettyVersionChecker.encodedStrings[2] = ErrorMessages.decode("", (byte)63, 70);
                        NettyVersionChecker.encodedStrings[3] = EntryTextDecoder.decode("", (byte)63, 65);
                        NettyVersionChecker.encodedStrings[4] = MessageDecoder.decode("", (byte)63, 65);
                        NettyVersionChecker.encodedStrings[5] = ErrorMessages.decodeEntry("", (byte)63, 69);
                        break;
                    }
                    case 2: {
                        NettyVersionChecker.encodedStrings[0] = ByteStringDecoder.decode("", (byte)63, 67);
                        break;
                    }
                    case 4: {
                        NettyVersionChecker.encodedStrings[0] = ConfigTextDecoder.decode("", (byte)63, 69);
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
        catch (Throwable undeclared) {
            // Any Throwable leaves unchanged and unwrapped through rethrow, even a checked one,
            // and this fails class initialization.
            throw rethrow(undeclared);
        }
    }
    
    /**
     * Returns the allocator fixed at class load; it is never reassigned.
     */
    public static ByteBufAllocator getAllocator() {
        return NettyVersionChecker.bufAllocator;
    }

    /**
     * Bootstrap-shaped method taking a Lookup, a name and a MethodType. It wraps a static method
     * of this class, adapted with asType to the requested type, in a MutableCallSite.
     */
    private static Object bootstrap(final MethodHandles.Lookup lookup, final String s, final MethodType methodType) {
        try {
            return new MutableCallSite(lookup.findStatic(NettyVersionChecker.class, new String(new byte[] {97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(ByteStringDecoder.decode("", (byte)23, 67), NettyVersionChecker.class.getClassLoader())).asType(methodType));
        } catch (final Exception ex) {
            // Lookup or adaptation failures become a RuntimeException whose message includes the
            // requested name and type, with the original kept as the cause.
            throw new RuntimeException(MethodNameStrings.decodeEntry("", (byte)23, 69) + s + LinkMessageDecoder.decode("", (byte)23, 65) + methodType.toString(), ex);
        }
    }

    // Lazily links call sites and method handles, caching either the result or the linkage error per cell
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);

        /**
         * Linked object on success; error is null in that case.
         */
        final Object value;
        /**
         * Linkage failure to rethrow on every later get; a stored failure is never retried.
         */
        final LinkageError error;

        Linkage(Object roles, LinkageError failure) {
            super();
            this.value = roles;
            this.error = failure;
        }

        /**
         * If another thread filled the cell first, the compareAndSet fails and the other thread's
         * entry is returned, so all callers see one shared result.
         */
        static Linkage keep(int index, Object candidate, LinkageError failure) {
            cells.compareAndSet(index, null, new Linkage(candidate, failure));
            return cells.get(index);
        }

        /**
         * Throws the stored error each time instead of returning a null value.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Invokes the bootstrap with the lookup, name and type, and accepts only a CallSite whose
         * target type matches the requested type.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object site = bootstrap.invokeWithArguments(arguments);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // arguments[2] is the MethodType the caller asked for; a mismatch would break the
                // later invokeExact, so it is rejected here.
                if (!((CallSite)site).getTarget().type().equals(arguments[2]))
                    throw new WrongMethodTypeException();
                return site;
            } catch (Error failure) {
                // Errors pass through unchanged, while every other Throwable is wrapped in
                // BootstrapMethodError so that callers catching LinkageError see it.
                throw failure;
            } catch (Throwable failure) {
                throw new BootstrapMethodError(failure);
            }
        }

        /**
         * Requires a handle whose first of at least two parameters is a Lookup, invokes it, and
         * casts the result through an identity handle to the class in arguments[2].
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity(((Class<?>)arguments[2])).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error failure) {
                throw failure;
            } catch (Throwable failure) {
                throw new BootstrapMethodError(failure);
            }
        }

        /**
         * Maps a reflective exception to the matching LinkageError subtype. A LinkageError cause
         * is returned as is; otherwise the default is IncompatibleClassChangeError, which the more
         * specific checks below override.
         */
        static LinkageError failure(ReflectiveOperationException fault) {
            if (fault.getCause() instanceof LinkageError)
                return (LinkageError)fault.getCause();
            LinkageError failure = new IncompatibleClassChangeError(fault.getMessage());
            if (fault instanceof IllegalAccessException)
                failure = new IllegalAccessError(fault.getMessage());
            if (fault instanceof NoSuchMethodException)
                failure = new NoSuchMethodError(fault.getMessage());
            if (fault instanceof NoSuchFieldException)
                failure = new NoSuchFieldError(fault.getMessage());
            // The cause becomes the original's cause when it has one, otherwise the reflective
            // exception itself.
            failure.initCause((((fault.getCause()) == null) ? fault : fault.getCause()));
            return failure;
        }

        /**
         * Generic cast that lets any Throwable, checked or not, escape unwrapped. The
         * RuntimeException return type lets callers write throw pass(...).
         */
        static <X extends Throwable>RuntimeException pass(Throwable failure) throws X {
            throw (X)failure;
        }
    }
    
    /**
     * Same unchecked rethrow as Linkage.pass, used by initEncodedStrings.
     */
    private static <T extends Throwable> RuntimeException rethrow(final Throwable t) throws T {
        throw (T)t;
    }

    /**
     * Links cell 0 on first use and then calls its target with the seed and key. This site
     * supplies the fallback used when Netty reports no artifacts.
     */
    private static String stringSite0(int seed, long key) {
        Linkage site = Linkage.cells.get(0);
        if (site == null)
            try {
                // Passing stringSiteType as arguments[2] makes Linkage.site check that the target
                // is exactly (int, long) returning String.
                site = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (final LinkageError failure) {
                site = Linkage.keep(0, null, failure);
            }
        try {
            // invokeExact needs the exact static types, which is why the result is cast to String
            // and seed and key stay int and long.
            return (String)((CallSite)site.get()).getTarget().invokeExact(seed, key);
        } catch (final Throwable failure) {
            // Anything thrown by the target propagates unwrapped through Linkage.pass.
            throw Linkage.pass(failure);
        }
    }

    /**
     * Resolves, once, the static bootstrap-shaped method of this class that all six string sites
     * share. A lookup failure is stored as a LinkageError and rethrown on every later call.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage site = Linkage.cells.get(1);
        if (site == null)
            try {
                site = Linkage.keep(1, MethodHandles.lookup().findStatic(NettyVersionChecker.class, "", bootstrapType()), null);
            } catch (final ReflectiveOperationException failure) {
                site = Linkage.keep(1, null, Linkage.failure(failure));
            } catch (final LinkageError failure) {
                site = Linkage.keep(1, null, failure);
            }
        return (MethodHandle)site.get();
    }

    private static MethodType bootstrapType() {
        final Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType stringSiteType() {
        final Class<?>[] parameters = { Integer.TYPE, Long.TYPE };
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Cell 2 site, supplying the message logged when Netty's Version class is missing.
     */
    private static String stringSite1(int seed, long key) {
        Linkage site = Linkage.cells.get(2);
        if (site == null)
            try {
                site = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (final LinkageError failure) {
                site = Linkage.keep(2, null, failure);
            }
        try {
            return (String)((CallSite)site.get()).getTarget().invokeExact(seed, key);
        } catch (final Throwable failure) {
            throw Linkage.pass(failure);
        }
    }

    /**
     * Cell 3 site, supplying the version text used after NoClassDefFoundError.
     */
    private static String stringSite2(int seed, long key) {
        Linkage site = Linkage.cells.get(3);
        if (site == null)
            try {
                site = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (final LinkageError failure) {
                site = Linkage.keep(3, null, failure);
            }
        try {
            return (String)((CallSite)site.get()).getTarget().invokeExact(seed, key);
        } catch (final Throwable failure) {
            throw Linkage.pass(failure);
        }
    }

    /**
     * Cell 4 site, supplying the text that parseVersion compares with the detected version.
     */
    private static String stringSite3(int seed, long key) {
        Linkage site = Linkage.cells.get(4);
        if (site == null)
            try {
                site = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (final LinkageError failure) {
                site = Linkage.keep(4, null, failure);
            }
        try {
            return (String)((CallSite)site.get()).getTarget().invokeExact(seed, key);
        } catch (final Throwable failure) {
            throw Linkage.pass(failure);
        }
    }

    /**
     * Cell 5 site, supplying the regular expression that splits the version text.
     */
    private static String stringSite4(int seed, long key) {
        Linkage site = Linkage.cells.get(5);
        if (site == null)
            try {
                site = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (final LinkageError failure) {
                site = Linkage.keep(5, null, failure);
            }
        try {
            return (String)((CallSite)site.get()).getTarget().invokeExact(seed, key);
        } catch (final Throwable failure) {
            throw Linkage.pass(failure);
        }
    }

    /**
     * Cell 6 site, supplying the warning prefix. Its caller passes logSeedLong directly instead of
     * XORing a pair.
     */
    private static String stringSite5(int seed, long key) {
        Linkage site = Linkage.cells.get(6);
        if (site == null)
            try {
                site = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (final LinkageError failure) {
                site = Linkage.keep(6, null, failure);
            }
        try {
            return (String)((CallSite)site.get()).getTarget().invokeExact(seed, key);
        } catch (final Throwable failure) {
            throw Linkage.pass(failure);
        }
    }
}
