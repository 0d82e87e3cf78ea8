/*
 * Reads a chat packet from a Netty buffer and keeps only the message text, stepping past the other
 * fields whose layout depends on the protocol version. Newer versions wrap the text in
 * EncodedString and older ones in DesStringDecoder, and getData returns the wrapper. toString puts
 * together its surrounding text through two call-site helpers. Each helper links lazily, through a
 * reflective bootstrap, to the static method a, which decrypts an entry of encryptedStrings
 * (filled by the static initializer) and caches the result. Linkage keeps the first result or
 * error of each link attempt in an atomic array, so every later call reuses it.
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

public class PacketDecoder implements PacketHandler {

    private Keyed data;

    @Override
    public String toString() {
        // Both pieces are table entries 0 and 1, fetched with the same key argument; a alters the
        // key before using it.
        return callSiteFirst(0, Long.reverse(-2189005360257792267L)) + this.getData()
                + callSiteSecond(1, Long.reverse(-2189005360257792267L));
    }

    @Override
    public void decode(ByteBuf buffer, ProtocolVersion version) {
        // The buffer is read strictly in order, so each skip must match the field layout of the
        // given version or every later read is misaligned.
        if (version.isAtLeast(ProtocolVersion.CHAT_SIGNING)) {
            this.data = new EncodedString(PacketBufferCodec.readLimitedString(buffer, 256));
            // Two fixed 8-byte fields follow the text and are discarded.
            buffer.skipBytes(8);
            buffer.skipBytes(8);
            if (version.isAtLeast(ProtocolVersion.CHAT_ACKNOWLEDGEMENTS)) {
                // A boolean flag says whether a trailing field is present at all.
                boolean present = buffer.readBoolean();
                if (present) {
                    if (version.isAtLeast(ProtocolVersion.SIGNATURE_LENGTH_PREFIX)) {
                        // From SIGNATURE_LENGTH_PREFIX on, the field carries a VarInt length;
                        // before that it is a fixed 256 bytes.
                        buffer.skipBytes(PacketBufferCodec.readVarInt(buffer));
                    } else {
                        buffer.skipBytes(256);
                    }
                }
            } else {
                // In older layouts the field length is a VarInt read with limit argument 3, and a
                // length of zero means nothing follows.
                int length = PacketBufferCodec.readVarIntLimited(buffer, 3);
                if (length > 0) {
                    buffer.skipBytes(length);
                }
            }
            // This single extra byte exists only in layouts before CHAT_ACKNOWLEDGEMENTS.
            if (version.isBefore(ProtocolVersion.CHAT_ACKNOWLEDGEMENTS)) {
                buffer.skipBytes(1);
            }
            if (version.isAtLeast(ProtocolVersion.CHAT_ACKNOWLEDGEMENTS)) {
                // The VarInt value is discarded, but reading it is what moves the reader index
                // past it.
                PacketBufferCodec.readVarInt(buffer);
                // With 20 the helper skips (20 + 8) >> 3 = 3 bytes.
                this.skipAligned(20, buffer);
                if (version.isAtLeast(ProtocolVersion.CHAT_CHECKSUM)) {
                    buffer.skipBytes(1);
                }
            } else if (version.isAtLeast(ProtocolVersion.LAST_SEEN_MESSAGES)) {
                // A first entry list is always present here, and a boolean decides whether a
                // second list follows.
                this.skipEntries(buffer);
                if (buffer.readBoolean()) {
                    this.skipEntries(buffer);
                }
            }
        } else {
            // The limit on the text is 256 from LONG_CHAT_MESSAGES on and 100 before.
            int maxLength = version.isAtLeast(ProtocolVersion.LONG_CHAT_MESSAGES) ? 256 : 100;
            this.data = new DesStringDecoder(PacketBufferCodec.readLimitedString(buffer, maxLength));
        }
    }

    private void skipAligned(int bytes, ByteBuf buffer) {
        // Addition binds tighter than the shift, so this is (bytes + 8) / 8 rounded down. For
        // example, 20 gives 3 and 8 gives 2.
        buffer.skipBytes(bytes + 8 >> 3);
    }

    private void skipEntries(ByteBuf buffer) {
        // Each entry is a fixed 16 bytes followed by a VarInt-prefixed property; a zero length
        // skips nothing more.
        int entryCount = PacketBufferCodec.readVarIntLimited(buffer, 1);
        for (int i = 0; i < entryCount; i++) {
            buffer.skipBytes(16);
            int propertyLength = PacketBufferCodec.readVarIntLimited(buffer, 3);
            if (propertyLength > 0) {
                buffer.skipBytes(propertyLength);
            }
        }
    }

    /**
     * Returns null until decode has run, and the value is replaced on every call to decode.
     */
    public Keyed getData() {
        return this.data;
    }

    /**
     * Filled lazily by a, indexed the same way as encryptedStrings.
     */
    private static String[] decryptedStrings;

    private static String[] encryptedStrings;

    static {
        decryptedStrings = new String[2];
        encryptedStrings = new String[2];

        // Must run after both arrays exist, because it writes into encryptedStrings.
        initStrings();
    }

    // Looked up by name from the call site bootstrap.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The incoming key is XORed with 4 and KEY_MASK. A result is cached per index only, so the
        // first key used for an index decides what later calls get.
        key = key ^ 4L ^ KEY_MASK;

        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                // The cipher and key factory names are built at run time; any failure to obtain
                // them becomes one RuntimeException.
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(MessageTable.decode("", (byte) 47, 66));
            }

            /* Create a DES key from the 64bit key */
            final byte[] newKey = new byte[8];
            // The 64-bit key is split big-endian: 0x0102030405060708 gives the bytes 1 through 8.
            newKey[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                newKey[i] = (byte) ((key << (i * 8)) >>> 56);
            }

            // DESKeySpec takes the first 8 bytes of the array as the key material.
            SecretKey secretKey = secretKeyFactory.generateSecret(new DESKeySpec(newKey));

            /* All-zero IV */
            byte[] ivBytes = new byte[8];

            cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(ivBytes));
            // The stored text is Base64-decoded, decrypted and read as UTF-8, then cached so that
            // later calls skip the cipher work.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    private static long classKey;
    private static final long KEY_MASK = 0x63e557c68467b188L;

    private static void initStrings() {
        try {
            classKey = -5809337577564997245L;
            long k = classKey ^ KEY_MASK;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            /* Create a DES key from the 64bit key */
            final byte[] newKey = new byte[8];
            newKey[0] = (byte) (k >>> 56);
            for (int i = 1; i < 8; i++) {
                newKey[i] = (byte) ((k << (i * 8)) >>> 56);
            }

            SecretKey secretKey = secretKeyFactory.generateSecret(new DESKeySpec(newKey));
            /* All-zero IV */
            byte[] ivBytes = new byte[8];

            cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(ivBytes));

            for (int ctr = 0, end = 1; ctr < end; ctr++) {
                switch (ctr) {
                    case 0:
                        // These two entries are the Base64 text that a later decrypts by index.
                        encryptedStrings[0] = StringTable.unmask("", (byte) 107, 67);
                        encryptedStrings[1] = StringStore.restore("", (byte) 107, 68);
                        break;
                    case 1:
                        encryptedStrings[0] = StringBank.decode("", (byte) 107, 66);
                        encryptedStrings[1] = StringSource.unscramble("", (byte) 107, 69);
                        break;
                    case 2:
                        encryptedStrings[0] = StringPool.reveal("", (byte) 107, 65);
                        break;
                    case 4:
                        encryptedStrings[0] = StringPool.restore("", (byte) 107, 68);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable t) {
            // Rethrows the original throwable without wrapping it. In a static initializer, a
            // non-Error surfaces as ExceptionInInitializerError and the class fails to load.
            throw sneakyThrow(t);
        }
    }

    /**
     * Finds the decryptor by a name built from a one-byte array and a descriptor from
     * DescriptorTable. It adapts the handle to the requested type with asType and wraps it in a
     * MutableCallSite.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(PacketDecoder.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorTable.decode("", (byte) 13, 66),
                            PacketDecoder.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // The failure message includes the requested name and type, and the cause is kept.
            throw new RuntimeException(MessageTable.expand("", (byte) 13, 70) + name
                    + StringRegistry.expand("", (byte) 13, 70) + type.toString(), e);
        }
    }

    /**
     * The cast to T is erased, so the throwable escapes unchanged without being declared. The
     * return type lets callers write throw.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /* Lazily linked call sites that resolve the string decryptor through the bootstrap method */
    private static String callSiteFirst(int index, long key) {
        // Cell 0 holds the first call site, cell 1 the bootstrap handle and cell 2 the second call
        // site.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                // The error is cached so that every later call rethrows it instead of linking
                // again.
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int, long)String type, which linkSite has already
            // checked against siteType.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            // propagate rethrows whatever the target threw, checked or not, without wrapping it.
            throw Linkage.propagate(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(PacketDecoder.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective lookup failures are turned into the matching LinkageError so that
                // they can be cached like the others.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        // get rethrows the cached error if the lookup failed.
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // Matches the signature of bootstrap: Lookup, String and MethodType in, Object out.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType siteType() {
        // Matches the signature of a and of both call-site helpers.
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String callSiteSecond(int index, long key) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.propagate(thrown);
        }
    }

    /**
     * Holds either a linked value or the LinkageError from trying to link it, never replaced once
     * stored.
     */
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // Only the first thread to store into a cell wins, and every racing caller gets that
            // same stored Linkage back.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object linkSite(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                // The bootstrap must return a CallSite whose target type equals the requested type
                // (arguments[2]); otherwise linking fails.
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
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

        static Object linkConstant(MethodHandle bootstrap, Object... arguments) {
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
            // A LinkageError cause is returned as is. Otherwise the exception type picks
            // IllegalAccessError, NoSuchMethodError or NoSuchFieldError, with
            // IncompatibleClassChangeError as the fallback.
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
            // The cause is the original exception's cause, or the exception itself when it has
            // none.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException propagate(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
