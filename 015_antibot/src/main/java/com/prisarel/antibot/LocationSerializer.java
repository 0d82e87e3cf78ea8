/*
 * Writes and reads a Bukkit Location as a fixed binary record of world name, x, y, z, yaw and
 * pitch. The error text for a location without a world is stored encrypted and decrypted only when
 * needed. The static initializer allocates one-slot string tables and fills the encrypted slot.
 * siteDecodeString links a MutableCallSite once through bootstrapCallSite, keeps it in the Linkage
 * cells, and calls into a, which derives a DES key from its seed, decrypts the slot and caches it.
 * Both public methods rethrow any failure unchanged and undeclared.
 */
package com.prisarel.antibot;

import java.io.DataInputStream;
import java.io.DataOutputStream;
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

import javax.annotation.CheckReturnValue;
import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;

public class LocationSerializer {

    /**
     * Set in initStrings and combined with the same constant that a applies, giving the key seed
     * for that method.
     */
    private static long keyBits;
    /**
     * XORed with seedHigh to form the seed passed when decoding the missing-world message.
     */
    private static long seedLow;
    private static long seedHigh;
    /**
     * Plaintext cache filled by a; a null slot means it has not been decrypted yet.
     */
    private static String[] decryptedStrings;
    /**
     * Base64 ciphertext for each slot, filled by initStrings.
     */
    private static String[] encryptedStrings;
    private static int encryptedSlots;
    private static int decryptedSlots;
    /**
     * Used as the string index; it stays 0, so the message always reads slot 0.
     */
    private static int zeroOffset;

    static {
        // Starting from 0, the XOR with 0, the rotation and the AND with ~0 each leave the value
        // at 0.
        zeroOffset ^= 0;
        zeroOffset =
                zeroOffset >>> 202 | zeroOffset << -202;
        zeroOffset &= ~0;
        seedHigh ^= -4611686018427387904L;
        seedLow ^= 1741037699850457372L;
        seedHigh =
                Long.reverse(
                        seedHigh);
        seedLow =
                Long.reverse(
                        seedLow);
        // Reversing Integer.MIN_VALUE moves its single top bit down to bit 0, giving 1, so both
        // tables have exactly one slot.
        decryptedSlots = Integer.reverse(Integer.MIN_VALUE);
        encryptedSlots = Integer.reverse(Integer.MIN_VALUE);
        decryptedStrings = new String[decryptedSlots];
        encryptedStrings = new String[encryptedSlots];
        // Must run after both arrays exist, because it writes into encryptedStrings.
        initStrings();
    }

    // Resolves the string through a lazily linked call site that ends in the static decrypt method "a".
    private static String siteDecodeString(int index, long seed) {
        // Cell 0 holds the linked call site; after the first call every later call skips linking.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                MethodHandle bootstrap = bootstrapHandle();
                linked =
                        Linkage.keep(
                                0,
                                Linkage.site(
                                        bootstrap,
                                        MethodHandles.lookup(),
                                        "",
                                        stringIntLongType()),
                                null);
            } catch (LinkageError error) {
                // The linkage error is stored, so each later call rethrows it instead of retrying.
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int, long) to String type; Linkage.site has already
            // checked that the target has that type.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    // Looked up by name from the bootstrap method; decrypts and caches the string at the given index.
    private static String a(int index, long seed)
            throws InvalidAlgorithmParameterException,
                    InvalidKeyException,
                    InvalidKeySpecException,
                    BadPaddingException,
                    IllegalBlockSizeException {
        // The two XORs turn the caller's seed into the key seed.
        seed ^= 3L;
        seed ^= 0xd3e1b291f1911f1aL;
        // Each slot is decrypted at most once per successful call; later calls return the cached
        // string.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher =
                        Cipher.getInstance(
                                new String(
                                        new byte[] {},
                                        StandardCharsets.UTF_8));
                keyFactory =
                        SecretKeyFactory.getInstance(
                                new String(
                                        new byte[] {},
                                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Any failure to obtain the cipher or key factory becomes an unchecked exception.
                throw new RuntimeException(
                        CipherErrorText.decode("", (byte) 40, 65));
            }
            // Splits the seed into 8 key bytes, most significant first; for example, seed
            // 0x0102030405060708 gives the bytes 01 through 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (seed >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (seed << i * 8 >>> 56);
            }
            // DESKeySpec takes the first 8 bytes as the key.
            DESKeySpec keySpec = new DESKeySpec(keyBytes);
            // The IV is always eight zero bytes.
            cipher.init(
                    Cipher.DECRYPT_MODE,
                    keyFactory.generateSecret(keySpec),
                    new IvParameterSpec(new byte[8]));
            // Base64-decodes the slot, decrypts it, and reads the result as UTF-8.
            decryptedStrings[index] =
                    new String(
                            cipher.doFinal(
                                    Base64.getDecoder().decode(encryptedStrings[index])),
                            StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    /**
     * Record layout is writeUTF name, three doubles and two floats; readLocation must read the
     * fields in exactly this order.
     */
    public void writeLocation(Location location, DataOutputStream out) {
        try {
            World world = location.getWorld();
            // Checked before anything is written, so a location without a world leaves the stream
            // untouched.
            if (world == null) {
                throw new IllegalArgumentException(siteDecodeString(zeroOffset, seedLow ^ seedHigh));
            }
            out.writeUTF(world.getName());
            out.writeDouble(location.getX());
            out.writeDouble(location.getY());
            out.writeDouble(location.getZ());
            out.writeFloat(location.getYaw());
            out.writeFloat(location.getPitch());
        } catch (Throwable thrown) {
            // IOException and the IllegalArgumentException reach the caller as they are, without
            // being wrapped.
            throw rethrow(thrown);
        }
    }

    /**
     * Returns null when no world with the stored name is loaded; all six fields are still
     * consumed, so the stream stays aligned for the next record.
     */
    @CheckReturnValue
    public @Nullable Location readLocation(DataInputStream in) {
        try {
            String worldName = in.readUTF();
            double x = in.readDouble();
            double y = in.readDouble();
            double z = in.readDouble();
            float yaw = in.readFloat();
            float pitch = in.readFloat();
            // The lookup is by name only, so a world renamed since writing gives null.
            World world = Bukkit.getServer().getWorld(worldName);
            return world != null ? new Location(world, x, y, z, yaw, pitch) : null;
        } catch (Throwable thrown) {
            // An EOFException from a truncated record is passed up unchanged.
            throw rethrow(thrown);
        }
    }

    private static void initStrings() {
        try {
            // Setting keyBits here, before the cipher is built, gives the key seed used below.
            keyBits = 4074178841534698520L;
            long seed = keyBits ^ 0xd3e1b291f1911f1aL;
            Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory =
                    SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (seed >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (seed << i * 8 >>> 56);
            }
            cipher.init(
                    Cipher.DECRYPT_MODE,
                    keyFactory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));
            // With count at 1, only case 0 runs, filling slot 0; the other cases are never
            // reached.
            int count = 1;
            for (int i = 0; i < count; ++i) {
                switch (i) {
                    case 0:
                        encryptedStrings[0] = FirstEntryText.decode("", (byte) 2, 66);
                        break;
                    case 1:
                        encryptedStrings[0] = SecondEntryText.decode("", (byte) 2, 67);
                        break;
                    case 2:
                        encryptedStrings[0] = ThirdEntryText.decode("", (byte) 2, 67);
                        break;
                    case 4:
                        encryptedStrings[0] = FifthEntryText.decode("", (byte) 2, 67);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Finds a static method of this class by a name built from bytes and a descriptor, then wraps
     * it in a MutableCallSite.
     */
    private static Object bootstrapCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            MethodHandle handle =
                    lookup.findStatic(
                            LocationSerializer.class,
                            new String(new byte[] {(byte) 97}, StandardCharsets.UTF_8),
                            MethodType.fromMethodDescriptorString(
                                    DecryptDescriptorText.decode("", (byte) 116, 68),
                                    LocationSerializer.class.getClassLoader()));
            // asType adapts the handle to the requested type; Linkage.site later rejects the
            // result if its target type differs.
            return new MutableCallSite(handle.asType(type));
        } catch (Exception e) {
            // The error message names the requested method name and type, and keeps the original
            // exception as its cause.
            throw new RuntimeException(
                    BootstrapErrorPrefix.decode("", (byte) 116, 66)
                            + name
                            + BootstrapErrorInfix.decode("", (byte) 116, 67)
                            + type.toString(),
                    e);
        }
    }

    /**
     * Cell 1 caches the handle of a static method with the bootstrap signature, found once and
     * reused.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked =
                        Linkage.keep(
                                1,
                                MethodHandles.lookup()
                                        .findStatic(
                                                LocationSerializer.class,
                                                "",
                                                bootstrapType()),
                                null);
            } catch (ReflectiveOperationException error) {
                // Reflective lookup failures are turned into matching LinkageErrors, so the cell
                // can store them.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        // Throws the stored error if the lookup failed.
        return (MethodHandle) linked.get();
    }

    /**
     * Signature (Lookup, String, MethodType) to Object, matching bootstrapCallSite.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters =
                new Class[] {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Signature (int, long) to String, matching siteDecodeString and a.
     */
    private static MethodType stringIntLongType() {
        Class<?>[] parameters = new Class[] {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    // Throws any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // Caches a linked value or the linkage error per call-site cell.
    private static final class Linkage {
        /**
         * Index 0 holds the decode call site and index 1 the bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);

        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet keeps the first stored entry, so racing threads all end up with the
            // same value or error.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * Either returns the value or throws the cached error on every call.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Arguments are expected in the order lookup, name, type; the type at index 2 is what the
         * target is checked against.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // A call site whose target type differs from the requested type is rejected.
                if (!(((CallSite) made).getTarget().type().equals(arguments[2]))) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Requires at least two bootstrap parameters with Lookup first, then passes the result
         * through an identity handle for the class in arguments[2], which checks that it is of
         * that class.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Object raw = bootstrap.invokeWithArguments(arguments);
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(raw);
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * An existing LinkageError cause is returned as it is; otherwise the exception is mapped
         * to the matching error, with IncompatibleClassChangeError as the default.
         */
        static LinkageError failure(ReflectiveOperationException error) {
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError) error.getCause();
            }
            LinkageError translated = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) {
                translated = new IllegalAccessError(error.getMessage());
            }
            if (error instanceof NoSuchMethodException) {
                translated = new NoSuchMethodError(error.getMessage());
            }
            if (error instanceof NoSuchFieldException) {
                translated = new NoSuchFieldError(error.getMessage());
            }
            // The new error's cause is the underlying cause when there is one, and otherwise the
            // reflective exception itself.
            translated.initCause(error.getCause() == null ? error : error.getCause());
            return translated;
        }

        /**
         * Same unchecked rethrow as the outer rethrow, used by siteDecodeString.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
