/*
 * Packet-writable value whose toString yields a string decrypted on demand. The static initializer
 * fills encodedStrings, and toString goes through a lazily linked MutableCallSite to the private
 * method a, which Base64-decodes and DES-decrypts one slot and caches the plaintext in
 * decodedStrings. Linkage keeps the bootstrap handle and the call site in a two-cell atomic array,
 * together with any LinkageError from linking them, so a failure is rethrown on later calls rather
 * than linked again. write sends nothing, and getOwner reports PacketType.DEFAULT.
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

import lombok.NoArgsConstructor;

@NoArgsConstructor
public class StringDecoder2 implements PacketWritable {
    private static long seed;
    /**
     * Integer.reverse(0) is 0 and nothing reassigns it, so toString always reads slot 0.
     */
    private static int baseIndex = Integer.reverse(0);
    private static String[] encodedStrings;
    /**
     * Used only as salt ^ mask, the key that toString passes to a for slot 0.
     */
    private static long salt = Long.reverse(6307783139049156148L);
    private static String[] decodedStrings;
    private static long mask = Long.reverse(1729382256910270464L);
    /**
     * Shift distances are masked to five bits, so 72 acts as 8 and -72 as 24: 256 >>> 8 is 1 and
     * 256 << 24 overflows to 0, giving 1; 8192 with 13 and 19 likewise gives encodedCount 1, so
     * both tables hold one slot.
     */
    private static int decodedCount =
            (256 >>> 72 | 256 << ~72 + 1) & ~0;
    private static int encodedCount =
            (8192 >>> 205 | 8192 << ~205 + 1) & ~0;

    static {
        // Static field initializers run before this block, so both counts are already set when the
        // arrays are sized; initStrings must follow the allocation because it writes into
        // encodedStrings.
        decodedStrings = new String[decodedCount];
        encodedStrings = new String[encodedCount];
        initStrings();
    }

    /**
     * Looks up the call-site target among this class's static methods, using the descriptor
     * returned by BootstrapStrings.decodeE, and adapts it with asType to the type the caller asked
     * for. Any failure becomes a RuntimeException whose message includes methodName and
     * methodType.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String methodName, MethodType methodType) {
        Object obj;
        try {
            MethodHandle bootstrapMethod =
                    lookup.findStatic(StringDecoder2.class, new String(new byte[]{97}, StandardCharsets.UTF_8),
                                      MethodType.fromMethodDescriptorString(BootstrapStrings.decodeE("",
                                                                              (byte) 46,
                                                                              69),
                                                                            StringDecoder2.class.getClassLoader()));
            obj = new MutableCallSite(bootstrapMethod.asType(methodType));
        } catch (Exception exception) {
            throw new RuntimeException(StringDecoderB2.decodeA("", (byte) 46, 65) + methodName +
                                               BootstrapStrings.decodeE("", (byte) 46, 69) + methodType.toString(),
                                       exception);
        }
        return obj;
    }

    private static void initStrings() {
        try {
            seed = 3203357661177156074L;
            int index;
            long key = seed ^ 0x3ceff4f6b3f9619bL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // The long is split big-endian into eight bytes: byte 0 is the top byte, and key <<
            // i*8 >>> 56 moves byte i to the bottom, so 0x0102030405060708L gives 01, 02, ..., 08.
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (index = 1; index < 8; index++) {
                keyBytes[index] = (byte) (int) (key << index * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)),
                        new IvParameterSpec(new byte[8]));
            // With a bound of 1 only index 0 is visited, which fills the single encodedStrings
            // slot before a reads it.
            for (index = 0;
                 index < 1; index++) {
                switch (index) {
                    case 0:
                        encodedStrings[0] = StringDecoderB3.decodeA("", (byte) 107, 65);
                        break;
                    case 4:
                        encodedStrings[0] = StringDecoderB3.decodeE("", (byte) 107, 69);
                        break;
                    case 1:
                        encodedStrings[0] = DescriptorStrings.decodeE("", (byte) 107, 69);
                        break;
                    case 2:
                        encodedStrings[0] = StringDecoderB2.decodeF("", (byte) 107, 70);
                        break;
                    default:
                        continue;
                }
            }
        } catch (Throwable throwable) {
            // rethrow passes any throwable out unchanged, checked ones included; placing it in a
            // throw statement marks that rethrow never returns normally.
            throw rethrow(throwable);
        }
    }

    @Override
    public String toString() {
        // Goes through the linked call site to a(0, salt ^ mask), so the first call decrypts slot
        // 0 and later calls return the cached string.
        return invokeSite(baseIndex, salt ^ mask);
    }

    @Override
    public void write(ByteBuf buf, PacketContext2 context) {

    }

    @Override
    public PacketType getOwner() {
        return PacketType.DEFAULT;
    }

    // Target of the call site created in bootstrap; keeps its name for the lookup there.
    private static String a(int index, long key) throws
                                                       InvalidAlgorithmParameterException,
                                                       InvalidKeyException,
                                                       InvalidKeySpecException,
                                                       BadPaddingException,
                                                       IllegalBlockSizeException {
        // Derives the DES key from the caller's key before use; an index outside the one-slot
        // tables throws ArrayIndexOutOfBoundsException.
        long currentKeyTransformed = key ^ 0x18L ^ 0x3ceff4f6b3f9619bL;
        // Decryption runs only on the first request for a slot; after that the string cached in
        // decodedStrings is returned.
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoderH.decodeB("", (byte) 123, 66));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (currentKeyTransformed >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (currentKeyTransformed << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)),
                        new IvParameterSpec(new byte[8]));
            // The stored text is Base64, so it is decoded to bytes, decrypted with an all-zero IV
            // and read as UTF-8.
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder()
                                                                      .decode(encodedStrings[index])),
                                               StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    private static String invokeSite(int index, long key) {
        // Cell 0 holds the call site, linked on first use; a LinkageError from linking is stored
        // in its place, so every later call rethrows that same error instead of linking again.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                        "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int, long)String shape; site has already checked the
            // target type against siteType, and the String cast supplies the return type.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            // Linkage.pass rethrows whatever the target throws unchanged, checked exceptions
            // included.
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 caches the handle to this class's static method with bootstrapType's signature;
        // reflective lookup failures are converted to the matching LinkageError and cached like
        // other linkage errors.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup()
                        .findStatic(StringDecoder2.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static java.lang.invoke.MethodType bootstrapType() {
        // Matches bootstrap's (Lookup, String, MethodType)Object signature, the shape the lookup
        // in bootstrapHandle requires.
        final Class<?>[] parameters = new Class[]{MethodHandles.Lookup.class, String.class,
                java.lang.invoke.MethodType.class};
        return java.lang.invoke.MethodType.methodType(Object.class, parameters);
    }

    private static java.lang.invoke.MethodType siteType() {
        // Matches the (int, long)String signature of the call-site target and of the invokeExact
        // call in invokeSite.
        final Class<?>[] parameters = new Class[]{int.class, long.class};
        return java.lang.invoke.MethodType.methodType(String.class, parameters);
    }

    /**
     * Holds either a linked value or the LinkageError from linking it; get rethrows the error, so
     * a failure is remembered just like a success.
     */
    private static final class Linkage {
        /**
         * Cell 0 holds the call site and cell 1 the bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet installs only into an empty cell and the cell is read again
            // afterwards, so threads that race here all end up with the first entry stored.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // The arguments are lookup, name and type; the result must be a CallSite whose
                // target type equals the requested type in arguments[2], otherwise
                // ClassCastException or WrongMethodTypeException is thrown and wrapped below.
                final Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof java.lang.invoke.CallSite)) {
                    throw new ClassCastException();
                }
                if (!((java.lang.invoke.CallSite) made).getTarget().type()
                        .equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // Rejects a bootstrap that takes fewer than two parameters or whose first
                // parameter is not Lookup, then runs it and passes the result through an identity
                // handle for the type in arguments[2], which converts it to that type.
                if ((bootstrap.type().parameterCount() < 2) || (bootstrap.type()
                        .parameterType(0) != MethodHandles.Lookup.class)) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2])
                        .invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A cause that is already a LinkageError is returned directly. Otherwise the exception
            // type selects IllegalAccessError, NoSuchMethodError or NoSuchFieldError, with
            // IncompatibleClassChangeError as the default, and the original cause, or the
            // exception itself, is attached.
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
            error.initCause((thrown.getCause() == null) ? thrown : thrown.getCause());
            return error;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
