/*
 * Formats a raw IP address as text: four-byte arrays become decimal fields joined by separator
 * strings, sixteen-byte arrays become hex groups, and any other length is rejected. The separators
 * and the error text are not literals; each comes from a call site that is linked lazily through
 * CallSiteCache. Linking calls the bootstrap method c, which binds the site to a. The method a
 * decrypts one Base64 entry of encodedStrings and caches it in decryptedCache. The static
 * initializer must run initEncodedStrings before the first format call, because a reads the
 * entries that method fills.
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

public class AddressHasher {
    /**
     * Assigned inside initEncodedStrings, which XORs it with a constant to derive the key for its
     * cipher.
     */
    static long keySeed;
    /**
     * formatKeyA and formatXorSeed are XORed together at the call site, and the result is the key
     * passed to linkedString0.
     */
    static long formatKeyA = Long.reverse(-7026543457736825897L), formatXorSeed = Long.reverse(-720575940379279360L);
    static int builderSeed = Integer.reverse(-469762048);
    static int loopStart = Integer.reverse(0);
    static int blockLength = 32 >>> 226 | 32 << ~226 + 1 & ~0;
    static int pairShift = Integer.reverse(-2147483648);
    static int byteShift = 134217728 >>> 56 | 134217728 << ~56 + 1 & ~0;
    static int highByteMask = Integer.reverse(16711680);
    static int stepShift = 134217728 >>> 27 | 134217728 << ~27 + 1 & ~0;
    static int secondaryOffset = Integer.reverse(-2147483648);
    static int lowByteMask = 8160 >>> 165 | 8160 << ~165 + 1 & ~0;
    static int separatorLimit = -1073741823 >>> 158 | -1073741823 << -158 & ~0;
    static int separatorIndex = 0 >>> 149 | 0 << ~149 + 1;
    static long separatorKey = Long.reverse(7529090537924617175L);
    static int firstByteIndex = 0 >>> 232 | 0 << ~232 + 1 & ~0;
    static int byteMaskOne = -268435441 >>> 252 | -268435441 << ~252 + 1;
    static int formatIndexA = 64 >>> 102 | 64 << ~102 + 1;
    static int secondByteIndex = 64 >>> 38 | 64 << -38;
    static int byteMaskThree = -1073741761 >>> 30 | -1073741761 << ~30 + 1;
    static int formatIndexB = Integer.reverse(1073741824);
    static int fullMask = Integer.reverse(-1);
    static long formatKeyB = Long.reverse(7529090537924617175L);
    static int thirdByteIndex = 64 >>> 229 | 64 << ~229 + 1;
    static int byteMaskTwo = -536870881 >>> 29 | -536870881 << ~29 + 1;
    static int formatIndexC = Integer.reverse(-1073741824);
    static int fullMaskTwo = -1 >>> 251 | -1 << -251 & ~0;
    static long formatKeyC = Long.reverse(7529090537924617175L);
    static int lastByteIndex = -1073741824 >>> 62 | -1073741824 << -62 & ~0;
    static int byteMaskFour = 65280 >>> 8 | 65280 << ~8 + 1;
    static int errorCodeA = Integer.reverse(536870912);
    static long errorSeedA = Long.reverse(-7026543457736825897L), errorSeedB = Long.reverse(-720575940379279360L);
    /**
     * Base64 ciphertexts filled by initEncodedStrings and read by a through the index it receives.
     */
    static String[] encodedStrings;
    /**
     * Holds the plaintext for each index of encodedStrings; a null slot means that entry has not
     * been decrypted yet.
     */
    static String[] decryptedCache;
    static int cacheSize = Integer.reverse(-1610612736);
    static int encodedCount = Integer.reverse(-1610612736);

    static {
        // Field initializers run in textual order before this block, so cacheSize and encodedCount
        // are already set here; both arrays must exist before initEncodedStrings writes into
        // encodedStrings.
        decryptedCache = new String[cacheSize];
        encodedStrings = new String[encodedCount];
        initEncodedStrings();
    }

    // Looked up by name from the bootstrap method c.
    private static String a(int encodeCount, long keys) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's long is XORed with two fixed constants, and the 64-bit result becomes the
        // key material below.
        long keyValue = keys ^ 0x6fL ^ 0x238c878c5c2460caL;
        // Decryption runs only on the first request for an index; later calls return the cached
        // string without creating a cipher.
        if (decryptedCache[encodeCount] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{(byte)(12 + 56), (byte)(15 + 54), (byte)(80 + 3), (byte)(34 + 13), (byte)(8 + 59), (byte)(39 + 27), (byte)(65 + 2), (byte)(12 + 35), (byte)(48 + 32), (byte)(43 + 32), (byte)(5 + 62), (byte)(71 + 12), (byte)53, (byte)(57 + 23), (byte)(57 + 40), (byte)100, (byte)(22 + 78), (byte)(96 + 9), (byte)(57 + 53), (byte)(20 + 83)}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte)68, (byte)(57 + 12), (byte)(53 + 30)}, StandardCharsets.UTF_8));
            } catch (Exception exception) {
                throw new RuntimeException(StringDecoderA.decode("\u00ee\u00fb\u00fa\u00bd\u00fd\u00f9\u00f4\u00fd\u0108\u00f7\u00c4\u00f7\u0105\u010c\u0102\u00fc\u010a\u0110\u00cc\u044f\u0453\u045e\u0441\u046a\u0455\u0447\u0460\u046f\u0442\u0462", (byte)6, 65));
            }
            byte[] keyBytes = new byte[8];
            // The key bytes are taken most significant first: for a value of 0x0102030405060708
            // the array becomes 01, 02, and so on up to 08, since shifting left by 8·index and
            // then right by 56 leaves byte number index.
            keyBytes[0] = (byte)(keyValue >>> 56L);
            for (int index = 1; index < 8; index++) {
                keyBytes[index] = (byte)(keyValue << index * 8 >>> 56L);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, and the DESKeySpec consumes the eight bytes built
            // above.
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The stored text is Base64-decoded first, then decrypted, and the plaintext bytes are
            // read as UTF-8.
            decryptedCache[encodeCount] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[encodeCount])), StandardCharsets.UTF_8);
        }
        return decryptedCache[encodeCount];
    }

    static void initEncodedStrings() {
        try {
            keySeed = -1457473820833268103L;
            // Uses the same fixed XOR constant as a, applied to the seed set on the previous line.
            long tmpKey = keySeed ^ 0x238c878c5c2460caL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte)(49 + 19), (byte)(47 + 22), (byte)(17 + 66), (byte)(10 + 37), (byte)(49 + 18), (byte)(22 + 44), (byte)(47 + 20), (byte)(46 + 1), (byte)(34 + 46), (byte)(30 + 45), (byte)67, (byte)(24 + 59), (byte)(49 + 4), (byte)(76 + 4), (byte)(19 + 78), (byte)(48 + 52), (byte)100, (byte)(61 + 44), (byte)(71 + 39), (byte)(36 + 67)}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte)68, (byte)(45 + 24), (byte)(4 + 79)}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // Same most-significant-first byte split as in a.
            keyBytes[0] = (byte)(tmpKey >>> 56L);
            for (int index = 1; index < 8; index++) {
                keyBytes[index] = (byte)(tmpKey << index * 8 >>> 56L);
            }
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int passCount = 1;
            // With passCount set to 1, the switch runs once, for pass 0, which fills entries 0
            // through 4 of encodedStrings.
            for (int pass = 0; pass < passCount; pass++) {
                switch (pass) {
                    case 0: {
                        encodedStrings[0] = Decoder10.unscramble("\u00ca\u0103\u00de\u00f4\u0109\u00e2\u00e7\u00f3\u00e4\u010d\u0104\u00df", (byte)12, 66);
                        encodedStrings[1] = Decoder10.decode("\u010a\u00e1\u00f1\u00dd\u00f5\u00ce\u00f1\u00e2\u010d\u0108\u0114\u00df", (byte)12, 65);
                        encodedStrings[2] = StringDecoder12.decode("\u010a\u00e1\u00f1\u00dd\u00f5\u00ce\u00f1\u00e2\u010d\u0108\u0114\u00df", (byte)12, 65);
                        encodedStrings[3] = StringDecoderB2.decode("\u010a\u00e1\u00f1\u00dd\u00f5\u00ce\u00f1\u00e2\u010d\u0108\u0114\u00df", (byte)12, 65);
                        encodedStrings[4] = StringDecoderA.decipher("\u041d\u0411\u0448\u0415\u0446\u0455\u0454\u0430\u0413\u0453\u0425\u043d\u041a\u041d\u044d\u043b\u0461\u043c\u0435\u041e\u0454\u0450\u0451\u0426\u045f\u046c\u044a\u043b\u045c\u0468\u042d\u0470\u043c\u043c\u042e\u044e\u042c\u0463\u044b\u0461\u0478\u0459\u0454\u0441", (byte)12, 67);
                        break;
                    }
                    case 1:
                        encodedStrings[0] = Decoder10.decode("\u010f\u0103\u0103\u00c5\u0111\u0116\u00cc\u00f3\u00cf\u00f5\u010c\u00df", (byte)12, 65);
                        encodedStrings[1] = StringDecoderC.reveal("\u04fd\u0502\u052e\u0537\u0533\u0516\u0519\u0510\u053c\u0514\u052b\u0510", (byte)12, 70);
                        encodedStrings[2] = StringDecoderN2.decode("\u010e\u00f0\u0100\u00f1\u00cd\u00cb\u00ff\u0107\u0113\u00d2\u00ea\u00df", (byte)12, 65);
                        encodedStrings[3] = StringCipherF.unscramble("\u00fe\u00e2\u00db\u0102\u00fc\u00d3\u00f0\u00e0\u0113\u00e5\u00d1\u00df", (byte)12, 66);
                        encodedStrings[4] = StringCipherF.unscramble("\u00db\u00cf\u0106\u00d3\u0104\u0113\u0112\u00ee\u00d1\u0111\u00e3\u00fb\u00d8\u00db\u010b\u00f9\u011f\u00fa\u00f3\u00dc\u0112\u010e\u010f\u00e4\u011d\u012a\u0108\u00f9\u011a\u0126\u00eb\u012e\u00e6\u010c\u010c\u00ef\u012d\u0128\u0111\u0137\u0134\u010f\u0128\u00ff", (byte)12, 66);
                        break;
                    case 2: {
                        encodedStrings[0] = DescriptorDecoder.reveal("\u0533\u0538\u04fc\u0504\u052d\u0501\u0519\u0512\u0548\u0518\u0506\u050c\u051e\u051e\u054e\u053e\u0547\u0540\u0524\u052b\u052e\u0534\u050e\u0537\u054f\u0516\u0547\u0514\u052f\u0531\u0533\u0520", (byte)12, 70);
                        break;
                    }
                    case 4:
                        encodedStrings[0] = StringDecoderA.reveal("\u04fa\u0522\u04f5\u051d\u0519\u0541\u0515\u0520\u0511\u0525\u050b\u0519\u053f\u050c\u0529\u054f\u050d\u053e\u0546\u0528\u0553\u0544\u051b\u051c", (byte)12, 70);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Any failure, checked or not, leaves the static initializer unchanged in type through
            // rethrow rather than being wrapped.
            throw rethrow(thrown);
        }
    }

    // Bootstrap method: links a call site to the string decryption method a.
    static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // The method descriptor is parsed with this class's loader, and asType adapts the
            // found handle to the type the caller requested. The result is wrapped in a
            // MutableCallSite that CallSiteCache.site then checks against that type.
            return new MutableCallSite(lookup.findStatic(AddressHasher.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(MethodTypeDecoder.unscramble("\u00d1\u00f3\u00f5\u00d5\u00f9\u0118\u0110\u0126\u0112\u00e1\u011f\u0115\u0123\u011d\u00e6\u010b\u012d\u012c\u0124\u012a\u0124\u00f9", (byte)21, 66), AddressHasher.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // The failure message includes the requested site name and type, and the original
            // exception is kept as the cause.
            throw new RuntimeException(MessageDecoder.unmask("\u0457\u0464\u0463\u0426\u0466\u0462\u045d\u0466\u0471\u0460\u042d\u0460\u046e\u0475\u046b\u0465\u0473\u0479\u0435\u07b8\u07bc\u07c7\u07aa\u07d3\u07be\u07b0\u07c9\u07d8\u07ab\u07cb\u044c", (byte)21, 68) + name + StringDecoderC.decode("\u00e3", (byte)21, 65) + type.toString(), e);
        }
    }

    /**
     * Callers must pass a four- or sixteen-byte array; the length alone chooses the format.
     */
    public static String formatBytes(byte[] bytes) {
        switch (bytes.length) {
            case 4: {
                // Each byte is masked by a field value before it is concatenated as an int.
                // Between the bytes, three separator strings are fetched from linked call sites,
                // each called with its own index and key pair.
                return (bytes[firstByteIndex] & byteMaskOne) + linkedString0(formatIndexA, formatKeyA ^ formatXorSeed) + (bytes[secondByteIndex] & byteMaskThree) + linkedString1(formatIndexB & fullMask, formatKeyB) + (bytes[thirdByteIndex] & byteMaskTwo) + linkedString2(formatIndexC & fullMaskTwo, formatKeyC) + (bytes[lastByteIndex] & byteMaskFour);
            }
            case 16: {
                // Inside the loop, each step combines two elements of the array, one shifted and
                // masked and the other masked, and appends the result in hex. A separator follows
                // every step whose index is below separatorLimit.
                StringBuilder stringBuilder = new StringBuilder(builderSeed);
                for (int index = AddressHasher.loopStart; index < blockLength; index++) {
                    stringBuilder.append(Integer.toHexString(bytes[index << pairShift] << byteShift & highByteMask | bytes[(index << stepShift) + secondaryOffset] & lowByteMask));
                    if (index >= separatorLimit)
                        continue;
                    stringBuilder.append(linkedSeparator(separatorIndex, separatorKey));
                }
                return stringBuilder.toString();
            }
            default: {
                // The message fetched through linkedError is followed by the offending array
                // length.
                throw new IllegalArgumentException(linkedError(errorCodeA, errorSeedA ^ errorSeedB) + bytes.length);
            }
        }
    }

    public static String formatAddress(InetAddress inetAddress) {
        // InetAddress.getAddress returns 4 bytes for IPv4 and 16 for IPv6, which match the two
        // cases formatBytes accepts.
        byte[] addressBytes = inetAddress.getAddress();
        return AddressHasher.formatBytes(addressBytes);
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast to T is erased, so a checked throwable escapes without a throws
        // clause. The RuntimeException return type only lets callers write throw rethrow(...).
        throw (T) thrown;
    }

    private static String linkedString0(int index, long key) {
        // Slot 0 of CallSiteCache holds this site. After the first link, success or failure, later
        // calls reuse the stored result.
        CallSiteCache linked = CallSiteCache.cells.get(0);
        if (linked == null) {
            try {
                // The name string and siteType become the bootstrap arguments. site checks that
                // the returned call site's target has exactly siteType.
                linked = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", siteType()), null);
            } catch (LinkageError error) {
                // A linkage failure is stored, so every later call rethrows that same error
                // through get.
                linked = CallSiteCache.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the static call shape (int, long) returning String to match the
            // target type exactly, so the String cast is part of the call signature.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Slot 1 caches the handle to c, which every linkedString, linkedSeparator and linkedError
        // site shares.
        CallSiteCache linked = CallSiteCache.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(AddressHasher.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective lookup exceptions are turned into the matching LinkageError, so the
                // slot always stores an Error type.
                linked = CallSiteCache.keep(1, null, CallSiteCache.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // This parameter list must match c's declaration, or findStatic fails with
        // NoSuchMethodException.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType siteType() {
        // This is the exact type every linked site's target must have, matching a's parameters
        // (int, long) and its String result.
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String linkedString1(int index, long key) {
        // Same lazy link-then-invoke pattern as linkedString0, using slot 2.
        CallSiteCache linked = CallSiteCache.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static String linkedString2(int index, long key) {
        // Same pattern, using slot 3.
        CallSiteCache linked = CallSiteCache.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(3, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static String linkedSeparator(int index, long key) {
        // Same pattern, using slot 4; formatBytes calls it between hex groups.
        CallSiteCache linked = CallSiteCache.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(4, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static String linkedError(int index, long key) {
        // Same pattern, using slot 5, for the text of the length error.
        CallSiteCache linked = CallSiteCache.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(5, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8c", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Each instance holds either a linked value or the LinkageError that linking raised, and it
     * never changes once stored.
     */
    private static final class CallSiteCache {
        /**
         * Slots 0 and 2 to 5 hold linked call sites, and slot 1 holds the bootstrap method handle.
         */
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(6);
        final Object value;
        final LinkageError error;

        CallSiteCache(Object object, LinkageError linkageError) {
            this.value = object;
            this.error = linkageError;
        }

        static CallSiteCache keep(int n, Object object, LinkageError linkageError) {
            // compareAndSet keeps only the first result stored in a slot. Returning cells.get(n)
            // means a thread that loses a race uses the winner's entry, not its own.
            cells.compareAndSet(n, null, new CallSiteCache(object, linkageError));
            return cells.get(n);
        }

        Object get() {
            if (this.error != null) {
                // Rethrows the same stored error instance on every call, so a failed link is never
                // retried.
                throw this.error;
            }
            return this.value;
        }

        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }

        static Object constant(MethodHandle methodHandle, Object ... objArray) {
            try {
                // The handle must accept at least two arguments with a Lookup first, or a
                // BootstrapMethodError is thrown.
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // identity on the Class in objArray[2] returns the bootstrap result unchanged, but
                // invoke checks its cast to that class.
                return MethodHandles.identity((Class<?>)objArray[2]).invoke(methodHandle.invokeWithArguments(objArray));
            } catch (Error error) {
                // Errors pass through unwrapped. Any other throwable, including ones raised inside
                // this method, becomes the cause of a BootstrapMethodError.
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object site(MethodHandle methodHandle, Object ... objArray) {
            try {
                Object object = methodHandle.invokeWithArguments(objArray);
                if (object instanceof CallSite) {
                    // objArray[2] is the MethodType the caller expects, and the target's type must
                    // equal it exactly.
                    if (((CallSite)object).getTarget().type().equals(objArray[2])) {
                        return object;
                    }
                    // WrongMethodTypeException and ClassCastException are not Errors, so the
                    // Throwable branch below wraps both in BootstrapMethodError.
                    throw new WrongMethodTypeException();
                }
                throw new ClassCastException();
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            // A LinkageError cause is returned as is and is not wrapped again.
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                return (LinkageError)reflectiveOperationException.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
            // The checks run in order and each overrides the default IncompatibleClassChangeError,
            // giving IllegalAccessError, NoSuchMethodError or NoSuchFieldError for those exception
            // types.
            if (reflectiveOperationException instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(reflectiveOperationException.getMessage());
            }
            // The cause becomes the original cause when one exists, and otherwise the reflective
            // exception itself.
            linkageError.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
            return linkageError;
        }
    }
}
