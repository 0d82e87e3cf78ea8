/*
 * Formats raw address bytes as text and, during class initialisation, fills a small string table
 * by running encoded literals through helper decoders after preparing a cipher. bytesToHex is the
 * public entry: a 4-byte array becomes masked decimal parts joined by separators, and a 16-byte
 * array becomes hex groups of byte pairs. Every separator and the error text come from a
 * decryptSiteN method, which links a MutableCallSite on first use through a bootstrap handle found
 * on AddressHasher and then invokes its target with an int and a long. All five sites and the
 * bootstrap handle share one CallSiteCache slot array, so the first link result in a slot, or the
 * first linkage error, is what every later call sees. The static block must allocate the arrays
 * before initEncodedStrings writes into them.
 */
package com.prisarel.antibot;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class StringDecoder10 {

    /**
     * Array sizes for the two string tables, both taken from reversed constants in the static
     * block.
     */
    private static int cacheSize;
    private static int encodedCount;
    /**
     * Slots 0 to 4 are written by initEncodedStrings, so encodedCount must be at least 5 or
     * initialisation fails with an index error.
     */
    private static String[] encodedStrings;
    private static String[] decryptedCache;
    private static long errorSeedA;
    private static long errorSeedB;
    private static int errorCodeA;
    private static long formatKeyC;
    private static long formatKeyB;
    /**
     * The int and long fields from here to formatKeyA are set once in the static block and then
     * read by bytesToHex as byte indexes, masks, shift counts, loop bounds and keys for the
     * separator call sites.
     */
    private static int fullMaskTwo;
    private static int byteMask16;
    private static int byteMask8;
    private static int blockLength;
    private static long separatorKey;
    private static int secondaryOffset;
    private static int byteShift;
    private static int lastByteIndex;
    private static int thirdByteIndex;
    private static int stepShift;
    private static int byteMask32;
    private static int firstByteIndex;
    private static int builderSeed;
    private static long formatXorSeed;
    private static int formatIndexA;
    private static int pairShift;
    private static int secondByteIndex;
    private static int byteMask3;
    private static int formatIndexB;
    private static int separatorIndex;
    private static int fullMask;
    private static int byteMask1;
    private static long formatKeyA;
    /**
     * Not set in the static block; initEncodedStrings assigns it before deriving the key from it.
     */
    private static long keySeed;
    private static int loopStart;
    private static int formatIndexC;
    private static int byteMaskOne;
    private static int separatorLimit;

    static {
        // Integer.reverse mirrors the bit order, so a value with one bit set comes back with the
        // bit at the opposite end, for example reverse(1) is Integer.MIN_VALUE and the reverse of
        // that is 1 again.
        builderSeed = Integer.reverse(-469762048);
        loopStart = Integer.reverse(0);
        // The pattern x >>> n | x << ~n + 1 is a right rotation, because ~n + 1 equals -n and Java
        // masks int shift counts to their low five bits, so n = 226 rotates by 2; the & 0xffffffff
        // on an int changes nothing.
        blockLength = (32 >>> 226 | 32 << ~226 + 1) & 0xffffffff;
        pairShift = Integer.reverse(Integer.MIN_VALUE);
        byteShift = (134217728 >>> 56 | 134217728 << ~56 + 1) & 0xffffffff;
        byteMask1 = Integer.reverse(16711680);
        stepShift = (134217728 >>> 27 | 134217728 << ~27 + 1) & 0xffffffff;
        secondaryOffset = Integer.reverse(Integer.MIN_VALUE);
        byteMaskOne = (8160 >>> 165 | 8160 << ~165 + 1) & 0xffffffff;
        // Same rotation with the negated count written directly as -158, which Java reduces the
        // same way as ~158 + 1.
        separatorLimit = (-1073741823 >>> 158 | -1073741823 << -158) & 0xffffffff;
        separatorIndex = 0 >>> 149 | 0 << ~149 + 1;
        // Long.reverse mirrors all 64 bits; the long keys below are derived the same way, and the
        // shift forms in the following int lines are the same rotations as above.
        separatorKey = Long.reverse(7529090537924617175L);
        firstByteIndex = (0 >>> 232 | 0 << ~232 + 1) & 0xffffffff;
        byteMask32 = -268435441 >>> 252 | -268435441 << ~252 + 1;
        formatIndexA = 64 >>> 102 | 64 << ~102 + 1;
        formatKeyA = Long.reverse(-7026543457736825897L);
        formatXorSeed = Long.reverse(-720575940379279360L);
        secondByteIndex = 64 >>> 38 | 64 << -38;
        byteMask3 = -1073741761 >>> 30 | -1073741761 << ~30 + 1;
        formatIndexB = Integer.reverse(1073741824);
        fullMask = Integer.reverse(-1);
        formatKeyB = Long.reverse(7529090537924617175L);
        thirdByteIndex = 64 >>> 229 | 64 << ~229 + 1;
        byteMask16 = -536870881 >>> 29 | -536870881 << ~29 + 1;
        formatIndexC = Integer.reverse(-1073741824);
        fullMaskTwo = (-1 >>> 251 | -1 << -251) & 0xffffffff;
        formatKeyC = Long.reverse(7529090537924617175L);
        lastByteIndex = (-1073741824 >>> 62 | -1073741824 << -62) & 0xffffffff;
        byteMask8 = 65280 >>> 8 | 65280 << ~8 + 1;
        errorCodeA = Integer.reverse(536870912);
        errorSeedA = Long.reverse(-7026543457736825897L);
        errorSeedB = Long.reverse(-720575940379279360L);
        cacheSize = Integer.reverse(-1610612736);
        encodedCount = Integer.reverse(-1610612736);
        // Both tables must exist before initEncodedStrings runs, since it stores straight into
        // encodedStrings.
        decryptedCache = new String[cacheSize];
        encodedStrings = new String[encodedCount];
        try {
            // Any exception thrown here aborts class initialisation, so later uses of the class in
            // the same loader fail with NoClassDefFoundError.
            initEncodedStrings();
        } catch (GeneralSecurityException e) {
            // Checked security failures cannot leave a static initialiser, so they are wrapped in
            // the error type the JVM uses for failed class initialisation.
            throw new ExceptionInInitializerError(e);
        }
    }

    private static void initEncodedStrings() throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException {

        // Assigned here rather than in the static block, so the key derivation below always starts
        // from this literal.
        keySeed = -1457473820833268103L;

        // The 64-bit key material is the seed XORed with a fixed mask and is consumed only by the
        // byte split below.
        long keyBits = keySeed ^ 0x238c878c5c2460caL;

        // The transformation name is assembled at run time from byte sums in UTF-8; an unsupported
        // name makes getInstance throw NoSuchAlgorithmException or NoSuchPaddingException, which
        // propagate to the static block.
        Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (49 + 19), (byte) (47 + 22), (byte) (17 + 66),
                (byte) (10 + 37), (byte) (49 + 18), (byte) (22 + 44), (byte) (47 + 20), (byte) (46 + 1),
                (byte) (34 + 46), (byte) (30 + 45), 67, (byte) (24 + 59), (byte) (49 + 4), (byte) (76 + 4),
                (byte) (19 + 78), (byte) (48 + 52), 100, (byte) (61 + 44), (byte) (71 + 39), (byte) (36 + 67)},
                StandardCharsets.UTF_8));
        // The key factory name is built the same way and must be one that accepts the DESKeySpec
        // passed in below, or generateSecret throws InvalidKeySpecException.
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte) (45 + 24),
                (byte) (4 + 79)}, StandardCharsets.UTF_8));

        // Key bytes are the long's bytes, most significant first
        byte[] keyBytes = new byte[8];
        keyBytes[0] = (byte) (keyBits >>> 56);

        for (int i = 1; i < 8; i++) {
            // Shifting left by i * 8 drops the i higher bytes and >>> 56 then keeps the next one,
            // so for 0x0102030405060708 the step i = 1 yields 0x02 and i = 7 yields 0x08.
            keyBytes[i] = (byte) ((keyBits << (i * 8)) >>> 56);
        }

        // DESKeySpec reads the first 8 bytes of the array, and the IV is a fresh 8-byte array left
        // at its default value.
        cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

        // Only the first stage runs
        int stageCount = 1;
        for (int stage = 0; stage < stageCount; stage++) {
            switch (stage) {
                case 0:
                    // Each call passes an encoded literal, the byte 35 and a mode number to a
                    // decoder method of another class and stores the returned string in the next
                    // table slot, 0 through 4.
                    encodedStrings[0] = TextDecoder.unmask("\u00f8\u0131\u010c\u0122\u0137\u0110\u0115\u0121\u0112\u013b\u0132\u010d",
                            (byte) 35, 66);
                    encodedStrings[1] = TextDecoder.unscramble("\u0491\u0468\u0478\u0464\u047c\u0455\u0478\u0469\u0494\u048f\u049b\u0466",
                            (byte) 35, 68);
                    encodedStrings[2] = CharDecoder.unmask("\u0138\u010f\u011f\u010b\u0123\u00fc\u011f\u0110\u013b\u0136\u0142\u010d",
                            (byte) 35, 66);
                    encodedStrings[3] = SymbolDecoder.decode("\u0138\u010f\u011f\u010b\u0123\u00fc\u011f\u0110\u013b\u0136\u0142\u010d",
                            (byte) 35, 65);
                    encodedStrings[4] = LiteralDecoder.decode("\u0109\u00fd\u0134\u0101\u0132\u0141\u0140\u011c\u00ff\u013f\u0111\u0129\u0106\u0109\u0139\u0127\u014d\u0128\u0121\u010a\u0140\u013c\u013d\u0112\u014b\u0158\u0136\u0127\u0148\u0154\u0119\u015c\u0128\u0128\u011a\u013a\u0118\u014f\u0137\u014d\u0164\u0145\u0140\u012d",
                            (byte) 35, 65);
                    break;

                case 1:
                    encodedStrings[0] = ConstantDecoder.unmask("\u013d\u0131\u0131\u00f3\u013f\u0144\u00fa\u0121\u00fd\u0123\u013a\u010d",
                            (byte) 35, 66);
                    encodedStrings[1] = MessageDecoder.decode("\u00fa\u00ff\u012b\u0134\u0130\u0113\u0116\u010d\u0139\u0111\u0128\u010d",
                            (byte) 35, 65);
                    encodedStrings[2] = NameDecoder.restore("\u0556\u0538\u0548\u0539\u0515\u0513\u0547\u054f\u055b\u051a\u0532\u0527",
                            (byte) 35, 70);
                    encodedStrings[3] = LabelDecoder.decipher("\u0546\u052a\u0523\u054a\u0544\u051b\u0538\u0528\u055b\u052d\u0519\u0527",
                            (byte) 35, 69);
                    encodedStrings[4] = PhraseDecoder.decipher("\u0523\u0517\u054e\u051b\u054c\u055b\u055a\u0536\u0519\u0559\u052b\u0543\u0520\u0523\u0553\u0541\u0567\u0542\u053b\u0524\u055a\u0556\u0557\u052c\u0565\u0572\u0550\u0541\u0562\u056e\u0533\u0576\u052e\u0554\u0554\u0537\u0575\u0570\u0559\u057f\u057c\u0557\u0570\u0547",
                            (byte) 35, 69);
                    break;

                case 2:
                    encodedStrings[0] = TokenDecoder.decode("\u0130\u0135\u00f9\u0101\u012a\u00fe\u0116\u010f\u0145\u0115\u0103\u0109\u011b\u011b\u014b\u013b\u0144\u013d\u0121\u0128\u012b\u0131\u010b\u0134\u014c\u0113\u0144\u0111\u012c\u012e\u0130\u011d",
                            (byte) 35, 65);
                    break;

                case 4:
                    encodedStrings[0] = SymbolDecoder.restore("\u0511\u0539\u050c\u0534\u0530\u0558\u052c\u0537\u0528\u053c\u0522\u0530\u0556\u0523\u0540\u0566\u0524\u0555\u055d\u053f\u056a\u055b\u0532\u0533",
                            (byte) 35, 70);
                    break;

                default:
                    break;
            }
        }
    }

    // Bootstrap for the dynamic call sites, bound to AddressHasher's method "a"
    private static Object c(MethodHandles.Lookup lookup, String s, MethodType mt) {
        try {
            // The bootstrap resolves a static method on AddressHasher, builds its type from a
            // decoded descriptor using AddressHasher's class loader, and asType adapts it to the
            // requested site type mt, throwing WrongMethodTypeException if the two cannot be
            // converted.
            return new MutableCallSite(lookup.findStatic(AddressHasher.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderA.decode("\u00ab\u00cd\u00cf\u00af\u00d3\u00f2\u00ea\u0100\u00ec\u00bb\u00f9\u00ef\u00fd\u00f7\u00c0\u00e5\u0107\u0106\u00fe\u0104\u00fe\u00d3", (byte) 2, 65), AddressHasher.class.getClassLoader())).asType(mt));
        } catch (Exception e) {
            // Any lookup or conversion failure is rethrown unchecked, with a decoded prefix
            // followed by the requested name and type in the message, and the original failure
            // kept as the cause.
            throw new RuntimeException(SymbolDecoder.unmask("\u00e6\u00f3\u00f2\u00b5\u00f5\u00f1\u00ec\u00f5\u0100\u00ef\u00bc\u00ef\u00fd\u0104\u00fa\u00f4\u0102\u0108\u00c4\u0447\u044b\u0456\u0439\u0462\u044d\u043f\u0458\u0467\u043a\u045a\u00db", (byte) 2, 66) + s + MessageDecoder.restore("\u04f8", (byte) 2, 70) + mt.toString(), e);
        }
    }

    // 4 bytes become decimal parts, 16 bytes become hex groups of two bytes each
    public static String bytesToHex(byte[] bytes) {
        // Lengths other than 4 and 16 fall through to the exception below, and a null array throws
        // NullPointerException here.
        switch (bytes.length) {
            case 4:
                // Each masked byte is an int, but the next operand is a String, so + switches to
                // concatenation there and the parts are joined as text rather than summed.
                return
                        (bytes[firstByteIndex] & byteMask32) +
                                decryptSite0(formatIndexA, (formatKeyA ^ formatXorSeed)) +
                                (bytes[secondByteIndex] & byteMask3) +
                                decryptSite1((formatIndexB) & fullMask, formatKeyB) +
                                (bytes[thirdByteIndex] & byteMask16) +
                                decryptSite2((formatIndexC) & fullMaskTwo, formatKeyC) +
                                (bytes[lastByteIndex] & byteMask8);
            case 16:
                // The builder gets builderSeed as its initial capacity, which only affects how
                // often it grows, not its content.
                StringBuilder builder = new StringBuilder(builderSeed);
                for (int i = loopStart; i < blockLength; i++) {
                    // Each group ORs the byte at i << pairShift, shifted left and masked into the
                    // high position, with the following byte masked to its low position;
                    // toHexString writes no leading zeros, so groups vary in width.
                    builder.append(Integer.toHexString((bytes[i << pairShift] << byteShift) & byteMask1 | (bytes[(i << stepShift) + secondaryOffset] & byteMaskOne)));
                    // The separator is added only while i is below separatorLimit, which decides
                    // whether the last group is followed by one.
                    if (i < separatorLimit) {
                        builder.append(decryptSite3(separatorIndex, separatorKey));
                    }
                }
                return builder.toString();
        }
        // The message is a decoded prefix followed by the rejected length.
        throw new IllegalArgumentException(decryptSite4(errorCodeA, errorSeedA ^ errorSeedB) + bytes.length);
    }

    private static String decryptSite0(int key, long param) {
        // Slot 0 belongs to this site alone; it is filled on the first call and reused afterwards,
        // so linking happens at most once per successful slot.
        CallSiteCache linked = CallSiteCache.cells.get(0);
        if (linked == null) {
            try {
                // The lookup passed to the bootstrap is this class's own, so access checks during
                // linking run against StringDecoder10.
                linked = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", decryptType()), null);
            } catch (LinkageError error) {
                // A linkage failure is stored too, so every later call rethrows the same error
                // instead of retrying the link.
                linked = CallSiteCache.keep(0, null, error);
            }
        }
        try {
            CallSite site = (CallSite) linked.get();
            MethodHandle target = site.getTarget();
            // invokeExact needs the call shape (int, long) returning String to match the target
            // exactly; site() has already checked that the target type equals decryptType.
            return (String) target.invokeExact(key, param);
        } catch (Throwable thrown) {
            // pass rethrows the original throwable unchanged, including checked ones, instead of
            // wrapping it.
            throw CallSiteCache.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Slot 1 holds the single bootstrap handle shared by all five call sites, so it is
        // resolved once.
        CallSiteCache linked = CallSiteCache.cells.get(1);
        if (linked == null) {
            try {
                // The name and the (Lookup, String, MethodType) Object type must both match a
                // static method on AddressHasher, otherwise findStatic throws and the failure is
                // converted below.
                linked = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(AddressHasher.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException exception) {
                // Reflective failures are turned into the matching LinkageError first, so the
                // cache only ever stores LinkageErrors.
                linked = CallSiteCache.keep(1, null, CallSiteCache.failure(exception));
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(1, null, error);
            }
        }
        MethodHandle handle = (MethodHandle) linked.get();
        return handle;
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        // The bootstrap type must match the bootstrap method's declared signature exactly, because
        // findStatic does no adaptation.
        MethodType type = MethodType.methodType(Object.class, parameters);
        return type;
    }

    private static MethodType decryptType() {
        Class<?>[] parameters = {int.class, long.class};
        // This type is both the type requested from the bootstrap and the exact shape used by
        // invokeExact in every site method.
        MethodType type = MethodType.methodType(String.class, parameters);
        return type;
    }

    private static String decryptSite1(int key, long param) {
        // Same linking scheme as decryptSite0, but with slot 2; each site needs its own slot, or
        // two sites would share one linked target.
        CallSiteCache linked = CallSiteCache.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(2, null, error);
            }
        }
        try {
            CallSite site = (CallSite) linked.get();
            MethodHandle target = site.getTarget();
            return (String) target.invokeExact(key, param);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static String decryptSite2(int key, long param) {
        // Same scheme as decryptSite0, using slot 3 and its own site name.
        CallSiteCache linked = CallSiteCache.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(3, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(3, null, error);
            }
        }
        try {
            CallSite site = (CallSite) linked.get();
            MethodHandle target = site.getTarget();
            return (String) target.invokeExact(key, param);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static String decryptSite3(int key, long param) {
        // Same scheme as decryptSite0, using slot 4; bytesToHex calls this once per separator in
        // the 16-byte case.
        CallSiteCache linked = CallSiteCache.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(4, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(4, null, error);
            }
        }
        try {
            CallSite site = (CallSite) linked.get();
            MethodHandle target = site.getTarget();
            return (String) target.invokeExact(key, param);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static String decryptSite4(int key, long param) {
        // Same scheme as decryptSite0, using slot 5; reached only when bytesToHex rejects a
        // length.
        CallSiteCache linked = CallSiteCache.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(5, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8c", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(5, null, error);
            }
        }
        try {
            CallSite site = (CallSite) linked.get();
            MethodHandle target = site.getTarget();
            return (String) target.invokeExact(key, param);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Holds either a linked value or the LinkageError raised while producing it, never replaced
     * once stored in its slot.
     */
    private static final class CallSiteCache {

        /**
         * Six slots, 0b110, covering indexes 0 to 5: the five call sites plus the bootstrap handle
         * in slot 1; a new site needs a larger array.
         */
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(0b110);
        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCache keep(int key, Object site, LinkageError err) {
            // compareAndSet stores only into an empty slot, so when two threads link at once the
            // loser discards its own result and both branches return the entry already stored.
            if (cells.compareAndSet(key, null, new CallSiteCache(site, err))) {
                return cells.get(key);
            }
            return cells.get(key);
        }

        Object get() {
            if (this.error != null) {
                // A stored error is thrown again on every read, so callers fail the same way each
                // time.
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                // The arguments are lookup, name and type in that order, so args[2] is the
                // requested site type used in the check below.
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // The target type must equal the requested type exactly; a site whose target
                // merely converts would fail here rather than later in invokeExact.
                if (!(((CallSite) result).getTarget().type().equals(args[2]))) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 0b10 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException exception) {
            // A cause that is already a LinkageError is returned as it is, so the first real error
            // is not wrapped again.
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError) exception.getCause();
            }
            // The checks run from general to specific and each overwrites the previous choice, so
            // a NoSuchMethodException becomes NoSuchMethodError and an unlisted type stays
            // IncompatibleClassChangeError.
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
            // The new error's cause is the exception's own cause, or the exception itself when
            // there is none.
            error.initCause(exception.getCause() == null ? exception : exception.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            // The cast to T is erased, so this throws the throwable as it is without the compiler
            // demanding a declared checked type; the RuntimeException return type only lets
            // callers write throw pass(t), and nothing is ever returned.
            throw (T) throwable;
        }
    }

    /** A string-decoder method whose body is missing from the first commit: hands the text back unchanged. */
    public static String A(String text, int key, int mode) {
        return text;
    }

    /** A string-decoder method whose body is missing from the first commit: hands the text back unchanged. */
    public static String C(String text, int key, int mode) {
        return text;
    }

    /** A string-decoder method whose body is missing from the first commit: hands the text back unchanged. */
    public static String decipher(String text, int key, int mode) {
        return text;
    }

    /** A string-decoder method whose body is missing from the first commit: hands the text back unchanged. */
    public static String decode(String text, int key, int mode) {
        return text;
    }

    /** A string-decoder method whose body is missing from the first commit: hands the text back unchanged. */
    public static String decodeA(String text, int key, int mode) {
        return text;
    }

    /** A string-decoder method whose body is missing from the first commit: hands the text back unchanged. */
    public static String decodeDescriptor(String text, int key, int mode) {
        return text;
    }

    /** A string-decoder method whose body is missing from the first commit: hands the text back unchanged. */
    public static String decodeEpsilon(String text, int key, int mode) {
        return text;
    }

    /** A string-decoder method whose body is missing from the first commit: hands the text back unchanged. */
    public static String decodeFoxtrot(String text, int key, int mode) {
        return text;
    }

    /** A string-decoder method whose body is missing from the first commit: hands the text back unchanged. */
    public static String decodeLabel(String text, int key, int mode) {
        return text;
    }

    /** A string-decoder method whose body is missing from the first commit: hands the text back unchanged. */
    public static String decodeSecond(String text, int key, int mode) {
        return text;
    }

    /** A string-decoder method whose body is missing from the first commit: hands the text back unchanged. */
    public static String decodeSixth(String text, int key, int mode) {
        return text;
    }

    /** A string-decoder method whose body is missing from the first commit: hands the text back unchanged. */
    public static String decodeThird(String text, int key, int mode) {
        return text;
    }

    /** A string-decoder method whose body is missing from the first commit: hands the text back unchanged. */
    public static String decodeZeta(String text, int key, int mode) {
        return text;
    }

    /** A string-decoder method whose body is missing from the first commit: hands the text back unchanged. */
    public static String decrypt(String text, int key, int mode) {
        return text;
    }

    /** A string-decoder method whose body is missing from the first commit: hands the text back unchanged. */
    public static String decryptString(String text, int key, int mode) {
        return text;
    }

    /** A string-decoder method whose body is missing from the first commit: hands the text back unchanged. */
    public static String restore(String text, int key, int mode) {
        return text;
    }

    /** A string-decoder method whose body is missing from the first commit: hands the text back unchanged. */
    public static String unmask(String text, int key, int mode) {
        return text;
    }

    /** A string-decoder method whose body is missing from the first commit: hands the text back unchanged. */
    public static String unscramble(String text, int key, int mode) {
        return text;
    }
}
