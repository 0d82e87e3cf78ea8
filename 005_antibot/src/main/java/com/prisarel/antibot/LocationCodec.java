/*
 * Writes and reads a Bukkit Location as a world name followed by x, y, z doubles and yaw and pitch
 * floats, and readLocation turns the name back into a loaded World. The one error message, for a
 * location without a world, is kept as ciphertext in a one-entry table that the static initializer
 * fills. writeLocation gets that message through decryptSite, which builds a call site on first
 * use by calling bootstrap method c, whose target is method a. Method a decrypts the entry once
 * and caches the plain text. Linkage keeps the call site and the bootstrap handle in shared cells,
 * so linking work or its error happens once and is reused.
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

public class LocationCodec {
    /**
     * Size of the ciphertext table; set to 1 by the static initializer.
     */
    private static int encryptedCount;
    /**
     * Key passed to a through decryptSite; a mixes it further before building the cipher key.
     */
    private static long lookupKey;
    /**
     * Set to -1 (all bits), so indexBase & indexMask leaves indexBase unchanged.
     */
    private static int indexMask;
    /**
     * Lazily filled cache of decrypted strings, one slot per ciphertext index; null means not
     * decrypted yet.
     */
    private static String[] decryptedStrings;
    private static String[] encryptedStrings;
    private static int decryptedCount;
    private static long keySeed;
    /**
     * Evaluates to 0: both shifts of 0 give 0 and & ~0 keeps every bit, so writeLocation asks for
     * table index 0.
     */
    private static int indexBase = (0 >>> 161 | 0 << ~161 + 1) & ~0;

    static {
        // Integer.reverse(-1) is -1, since reversing all one bits changes nothing.
        indexMask = Integer.reverse(-1);
        lookupKey = Long.reverse(-5603917875858642704L);
        // Integer.reverse of MIN_VALUE moves its single top bit to bit 0, giving 1.
        decryptedCount = Integer.reverse(Integer.MIN_VALUE);
        // Int shift distances use only the low five bits: 149 & 31 is 21, so 2^21 >>> 21 is 1, and
        // -149 & 31 is 11, so 2^21 << 11 is 2^32, which overflows to 0; 1 | 0 gives 1.
        encryptedCount = 2097152 >>> 149 | 2097152 << ~149 + 1;
        decryptedStrings = new String[decryptedCount];
        encryptedStrings = new String[encryptedCount];
        // Must run after both arrays exist, because it stores into encryptedStrings[0].
        loadEncryptedStrings();
    }

    /**
     * Reads fields in the exact order writeLocation writes them; any change to one side must be
     * mirrored in the other.
     */
    @CheckReturnValue
    @Nullable
    public Location readLocation(DataInputStream stream) {
        try {
            String worldName = stream.readUTF();
            double x = stream.readDouble();
            double y = stream.readDouble();
            double z = stream.readDouble();
            float yaw = stream.readFloat();
            float pitch = stream.readFloat();
            // The world is looked up by name on the running server, so the result depends on which
            // worlds are loaded when this runs.
            World world = Bukkit.getServer().getWorld(worldName);
            // Returns null rather than throwing when no world has that name, which the @Nullable
            // annotation reflects.
            return world != null ? new Location(world, x, y, z, yaw, pitch)
                    : null;
        } catch (Throwable thrown) {
            // Stream failures such as an EOFException on short input leave here unchanged, even
            // though the method declares no checked exceptions.
            throw sneakyThrow(thrown);
        }
    }

    private static void loadEncryptedStrings() {
        try {
            keySeed = 1087583436400974874L;
            // This value is also used to build a cipher key below, by the same byte split that a
            // uses.
            long key = keySeed ^ 0xc845743e38884945L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (27 + 41), (byte) (6 + 63),
                    (byte) (64 + 19), (byte) (25 + 22), (byte) (8 + 59), (byte) (61 + 5), (byte) (52 + 15),
                    (byte) (25 + 22), (byte) (76 + 4), 75, (byte) (54 + 13), (byte) (36 + 47), (byte) (17 + 36),
                    (byte) (29 + 51), (byte) (47 + 50), (byte) (98 + 2), (byte) (66 + 34), 105, (byte) (101 + 9),
                    (byte) (4 + 99)}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte) (47 + 22), 83},
                    StandardCharsets.UTF_8));
            // Split the 64-bit key into 8 big-endian bytes
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes; DESKeySpec takes its
            // key from the first eight bytes of keyBytes.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // With count at 1 the loop body runs once, for index 0.
            int count = 1;
            for (int index = 0; index < count; index++) {
                switch (index) {
                    case 0:
                        // Stores Base64 text that a later decodes and decrypts for table index 0.
                        encryptedStrings[0] = CiphertextDecoder.decode("\u00fb\u00e7\u00e7\u0126\u0106\u00f8\u00e8\u012a\u00fc\u012c\u0108\u0134\u00e8\u00f2\u0124\u0119\u0131\u00f4\u012e\u00fc\u00f8\u0107\u0104\u0105",
                                (byte) 25, 66);
                        break;
                    case 1:
                        encryptedStrings[0] = AlternateCiphertextDecoder.decode("\u051f\u050b\u050b\u054a\u052a\u051c\u050c\u054e\u0520\u0550\u052f\u053a\u054a\u0557\u0524\u055c\u055d\u054f\u0558\u051e\u0535\u0540\u0554\u053b\u053d\u0520\u0537\u0540\u0533\u0567\u054a\u0542",
                                (byte) 25, 70);
                        break;
                    case 2:
                        encryptedStrings[0] = FallbackCiphertextDecoder.decode("\u0518\u0528\u0529\u054a\u052f\u0553\u053d\u0556\u0549\u0548\u052b\u0517\u053a\u0534\u0546\u055e\u051d\u053f\u0516\u0549\u0557\u0561\u0528\u0529",
                                (byte) 25, 69);
                        break;
                    case 4:
                        encryptedStrings[0] = ShortCiphertextDecoder.decode("\u0101\u010b\u0109\u0109\u0105\u00e6\u0101\u011a\u0112\u0114\u0108\u00f9",
                                (byte) 25, 66);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Any failure in cipher setup propagates unchecked out of the static initializer, so
            // class loading fails.
            throw sneakyThrow(thrown);
        }
    }

    // Bootstrap method: links the call site to the static decrypting method "a"
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // Finds the static target by name and descriptor, then asType adapts it to the type
            // the caller asked for; Linkage.site later checks that the resulting target type
            // equals that type exactly.
            return new MutableCallSite(lookup.findStatic(LocationCodec.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorDecoder.decode("\u00e7\u0109\u010b\u00eb\u010f\u012e\u0126\u013c\u0128\u00f7\u0135\u012b\u0139\u0133\u00fc\u0121\u0143\u0142\u013a\u0140\u013a\u010f",
                    (byte) 32, 66), LocationCodec.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // The message appends the requested name and type to help trace which link failed;
            // Linkage.site rewraps this RuntimeException in a BootstrapMethodError.
            throw new RuntimeException(BootstrapErrorDecoder.decode("\u0478\u0485\u0484\u0447\u0487\u0483\u047e\u0487\u0492\u0481\u044e\u0481\u048f\u0496\u048c\u0486\u0494\u049a\u0456\u07c3\u07e9\u07f3\u07e5\u07f1\u07c1\u07d1\u07d2\u046a",
                    (byte) 32, 67) + name + SeparatorDecoder.decode("\u044f", (byte) 32, 67)
                    + type.toString(), e);
        }
    }

    // Decrypts and caches the string at the given index
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The cipher key is not the caller's key itself but that key XORed with two fixed
        // constants.
        long derivedKey = key ^ 0x57L ^ 0xc845743e38884945L;
        // Only the first call for an index pays for cipher setup and decryption; later calls
        // return the cached string. The check is not synchronized, so two threads may both
        // decrypt, each storing a string built the same way.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{(byte) (42 + 26), (byte) (58 + 11),
                        (byte) (59 + 24), (byte) (33 + 14), (byte) (62 + 5), (byte) (17 + 49), (byte) (43 + 24),
                        (byte) (16 + 31), (byte) (63 + 17), (byte) (68 + 7), 67, 83, (byte) (11 + 42), (byte) (79 + 1),
                        (byte) (19 + 78), (byte) (22 + 78), (byte) (30 + 70), (byte) (16 + 89), (byte) (68 + 42),
                        (byte) (40 + 63)}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte) (66 + 3), 83},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Failure to obtain the cipher or key factory is turned into an unchecked
                // exception, leaving the cache slot null for a later retry.
                throw new RuntimeException(CipherErrorDecoder.decode("\u0170\u017d\u017c\u013f\u017f\u017b\u0176\u017f\u018a\u0179\u0146\u0179\u0187\u018e\u0184\u017e\u018c\u0192\u014e\u04bb\u04e1\u04eb\u04dd\u04e9\u04b9\u04c9\u04ca",
                        (byte) 71, 65));
            }
            // Splits derivedKey into eight big-endian bytes: byte 0 is the top 8 bits, and byte i
            // comes from shifting left by 8*i and then keeping the top 8 bits.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (derivedKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (derivedKey << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The stored text is Base64 of the ciphertext, and the decrypted bytes are read as
            // UTF-8.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    public void writeLocation(Location location, DataOutputStream stream) {
        try {
            World world = location.getWorld();
            if (world == null) {
                // This IllegalArgumentException is caught by the catch below and rethrown
                // unchanged, so callers see it as it is.
                throw new IllegalArgumentException(decryptSite(indexBase & indexMask, lookupKey));
            }
            stream.writeUTF(world.getName());
            stream.writeDouble(location.getX());
            stream.writeDouble(location.getY());
            stream.writeDouble(location.getZ());
            stream.writeFloat(location.getYaw());
            stream.writeFloat(location.getPitch());
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String decryptSite(int index, long key) {
        // Cell 0 holds the linked call site, or the LinkageError raised while linking it.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // Arguments follow the bootstrap order of lookup, name, then type; the type (int,
                // long) returning String must match both the invokeExact below and the check in
                // Linkage.site.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptType()), null);
            } catch (LinkageError error) {
                // A failed link is cached as well, so every later call rethrows the same error
                // without trying to link again.
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the call's static types to match the target type exactly; the cast
            // to String and the int and long arguments give (int, long)String.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 caches the handle to c, so the reflective lookup runs at most once unless two
        // threads race, in which case Linkage.keep keeps the first stored result.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(LocationCodec.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective exceptions are turned into the matching LinkageError so the cached
                // failure behaves like a linkage failure.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // Matches the parameter list of c: lookup, name and requested type.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decryptType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    // Caches a linked value or the error raised while linking it
    private static final class Linkage {
        /**
         * Two slots: 0 for the call site of decryptSite, 1 for the bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // Stores only if the cell is still empty and then returns the stored entry, so threads
            // that race to link all end up with the first entry stored.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                // A cached failure is thrown again on every use.
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // arguments[2] is the requested MethodType, so a bootstrap returning a site of any
                // other type is rejected.
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                // Errors pass through as they are, while any other throwable from the bootstrap is
                // wrapped in a BootstrapMethodError.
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
            // A LinkageError already carried as the cause is returned as it is.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            // The checks below run in order, so each later match replaces the earlier choice, and
            // unmatched types stay IncompatibleClassChangeError.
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
            // Chains the original cause if there is one, otherwise the reflective exception
            // itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Works like sneakyThrow: rethrows failures from the invoked target, including checked
         * ones from a, without declaring them.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
