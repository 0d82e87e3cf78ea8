/*
 * Reads a chat-style packet from a Netty buffer, keeps only its leading text as a payload, and
 * skips every later field whose presence and size depend on the protocol version. read compares
 * the ProtocolDirection against several thresholds and consumes fields strictly in wire order,
 * storing a BufferedPayload or RawPayload that getPayload returns. toString wraps that payload
 * between two strings decrypted at runtime. initStrings fills a Base64 ciphertext table during
 * class initialization, and a decrypts and caches one entry per index. linkDecryptA and
 * linkDecryptB reach a through method-handle call sites that are built once and kept, along with
 * any linkage error, in the three slots of LinkageCell.cells.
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
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class PacketReader implements Packet3 {

    /**
     * Set by read and null until read has run, so getPayload and toString see null before then.
     */
    private PacketPayload payload;

    private static long primaryKey = Long.reverse(-1586546480210160250L);
    private static long secondaryKey = Long.reverse(-1586546480210160250L);
    /**
     * Cache of plain strings, indexed the same way as encryptedStrings; a slot stays null until a
     * decrypts it.
     */
    private static String[] decryptedStrings = new String[Integer.reverse(1073741824)];
    private static String[] encryptedStrings = new String[8192 >>> 76 | 8192 << -76];
    private static int siteIdA = Integer.reverse(0);
    private static int readLimit = Integer.reverse(8388608);
    private static int siteIdB = 2048 >>> 203 | 2048 << -203 & ~0;
    private static int extraSkip = 4096 >>> 137 | 4096 << -137;
    private static int finalSkip = Integer.reverse(-2147483648);
    private static int defaultIndex = Integer.reverse(637534208);
    private static int headerSkip = Integer.reverse(268435456);
    private static int tailSkip = Integer.reverse(-2147483648);
    private static int offsetBias = Integer.reverse(268435456);
    private static int shiftAmount = Integer.reverse(-1073741824);
    private static int altIndex = 4 >>> 186 | 4 << -186;
    private static int lengthSkip = Integer.reverse(8388608);
    private static int sectionIndex = 5242880 >>> 50 | 5242880 << -50 & ~0;
    private static int countBits = 131072 >>> 113 | 131072 << -113 & ~0;
    private static int startIndex = 0 >>> 235 | 0 << -235;
    private static int entrySkip = Integer.reverse(134217728);
    private static int entryBits = 6144 >>> 203 | 6144 << -203;
    private static int lengthBits = Integer.reverse(-1073741824);
    /**
     * Assigned in initStrings before any key bytes are derived from it.
     */
    private static long decryptKey;

    static {
        // Runs once on class initialization, so the ciphertext table is filled before any toString
        // call can reach a.
        initStrings();
    }

    @Override
    public String toString() {
        // Each call goes through a cached call site, so only the first call per site pays the
        // lookup cost.
        return linkDecryptA(siteIdA, primaryKey) + this.getPayload() + linkDecryptB(siteIdB, secondaryKey);
    }

    // Sets up the cipher and fills the table of encrypted strings.
    private static void initStrings() {
        try {
            int count = 1;
            decryptKey = 7037638352965656533L;
            // The XOR yields the 64-bit value whose bytes become the DES key.
            long keyBits = decryptKey ^ 0xE7A2AF4CEFF0C7D5L;
            Cipher instance = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            final byte[] keyBytes = new byte[8];
            // Key bytes are laid out big-endian: byte 0 is the top 8 bits of keyBits.
            keyBytes[0] = (byte)(keyBits >>> 56);
            int i = 1;
            while (i < 8) {
                // Shifting left by i*8 drops the i higher bytes and >>>56 keeps the next one; for
                // i = 1, bits 55..48 land in keyBytes[1].
                keyBytes[i] = (byte)(keyBits << i * 8 >>> 56);
                ++i;
            }
            // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes.
            instance.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int index = 0;
            while (index < count) {
                switch (index) {
                    case 0: {
                        encryptedStrings[0] = StringDecoderB4.decode("", (byte) 124, 65);
                        encryptedStrings[1] = StringDecoderA.decode("", (byte) 124, 69);
                        break;
                    }
                    case 1: {
                        encryptedStrings[0] = StringDecoderD3.decode("", (byte) 124, 67);
                        encryptedStrings[1] = StringDecoderB3.decode("", (byte) 124, 70);
                        break;
                    }
                    case 2: {
                        encryptedStrings[0] = DescriptorDecoder.decode("", (byte) 124, 70);
                        break;
                    }
                    case 4: {
                        encryptedStrings[0] = StringDecoder13.decode("", (byte) 124, 69);
                        break;
                    }
                }
                ++index;
            }
        }
        catch (Throwable throwable) {
            // Rethrows the original throwable unchanged, checked or not, instead of wrapping it.
            throw PacketReader.rethrow(throwable);
        }
    }

    // Decrypts and caches the string at the given index; the call site bootstrap looks this method up by its name.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The two XORs turn the caller's key into the key bits; a caller passing the wrong key
        // gets garbage or a padding failure rather than the string.
        key ^= 66L;
        key ^= 0xE7A2AF4CEFF0C7D5L;
        // Decrypts only on the first request for an index; later calls return the cached String.
        // There is no locking, so two threads may both decrypt the same slot, but they store equal
        // results.
        if (decryptedStrings[index] == null) {
            Cipher instance;
            SecretKeyFactory keyFactory;
            try {
                instance = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            }
            catch (Exception cause) {
                throw new RuntimeException(StringDecoderF2.decode("", (byte) 50, 70));
            }
            final byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(key >>> 56);
            int i = 1;
            while (i < 8) {
                keyBytes[i] = (byte)(key << i * 8 >>> 56);
                ++i;
            }
            instance.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the table entry, decrypts it and reads the bytes as UTF-8; a null
            // entry fails here.
            decryptedStrings[index] = new String(instance.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    /**
     * Builds a MutableCallSite whose target is a static method of this class, found by name and by
     * a descriptor decoded at runtime. asType adapts it to the requested methodType, and any
     * lookup failure is reported with the requested name and type.
     */
    private static Object bootstrapCallSite(final MethodHandles.Lookup lookup, final String s, final MethodType methodType) {
        MutableCallSite mutableCallSite;
        try {
            mutableCallSite = new MutableCallSite(lookup.findStatic(PacketReader.class, new String(new byte[] { 97 }, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringCipherD.decode("", (byte) 82, 67), PacketReader.class.getClassLoader())).asType(methodType));
        }
        catch (Exception cause) {
            throw new RuntimeException(StringDecoderB.decode("", (byte) 82, 66) + s + StringDecoderC3.decode("", (byte) 82, 66) + methodType.toString(), cause);
        }
        return mutableCallSite;
    }

    // Skips a block whose byte length is derived from the given size.
    private void skipSection(final int n, final ByteBuf byteBuf) {
        // Addition binds tighter than the shift, so the count is (n + offsetBias) >> shiftAmount;
        // for example, a sum of 20 with a shift of 3 skips 2 bytes.
        byteBuf.skipBytes(n + offsetBias >> shiftAmount);
    }

    @Override
    public void read(final ByteBuf byteBuf, final ProtocolDirection protocolDirection) {
        // Every skip below must match the wire layout for this version, or the next read starts
        // mid-field and later packets desynchronize.
        if (protocolDirection.isAtLeast(ProtocolDirection.SIGNED_CHAT)) {
            // The message text is read first, with its length capped at readLimit.
            this.payload = new BufferedPayload(BufferCodec.readString(byteBuf, readLimit));
            byteBuf.skipBytes(headerSkip);
            byteBuf.skipBytes(extraSkip);
            // Newer versions put an optional block behind a boolean; older ones put a
            // varint-length block here without the flag.
            if (protocolDirection.isAtLeast(ProtocolDirection.CHAT_ACKNOWLEDGEMENTS)) {
                if (byteBuf.readBoolean()) {
                    if (protocolDirection.isAtLeast(ProtocolDirection.PREFIXED_SIGNATURE)) {
                        // The varint gives the exact byte count of the block that follows.
                        byteBuf.skipBytes(BufferCodec.readVarInt(byteBuf));
                    } else {
                        byteBuf.skipBytes(lengthSkip);
                    }
                }
            } else {
                final int length = BufferCodec.readBoundedVarInt(byteBuf, lengthBits);
                // The guard makes a zero or negative length skip nothing.
                if (length > 0) {
                    byteBuf.skipBytes(length);
                }
            }
            // Older versions carry an extra fixed-size field after the length-prefixed block.
            if (protocolDirection.isBefore(ProtocolDirection.CHAT_ACKNOWLEDGEMENTS)) {
                byteBuf.skipBytes(tailSkip);
            }
            if (protocolDirection.isAtLeast(ProtocolDirection.CHAT_ACKNOWLEDGEMENTS)) {
                // The varint is read only to move past it; its value is unused.
                BufferCodec.readVarInt(byteBuf);
                this.skipSection(sectionIndex, byteBuf);
                if (protocolDirection.isAtLeast(ProtocolDirection.CHAT_CHECKSUM)) {
                    byteBuf.skipBytes(finalSkip);
                }
            } else if (protocolDirection.isAtLeast(ProtocolDirection.LAST_SEEN_MESSAGES)) {
                // An entry list is always present, and a second one follows only if the boolean is
                // true.
                this.skipEntries(byteBuf);
                if (byteBuf.readBoolean()) {
                    this.skipEntries(byteBuf);
                }
            }
        } else {
            // Unsigned messages carry only the text, and its length cap grows once
            // LONG_CHAT_MESSAGES is reached.
            this.payload = new RawPayload(BufferCodec.readString(byteBuf, protocolDirection.isAtLeast(ProtocolDirection.LONG_CHAT_MESSAGES) ? altIndex : defaultIndex));
        }
    }

    // Skips a counted list of entries, each a fixed part followed by a length-prefixed part.
    private void skipEntries(final ByteBuf byteBuf) {
        // The count is a varint limited by countBits; a count of zero or less skips no entries.
        final int count = BufferCodec.readBoundedVarInt(byteBuf, countBits);
        int i = startIndex;
        while (i < count) {
            // For example, a count of 2 with lengths 3 and 0 skips 2*entrySkip + 3 bytes plus the
            // two length varints.
            byteBuf.skipBytes(entrySkip);
            final int entryLength = BufferCodec.readBoundedVarInt(byteBuf, entryBits);
            if (entryLength > 0) {
                byteBuf.skipBytes(entryLength);
            }
            ++i;
        }
    }

    public PacketPayload getPayload() {
        return this.payload;
    }

    /**
     * T is inferred as an unchecked type at the call site, so a checked Throwable escapes without
     * a throws clause. The return type only lets callers write throw rethrow(t); the method never
     * returns.
     */
    private static <T extends Throwable> RuntimeException rethrow(final Throwable t) throws T {
        throw (T)t;
    }

    private static MethodType bootstrapType() {
        final Class[] parameters = new Class[3];
        parameters[0] = MethodHandles.Lookup.class;
        parameters[1] = String.class;
        parameters[2] = MethodType.class;
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodHandle bootstrapHandle() {
        LinkageCell linked = LinkageCell.cells.get(1);
        // The first caller resolves the handle and stores it in slot 1; a lookup failure is also
        // stored, so later calls rethrow the same error without retrying.
        if (linked == null) {
            try {
                linked = LinkageCell.keep(1, MethodHandles.lookup().findStatic(PacketReader.class, "", bootstrapType()), null);
            }
            catch (ReflectiveOperationException ex) {
                linked = LinkageCell.keep(1, null, LinkageCell.failure(ex));
            }
            catch (LinkageError linkageError) {
                linked = LinkageCell.keep(1, null, linkageError);
            }
        }
        // Throws the cached LinkageError if resolution failed.
        return (MethodHandle)linked.get();
    }

    private static MethodType decryptType() {
        final Class[] parameters = new Class[2];
        parameters[0] = Integer.TYPE;
        parameters[1] = Long.TYPE;
        return MethodType.methodType(String.class, parameters);
    }

    private static String linkDecryptA(final int siteId, final long key) {
        LinkageCell linked;
        if ((linked = LinkageCell.cells.get(0)) == null) {
            try {
                // Slot 0 holds a call site typed (int, long) -> String; site checks that its
                // target has exactly that type.
                linked = LinkageCell.keep(0, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            }
            catch (LinkageError linkageError) {
                linked = LinkageCell.keep(0, null, linkageError);
            }
        }
        try {
            // invokeExact needs the argument and return types to match decryptType exactly, which
            // is why both the int/long arguments and the String cast are spelled out.
            return (String)((CallSite)linked.get()).getTarget().invokeExact(siteId, key);
        }
        catch (Throwable t) {
            throw LinkageCell.pass(t);
        }
    }

    private static String linkDecryptB(final int siteId, final long key) {
        LinkageCell linked;
        if ((linked = LinkageCell.cells.get(2)) == null) {
            try {
                // Same as linkDecryptA but cached in slot 2, so the two call sites are built and
                // fail independently.
                linked = LinkageCell.keep(2, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            }
            catch (LinkageError linkageError) {
                linked = LinkageCell.keep(2, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(siteId, key);
        }
        catch (Throwable t) {
            throw LinkageCell.pass(t);
        }
    }

    /**
     * Holds either a resolved value or the LinkageError from resolving it; the three slots of
     * cells stand for two call sites and the shared bootstrap handle.
     */
    private static final class LinkageCell
    {
        static final AtomicReferenceArray<LinkageCell> cells;
        final Object value;
        final LinkageError error;

        LinkageCell(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static LinkageCell keep(final int cell, final Object value, final LinkageError error) {
            // compareAndSet keeps only the first cell stored per slot; a thread that loses the
            // race gets the winner's cell back from get.
            LinkageCell.cells.compareAndSet(cell, null, new LinkageCell(value, error));
            return LinkageCell.cells.get(cell);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Invokes the bootstrap handle with (lookup, name, type) and accepts only a CallSite whose
         * target type equals the requested MethodType in arguments[2].
         */
        static Object site(final MethodHandle methodHandle, final Object... arguments) {
            try {
                final Object result = methodHandle.invokeWithArguments(arguments);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)result).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Requires a handle with at least two parameters, the first a Lookup, and runs the
         * bootstrap's result through an identity handle of the class in arguments[2].
         */
        static Object constant(final MethodHandle methodHandle, final Object... arguments) {
            try {
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class)arguments[2]).invoke(methodHandle.invokeWithArguments(arguments));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(final ReflectiveOperationException ex) {
            // A cause that is already a LinkageError is returned as-is.
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError)ex.getCause();
            }
            // Defaults to IncompatibleClassChangeError, then narrows to the error type that
            // matches the reflective exception.
            LinkageError linkageError = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(ex.getMessage());
            }
            // Keeps the deepest known cause, or the exception itself when it has none.
            linkageError.initCause((Throwable)((ex.getCause() == null) ? ex : ex.getCause()));
            return linkageError;
        }

        /**
         * Same unchecked rethrow as rethrow, used by the call-site helpers.
         */
        static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
            throw (T)t;
        }

        static {
            // One slot per cached item: 0 and 2 for the call sites, 1 for the bootstrap handle.
            cells = new AtomicReferenceArray<LinkageCell>(3);
        }
    }
}
