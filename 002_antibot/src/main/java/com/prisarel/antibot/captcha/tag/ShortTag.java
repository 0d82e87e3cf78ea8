/*
 * Holds one signed 16-bit value as a DataBlock and reads or writes it as two bytes through data
 * streams. It also exposes the value as a short, a boolean and text. The text pieces come from a
 * four-slot encrypted table. The static initializer sets up the index keys and fills
 * encodedStrings. Each text accessor calls a helper that links a MutableCallSite once through
 * bootstrap. That call site's target decrypts the slot with DES and caches the plaintext in
 * decodedStrings. The nested Linkage class keeps each linked site, the bootstrap handle, or the
 * LinkageError raised while linking, in a five-slot atomic array so that result is reused.
 */
package com.prisarel.antibot.captcha.tag;

import com.prisarel.antibot.StringDecoderE;
import com.prisarel.antibot.StringDecoderF;
import com.prisarel.antibot.StringDecoderG;
import com.prisarel.antibot.ListTextDecoder;
import com.prisarel.antibot.StringDecoderK;
import com.prisarel.antibot.StringDecoderA2;
import com.prisarel.antibot.LogTextDecoder;
import com.prisarel.antibot.ErrorTextDecoder;
import com.prisarel.antibot.StringDecoderG2;
import com.prisarel.antibot.ArrayStringDecoder;
import com.prisarel.antibot.CommandTextDecoder;
import com.prisarel.antibot.StringDecoderA3;
import com.prisarel.antibot.ConfigTextDecoder;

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
 * Equality and hashing depend only on value, so two instances holding the same short are equal and
 * share a hash code.
 */
public class ShortTag extends DataBlock {

    private static int zeroFlagMask;
    /**
     * Base64 ciphertext for each table slot, filled once by initEncryptedStrings.
     */
    private static String[] encodedStrings;
    private static int typeNameKeyA;
    private static long strKeyB;
    private static int encCapacity;
    private static int decCapacity;
    private static int nonZeroFlagMask;
    private static int tagIdValue;
    private static int falseBoolMask;
    private static long strKeyA;
    private static long typeNameKeyB;
    private static long nameKeyB;
    private static long msgKeyB;
    /**
     * Set only in the constructor; getValue, write2 and every conversion read this one field.
     */
    public final short value;
    private static int trueBoolMask;
    /**
     * Plaintext cache indexed like encodedStrings; a slot stays null until it is first requested.
     */
    private static String[] decodedStrings;
    private static int equalsFalseMask;
    private static int equalsTrueMask;
    private static int prefixKeyA;
    private static int nameMaskA;
    private static long cipherSeed;
    private static int nameKeyA;
    private static long typeNameKeyC;
    /**
     * Evaluates to 0, the table slot that callErrorPrefix reads.
     */
    private static int msgKeyA = Integer.reverse(0);

    static {
        // Each Integer.reverse or rotate below yields a small index or a 0/1 flag; for example
        // Integer.reverse(0x80000000) is 1 and Integer.reverse(0x40000000) is 2.
        msgKeyB = Long.reverse(-5643860034767375472L);
        prefixKeyA = Integer.reverse(0x80000000);
        strKeyA = Long.reverse(-9102624548587916400L);
        strKeyB = Long.reverse(0x3000000000000000L);
        nameKeyA = Integer.reverse(0x40000000);
        // Shift counts are taken mod 32, so this is -1 >>> 28 (15) OR -1 << 4 (-16), giving -1;
        // nameKeyA & nameMaskA therefore stays 2.
        nameMaskA = -1 >>> 28 | -1 << -28;
        nameKeyB = Long.reverse(-5643860034767375472L);
        // 98304 is 3 * 2^15, and the shifts act as >>> 15 and << 17. The first gives 3 and the
        // second moves every bit out, so the result is 3.
        typeNameKeyA = 98304 >>> 111 | 98304 << -111;
        typeNameKeyB = Long.reverse(-9102624548587916400L);
        typeNameKeyC = Long.reverse(0x3000000000000000L);
        tagIdValue = Integer.reverse(0x40000000);
        // 2^25 rotated right by 25 (57 mod 32) gives 1, so a nonzero value maps to true in
        // isEndOfData, while zeroFlagMask is 0.
        nonZeroFlagMask = (33554432 >>> 57 | 33554432 << ~57 + 1) & -1;
        zeroFlagMask = (0 >>> 41 | 0 << ~41 + 1) & -1;
        trueBoolMask = Integer.reverse(0x80000000);
        falseBoolMask = Integer.reverse(0);
        // 8192 is 2^13 rotated right by 13, giving 1; equalsFalseMask is 0.
        equalsTrueMask = (8192 >>> 13 | 8192 << ~13 + 1) & -1;
        equalsFalseMask = Integer.reverse(0);
        // Both capacities are 4, matching slots 0 to 3 used by the four text helpers.
        encCapacity = Integer.reverse(0x20000000);
        decCapacity = Integer.reverse(0x20000000);
        // Both arrays must exist before initEncryptedStrings writes into encodedStrings;
        // reordering these lines would fail the class initializer.
        decodedStrings = new String[encCapacity];
        encodedStrings = new String[decCapacity];
        initEncryptedStrings();
    }

    public String getName() {
        // Resolves to table slot 2 (2 & -1) with nameKeyB as the decryption seed.
        return callName(nameKeyA & nameMaskA, nameKeyB);
    }

    @Override
    public boolean equals(Object other) {
        // The ternary selects false only when the objects differ and other is not a ShortTag or
        // holds a different value. The same instance, or a ShortTag with an equal short, gives
        // true.
        return this != other && (!(other instanceof ShortTag) || ((ShortTag) other).value != this.value) ? (equalsFalseMask & 1) != 0 : (equalsTrueMask & 1) != 0;
    }

    @Override
    public String getValueText() {
        // Uses table slot 1 as a prefix followed by the decimal value; for example, value -5
        // appends "-5".
        return callValueText(prefixKeyA, strKeyA ^ strKeyB) + getValue();
    }

    @Override
    public void write2(DataOutputStream stream) throws IOException {
        // DataOutputStream.writeShort emits two bytes, high byte first, which read consumes with
        // readShort.
        stream.writeShort(getValue());
    }

    @Override
    public String getDisplayName() {
        // Uses table slot 3, with the XOR of the two long keys as the seed.
        return callDisplayName(typeNameKeyA, typeNameKeyB ^ typeNameKeyC);
    }

    @Override
    public short getShortValue() {
        return getValue();
    }

    @Override
    public short coerceShort(short raw) {
        // The raw argument is ignored; the stored value is always returned.
        return getValue();
    }

    @Override
    public boolean asBoolean(boolean raw) {
        // Any nonzero value gives true (mask 1), zero gives false (mask 0).
        return getValue() != 0 ? (trueBoolMask & 1) != 0 : (falseBoolMask & 1) != 0;
    }

    @Override
    public int hashCode() {
        // The short is sign-extended, so negative values give negative hash codes.
        return value;
    }

    public ShortTag(short value) {
        this.value = value;
    }

    /**
     * An IOException, including end of stream, is not thrown. Instead the caller receives a
     * CaptchaMessages built from the slot-0 prefix and the exception message, so the returned
     * block may not be a ShortTag.
     */
    public static DataBlock read(DataInputStream stream) {
        try {
            return new ShortTag(stream.readShort());
        } catch (IOException ex) {
            return new CaptchaMessages(callErrorPrefix(msgKeyA, msgKeyB) + ex.getMessage());
        }
    }

    private static void initEncryptedStrings() {
        try {
            cipherSeed = 706314822737671553L;
            // The 64-bit key is split high byte first into eight bytes for DESKeySpec; for
            // example, key >>> 56 becomes keyBytes[0].
            long key = cipherSeed ^ 0xf084c22726f292f7L;
            Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {},
                    StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE; the IV is eight zero bytes.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

            // With rounds set to 1 the loop body runs once, for round 0, filling all four slots of
            // encodedStrings.
            int rounds = 1;
            for (int round = 0; round < rounds; ++round) {
                switch (round) {
                    case 0:
                        encodedStrings[0] = StringDecoderA2.decode("", (byte) 125, 69);
                        encodedStrings[1] = StringDecoderG.decode("", (byte) 125, 68);
                        encodedStrings[2] = StringDecoderE.decode("", (byte) 125, 67);
                        encodedStrings[3] = StringDecoderE.decodeSecondary("", (byte) 125, 66);
                        break;
                    case 1:
                        encodedStrings[0] = StringDecoderK.decode("", (byte) 125, 70);
                        encodedStrings[1] = ListTextDecoder.decode("", (byte) 125, 66);
                        encodedStrings[2] = ErrorTextDecoder.decode("", (byte) 125, 68);
                        encodedStrings[3] = CommandTextDecoder.decode("", (byte) 125, 66);
                        break;
                    case 2:
                        encodedStrings[0] = ConfigTextDecoder.decode("", (byte) 125, 67);
                        break;
                    case 4:
                        encodedStrings[0] = StringDecoderF.decode("", (byte) 125, 67);
                        break;
                    default:
                        break;
                }
            }

        } catch (Throwable thrown) {
            // Rethrows the original throwable unwrapped, checked or not, so the class initializer
            // fails with it.
            throw rethrow(thrown);
        }
    }
    public short getValue() {
        return this.value;
    }

    @Override
    public boolean isEndOfData() {
        return this.getValue() != 0 ? (nonZeroFlagMask & 1) != 0 : (zeroFlagMask & 1) != 0;
    }

    @Override
    public int getPacketId() {
        return tagIdValue;
    }

    // Looked up by name from the bootstrap; decrypts and caches the string at the given index.
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Derives the DES key from the caller's seed. The helpers pass different seeds, so each
        // slot is decrypted with its own key.
        long key = seed ^ 12L ^ 0xf084c22726f292f7L;
        // Decryption runs only on the first request per slot; later calls return the cached
        // string.
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[] {},
                        StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                // A failure to obtain the cipher or key factory becomes an unchecked
                // RuntimeException, dropping the original cause.
                throw new RuntimeException(StringDecoderA3.decode("", (byte) 74, 69));
            }

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored slot, decrypts it, and reads the bytes as UTF-8.
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }

        return decodedStrings[index];
    }

    /**
     * Finds a static method on ShortTag by a name built from a one-byte array and a descriptor
     * from StringDecoderG2. It adapts that method to the requested type with asType and wraps it
     * in a MutableCallSite.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(ShortTag.class,
                    new String(new byte[] {(byte) 97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecoderG2.decode("", (byte) 18, 67), ShortTag.class.getClassLoader())).asType(type));
        } catch (
                Exception e) {
            // The message includes the requested name and type to identify which link failed.
            throw new RuntimeException(LogTextDecoder.decode("", (byte) 18, 65) + name + ArrayStringDecoder.decode("", (byte) 18, 66) + type.toString(), e);
        }
    }

    /**
     * The type parameter is erased, so any throwable passes through undeclared. The
     * RuntimeException return type only lets callers write throw rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable x) throws T {
        throw (T) x;
    }

    private static String callName(int primaryKey, long secondaryKey) {
        // Slot 0 of Linkage.cells holds this helper's call site; the first caller links it, and
        // later callers reuse it.
        Linkage.Linkage0 previous = Linkage.cells.get(0);
        if (previous == null) {
            try {
                previous = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);
            } catch (LinkageError e) {
                // A failed link is stored too, so every later call rethrows the same error instead
                // of linking again.
                previous = Linkage.keep(0, null, e);
            }
        }
        try {
            // invokeExact needs the argument and return types to match (int, long)String exactly;
            // Linkage.site has already checked the target against callSiteType.
            return (String) ((CallSite) previous.get()).getTarget().invokeExact(primaryKey, secondaryKey);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Slot 1 caches the bootstrap MethodHandle shared by all four text helpers.
        Linkage.Linkage0 previous = Linkage.cells.get(1);
        if (previous == null) {
            try {
                previous = Linkage.keep(1, MethodHandles.lookup().findStatic(ShortTag.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                // Reflective lookup failures are turned into the matching LinkageError before
                // being cached.
                previous = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError e) {
                previous = Linkage.keep(1, null, e);
            }
        }
        return (MethodHandle) previous.get();
    }

    private static MethodType bootstrapType() {
        // Lookup, name and type is the standard bootstrap parameter shape; Linkage.site passes its
        // arguments in this order.
        Class<?>[] parameters = new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType callSiteType() {
        Class<?>[] parameters = new Class<?>[] { int.class, long.class };
        return MethodType.methodType(String.class, parameters);
    }

    private static String callValueText(int primaryKey, long secondaryKey) {
        // Same linking pattern as callName but in slot 2, used by getValueText.
        Linkage.Linkage0 previous = Linkage.cells.get(2);
        if (previous == null) {
            try {
                previous = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);
            } catch (LinkageError e) {
                previous = Linkage.keep(2, null, e);
            }
        }
        try {
            return (String) ((CallSite) previous.get()).getTarget().invokeExact(primaryKey, secondaryKey);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static String callDisplayName(int primaryKey, long secondaryKey) {
        // Slot 3, used by getDisplayName.
        Linkage.Linkage0 previous = Linkage.cells.get(3);
        if (previous == null) {
            try {
                previous = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);
            } catch (LinkageError e) {
                previous = Linkage.keep(3, null, e);
            }
        }
        try {
            return (String) ((CallSite) previous.get()).getTarget().invokeExact(primaryKey, secondaryKey);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static String callErrorPrefix(int primaryKey, long secondaryKey) {
        // Slot 4, used by read when building its error text.
        Linkage.Linkage0 previous = Linkage.cells.get(4);
        if (previous == null) {
            try {
                previous = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);
            } catch (LinkageError e) {
                previous = Linkage.keep(4, null, e);
            }
        }
        try {
            return (String) ((CallSite) previous.get()).getTarget().invokeExact(primaryKey, secondaryKey);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    // Lazily links and caches the call sites and the bootstrap handle, or the error that linking raised.
    private static final class Linkage {

        /**
         * Slots 0, 2, 3 and 4 hold call sites; slot 1 holds the bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage0> cells = new AtomicReferenceArray<Linkage0>(5);

        private static final class Linkage0 {
            final Object value;
            final LinkageError error;

            Linkage0(Object value, LinkageError error) {
                this.value = value;
                this.error = error;
            }

            /**
             * Returns the stored value, or throws the stored error on every call.
             */
            Object get() {
                if (error != null) {
                    throw error;
                }
                return value;
            }
        }

        static Linkage0 keep(int index, Object value, LinkageError error) {
            // compareAndSet keeps the first result stored. If two threads link at once, both get
            // back the same cell, and the losing result is discarded.
            cells.compareAndSet(index, null, new Linkage0(value, error));
            return cells.get(index);
        }

        /**
         * arguments must be lookup, name and MethodType in that order, because arguments[2] is
         * compared with the target type below.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object result = bootstrap.invokeWithArguments(arguments);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // The target must match the requested type exactly, or invokeExact in the callers
                // could not succeed.
                if (!((CallSite) result).getTarget().type().equals(arguments[2])) {
                  throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // Runs the bootstrap and passes its result through an identity handle for the
                // class in arguments[2]. A result of the wrong type therefore raises an exception,
                // which is wrapped below.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException cause) {
            // A LinkageError already carried as the cause is returned as is.
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError) cause.getCause();
            }
            // IncompatibleClassChangeError is the default, replaced by the error matching the
            // exception type when one applies.
            LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
                error = new IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(cause.getMessage());
            }
            // Keeps the deepest known cause, or the reflective exception itself when it has none.
            error.initCause(cause.getCause() == null ? cause : cause.getCause());
            return error;
        }

        /**
         * Same undeclared rethrow as ShortTag.rethrow; it never returns normally.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
