/*
 * Filters addresses for one named host against a replaceable list of IpAddressMatcher rules, and
 * remembers the addresses that passed. setHosts or setHostSet rebuilds the rules from strings,
 * logging and skipping entries that fail to parse. isBlocked checks a per-instance cache of
 * formatted addresses before walking the rules, and caches an address only when matchesRule
 * returns true. Log fragments come from decodeSite methods, each linking a MutableCallSite once
 * whose target DES-decrypts an encryptedStrings entry and memoizes it in decodedStrings. The
 * static initializer must set the fields and allocate both arrays before initDecoder fills
 * encryptedStrings.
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

public class HostFilter {
    private static int zeroIndex;
    private static int siteOffset;
    private static long decryptKeyA;
    private static long decryptKeyMid;
    private static int siteLength;
    private static long decryptKeyB;
    private static long decryptKeyHigh;
    private static int defaultFlag;
    private static int matchAllowed;
    private static int defaultReject;
    private static long siteKeyA;
    private static int siteFlagC;
    private static long decryptKeyLowBits;
    private static int cacheCode;
    private static int allowCode;
    private static int blockCode;
    private static String[] encryptedStrings;
    private static String[] decodedStrings;
    private static int decodedArraySize;
    private static int stringCacheSize;
    private static long keySeed;
    /**
     * Name of the host this filter serves; it is read only by getHost and inside the two error
     * messages.
     */
    private final String host;
    /**
     * Held in a CopyOnWriteArrayList, so matchesRule iterates a snapshot while setHosts clears and
     * refills the list. A check made during a refill can see a partly filled list.
     */
    private final List<IpAddressMatcher> rules;
    /**
     * Formatted addresses that already passed matchesRule. Nothing removes entries, not even
     * setHosts, so a cached address keeps its cached answer after the rules change.
     */
    private final Set<String> checkedAddresses;

    public HostFilter(String host) {
        this.rules = new CopyOnWriteArrayList<>();
        this.checkedAddresses = new HashSet<>();
        this.host = host;
    }

    public String getHost() {
        return this.host;
    }

    /**
     * The first rule whose matches returns true decides the result. When the rule list is empty,
     * or no rule matches, the defaultReject flag decides.
     */
    private boolean matchesRule(InetAddress ip) {
        for (IpAddressMatcher rule : this.rules) {
            if (rule.matches(ip)) {
                return matchAllowed != zeroIndex;
            }
        }
        return defaultReject != zeroIndex;
    }

    public void setHosts(String[] hosts) {
        // Clearing first makes the new array replace the old rules completely. An unparseable
        // entry is logged and skipped, and the entries after it are still added.
        this.rules.clear();
        for (String hostString : hosts) {
            try {
                IpAddressMatcher matcher = new IpAddressMatcher(hostString);
                this.rules.add(matcher);
            }
            catch (UnknownHostException e) {
                // The message joins two decoded fragments with the host name and the failing
                // entry. Each key argument is the XOR of two static longs set in the static
                // initializer.
                ConsoleLogger.error(HostFilter.decodeSiteA(siteOffset, decryptKeyA ^ decryptKeyMid) + this.host + HostFilter.decodeSiteB(siteLength, decryptKeyB ^ decryptKeyHigh) + hostString, e);
            }
        }
    }

    public void setHostSet(Set<String> hosts) {
        // Same steps as setHosts, but for a Set. Rule order follows the set's iteration order,
        // which matters because matchesRule stops at the first match.
        this.rules.clear();
        for (String hostString : hosts) {
            try {
                IpAddressMatcher matcher = new IpAddressMatcher(hostString);
                this.rules.add(matcher);
            }
            catch (UnknownHostException e) {
                ConsoleLogger.error(HostFilter.decodeSiteC(defaultFlag, siteKeyA) + this.host + HostFilter.decodeSiteD(siteFlagC, decryptKeyLowBits) + hostString, e);
            }
        }
    }

    public boolean isBlocked(InetAddress address) {
        // The formatted string, not the InetAddress, is the cache key, so cache hits depend on how
        // formatAddress renders the address.
        String formatted = EncryptedStrings2.formatAddress(address);
        if (this.checkedAddresses.contains(formatted)) {
            return allowCode != zeroIndex;
        }
        // Addresses rejected by the rules are never cached, so they are checked against the rules
        // again on every call.
        if (!this.matchesRule(address)) {
            return blockCode != zeroIndex;
        }
        // Only addresses that passed matchesRule reach this point.
        this.checkedAddresses.add(formatted);
        return cacheCode != zeroIndex;
    }

    // Resolved by name from the call-site bootstrap.
    private static String a(int arrayIndex, long seedHigh) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key is the caller's long XORed with two fixed constants. arrayIndex selects both the
        // ciphertext and the memo slot, so it must be below the length of encryptedStrings and of
        // decodedStrings.
        long longKey = seedHigh ^ 0x35L ^ 0xCF604FED49701BCDL;
        // Decryption runs only on the first request for a slot; later calls return the memoized
        // string. There is no lock, so two threads may both decrypt the same slot and store equal
        // results.
        if (HostFilter.decodedStrings[arrayIndex] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            }
            catch (Exception e) {
                // A failure to obtain the cipher or the key factory reaches the caller as an
                // unchecked RuntimeException.
                throw new RuntimeException(StringDecoderA.decode("", (byte)40, 70));
            }
            // The eight DES key bytes are the long in big-endian order: byte i holds bits 63-8i
            // down to 56-8i. For example, 0x0102030405060708 gives the bytes 01 through 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(longKey >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte)(longKey << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, used with an all-zero eight-byte IV. The stored text
            // is Base64-decoded before decryption, and the plaintext is read as UTF-8.
            cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            String decoded = new String(cipher.doFinal(Base64.getDecoder().decode(HostFilter.encryptedStrings[arrayIndex])), StandardCharsets.UTF_8);
            HostFilter.decodedStrings[arrayIndex] = decoded;
        }
        return HostFilter.decodedStrings[arrayIndex];
    }

    private static Object bootstrapCallSite(MethodHandles.Lookup caller, String name, MethodType type) {
        try {
            // Finds a static method of HostFilter by a name built from a byte array and a
            // descriptor decoded at run time. The descriptor is resolved with HostFilter's class
            // loader.
            MethodHandle implementation = caller.findStatic(HostFilter.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderJ.decode("", (byte)29, 70), HostFilter.class.getClassLoader()));
            // asType adapts the found handle to the requested type, so CallSiteCache.site sees a
            // target whose type equals the type it expects.
            MutableCallSite callSite = new MutableCallSite(implementation.asType(type));
            return callSite;
        }
        catch (Exception e) {
            // Any lookup or adaptation failure is rethrown with the requested name and type in the
            // message.
            throw new RuntimeException(CipherDecoder.decodeMessage("", (byte)29, 68) + name + StringDecoderG.decode("", (byte)29, 66) + type.toString(), e);
        }
    }

    private static void initDecoder() {
        try {
            keySeed = -7817358332644241182L;
            // The key is derived the same way as in the decrypting method, but starts from keySeed
            // instead of a caller value.
            long longKey = keySeed ^ 0xCF604FED49701BCDL;
            Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(longKey >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte)(longKey << i * 8 >>> 56);
            }
            cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int branchIndex = 1;
            // With branchIndex set to 1 the loop runs once, at step 0, filling encryptedStrings
            // slots 0 to 3. The array must therefore hold at least four entries.
            for (int step = 0; step < branchIndex; ++step) {
                switch (step) {
                    case 1: {
                        HostFilter.encryptedStrings[0] = MessageTextL.decode("", (byte)125, 67);
                        HostFilter.encryptedStrings[1] = MessageDecoder.decode("", (byte)125, 70);
                        HostFilter.encryptedStrings[2] = StringDecoderL.decode("", (byte)125, 69);
                        HostFilter.encryptedStrings[3] = ChannelDecoder.decode("", (byte)125, 68);
                        break;
                    }
                    case 4: {
                        HostFilter.encryptedStrings[0] = MessageTextQ.decode("", (byte)125, 67);
                        break;
                    }
                    case 0: {
                        HostFilter.encryptedStrings[0] = LabelDecoder.decode("", (byte)125, 66);
                        HostFilter.encryptedStrings[1] = LiteralDecoderOne.decode("", (byte)125, 69);
                        HostFilter.encryptedStrings[2] = ErrorMessages.decode("", (byte)125, 66);
                        HostFilter.encryptedStrings[3] = StringDecoderC.decode("", (byte)125, 67);
                        break;
                    }
                    case 2: {
                        HostFilter.encryptedStrings[0] = CipherDecoder.decode("", (byte)125, 70);
                        break;
                    }
                }
            }
        }
        catch (Throwable thrown) {
            // rethrow throws the original Throwable unchecked. Because initDecoder runs from the
            // static initializer, the failure surfaces as a failed class initialization of
            // HostFilter.
            throw rethrow(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Slot 1 holds the bootstrap handle shared by all four decodeSite methods. A failed lookup
        // is stored as a LinkageError, so each later call rethrows it from get instead of
        // retrying.
        CallSiteCache call = CallSiteCache.cells.get(1);
        if (call == null) {
            try {
                MethodHandle cached = MethodHandles.lookup().findStatic(HostFilter.class, "", HostFilter.bootstrapType());
                // keep installs its cell only if the slot is still empty, so when threads race,
                // every one of them receives the first stored cell.
                call = CallSiteCache.keep(1, cached, null);
            }
            catch (ReflectiveOperationException e) {
                call = CallSiteCache.keep(1, null, CallSiteCache.failure(e));
            }
            catch (LinkageError e) {
                call = CallSiteCache.keep(1, null, e);
            }
        }
        return (MethodHandle)call.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType decodeType() {
        return MethodType.methodType(String.class, new Class[]{Integer.TYPE, Long.TYPE});
    }

    private static String decodeSiteA(int offset, long key) {
        // Slot 0 caches this method's linked call site. Slots 2, 3 and 4 serve decodeSiteB, C and
        // D, and slot 1 holds the bootstrap handle.
        CallSiteCache call = CallSiteCache.cells.get(0);
        if (call == null) {
            try {
                MethodHandle decoder = bootstrapHandle();
                // site checks that the returned target type equals decodeType. The invokeExact
                // call below relies on this, since it needs exactly (int, long) returning String.
                call = CallSiteCache.keep(0, CallSiteCache.site(decoder, MethodHandles.lookup(), "", HostFilter.decodeType()), null);
            }
            catch (LinkageError e) {
                // A linkage failure is cached as well, so this site fails the same way on every
                // call.
                call = CallSiteCache.keep(0, null, e);
            }
        }
        try {
            MethodHandle decoder = ((CallSite)call.get()).getTarget();
            return (String)decoder.invokeExact(offset, key);
        }
        catch (Throwable e) {
            // pass rethrows without wrapping, so checked exceptions from the decrypting method
            // reach the caller unchanged.
            throw CallSiteCache.pass(e);
        }
    }

    private static String decodeSiteB(int offset, long key) {
        // Same steps as decodeSiteA, using slot 2.
        CallSiteCache cached = CallSiteCache.cells.get(2);
        if (cached == null) {
            try {
                MethodHandle decoder = bootstrapHandle();
                cached = CallSiteCache.keep(2, CallSiteCache.site(decoder, MethodHandles.lookup(), "", HostFilter.decodeType()), null);
            }
            catch (LinkageError e) {
                cached = CallSiteCache.keep(2, null, e);
            }
        }
        try {
            MethodHandle decoder = ((CallSite)cached.get()).getTarget();
            return (String)decoder.invokeExact(offset, key);
        }
        catch (Throwable e) {
            throw CallSiteCache.pass(e);
        }
    }

    private static String decodeSiteC(int offset, long key) {
        // Same steps as decodeSiteA, using slot 3.
        CallSiteCache cached = CallSiteCache.cells.get(3);
        if (cached == null) {
            try {
                MethodHandle decoder = bootstrapHandle();
                cached = CallSiteCache.keep(3, CallSiteCache.site(decoder, MethodHandles.lookup(), "", HostFilter.decodeType()), null);
            }
            catch (LinkageError e) {
                cached = CallSiteCache.keep(3, null, e);
            }
        }
        try {
            MethodHandle decoder = ((CallSite)cached.get()).getTarget();
            return (String)decoder.invokeExact(offset, key);
        }
        catch (Throwable e) {
            throw CallSiteCache.pass(e);
        }
    }

    private static String decodeSiteD(int offset, long key) {
        // Same steps as decodeSiteA, using slot 4.
        CallSiteCache cached = CallSiteCache.cells.get(4);
        if (cached == null) {
            try {
                MethodHandle decoder = bootstrapHandle();
                cached = CallSiteCache.keep(4, CallSiteCache.site(decoder, MethodHandles.lookup(), "", HostFilter.decodeType()), null);
            }
            catch (LinkageError e) {
                cached = CallSiteCache.keep(4, null, e);
            }
        }
        try {
            MethodHandle decoder = ((CallSite)cached.get()).getTarget();
            return (String)decoder.invokeExact(offset, key);
        }
        catch (Throwable e) {
            throw CallSiteCache.pass(e);
        }
    }

    static {
        // These are the result flags read by matchesRule and isBlocked, each compared against
        // zeroIndex to produce a boolean.
        matchAllowed = Integer.reverse(Integer.MIN_VALUE);
        allowCode = Integer.reverse(Integer.MIN_VALUE);
        blockCode = ~(~(0 | 0));
        cacheCode = Integer.reverse(Integer.MIN_VALUE);
        defaultFlag = (0 >>> 64 | 0 << ~64 + 1) & ~0;
        siteKeyA = Long.reverse(-1510056909739867703L);
        decryptKeyLowBits = Long.reverse(-1510056909739867703L);
        siteFlagC = (67108864 >>> 186 | 67108864 << -186) & ~0;
        defaultReject = 0 >>> 93 | 0 << ~93 + 1;
        zeroIndex = Integer.reverse(0);
        stringCacheSize = (262144 >>> 240 | 262144 << -240) & ~0;
        decodedArraySize = Integer.reverse(536870912);
        siteOffset = (256 >>> 71 | 256 << ~71 + 1) & ~0;
        siteLength = (192 >>> 134 | 192 << -134) & ~0;
        decryptKeyA = Long.reverse(5119241741749502409L);
        decryptKeyMid = Long.reverse(-6052837899185946624L);
        decryptKeyB = Long.reverse(5119241741749502409L);
        decryptKeyHigh = Long.reverse(-6052837899185946624L);
        // Both array sizes come from fields assigned above, so those assignments must stay before
        // these lines. initDecoder must run only after both arrays exist.
        HostFilter.decodedStrings = new String[decodedArraySize];
        HostFilter.encryptedStrings = new String[stringCacheSize];
        HostFilter.initDecoder();
    }

    /**
     * T is inferred as RuntimeException at the call site, so any Throwable escapes without a
     * throws clause. The RuntimeException return type lets callers write throw rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * Holds one linked item: either its value or the LinkageError that prevented it. A cell is
     * never replaced once stored.
     */
    private static final class CallSiteCache {
        /**
         * Five slots: 0 and 2 to 4 hold the decodeSite call sites, and 1 holds the bootstrap
         * handle.
         */
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray(5);
        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCache keep(int slot, Object value, LinkageError error) {
            // compareAndSet keeps the first cell written to a slot, and the re-read returns that
            // cell whether or not this call won.
            cells.compareAndSet(slot, null, new CallSiteCache(value, error));
            return cells.get(slot);
        }

        Object get() {
            // A stored error is thrown again on every access.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * The args are the lookup, the name and the expected MethodType. The bootstrap result must
         * be a CallSite whose target type equals args[2]. Errors pass through unchanged, and any
         * other Throwable is wrapped in a BootstrapMethodError.
         */
        static Object site(MethodHandle handle, Object ... args) {
            try {
                Object value = handle.invokeWithArguments(args);
                if (!(value instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)value).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return value;
            }
            catch (Error e) {
                throw e;
            }
            catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static Object constant(MethodHandle handle, Object ... args) {
            try {
                // Requires a bootstrap handle with at least two parameters, the first being a
                // Lookup. The result goes through an identity handle for the class in args[2], so
                // invoke converts it to that class.
                if (handle.type().parameterCount() < 2 || handle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class)args[2]).invoke(handle.invokeWithArguments(args));
            }
            catch (Error e) {
                throw e;
            }
            catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            // Maps a reflective exception to a matching LinkageError. A cause that is already a
            // LinkageError is returned as is. Otherwise IllegalAccessException becomes
            // IllegalAccessError, NoSuchMethodException becomes NoSuchMethodError,
            // NoSuchFieldException becomes NoSuchFieldError, and anything else becomes
            // IncompatibleClassChangeError.
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError)e.getCause();
            }
            IncompatibleClassChangeError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                error = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(e.getMessage());
            }
            // The new error's cause is the original cause when there is one, otherwise the
            // exception itself.
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
            // Unchecked rethrow, the same as the outer rethrow.
            throw (T) e;
        }
    }
}
