/*
 * Decides whether an InetAddress falls inside a network given as a string, either as a bare
 * address or as an address followed by a separator and a prefix length. The constructor splits the
 * string, resolves the host part with InetAddress.getByName and precomputes how many leading bytes
 * must match whole and which byte is compared under a mask; matches then does that comparison for
 * a candidate address. The text the class needs is kept in encrypted form and decrypted on first
 * use through method a, which is reached through call sites built by the bootstrap method c and
 * cached in Linkage cells. The static initializer must finish its constants, arrays and encrypted
 * table before the three shared matchers are built, because every constructor call goes through
 * that decryption path.
 */
package com.prisarel.antibot;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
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

public class IpAddressMatcher {
    /**
     * Resolved network address; its runtime class (IPv4 or IPv6) also decides which candidates
     * matches can accept.
     */
    private final InetAddress address;
    private static int ipv6PrefixMarker;
    /**
     * Encrypted text by slot, filled once by initEncryptedStrings and read by a when a slot is
     * first needed.
     */
    private static String[] encryptedStrings;
    private static long seventh;
    private static int ipv6SlashCount;
    private static int addressIndex;
    private static int ipv4MatchFlag;
    private static int ipv4SlashCount;
    private static long localMatcherCKey;
    private static int partsCount;
    private static int ipv6ErrorNumber;
    private static int ipv6NoMatchFlag;
    private static long localMatcherBKeyMask;
    private static int mismatchDefault;
    private static long cipherKey;
    /**
     * Shared matcher built during class loading; if building any of the three shared matchers
     * fails, the class fails to initialize.
     */
    public static final IpAddressMatcher LOCAL_MATCHER_A;
    public static final IpAddressMatcher LOCAL_MATCHER_B;
    private static int encryptedStringCount;
    private static int decryptedCacheSize;
    private static int nameIndex;
    private static int localMatcherCIndex;
    private static int ipv4ExactResult;
    private static int startIndex;
    private static int maskBits;
    private static int nullMaskResult;
    /**
     * When true, matches compares the whole address with equals and never reaches the prefix or
     * mask logic.
     */
    private final boolean exactMatch;
    /**
     * Lazily filled plaintext for each slot of encryptedStrings; a null entry means that slot has
     * not been decrypted yet.
     */
    private static String[] decryptedCache;
    private static int localMatcherCIndexMask;
    /**
     * Prefix length parsed from the text after the separator, or a default when the input has no
     * separator.
     */
    private final int prefixLength;
    private static int maskShift;
    private static int ipv4NoSlashResult;
    private static int localMatcherBIndex;
    private static long seedD;
    private static int defaultAddressFlags;
    private static int ipv6ExactResult;
    private static int ipv6NoSlashResult;
    private static long keyLow;
    private static long localMatcherBKey;
    public static final IpAddressMatcher LOCAL_MATCHER_C;
    private static int localMatcherAIndex;
    private static int prefixDivisor;
    private static int fullByteMask;
    private static int defaultPrefixLength;
    private static long localMatcherAKey;
    private static int ipv4DefaultFlag;
    private static int separatorKey = Integer.reverse(0);
    /**
     * Index of the first byte that is not compared whole: matches compares bytes 0 up to this
     * index with plain equality and then masks the byte at this index.
     */
    private final int maskIndex;

    static {
        // Every constant here is computed at class load by bit reversal or by rotation, since (x
        // >>> n | x << -n) rotates an int right by n modulo 32 and a long by n modulo 64; the
        // values are fixed before any constructor or matches call reads them.
        keyLow = Long.reverse(5963544164341562191L);
        seedD = Long.reverse(2882303761517117440L);
        partsCount = (32 >>> 68 | 32 << ~68 + 1) & ~0;
        addressIndex = (0 >>> 218 | 0 << -218) & ~0;
        nameIndex = Integer.reverse(Integer.MIN_VALUE);
        defaultPrefixLength = Integer.reverse(-1);
        ipv4SlashCount = (262144 >>> 145 | 262144 << -145) & ~0;
        ipv4DefaultFlag = 1 >>> 91 | 1 << ~91 + 1;
        ipv4NoSlashResult = (33554432 >>> 25 | 33554432 << -25) & ~0;
        ipv4ExactResult = Integer.reverse(0);
        ipv6SlashCount = (524288 >>> 114 | 524288 << ~114 + 1) & ~0;
        ipv6PrefixMarker = (262144 >>> 107 | 262144 << -107) & ~0;
        ipv6NoSlashResult = (16 >>> 4 | 16 << -4) & ~0;
        ipv6ExactResult = Integer.reverse(0);
        ipv6ErrorNumber = 4194304 >>> 22 | 4194304 << ~22 + 1;
        seventh = Long.reverse(8845847925858679631L);
        fullByteMask = Integer.reverse(-1);
        prefixDivisor = 1024 >>> 135 | 1024 << -135;
        defaultAddressFlags = Integer.reverse(0);
        maskBits = Integer.reverse(16711680);
        maskShift = Integer.reverse(-536870912);
        startIndex = (0 >>> 94 | 0 << ~94 + 1) & ~0;
        mismatchDefault = (0 >>> 87 | 0 << -87) & ~0;
        ipv4MatchFlag = 4 >>> 66 | 4 << -66;
        ipv6NoMatchFlag = (0 >>> 58 | 0 << -58) & ~0;
        nullMaskResult = Integer.reverse(Integer.MIN_VALUE);
        decryptedCacheSize = Integer.reverse(-1610612736);
        encryptedStringCount = (41943040 >>> 215 | 41943040 << -215) & ~0;
        localMatcherAIndex = Integer.reverse(1073741824);
        localMatcherAKey = Long.reverse(8845847925858679631L);
        localMatcherBIndex = (24 >>> 227 | 24 << ~227 + 1) & ~0;
        localMatcherBKey = Long.reverse(5963544164341562191L);
        localMatcherBKeyMask = Long.reverse(2882303761517117440L);
        localMatcherCIndex = Integer.reverse(536870912);
        localMatcherCIndexMask = -1 >>> 32 | -1 << -32;
        localMatcherCKey = Long.reverse(8845847925858679631L);
        // Both arrays must exist before initEncryptedStrings fills one and a reads the other, or
        // those calls would hit a null array.
        decryptedCache = new String[decryptedCacheSize];
        encryptedStrings = new String[encryptedStringCount];
        // The encrypted table has to be filled before the shared matchers below are built, because
        // each constructor call splits its input on text that is decrypted from this table.
        initEncryptedStrings();
        try {
            // Each argument is decrypted text obtained through its own linked call site; the index
            // picks the table slot and the long is the key input that a mixes further.
            LOCAL_MATCHER_A = new IpAddressMatcher(linkedString0(localMatcherAIndex, localMatcherAKey));
            LOCAL_MATCHER_B = new IpAddressMatcher(linkedString1(localMatcherBIndex, localMatcherBKey ^ localMatcherBKeyMask));
            LOCAL_MATCHER_C = new IpAddressMatcher(linkedString2(localMatcherCIndex & localMatcherCIndexMask, localMatcherCKey));
        } catch (UnknownHostException e) {
            // Wrapping a resolution failure in an unchecked exception makes class initialization
            // fail, so later uses of the class report that it could not be initialized.
            throw new RuntimeException(e);
        }
    }

    private static void initEncryptedStrings() {
        try {
            long key;
            // The working key is this constant XORed with a fixed mask, the same mask that a also
            // applies to its own key input.
            cipherKey = -946468696069291190L;
            key = cipherKey ^ 0xc63255502859ffd4L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (6 + 62), (byte) (45 + 24),
                    (byte) (62 + 21), (byte) (39 + 8), (byte) (35 + 32), (byte) (64 + 2), (byte) (19 + 48),
                    (byte) (3 + 44), (byte) (3 + 77), (byte) (70 + 5), (byte) (62 + 5), 83, (byte) (27 + 26),
                    (byte) (61 + 19), (byte) (73 + 24), (byte) (92 + 8), (byte) (40 + 60), (byte) (72 + 33),
                    (byte) (18 + 92), 103}, StandardCharsets.UTF_8));
            // The key factory turns the eight bytes built below into a secret key through
            // DESKeySpec.
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (28 + 40), 69,
                    (byte) (25 + 58)}, StandardCharsets.UTF_8));
            // Splits the long into eight bytes, highest byte first: byte 0 is key >>> 56, and for
            // byteIndex 3, key << 24 >>> 56 leaves the fourth-highest byte in the low eight bits.
            int byteIndex = 1;
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            while (byteIndex < 8) {
                keyBytes[byteIndex] = ((byte) (key << byteIndex * 8 >>> 56));
                ++byteIndex;
            }

            // Mode 2 is Cipher.DECRYPT_MODE; the initialization vector is eight bytes allocated
            // fresh.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int stageCount = 1;
            int stage = 0;
            // Runs the switch once per stage from 0 up to stageCount, and each case writes its
            // results into the encrypted table by slot.
            while (stage < stageCount) {
                switch (stage) {
                    case 0: {
                        encryptedStrings[0] = TextDecoder.decrypt("\u042b\u0431\u0432\u0438\u0439\u0448\u043f\u0450\u043b\u044e\u041d\u0427",
                                (byte) 14, 67);
                        encryptedStrings[1] = StringDecoder.unscramble("\u0530\u0502\u0542\u051e\u051b\u0512\u0538\u0507\u053e\u0546\u052c\u0519\u0530\u051c\u0526\u050e\u053b\u0546\u0520\u0540\u0524\u0536\u054e\u0551\u0529\u0532\u0535\u055c\u0554\u053a\u051c\u0530\u0530\u054c\u054f\u0520\u055f\u0530\u0537\u0527\u0556\u055d\u053d\u0532",
                                (byte) 14, 69);
                        encryptedStrings[2] = CharDecoder.decrypt("\u0434\u042f\u0424\u043b\u0437\u040f\u0417\u0411\u0438\u0435\u043d\u0437\u0443\u041d\u0421\u0420\u045f\u045c\u0461\u0461\u0459\u045b\u0432\u0433",
                                (byte) 14, 67);
                        encryptedStrings[3] = SymbolDecoder.decrypt("\u0452\u044d\u0451\u042d\u0415\u0438\u044f\u043e\u042e\u0431\u0419\u041b\u041d\u0465\u0422\u0434\u0469\u0447\u045c\u0462\u045a\u046b\u0432\u0433",
                                (byte) 14, 67);
                        encryptedStrings[4] = GlyphDecoder.decode("\u0111\u0101\u00de\u0110\u0118\u00d3\u011a\u00d1\u00fb\u00ec\u00d4\u0120\u00ec\u00f6\u0121\u0113\u00f2\u0118\u00f7\u00ef\u0116\u0117\u00ee\u00ef",
                                (byte) 14, 66);
                        break;
                    }
                    case 1: {
                        encryptedStrings[0] = SymbolDecoder.decode("\u0106\u00f6\u00ec\u00df\u0109\u00e1\u0107\u010b\u0108\u0114\u00ea\u00e3",
                                (byte) 14, 66);
                        encryptedStrings[1] = CodeDecoder.decrypt("\u0445\u0417\u0457\u0433\u0430\u0427\u044d\u041c\u0453\u045b\u0441\u042e\u0445\u0431\u043b\u0423\u0450\u045b\u0435\u0455\u0439\u044b\u0463\u0466\u043e\u0447\u044a\u0471\u0469\u044f\u0431\u0445\u0434\u0445\u0465\u044e\u0472\u0473\u0436\u0452\u0478\u046f\u0462\u0447",
                                (byte) 14, 67);
                        encryptedStrings[2] = KeyedDecoder.unscramble("\u051f\u051a\u050f\u0526\u0522\u04fa\u0502\u04fc\u0523\u0520\u0528\u0504\u050e\u051b\u0528\u0531\u054f\u051f\u050d\u0528\u0551\u0530\u051d\u051e",
                                (byte) 14, 69);
                        encryptedStrings[3] = ShiftDecoder.unmask("\u010e\u0109\u010d\u00e9\u00d1\u00f4\u010b\u00fa\u00ea\u00ed\u00d7\u010f\u00e8\u010e\u0100\u00f3\u0104\u0111\u0111\u00f3\u0126\u00e0\u00ea\u0123\u0118\u011e\u011b\u0126\u0125\u00eb\u0109\u00ec",
                                (byte) 14, 65);
                        encryptedStrings[4] = MaskDecoder.unshift("\u0455\u0445\u0422\u0454\u045c\u0417\u045e\u0415\u043f\u0430\u0418\u0430\u0436\u043b\u0421\u044f\u0437\u043b\u0434\u0454\u0425\u0426\u0436\u0427\u0444\u0469\u0424\u0430\u0447\u042d\u0428\u0467",
                                (byte) 14, 68);
                        break;
                    }
                    case 2: {
                        encryptedStrings[0] = TextDecoder.decode("\u00d1\u00cd\u00d2\u010f\u00e7\u010c\u00f2\u00fb\u010b\u0108\u00dc\u00f9\u011d\u00f8\u00ec\u0113\u00df\u00de\u00fc\u00fa\u00ff\u0111\u011e\u0127\u011b\u011b\u00f9\u00eb\u0126\u0131\u0123\u012c",
                                (byte) 14, 66);
                        break;
                    }
                    case 4: {
                        encryptedStrings[0] = StringDecoder.decrypt("\u044c\u0452\u0424\u0427\u044b\u0430\u0427\u044d\u0461\u0455\u0434\u0432\u0437\u0462\u044f\u0453\u0427\u0440\u0432\u045c\u044a\u0445\u0432\u0433",
                                (byte) 14, 67);
                        break;
                    }
                    default:
                        break;
                }
                ++stage;
            }
        }
        catch (Throwable thrown) {
            // rethrow passes any failure on unchanged, checked exceptions included, so class
            // loading fails with the original cause rather than a wrapper.
            throw IpAddressMatcher.rethrow(thrown);
        }
    }

    // Looked up by name from the bootstrap method c
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Mixes the key argument with two fixed masks before building the eight key bytes, so
        // callers pass a pre-mixed value rather than the final key.
        long derivedKey = key ^ 0x14L ^ 0xc63255502859ffd4L;
        // Decrypts a slot only on its first request; later calls with the same index return the
        // cached string without touching the cipher.
        if (IpAddressMatcher.decryptedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{(byte) (42 + 26), (byte) (47 + 22),
                        (byte) (43 + 40), (byte) (38 + 9), (byte) (21 + 46), 66, (byte) (6 + 61), (byte) (45 + 2),
                        (byte) (14 + 66), (byte) (42 + 33), (byte) (54 + 13), (byte) (76 + 7), 53, (byte) (17 + 63),
                        (byte) (5 + 92), (byte) (57 + 43), (byte) (75 + 25), (byte) (11 + 94), (byte) (6 + 104),
                        (byte) (20 + 83)}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (9 + 59), 69, 83},
                        StandardCharsets.UTF_8));
            }
            catch (Exception e) {
                // Failure to obtain the cipher or key factory is turned into an unchecked
                // exception with a fixed message, so the checked lookup exceptions never reach
                // callers.
                throw new RuntimeException(GlyphDecoder.unmask("\u018a\u0197\u0196\u0159\u0199\u0195\u0190\u0199\u01a4\u0193\u0160\u0193\u01a1\u01a8\u019e\u0198\u01a6\u01ac\u0168\u04f4\u04e4\u04e4\u04dd\u04e6\u04f8\u0509\u04fe\u04f7",
                        (byte) 84, 65));
            }

            int byteIndex = 1;
            byte[] keyBytes = new byte[8];
            // Same highest-byte-first split as in initEncryptedStrings, applied to the derived
            // key.
            keyBytes[0] = ((byte) (derivedKey >>> 56));
            while (byteIndex < 8) {
                keyBytes[byteIndex] = ((byte) (derivedKey << byteIndex * 8 >>> 56));
                ++byteIndex;
            }

            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored slot, decrypts it and reads the bytes as UTF-8; a wrong
            // key or damaged data raises BadPaddingException or IllegalBlockSizeException from
            // doFinal, and the cache entry then stays null.
            IpAddressMatcher.decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(IpAddressMatcher.encryptedStrings[index])), StandardCharsets.UTF_8);
        }

        return IpAddressMatcher.decryptedCache[index];
    }

    public boolean matches(InetAddress address) {
        // Compares concrete address classes first, so an IPv4 candidate tested against an IPv6
        // network, or the reverse, gets this fixed result without comparing any bytes.
        if (!this.address.getClass().equals(address.getClass())) {
            return IpAddressMatcher.defaultAddressFlags != 0;
        }

        if (this.exactMatch) {
            return address.equals(this.address);
        }

        // getAddress gives the raw bytes in network order, four for IPv4 and sixteen for IPv6;
        // both arrays have the same length here because the classes matched.
        byte[] candidate = address.getAddress();
        byte[] network = this.address.getAddress();
        // Builds the mask for the partial byte by shifting maskBits right by the prefix length
        // reduced with maskShift, so the mask depends only on the low bits of prefixLength.
        byte mask = (byte) (IpAddressMatcher.maskBits >> (this.prefixLength & IpAddressMatcher.maskShift));
        int index = IpAddressMatcher.startIndex;
        // Compares each byte before maskIndex whole and returns the mismatch result at the first
        // byte that differs.
        while (index < this.maskIndex) {
            if (candidate.length >= index && network.length >= index && candidate[index] == network[index]) {
                ++index;
                continue;
            }

            return IpAddressMatcher.mismatchDefault != 0;
        }

        // A zero mask means no bits of the byte at maskIndex take part, so only the whole-byte
        // loop above decided the result.
        if (mask != 0) {
            // Compares only the bits that the mask selects in the byte at maskIndex, so a
            // candidate that differs from the network just in the unmasked low bits still gives
            // the match result.
            boolean matched = (candidate[this.maskIndex] & mask) == (network[this.maskIndex] & mask);
            return matched ? (IpAddressMatcher.ipv4MatchFlag & 1) != 0 : (IpAddressMatcher.ipv6NoMatchFlag & 1) != 0;
        }

        return IpAddressMatcher.nullMaskResult != 0;
    }

    // Bootstrap for the emulated call sites; binds them to the static method a
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // Binds to a static method of this class and adapts it with asType to the type the
            // caller requested; asType throws if the types cannot be converted, and that lands in
            // the catch below.
            return new MutableCallSite(lookup.findStatic(IpAddressMatcher.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(TokenDecoder.unscramble("\u050b\u052d\u052f\u050f\u0533\u0552\u054a\u0560\u054c\u051b\u0559\u054f\u055d\u0557\u0520\u0545\u0567\u0566\u055e\u0564\u055e\u0533",
                    (byte) 39, 69), IpAddressMatcher.class.getClassLoader())).asType(type));
        }
        catch (Exception e) {
            // The name and type are used only to build this error message; the method that is
            // bound does not depend on them.
            throw new RuntimeException(SymbolDecoder.decrypt("\u048d\u049a\u0499\u045c\u049c\u0498\u0493\u049c\u04a7\u0496\u0463\u0496\u04a4\u04ab\u04a1\u049b\u04a9\u04af\u046b\u07f7\u07e7\u07e7\u07e0\u07e9\u07fb\u080c\u0801\u07fa\u0480",
                    (byte) 39, 67) + name + PartDecoder.unscramble("\u051d", (byte) 39, 69)
                    + type.toString(), e);
        }
    }

    public IpAddressMatcher(String ipAddressString) throws UnknownHostException {
        String host;
        // String.split treats its argument as a regular expression, so the decrypted separator
        // text is read as a pattern, not as a literal.
        String[] parts = ipAddressString.split(IpAddressMatcher.linkedString3(IpAddressMatcher.separatorKey, IpAddressMatcher.keyLow ^ IpAddressMatcher.seedD));
        // Only a split with exactly the expected number of parts is read as address plus prefix;
        // any other count keeps the whole input as the host and uses the default prefix length.
        if (parts.length == IpAddressMatcher.partsCount) {
            host = parts[IpAddressMatcher.addressIndex];
            // Integer.parseInt throws NumberFormatException for a prefix that is not a decimal
            // int, and the constructor then fails.
            this.prefixLength = Integer.parseInt(parts[IpAddressMatcher.nameIndex]);
        }
        else {
            host = ipAddressString;
            this.prefixLength = IpAddressMatcher.defaultPrefixLength;
        }

        // getByName parses literal addresses directly, but a host name may trigger a name-service
        // lookup and throws UnknownHostException when it cannot be resolved.
        this.address = InetAddress.getByName(host);
        if (this.address instanceof Inet4Address) {
            // Chooses exact matching from the split count and the prefix value, so a given string
            // yields the same decision for every matcher built from it.
            this.exactMatch = parts.length == IpAddressMatcher.ipv4SlashCount && this.prefixLength != IpAddressMatcher.ipv4DefaultFlag ? (IpAddressMatcher.ipv4ExactResult & 1) != 0 : (IpAddressMatcher.ipv4NoSlashResult & 1) != 0;
        }
        else if (this.address instanceof Inet6Address) {
            this.exactMatch = parts.length == IpAddressMatcher.ipv6SlashCount && this.prefixLength != IpAddressMatcher.ipv6PrefixMarker ? (IpAddressMatcher.ipv6ExactResult & 1) != 0 : (IpAddressMatcher.ipv6NoSlashResult & 1) != 0;
        }
        else {
            // Any InetAddress that is neither IPv4 nor IPv6 is rejected, and the message names its
            // concrete class.
            throw new IllegalArgumentException(IpAddressMatcher.linkedString4(IpAddressMatcher.ipv6ErrorNumber, IpAddressMatcher.seventh) + this.address.getClass().getCanonicalName());
        }

        // Exact matchers never use maskIndex for masking, so it gets a fixed value; otherwise it
        // is the prefix length divided by prefixDivisor.
        if (this.exactMatch) {
            this.maskIndex = IpAddressMatcher.fullByteMask;
        }
        else {
            this.maskIndex = this.prefixLength / IpAddressMatcher.prefixDivisor;
        }
    }

    /**
     * Throws its argument unchanged through an unchecked generic cast, which lets a checked
     * exception leave a method that does not declare it; the return type only lets callers write
     * throw rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Links its call site once into cell 0 through the bootstrap handle; later calls reuse the
     * stored site, and a linkage failure is stored too and thrown again on every call.
     */
    private static String linkedString0(int index, long key) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.createCallSite(IpAddressMatcher.bootstrapHandle(), MethodHandles.lookup(), "\u3e80", IpAddressMatcher.stringIntLongType()), null);
            }
            catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }

        try {
            // invokeExact requires exactly (int, long) returning String, which matches
            // stringIntLongType and the type checked in createCallSite.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 1 holds a handle to the bootstrap method c, looked up once and shared by every
     * linkedString method.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(IpAddressMatcher.class, "c", IpAddressMatcher.bootstrapType()), null);
            }
            catch (ReflectiveOperationException error) {
                // Reflective lookup failures are turned into matching LinkageError subclasses so
                // they can be stored in a cell like other linkage errors.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            }
            catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }

        return (MethodHandle) linked.get();
    }

    /**
     * Bootstrap signature (Lookup, String, MethodType) returning Object, which must agree with the
     * declaration of c for findStatic to succeed.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class<?>[3];
        parameters[0] = MethodHandles.Lookup.class;
        parameters[1] = String.class;
        parameters[2] = MethodType.class;
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType stringIntLongType() {
        Class<?>[] parameters = new Class<?>[2];
        parameters[0] = Integer.TYPE;
        parameters[1] = Long.TYPE;
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same pattern as linkedString0 but kept in its own cell, so each calling method keeps its own
     * call site.
     */
    private static String linkedString1(int index, long key) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.createCallSite(IpAddressMatcher.bootstrapHandle(), MethodHandles.lookup(), "\u3e83", IpAddressMatcher.stringIntLongType()), null);
            }
            catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String linkedString2(int index, long key) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.createCallSite(IpAddressMatcher.bootstrapHandle(), MethodHandles.lookup(), "\u3e86", IpAddressMatcher.stringIntLongType()), null);
            }
            catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Uses cell 4 and serves the constructor split, so every matcher, including the three shared
     * ones, depends on this site linking.
     */
    private static String linkedString3(int index, long key) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.createCallSite(IpAddressMatcher.bootstrapHandle(), MethodHandles.lookup(), "\u3e80", IpAddressMatcher.stringIntLongType()), null);
            }
            catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Uses cell 5 and is reached only when the constructor rejects an address type, so this site
     * is linked lazily on that path.
     */
    private static String linkedString4(int index, long key) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.createCallSite(IpAddressMatcher.bootstrapHandle(), MethodHandles.lookup(), "\u3e83", IpAddressMatcher.stringIntLongType()), null);
            }
            catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Caches linked call sites, or the error raised while linking them, per cell
    private static final class Linkage {
        final LinkageError error;
        /**
         * Six slots: cells 0 and 2 to 5 hold call sites, and cell 1 holds the bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells;
        final Object value;

        static {
            cells = new AtomicReferenceArray<>(6);
        }

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet stores only into an empty cell, and the method then returns whatever the
         * cell holds, so threads racing on the same cell all end up using the first stored entry.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            Linkage created = new Linkage(value, error);
            Linkage.cells.compareAndSet(cell, null, created);
            return Linkage.cells.get(cell);
        }

        /**
         * A stored error is thrown again on each call, so a failed link keeps failing the same way
         * instead of retrying.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }

            return this.value;
        }

        /**
         * Arguments are (lookup, name, type), so arguments[2] is the requested MethodType; the
         * result must be a CallSite whose target has exactly that type.
         */
        static Object createCallSite(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }

                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }

                return made;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Requires a bootstrap whose first parameter is a Lookup and which takes at least two
         * parameters, then converts its result to the class in arguments[2] through an identity
         * handle.
         */
        static Object createConstant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }

                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Prefers a LinkageError already present as the cause; otherwise maps
         * IllegalAccessException, NoSuchMethodException and NoSuchFieldException to their Error
         * counterparts and uses IncompatibleClassChangeError for anything else.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            LinkageError result;
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }

            LinkageError fallback = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                result = new IllegalAccessError(thrown.getMessage());
            }
            else {
                result = fallback;
            }

            if (thrown instanceof NoSuchMethodException) {
                result = new NoSuchMethodError(thrown.getMessage());
            }

            if (thrown instanceof NoSuchFieldException) {
                result = new NoSuchFieldError(thrown.getMessage());
            }

            // Keeps the underlying cause when there is one, otherwise the reflective exception
            // itself, so the original failure stays visible in the stack trace.
            result.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return result;
        }

        /**
         * Same unchecked rethrow as the outer rethrow, used by the linkedString methods to pass on
         * any throwable from invokeExact unchanged.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

}
