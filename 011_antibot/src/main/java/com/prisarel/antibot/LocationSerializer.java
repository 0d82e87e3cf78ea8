/*
 * Writes a Bukkit Location to a DataOutputStream as the world name, then x, y and z as doubles,
 * then yaw and pitch as floats, and reads those fields back in the same order. On reading, the
 * world is looked up by name on the running server. The error message for a Location without a
 * world comes from decryptString. That method lazily links a MutableCallSite through a cached
 * bootstrap handle and calls its target with an (int, long) pair. Per-index results are deciphered
 * from Base64 and memoized in decryptedStrings. The static initializer must size both string
 * arrays and fill encryptedStrings before any of this runs.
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

    private static long keySeed;
    private static int decryptedCount;
    /**
     * Memo parallel to encryptedStrings; a null slot means that index has not been deciphered yet.
     */
    private static String[] decryptedStrings;

    private static int encryptedCount;

    private static int indexMask;

    /**
     * Integer.reverse(0) is 0, so the world-missing message always uses index 0.
     */
    private static int stringIndex = Integer.reverse(0);

    /**
     * Passed as the seed to decryptString when building the world-missing message.
     */
    private static long stringKey;
    private static String[] encryptedStrings;

    private static void initEncryptedStrings() {
        try {
            keySeed = -5083619444565606102L;
            long key = keySeed ^ 0xD5335BFFBCD6EFC9L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte keyBytes[] = new byte[8];
            // Splits the long into eight bytes, most significant first; for example,
            // 0x0102030405060708 gives 01, 02, … 08.
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int i = 1; i < 8; i++)
                keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);

            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));
            // With count fixed at 1, only case 0 of the switch executes, filling
            // encryptedStrings[0].
            int count = 1;
            for (int index = 0; index < count; index++)
                switch (index) {
                    case 0:
                        encryptedStrings[0] = LiteralDecoderOne.A("", (byte) 29, 65);
                        break;

                    case 1:
                        encryptedStrings[0] = StringDecoderH.A("", (byte) 29, 65);
                        break;

                    case 2:
                        encryptedStrings[0] = StringDecoderJ.D("", (byte) 29, 68);
                        break;

                    case 4:
                        encryptedStrings[0] = MessageTextT.D("", (byte) 29, 68);
                        break;

                    default:
                        break;
                }
        } catch (Throwable throwable) {
            // Rethrows unchanged, so checked crypto exceptions escape without being declared.
            throw sneakyThrow(throwable);
        }
    }

    // Decrypts the string at the given index once and caches the result.
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key is the seed XORed with 0x61 and the same constant used in initEncryptedStrings,
        // so different seeds yield different DES keys.
        long key = seed ^ 0x61L ^ 0xD5335BFFBCD6EFC9L;
        // Decipher only on first request; later calls with the same index return the memoized
        // string even if the seed differs.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception exception) {
                throw new RuntimeException(StringDecoderL.A("", (byte) 123, 65));
            }
            byte keyBytes[] = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int j = 1; j < 8; j++)
                keyBytes[j] = (byte) (int) (key << j * 8 >>> 56);

            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));
            // The stored entry is Base64 text; it is decoded to bytes, run through the cipher with
            // an all-zero IV, and read as UTF-8.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    /**
     * T is inferred as RuntimeException at call sites, so any Throwable can be thrown without a
     * throws clause; callers write "throw sneakyThrow(e)" so the compiler sees the statement never
     * completes.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable e) throws T {
        throw (T) e;
    }

    // Bootstrap: links a mutable call site to the static method looked up by name.
    private static Object bootstrap(MethodHandles.Lookup lookup, String s, MethodType type) {
        try {
            // asType adapts the found handle to the requested type, which CallSiteCache.site then
            // checks for an exact match.
            return new MutableCallSite(
                    lookup.findStatic(LocationSerializer.class, new String(new byte[]{97}, StandardCharsets.UTF_8),
                            MethodType.fromMethodDescriptorString(StringDecoderG.E("", (byte) 41, 69),
                                    LocationSerializer.class.getClassLoader()))
                            .asType(type));
        } catch (Exception exception) {
            // The failure message embeds the requested name and type to identify which link
            // failed.
            throw new RuntimeException(
                    LiteralDecoderTwo.B("", (byte) 41, 66) + s + ErrorMessages.D("", (byte) 41, 68) + type.toString(),
                    exception);
        }
    }

    private static String decryptString(int index, long key) {
        // Slot 0 holds the linked call site; once set, every later call reuses it, or rethrows its
        // stored LinkageError.
        CallSiteCache linked = CallSiteCache.cells.get(0);
        if (linked == null) {
            try {
                // The arguments mirror the invokedynamic bootstrap order (lookup, name, type), and
                // site checks the result against decryptType().
                linked = CallSiteCache.keep(0,
                        CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()),
                        null);
            } catch (LinkageError linkageerror) {
                linked = CallSiteCache.keep(0, null, linkageerror);
            }
        }
        try {
            // invokeExact needs the target type to be exactly (int, long) String, which the link
            // step guarantees.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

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
            // Returns null rather than throwing when no loaded world has the stored name, so
            // callers must handle null.
            World world = Bukkit.getServer().getWorld(worldName);
            return world != null ? new Location(world, x, y, z, yaw, pitch) : null;
        } catch (Throwable throwable) {
            // An EOFException from a truncated stream surfaces here unchecked.
            throw sneakyThrow(throwable);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Slot 1 caches the bootstrap handle, looked up once with bootstrapType().
        CallSiteCache linked = CallSiteCache.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(1,
                        MethodHandles.lookup().findStatic(LocationSerializer.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException reflectiveoperationexception) {
                // Reflective failures are turned into LinkageErrors so that CallSiteCache can
                // store and replay them.
                linked = CallSiteCache.keep(1, null, CallSiteCache.failure(reflectiveoperationexception));
            } catch (LinkageError linkageerror) {
                linked = CallSiteCache.keep(1, null, linkageerror);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // Matches the standard bootstrap shape: lookup, name and type in, call site out as Object.
        Class parameters[] = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    public void writeLocation(Location location, DataOutputStream stream) {
        try {
            World world = location.getWorld();
            if (world == null)
                throw new IllegalArgumentException(decryptString(stringIndex & indexMask, stringKey));

            // Field order here must stay identical to readLocation, or every later field is
            // misread.
            stream.writeUTF(world.getName());
            stream.writeDouble(location.getX());
            stream.writeDouble(location.getY());
            stream.writeDouble(location.getZ());
            stream.writeFloat(location.getYaw());
            stream.writeFloat(location.getPitch());
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    private static MethodType decryptType() {
        // (int, long) String, the exact type that decryptString invokes.
        Class parameters[] = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, parameters);
    }

    static {
        // Int shift counts use only their low five bits, so 37 acts as 5 and -37 as 27. This gives
        // 0x07FFFFFF | 0xF8000000 = -1, and the & ~0 keeps -1.
        indexMask = (-1 >>> 37 | -1 << -37) & ~0;
        stringKey = Long.reverse(-3278507806489391459L);
        // Integer.reverse(Integer.MIN_VALUE) moves the top bit to bit 0, giving 1, so both arrays
        // hold one entry.
        decryptedCount = Integer.reverse(Integer.MIN_VALUE);
        encryptedCount = Integer.reverse(Integer.MIN_VALUE);
        decryptedStrings = new String[decryptedCount];
        encryptedStrings = new String[encryptedCount];
        // The arrays are allocated first because initEncryptedStrings writes into
        // encryptedStrings.
        initEncryptedStrings();
    }

    private static final class CallSiteCache {

        static final AtomicReferenceArray<CallSiteCache> cells;
        private final LinkageError error;

        private final Object value;

        static {
            // Two slots: index 0 for the linked call site and index 1 for the bootstrap handle.
            cells = new AtomicReferenceArray<>(2);
        }

        CallSiteCache(Object obj, LinkageError err) {
            value = obj;
            error = err;
        }

        static CallSiteCache keep(int slot, Object value, LinkageError err) {
            // Only the first writer wins; racing threads all get the stored entry, and a stored
            // failure is never retried.
            cells.compareAndSet(slot, null, new CallSiteCache(value, err));
            return cells.get(slot);
        }

        Object get() {
            // A cached LinkageError is thrown again on every access.
            if (error != null)
                throw error;
            else
                return value;
        }

        static Object site(MethodHandle boot, Object... args) {
            try {
                Object obj = boot.invokeWithArguments(args);
                if (!(obj instanceof CallSite))
                    throw new ClassCastException();
                // args[2] is the requested MethodType; a site whose target differs is rejected
                // instead of failing later at invokeExact.
                if (!((CallSite) obj).getTarget().type().equals(args[2]))
                    throw new WrongMethodTypeException();
                return obj;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle boot, Object... args) {
            try {
                // Requires a bootstrap taking a Lookup first and at least two parameters, then
                // casts its result through identity on the class in args[2].
                if (boot.type().parameterCount() < 2 || boot.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) args[2]).invoke(boot.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException ex) {
            // An existing LinkageError cause is returned as is. Otherwise the exception type picks
            // the matching error subclass, defaulting to IncompatibleClassChangeError, with the
            // original cause attached.
            if (ex.getCause() instanceof LinkageError)
                return (LinkageError) ex.getCause();
            LinkageError err = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException)
                err = new IllegalAccessError(ex.getMessage());
            if (ex instanceof NoSuchMethodException)
                err = new NoSuchMethodError(ex.getMessage());
            if (ex instanceof NoSuchFieldException)
                err = new NoSuchFieldError(ex.getMessage());
            err.initCause(ex.getCause() != null ? ex.getCause() : ex);
            return err;
        }

        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            // Same unchecked rethrow as sneakyThrow, used for failures from the linked target.
            throw (T) throwable;
        }
    }
}
