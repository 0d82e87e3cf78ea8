/*
 * Decides whether an InetAddress is admitted by keeping a cache of admitted address strings and
 * otherwise testing the address against a list of CIDR matchers built by setHosts or setHostArray.
 * isAllowed checks the cache first, then matchesAnyHost, and caches the address only when a
 * matcher accepts it. The boolean results and the error-message text come from static fields set
 * in the static initializer. The messages come from decodeSite0 through decodeSite3, each of which
 * lazily links a call site whose target decrypts a stored string. CallSiteLinker keeps each linked
 * site or handle, or its linkage error, in a shared atomic array so it is built once.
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

@lombok.RequiredArgsConstructor
public class AddressFilter {

    /**
     * Used only inside the error messages reported when a host entry cannot be parsed.
     */
    @Getter
    private final String hostName;
    /**
     * Formatted strings of addresses already admitted. Only isAllowed adds to it, after a matcher
     * accepts. setHosts and setHostArray clear the matchers but not this set.
     */
    private final Set<String> allowedHosts = new HashSet<>();
    /**
     * A copy-on-write list, so matchesAnyHost iterates a snapshot while setHosts or setHostArray
     * clear and refill it.
     */
    private final List<CidrAddressMatcher> hostMatchers = new CopyOnWriteArrayList();
    /**
     * Index and key pairs passed to decodeSite0 and decodeSite1 to build the prefix and suffix of
     * the setHosts error message.
     */
    private static int prefixIndex = Integer.reverse(0);
    private static long prefixKey = Long.reverse(8756531709774876388L);
    private static int suffixIndexBits = Integer.reverse(Integer.MIN_VALUE);
    private static int suffixIndexMask;
    private static long suffixKey;
    private static int emptyArgsLength;
    private static int arrayPrefixIndex;
    private static long arrayPrefixKeyA;
    private static long arrayPrefixKeyB;
    private static int arraySuffixIndex;
    private static long arraySuffixKeyA;
    private static long arraySuffixKeyB;
    private static int arrayArgsLength;
    /**
     * Each result field is compared with zero to produce the boolean returned by isAllowed or
     * matchesAnyHost.
     */
    private static int cachedResult;
    private static int unmatchedResult;
    private static int addedResult;
    private static int matchedResult;
    private static int noMatchResult;
    private static int decryptedCount;
    private static int encryptedCount;
    private static long cipherSeed;
    private static String[] decryptedStrings;
    private static String[] encryptedStrings;

    static {
        // The values are computed here rather than in the field declarations, so they must be
        // assigned before initStrings runs at the end of this block.
        suffixIndexMask = Integer.reverse(-1);
        suffixKey = Long.reverse(8756531709774876388L);
        emptyArgsLength = Integer.reverse(0);
        // An expression of the form x >>> n | x << ~n + 1 rotates x right by n, because ~n + 1
        // equals -n and int shifts use only the low five bits of the count. A trailing & ~0 leaves
        // the value unchanged.
        arrayPrefixIndex = 32 >>> 196 | 32 << ~196 + 1;
        arrayPrefixKeyA = Long.reverse(-8249060483176116508L);
        arrayPrefixKeyB = Long.reverse(-864691128455135232L);
        arraySuffixIndex = (98304 >>> 143 | 98304 << -143) & ~0;
        arraySuffixKeyA = Long.reverse(-8249060483176116508L);
        arraySuffixKeyB = Long.reverse(-864691128455135232L);
        arrayArgsLength = (0 >>> 162 | 0 << ~162 + 1) & ~0;
        cachedResult = (512 >>> 201 | 512 << ~201 + 1) & ~0;
        unmatchedResult = 0 >>> 98 | 0 << ~98 + 1;
        addedResult = (16384 >>> 142 | 16384 << -142) & ~0;
        matchedResult = (4 >>> 66 | 4 << ~66 + 1) & ~0;
        noMatchResult = (0 >>> 214 | 0 << -214) & ~0;
        // These counts size the two string arrays, so any index passed to a must be below them.
        decryptedCount = Integer.reverse(536870912);
        encryptedCount = 128 >>> 69 | 128 << ~69 + 1;
        decryptedStrings = new String[decryptedCount];
        encryptedStrings = new String[encryptedCount];
        // Runs last because it writes into encryptedStrings, which must already be allocated.
        initStrings();
    }

    /**
     * Answers from the cache when it can. Otherwise it asks matchesAnyHost and remembers a
     * positive answer, so later calls for the same address skip the matchers.
     */
    public boolean isAllowed(InetAddress address) {
        // The cache is keyed by AddressFormatter's string form, so two InetAddress objects that
        // format the same share one entry.
        String addressString = AddressFormatter.toAddressString(address);
        if (this.allowedHosts.contains(addressString))
            return cachedResult != 0;
        // Rejected addresses are not cached and are tested against the matchers again on every
        // call.
        if (!matchesAnyHost(address))
            return unmatchedResult != 0;
        this.allowedHosts.add(addressString);
        return addedResult != 0;
    }

    // Decrypts and caches the string at the given index; looked up by name from createCallSite
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The incoming key is XORed with two constants before use. initStrings applies the same
        // second constant to cipherSeed.
        key ^= 0x2fL; key ^= 0x25ff0bbf1723136fL;
        // Decryption runs once per index, and later calls return the cached result from
        // decryptedStrings.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                // Failure to obtain the cipher or the key factory is turned into an unchecked
                // RuntimeException.
                throw new RuntimeException(StringDecoder4.decodeError("", (byte) 76, 70));
            }
            // Splits the long into eight key bytes, most significant first. Byte k is the long
            // shifted left by k*8 and then right by 56, which keeps only that byte.
            byte[] keyBytes = new byte[8]; keyBytes[0] = (byte) (key >>> 56); for (int k = 1; k < 8; k++) { keyBytes[k] = (byte) (key << k*8 >>> 56); }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The stored entry is Base64-decoded, decrypted and read as UTF-8, then cached at the
            // same index.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    /**
     * Replaces every matcher with one built from each entry of the set. An entry that throws
     * UnknownHostException is reported and skipped, and the remaining entries are still added.
     */
    public void setHosts(Set<String> set) {
        this.hostMatchers.clear();
        for (String host : set) {
            try {
                CidrAddressMatcher matcher = new CidrAddressMatcher(host);
                this.hostMatchers.add(matcher);
            } catch (UnknownHostException ex) {
                // The message is a decoded prefix, then hostName, then a decoded suffix, then the
                // failing entry. An Object array of length emptyArgsLength is passed as the extra
                // arguments.
                ErrorReporter.report(decodeSite0(prefixIndex, prefixKey) + this.hostName + decodeSite1(suffixIndexBits & suffixIndexMask, suffixKey) + host, ex, new Object[emptyArgsLength]);
            }
        }
    }

    /**
     * Returns as soon as any matcher accepts the address. An empty list, or no match, gives the
     * noMatchResult value.
     */
    private boolean matchesAnyHost(InetAddress address) {
        for (CidrAddressMatcher matcher : this.hostMatchers) {
            if (matcher.matches(address))
                return matchedResult != 0;
        }
        return noMatchResult != 0;
    }

    /**
     * Same replacement logic as setHosts, but for an array of entries.
     */
    public void setHostArray(String[] hosts) {
        this.hostMatchers.clear();
        for (String host : hosts) {
            try {
                CidrAddressMatcher matcher = new CidrAddressMatcher(host);
                this.hostMatchers.add(matcher);
            } catch (UnknownHostException ex) {
                // Here each key argument is the XOR of two stored fields rather than a single
                // field.
                ErrorReporter.report(decodeSite2(arrayPrefixIndex, (arrayPrefixKeyA ^ arrayPrefixKeyB)) + this.hostName + decodeSite3(arraySuffixIndex, (arraySuffixKeyA ^ arraySuffixKeyB)) + host, ex, new Object[arrayArgsLength]);
            }
        }
    }

    // Bootstrap method that links the string call sites to the decryption method
    private static Object createCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // Finds a static method of this class by name and descriptor, adapts it with asType to
            // the type requested at the call site, and wraps it in a MutableCallSite.
            return new MutableCallSite(lookup.findStatic(AddressFilter.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoder10.decode("", (byte) 80, 69), AddressFilter.class.getClassLoader())).asType(type));
        } catch (Exception ex) {
            // The failure message carries the requested name and type, with the original exception
            // as its cause.
            throw new RuntimeException(StringDecoder16.decode("", (byte) 80, 69) + name + CipherErrorStrings.decode("", (byte) 80, 65) + type.toString(), ex);
        }
    }

    private static void initStrings() {
        try {
            cipherSeed = 2842555953605157297L;
            // Derives the DES key from cipherSeed with the same XOR constant that a uses, then
            // splits it into bytes the same way.
            long key = cipherSeed ^ 0x25ff0bbf1723136fL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8]; keyBytes[0] = (byte) (key >>> 56); for (int k = 1; k < 8; k++) { keyBytes[k] = (byte) (key << k*8 >>> 56); }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int count = 1;
            for (int idx = 0; idx < count; idx++) {
                switch (idx) {
                    case 0:
                        // Fills encryptedStrings from the decoder helpers. These entries are what
                        // a later Base64-decodes and decrypts on demand.
                        encryptedStrings[0] = StringDecoder4.decode("", (byte) 41, 65); encryptedStrings[1] = StringDecoder14.decode("", (byte) 41, 67); encryptedStrings[2] = StringDecoder14.decodeValue("", (byte) 41, 69); encryptedStrings[3] = DescriptorDecoder.decode("", (byte) 41, 66); break;
                    case 1:
                        encryptedStrings[0] = ChunkStringHelper.decode("", (byte) 41, 65); encryptedStrings[1] = StringDecoder3.decode("", (byte) 41, 68); encryptedStrings[2] = MethodDescriptorParser.decode("", (byte) 41, 70); encryptedStrings[3] = StringDecoder19.decode("", (byte) 41, 70); break;
                    case 2:
                        encryptedStrings[0] = StringDecoder16.decode("", (byte) 41, 69); break;
                    case 4:
                        encryptedStrings[0] = StringDecoder22.decode("", (byte) 41, 70); break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Any throwable is rethrown unchanged. Because this runs inside the static
            // initializer, a non-Error failure reaches callers as an ExceptionInInitializerError.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable propagates unchanged. Declaring
        // RuntimeException as the return type lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }

    /**
     * Uses cell 0. The first call builds the call site through bootstrapHandle and
     * CallSiteLinker.site. A LinkageError is stored so later calls rethrow it instead of retrying.
     */
    private static String decodeSite0(int a, long b) {
        CallSiteLinker link = CallSiteLinker.cells.get(0);
        if (link == null) {
            try {
                link = CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError e) {
                link = CallSiteLinker.keep(0, null, e);
            }
        }
        try {
            // invokeExact needs the exact type (int, long) to String, which decodeType supplies
            // and site verifies against the target.
            return (String) ((CallSite) link.get()).getTarget().invokeExact(a, b);
        } catch (Throwable t) {
            // Any throwable from the target passes through unchanged, without wrapping.
            throw CallSiteLinker.pass(t);
        }
    }

    /**
     * The bootstrap handle is resolved once into cell 1 and shared by all four decodeSite methods.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinker linker = CallSiteLinker.cells.get(1);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(1,
                        MethodHandles.lookup()
                                .findStatic(AddressFilter.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException e) {
                // Reflective lookup failures are converted into the matching LinkageError, so they
                // can be stored and rethrown like the others.
                linker = CallSiteLinker.keep(1, null, CallSiteLinker.failure(e));
            } catch (LinkageError e) {
                linker = CallSiteLinker.keep(1, null, e);
            }
        }
        return (MethodHandle) linker.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decodeType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same as decodeSite0 but cached in cell 2.
     */
    private static String decodeSite1(int a, long b) {
        CallSiteLinker link = CallSiteLinker.cells.get(2);
        if (link == null) {
            try {
                link = CallSiteLinker.keep(2, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError e) {
                link = CallSiteLinker.keep(2, null, e);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(a, b);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    /**
     * Same as decodeSite0 but cached in cell 3.
     */
    private static String decodeSite2(int a, long b) {
        CallSiteLinker link = CallSiteLinker.cells.get(3);
        if (link == null) {
            try {
                link = CallSiteLinker.keep(3, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError e) {
                link = CallSiteLinker.keep(3, null, e);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(a, b);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    /**
     * Same as decodeSite0 but cached in cell 4.
     */
    private static String decodeSite3(int a, long b) {
        CallSiteLinker link = CallSiteLinker.cells.get(4);
        if (link == null) {
            try {
                link = CallSiteLinker.keep(4, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError e) {
                link = CallSiteLinker.keep(4, null, e);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(a, b);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    // Lazily linked call sites and handles, one cell each
    private static final class CallSiteLinker {
        /**
         * Five cells: 0, 2, 3 and 4 hold the decode call sites, and 1 holds the bootstrap handle.
         */
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinker keep(int cell, Object value, LinkageError error) {
            // compareAndSet lets the first stored entry win a race. The method returns whatever
            // the cell holds, which may be another thread's entry.
            cells.compareAndSet(cell, null, new CallSiteLinker(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A stored failure is rethrown on every access, never retried.
            if (error != null) {
                throw error;
            }

            return value;
        }

        static Object site(MethodHandle handle, Object ... args) {
            try {
                Object site = handle.invokeWithArguments(args);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }

                // args[2] is the MethodType passed by the decodeSite methods (lookup, name, type),
                // and the linked target must have exactly that type.
                if (!((CallSite) site).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }

                return site;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle handle, Object ... args) {
            try {
                // Requires at least two parameters with a Lookup first. The identity handle on
                // args[2], used as a Class, then checks the bootstrap result against that type.
                if ((handle.type().parameterCount() < 2) || (handle.type().parameterType(0) != MethodHandles.Lookup.class)) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles
                        .identity((Class<?>) args[2]).invoke(handle.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException t) {
            // A LinkageError cause is returned directly. Otherwise a specific subclass is chosen,
            // with later checks overriding the IncompatibleClassChangeError default.
            if (t.getCause() instanceof LinkageError) {
                return (LinkageError) t.getCause();
            }

            LinkageError e = new IncompatibleClassChangeError(t.getMessage());
            if (t instanceof IllegalAccessException) {
                e = new IllegalAccessError(t.getMessage());
            }
            if (t instanceof NoSuchMethodException) {
                e = new NoSuchMethodError(t.getMessage());
            }
            if (t instanceof NoSuchFieldException) {
                e = new NoSuchFieldError(t.getMessage());
            }
            // The cause is the reflective exception's own cause when there is one, and otherwise
            // the exception itself.
            e.initCause((t.getCause() == null ? t : t.getCause()));

            return e;
        }

        /**
         * Same erasure trick as sneakyThrow, so checked throwables escape the decodeSite methods
         * undeclared.
         */
        static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
            throw (T) t;
        }
    }
}
