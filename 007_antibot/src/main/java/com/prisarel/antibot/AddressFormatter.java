/*
 * Turns raw IP address bytes into text. A 4-byte array becomes four unsigned decimal numbers, a
 * 16-byte array becomes eight lowercase hex groups, and any other length is rejected. The
 * separators and the error text are not literals: each comes from a string site. On first use, a
 * string site links through CallSiteCache to the static method a. That method Base64-decodes and
 * decrypts an entry of encodedStrings with a DES key derived from the site's seed, then caches the
 * result. The static block must build both string arrays and run initStrings before any site is
 * called.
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
    private static int driverNameIndex;
    private static int maskO;
    private static int decodedCache;
    private static long zeroCodeA;
    private static int cachedLinks;
    private static int flagAd;
    private static long seedL;
    private static long seedM;
    private static int seedLowA;
    private static long countR;
    private static int flagAc;
    private static long keySeed;
    private static int seedAh;
    /**
     * Plaintext cache with one slot per string index. A slot stays null until a first decrypts it,
     * and after that a returns the stored value.
     */
    private static String[] decodedStrings;
    private static int keyMidPart;
    private static int flagY;
    private static long seedAb;
    private static int seedAe;
    /**
     * Initial StringBuilder capacity for the 16-byte case. Integer.reverse of this literal is 39,
     * which is room for eight four-digit groups plus seven separators.
     */
    private static int zeroIndex = Integer.reverse(-469762048);
    private static int seedAa;
    private static long seedQ;
    private static long countW;
    private static int keyHighPart;
    private static int encodedSize;
    private static int maskP;
    private static int nullCountJ;
    private static int seedHighA;
    private static int maskH;
    private static long flagV;
    private static int flagsB;
    private static int encodedStrings2;
    private static int zeroB = Integer.reverse(0);
    /**
     * Base64 ciphertexts filled by initStrings. The method a reads the entry with the same index
     * that it later fills in decodedStrings.
     */
    private static String[] encodedStrings;
    private static int cacheSize;
    private static int keyLowPart;
    private static int flagN;
    private static int indexZ;

    // Indexes, masks and call-site arguments used by formatBytes
    static {
        decodedCache = Integer.reverse(268435456);
        encodedStrings2 = Integer.reverse(Integer.MIN_VALUE);
        driverNameIndex = Integer.reverse(268435456);
        cachedLinks = -2147483521 >>> 87 | -2147483521 << ~87 + 1;
        keyLowPart = Integer.reverse(Integer.MIN_VALUE);
        maskH = (2097152 >>> 21 | 2097152 << ~21 + 1) & ~0;
        keyMidPart = (8160 >>> 197 | 8160 << -197) & ~0;
        nullCountJ = (28 >>> 2 | 28 << -2) & ~0;
        seedLowA = (0 >>> 203 | 0 << -203) & ~0;
        seedL = Long.reverse(-5750200504397246173L);
        seedM = Long.reverse(8070450532247928832L);
        flagN = Integer.reverse(0);
        maskO = Integer.reverse(-16777216);
        maskP = 2 >>> 225 | 2 << -225;
        seedQ = Long.reverse(-5750200504397246173L);
        countR = Long.reverse(8070450532247928832L);
        seedHighA = Integer.reverse(Integer.MIN_VALUE);
        keyHighPart = Integer.reverse(-16777216);
        cacheSize = 16777216 >>> 183 | 16777216 << ~183 + 1;
        flagV = Long.reverse(-5750200504397246173L);
        countW = Long.reverse(8070450532247928832L);
        encodedSize = Integer.reverse(1073741824);
        flagY = Integer.reverse(-16777216);
        indexZ = Integer.reverse(-1073741824);
        seedAa = (-1 >>> 160 | -1 << ~160 + 1) & ~0;
        seedAb = Long.reverse(-4597278999790399197L);
        flagAc = (-1073741824 >>> 126 | -1073741824 << -126) & ~0;
        flagAd = 1020 >>> 2 | 1020 << -2;
        seedAe = Integer.reverse(536870912);
        zeroCodeA = Long.reverse(-4597278999790399197L);
        flagsB = Integer.reverse(-1610612736);
        seedAh = Integer.reverse(-1610612736);
        // Both arrays must exist before initStrings writes encodedStrings and before any call site
        // reaches a. Any string index must be in range for both arrays.
        decodedStrings = new String[flagsB];
        encodedStrings = new String[seedAh];
        initStrings();
    }

    /**
     * Chooses the layout by array length alone. A null array throws NullPointerException at
     * bytes.length, and any length other than 4 or 16 is rejected.
     */
    public static String formatBytes(byte[] bytes) {
        switch (bytes.length) {
            default:
                // The message is the text from string site 4 (index 4) followed by the offending
                // length, so a 5-byte array ends the message with 5.
                throw new IllegalArgumentException(stringSite4(seedAe, zeroCodeA) + bytes.length);
            case 4:
                // Each signed byte is ANDed with a mask that the static block computes as 255, so
                // (byte) 0xC0 prints as 192. The byte indexes work out to 0 through 3, and the
                // three separators are string indexes 1, 2 and 3, fetched through sites 0, 1 and
                // 2.
                return (bytes[flagN] & maskO) + stringSite0(maskP, seedQ ^ countR) + (bytes[seedHighA] & keyHighPart)
                        + stringSite1(cacheSize, flagV ^ countW) + (bytes[encodedSize] & flagY)
                        + stringSite2(indexZ & seedAa, seedAb) + (bytes[flagAc] & flagAd);
            case 16:
                StringBuilder builder = new StringBuilder(zeroIndex);
                // Runs eight times (decodedCache reverses to 8), once per 16-bit group, with each
                // group built from bytes 2i and 2i+1.
                for (int i = zeroB; i < decodedCache; i++) {
                    // The high byte is shifted left 8 and masked with 0xFF00, which drops the sign
                    // extension, and the low byte is masked with 0xFF. For bytes 0x20 and (byte)
                    // 0xDB this gives 0x20DB, which is appended as 20db.
                    int value = (bytes[i << encodedStrings2] << driverNameIndex & cachedLinks) | (bytes[(i << keyLowPart) + maskH] & keyMidPart);
                    // toHexString drops leading zeros, so a zero group appends 0 and 0x0001
                    // appends 1. No group compression is done.
                    builder.append(Integer.toHexString(value));
                    // nullCountJ works out to 7, so the separator (string index 0, via site 3)
                    // follows groups 0 to 6 only and never trails the last group.
                    boolean flag = i < nullCountJ;
                    if (!flag) continue;
                    builder.append(stringSite3(seedLowA, seedL ^ seedM));
                }
                return builder.toString();
        }
    }

    /**
     * getAddress returns 4 bytes for an IPv4 address and 16 for IPv6, the two lengths formatBytes
     * accepts. A null address throws NullPointerException.
     */
    public static String format(InetAddress address) {
        return AddressFormatter.formatBytes(address.getAddress());
    }

    // Resolved by name from bootstrapCallSite; decrypts and caches the string at the given index
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key is the caller's seed XORed with two constants, so each call site's seed fixes
        // the DES key used for its string.
        long key = seed ^ 0xeL ^ 0xc349a1f9411c2a38L;
        // Only a null slot triggers decoding and decryption; every later call returns the stored
        // string.
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception exception) {
                // A failure to obtain the cipher or key factory becomes an unchecked
                // RuntimeException. The checked exceptions in the signature therefore come only
                // from key setup and decryption.
                throw new RuntimeException(EncodedStringTable5.B("", (byte) 45, 66));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            // Splits the long big-endian: byte n takes bits 63-8n down to 56-8n, so the key
            // 0x0102030405060708 yields bytes 01 through 08.
            for (int n = 1; n < 8; n++) {
                keyBytes[n] = (byte) (key << n * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE. The IV is eight zero bytes, matching the 8-byte DES
            // block.
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The stored entry is Base64 text. It is decoded to ciphertext, decrypted, and read as
            // UTF-8 before being cached.
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    /**
     * Runs only from the static block, after the arrays are created. It stores a fixed seed,
     * builds a decrypting cipher from it, and then fills encodedStrings.
     */
    private static void initStrings() {
        try {
            keySeed = -4284466724386583539L;
            long key = keySeed ^ 0xc349a1f9411c2a38L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int n = 1; n < 8; n++) {
                keyBytes[n] = (byte) (key << n * 8 >>> 56);
            }
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int n = 1;
            // n is 1, so the body runs once with n3 equal to 0, and the case 0 branch fills slots
            // 0 to 4 from the string tables of other classes.
            for (int n3 = 0; n3 < n; n3++) {
                switch (n3) {
                    case 0: {
                        encodedStrings[0] = EncodedStringTable5.E("", (byte) 13, 69);
                        encodedStrings[1] = EncodedStringTable11.E("", (byte) 13, 69);
                        encodedStrings[2] = EncodedStringsC.B("", (byte) 13, 66);
                        encodedStrings[3] = StringDecoderA.D("", (byte) 13, 68);
                        encodedStrings[4] = StringDecoderI.D("", (byte) 13, 68);
                        break;
                    }
                    case 1: {
                        encodedStrings[0] = DescriptorDecoder2.F("", (byte) 13, 70);
                        encodedStrings[1] = EncodedStringTable4.E("", (byte) 13, 69);
                        encodedStrings[2] = EncodedStringsD.C("", (byte) 13, 67);
                        encodedStrings[3] = EncodedStringsD.B("", (byte) 13, 66);
                        encodedStrings[4] = EncodedStringsF.D("", (byte) 13, 68);
                        break;
                    }
                    case 2: {
                        encodedStrings[0] = EncodedStringTable7.F("", (byte) 13, 70);
                        break;
                    }
                    case 4: {
                        encodedStrings[0] = DescriptorDecoder.F("", (byte) 13, 70);
                        break;
                    }
                    default: break;
                }
            }
        } catch (Throwable throwable) {
            // Rethrows the original throwable unwrapped. Because this runs from the static block,
            // a non-Error becomes ExceptionInInitializerError and the class fails to initialize.
            throw AddressFormatter.rethrow(throwable);
        }
    }

    // Links every string site to the decrypting method "a"
    private static Object bootstrapCallSite(MethodHandles.Lookup lookup, String string, MethodType methodType) {
        try {
            // Looks up a static method of this class using the descriptor from DescriptorDecoder2,
            // then adapts it with asType to the caller's requested type, here (int, long)
            // returning String. CallSiteCache.site then checks the returned site's target against
            // that same type.
            return new MutableCallSite(lookup.findStatic(AddressFormatter.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorDecoder2.D("", (byte) 64, 68),
                            AddressFormatter.class.getClassLoader())).asType(methodType));
        } catch (Exception exception) {
            // A lookup failure is wrapped with the requested name and type in the message, and the
            // original exception is kept as the cause.
            throw new RuntimeException(BootstrapErrorStrings.E("", (byte) 64, 69) + string
                    + BootstrapErrorDetailStrings.F("", (byte) 64, 70) + methodType.toString(), exception);
        }
    }

    /**
     * Throws its argument as-is, checked or not, without declaring it, and never returns. The
     * RuntimeException return type only lets callers write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    private static String stringSite0(int index, long seed) {
        // Cell 0 holds this site's linked CallSite or the LinkageError from linking it. The string
        // sites use cells 0, 2, 3, 4 and 5, and cell 1 holds the bootstrap handle.
        CallSiteCache linked = CallSiteCache.cells.get(0);
        if (linked == null) {
            try {
                // On first use, the site is linked by invoking the bootstrap through
                // CallSiteCache.site. Because keep stores only the first result, racing threads
                // end up with the same stored site.
                linked = CallSiteCache.keep(0, CallSiteCache.site(AddressFormatter.bootstrapHandle(), MethodHandles.lookup(), "", AddressFormatter.stringSiteType()), null);
            } catch (LinkageError linkageError) {
                // A linking failure is cached too, so every later call rethrows the same error
                // from get without retrying.
                linked = CallSiteCache.keep(0, null, linkageError);
            }
        }
        try {
            // invokeExact requires the call to match (int, long) returning String exactly, which
            // is why the result is cast to String and the arguments keep their declared types.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable throwable) {
            // Any throwable from the target, including the checked exceptions of a, propagates
            // unwrapped.
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Resolves this class's static bootstrap method with bootstrapType at most once per cached
     * outcome. Any failure is turned into a LinkageError and cached in cell 1.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCache linked = CallSiteCache.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(AddressFormatter.class, "", AddressFormatter.bootstrapType()), null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                // The ReflectiveOperationException is mapped by failure to the matching
                // LinkageError subtype.
                linked = CallSiteCache.keep(1, null, CallSiteCache.failure(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                linked = CallSiteCache.keep(1, null, linkageError);
            }
        }
        // Throws the cached error if resolution failed; otherwise returns the handle.
        return (MethodHandle) linked.get();
    }

    /**
     * The shape (Lookup, String, MethodType) returning Object, which matches bootstrapCallSite and
     * the argument order passed to CallSiteCache.site.
     */
    private static MethodType bootstrapType() {
        Class<?>[] classArray = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, classArray);
    }

    /**
     * The linked target must have exactly this type, or site throws.
     */
    private static MethodType stringSiteType() {
        Class<?>[] classArray = {int.class, long.class};
        return MethodType.methodType(String.class, classArray);
    }

    /**
     * Same linking as stringSite0, kept in cell 2. It supplies the second separator of the 4-byte
     * form.
     */
    private static String stringSite1(int index, long seed) {
        CallSiteCache linked = CallSiteCache.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(2, CallSiteCache.site(AddressFormatter.bootstrapHandle(), MethodHandles.lookup(), "", AddressFormatter.stringSiteType()), null);
            } catch (LinkageError linkageError) {
                linked = CallSiteCache.keep(2, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Same linking as stringSite0, kept in cell 3. It supplies the third separator of the 4-byte
     * form.
     */
    private static String stringSite2(int index, long seed) {
        CallSiteCache linked = CallSiteCache.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(3, CallSiteCache.site(AddressFormatter.bootstrapHandle(), MethodHandles.lookup(), "", AddressFormatter.stringSiteType()), null);
            } catch (LinkageError linkageError) {
                linked = CallSiteCache.keep(3, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Same linking as stringSite0, kept in cell 4. It supplies the separator between hex groups.
     */
    private static String stringSite3(int index, long seed) {
        CallSiteCache linked = CallSiteCache.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(4, CallSiteCache.site(AddressFormatter.bootstrapHandle(), MethodHandles.lookup(), "", AddressFormatter.stringSiteType()), null);
            } catch (LinkageError linkageError) {
                linked = CallSiteCache.keep(4, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Same linking as stringSite0, kept in cell 5. It supplies the prefix of the length error
     * message.
     */
    private static String stringSite4(int index, long seed) {
        CallSiteCache linked = CallSiteCache.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(5, CallSiteCache.site(AddressFormatter.bootstrapHandle(), MethodHandles.lookup(), "", AddressFormatter.stringSiteType()), null);
            } catch (LinkageError linkageError) {
                linked = CallSiteCache.keep(5, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Immutable holder of either a linked value or the LinkageError from linking it. Each slot of
     * cells goes from null to set exactly once and is never replaced.
     */
    private static final class CallSiteCache {
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(6);
        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCache keep(int index, Object value, LinkageError error) {
            // compareAndSet from null means the first holder stored wins. Reading the slot back
            // returns that winner, even when this call lost the race.
            cells.compareAndSet(index, null, new CallSiteCache(value, error));
            return cells.get(index);
        }

        Object get() {
            if (this.error != null) {
                // A stored error is rethrown on every access, as the same instance each time.
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle bootstrap, Object ... args) {
            try {
                // args are the lookup, name and type, in the bootstrap's parameter order.
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // args[2] is the requested MethodType, so a site whose target has any other type
                // is rejected.
                if (!((CallSite)result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            }
            catch (Error e) {
                throw e;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object ... args) {
            try {
                // Accepts only a bootstrap with at least two parameters whose first is Lookup. The
                // bootstrap's result is then passed through an identity handle of the class in
                // args[2].
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
            }
            catch (Error e) {
                throw e;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException cause) {
            // If the reflective exception already carries a LinkageError as its cause, that error
            // is returned directly.
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError)cause.getCause();
            }
            // Defaults to IncompatibleClassChangeError, replaced by IllegalAccessError,
            // NoSuchMethodError or NoSuchFieldError when the exception type matches.
            LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
                error = new IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(cause.getMessage());
            }
            // The new error's cause is the inner cause when there is one; otherwise it is the
            // reflective exception itself.
            error.initCause(cause.getCause() == null ? cause : cause.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
            throw (T) e;
        }
    }
}
