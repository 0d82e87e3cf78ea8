/*
 * Reads and writes a length-prefixed list of EncryptedTextHolder entries on a Netty ByteBuf. Each
 * entry is a PacketCodec2 followed, when the flags value reaches a threshold, by a nullable
 * string. writeFirst fills entries from the buffer, and writeSecond serializes them back,
 * rejecting lists longer than maxEntries with a message whose text comes from encrypted string
 * tables. The static initializer computes the thresholds and limits, sizes the string tables and
 * runs initStrings before any instance method can run. Strings are decrypted lazily through call
 * sites that are linked once and cached in CallSiteLinkage.cells: slots 0 and 2 hold the two
 * sites, and slot 1 holds their shared bootstrap handle.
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

public class EncodedStringPacket implements ByteWriter {
    /**
     * Shared by both directions: writeFirst replaces the array and writeSecond reads it. The
     * no-arg constructor leaves it null, so writeFirst or the other constructor must set it before
     * writeSecond is called.
     */
    EncryptedTextHolder[] entries;

    public EncodedStringPacket(EncryptedTextHolder[] entries) {
        this.entries = entries;
    }

    public EncryptedTextHolder[] getEntries() {
        return entries;
    }

    @Override
    public void writeFirst(ByteBuf buf, int flags) {
        // Despite its name this method reads from the buffer. The count is an unsigned 16-bit
        // value from 0 to 65535, and a count of 0 yields an empty array.
        int length = buf.readUnsignedShort();
        entries = new EncryptedTextHolder[length];

        for (int i = cleanStrings; i < length; ++i) {
            PacketCodec2 codec = PacketCodec2.read(buf, flags);
            // The trailing string is present on the wire only when flags is at or above
            // specialThreshold; below that, the holder gets null text.
            String nullable = flags >= specialThreshold ? VarIntReader.readString(buf) : null;
            entries[i] = new EncryptedTextHolder(codec, nullable);
        }
    }

    @Override
    public void writeSecond(ByteBuf buf, int flags) {
        // The limit check runs before any byte is written, so an oversized list leaves the buffer
        // untouched. The message joins a decrypted prefix, the count, a decrypted suffix, maxFlag
        // and minFlag.
        if (entries.length > maxEntries) {
            throw new IllegalArgumentException(decodeSiteA(someArg, prefixKey ^ prefixMask) + entries.length + decodeSiteB(suffixIndex, suffixKey ^ suffixMask) + maxFlag + minFlag);
        }

        // writeShort keeps only the low 16 bits, which matches the unsigned short that writeFirst
        // reads back.
        buf.writeShort(entries.length);

        for (EncryptedTextHolder entry : entries) {
            entry.codec.write(buf, flags);
            // The string is written only when flags reaches writeThreshold, while writeFirst reads
            // it only at specialThreshold, so both must agree for a given flags value.
            if (flags >= writeThreshold) {
                VarIntReader.writeNullableString(buf, entry.text);
            }
        }
    }

    public EncodedStringPacket() {

    }

    /**
     * Base64 ciphertexts filled by initStrings; a() decrypts a slot by index into decodedStrings.
     */
    static String[] encodedStrings;
    static int someArg;
    static int specialThreshold;
    static int maxEntries;
    /**
     * Cache of decrypted text, where a null slot means not yet decrypted.
     */
    static String[] decodedStrings;
    static int maxFlag;
    static int minFlag;
    /**
     * Each key is XORed with its mask at the call site to form the long passed to decodeSiteA or
     * decodeSiteB.
     */
    static long prefixKey;
    static long prefixMask;
    static int suffixIndex;
    static long suffixKey;
    static long suffixMask;
    static int writeStart;
    static int writeThreshold;
    static {
        // These constants are produced by shifts, rotations and bit reversals. The only ordering
        // that matters is that both arrays exist before initStrings fills them.
        maxEntries = -262141 >>> 50 | -262141 << ~50 + 1;
        someArg = (0 >>> 231 | 0 << ~231 + 1) & ~0;
        prefixKey = Long.reverse(3690108682129920267L);
        prefixMask = Long.reverse(-1152921504606846976L);
        suffixIndex = Integer.reverse(Integer.MIN_VALUE);
        suffixKey = Long.reverse(3690108682129920267L);
        suffixMask = Long.reverse(-1152921504606846976L);
        minFlag = Integer.reverse(Integer.MIN_VALUE);
        maxFlag = Integer.reverse(2147418112);
        writeStart = Integer.reverse(0);
        writeThreshold = (-2147483647 >>> 63 | -2147483647 << ~63 + 1) & ~0;
        specialThreshold = Integer.reverse(-1073741824);
        // The assignment inside the array-size expression also sets encodedStringCount, and the
        // next line sets cacheSize the same way.
        decodedStrings = new String[(encodedStringCount = (32 >>> 164 | 32 << ~164 + 1) & ~0)];
        encodedStrings = new String[(cacheSize = (134217728 >>> 58 | 134217728 << ~58 + 1) & ~0)];
        // Runs last, so the arrays allocated above already exist.
        initStrings();
    }
    /**
     * Declared without an initializer, so the value assigned in the static block above stays. An
     * initializer here would run after that block and overwrite it.
     */
    static int encodedStringCount;
    static int cacheSize;
    static long cipherSeed;
    /**
     * This initializer runs after the static block, but only instance code reads cleanStrings, so
     * initStrings is unaffected.
     */
    static int cleanStrings = Integer.reverse(0);

    static void initStrings() {
        try {
            cipherSeed = -3419904226016908084L;
            // The same mask is XORed into the key in a(), so both derive their DES bytes the same
            // way.
            long key = cipherSeed ^ 0x1b5d07dc1730a41bL;
            Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            byte[] array = new byte[8];
            // Packs the long into eight bytes, most significant first. Each iteration shifts byte
            // i to the top and then down to the low byte, so 0x0102030405060708 gives {1, 2, 3, 4,
            // 5, 6, 7, 8}.
            array[0] = (byte)(key >>> 56);
            for (int i = 1; i < 8; ++i) {
                array[i] = (byte)(key << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes.
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(array)), new IvParameterSpec(new byte[8]));
            // With steps at 1, only case 0 runs and fills encodedStrings slots 0 and 1; the other
            // cases are reached only if steps grows.
            int steps = 1;
            for (int step = 0; step < steps; ++step) {
                switch (step) {
                    case 0: {
                        encodedStrings[0] = StringDecoderB.unmask("", (byte)0x5F, 66);
                        encodedStrings[1] = StringDecoderD2.unscramble("", (byte)0x5F, 67);
                        break;
                    }
                    case 1: {
                        encodedStrings[0] = StringDecoderH.unscramble("", (byte)0x5F, 67);
                        encodedStrings[1] = StringDecoderJ.decode("", (byte)0x5F, 65);
                        break;
                    }
                    case 2: {
                        encodedStrings[0] = StringDecoderE.unmask("", (byte)0x5F, 66);
                        break;
                    }
                    case 4: {
                        encodedStrings[0] = DecoderZeta.reveal("", (byte)0x5F, 69);
                        break;
                    }
                    default:
                        break;
                }
            }
        }
        catch (Throwable t) {
            // Any failure, checked or not, leaves the static initializer through rethrow.
            throw rethrow(t);
        }
    }

    /**
     * Casting to the inferred type T lets a checked Throwable escape without a throws clause. The
     * RuntimeException return type only lets callers write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(final Throwable t) throws T {
        throw (T) t;
    }

    // Decrypts the encoded string at the given index once and caches the result.
    private static String a(final int index, final long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key is XORed with 0xf and then with the same mask initStrings uses, before being
        // split into DES key bytes.
        long derivedKey = key ^ 0xfL;
        derivedKey ^= 0x1b5d07dc1730a41bL;
        if (decodedStrings[index] == null) {
            Cipher instance;
            SecretKeyFactory instance2;
            try {
                instance = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                instance2 = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            }
            catch (Exception ex) {
                throw new RuntimeException(StringDecoderJ2.decode("", (byte)80, 65));
            }
            final byte[] array = new byte[8];
            array[0] = (byte)(derivedKey >>> 56);
            for (int i = 1; i < 8; ++i) {
                array[i] = (byte)(derivedKey << i * 8 >>> 56);
            }
            instance.init(2, instance2.generateSecret(new DESKeySpec(array)), new IvParameterSpec(new byte[8]));
            // The ciphertext is Base64-decoded, decrypted and read as UTF-8. Later calls with the
            // same index return the cached string and ignore the key.
            decodedStrings[index] = new String(instance.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    // Links a call site to the string decryptor above.
    static Object bootstrap(final MethodHandles.Lookup lookup, final String name, final MethodType methodType) {
        try {
            // Looks up a static method of this class by a byte-built name and a descriptor from
            // StringDecoderF, adapts it to the requested type, and wraps it in a MutableCallSite.
            return new MutableCallSite(lookup.findStatic(EncodedStringPacket.class, new String(new byte[] { 97 }, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderF.decode("", (byte)118, 65), EncodedStringPacket.class.getClassLoader())).asType(methodType));
        }
        catch (Exception ex) {
            // The failure message combines the requested name and method type, and keeps the
            // cause.
            throw new RuntimeException(StringDecoderJ.unscramble("", (byte)118, 67) + name + DecoderZeta.unmask("", (byte)118, 66) + methodType.toString(), ex);
        }
    }

    private static String decodeSiteA(final int index, final long key) {
        // Slot 0 holds this site's linkage. On first use, the bootstrap handle is invoked with a
        // lookup, an empty name and the (int, long) -> String type.
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(0);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            }
            catch (final LinkageError error) {
                // A LinkageError is cached too, so every later call rethrows the same error
                // instead of retrying.
                callSiteLinkage = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs exactly the (int, long) -> String shape, which site() has already
            // checked.
            return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(index, key);
        }
        catch (final Throwable t) {
            // pass rethrows the decryptor's checked exceptions unchanged.
            throw CallSiteLinkage.pass(t);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Slot 1 caches the handle to the three-argument bootstrap method that both decode sites
        // share. Reflective failures are converted to LinkageError so they can be cached.
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(1);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(EncodedStringPacket.class, "", bootstrapType()), null);
            }
            catch (final ReflectiveOperationException ex) {
                callSiteLinkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(ex));
            }
            catch (final LinkageError error) {
                callSiteLinkage = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle)callSiteLinkage.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    private static MethodType siteType() {
        return MethodType.methodType(String.class, Integer.TYPE, Long.TYPE);
    }

    /**
     * Same as decodeSiteA but cached in slot 2, so each site links independently.
     */
    private static String decodeSiteB(final int index, final long key) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(2);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            }
            catch (final LinkageError error) {
                callSiteLinkage = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(index, key);
        }
        catch (final Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Holds either a linked value or the LinkageError from linking, one per slot of cells.
     */
    private static final class CallSiteLinkage
    {
        static final AtomicReferenceArray<CallSiteLinkage> cells;
        final Object value;
        final LinkageError error;
        
        CallSiteLinkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }
        
        static CallSiteLinkage keep(final int cell, final Object value, final LinkageError linkageError) {
            // compareAndSet from null lets only the first thread store a value. Either way the
            // stored cell is returned, so threads that race all use the winner's value.
            return CallSiteLinkage.cells.compareAndSet(cell, null, new CallSiteLinkage(value, linkageError)) ? CallSiteLinkage.cells.get(cell) : CallSiteLinkage.cells.get(cell);
        }
        
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }
        
        static Object site(final MethodHandle methodHandle, final Object... original) {
            try {
                final Object invokeWithArguments = methodHandle.invokeWithArguments(original);
                // Checks that the bootstrap result is a CallSite whose target type equals the
                // requested type in original[2]. Errors pass through, and any other throwable
                // becomes a BootstrapMethodError.
                if (!(invokeWithArguments instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)invokeWithArguments).getTarget().type().equals(original[2])) {
                    throw new WrongMethodTypeException();
                }
                return invokeWithArguments;
            }
            catch (final Error error) {
                throw error;
            }
            catch (final Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        
        static Object constant(final MethodHandle methodHandle, final Object... original) {
            try {
                // Requires a handle with at least two parameters and a Lookup first. The result
                // then passes through identity on the class in original[2], which casts it to that
                // type.
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)original[2]).invoke(methodHandle.invokeWithArguments(original));
            }
            catch (final Error error) {
                throw error;
            }
            catch (final Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        
        static LinkageError failure(final ReflectiveOperationException ex) {
            // A LinkageError cause is returned as is. Otherwise the exception type picks
            // IllegalAccessError, NoSuchMethodError or NoSuchFieldError, defaulting to
            // IncompatibleClassChangeError, with the original cause or the exception itself
            // attached.
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError)ex.getCause();
            }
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
            linkageError.initCause((ex.getCause() == null) ? ex : ex.getCause());
            return linkageError;
        }
        
        static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
            throw (T) t;
        }
        
        static {
            // Three slots: decodeSiteA, the bootstrap handle and decodeSiteB.
            cells = new AtomicReferenceArray<CallSiteLinkage>(3);
        }
    }
}
