/*
 * Converts Bukkit locations to and from Base64 text, with the binary layout written and read by
 * one shared LocationSerializer through Data streams. When an IOException occurs, the
 * RuntimeException message comes from a table of encrypted strings: class initialization creates
 * both arrays and fills the encrypted one, and `a` decrypts an entry with a DES key derived from a
 * long, then caches it. The two failure-message methods reach `a` through a call site made by
 * `bootstrap`. They link it lazily and keep the result, or the linkage error, in CallSiteLinkage
 * cells, so every later call sees the same outcome.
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

import org.bukkit.Location;

public class LocationCodec {
    /**
     * Cache of decrypted texts, filled by `a` per index; a null slot means that index has not been
     * decrypted yet.
     */
    private static String[] decryptedStrings;
    /**
     * Base64 ciphertexts filled by initStrings; `a` decrypts the slot with the same index it is
     * given.
     */
    private static String[] encryptedStrings;

    /**
     * Index and key that encodeLocation passes on for its failure message; `a` mixes the key with
     * further constants before it becomes a DES key.
     */
    private static int encodeMessageIndex = Integer.reverse(0);
    private static long encodeMessageKey = Long.reverse(-8839326661984605271L);
    private static long keyValue;
    /**
     * decodeLocation passes this index together with decodeMessageKey XOR decodeMessageMask as the
     * key.
     */
    private static int decodeMessageIndex = 4194304 >>> 150 | 4194304 << -150;
    private static long decodeMessageKey = Long.reverse(-1345336882040099927L);
    private static long decodeMessageMask = Long.reverse(7493989779944505344L);
    /**
     * These two counts size the string arrays, so they must be initialized before the static
     * block, which textual order guarantees.
     */
    private static int decryptedCount = 8388608 >>> 22 | 8388608 << ~22 + 1;
    private static int encryptedCount = Integer.reverse(1073741824);

    static {
        decryptedStrings = new String[decryptedCount];
        encryptedStrings = new String[encryptedCount];
        // Runs after both arrays exist, because initStrings writes into encryptedStrings.
        initStrings();
    }

    /**
     * Declared after the static block, so it is assigned only once initStrings has returned; a
     * throw there leaves the class uninitialized.
     */
    private static final LocationSerializer locationSerializer = new LocationSerializer();

    // Looked up by name from the bootstrap method; decrypts and caches the string at the given index.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is XORed with two constants; initStrings derives its key with only the
        // second one.
        long __key = key ^ 0x16L ^ 0x9241dc60911e9e6fL;
        // Only the first request for an index decrypts; later requests return the cached text.
        if (decryptedStrings[index] == null) {
            Cipher __cipher;
            SecretKeyFactory __desFactory;
            try {
                __cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                __desFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                throw new RuntimeException(CipherStringDecoderC.decode("", (byte) 76, 65));
            }
            // Splits the long into 8 big-endian bytes, e.g. 0x0102030405060708 gives 01, 02 … 08;
            // byte i is the top byte after shifting left by i*8.
            byte[] __desKey = new byte[8];
            __desKey[0] = (byte) (__key >>> 56);
            for (int __i = 1; __i < 8; __i++) {
                __desKey[__i] = (byte) (__key << (__i * 8) >>> 56);
            }
            // The IV is all zero bytes, so the same key and ciphertext always give the same text.
            __cipher.init(Cipher.DECRYPT_MODE, __desFactory.generateSecret(new DESKeySpec(__desKey)), new IvParameterSpec(new byte[8]));
            // The table entry is Base64-decoded, decrypted, and read as UTF-8 before it is cached.
            decryptedStrings[index] = new String(__cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    public static LocationSerializer getSerializer() {
        return locationSerializer;
    }

    /**
     * Returns null for null input; otherwise reverses encodeLocation. Malformed Base64 makes the
     * JDK decoder throw IllegalArgumentException, which this catch does not handle.
     */
    public static Location decodeLocation(String serializedLocation) {
        try {
            if (serializedLocation == null) {
                return null;
            }
            byte[] bytes = Base64.getDecoder().decode(serializedLocation.getBytes(StandardCharsets.UTF_8));
            // Both streams are closed by try-with-resources after readLocation returns or throws.
            try (ByteArrayInputStream bais = new ByteArrayInputStream(bytes)) {
                try (DataInputStream in = new DataInputStream(bais)) {
                    return locationSerializer.readLocation(in);
                }
            }
        } catch (IOException e) {
            // The IOException is kept as the cause; only the message comes from the string table.
            throw new RuntimeException(decodeFailureMessage(decodeMessageIndex, decodeMessageKey ^ decodeMessageMask), e);
        }
    }

    // Bootstrap for the string call sites: binds them to the decrypting method.
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            Class<?> thisClass = LocationCodec.class;
            // The descriptor is resolved with this class's loader, so the types it names must be
            // visible from there.
            MethodType mt = MethodType.fromMethodDescriptorString(DescriptorDecoderC.decodeDescriptor("", (byte) 47, 70), thisClass.getClassLoader());
            // Looks up a static method on this class, named by a one-byte UTF-8 array, with the
            // type built above.
            MethodHandle mh = lookup.findStatic(thisClass, new String(new byte[]{97}, StandardCharsets.UTF_8), mt);
            // asType adapts the handle to the type the call site asks for; any mismatch fails here
            // and is reported by the catch below.
            return new MutableCallSite(mh.asType(type));
        } catch (Exception e) {
            // The message names the requested call site name and type to help trace a failed link.
            throw new RuntimeException(DescriptorDecoderC.decodeMessage("", (byte) 47, 66) + name + HostTextDecoderC.decode("", (byte) 47, 67) + type.toString(), e);
        }
    }

    /**
     * Writes the location into an in-memory buffer with the shared serializer and returns that
     * buffer as Base64 text, which decodeLocation reads back.
     */
    public static String encodeLocation(Location location) {
        try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
            try (DataOutputStream out = new DataOutputStream(baos)) {
                locationSerializer.writeLocation(location, out);
                // The bytes are taken while the streams are still open; DataOutputStream writes
                // straight through to the byte buffer.
                return new String(Base64.getEncoder().encode(baos.toByteArray()), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            // Same pattern as decodeLocation, but it uses the encode index and key.
            throw new RuntimeException(encodeFailureMessage(encodeMessageIndex, encodeMessageKey), e);
        }
    }

    private static void initStrings() {
        try {
            // The DES key below comes from this value XORed with the same constant that `a`
            // applies.
            keyValue = -7650169583283328329L;
            long __key = keyValue ^ 0x9241dc60911e9e6fL;
            Cipher __cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory __desFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] __desKey = new byte[8];
            __desKey[0] = (byte) (__key >>> 56);
            for (int __i = 1; __i < 8; __i++) {
                __desKey[__i] = (byte) (__key << (__i * 8) >>> 56);
            }
            __cipher.init(Cipher.DECRYPT_MODE, __desFactory.generateSecret(new DESKeySpec(__desKey)), new IvParameterSpec(new byte[8]));
            int __i = 1;
            for (int w = 0; w < __i; w++) {
                switch (w) {
                    case 0:
                        encryptedStrings[0] = AnnotationSkipInterceptorE.decode("", (byte) 108, 68);
                        encryptedStrings[1] = InterceptorExceptionInterceptor.decode("", (byte) 108, 65);
                        break;
                    case 1:
                        encryptedStrings[0] = BootstrapA.decode("", (byte) 108, 66);
                        encryptedStrings[1] = InformationStringInterceptorC.decode("", (byte) 108, 68);
                        break;
                    case 2:
                        encryptedStrings[0] = BootstrapB.decode("", (byte) 108, 70);
                        break;
                    case 4:
                        encryptedStrings[0] = TableStringDecoder.decode("", (byte) 108, 65);
                        break;
                }
            }
        } catch (Throwable e) {
            // Any throwable, checked ones included, leaves unchanged, so class initialization
            // fails with it.
            throw call(e);
        }
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException call(Throwable clazz) throws T {
        // The cast to T is erased, so the original object is thrown; the return type only lets
        // callers write `throw call(e)`.
        throw (T) clazz;
    }

    private static String decodeFailureMessage(int index, long key) {
        // Cell 0 holds the call site for decode messages; it is built on first use and reused
        // after that.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(0, CallSiteLinkage.site(getDynamicHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError e) {
                // A failed link is stored too, so every later call rethrows the same error instead
                // of retrying.
                linkage = CallSiteLinkage.keep(0, null, e);
            }
        }
        try {
            // invokeExact needs exactly (int, long)String, which matches decryptType and the
            // argument types here.
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static MethodHandle getDynamicHandle() {
        // Cell 1 holds the handle to the bootstrap method that both failure-message methods share.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(LocationCodec.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                // Reflective lookup failures are turned into the matching LinkageError before they
                // are stored.
                linkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e));
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(1, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * Parameters are (Lookup, String, MethodType), the same order in which `site` passes its
     * arguments.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decryptType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String encodeFailureMessage(int index, long key) {
        // Cell 2 is the encode counterpart of cell 0, so each message path has its own call site.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(2, CallSiteLinkage.site(getDynamicHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(2, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Holds either a linked value or the LinkageError that stopped linking; get returns the one or
     * throws the other.
     */
    private static final class CallSiteLinkage {
        /**
         * Three cells: 0 for the decode site, 1 for the bootstrap handle, 2 for the encode site.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<CallSiteLinkage>(3);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet keeps the first stored result; a thread that loses the race gets the
            // winner's entry from the read that follows.
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * args is (lookup, name, type), so args[2] is the requested type that the new site's
         * target must equal exactly.
         */
        static Object site(MethodHandle bootstrap, Object ... args) {
            try {
                Object value = bootstrap.invokeWithArguments(args);
                if (!(value instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) value).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return value;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static Object constant(MethodHandle bootstrap, Object ... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                MethodHandle postprocess = MethodHandles.identity((Class<?>) args[2]);
                return postprocess.invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static LinkageError failure(ReflectiveOperationException cause) {
            // A LinkageError already present as the cause is returned as it is.
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError) cause.getCause();
            }
            // IncompatibleClassChangeError is the default; the checks that follow replace it for
            // access, missing-method and missing-field causes.
            LinkageError e = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
                e = new IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof NoSuchMethodException) {
                e = new NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof NoSuchFieldException) {
                e = new NoSuchFieldError(cause.getMessage());
            }
            // The new error's cause is the inner cause when one exists, otherwise the reflective
            // exception itself.
            e.initCause(cause.getCause() == null ? cause : cause.getCause());
            return e;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // Like `call`, it throws any throwable without declaring it.
            throw (T) thrown;
        }
    }
}
