/*
 * Resolves the Netty artifact version once at class load, parses it into major, minor and patch
 * numbers, and answers two yes/no policy questions from those numbers. It also fixes the buffer
 * allocator chosen at startup. The static initializer runs initEncryptedStrings first, then
 * fetches its fallback and log text through the stringSite methods. Each stringSite method lazily
 * links its own slot in CallSiteLinker.cells through a shared bootstrap handle and reuses that
 * slot afterwards. All parsing is redone on every call to parseVersionCodes, isFlagged and
 * isBlocked; only the version text and allocator are cached.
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
 * Detects the Netty version in use and exposes the shared buffer allocator.
 */
public class AntiBotVersionCheck {

    /**
     * Assigned once by the static initializer and only read back through a().
     */
    private static final ByteBufAllocator bufAllocator;
    /**
     * Holds the first identified Netty artifact version, or fallback text from stringSite0 or
     * stringSite2; parseVersionCodes still guards against it being null.
     */
    private static final String versionString;

    /**
     * Returns a fresh three-slot array of version numbers, or null. One special known version
     * string maps straight to fixed numbers without splitting. Any other text is split, and its
     * first three parts must all parse as integers; extra parts are ignored. Too few parts gives
     * null silently, while a part that fails to parse is logged with the raw text before null is
     * returned. Because a new array is built each call, callers may modify it freely.
     */
    @Nullable
    public static int[] parseVersionCodes() {
        if (versionString != null) {
            // The known-version match is tested before splitting, so a match returns without going
            // through the separator and integer parsing path.
            if (stringSite3(zeroShiftValue, knownVersionKey ^ knownVersionKeyMask).equals(versionString)) {
                int[] is = new int[knownVersionLength];
                is[knownMajorIndex] = knownMajor;
                is[knownMinorIndex] = knownMinor;
                is[knownPatchIndex] = knownPatch;
                return is;
            }
            // String.split treats the separator as a regular expression, so any regex
            // metacharacters in the decoded text are not matched literally.
            String[] ss = versionString.split(stringSite4(separatorSelector & separatorSelectorMask, separatorKey));
            if (ss.length >= minPartCount) {
                // A null result from parseInteger is treated as "not a number"; the three parts
                // are parsed before any of them is checked.
                Integer integer = ObfuscatedStrings.parseInteger(ss[majorPartIndex]);
                Integer minor = ObfuscatedStrings.parseInteger(ss[minorPartIndex]);
                Integer patch = ObfuscatedStrings.parseInteger(ss[patchPartIndex]);
                if (integer != null && minor != null && patch != null) {
                    int[] is = new int[versionLength];
                    is[majorIndex] = integer;
                    is[minorIndex] = minor;
                    is[patchIndex] = patch;
                    return is;
                } else {
                    // The message is the decoded prefix followed by the raw version text, and the
                    // extra argument array holds invalidMessageArgCount null entries.
                    AppLogger.error(stringSite5(invalidMessageSelector & invalidMessageSelectorMask, invalidMessageKey) + versionString,
                            new Object[invalidMessageArgCount]);
                }
            }
        }
        // Reached when the version text is null, splits into fewer than minPartCount parts, or has
        // a part that does not parse.
        return null;
    }

    /**
     * Parses the version afresh and picks the unflaggedResult bit when the version is unknown, its
     * major differs from flaggedMajor, or its minor or patch reaches the matching limit. Otherwise
     * it picks the flaggedResult bit. Only bit 0 of either result field decides the answer.
     */
    public static boolean isFlagged() {
        int[] is = parseVersionCodes();
        return is == null || is[flaggedMajorIndex] != flaggedMajor || is[flaggedMinorIndex] >= flaggedMinorLimit
                || is[flaggedPatchIndex] >= flaggedPatchLimit
                ? (unflaggedResult & 1) != 0
                : (flaggedResult & 1) != 0;
    }

    /**
     * Walks a decision ladder in which the first matching rung decides: unknown version, major
     * above newerMajorLimit, major below olderMajorLimit, minor below olderMinorLimit. Past those
     * rungs the major lies between the two limits inclusive, and only a minor equal to sameMinor
     * with a patch below olderPatchLimit selects olderPatchResult. Every other case selects
     * newerPatchResult. Earlier rungs treat any nonzero result field as true; the last rung uses
     * only bit 0.
     */
    public static boolean isBlocked() {
        int[] is = parseVersionCodes();
        if (is == null) {
            return unknownVersionResult != 0;
        } else if (is[newerMajorIndex] > newerMajorLimit) {
            return newerMajorResult != 0;
        } else if (is[olderMajorIndex] < olderMajorLimit) {
            return olderMajorResult != 0;
        } else if (is[olderMinorIndex] < olderMinorLimit) {
            return olderMinorResult != 0;
        } else
            return is[sameMinorIndex] == sameMinor && is[olderPatchIndex] < olderPatchLimit
                    ? (olderPatchResult & 1) != 0
                    : (newerPatchResult & 1) != 0;
    }

    /**
     * Returns the allocator fixed during class initialization; it is never re-read, so a later
     * change to the default does not show here.
     */
    public static ByteBufAllocator a() {
        return bufAllocator;
    }

    // Binds a call site to the static method named "a".
    private static Object bootstrapStatic(MethodHandles.Lookup caller, String name, MethodType type) {
        try {
            // asType adapts the found handle to the type the caller requested, so a compatible but
            // different signature still links. An incompatible one throws and is wrapped below.
            return new MutableCallSite(caller.findStatic(AntiBotVersionCheck.class, new String(new byte[] { 97 }, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecoderG2.decodeThird("", (byte) 10, 67), AntiBotVersionCheck.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // Lookup and adaptation failures surface as a RuntimeException whose message includes
            // the requested name and type, with the original exception kept as its cause.
            throw new RuntimeException(StringDecoderB.decodeFourth("", (byte) 10, 68) + name
                    + StringDecoderE3.decodeSixth("", (byte) 10, 70) + type.toString(), e);
        }
    }

    /**
     * Returns the raw text picked at class load, which may be a fallback rather than a real
     * artifact version.
     */
    public static String getVersion() {
        return versionString;
    }

    /**
     * These statics are not final and are set in textual order before the static block below runs.
     * That order also creates decryptedCache and encryptedTable before initEncryptedStrings writes
     * into them.
     */
    private static int knownVersionLength = Integer.reverse(-1073741824);
    private static int knownMajorIndex = (0 >>> 250 | 0 << -250) & ~0;
    private static int zeroShiftValue = 0 >>> 197 | 0 << ~197 + 1;
    private static int knownMajor = (1024 >>> 232 | 1024 << ~232 + 1) & ~0;
    private static int knownMinorIndex = Integer.reverse(Integer.MIN_VALUE);
    private static int knownMinor = Integer.reverse(0);
    private static int knownPatchIndex = (4 >>> 1 | 4 << -1) & ~0;
    private static int knownPatch = (0 >>> 133 | 0 << -133) & ~0;
    private static int separatorSelector = Integer.reverse(Integer.MIN_VALUE);
    private static int separatorSelectorMask = Integer.reverse(-1);
    private static long separatorKey = Long.reverse(7279652750022061264L);
    private static int minPartCount = 96 >>> 133 | 96 << -133;
    private static int majorPartIndex = (0 >>> 52 | 0 << -52) & ~0;
    private static int minorPartIndex = 268435456 >>> 28 | 268435456 << -28;
    private static int patchPartIndex = Integer.reverse(1073741824);
    private static int versionLength = 25165824 >>> 215 | 25165824 << -215;
    private static int majorIndex = 0 >>> 195 | 0 << -195;
    private static int minorIndex = (262144 >>> 114 | 262144 << -114) & ~0;
    private static int patchIndex = Integer.reverse(1073741824);
    private static int invalidMessageSelector = Integer.reverse(1073741824);
    private static int invalidMessageSelectorMask = Integer.reverse(-1);
    private static long invalidMessageKey = Long.reverse(7279652750022061264L);
    private static int invalidMessageArgCount = Integer.reverse(0);
    private static int unknownVersionResult = Integer.reverse(0);
    private static int newerMajorIndex = Integer.reverse(0);
    private static int newerMajorLimit = 32768 >>> 141 | 32768 << -141;
    private static int newerMajorResult = (0 >>> 211 | 0 << ~211 + 1) & ~0;
    private static int olderMajorIndex = (0 >>> 26 | 0 << ~26 + 1) & ~0;
    private static int olderMajorLimit = (16384 >>> 172 | 16384 << -172) & ~0;
    private static int olderMajorResult = (2097152 >>> 21 | 2097152 << -21) & ~0;
    private static int olderMinorIndex = Integer.reverse(Integer.MIN_VALUE);
    private static int olderMinorLimit = Integer.reverse(Integer.MIN_VALUE);
    private static int olderMinorResult = Integer.reverse(Integer.MIN_VALUE);
    private static int sameMinorIndex = Integer.reverse(Integer.MIN_VALUE);
    private static int sameMinor = Integer.reverse(Integer.MIN_VALUE);
    private static int olderPatchIndex = 2097152 >>> 148 | 2097152 << ~148 + 1;
    private static int olderPatchLimit = (-2013265919 >>> 155 | -2013265919 << -155) & ~0;
    private static int olderPatchResult = Integer.reverse(Integer.MIN_VALUE);
    private static int newerPatchResult = 0 >>> 57 | 0 << ~57 + 1;
    private static int flaggedMajorIndex = Integer.reverse(0);
    private static int flaggedMajor = Integer.reverse(536870912);
    private static int flaggedMinorIndex = Integer.reverse(Integer.MIN_VALUE);
    private static int flaggedMinorLimit = 1 >>> 32 | 1 << -32;
    private static int flaggedPatchIndex = (65536 >>> 79 | 65536 << -79) & ~0;
    private static int flaggedPatchLimit = Integer.reverse(-1006632960);
    private static int flaggedResult = Integer.reverse(Integer.MIN_VALUE);
    private static int unflaggedResult = Integer.reverse(0);
    private static int decryptCacheSize = -1073741824 >>> 189 | -1073741824 << ~189 + 1;
    /**
     * Indexed by the same idx as encryptedTable; a non-null slot is a memoized decryption result
     * returned by a(int, long).
     */
    private static String[] decryptedCache = new String[decryptCacheSize];
    private static int encryptedCount = (805306368 >>> 123 | 805306368 << ~123 + 1) & ~0;
    /**
     * Filled by initEncryptedStrings during class initialization; it must exist by then, which the
     * field order guarantees.
     */
    private static String[] encryptedTable = new String[encryptedCount];
    private static long stringKeySeed = 0L;
    private static int fallbackVersionSelector = Integer.reverse(-1073741824);
    private static long fallbackVersionKey = Long.reverse(-5402483800653255472L);
    private static long fallbackVersionKeyMask = Long.reverse(-3458764513820540928L);
    private static int missingNettyMessageSelector = Integer.reverse(536870912);
    private static long missingNettyMessageKey = Long.reverse(-5402483800653255472L);
    private static long missingNettyMessageKeyMask = Long.reverse(-3458764513820540928L);
    private static int missingNettyMessageArgCount = (0 >>> 201 | 0 << -201) & ~0;
    private static int missingNettyVersionSelector = Integer.reverse(-1610612736);
    private static long missingNettyVersionKey = Long.reverse(-5402483800653255472L);
    private static long missingNettyVersionKeyMask = Long.reverse(-3458764513820540928L);
    private static long knownVersionKey = Long.reverse(-5402483800653255472L);
    private static long knownVersionKeyMask = Long.reverse(-3458764513820540928L);

    static {
        // Any failure setting up the cipher is rethrown unchecked from here and fails class
        // initialization.
        initEncryptedStrings();
        String versionStringValue;
        try {
            // Version.identify collects the Netty artifact versions visible to the class loader.
            // Only the first map entry's artifactVersion is used, so the map's iteration order
            // decides which artifact that is; an empty map falls back.
            Map<String, Version> versions = Version.identify(Version.class.getClassLoader());
            versionStringValue = !versions.isEmpty() ? versions.values().iterator().next().artifactVersion()
                    : stringSite0(fallbackVersionSelector, fallbackVersionKey ^ fallbackVersionKeyMask);
        } catch (NoClassDefFoundError e) {
            AppLogger.warn(stringSite1(missingNettyMessageSelector, missingNettyMessageKey ^ missingNettyMessageKeyMask),
                    new Object[missingNettyMessageArgCount]);
            versionStringValue = stringSite2(missingNettyVersionSelector, missingNettyVersionKey ^ missingNettyVersionKeyMask);
        }
        versionString = versionStringValue;
        ByteBufAllocator allocator;
        // Reading DEFAULT fails with NoSuchFieldError when the loaded Netty lacks the field. The
        // fallback creates an unpooled buffer only to read its alloc() and releases it right away
        // so its memory is not held.
        try {
            allocator = ByteBufAllocator.DEFAULT;
        } catch (NoSuchFieldError e) {
            ByteBuf buf = Unpooled.buffer();
            allocator = buf.alloc();
            buf.release();
        }
        bufAllocator = allocator;
    }

    /**
     * Builds a DES cipher in decrypt mode (2 is Cipher.DECRYPT_MODE) from a key derived from
     * stringKeySeed, then fills encryptedTable with Base64 text from the decoder helpers. Any
     * exception, checked or not, is rethrown unchanged through sneakyThrow.
     */
    private static void initEncryptedStrings() {
        Cipher encCipher;
        SecretKeyFactory encSecretKeyFactory;
        try {
            byte[] encryptionKey;
            stringKeySeed = 807625078465454253L;
            long desKey = stringKeySeed ^ 0x79f9df9afae96339L;
            encCipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            encSecretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            encryptionKey = new byte[8];
            // The long is split big-endian: byte i is taken by shifting left i*8 bits and then
            // unsigned-right 56. For example, 0x0102030405060708 yields the bytes 01 through 08 in
            // order.
            encryptionKey[0] = (byte) (desKey >>> 56);
            for (int i = 1; i < 8; i++) {
                encryptionKey[i] = (byte) (desKey << i * 8 >>> 56);
            }
            encCipher.init(2, encSecretKeyFactory.generateSecret(new DESKeySpec(encryptionKey)),
                    new IvParameterSpec(new byte[8]));
        } catch (Throwable thrown) {
            // The thrown exception is rethrown unchanged; the returned RuntimeException type only
            // lets the caller write throw.
            throw sneakyThrow(thrown);
        }
        int passes = 1;
        for (int pass = 0; pass < passes; pass++) {
            try {
                switch (pass) {
                    case 0:
                        encryptedTable[0] = StringDecoderH2.decodeFifth("", (byte) 34, 69);
                        encryptedTable[1] = StringDecoder1.decodeThird("", (byte) 34, 67);
                        encryptedTable[2] = StringDecoderTwo.decodeFifth("", (byte) 34, 69);
                        encryptedTable[3] = StringDecoderA2.decodeFirst("", (byte) 34, 65);
                        encryptedTable[4] = StringDecoderE3.decodeSecond("", (byte) 34, 66);
                        encryptedTable[5] = StringDecoderE3.decodeFifth("", (byte) 34, 69);
                        break;
                    case 1:
                        encryptedTable[0] = StringDecoderF.decodeThird("", (byte) 34, 67);
                        encryptedTable[1] = ConfigStrings.decodeFirst("", (byte) 34, 65);
                        encryptedTable[2] = StringDecoderH.decodeSecond("", (byte) 34, 66);
                        encryptedTable[3] = ChatStrings.decodeFourth("", (byte) 34, 68);
                        encryptedTable[4] = StringDecoder1.decodeFifth("", (byte) 34, 69);
                        encryptedTable[5] = ErrorStrings.decodeFirst("", (byte) 34, 65);
                        break;
                    case 2:
                        encryptedTable[0] = StringDecoderK.decodeFirst("", (byte) 34, 65);
                        break;
                    case 3:
                    default:
                        break;
                    case 4:
                        encryptedTable[0] = StringDecoderA.decodeFirst("", (byte) 34, 65);
                }
            } catch (Throwable thrown) {
                throw sneakyThrow(thrown);
            }
        }
    }

    // Decrypts the table entry at the given index once and caches the result.
    private static String a(int idx, long key) throws InvalidAlgorithmParameterException,
            InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        Cipher encCipher;
        SecretKeyFactory encSecretKeyFactory;
        byte[] encryptionKey;
        // The per-call key is mixed with two constants, the second being the one
        // initEncryptedStrings uses, so each caller's key maps to its own DES key.
        long mixedKey = key ^ 0xbL;
        long desKey = mixedKey ^ 0x79f9df9afae96339L;
        // A cached entry is returned before any key is checked, so a later call with a different
        // key still gets the first result for that idx.
        if (decryptedCache[idx] != null) {
            return decryptedCache[idx];
        }
        try {
            encCipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            encSecretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
        } catch (Exception e) {
            // Cipher or key-factory setup failure becomes a RuntimeException with no cause
            // attached.
            throw new RuntimeException(StringDecoderTwo.decodeFourth("", (byte) 46, 68));
        }
        encryptionKey = new byte[8];
        encryptionKey[0] = (byte) (desKey >>> 56);
        for (int i = 1; i < 8; i++) {
            encryptionKey[i] = (byte) (desKey << i * 8 >>> 56);
        }
        encCipher.init(2, encSecretKeyFactory.generateSecret(new DESKeySpec(encryptionKey)),
                new IvParameterSpec(new byte[8]));
        // The table entry is Base64-decoded, decrypted and read as UTF-8, then stored before
        // returning. Concurrent first calls may each decrypt, but they store equal strings.
        decryptedCache[idx] = new String(encCipher.doFinal(Base64.getDecoder().decode(encryptedTable[idx])),
                StandardCharsets.UTF_8);
        return decryptedCache[idx];
    }

    /**
     * T is inferred as an unchecked type at call sites, so no throws clause is needed; the cast is
     * erased and the original throwable propagates as is.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * On first use it links slot 0 by running the bootstrap handle with a lookup, a name and the
     * (int, long) to String type, then stores the resulting call site or its LinkageError. Later
     * calls reuse that entry, and a stored error is rethrown every time rather than retried.
     * invokeExact requires the int and long arguments to match stringSiteType exactly.
     */
    private static String stringSite0(int selector, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(0, CallSiteLinker.site(
                        bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(0, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(selector, key);
        } catch (Throwable thrown) {
            // Throwables from the target pass through unchanged, neither wrapped nor declared.
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Slot 1 caches the handle to the bootstrap method and is shared by every stringSite method,
     * so that method is resolved only once. Reflective failures are converted by failure into a
     * LinkageError, so they can be cached the same way as linkage errors.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinker linked = CallSiteLinker.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(AntiBotVersionCheck.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLinker.keep(1, null, CallSiteLinker.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(1, null, error);
            }
        }

        return (MethodHandle) linked.get();
    }

    /**
     * The (Lookup, String, MethodType) to Object shape matches bootstrapStatic's parameters.
     */
    private static MethodType bootstrapType() {
        Class lookupType = MethodHandles.Lookup.class;
        Class nameType = String.class;
        Class typeType = MethodType.class;
        return MethodType.methodType(Object.class, lookupType, nameType, typeType);
    }

    /**
     * This is the exact type each string site's target must have, checked in CallSiteLinker.site.
     */
    private static MethodType stringSiteType() {
        Class selectorType = Integer.TYPE;
        Class keyType = Long.TYPE;
        return MethodType.methodType(String.class, selectorType, keyType);
    }

    /**
     * Behaves like stringSite0 but uses slot 2; slots 0 and 2 to 6 hold the six sites and slot 1
     * holds the bootstrap handle, seven in all.
     */
    private static String stringSite1(int selector, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(2, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(2, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(selector, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Same linking and invocation as stringSite0, using slot 3.
     */
    private static String stringSite2(int selector, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(3, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(3, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(selector, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Same linking and invocation as stringSite0, using slot 4.
     */
    private static String stringSite3(int selector, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(4, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(4, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(selector, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Same linking and invocation as stringSite0, using slot 5.
     */
    private static String stringSite4(int selector, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(5, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(5, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(selector, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Same linking and invocation as stringSite0, using slot 6.
     */
    private static String stringSite5(int selector, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(6, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(6, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(selector, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * An immutable holder of either a linked value or a LinkageError, cached per slot in a
     * seven-element atomic array.
     */
    private static final class CallSiteLinker {
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray(7);
        final Object value;
        final LinkageError error;

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinker keep(int cell, Object value, LinkageError error) {
            // compareAndSet from null lets only the first writer publish. Racing threads may each
            // bootstrap, but all of them read back and use the single winning entry.
            cells.compareAndSet(cell, null, new CallSiteLinker(value, error));
            return cells.get(cell);
        }

        /**
         * A stored error is thrown on each call, so a failed slot keeps failing the same way.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * Calls the bootstrap with the given arguments and accepts the result only if it is a
         * CallSite whose target type equals arguments[2], the requested type. Errors propagate as
         * they are, and any other throwable is wrapped in BootstrapMethodError.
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

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    Class constantType = (Class) arguments[2];
                    Object value = bootstrap.invokeWithArguments(arguments);
                    return MethodHandles.identity(constantType).invoke(value);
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
         * Maps a reflective exception to a LinkageError. A LinkageError cause is returned
         * directly. Otherwise IllegalAccessException becomes IllegalAccessError,
         * NoSuchMethodException becomes NoSuchMethodError, NoSuchFieldException becomes
         * NoSuchFieldError, and anything else becomes IncompatibleClassChangeError. For example, a
         * NoSuchMethodException with no cause becomes a NoSuchMethodError whose cause is that
         * exception.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            } else {
                Object error = new IncompatibleClassChangeError(thrown.getMessage());
                if (thrown instanceof IllegalAccessException) {
                    error = new IllegalAccessError(thrown.getMessage());
                }

                if (thrown instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(thrown.getMessage());
                }

                if (thrown instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(thrown.getMessage());
                }

                ((LinkageError) error).initCause(thrown.getCause() == null ? thrown : thrown.getCause());
                return (LinkageError) error;
            }
        }

        /**
         * Uses the same unchecked-cast rethrow as sneakyThrow, so call-site and target throwables
         * reach callers unchanged.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
