/*
 * Parses a blacklist entry, either a single IP address or an address with a prefix length after a
 * delimiter, and tests whether a given InetAddress falls inside it. The constructor resolves the
 * address and decides between exact equality and a prefix comparison of whole bytes plus one
 * masked partial byte. The strings it needs, including the delimiter and the three preset entries,
 * come from an encrypted table that loadEncryptedStrings fills once and a(int, long) decrypts on
 * demand. Each decode helper links a call site through the handle from bootstrapHandle on first
 * use and caches that result, or its linkage error, in a shared six-slot array.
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

public class BlacklistEntry {
    /**
     * True when no prefix was given or the prefix covers the whole address (32 bits for IPv4, 128
     * for IPv6); matches then uses plain equality.
     */
    private final boolean exact;
    /**
     * Count of leading bytes compared in full, or -1 for exact entries; a /20 entry gives 20 / 8 =
     * 2.
     */
    private final int prefixLength;
    private final InetAddress entryAddress;
    /**
     * Prefix length as parsed, or -1 when the entry has no prefix part; no range check is applied.
     */
    private final int prefixBits;

    // Key passed to the string call sites.
    private static final long STRING_KEY = Long.reverse(6786743546879965346L);

    /**
     * Decrypted strings by index; a null slot means that index has not been decrypted yet.
     */
    private static final String[] decryptedCache = new String[5];
    /**
     * Base64 ciphertexts, indexed the same way as decryptedCache.
     */
    private static final String[] encryptedStrings = new String[5];
    private static long keySeed;

    // Built-in entries whose addresses are decoded while the class loads.
    public static final BlacklistEntry PRESET_FIRST;
    public static final BlacklistEntry PRESET_SECOND;
    public static final BlacklistEntry PRESET_THIRD;

    static {
        // Must run before the presets are built, because each constructor call reads the table
        // through decodeSplitDelimiter.
        loadEncryptedStrings();
        try {
            PRESET_FIRST = new BlacklistEntry(decodeFirstPreset(2, STRING_KEY));
            // This preset is decoded with a key derived from a different constant than STRING_KEY.
            PRESET_SECOND = new BlacklistEntry(decodeSecondPreset(3, Long.reverse(-3589549994581657438L) ^ 9L));
            PRESET_THIRD = new BlacklistEntry(decodeThirdPreset(4, STRING_KEY));
        } catch (UnknownHostException e) {
            // A preset that cannot be resolved makes class initialization fail.
            throw new RuntimeException(e);
        }
    }

    public BlacklistEntry(String entry) throws UnknownHostException {
        String address;
        // An entry with one delimiter splits into two parts; any other result means the whole
        // entry is read as an address, and a non-numeric prefix makes parseInt throw
        // NumberFormatException.
        String[] split = entry.split(decodeSplitDelimiter(0, STRING_KEY));
        if (split.length == 2) {
            address = split[0];
            this.prefixBits = Integer.parseInt(split[1]);
        } else {
            address = entry;
            this.prefixBits = -1;
        }
        // Throws UnknownHostException when the address cannot be resolved.
        this.entryAddress = InetAddress.getByName(address);
        if (this.entryAddress instanceof Inet4Address) {
            this.exact = split.length != 2 || this.prefixBits == 32;
        } else {
            if (!(this.entryAddress instanceof Inet6Address)) {
                // Only IPv4 and IPv6 addresses are accepted; the message is followed by the
                // runtime class name.
                throw new IllegalArgumentException(decodeInvalidTypeMessage(1, STRING_KEY)
                        + this.entryAddress.getClass().getCanonicalName());
            }
            this.exact = split.length != 2 || this.prefixBits == 128;
        }
        // Integer division drops the partial byte, which matches handles through its mask.
        this.prefixLength = this.exact ? -1 : this.prefixBits / 8;
    }

    /**
     * Addresses of different families never match, and exact entries need full equality.
     */
    public boolean matches(InetAddress input) {
        if (!entryAddress.getClass().equals(input.getClass())) {
            return false;
        } else if (exact) {
            return input.equals(entryAddress);
        }
        byte[] bytesInput = input.getAddress();
        byte[] bytesEntry = entryAddress.getAddress();

        // Mask for the bits of the prefix that fall into the last, partial byte.
        byte remaining = (byte) (0xFF00 >> (this.prefixBits & 7));

        // For a /20 entry, prefixLength is 2 and 20 & 7 = 4, so 0xFF00 >> 4 = 0x0FF0, which casts
        // to the byte 0xF0: the first two bytes must be equal and then the top four bits of the
        // third. For /16, 16 & 7 = 0 and the cast gives 0, so only whole bytes are compared.
        for (int i = 0; i < this.prefixLength; i++) {
            if (bytesInput.length < i || bytesEntry.length < i) {
                return false;
            }
            if (bytesInput[i] != bytesEntry[i]) {
                return false;
            }
        }

        // A zero mask means the prefix is a multiple of 8 and the whole-byte loop has decided the
        // result.
        if (remaining != 0) {
            return (bytesInput[this.prefixLength] & remaining) == (bytesEntry[this.prefixLength] & remaining);
        }
        return true;
    }

    // Decrypts and caches the string at the given index; looked up by the name "a" from the bootstrap method.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is mixed with two constants before it becomes the DES key.
        long mixedKey = key ^ 9L ^ 0x49c1d7aaa8d6d439L;
        // Decryption happens once per index; later calls return the cached string.
        if (decryptedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoder3.decode("", (byte) 54, 70));
            }
            // Big-endian split of the mixed key: shifting left by 8 * i and then unsigned right by
            // 56 isolates byte i, so keyBytes[1] holds bits 55 to 48.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (mixedKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (mixedKey << i * 8 >>> 56);
            }
            // The IV is eight zero bytes.
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));
            // Steps run in this order: Base64 decode, decrypt, then read the plaintext as UTF-8.
            decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])),
                    StandardCharsets.UTF_8);
        }
        return decryptedCache[index];
    }

    // Fills the table of encrypted strings.
    private static void loadEncryptedStrings() {
        try {
            keySeed = 4980469546450875507L;
            // Derives a DES key the same way a(int, long) does.
            long mixedKey = keySeed ^ 0x49c1d7aaa8d6d439L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (mixedKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (mixedKey << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));
            int count = 1;
            for (int step = 0; step < count; step++) {
                switch (step) {
                    case 0:
                        // Step 0 fills all five slots of the table.
                        encryptedStrings[0] = StringDecoder1.decode("", (byte) 99, 65);
                        encryptedStrings[1] = StringDecoder2.decode("", (byte) 99, 70);
                        encryptedStrings[2] = StringDecoder4.decode("", (byte) 99, 67);
                        encryptedStrings[3] = StringDecoder5.decode("", (byte) 99, 67);
                        encryptedStrings[4] = StringDecoder6.decode("", (byte) 99, 67);
                        break;
                    case 1:
                        encryptedStrings[0] = StringDecoder7.decode("", (byte) 99, 70);
                        encryptedStrings[1] = StringDecoder8.decode("", (byte) 99, 68);
                        encryptedStrings[2] = StringDecoder9.decode("", (byte) 99, 66);
                        encryptedStrings[3] = StringDecoder10.decode("", (byte) 99, 65);
                        encryptedStrings[4] = StringDecoder11.decode("", (byte) 99, 68);
                        break;
                    case 2:
                        encryptedStrings[0] = StringDecoder12.decode("", (byte) 99, 68);
                        break;
                    case 4:
                        encryptedStrings[0] = StringDecoder4.decodeAlternate("", (byte) 99, 69);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Rethrows the original throwable unchanged; during class loading the JVM wraps
            // anything that is not an Error in ExceptionInInitializerError.
            throw sneakyThrow(thrown);
        }
    }

    // Bootstrap for the string call sites: binds them to a(int, long).
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // The found handle is adapted to the site's requested type with asType and wrapped in
            // a MutableCallSite; a failed lookup is reported with the requested name and type.
            return new MutableCallSite(lookup.findStatic(BlacklistEntry.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecoder7.decodeAlternate("", (byte) 113, 69),
                            BlacklistEntry.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            throw new RuntimeException(StringDecoder13.decode("", (byte) 113, 70) + name
                    + StringDecoder14.decode("", (byte) 113, 66) + type.toString(), e);
        }
    }

    /**
     * The unchecked cast to T is erased, so the original throwable propagates without being
     * declared; the RuntimeException return type lets callers write "throw sneakyThrow(...)".
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Result of one linkage attempt, either a value or a LinkageError; slot 1 of CELLS holds the
     * bootstrap handle and slots 0, 2, 3, 4 and 5 hold one call site each.
     */
    static class BootstrapLinkage {
        static final AtomicReferenceArray<BootstrapLinkage> CELLS = new AtomicReferenceArray<>(6);
        final Object VALUE;
        final LinkageError ERROR;

        BootstrapLinkage(Object value, LinkageError error) {
            this.VALUE = value;
            this.ERROR = error;
        }

        /**
         * compareAndSet stores only into an empty slot, so concurrent first callers all get back
         * whichever record was stored first.
         */
        static BootstrapLinkage keep(int cell, Object value, LinkageError error) {
            CELLS.compareAndSet(cell, null, new BootstrapLinkage(value, error));
            return CELLS.get(cell);
        }

        /**
         * A stored error is rethrown on every call, so a failed linkage fails the same way each
         * time.
         */
        Object get() {
            if (ERROR != null) {
                throw ERROR;
            }
            return VALUE;
        }

        /**
         * Invokes the bootstrap with (lookup, name, type); arguments[2] must be the expected
         * MethodType, and the result must be a CallSite whose target has exactly that type.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Requires a bootstrap whose first parameter is a Lookup and that takes at least two
         * parameters; the result passes through an identity handle typed by arguments[2], which
         * checks it against that class.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * A cause that is already a LinkageError is returned as is; otherwise the exception type
         * chooses the error, with IncompatibleClassChangeError as the default, and the cause is
         * attached.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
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
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as sneakyThrow, used by the decode helpers so errors from the
         * call-site target keep their original type.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    /**
     * Uses slot 0 and links on the first call only; invokeExact needs the target type to be
     * exactly (int, long)String, which site checked when the site was made.
     */
    private static String decodeFirstPreset(int index, long key) {
        BootstrapLinkage linked = BootstrapLinkage.CELLS.get(0);
        if (linked == null) {
            try {
                linked = BootstrapLinkage.keep(0,
                        BootstrapLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = BootstrapLinkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw BootstrapLinkage.pass(thrown);
        }
    }

    /**
     * Caches the bootstrap handle in slot 1, turning a reflective lookup failure into the matching
     * LinkageError through failure.
     */
    private static MethodHandle bootstrapHandle() {
        BootstrapLinkage linked = BootstrapLinkage.CELLS.get(1);
        if (linked == null) {
            try {
                MethodHandle handle = MethodHandles.lookup().findStatic(BlacklistEntry.class, "", bootstrapType());
                linked = BootstrapLinkage.keep(1, handle, null);
            } catch (LinkageError error) {
                linked = BootstrapLinkage.keep(1, null, error);
            } catch (ReflectiveOperationException error) {
                linked = BootstrapLinkage.keep(1, null, BootstrapLinkage.failure(error));
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Signature (Lookup, String, MethodType)Object, the shape that bootstrap(...) declares.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class<?>[3];
        parameters[0] = MethodHandles.Lookup.class;
        parameters[1] = String.class;
        parameters[2] = MethodType.class;
        MethodType type = MethodType.methodType(Object.class, parameters);
        return type;
    }

    /**
     * Signature (int, long)String, the same as a(int, long), so the adapted call site can be
     * invoked exactly.
     */
    private static MethodType stringSiteType() {
        Class<?>[] parameters = new Class<?>[2];
        parameters[0] = Integer.TYPE;
        parameters[1] = Long.TYPE;
        MethodType type = MethodType.methodType(String.class, parameters);
        return type;
    }

    /**
     * Same linking pattern as decodeFirstPreset, using slot 2.
     */
    private static String decodeSecondPreset(int index, long key) {
        BootstrapLinkage linked = BootstrapLinkage.CELLS.get(2);
        if (linked == null) {
            try {
                linked = BootstrapLinkage.keep(2,
                        BootstrapLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = BootstrapLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw BootstrapLinkage.pass(thrown);
        }
    }

    /**
     * Same linking pattern, using slot 3.
     */
    private static String decodeThirdPreset(int index, long key) {
        BootstrapLinkage linked = BootstrapLinkage.CELLS.get(3);
        if (linked == null) {
            try {
                linked = BootstrapLinkage.keep(3,
                        BootstrapLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = BootstrapLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw BootstrapLinkage.pass(thrown);
        }
    }

    /**
     * Same linking pattern, using slot 4; the constructor calls it for every entry.
     */
    private static String decodeSplitDelimiter(int index, long key) {
        BootstrapLinkage linked = BootstrapLinkage.CELLS.get(4);
        if (linked == null) {
            try {
                linked = BootstrapLinkage.keep(4,
                        BootstrapLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = BootstrapLinkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw BootstrapLinkage.pass(thrown);
        }
    }

    /**
     * Same linking pattern, using slot 5; it runs only when the constructor rejects an address
     * type.
     */
    private static String decodeInvalidTypeMessage(int index, long key) {
        BootstrapLinkage linked = BootstrapLinkage.CELLS.get(5);
        if (linked == null) {
            try {
                linked = BootstrapLinkage.keep(5,
                        BootstrapLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = BootstrapLinkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw BootstrapLinkage.pass(thrown);
        }
    }
}
