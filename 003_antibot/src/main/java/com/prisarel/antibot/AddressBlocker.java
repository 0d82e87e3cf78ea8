/*
 * Decides whether an InetAddress is blocked by testing it against matchers built from host
 * strings, and caches the formatted form of each address that matched. setHosts or setHostArray
 * replace the matcher list, and entries that fail to load are logged and skipped. The warning text
 * comes from a table of encrypted strings filled in the static block and decrypted lazily by
 * a(int, long). That method is reached through call sites and a bootstrap handle that are linked
 * on first use and cached in CallSiteLinkage cells. The static block must finish setting the
 * counters and tables before any warning can be built.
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
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class AddressBlocker {

    /**
     * Used only to name this blocker inside the warnings logged by setHosts and setHostArray.
     */
    @Getter
    private final String host;
    /**
     * Copy-on-write, so the loop in matchesAny walks a snapshot while setHosts or setHostArray
     * replaces the contents.
     */
    private final List<AddressMatcher> entries = new CopyOnWriteArrayList<>();
    /**
     * Holds only addresses that matched, so an address that does not match is checked against
     * every entry on each call; the set is not cleared when the host list changes.
     */
    private final Set<String> resolved = new HashSet<>();

    /**
     * The int and long statics are set once in the static block and only read afterwards; each
     * index, key and mask group feeds one warning-text lookup, with key and mask XORed at the
     * call.
     */
    private static int arrayArgCount;
    private static int hostsPrefixIndex = (0 >>> 85 | 0 << -85) & ~0;
    private static int hostsMiddleIndex;
    private static String[] encrypted;
    private static long arrayPrefixMask;
    private static String[] decrypted;
    private static int encryptedCount;
    private static long arrayMiddleMask;
    private static int matchedResult;
    private static long arrayPrefixKey;
    private static long hostsMiddleMask;
    private static long seed;
    private static int addedResult;
    private static int arrayPrefixIndex;
    private static int cachedResult;
    private static long arrayMiddleKey;
    private static int rejectedResult;
    private static int unmatchedResult;
    private static int hostsArgCount;
    private static int decryptedCount;
    private static int arrayMiddleIndex;
    private static long hostsMiddleKey;
    private static long hostsPrefixMask;
    private static long hostsPrefixKey = Long.reverse(-2856501761708117449L);

    static {
        hostsPrefixMask = Long.reverse(-7349874591868649472L);
        // 8192 is 2^13: >>> 141 shifts by 141 mod 32 = 13, giving 1, and << -141 shifts by 19,
        // overflowing to 0, so hostsMiddleIndex is 1.
        hostsMiddleIndex = 8192 >>> 141 | 8192 << -141;
        hostsMiddleKey = Long.reverse(-2856501761708117449L);
        hostsMiddleMask = Long.reverse(-7349874591868649472L);
        hostsArgCount = 0 >>> 77 | 0 << -77;
        // Reversing bit 30 moves it to bit 1, so arrayPrefixIndex is 2.
        arrayPrefixIndex = Integer.reverse(1073741824);
        arrayPrefixKey = Long.reverse(-2856501761708117449L);
        arrayPrefixMask = Long.reverse(-7349874591868649472L);
        // 25165824 is 3·2^23: >>> 23 gives 3, and << 9 pushes it past bit 31 to 0, so
        // arrayMiddleIndex is 3.
        arrayMiddleIndex = 25165824 >>> 23 | 25165824 << -23;
        arrayMiddleKey = Long.reverse(-2856501761708117449L);
        arrayMiddleMask = Long.reverse(-7349874591868649472L);
        arrayArgCount = Integer.reverse(0);
        // Only the low five bits of a shift count are used: 32 >>> 5 is 1 and 32 << 27 overflows
        // to 0, so cachedResult is 1 and a cached address reports blocked.
        cachedResult = 32 >>> 197 | 32 << -197;
        rejectedResult = Integer.reverse(0);
        // ~128 + 1 is -128, so both shifts are by 0 and addedResult is 1.
        addedResult = 1 >>> 128 | 1 << ~128 + 1;
        // 2 >>> 1 is 1 and 2 << 31 overflows to 0, so matchedResult is 1; rejectedResult and
        // unmatchedResult are 0, so those paths return false.
        matchedResult = 2 >>> 161 | 2 << ~161 + 1;
        unmatchedResult = 0 >>> 56 | 0 << ~56 + 1;
        // Reversing bit 29 gives bit 2, so both string tables have four slots, matching indices 0
        // to 3 used below.
        decryptedCount = Integer.reverse(536870912);
        encryptedCount = Integer.reverse(536870912);
        decrypted = new String[decryptedCount];
        encrypted = new String[encryptedCount];
        // Must follow the array allocation, because it writes into encrypted.
        loadEncryptedStrings();
    }

    // Fills the encrypted string table that a(int, long) decrypts on demand.
    private static void loadEncryptedStrings() {
        try {
            seed = -1419697539538101733L;
            long key = seed ^ 0xcf5c950b91e2f18fL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));
            // The long is split into eight bytes, most significant first: byte 0 is bits 63 to 56,
            // and for i = 1 shifting left by 8 then unsigned right by 56 yields bits 55 to 48, and
            // so on.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE; the IV is eight zero bytes.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // With rounds at 1, only case 0 runs.
            int rounds = 1;
            for (int round = 0; round < rounds; round++) {
                switch (round) {
                    case 0:
                        encrypted[0] = SecretText.decode("",
                                (byte) 106, 70);
                        encrypted[1] = StringTable.decode("",
                                (byte) 106, 66);
                        encrypted[2] = TextCipher.decode("",
                                (byte) 106, 67);
                        encrypted[3] = CharTable.decode("",
                                (byte) 106, 68);
                        break;
                    case 1:
                        encrypted[0] = ShiftedText.decode("",
                                (byte) 106, 67);
                        encrypted[1] = MaskedText.decode("",
                                (byte) 106, 68);
                        encrypted[2] = EncodedText.decode("",
                                (byte) 106, 66);
                        encrypted[3] = PackedText.decode("",
                                (byte) 106, 65);
                        break;
                    case 2:
                        encrypted[0] = StringTable.decode("",
                                (byte) 106, 66);
                        break;
                    case 4:
                        encrypted[0] = ShiftedText.decodeAlternate("",
                                (byte) 106, 69);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Rethrows any failure unchanged, checked or not, so class initialization fails with
            // it.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Returns true when the address was matched earlier or matches an entry now; the formatted
     * text is the cache key, so addresses that format alike share one answer.
     */
    public boolean isBlocked(InetAddress inetAddress) {
        String formatted = AddressFormatter.formatAddress(inetAddress);
        if (resolved.contains(formatted)) {
            return cachedResult != 0;
        }
        // Only a match is cached, so an address stays reported as blocked even after a later
        // setHosts drops the entry that matched it.
        if (matchesAny(inetAddress)) {
            resolved.add(formatted);
            return addedResult != 0;
        }
        return rejectedResult != 0;
    }

    private boolean matchesAny(InetAddress inetAddress) {
        // The first matching entry ends the loop; an empty list yields false.
        for (AddressMatcher entry : entries) {
            if (entry.matches(inetAddress)) {
                return matchedResult != 0;
            }
        }
        return unmatchedResult != 0;
    }

    public void setHosts(Set<String> hosts) {
        // Because the list is cleared first, isBlocked calls during the loop may see only part of
        // the new list; duplicate hosts give duplicate matchers.
        entries.clear();
        for (String address : hosts) {
            try {
                AddressMatcher matcher = new AddressMatcher(address);
                entries.add(matcher);
            } catch (UnknownHostException e) {
                // Builds the warning as table text at index 0, then host, then table text at index
                // 1, then the failing address; the argument array is empty because hostsArgCount
                // is 0.
                Logger2.warn(hostsMessageStart(hostsPrefixIndex, hostsPrefixKey ^ hostsPrefixMask) + host
                        + hostsMessageMiddle(hostsMiddleIndex, hostsMiddleKey ^ hostsMiddleMask) + address, e,
                        new Object[hostsArgCount]);
            }
        }
    }

    // Bootstrap for the string call sites; links them to a(int, long).
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // Wraps a static method of this class in a MutableCallSite, adapted with asType to the
            // requested type; if the lookup fails, a RuntimeException carries the site name and
            // type.
            return new MutableCallSite(lookup.findStatic(AddressBlocker.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorText.decode("",
                    (byte) 55, 70), AddressBlocker.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(DescriptorText.decode("",
                    (byte) 55, 70) + name + MessageText.decode("", (byte) 55, 66)
                    + type.toString(), e);
        }
    }

    // Decrypts the string at the given index once and caches it.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is XORed with two fixed constants, so each index and key pair must
        // match the key that encrypted[index] was made with.
        long derivedKey = key ^ 0x59L ^ 0xcf5c950b91e2f18fL;
        // A filled slot is returned as is; two threads arriving first may both decrypt, and each
        // stores an equal string.
        if (decrypted[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(ErrorText.decode("",
                        (byte) 121, 65));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (derivedKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (derivedKey << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The text is Base64-decoded, then DES-decrypted, and the bytes are read as UTF-8; a
            // null or malformed table entry throws here.
            decrypted[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encrypted[index])),
                    StandardCharsets.UTF_8);
        }
        return decrypted[index];
    }

    public void setHostArray(String[] hosts) {
        // Behaves like setHosts, but takes an array, and its warnings use table indices 2 and 3
        // and call-site slots 3 and 4.
        entries.clear();
        for (String address : hosts) {
            try {
                AddressMatcher matcher = new AddressMatcher(address);
                entries.add(matcher);
            } catch (UnknownHostException e) {
                Logger2.warn(arrayMessageStart(arrayPrefixIndex, arrayPrefixKey ^ arrayPrefixMask) + host
                        + arrayMessageMiddle(arrayMiddleIndex, arrayMiddleKey ^ arrayMiddleMask) + address, e,
                        new Object[arrayArgCount]);
            }
        }
    }

    /**
     * The cast to T is erased, so a checked exception passes without being declared; the return
     * type lets callers write throw.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String hostsMessageStart(int index, long key) {
        // Slot 0 holds this method's call site: the first call links it, and later calls reuse it.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(0,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the call to match (int, long) returning String exactly, which is
            // why the result is cast to String.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Slot 1 caches the bootstrap handle shared by all four string sites.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1,
                        MethodHandles.lookup().findStatic(AddressBlocker.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                // Reflective failures are turned into the matching LinkageError before they are
                // cached.
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        // Lookup, String and MethodType returning Object, the shape of bootstrap.
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType siteType() {
        Class<?>[] parameters = {int.class, long.class};
        // int and long returning String, the shape of a and of the four message methods.
        return MethodType.methodType(String.class, parameters);
    }

    private static String hostsMessageMiddle(int index, long key) {
        // Same steps as hostsMessageStart, using slot 2.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String arrayMessageStart(int index, long key) {
        // Same steps, using slot 3.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(3,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String arrayMessageMiddle(int index, long key) {
        // Same steps, using slot 4.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(4,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    // Lazily linked call sites and method handles, one cell each.
    private static final class CallSiteLinkage {

        /**
         * Five cells: 0, 2, 3 and 4 for call sites, 1 for the bootstrap handle.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int index, Object value, LinkageError error) {
            // compareAndSet keeps the first value stored; a thread that loses gets the winner's
            // cell, so all callers share one linkage.
            cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
            return cells.get(index);
        }

        Object get() {
            // A stored failure is rethrown on every access.
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * args are lookup, name and type; the result must be a CallSite whose target type equals
         * args[2].
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object made = bootstrap.invokeWithArguments(args);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                // Requires at least two bootstrap parameters with Lookup first; the identity
                // handle for the args[2] class then casts the bootstrap result to that type.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            // An existing LinkageError cause is reused; otherwise the exception type picks the
            // error, defaulting to IncompatibleClassChangeError.
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                error = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(e.getMessage());
            }
            // The cause becomes the original cause if there is one, else the exception itself.
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
