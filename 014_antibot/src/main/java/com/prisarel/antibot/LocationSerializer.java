/*
 * Writes a Bukkit Location to a data stream as the world name, x, y, z, yaw and pitch, and reads
 * it back in the same order. On reading, the world is looked up by name, and a null Location comes
 * back if that world is not loaded. The error text for a location without a world comes from
 * resolveString. That method lazily links a MutableCallSite through a bootstrap method and caches
 * the link result in Linkage, then calls the site's target. The static method a DES-decrypts a
 * Base64 entry of encodedStrings and caches the plaintext in decodedStrings. Checked exceptions
 * are rethrown unchecked through sneakyThrow.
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
     * Method for writing location data to output stream.
     *
     * @param loc Location to write
     * @param daos OutputStream to write to
     */
    public void writeLocation(Location loc, DataOutputStream daos) {
        try {
            World world = loc.getWorld();
            // The world check runs before any write, so a location without a world leaves nothing
            // partial on the stream.
            if (world == null) {
                throw new IllegalArgumentException(resolveString(flags, keyMask ^ keyHigh));
            }

            // The record is writeUTF (a two-byte length plus the bytes) followed by three doubles
            // and two floats; a world named "world" takes 2+5+24+8 = 39 bytes.
            daos.writeUTF(world.getName());
            daos.writeDouble(loc.getX());
            daos.writeDouble(loc.getY());
            daos.writeDouble(loc.getZ());
            daos.writeFloat(loc.getYaw());
            daos.writeFloat(loc.getPitch());
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Method for reading location data from input stream.
     *
     * @param stream InputStream to read from
     * @return Location, or null if the world is not loaded
     */
    @CheckReturnValue
    public @Nullable Location readLocation(DataInputStream stream) {
        try {
            // We get data as following: worldname, x, y, z, yaw, pitch
            String worldName = stream.readUTF();
            // These reads must keep the exact order and types used in writeLocation, or every
            // later field is misread.
            double x = stream.readDouble();
            double y = stream.readDouble();
            double z = stream.readDouble();
            float yaw = stream.readFloat();
            float pitch = stream.readFloat();

            // Create new location and return, or null if the world is missing
            World world = Bukkit.getServer().getWorld(worldName);
            // A missing world gives null, not an exception, so callers must check the result.
            return world != null ? new Location(world, x, y, z, yaw, pitch) : null;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /* Strings */
    private static long keyMask = Long.reverse(4117802872289388586L);
    private static long keyHigh = Long.reverse(2882303761517117440L);
    /**
     * Integer.reverse(Integer.MIN_VALUE) is 1, so each string array has one slot; flags reverses 0
     * to 0 and indexes that slot.
     */
    private static int stringCount = Integer.reverse(Integer.MIN_VALUE);
    private static int encodedCount = Integer.reverse(-2147483648);
    private static String[] decodedStrings = new String[stringCount];
    private static String[] encodedStrings = new String[encodedCount];
    private static long cipherKey;
    private static int flags = Integer.reverse(0);

    static {
        // The static field initializers above run first in textual order, so both arrays exist
        // before initStrings fills encodedStrings.
        initStrings();
    }

    // Decrypts and caches the string at the given index; looked up by name from the bootstrap below
    private static String a(int str, long seed) throws InvalidAlgorithmParameterException,
            InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key derives from the caller's seed, so a different seed decrypts with a different
        // key; the result is cached per index after the first call.
        long k = seed ^ 0x14L ^ 0x9fd876b9b2793d2aL;

        if (decodedStrings[str] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            } catch(Exception e) {
                throw new RuntimeException(CipherFailureMessage.decode("", (byte) 34, 68));
            }
            // The 8 key bytes are k in big-endian order, each taken by shifting its byte to the
            // top and then down by 56. For k = 0x0102030405060708 this gives 01,02,…,08.
            byte[] value = new byte[] { (byte) (k >>> 56), (byte) (k << 8 >>> 56), (byte) (k << 16 >>> 56),
                    (byte) (k << 24 >>> 56), (byte) (k << 32 >>> 56), (byte) (k << 40 >>> 56), (byte) (k << 48 >>> 56),
                    (byte) (k << 56 >>> 56) };
            // The IV is eight zero bytes.
            cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(value)),
                    new IvParameterSpec(new byte[8]));
            decodedStrings[str] = new String(
                    cipher.doFinal(Base64.getDecoder().decode(encodedStrings[str])), StandardCharsets.UTF_8);
        }

        // Once a slot is filled, later calls return the cached string without touching the cipher.
        return decodedStrings[str];
    }

    // Bootstrap method that links a call site to a static method of this class
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // The found handle is adapted with asType to the call-site type the caller requested,
            // and it is wrapped in a MutableCallSite.
            return new MutableCallSite(
                    lookup.findStatic(LocationSerializer.class,
                            new String(new byte[] { 97 }, StandardCharsets.UTF_8),
                            MethodType.fromMethodDescriptorString(
                                    DecryptorDescriptor.decode("", (byte) 111, 68),
                                    LocationSerializer.class.getClassLoader())).asType(type));
        } catch(Exception e) {
            // Any lookup failure is rethrown as a RuntimeException, with the requested name and
            // type appended for diagnosis.
            throw new RuntimeException(BootstrapFailureMessage.decode("", (byte) 111, 66) + name
                    + BootstrapFailureSeparator.decode("", (byte) 111, 65) + type.toString(), e);
        }
    }

    private static void initStrings() {
        try {
            cipherKey = 6059073833740706972L;
            // The key bytes below are built from k exactly as in a, with no seed term.
            long k = cipherKey ^ 0x9fd876b9b2793d2aL;

            Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory
                    .getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            byte[] value = new byte[] { (byte) (k >>> 56), (byte) (k << 8 >>> 56), (byte) (k << 16 >>> 56),
                    (byte) (k << 24 >>> 56), (byte) (k << 32 >>> 56), (byte) (k << 40 >>> 56), (byte) (k << 48 >>> 56),
                    (byte) (k << 56 >>> 56) };
            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(value)), new IvParameterSpec(new byte[8]));

            int count = 1;

            // Because count is 1, only case 0 runs, and it stores the Base64 text in
            // encodedStrings[0].
            for(int slot = 0; slot < count; ++slot) {
                switch(slot) {
                case 0:
                    encodedStrings[0] = SlotZeroStrings.decode("", (byte) 107, 66);
                    break;
                case 1:
                    encodedStrings[0] = SlotOneStrings.decode("", (byte) 107, 69);
                    break;
                case 2:
                    encodedStrings[0] = SlotTwoStrings.decode("", (byte) 107, 68);
                    break;
                case 4:
                    encodedStrings[0] = SlotFourStrings.decode("", (byte) 107, 67);
                    break;
                default:
                    break;
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * The unchecked cast to T is erased at runtime, so a checked throwable escapes without being
     * declared. The RuntimeException return type lets callers write throw sneakyThrow(...).
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // Lazily links the string call site, then invokes it
    private static String resolveString(int index, long seed) {
        // Cell 0 caches the linked call site; concurrent first callers may each link, but keep
        // stores only the first result.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // The bootstrap is called with a lookup, an empty name and the (int,long)String
                // type, and Linkage.site checks that the returned target has that type.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", resolverType()), null);
            } catch (LinkageError error) {
                // A failed link is cached as well, so every later call rethrows the same error
                // instead of retrying.
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the call to match the target type exactly: int and long in, String
            // out, hence the cast.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 caches the bootstrap method handle, or the error raised while looking it up.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(LocationSerializer.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // A reflective exception is first converted to the matching LinkageError so that
                // the cell stores only errors.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }

        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType resolverType() {
        Class<?>[] parameters = new Class<?>[] { int.class, long.class };
        return MethodType.methodType(String.class, parameters);
    }

    // Holds a linked value, or the error raised while linking it
    private static final class Linkage {
        /**
         * Cell 0 holds the call site and cell 1 holds the bootstrap handle; each cell starts null
         * and is set at most once.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet keeps the first stored Linkage, and returning cells.get gives every
            // racing caller the value that won.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if(this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                // The bootstrap result must be a CallSite whose target type equals the expected
                // type passed as the third argument.
                if(!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if(!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch(Error error) {
                throw error;
            } catch(Throwable thrown) {
                // Errors pass through unchanged; any other throwable is wrapped in
                // BootstrapMethodError.
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // The bootstrap must take at least two parameters, the first being a Lookup. Its
                // result passes through an identity handle of the class given as the third
                // argument, which casts it to that class.
                if(bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch(Error error) {
                throw error;
            } catch(Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError already present as the cause is returned as is.
            if(thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            // Later checks override earlier ones: the error defaults to
            // IncompatibleClassChangeError and becomes the specific error that matches the
            // exception type.
            if(thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if(thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if(thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            // The cause is set to the reflective exception's own cause when it has one, and
            // otherwise to the exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
