/*
 * Splits an inbound Netty byte stream into frames, each led by a VarInt length, and passes each
 * payload onward as a retained slice. Error texts for oversized lengths and overlong prefixes come
 * from a two-entry Base64 table. Each entry is decrypted with a DES key through a lazily linked
 * call site and cached per index. The static block sizes both tables and fills the encrypted one
 * before any decode runs. LinkageCells holds the bootstrap handle and the two call sites in three
 * atomic slots, so each is resolved once and any linkage error is replayed on later calls.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;
import io.netty.handler.codec.CorruptedFrameException;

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
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class VarIntFrameDecoder extends ByteToMessageDecoder {

    /**
     * Evaluates to 0, the starting count of prefix bytes scanned.
     */
    private static int startIndex = Integer.reverse(0);
    private static long desKey;
    /**
     * Seed mixed into the key when decrypting table entry 1.
     */
    private static long keyDataB = Long.reverse(-1222496445183994200L);
    /**
     * Shift distances are taken mod 32, so this rotates 0x1000000 right by one bit, giving
     * 0x800000 (8388608), the largest frame length accepted.
     */
    private static int maxFrameLength = 0x1000000 >>> 193 | 0x1000000 << ~193 + 1;
    /**
     * Seed mixed into the key when decrypting table entry 0.
     */
    private static long keyDataA = Long.reverse(-1222496445183994200L);
    /**
     * Base64 ciphertexts, filled once by initEncryptedStrings.
     */
    private static String[] encryptedStrings;
    private static int cacheSize;
    /**
     * Integer.reverse moves bit 29 to bit 2, giving 4, so at most 4 prefix bytes are scanned
     * before the prefix is rejected.
     */
    private static int maxVarIntBytes = Integer.reverse(0x20000000);
    private static int encryptedSize;
    /**
     * Rotates bit 27 right by 27 (219 mod 32) onto bit 0, giving table index 1.
     */
    private static int keyIndexB = (0x8000000 >>> 219 | 0x8000000 << ~219 + 1) & ~0;
    private static int keyIndexA = Integer.reverse(0);
    /**
     * Rotating -1 leaves all bits set, so masking keyIndexA (0) still yields index 0.
     */
    private static int keyIndexMask = (-1 >>> 123 | -1 << ~123 + 1) & ~0;
    /**
     * Plaintext per table index, null until that index is first decrypted.
     */
    private static String[] decryptedCache;

    static {
        // Bit 30 reversed lands on bit 1, so the cache has 2 slots, matching the two indices used.
        cacheSize = Integer.reverse(0x40000000);
        // Rotates 0x10 right by 3, giving 2 encrypted entries.
        encryptedSize = (0x10 >>> 67 | 0x10 << -67) & ~0;
        decryptedCache = new String[cacheSize];
        encryptedStrings = new String[encryptedSize];
        // Must run after both arrays exist, since it writes into encryptedStrings.
        VarIntFrameDecoder.initEncryptedStrings();
    }

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) {
        // Bytes arriving for an inactive channel are dropped, so they do not keep accumulating in
        // the decoder.
        if (!ctx.channel().isActive()) {
            in.skipBytes(in.readableBytes());
            return;
        }

        // The mark lets every early return rewind to the prefix start, so a partial frame is
        // parsed again in full once more bytes arrive.
        in.markReaderIndex();
        int varIntLength = VarIntFrameDecoder.startIndex;
        // A byte with its high bit set is negative as a Java byte and means the prefix continues.
        // For example, with 0x85 then 0x02 the prefix ends on the second byte.
        while (varIntLength < maxVarIntBytes) {
            if (!in.isReadable()) {
                in.resetReaderIndex();
                return;
            }
            byte b = in.readByte();
            if (b >= 0) {
                // Rewinds so readVarInt sees the whole prefix just measured.
                in.resetReaderIndex();
                int length = PacketCodec.readVarInt(in);
                if (length > maxFrameLength) {
                    throw new CorruptedFrameException(VarIntFrameDecoder.decryptSiteA(keyIndexA & keyIndexMask, keyDataA) + length);
                }
                // With too little payload, rewinding leaves the prefix in place, and
                // ByteToMessageDecoder calls decode again when more data arrives.
                if (in.readableBytes() < length) {
                    in.resetReaderIndex();
                    return;
                }
                // The slice shares memory with the cumulation buffer that the base decoder
                // manages. The retain gives the frame its own reference for downstream handlers to
                // release.
                ByteBuf frame = in.slice(in.readerIndex(), length).retain();
                in.skipBytes(length);
                out.add(frame);
                // Emits one frame per call. ByteToMessageDecoder keeps calling while input is
                // consumed, so back-to-back frames are all emitted.
                return;
            }
            ++varIntLength;
        }
        // Reached when 4 bytes in a row all have the continuation bit set.
        throw new CorruptedFrameException(VarIntFrameDecoder.decryptSiteB(keyIndexB, keyDataB));
    }

    // Bootstrap for the string call sites; binds them to the static method "a".
    private static Object bootstrap(MethodHandles.Lookup caller, String invokedName, MethodType invokedType) {
        // asType converts the found handle to exactly invokedType, so invokeExact at the call site
        // matches. Any lookup failure is wrapped with the site's name and type.
        try {
            return new MutableCallSite(caller.findStatic(VarIntFrameDecoder.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoder27.decode("", (byte) 10, 67), VarIntFrameDecoder.class.getClassLoader())).asType(invokedType));
        }
        catch (Exception e) {
            throw new RuntimeException(MessageStringsJ.decode("", (byte) 10, 69) + invokedName + CipherStringsTen.decode("", (byte) 10, 67) + invokedType.toString(), e);
        }
    }

    // Fills the encrypted string table; the cipher prepared here is not used further.
    private static void initEncryptedStrings() {
        try {
            long encryptedDesKey = 1543192829118582942L;
            long xorKey = 0x1F5E502929458439L;
            desKey = encryptedDesKey;
            // The stored key is unmasked by XOR before use.
            long key = desKey ^ xorKey;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // Splits the 64-bit key into 8 bytes, most significant first; shifting left by i*8 and
            // then right by 56 isolates byte i.
            keyBytes[0] = (byte)(key >>> 56);
            for (byte i = 1; i < 8; ++i) {
                keyBytes[i] = (byte)(key << i * 8 >>> 56);
            }
            DESKeySpec desKeySpec = new DESKeySpec(keyBytes);
            cipher.init(2, keyFactory.generateSecret(desKeySpec), new IvParameterSpec(new byte[8]));
            int stepCount = 1;
            // With stepCount 1, only step 0 runs, filling entries 0 and 1.
            for (int step = 0; step < stepCount; step++) {
                switch (step) {
                    case 0:
                        encryptedStrings[0] = PrimaryStringSource.decode("", (byte) 106, 69);
                        encryptedStrings[1] = SecondaryStringSource.decode("", (byte) 106, 66);
                        break;
                    case 1:
                        encryptedStrings[0] = FallbackPrimaryStringSource.decode("", (byte) 106, 68);
                        encryptedStrings[1] = FallbackSecondaryStringSource.decode("", (byte) 106, 69);
                        break;
                    case 2:
                        encryptedStrings[0] = ReservePrimaryStringSource.decode("", (byte) 106, 68);
                        break;
                    case 4:
                        encryptedStrings[0] = SparePrimaryStringSource.decode("", (byte) 106, 66);
                        break;
                    default:
                        break;
                }
            }
        }
        catch (Throwable throwable) {
            // Rethrows the original throwable without wrapping, whether checked or not.
            throw VarIntFrameDecoder.rethrowUnchecked(throwable);
        }
    }

    // Looked up by name from the bootstrap; decrypts and caches one table entry.
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long decryptKey = 105L;
        long xorKey = 0x1F5E502929458439L;
        // Combines the call-site seed, the constant 105 and the shared XOR mask, so each index's
        // key depends on its own seed.
        long key = seed ^ decryptKey ^ xorKey;
        // Decrypts only on first use of an index; later calls return the cached string. There is
        // no locking, so concurrent first calls may each decrypt and store the same text.
        if (decryptedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            }
            catch (Exception e) {
                // A provider lookup failure becomes an unchecked exception, while later key and
                // cipher errors propagate as the declared checked exceptions.
                throw new RuntimeException(BootstrapMessageText.decode("", (byte) 92, 66));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(key >>> 56);
            for (byte i = 1; i < 8; ++i) {
                keyBytes[i] = (byte)(key << i * 8 >>> 56);
            }
            DESKeySpec desKeySpec = new DESKeySpec(keyBytes);
            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, keyFactory.generateSecret(desKeySpec), new IvParameterSpec(new byte[8]));
            // Base64-decodes the table entry, decrypts it and reads the resulting bytes as UTF-8.
            decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedCache[index];
    }

    /**
     * The generic cast lets a checked throwable escape with no throws clause. The RuntimeException
     * return type only lets callers write throw, since the method never returns.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable throwable) throws T {
        throw (T) throwable;
    }

    // Resolves the first string call site lazily, as an invokedynamic would.
    private static String decryptSiteA(int index, long seed) {
        // Slot 0 caches this call site. A linkage failure is stored as well, so later calls
        // rethrow the same error instead of retrying.
        LinkageCells linkage = LinkageCells.cells.get(0);
        if (linkage == null) {
            try {
                linkage = LinkageCells.keep(0, LinkageCells.site(VarIntFrameDecoder.bootstrapHandle(), MethodHandles.lookup(), "", VarIntFrameDecoder.decryptSiteType()), null);
            }
            catch (LinkageError le) {
                linkage = LinkageCells.keep(0, null, le);
            }
        }
        try {
            // invokeExact needs the static types, (int, long) returning String, to match
            // decryptSiteType exactly; the cast and the argument types provide this.
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(index, seed);
        }
        catch (Throwable t) {
            // Rethrows anything raised by a, including checked exceptions, unchanged.
            throw LinkageCells.pass(t);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Slot 1 caches the handle to the bootstrap method, which both call sites share.
        LinkageCells linkage = LinkageCells.cells.get(1);
        if (linkage == null) {
            try {
                linkage = LinkageCells.keep(1, MethodHandles.lookup().findStatic(VarIntFrameDecoder.class, "", VarIntFrameDecoder.bootstrapType()), null);
            }
            catch (ReflectiveOperationException ex) {
                // Converts reflective failures into the matching LinkageError so they can be
                // stored and replayed.
                linkage = LinkageCells.keep(1, null, LinkageCells.failure(ex));
            }
            catch (LinkageError le) {
                linkage = LinkageCells.keep(1, null, le);
            }
        }
        return (MethodHandle)linkage.get();
    }

    /**
     * (Lookup, String, MethodType) returning Object, the bootstrap method's shape.
     */
    private static MethodType bootstrapType() {
        Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * (int, long) returning String, the shape of a and of both call sites.
     */
    private static MethodType decryptSiteType() {
        Class[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, parameters);
    }

    // Resolves the second string call site lazily, as an invokedynamic would.
    private static String decryptSiteB(int index, long seed) {
        // Slot 2 caches this second site, so it is linked separately from slot 0.
        LinkageCells linkage = LinkageCells.cells.get(2);
        if (linkage == null) {
            try {
                linkage = LinkageCells.keep(2, LinkageCells.site(VarIntFrameDecoder.bootstrapHandle(), MethodHandles.lookup(), "", VarIntFrameDecoder.decryptSiteType()), null);
            }
            catch (LinkageError le) {
                linkage = LinkageCells.keep(2, null, le);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(index, seed);
        }
        catch (Throwable t) {
            throw LinkageCells.pass(t);
        }
    }

    /**
     * Holds the result of one linkage attempt, either a value or a LinkageError. cells uses slots
     * 0 and 2 for the call sites and slot 1 for the bootstrap handle.
     */
    private static final class LinkageCells {
        final Object value;
        final LinkageError error;
        static final AtomicReferenceArray<LinkageCells> cells = new AtomicReferenceArray<>(3);

        LinkageCells(Object object, LinkageError linkageError) {
            this.value = object;
            this.error = linkageError;
        }

        static LinkageCells keep(int cell, Object object, LinkageError linkageError) {
            // With compareAndSet, the first result stored wins a race. Re-reading the slot returns
            // that winner, which may differ from this caller's object.
            LinkageCells.cells.compareAndSet(cell, null, new LinkageCells(object, linkageError));
            return LinkageCells.cells.get(cell);
        }

        Object get() {
            // A stored failure is thrown again on every access.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle methodHandle, Object ... objectArray) {
            try {
                Object object = methodHandle.invokeWithArguments(objectArray);
                if (!(object instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // objectArray[2] is the requested MethodType; a site whose target type differs
                // from it is rejected.
                if (!((CallSite)object).getTarget().type().equals(objectArray[2])) {
                    throw new WrongMethodTypeException();
                }
                return object;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle methodHandle, Object ... objectArray) {
            try {
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class)objectArray[2]).invoke(methodHandle.invokeWithArguments(objectArray));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            // A LinkageError cause is returned as it is.
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                return (LinkageError)reflectiveOperationException.getCause();
            }
            // Defaults to IncompatibleClassChangeError; the checks below replace it for access,
            // missing-method and missing-field cases, so NoSuchMethodException becomes
            // NoSuchMethodError.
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
            // Sets the cause to the underlying cause if there is one, else to the reflective
            // exception itself.
            linkageError.initCause(reflectiveOperationException.getCause() == null ? (Throwable)reflectiveOperationException : reflectiveOperationException.getCause());
            return linkageError;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
