/*
 * Turns a raw IP address into text: a 4-byte array becomes four decimal numbers joined by three
 * separator strings, a 16-byte array becomes hex groups joined by a separator, and any other
 * length is rejected. The separators and the error text are not literals but entries of an
 * encrypted table that the static block fills at class load. Each lookup goes through a lazily
 * linked MutableCallSite whose bootstrap c binds it to a, which DES-decrypts a Base64 entry with a
 * key derived from a long and caches the plain string. Linked sites, the bootstrap handle and any
 * linkage error are kept per slot in CallSiteLinker.cells, so linking happens once per site.
 */
package com.prisarel.antibot;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.net.InetAddress;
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

public class AddressFormatter {
    /**
     * Written only by initTables, which derives a DES key from this value.
     */
    private static long keyBits;
    private static long seedV;
    /**
     * Base64 ciphertexts filled by initTables; decodedCache holds the decrypted strings at the
     * same indices.
     */
    private static String[] encodedTable;
    /**
     * Initial capacity for the IPv6 builder, a sizing hint only since StringBuilder grows as
     * needed; field initializers like this one run before the static block.
     */
    private static int builderCapacity = Integer.reverse(-469762048);
    private static int cacheSize;
    /**
     * A null entry means not yet decrypted; a fills it on first use.
     */
    private static String[] decodedCache;
    /**
     * These seed fields and seedV and ipv6Seed are passed as the key argument to the decrypt
     * helpers; the group and separator pairs are XORed together first, see formatBytes.
     */
    private static long groupSeed2;
    private static long groupSeed;
    private static long separatorSeed2;
    private static long separatorSeed;
    private static int groupMask;
    private static long separatorMask;
    private static long ipv6Seed;
    /**
     * Going by formatBytes, octet0Index, octet1Shift, octet2Index and octet3Shift are byte
     * positions in a 4-byte address, while octet1Index, octet3Index and separator0 are table
     * indices for the separators.
     */
    private static int octet0Index;
    private static int octet1Index;
    private static int octet2Index;
    private static int octet3Index;
    private static int octet3Mask;
    private static int octet0Mask;
    private static int octet1Mask;
    private static int octet2Mask;
    private static int separator0;
    private static int octet1Shift;
    private static int octet3Shift;
    /**
     * First IPv6 group index; the loop in formatBytes runs from here up to, but not including,
     * loopEnd.
     */
    private static int loopStart = Integer.reverse(0);
    private static int loopEnd;
    private static int groupShift;
    private static int groupIndexShift;
    private static int groupIndex;
    /**
     * Used as an offset added to the byte index of a group's first byte to reach its second byte,
     * not as a mask.
     */
    private static int lowByteMask;
    private static int lowNibbleMask;
    private static int lastOctetLimit;
    private static int groupStart;
    private static int maxCacheSize;
    /**
     * Table index of the message used in the exception for unsupported lengths.
     */
    private static int dotCount;

    // Bootstrap for the dynamic call sites; the target is looked up by name ("a") and a decoded descriptor.
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        // Any failure, including a descriptor that matches no static method, is wrapped in a
        // RuntimeException that names the requested site and type.
        try {
            // The target's descriptor is decoded from a string at run time and resolved with this
            // class's loader; asType adapts the found handle to the type the call site asks for,
            // and the MutableCallSite keeps it as its target. The name argument is used only in
            // the error message.
            return new MutableCallSite(lookup.findStatic(AddressFormatter.class, new String(new byte[] { 97 }, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DecoderSeven.decode("\u04fa\u051c\u051e\u04fe\u0522\u0541\u0539\u054f\u053b\u050a\u0548\u053e\u054c\u0546\u050f\u0534\u0556\u0555\u054d\u0553\u054d\u0522", (byte)95, 68), AddressFormatter.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(DescriptorDecoder.decode("\u01a0\u01ad\u01ac\u016f\u01af\u01ab\u01a6\u01af\u01ba\u01a9\u0176\u01a9\u01b7\u01be\u01b4\u01ae\u01bc\u01c2\u017e\u0513\u050e\u0518\u0519\u04fc\u0515\u0518\u0509\u0192", (byte)95, 66) + name + StringCipherF.decode("\u0177", (byte)95, 65) + type.toString(), e);
        }
    }

    // Decrypts and caches the table entry at the given index; linked by name from the bootstrap above.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is XORed with two constants before use, so the long passed in is not
        // itself the DES key.
        long mixedKey = key;
        mixedKey ^= 0x3cL;
        mixedKey ^= 0xe9350955201ae5fL;
        // Decrypt only on first request; later calls return the cached string without building a
        // cipher. An index outside decodedCache or encodedTable throws
        // ArrayIndexOutOfBoundsException.
        if (decodedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[] { 68, 69, 83, 47, 67, 66, 67, 47, 80, 75, 67, 83, 53, 80, 97, 100, 100, 105, 110, 103 }, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[] { 68, 69, 83 }, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Cipher or key factory lookup failures become an unchecked exception; key and
                // padding errors below propagate as the declared checked exceptions.
                throw new RuntimeException(MessageDecoder10.decode("\u017c\u0189\u0188\u014b\u018b\u0187\u0182\u018b\u0196\u0185\u0152\u0185\u0193\u019a\u0190\u018a\u0198\u019e\u015a\u04ef\u04ea\u04f4\u04f5\u04d8\u04f1\u04f4\u04e5", (byte)77, 66));
            }

            // Splits the mixed key into eight big-endian bytes: shifting left by pos*8 and then
            // right by 56 keeps byte pos, so pos 1 takes bits 55 to 48 and pos 7 the lowest byte.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(mixedKey >>> 56);
            int pos = 1;
            while (pos < 8) {
                keyBytes[pos] = (byte)(mixedKey << pos * 8 >>> 56);
                ++pos;
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The table entry is Base64 text whose decoded bytes are the ciphertext; the plaintext
            // is read as UTF-8.
            decodedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedTable[index])), StandardCharsets.UTF_8);
        }
        return decodedCache[index];
    }

    /**
     * getAddress yields 4 bytes for an IPv4 address and 16 for IPv6, matching the two cases of
     * formatBytes; host names and scope ids do not appear in the output.
     */
    public static String formatAddress(InetAddress inetAddress) {
        return AddressFormatter.formatBytes(inetAddress.getAddress());
    }

    /**
     * Fills encodedTable with the ciphertexts that a later decrypts, so it must run after the
     * arrays are allocated. With n equal to 1 only case 0 runs, writing entries 0 through 4, so
     * encodedTable needs at least five slots.
     */
    private static void initTables() {
        try {
            AddressFormatter.keyBits = -3064542791175263714L;
            long mixedKey = keyBits;
            mixedKey ^= 0xe9350955201ae5fL;
            Cipher cipher = Cipher.getInstance(new String(new byte[] { 68, 69, 83, 47, 67, 66, 67, 47, 80, 75, 67, 83, 53, 80, 97, 100, 100, 105, 110, 103 }, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[] { 68, 69, 83 }, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(mixedKey >>> 56);
            int pos = 1;
            while (pos < 8) {
                keyBytes[pos] = (byte)(mixedKey << pos * 8 >>> 56);
                ++pos;
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int n = 1;
            int idx = 0;
            while (idx < n) {
                switch (idx) {
                    case 0: {
                        encodedTable[0] = StringDecoder04.decode("\u052d\u053a\u051e\u0530\u050d\u051e\u053e\u054c\u0551\u0522\u052f\u051c", (byte)24, 70);
                        encodedTable[1] = StringDecoder4.decode("\u052e\u053d\u0547\u051f\u050b\u0504\u054e\u053f\u0533\u0552\u0551\u051c", (byte)24, 70);
                        encodedTable[2] = MessageDecoder7.decode("\u0109\u0118\u0122\u00fa\u00e6\u00df\u0129\u011a\u010e\u012d\u012c\u00f7", (byte)24, 66);
                        encodedTable[3] = StringDecryptor2.decode("\u0457\u0466\u0470\u0448\u0434\u042d\u0477\u0468\u045c\u047b\u047a\u0445", (byte)24, 68);
                        encodedTable[4] = StringDecoder04.decodeEntry("\u0547\u0547\u0546\u0539\u0528\u051a\u0545\u0520\u0528\u0528\u0536\u052f\u0539\u0555\u052b\u0536\u0550\u052f\u0532\u051c\u0562\u0538\u0559\u0530\u0561\u0543\u053f\u0554\u0558\u052a\u0559\u0557\u052c\u056b\u0569\u0540\u052c\u0551\u0540\u0548\u0553\u0575\u0557\u053c", (byte)24, 69);
                        break;
                    }
                    case 1: {
                        encodedTable[0] = StringCipherGamma.decode("\u052e\u0516\u0525\u054c\u0549\u052e\u0545\u054e\u0531\u0528\u0527\u051c", (byte)24, 69);
                        encodedTable[1] = ErrorMessageDecoder.decode("\u00f9\u0117\u0112\u0122\u00e5\u00e9\u010f\u012a\u00e8\u00fc\u0130\u00f7", (byte)24, 65);
                        encodedTable[2] = StringDecryptor3.decode("\u0467\u044e\u0431\u044c\u0446\u0466\u046d\u047c\u0470\u046e\u0437\u0445", (byte)24, 67);
                        encodedTable[3] = StringDecoderSix.decode("\u0448\u0444\u0449\u0433\u0472\u0468\u047c\u0435\u0430\u0457\u047a\u0445", (byte)24, 68);
                        encodedTable[4] = DecoderThree.decode("\u0470\u0470\u046f\u0462\u0451\u0443\u046e\u0449\u0451\u0451\u045f\u0458\u0462\u047e\u0454\u045f\u0479\u0458\u045b\u0445\u048b\u0461\u0482\u0459\u048a\u046c\u0468\u047d\u0481\u0453\u0482\u0480\u045e\u0487\u0450\u0450\u044c\u0476\u0478\u048f\u0486\u0459\u049a\u0465", (byte)24, 68);
                        break;
                    }
                    case 2: {
                        encodedTable[0] = DecoderOne.decode("\u045e\u0437\u0453\u042b\u0478\u0439\u0469\u0467\u047f\u046b\u0478\u0460\u0471\u046f\u0480\u0459\u0472\u0487\u0458\u0444\u0457\u0489\u0450\u0451", (byte)24, 67);
                        break;
                    }
                    case 4: {
                        encodedTable[0] = DescriptorDecoder.decodeEntry("\u0524\u053b\u050a\u054e\u053e\u052f\u0521\u051e\u0529\u054c\u052b\u051c", (byte)24, 69);
                        break;
                    }
                }
                ++idx;
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * A null array throws NullPointerException at the length switch.
     */
    public static String formatBytes(byte[] bytes) {
        switch (bytes.length) {
            case 4: {
                // String concatenation renders each masked byte as a decimal int. Each separator
                // call uses its own call site slot and table index, with the key taken from one
                // seed field or two XORed together.
                return (bytes[octet0Index] & octet0Mask) + AddressFormatter.decryptSeparator0(separator0, separatorSeed2 ^ separatorMask) + (bytes[octet1Shift] & octet1Mask) + AddressFormatter.decryptSeparator1(octet1Index, seedV) + (bytes[octet2Index] & octet2Mask) + AddressFormatter.decryptSeparator2(octet3Index, separatorSeed) + (bytes[octet3Shift] & octet3Mask);
            }
            case 16: {
                StringBuilder builder = new StringBuilder(builderCapacity);
                int group = loopStart;
                while (group < loopEnd) {
                    // Each group joins two bytes: the byte at group << groupIndexShift, shifted
                    // left by groupShift and masked with groupMask, ORed with the byte at (group
                    // << groupIndex) + lowByteMask masked with lowNibbleMask. toHexString prints
                    // the value in lowercase without leading zeros.
                    builder.append(Integer.toHexString(bytes[group << groupIndexShift] << groupShift & groupMask | bytes[(group << groupIndex) + lowByteMask] & lowNibbleMask));
                    // A separator follows a group only while group is below lastOctetLimit, so
                    // groups from that limit up to loopEnd get none.
                    if (group < lastOctetLimit) {
                        builder.append(AddressFormatter.decryptSeparator3(groupStart, groupSeed ^ groupSeed2));
                    }
                    ++group;
                }
                return builder.toString();
            }
        }
        // Any length other than 4 or 16 lands here; the decrypted message is followed by the
        // actual length.
        throw new IllegalArgumentException(AddressFormatter.decryptMessage(dotCount, ipv6Seed) + bytes.length);
    }

    /**
     * Links call site slot 0 on first use and reuses it afterwards. A LinkageError while linking
     * is stored in the slot, so every later call rethrows that same error instead of retrying.
     */
    private static String decryptSeparator0(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(0);
        if (linked == null) {
            try {
                // keep stores with compareAndSet, so if two threads link at once the first stored
                // value wins and both use it.
                linked = CallSiteLinker.keep(0, CallSiteLinker.site(AddressFormatter.bootstrapHandle(), MethodHandles.lookup(), "\u3e83", AddressFormatter.decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the static types here to match decryptType exactly, int and long
            // in and String out, which is why the result is cast to String.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            // Checked exceptions from a, such as BadPaddingException, pass through without
            // wrapping.
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Same linking scheme as decryptSeparator0, on slot 2.
     */
    private static String decryptSeparator1(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(2, CallSiteLinker.site(AddressFormatter.bootstrapHandle(), MethodHandles.lookup(), "\u3e86", AddressFormatter.decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Same linking scheme, on slot 3.
     */
    private static String decryptSeparator2(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(3, CallSiteLinker.site(AddressFormatter.bootstrapHandle(), MethodHandles.lookup(), "\u3e89", AddressFormatter.decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Same linking scheme, on slot 4; formatBytes calls it once per IPv6 separator, but it links
     * only on the first call.
     */
    private static String decryptSeparator3(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(4, CallSiteLinker.site(AddressFormatter.bootstrapHandle(), MethodHandles.lookup(), "\u3e80", AddressFormatter.decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Same linking scheme, on slot 5, for the unsupported-length message.
     */
    private static String decryptMessage(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(5, CallSiteLinker.site(AddressFormatter.bootstrapHandle(), MethodHandles.lookup(), "\u3e8c", AddressFormatter.decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * The (int, long) String type must match both the type the bootstrap adapts a to and the
     * invokeExact calls.
     */
    private static MethodType decryptType() {
        Class<?>[] parameters = new Class[2];
        parameters[0] = Integer.TYPE;
        parameters[1] = Long.TYPE;
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Slot 1 caches the handle to c. A reflective lookup failure is turned into the matching
     * LinkageError by failure and cached like any other linkage error.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinker linked = CallSiteLinker.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(AddressFormatter.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLinker.keep(1, null, CallSiteLinker.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(1, null, error);
            }
        }
        return (MethodHandle)linked.get();
    }

    /**
     * The (Lookup, String, MethodType) Object shape that c declares; findStatic fails if the two
     * differ.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class[3];
        parameters[0] = MethodHandles.Lookup.class;
        parameters[1] = String.class;
        parameters[2] = MethodType.class;
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * The unchecked cast to T lets any throwable, checked ones included, escape without a throws
     * clause; the RuntimeException return type only lets callers write throw.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T)thrown;
    }

    static {
        // Values come from Integer.reverse, Long.reverse and expressions of the form x >>> n | x
        // << -n, which rotate x right by n mod 32; ~n + 1 equals -n and & ~0 leaves a value
        // unchanged.
        AddressFormatter.loopEnd = 1 >>> 221 | 1 << -221;
        AddressFormatter.groupIndexShift = 16 >>> 4 | 16 << ~4 + 1;
        AddressFormatter.groupShift = Integer.reverse(268435456);
        AddressFormatter.groupMask = 1020 >>> 154 | 1020 << ~154 + 1;
        AddressFormatter.groupIndex = 8388608 >>> 151 | 8388608 << -151;
        AddressFormatter.lowByteMask = Integer.reverse(Integer.MIN_VALUE);
        AddressFormatter.lowNibbleMask = Integer.reverse(-16777216);
        AddressFormatter.lastOctetLimit = Integer.reverse(-536870912);
        AddressFormatter.groupStart = 0 >>> 192 | 0 << -192;
        AddressFormatter.groupSeed = Long.reverse(8671048547794230955L);
        AddressFormatter.groupSeed2 = Long.reverse(4323455642275676160L);
        AddressFormatter.octet0Index = 0 >>> 32 | 0 << -32;
        AddressFormatter.octet0Mask = Integer.reverse(-16777216);
        AddressFormatter.separator0 = Integer.reverse(Integer.MIN_VALUE);
        AddressFormatter.separatorSeed2 = Long.reverse(8671048547794230955L);
        AddressFormatter.separatorMask = Long.reverse(4323455642275676160L);
        AddressFormatter.octet1Shift = 8 >>> 67 | 8 << -67;
        AddressFormatter.octet1Mask = (133693440 >>> 179 | 133693440 << -179) & ~0;
        AddressFormatter.octet1Index = (2097152 >>> 116 | 2097152 << -116) & ~0;
        AddressFormatter.seedV = Long.reverse(4924053657821978283L);
        AddressFormatter.octet2Index = 4096 >>> 235 | 4096 << ~235 + 1;
        AddressFormatter.octet2Mask = 522240 >>> 171 | 522240 << -171;
        AddressFormatter.octet3Index = Integer.reverse(-1073741824);
        AddressFormatter.separatorSeed = Long.reverse(4924053657821978283L);
        AddressFormatter.octet3Shift = (6 >>> 225 | 6 << -225) & ~0;
        AddressFormatter.octet3Mask = 255 >>> 128 | 255 << -128;
        AddressFormatter.dotCount = Integer.reverse(536870912);
        AddressFormatter.ipv6Seed = Long.reverse(4924053657821978283L);
        AddressFormatter.maxCacheSize = Integer.reverse(-1610612736);
        AddressFormatter.cacheSize = Integer.reverse(-1610612736);
        // The arrays must exist before initTables writes encodedTable and before a reads
        // decodedCache, so these lines stay ahead of the call.
        decodedCache = new String[AddressFormatter.maxCacheSize];
        encodedTable = new String[cacheSize];
        AddressFormatter.initTables();
    }

    // Holds a linked value or the linkage error for one call site slot.
    private static final class CallSiteLinker {
        /**
         * Six slots: slot 1 holds the bootstrap handle and the others one linked call site each; a
         * slot is filled once and never cleared.
         */
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(6);
        final Object v;
        final LinkageError fail;

        CallSiteLinker(Object v, LinkageError e) { this.v = v; this.fail = e; }

        /**
         * Returns whatever the slot holds after the attempt, which may be another thread's earlier
         * value rather than the one just built.
         */
        static CallSiteLinker keep(int i, Object v, LinkageError e) {
            cells.compareAndSet(i, null, new CallSiteLinker(v, e));
            return cells.get(i);
        }

        /**
         * A stored error is thrown again on every read.
         */
        Object get() {
            if (fail != null) throw fail;
            return v;
        }

        /**
         * Runs the bootstrap as the JVM would for invokedynamic: the result must be a CallSite
         * whose target type equals the requested type. Errors pass through and any other throwable
         * becomes a BootstrapMethodError.
         */
        static Object site(java.lang.invoke.MethodHandle boot, Object look, String name, Object type) {
            try {
                Object result = boot.invokeWithArguments(look, name, type);
                if (!(result instanceof java.lang.invoke.CallSite)) throw new ClassCastException();
                java.lang.invoke.MethodHandle target = ((java.lang.invoke.CallSite) result).getTarget();
                if (!target.type().equals(type)) throw new WrongMethodTypeException();
                return result;
            } catch (Error e) { throw e; } catch (Throwable e) { throw new BootstrapMethodError(e); }
        }

        /**
         * Requires a bootstrap with at least two parameters and a Lookup first, invokes it, and
         * passes the result through an identity handle for the requested class, which casts it to
         * that class.
         */
        static Object constant(java.lang.invoke.MethodHandle boot, Object looker, String name, Object type) {
            try {
                if (boot.type().parameterCount() < 2 || boot.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) type).invoke(boot.invokeWithArguments(looker, name, type));
            } catch (Error e) { throw e; } catch (Throwable e) { throw new BootstrapMethodError(e); }
        }

        /**
         * Maps a reflective exception to the LinkageError the JVM would use. A LinkageError cause
         * is returned as is; otherwise each later check overrides the IncompatibleClassChangeError
         * default, and the new error's cause is the original cause or the exception itself.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
            LinkageError le = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) le = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) le = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) le = new NoSuchFieldError(e.getMessage());
            le.initCause(e.getCause() == null ? e : e.getCause());
            return le;
        }

        /**
         * Same unchecked rethrow as the outer rethrow method.
         */
        static <T extends Throwable> RuntimeException pass(Throwable e) throws T { throw (T) e; }
    }
}
