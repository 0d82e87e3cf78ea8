/*
 * Reads a packet header from a Netty buffer and renders the packet type between two strings that
 * are decrypted at run time. The first byte read becomes the packet type, and fixed byte counts
 * after it are skipped. The static initializer sets counters and keys, allocates the encoded and
 * decoded string tables, and calls initStrings to fill the encoded table. toString gets its prefix
 * and suffix through prefixString and suffixString. Each of these links a call site through
 * bootstrapHandle and bootstrap, then calls the decryptor a with an index and a token. The first
 * linkage result stored in each CallSiteLinkage.cells slot, success or failure, is reused on every
 * later call.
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
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class EncryptedPacket implements PacketEncoder14 {

    static int byteMask;
    static int decodedCount;
    static int suffixKey;
    static int keyBits;
    /**
     * Plaintext cache filled lazily by a, with one entry per index. A null entry means that index
     * has not been decrypted yet.
     */
    static String[] decodedStrings;

    static int payloadSkip = (32768 >>> 15 | 32768 << -15) & ~0;
    /**
     * Set only by encode from the first byte it reads, and stays 0 until then; getPacketType and
     * toString read it back.
     */
    byte packetType;

    public static final byte keyByte;

    public static final byte terminator;
    static long seedB;
    static long seedC;
    static long seedD;
    static int headerLength = Integer.reverse(268435456);
    static int encodedCount;
    static int prefixKey;

    static long seedA;
    /**
     * Base64 ciphertexts written by initStrings; a decrypts the entry at the same index it caches
     * in decodedStrings.
     */
    static String[] encodedStrings;
    /**
     * Assigned inside initStrings just before it is mixed with a mask to form the DES key there.
     */
    static long cipherKey;

    /**
     * Holds either a resolved value or the LinkageError raised while resolving it, so a failed
     * resolution is thrown again on every later use instead of being retried.
     */
    private static final class CallSiteLinkage {

        /**
         * Slot 0 caches the prefix call site, slot 1 the bootstrap handle, slot 2 the suffix call
         * site.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(3);

        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * compareAndSet only stores into an empty slot, and the slot is then read back. If two
         * threads race, both get whichever linkage was stored first, and the loser's result is
         * dropped.
         */
        static CallSiteLinkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
            return cells.get(index);
        }

        /**
         * The unchecked cast lets any Throwable, checked ones included, be thrown without a throws
         * clause. It never returns; the RuntimeException return type only lets callers write throw
         * pass(t).
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }

        /**
         * A LinkageError cause is returned as is. Otherwise the exception type picks
         * IllegalAccessError, NoSuchMethodError or NoSuchFieldError, falling back to
         * IncompatibleClassChangeError. For example, a NoSuchMethodException with no cause becomes
         * a NoSuchMethodError whose cause is that exception.
         */
        static LinkageError failure(ReflectiveOperationException exception) {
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

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // The bootstrap must take at least two parameters with a Lookup first.
                // arguments[2] must be a Class, and the identity handle casts the bootstrap's
                // result to it.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object result = bootstrap.invokeWithArguments(arguments);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // arguments[2] is the requested MethodType, so a call site whose target has any
                // other type is rejected. Like the ClassCastException above, it is not an Error
                // and ends up wrapped in BootstrapMethodError.
                if (!((CallSite) result).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }
    }

    static {
        // The order matters: both counts must be set before the arrays are sized, and the arrays
        // must exist before initStrings writes into encodedStrings. The final bytes are assigned
        // last, from keyBits and byteMask.
        prefixKey = (0 >>> 180 | 0 << -180) & ~0;
        seedA = Long.reverse(131258448583645190L);
        seedB = Long.reverse(8646911284551352320L);
        suffixKey = (8388608 >>> 55 | 8388608 << ~55 + 1) & ~0;
        seedD = Long.reverse(131258448583645190L);
        seedC = Long.reverse(8646911284551352320L);
        decodedCount = Integer.reverse(1073741824);
        encodedCount = Integer.reverse(1073741824);
        keyBits = 12288 >>> 236 | 12288 << -236;
        byteMask = (2 >>> 159 | 2 << -159) & ~0;
        // Both counts come from the same expression, so the two tables have equal length and an
        // index valid in one is valid in the other.
        decodedStrings = new String[decodedCount];
        encodedStrings = new String[encodedCount];
        initStrings();
        keyByte = (byte) keyBits;
        terminator = (byte) byteMask;
    }

    // Links each call site to the string decryptor a(int, long), found by its name.
    static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // The found method is adapted with asType to the call site's requested type. Any
            // failure, including a type mismatch, is rethrown as a RuntimeException carrying the
            // site name and type.
            return new MutableCallSite(lookup.findStatic(EncryptedPacket.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorStringDecoder.decodeE("", (byte) 95, 69),
                            EncryptedPacket.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            throw new RuntimeException(BootstrapErrorDecoder.decodeD("", (byte) 95, 68) + name
                    + BootstrapMessageDecoder.decodeB("", (byte) 95, 66) + type.toString(), e);
        }
    }

    @Override
    public void encode(ByteBuf buf, PacketFlags context) {
        // readByte advances the reader index by one before the two skips. If the buffer is too
        // short, Netty's readByte or skipBytes throws IndexOutOfBoundsException and packetType may
        // already be set.
        this.packetType = buf.readByte();
        buf.skipBytes(EncryptedPacket.headerLength);
        buf.skipBytes(EncryptedPacket.payloadSkip);
        // With the TRAILING_VAR_INT flag, one var int is read and discarded, so the reader ends
        // just past it.
        if (context.has(PacketFlags.TRAILING_VAR_INT)) {
            ByteBufCodec.readVarInt(buf);
        }
    }

    static void initStrings() {
        Cipher cipher;
        SecretKeyFactory factory;
        try {
            EncryptedPacket.cipherKey = 6925156927060724608L;
            long key = EncryptedPacket.cipherKey;
            // The DES key comes from cipherKey mixed with this mask, not from cipherKey alone.
            key ^= 0x60a4d8a715209e27L;
            cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            // Byte idx takes bits 63-8*idx down to 56-8*idx. For example, idx 1 shifts left by 8
            // to drop the top byte, and >>> 56 keeps bits 55..48 of key.
            for (int idx = 1; idx < 8; idx++) {
                keyBytes[idx] = (byte) (key << (idx * 8) >>> 56);
            }
            SecretKey secretKey = factory.generateSecret(new DESKeySpec(keyBytes));
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(new byte[8]));
            int step = 0;
            int total = 1;
            // With total fixed at 1, the loop runs once with step 0, so only case 0 executes and
            // fills entries 0 and 1.
            for (; step < total; step++) {
                switch (step) {
                    case 0: {
encodedStrings[0] = StringDecoderD2.decodeA("", (byte) 25, 65);
encodedStrings[1] = StringDecoderF3.decodeD("", (byte) 25, 68);
                        break;
                    }
                    case 1: {
encodedStrings[0] = StringDecoderD2.decodeB("", (byte) 25, 66);
encodedStrings[1] = StringDecoder12.decodeC("", (byte) 25, 67);
                        break;
                    }
                    case 2: {
encodedStrings[0] = StringDecoderB2.decodeB("", (byte) 25, 66);
                        break;
                    }
                    case 4: {
encodedStrings[0] = StringDecoder12.decodeB("", (byte) 25, 66);
                        break;
                    }
                }
            }
        } catch (Throwable thrown) {
            // Any failure, checked or not, leaves through rethrow unchanged and so surfaces from
            // the static initializer that called initStrings.
            throw rethrow(thrown);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    @Override
    public String toString() {
        // The prefix is decrypted from slot prefixKey with the token seedA ^ seedB.
        // StringBuilder.append(byte) then writes the packet type as a decimal number before the
        // suffix.
        StringBuilder builder = new StringBuilder();
     builder.append(prefixString(prefixKey, seedA ^ seedB));
     builder.append(getPacketType());
     builder.append(suffixString(suffixKey, seedD ^ seedC));
        return builder.toString();
    }

    // Looked up by name from bootstrap.
    private static String a(int index, long token)
            throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's token goes through two XORs before its bytes become the DES key, so the
        // stored tokens in toString are not the keys themselves.
        token = token ^ 30L;
        token = token ^ 0x60a4d8a715209e27L;
        // The cache is checked by index alone. Once an index is decrypted, later calls return that
        // string whatever token they pass.
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                throw new RuntimeException(StringCipherF.decodeF("", (byte) 107, 70));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (token >>> 56);
            for (int idx = 1; idx < 8; idx++) {
                keyBytes[idx] = (byte) (token << (idx * 8) >>> 56);
            }
            SecretKey secretKey = factory.generateSecret(new DESKeySpec(keyBytes));
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(new byte[8]));
            // The entry is Base64-decoded, decrypted, and read as UTF-8. A failure here leaves the
            // cache slot null, so a later call tries again.
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    public byte getPacketType() {
        return this.packetType;        
    }
    
    private static MethodHandle bootstrapHandle() {
        // The handle is resolved at most until the first result is stored in slot 1. A reflective
        // failure is converted through failure and cached, so every later call throws the same
        // error.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);
        if (linkage == null) {
            try {
                MethodHandle value = MethodHandles.lookup().findStatic(EncryptedPacket.class, "", bootstrapMethodType());
                linkage = CallSiteLinkage.keep(1, value, null);
            } catch (ReflectiveOperationException exception) {
                linkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(exception));
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapMethodType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        // Matches bootstrap's signature (Lookup, String, MethodType) returning Object; findStatic
        // needs it to match exactly.
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType stringMethodType() {
        Class<?>[] parameters = {int.class, long.class};
        // The (int, long) to String type shared by a and both call sites. invokeExact below only
        // accepts a target of exactly this type.
        return MethodType.methodType(String.class, parameters);
    }

    private static String prefixString(int index, long token) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(0);
        if (linkage == null) {
            try {
                // The bootstrap handle, a lookup, a name and the string type are passed to site,
                // which checks the result. A LinkageError from linking is cached in slot 0.
                Object value = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringMethodType());
                linkage = CallSiteLinkage.keep(0, value, null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            CallSite site = (CallSite) linkage.get();
            // The int and long arguments and the String cast give invokeExact the exact static
            // type it requires. Anything a throws, checked exceptions included, leaves through
            // pass.
            return (String) site.getTarget().invokeExact(index, token);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String suffixString(int index, long token) {
        // Same steps as prefixString but with slot 2, so the suffix has its own call site.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(2);
        if (linkage == null) {
            try {
                Object value = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringMethodType());
                linkage = CallSiteLinkage.keep(2, value, null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            CallSite site = (CallSite) linkage.get();
            return (String) site.getTarget().invokeExact(index, token);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

}
