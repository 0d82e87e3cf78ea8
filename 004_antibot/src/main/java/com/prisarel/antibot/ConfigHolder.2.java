/*
 * Represents a server version as a major, minor and patch triple, offers fixed constants for known
 * releases, and detects the running server's version once when the class loads. The static
 * initializer first allocates and fills the encoded string table, then builds the constants, and
 * then parses Bukkit.getVersion() into CURRENT using strings returned by the stringSite methods.
 * Each stringSite method links its own call site on first use through bootstrapHandle and
 * CallSiteCache. It then invokes that site's target with a table id and SITE_KEY. The static
 * method a decodes and caches one table entry for such an id and key. Comparisons order versions
 * by major, then minor, then patch.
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
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.RequiredArgsConstructor;

import org.bukkit.Bukkit;

/**
 * Lombok generates a private constructor taking major, minor and patch in declaration order,
 * getters for them, and equals and hashCode over those three fields only. A parsed CURRENT of
 * 1.20.0 therefore equals V1_20 although they are different instances.
 */
@RequiredArgsConstructor(access = AccessLevel.PRIVATE)
@EqualsAndHashCode
public class ConfigHolder {

    // Mask passed to every string call site
    private static final long SITE_KEY = Long.reverse(-4220309104772251006L) ^ Long.reverse(1008806316530991104L);

    /**
     * The declaration order of the constants has no effect on comparisons, which read only the
     * three numbers.
     */
    public static final ConfigHolder V1_20_6;
    public static final ConfigHolder V1_20_2;
    public static final ConfigHolder V1_20;
    public static final ConfigHolder V1_19_4;
    public static final ConfigHolder V1_19_3;
    public static final ConfigHolder V1_19;
    public static final ConfigHolder V1_18;
    public static final ConfigHolder V1_17;
    public static final ConfigHolder V1_16;
    public static final ConfigHolder V1_15;
    public static final ConfigHolder V1_14;
    public static final ConfigHolder V1_13;
    public static final ConfigHolder V1_12;
    public static final ConfigHolder V1_11;
    public static final ConfigHolder V1_10;
    public static final ConfigHolder V1_9;
    public static final ConfigHolder V1_8;
    /**
     * Assigned last in the static initializer. If parsing throws, the class fails to initialize,
     * so current() can never observe this field unset.
     */
    private static final ConfigHolder CURRENT;

    @Getter
    private final int major;
    @Getter
    private final int minor;
    @Getter
    private final int patch;

    /**
     * Cache indexed by the same ids as encodedTable; a null slot means that id has not been
     * decoded yet. Eleven slots cover ids 0 to 10: ids 0 to 3 are used by toString and ids 4 to 10
     * by the static initializer.
     */
    private static String[] decoded;
    /**
     * Base64 inputs for a. They must be present before any id is decoded.
     */
    private static String[] encodedTable;
    /**
     * Set by initEncodedTable and combined there with a fixed mask to form a DES key.
     */
    private static long tableSeed;

    static {
        // Both arrays must exist, and encodedTable must be filled, before anything below calls a
        // stringSite method, since those calls read them.
        decoded = new String[11];
        encodedTable = new String[11];
        initEncodedTable();
        V1_20_6 = of(1, 20, 6);
        V1_20_2 = of(1, 20, 2);
        V1_20 = of(1, 20, 0);
        V1_19_4 = of(1, 19, 4);
        V1_19_3 = of(1, 19, 3);
        V1_19 = of(1, 19, 0);
        V1_18 = of(1, 18, 0);
        V1_17 = of(1, 17, 0);
        V1_16 = of(1, 16, 0);
        V1_15 = of(1, 15, 0);
        V1_14 = of(1, 14, 0);
        V1_13 = of(1, 13, 0);
        V1_12 = of(1, 12, 0);
        V1_11 = of(1, 11, 0);
        V1_10 = of(1, 10, 0);
        V1_9 = of(1, 9, 0);
        V1_8 = of(1, 8, 0);

        // Parses the running server version out of Bukkit.getVersion()
        String version = Bukkit.getVersion();
        // The prefix marks where the version number begins inside the server's version text. If it
        // is absent, construction stops, because no default version is assumed.
        String prefix = stringSite0(4, SITE_KEY);
        int prefixIndex = version.indexOf(prefix);
        if (prefixIndex == -1) {
            throw new IllegalArgumentException(stringSite1(5, SITE_KEY) + version);
        }
        // Keeps everything from the start of the prefix onward, so text before it is dropped.
        String versionPart = version.substring(prefixIndex);
        // When the terminator is found, both the prefix and everything from the terminator on are
        // cut off, leaving just the numeric span between them.
        int endIndex = versionPart.indexOf(stringSite2(6, SITE_KEY));
        if (endIndex != -1) {
            versionPart = versionPart.substring(prefix.length(), endIndex);
        }
        // For a span that splits into 1, 20 and 6, the result below is 1.20.6.
        String[] parts = versionPart.split(stringSite3(7, SITE_KEY));
        // Fewer than two parts means there is no minor number, and that is rejected. The message
        // reports the full version text and the part count.
        if (parts.length < 2) {
            throw new IllegalArgumentException(stringSite4(8, SITE_KEY) + version + stringSite5(9, SITE_KEY) + parts.length);
        }
        int parsedMajor;
        int parsedMinor;
        int parsedPatch;
        try {
            parsedMajor = Integer.parseInt(parts[0]);
            parsedMinor = Integer.parseInt(parts[1]);
            // A missing third part defaults the patch to 0, so a span splitting into 1 and 20
            // yields 1.20.0, which equals V1_20.
            parsedPatch = parts.length >= 3 ? Integer.parseInt(parts[2]) : 0;
        } catch (NumberFormatException e) {
            // Any part that is not a plain integer fails the whole parse.
            throw new RuntimeException(stringSite6(10, SITE_KEY) + version);
        }
        CURRENT = new ConfigHolder(parsedMajor, parsedMinor, parsedPatch);
    }

    /**
     * Fills encodedTable with the encoded strings, each produced by a helper decoder called with
     * the same byte argument and a per-call number. Any throwable, checked ones included, escapes
     * through rethrow, so a failure here aborts class initialization.
     */
    private static void initEncodedTable()  {
        try {
            {
                tableSeed = 4701808508462331555L;
                {
                    // XORs tableSeed with the same fixed mask that a applies, then splits the
                    // result into eight big-endian bytes for a DES key.
                    long conversionKey = tableSeed ^ 0xb90717beeadb936fL;
                    Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                    SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                    byte[] keyBuf = new byte[8];
                    keyBuf[0] = (byte) (conversionKey >>> 56);
                    // Byte i is taken by shifting the wanted byte to the top and then down to the
                    // bottom. A key of 0x0102030405060708 gives the bytes 1 through 8.
                    for (int i = 1; i < 8; i++) keyBuf[i] = (byte) (conversionKey << (8 * i) >>> 56);
                    cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBuf)), new IvParameterSpec(new byte[8]));
                    int count = 1;
                    for (int k = 0; k < count; k++) {
                        switch (k) {
                            // Assigns all 11 slots, ids 0 to 10, which matches the size of the
                            // decoded array.
                            case 0: encodedTable[0] = ChecksumDecoder.decryptB("", (byte) 53, 66);
                                encodedTable[1] = MessageStringDC.decryptD("", (byte) 53, 68);
                                encodedTable[2] = EncodedStrings13.decryptB("", (byte) 53, 66);
                                encodedTable[3] = BitDecoder.decryptA("", (byte) 53, 65);
                                encodedTable[4] = BootstrapTextsH.decryptA("", (byte) 53, 65);
                                encodedTable[5] = AccountTexts.decryptD("", (byte) 53, 68);
                                encodedTable[6] = BootstrapTextsB.decryptF("", (byte) 53, 70);
                                encodedTable[7] = CaptchaTexts.decryptA("", (byte) 53, 65);
                                encodedTable[8] = PathStringC.decryptC("", (byte) 53, 67);
                                encodedTable[9] = BootstrapTextsB.decryptE("", (byte) 53, 69);
                                encodedTable[10] = ArrayDecoder.decryptC("", (byte) 53, 67);
                                break;
                            case 1:
                                encodedTable[0] = ChecksumDecoder.decryptC("", (byte) 53, 67);
                                encodedTable[1] = EncodedStrings13.decryptA("", (byte) 53, 65);
                                encodedTable[2] = BitDecoder.decryptE("", (byte) 53, 69);
                                encodedTable[3] = EncodedStrings06.decryptF("", (byte) 53, 70);
                                encodedTable[4] = BootstrapTextsF.decryptC("", (byte) 53, 67);
                                encodedTable[5] = BootstrapTextsH.decryptD("", (byte) 53, 68);
                                encodedTable[6] = ArrayDecoder.decryptC("", (byte) 53, 67);
                                encodedTable[7] = MessageDecryptor.decryptF("", (byte) 53, 70);
                                encodedTable[8] = ChecksumDecoder.decryptA("", (byte) 53, 65);
                                encodedTable[9] = EncodedStrings01.decryptC("", (byte) 53, 67);
                                encodedTable[10] = BootstrapTextsB.decryptC("", (byte) 53, 67);
                                break;
                            case 2: encodedTable[0] = DescriptorTexts.decryptC("", (byte) 53, 67); break;
                            case 4: encodedTable[0] = ArrayDecoder.decryptF("", (byte) 53, 70); break;
                            default: break;
                        }
                    }
                }
            }
        }
        catch (Throwable $t) { throw rethrow($t); }
    }

    /**
     * Equal versions count as at least each other, since lessThan is false for them. For example,
     * 1.20.0 atLeast V1_20 is true.
     */
    public boolean atLeast(ConfigHolder min) {
        return !lessThan(min);
    }

    // Looked up by the name "a" from the bootstrap method
    private static String a(int id, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The mask is XORed with a small constant and then with the fixed mask also used for
        // tableSeed. Every caller in this class passes SITE_KEY, so all ids are decoded with one
        // key.
        key = key ^ 0x70 ^ 0xb90717beeadb936fL;
        // Each id is decrypted at most once per successful decode. After that, the cached string
        // is returned.
        if (decoded[id] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception exception) {
                // Failure to obtain the cipher or key factory is reported as an unchecked
                // exception with a message from a helper decoder.
                throw new RuntimeException(DescriptorTexts.decryptC("", (byte) 32, 67));
            }
            byte[] keyBuf = new byte[8];
            // Uses the same big-endian byte split as initEncodedTable, so the same 64-bit value
            // yields the same eight key bytes.
            keyBuf[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBuf[i] = (byte) (key << (8 * i) >>> 56);
            }
            // Decryption uses a fixed IV, so equal inputs always decode to equal text.
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBuf)), new IvParameterSpec(new byte[8]));
            // Malformed Base64 or padding errors propagate before the cache is written, so the
            // slot stays null and a later call tries again.
            byte[] decodedBytes = cipher.doFinal(Base64.getDecoder().decode(encodedTable[id]));
            decoded[id] = new String(decodedBytes, StandardCharsets.UTF_8);
        }
        return decoded[id];
    }

    /**
     * Compares the numbers in order, and the first difference decides. For 1.19.4 against 1.20.0
     * the majors are equal and 19 < 20, so the result is true.
     */
    public boolean lessThan(ConfigHolder other) {
        {
            if (major < other.major) return true;
        }
        {
            if (major > other.major) return false;
        }
        {
            if (minor < other.minor) return true;
        }
        {
            if (minor > other.minor) return false;
        }
        // Reached only when the majors and minors are equal. Equal patches give false, so no
        // version is less than itself.
        return patch < other.patch;
    }

    /**
     * Equal versions count as at most each other, since greaterThan is false for them.
     */
    public boolean atMost(ConfigHolder max) {
        return !greaterThan(max);
    }

    /**
     * Bootstrap target for the string call sites. It resolves a static method of this class with a
     * type built from a decoded descriptor and wraps it in a call site.
     */
    private static Object bootstrap(MethodHandles.Lookup $caller, String $name, MethodType $callSiteType) {
        try {
            MethodHandle $h0 = $caller.findStatic(ConfigHolder.class, new String(new byte[]{(byte) 97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DescriptorText.decryptF("", (byte) 107, 70), ConfigHolder.class.getClassLoader()));
            // asType adapts the handle to the requested call-site type. The callers use
            // invokeExact, which needs the target's type to match exactly.
            MethodHandle $h1 = $h0.asType($callSiteType);
            // A MutableCallSite lets the target be replaced later without relinking the callers'
            // cached cells.
            CallSite $cs = new MutableCallSite($h1);
            return $cs;
        } catch (Exception $e) {
            // Any lookup or adaptation failure is rethrown with the requested name and call-site
            // type in the message, plus the original cause.
            throw new RuntimeException(ArrayDecoder.decryptC("", (byte) 107, 67) + $name + BootstrapTextsF.decryptA("", (byte) 107, 65) + $callSiteType.toString(), $e);
        }
    }

    /**
     * Mirrors lessThan with the comparisons reversed. For 1.20.6 against 1.20.2, major and minor
     * tie and 6 > 2 gives true.
     */
    public boolean greaterThan(ConfigHolder other) {
        {
            if (major > other.major) return true;
        }
        {
            if (major < other.major) return false;
        }
        {
            if (minor > other.minor) return true;
        }
        {
            if (minor < other.minor) return false;
        }
        return patch > other.patch;
    }

    /**
     * Sole factory for the constants; instances are only created inside this class.
     */
    private static ConfigHolder of(int major, int minor, int patch) {
        return new ConfigHolder(major, minor, patch);
    }

    /**
     * Returns the version parsed once at class load; repeated calls return the same instance.
     */
    public static ConfigHolder current() {
        return CURRENT;
    }

    @Override
    public String toString() {
        // Ids 0 to 3 supply the text placed around the three numbers. Each piece is decoded once
        // and then served from the cache.
        return stringSite7(0, SITE_KEY) + getMajor() + stringSite8(1, SITE_KEY) + getMinor() + stringSite9(2, SITE_KEY) + getPatch() + stringSite10(3, SITE_KEY);
    }

    /**
     * The generic cast is erased, so a checked throwable passes out without being declared. The
     * RuntimeException return type only lets callers write throw rethrow(t); the method never
     * returns.
     */
    private static <T extends Throwable> RuntimeException rethrow(final Throwable $ex) throws T {
        throw (T) $ex;
    }

    /**
     * Uses cell 0. On first use it links a call site through bootstrapHandle, then invokes that
     * site's target with the given id and mask.
     */
    private static String stringSite0(int $key, long $mask) {
        ConfigHolder.CallSiteCache $cell = ConfigHolder.CallSiteCache.cells.get(0);
        if ($cell == null)
            try {
                // The lookup, the empty name and stringSiteType become the bootstrap arguments.
                // site() checks that the resulting target has exactly that type.
                $cell = ConfigHolder.CallSiteCache.keep(0, ConfigHolder.CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError $le) {
                // A linkage failure is cached in the cell, so every later call rethrows the same
                // error instead of retrying.
                $cell = ConfigHolder.CallSiteCache.keep(0, null, $le);
            }
        try {
            // invokeExact needs the static types to match the target exactly, hence the String
            // cast and the int and long arguments.
            return (String) ((CallSite) $cell.get()).getTarget().invokeExact($key, $mask);
        } catch (Throwable $t) {
            // Passes any throwable from the target through unchanged, without wrapping it.
            throw ConfigHolder.CallSiteCache.<RuntimeException>pass($t);
        }
    }

    /**
     * Resolves the bootstrap handle once and caches it in cell 1. This cell is shared by all the
     * stringSite methods, which is why those methods use cells 0 and 2 to 11.
     */
    private static MethodHandle bootstrapHandle() {
        ConfigHolder.CallSiteCache $cell = ConfigHolder.CallSiteCache.cells.get(1);
        if ($cell == null)
            try {
                $cell = ConfigHolder.CallSiteCache.keep(1, MethodHandles.lookup().findStatic(ConfigHolder.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException $e) {
                // Reflective failures are converted to the matching LinkageError, so the cell
                // stores only errors that get() can throw.
                $cell = ConfigHolder.CallSiteCache.keep(1, null, ConfigHolder.CallSiteCache.failure($e));
            } catch (LinkageError $le) {
                $cell = ConfigHolder.CallSiteCache.keep(1, null, $le);
            }
        return (MethodHandle) $cell.get();
    }

    /**
     * Type (Lookup, String, MethodType) returning Object, matching the signature of bootstrap.
     */
    private static MethodType bootstrapType() {
        Class<?>[] PTYPES = new Class[]{ MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(Object.class, PTYPES);
    }

    /**
     * Type (int, long) returning String, matching every stringSite call and the type site()
     * verifies.
     */
    private static MethodType stringSiteType() {
        Class<?>[] PTYPES = new Class[]{ int.class, long.class };
        return MethodType.methodType(String.class, PTYPES);
    }

    /**
     * Same pattern as stringSite0, using cell 2. It supplies the message for a missing version
     * prefix.
     */
    private static String stringSite1(int $key, long $mask) {
        ConfigHolder.CallSiteCache $cell = ConfigHolder.CallSiteCache.cells.get(2);
        if ($cell == null)
            try {
                $cell = ConfigHolder.CallSiteCache.keep(2, ConfigHolder.CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError $le) {
                $cell = ConfigHolder.CallSiteCache.keep(2, null, $le);
            }
        try {
            return (String) ((CallSite) $cell.get()).getTarget().invokeExact($key, $mask);
        } catch (Throwable $t) {
            throw ConfigHolder.CallSiteCache.<RuntimeException>pass($t);
        }
    }

    /**
     * Uses cell 3; it supplies the terminator that ends the numeric span.
     */
    private static String stringSite2(int $key, long $mask) {
        ConfigHolder.CallSiteCache $cell = ConfigHolder.CallSiteCache.cells.get(3);
        if ($cell == null)
            try {
                $cell = ConfigHolder.CallSiteCache.keep(3, ConfigHolder.CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError $le) {
                $cell = ConfigHolder.CallSiteCache.keep(3, null, $le);
            }
        try {
            return (String) ((CallSite) $cell.get()).getTarget().invokeExact($key, $mask);
        } catch (Throwable $t) {
            throw ConfigHolder.CallSiteCache.<RuntimeException>pass($t);
        }
    }

    /**
     * Uses cell 4; it supplies the regular expression passed to split.
     */
    private static String stringSite3(int $key, long $mask) {
        ConfigHolder.CallSiteCache $cell = ConfigHolder.CallSiteCache.cells.get(4);
        if ($cell == null)
            try {
                $cell = ConfigHolder.CallSiteCache.keep(4, ConfigHolder.CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError $le) {
                $cell = ConfigHolder.CallSiteCache.keep(4, null, $le);
            }
        try {
            return (String) ((CallSite) $cell.get()).getTarget().invokeExact($key, $mask);
        } catch (Throwable $t) {
            throw ConfigHolder.CallSiteCache.<RuntimeException>pass($t);
        }
    }

    /**
     * Uses cell 5; it supplies the first part of the too-few-parts message.
     */
    private static String stringSite4(int $key, long $mask) {
        ConfigHolder.CallSiteCache $cell = ConfigHolder.CallSiteCache.cells.get(5);
        if ($cell == null)
            try {
                $cell = ConfigHolder.CallSiteCache.keep(5, ConfigHolder.CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError $le) {
                $cell = ConfigHolder.CallSiteCache.keep(5, null, $le);
            }
        try {
            return (String) ((CallSite) $cell.get()).getTarget().invokeExact($key, $mask);
        } catch (Throwable $t) {
            throw ConfigHolder.CallSiteCache.<RuntimeException>pass($t);
        }
    }

    /**
     * Uses cell 6; it supplies the text placed before the part count in that message.
     */
    private static String stringSite5(int $key, long $mask) {
        ConfigHolder.CallSiteCache $cell = ConfigHolder.CallSiteCache.cells.get(6);
        if ($cell == null)
            try {
                $cell = ConfigHolder.CallSiteCache.keep(6, ConfigHolder.CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError $le) {
                $cell = ConfigHolder.CallSiteCache.keep(6, null, $le);
            }
        try {
            return (String) ((CallSite) $cell.get()).getTarget().invokeExact($key, $mask);
        } catch (Throwable $t) {
            throw ConfigHolder.CallSiteCache.<RuntimeException>pass($t);
        }
    }

    /**
     * Uses cell 7; it supplies the message for a non-numeric version part.
     */
    private static String stringSite6(int $key, long $mask) {
        ConfigHolder.CallSiteCache $cell = ConfigHolder.CallSiteCache.cells.get(7);
        if ($cell == null)
            try {
                $cell = ConfigHolder.CallSiteCache.keep(7, ConfigHolder.CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError $le) {
                $cell = ConfigHolder.CallSiteCache.keep(7, null, $le);
            }
        try {
            return (String) ((CallSite) $cell.get()).getTarget().invokeExact($key, $mask);
        } catch (Throwable $t) {
            throw ConfigHolder.CallSiteCache.<RuntimeException>pass($t);
        }
    }

    /**
     * Uses cell 8; it supplies the text before the major number in toString.
     */
    private static String stringSite7(int $key, long $mask) {
        ConfigHolder.CallSiteCache $cell = ConfigHolder.CallSiteCache.cells.get(8);
        if ($cell == null)
            try {
                $cell = ConfigHolder.CallSiteCache.keep(8, ConfigHolder.CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError $le) {
                $cell = ConfigHolder.CallSiteCache.keep(8, null, $le);
            }
        try {
            return (String) ((CallSite) $cell.get()).getTarget().invokeExact($key, $mask);
        } catch (Throwable $t) {
            throw ConfigHolder.CallSiteCache.<RuntimeException>pass($t);
        }
    }

    /**
     * Uses cell 9; it supplies the text between major and minor in toString.
     */
    private static String stringSite8(int $key, long $mask) {
        ConfigHolder.CallSiteCache $cell = ConfigHolder.CallSiteCache.cells.get(9);
        if ($cell == null)
            try {
                $cell = ConfigHolder.CallSiteCache.keep(9, ConfigHolder.CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError $le) {
                $cell = ConfigHolder.CallSiteCache.keep(9, null, $le);
            }
        try {
            return (String) ((CallSite) $cell.get()).getTarget().invokeExact($key, $mask);
        } catch (Throwable $t) {
            throw ConfigHolder.CallSiteCache.<RuntimeException>pass($t);
        }
    }

    /**
     * Uses cell 10; it supplies the text between minor and patch in toString.
     */
    private static String stringSite9(int $key, long $mask) {
        ConfigHolder.CallSiteCache $cell = ConfigHolder.CallSiteCache.cells.get(10);
        if ($cell == null)
            try {
                $cell = ConfigHolder.CallSiteCache.keep(10, ConfigHolder.CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError $le) {
                $cell = ConfigHolder.CallSiteCache.keep(10, null, $le);
            }
        try {
            return (String) ((CallSite) $cell.get()).getTarget().invokeExact($key, $mask);
        } catch (Throwable $t) {
            throw ConfigHolder.CallSiteCache.<RuntimeException>pass($t);
        }
    }

    /**
     * Uses cell 11, the last slot of the 12-cell array; it supplies the text after the patch
     * number in toString.
     */
    private static String stringSite10(int $key, long $mask) {
        ConfigHolder.CallSiteCache $cell = ConfigHolder.CallSiteCache.cells.get(11);
        if ($cell == null)
            try {
                $cell = ConfigHolder.CallSiteCache.keep(11, ConfigHolder.CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError $le) {
                $cell = ConfigHolder.CallSiteCache.keep(11, null, $le);
            }
        try {
            return (String) ((CallSite) $cell.get()).getTarget().invokeExact($key, $mask);
        } catch (Throwable $t) {
            throw ConfigHolder.CallSiteCache.<RuntimeException>pass($t);
        }
    }

    // Lazily linked call sites and method handles, one cell per site
    private static final class CallSiteCache {
        /**
         * Twelve slots: cell 1 holds the bootstrap handle, and the other eleven hold one call site
         * per stringSite method.
         */
        static final AtomicReferenceArray<ConfigHolder.CallSiteCache> cells = new AtomicReferenceArray(12);

        /**
         * The linked object, either a CallSite or a MethodHandle. It is null when linking failed.
         */
        final Object value;

        /**
         * Non-null only when linking failed; get() rethrows it.
         */
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet installs a cell only into an empty slot, so when threads race, the first
         * one wins. Every thread then reads back and uses that same cell.
         */
        static ConfigHolder.CallSiteCache keep(int idx, Object value, LinkageError error) {
            cells.compareAndSet(idx, null, new ConfigHolder.CallSiteCache(value, error));
            return cells.get(idx);
        }

        /**
         * Returns the linked value, or throws the cached linkage error on every call.
         */
        Object get() {
            if (this.error != null)
                throw this.error;
            return this.value;
        }

        /**
         * Runs the bootstrap handle with the given arguments. It requires a CallSite whose target
         * type equals the third argument. Errors pass through unchanged, and any other throwable
         * is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle $b, Object... $ia) {
            try {
                Object $r = ((MethodHandle)$b).invokeWithArguments($ia);
                if (!($r instanceof CallSite))
                    throw new ClassCastException();
                // Index 2 is the requested MethodType, which every caller here passes as
                // stringSiteType().
                if (!((CallSite)$r).getTarget().type().equals($ia[2]))
                    throw new WrongMethodTypeException();
                return $r;
            } catch (Error $e) {
                throw $e;
            } catch (Throwable $t) {
                throw new BootstrapMethodError($t);
            }
        }

        static Object constant(MethodHandle $b, Object... $ia) {
            try {
                if (((MethodHandle)$b).type().parameterCount() < 2 || ((MethodHandle)$b).type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class)$ia[2]).invoke(((MethodHandle)$b).invokeWithArguments($ia));
            } catch (Error $e) {
                throw $e;
            } catch (Throwable $t) {
                throw new BootstrapMethodError($t);
            }
        }

        /**
         * Maps a reflective exception to the matching LinkageError. A cause that is already a
         * LinkageError is returned as is. Otherwise IncompatibleClassChangeError is the default,
         * narrowed for access, missing method or missing field failures.
         */
        static LinkageError failure(ReflectiveOperationException $e) {
            if ($e.getCause() instanceof LinkageError)
                return (LinkageError)$e.getCause();
            LinkageError $le = new IncompatibleClassChangeError($e.getMessage());
            if ($e instanceof IllegalAccessException)
                $le = new IllegalAccessError($e.getMessage());
            if ($e instanceof NoSuchMethodException)
                $le = new NoSuchMethodError($e.getMessage());
            if ($e instanceof NoSuchFieldException)
                $le = new NoSuchFieldError($e.getMessage());
            // Keeps the deepest available cause: the original exception's cause if it has one,
            // otherwise the exception itself.
            $le.initCause(($e.getCause() == null) ? $e : $e.getCause());
            return $le;
        }

        /**
         * Same erased-cast rethrow as rethrow. It lets checked throwables from invokeExact escape
         * the stringSite methods undeclared.
         */
        static <T extends Throwable> RuntimeException pass(Throwable $t) throws T {
            throw (T)$t;
        }
    }

}
