/*
 * Holds one long value that is written to and read from a Netty ByteBuf, either as a full
 * eight-byte long or as a VarInt, depending on whether the buffer type supports long values. The
 * text form is built from two strings that are decrypted when first used. Each lookup goes through
 * a call site that is linked lazily and cached in a three-slot atomic array. That call site's
 * target is method a, which decrypts a Base64 entry with a key built from its long argument and
 * caches the result. The static initializer sizes the string tables and fills the encrypted
 * entries before any lookup can run.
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

/**
 * The only per-instance state is value; every other field is static and shared by all instances.
 */
public class LongValueField
        implements NetworkField,
        NetworkSerializable {
    /**
     * Parallel tables indexed by string number: one holds Base64 ciphertext, the other caches the
     * plaintext once a has produced it.
     */
    private static String[] encryptedStrings;
    private static String[] decryptedStrings;
    private static long stringKey;
    private static int stringCount;
    private static int intMask;
    /**
     * Zero after the no-argument constructor until read fills it.
     */
    private long value;
    private static long longMask;
    private static int encryptedCount;
    private static long cipherSeed;
    private static int intKey;
    private static long longKey;
    private static int stringIndex;

    // Decrypts and caches the string at the given index; resolved by the name "a" from the bootstrap method.
    private static String a(int n, long l) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's long is mixed with two constants to form the 64-bit key material.
        long l2 = l ^ 0x76L ^ 0xC37697DE70DDAB16L;
        // Decrypts only on the first request for an index; later calls return the cached
        // plaintext.
        if (decryptedStrings[n] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            }
            catch (Exception exception) {
                throw new RuntimeException(ErrorStringDecoder.decode("", (byte) 22, 70));
            }
            // Splits the key into eight big-endian bytes: byte i shifts left by 8*i and keeps the
            // top byte, so 0x0102030405060708 gives 01, 02 and so on up to 08.
            byte[] byArray = new byte[8];
            byArray[0] = (byte) (l2 >>> 56);
            for (int i = 1; i < 8; ++i) {
                byArray[i] = (byte) (l2 << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(byArray)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored text, decrypts it and stores the UTF-8 result in the cache
            // slot.
            LongValueField.decryptedStrings[n] = new String(cipher.doFinal(Base64.getDecoder().decode(LongValueField.encryptedStrings[n])), StandardCharsets.UTF_8);
        }
        return LongValueField.decryptedStrings[n];
    }

    @Override
    public void write(ByteBuf byteBuf, PacketBufferType packetBufferType) {
        // Other buffer types get a VarInt of only the low 32 bits, so 4294967297 (2^32 + 1) is
        // written as 1.
        if (packetBufferType.supports(PacketBufferType.LONG_VALUES)) {
            byteBuf.writeLong(this.value);
        } else {
            ByteBufWriter.writeVarInt(byteBuf, (int) this.value);
        }
    }

    @Override
    public ConnectionState getType() {
        return ConnectionState.LONG;
    }

    @Override
    public String toString() {
        // Concatenates a decrypted string, the value and a second decrypted string; with the
        // initializer's values the indices are 0 and 1 & -1 = 1, and the two lookups use call-site
        // slots 0 and 2.
        return LongValueField.decryptStringSite(stringIndex, longMask ^ longKey) + this.getValue() + LongValueField.decryptStringSite2(intMask & intKey, stringKey);
    }

    static {
        // Zero shifted either way stays 0, so the first lookup uses index 0.
        stringIndex = 0 >>> 103 | 0 << -103;
        longMask = Long.reverse(3961614674764877504L);
        longKey = Long.reverse(7926335344172072960L);
        // Integer.reverse(MIN_VALUE) is 1 and Integer.reverse(-1) is -1, so intMask & intKey gives
        // index 1.
        intMask = Integer.reverse(Integer.MIN_VALUE);
        intKey = Integer.reverse(-1);
        stringKey = Long.reverse(6411572872054427328L);
        // 1073741824 is 2^30; reversing moves that bit to position 1, so both counts are 2.
        stringCount = Integer.reverse(1073741824);
        encryptedCount = Integer.reverse(1073741824);
        decryptedStrings = new String[stringCount];
        encryptedStrings = new String[encryptedCount];
        // Must run after both arrays exist, because it stores into encryptedStrings.
        LongValueField.initStrings();
    }

    private static void initStrings() {
        try {
            long l;
            cipherSeed = 248729619675373420L;
            long l2 = cipherSeed ^ 0xC37697DE70DDAB16L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] byArray = new byte[8];
            byArray[0] = (byte) (l2 >>> 56);
            for (l = 1L; l < 8L; ++l) {
                byArray[(int) l] = (byte) (l2 << (int) l * 8 >>> 56);
            }
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(byArray)), new IvParameterSpec(new byte[8]));
            // The loop runs once, with l equal to 0, so case 0 fills both table entries.
            for (l = 0L; l < 1L; ++l) {
                switch ((int) l) {
                    case 0: {
                        LongValueField.encryptedStrings[0] = StringDecoderA.decode("", (byte) 6, 65);
                        LongValueField.encryptedStrings[1] = Base64StringDecoder.decode("", (byte) 6, 70);
                        break;
                    }
                    case 1: {
                        LongValueField.encryptedStrings[0] = KeyStringDecoder.decode("", (byte) 6, 68);
                        LongValueField.encryptedStrings[1] = StringDecoderB.decode("", (byte) 6, 66);
                        break;
                    }
                    case 2: {
                        LongValueField.encryptedStrings[0] = StringDecoderE.decode("", (byte) 6, 69);
                        break;
                    }
                    case 4: {
                        LongValueField.encryptedStrings[0] = StringDecoderE.decodeText("", (byte) 6, 67);
                    }
                }
            }
        }
        catch (Throwable throwable) {
            // Propagates the original throwable unwrapped, whether checked or not.
            throw LongValueField.rethrow(throwable);
        }
    }

    // Links a call site to the string decryption method.
    private static Object bootstrap(MethodHandles.Lookup lookup, String string, MethodType methodType) {
        try {
            // Adapts the found handle with asType to the requested call type and wraps it in a
            // MutableCallSite.
            return new MutableCallSite(lookup.findStatic(LongValueField.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DescriptorDecoder.decode("", (byte) 66, 65), LongValueField.class.getClassLoader())).asType(methodType));
        }
        catch (Exception exception) {
            // The failure message includes the requested name and type.
            throw new RuntimeException(CipherStringDecoder.decode("", (byte) 66, 68) + string + StringDecoderA.decodeText("", (byte) 66, 68) + methodType.toString(), exception);
        }
    }

    @Override
    public void read(ByteBuf byteBuf, PacketBufferType packetBufferType) {
        // Mirrors write; a VarInt is widened to long with sign extension, so a VarInt of -1 reads
        // as -1L.
        this.value = packetBufferType.supports(PacketBufferType.LONG_VALUES) ? byteBuf.readLong() : (long) ByteBufWriter.readVarInt(byteBuf);
    }

    public LongValueField() {
    }

    /**
     * Sets value directly; read later overwrites it.
     */
    public LongValueField(long l) {
        this.value = l;
    }

    public long getValue() {
        return this.value;
    }

    /**
     * The erased generic cast lets a checked throwable escape undeclared; the RuntimeException
     * return type only lets callers write throw.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    private static String decryptStringSite(int n, long l) {
        CallSiteLinker callSiteLinker;
        // Slot 0 caches this call site, and the first caller links it. A LinkageError is stored
        // too, so later calls rethrow that same error instead of retrying.
        CallSiteLinker linked = CallSiteLinker.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(0, CallSiteLinker.site(LongValueField.bootstrapHandle(), MethodHandles.lookup(), "", LongValueField.decryptStringType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinker.keep(0, null, error);
            }
        }
        callSiteLinker = linked;
        try {
            // invokeExact needs exactly the (int, long)String type, which site checked against
            // decryptStringType.
            return (String) ((CallSite) callSiteLinker.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Slot 1 caches the handle to bootstrap; failure turns reflective errors into the matching
        // LinkageError before caching.
        CallSiteLinker linked = CallSiteLinker.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(LongValueField.class, "", LongValueField.bootstrapType()), null);
            }
            catch (ReflectiveOperationException exception) {
                linked = CallSiteLinker.keep(1, null, CallSiteLinker.failure(exception));
            }
            catch (LinkageError error) {
                linked = CallSiteLinker.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] classArray = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        // (Lookup, String, MethodType)Object, the signature of bootstrap.
        return MethodType.methodType(Object.class, classArray);
    }

    private static MethodType decryptStringType() {
        Class<?>[] classArray = new Class<?>[]{Integer.TYPE, Long.TYPE};
        // (int, long)String, the signature of a and of both call sites.
        return MethodType.methodType(String.class, classArray);
    }

    private static String decryptStringSite2(int n, long l) {
        CallSiteLinker callSiteLinker;
        // Uses slot 2, so each of the two lookups in toString links and keeps its own call site.
        CallSiteLinker linked = CallSiteLinker.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(2, CallSiteLinker.site(LongValueField.bootstrapHandle(), MethodHandles.lookup(), "", LongValueField.decryptStringType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinker.keep(2, null, error);
            }
        }
        callSiteLinker = linked;
        try {
            return (String) ((CallSite) callSiteLinker.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Holds either a linked value or the LinkageError from linking it; cells has one slot per link
     * point.
     */
    private static final class CallSiteLinker {
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        CallSiteLinker(Object object, LinkageError linkageError) {
            this.value = object;
            this.error = linkageError;
        }

        static CallSiteLinker keep(int n, Object object, LinkageError linkageError) {
            // Only the first stored entry wins; reading the slot back gives racing threads the
            // same value or error.
            cells.compareAndSet(n, null, new CallSiteLinker(object, linkageError));
            return CallSiteLinker.cells.get(n);
        }

        Object get() {
            if (this.error != null) {
                // A cached link failure is thrown again on every use.
                throw this.error;
            }
            return this.value;
        }

        /**
         * Calls the bootstrap handle with lookup, name and type. The result must be a CallSite
         * whose target type equals the requested type in objectArray[2]. Errors pass through;
         * other throwables become BootstrapMethodError.
         */
        static Object site(MethodHandle methodHandle, Object ... objectArray) {
            try {
                Object made = methodHandle.invokeWithArguments(objectArray);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(objectArray[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle methodHandle, Object ... objectArray) {
            try {
                // Requires a handle with at least two parameters whose first is a Lookup.
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // The identity handle for the requested class converts the bootstrap result to
                // that class on invoke.
                MethodHandle conv = MethodHandles.identity((Class<?>) objectArray[2]);
                Object made = methodHandle.invokeWithArguments(objectArray);
                return conv.invoke(made);
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps a reflective failure to the matching LinkageError. A LinkageError cause is returned
         * unchanged. IllegalAccessException becomes IllegalAccessError, NoSuchMethodException
         * becomes NoSuchMethodError, NoSuchFieldException becomes NoSuchFieldError, and anything
         * else becomes IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                return (LinkageError) reflectiveOperationException.getCause();
            }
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
            // The new error's cause is the original cause if there is one, otherwise the exception
            // itself.
            linkageError.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
            return linkageError;
        }

        /**
         * Same unchecked rethrow as rethrow, so callers can write throw pass(thrown) for any
         * throwable.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
