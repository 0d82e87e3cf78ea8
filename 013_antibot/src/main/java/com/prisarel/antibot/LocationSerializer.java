/*
 * Writes a Bukkit Location to a binary stream and reads it back as a fixed record: world name, x,
 * y, z, yaw and pitch. The error message for a location without a world comes from an encrypted
 * string table. On first use, invokeSite links a MutableCallSite through a bootstrap method
 * resolved by reflection, and that site's target decrypts one table entry with a DES key built
 * from a long, then caches it. IndyLinkage keeps each linked handle, or the linkage error, in an
 * atomic cell so linking is attempted once. The static initializer fills the encrypted table
 * before any decryption can read it.
 */
package com.prisarel.antibot;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;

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
     * The shifts and mask of zero all give zero, so the message index is slot 0.
     */
    private static int messageIndex = (0 >>> 124 | 0 << -124) & ~0;
    private static long keyPart = Long.reverse(-3043807604621162519L);
    private static long keyMask = Long.reverse(7493989779944505344L);
    /**
     * Integer.reverse of Integer.MIN_VALUE (only bit 31 set) moves that bit to bit 0, giving 1, so
     * both string arrays have a single slot.
     */
    private static int decryptedCount = Integer.reverse(-2147483648);
    private static int encryptedCount = Integer.reverse(-2147483648);
    private static String[] decryptedStrings = new String[decryptedCount];
    private static String[] encryptedStrings = new String[encryptedCount];
    private static long desKey;

    static {
        initStrings();
    }

    // Fills the encrypted string table; decryption happens lazily in a(int, long)
    private static void initStrings() {
        try {
            desKey = -7502372996810783829L;
            long key = desKey ^ 0xe32afeb443227161L;
            Cipher c = Cipher.getInstance(new String(new byte[]{}, UTF_8));
            SecretKeyFactory sKF = SecretKeyFactory.getInstance(new String(new byte[]{}, UTF_8));
            byte[] buffer = new byte[8];
            // The key long is split big-endian into eight bytes: buffer[0] holds bits 63..56, and
            // buffer[i] shifts byte i to the top and then down to the low eight bits.
            buffer[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; ++i)
                buffer[i] = (byte) (key << (i * 8) >>> 56);
            c.init(Cipher.DECRYPT_MODE, sKF.generateSecret(new DESKeySpec(buffer)),
                    new IvParameterSpec(new byte[8]));
            // With count at one, the loop runs once and takes case 0, which fills slot 0.
            int count = 1;
            for (int i = 0; i < count; ++i) {
                switch (i) {
                    case 0:
                        encryptedStrings[0] = EncryptedStringSource.decrypt("", (byte) 9, 65);
                        break;
                    case 1:
                        encryptedStrings[0] = EncryptedStringTable.unscramble("", (byte) 9, 69);
                        break;
                    case 2:
                        encryptedStrings[0] = EncryptedStringStore.deobfuscate("", (byte) 9, 68);
                        break;
                    case 4:
                        encryptedStrings[0] = EncryptedStringPool.deobfuscate("", (byte) 9, 68);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable $ex) {
            throw rethrow($ex);
        }
    }

    // Looked up by name from the call site bootstrap; decrypts and caches the string at the given index
    private static String a(int index, long mask) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key comes from the caller's mask, but only the first call for an index uses it;
        // later calls return the cached plaintext whatever mask they pass.
        long key = mask ^ 0x16L ^ 0xe32afeb443227161L;
        if (decryptedStrings[index] == null) {
            Cipher c;
            SecretKeyFactory sKF;
            try {
                c = Cipher.getInstance(new String(new byte[]{}, UTF_8));
                sKF = SecretKeyFactory.getInstance(new String(new byte[]{}, UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(CipherErrorMessages.decode("", (byte) 4, 70));
            }
            byte[] buffer = new byte[8];
            buffer[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; ++i)
                buffer[i] = (byte) (key << (i * 8) >>> 56);
            c.init(Cipher.DECRYPT_MODE, sKF.generateSecret(new DESKeySpec(buffer)),
                    new IvParameterSpec(new byte[8]));
            // The table entry is Base64 text; it is decoded to bytes, decrypted with a zero IV,
            // and read as UTF-8.
            decryptedStrings[index] = new String(c.doFinal(Base64.getDecoder().decode(encryptedStrings[index])),
                    UTF_8);
        }
        return decryptedStrings[index];
    }

    // Caches the linked call sites and method handles, or the error raised while linking them
    private static final class IndyLinkage {
        /**
         * Cell 0 holds the linked call site and cell 1 the bootstrap method handle.
         */
        static final java.util.concurrent.atomic.AtomicReferenceArray<IndyLinkage> cells =
                new java.util.concurrent.atomic.AtomicReferenceArray<>(2);
        final Object value;
        final LinkageError error;

        IndyLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static IndyLinkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet only stores into an empty cell, so when threads race the first stored
            // result wins, and every caller gets back that stored result, not necessarily its own.
            cells.compareAndSet(cell, null, new IndyLinkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A cached linkage failure is rethrown on every call, so a failed link is never
            // retried.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(java.lang.invoke.MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof java.lang.invoke.CallSite)) {
                    throw new ClassCastException();
                }
                java.lang.invoke.CallSite site = (java.lang.invoke.CallSite) result;
                // args[2] is the expected MethodType, so a site whose target has any other type is
                // rejected before it is cached.
                if (!site.getTarget().type().equals(args[2])) {
                    throw new java.lang.invoke.WrongMethodTypeException();
                }
                return result;
            } catch (Error error) {
                throw error;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(java.lang.invoke.MethodHandle bootstrap, Object... args) {
            try {
                // The bootstrap must take at least two parameters, with a Lookup first, or linking
                // fails.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return java.lang.invoke.MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException cause) {
            // A LinkageError already carried as the cause is returned as it is; otherwise the
            // exception type picks the error, defaulting to IncompatibleClassChangeError.
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError) cause.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
                error = new IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(cause.getMessage());
            }
            error.initCause(cause.getCause() == null ? cause : cause.getCause());
            return error;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }

    private static Object bootstrap(java.lang.invoke.MethodHandles.Lookup lookup, String name, java.lang.invoke.MethodType type) {
        try {
            // The named static method is adapted with asType to the type the caller requests, then
            // wrapped in a MutableCallSite.
            java.lang.invoke.MethodHandle method = lookup.findStatic(LocationSerializer.class,
                new String(new byte[]{97}, UTF_8),
                    java.lang.invoke.MethodType.fromMethodDescriptorString(StringDecoderEleven.decode("", (byte) 108, 70), LocationSerializer.class.getClassLoader()));
            return new java.lang.invoke.MutableCallSite(method.asType(type));
        } catch (Exception e) {
            // The failure message includes the requested name and type, with the cause kept.
            throw new RuntimeException(
                    MessageCatalogB.decrypt("", (byte) 108, 65) + name + MessageCatalogG.decode("", (byte) 108, 70) + type.toString(), e);
        }
    }

    private static String invokeSite(int messageIndex, long keyPart) {
        IndyLinkage linkage = IndyLinkage.cells.get(0);
        if (linkage == null) {
            try {
                java.lang.invoke.MethodHandle bootstrap = bootstrapHandle();
                java.lang.invoke.MethodHandles.Lookup lookup = java.lang.invoke.MethodHandles.lookup();
                Object site = IndyLinkage.site(bootstrap, lookup, "", decryptType());
                // IndyLinkage.site checks the target against decryptType, (int, long) returning
                // String; invokeExact below needs exactly that type, and the String cast fixes its
                // return type.
                linkage = IndyLinkage.keep(0, site, null);
            } catch (LinkageError error) {
                linkage = IndyLinkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(messageIndex, keyPart);
        } catch (Throwable t) {
            // Any throwable from the target, including the checked cipher exceptions, is rethrown
            // unchanged.
            throw IndyLinkage.pass(t);
        }
    }

    private static java.lang.invoke.MethodHandle bootstrapHandle() {
        IndyLinkage linkage = IndyLinkage.cells.get(1);
        if (linkage == null) {
            try {
                java.lang.invoke.MethodHandles.Lookup lookup = java.lang.invoke.MethodHandles.lookup();
                java.lang.invoke.MethodHandle method = lookup.findStatic(LocationSerializer.class, "", bootstrapType());
                linkage = IndyLinkage.keep(1, method, null);
            } catch (ReflectiveOperationException cause) {
                // Reflective lookup exceptions become the matching LinkageError before caching, so
                // later calls throw that error.
                linkage = IndyLinkage.keep(1, null, IndyLinkage.failure(cause));
            } catch (LinkageError error) {
                linkage = IndyLinkage.keep(1, null, error);
            }
        }
        return (java.lang.invoke.MethodHandle) linkage.get();
    }

    private static java.lang.invoke.MethodType bootstrapType() {
        // These are the Lookup, String and MethodType parameters a call-site bootstrap receives.
        Class<?>[] params = {java.lang.invoke.MethodHandles.Lookup.class, String.class, java.lang.invoke.MethodType.class};
        return java.lang.invoke.MethodType.methodType(Object.class, params);
    }

    private static java.lang.invoke.MethodType decryptType() {
        Class<?>[] params = {Integer.TYPE, Long.TYPE};
        return java.lang.invoke.MethodType.methodType(String.class, params);
    }

    @CheckReturnValue
    public @Nullable Location readLocation(DataInputStream in) {
        try {
            // Fields are read in the same order writeLocation writes them: a modified-UTF-8 name
            // with a two-byte length, three doubles, then two floats.
            String worldName = in.readUTF();
            double x = in.readDouble();
            double y = in.readDouble();
            double z = in.readDouble();
            float yaw =  in.readFloat();
            float pitch = in.readFloat();

            // All fields are read before the world lookup, so the stream is positioned past the
            // whole record even when this returns null for a world that the server does not have
            // loaded.
            World world = Bukkit.getServer().getWorld(worldName);
            if (world == null) {
                return null;
            }

            return new Location(world, x, y, z, yaw, pitch);
        } catch (Throwable $ex) {
            // Stream failures such as EOFException on a truncated record are rethrown unchecked
            // through rethrow.
            throw rethrow($ex);
        }
    }

    public void writeLocation(Location location, DataOutputStream out) {
        try {
            World world = location.getWorld();
            if (world == null) {
                // The message is resolved only on this path, so the call-site linking and
                // decryption run the first time a location without a world is written.
                throw new IllegalArgumentException(invokeSite(messageIndex, keyPart ^ keyMask));
            }

            // A record takes the name bytes plus 2 for the length, then 3 × 8 + 2 × 4 = 32 bytes;
            // for "world" that is 2 + 5 + 32 = 39 bytes.
            out.writeUTF(world.getName());
            out.writeDouble(location.getX());
            out.writeDouble(location.getY());
            out.writeDouble(location.getZ());
            out.writeFloat(location.getYaw());
            out.writeFloat(location.getPitch());
        } catch (Throwable $ex) {
            throw rethrow($ex);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable ex) throws T {
        // Like IndyLinkage.pass, the erased cast lets checked exceptions escape methods that do
        // not declare them.
        throw (T) ex;
    }
}
