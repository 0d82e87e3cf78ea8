/*
 * Holds a raw IP address as a byte array, turns it into an InetAddress and writes it to a Netty
 * buffer through ByteBufCodec2. toString puts Arrays.toString of the bytes between two strings.
 * Each of those strings comes from a call site that is linked lazily on first use. The static
 * initializer allocates the encoded and cache tables and fills encoded entries with Base64 text.
 * The decryptor a() later turns that text into plain strings using DES with a key derived from a
 * long, and caches the results by ordinal. CallSiteCache keeps three slots shared by all
 * instances: slots 0 and 2 hold the call sites for the two toString pieces, and slot 1 holds the
 * bootstrap handle they both link through.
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
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class IpAddress implements IpAddress2 {

    /**
     * The same array object is stored and returned by both getters and passed to the codec, so a
     * caller that mutates a returned array changes this instance.
     */
    private final byte[] address;

    /**
     * No length check is done here, so an array whose length is neither 4 nor 16 only fails later,
     * in toInet2Address.
     */
    IpAddress(byte[] address) {
        this.address = address;
    }

    @Override
    public String toString() {
        // For address bytes {127, 0, 0, 1} the middle piece is "[127, 0, 0, 1]". The outer pieces
        // come from slots 0 and 2, and the first toString on any instance links both of them.
        return decodeFirst(keyA, keyB ^ keyD) + Arrays.toString(getAddressBytes()) + decodeSecond(keyE, keyF ^ keyG);
    }

    @Override
    public InetAddress toInet2Address() throws UnknownHostException {
        // InetAddress.getByAddress throws UnknownHostException unless the array holds 4 (IPv4) or
        // 16 (IPv6) bytes.
        return InetAddress.getByAddress(address);
    }

    @Override
    public byte[] getAddressBytes3() {
        return address;
    }

    @Override
    public void writeAddress2(ByteBuf buf, int version) {
        ByteBufCodec2.writeByteArray(buf, address);
    }

    /**
     * These static keys are combined by XOR into the arguments of toString's decode calls.
     */
    private static int keyA = 0 >>> 175 | 0 << ~175 + 1;
    private static long keyB = Long.reverse(-6474913157908104756L);
    /**
     * Assigned only inside initStrings, just before the DES key is derived from it.
     */
    private static long keyC;
    private static long keyD = Long.reverse(5476377146882523136L);
    private static int keyE;
    private static long keyF;
    private static long keyG;
    private static int cacheSize;
    private static int encodedSize;
    /**
     * cache and encoded are parallel tables indexed by the same ordinal: encoded holds Base64
     * ciphertext and cache holds the decrypted text, with null meaning not yet decrypted.
     */
    private static String[] cache;
    private static String[] encoded;

    static {
        keyE = Integer.reverse(Integer.MIN_VALUE);
        keyF = Long.reverse(-6474913157908104756L);
        keyG = Long.reverse(5476377146882523136L);
        cacheSize = (524288 >>> 114 | 524288 << -114) & ~0;
        encodedSize = (268435456 >>> 27 | 268435456 << ~27 + 1) & ~0;
        cache = new String[cacheSize];
        encoded = new String[encodedSize];
        initStrings();
    }

    /**
     * Any Throwable raised here leaves through rethrow unchecked, which makes class initialization
     * fail with ExceptionInInitializerError, or with the Error itself if it is one.
     */
    private static void initStrings() {
        long layer = 0;
        try {
            keyC = 3719488319856190565L;
            layer = keyC ^ 0x32b07273f101cce4L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (39 + 29), (byte) (63 + 6),
                    (byte) (47 + 36), (byte) (12 + 35), (byte) (20 + 47), (byte) (37 + 29), (byte) (12 + 55),
                    (byte) (29 + 18), 80, (byte) (58 + 17), (byte) (50 + 17), (byte) (40 + 43), (byte) (36 + 17),
                    (byte) (18 + 62), (byte) (64 + 33), (byte) (14 + 86), (byte) (53 + 47), (byte) (16 + 89), 110,
                    (byte) (29 + 74)}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (66 + 2), 69,
                    (byte) (69 + 14)}, StandardCharsets.UTF_8));

            // The key bytes are taken big-endian from layer: key[0] is the top byte and key[hi] is
            // byte hi counted from the top. For example, 0x0102030405060708L gives
            // {1,2,3,4,5,6,7,8}.
            byte[] key = new byte[8];
            key[0] = (byte) (layer >>> 56);
            for (int hi = 1; hi < 8; ++hi) {
                key[hi] = (byte) (layer << 8 * hi >>> 56);
            }

            SecretKey secretKey = secretKeyFactory.generateSecret(new DESKeySpec(key));
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(new byte[8]));

            int layer2 = 1;
            for (int j = 0; j < layer2; ++j) {
                // Each case stores Base64 text into encoded slots that a() later decrypts by
                // ordinal.
                switch (j) {
                    case 0: {
                        encoded[0] = CipherMessages.decode("\u00fd\u00cd\u00bd\u00d6\u00e1\u00d6\u0102\u00c4\u00d6\u00c9\u00cb\u00fe\u00ec\u00ff\u00c8\u0102\u0110\u0108\u00f4\u00df\u00cf\u0102\u00ce\u00f1\u00ea\u00fc\u00d6\u00f0\u011a\u00dd\u00d2\u0120",
                                (byte) 5, 65);
                        encoded[1] = Descriptor.decode("\u0519\u04f8\u051a\u050e\u050d\u0530\u0529\u04fd\u051a\u051b\u053e\u0509",
                                (byte) 5, 69);
                        break;
                    }
                    case 1: {
                        encoded[0] = MessageCodec.decode("\u0438\u0408\u03f8\u0411\u041c\u0411\u043d\u03ff\u0411\u0404\u0406\u0439\u0427\u043a\u0403\u043d\u044b\u0443\u042f\u041a\u040a\u043e\u0411\u040f\u0448\u0424\u042f\u0426\u0436\u0411\u0431\u0452\u044d\u045e\u042c\u0436\u041b\u042e\u0455\u0423\u0442\u0462\u042f\u042c",
                                (byte) 5, 67);
                        encoded[1] = StringDecoder3.decode("\u0419\u0439\u0410\u03fb\u0429\u0440\u03f9\u0437\u0419\u0401\u0431\u040c",
                                (byte) 5, 68);
                        break;
                    }
                    case 2: {
                        encoded[0] = StringDecoder102.decode("\u043d\u041a\u0428\u0437\u043d\u0435\u0431\u0440\u042f\u040f\u043e\u0412\u043f\u041a\u042b\u0448\u040a\u0445\u041a\u041a\u0407\u0444\u041b\u0423\u040b\u0423\u0428\u0434\u0437\u044d\u0436\u0414",
                                (byte) 5, 68);
                        break;
                    }
                    case 4: {
                        encoded[0] = StringDecoder05.decode("\u0508\u0533\u050f\u04f5\u0516\u04fc\u053a\u04fc\u052a\u050e\u050c\u0535\u0510\u050f\u04fe\u0547\u0529\u054a\u050a\u0547\u0537\u054d\u0514\u0515",
                                (byte) 5, 69);
                        break;
                    }
                    default:
                        break;
                }
            }
        } catch (Throwable t) {
            // rethrow lets a checked Throwable escape a method with no throws clause, because the
            // generic cast is erased at run time.
            throw rethrow(t);
        }
    }

    // Bootstrap that links a call site to the string decryptor.
    private static Object c(MethodHandles.Lookup caller, String invokedName, MethodType invokedType) {
        // Resolves a static method of IpAddress through the caller's Lookup, by a name built from
        // bytes and a descriptor string parsed with this class's loader.
        try {
            MethodHandle handle = caller.findStatic(IpAddress.class, new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecoder03.decode("\u0467\u0489\u048b\u046b\u048f\u04ae\u04a6\u04bc\u04a8\u0477\u04b5\u04ab\u04b9\u04b3\u047c\u04a1\u04c3\u04c2\u04ba\u04c0\u04ba\u048f",
                    (byte) 46, 68), IpAddress.class.getClassLoader()));
            // asType adapts the handle to invokedType. CallSiteCache.site then requires that the
            // target type equals that same type.
            return new MutableCallSite(handle.asType(invokedType));
        } catch (Exception e) {
            // Any lookup failure becomes a RuntimeException whose message includes invokedName and
            // invokedType. Because it is not an Error, CallSiteCache.site wraps it in
            // BootstrapMethodError.
            throw new RuntimeException(StringDecoder09.decode("\u013e\u014b\u014a\u010d\u014d\u0149\u0144\u014d\u0158\u0147\u0114\u0147\u0155\u015c\u0152\u014c\u015a\u0160\u011c\u04ae\u0498\u04b6\u0491\u04b7\u04ab\u04af\u04b0\u04b1\u04aa\u04a9\u04c1\u0134",
                    (byte) 46, 65) + invokedName +
                    StringDecoder21.decode("\u0115", (byte) 46, 66) +
                    invokedType.toString(), e);
        }
    }

    // Decrypts and caches the string table entry at the given index.
    private static String a(int ordinal, long loader) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // An ordinal outside 0 to cacheSize - 1 throws ArrayIndexOutOfBoundsException here, before
        // any decryption.
        String decoded = cache[ordinal];
        // The key depends only on loader, because fixed constants are XORed in, so the same loader
        // value always yields the same DES key.
        long keySeed = loader ^ 0x32L ^ 0x32b07273f101cce4L;
        if (decoded == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{(byte) (62 + 6), (byte) (48 + 21), (byte) (29 + 54),
                        (byte) (2 + 45), (byte) (57 + 10), (byte) (34 + 32), (byte) (61 + 6), (byte) (5 + 42),
                        (byte) (34 + 46), 75, (byte) (64 + 3), (byte) (42 + 41), (byte) (13 + 40), (byte) (42 + 38), 97,
                        (byte) (38 + 62), (byte) (37 + 63), (byte) (3 + 102), (byte) (24 + 86), (byte) (58 + 45)},
                        StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, (byte) (8 + 75)},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Failure to obtain the cipher or the key factory is reported without the original
                // exception as cause.
                throw new RuntimeException(ByteStringTool.decode("\u047b\u0488\u0487\u044a\u048a\u0486\u0481\u048a\u0495\u0484\u0451\u0484\u0492\u0499\u048f\u0489\u0497\u049d\u0459\u07eb\u07d5\u07f3\u07ce\u07f4\u07e8\u07ec\u07ed\u07ee\u07e7\u07e6\u07fe",
                        (byte) 33, 68));
            }

            // Uses the same big-endian byte order as initStrings, so equal seeds produce equal
            // keys.
            byte[] key = new byte[8];
            key[0] = (byte) (keySeed >>> 56);
            for (int hi = 1; hi < 8; ++hi) {
                key[hi] = (byte) (keySeed << 8 * hi >>> 56);
            }

            SecretKey secretKey = secretKeyFactory.generateSecret(new DESKeySpec(key));
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(new byte[8]));

            // If encoded[ordinal] is null, Base64 decoding fails before the cipher runs.
            // Decryption failures surface as the checked exceptions declared on this method.
            decoded = new String(cipher.doFinal(Base64.getDecoder().decode(encoded[ordinal])), StandardCharsets.UTF_8);

            // Later calls with the same ordinal return this cached string without touching the
            // cipher.
            cache[ordinal] = decoded;
        }
        return decoded;
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    // Lazily linked call sites and method handles, one per slot.
    private static final class CallSiteCache {

        /**
         * Three slots: 0 for decodeFirst's call site, 1 for the bootstrap handle and 2 for
         * decodeSecond's call site.
         */
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(3);
        /**
         * Callers fill exactly one of value and error, and get() reports whichever is set.
         */
        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCache keep(int index, Object newValue, LinkageError newError) {
            // compareAndSet installs only into an empty slot, so the first writer wins. Reading
            // the slot back means every caller sees that winning value or error.
            CallSiteCache.cells.compareAndSet(index, null, new CallSiteCache(newValue, newError));
            return CallSiteCache.cells.get(index);
        }

        Object get() {
            // A stored linkage failure is thrown again on every read, so linking is never retried.
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * arguments must be Lookup, name and MethodType in that order. arguments[2] is the type
         * that the returned site's target has to match.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object result = bootstrap.invokeWithArguments(arguments);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error error) {
                // Errors pass through unchanged, and any other Throwable is wrapped in
                // BootstrapMethodError.
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // Requires a bootstrap that takes at least two parameters with a Lookup first.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // identity on the class in arguments[2] casts the bootstrap result to that type,
                // so a mismatched result throws here.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * When the cause is already a LinkageError it is returned as is. Otherwise the exception
         * is mapped to the matching Error subclass, falling back to IncompatibleClassChangeError,
         * with roe's cause or roe itself as the cause.
         */
        static LinkageError failure(ReflectiveOperationException roe) {
            if (roe.getCause() instanceof LinkageError) {
                return (LinkageError) roe.getCause();
            } else {
                LinkageError error = new IncompatibleClassChangeError(roe.getMessage());
                if (roe instanceof IllegalAccessException) error = new IllegalAccessError(roe.getMessage());
                if (roe instanceof NoSuchMethodException) error = new NoSuchMethodError(roe.getMessage());
                if (roe instanceof NoSuchFieldException) error = new NoSuchFieldError(roe.getMessage());
                error.initCause(roe.getCause() == null ? roe : roe.getCause());
                return error;
            }
        }

        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteCache cache = CallSiteCache.cells.get(1);
        if (cache == null) {
            try {
                // Resolves c once and stores it in slot 1. Later calls reuse it, or rethrow the
                // failure stored there.
                cache = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(IpAddress.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException roe) {
                cache = CallSiteCache.keep(1, null, CallSiteCache.failure(roe));
            } catch (LinkageError e) {
                cache = CallSiteCache.keep(1, null, e);
            }
        }
        return (MethodHandle) cache.get();
    }

    private static MethodType bootstrapType() {
        // Must match c's signature exactly, or findStatic fails with NoSuchMethodException.
        return MethodType.methodType(Object.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType decodeType() {
        // Describes the (int, long) String shape of a(), which both decode call sites are linked
        // with.
        return MethodType.methodType(String.class, new Class<?>[]{int.class, long.class});
    }

    /**
     * Links slot 0 on first call. invokeExact needs exactly (int, long) String at the call, which
     * the parameter types and the String cast supply.
     */
    private static String decodeFirst(int ordinal, long loader) {
        CallSiteCache cache = CallSiteCache.cells.get(0);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "㺀", decodeType()), null);
            } catch (LinkageError e) {
                cache = CallSiteCache.keep(0, null, e);
            }
        }
        try {
            CallSite site = (CallSite) cache.get();
            return (String) site.getTarget().invokeExact(ordinal, loader);
        } catch (Throwable t) {
            // pass rethrows whatever the target threw, checked or not, without wrapping.
            throw CallSiteCache.pass(t);
        }
    }

    /**
     * Same as decodeFirst but uses slot 2 and its own name, so the two sites link and fail
     * independently.
     */
    private static String decodeSecond(int ordinal, long loader) {
        CallSiteCache cache = CallSiteCache.cells.get(2);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "㺃", decodeType()), null);
            } catch (LinkageError e) {
                cache = CallSiteCache.keep(2, null, e);
            }
        }
        try {
            CallSite site = (CallSite) cache.get();
            return (String) site.getTarget().invokeExact(ordinal, loader);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    /**
     * Returns the same array as getAddressBytes3.
     */
    public byte[] getAddressBytes() {
        return address;
    }

    @Override
    public void writeAddress(ByteBuf buf, int version) {

    }
}
