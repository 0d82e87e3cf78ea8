/*
 * Wraps a raw IP address byte array as an IpAddress. writeTo emits it through PacketCodec2,
 * toInetAddress resolves it, and toString puts Arrays.toString of the bytes between a prefix
 * string and a suffix string. decryptString0 and decryptString1 produce those two strings lazily:
 * each links a MutableCallSite to the static method a through bootstrapHandle and
 * bootstrapDecryptor, and caches the handle or the linkage failure in CallSiteLinkage.cells.
 * Method a DES-decrypts Base64 text from encryptedStrings and memoises the result in
 * decryptedStrings.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Getter;

@Getter
@SuppressWarnings({"WeakerAccess", "rawtypes", "unchecked"})
public class EncryptedAddress implements IpAddress {

    // Rotating 0 by any distance stays 0, so the prefix string is read from index 0.
    private static int prefixIndex = (0 >>> (95 + 61) | 0 << -(95 + 61)) & 0xFFFFFFFF;
    // Rotating -1 leaves every bit set, so masking prefixIndex with this value keeps it unchanged.
    private static int indexMask = (-1 >>> (48 + 59) | -1 << -(48 + 59)) & 0xFFFFFFFF;
    private static long prefixKey = Long.reverse(+4828011781703010041L);
    // Reversing the bits of 0x80000000 gives 1, so the suffix string is read from index 1.
    private static int suffixIndex = Integer.reverse(-2147483648);
    private static long suffixKey = Long.reverse(+7710315543220127481L);
    private static long suffixKeyMask = Long.reverse(+2882303761517117440L);
    // Reversing 0x40000000 gives 2, so both string tables hold two entries, indexes 0 and 1.
    private static int decryptedCount = Integer.reverse(1073741824);
    private static int encryptedCount = Integer.reverse(1073741824);
    private static String[] decryptedStrings;
    private static long keySeed;
    private static String[] encryptedStrings;

    static {
        // Both arrays are allocated before initEncryptedStrings runs, because it writes into
        // encryptedStrings by index.
        decryptedStrings = new String[decryptedCount];
        encryptedStrings = new String[encryptedCount];
        initEncryptedStrings();
    }

    // Stored as passed, with no copy; toBytes and the Lombok getter return this same array.
    private final byte[] address;

    EncryptedAddress(byte[] address) {
        this.address = address;
    }

    private static void initEncryptedStrings() {
        try {
            keySeed = -6962296960966393642L;
            long xorKey = (keySeed ^ 0xcb092d47ce67bf9dL);
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            final int length = 8;
            byte[] bytes = new byte[length];
            // Splits xorKey into eight bytes, most significant first. Shifting left by 8·offset
            // moves byte number offset to the top, and >>> 56 brings it down, so
            // 0x0102030405060708 gives {1,2,3,4,5,6,7,8}.
            bytes[0] = (byte) ((xorKey >>> 56) & 255);
            int offset = 1;
            while (offset < length) {
                bytes[offset] = (byte) (((xorKey << (offset * 8)) >>> 56) & 255);
                offset += 1;
            }
            DESKeySpec desKeySpec = new DESKeySpec(bytes);
            SecretKey key = keyFactory.generateSecret(desKeySpec);
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(new byte[8]));
            int x = 1;
            int y = 0;
            // With x fixed at 1 the body runs once, for y = 0, so only case 0 assigns table
            // entries.
            while (y < x) {
                switch (y) {
                    case 0:
                        encryptedStrings[0] = EncodedStringDecoder2.decode("", (byte) 67, 70);
                        encryptedStrings[1] = StringDecoder8.decode("", (byte) 67, 65);
                        break;
                    case 1:
                        encryptedStrings[0] = ReflectionUtil.decode("", (byte) 67, 68);
                        encryptedStrings[1] = ChannelStringsD.decode("", (byte) 67, 66);
                        break;
                    case 2:
                        encryptedStrings[0] = ChannelStringsB.decode("", (byte) 67, 67);
                        break;
                    case 4:
                        encryptedStrings[0] = MethodTypeDecoder.decode("", (byte) 67, 69);
                        break;
                    default:
                        break;
                }
                y = y + 1;
            }
        } catch (Throwable throwable) {
            // Any failure leaves the static initializer unwrapped through rethrow; the JVM then
            // reports a non-Error as ExceptionInInitializerError.
            throw rethrow(throwable);
        }
    }

    @Override
    public void writeTo(ByteBuf out, int protocolVersion) {
        // protocolVersion is not consulted; only the raw bytes are written.
        PacketCodec2.writeByteArray(out, address);
    }

    @Override
    public void writeWithPrefix(ByteBuf out, int protocolVersion) {
    }

    private static Object bootstrapDecryptor(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // Finds the static method a and adapts its handle with asType to the type the caller
            // requested. It wraps the result in a MutableCallSite, which site() then checks
            // against that type.
            MutableCallSite callSite = new MutableCallSite(
                    lookup.findStatic(
                            EncryptedAddress.class,
                            new String(new byte[]{97}, StandardCharsets.UTF_8),
                            MethodType.fromMethodDescriptorString(
                                    StringDecoderA.decode("", (byte) 60, 66),
                                    EncryptedAddress.class.getClassLoader()))
                            .asType(type));
            return callSite;
        } catch (Exception exception) {
            // The requested name and type go into the message so the failing link can be
            // identified.
            throw new RuntimeException(StringDecoder22.decode("", (byte) 60, 69) + name + ChannelStringsB.decode("", (byte) 60, 67) + type.toString(), exception);
        }
    }

    @Override
    public InetAddress toInetAddress() throws UnknownHostException {
        // getByAddress accepts 4 or 16 bytes and throws UnknownHostException for any other length.
        return InetAddress.getByAddress(address);
    }

    @Override
    public byte[] toBytes() {
        return address;
    }

    // Throws the given Throwable as is: the cast to T is unchecked and erased, so checked
    // exceptions escape undeclared and unwrapped. The return type only lets callers write throw
    // rethrow(...).
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    private static MethodHandle bootstrapHandle() {
        // Slot 1 holds the bootstrap handle shared by both decryption paths; once a result is
        // stored, later calls reuse it.
        CallSiteLinkage slot = CallSiteLinkage.cells.get(1);
        if (slot == null) {
            try {
                slot = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(EncryptedAddress.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException reflectiveFailure) {
                // Reflective failures are converted to a LinkageError and cached, so later calls
                // rethrow that error instead of retrying the lookup.
                slot = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(reflectiveFailure));
            } catch (LinkageError linkageFailure) {
                slot = CallSiteLinkage.keep(1, null, linkageFailure);
            }
        }
        return (MethodHandle) slot.get();
    }

    private static MethodType bootstrapType() {
        // Has the shape of an invokedynamic bootstrap: (Lookup, String, MethodType) returning
        // Object.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decryptorType() {
        // (int, long) to String is the exact signature that invokeExact uses in decryptString0 and
        // decryptString1.
        Class<?>[] parameterTypes = {Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, parameterTypes);
    }

    @Override
    public String toString() {
        // The suffix seed is suffixKey XORed with suffixKeyMask, not the stored constant itself.
        return decryptString0(prefixIndex & indexMask, prefixKey) + Arrays.toString(getAddress()) + decryptString1(suffixIndex, suffixKey ^ suffixKeyMask);
    }

    // Looked up by its name "a" in bootstrapDecryptor; decrypts and caches the string at the given index.
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // (11 + 9) is 20; the seed is XORed with it and with the same constant used in
        // initEncryptedStrings to form the key.
        long key = seed ^ (11 + 9) ^ 0xcb092d47ce67bf9dL;
        // Decrypts only on the first request for an index, and later calls return the cached
        // string. The index must be 0 or 1, or the array access throws.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception exception) {
                throw new RuntimeException(StringDecoderG.decode("", (byte) 69, 70));
            }
            final int length = 8;
            byte[] bytes = new byte[length];
            // Same most-significant-first byte split as in initEncryptedStrings.
            bytes[0] = (byte) ((key >>> (16 + 40)) & 255);
            int offset = 1;
            while (offset < length) {
                bytes[offset] = (byte) (((key << (offset * 8)) >>> (39 + 17)) & 255);
                offset += 1;
            }
            DESKeySpec desKeySpec = new DESKeySpec(bytes);
            SecretKey secretKey = keyFactory.generateSecret(desKeySpec);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(new byte[8]));
            // The stored text is Base64 and is decoded to raw ciphertext first; the decrypted
            // bytes are read as UTF-8.
            byte[] decodedBytes = Base64.getDecoder().decode(encryptedStrings[index]);
            decryptedStrings[index] = new String(cipher.doFinal(decodedBytes), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    private static String decryptString0(int index, long seed) {
        // This path uses slot 0 and decryptString1 uses slot 2, so each links its own site while
        // both share the bootstrap handle in slot 1.
        CallSiteLinkage slot = CallSiteLinkage.cells.get(0);
        if (slot == null) {
            try {
                slot = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptorType()), null);
            } catch (LinkageError linkageFailure) {
                slot = CallSiteLinkage.keep(0, null, linkageFailure);
            }
        }
        try {
            // invokeExact needs static types that match decryptorType exactly: an int and a long
            // argument, with the result cast to String.
            return (String) ((CallSite) slot.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable throwable) {
            // Rethrows whatever a threw, including its checked crypto exceptions, without
            // wrapping.
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String decryptString1(int index, long seed) {
        CallSiteLinkage slot = CallSiteLinkage.cells.get(2);
        if (slot == null) {
            try {
                slot = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptorType()), null);
            } catch (LinkageError linkageFailure) {
                slot = CallSiteLinkage.keep(2, null, linkageFailure);
            }
        }
        try {
            return (String) ((CallSite) slot.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    // Holds, for each slot of cells, one lazily linked value or the LinkageError raised while
    // linking it; once a slot is set it is never replaced.
    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<EncryptedAddress.CallSiteLinkage> cells = new AtomicReferenceArray(3);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static EncryptedAddress.CallSiteLinkage keep(int slot, Object value, LinkageError error) {
            // compareAndSet from null lets the first stored result win a race. Any thread that
            // loses discards its own value and returns the stored one, so every caller sees the
            // same handle or error.
            cells.compareAndSet(slot, (EncryptedAddress.CallSiteLinkage) null, new EncryptedAddress.CallSiteLinkage(value, error));
            return (EncryptedAddress.CallSiteLinkage) cells.get(slot);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * args is (lookup, name, type), so args[2] is the expected MethodType.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object made = bootstrap.invokeWithArguments(args);
                // ClassCastException and WrongMethodTypeException are not Errors, so the catch
                // below wraps them in BootstrapMethodError, while Errors pass through unchanged.
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite) made).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return made;
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                // The bootstrap must take at least two parameters, the first a Lookup. The
                // BootstrapMethodError thrown otherwise is an Error, so it is rethrown unwrapped.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                } else {
                    // Passing the result through identity of the class in args[2] casts it to that
                    // type, and fails if it does not fit.
                    return MethodHandles.identity((Class) args[2]).invoke(bootstrap.invokeWithArguments(args));
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException reflectiveFailure) {
            // A LinkageError already carried as the cause is returned directly.
            if (reflectiveFailure.getCause() instanceof LinkageError) {
                return (LinkageError) reflectiveFailure.getCause();
            } else {
                // Defaults to IncompatibleClassChangeError; the instanceof checks below replace it
                // with the matching error for access, method or field failures.
                LinkageError linkageFailure = new IncompatibleClassChangeError(reflectiveFailure.getMessage());
                if (reflectiveFailure instanceof IllegalAccessException) {
                    linkageFailure = new IllegalAccessError(reflectiveFailure.getMessage());
                }

                if (reflectiveFailure instanceof NoSuchMethodException) {
                    linkageFailure = new NoSuchMethodError(reflectiveFailure.getMessage());
                }

                if (reflectiveFailure instanceof NoSuchFieldException) {
                    linkageFailure = new NoSuchFieldError(reflectiveFailure.getMessage());
                }

                // The new error's cause is the underlying cause when there is one, and otherwise
                // the reflective exception itself.
                linkageFailure.initCause(reflectiveFailure.getCause() == null ? reflectiveFailure : reflectiveFailure.getCause());
                return linkageFailure;
            }
        }

        static <T extends Throwable> RuntimeException pass(Throwable carrier) throws T {
            throw (T) carrier;
        }
    }
}
