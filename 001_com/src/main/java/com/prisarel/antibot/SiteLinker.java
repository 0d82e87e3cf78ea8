/*
 * SiteLinker wraps a ChainedHandler together with a holder, offset and length, and getPacket asks
 * the delegate for the Packet of a ProtocolVersion, throwing IllegalArgumentException with a
 * pooled message when none exists. The message comes from decodeSite, which links a
 * MutableCallSite on first use through a bootstrap method. That call site's target decrypts a
 * Base64 entry of encodedStrings with a DES key derived from a long, and caches the text in
 * decodedStrings. Class initialization sizes both arrays and then runs initStrings to fill
 * encodedStrings[0]. LinkageCache keeps the linked call site and method handle, or the
 * LinkageError hit while linking them, in a two-slot atomic array where the first stored entry
 * wins.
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
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class SiteLinker implements CountedValue {

    private final ChainedHandler delegate;
    private final ResourceHolder holder;
    private final int offset;
    private final int length;

    public SiteLinker(ChainedHandler delegate, ResourceHolder holder, int offset, int length) {
        this.delegate = delegate;
        this.holder = holder;
        this.offset = offset;
        this.length = length;
    }

    /**
     * Anything & 0 is 0 and 0 | 0 stays 0, so zeroMask is 0.
     */
    private static final int zeroMask = (0 >>> 239 & 0 << ~239 + 1) & 0 | 0;

    private static long keySeed;
    private static final int bufferSize;

    private static final String[] encodedStrings;
    private static final String[] decodedStrings;

    /**
     * Passed as the seed to the decrypting target, which XORs it with salt and keyMask to form the
     * key bytes.
     */
    private static final long keyBits = Long.reverse(-6593087082138212501L);
    /**
     * The & 0 clears the shifted part and | -1 sets every bit, so minusOneMask is -1 and zeroMask
     * & minusOneMask gives index 0.
     */
    private static final int minusOneMask = (65 >>> 65 & 65 << ~65 + 1) & 0 | -1;

    static {
        // poolSize sizes decodedStrings, so every id passed to the decrypting target must be below
        // it.
        int poolSize = 64 >>> 134 | 64 << -134;

        // bufferSize sizes encodedStrings, which must have a slot 0 for initStrings to write.
        bufferSize = Integer.reverse(Integer.MIN_VALUE);

        decodedStrings = new String[poolSize];
        encodedStrings = new String[bufferSize];

        // initStrings must run after both arrays are allocated, because it stores into
        // encodedStrings[0].
        initStrings();
    }

    private static void initStrings() {
        try {
            keySeed = -2961407028810677951L;
            long keyMask = 0x3d3006c5a4e43101L;
            // The key long is the XOR of keySeed with the same mask the decrypting target applies
            // to its seed.
            long keyValue = keySeed ^ keyMask;
            Cipher decoder = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory decoderFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));

            byte[] key = new byte[8];
            // Byte j of the key is bits (7 - j) * 8 and up of the long: shifting left by j * 8 and
            // then unsigned right by 56 isolates them, so j = 1 yields the second most significant
            // byte.
            key[0] = (byte) (int) (keyValue >>> 56);

            for (int j = 1; j < 8; ++j) {
                key[j] = (byte) (int) (keyValue << j * 8 >>> 56);
            }

            DESKeySpec spec = new DESKeySpec(key);
            SecretKey secretkey = decoderFactory.generateSecret(spec);
            IvParameterSpec params = new IvParameterSpec(new byte[8]);
            // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes.
            decoder.init(2, secretkey, params);

            // The loop runs once with msgid 0, so of the switch below only case 0 executes.
            for (int msgid = 0; msgid < 1; msgid++) {
                switch (msgid) {
                    case 4:
                        encodedStrings[0] = MessageDecoder2.decodeVariant("", (byte)18, 66);
                        break;
                    case 1:
                        encodedStrings[0] = StringDecoderB.decode("", (byte)18, 68);
                        break;
                    case 2:
                        encodedStrings[0] = StringDecoderC2.decode("", (byte)18, 66);
                        break;
                    case 0:
                        encodedStrings[0] = MessageDecoder2.decode("", (byte)18, 70);
                }
            }
        } catch (Throwable thrown) {
            // rethrow passes the caught Throwable on unchanged instead of wrapping it.
            throw rethrow(thrown);
        }
    }

    public ResourceHolder getHolder() {
        return holder;
    }

    public int getOffset() {
        return offset;
    }

    public int getLength() {
        return length;
    }

    /**
     * A null from the delegate is turned into an exception, so callers never receive a null
     * Packet.
     */
    public Packet getPacket(ProtocolVersion version) {
        Packet packet = this.delegate.findPacket(version);
        if (packet == null) {
            throw new IllegalArgumentException(decodeSite(zeroMask & minusOneMask, keyBits));
        } else {
            return packet;
        }
    }

    /**
     * The cast to the type parameter T is erased, so any Throwable, checked or not, is thrown
     * without being declared; the RuntimeException return type lets callers write throw
     * rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // Resolves the pooled string through a lazily linked call site.
    private static String decodeSite(int index, long key) {
        // Cell 0 holds the call site, so linking happens only while the cell is empty.
        LinkageCache linked = LinkageCache.cells.get(0);
        if (linked == null) {
            try {
                // site invokes the bootstrap handle with a Lookup, a name and decodeType, and
                // accepts only a CallSite whose target type equals decodeType.
                Object site = LinkageCache.site(decodeHandle(), MethodHandles.lookup(), "", decodeType());
                linked = LinkageCache.keep(0, site, null);
            } catch (LinkageError error) {
                // Storing the LinkageError makes every later call rethrow that same error through
                // get() instead of retrying the link.
                linked = LinkageCache.keep(0, null, error);
            }
        }

        try {
            // invokeExact needs the exact signature (int, long) returning String, matching
            // decodeType; a change to either side fails with WrongMethodTypeException.
            String result = (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
            return result;
        } catch (Throwable thrown) {
            throw LinkageCache.pass(thrown);
        }
    }

    private static MethodHandle decodeHandle() {
        // Cell 1 caches the bootstrap MethodHandle, or the error from looking it up.
        LinkageCache linked = LinkageCache.cells.get(1);
        if (linked == null) {
            try {
                MethodHandle handle = MethodHandles.lookup().findStatic(SiteLinker.class, "", bootstrapType());
                linked = LinkageCache.keep(1, handle, null);
            } catch (ReflectiveOperationException error) {
                // failure converts the reflective exception into the matching LinkageError so that
                // it can be cached.
                linked = LinkageCache.keep(1, null, LinkageCache.failure(error));
            } catch (LinkageError error) {
                linked = LinkageCache.keep(1, null, error);
            }
        }

        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // Matches the (Lookup, String, MethodType) parameters and Object return of bootstrap.
        return MethodType.methodType(Object.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType decodeType() {
        return MethodType.methodType(String.class, new Class<?>[]{int.class, long.class});
    }

    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // The target is resolved by a name built from a byte array and a descriptor from
            // DescriptorDecoder, and is then adapted to the requested type with asType.
            MethodHandle target = lookup.findStatic(SiteLinker.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DescriptorDecoder.decode("", (byte) 96, 66), SiteLinker.class.getClassLoader()));
            return new MutableCallSite(target.asType(type));
        } catch (Exception e) {
            // The exception message includes the requested name and type, and the original
            // exception is kept as its cause.
            throw new RuntimeException(FailureMessageDecoder.decode("", (byte) 96, 70) + name + FailureDetailDecoder.decode("", (byte) 96, 66) + type.toString(), e);
        }
    }

    // Looked up by name from bootstrap; decrypts and caches one pooled string.
    private static String a(int id, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Undoing the salt and keyMask XORs turns the caller's seed into the key long, which is
        // split into bytes the same way as in initStrings.
        long salt = 100L;
        long keyMask = 0x3d3006c5a4e43101L;
        seed ^= salt;
        seed ^= keyMask;
        // Decryption happens only on the first request for an id; later calls return the cached
        // string.
        if (decodedStrings[id] == null) {
            Cipher decoder;
            SecretKeyFactory decoderFactory;
            try {
                decoder = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                decoderFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(DescriptorStrings.decode("", (byte)16, 67));
            }

            byte[] key = new byte[8];
            key[0] = (byte) (int) (seed >>> 56);

            for (int j = 1; j < 8; ++j) {
                key[j] = (byte) (int) (seed << j * 8 >>> 56);
            }

            DESKeySpec spec = new DESKeySpec(key);
            SecretKey secretkey = decoderFactory.generateSecret(spec);
            IvParameterSpec params = new IvParameterSpec(new byte[8]);
            decoder.init(2, secretkey, params);
            // The stored entry is Base64-decoded, decrypted, and read as UTF-8.
            decodedStrings[id] = new String(decoder.doFinal(Base64.getDecoder().decode(encodedStrings[id])), StandardCharsets.UTF_8);
        }

        return decodedStrings[id];
    }

    private static final class LinkageCache {
        /**
         * Two slots: 0 for the call site and 1 for the bootstrap method handle.
         */
        static final AtomicReferenceArray<LinkageCache> cells = new AtomicReferenceArray(2);
        final Object value;
        final LinkageError error;

        LinkageCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static LinkageCache keep(int cell, Object value, LinkageError error) {
            // compareAndSet stores only into an empty cell, and the method returns what the cell
            // then holds, so a thread that loses the race gets the winner's entry.
            cells.compareAndSet(cell, null, new SiteLinker.LinkageCache(value, error));
            return cells.get(cell);
        }

        /**
         * A cached failure is rethrown on every access instead of returning a null value.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return made;
                }
            } catch (Error error) {
                // Errors propagate as they are, and any other Throwable is wrapped in
                // BootstrapMethodError.
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // It requires a bootstrap handle with at least two parameters whose first is a
                // Lookup; the result is passed through MethodHandles.identity of the class in
                // arguments[2], which casts it to that class.
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    Object made = bootstrap.invokeWithArguments(arguments);
                    return MethodHandles.identity((Class) arguments[2]).invoke(made);
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError cause is returned directly. Otherwise the error subtype is chosen by
            // the exception kind, with IncompatibleClassChangeError as the default, and later
            // checks override earlier ones.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            } else {
                IncompatibleClassChangeError error = new IncompatibleClassChangeError(thrown.getMessage());
                if (thrown instanceof IllegalAccessException) {
                    error = new IllegalAccessError(thrown.getMessage());
                }

                if (thrown instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(thrown.getMessage());
                }

                if (thrown instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(thrown.getMessage());
                }

                // The error's cause is the original cause when one exists, otherwise the
                // reflective exception itself.
                error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
                return error;
            }
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
