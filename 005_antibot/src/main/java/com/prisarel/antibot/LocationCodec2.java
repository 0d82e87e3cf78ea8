/*
 * Converts a Bukkit Location to a Base64 string and back, leaving the binary layout to one shared
 * LocationCodec that writes to a DataOutputStream and reads from a DataInputStream. The failure
 * messages for both directions are kept as Base64 ciphertext in encryptedStrings. They are
 * decrypted on first use with a DES key built from a 64-bit value, then cached in
 * decryptedStrings. The static initializer must size both tables and fill them through initStrings
 * before the serializer exists. Message lookups go through call sites that are bound lazily and
 * stored in CallSiteLinkage cells, so each link is attempted only once.
 */
package com.prisarel.antibot;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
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

import org.bukkit.Location;

import static java.nio.charset.StandardCharsets.UTF_8;
import static javax.crypto.Cipher.DECRYPT_MODE;

public class LocationCodec2 {

    /**
     * Cache of plain strings, indexed like encryptedStrings; a null slot means that index has not
     * been decrypted yet.
     */
    private static String[] decryptedStrings;

    private static String[] encryptedStrings;
    private static long cipherKey;

    /**
     * Created last in the static block, after the string tables are ready; all encode and decode
     * calls share this one instance.
     */
    private static final LocationCodec serializer;

    private static int inputStreamCloseIndex;
    private static int inputStreamCatchIndex;
    private static int dataInputCloseIndex;
    private static int dataInputCatchIndex;
    private static int outputStreamCatchIndex;
    private static int streamCloseIndex;
    private static int dataOutputCatchIndex;

    private static int seedIndex;
    private static int decodedCount;
    private static int encodedCount;
    private static long keyLow;
    private static long keyHigh;
    private static int dataOutputCloseIndex;
    private static int decryptedSize;
    private static int encryptedSize;

    static {
        // All of these index fields evaluate to 0: reversing or shifting zero always gives zero.
        dataOutputCloseIndex = Integer.reverse(0);
        streamCloseIndex = (0 >>> 150 | 0 << ~150 + 1) & ~0;
        dataOutputCatchIndex = (0 >>> 43) | 0 << ~43+1;
        outputStreamCatchIndex = Integer.reverse(0);

        decodedCount = Integer.reverse(0);
        // Integer.reverse(-1) is -1, so decodedCount & encodedCount in encodeLocation is 0 & -1 =
        // 0, which selects slot 0.
        encodedCount = Integer.reverse(-1);
        keyLow = Long.reverse(-569231718773289421L);
        dataInputCloseIndex = 0 >>> 196 | 0 << -196;
        inputStreamCloseIndex = 0 >>> 221 | 0 << ~221+1;
        dataInputCatchIndex = Integer.reverse(0);
        inputStreamCatchIndex = (0 >>> 205 | 0 << -205) & ~0;

        // Reversing Integer.MIN_VALUE moves bit 31 to bit 0, so seedIndex is 1, the slot used by
        // decodeLocation.
        seedIndex = Integer.reverse(Integer.MIN_VALUE);
        keyHigh = Long.reverse(-569231718773289421L);
        // 1073741824 is bit 30, which reverses to bit 1, giving 2. In the next line, 524288 >>> 18
        // is 2 and 524288 << 14 overflows to 0, so both tables get length 2.
        decryptedSize = Integer.reverse(1073741824);
        encryptedSize = (524288 >>> 18 | 524288 << -18) & ~0;
        decryptedStrings = new String[decryptedSize];
        encryptedStrings = new String[encryptedSize];
        // Must follow the array allocation, because initStrings writes into encryptedStrings.
        initStrings();
        serializer = new LocationCodec();
    }

    // Decrypts and caches the string at the given index; linked by name through bootstrap
    private static String a(final int index, final long key)
            throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is XORed with 1 and with the same mask initStrings uses before it
        // becomes the DES key material.
        final long finalKey = key ^ 1 ^ 0x28eaade5f95c3327L;
        // Only the first lookup of an index decrypts; later lookups return the cached string.
        if (decryptedStrings[index] == null) {
            final Cipher cipher;
            final SecretKeyFactory skf;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, UTF_8));
                skf = SecretKeyFactory.getInstance(new String(new byte[]{}, UTF_8));
            } catch (final Exception unused) {
                throw new RuntimeException(DecoderOne.decodeMessage("", (byte) 112, 67));
            }
            final byte[] bytes = new byte[8];
            // Splits the 64-bit key big-endian: shifting left by i*8 and then right by 56 isolates
            // byte i. For example, 0x0102030405060708L becomes bytes 01 through 08.
            bytes[0] = (byte) (finalKey >>> 56);
            for (int i = 1; i < 8; ++i) {
                bytes[i] = (byte) (finalKey << i * 8 >>> 56);
            }
            final DESKeySpec spec = new DESKeySpec(bytes);
            final SecretKey secretKey = skf.generateSecret(spec);
            // The IV is eight zero bytes, so the cipher state does not vary between decryptions.
            final IvParameterSpec iv = new IvParameterSpec(new byte[8]);
            cipher.init(DECRYPT_MODE, secretKey, iv);
            // The stored text is Base64-decoded, decrypted, and read as UTF-8 before it is cached.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), UTF_8);
        }
        return decryptedStrings[index];
    }

    /**
     * Serializes into an in-memory buffer and returns the Base64 of its bytes; try-with-resources
     * closes the data stream and then the buffer.
     */
    public static String encodeLocation(final Location location) {
        try (final ByteArrayOutputStream baos = new ByteArrayOutputStream();
             final DataOutputStream dos = new DataOutputStream(baos)) {
            serializer.writeLocation(location, dos);
            return new String(Base64.getEncoder().encode(baos.toByteArray()), UTF_8);
        } catch (final IOException e) {
            // An IOException is wrapped with the message from slot 0, and the original exception
            // is kept as the cause.
            throw new RuntimeException(linkDecrypt(decodedCount & encodedCount, keyLow), e);
        }
    }

    /**
     * Fills encryptedStrings; it runs from the static initializer before the serializer is
     * constructed.
     */
    private static void initStrings() {
        try {
            cipherKey = -3715392859315791842L;
            final long finalKey = cipherKey ^ 0x28eaade5f95c3327L;
            final Cipher cipher = Cipher.getInstance(new String(new byte[]{}, UTF_8));
            final SecretKeyFactory skf = SecretKeyFactory.getInstance(new String(new byte[]{}, UTF_8));
            final byte[] bytes = new byte[8];
            bytes[0] = (byte) (finalKey >>> 56);
            for (int i = 1; i < 8; ++i) {
                bytes[i] = (byte) (finalKey << i * 8 >>> 56);
            }
            final DESKeySpec spec = new DESKeySpec(bytes);
            final SecretKey secretKey = skf.generateSecret(spec);
            final IvParameterSpec iv = new IvParameterSpec(new byte[8]);
            cipher.init(DECRYPT_MODE, secretKey, iv);
            int i = 0 & 1;
            int l =i;
            final int length = 1;
            // l starts at 0 and length is 1, so the body runs exactly once and takes case 0, which
            // fills slots 0 and 1.
            while (l < length) {
                switch (l) {
                    case 0:
                        encryptedStrings[0] = StringDecryptor3.decodeEncrypted("", (byte) 66, 68);
                        encryptedStrings[1] = DecoderFour.decodeEncrypted("", (byte) 66, 65);
                        break;
                    case 1:
                        encryptedStrings[0] = DecoderOne.decodeEncrypted("", (byte) 66, 69);
                        encryptedStrings[1] = DescriptorDecoder.decodeEncrypted("", (byte) 66, 65);
                        break;
                    case 2:
                        encryptedStrings[0] = DecoderTen.decodeEncrypted("", (byte) 66, 66);
                        break;
                    case 4:
                        encryptedStrings[0] = StringCipherGamma.decodeEncrypted("", (byte) 66, 65);
                        break;
                }
                ++l;
            }
        } catch (Throwable e) {
            // Rethrows any failure as is, checked or not, so the static initializer fails and
            // class loading fails with it.
            throw rethrow(e);
        }
    }

    public static LocationCodec getSerializer() {
        return serializer;
    }

    /**
     * Reverses encodeLocation; a null input gives null rather than an exception.
     */
    public static Location decodeLocation(final String locationString) {
        try {
            if (locationString == null) {
                return null;
            }
            // Base64.getDecoder().decode throws IllegalArgumentException on malformed input, and
            // the catch below does not handle it.
            final byte[] data = Base64.getDecoder().decode(locationString.getBytes(UTF_8));
            try (final ByteArrayInputStream bais = new ByteArrayInputStream(data);
                 final DataInputStream dis = new DataInputStream(bais)) {
                return serializer.readLocation(dis);
            }
        } catch (IOException e) {
            // Read failures are wrapped using slot 1 (seedIndex) and keyHigh, through a call site
            // separate from the one encodeLocation uses.
            throw new RuntimeException(linkDecryptAlt(seedIndex, keyHigh), e);
        }
    }

    /**
     * Looks up a static method of this class by name and by a descriptor resolved through this
     * class's loader, adapts it with asType to the requested type, and returns it inside a
     * MutableCallSite.
     */
    private static Object bootstrap(MethodHandles.Lookup caller, String name, MethodType type)
            {
        try {
            return new MutableCallSite(caller.findStatic(
                    LocationCodec2.class,
                    new String(new byte[]{ 97 }, UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecoderSix.decodeDescriptor("", (byte) 51, 68), LocationCodec2.class.getClassLoader())
            ).asType(type));
        } catch (Exception e) {
            // Any lookup failure becomes a RuntimeException whose message includes the requested
            // name and type.
            throw new RuntimeException(StringCipherZeta.decodeMessage("", (byte) 51, 65) + name + DecoderFour.decodeMessage("", (byte) 51, 68) + type.toString(), e);
        }
    }

    // Rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException rethrow(final Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * Cell 0 holds the linked call site. The first call builds it through bootstrapHandle, and a
     * LinkageError is stored so every later call throws it again.
     */
    private static String linkDecrypt(int index, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact demands the exact (int, long)String shape of decryptType; changing the
            // argument types or the cast would throw WrongMethodTypeException.
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            // Rethrows the target's exceptions, including checked crypto exceptions, without
            // wrapping them.
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Cell 1 caches the bootstrap MethodHandle. A reflective lookup failure is turned into a
     * LinkageError by failure and cached the same way.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(
                        1,
                        MethodHandles.lookup().findStatic(LocationCodec2.class, "", bootstrapType()),
                        null
                );
            } catch (ReflectiveOperationException error) {
                linkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class<?>[]{ MethodHandles.Lookup.class, String.class, MethodType.class });
    }

    private static MethodType decryptType() {
        return MethodType.methodType(String.class, new Class<?>[]{ int.class, long.class });
    }

    /**
     * Same as linkDecrypt but stored in cell 2, so the decode path links its own call site.
     */
    private static String linkDecryptAlt(int index, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Holds either a linked value or the LinkageError from trying to link it. Cells 0 and 2 hold
     * call sites and cell 1 holds the bootstrap handle.
     */
    private static final class CallSiteLinkage {

        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int index, Object value, LinkageError error) {
            // compareAndSet lets the first stored result win when threads race; each caller then
            // gets that stored result, not necessarily its own.
            cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
            return cells.get(index);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Invokes the bootstrap with (lookup, name, type). The result must be a CallSite whose
         * target type equals the type argument. Errors pass through unchanged and other throwables
         * become BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                CallSite linked = (CallSite) result;
                if (!linked.getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error thrown) {
                throw thrown;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Requires a bootstrap whose first parameter is a Lookup and that has at least two
         * parameters. It treats args[2] as a Class and passes the bootstrap result through an
         * identity handle of that class, which converts it to that type.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Class<?> type = (Class<?>) args[2];
                return MethodHandles.identity(type).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error thrown) {
                throw thrown;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps a reflective exception to the matching linkage error. For example, a
         * NoSuchMethodException without a cause becomes a NoSuchMethodError whose cause is that
         * exception. A cause that is already a LinkageError is returned as is, and other types
         * default to IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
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
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Throws its argument as an unchecked generic type, so checked throwables leave without a
         * throws clause.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

}
