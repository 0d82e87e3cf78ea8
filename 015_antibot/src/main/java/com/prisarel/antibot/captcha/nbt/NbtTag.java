/*
 * Builds tag objects from a one-byte type id read from a DataInputStream, or skips a tag's payload
 * without building one. readTag sends ids 1 to 12 to the matching subtype's static reader. Any
 * other id becomes a CaptchaMessage whose text comes from decryptSite with the id appended.
 * Encrypted text is loaded into encryptedStrings once by the static initializer and decrypted on
 * demand into the decryptedStrings cache. decryptSite links a call site on its first use and keeps
 * it, or the linkage error, in Linkage.cells, so later calls reuse that result.
 */
package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.KeyStringDecoder;
import com.prisarel.antibot.StringCipherF;
import com.prisarel.antibot.StringDecoder4;
import com.prisarel.antibot.StringDecoderC;
import com.prisarel.antibot.StringDecoderD;
import com.prisarel.antibot.StringDecoderF;
import com.prisarel.antibot.StringDecoderH;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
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

/**
 * Subclasses supply getType; write2 emits that value as the tag's leading byte, and cloning is
 * routed through cloneTag.
 */
public abstract class NbtTag extends NbtTag2 {
    private static int decryptedLength;
    /**
     * maskG, keyK and maskL are combined only in readTag's default branch to form the index and
     * key passed to decryptSite.
     */
    private static int maskG = (0 >>> 33 | 0 << ~33 + 1) & ~0;
    /**
     * The skip* fields, together with seedN, give the byte counts skipPayload skips for ids 1 to
     * 6.
     */
    private static int skipShortBytes;
    private static long stringKey;
    private static int skipDoubleBytes;
    /**
     * Holds plaintext by index; a null slot means that index has not been decrypted yet.
     */
    private static String[] decryptedStrings;
    private static int skipLongBytes;
    private static int seedN;
    private static int skipFloatBytes;
    private static int keyK = (-1 >>> 241 | -1 << ~241 + 1) & ~0;
    /**
     * Holds the Base64 text that method a decodes and decrypts, at the same index as
     * decryptedStrings.
     */
    private static String[] encryptedStrings;
    private static int skipIntBytes;
    private static int encryptedLength;
    private static long maskL = Long.reverse(3972622256962546647L);

    static {
        // All counts and array lengths are assigned before initStrings2 runs, because initStrings2
        // writes into encryptedStrings and needs the array to exist.
        NbtTag.seedN = (2097152 >>> 53 | 2097152 << -53) & ~0;
        NbtTag.skipShortBytes = Integer.reverse(1073741824);
        NbtTag.skipLongBytes = 8192 >>> 43 | 8192 << ~43 + 1;
        NbtTag.skipFloatBytes = (Integer.MIN_VALUE >>> 156 | Integer.MIN_VALUE << -156) & ~0;
        NbtTag.skipIntBytes = 1073741824 >>> 252 | 1073741824 << ~252 + 1;
        NbtTag.skipDoubleBytes = Integer.reverse(268435456);
        NbtTag.decryptedLength = Integer.reverse(Integer.MIN_VALUE);
        NbtTag.encryptedLength = (4096 >>> 204 | 4096 << ~204 + 1) & ~0;
        NbtTag.decryptedStrings = new String[NbtTag.decryptedLength];
        NbtTag.encryptedStrings = new String[NbtTag.encryptedLength];
        initStrings2();
    }

    public abstract int getType();
    
    // Decrypts and caches the string at the given index; the bootstrap method looks this up by the name "a".
    private static String a(final int index, final long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is XORed with fixed constants, so only a key that produces the matching
        // eight cipher key bytes decrypts the text correctly.
        final long desKey = key ^ 0x25L ^ 0x52f7567cdc1058f5L;
        // Cipher work runs only when the slot is empty; later calls for the same index return the
        // cached string.
        if (NbtTag.decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            }
            catch (final Exception ex) {
                // A failure to obtain the cipher or key factory becomes an unchecked
                // RuntimeException, so the declared checked exceptions can only come from init,
                // generateSecret or doFinal.
                throw new RuntimeException(KeyStringDecoder.decode("", (byte)108, 66));
            }
            // Key bytes are laid out big-endian; for example, a desKey of 0x0102030405060708 gives
            // bytes 01, 02, and so on up to 08.
            final byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(desKey >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte)(desKey << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, used with an eight-byte IV.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The stored text is Base64-decoded first, and the decrypted bytes are read as UTF-8.
            NbtTag.decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(NbtTag.encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return NbtTag.decryptedStrings[index];
    }
    
    /**
     * Stores stringKey, prepares a decrypting cipher the same way method a does, and then fills
     * encryptedStrings.
     */
    private static void initStrings2() {
        try {
            final long stringKey = -1453527259277589303L;
            NbtTag.stringKey = stringKey;
            final long desKey = stringKey ^ 0x52f7567cdc1058f5L;
            final Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            final SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            final byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(desKey >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte)(desKey << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            final int count = 1;
            for (int j = 0; j < count; ++j) {
                switch (j) {
                    case 0: {
                        NbtTag.encryptedStrings[0] = StringDecoder4.decode("", (byte)15, 69);
                        break;
                    }
                    case 1: {
                        NbtTag.encryptedStrings[0] = StringDecoderH.decode("", (byte)15, 68);
                        break;
                    }
                    case 2: {
                        NbtTag.encryptedStrings[0] = StringDecoderC.decode("", (byte)15, 67);
                        break;
                    }
                    case 4: {
                        NbtTag.encryptedStrings[0] = StringDecoderF.decode("", (byte)15, 70);
                        break;
                    }
                }
            }
        }
        catch (final Throwable t) {
            // rethrow never returns, so the throw statement only satisfies the compiler; the
            // original Throwable, checked or not, escapes the static initializer unwrapped.
            throw rethrow(t);
        }
    }
    
    /**
     * Moves the stream past one payload of type b. Ids 1 to 6 skip fixed byte counts, ids 7 to 12
     * hand off to type-specific skippers, and any other id skips nothing. An IOException is
     * swallowed, so on a truncated stream the caller cannot tell where reading stopped. The count
     * returned by skipBytes is ignored too.
     */
    static void skipPayload(final byte b, final DataInputStream dataInputStream) {
        try {
            switch (b) {
                case 1: {
                    dataInputStream.skipBytes(NbtTag.seedN);
                    break;
                }
                case 2: {
                    dataInputStream.skipBytes(NbtTag.skipShortBytes);
                    break;
                }
                case 3: {
                    dataInputStream.skipBytes(NbtTag.skipLongBytes);
                    break;
                }
                case 4: {
                    dataInputStream.skipBytes(NbtTag.skipFloatBytes);
                    break;
                }
                case 5: {
                    dataInputStream.skipBytes(NbtTag.skipIntBytes);
                    break;
                }
                case 6: {
                    dataInputStream.skipBytes(NbtTag.skipDoubleBytes);
                    break;
                }
                case 7: {
                    CaptchaToken.skipBlock(dataInputStream);
                    break;
                }
                case 8: {
                    TextCaptcha.skipShortField(dataInputStream);
                    break;
                }
                case 9: {
                    ListTag.skipPayload(dataInputStream);
                    break;
                }
                case 10: {
                    // For id 10 the result of CompoundTag.readNamedTags is discarded; the call
                    // only serves to advance the stream.
                    CompoundTag.readNamedTags(dataInputStream);
                    break;
                }
                case 11: {
                    PixelGrid.skipBlock(dataInputStream);
                    break;
                }
                case 12: {
                    LongArrayData.skip(dataInputStream);
                    break;
                }
            }
        }
        catch (IOException ex) {}
    }
    
    /**
     * Maps a type id to a tag read from the stream. Ids outside 1 to 12, including 0 and negative
     * bytes, fall to the default branch, which always builds a new CaptchaMessage.
     */
    public static NbtTag readTag(final byte b, final DataInputStream dataInputStream) {
        NbtTag nbtTag = null;
        switch (b) {
            case 1: {
                nbtTag = CaptchaKind.read(dataInputStream);
                break;
            }
            case 2: {
                nbtTag = CaptchaEntry.read(dataInputStream);
                break;
            }
            case 3: {
                nbtTag = IntTag.read(dataInputStream);
                break;
            }
            case 4: {
                nbtTag = LongValue.read(dataInputStream);
                break;
            }
            case 5: {
                nbtTag = FloatTag.readFloatTag(dataInputStream);
                break;
            }
            case 6: {
                nbtTag = DoubleValue.readFrom(dataInputStream);
                break;
            }
            case 7: {
                nbtTag = CaptchaToken.readFrom(dataInputStream);
                break;
            }
            case 8: {
                nbtTag = TextCaptcha.readFrom(dataInputStream);
                break;
            }
            case 9: {
                nbtTag = ListTag.readTag(dataInputStream);
                break;
            }
            case 10: {
                nbtTag = CompoundTag.readCompound(dataInputStream);
                break;
            }
            case 11: {
                nbtTag = PixelGrid.readFrom(dataInputStream);
                break;
            }
            case 12: {
                nbtTag = LongArrayData.read(dataInputStream);
                break;
            }
            default: {
                // The message is the decrypted string with the numeric id appended; for example,
                // id 13 gives that string followed by "13".
                nbtTag = new CaptchaMessage(decryptSite(NbtTag.maskG & NbtTag.keyK, NbtTag.maskL) + b);
                break;
            }
        }
        return nbtTag;
    }
    
    /**
     * Finds the decrypting method by name using the descriptor from StringDecoderD. asType then
     * adapts it to the requested methodType, so callers using invokeExact with that type match.
     * Any lookup failure becomes a RuntimeException whose message includes the requested name and
     * type.
     */
    private static Object bootstrapStatic(final MethodHandles.Lookup lookup, final String name, final MethodType methodType) {
        try {
            return new MutableCallSite(lookup.findStatic(NbtTag.class, new String(new byte[] { 97 }, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderD.decode("", (byte)122, 66), NbtTag.class.getClassLoader())).asType(methodType));
        }
        catch (Exception ex) {
            throw new RuntimeException(StringDecoderC.decode("", (byte)122, 67) + name + StringCipherF.decode("", (byte)122, 68) + methodType.toString(), ex);
        }
    }
    
    public void write2(final DataOutputStream dataOutputStream) throws IOException {
        // writeByte keeps only the low 8 bits of getType, and nothing beyond that byte is written
        // here.
        dataOutputStream.writeByte(this.getType());
    }
    
    /**
     * The result of super.clone is cast to NbtTag, so a subclass that overrides cloneTag also
     * changes what clone returns.
     */
    public NbtTag cloneTag() throws CloneNotSupportedException {
        return (NbtTag) super.clone();
    }
    
    @Override
    public Object clone() throws CloneNotSupportedException {
        return this.cloneTag();
    }

    /**
     * The unchecked cast lets any Throwable, checked or not, be thrown without being declared; the
     * declared return type exists only so callers can write throw.
     */
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
        throw (T)thrown;
    }

    /**
     * Cell 0 holds the call site. The first call creates it through bootstrapHandle and
     * createSite, passing a lookup, a name and decryptSiteType. A LinkageError is stored as well,
     * so every later call rethrows that same error instead of retrying.
     */
    private static String decryptSite(final int index, final long key) {
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(0, Linkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "", decryptSiteType()), null);
            }
            catch (final LinkageError linkageError) {
                linkage = Linkage.keep(0, null, linkageError);
            }
        }
        try {
            // The cast to String and the (int, long) arguments must match decryptSiteType exactly,
            // because invokeExact does no conversion.
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(index, key);
        }
        catch (final Throwable t) {
            throw Linkage.passThrough(t);
        }
    }
    
    /**
     * Cell 1 caches the bootstrap method handle, which has the signature from bootstrapType.
     * Reflective failures are turned into LinkageErrors by Linkage.failure and cached in the same
     * way.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(NbtTag.class, "", bootstrapType()), null);
            }
            catch (final ReflectiveOperationException ex) {
                linkage = Linkage.keep(1, null, Linkage.failure(ex));
            }
            catch (final LinkageError linkageError) {
                linkage = Linkage.keep(1, null, linkageError);
            }
        }
        return (MethodHandle)linkage.get();
    }
    
    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, (Class[])new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class });
    }
    
    private static MethodType decryptSiteType() {
        return MethodType.methodType(String.class, (Class[])new Class[] { Integer.TYPE, Long.TYPE });
    }
    
    /**
     * Each entry holds either a linked value or the error from linking it; cells has two slots, 0
     * for the call site and 1 for the bootstrap handle.
     */
    private static final class Linkage
    {
        static final AtomicReferenceArray<Linkage> cells;
        final Object value;
        final LinkageError error;
        
        Linkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }
        
        static Linkage keep(final int cell, final Object value, final LinkageError linkageError) {
            // compareAndSet installs an entry only into an empty cell, so if two threads race,
            // both return whichever entry was stored first, not necessarily their own.
            Linkage.cells.compareAndSet(cell, null, new Linkage(value, linkageError));
            return Linkage.cells.get(cell);
        }
        
        /**
         * Rethrowing the stored error means that a failed link fails every later use in the same
         * way.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }
        
        /**
         * Calls the bootstrap handle with the lookup, name and type. The result must be a CallSite
         * whose target type equals array[2]. ClassCastException and WrongMethodTypeException are
         * not Errors, so they reach the second catch and are wrapped in BootstrapMethodError,
         * while real Errors propagate unchanged.
         */
        static Object createSite(final MethodHandle methodHandle, final Object... array) {
            try {
                final Object invokeWithArguments = methodHandle.invokeWithArguments(array);
                if (!(invokeWithArguments instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)invokeWithArguments).getTarget().type().equals(array[2])) {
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
        
        static Object constant(final MethodHandle methodHandle, final Object... array) {
            try {
                // The bootstrap handle must take at least two parameters, the first being
                // MethodHandles.Lookup.
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // Passing the result through identity on the Class in array[2] casts it to that
                // class, and a mismatch is wrapped as BootstrapMethodError.
                return MethodHandles.identity((Class)array[2]).invoke(methodHandle.invokeWithArguments(array));
            }
            catch (final Error error) {
                throw error;
            }
            catch (final Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        
        /**
         * A cause that is already a LinkageError is returned as it is. Otherwise the default is
         * IncompatibleClassChangeError, and each later matching check replaces it with a more
         * specific error. For example, a NoSuchMethodException with no cause becomes a
         * NoSuchMethodError that has the same message and the exception as its cause.
         */
        static LinkageError failure(final ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError)ex.getCause();
            }
            LinkageError withCause = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                withCause = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                withCause = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                withCause = new NoSuchFieldError(ex.getMessage());
            }
            // The original cause is used when there is one; otherwise the reflective exception
            // itself becomes the cause.
            withCause.initCause((ex.getCause() == null) ? ex : ex.getCause());
            return withCause;
        }
        
        /**
         * Works like rethrow in the outer class: it throws t unwrapped, and its return type lets
         * callers write throw.
         */
        static <T extends Throwable> RuntimeException passThrough(final Throwable t) throws T {
            throw (T)t;
        }
        
        static {
            // Two slots match the two cell indices used by decryptSite and bootstrapHandle.
            cells = new AtomicReferenceArray<Linkage>(2);
        }
    }
}
