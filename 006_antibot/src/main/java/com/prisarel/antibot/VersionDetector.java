/*
 * Works out which Netty release is on the classpath and exposes it as a raw string, as parsed
 * numeric parts, and as two yes/no checks built on those parts; it also picks a ByteBufAllocator
 * once at class load. The static block first fills the encrypted string table, then asks Netty's
 * Version.identify for the artifact version, and falls back to a decrypted default string if the
 * map is empty or the class is absent. Every literal string used at runtime comes from an
 * invokeSiteN method. That method links, once, a MutableCallSite whose target is a(int, long),
 * which decrypts a table entry and caches it.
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

/**
 * Holds only static state that the class initializer sets up; no instances are created, and the
 * public methods read that state or parse it again on each call.
 */
public class VersionDetector {

    /**
     * Assigned exactly once, in the static block, either to Netty's reported artifact version or
     * to a decrypted fallback string; never null once initialization finishes.
     */
    private static final String version;

    /**
     * Chosen once at class load, either the shared default allocator or one taken from a throwaway
     * unpooled buffer.
     */
    private static final ByteBufAllocator allocator;

    /**
     * Returns null when the split yields fewer than mainVersionMinParts pieces, or when any of the
     * first three pieces fails to parse; only that parse failure logs a warning. A new array is
     * built on every call, so callers may change it freely.
     */
    @Nullable
    public static int[] parseVersionParts() {
        if (version != null) {
            // When the version equals one specific decrypted string, the result is a fixed array
            // and splitting is skipped. The two masked ints are ANDed into the table index that
            // a() uses.
            if (invokeSite3(firstVersionSaltMaskedA & firstVersionSaltMaskedB, firstVersionKey).equals(version)) {
                int[] resultArr = new int[secondVersionResultLength];
                resultArr[secondVersionFirstIndex] = secondVersionFirstValue;
                resultArr[secondVersionSecondIndex] = secondVersionSecondValue;
                resultArr[secondVersionThirdIndex] = secondVersionThirdValue;
                return resultArr;
            }
            // String.split treats its argument as a regular expression, so the decrypted delimiter
            // is matched as a pattern, not as literal text.
            String[] parts = version.split(invokeSite4(versionSplitSaltMaskedA & versionSplitSaltMaskedB, versionSplitKey));
            if (parts.length >= mainVersionMinParts) {
                // A null result means the piece did not parse; pieces after the third are read by
                // nothing here.
                Integer major = ConstantStore.parseInteger(parts[0]);
                Integer minor = ConstantStore.parseInteger(parts[1]);
                Integer patch = ConstantStore.parseInteger(parts[2]);
                if (major != null && minor != null && patch != null) {
                    int[] resultArr = new int[mainVersionResultLength];
                    resultArr[mainVersionMajorIndex] = major;
                    resultArr[mainVersionMinorIndex] = minor;
                    resultArr[mainVersionPatchIndex] = patch;
                    return resultArr;
                } else {
                    // The message prefix is decrypted through slot 6. The key is the XOR of the
                    // two longs, so neither long alone is the key that reaches a().
                    ErrorLogger.warn(invokeSite5(unknownVersionStringSalt, unknownVersionStringKey ^ unknownVersionStringKey2) + version);
                }
            }
        }
        // Reached when the version is too short to split, or when parsing failed after the
        // warning.
        return null;
    }

    /**
     * Reports false whenever the version cannot be parsed. Otherwise it tests the parts against
     * the legacyPatch index and value constants.
     */
    public static boolean needsLegacyPatch() {
        int[] p = parseVersionParts();
        boolean b;
        if (p != null) {
            // Since && binds tighter than ||, this reads as major-below OR (minor-equal AND
            // (patch-below OR fourth-test-below)).
            b = p[legacyPatchMajorIndex] < legacyPatchMajorValue || p[legacyPatchMinorIndex] == legacyPatchMinorValue && (p[legacyPatchPatchIndex] < legacyPatchPatchValue || p[legacyPatchThreeIndex] < legacyPatchThreeValue);
        } else {
            b = false;
        }
        // With the literal 1 and 0 below, (1 & 1) != 0 is true and (0 & 1) != 0 is false, so the
        // result is b itself.
        return b ? (legacyPatchFallbackTrueValue & 1) != 0 : (legacyPatchFallbackFalseValue & 1) != 0;
    }

    /**
     * Reports false whenever the version cannot be parsed. Otherwise all three comparisons must
     * hold together: major equal, minor below and patch below.
     */
    public static boolean needsModernPatch() {
        int[] p = parseVersionParts();
        boolean b;
        if (p != null) {
            b = p[modernPatchMajorIndex] == modernPatchMajorValue && p[modernPatchMinorIndex] < modernPatchMinorValue && p[modernPatchPatchIndex] < modernPatchPatchValue;
        } else {
            b = false;
        }
        return b ? (modernPatchFallbackTrueValue & 1) != 0 : (modernPatchFallbackFalseValue & 1) != 0;
    }

    public static String getVersion() {
        return version;
    }

    public static ByteBufAllocator getAllocator() {
        return allocator;
    }

    /**
     * Nearly every int and long field from here down, apart from plain literals, is computed at
     * class initialization and is not a compile-time constant. They are assigned in declaration
     * order, so they must stay above the static block that reads them.
     */
    private static final int secondVersionResultLength = Integer.reverse(-1073741824);

    private static final int mainVersionResultLength = Integer.reverse(-1073741824);

    private static final int secondVersionFirstIndex = Integer.reverse(0);

    private static final int mainVersionMajorIndex = Integer.reverse(0);

    private static final int secondVersionSecondIndex = Integer.reverse(Integer.MIN_VALUE);

    private static final int mainVersionMinorIndex = Integer.reverse(Integer.MIN_VALUE);

    /**
     * x >>> n | x << ~n + 1 is a right rotation, because ~n + 1 equals -n and Java uses only the
     * low five bits of an int shift count. For n = 33 both shifts act as 1, giving a rotation by
     * one.
     */
    private static final int secondVersionThirdIndex = 8388608 >>> 182 | 8388608 << ~182 + 1;

    private static final int mainVersionPatchIndex = 8 >>> 66 | 8 << ~66 + 1;

    /**
     * The same rotation written with -n directly. The & ~0 masks with all ones, so it leaves every
     * bit as it was.
     */
    private static final int unknownVersionStringSalt = (2097152 >>> 180 | 2097152 << -180) & ~0;

    private static final int secondVersionFirstValue = Integer.reverse(536870912);

    private static final int secondVersionSecondValue = Integer.reverse(0);

    private static final int secondVersionThirdValue = 0 >>> 82 | 0 << -82;

    private static final int legacyPatchMajorIndex = (0 >>> 25 | 0 << ~25 + 1) & ~0;

    private static final int legacyPatchMajorValue = Integer.reverse(536870912);

    private static final int legacyPatchMinorIndex = (0 >>> 160 | 0 << -160) & ~0;

    private static final int legacyPatchMinorValue = Integer.reverse(536870912);

    private static final int legacyPatchPatchIndex = (2097152 >>> 117 | 2097152 << ~117 + 1) & ~0;

    private static final int legacyPatchPatchValue = Integer.reverse(Integer.MIN_VALUE);

    private static final int legacyPatchThreeIndex = Integer.reverse(1073741824);

    private static final int legacyPatchThreeValue = Integer.reverse(-1946157056);

    private static final int modernPatchMajorIndex = Integer.reverse(0);

    private static final int modernPatchMinorIndex = 268435456 >>> 124 | 268435456 << ~124 + 1;

    private static final int modernPatchPatchIndex = Integer.reverse(1073741824);

    private static final int modernPatchMajorValue = Integer.reverse(536870912);

    private static final int modernPatchMinorValue = (536870912 >>> 253 | 536870912 << ~253 + 1) & ~0;

    private static final int modernPatchPatchValue = Integer.reverse(-1006632960);

    /**
     * Length of versionCache, so it bounds the indexes a() accepts.
     */
    private static final int versionStringsCount = 24576 >>> 140 | 24576 << ~140 + 1;

    /**
     * Length of versionStrings, the encoded table that initStringTable fills.
     */
    private static final int versionStringsInitSize = (1572864 >>> 242 | 1572864 << -242) & ~0;

    private static final int primarySalt = Integer.reverse(-1073741824);

    private static final int versionSplitSaltMaskedA = (512 >>> 201 | 512 << ~201 + 1) & ~0;

    private static final int versionSplitSaltMaskedB = (-1 >>> 14 | -1 << -14) & ~0;

    /**
     * These four literals feed the final ternaries in the two needs methods.
     */
    private static final int legacyPatchFallbackTrueValue = 1;

    private static final int legacyPatchFallbackFalseValue = 0;

    private static final int modernPatchFallbackTrueValue = 1;

    private static final int modernPatchFallbackFalseValue = 0;

    private static final int primarySalt2 = (-1 >>> 36 | -1 << -36) & ~0;

    private static final int firstMissingSaltIndex = 32768 >>> 77 | 32768 << ~77 + 1;

    /**
     * Long keys are passed to the invoke sites as XOR pairs, such as firstMissingKey ^
     * missingKey2, and never one at a time.
     */
    private static final long firstMissingKey = Long.reverse(-6812643749460114808L);

    private static final int secondMissingSaltIndex = (163840 >>> 175 | 163840 << ~175 + 1) & ~0;

    private static final long secondMissingKey = Long.reverse(-6812643749460114808L);

    private static final long secondKey2 = Long.reverse(-7349874591868649472L);

    private static final long primaryKey = Long.reverse(4284225732380787336L);

    private static final int firstVersionSaltMaskedA = Integer.reverse(0);

    private static final long firstVersionKey = Long.reverse(4284225732380787336L);

    private static final long missingKey2 = Long.reverse(-7349874591868649472L);

    private static final int firstVersionSaltMaskedB = Integer.reverse(-1);

    /**
     * Left non-final because initStringTable assigns it.
     */
    private static long primaryKey2;

    private static final long versionSplitKey = Long.reverse(4284225732380787336L);

    private static final long unknownVersionStringKey = Long.reverse(-6812643749460114808L);

    private static final long unknownVersionStringKey2 = Long.reverse(-7349874591868649472L);

    /**
     * Mixed into the key both in initStringTable and in a(), so every decrypted entry depends on
     * it.
     */
    private static final long secondVersionSaltValue = 0x6ad8b1a84abfc37fL;

    /**
     * Holds Base64 text, one entry per index; a() decodes the entry at the index it is asked for.
     */
    private static final String[] versionStrings = new String[versionStringsInitSize];

    /**
     * A null slot means the entry has not been decrypted yet; a() fills each slot on first use.
     */
    private static final String[] versionCache = new String[versionStringsCount];

    private static final int mainVersionMinParts = (12582912 >>> 150 | 12582912 << -150) & ~0;

    static {
        // This must run before any invokeSite call below, because those calls reach a(), which
        // reads versionStrings.
        initStringTable();

        // Detect the Netty version
        String detectedVersion;
        try {
            // The artifact version of the first map entry in iteration order is used. An empty map
            // leads to the decrypted fallback from slot 0.
            Map<String, Version> identify = Version.identify(Version.class.getClassLoader());
            detectedVersion = !identify.isEmpty() ? identify.values().iterator().next().artifactVersion() : invokeSite0(primarySalt & primarySalt2, primaryKey);
        } catch (NoClassDefFoundError e) {
            // NoClassDefFoundError is raised when Netty's Version class cannot be loaded at
            // runtime. This path logs an error and uses a second decrypted fallback.
            ErrorLogger.error(invokeSite1(firstMissingSaltIndex, firstMissingKey ^ missingKey2));
            detectedVersion = invokeSite2(secondMissingSaltIndex, secondMissingKey ^ secondKey2);
        }
        version = detectedVersion;

        // Prefer the default allocator
        ByteBufAllocator bb;
        try {
            // Reading a static field that the loaded Netty does not declare raises
            // NoSuchFieldError at link time, and that is what the catch relies on.
            bb = ByteBufAllocator.DEFAULT;
        } catch (NoSuchFieldError e) {
            // No ByteBufAllocator.DEFAULT: take the allocator of a temporary buffer
            ByteBuf b = Unpooled.buffer();
            bb = b.alloc();
            // The buffer was needed only to reach its allocator, so it is released right away; the
            // allocator reference stays valid.
            b.release();
        }
        allocator = bb;
    }

    /**
     * Fills entries 0 to 5 of versionStrings through the listed decoders, each given a byte seed
     * and an int. Any Throwable is rethrown unchecked, so a failure aborts class initialization.
     */
    private static void initStringTable() {
        try {
            primaryKey2 = 1243174003238317701L;
            long key = primaryKey2 ^ secondVersionSaltValue;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // The key is split big-endian into eight bytes: byte i is bits 63-8i down to 56-8i.
            // For 0x0102030405060708 the bytes come out as 01, 02, 03, 04, 05, 06, 07, 08.
            keyBytes[0] = (byte)(key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte)(key << 8 * i >>> 56);
            }
            // The IV is eight zero bytes, and DESKeySpec uses the first eight bytes of keyBytes.
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Only the first table is loaded
            int tableCount = 1;
            for (int table = 0; table < tableCount; table++) {
                switch (table) {
                    case 0:
                        versionStrings[0] = TableStrings.decode("", (byte) 35, 67);
                        versionStrings[1] = MessageStrings.decode("", (byte) 35, 65);
                        versionStrings[2] = ConfigStringDecoder.decode("", (byte) 35, 65);
                        versionStrings[3] = ErrorStrings.decode("", (byte) 35, 67);
                        versionStrings[4] = StringCipher.decode("", (byte) 35, 67);
                        versionStrings[5] = EncodedStrings.decode("", (byte) 35, 66);
                        break;
                    case 1:
                        versionStrings[0] = KeyedStrings.decode("", (byte) 35, 68);
                        versionStrings[1] = CipherStrings.decode("", (byte) 35, 68);
                        versionStrings[2] = TextDecoder.decode("", (byte) 35, 69);
                        versionStrings[3] = TextDecoder.decodeSecondary("", (byte) 35, 70);
                        versionStrings[4] = BootstrapMessages.decodeSecondary("", (byte) 35, 69);
                        versionStrings[5] = PackedStrings.decode("", (byte) 35, 67);
                        break;
                    case 2:
                        versionStrings[0] = ResourceStrings.decode("", (byte) 35, 67);
                        break;
                    case 4:
                        versionStrings[0] = LinkageMessages.decodeSecondary("", (byte) 35, 68);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable e) {
            // Because rethrow never returns normally, writing throw here lets the compiler see
            // that the method ends.
            throw rethrow(e);
        }
    }

    // Decrypts and caches a table entry; looked up by the name "a" from bootstrap
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The effective key is key ^ 89 ^ salt. Since 89 fits in one byte, it changes only the
        // last of the eight key bytes.
        key = key ^ 89 ^ secondVersionSaltValue;
        // Only the first request for an index decrypts it; later requests return the cached
        // string.
        if (versionCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // If the cipher or key factory cannot be obtained, the failure becomes a
                // RuntimeException carrying a decoded message.
                throw new RuntimeException(XorStringDecoder.decode("", (byte) 95, 66));
            }

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte)(key << 8 * i >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Steps are Base64 decode, then decrypt, then read as UTF-8. The index must be valid
            // in both arrays.
            versionCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(versionStrings[index])), StandardCharsets.UTF_8);
        }
        return versionCache[index];
    }

    // Links a string call site to a(int, long)
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        // Finds the static target by name and decoded descriptor, adapts it with asType to the
        // type the caller asked for, and wraps it in a MutableCallSite. Any failure becomes a
        // RuntimeException that names the site and type.
        try {
            return new MutableCallSite(lookup.findStatic(VersionDetector.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorStrings.decode("", (byte) 8, 69),
                            VersionDetector.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(BootstrapMessages.decode("", (byte) 8, 68) + name
                    + LinkageMessages.decode("", (byte) 8, 65) + type.toString(), e);
        }
    }

    /**
     * The cast to T is erased, so checked exceptions escape without being declared. Returning
     * RuntimeException lets callers write throw rethrow(e).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable x) throws T {
        throw (T) x;
    }

    /**
     * Slot 0 is linked once. Through keep, the first cell stored wins even if threads race, and a
     * cached LinkageError is rethrown on every later call instead of linking again. invokeExact
     * needs the target's type to be exactly (int, long)String, which callSiteType and the String
     * cast provide.
     */
    private static String invokeSite0(int p0, long p1) {
        CallSiteCell cell = CallSiteCell.cells.get(0);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(0, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable x) {
            // Errors thrown by the target pass through unchanged and are not wrapped.
            throw CallSiteCell.pass(x);
        }
    }

    /**
     * Slot 1 holds the bootstrap handle that all six invoke sites share; reflective failures are
     * turned into linkage errors before they are cached.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCell cell = CallSiteCell.cells.get(1);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(1, MethodHandles.lookup().findStatic(VersionDetector.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException x) {
                cell = CallSiteCell.keep(1, null, CallSiteCell.failure(x));
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(1, null, error);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    /**
     * Must match the type a() has after asType, otherwise invokeExact fails.
     */
    private static MethodType callSiteType() {
        return MethodType.methodType(String.class, new Class<?>[]{int.class, long.class});
    }

    /**
     * Same linking pattern as invokeSite0, on slot 2; the invoke sites use slots 0 and 2 through
     * 6.
     */
    private static String invokeSite1(int p0, long p1) {
        CallSiteCell cell = CallSiteCell.cells.get(2);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(2, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable x) {
            throw CallSiteCell.pass(x);
        }
    }

    /**
     * Same pattern on slot 3, used for the fallback when Netty's Version class is missing.
     */
    private static String invokeSite2(int p0, long p1) {
        CallSiteCell cell = CallSiteCell.cells.get(3);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(3, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable x) {
            throw CallSiteCell.pass(x);
        }
    }

    /**
     * Same pattern on slot 4, used for the fixed-version comparison.
     */
    private static String invokeSite3(int p0, long p1) {
        CallSiteCell cell = CallSiteCell.cells.get(4);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(4, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable x) {
            throw CallSiteCell.pass(x);
        }
    }

    /**
     * Same pattern on slot 5, used for the split delimiter.
     */
    private static String invokeSite4(int p0, long p1) {
        CallSiteCell cell = CallSiteCell.cells.get(5);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(5, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable x) {
            throw CallSiteCell.pass(x);
        }
    }

    /**
     * Same pattern on slot 6, used for the warning prefix.
     */
    private static String invokeSite5(int p0, long p1) {
        CallSiteCell cell = CallSiteCell.cells.get(6);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(6, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable x) {
            throw CallSiteCell.pass(x);
        }
    }

    /**
     * Stores either a linked value or the LinkageError from linking it, never both, so a failed
     * link is remembered.
     */
    private static final class CallSiteCell {
        /**
         * Seven slots: six invoke sites plus the shared bootstrap handle in slot 1.
         */
        static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray<>(7);

        final Object value;
        final LinkageError error;

        CallSiteCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCell keep(int index, Object value, LinkageError error) {
            // Stores only into an empty slot, so the returned cell may be one another thread
            // stored first.
            cells.compareAndSet(index, null, new CallSiteCell(value, error));
            return cells.get(index);
        }

        /**
         * Throws the stored error, if any, so that every use of a failed slot fails the same way.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Calls the bootstrap with (lookup, name, type) and checks two things: the result is a
         * CallSite, and its target type equals args[2]. Errors propagate as they are; anything
         * else becomes a BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object value = bootstrap.invokeWithArguments(args);
                if (!(value instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) value).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return value;
            } catch (Error error) {
                throw error;
            } catch (Throwable error) {
                throw new BootstrapMethodError(error);
            }
        }

        /**
         * Requires a bootstrap whose first parameter is a Lookup and that takes at least two
         * parameters. Its result is passed through identity(args[2]), which converts it to that
         * class.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable error) {
                throw new BootstrapMethodError(error);
            }
        }

        /**
         * A LinkageError cause is returned directly. Otherwise, IllegalAccess, NoSuchMethod and
         * NoSuchField map to the matching Error types, and anything else maps to
         * IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException x) {
            if (x.getCause() instanceof LinkageError) {
                return (LinkageError) x.getCause();
            }
            LinkageError link = new IncompatibleClassChangeError(x.getMessage());
            if (x instanceof IllegalAccessException) {
                link = new IllegalAccessError(x.getMessage());
            }
            if (x instanceof NoSuchMethodException) {
                link = new NoSuchMethodError(x.getMessage());
            }
            if (x instanceof NoSuchFieldException) {
                link = new NoSuchFieldError(x.getMessage());
            }
            // Every error built above is created from a message only, so it has no cause yet and
            // initCause succeeds.
            link.initCause(x.getCause() == null ? x : x.getCause());
            return link;
        }

        /**
         * Same unchecked rethrow as the outer rethrow, kept inside the nested class for the invoke
         * sites.
         */
        static <T extends Throwable> RuntimeException pass(Throwable x) throws T {
            throw (T) x;
        }
    }
}
