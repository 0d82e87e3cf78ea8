/*
 * Decides whether an InetAddress is blocked by testing it against a list of IpRangeMatcher
 * entries, and remembers each matched address by its text form. setHosts and addHosts each replace
 * the whole entry list. Entries that fail to parse are logged and skipped. Log text is built
 * through call sites that are linked lazily and cached per slot in Linkage. The static initializer
 * sizes the encrypted string tables and fills them through fillServiceTables, and a() decrypts
 * them on demand.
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

public class AddressFilter {

    private final String host;
    /**
     * A CopyOnWriteArrayList lets matchesAnyEntry iterate over a snapshot, so a concurrent clear
     * or add does not throw ConcurrentModificationException during a scan.
     */
    private final List<IpRangeMatcher> entries = new CopyOnWriteArrayList<>();
    /**
     * Holds the text forms of addresses that matched an entry. isBlocked adds to it and nothing
     * here removes from it, so an address stays blocked even after a later setHosts drops its
     * range.
     */
    private final Set<String> cachedAddresses = new HashSet<>();

    public AddressFilter(String host) {
        this.host = host;
    }

    public String getHost() {
        return host;
    }

    public void setHosts(Set<String> hosts) {
        // Clearing first makes this a full replacement. With an empty set, matchesAnyEntry returns
        // unknownHostResult != 0, which is false, so isBlocked returns allowedResult != 0, which
        // is also false, for every address.
        entries.clear();
        for (String entry : hosts) {
            try {
                entries.add(new IpRangeMatcher(entry));
            } catch (UnknownHostException ex) {
                // A bad entry is logged with the filter host and skipped, so the remaining entries
                // still load.
                Logger2.log(linkString0(maskC, siteSeedLongC) + host
                    + linkString1(siteSeedInt, stringKey ^ errorLogKey) + entry, ex);
            }
        }
    }

    public void addHosts(String[] hosts) {
        // Like setHosts, this clears first, so the array replaces the list instead of extending
        // it.
        entries.clear();
        for (String entry : hosts) {
            try {
                entries.add(new IpRangeMatcher(entry));
            } catch (UnknownHostException ex) {
                // The int arguments work out to 2 & -1 = 2 and 3 & -1 = 3, from the values set in
                // the static initializer.
                Logger2.log(linkString2(siteOffsetA & siteKeyA, siteSeedLongA) + host
                    + linkString3(siteMaskD & siteMaskB, siteSeedLongB) + entry, ex);
            }
        }
    }

    public boolean isBlocked(InetAddress address) {
        String textAddress = AddressCodec.toAddressString(address);
        // blockedResult is Integer.reverse(Integer.MIN_VALUE) = 1, so a cached address returns
        // true without scanning the entries.
        if (cachedAddresses.contains(textAddress)) {
            return blockedResult != 0;
        }

        // allowedResult is 0, so an unmatched address returns false and is not cached, which means
        // it is scanned again on every call.
        if (!matchesAnyEntry(address)) {
            return allowedResult != 0;
        }

        // newEntryResult is 65536 rotated right by 16 (208 mod 32), which is 1, so the first match
        // is cached and returns true.
        cachedAddresses.add(textAddress);
        return newEntryResult != 0;
    }

    // Decrypts the cipher key and loads the encoded string table.
    private static void fillServiceTables() {
        try {
            keyHigh = -9169870172003831424L;
            // The seed comes from keyHigh and is split big-endian into the eight-byte DES key
            // below.
            long seed = keyHigh ^ 0x29b3c3694c70fa63L;

            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));

            byte[] keyBytes = new byte[8];
            // Byte k is (seed << 8k) >>> 56, the k-th byte from the top; for example, seed
            // 0x0102030405060708 gives the bytes 01 through 08.
            keyBytes[0] = (byte)(seed >>> 56);
            for (int shift = 1; shift < 8; shift++) {
                keyBytes[shift] = (byte)(seed << shift * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));

            // rounds is 1, so the loop runs only r = 0, and case 0 fills all four slots of
            // encodedStrings, whose length is 4.
            int rounds = 1;
            for (int r = 0; r < rounds; r++) {
                switch (r) {
                    case 0: {
                        encodedStrings[0] = CipherTextVault.decode("", (byte) 59, 66);
                        encodedStrings[1] = CipherTextStore.decode("", (byte) 59, 69);
                        encodedStrings[2] = CipherTextPool.decode("", (byte) 59, 66);
                        encodedStrings[3] = CipherTextBank.decode("", (byte) 59, 68);
                        break;
                    }
                    case 1: {
                        encodedStrings[0] = CipherTextArchive.decode("", (byte) 59, 70);
                        encodedStrings[1] = CipherTextLedger.decode("", (byte) 59, 67);
                        encodedStrings[2] = CipherTextRegistry.decode("", (byte) 59, 67);
                        encodedStrings[3] = CipherTextDepot.decode("", (byte) 59, 68);
                        break;
                    }
                    case 2: {
                        encodedStrings[0] = CipherTextRegistry.decode("", (byte) 59, 67);
                        break;
                    }
                    case 4: {
                        encodedStrings[0] = CipherTextReserve.decode("", (byte) 59, 70);
                        break;
                    }
                    default:
                        break;
                }
            }
        } catch (Throwable t) {
            // Any failure, checked or not, is rethrown unchanged, so it aborts the static
            // initializer and with it class initialization.
            throw sneakyThrow(t);
        }
    }

    private boolean matchesAnyEntry(InetAddress address) {
        for (IpRangeMatcher entry : entries) {
            if (entry.matches(address)) {
                // matchedResult is 1, so the first matching entry gives true. unknownHostResult is
                // 0, so a scan with no match, including one over an empty list, gives false.
                return matchedResult != 0;
            }
        }
        return unknownHostResult != 0;
    }

    // Decrypts the table entry at the given index once and caches it.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is mixed with two constants. It only matters on the first call for an
        // index, because later calls return the cached string.
        long seed = key ^ 0x67L ^ 0x29b3c3694c70fa63L;

        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Only a failure to obtain the cipher or the key factory becomes an unchecked
                // exception. Failures from init and doFinal propagate as the declared checked
                // exceptions.
                throw new RuntimeException(MessageCatalogT.decode("", (byte) 83, 65));
            }
            byte[] buffer = new byte[8];
            buffer[0] = (byte)(seed >>> 56);
            for (int shift = 1; shift < 8; shift++) {
                buffer[shift] = (byte)(seed << shift * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(buffer)),
                    new IvParameterSpec(new byte[8]));
            // The entry is Base64-decoded, decrypted, read as UTF-8 and stored at the same index.
            // Both tables have length 4, so an index outside 0 to 3 throws
            // ArrayIndexOutOfBoundsException.
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    /**
     * Takes (Lookup, String, MethodType) like bootstrapType. It finds a static method of this
     * class under a name built from bytes, typed by a decoded descriptor, and adapts it with
     * asType to the requested type. Any failure becomes a RuntimeException that carries the
     * requested name and type.
     */
    private static Object create(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            MethodHandle method = lookup.findStatic(
                    AddressFilter.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(MessageCatalogB.decode("", (byte) 88, 66), AddressFilter.class.getClassLoader()));
            return new MutableCallSite(method.asType(type));
        } catch (Exception e) {
            throw new RuntimeException(DescriptorStringDecoder.decode("", (byte) 88, 70) + name + MessageCatalogP.decode("", (byte) 88, 69) + type.toString(), e);
        }
    }

    /**
     * The cast to the erased T lets a checked Throwable escape without a throws clause. The
     * RuntimeException return type lets callers write throw sneakyThrow(t), so the compiler sees
     * that the path ends.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String linkString0(int mask, long keyMix) {
        // Cell 0 belongs to this site. The first caller links it, and a LinkageError is cached in
        // its place, so get rethrows that error on every later call instead of relinking.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact requires the exact call type (int, long)String, which matches siteType.
            // The String cast is part of that type, and without it the call throws
            // WrongMethodTypeException.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(mask, keyMix);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * The bootstrap method is resolved once into cell 1. A reflective failure is converted by
     * failure into a LinkageError, so it can be cached the same way as other link errors.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(AddressFilter.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType siteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Follows the same pattern as linkString0 with cell 2; linkString2 and linkString3 use cells 3
     * and 4.
     */
    private static String linkString1(int mask, long keyMix) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(mask, keyMix);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String linkString2(int mask, long keyMix) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(mask, keyMix);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String linkString3(int mask, long keyMix) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(mask, keyMix);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Caches each linked call site, or the linkage error, so that it is resolved only once.
    private static final class Linkage {
        /**
         * Five cells: 0, 2, 3 and 4 hold the string call sites, and 1 holds the bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet stores only into an empty cell and the cell is then read back, so
            // threads that race all use the first stored Linkage, even if each built its own.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                // A stored error is rethrown on every call, so a failed link is never retried.
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // The arguments are (lookup, name, type), and arguments[2] is the site type that
                // the target must equal. Errors pass through unwrapped, and anything else is
                // wrapped in BootstrapMethodError.
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // Requires a bootstrap with at least two parameters whose first is Lookup. The
                // bootstrap result is passed through identity of the class in arguments[2], which
                // converts it to that type.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A cause that is already a LinkageError is returned as is. Otherwise the default
            // IncompatibleClassChangeError is replaced according to the reflective exception type.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            // The cause is the original cause, or the exception itself when it has none.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // Uses the same erased-cast rethrow as sneakyThrow, so checked exceptions from
            // invokeExact reach the caller unchanged.
            throw (T) thrown;
        }
    }

    private static long keyHigh;
    private static int siteSeedInt;
    private static int unknownHostResult;
    private static int siteOffsetA;
    private static long siteSeedLongA;
    private static int siteMaskB;
    private static int siteKeyA;
    private static long errorLogKey;
    private static int blockedResult;
    private static int maskC = Integer.reverse(0);
    private static int matchedResult;
    private static long siteSeedLongB;
    private static int siteMaskD;
    private static int allowedResult;
    private static int newEntryResult;
    private static String[] encodedStrings;
    private static long stringKey;
    private static String[] decodedStrings;
    private static long siteSeedLongC = Long.reverse(-1761115787767546623L);
    private static int encodedCount;
    private static int decodedCount;

    static {
        // siteSeedInt is Integer.reverse(Integer.MIN_VALUE) = 1.
        siteSeedInt = Integer.reverse(Integer.MIN_VALUE);
        stringKey = Long.reverse(112381657218579713L);
        errorLogKey = Long.reverse(-1873497444986126336L);
        // Java masks int shift distances to 5 bits, so 177 becomes 17 and -177 becomes 15. 262144
        // >>> 17 = 2 and 262144 << 15 overflows to 0, so the result is 2.
        siteOffsetA = 262144 >>> 177 | 262144 << -177;
        siteKeyA = Integer.reverse(-1);
        siteSeedLongA = Long.reverse(-1761115787767546623L);
        siteMaskD = Integer.reverse(-1073741824);
        siteMaskB = Integer.reverse(-1);
        siteSeedLongB = Long.reverse(-1761115787767546623L);
        blockedResult = Integer.reverse(Integer.MIN_VALUE);
        allowedResult = Integer.reverse(0);
        // Both shifts are by 16, so 65536 >>> 16 = 1 and 65536 << 16 overflows to 0, which gives
        // 1.
        newEntryResult = 65536 >>> 208 | 65536 << ~208 + 1;
        matchedResult = Integer.reverse(Integer.MIN_VALUE);
        unknownHostResult = (0 >>> 112 | 0 << ~112 + 1) & ~0;
        // Reversing bit 29 of 536870912 moves it to bit 2, so decodedCount is 4.
        decodedCount = Integer.reverse(536870912);
        // 8 >>> 1 = 4, and 8 << 31 overflows to 0, so encodedCount is 4 as well and the two tables
        // line up index for index.
        encodedCount = (8 >>> 161 | 8 << -161) & ~0;
        decodedStrings = new String[decodedCount];
        encodedStrings = new String[encodedCount];
        // Must run after both arrays are allocated, because fillServiceTables writes into
        // encodedStrings.
        fillServiceTables();
    }

}
