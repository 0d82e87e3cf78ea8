/*
 * Writes a Bukkit Location to a data stream as world name, x, y, z, yaw and pitch, and reads it
 * back by resolving that world name on the running server. The error text for a location without a
 * world is kept as Base64 ciphertext and decrypted on first use. siteCall links a call site once
 * through the handle from handleLookup and invokes its (int, long) to String target. bootstrap
 * builds such a site around the static method a, which derives a DES key from its mask, decrypts a
 * table entry and caches the plaintext. LinkageCell slots hold each linkage result, failures
 * included, so each is resolved at most once.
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

public class LocationStreamCodec {

    /**
     * Integer.reverse(0) is 0, so writeLocation asks for table entry 0, the only slot both arrays
     * have.
     */
    private static int messageIndex = Integer.reverse(0);
    private static long messageKey = Long.reverse(4273937509911303632L);
    private static long keyMask = Long.reverse(-1585267068834414592L);

    private static long cipherSeed;
    /**
     * 16 >>> 4 is 1, and 16 << -4 shifts by 28 (only the low five bits count), pushing the single
     * bit past bit 31 to give 0, so the value is 1.
     */
    private static int cipherCount = 16 >>> 4 | 16 << -4;
    /**
     * Reversing Integer.MIN_VALUE, which has only bit 31 set, moves that bit to bit 0 and gives 1,
     * so the cache matches the one-entry ciphertext table.
     */
    private static int cacheSize = Integer.reverse(Integer.MIN_VALUE);
    private static String[] cipherTexts;
    private static String[] decryptedCache;

    static {
        // Both arrays must exist before initCipherTable fills cipherTexts and before a reads or
        // fills decryptedCache.
        decryptedCache = new String[cacheSize];
        cipherTexts = new String[cipherCount];
        initCipherTable();
    }

    /**
     * Returns null when the named world is not loaded on the server, but all six fields have been
     * consumed by then, so the stream stays aligned for whatever follows.
     */
    @CheckReturnValue
    @Nullable
    public Location readLocation(DataInputStream byteBuf) {
        try {
            String worldName = byteBuf.readUTF();
            double x = byteBuf.readDouble();
            double y = byteBuf.readDouble();
            double z = byteBuf.readDouble();
            float yaw = byteBuf.readFloat();
            float pitch = byteBuf.readFloat();
            World world = Bukkit.getServer().getWorld(worldName);
            if (world == null) {
                return null;
            }
            return new Location(world, x, y, z, yaw, pitch);
        } catch (Throwable _t) {
            // rethrow passes checked stream errors, such as EOFException on truncated input, to
            // the caller without wrapping and without a throws clause.
            throw rethrow(_t);
        }
    }

    /**
     * Writes fields in exactly the order readLocation reads them; changing either side alone
     * breaks every stored or sent location.
     */
    public void writeLocation(Location location, DataOutputStream byteBuf) {
        try {
            World world = location.getWorld();
            if (world == null) {
                // The XOR of the two fields is the mask that a uses to derive its key, so neither
                // field can change without re-encrypting the table entry.
                throw new IllegalArgumentException(siteCall(messageIndex, messageKey ^ keyMask));
            }
            byteBuf.writeUTF(world.getName());
            byteBuf.writeDouble(location.getX());
            byteBuf.writeDouble(location.getY());
            byteBuf.writeDouble(location.getZ());
            byteBuf.writeFloat(location.getYaw());
            byteBuf.writeFloat(location.getPitch());
        } catch (Throwable _t) {
            throw rethrow(_t);
        }
    }

    private static void initCipherTable() {
        try {
            cipherSeed = 840165948786215644L;
            long k = cipherSeed ^ 0x15b21753434da777L;
            Cipher c = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            SecretKeyFactory f = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            for (int i = 0; i < 8; i++) {
                // Takes the bytes of k from most to least significant: for k = 0x0102030405060708,
                // i = 0 keeps the top byte 0x01 and i = 7 keeps 0x08.
                keyBytes[i] = (byte)(k << i * 8 >>> 56);
            }

            c.init(Cipher.DECRYPT_MODE, f.generateSecret(new DESKeySpec(keyBytes)),
                new IvParameterSpec(new byte[8]));
            int _ti = 0;
            // The loop runs once with _ti = 0, so entry 0 is filled by the first case.
            while (_ti < 1) {
                switch (_ti) {
                    case 0: cipherTexts[0] = EncodedTextE.decodeEntry("", (byte) 0x2E, 0x45); break;
                    case 1: cipherTexts[0] = EncodedTextJ.decodeEntry("", (byte) 0x2E, 0x42); break;
                    case 2: cipherTexts[0] = EncodedTextN.decodeEntry("", (byte) 0x2E, 0x41); break;
                    case 4: cipherTexts[0] = CipherMessages.decodeEntry("", (byte) 0x2E, 0x43); break;
                }
                _ti++; }
        } catch (Throwable _t) { throw rethrow(_t); }
    }

    // Looked up by name ("a") from the bootstrap method.
    private static String a(int idx, long mask) throws InvalidAlgorithmParameterException,
            InvalidKeyException, InvalidKeySpecException, BadPaddingException,
            IllegalBlockSizeException {
        // The same key expression as initCipherTable, with 0x57 mixed in, so the key depends on
        // the mask each caller passes.
        long k = mask ^ 0x57L ^ 0x15b21753434da777L;
        // Decryption runs only on the first call for an index; later calls return the cached text
        // whatever mask they pass.
        if (decryptedCache[idx] == null) {
            Cipher c;
            SecretKeyFactory f;
            try {
                c = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                f = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(EncodedTextL.decodeMessage("", (byte) 0x28, 0x45));
            }
            byte[] keyBytes = new byte[8];
            for (int i = 0; i < 8; i++) {
                keyBytes[i] = (byte)(k << i * 8 >>> 56);
            }

            c.init(Cipher.DECRYPT_MODE, f.generateSecret(new DESKeySpec(keyBytes)),
                new IvParameterSpec(new byte[8]));
            // The stored entry is Base64 text: it is decoded to bytes, decrypted, and the result
            // read as UTF-8.
            decryptedCache[idx] = new String(c.doFinal(Base64.getDecoder().decode(cipherTexts[idx])),
                StandardCharsets.UTF_8);
        }
        return decryptedCache[idx];
    }

    private static Object bootstrap(MethodHandles.Lookup l, String n, MethodType t) {
        try {
            // asType adapts the found method to the type the call site asks for, and fails if the
            // two are not convertible.
            return new MutableCallSite(l.findStatic(LocationStreamCodec.class,
                new String(new byte[] { 97 }, StandardCharsets.UTF_8),
                MethodType.fromMethodDescriptorString(EncodedTextE.decodeDescriptor("",
                    (byte) 0x0D, 0x42), LocationStreamCodec.class.getClassLoader()))
                    .asType(t));
        } catch (Exception e) {
            // The message names the requested call-site name and type, which makes a failed link
            // traceable.
            throw new RuntimeException(AlertText.decodeMessage("", (byte) 0x0D, 0x45) + n
                + EncodedTextJ.decodeMessage("", (byte) 0x0D, 0x44) + t.toString(), e);
        }
    }

    // Lazily linked call sites and method handles, one per cell.
    private static final class LinkageCell {
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(2);

        final Object value;
        final LinkageError error;

        LinkageCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Rejects a bootstrap result that is not a CallSite or whose target type differs from the
         * requested type in args[2]. Errors pass through, and any other throwable becomes
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Object result = bootstrap.invokeWithArguments(args);
                return MethodHandles.identity((Class<?>) args[2]).invoke(result);
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Maps a reflective lookup failure to the matching linkage error. The checks run in order
         * and the last match wins. A cause that is already a LinkageError is returned unchanged.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                error = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(e.getMessage());
            }
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        /**
         * A cell holding a failure rethrows that same error on every use, so a broken link is
         * never retried.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * compareAndSet keeps only the first cell stored in a slot, so threads racing to link get
         * the same cell back and use one result.
         */
        static LinkageCell keep(int slot, Object value, LinkageError error) {
            cells.compareAndSet(slot, null, new LinkageCell(value, error));
            return cells.get(slot);
        }

        /**
         * The unchecked cast lets any throwable, checked or not, leave a method that declares
         * none.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }

    private static String siteCall(int idx, long mask) {
        LinkageCell cell = LinkageCell.cells.get(0);
        if (cell == null) {
            try {
                // A LinkageError from linking is stored in slot 0 as well, so later calls fail the
                // same way and do not link again.
                cell = LinkageCell.keep(0, LinkageCell.site(handleLookup(), MethodHandles.lookup(), "", LocationStreamCodec.siteType()), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(0, null, error);
            }
        }

        try {
            // invokeExact needs the call to match the target type exactly, which is (int, long)
            // returning String as siteType gives and site checks.
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(idx, mask);
        } catch (Throwable t) {
            throw LinkageCell.pass(t);
        }
    }

    private static MethodHandle handleLookup() {
        LinkageCell cell = LinkageCell.cells.get(1);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(1, MethodHandles.lookup().findStatic(LocationStreamCodec.class, "", LocationStreamCodec.lookupType()), null);
            } catch (ReflectiveOperationException e) {
                // A failed lookup is turned into a linkage error and cached, so get() throws it
                // now and on every later call.
                cell = LinkageCell.keep(1, null, LinkageCell.failure(e));
            } catch (LinkageError error) {
                cell = LinkageCell.keep(1, null, error);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType lookupType() {
        Class<?>[] params = {MethodHandles.Lookup.class, String.class, MethodType.class};
        // This signature matches bootstrap's, which is the shape a call-site bootstrap takes.
        return MethodType.methodType(Object.class, params);
    }

    private static MethodType siteType() {
        Class<?>[] params = {int.class, long.class};
        // Matches a's signature, since the linked call site's target must have exactly this type.
        return MethodType.methodType(String.class, params);
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }
}
