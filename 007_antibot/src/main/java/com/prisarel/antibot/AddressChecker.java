/*
 * Decides whether an incoming InetAddress is listed by testing it against a replaceable list of
 * IpRangeMatcher ranges, and remembers each formatted address that matched so later checks for it
 * succeed from that set alone. The range list is rebuilt from strings by updateRanges or
 * updateRangesFromArray, and entries that fail to parse are logged with a message assembled from a
 * small encrypted string table. That table is filled in the static initializer and read through
 * four lazily linked method-handle call sites, each cached in CallSiteCache, whose bootstrap
 * returns a call site bound to the static decrypt-and-cache method. Result flags, indices and keys
 * are static fields set by the static initializer, which the JVM runs before any instance method.
 */
package com.prisarel.antibot;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Getter;

public class AddressChecker {

    private static int zeroIndex;
    /**
     * XORed with keyB to form the key argument for table entry 0 in updateRanges; keyC with keyD
     * and keyE with keyF pair the same way for entries 1 and 2.
     */
    private static long keyA = Long.reverse(3640126643953966895L);
    private static long keyB = Long.reverse(8214565720323784704L);
    private static int siteIndexJ;
    private static long keyG;
    private static long keyF;
    private static long keyE;
    private static int noArgCount;
    private static int matchedResult;
    private static int maskBits;
    private static int argCount;
    private static int unlistedResult;
    /**
     * Once the static initializer has run, cachedResult and allowedResult are 1 and unlistedResult
     * is 0, which fixes the three outcomes of isListed; matchedResult is 1 and unmatchedResult 0.
     */
    private static int cachedResult;
    private static long keyD;
    private static int siteKeyE;
    private static int startIndex;
    private static long keyC;
    /**
     * Base64 text of the four ciphertexts, filled by initStrings; decryptedStrings holds the
     * plaintext at the same index once a has decrypted it.
     */
    private static String[] encryptedStrings;
    private static int allowedResult;
    private static int decryptedCount;
    private static long cipherKey;
    private static int encryptedCount;
    private static String[] decryptedStrings;
    private static int maskAll;
    private static int unmatchedResult;
    /**
     * Formatted addresses that already matched a range; neither update method clears it, so an
     * address seen once stays listed after its range is removed.
     */
    private final Set<String> seenAddresses;
    /**
     * CopyOnWriteArrayList lets matchesAnyRange iterate over a snapshot while an update clears and
     * refills the list; a check that runs mid-update may see only part of the new ranges.
     */
    private final List<IpRangeMatcher> hostMatchers = new CopyOnWriteArrayList<>();
    @Getter private final String label;

    /**
     * Checks the remembered set first, then the ranges, and records the address only when a range
     * matches. Example: the first call for a matching address walks the matchers and returns true,
     * the second returns true from the set without touching them, and a non-matching address is
     * never stored and is re-tested on each call.
     */
    public boolean isListed(InetAddress source) {
        String parsed = AddressFormatter.format(source);
        if (this.seenAddresses.contains(parsed)) {
            return cachedResult != 0;
        }
        if (!this.matchesAnyRange(source)) {
            return unlistedResult != 0;
        }
        this.seenAddresses.add(parsed);
        return allowedResult != 0;
    }

    /**
     * Stops at the first matcher that accepts the address; an empty list yields false.
     */
    private boolean matchesAnyRange(InetAddress source) {
        for (IpRangeMatcher ir : hostMatchers) {
            if (ir.matches(source)) {
                return matchedResult != 0;
            }
        }
        return unmatchedResult != 0;
    }

    public AddressChecker(String label) {
        this.seenAddresses = new HashSet<>();
        this.label = label;
    }

    /**
     * Replaces all ranges with those parsed from the set; an item that throws UnknownHostException
     * is logged and skipped, so the remaining items still load.
     */
    public void updateRanges(Set<String> list) {
        this.hostMatchers.clear();
        for (String item : list) {
            try {
                IpRangeMatcher matcher = new IpRangeMatcher(item);
                this.hostMatchers.add(matcher);
            } catch (UnknownHostException exception) {
                // The message is table entry 0, the label, table entry 1 and the failing item; the
                // indices are zeroIndex, which is 0, and siteKeyE, which is 1, and the extra
                // argument array is empty.
                ErrorLogger.error(decryptSite0(zeroIndex, keyA ^ keyB) + this.label + decryptSite1(siteKeyE, keyC ^ keyD) + item, exception, new Object[noArgCount]);
            }
        }
    }

    /**
     * Works like updateRanges but takes an array, reading from startIndex, which is 0, so every
     * element is parsed.
     */
    public void updateRangesFromArray(String[] items) {
        this.hostMatchers.clear();
        for (int i = startIndex; i < items.length; i++) {
            String item = items[i];
            try {
                IpRangeMatcher matcher = new IpRangeMatcher(item);
                this.hostMatchers.add(matcher);
            } catch (UnknownHostException exception) {
                // Uses table entries 2 and 3: siteIndexJ is 2, and maskBits & maskAll is 3 & -1,
                // which is 3.
                ErrorLogger.error(decryptSite2(siteIndexJ, keyE ^ keyF) + this.label + decryptSite3(maskBits & maskAll, keyG) + item, exception, new Object[argCount]);
            }
        }
    }

    // Fills the table of encrypted strings.
    private static void initStrings() {
        try {
            cipherKey = -794337233459338932L;
            // The key is cipherKey XORed with a constant that a also applies to its own key
            // argument.
            final long key = AddressChecker.cipherKey ^ 0x7EA243033C96321CL;
            final Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            final SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            final byte[] keyBytes = new byte[8];
            // Lays the long out big-endian: byte 0 is bits 63 to 56, and for i equal to 1 the
            // shift left by 8 followed by the unsigned shift right by 56 leaves bits 55 to 48.
            keyBytes[0] = (byte)(key >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte)(key << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, used with an all-zero eight-byte IV.
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The loop runs once, with i equal to 0, so the first case alone fills the four slots.
            for (int i = 0; i < 1; ++i) {
                switch (i) {
                    case 0: {
                        AddressChecker.encryptedStrings[0] = StringDecoder16.unscramble("", (byte)27, 66);
                        AddressChecker.encryptedStrings[1] = DescriptorDecoder2.reveal("", (byte)27, 69);
                        AddressChecker.encryptedStrings[2] = PoolTexts.deobfuscate("", (byte)27, 67);
                        AddressChecker.encryptedStrings[3] = LookupStringDecoder.reveal("", (byte)27, 69);
                        break;
                    }
                    case 1: {
                        AddressChecker.encryptedStrings[0] = StringDecoder11.unmask("", (byte)27, 68);
                        AddressChecker.encryptedStrings[1] = DescriptorDecoder2.unscramble("", (byte)27, 66);
                        AddressChecker.encryptedStrings[2] = DescriptorDecoder3.decode("", (byte)27, 65);
                        AddressChecker.encryptedStrings[3] = StringDecoderA.unmask("", (byte)27, 68);
                        break;
                    }
                    case 2: {
                        AddressChecker.encryptedStrings[0] = StringDecoderJ.decode("", (byte)27, 65);
                        break;
                    }
                    case 4: {
                        AddressChecker.encryptedStrings[0] = StringDecoderJ.unscramble("", (byte)27, 66);
                        break;
                    }
                }
            }
        }
        catch (Throwable thrown) {
            // Throws the original Throwable without wrapping; once it escapes the static
            // initializer, the class cannot initialize.
            throw rethrowUnchecked(thrown);
        }
    }

    // Decrypts and caches a string of the table; resolved by name from the bootstrap method.
    private static String a(final int index, final long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Derives the DES key from the caller's key and two constants; the key bytes below are
        // laid out from it the same way as in initStrings.
        final long finalKey = key ^ 78L ^ 0x7EA243033C96321CL;
        // Decrypts an index only on its first request; later calls return the cached plaintext.
        if (AddressChecker.decryptedStrings[index] == null) {
            final Cipher cipher;
            final SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            }
            catch (Exception exception) {
                // Any failure to obtain the cipher objects becomes an unchecked RuntimeException.
                throw new RuntimeException(ErrorMessageDecoder.deobfuscate("", (byte)110, 67));
            }
            final byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(finalKey >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte)(finalKey << i * 8 >>> 56);
            }
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored entry, decrypts it and keeps the UTF-8 text; an index of 4
            // or more throws ArrayIndexOutOfBoundsException, because both tables have four slots.
            AddressChecker.decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(AddressChecker.encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return AddressChecker.decryptedStrings[index];
    }

    /**
     * Finds the static decrypt method by name and descriptor, adapts it with asType to the
     * requested type and returns it inside a MutableCallSite; any lookup failure becomes a
     * RuntimeException whose message includes the call site name and type.
     */
    private static Object bootstrap(final MethodHandles.Lookup lookup, final String name, final MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(AddressChecker.class, new String(new byte[] { 97 }, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderA.deobfuscate("", (byte)88, 67), AddressChecker.class.getClassLoader())).asType(type));
        }
        catch (Exception exception) {
            throw new RuntimeException(StringDecoder5.reveal("", (byte)88, 69) + name + ChatMessageTable.deobfuscate("", (byte)88, 67) + type.toString(), exception);
        }
    }

    static {
        // The values below come from fixed bit arithmetic: for example,
        // Integer.reverse(Integer.MIN_VALUE) moves bit 31 to bit 0 and gives 1, and zero shifted
        // either way stays 0.
        AddressChecker.keyC = Long.reverse(3640126643953966895L);
        AddressChecker.keyD = Long.reverse(8214565720323784704L);
        AddressChecker.noArgCount = Integer.reverse(0);
        AddressChecker.startIndex = 0 >>> 54 | 0 << -54;
        // Reversing 2^30 gives 2^1, so siteIndexJ is 2.
        AddressChecker.siteIndexJ = Integer.reverse(1073741824);
        AddressChecker.keyE = Long.reverse(3640126643953966895L);
        AddressChecker.keyF = Long.reverse(8214565720323784704L);
        // Shift distances are taken mod 32, so 48 >>> 4 is 3 and 48 << 28 drops both set bits,
        // giving maskBits 3; maskAll, the reverse of -1, stays -1.
        maskBits = 48 >>> 100 | 48 << -100;
        maskAll = Integer.reverse(-1);
        AddressChecker.keyG = Long.reverse(4648932960484957999L);
        argCount = (0 >>> 39 | 0 << -39) & ~0;
        AddressChecker.cachedResult = Integer.reverse(Integer.MIN_VALUE);
        AddressChecker.unlistedResult = 0 >>> 23 | 0 << -23;
        AddressChecker.allowedResult = Integer.reverse(Integer.MIN_VALUE);
        matchedResult = Integer.reverse(Integer.MIN_VALUE);
        unmatchedResult = (0 >>> 167 | 0 << ~167 + 1) & ~0;
        // Reversing 2^29 gives 2^2, so both tables get four slots, one for each index 0 to 3 used
        // by the call sites.
        AddressChecker.decryptedCount = Integer.reverse(536870912);
        AddressChecker.encryptedCount = Integer.reverse(536870912);
        AddressChecker.decryptedStrings = new String[AddressChecker.decryptedCount];
        AddressChecker.encryptedStrings = new String[AddressChecker.encryptedCount];
        AddressChecker.zeroIndex = (0 >>> 81 | 0 << -81) & ~0;
        AddressChecker.siteKeyE = Integer.reverse(Integer.MIN_VALUE);
        // Runs last, after both arrays exist, because it writes into encryptedStrings.
        initStrings();
    }

    /**
     * Never returns: the generic cast is erased, so a checked Throwable is thrown as it is, and
     * callers write throw only to satisfy the compiler.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(final Throwable thrown) throws T {
        throw (T)thrown;
    }

    /**
     * Links call site cell 0 on first use and reuses it afterwards; a linkage failure is cached
     * too and rethrown on every later call. The target is invoked with exactly (int, long)
     * returning String, matching decryptType, and any throwable passes through unchecked.
     */
    private static String decryptSite0(final int arg0, final long arg1) {
        CallSiteCache linked = CallSiteCache.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteCache.keep(0, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(arg0, arg1);
        }
        catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Same as decryptSite0 but cached in cell 2, because cell 1 holds the bootstrap handle.
     */
    private static String decryptSite1(final int arg0, final long arg1) {
        CallSiteCache linked = CallSiteCache.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteCache.keep(2, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(arg0, arg1);
        }
        catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Same as decryptSite0 but cached in cell 3.
     */
    private static String decryptSite2(final int arg0, final long arg1) {
        CallSiteCache linked = CallSiteCache.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(3, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteCache.keep(3, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(arg0, arg1);
        }
        catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Same as decryptSite0 but cached in cell 4, the last of the five cells.
     */
    private static String decryptSite3(final int arg0, final long arg1) {
        CallSiteCache linked = CallSiteCache.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(4, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteCache.keep(4, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(arg0, arg1);
        }
        catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Resolves the bootstrap method handle once into cell 1; failure turns a
     * ReflectiveOperationException into a LinkageError, which is cached, so every later call
     * rethrows it.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCache linked = CallSiteCache.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(AddressChecker.class, "", bootstrapType()), null);
            }
            catch (ReflectiveOperationException error) {
                linked = CallSiteCache.keep(1, null, CallSiteCache.failure(error));
            }
            catch (LinkageError error) {
                linked = CallSiteCache.keep(1, null, error);
            }
        }
        return (MethodHandle)linked.get();
    }

    private static MethodType bootstrapType() {
        // Must match the parameters of bootstrap: Lookup, String and MethodType, returning Object.
        return MethodType.methodType(Object.class, (Class[])new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class });
    }

    private static MethodType decryptType() {
        // The (int, long) to String shape that every decryptSite call passes to invokeExact; a
        // differing target type throws WrongMethodTypeException.
        return MethodType.methodType(String.class, (Class[])new Class[] { Integer.TYPE, Long.TYPE });
    }

    // Links each call site once and keeps either the result or the linkage error.
    private static final class CallSiteCache {
        /**
         * Five slots: 0, 2, 3 and 4 for call sites and 1 for the bootstrap handle.
         */
        private static final AtomicReferenceArray<CallSiteCache> cells;
        private final Object value;
        private final LinkageError error;

        private CallSiteCache(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet keeps only the first entry stored at an index; a thread that loses the
         * race gets the winner's entry back, so all callers share one result.
         */
        private static CallSiteCache keep(final int index, final Object value, final LinkageError error) {
            CallSiteCache.cells.compareAndSet(index, null, new CallSiteCache(value, error));
            return CallSiteCache.cells.get(index);
        }

        /**
         * Rethrows the stored error on each call instead of retrying the link.
         */
        private Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Runs the bootstrap with the lookup, name and type, then requires a CallSite whose target
         * type equals args[2]. Errors pass through unchanged; any other throwable is wrapped in
         * BootstrapMethodError.
         */
        private static Object site(final MethodHandle invoke, final Object... args) {
            try {
                final Object siteValue = invoke.invokeWithArguments(args);
                if (!(siteValue instanceof CallSite)) {
                    throw new ClassCastException();
                }
                final CallSite callSite = (CallSite)siteValue;
                if (!callSite.getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return siteValue;
            }
            catch (Error siteError) {
                throw siteError;
            }
            catch (Throwable siteFailure) {
                throw new BootstrapMethodError(siteFailure);
            }
        }

        private static Object constant(final MethodHandle invoke, final Object... args) {
            try {
                if (invoke.type().parameterCount() < 2 || invoke.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                final Object value = invoke.invokeWithArguments(args);
                return MethodHandles.identity((Class)args[2]).invoke(value);
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable error2) {
                throw new BootstrapMethodError(error2);
            }
        }

        /**
         * Returns a LinkageError cause unchanged; otherwise maps IllegalAccessException,
         * NoSuchMethodException and NoSuchFieldException to the matching Error and anything else
         * to IncompatibleClassChangeError, with the original cause, or the exception itself, set
         * as cause.
         */
        private static LinkageError failure(final ReflectiveOperationException exception) {
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError)exception.getCause();
            }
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
            error.initCause((exception.getCause() == null) ? exception : exception.getCause());
            return error;
        }

        /**
         * Erasure turns the cast into a no-op, so checked throwables leave without being declared;
         * the RuntimeException return type only lets callers write throw.
         */
        private static <T extends Throwable> RuntimeException pass(final Throwable error) throws T {
            throw (T)error;
        }

        static {
            cells = new AtomicReferenceArray<CallSiteCache>(5);
        }
    }
}
