/*
 * Reads the first line of a classpath resource and parses it into a ResourceLine, fetching the
 * resource name as a decrypted string. The name is decrypted in a(), which is not called directly:
 * siteCall goes through a MutableCallSite, built by bootstrap from a handle that handle() looks
 * up. Both the call site and the handle are cached once in CallSiteLinkage.cells, including any
 * linkage error. Decrypted strings are cached per index, so each ciphertext is decoded at most
 * once per successful run.
 */
package com.prisarel.antibot;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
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
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class ResourceLoader {

    private static int nameIndex = Integer.reverse(0);

    /**
     * This and nameSeed are XORed together in loadResource to form the long argument for siteCall.
     */
    private static long xorKey = Long.reverse(-8646911284551352320L);

    private static long nameSeed = Long.reverse(6916826389445677717L);

    /**
     * These index fields all evaluate to 0, the only valid index for the singleton lists in
     * loadResource; any other value would make get throw IndexOutOfBoundsException.
     */
    private static int nullIndex = Integer.reverse(0);

    private static int closeIndexOne = Integer.reverse(0);

    private static int closeIndexTwo = (0 >>> 68 | 0 << ~68 + 1) & ~0;

    private static int streamIndex = 0 >>> 44 | 0 << -44;

    private static int zeroIndex = (0 >>> 188 | 0 << -188) & ~0;

    /**
     * Shift distances on int are taken mod 32, so 116 acts as 20 and 1048576 >>> 20 is 1, while
     * the left shift by 12 pushes the bit out, leaving a cache of size 1.
     */
    private static int cacheSize = 1048576 >>> 116 | 1048576 << ~116 + 1;

    /**
     * Reversing MIN_VALUE moves its single top bit to bit 0, giving 1.
     */
    private static int encryptedCount = Integer.reverse(Integer.MIN_VALUE);

    private static long cipherKey;

    /**
     * Holds one entry per index of encryptedStrings; null means that entry has not been decrypted
     * yet.
     */
    private static String[] decryptedStrings;

    private static String[] encryptedStrings;

    static {
        // Both arrays must exist before initStrings runs, because it writes encryptedStrings[0].
        decryptedStrings = new String[cacheSize];
        encryptedStrings = new String[encryptedCount];
        initStrings();
    }

    private static void initStrings() {
        try {
            long key = -6248551165709926406L;
            cipherKey = key;
            // The same XOR constant is applied in a(), so both places build the DES key from the
            // same base value.
            key ^= 0x48a6cd6cd95ae006L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            // Each pass shifts byte i to the top and back down, filling keyBytes in big-endian
            // order.
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, used with an all-zero eight-byte IV.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // With encr at 1 the loop body runs only for j = 0, so only the first case fills
            // encryptedStrings[0].
            int encr = 1;
            for (int j = 0; j < encr; ++j) {
                switch (j) {
                    case 0:
                        encryptedStrings[0] = StringDecoder13.decode("", (byte) 32, 67);
                        break;
                    case 1:
                        encryptedStrings[0] = StringDecoder2.decode("", (byte) 32, 66);
                        break;
                    case 2:
                        encryptedStrings[0] = StringDecoderC4.decode("", (byte) 32, 67);
                        break;
                    case 4:
                        encryptedStrings[0] = StringDecoderD.decode("", (byte) 32, 70);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable t) {
            // rethrow lets any Throwable leave the static initializer unwrapped, including checked
            // ones.
            throw rethrow(t);
        }
    }

    // Looked up by name from the bootstrap method, so the name must stay "a".
    private static String a(int i, long j) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long key = j ^ 0x11L ^ 0x48a6cd6cd95ae006L;
        if (decryptedStrings[i] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoder104.decode("", (byte) 12, 68));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i1 = 1; i1 < 8; ++i1) {
                keyBytes[i1] = (byte) (key << i1 * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The stored text is Base64, so it is decoded to ciphertext bytes before decryption,
            // and the plaintext is read as UTF-8.
            decryptedStrings[i] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[i])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[i];
    }

    @Nullable
    public static ResourceLine loadResource() {
        try {
            InputStream inputStream = ResourceLoader.class.getClassLoader().getParent()
                    .getResourceAsStream(siteCall(nameIndex, nameSeed ^ xorKey));
            if (inputStream == null) {
                if (Collections.singletonList(inputStream).get(streamIndex) != null) {
                    inputStream.close();
                }
                return null;
            }
            ResourceLine line;
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
                try {
                    // Only the first line is read; parse receives null if the resource is empty.
                    line = ResourceLine.parse(reader.readLine());
                } catch (Throwable e) {
                    // On a read or parse failure the reader is closed first, then the outer
                    // handler also closes the stream before the error propagates.
                    if (Collections.singletonList(reader).get(closeIndexTwo) != null) {
                        reader.close();
                    }
                    throw e;
                }
                if (Collections.singletonList(reader).get(nullIndex) != null) {
                    reader.close();
                }
            } catch (Throwable e) {
                if (Collections.singletonList(inputStream).get(zeroIndex) != null) {
                    inputStream.close();
                }
                throw e;
            }
            if (Collections.singletonList(inputStream).get(closeIndexOne) != null) {
                inputStream.close();
            }
            return line;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends java.lang.Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Cell 0 holds the linked CallSite and cell 1 the bootstrap MethodHandle; each cell keeps
     * either a value or the LinkageError raised while producing it.
     */
    private static final class CallSiteLinkage {

        static final AtomicReferenceArray<CallSiteLinkage> cells =
                new AtomicReferenceArray<>(2);

        final Object value;

        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet only succeeds while the cell is empty, so when threads race the first
         * stored result wins and every caller gets that same result back.
         */
        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        /**
         * A cached error is thrown again on every later call instead of retrying the link.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * args is (lookup, name, type); the linked target must have exactly the requested type in
         * args[2], otherwise WrongMethodTypeException is raised, and non-Error failures become
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Rejects bootstraps whose first parameter is not a Lookup, then passes the result through
         * an identity handle for the class in args[2], so a mismatched result surfaces as
         * BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * A LinkageError already present as the cause is returned as is; otherwise the reflective
         * exception is mapped to the matching error type, falling back to
         * IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }

            LinkageError err = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) err = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) err = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) err = new NoSuchFieldError(e.getMessage());
            err.initCause(e.getCause() == null ? e : e.getCause());

            return err;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
            throw (T) error;
        }
    }

    /**
     * asType adapts the found method to the requested type, so the call site's target matches what
     * CallSiteLinkage.site checks.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(
                    ResourceLoader.class,
                    new String(new byte[]{97},
                            StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(
                            StringDecoder13.decodeDescriptor("",
                                    (byte) 94, 69),
                            ResourceLoader.class
                                    .getClassLoader())
            ).asType(type));
        } catch (Exception e) {

            throw new RuntimeException(StringDecoder9.decode("",
                    (byte) 94, 67) + name + StringDecoder9.decode("",
                    (byte) 94, 67) + type.toString(), e);
        }
    }

    private static String siteCall(int i, long j) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);

        if (linked == null) {
            try {
                // siteType here becomes args[2] in CallSiteLinkage.site, so the linked target must
                // be (int, long) String.
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(handle(), MethodHandles.lookup() , "", siteType()), null);
            } catch (LinkageError err) {
                linked = CallSiteLinkage.keep(0, null, err);
            }
        }

        try {
            // invokeExact needs the (int, long) arguments and the String cast to match siteType
            // exactly; any change there throws WrongMethodTypeException.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(i, j);
        } catch (Throwable err) {
            // Exceptions from the target pass through unchanged, without wrapping.
            throw CallSiteLinkage.pass(err);
        }
    }

    private static MethodHandle handle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);

        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(ResourceLoader.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException err) {
                // Reflective lookup failures are converted to LinkageError so they can be cached
                // and rethrown like other linkage errors.
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(err));
            } catch (LinkageError err) {
                linked = CallSiteLinkage.keep(1, null, err);
            }
        }

        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?> MethodHandlesLookupClass = MethodHandles.Lookup.class;
        Class<?> stringClass = String.class;
        Class<?> methodTypeClass = MethodType.class;
        Class<?> objectClass = Object.class;
        return MethodType.methodType(objectClass, MethodHandlesLookupClass, stringClass, methodTypeClass);
    }

    private static MethodType siteType() {
        Class<?> intType = int.class;
        Class<?> longType = long.class;
        Class<?> stringType = String.class;
        return MethodType.methodType(stringType, intType, longType);
    }
}
