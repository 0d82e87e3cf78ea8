/*
 * Wraps a raw address byte array for the antibot packet code: it writes the bytes to a Netty
 * buffer, hands them back as an array, converts them to an InetAddress and renders them as text.
 * The text in toString is framed by two strings that come from Base64 entries in a static table,
 * decrypted on first use and cached. Those strings are not fetched by a direct call but through
 * call sites that are linked lazily and stored in the shared cells of CallSiteLinkage. The static
 * block must size both string arrays before initStrings fills the encoded table, because a()
 * indexes both by ordinal.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class IpAddress implements IpAddress2 {
    private static int decodedStringCount;
    private static long suffixKeyMask;
    /**
     * The constructor stores the caller's array without copying it, and getAddressBytes and
     * toBytes return that same array, so any change to it is seen by every later encode, toString
     * and toInetAddress.
     */
    private final byte[] addressBytes;
    private static int stringCacheSize;
    private static int prefixIndex = (0 >>> 184 | 0 << ~184 + 1) & ~0;
    private static long cipherSeed;
    private static long prefixKey = Long.reverse(-4020064577064018156L);
    private static String[] decodedStrings;
    private static long suffixKey;
    private static String[] encodedStrings;
    /**
     * Integer.reverse moves the sign bit to bit 0, giving 1, so toString reads entry 0 for its
     * prefix and entry 1 for its suffix.
     */
    private static int suffixIndex = Integer.reverse(Integer.MIN_VALUE);

    static {
        suffixKey = Long.reverse(5635653024018325268L);
        suffixKeyMask = Long.reverse(-8791026472627208192L);
        decodedStringCount = Integer.reverse(1073741824);
        // Int shift distances use only the low five bits: 215 becomes 23 and -215 becomes 9, so
        // 2^24 >>> 23 is 2 and 2^24 << 9 overflows to 0, giving a size of 2, the same as
        // decodedStringCount.
        stringCacheSize = 16777216 >>> 215 | 16777216 << ~215 + 1;
        decodedStrings = new String[decodedStringCount];
        encodedStrings = new String[stringCacheSize];
        // Runs last because it writes into encodedStrings, which must already exist.
        initStrings();
    }

    @Override
    public void encode(ByteBuf buf, int version) {
        // The version argument is ignored, so the same bytes are written for every protocol
        // version.
        VarIntStringCodec.writeByteArray(buf, addressBytes);
    }

    IpAddress(byte[] addressBytes) {
        this.addressBytes = addressBytes;
    }

    public byte[] getAddressBytes() {
        return addressBytes;
    }

    @Override
    public void decode4(ByteBuf buf, int version) {
    }

    // Decrypts the encoded string at the given index once and caches the result.
    private static String a(int ord, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is XORed with two constants before use, so the value passed in is never
        // the raw key.
        long mixedKey = key ^ 0x61L ^ 0x2c2d328a56543aa7L;
        // Each entry is decoded once and then served from decodedStrings; an ordinal of 2 or more
        // would throw ArrayIndexOutOfBoundsException, since both arrays hold two entries.
        if (decodedStrings[ord] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
            } catch (Exception exception) {
                throw new RuntimeException(TextDecoder.decode("",
                        (byte) 61, 69));
            }
            // The key bytes are taken big-endian: byte 0 is bits 63..56, and at index 1 the left
            // shift by 8 brings bits 55..48 to the top before >>> 56 isolates them.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (mixedKey >>> 56);
            for (int byteIndex = 1; byteIndex < 8; byteIndex++) {
                keyBytes[byteIndex] = (byte) (int) (mixedKey << byteIndex * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The stored text is Base64 that is decoded to ciphertext, decrypted, and read back as
            // UTF-8.
            decodedStrings[ord] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[ord])), StandardCharsets.UTF_8);
        }
        return decodedStrings[ord];
    }

    private static void initStrings() {
        try {
            cipherSeed = 2953217584444189810L;
            long key = cipherSeed ^ 0x2c2d328a56543aa7L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int byteIndex = 1; byteIndex < 8; byteIndex++) {
                keyBytes[byteIndex] = (byte) (int) (key << byteIndex * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int groupCount = 1;
            // Because groupCount is 1, only group 0 runs, filling entries 0 and 1 of
            // encodedStrings, which are the two that toString uses.
            for (int group = 0; group < groupCount; group++) {
                switch (group) {
                    case 0:
                        encodedStrings[0] = PayloadDecoder.decode("",
                                (byte) 62, 70);
                        encodedStrings[1] = SymbolDecoder.decode("",
                                (byte) 62, 68);
                        break;
                    case 1:
                        encodedStrings[0] = EntryDecoder.decode("",
                                (byte) 62, 66);
                        encodedStrings[1] = RecordDecoder.decode("",
                                (byte) 62, 68);
                        break;
                    case 2:
                        encodedStrings[0] = SymbolDecoder.unscramble("",
                                (byte) 62, 66);
                        break;
                    case 4:
                        encodedStrings[0] = FieldDecoder.decode("",
                                (byte) 62, 69);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // rethrow rethrows the original throwable unwrapped; it is written as a throw so the
            // compiler sees the path end.
            throw rethrow(thrown);
        }
    }

    // Bootstrap method: links a call site to the string decryption method.
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // Returns a MutableCallSite whose target is a static method of this class, adapted
            // with asType to the type the caller asked for; site() later checks that this type
            // matches.
            return new MutableCallSite(lookup.findStatic(IpAddress.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorDecoder.decode("",
                    (byte) 87, 68), IpAddress.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // Lookup failures become a RuntimeException whose message includes the requested name
            // and type, with the original exception kept as the cause.
            throw new RuntimeException(MessageDecoder.decode("",
                    (byte) 87, 65) + name + LabelDecoder.decode("", (byte) 87, 67)
                    + type.toString(), e);
        }
    }

    @Override
    public String toString() {
        // Produces prefix, then Arrays.toString of the bytes (for example "[127, 0, 0, 1]"), then
        // suffix; the suffix key is unmasked by XOR with suffixKeyMask before the call.
        return toStringPrefix(prefixIndex, prefixKey) + Arrays.toString(getAddressBytes())
                + toStringSuffix(suffixIndex, suffixKey ^ suffixKeyMask);
    }

    @Override
    public byte[] toBytes() {
        return addressBytes;
    }

    @Override
    public InetAddress toInetAddress() throws UnknownHostException {
        // InetAddress.getByAddress accepts only 4 or 16 bytes and throws UnknownHostException for
        // any other length.
        return InetAddress.getByAddress(addressBytes);
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to a type variable is erased, so checked throwables pass through without being
        // declared or wrapped.
        throw (T) thrown;
    }

    private static String toStringPrefix(int ord, long key) {
        // Cell 0 holds the linked call site for the prefix; a LinkageError raised while linking is
        // stored as well, so every later call rethrows that same error instead of retrying.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError err) {
                linked = CallSiteLinkage.keep(0, null, err);
            }
        }
        try {
            // invokeExact needs the exact (int, long) to String signature, which decryptType
            // supplies; the String cast is part of that signature.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(ord, key);
        } catch (Throwable thr) {
            throw CallSiteLinkage.pass(thr);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 caches the handle to the bootstrap method so the prefix and suffix sites share
        // one lookup.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1,
                        MethodHandles.lookup().findStatic(IpAddress.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException err) {
                // Reflective lookup exceptions are turned into the matching LinkageError so they
                // can be stored and rethrown like any other linkage failure.
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(err));
            } catch (LinkageError err) {
                linked = CallSiteLinkage.keep(1, null, err);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decryptType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String toStringSuffix(int ord, long key) {
        // Same as the prefix path, but cached in cell 2 so the two sites are linked independently.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError err) {
                linked = CallSiteLinkage.keep(2, null, err);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(ord, key);
        } catch (Throwable thr) {
            throw CallSiteLinkage.pass(thr);
        }
    }

    private static final class CallSiteLinkage {
        /**
         * Three slots: 0 for the prefix call site, 1 for the bootstrap handle and 2 for the suffix
         * call site.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(3);

        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet keeps the first result stored; a thread that loses the race reads and
            // returns the winner's entry instead of its own.
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A stored failure is thrown on every access, so a failed link never yields a null
            // value.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bs, Object... args) {
            try {
                // args are the lookup, the name and the expected MethodType; index 2 is compared
                // with the returned site's target type.
                Object cs = bs.invokeWithArguments(args);

                if (!(cs instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) cs).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }

                return cs;
            } catch (Error err) {
                // Errors pass through unchanged, while any other throwable is wrapped in
                // BootstrapMethodError, as linkage failures are reported.
                throw err;
            } catch (Throwable thr) {
                throw new BootstrapMethodError(thr);
            }
        }

        static Object constant(MethodHandle bs, Object... args) {
            try {
                // Requires a handle that takes a Lookup first and at least two parameters, and
                // throws BootstrapMethodError otherwise.
                if (bs.type().parameterCount() < 2 || bs.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }

                // Passing the bootstrap result through identity for the class in args[2] casts it
                // to that type, so a wrong type fails here.
                return MethodHandles.identity((Class<?>) args[2]).invoke(bs.invokeWithArguments(args));
            } catch (Error err) {
                throw err;
            } catch (Throwable thr) {
                throw new BootstrapMethodError(thr);
            }
        }

        static LinkageError failure(ReflectiveOperationException cause) {
            // A LinkageError already wrapped inside the reflective exception is returned as is.
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError) cause.getCause();
            }

            LinkageError error = new IncompatibleClassChangeError(cause.getMessage());

            // At most one of these checks matches; anything else stays an
            // IncompatibleClassChangeError.
            if (cause instanceof IllegalAccessException) {
                error = new IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(cause.getMessage());
            }

            // The underlying cause is kept when there is one, otherwise the reflective exception
            // itself.
            error.initCause(cause.getCause() == null ? cause : cause.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thr) throws T {
            // Like rethrow, this throws the throwable unchanged; the RuntimeException return type
            // only lets callers write throw.
            throw (T) thr;
        }
    }
}
