/*
 * Models an outgoing custom payload packet as a channel name plus raw bytes, and on encode swaps
 * the channel for another name when the context supports renamed channels. Both names come from an
 * encrypted string table. The static initializer fills in the Base64 ciphertexts. matchedChannel
 * and replacementChannel link a MutableCallSite through bootstrap to a(), which DES-decrypts each
 * entry and caches it on first use. Linkage keeps each linked call site, the bootstrap handle, or
 * the linking error in one of three atomic cells, so only one result is stored and a failure
 * repeats on every later call.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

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

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class CustomPayloadPacket
implements Packet {
    private static final long keyHigh;
    private static final int stringIndex;
    private final String channel;
    private static final long keyLow;
    private final byte[] payload;
    private static final int offset;
    private static final int mask;
    private static final int stringCacheSize;
    private static final int encryptedStringCount;
    private static final String[] decryptedStrings;
    private static final String[] encryptedStrings;
    private static long desKey;

    static {
        int n2 = -1;
        // keyHigh and keyLow come from the same reversed literal, so the two keys handed to a()
        // are equal.
        keyHigh = Long.reverse(-5432713935542643433L);
        keyLow = Long.reverse(-5432713935542643433L);
        // stringIndex is reverse(0) = 0, and offset & mask in encode works out to 1 & -1 = 1, so
        // matchedChannel reads slot 0 and replacementChannel reads slot 1.
        stringIndex = Integer.reverse(0);
        offset = Integer.reverse(Integer.MIN_VALUE);
        // -1 >>> 83 shifts by 83 & 31 = 19, giving 0x1FFF; -1 << -83 shifts by 13, giving
        // 0xFFFFE000; their OR is -1, an all-ones mask.
        mask = n2 >>> 83 | n2 << ~83 + 1;
        // Integer.reverse(1 << 30) is 2, so both arrays have two slots, indices 0 and 1.
        stringCacheSize  = Integer.reverse(1073741824);
        encryptedStringCount = Integer.reverse(1073741824);
        decryptedStrings = new String[CustomPayloadPacket.stringCacheSize];
        encryptedStrings = new String[CustomPayloadPacket.encryptedStringCount];
        // Must come after the arrays are allocated, because it writes into encryptedStrings.
        CustomPayloadPacket.initEncryptedStrings();
    }

    // Links the string call sites to the static decryption method "a".
    private static Object bootstrap(MethodHandles.Lookup lookup, String methodName, MethodType signature) {
        try {
            return new MutableCallSite(lookup.findStatic(CustomPayloadPacket.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DescriptorTable.resolve("", (byte)15, 65), CustomPayloadPacket.class.getClassLoader())).asType(signature));
        }
        catch (Exception exception) {
            throw new RuntimeException(MessageTable.lookup("", (byte)15, 66) + methodName + DetailTable.get("", (byte)15, 70) + signature.toString(), exception);
        }
    }

    /**
     * Keeps the given array reference rather than a copy, so encode writes whatever the array
     * holds at that time.
     */
    public CustomPayloadPacket(String channel, byte[] payload) {
        this.channel = channel;
        this.payload = payload;
    }

    private static void initEncryptedStrings() {
        try {
            String string;
            int n = 1;
            desKey = -1681718867292268224L;
            // The derived key is desKey XOR the same constant that a() also folds into its key.
            long key = desKey ^ 0xD1F02D221BD12E9DL;
            Cipher cipher = Cipher.getInstance(string = new String(new byte[0], StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(string);
            // This local byte array shadows the static desKey field for the rest of the method.
            byte[] desKey = new byte[8];
            // Splits the 64-bit key into eight big-endian bytes. Byte 0 is bits 63..56, and byte i
            // shifts its bits to the top and then down by 56. For example, i = 1 yields bits
            // 55..48.
            desKey[0] = (byte)(key >>> 56);
            for (int i = 1; i < 8; ++i) {
                desKey[i] = (byte)(key << i * 8 >>> 56);
            }
            DESKeySpec desKeySpec = new DESKeySpec(desKey);
            SecretKey secretKey = secretKeyFactory.generateSecret(desKeySpec);
            IvParameterSpec iv = new IvParameterSpec(new byte[8]);
            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, secretKey, iv);
            int n2 = n;
            for (int j = 0; j < n2; ++j) {
                switch (j) {
                    case 0: {
                        CustomPayloadPacket.encryptedStrings[0] = EncodedNames.fetch("", (byte)81, 67);
                        CustomPayloadPacket.encryptedStrings[1] = EncodedValues.read("", (byte)81, 68);
                        continue;
                    }
                    case 1: {
                        CustomPayloadPacket.encryptedStrings[0] = AlternateNames.lookup("", (byte)81, 66);
                        CustomPayloadPacket.encryptedStrings[1] = AlternateValues.read("", (byte)81, 68);
                        continue;
                    }
                    case 2: {
                        CustomPayloadPacket.encryptedStrings[0] = SpareValues.read("", (byte)81, 68);
                        continue;
                    }
                    case 4: {
                        CustomPayloadPacket.encryptedStrings[0] = CipherMessages.resolve("", (byte)81, 65);
                    }
                }
            }
        } catch (Throwable thrown) {
            // rethrow lets any Throwable, checked or not, leave the static initializer without
            // being wrapped.
            throw rethrow(thrown);
        }
    }

    @Override
    public void encode(ByteBuf buf, PacketContext ctx) {
        // The channel is replaced only when the context reports RENAMED_CHANNELS and this.channel
        // equals the decrypted slot-0 name. Otherwise the stored channel is written unchanged.
        BufferHelper.writeString(buf, ctx.supports(PacketContext.RENAMED_CHANNELS) && CustomPayloadPacket.matchedChannel(CustomPayloadPacket.stringIndex, CustomPayloadPacket.keyHigh).equals(this.channel) ? CustomPayloadPacket.replacementChannel(CustomPayloadPacket.offset & CustomPayloadPacket.mask, CustomPayloadPacket.keyLow) : this.channel);
        // The payload is written with no length prefix, so its length is implied by where the
        // buffer ends.
        buf.writeBytes(this.payload);
    }

    @Override
    public PacketType getType() {
        return PacketType.CUSTOM_PAYLOAD;
    }

    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        int i;
        // Folds in 0x6D and the shared constant, so the caller's key is not used directly as the
        // DES key.
        long mixedKey = key ^ 0x6DL ^ 0xD1F02D221BD12E9DL;
        // Each slot is decrypted only on its first use. Concurrent first calls may each decrypt,
        // but both store the same plaintext.
        if (CustomPayloadPacket.decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            }
            catch (Exception exception) {
                // Any failure to obtain the cipher or key factory becomes an unchecked exception
                // without its cause attached.
                throw new RuntimeException(CipherMessages.load("", (byte)47, 69));
            }
            byte[] desKey = new byte[8];
            desKey[0] = (byte)(mixedKey >>> 56);
            for (i = 1; i < 8; ++i) {
                desKey[i] = (byte)(mixedKey << i * 8 >>> 56);
            }
            DESKeySpec desKeySpec = new DESKeySpec(desKey);
            SecretKey secretKey = secretKeyFactory.generateSecret(desKeySpec);
            IvParameterSpec iv = new IvParameterSpec(new byte[8]);
            cipher.init(2, secretKey, iv);
            // Base64-decodes the stored ciphertext, decrypts it, and reads the bytes as UTF-8
            // before caching.
            CustomPayloadPacket.decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(CustomPayloadPacket.encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return CustomPayloadPacket.decryptedStrings[index];
    }

    /**
     * Casting to an unchecked type variable lets a checked Throwable escape without a throws
     * clause.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // Resolves the channel name to compare against through a lazily linked call site.
    private static String matchedChannel(int index, long key) {
        // Cell 0 holds the linked call site for the matched channel, or the LinkageError raised
        // while building it.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                // Caching the error means every later call rethrows it from linked.get() instead
                // of trying to link again.
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the target type to be exactly (int, long)String, which bootstrap's
            // asType and the check in Linkage.site guarantee.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            // Rethrows the target's exception unchanged, including checked decryption exceptions.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 1 holds the bootstrap handle, which the two call-site methods share.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup()
                        .findStatic(CustomPayloadPacket.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Converts the reflective exception into the matching LinkageError, so it is
                // cached and rethrown like a direct linkage failure.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // Matches bootstrap's parameters (Lookup, String, MethodType) and its Object return.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decryptType() {
        // The (int, long)String shape of a(), which each call site's target is adapted to.
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    // Resolves the channel name written instead of the matched one.
    private static String replacementChannel(int index, long key) {
        // Cell 2 is separate from cell 0, so each channel name has its own call site and cached
        // failure.
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Caches each linked value, or the error raised while linking it.
    private static final class Linkage {
        /**
         * Three cells: 0 for the matched-channel site, 1 for the bootstrap handle, 2 for the
         * replacement-channel site.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // Only the first writer fills a cell. A thread that loses the race gets the stored
            // winner back, so all callers share one value or error.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A stored error is thrown again on each access, so a failed link stays failed.
            if (error != null) {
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
                // arguments[2] is the requested MethodType. A call site whose target has any other
                // type is rejected before it is cached.
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                // Errors pass through as they are, and everything else is wrapped in
                // BootstrapMethodError.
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
            // A LinkageError cause is returned directly. Otherwise IncompatibleClassChangeError is
            // the default, replaced by a more specific error for access, method, or field lookup
            // failures.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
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
            // The cause is the original exception's own cause if it has one, and otherwise the
            // exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Same unchecked-cast rethrow as rethrow, used by the call-site methods to let target
         * exceptions escape unwrapped.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
