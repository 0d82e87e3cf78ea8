/*
 * Serializes a Bukkit Location to a data stream and reads it back, and holds a small encrypted
 * string table that supplies the error message raised when a location has no world. writeLocation
 * and readLocation must agree on the field order: world name, x, y, z, yaw, pitch. The message is
 * fetched through invokeSite, which lazily links a MutableCallSite by calling c through a cached
 * method handle. c binds that site to a, which decrypts one Base64 table entry with a key derived
 * from a long and caches the plaintext. Linkage keeps the linked objects, or their linkage errors,
 * in shared atomic cells so each is built once.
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
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;

/**
 * Helper class for encoding/decoding location data
 */
public class LocationCodec {

    public LocationCodec() { }

    /**
     * Writes the fields in the exact order readLocation reads them; any change here must be
     * mirrored there or every stored record will misparse.
     */
    public void writeLocation(Location location, DataOutputStream dataOutputStream) {
        try {
            World world = location.getWorld();
            if (world == null) {
                // A world is required because only its name is stored. The message comes from
                // decrypted table entry 0, reached through the lazily linked call site.
                throw new IllegalArgumentException(invokeSite(siteIndex, siteSeed));
            }
            // writeUTF writes a two-byte length followed by modified UTF-8, so a world named
            // "world" gives 2 + 5 + 3*8 + 2*4 = 39 bytes per record.
            dataOutputStream.writeUTF(world.getName());
            dataOutputStream.writeDouble(location.getX());
            dataOutputStream.writeDouble(location.getY());
            dataOutputStream.writeDouble(location.getZ());
            dataOutputStream.writeFloat(location.getYaw());
            dataOutputStream.writeFloat(location.getPitch());
        } catch (Throwable undeclared) {
            // Checked exceptions such as IOException escape unwrapped as if unchecked, so callers
            // see the original exception type.
            throw rethrow(undeclared);
        }
    }

    /**
     * Decrypted plaintext per table index, filled on first use by a; a null slot means not yet
     * decrypted.
     */
    private static java.lang.String[] stringCache;
    /**
     * Base64 ciphertext per table index, filled once by initEncodedStrings.
     */
    private static java.lang.String[] encodedStrings;
    private static long desKeySeed;
    /**
     * Passed to a as its global argument, from which a derives the decryption key.
     */
    private static long siteSeed;
    /**
     * Each shift and mask of zero stays zero, so this is index 0, the only table slot.
     */
    private static int siteIndex = (0 >>> 234 | 0 << -234) & ~0;

    static {
        siteSeed = Long.reverse(3648168826373055499L);
        // Reversing the bits of Integer.MIN_VALUE (bit 31 set) gives 1, so both arrays get a
        // single slot.
        int cacheSize = Integer.reverse(Integer.MIN_VALUE);
        int stringCount = Integer.reverse(Integer.MIN_VALUE);
        stringCache = new java.lang.String[cacheSize];
        encodedStrings = new java.lang.String[stringCount];
        // Must run after both arrays are allocated, because it writes into encodedStrings.
        initEncodedStrings();
    }

    private static void initEncodedStrings() {
        try {
            desKeySeed = -3448216898298772115L;
            // The key mixes the seed with the same constant that a uses.
            long key = desKeySeed ^ 0x647993f6ad5f349fL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (57 + 11), (byte) (25 + 44),
                    (byte) (39 + 44), (byte) (27 + 20), 67, (byte) (61 + 5), (byte) (30 + 37), (byte) (42 + 5),
                    (byte) (49 + 31), (byte) (56 + 19), (byte) (60 + 7), (byte) (5 + 78), (byte) (38 + 15),
                    (byte) (22 + 58), (byte) (4 + 93), (byte) (70 + 30), 100, (byte) (92 + 13), (byte) (74 + 36),
                    (byte) (48 + 55)}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (64 + 4), 69, 83},
                    StandardCharsets.UTF_8));
            byte[] desKeyBytes = new byte[8];
            desKeyBytes[0] = (byte) (key >>> 56);
            for (int j = 1; j < 8; j++) {
                // Byte j is the j-th byte counted from the most significant end, so a key of
                // 0x0102030405060708 yields bytes 01 through 08.
                desKeyBytes[j] = (byte) ((key << j * 8) >>> 56);
            }
            // the cipher is prepared here, but entries are decrypted lazily in a(int, long)
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(desKeyBytes)), new IvParameterSpec(new byte[8]));
            // The loop runs once with index 0, so it fills encodedStrings[0] from case 0.
            int count = 1;
            for (int index = 0; index < count; index++) {
                switch (index) {
                    case 0:
                        // Stores the Base64 ciphertext that a later decodes and decrypts for index
                        // 0.
                        encodedStrings[0] = DescriptorStrings.decodeEntry("\u0541\u050a\u0509\u0543\u052b\u0538\u0550\u054c\u0513\u0522\u0546\u0521\u0529\u054f\u0525\u0535\u0527\u0514\u053a\u052a\u052e\u0538\u0525\u0526",
                                (byte) 95, 68);
                        break;
                    case 1:
                        encodedStrings[0] = CipherStrings.decode("\u0541\u050a\u0509\u0543\u052b\u0538\u0550\u054c\u0513\u0522\u0546\u050e\u0545\u0541\u050f\u0528\u055a\u0539\u054c\u0529\u055d\u0512\u054c\u055d\u0535\u0545\u053f\u0530\u053a\u0523\u0567\u0565",
                                (byte) 95, 68);
                        break;
                    case 2:
                        encodedStrings[0] = SpareStrings.decode("\u0551\u055d\u0580\u0584\u0598\u056a\u058a\u0597\u0574\u0591\u059d\u055b\u058e\u056c\u0560\u058f\u0591\u058d\u0572\u0590\u0563\u05a3\u05a2\u0583\u05aa\u0580\u0581\u056e\u05b0\u0567\u059f\u05b0",
                                (byte) 95, 69);
                        break;
                    case 4:
                        encodedStrings[0] = ReserveStrings.decode("\u0526\u0534\u0515\u0529\u0538\u050e\u0543\u0547\u0541\u0528\u054f\u050e\u050e\u054f\u0519\u055b\u0545\u0556\u0556\u0529\u053a\u0530\u054b\u051e\u051c\u051b\u0565\u0555\u0524\u053f\u0540\u0544",
                                (byte) 95, 68);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable undeclared) {
            // Any failure here escapes the static initializer, so the class fails to initialize.
            throw rethrow(undeclared);
        }
    }

    @Nullable
    @CheckReturnValue
    public Location readLocation(DataInputStream dataInputStream) {
        try {
            // Reads fields in the same order writeLocation wrote them; a short stream ends in
            // EOFException, which propagates unchecked.
            String worldName = dataInputStream.readUTF();
            double x = dataInputStream.readDouble();
            double y = dataInputStream.readDouble();
            double z = dataInputStream.readDouble();
            float yaw = dataInputStream.readFloat();
            float pitch = dataInputStream.readFloat();
            // World names are resolved against the running server, so a record naming an unloaded
            // world yields null rather than a Location without a world.
            World world = Bukkit.getServer().getWorld(worldName);
            if (world == null) {
                return null;
            }
            return new Location(world, x, y, z, yaw, pitch);
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    // looked up by name ("a") from the call site bootstrap c
    private static String a(int i, long global) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Callers must pass the seed so that, after XOR with 0x21 and the shared constant, it
        // gives the same key the entry was encrypted with.
        long key = (global ^ 0x21L) ^ 0x647993f6ad5f349fL;
        // Only the first call per index does the crypto work. Later calls return the cached
        // string.
        if (stringCache[i] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{(byte) (54 + 14), (byte) (47 + 22),
                        (byte) (39 + 44), (byte) (10 + 37), (byte) (11 + 56), (byte) (63 + 3), (byte) (55 + 12), 47,
                        (byte) (10 + 70), (byte) (46 + 29), (byte) (27 + 40), (byte) (42 + 41), (byte) (15 + 38),
                        (byte) (53 + 27), (byte) (79 + 18), (byte) (63 + 37), (byte) (99 + 1), (byte) (9 + 96), 110,
                        (byte) (98 + 5)}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte) (45 + 24), 83},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Failure to obtain the cipher or key factory is turned into an unchecked
                // exception with a decrypted message.
                throw new RuntimeException(CipherStrings.decode("\u049f\u04ac\u04ab\u046e\u04ae\u04aa\u04a5\u04ae\u04b9\u04a8\u0475\u04a8\u04b6\u04bd\u04b3\u04ad\u04bb\u04c1\u047d\u07ea\u0810\u081a\u080c\u0818\u07e8\u07f8\u07f9",
                        (byte) 45, 68));
            }
            byte[] desKeyBytes = new byte[8];
            // Splits the 64-bit key big-endian into eight bytes, the same way initEncodedStrings
            // does.
            desKeyBytes[0] = (byte) (key >>> 56);
            for (int j = 1; j < desKeyBytes.length; ++j) {
                desKeyBytes[j] = (byte) ((key << j * 8) >>> 56);
            }
            SecretKey desKey = keyFactory.generateSecret(new DESKeySpec(desKeyBytes));
            // An all-zero IV is used, so decryption only needs the key to match.
            IvParameterSpec iv = new IvParameterSpec(new byte[8]);
            cipher.init(Cipher.DECRYPT_MODE, desKey, iv);
            // Decodes the Base64 entry, decrypts it and reads the result as UTF-8 before caching
            // it.
            stringCache[i] = new java.lang.String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[i])), StandardCharsets.UTF_8);
        }
        return stringCache[i];
    }

    // call site bootstrap, looked up by name ("c") from bootstrapHandle
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType methodType) {
        try {
            // asType adapts a's (int, long) String handle to the requested type, so the call site
            // can be invoked with that exact type.
            return new MutableCallSite(lookup.findStatic(LocationCodec.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorStrings.decodeDescriptor("\u00d1\u00f3\u00f5\u00d5\u00f9\u0118\u0110\u0126\u0112\u00e1\u011f\u0115\u0123\u011d\u00e6\u010b\u012d\u012c\u0124\u012a\u0124\u00f9",
                    (byte) 21, 66), LocationCodec.class.getClassLoader())).asType(methodType));
        } catch (Exception e) {
            // The message combines a decrypted prefix with the requested name and type to show
            // which binding failed.
            throw new RuntimeException(BootstrapStrings.decode("\u010c\u0119\u0118\u00db\u011b\u0117\u0112\u011b\u0126\u0115\u00e2\u0115\u0123\u012a\u0120\u011a\u0128\u012e\u00ea\u0457\u047d\u0487\u0479\u0485\u0455\u0465\u0466\u00fe",
                    (byte) 21, 65) + name + SeparatorStrings.decode("\u050b", (byte) 21, 70)
                    + methodType.toString(), e);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Always throws; the RuntimeException return type only lets callers write throw
        // rethrow(...), and the unchecked cast to T lets checked exceptions pass undeclared.
        throw (T) thrown;
    }

    private static java.lang.String invokeSite(int index, long seed) {
        // Cell 0 holds the linked call site, or the error from linking it, so linking happens at
        // most once.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // The name argument is only used by c in its failure message; the type must be
                // siteType so Linkage.site's check passes.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError error) {
                // A failed link is remembered, so later calls rethrow the same error instead of
                // retrying.
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the static type to match exactly: int and long arguments and a
            // String result, hence the cast.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            // Throwables from the target, including checked crypto exceptions from a, propagate
            // unwrapped.
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 caches the handle to c.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(LocationCodec.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective lookup failures are converted into the matching LinkageError so they
                // can be stored and rethrown like linkage errors.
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

    private static final class Linkage {
        /**
         * Slot 0 holds the call site and slot 1 the bootstrap handle; both are shared by all
         * threads.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // The first writer wins. A thread that loses the race reads and returns the winner's
            // value, so every caller sees the same object.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A stored error is rethrown on every access, so a failed link fails the same way each
            // time.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // Arguments are lookup, name and type, passed to the bootstrap in that order.
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // arguments[2] is the requested MethodType; a target of a different type would
                // make invokeExact fail later, so it is rejected here.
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
            // A LinkageError cause is returned as is, keeping its original type.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            // IncompatibleClassChangeError is the fallback; each later check replaces it only for
            // its exception type.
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
            // The cause chain points at the deepest known cause, so the original reflective
            // failure stays visible.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // Lets any throwable, checked or not, propagate without being declared or wrapped.
            throw (T) thrown;
        }
    }
}
