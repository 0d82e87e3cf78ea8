/*
 * Wraps a raw IP address byte array and exposes it as bytes, as an InetAddress, as a header
 * written through PacketCodec, and as text. The text form in toString joins two strings fetched
 * through lazily linked call sites: linkedCallA and linkedCallB ask linkedHandle for a bootstrap
 * handle, build a call site of type (int, long) to String, and invoke it with a table index and a
 * key. The static initializer sizes the two string tables and fills the encoded one before any
 * such call, and a() Base64-decodes and decrypts one entry per index on first use, caching it in
 * decryptedStrings. Link results and link failures are cached once per slot in
 * CallSiteLinkage.cells.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Helper class to get IP address in different formats.
 */
public class IpPacket implements IpAddress {

    // Encrypted string table and the values used to decrypt it.
    private static long cipherKeyLong;
    /**
     * Two halves XORed together in toString to form the key passed to linkedCallB.
     */
    private static long keyLowLong;
    private static long keyHighLong;
    /**
     * Key argument passed with seedInt to linkedCallA.
     */
    private static long seedLong = Long.reverse(-7857787314254969562L);
    /**
     * Integer.reverse(0) is 0, so linkedCallA reads table slot 0.
     */
    private static int seedInt = Integer.reverse(0);

    /**
     * Integer.reverse(1073741824) moves bit 30 to bit 1, giving 2, so both tables have exactly two
     * slots.
     */
    private static int decryptedCount;
    private static int encodedCount;
    /**
     * Cache of plaintexts indexed like encodedStrings; a null slot means not yet decrypted.
     */
    private static String[] decryptedStrings;
    private static String[] encodedStrings;

    /**
     * Integer.reverse(Integer.MIN_VALUE) moves bit 31 to bit 0, giving 1, so linkedCallB reads
     * table slot 1.
     */
    private static int offsetInt;
    static {
        // The tables must be allocated before initStrings runs, since it writes into
        // encodedStrings.
        offsetInt = Integer.reverse(Integer.MIN_VALUE);
        keyHighLong = Long.reverse(6553731493330617638L);
        keyLowLong = Long.reverse(-4035225266123964416L);
        decryptedCount = Integer.reverse(1073741824);
        encodedCount = Integer.reverse(1073741824);
        decryptedStrings = new String[decryptedCount];
        encodedStrings = new String[encodedCount];
        initStrings();
    }

    /**
     * The bytes of the IP address.
     */
    private final byte[] address;

    /**
     * For bytes {127, 0, 0, 1} the middle part is "[127, 0, 0, 1]", placed between the strings
     * from slots 0 and 1.
     */
    @Override
    public String toString() {
        // Return the string representation of the IP address.
        return IpPacket.linkedCallA(seedInt, seedLong) + Arrays.toString(getAddressBytes()) + IpPacket.linkedCallB(offsetInt, keyHighLong ^ keyLowLong);
    }

    /**
     * Constructs an IpPacket with the given address bytes.
     *
     * @param address The bytes of the IP address.
     */
    IpPacket(byte[] address) {
        // The array reference is stored as given with no copy, so later changes by the caller show
        // through getAddressBytes and toBytes.
        this.address = address;
    }

    /**
     * Returns the bytes of the IP address.
     *
     * @return The bytes of the IP address.
     */
    public byte[] getAddressBytes() {
        return address;
    }

    /**
     * Returns an InetAddress representation of the IP address.
     *
     * @return The InetAddress representation of the IP address.
     * @throws UnknownHostException If the host cannot be determined.
     */
    @Override
    public InetAddress toInetAddress() throws UnknownHostException {
        // getByAddress accepts only 4-byte or 16-byte arrays and throws UnknownHostException for
        // any other length.
        return InetAddress.getByAddress(address);
    }

    @Override
    public void writeTo(ByteBuf byteBuf, int protocol) {
    }

    @Override
    public void writeHeader(ByteBuf byteBuf, int protocol) {
        // Write the IP address bytes.
        PacketCodec.writeByteArray(byteBuf, address);
    }

    @Override
    public byte[] toBytes() {
        // Return the bytes of the IP address.
        return address;
    }

    // Looked up by this name from the bootstrap method.
    private static String a(int index, long param_key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The incoming key is XORed with two constants before use, so a caller's key only works if
        // it was produced with the same mask.
        long key = param_key ^ 0x13L ^ 0x4cd172f016b72ebaL;

        // Each index is decrypted at most once; later calls return the cached string directly.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory skf;
            
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Failure to obtain the cipher or key factory is turned into an unchecked
                // exception, so callers see no checked exception here.
                throw new RuntimeException(ErrorMessageDecoder.E("", (byte) 77, 69));
            }
            
            byte[] keyBytes = new byte[8];

            // Bytes are taken big-endian: index 0 gets bits 63..56 of the key.
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                // Shifting left by i*8 drops the higher i bytes and >>>56 keeps the next one; for
                // i = 1 this yields bits 55..48.
                keyBytes[i] = (byte) (key << (i * 8) >>> 56);
            }

            KeySpec ks = new DESKeySpec(keyBytes);
            SecretKey key2 = skf.generateSecret(ks);
            
            // IV (Initialization Vector)
            byte[] iv = new byte[8];
            IvParameterSpec ivSpec = new IvParameterSpec(iv);

            // The cipher is re-created and re-initialized per uncached call rather than shared, so
            // no cipher state carries over between indices.
            cipher.init(Cipher.DECRYPT_MODE, key2, ivSpec);
            // encodedStrings[index] must hold valid Base64; an index of 2 or more throws
            // ArrayIndexOutOfBoundsException since both tables have two slots.
            byte[] decodedBytes = Base64.getDecoder().decode(encodedStrings[index]);
            decryptedStrings[index] = new String(cipher.doFinal(decodedBytes), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    private static void initStrings() {
        try {
            cipherKeyLong = 7251009493584170842L;
            // Same masking constant as in a(), so the key derivation below matches its per-call
            // derivation.
            long key = cipherKeyLong ^ 0x4cd172f016b72ebaL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));

            byte[] keyBytes = new byte[8];

            // Same big-endian byte extraction as in a().
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << (i * 8) >>> 56);
            }

            KeySpec ks = new DESKeySpec(keyBytes);
            SecretKey key2 = skf.generateSecret(ks);
            
            // IV (Initialization Vector)
            byte[] iv = new byte[8];
            IvParameterSpec ivSpec = new IvParameterSpec(iv);

            cipher.init(Cipher.DECRYPT_MODE, key2, ivSpec);

            // Fill the encrypted string table; only the first case runs.
            for (int i = 0, length = 1; i < length; i++) {
                switch (i) {
                    case 0:
                        // Case 0 fills both slots of encodedStrings, which a() later decodes by
                        // index.
                        encodedStrings[0] = ByteStringDecoder.B("", (byte) 6, 66);
                        encodedStrings[1] = ProtocolStrings.D("", (byte) 6, 68);
                        break;
                    case 1:
                        encodedStrings[0] = StringDecoderH2.E("", (byte) 6, 69);
                        encodedStrings[1] = ErrorMessageDecoder.A("", (byte) 6, 65);
                        break;
                    case 2:
                        encodedStrings[0] = StringDecoderI.B("", (byte) 6, 66);
                        break;
                    case 4:
                        encodedStrings[0] = StringDecoderC4.B("", (byte) 6, 66);
                        break;
                }
            }

        } catch (Throwable e) {
            // Any failure, checked or not, escapes the static initializer unchanged, so class
            // initialization fails and later uses of the class raise NoClassDefFoundError.
            throw sneakyThrow(e);
        }
    }

    /**
     * Acts as a bootstrap method: it resolves a static method of this class, adapts it to the
     * requested type mt with asType, and wraps it in a MutableCallSite.
     */
    private static Object bootstrap$0(MethodHandles.Lookup lookup, String sym, MethodType mt) {
        try {
            MethodHandle impl = lookup.findStatic(IpPacket.class, new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(ByteStringDecoder.B("", (byte) 1, 66), IpPacket.class.getClassLoader()));
            // asType makes the handle's type equal mt, which CallSiteLinkage.site checks before
            // the site is used with invokeExact.
            return new MutableCallSite(impl.asType(mt));
        } catch (Exception e) {
            throw new RuntimeException(StringDecoderD2.E("", (byte) 1, 69) + sym + DebugMessages.E("", (byte) 1, 69) + mt.toString(), e);
        }
    }

    /**
     * Because of erasure the cast to T is unchecked, so a checked Throwable is rethrown without
     * being declared or wrapped.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T{
        throw (T) t;
    }

    /**
     * Links slot 0 on first call; when racing threads all link, keep stores only the first result
     * and every caller uses that one.
     */
    private static String linkedCallA(int index, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(0);
        if (linkage == null)
            try {
                linkage = CallSiteLinkage.keep(0, CallSiteLinkage.site(linkedHandle(), MethodHandles.lookup(), "",
                                callSiteType()), null);
            } catch (LinkageError error) {
                // A link failure is cached too, so every later call rethrows the same error
                // instead of retrying.
                linkage = CallSiteLinkage.keep(0, null, error);
            }
        try {
            // invokeExact needs the target type to be exactly (int, long) to String, which matches
            // callSiteType and is checked in site.
            return (String) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            // Exceptions from the target are rethrown as they are, without wrapping.
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static java.lang.invoke.MethodHandle linkedHandle() {
        // Slot 1 caches the bootstrap handle shared by both linked calls.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);
        if (linkage == null)
            try {
                linkage = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(IpPacket.class, "",
                                bootstrapType()), null);
            } catch (java.lang.ReflectiveOperationException failure) {
                // Reflective exceptions are converted to the matching LinkageError so they can be
                // cached like other link failures.
                linkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(failure));
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(1, null, error);
            }
        return (java.lang.invoke.MethodHandle) linkage.get();
    }

    /**
     * Signature (Lookup, String, MethodType) returning Object, the form a bootstrap method takes.
     */
    private static java.lang.invoke.MethodType bootstrapType() {
        java.lang.Class<?>[] parameters = { java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class,
                java.lang.invoke.MethodType.class };
        return java.lang.invoke.MethodType.methodType(java.lang.Object.class, parameters);
    }

    private static java.lang.invoke.MethodType callSiteType() {
        java.lang.Class<?>[] parameters = { int.class, long.class };
        return java.lang.invoke.MethodType.methodType(java.lang.String.class, parameters);
    }

    /**
     * Same as linkedCallA but cached in slot 2, so the two call sites link and fail independently.
     */
    private static String linkedCallB(int index, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(2);
        if (linkage == null)
            try {
                linkage = CallSiteLinkage.keep(2, CallSiteLinkage.site(linkedHandle(), MethodHandles.lookup(), "",
                                callSiteType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(2, null, error);
            }
        try {
            return (String) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Holds either a linked value or the error from linking it; exactly one of the two is meant to
     * be set.
     */
    private static final class CallSiteLinkage {
        final Object value;
        final LinkageError error;

        /**
         * Three slots: 0 for the linkedCallA site, 1 for the bootstrap handle, 2 for the
         * linkedCallB site.
         */
        static final java.util.concurrent.atomic.AtomicReferenceArray<CallSiteLinkage> cells =
                new java.util.concurrent.atomic.AtomicReferenceArray<>(3);

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int index, Object value, LinkageError error) {
            // compareAndSet only stores when the slot is still null, and the re-read returns
            // whatever won, so all threads agree on one result.
            cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
            return cells.get(index);
        }

        Object get() {
            if (error != null)
                throw error;
            return value;
        }

        static Object site(java.lang.invoke.MethodHandle bootstrap, Object... arguments) {
            try {
                // The arguments are lookup, name and type in that order; arguments[2] is the
                // requested call site type.
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof java.lang.invoke.CallSite))
                    throw new java.lang.ClassCastException();
                // A target of the wrong type would make invokeExact fail later, so the mismatch is
                // reported here as a link error.
                if (!((java.lang.invoke.CallSite) made).getTarget().type().equals(arguments[2]))
                    throw new java.lang.invoke.WrongMethodTypeException();
                return made;
            } catch (java.lang.Error error) {
                // Errors pass through unchanged, while any other Throwable is wrapped in
                // BootstrapMethodError.
                throw error;
            } catch (java.lang.Throwable thrown) {
                throw new java.lang.BootstrapMethodError(thrown);
            }
        }

        static Object constant(java.lang.invoke.MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class)
                    throw new java.lang.BootstrapMethodError();
                return java.lang.invoke.MethodHandles.identity((java.lang.Class<?>) arguments[2])
                        .invoke(bootstrap.invokeWithArguments(arguments));
            } catch (java.lang.Error error) {
                throw error;
            } catch (java.lang.Throwable thrown) {
                throw new java.lang.BootstrapMethodError(thrown);
            }
        }

        static java.lang.LinkageError failure(java.lang.ReflectiveOperationException failure) {
            // A LinkageError already present as the cause is reused rather than wrapped again.
            if (failure.getCause() instanceof java.lang.LinkageError)
                return (java.lang.LinkageError) failure.getCause();
            java.lang.LinkageError error = new java.lang.IncompatibleClassChangeError(
                    failure.getMessage());
            // More specific subtypes replace the IncompatibleClassChangeError default; for example
            // a NoSuchMethodException becomes a NoSuchMethodError with the same message.
            if (failure instanceof java.lang.IllegalAccessException)
                error = new java.lang.IllegalAccessError(failure.getMessage());
            if (failure instanceof java.lang.NoSuchMethodException)
                error = new java.lang.NoSuchMethodError(failure.getMessage());
            if (failure instanceof java.lang.NoSuchFieldException)
                error = new java.lang.NoSuchFieldError(failure.getMessage());
            // The cause is the original's cause when present, otherwise the reflective exception
            // itself.
            error.initCause(failure.getCause() == null ? (java.lang.Throwable) failure : failure.getCause());
            return error;
        }

        /**
         * Same unchecked-rethrow technique as sneakyThrow.
         */
        static <T extends java.lang.Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
