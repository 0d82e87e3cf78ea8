/*
 * Represents a server version as three integers, offers fixed constants from 1.8 up to 26.0, and
 * works out the running server's version once, during class initialization, from
 * Bukkit.getVersion(). Versions compare on major, then minor, then patch. The marker, separators
 * and error texts used while parsing and printing come from ten Base64 strings held in
 * encryptedStrings. Each accessor method lazily links a call site through bootstrap to the static
 * method a, which decrypts its slot on first use and caches the result in decryptedStrings. The
 * static block must run loadEncryptedStrings before any accessor, because a reads the slots that
 * call fills.
 */
package com.prisarel.antibot;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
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

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;

import org.bukkit.Bukkit;

/**
 * Lombok generates getMajor, getMinor and getPatch, equals and hashCode over the three instance
 * fields only (static fields are excluded), and a private constructor taking major, minor and
 * patch in declaration order, so outside code can only reach the constants and getCurrent.
 */
@Getter
@EqualsAndHashCode
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class MinecraftVersion {
    /**
     * Per-slot cache filled by a on first request; a null entry means the slot has not been
     * decrypted yet.
     */
    private static String[] decryptedStrings;
    /**
     * Base64 ciphertexts indexed 0 to 9, filled by loadEncryptedStrings and decoded on demand by
     * a.
     */
    private static String[] encryptedStrings;

    /**
     * Assigned inside loadEncryptedStrings and only read there to derive that method's key.
     */
    private static long keySeed;

    // Seeds passed to the string decryption call sites
    private static final long SEED_A = Long.reverse(-9200911330223810953L);
    private static final long SEED_B = Long.reverse(8813487179258173047L) ^ Long.reverse(-432345564227567616L);

    public static final MinecraftVersion V26_0;
    public static final MinecraftVersion V1_21_7;
    public static final MinecraftVersion V1_20_6;
    public static final MinecraftVersion V1_20_2;
    public static final MinecraftVersion V1_20;
    public static final MinecraftVersion V1_19_4;
    public static final MinecraftVersion V1_19_3;
    public static final MinecraftVersion V1_19;
    public static final MinecraftVersion V1_18;
    public static final MinecraftVersion V1_17;
    public static final MinecraftVersion V1_16;
    public static final MinecraftVersion V1_15;
    public static final MinecraftVersion V1_14;
    public static final MinecraftVersion V1_13;
    public static final MinecraftVersion V1_12;
    public static final MinecraftVersion V1_11;
    public static final MinecraftVersion V1_10;
    public static final MinecraftVersion V1_9;
    public static final MinecraftVersion V1_8;

    /**
     * Parsed from the server's version string in the static block; if parsing fails, class
     * initialization fails and the class cannot be used.
     */
    private static final MinecraftVersion CURRENT;

    static {
        // Both arrays must exist before loadEncryptedStrings writes into them and before any
        // accessor reaches a, so this step comes first.
        decryptedStrings = new String[10];
        encryptedStrings = new String[10];
        loadEncryptedStrings();
        V26_0 = of(26, 0, 0);
        V1_21_7 = of(1, 21, 7);
        V1_20_6 = of(1, 20, 6);
        V1_20_2 = of(1, 20, 2);
        V1_20 = of(1, 20, 0);
        V1_19_4 = of(1, 19, 4);
        V1_19_3 = of(1, 19, 3);
        V1_19 = of(1, 19, 0);
        V1_18 = of(1, 18, 0);
        V1_17 = of(1, 17, 0);
        V1_16 = of(1, 16, 0);
        V1_15 = of(1, 15, 0);
        V1_14 = of(1, 14, 0);
        V1_13 = of(1, 13, 0);
        V1_12 = of(1, 12, 0);
        V1_11 = of(1, 11, 0);
        V1_10 = of(1, 10, 0);
        V1_9 = of(1, 9, 0);
        V1_8 = of(1, 8, 0);

        // Parse the running server version out of Bukkit's version string
        String version = Bukkit.getVersion();
        // Everything before the marker is dropped; a version string without it is rejected below,
        // with the whole string appended to the message.
        String marker = versionMarker(2, SEED_B);
        int markerIndex = version.indexOf(marker);
        if (markerIndex == -1) {
            throw new IllegalArgumentException(missingMarkerMessage(3, SEED_A) + version);
        }
        String versionPart = version.substring(markerIndex);
        // When the end text is found, the slice between the marker and that end becomes the
        // version, and anything after the inner separator is dropped. When it is not found,
        // versionPart still begins with the marker.
        int endIndex = versionPart.indexOf(versionEnd(4, SEED_A));
        if (endIndex != -1) {
            versionPart = versionPart.substring(marker.length(), endIndex);
            // String.split treats its argument as a regular expression, so the decrypted separator
            // is matched as a pattern, not as literal text.
            String[] pieces = versionPart.split(innerSeparator(5, SEED_B));
            if (pieces.length > 1) {
                versionPart = pieces[0];
            }
        }
        // At least major and minor are required; with exactly two parts, for example {"1", "20"},
        // patch defaults to 0, giving 1.20.0.
        String[] parts = versionPart.split(partSeparator(6, SEED_B));
        if (parts.length < 2) {
            throw new IllegalArgumentException(invalidVersionMessage(7, SEED_A) + version + partCountMessage(8, SEED_A) + parts.length);
        }
        int major;
        int minor;
        int patch;
        try {
            major = Integer.parseInt(parts[0]);
            minor = Integer.parseInt(parts[1]);
            patch = parts.length >= 3 ? Integer.parseInt(parts[2]) : 0;
        } catch (NumberFormatException e) {
            // Any non-numeric part, such as a trailing suffix left on the patch, ends up here; the
            // original exception is not attached as the cause.
            throw new RuntimeException(parseFailureMessage(9, SEED_A) + version);
        }
        CURRENT = new MinecraftVersion(major, minor, patch);
    }

    /**
     * Compared field by field in isNewerThan and isOlderThan and printed by toString.
     */
    private final int major;
    private final int minor;
    private final int patch;

    // Looked up by name from the call site bootstrap
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Folds the caller's seed with two constants into the 64-bit value whose bytes form the
        // cipher key, so the same slot gives different results for different seeds.
        long key = seed ^ 0x5fL ^ 0xfadd03f0f6270763L;
        // Decrypts each slot at most once; later calls return the cached string, whatever seed
        // they pass.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // A failed cipher or key factory lookup is reported as an unchecked exception and
                // leaves the slot uncached, so the next call tries again.
                throw new RuntimeException(TextVault.reveal("", (byte) 76, 69));
            }
            // Key bytes are the big-endian bytes of the derived long
            byte[] keyBytes = new byte[8];
            // Splits key into eight big-endian bytes: shifting left by j*8 brings byte j to the
            // top and >>>56 isolates it. For key 0x0102030405060708, keyBytes becomes
            // {1,2,3,4,5,6,7,8}.
            keyBytes[0] = (byte) (key >>> 56);
            for (int j = 1; j < 8; j++) {
                keyBytes[j] = (byte) (key << j * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored slot, decrypts it, reads the plaintext as UTF-8 and caches
            // it; a bad key or padding throws and nothing is cached.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    /**
     * Fills encryptedStrings for later use by a; it runs once, from the static block, before any
     * version is parsed.
     */
    private static void loadEncryptedStrings() {
        try {
            keySeed = -1267442155436903842L;
            long key = keySeed ^ 0xfadd03f0f6270763L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int j = 1; j < 8; j++) {
                keyBytes[j] = (byte) (key << j * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int count = 1;
            for (int round = 0; round < count; round++) {
                switch (round) {
                    case 0:
                        // Each slot receives the string produced by a helper call; the slot number
                        // is what accessors later pass as their index argument.
                        encryptedStrings[0] = TextStore.expand("", (byte) 53, 70);
                        encryptedStrings[1] = TextVault.restore("", (byte) 53, 68);
                        encryptedStrings[2] = TextBank.decode("", (byte) 53, 65);
                        encryptedStrings[3] = TextArchive.reveal("", (byte) 53, 69);
                        encryptedStrings[4] = TextLedger.unpack("", (byte) 53, 66);
                        encryptedStrings[5] = TextRecords.unpack("", (byte) 53, 66);
                        encryptedStrings[6] = TextCatalog.reveal("", (byte) 53, 69);
                        encryptedStrings[7] = TextArchive.unwrap("", (byte) 53, 67);
                        encryptedStrings[8] = TextRegistry.expand("", (byte) 53, 70);
                        encryptedStrings[9] = TextLedger.decode("", (byte) 53, 65);
                        break;
                    case 1:
                        encryptedStrings[0] = TextDepot.unpack("", (byte) 53, 66);
                        encryptedStrings[1] = TextRecords.restore("", (byte) 53, 68);
                        encryptedStrings[2] = TextLibrary.reveal("", (byte) 53, 69);
                        encryptedStrings[3] = TextRegistry.reveal("", (byte) 53, 69);
                        encryptedStrings[4] = TextPool.unpack("", (byte) 53, 66);
                        encryptedStrings[5] = TextCache.decode("", (byte) 53, 65);
                        encryptedStrings[6] = TextRepository.expand("", (byte) 53, 70);
                        encryptedStrings[7] = TextArchive.unpack("", (byte) 53, 66);
                        encryptedStrings[8] = TextDepot.unpack("", (byte) 53, 66);
                        encryptedStrings[9] = TextReserve.decode("", (byte) 53, 65);
                        break;
                    case 2:
                        encryptedStrings[0] = TextCache.unwrap("", (byte) 53, 67);
                        break;
                    case 4:
                        encryptedStrings[0] = TextRegistry.decode("", (byte) 53, 65);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // sneakyThrow rethrows the original throwable unchanged, checked or not, so the static
            // initializer fails with the real cause.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Compares major, then minor, then patch, deciding at the first field that differs. For
     * example, 1.20.6 against 1.20.2 ties on major and minor and returns true because 6 > 2. Equal
     * versions return false.
     */
    public boolean isNewerThan(MinecraftVersion other) {
        if (major > other.major) return true;
        if (major < other.major) return false;
        if (minor > other.minor) return true;
        if (minor < other.minor) return false;
        return patch > other.patch;
    }

    /**
     * True when this version is equal to or newer than other, since isOlderThan is false for equal
     * versions.
     */
    public boolean isNotOlderThan(MinecraftVersion other) {
        return !isOlderThan(other);
    }

    /**
     * True when this version is equal to or older than other.
     */
    public boolean isNotNewerThan(MinecraftVersion other) {
        return !isNewerThan(other);
    }

    /**
     * Mirror of isNewerThan with the comparisons reversed; 1.19 against 1.20 returns true at the
     * minor step.
     */
    public boolean isOlderThan(MinecraftVersion other) {
        if (major < other.major) return true;
        if (major > other.major) return false;
        if (minor < other.minor) return true;
        if (minor > other.minor) return false;
        return patch < other.patch;
    }

    // Bootstrap for the decryption call sites; binds them to the static method "a"
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // Resolves a by its method descriptor and adapts it with asType to the call site's
            // type, so the handle can be invoked with invokeExact(int, long) and return a String.
            return new MutableCallSite(lookup.findStatic(MinecraftVersion.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(TextIndex.unwrap("", (byte) 103, 67),
                            MinecraftVersion.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // Any lookup or adaptation failure is wrapped with the requested name and type, and
            // the original exception is kept as the cause.
            throw new RuntimeException(TextLedger.reveal("", (byte) 103, 69) + name + TextPool.restore("", (byte) 103, 68)
                    + type.toString(), e);
        }
    }

    private static MinecraftVersion of(int major, int minor, int patch) {
        return new MinecraftVersion(major, minor, patch);
    }

    public static MinecraftVersion getCurrent() {
        return CURRENT;
    }

    @Override
    public String toString() {
        // Joins the three numbers with the separators from slots 0 and 1; both are decrypted on
        // the first call and served from the cache afterwards.
        return major + minorSeparator(0, SEED_A) + minor + patchSeparator(1, SEED_B) + patch;
    }

    /**
     * Because of erasure the cast to T is not checked at run time, so any throwable, checked ones
     * included, propagates as is; the declared RuntimeException return type only lets callers
     * write throw sneakyThrow(...).
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Links cell 0 once: the first successful link or linkage failure is stored and reused, so a
     * failure here recurs on every later call. The target then decrypts the slot named by index.
     */
    private static String versionMarker(int index, long seed) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact requires the static types to match (int, long) returning String exactly;
            // the String cast on the result is part of that match.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            // Rethrows whatever the target threw, including checked cipher exceptions, without
            // wrapping it.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 1 caches the handle of the bootstrap method shared by all accessors, or the error from
     * looking it up.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(MinecraftVersion.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                // Reflective lookup failures are turned into matching LinkageError subclasses so
                // they can be stored in the cell and rethrown by get.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // Matches the parameter list of bootstrap: lookup, name and call site type, returning
        // Object.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decryptType() {
        // The call site type every accessor uses: (int index, long seed) returning String, the
        // same shape as a.
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same linking pattern as versionMarker, using cell 2.
     */
    private static String missingMarkerMessage(int index, long seed) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same linking pattern, using cell 3.
     */
    private static String versionEnd(int index, long seed) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same linking pattern, using cell 4.
     */
    private static String innerSeparator(int index, long seed) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same linking pattern, using cell 5.
     */
    private static String partSeparator(int index, long seed) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same linking pattern, using cell 6.
     */
    private static String invalidVersionMessage(int index, long seed) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same linking pattern, using cell 7.
     */
    private static String partCountMessage(int index, long seed) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same linking pattern, using cell 8.
     */
    private static String parseFailureMessage(int index, long seed) {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same linking pattern, using cell 9; called on every toString.
     */
    private static String minorSeparator(int index, long seed) {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same linking pattern, using cell 10, the last index in the 11-cell array.
     */
    private static String patchSeparator(int index, long seed) {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Lazily linked call sites, each cell holding either its target or the linkage error
    private static final class Linkage {
        /**
         * One cell per accessor plus cell 1 for the bootstrap handle; a null cell means not linked
         * yet.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(11);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet keeps the first entry stored, so when threads race, all of them end up
            // using the same result, which is read back from the array.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A stored linkage error is thrown again on every use, so a cell never retries after
            // failing.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // Calls the bootstrap with lookup, name and type, then checks that a CallSite came
                // back and that its target type equals the requested type in arguments[2].
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                // Errors pass through unchanged; any other throwable is wrapped in
                // BootstrapMethodError, so callers only see unchecked failures.
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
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
            // A LinkageError cause is returned directly. Otherwise the default
            // IncompatibleClassChangeError is replaced by the subclass matching the exception
            // type, for example NoSuchMethodError for NoSuchMethodException.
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
            // The cause is the original cause when there is one, otherwise the reflective
            // exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * The same erased-cast rethrow as sneakyThrow, used by the accessors to pass target
         * failures through unchanged.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
