/*
 * Detects the Netty version when the class loads, exposes it as a string, and parses it into a
 * three-slot int array. Two yes/no version checks and a ByteBufAllocator that works across Netty
 * versions are built on that. The static initializer derives every index and threshold constant,
 * fills encodedStrings, then resolves the version text and the allocator; every later call only
 * reads this shared static state. Text constants come from six decode helpers, each lazily linking
 * a call site through CallSiteCache and invoking it with an (int, long) pair. Method a decrypts
 * one encodedStrings entry and caches it in decodedStrings. parseConfig feeds isPrimaryFlagged and
 * isSecondaryFlagged, and each falls back to its own flag when parsing yields null.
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
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class ProtectionCore {

    private static int stateSlotC;
    private static int flagSlotB;
    private static int dataSlotC;
    private static long missingVersionMask;
    private static int limitB;
    private static long keyHigh;
    private static long missingVersionKey;
    /**
     * Cache of decrypted text, indexed like encodedStrings; a slot stays null until a fills it on
     * first request.
     */
    private static String[] decodedStrings;
    private static int statusIndex;
    private static int fallbackFlag;
    private static int slotThree;
    private static int thresholdA;
    private static long hashHigh2;
    private static int stringCount;
    private static int slotIndexC;
    private static long keyMask;
    private static int flagMaskB;
    private static int fallbackFlagB;
    private static long hashLow2;
    private static int slotIndexE;
    /**
     * Chosen once in the static initializer and handed out unchanged by getAllocator.
     */
    private static final ByteBufAllocator bufferAllocator;
    private static int limitA;
    private static int sizeLimitA;
    private static int slotTwo;
    private static int limitC;
    private static int slotIndexB;
    private static long missingLogMask;
    private static int parsedLength;
    // Netty version string detected on the classpath, or a fallback text
    private static final String configString;
    private static int thresholdB;
    private static int partIndexA;
    private static long defaultVersionKey;
    private static int sizeLimitB;
    private static int flagMaskA;
    private static int slotValueB;
    private static int slotIndexD;
    private static long defaultVersionMask;
    private static int cacheSize;
    private static long keyHigh2;
    private static int limitD;
    private static int parsedSize;
    private static int maskB;
    private static int dataSlotD;
    private static int thresholdC;
    private static int slotIndexA;
    private static int missingVersionIndex;
    private static int partIndexB;
    private static int maskA;
    private static int slotIndexF;
    private static int missingLogIndex;
    private static long cipherKeySeed;
    private static int minPartCount;
    /**
     * Integer.reverse(0) is 0, so parseConfig asks decodeKeyText for entry 0.
     */
    private static int reverseZero = Integer.reverse(0);
    private static long missingLogKey;
    private static int defaultVersionIndex;
    /**
     * Base64 ciphertexts filled by loadStrings; a decodes entry i into decodedStrings[i].
     */
    private static String[] encodedStrings;
    private static int slotIndexG;
    private static int thresholdD;

    static {
        // Each constant is computed at load time, either by Integer.reverse/Long.reverse or by x
        // >>> n | x << -n (~n + 1 equals -n), which rotates x right by n & 31 bits. For example,
        // for slotIndexF: 105 & 31 is 9, 512 >>> 9 is 1 and 512 << 23 overflows to 0, so the
        // result is 1; & ~0 changes nothing. Integer.reverse(1073741824) moves bit 30 to bit 1,
        // giving 2.
        keyHigh2 = Long.reverse(2879459982791598388L);
        keyHigh = Long.reverse(6629298651489370112L);
        // Reversing 0xC0000000 moves bits 31 and 30 to bits 0 and 1, giving 3, the length of the
        // fixed array that parseConfig returns; minPartCount gets 3 the same way.
        parsedSize = Integer.reverse(-1073741824);
        slotIndexA = Integer.reverse(0);
        slotValueB = Integer.reverse(536870912);
        slotIndexF = (512 >>> 105 | 512 << -105) & ~0;
        slotTwo = 0 >>> 115 | 0 << -115;
        stateSlotC = Integer.reverse(1073741824);
        slotThree = 0 >>> 64 | 0 << ~64 + 1;
        maskB = Integer.reverse(Integer.MIN_VALUE);
        maskA = Integer.reverse(-1);
        keyMask = Long.reverse(8932297881977545012L);
        minPartCount = Integer.reverse(-1073741824);
        partIndexA = 0 >>> 56 | 0 << -56;
        partIndexB = 16777216 >>> 24 | 16777216 << ~24 + 1;
        slotIndexC = (128 >>> 134 | 128 << -134) & ~0;
        parsedLength = (48 >>> 68 | 48 << ~68 + 1) & ~0;
        slotIndexG = (0 >>> 103 | 0 << ~103 + 1) & ~0;
        dataSlotC = Integer.reverse(Integer.MIN_VALUE);
        slotIndexD = Integer.reverse(1073741824);
        dataSlotD = Integer.reverse(1073741824);
        hashLow2 = Long.reverse(2879459982791598388L);
        hashHigh2 = Long.reverse(6629298651489370112L);
        slotIndexB = (0 >>> 177 | 0 << -177) & ~0;
        thresholdA = 8388608 >>> 53 | 8388608 << -53;
        flagSlotB = 0 >>> 170 | 0 << ~170 + 1;
        thresholdC = Integer.reverse(536870912);
        sizeLimitA = 256 >>> 72 | 256 << ~72 + 1;
        sizeLimitB = 2 >>> 129 | 2 << ~129 + 1;
        slotIndexE = Integer.reverse(1073741824);
        thresholdB = (25088 >>> 233 | 25088 << -233) & ~0;
        flagMaskB = (2048 >>> 107 | 2048 << ~107 + 1) & ~0;
        fallbackFlagB = Integer.reverse(0);
        statusIndex = 0 >>> 14 | 0 << -14;
        thresholdD = 524288 >>> 113 | 524288 << ~113 + 1;
        limitA = Integer.reverse(Integer.MIN_VALUE);
        limitB = Integer.reverse(Integer.MIN_VALUE);
        limitD = Integer.reverse(1073741824);
        limitC = 1146880 >>> 79 | 1146880 << ~79 + 1;
        flagMaskA = (512 >>> 201 | 512 << ~201 + 1) & ~0;
        fallbackFlag = 0 >>> 114 | 0 << -114;
        // cacheSize and stringCount both come to 6, for example 49152 has bits 15 and 14 set, and
        // rotating it right by 13 gives 6. That covers entries 0 to 5: key text 0, separator 1,
        // error prefix 2, default version 3, log text 4 and version text 5.
        cacheSize = Integer.reverse(1610612736);
        stringCount = (49152 >>> 173 | 49152 << ~173 + 1) & ~0;
        defaultVersionIndex = Integer.reverse(-1073741824);
        // The key handed to each decode helper is the XOR of a pair set here. All five pairs that
        // use these two literals give the same long; only keyMask is used alone.
        defaultVersionKey = Long.reverse(2879459982791598388L);
        defaultVersionMask = Long.reverse(6629298651489370112L);
        missingLogIndex = 65536 >>> 174 | 65536 << -174;
        missingLogKey = Long.reverse(2879459982791598388L);
        missingLogMask = Long.reverse(6629298651489370112L);
        missingVersionIndex = (81920 >>> 142 | 81920 << -142) & ~0;
        missingVersionKey = Long.reverse(2879459982791598388L);
        missingVersionMask = Long.reverse(6629298651489370112L);
        // Both arrays must exist and loadStrings must have run before any decode call below,
        // because those calls index into them.
        decodedStrings = new String[cacheSize];
        encodedStrings = new String[stringCount];
        loadStrings();
        String version;
        try {
            // identify maps artifact names to the versions found through the given class loader;
            // the first value the map's iterator yields supplies the version, and an empty map
            // falls back to decoded default text.
            Map map = Version.identify(Version.class.getClassLoader());
            version = !map.isEmpty() ? ((Version) map.values().iterator().next()).artifactVersion()
                    : decodeDefaultVersion(defaultVersionIndex, defaultVersionKey ^ defaultVersionMask);
        } catch (NoClassDefFoundError e) {
            // Catching NoClassDefFoundError lets the class still load when Version is absent; the
            // failure is logged and a decoded text stands in as the version.
            Logger2.error(decodeLogText(missingLogIndex, missingLogKey ^ missingLogMask));
            version = decodeVersionText(missingVersionIndex, missingVersionKey ^ missingVersionMask);
        }
        configString = version;
        // Older Netty versions lack ByteBufAllocator.DEFAULT
        ByteBufAllocator allocator;
        try {
            allocator = ByteBufAllocator.DEFAULT;
        } catch (NoSuchFieldError e) {
            // Allocates a throwaway unpooled buffer only to learn its allocator, then releases it
            // so the buffer is not left unreleased.
            ByteBuf buf = Unpooled.buffer();
            allocator = buf.alloc();
            buf.release();
        }
        bufferAllocator = allocator;
    }

    /**
     * Has the shape of a bootstrap method (Lookup, String, MethodType) to Object. It finds a
     * static method of this class named by a one-byte UTF-8 string, with a type parsed from a
     * decoded descriptor, adapts it to the requested type and wraps it in a MutableCallSite. Any
     * failure becomes a RuntimeException naming the requested name and type.
     */
    private static Object createCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(ProtectionCore.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(ErrorMessageDecoder.decode("",
                    (byte) 99, 70), ProtectionCore.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // Wraps the original exception as the cause so the lookup failure stays visible.
            throw new RuntimeException(StringDecoderC.decode("",
                    (byte) 99, 68) + name
                    + StringDecoder9.decode("", (byte) 99, 70)
                    + type.toString(), e);
        }
    }

    /**
     * Runs once from the static initializer, after both string arrays are allocated. Anything
     * thrown escapes unchecked and aborts class initialization.
     */
    private static void loadStrings() {
        try {
            cipherKeySeed = 3208670512077582308L;
            // The same constant is XORed again in a, so both derive their keys in the same way.
            long key = cipherKeySeed ^ 0x3ac12365e8d5051dL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));
            // Packs the long big-endian into eight key bytes: byte 0 is the top 8 bits and byte i
            // is (key << 8i) >>> 56. For example, 0x0102030405060708 gives bytes 1 to 8 in order.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int byteIndex = 1; byteIndex < 8; byteIndex++) {
                keyBytes[byteIndex] = (byte) (int) (key << byteIndex * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int batches = 1;
            for (int batch = 0; batch < batches; batch++) {
                switch (batch) {
                    case 0:
                        // Batch 0 stores entries 0 to 5, every slot the six decode helpers read.
                        encodedStrings[0] = StringDecoderF.decode("",
                                (byte) 22, 68);
                        encodedStrings[1] = StringDecoderF.decode("",
                                (byte) 22, 68);
                        encodedStrings[2] = StringDecoderK.decode("",
                                (byte) 22, 66);
                        encodedStrings[3] = StringDecoderK.decode("",
                                (byte) 22, 66);
                        encodedStrings[4] = StringDecoderA.decode("",
                                (byte) 22, 70);
                        encodedStrings[5] = ReflectionUtil.decode("",
                                (byte) 22, 68);
                        break;
                    case 1:
                        encodedStrings[0] = StringDecoderH.decode("",
                                (byte) 22, 65);
                        encodedStrings[1] = StringDecoderP.decode("",
                                (byte) 22, 66);
                        encodedStrings[2] = StringDecoderH.decodeText("",
                                (byte) 22, 66);
                        encodedStrings[3] = DescriptorDecoder2.decode("",
                                (byte) 22, 70);
                        encodedStrings[4] = CipherStringDecoderE.decode("",
                                (byte) 22, 66);
                        encodedStrings[5] = ErrorMessages.decode("",
                                (byte) 22, 66);
                        break;
                    case 2:
                        encodedStrings[0] = DescriptorText.decode("",
                                (byte) 22, 68);
                        break;
                    case 4:
                        encodedStrings[0] = StringDecoderC.decodeText("",
                                (byte) 22, 66);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // The generic cast lets a checked exception propagate without a throws clause; writing
            // throw here satisfies the compiler, since the call never returns.
            throw rethrowUnchecked(thrown);
        }
    }

    /**
     * With the constants worked out, this returns true only when the parsed array has slot 0 equal
     * to 4, slot 1 below 1 and slot 2 below 35 (flagMaskA is 1). For example, {4,0,34} gives true
     * and {4,1,0} gives false. A null parse or any other array gives fallbackFlag bit 0, which is
     * 0, so false.
     */
    public static boolean isPrimaryFlagged() {
        int[] version = parseConfig();
        if (version == null) {
            return (fallbackFlag & 1) != 0;
        } else if (version[statusIndex] == thresholdD && version[limitA] < limitB && version[limitD] < limitC) {
            return (flagMaskA & 1) != 0;
        } else {
            return (fallbackFlag & 1) != 0;
        }
    }

    // Looked up by name from createCallSite; decrypts and caches an entry of encodedStrings
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Mixes 0x3a and the loadStrings constant into the caller's key before the key bytes are
        // packed in the same big-endian way.
        long derivedKey = key ^ 0x3aL ^ 0x3ac12365e8d5051dL;
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                // The original exception is not attached, so only the decoded message survives.
                throw new RuntimeException(ErrorMessages.decode("",
                        (byte) 17, 66));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (derivedKey >>> 56);
            for (int byteIndex = 1; byteIndex < 8; byteIndex++) {
                keyBytes[byteIndex] = (byte) (int) (derivedKey << byteIndex * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Decrypts Base64-decoded ciphertext and keeps the UTF-8 text, so later calls with the
            // same index return the cached string and ignore the key.
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])),
                    StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    /**
     * Worked through, this is true when slot 0 is below 4, or when slot 0 is 4 and either slot 1
     * is below 1 or slot 2 is below 49. For example, {3,9,9} and {4,1,48} give true, while
     * {4,1,49} gives false. Null also gives fallbackFlagB, which is false.
     */
    public static boolean isSecondaryFlagged() {
        int[] version = parseConfig();
        if (version == null) {
            return (fallbackFlagB & 1) != 0;
        } else if (version[slotIndexB] < thresholdA
                || version[flagSlotB] == thresholdC && (version[sizeLimitA] < sizeLimitB || version[slotIndexE] < thresholdB)) {
            return (flagMaskB & 1) != 0;
        } else {
            return (fallbackFlagB & 1) != 0;
        }
    }

    public static ByteBufAllocator getAllocator() {
        return bufferAllocator;
    }

    /**
     * Returns the version text resolved at class load, or the decoded fallback text.
     */
    public static String getConfig() {
        return configString;
    }

    @Nullable
    public static int[] parseConfig() {
        if (configString == null) {
            return null;
        }
        // When configString equals decoded entry 0, the fixed array {4,0,0} is returned and the
        // split is skipped.
        if (decodeKeyText(reverseZero, keyHigh2 ^ keyHigh).equals(configString)) {
            int[] parsed = new int[parsedSize];
            parsed[slotIndexA] = slotValueB;
            parsed[slotIndexF] = slotTwo;
            parsed[stateSlotC] = slotThree;
            return parsed;
        }
        // Splits on a decoded pattern (maskB & maskA is 1 & -1, so entry 1). Fewer than three
        // parts returns null without logging, and parts after the third are ignored.
        String[] parts = configString.split(decodeSeparator(maskB & maskA, keyMask));
        if (parts.length >= minPartCount) {
            Integer first = StringDecryptor.parseInt(parts[partIndexA]);
            Integer second = StringDecryptor.parseInt(parts[partIndexB]);
            Integer third = StringDecryptor.parseInt(parts[slotIndexC]);
            // A part that StringDecryptor.parseInt cannot read comes back as null; any null among
            // the three logs a warning with the decoded prefix and the raw text, then returns
            // null.
            if (first != null && second != null && third != null) {
                int[] parsed = new int[parsedLength];
                parsed[slotIndexG] = first;
                parsed[dataSlotC] = second;
                parsed[slotIndexD] = third;
                return parsed;
            }
            Logger2.warn(decodeErrorPrefix(dataSlotD, hashLow2 ^ hashHigh2) + configString);
        }
        return null;
    }

    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable ex) throws T {
        throw (T) ex;
    }

    private static String decodeDefaultVersion(int index, long key) {
        // Cell 0 of CallSiteCache holds this site. The first call links it through
        // bootstrapHandle, and a LinkageError is stored in the cell so that every later call
        // rethrows it instead of retrying.
        CallSiteCache cached = CallSiteCache.cells.get(0);
        if (cached == null) {
            try {
                cached = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeSiteType()), null);
            } catch (LinkageError error) {
                cached = CallSiteCache.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the static types to match decodeSiteType, (int, long) to String
            // exactly, or it throws WrongMethodTypeException.
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            // pass rethrows the original throwable unchanged, including checked ones.
            throw CallSiteCache.pass(t);
        }
    }

    /**
     * Uses cell 1. ReflectiveOperationException is converted by failure into a LinkageError so it
     * can be cached like a linkage failure.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCache cached = CallSiteCache.cells.get(1);
        if (cached == null) {
            try {
                cached = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(ProtectionCore.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                cached = CallSiteCache.keep(1, null, CallSiteCache.failure(e));
            } catch (LinkageError error) {
                cached = CallSiteCache.keep(1, null, error);
            }
        }
        return (MethodHandle) cached.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] params = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, params);
    }

    private static MethodType decodeSiteType() {
        Class<?>[] params = {int.class, long.class};
        return MethodType.methodType(String.class, params);
    }

    /**
     * Same pattern as decodeDefaultVersion, using cell 2.
     */
    private static String decodeLogText(int index, long key) {
        CallSiteCache cached = CallSiteCache.cells.get(2);
        if (cached == null) {
            try {
                cached = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeSiteType()), null);
            } catch (LinkageError error) {
                cached = CallSiteCache.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    /**
     * Same pattern, using cell 3.
     */
    private static String decodeVersionText(int index, long key) {
        CallSiteCache cached = CallSiteCache.cells.get(3);
        if (cached == null) {
            try {
                cached = CallSiteCache.keep(3, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeSiteType()), null);
            } catch (LinkageError error) {
                cached = CallSiteCache.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    /**
     * Same pattern, using cell 4.
     */
    private static String decodeKeyText(int index, long key) {
        CallSiteCache cached = CallSiteCache.cells.get(4);
        if (cached == null) {
            try {
                cached = CallSiteCache.keep(4, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeSiteType()), null);
            } catch (LinkageError error) {
                cached = CallSiteCache.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    /**
     * Same pattern, using cell 5.
     */
    private static String decodeSeparator(int index, long key) {
        CallSiteCache cached = CallSiteCache.cells.get(5);
        if (cached == null) {
            try {
                cached = CallSiteCache.keep(5, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeSiteType()), null);
            } catch (LinkageError error) {
                cached = CallSiteCache.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    /**
     * Same pattern, using cell 6, the last of the seven cells.
     */
    private static String decodeErrorPrefix(int index, long key) {
        CallSiteCache cached = CallSiteCache.cells.get(6);
        if (cached == null) {
            try {
                cached = CallSiteCache.keep(6, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeSiteType()), null);
            } catch (LinkageError error) {
                cached = CallSiteCache.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    // Lazily linked call sites, one cell per site; a link failure is kept and rethrown on each use
    private static final class CallSiteCache {
        /**
         * Seven slots: 0 and 2 to 6 for the decode sites, and 1 for the bootstrap handle.
         */
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet lets only the first writer store; racing callers all read back that stored
         * cell, so every thread then uses the same site or the same error.
         */
        static CallSiteCache keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new CallSiteCache(value, error));
            return cells.get(index);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Checks that the bootstrap result is a CallSite whose target type equals the requested
         * type. Errors pass through, and other throwables are wrapped in BootstrapMethodError, a
         * LinkageError, so the callers' catch blocks can cache it.
         */
        static Object site(MethodHandle bootstrap, Object lookup, Object name, Object type) {
            try {
                Object result = bootstrap.invokeWithArguments(lookup, name, type);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(type)) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Requires a bootstrap whose first of at least two parameters is Lookup. The bootstrap
         * result is passed through an identity handle for the requested class, so invoke converts
         * or casts it to that class.
         */
        static Object constant(MethodHandle bootstrap, Object lookup, Object name, Object type) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                MethodHandle identity = MethodHandles.identity((Class<?>) type);
                return identity.invoke(bootstrap.invokeWithArguments(lookup, name, type));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Reuses a LinkageError cause as is. Otherwise it picks the matching error subtype and
         * falls back to IncompatibleClassChangeError; the three exception types are distinct, so
         * at most one later branch applies.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError cause = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                cause = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                cause = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                cause = new NoSuchFieldError(e.getMessage());
            }
            // Chains the underlying cause, or the exception itself when there is none.
            cause.initCause(e.getCause() == null ? e : e.getCause());
            return cause;
        }

        /**
         * Returns RuntimeException only in type, so callers can write throw pass(t); the method
         * always throws.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
