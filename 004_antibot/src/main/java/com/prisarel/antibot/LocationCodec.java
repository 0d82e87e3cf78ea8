/*
 * Converts Bukkit locations to and from a binary stream and supplies the error text used when a
 * location has no world. A location is stored as a world name followed by x, y, z, yaw and pitch,
 * and on reading the world is looked up on the running server. The text comes from an encrypted
 * table: a static initializer builds the table, a lazily linked call site routes calls to a(), and
 * a() decrypts an entry on first use and caches it. The call site and its bootstrap handle are
 * linked once and kept in CallSiteCache, so later calls reuse them or rethrow the same linkage
 * error.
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
    private static long key;

    // Decrypts the string at the given index on first use and caches it; looked up by name from c
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's seed is mixed with two constants to form the 64-bit decryption key, so the
        // seed passed through the call site decides whether decryption succeeds.
        long key = seed ^ 0x67L ^ 0x3c443e06dbbe53cL;
        // Decryption runs only on the first request for an index. Afterwards the cached plaintext
        // is returned.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                // The cipher transformation and key factory algorithm are both built from byte
                // data at runtime.
                cipher = Cipher.getInstance(new String(new byte[]{(byte) (27 + 41), (byte) (48 + 21), (byte) (21 + 62), (byte) (16 + 31), (byte) (3 + 64), (byte) (56 + 10), (byte) (21 + 46), 47, (byte) (79 + 1), (byte) (66 + 9), (byte) (60 + 7), 83, (byte) (40 + 13), (byte) (71 + 9), (byte) (78 + 19), (byte) (45 + 55), (byte) (88 + 12), (byte) (95 + 10), (byte) (96 + 14), (byte) (73 + 30)}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, (byte) (4 + 79)}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(BootstrapTextsH.decode("\u0490\u049d\u049c\u045f\u049f\u049b\u0496\u049f\u04aa\u0499\u0466\u0499\u04a7\u04ae\u04a4\u049e\u04ac\u04b2\u046e\u07db\u0801\u080b\u07fd\u0809\u07d9\u07e9\u07ea", (byte) 40, 67));
            }
            // The key is split big-endian into eight bytes, so byte i holds bits 63-8i down to
            // 56-8i. For example, 0x0102030405060708 gives bytes 01 through 08.
            byte[] encKeyBytes = new byte[8];
            encKeyBytes[0] = (byte) (key >>> 56);
            for(int i = 1; i < 8; ++i) {
                encKeyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            // A DES key spec is built from the eight bytes, and an all-zero IV is used for
            // decryption.
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(encKeyBytes)), new IvParameterSpec(new byte[8]));

            // Each table entry is Base64 text. It is decoded, decrypted, read as UTF-8, and stored
            // back into the cache slot with the same index.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    // Bootstrap method that links the call site to the string decryption method a
    private static Object c(MethodHandles.Lookup l, String n, MethodType t) {
        try {
            // Looks up a static method by the name and descriptor built from the byte data and
            // decoded text, adapts it to the requested type t with asType, and wraps it in a
            // MutableCallSite.
            return new MutableCallSite(l.findStatic(LocationCodec.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DescriptorTexts.decode("\u050a\u052c\u052e\u050e\u0532\u0551\u0549\u055f\u054b\u051a\u0558\u054e\u055c\u0556\u051f\u0544\u0566\u0565\u055d\u0563\u055d\u0532", (byte) 38, 70), LocationCodec.class.getClassLoader())).asType(t));
        } catch (Exception e) {
            // The failure message includes the requested name n and type t, and the original
            // exception is kept as the cause.
            throw new RuntimeException(ByteStringReader.decode("\u048a\u0497\u0496\u0459\u0499\u0495\u0490\u0499\u04a4\u0493\u0460\u0493\u04a1\u04a8\u049e\u0498\u04a6\u04ac\u0468\u07d5\u07fb\u0805\u07f7\u0803\u07d3\u07e3\u07e4\u047c", (byte) 38, 68) + n + DescriptorDecoder.decode("\u0105", (byte) 38, 65) + t.toString(), e);
        }
    }

    /**
     * Integer.reverse(0) is 0, so the error-text lookup always asks for table index 0.
     */
    private static int seedInt = Integer.reverse(0);
    /**
     * Passed as the seed to a() through the call site. It must match the key the table was
     * encrypted with.
     */
    private static long seedLong = Long.reverse(-5183432133544759519L);
    private static String[] encryptedStrings, decryptedStrings;
    /**
     * Both sizes are set in initStrings to Integer.reverse(Integer.MIN_VALUE), which is 1, because
     * reversing bit 31 yields bit 0.
     */
    private static int encryptedCount, cacheLength;

    static {
        // Runs after the field initializers above, because static initializers execute in textual
        // order. The table therefore exists before any call reaches a().
        initStrings();
    }

    private static void initStrings() {
        cacheLength = Integer.reverse(Integer.MIN_VALUE);
        encryptedCount = Integer.reverse(Integer.MIN_VALUE);
        decryptedStrings = new String[cacheLength];
        encryptedStrings = new String[encryptedCount];
        try {
            // Stores the class-wide key field. The local key below is derived from it with one of
            // the constants that a() also uses.
            key = -8866429605402310534L;
            long key = LocationCodec.key ^ 0x3c443e06dbbe53cL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (31 + 37), (byte) (28 + 41), (byte) (36 + 47), (byte) (23 + 24), (byte) (59 + 8), 66, (byte) (18 + 49), (byte) (6 + 41), (byte) (48 + 32), (byte) (11 + 64), (byte) (14 + 53), (byte) (58 + 25), (byte) (33 + 20), (byte) (33 + 47), (byte) (40 + 57), (byte) (62 + 38), (byte) (33 + 67), (byte) (63 + 42), (byte) (81 + 29), 103}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte) (21 + 48), 83}, StandardCharsets.UTF_8));
            byte[] encKeyBytes = new byte[8];
            encKeyBytes[0] = (byte) (key >>> 56);
            for(int i = 1; i < 8; ++i) {
                encKeyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            // Sets up the same key layout, cipher setup and zero IV as a(), here using the class
            // key rather than a caller's seed.
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(encKeyBytes)), new IvParameterSpec(new byte[8]));
            for(int i = 0, _length = 1; i < _length; ++i) {
                switch (i) {
                    case 0:
                        // Fills slot 0 of the one-element encrypted table. a() later decodes and
                        // decrypts this slot.
                        encryptedStrings[0] = EncodedStrings01.decode("\u050d\u0546\u0546\u0529\u0510\u0510\u052d\u054a\u050c\u0532\u054f\u0553\u0528\u052d\u0534\u052a\u0552\u052c\u054a\u0557\u0553\u053a\u0527\u0528", (byte) 24, 70);
                        continue;
                    case 1:
                        encryptedStrings[0] = EncodedStrings03.decode("\u050d\u0546\u0546\u0529\u0510\u0510\u052d\u054a\u050c\u0532\u054d\u052a\u0554\u053b\u0511\u0525\u054d\u051b\u055c\u054b\u0530\u054d\u0520\u0541\u0553\u0542\u0554\u0562\u0541\u053b\u0553\u055c", (byte) 24, 69);
                        continue;
                    case 2:
                        encryptedStrings[0] = MessageStringDC.decode("\u0455\u046f\u0456\u0461\u0472\u045c\u0432\u0447\u046f\u0456\u047a\u0445", (byte) 24, 68);
                        continue;
                    case 4:
                        encryptedStrings[0] = EncodedStrings06.decode("\u0504\u053c\u052f\u0551\u0548\u0550\u0521\u0520\u0543\u050f\u0516\u051c", (byte) 24, 69);
                        continue;
                    default:
                        break;
                }
            }
        } catch (Throwable t) {
            // Any failure while building the table propagates unchanged and aborts class
            // initialization.
            throw rethrow(t);
        }
    }

    @CheckReturnValue
    @Nullable
    public Location readLocation(DataInputStream in) {
        try {
            // Fields must be read in exactly the order writeLocation writes them. Changing one
            // side without the other misaligns every later value.
            String worldName = in.readUTF();
            double x = in.readDouble();
            double y = in.readDouble();
            double z = in.readDouble();
            float yaw = in.readFloat();
            float pitch = in.readFloat();

            World world = Bukkit.getServer().getWorld(worldName);
            // Returns null when no world with that name is loaded, for example after a world is
            // renamed or unloaded. The stream has still consumed the whole record.
            return world != null ? new Location(world, x, y, z, yaw, pitch) : null;
        } catch (Throwable t) {
            // An EOFException or other IOException reaches the caller as is, without wrapping.
            throw rethrow(t);
        }
    }

    public void writeLocation(Location l, DataOutputStream out) {
        try {
            World world = l.getWorld();
            // The check runs before anything is written, so a location without a world leaves the
            // stream untouched.
            if (world == null) {
                // The exception message is fetched through the linked call site from string table
                // index 0.
                throw new IllegalArgumentException(callSite(seedInt, seedLong));
            }
            out.writeUTF(world.getName());
            out.writeDouble(l.getX());
            out.writeDouble(l.getY());
            out.writeDouble(l.getZ());
            out.writeFloat(l.getYaw());
            out.writeFloat(l.getPitch());
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * T is inferred as RuntimeException at each call site, so checked exceptions escape without
     * being declared. The method never returns, and callers write throw only to satisfy flow
     * analysis.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    private static String callSite(int index, long seed) {
        // Slot 0 of the cache holds the linked call site, and slot 1 holds the bootstrap handle.
        CallSiteCache cell = CallSiteCache.cells.get(0);
        if (cell == null) {
            try {
                // Invokes the bootstrap with a lookup, the name and the (int, long) to String
                // type, and checks that the result is a CallSite of that type.
                cell = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError e) {
                // A linkage failure is cached, so every later call rethrows the same error instead
                // of retrying.
                cell = CallSiteCache.keep(0, null, e);
            }
        }

        try {
            // invokeExact needs the exact (int, long) to String type. The String cast and the
            // primitive arguments provide it, and any other static type fails at call time.
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteCache cell = CallSiteCache.cells.get(1);
        if (cell == null) {
            try {
                cell = CallSiteCache.keep(
                    1,
                    MethodHandles.lookup().findStatic(LocationCodec.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                // Reflective lookup failures are converted to the matching LinkageError before
                // being cached.
                cell = CallSiteCache.keep(1, null, CallSiteCache.failure(e));
            } catch (LinkageError e) {
                cell = CallSiteCache.keep(1, null, e);
            }
        }

        return (MethodHandle) cell.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] p = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, p);
    }

    private static MethodType siteType() {
        Class<?>[] p = {int.class, long.class};
        return MethodType.methodType(String.class, p);
    }

    /**
     * Each instance records one link result, either a value or an error, and the static array
     * keeps at most one per slot.
     */
    private static final class CallSiteCache {
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(2);
        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCache keep(int index, Object value, LinkageError error) {
            // compareAndSet against null means the first thread to link wins. A concurrent loser's
            // result is discarded, and the stored winner is returned.
            cells.compareAndSet(index, null, new CallSiteCache(value, error));
            return cells.get(index);
        }

        /**
         * Callers get the cached value or a rethrow of the cached error, never both.
         */
        Object get() {
            if (error != null) {
                throw error;
            }

            return value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }

                MethodHandle target = ((CallSite) result).getTarget();
                // args[2] is the requested site type. A target of any other type is rejected
                // before it could be invoked.
                if (!target.type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }

                return result;
            } catch (Error e) {
                // Errors pass through unchanged, and any other throwable is wrapped in
                // BootstrapMethodError.
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                MethodType type = bootstrap.type();
                if (type.parameterCount() < 2 || type.parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }

                Class<?> expected = (Class<?>) args[2];
                Object result = bootstrap.invokeWithArguments(args);
                return MethodHandles.identity(expected).invoke(result);
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            // A LinkageError already present as the cause is reused directly.
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }

            // The most specific matching error is chosen. IncompatibleClassChangeError is used
            // when the exception is none of the three listed kinds.
            LinkageError result = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                result = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                result = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                result = new NoSuchFieldError(e.getMessage());
            }

            // The cause is the original exception's cause when it has one, otherwise the exception
            // itself.
            result.initCause(e.getCause() == null ? e : e.getCause());
            return result;
        }

        /**
         * Works the same way as rethrow above. It lets callSite rethrow the target's throwables
         * unchanged.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
