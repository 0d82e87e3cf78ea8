/*
 * Writes a Bukkit Location as its world name, the x, y and z doubles, then yaw and pitch floats,
 * and reads the same layout back, looking the world up by name on the server. The message for a
 * location with no world is produced at run time. callDecrypt links a call site through bootstrap,
 * whose target is the static method a. That method DES-decrypts a Base64 entry that the static
 * initializer stored in encodedStrings and caches the plain text in decodedStrings. CallLinkage
 * keeps the first completed linking result, or its error, for reuse, and checked exceptions are
 * rethrown unchecked through sneaky.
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
     * Plain-text cache indexed by string id; an entry stays null until a decrypts it.
     */
    private static String[] decodedStrings;
    /**
     * Base64 ciphertexts indexed by the same id, filled by initStrings.
     */
    private static String[] encodedStrings;
    private static int siteMask;
    private static int siteIndex = 0;
    private static long keySeed;
    private static int decodedCount;
    private static long siteSeed;
    private static int encodedCount;

    static {
        // With siteMask at -1, siteIndex & siteMask is siteIndex unchanged.
        siteMask = -1;
        siteSeed = Long.reverse(-2588477728121644116L);
        decodedCount = 1;
        encodedCount = 1;
        decodedStrings = new String[decodedCount];
        encodedStrings = new String[encodedCount];
        // Must run after both arrays are sized, because initStrings writes into encodedStrings.
        initStrings();
    }

    // Looked up by the name "a" from the bootstrap method
    private static String a(int id, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is XORed with fixed constants to give the 64-bit DES key material.
        key ^= 0x1aL ^ 0x9855a06f8193120cL;
        // Decryption happens once per id; later calls return the cached text and ignore the key.
        if (decodedStrings[id] == null) {
            Cipher ecipher;
            SecretKeyFactory keyFactory;
            try {
                // The cipher and key-factory names are built from UTF-8 bytes; if either cannot be
                // obtained, a RuntimeException with a decoded message is thrown.
                ecipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception x) {
                throw new RuntimeException(StringDecoderI.decode("", (byte) 86, 68));
            }

            // Splits the key into eight bytes, most significant first: byte i is (key << 8i) >>>
            // 56, so 0x0102030405060708L yields 01, 02, ..., 08.
            byte[] arrayBytes = new byte[8];
            arrayBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; ++i) {
                arrayBytes[i] = (byte) (key << (i * 8) >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes.
            ecipher.init(2, keyFactory.generateSecret(new DESKeySpec(arrayBytes)), new IvParameterSpec(new byte[8]));
            decodedStrings[id] = new String(ecipher.doFinal(Base64.getDecoder().decode(encodedStrings[id])), StandardCharsets.UTF_8);
        }
        return decodedStrings[id];
    }

    /**
     * Called from the static initializer. It prepares a decrypting cipher in the same way as a and
     * wraps any failure with sneaky.
     */
    private static void initStrings() {
        try {
            keySeed = 3880187933743368225L;
            final long key = keySeed ^ 0x9855a06f8193120cL;
            Cipher ecipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));

            byte[] arrayBytes = new byte[8];
            arrayBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; ++i) {
                arrayBytes[i] = (byte) (key << (i * 8) >>> 56);
            }
            ecipher.init(2, keyFactory.generateSecret(new DESKeySpec(arrayBytes)), new IvParameterSpec(new byte[8]));

            // With pC1 = 1, the loop runs only for i = 0, so only case 0 stores a value.
            int pC1 = 1;
            for (int i = 0; i < pC1; i++) {
                switch (i) {
                    case 0:
                        encodedStrings[0] = StringDecoderA.decode("", (byte) 34, 68);
                        break;
                    case 1:
                        encodedStrings[0] = EncodedStringsL.decodeEntry("", (byte) 34, 66);
                        break;
                    case 2:
                        encodedStrings[0] = EncodedStringTable1.decode("", (byte) 34, 66);
                        break;
                    case 4:
                        encodedStrings[0] = EncodedStringTable13.decode("", (byte) 34, 67);
                        break;
                }
            }
        } catch (Exception e) {
            // Because this runs during class initialization, an exception escaping here reaches
            // the first user of the class as ExceptionInInitializerError.
            throw sneaky(e);
        }
    }

    /**
     * Reads a location from the given input stream.
     *
     * @param in the {@link DataInputStream} to read from.
     * @return constructed location, or null if the world did not exist.
     */
    @CheckReturnValue
    public @Nullable Location readLocation(DataInputStream in) {
        // Fields are read in exactly the order writeLocation writes them. Any stream failure is
        // rethrown unchecked even though the method declares no exceptions.
        try {
            String name = in.readUTF();
            double x = in.readDouble();
            double y = in.readDouble();
            double z = in.readDouble();
            float yaw = in.readFloat();
            float pitch = in.readFloat();

            World w = Bukkit.getServer().getWorld(name);
            return w != null ? new Location(w, x, y, z, yaw, pitch) : null;
        } catch (Exception e) {
            throw sneaky(e);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Slot 1 caches the bootstrap method handle. A lookup failure is turned into a
        // LinkageError by failure and stored, so later calls rethrow that error instead of
        // retrying.
        CallLinkage cl = CallLinkage.cells.get(1);
        if (cl == null) {
            try {
                cl = CallLinkage.keep(1, MethodHandles.lookup().findStatic(LocationSerializer.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                cl = CallLinkage.keep(1, null, CallLinkage.failure(e));
            } catch (LinkageError e) {
                cl = CallLinkage.keep(1, null, e);
            }
        }
        return (MethodHandle) cl.get();
    }

    private static String callDecrypt(int arg1, long arg2) {
        // Slot 0 caches the linked call site. site invokes the bootstrap handle with a lookup, a
        // name and decryptType, and rejects any result that is not a CallSite of exactly that
        // type.
        CallLinkage cl = CallLinkage.cells.get(0);
        if (cl == null) {
            try {
                cl = CallLinkage.keep(0, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError e) {
                cl = CallLinkage.keep(0, null, e);
            }
        }
        try {
            // invokeExact requires the call to match (int, long) returning String exactly, which
            // the String cast and the type check in site ensure; any throwable escapes unchanged
            // through pass.
            return (String) ((CallSite) cl.get()).getTarget().invokeExact(arg1, arg2);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * T is inferred as RuntimeException at each call, so checked exceptions escape without a
     * throws clause. The RuntimeException return type only lets callers write throw sneaky(e).
     */
    private static <T extends Throwable> RuntimeException sneaky(Throwable exception) throws T {
        throw (T) exception;
    }

    /**
     * Builds a MutableCallSite whose target is found with a method type parsed from a decoded
     * descriptor. The target is then adapted with asType to the requested type, so it matches
     * decryptType.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String nameArg, MethodType typeArg) {
        try {
            return new MutableCallSite(lookup.findStatic(LocationSerializer.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DescriptorStringDecoder.decode("", (byte) 37, 70), LocationSerializer.class.getClassLoader())).asType(typeArg));
        } catch (Exception x) {
            // The message includes the requested call-site name and type, and the original
            // exception is kept as the cause.
            throw new RuntimeException(EncodedStringsL.decodeMessage("", (byte) 37, 67) + nameArg + MessageStringDecoder.decode("", (byte) 37, 70) + typeArg.toString(), x);
        }
    }

    /**
     * The usual bootstrap shape: a lookup, a name and a type go in, and a call site comes out,
     * declared as Object.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    private static MethodType decryptType() {
        return MethodType.methodType(String.class, int.class, long.class);
    }

    /**
     * Writes a location to the given output stream.
     *
     * @param loc the location to write.
     * @param out the {@link DataOutputStream} to write to.
     */
    public void writeLocation(Location loc, DataOutputStream out) {
        try {
            World world = loc.getWorld();
            if (world == null) {
                // siteIndex & siteMask is 0 & -1 = 0, so the message is entry 0 decrypted with
                // siteSeed as the key. A location with no world is rejected before anything is
                // written.
                throw new IllegalArgumentException(callDecrypt(siteIndex & siteMask, siteSeed));
            }

            // writeUTF limits the encoded name to 65535 bytes; a longer name throws
            // UTFDataFormatException, which sneaky rethrows.
            out.writeUTF(world.getName());
            out.writeDouble(loc.getX());
            out.writeDouble(loc.getY());
            out.writeDouble(loc.getZ());
            out.writeFloat(loc.getYaw());
            out.writeFloat(loc.getPitch());
        } catch (Exception e) {
            throw sneaky(e);
        }
    }

    /**
     * Holds, once assigned, either a linked object or the LinkageError from linking it. cells has
     * slot 0 for the call site and slot 1 for the bootstrap handle.
     */
    private static final class CallLinkage {
        static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(2);

        static CallLinkage keep(int slot, Object o, LinkageError e) {
            // compareAndSet from null means the first stored holder wins. A thread that loses
            // returns the winner's holder, so every caller sees one result.
            cells.compareAndSet(slot, null, new CallLinkage(o, e));
            return cells.get(slot);
        }

        Object get() {
            // A stored error is thrown again on every get, so a failed link never turns into a
            // success later.
            if (err != null) throw err;
            return ob;
        }

        static Object site(MethodHandle h, Object... a) {
            try {
                Object o = h.invokeWithArguments(a);
                if (!(o instanceof CallSite)) throw new ClassCastException();
                // a[2] is the requested MethodType; a target of any other type is refused, so
                // invokeExact on it cannot mismatch.
                if (!((CallSite) o).getTarget().type().equals(a[2]))
                    throw new WrongMethodTypeException();
                return o;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle h, Object... a) {
            try {
                // Requires a handle shaped like a bootstrap method, with at least two parameters
                // and a Lookup first. Its result passes through identity of the class in a[2],
                // which casts it to that type.
                if (h.type().parameterCount() < 2 || h.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) a[2]).invoke(h.invokeWithArguments(a));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            // A LinkageError cause is returned as it is. Otherwise the reflective exception is
            // mapped to the matching error, such as NoSuchMethodException to NoSuchMethodError, or
            // to IncompatibleClassChangeError for other kinds, and the original cause is kept.
            if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
            LinkageError le = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) le = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) le = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) le = new NoSuchFieldError(e.getMessage());
            le.initCause(e.getCause() == null ? e : e.getCause());
            return le;
        }

        /**
         * The same unchecked rethrow as sneaky, used for throwables raised by invokeExact.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }

        final Object ob;
        final LinkageError err;

        CallLinkage(Object o, LinkageError e) {
            ob = o;
            err = e;
        }
    }
}
