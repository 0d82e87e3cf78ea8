/*
 * Converts a Bukkit Location to and from a binary record: the world name as modified UTF-8, then
 * x, y and z as doubles, then yaw and pitch as floats. Reading looks up the world by name on the
 * server, and writing rejects a location that has no world. The message for that rejection comes
 * from a string table decrypted on demand. invokeSite links a call site to method a once, and a
 * DES-decrypts a Base64 entry and caches it. The static initializer must size and fill both tables
 * before any method runs.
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
     * Base64 ciphertexts indexed by string id; initStrings writes them and a reads them.
     */
    private static String[] encodedStrings;
    /**
     * Evaluates to 0, because zero shifted either way and masked with all ones stays zero;
     * writeLocation passes it as the string id.
     */
    private static int offset = (0 >>> 83 | 0 << ~83 + 1) & ~0;
    /**
     * Set in initStrings and XORed with the same constant that a uses when it builds its key.
     */
    private static long decodeKey;
    /**
     * Held bit-reversed; writeLocation XORs this with siteKeyB to form the key argument for a.
     */
    private static long siteKeyA = Long.reverse(-1505634749528772782L);
    /**
     * Cache of plaintexts; a null slot means that id has not been decrypted yet.
     */
    private static String[] decodedStrings;
    private static int decodedStringCount;
    private static int encodedStringCount;
    private static long siteKeyB = Long.reverse(3170534137668829184L);

    static {
        // 4194304 is 2^22, and a shift distance of 86 masks to 22, giving 1; the shift of -86
        // masks to 10 and pushes the bit out of the int, giving 0, so the count is 1.
        decodedStringCount = (4194304 >>> 86 | 4194304 << -86) & ~0;
        // MIN_VALUE has only the top bit set, so reversing it moves that bit to bit 0, which gives
        // 1.
        encodedStringCount = Integer.reverse(Integer.MIN_VALUE);
        decodedStrings = new String[decodedStringCount];
        encodedStrings = new String[encodedStringCount];
        // Must come after both arrays are allocated, because initStrings stores into
        // encodedStrings.
        initStrings();
    }

    private static void initStrings() {
        try {
            decodeKey = 5401604945417296087L;
            long keyCache = decodeKey ^ 0x79a476490c2a933cL;
            Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            // spread the long key over eight bytes, most significant first
            byte[] key = new byte[8];
            key[0] = (byte) (int) (keyCache >>> 56);
            for (int k = 1; k < 8; k++) {
                key[k] = (byte) (int) (keyCache << k * 8 >>> 56);
            }
            // The mode constant 2 is Cipher.DECRYPT_MODE, and DESKeySpec reads the first eight key
            // bytes.
            cipher.init(2, factory.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));
            // count is 1, so only case 0 runs and fills slot 0.
            int count = 1;
            for (int i = 0; i < count; i++) {
                switch (i) {
                    case 0:
                        encodedStrings[0] = ChannelStringsD.decode("",
                                (byte) 42, 66);
                        break;
                    case 1:
                        encodedStrings[0] = StringDecoder22.decode("",
                                (byte) 42, 65);
                        break;
                    case 2:
                        encodedStrings[0] = MessageSender.decode("",
                                (byte) 42, 66);
                        break;
                    case 4:
                        encodedStrings[0] = StringDecoderA.decode("",
                                (byte) 42, 69);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable t) {
            // rethrow lets any throwable escape unwrapped, which makes class initialization fail
            // with it.
            throw rethrow(t);
        }
    }

    /**
     * Resolves a's handle, adapts it with asType to the requested type and wraps it in a
     * MutableCallSite; a lookup failure becomes a RuntimeException whose message carries the name
     * and the type.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // links to the static string decryptor "a"
            return new MutableCallSite(lookup.findStatic(LocationSerializer.class,
                    new String(new byte[] {97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(MessageSender.decodeDescriptor("",
                            (byte) 0, 68), LocationSerializer.class.getClassLoader())).asType(type));
        } catch (Exception ex) {
            throw new RuntimeException(EncodedStringDecoder2.decode("",
                    (byte) 0, 69) + name + CipherUtil.decode("", (byte) 0, 65) + type.toString(),
                    ex);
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

            World world = Bukkit.getServer().getWorld(worldName);
            return world != null ? new Location(world, x, y, z, yaw, pitch) : null;
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public void writeLocation(Location location, DataOutputStream stream) {
        try {
            World world = location.getWorld();
            if (world == null) {
                // The check runs before any byte is written, so the stream gets no partial record
                // for a worldless location.
                throw new IllegalArgumentException(invokeSite(offset, siteKeyA ^ siteKeyB));
            }

            // writeUTF adds a two-byte length prefix, and a name longer than 65535 encoded bytes
            // raises UTFDataFormatException.
            stream.writeUTF(world.getName());
            stream.writeDouble(location.getX());
            stream.writeDouble(location.getY());
            stream.writeDouble(location.getZ());
            stream.writeFloat(location.getYaw());
            stream.writeFloat(location.getPitch());
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    // name is looked up reflectively by bootstrap
    private static String a(int base, long keyOne) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Mirrors the derivation in initStrings, so the same decodeKey constant feeds both keys.
        long keyTwo = keyOne ^ 0x34L ^ 0x79a476490c2a933cL;

        // Decrypts only on the first request for an id; later calls return the cached plaintext.
        if (decodedStrings[base] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(ErrorStringDecoder.decode("", (byte) 30, 65));
            }

            byte[] key = new byte[8];
            key[0] = (byte) (int) (keyTwo >>> 56);
            for (int i = 1; i < 8; i++) {
                key[i] = (byte) (int) (keyTwo << i * 8 >>> 56);
            }
            cipher.init(
                    2,
                    factory.generateSecret(new DESKeySpec(key)),
                    new IvParameterSpec(new byte[8]));

            // Base64-decodes the entry, decrypts it and reads the bytes as UTF-8.
            decodedStrings[base] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[base])),
                    StandardCharsets.UTF_8);
        }

        return decodedStrings[base];
    }

    /**
     * The cast to T is erased, so a checked throwable is thrown as-is without being declared; the
     * RuntimeException return type lets callers write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Cell 0 keeps either the linked CallSite or the LinkageError raised while linking it. Every
     * later call reuses that holder, and get rethrows a stored error.
     */
    private static String invokeSite(int id, long keyOne) {
        CallSiteLinkage c = CallSiteLinkage.cells.get(0);
        if (c == null) {
            try {
                c = CallSiteLinkage.keep(0, CallSiteLinkage.createCallSite(bootstrapHandle(), MethodHandles.lookup(),
                        "", decryptType()), null);
            } catch (LinkageError e) {
                c = CallSiteLinkage.keep(0, null, e);
            }
        }
        try {
            // invokeExact needs exactly the (int,long)String type, which decryptType supplies, and
            // so requires the String cast.
            return (String) ((CallSite) c.get()).getTarget().invokeExact(id, keyOne);
        } catch (Throwable t) {
            throw CallSiteLinkage.<RuntimeException>passThrough(t);
        }
    }

    /**
     * Cell 1 caches the bootstrap handle; failure converts reflective errors into a LinkageError
     * so that they can be cached too.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage c = CallSiteLinkage.cells.get(1);
        if (c == null) {
            try {
                MethodHandle h = MethodHandles.lookup().findStatic(
                        LocationSerializer.class,
                        "",
                        bootstrapType());
                c = CallSiteLinkage.keep(1, h, null);
            } catch (ReflectiveOperationException e) {
                c = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e));
            } catch (LinkageError e) {
                c = CallSiteLinkage.keep(1, null, e);
            }
        }
        return (MethodHandle) c.get();
    }

    /**
     * (Lookup,String,MethodType)Object, matching the signature of bootstrap.
     */
    private static MethodType bootstrapType() {
        final Class<?>[] cs = new Class[3];
        cs[0] = MethodHandles.Lookup.class;
        cs[1] = String.class;
        cs[2] = MethodType.class;
        return MethodType.methodType(Object.class, cs);
    }

    /**
     * (int,long)String, matching the signature of a.
     */
    private static MethodType decryptType() {
        final Class<?>[] cs = new Class[2];
        cs[0] = int.class;
        cs[1] = long.class;
        return MethodType.methodType(String.class, cs);
    }

    /**
     * Holds either a value or the LinkageError that prevented it; slot 0 of cells is the call site
     * and slot 1 is the bootstrap handle.
     */
    private static final class CallSiteLinkage {

        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(2);

        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet keeps only the first holder stored, and the losing thread returns the
            // winner's, so all threads share one result.
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Invokes the bootstrap with lookup, name and type, then checks that it returned a
         * CallSite whose target type equals args[2]. Errors pass through unchanged, and anything
         * else is wrapped in BootstrapMethodError.
         */
        static Object createCallSite(MethodHandle target, Object... args) {
            try {
                Object arg = target.invokeWithArguments(args);
                if (!(arg instanceof CallSite)) {
                    throw new ClassCastException();
                }
                CallSite callSite = (CallSite) arg;
                MethodHandle fallback = callSite.getTarget();
                if (!fallback.type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return callSite;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static Object createConstant(MethodHandle target, Object... args) {
            try {
                // Requires at least two parameters with a Lookup first.
                if (target.type().parameterCount() < 2 || target.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }

                // The identity handle for the class in args[2] converts the bootstrap result to
                // that type when it is invoked.
                MethodHandle h = MethodHandles.identity((Class<?>) args[2]);
                Object value = target.invokeWithArguments(args);

                return h.invoke(value);
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            // A LinkageError cause is returned directly; otherwise the error type is picked from
            // the exception class, with IncompatibleClassChangeError as the default.
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError err = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                err = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                err = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                err = new NoSuchFieldError(e.getMessage());
            }
            // The cause is the wrapped exception's own cause when it has one, and the exception
            // itself otherwise.
            err.initCause(e.getCause() == null ? e : e.getCause());
            return err;
        }

        /**
         * Uses the same erased-cast trick as rethrow, so invokeSite can throw any failure from the
         * call site unchecked.
         */
        static <T extends Throwable> RuntimeException passThrough(Throwable t) throws T {
            throw (T) t;
        }
    }
}
