/*
 * Checks whether a JSON object's hash field matches a digest that ChecksumUtil.hasher computes
 * over this instance's prefix, a caller's byte array, a reworked nonce and this instance's suffix.
 * The JSON key is fetched through linkDecrypt, which binds a call site once through the bootstrap
 * handle from linkHandle and then calls the static method a with an index and a long. Method a
 * builds a DES key from that long, decrypts the Base64 entry in encodedStrings and caches the text
 * in decodedStrings. The static initializer fills encodedStrings before any lookup. LinkageCell
 * stores either the linked object or the linkage failure, and the first stored outcome is reused.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.lib.json.JSONObject;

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

import lombok.Getter;

public class SignatureVerifier {

    /**
     * Index passed to linkDecrypt to fetch the JSON key, with keyMask XOR keySeed as the long
     * argument.
     */
    private static int stringKeyIndex = 0 >>> 140 | 0 << -140;
    private static int suffixOffset = Integer.reverse(0);
    /**
     * Count of leading nonce characters dropped in verifyHash; a shorter nonce makes substring
     * throw StringIndexOutOfBoundsException.
     */
    private static int prefixSkip = Integer.reverse(167772160);
    /**
     * Cast to char and placed before the trimmed nonce in verifyHash.
     */
    private static int prefixChar = (-1342177273 >>> 252 | -1342177273 << ~252 + 1) & ~0;
    private static int prefixSrcOffset = Integer.reverse(0);
    /**
     * Length of decodedStrings, so any index given to a must stay below it.
     */
    private static int decodedCount = 1073741824 >>> 62 | 1073741824 << -62;
    private static int prefixDestOffset = Integer.reverse(0);
    /**
     * Length of encodedStrings, which a reads by the same index it caches under.
     */
    private static int encodedCount = 16384 >>> 110 | 16384 << -110;
    private static int payloadSrcOffset = (0 >>> 119 | 0 << -119) & ~0;

    private static long keySeed = Long.reverse(-6773413839565225984L);
    private static long keyMask = Long.reverse(-3651986890116852836L);
    private static long cipherKey;
    /**
     * Per-instance bytes placed first and last in the digest input; a null value would make
     * getBytes in verifyHash throw.
     */
    @Getter private final String prefix;
    @Getter private final String suffix;
    private static int dataSrcOffset = 0 >>> 240 | 0 << -240;

    private static String[] decodedStrings = new String[decodedCount];
    private static String[] encodedStrings = new String[encodedCount];

    static {
        // Must run before a is first called, because a reads encodedStrings without checking
        // whether it was filled.
        initStrings();
    }

    public SignatureVerifier(String prefix, String suffix) {
        this.prefix = prefix;
        this.suffix = suffix;
    }

    // Bootstrap that binds a call site to the string decryption method "a"
    private static Object createCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // The handle is adapted with asType to the caller's requested type, so invokeExact at
            // the call site sees exactly that signature.
            return new MutableCallSite(lookup.findStatic(SignatureVerifier.class,
                    new String(new byte[] { 97 }, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecoderE.decode("", (byte) 55, 65),
                            SignatureVerifier.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            // Any lookup or descriptor failure is rethrown unchecked, with the requested name and
            // type in the message.
            throw new RuntimeException(ConfigStrings.decode("", (byte) 55, 70) + name
                    + StringDecoder26.decode("", (byte) 55, 69) + type.toString(), e);
        }
    }

    // Decrypts and caches the string at the given index; looked up by name from createCallSite
    private static String a(int index, long value) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The long argument passes through two XORs before its eight bytes become the key, so
        // callers pass an encoded value rather than the key itself.
        value = value ^ 0x45L;
        value = value ^ 0xc7f032cd8f1eb2d8L;
        // Decryption happens only on a cache miss; later calls with the same index return the
        // cached text whatever long is passed.
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoder03.decode("", (byte) 98, 66));
            }
            // Bytes are taken most significant first: the value 0x0102030405060708 yields the key
            // {1,2,3,4,5,6,7,8}, since shifting left by i*8 and then right by 56 isolates byte i.
            byte[] key = new byte[8];
            key[0] = ((byte) (value >>> 56));
            for (int i = 1; i < 8; i++) {
                key[i] = ((byte) (value << i * 8 >>> 56));
            }
            cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));
            // The stored entry is Base64-decoded, decrypted in one doFinal call and read as UTF-8.
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    private static void initStrings() {
        try {
            cipherKey = 4164083921343056563L;
            // Uses the same XOR constant as a, so both methods derive their key bytes the same
            // way.
            long keyValue = cipherKey ^ 0xc7f032cd8f1eb2d8L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] key = new byte[8];
            key[0] = ((byte) (keyValue >>> 56));
            for (int i = 1; i < 8; i++) {
                key[i] = ((byte) (keyValue << i * 8 >>> 56));
            }
            cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));
            int stringIndex = 0;
            for (int stringCount = 1; stringIndex < stringCount; ++stringIndex) {
                switch (stringIndex) {
                    case 0:
                        encodedStrings[0] = StringDecoder4.decode("", (byte) 77, 67);
                        continue;
                    case 1:
                        encodedStrings[0] = StringDecoder04.decode("", (byte) 77, 66);
                        continue;
                    case 2:
                        encodedStrings[0] = StringDecoder26.decodeAlternate("", (byte) 77, 68);
                        continue;
                    case 4:
                        encodedStrings[0] = ErrorMessageDecoder.decode("", (byte) 77, 66);
                        continue;
                }
            }
        } catch (Throwable e) {
            // Any throwable escapes unchanged; rethrow lets checked exceptions leave without being
            // declared.
            throw rethrow(e);
        }
    }

    /**
     * Returns true only when the computed digest string equals the stored one exactly, using
     * String.equals, which is case-sensitive.
     */
    public boolean verifyHash(JSONObject obj, String nonce, byte[] bytes) {
        String hash = obj.getString(linkDecrypt(stringKeyIndex, keyMask ^ keySeed));
        // The prefixChar character is followed by the nonce minus its first prefixSkip characters,
        // then UTF-8 encoded.
        byte[] data1 = (((char) prefixChar) + nonce.substring(prefixSkip)).getBytes(StandardCharsets.UTF_8);
        byte[] prefixBytes = prefix.getBytes(StandardCharsets.UTF_8);
        byte[] suffixBytes = suffix.getBytes(StandardCharsets.UTF_8);
        // prefix + bytes + data1 + suffix
        byte[] data0 = new byte[prefixBytes.length + bytes.length + data1.length + suffixBytes.length];
        // Each destination offset is the sum of the lengths copied before it. For example, with a
        // 2-byte prefix, 3 data bytes and 4 nonce bytes, the data starts at 2, the nonce at 5 and
        // the suffix at 9.
        System.arraycopy(prefixBytes, prefixSrcOffset, data0, prefixDestOffset, prefixBytes.length);
        System.arraycopy(bytes, dataSrcOffset, data0, prefixBytes.length, bytes.length);
        System.arraycopy(data1, payloadSrcOffset, data0, prefixBytes.length + bytes.length, data1.length);
        System.arraycopy(suffixBytes, suffixOffset, data0, prefixBytes.length + bytes.length + data1.length, suffixBytes.length);
        // Assumes ChecksumUtil.hasher is already set; its output format must match what the JSON
        // field holds for equals to succeed.
        String received = ChecksumUtil.hasher.hash(data0);
        return received.equals(hash);
    }

    /**
     * The generic throws clause lets a checked throwable be thrown unchecked, and the
     * RuntimeException return type lets callers write throw rethrow(e).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thr) throws T {
        throw (T) thr;
    }

    /**
     * Slot 0 of cells holds the bound call site used by linkDecrypt and slot 1 holds the bootstrap
     * handle from linkHandle.
     */
    private static final class LinkageCell {
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(2);
        final Object value;
        final LinkageError error;

        LinkageCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static LinkageCell keep(int index, Object value, LinkageError error) {
            // compareAndSet keeps the first stored cell, so when threads race, the loser's cell is
            // dropped and every caller gets the winner from cells.get.
            cells.compareAndSet(index, null, new LinkageCell(value, error));
            return cells.get(index);
        }

        Object get() {
            // A cached failure is rethrown on every get, so a failed link is never retried.
            if (error != null) throw error;
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... args_) {
            try {
                Object result_ = bootstrap.invokeWithArguments(args_);
                if (!(result_ instanceof CallSite)) throw new ClassCastException();
                // The bound target's type must equal the requested MethodType, passed as the third
                // argument; otherwise the link fails with WrongMethodTypeException.
                if (!((CallSite) result_).getTarget().type().equals(args_[2])) throw new WrongMethodTypeException();
                return result_;
            } catch (Error e) {
                // Errors pass through as they are, while other throwables are wrapped in
                // BootstrapMethodError.
                throw e;
            } catch (Throwable thr) {
                throw new BootstrapMethodError(thr);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args_) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args_[2])
                        .invoke(bootstrap.invokeWithArguments(args_));
            } catch (Error e) {
                throw e;
            } catch (Throwable thr) {
                throw new BootstrapMethodError(thr);
            }
        }

        static LinkageError failure(ReflectiveOperationException cause) {
            // An existing LinkageError cause is returned as is. Otherwise the later checks
            // override the default IncompatibleClassChangeError with the matching access, method
            // or field error.
            if (cause.getCause() instanceof LinkageError) return (LinkageError) cause.getCause();
            LinkageError result = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) result = new IllegalAccessError(cause.getMessage());
            if (cause instanceof NoSuchMethodException) result = new NoSuchMethodError(cause.getMessage());
            if (cause instanceof NoSuchFieldException) result = new NoSuchFieldError(cause.getMessage());
            result.initCause(cause.getCause() == null ? cause : cause.getCause());
            return result;
        }

        /**
         * Throws its argument unchanged, the same way rethrow does.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thr) throws T {
            throw (T) thr;
        }
    }

    private static String linkDecrypt(int id, long v) {
        String m = "";
        LinkageCell pair = LinkageCell.cells.get(0);
        // The first call links slot 0 by passing a lookup, the name m and the (int,long)String
        // type to the bootstrap handle; a linkage failure is cached in place of the call site.
        if (pair == null) try {
            pair = LinkageCell.keep(0, LinkageCell
                    .site(linkHandle(), MethodHandles.lookup(), m, linkDecryptType()), null);
        } catch (LinkageError error) {
            pair = LinkageCell.keep(0, null, error);
        }
        try {
            // invokeExact needs the exact (int,long)String signature, which the String cast and
            // the int and long arguments supply.
            return (String) ((CallSite) pair.get()).getTarget().invokeExact(id, v);
        } catch (Throwable thr) {
            throw LinkageCell.pass(thr);
        }
    }

    /**
     * Caches in slot 1 a handle to a static method of this class named m, with the bootstrap shape
     * from linkHandleType.
     */
    private static MethodHandle linkHandle() {
        String m = "";
        LinkageCell pair = LinkageCell.cells.get(1);
        if (pair == null) {
            try {
                pair = LinkageCell.keep(1,
                        MethodHandles.lookup().findStatic(SignatureVerifier.class, m, linkHandleType()),
                        null);
            } catch (ReflectiveOperationException cause) {
                // Reflective lookup failures are turned into matching LinkageErrors and cached
                // like direct errors.
                pair = LinkageCell.keep(1, null, LinkageCell.failure(cause));
            } catch (LinkageError error) {
                pair = LinkageCell.keep(1, null, error);
            }
        }
        return (MethodHandle) pair.get();
    }

    private static MethodType linkHandleType() {
        Class<?>[] params = {MethodHandles.Lookup.class, String.class, MethodType.class};
        // The bootstrap shape is (Lookup, String, MethodType) returning Object, the same parameter
        // list as createCallSite.
        return MethodType.methodType(Object.class, params);
    }

    private static MethodType linkDecryptType() {
        Class<?>[] params = {int.class, long.class};
        // The call-site signature takes an index and an encoded long and returns the decrypted
        // string, matching a.
        return MethodType.methodType(String.class, params);
    }
}
