/*
 * Supplies a captcha cursor whose header text is stored DES-encrypted and Base64-encoded, and is
 * decrypted the first time it is requested. The static initializer sets the flags and sizes,
 * creates both string arrays and fills the encoded one. describeHeader goes through linkedDecrypt,
 * which lazily builds a CallSite from a bootstrap method handle and invokes its target with an
 * index and a key. The target derives a DES key from that long, decrypts the entry and caches the
 * plaintext in decodedCache. Linkage records each linking result or error once per slot in a
 * shared AtomicReferenceArray, so later calls reuse it.
 */
package com.prisarel.antibot.captcha.cipher;

import com.prisarel.antibot.MessageTextT;
import com.prisarel.antibot.ErrorDecoder;
import com.prisarel.antibot.ChannelDecoder;
import com.prisarel.antibot.StringDecoderD;
import com.prisarel.antibot.LiteralDecoderTwo;
import com.prisarel.antibot.StringDecoderH;
import com.prisarel.antibot.ErrorDecoder2;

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
 * Holds encrypted strings and decrypts them on demand through a lazily linked call site.
 */
final class EncryptedStrings extends CaptchaCursor {

    private static long seed;
    private static long keyMask;
    private static int enabledFlag;
    private static long desKeySeed;
    private static int code;
    private static String[] decodedCache;
    private static int encodedCount;
    private static int cacheSize;
    /**
     * Shifting zero in either direction gives zero, so offset is 0, the only valid index into the
     * one-slot arrays.
     */
    private static int offset = 0 >>> 155 | 0 << -155;
    private static String[] encodedStrings;

    static {
        keyMask = Long.reverse(-2535448801762418769L);
        seed = Long.reverse(5044031582654955520L);
        // Reversing 0 gives 0, so getId returns 0.
        code = Integer.reverse(0);
        // Integer.MIN_VALUE has only its top bit set, and reversing moves that bit to bit 0,
        // giving 1; isEnabled therefore returns true.
        enabledFlag = Integer.reverse(Integer.MIN_VALUE);
        // The same reversal gives 1, so decodedCache has exactly one slot.
        cacheSize = Integer.reverse(Integer.MIN_VALUE);
        // An int shift uses only the low five bits of its distance, so 76 becomes 12 and -76
        // becomes 20. 4096>>>12 is 1 and 4096<<20 overflows to 0, so encodedCount is 1.
        encodedCount = (4096 >>> 76 | 4096 << -76) & ~0;
        decodedCache = new String[cacheSize];
        encodedStrings = new String[encodedCount];
        // This call must come after the arrays are created, because it writes into encodedStrings.
        initEncryptedStrings();
    }

    @Override
    public int getId() {
        return code;
    }

    /**
     * Decrypts the string with the given index and caches the result.
     * Looked up by name from the call site bootstrap.
     *
     * @param index  array index
     * @param key    input value used in key derivation
     * @return decrypted string
     */
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException,
            IllegalBlockSizeException {
        // The caller's long is XORed with 0x62 and then with the same mask that
        // initEncryptedStrings applies, and the result becomes the raw 8-byte DES key.
        long keyValue = ((key) ^ (0x62L)) ^ (0xf8123352cb2dd58bL);
        // Decryption happens only while the slot is empty; after that the cached plaintext is
        // returned without touching the cipher.
        if (decodedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                // A failure to obtain the cipher or key factory is turned into an unchecked
                // exception with a decoded message, and the original exception is not attached.
                throw new RuntimeException(ChannelDecoder.decode("", (byte) 116, 68));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) ((keyValue) >>> (7 * 8)); // highest 8 bits (MSB)
            for (int byteIndex = 1; byteIndex < 8; byteIndex++) {
                // Each byte is taken big-endian. For byteIndex 3, shifting left by 24 discards the
                // top three bytes, and >>> 56 then leaves the fourth-highest byte.
                keyBytes[byteIndex] = (byte) ((keyValue << (byteIndex * 8)) >>> (7 * 8));
            }
            // The IV is eight zero bytes, the same layout used in initEncryptedStrings.
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The stored text is Base64-decoded, decrypted in one doFinal call and read as UTF-8
            // before it is cached.
            decodedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedCache[index];
    }

    @Override
    public boolean isEnabled() {
        return enabledFlag != 0;
    }

    /**
     * Resolves a static method of this class from a name and a descriptor that is decoded at run
     * time, adapts it to the requested type with asType, and wraps it in a MutableCallSite.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(EncryptedStrings.class, new String(new byte[]{0x61},
                            StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(ErrorDecoder2.decode("", (byte) 115, 66),
                            EncryptedStrings.class.getClassLoader())).asType(type));
        } catch (Exception ex) {
            // The message carries the requested name and type, and the reflective failure is kept
            // as the cause.
            throw new RuntimeException(ErrorDecoder.decode("", (byte) 115, 70) + name + LiteralDecoderTwo.decodeMessage("", (byte) 115, 69) + type.toString(), ex);
        }
    }

    private static void initEncryptedStrings() {
        try {
            desKeySeed = -721909570718266565L;
            // The key here uses only the mask and skips the 0x62 XOR that a() applies.
            long key = desKeySeed ^ (0xf8123352cb2dd58bL);
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) ((key) >>> (7 * 8)); // highest 8 bits (MSB)
            for (int byteIndex = 1; byteIndex < 8; byteIndex++) {
                keyBytes[byteIndex] = (byte) ((key << (byteIndex * 8)) >>> (7 * 8));
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // length is 1, so the loop runs only for i = 0 and only case 0 assigns
            // encodedStrings[0].
            for (int i = 0, length = 1; i < length; i++) {
                switch (i) {
                    case 1:
                        encodedStrings[0] = MessageTextT.decode("", (byte) 52, 66);
                        break;
                    case 4:
                        encodedStrings[0] = StringDecoderD.decode("", (byte) 52, 68);
                        break;
                    case 0:
                        encodedStrings[0] = StringDecoderH.decode("", (byte) 52, 66);
                        break;
                    case 2:
                        encodedStrings[0] = LiteralDecoderTwo.decode("", (byte) 52, 65);
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Any throwable, checked ones included, leaves the static initializer unchanged.
            throw rethrow(thrown);
        }
    }

    @Override
    public String describeHeader() {
        // Always asks for slot 0, with the two static longs XORed together as the key input.
        return linkedDecrypt(offset, keyMask ^ seed);
    }

    @Override
    public void writeTo(DataOutputStream stream) throws IOException {
        // Writes only what the inherited writeType writes.
        writeType(stream);
    }

    // Rethrows any throwable without wrapping it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Because of erasure the cast to T is not checked, so a checked throwable passes without a
        // throws clause. The RuntimeException return type lets callers write throw.
        throw (T) thrown;
    }

    /**
     * This matches the bootstrap signature: (Lookup, String, MethodType) returning Object.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * This is the exact type invokeExact needs at the call site: (int, long) returning String.
     */
    private static MethodType callSiteType() {
        Class<?>[] parameters = new Class[]{int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static MethodHandle bootstrapHandle() {
        // Slot 1 caches the bootstrap handle, or the error from looking it up.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(EncryptedStrings.class, "", EncryptedStrings.bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // The reflective exception is converted to a LinkageError and cached, so every
                // later call rethrows that same error from get.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    // Calls the decrypting method through a lazily linked call site.
    private static String linkedDecrypt(int offsetValue, long keyValue) {
        // Slot 0 caches the linked CallSite.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // The lookup and name are passed as the bootstrap's arguments, and site verifies
                // that the result's target has callSiteType.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", EncryptedStrings.callSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the call's static types to match the target type exactly, and the
            // String cast and argument types supply that match.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(offsetValue, keyValue);
        } catch (Throwable thrown) {
            // The target's exceptions, checked ones included, propagate unchanged.
            throw Linkage.pass(thrown);
        }
    }

    private static final class Linkage {

        /**
         * Each of the two slots is written at most once.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // Only the first writer succeeds. Returning the stored value rather than the new
            // object means racing threads all use the same Linkage.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A stored error is thrown on every access, so a failed link keeps failing.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // The bootstrap needs at least two parameters, the first being a Lookup.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // Passing the result through identity of the Class in arguments[2] casts it to
                // that type.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // arguments[2] is the requested MethodType, so a CallSite with any other target
                // type is rejected.
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // An existing LinkageError cause is returned as is.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            // The later checks override this default, so the most specific matching error wins.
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
            // The cause is the original cause if there is one, otherwise the reflective exception
            // itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * This uses the same unchecked-cast rethrow as rethrow above.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

}
