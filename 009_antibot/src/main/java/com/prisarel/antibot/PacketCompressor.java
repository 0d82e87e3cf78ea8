/*
 * Compresses or decompresses the readable bytes of a Netty ByteBuf into another ByteBuf using a
 * java.util.zip Deflater or Inflater, with one per-instance byte array as the chunk buffer.
 * configure must run before compress or decompress: it ends any existing codec, then builds a
 * Deflater when asked to compress and an Inflater otherwise. Messages for the unconfigured case
 * come from lazily linked method handles, and each handle or its linkage failure is cached in a
 * small atomic array. The static method a turns Base64 text into plaintext with a DES key derived
 * from a long seed, and caches the result per index.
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
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class PacketCompressor {

    /**
     * These two seeds are XORed together to form the seed passed with deflateTag when compress
     * reports a missing Deflater.
     */
    private static long deflateSeedA;
    private static long deflateSeedB;

    /**
     * Stays null until configure is asked to compress; compress refuses to run without it.
     */
    private Deflater deflater;
    /**
     * Stays null until configure is asked to decompress; decompress refuses to run without it.
     */
    private Inflater inflater;
    private static long inflateSeed;

    /**
     * Each deflate or inflate call fills this array, and its contents are copied to the output
     * before the next call reuses it.
     */
    private final byte[] buffer = new byte[bufferSize];
    /**
     * Static fields are set during class initialization, before any instance exists, so every
     * buffer gets this same length.
     */
    private static int bufferSize = Integer.reverse(256 * 1024);
    private static int readOffset;
    private static int writeOffset;
    private static int deflateTag;
    private static int inflateTag = 0 >>> 126 | 0 << -126;
    private static long cipherSeed;
    private static int cacheSize;
    private static int stringCount;
    /**
     * Indexed like encryptedStrings; a null slot means that entry has not been decrypted yet.
     */
    private static String[] decryptedStrings;
    /**
     * Filled with Base64 text by initEncryptedStrings during class initialization.
     */
    private static String[] encryptedStrings;

    static {
        inflateSeed = Long.reverse(2881188464269831069L);
        readOffset = Integer.reverse(0);
        deflateTag = 4194304 >>> 214 | 4194304 << -214;
        deflateSeedA = Long.reverse(8357565611152354205L);
        deflateSeedB = Long.reverse(6052837899185946624L);
        writeOffset = Integer.reverse(0);
        cacheSize = Integer.reverse(1073741824);
        stringCount = 16 >>> 99 | 16 << -99;
        // Both arrays must exist before initEncryptedStrings runs, because it stores straight into
        // encryptedStrings.
        decryptedStrings = new String[cacheSize];
        encryptedStrings = new String[stringCount];
        initEncryptedStrings();
    }

    // Looked up by name from resolveCallSite.
    private static String a(int i, long l) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The final XOR mask is the same one initEncryptedStrings applies to cipherSeed, so both
        // derive key bytes from a seed in the same way.
        long seed = l ^ 42L ^ 0x97ba2bd39982d7b9L;
        // Decryption happens only on the first request for index i; later calls return the cached
        // plaintext.
        if (decryptedStrings[i] == null) {
            SecretKeyFactory skf;
            Cipher cipher;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e){
                // A failure to obtain the cipher or key factory becomes an unchecked exception,
                // and the original exception is not attached.
                throw new RuntimeException(Cipher11.decodeMessage("", (byte)109, 69));
            }
            // Derive the 8-byte DES key from the seed, most significant byte first.
            byte[] key = new byte[8];
            key[0] = (byte) (seed >>> 56);
            for (int i2 = 1; i2 < 8; i2++) {
                // Shifting left by i2 bytes and then right by 56 isolates byte i2. For example, i2
                // = 1 keeps bits 48 to 55 of the seed.
                key[i2] = (byte) ((seed << (i2 * 8)) >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, skf.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));
            byte[] encrypted = Base64.getDecoder().decode(encryptedStrings[i]);
            String decrypted = new String(cipher.doFinal(encrypted), StandardCharsets.UTF_8);
            decryptedStrings[i] = decrypted;
        }
        return decryptedStrings[i];
    }

    /**
     * Ends any previous codecs first so their native zlib memory is released. level goes straight
     * to Deflater, which accepts -1 to 9.
     */
    public void configure(boolean compress, int level) {
        release();
        if (compress) {
            deflater = new Deflater(level);
        } else {
            this.inflater = new Inflater();
        }
    }

    /**
     * Consumes every readable byte of in and appends one complete deflate stream to out. finish()
     * keeps the loop running until the whole stream is emitted, and reset() lets the same Deflater
     * serve the next call.
     */
    public void compress(ByteBuf in, ByteBuf out) {
        if (deflater == null) {
            throw new IllegalStateException(siteMessageA(deflateTag, deflateSeedA ^ deflateSeedB));
        }

        // Copying into a heap array works whether in is heap-backed or direct.
        byte[] input = new byte[in.readableBytes()];
        in.readBytes(input);
        deflater.setInput(input);
        deflater.finish();
        while (!deflater.finished()) {
            // Each pass yields at most buffer.length bytes, so large inputs take several
            // iterations.
            int count = deflater.deflate(buffer);
            out.writeBytes(buffer, writeOffset, count);
        }
        deflater.reset();
    }

    /**
     * Feeds every readable byte of in to the Inflater and appends output to out until the stream
     * ends or all input has been consumed. Any failure, including a DataFormatException from
     * inflate, is rethrown unchanged without being declared.
     */
    public void decompress(ByteBuf in, ByteBuf out) {
        try {
            if (inflater == null) {
                throw new IllegalStateException(siteMessageB(inflateTag, inflateSeed));
            }

            byte[] input = new byte[in.readableBytes()];
            in.readBytes(input);
            inflater.setInput(input);
            while (!inflater.finished() && inflater.getTotalIn() < input.length) {
                int count = inflater.inflate(buffer);
                out.writeBytes(buffer, readOffset, count);
            }
            // Resetting readies the Inflater for the next independent packet.
            inflater.reset();
        } catch (Throwable ex) {
            throw rethrow(ex);
        }
    }

    /**
     * Calls end() on whichever codecs exist, which frees their native resources.
     */
    public void release() {
        if (deflater != null) {
            deflater.end();
        }
        if (inflater != null) {
            inflater.end();
        }
    }

    /**
     * Builds a MutableCallSite whose target is the static method named a in this class, adapted
     * with asType to the requested type. Any lookup failure becomes a RuntimeException that
     * carries the name, the type and the cause.
     */
    private static Object resolveCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(
                    lookup.findStatic(
                            PacketCompressor.class,
                            new String(new byte[]{'a'}, StandardCharsets.UTF_8),
                            MethodType.fromMethodDescriptorString(Cipher2.decodeDescriptor("", (byte)37, 68), PacketCompressor.class.getClassLoader())
                    ).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(Cipher12.decodeMessage("", (byte)37, 65) + name + ByteStringDecoder.decodeMessage("", (byte)37, 66) + type.toString(), e);
        }
    }

    /**
     * Runs from the static block. It derives its key bytes from cipherSeed exactly as a does from
     * its seed, and then stores the Base64 entries.
     */
    private static void initEncryptedStrings() {
            try {
                    cipherSeed = -5055989900553207858L;
                    long l =  cipherSeed ^ 0x97ba2bd39982d7b9L;
                    Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                    SecretKeyFactory skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                    byte[] key = new byte[8];

                    key[0] = (byte)(l >>> 56);
                    for (int i = 1; i < 8; i++) {
                            key[i] = (byte) ((l << (i * 8)) >>> 56);
                    }

                    cipher.init(2, skf.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));
                    int count = 1;
                    for (int index = 0; index < count; index++) {
                            switch (index) {
                                    case 0:
                                        encryptedStrings[0] = Cipher3.decodeData("", (byte)123, 68);
                                        encryptedStrings[1] = Cipher13.decodeData("", (byte)123, 66);
                                        break;
                                    case 1:
                                        encryptedStrings[0] = ProtocolTextDecoder.decodeData("", (byte)123, 66);
                                        encryptedStrings[1] = Cipher8.decodeData("", (byte)123, 70);
                                        break;
                                    case 2:
                                        encryptedStrings[0] = Cipher5.decodeData("", (byte)123, 70);
                                        break;
                                    case 4:
                                        encryptedStrings[0] = Cipher11.decodeData("", (byte)123, 70);
                                        break;
                                    default:
                                        break;
                            }
                    }
            } catch (Throwable ex) {
                    // An exception here escapes class initialization, so the JVM wraps it in
                    // ExceptionInInitializerError.
                    throw rethrow(ex);
            }
    }

    /**
     * The cast to T is erased, so t is thrown exactly as it is, even when checked. The return type
     * lets callers write throw rethrow(ex) and satisfy flow analysis.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T)t;
    }

    /**
     * Holds either a linked value or the LinkageError raised while linking it, so a failure is
     * remembered and thrown again on every later use.
     */
    private final static class CallSiteCache {
        final Object value;
        final LinkageError error;
        /**
         * Slot 0 holds the call site used by siteMessageA, slot 1 the bootstrap handle, and slot 2
         * the call site used by siteMessageB.
         */
        final static AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(3);

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCache keep(int i, Object value, LinkageError error) {
            // compareAndSet only fills an empty slot, so when threads race the first entry wins
            // and every caller gets that same entry back.
            cells.compareAndSet(i, null, new CallSiteCache(value, error));
            return cells.get(i);
        }

        Object get() {
            if (this.error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Accepts only a handle shaped like a bootstrap method, meaning at least two parameters
         * with Lookup first. It invokes the handle with args and passes the result through an
         * identity handle of the Class in args[2], which casts the result or fails.
         */
        static Object constant(MethodHandle bsm, Object... args) {
            try {
                if (bsm.type().parameterCount() < 2 || !bsm.type().parameterType(0).equals(MethodHandles.Lookup.class)) {
                    throw new BootstrapMethodError();
                }
                Class<?> constantType = (Class<?>) args[2];
                return MethodHandles.identity(constantType).invoke(bsm.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Invokes the bootstrap handle and accepts the result only if it is a CallSite whose
         * target type equals args[2], the requested MethodType. Errors pass through unchanged, and
         * other throwables become BootstrapMethodError.
         */
        static Object site(MethodHandle bsm, Object... args) {
            try {
                Object site = bsm.invokeWithArguments(args);
                if (site instanceof CallSite) {
                    if (!((CallSite) site).getTarget().type().equals(args[2])) {
                        throw new WrongMethodTypeException();
                    }
                    return site;
                } else {
                    throw new ClassCastException();
                }
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T)t;
        }

        /**
         * A LinkageError cause is reused as it is. Otherwise IllegalAccessException maps to
         * IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException to
         * NoSuchFieldError, and anything else to IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException ex) {
            LinkageError error;
            if ((ex.getCause() instanceof LinkageError)) {
                error = (LinkageError)ex.getCause();
            } else {
                error = (new IncompatibleClassChangeError(ex.getMessage()));
                if (ex instanceof IllegalAccessException) {
                    error = new IllegalAccessError(ex.getMessage());
                }
                if (ex instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(ex.getMessage());
                }
                if (ex instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(ex.getMessage());
                }
                // The new error's cause is the exception's own cause when it has one, otherwise
                // the exception itself.
                Throwable cause = ex;
                if (ex.getCause() != null) {
                    cause =  ex.getCause();
                }

                error.initCause(cause);
            }

            return error;
        }
    }

    /**
     * (int, long) returning String matches the signature of a and the way both siteMessage methods
     * invoke their targets.
     */
    private static MethodType messageType() {
        Class<?>[] ptypes = {int.class,long.class};
        return MethodType.methodType(String.class, ptypes);
    }

    /**
     * Links the call site in slot 0 on first use, caching either the site or its LinkageError, and
     * then calls its target with key and seed.
     */
    private static String siteMessageA(int key, long seed){
        CallSiteCache cache = CallSiteCache.cells.get(0);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", messageType()), null);
            } catch (LinkageError le) {
                cache = CallSiteCache.keep(0, null, le);
            }
        }

        try {
            // invokeExact requires the call's type to be exactly (int, long)String, which the
            // parameter types and the String cast supply.
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    /**
     * Slot 1 caches the looked-up handle. A reflective failure is converted through failure and
     * cached, so later calls throw the same error.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCache cache = CallSiteCache.cells.get(1);
        if (cache == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodType rebootstrapType = bootstrapType();
                cache = CallSiteCache.keep(1, lookup.findStatic(PacketCompressor.class, "", rebootstrapType), null);
            } catch (ReflectiveOperationException roe) {
                cache = CallSiteCache.keep(1, null, CallSiteCache.failure(roe));
            } catch (LinkageError le) {
                cache = CallSiteCache.keep(1, null, le);
            }
        }
        return (MethodHandle) cache.get();
    }

    /**
     * (Lookup, String, MethodType) returning Object is the parameter shape that resolveCallSite
     * has.
     */
    private static MethodType bootstrapType() {
        Class<?>[] bootstrapTypes = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, bootstrapTypes);
    }

    /**
     * Same as siteMessageA but uses slot 2; decompress calls it when no Inflater is configured.
     */
    private static String siteMessageB(int key,long seed){
        CallSiteCache cache = CallSiteCache.cells.get(2);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", messageType()), null);
            } catch (LinkageError le) {
                cache = CallSiteCache.keep(2, null, le);
            }
        }

        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }
}
