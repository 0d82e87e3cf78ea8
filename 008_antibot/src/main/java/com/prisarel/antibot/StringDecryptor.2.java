/*
 * Keeps a small table of Base64 entries that are DES-decrypted on first use and cached by index,
 * and offers Base64 helpers that reject bad input with messages built through lazily linked call
 * sites. The static block sizes the encoded and decoded arrays before loadStrings fills them, so
 * every later lookup depends on that order. Each message helper owns one slot of
 * CallSiteLinkage.cells. It links that slot once through a bootstrap handle kept in slot 1, then
 * invokes the site's target with an int and a long. A failed link is cached as well, so the slot
 * rethrows the same error on every later call.
 */
package com.prisarel.antibot;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

@SuppressWarnings("all")
public final class StringDecryptor {

    private static long seedM;
    private static int maskL;
    private static long seedD;
    private static long seedJ;
    private static long seedB;
    private static long seedI;
    private static long seedG;
    private static int maskK;
    private static int decodedCount;
    private static int flagH;
    private static String[] encryptedStrings;
    private static int nullFlag;
    private static long desKey;
    private static int flagE;

    // Seeds the codec's message constants and string tables, then loads the encrypted strings
    static {
        StringCodec.nullFlag = Integer.reverse(0);
        StringCodec.seedB = Long.reverse(6260540999745146493L);
        StringCodec.seedD = Long.reverse(-6052837899185946624L);
        // Integer.reverse moves the top bit of MIN_VALUE to bit 0, so flagE becomes 1.
        StringCodec.flagE = Integer.reverse(Integer.MIN_VALUE);
        // A rotation written with two shifts. Java uses only the low five bits of an int shift
        // distance, so 49 acts as 17 and ~49 + 1 (that is, -49) acts as 15. Together the two
        // halves cover all 32 bits of -1, and maskF stays -1.
        StringCodec.maskF = -1 >>> 49 | -1 << ~49 + 1;
        StringCodec.seedG = Long.reverse(-368757651744223619L);
        StringCodec.flagH = Integer.reverse(1073741824);
        StringCodec.seedI = Long.reverse(6260540999745146493L);
        StringCodec.seedJ = Long.reverse(-6052837899185946624L);
        // The same rotation idiom: 204 acts as a right shift of 12 and -204 as a left shift of 20.
        // 12288 (0x3000) >>> 12 gives 3, while the left shift overflows to 0, so maskK is 3.
        StringCodec.maskK = (12288 >>> 204 | 12288 << -204) & ~0;
        StringCodec.maskL = (-1 >>> 65 | -1 << ~65 + 1) & ~0;
        StringCodec.seedM = Long.reverse(-368757651744223619L);
        // 2097152 is 2^21. A shift distance of 147 acts as 19, giving 2^2, and the left half
        // (shift 13) overflows to 0, so decodedCount is 4.
        StringCodec.decodedCount = (2097152 >>> 147 | 2097152 << -147) & ~0;
        // Integer.reverse moves bit 29 to bit 2, so encodedCount is 4, the same number of slots
        // that initEncryptedStrings fills in its case 0.
        StringCodec.encodedCount = Integer.reverse(536870912);
        // Both arrays must exist before loadStrings runs, because it writes into encoded and
        // decryptEntry later reads and writes decoded by index.
        StringCodec.decoded = new String[StringCodec.decodedCount];
        StringCodec.encoded = new String[StringCodec.encodedCount];
        StringCodec.loadStrings();
    }

    // Decrypts the encoded entry at index once and caches the result
    private static String decryptEntry(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key argument is not used as given: it is XORed with two fixed constants first, so
        // callers must pass a value already mixed to cancel them.
        key = key ^ 0x35L ^ 0x398692c60d14279fL;

        // Only a null slot triggers decryption. Later calls with the same index return the cached
        // text and ignore whatever key they pass.
        if (StringCodec.decoded[index] == null) {
            Cipher d;
            SecretKeyFactory f;
            try {
                d = Cipher.getInstance(new String(new byte[]{}, UTF_8));
                f = SecretKeyFactory.getInstance(new String(new byte[]{}, UTF_8));
            } catch (Exception e) {
                // Any lookup failure becomes a RuntimeException, so this method need not declare
                // NoSuchAlgorithmException or NoSuchPaddingException.
                throw new RuntimeException(CipherErrorDecoder.unscramble("", (byte) 39, 68));
            }
            // Splits the 64-bit key into eight big-endian bytes: shifting left by i*8 and then
            // unsigned right by 56 isolates byte i. For example, 0x0102030405060708 yields 01, 02
            // and so on up to 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for(int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << (i * 8) >>> 56);
            }
            // Uses an IV of eight zero bytes, and DESKeySpec reads the first eight bytes of
            // keyBytes.
            d.init(Cipher.DECRYPT_MODE, f.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The entry is Base64 text. It is decoded, decrypted, read as UTF-8 and stored in the
            // cache before being returned.
            StringCodec.decoded[index] = new String(d.doFinal(Base64.getDecoder().decode(StringCodec.encoded[index])), UTF_8);
        }

        return StringCodec.decoded[index];
    }

    /**
     * Any decoding failure, such as an illegal Base64 character, is wrapped in a RuntimeException.
     * Its message comes from the call site in cell 0, and the original exception is kept as the
     * cause.
     */
    public static byte[] decodeBase64(byte[] data) {
        try {
            return Base64.getDecoder().decode(data);
        } catch (Exception e) {
            throw new RuntimeException(decodeFailureMessage(StringCodec.flagE & StringCodec.maskF, StringCodec.seedG), e);
        }
    }

    public static String encodeBase64(byte[] data) {
        // Null is rejected with a message from the cell 2 call site. Base64 output is plain ASCII,
        // so building the String with the platform default charset keeps the encoded characters.
        if (data == null) {
            throw new IllegalArgumentException(nullBytesMessage(StringCodec.maskK & StringCodec.maskL, StringCodec.seedM));
        }
        return new String(Base64.getEncoder().encode(data));
    }

    /**
     * Has the (Lookup, String, MethodType) to Object shape that bootstrapType describes. It finds
     * a static method of StringCodec whose descriptor comes from TypeDescriptorDecoder, resolved
     * with StringCodec's class loader. It then adapts that method to the requested type with
     * asType and wraps it in a MutableCallSite. A failure carries the site name and type in its
     * message.
     */
    private static Object bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
        try {
            return new MutableCallSite(caller.findStatic(StringCodec.class, new String(new byte[]{97}, UTF_8), MethodType.fromMethodDescriptorString(TypeDescriptorDecoder.unmask("", (byte) 94, 69), StringCodec.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(BootstrapErrorDecoder.decipher("", (byte) 94, 67) + name + LinkErrorDecoder.reveal("", (byte) 94, 65) + type.toString(), e);
        }
    }

    public static String encodeText(String value) {
        // Null is rejected with a message from the cell 3 call site. Otherwise the UTF-8 bytes of
        // the text are passed to StringCodec.base64Encode.
        if (value == null) {
            throw new IllegalArgumentException(nullTextMessage(StringCodec.flagH, StringCodec.seedI ^ StringCodec.seedJ));
        }
        return StringCodec.base64Encode(value.getBytes(UTF_8));
    }

    public static String decodeBase64Text(String value) {
        // Null is rejected with a message from the cell 4 call site. The input is taken as UTF-8
        // bytes, decoded by StringCodec.base64Decode, and the result is built with the platform
        // default charset.
        if (value == null) {
            throw new IllegalArgumentException(nullEncodedMessage(StringCodec.nullFlag, StringCodec.seedB ^ StringCodec.seedD));
        }
        byte[] data = value.getBytes(UTF_8);
        byte[] decoded = StringCodec.base64Decode(data);
        return new String(decoded);
    }

    private static void initEncryptedStrings() throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException {
        // desKey is written here, then XORed with a single constant to form the key. The bytes are
        // split the same way as in decryptEntry.
        StringCodec.desKey = -4724229926342391958L;
        long localKey = StringCodec.desKey ^ 0x398692c60d14279fL;

        Cipher d = Cipher.getInstance(new String(new byte[]{}, UTF_8));
        SecretKeyFactory f = SecretKeyFactory.getInstance(new String(new byte[]{}, UTF_8));
        byte[] keyBytes = new byte[8];
        keyBytes[0] = (byte) (localKey >>> 56);
        for(int i = 1; i < 8; i++) {
            keyBytes[i] = (byte) (localKey << (i * 8) >>> 56);
        }
        d.init(Cipher.DECRYPT_MODE, f.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

        // With passes at 1 the loop runs once with b = 0, so case 0 fills slots 0 to 3. That
        // requires encoded to hold at least four entries.
        int passes = 1;
        for (int b = 0; b < passes; b++) {
            switch (b) {
                case 0:
                    StringCodec.encoded[0] = StringDecoderE3.decode("", (byte) 124, 66);
                    StringCodec.encoded[1] = StringDecoderH.unscramble("", (byte) 124, 68);
                    StringCodec.encoded[2] = StringDecoderH.decipher("", (byte) 124, 67);
                    StringCodec.encoded[3] = StringDecoderD2.decode("", (byte) 124, 66);
                    break;
                case 1:
                    StringCodec.encoded[0] = MessageDecoderF.decipher("", (byte) 124, 67);
                    StringCodec.encoded[1] = StringDecoderB2.reveal("", (byte) 124, 65);
                    StringCodec.encoded[2] = StringDecoderD.unmask("", (byte) 124, 69);
                    StringCodec.encoded[3] = StringDecoderFive.decode("", (byte) 124, 66);
                    break;
                case 2:
                    StringCodec.encoded[0] = DescriptorDecoder.unscramble("", (byte) 124, 68);
                    break;
                case 4:
                    StringCodec.encoded[0] = StringDecoderE.unmask("", (byte) 124, 69);
                    break;
                default:
                    break;
            }
        }

    }


    /**
     * Links cell 0 on first use. keep lets only the first stored entry win, so concurrent callers
     * share one site, and a LinkageError is stored in place of the site and rethrown by get.
     */
    private static String decodeFailureMessage(final int flagA, final long seedB) {
        CallSiteLinkage stored = CallSiteLinkage.cells.get(0);
        if (stored == null) {
            try {
                stored = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", messageType()), null);
            } catch (final LinkageError error) {
                stored = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the call shape to match messageType exactly. The (String) cast
            // plus the int and long arguments give (int, long)String, and any other shape throws
            // WrongMethodTypeException.
            return (String) ((CallSite) stored.get()).getTarget().invokeExact(flagA, seedB);
        } catch (final Throwable throwable) {
            // pass rethrows the target's throwable unwrapped, checked exceptions included.
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Slot 1 holds the bootstrap handle shared by all four message helpers. A reflective lookup
     * failure is turned into a LinkageError by failure and cached just like a successful handle.
     */
    private static MethodHandle bootstrapHandle() {
        final CallSiteLinkage link = CallSiteLinkage.cells.get(1);
        final CallSiteLinkage stored;
        if (link != null) {
            stored = link;
        } else {
            CallSiteLinkage linked;
            try {
                linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(StringDecryptor.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException exception) {
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(exception));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(1, null, error);
            }
            stored = linked;
        }
        return (MethodHandle) stored.get();
    }

    /**
     * Matches the parameter list of bootstrap, so the handle found with it takes a Lookup, a name
     * and a MethodType and returns Object.
     */
    private static MethodType bootstrapType() {
        final Class<?>[] args = new Class<?>[3];
        args[0] = MethodHandles.Lookup.class;
        args[1] = String.class;
        args[2] = MethodType.class;
        return MethodType.methodType(Object.class, args);
    }

    /**
     * This (int, long) to String type is the one every message site must have, and site compares
     * each linked target against it.
     */
    private static MethodType messageType() {
        final Class<?>[] args = new Class<?>[2];
        args[0] = int.class;
        args[1] = long.class;
        return MethodType.methodType(String.class, args);
    }

    /**
     * Works like decodeFailureMessage but on cell 2, and serves encodeBase64.
     */
    private static String nullBytesMessage(final int flagC, final long seedD) {
        CallSiteLinkage stored = CallSiteLinkage.cells.get(2);
        if (stored == null) {
            try {
                stored = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", messageType()), null);
            } catch (final LinkageError error) {
                stored = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) stored.get()).getTarget().invokeExact(flagC, seedD);
        } catch (final Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Works like decodeFailureMessage but on cell 3, and serves encodeText.
     */
    private static String nullTextMessage(final int flagE, final long seedF) {
        CallSiteLinkage stored = CallSiteLinkage.cells.get(3);
        if (stored == null) {
            try {
                stored = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", messageType()), null);
            } catch (final LinkageError error) {
                stored = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) stored.get()).getTarget().invokeExact(flagE, seedF);
        } catch (final Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Works like decodeFailureMessage but on cell 4, and serves decodeBase64Text.
     */
    private static String nullEncodedMessage(final int flagG, final long seedH) {
        CallSiteLinkage stored = CallSiteLinkage.cells.get(4);
        if (stored == null) {
            try {
                stored = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", messageType()), null);
            } catch (final LinkageError error) {
                stored = CallSiteLinkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) stored.get()).getTarget().invokeExact(flagG, seedH);
        } catch (final Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    // Caches each linked call site, or the linkage error it failed with
    private static final class CallSiteLinkage {
        /**
         * Five slots: 0, 2, 3 and 4 hold message call sites, and 1 holds the bootstrap handle. A
         * slot is written only through compareAndSet from null.
         */
        private static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(5);

        private final Object value;
        private final LinkageError error;

        CallSiteLinkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(final int cell, final Object value, final LinkageError error) {
            // If another thread filled the cell first, the new entry is dropped and the stored one
            // is returned, so all callers of a cell see the same outcome.
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        /**
         * Rethrowing the stored error means a failed link fails the same way on each later use
         * instead of being retried.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Calls the bootstrap with (lookup, name, type). It rejects a result that is not a
         * CallSite, or a target whose type differs from arguments[2]. Errors pass through
         * unchanged, and any other throwable is wrapped in BootstrapMethodError.
         */
        static Object site(final MethodHandle bootstrap, final Object... arguments) {
            try {
                final Object result = bootstrap.invokeWithArguments(arguments);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (final Error error) {
                throw error;
            } catch (final Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Checks that the bootstrap takes a Lookup first and has at least two parameters. It then
         * passes the bootstrap's result through an identity handle of the class in arguments[2],
         * which casts or unboxes the result to that type.
         */
        static Object constant(final MethodHandle bootstrap, final Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2])
                        .invoke(bootstrap.invokeWithArguments(arguments));
            } catch (final Error error) {
                throw error;
            } catch (final Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * A LinkageError cause is returned as is. Otherwise the exception maps to the matching
         * error, with IncompatibleClassChangeError as the default; for example,
         * NoSuchMethodException becomes NoSuchMethodError. The new error's cause is the
         * exception's own cause when present, and the exception itself otherwise.
         */
        static LinkageError failure(final ReflectiveOperationException exception) {
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError) exception.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) {
                error = new IllegalAccessError(exception.getMessage());
            }
            if (exception instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(exception.getMessage());
            }
            if (exception instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(exception.getMessage());
            }
            error.initCause(exception.getCause() == null ? exception : exception.getCause());
            return error;
        }

        /**
         * The cast to T is erased, so the throwable leaves unchanged and unwrapped even when it is
         * checked. Callers let T infer as RuntimeException and write throw pass(t), so the
         * compiler sees that branch end.
         */
        static <T extends Throwable> RuntimeException pass(final Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
