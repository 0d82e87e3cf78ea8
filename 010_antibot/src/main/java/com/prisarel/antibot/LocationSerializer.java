/*
 * Writes a Bukkit Location to a DataOutputStream as a world name, three doubles and two floats,
 * and reads it back in that order, returning null when no world of that name is loaded. The
 * message for a missing world comes from a lazily linked call site. callSite links once through
 * bootstrapHandle and bootstrap, caching the result or the linkage error in Linkage's two atomic
 * cells. Its target decrypts a Base64 entry of encodedStrings and caches the text in decodedCache.
 * The static initializer must fill encodedStrings before any lookup, and checked exceptions leave
 * unchecked through rethrow.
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
     * Evaluates to 0, since both shifts of 0 give 0; after masking it is the decodedCache index
     * passed to callSite.
     */
    private static int siteOffset = 0 >>> 16 | 0 << -16 & -1;
    private static long siteSeed = Long.reverse(1986406189698199680L);
    private static long desKeySeed;
    /**
     * The shift counts reduce modulo 32 to 8 and 24, so this rotates -1 and stays -1; masking with
     * it leaves an index unchanged, e.g. 0 & -1 = 0.
     */
    private static int siteMask = -1 >>> 136 | -1 << -136 & -1;
    /**
     * Integer.reverse of the sign bit is 1, so encodedStrings has one slot.
     */
    private static int encodedCount = Integer.reverse(-2147483648);
    /**
     * The shifts reduce to 8 and 24: 256 >>> 8 is 1 and 256 << 24 overflows to 0, so decodedCache
     * also has one slot, matching index 0.
     */
    private static int decodedCount = 256 >>> 168 | 256 << -168 & -1;
    private static String[] decodedCache = new String[decodedCount];
    private static String[] encodedStrings = new String[encodedCount];
    static {
        initStrings();
    }
    private static void initStrings() {
        try {
            desKeySeed = 75603716195256819L;
            // The working key is the seed XORed with the same constant that a() folds into its
            // key.
            long key = 0x2dee79f73866a1d7L ^ desKeySeed;
            Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            // Key bytes are the seed's bytes, most significant first
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(key >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte)(key << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, with an IV of eight zero bytes, the same setup a()
            // uses.
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int i = 1;
            for (int j = 0; j < i; ++j) {
                switch (j) {
                    case 0: {
                        LocationSerializer.encodedStrings[0] = ConstantStrings.decodeEntry("", (byte)15, 65);
                        break;
                    }
                    case 1: {
                        LocationSerializer.encodedStrings[0] = FieldNameStrings.decodeValue("", (byte)15, 66);
                        break;
                    }
                    case 2: {
                        LocationSerializer.encodedStrings[0] = FieldNameStrings.decodeLabel("", (byte)15, 70);
                        break;
                    }
                    case 4: {
                        LocationSerializer.encodedStrings[0] = FieldNameStrings.decodeConstant("", (byte)15, 67);
                    }
                }
            }
        }
        catch (Throwable throwable) {
            // Any failure here propagates out of the static initializer and fails class
            // initialization.
            throw LocationSerializer.rethrow(throwable);
        }
    }
    // Found by name through the bootstrap method, so the name must stay
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key comes from the caller's key by XOR, so the seed passed through callSite decides
        // the decryption key.
        long desKey = key ^ 0x2BL ^ 0x2dee79f73866a1d7L;
        // Once a slot is filled, later calls return the cached text without touching the cipher.
        if (decodedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            }
            catch (Exception exception) {
                throw new RuntimeException(ErrorStrings.decodeError("", (byte)85, 66));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(desKey >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte)(desKey << i * 8 >>> 56);
            }
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The stored entry is Base64 text, which is decoded to bytes, decrypted and read as
            // UTF-8.
            LocationSerializer.decodedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(LocationSerializer.encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedCache[index];
    }
    public void writeLocation(Location location, DataOutputStream dataOutputStream) {
        try {
            World world = location.getWorld();
            // A Location without a world cannot be written because its name is the first field;
            // the message comes from callSite(0 & -1 = 0, siteSeed).
            if (world == null) {
                throw new IllegalArgumentException(LocationSerializer.callSite(siteOffset & siteMask, siteSeed));
            }
            // writeUTF emits a two-byte length and modified UTF-8, so field order and types here
            // must match readLocation exactly.
            dataOutputStream.writeUTF(world.getName());
            dataOutputStream.writeDouble(location.getX());
            dataOutputStream.writeDouble(location.getY());
            dataOutputStream.writeDouble(location.getZ());
            dataOutputStream.writeFloat(location.getYaw());
            dataOutputStream.writeFloat(location.getPitch());
        }
        catch (Throwable throwable) {
            throw LocationSerializer.rethrow(throwable);
        }
    }
    @CheckReturnValue
    @Nullable
    public Location readLocation(DataInputStream dataInputStream) {
        try {
            String worldName = dataInputStream.readUTF();
            double x = dataInputStream.readDouble();
            double y = dataInputStream.readDouble();
            double z = dataInputStream.readDouble();
            float yaw = dataInputStream.readFloat();
            float pitch = dataInputStream.readFloat();
            // All five numbers are read before the world lookup, so even when null is returned the
            // stream stays positioned after this record.
            World world = Bukkit.getServer().getWorld(worldName);
            return world != null ? new Location(world, x, y, z, yaw, pitch) : null;
        }
        catch (Throwable throwable) {
            throw LocationSerializer.rethrow(throwable);
        }
    }
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType methodType) {
        try {
            // Finds the static target in this class and adapts it with asType to the type the call
            // site asks for; the MutableCallSite holds that adapted handle.
            return new MutableCallSite(lookup.findStatic(LocationSerializer.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(FieldNameStrings.decodeDescriptor("", (byte)30, 68), LocationSerializer.class.getClassLoader())).asType(methodType));
        }
        catch (Exception exception) {
            throw new RuntimeException(ExceptionMessages.decodeMessage("", (byte)30, 69) + name + FieldNameStrings.decodeLabel("", (byte)30, 70) + methodType.toString(), exception);
        }
    }
    /**
     * Throws any Throwable without declaring it, since T is inferred unchecked at the call; the
     * RuntimeException return type only lets callers write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
    private static String callSite(int index, long seed) {
        // Cell 0 caches the linked call site; a LinkageError raised while linking is cached too,
        // so later calls rethrow it instead of retrying.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(LocationSerializer.bootstrapHandle(), MethodHandles.lookup(), "", LocationSerializer.decodeType()), null);
            }
            catch (LinkageError linkageError) {
                linked = Linkage.keep(0, null, linkageError);
            }
        }
        try {
            // invokeExact needs the exact (int, long) -> String type, which site checked against
            // decodeType when linking.
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }
    private static MethodHandle bootstrapHandle() {
        // Cell 1 caches the handle to a static method of type (Lookup, String, MethodType) ->
        // Object, as built by bootstrapType.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(LocationSerializer.class, "", LocationSerializer.bootstrapType()), null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                // Reflective failures are turned into a LinkageError so the cell only ever stores
                // one error kind.
                linked = Linkage.keep(1, null, Linkage.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                linked = Linkage.keep(1, null, linkageError);
            }
        }
        return (MethodHandle)linked.get();
    }
    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }
    private static MethodType decodeType() {
        Class<?>[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, (Class<?>[])parameters);
    }
    // Caches each linked value, or the error raised while linking it
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(2);
        final Object value;
        final LinkageError error;
        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet keeps only the first Linkage stored in a cell; a thread that loses the
            // race reads the winner's entry, so all callers share one result.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }
        Object get() {
            // A cached failure is rethrown on every access rather than linking again.
            if (error != null) {
                throw error;
            }
            return value;
        }
        static Object site(MethodHandle bootstrap, Object ... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // arguments[2] is the requested MethodType, so the new site's target must have
                // exactly that type.
                if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            }
            catch (Error error) {
                // Errors pass through unchanged, while any other throwable is wrapped in
                // BootstrapMethodError.
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }
        static Object constant(MethodHandle bootstrap, Object ... arguments) {
            try {
                // Requires at least two parameters with a Lookup first, the shape of a bootstrap
                // method.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // The result goes through an identity handle of the requested class, so a value of
                // the wrong type raises ClassCastException, which is then wrapped in
                // BootstrapMethodError.
                return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }
        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            // A LinkageError cause is returned as is; otherwise IllegalAccessException,
            // NoSuchMethodException and NoSuchFieldException map to their matching errors, and
            // anything else becomes IncompatibleClassChangeError.
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                return (LinkageError)reflectiveOperationException.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
            if (reflectiveOperationException instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(reflectiveOperationException.getMessage());
            }
            // Chains the original cause when there is one, or the reflective exception itself.
            linkageError.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
            return linkageError;
        }
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
