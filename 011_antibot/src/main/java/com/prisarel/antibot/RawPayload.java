/*
 * Wraps a text payload whose toString puts a prefix and a suffix around the text, both produced at
 * run time. Each side goes through a MutableCallSite that is built on first use and cached in
 * Linkage cells. Its target, the static decoder a, Base64-decodes an entry of encoded, decrypts it
 * with a key derived from a long and caches the result in decoded. The static initializer must
 * size both arrays before initEncodedStrings fills encoded. A linkage failure is stored once and
 * rethrown on every later use.
 */
package com.prisarel.antibot;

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

public class RawPayload implements PacketPayload {

    private final String text;

    @Override
    public String toString() {
        // Each key is passed as a stored key XOR a stored mask, so neither field on its own is the
        // value that reaches a.
        return prefix(prefixIndex, (prefixKey ^ prefixMask)) + text + suffix(suffixIndex, (suffixKey ^ suffixMask));
    }
    private static long suffixKey;
    private static String[] encoded;
    private static long prefixMask;
    private static String[] decoded;
    private static int encodedCount;
    private static int decodedCount;
    private static int suffixIndex;
    private static long suffixMask;
    private static long seed;
    private static int prefixIndex = Integer.reverse(0);
    private static long prefixKey = Long.reverse(1924676244632009096L);

    // Links each call site to the string decoder a(int, long), which is looked up by name
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(RawPayload.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderB2.decode("", (byte)119, 65), RawPayload.class.getClassLoader())).asType(type));
        } catch (Exception exception) {
            throw new RuntimeException(ErrorMessages.decode("", (byte)119, 69) + name + StringDecoderE.decode("", (byte)119, 68) + type.toString(), exception);
        }
    }

    private static void initEncodedStrings() {
        try {
            seed = 1269512871965601112L;
            long key = seed ^ 0xc75a96245328b0f6L;
            Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // Splits the key long into 8 bytes, most significant first: byte i is shifted to the
            // top and then down by 56. For example, 0x0102030405060708L gives {1,2,3,4,5,6,7,8}.
            keyBytes[0] = (byte)((int)(key >>> 56));

            for(int index = 1; index < 8; ++index) {
                keyBytes[index] = (byte)((int)(key << index * 8 >>> 56));
            }

            // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes.
            cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int count = 1;

            for(int step = 0; step < count; ++step) {
                switch(step) {
                    case 0:
                        encoded[0] = StringDecoderC3.decode("", (byte)124, 70);
                        encoded[1] = StringDecoderC3.decode("", (byte)124, 70);
                        break;
                    case 1:
                        encoded[0] = StringCipherB.decode("", (byte)124, 68);
                        encoded[1] = StringDecoderC3.decodeAlternate("", (byte)124, 67);
                        break;
                    case 2:
                        encoded[0] = StringDecoderD2.decode("", (byte)124, 67);
                        break;
                    case 4:
                        encoded[0] = StringDecoderA.decode("", (byte)124, 68);
                }
            }

        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Decrypts and caches the string at the given index
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is combined with 111 and the same constant used at start-up. Once an
        // entry is decrypted it is returned from decoded, so later calls ignore the key.
        long derivedKey = key ^ 111L ^ 0xc75a96245328b0f6L;
        if (decoded[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            } catch (Exception exception) {
                // A failure to get the cipher or key factory is rethrown as a RuntimeException
                // that carries only a decoded message.
                throw new RuntimeException(StringDecoder14.decode("", (byte)30, 65));
            }

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)((int)(derivedKey >>> 56));

            for(int byteIndex = 1; byteIndex < 8; ++byteIndex) {
                keyBytes[byteIndex] = (byte)((int)(derivedKey << byteIndex * 8 >>> 56));
            }

            cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decoded[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encoded[index])), StandardCharsets.UTF_8);
        }

        return decoded[index];
    }

    RawPayload(String text) {
        this.text = text;
    }

    @Override
    public String getText() {
        return this.text;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String prefix(int index, long key) {
        // Cell 0 holds the prefix call site. It is built from the handle in cell 1 with type
        // (int,long)String, and a LinkageError raised while building it is cached in its place.
        Linkage linked = RawPayload.Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = RawPayload.Linkage.keep(0, RawPayload.Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), (LinkageError)null);
            } catch (LinkageError error) {
                linked = RawPayload.Linkage.keep(0, (Object)null, error);
            }
        }

        try {
            // invokeExact needs the call's static type to match the target exactly. The String
            // cast and the int and long arguments give (int,long)String, the type that site
            // already checked.
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw RawPayload.Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 caches the handle of a method typed (Lookup,String,MethodType)Object. A
        // reflective failure is turned into a LinkageError by failure, so both kinds of failure
        // are stored the same way.
        Linkage linked = RawPayload.Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = RawPayload.Linkage.keep(1, MethodHandles.lookup().findStatic(RawPayload.class, "", bootstrapType()), (LinkageError)null);
            } catch (ReflectiveOperationException exception) {
                linked = RawPayload.Linkage.keep(1, (Object)null, RawPayload.Linkage.failure(exception));
            } catch (LinkageError error) {
                linked = RawPayload.Linkage.keep(1, (Object)null, error);
            }
        }

        return (MethodHandle)linked.get();
    }

    private static MethodType bootstrapType() {
        Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        MethodType type = MethodType.methodType(Object.class, parameters);
        return type;
    }

    private static MethodType stringType() {
        Class[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
        MethodType type = MethodType.methodType(String.class, parameters);
        return type;
    }

    private static String suffix(int index, long key) {
        // Same as prefix, but cached in cell 2, so the two sides link independently.
        Linkage linked = RawPayload.Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = RawPayload.Linkage.keep(2, RawPayload.Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), (LinkageError)null);
            } catch (LinkageError error) {
                linked = RawPayload.Linkage.keep(2, (Object)null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw RawPayload.Linkage.pass(thrown);
        }
    }

    static {
        // Runs after the field initializers above. The arrays must exist before initEncodedStrings
        // writes to encoded, and decoded starts all null so that a decrypts each entry on its
        // first request.
        prefixMask = Long.reverse(-720575940379279360L);
        suffixIndex = Integer.reverse(Integer.MIN_VALUE);
        suffixKey = Long.reverse(1924676244632009096L);
        suffixMask = Long.reverse(-720575940379279360L);
        decodedCount = (256 >>> 231 | 256 << ~231 + 1) & ~0;
        encodedCount = Integer.reverse(1073741824);
        decoded = new String[decodedCount];
        encoded = new String[encodedCount];
        initEncodedStrings();
    }

    /**
     * Holds one cached outcome per cell: either a value or the LinkageError that stopped it from
     * being made.
     */
    private static final class Linkage {

        final Object value;
        final LinkageError error;
        static final AtomicReferenceArray<Linkage> cells;
        static {
            cells = new AtomicReferenceArray<>(3);
        }
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
        Linkage(Object value, LinkageError error) {
            super();
            this.value = value;
            this.error = error;
        }
        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet from null keeps only the first stored outcome. A thread that loses the
            // race gets the winner's Linkage from the cell, so every caller sees one result per
            // cell.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return (Linkage)cells.get(cell);
        }
        Object get() {
            if (this.error != null) {
                // A cached failure is thrown again on each get, so a failed link is never retried.
                throw this.error;
            } else {
                return this.value;
            }
        }
        /**
         * arguments are the lookup, the name and the expected type, so arguments[2] is the type
         * the CallSite target must have. Errors pass through unchanged, and any other throwable is
         * wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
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
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // Requires a bootstrap with at least two parameters and a Lookup first. Its result
                // is then converted through an identity handle of the class in arguments[2].
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                } else {
                    return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }
        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError cause is returned as it is. Otherwise IllegalAccessException,
            // NoSuchMethodException and NoSuchFieldException map to the matching Error, and
            // anything else maps to IncompatibleClassChangeError. The new error's cause is the
            // original cause, or the exception itself when it has none.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError)thrown.getCause();
            } else {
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

                ((LinkageError)error).initCause(thrown.getCause() == null ? thrown : thrown.getCause());
                return (LinkageError)error;
            }
        }

    }
}
