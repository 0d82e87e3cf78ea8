/*
 * Compresses or decompresses Netty buffers with one reusable zlib Deflater or Inflater and a
 * per-instance 8192-byte scratch buffer, and setMode chooses which one before deflate or inflate
 * runs. When the needed one is absent, the error message comes from a call site built through
 * bootstrap, which links to the static method a. That method DES-decrypts a Base64 entry from a
 * two-slot table and caches the text. The static block sizes these tables and fills the encrypted
 * entries. CallSiteCache keeps each handle, call site or linkage error in three atomic slots so
 * each is resolved only once.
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

public class ZlibStringCodec {

    /**
     * This is the table index for the message deflate throws, and it is paired with the seed
     * keyLow ^ keyHigh.
     */
    private static int errorCode;
    private static long keyLow;
    private static long keyHigh;
    /**
     * This is the seed paired with index offsetMask & mask for the message inflate throws.
     */
    private static long key;
    private static int mask, offsetMask, inputOffset, outOffset, bufferSize, stringTableSize, decryptedCacheSize;

    /**
     * Both tables use the same index: one holds Base64 ciphertext and the other the decrypted
     * text, filled on first use.
     */
    private static String[] encryptedStrings, decryptedCache;
    /**
     * This is raw key material for initStringTable, XORed with a fixed constant before use.
     */
    private static long desKeyBits;

    static {
        // Each constant is derived at class load. Integer.reverse(262144) moves bit 18 to bit 13,
        // so bufferSize is 8192. Integer.reverse(1073741824) moves bit 30 to bit 1, so both table
        // sizes are 2. Integer.reverse(-1) leaves mask at -1.
        mask = Integer.reverse(-1);
        // Rotating 0 gives 0, so with mask = -1 the index inflate passes, offsetMask & mask, is 0.
        offsetMask = ((0 >>> 243) | (0 << (~(243) + 1))) & ~0;
        key = Long.reverse(-3231730053856881893L);
        outOffset = Integer.reverse(0);
        bufferSize = Integer.reverse(262144);
        // Java masks int shift counts to five bits, so 238 acts as 14. 16384 (bit 14) rotated
        // right by 14 gives 1, and the left-shift half overflows to 0, so errorCode is 1.
        errorCode = ((16384 >>> 238) | (16384 << (~(238) + 1))) & ~0;
        keyLow = Long.reverse(227034459963659035L);
        keyHigh = Long.reverse(-3458764513820540928L);
        inputOffset = (0 >>> 128) | (0 << (~(128) + 1));
        decryptedCacheSize = Integer.reverse(1073741824);
        stringTableSize = Integer.reverse(1073741824);
        decryptedCache = new String[decryptedCacheSize];
        encryptedStrings = new String[stringTableSize];
        // This must come last, because initStringTable writes into encryptedStrings, which is
        // allocated only on the line above.
        initStringTable();
    }

    /**
     * Each Deflater or Inflater call writes at most these 8192 bytes before the loop copies them
     * to the output buffer.
     */
    private final byte[] buffer = new byte[ZlibStringCodec.bufferSize];
    private Inflater inflater;
    private Deflater deflater;

    // Links call sites to the static method named "a" below.
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // The static method is matched against a descriptor read from a string, then asType
            // adapts it to the call site's type. Any failure becomes a RuntimeException naming the
            // site and its type.
            return new MutableCallSite(lookup.findStatic(ZlibStringCodec.class, new String(new byte[]{ + 97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringCipherF.unmask("", (byte) 33, 67), ZlibStringCodec.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(DecoderThree.decode("", (byte) 33, 65) + name + StringDecryptor13.reveal("", (byte) 33, 69) + type.toString(), e);
        }
    }

    /**
     * Builds a DES key from desKeyBits and sets up a cipher for decryption, then loads the
     * encrypted entries. Any Throwable, checked or not, is rethrown unwrapped and so fails the
     * static initializer.
     */
    private static void initStringTable() {
        try {
            desKeyBits = -2825982864210172736L;
            long keyBits = desKeyBits ^ 0x76ca18bac5abb022L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (keyBits >>> 56);
            // keyBits is split big-endian, where byte i is (keyBits << 8i) >>> 56. For example,
            // 0x0102030405060708 gives bytes 01 through 08.
            for (int index = 1; index < 8; ++index) {
                keyBytes[index] = (byte) (int) (keyBits << index * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int count = 1;
            // count is 1, so the loop runs only with step 0, and case 0 fills entries 0 and 1, the
            // two slots the table has.
            for (int step = 0; step < count; ++step) {
                switch (step) {
                    case 0: {
                        encryptedStrings[0] = StringDecryptor3.resolve("", (byte) 57, 68);
                        encryptedStrings[1] = CipherEntrySource.decipher("", (byte) 57, 66);
                        break;
                    }
                    case 1: {
                        encryptedStrings[0] = EncodedEntrySource.resolve("", (byte) 57, 68);
                        encryptedStrings[1] = PairedEntrySource.resolve("", (byte) 57, 68);
                        break;
                    }
                    case 2: {
                        encryptedStrings[0] = DescriptorDecoder.decipher("", (byte) 57, 66);
                        break;
                    }
                    case 4:
                        encryptedStrings[0] = SpareEntrySource.unmask("", (byte) 57, 67);
                        break;
                    default: {
                        break;
                    }
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * release ends any existing Deflater and Inflater before the one for the new mode is made.
     * level only reaches the Deflater.
     */
    public void setMode(boolean compress, int level) {
        release();
        if (compress) {
            deflater = new Deflater(level);
        } else {
            inflater = new Inflater();
        }
    }

    // Named "a" because the bootstrap method looks it up by that name.
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The DES key depends on seed, but once an index is cached, later calls return the cached
        // text whatever seed they pass.
        long keyBits = seed ^ 0xbL ^ 0x76ca18bac5abb022L;
        // An index outside 0 to 1 throws ArrayIndexOutOfBoundsException here. If decryption
        // throws, the slot stays null, so the next call tries again.
        if (decryptedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(DescriptorDecoder.decode("", (byte) 113, 65));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (keyBits >>> 56);
            // This is the same big-endian split as in initStringTable, applied to the key derived
            // from the caller's seed.
            for (int position = 1; position < 8; ++position) {
                keyBytes[position] = (byte) (int) (keyBits << position * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The entry is Base64-decoded, DES-decrypted, then read as UTF-8 before it is cached.
            decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedCache[index];
    }

    /**
     * Compresses every readable byte of input into one complete zlib stream appended to output.
     * setMode(true, level) must come first, or it throws with message entry 1.
     */
    public void deflate(ByteBuf input, ByteBuf output) {
        if (deflater == null) {
            throw new IllegalStateException(deflateMessage(errorCode, keyLow ^ keyHigh));
        }
        // Reading into this array consumes input, moving its reader index to its writer index.
        byte[] data = new byte[input.readableBytes()];
        input.readBytes(data);
        deflater.setInput(data);
        // finish marks the end of input, so the loop drains the whole compressed stream in pieces
        // of at most 8192 bytes.
        deflater.finish();
        while (!deflater.finished()) {
            int length = deflater.deflate(buffer);
            output.writeBytes(buffer, inputOffset, length);
        }
        // reset lets the same Deflater begin a new stream on the next call and keeps its level.
        deflater.reset();
    }

    /**
     * Decompresses the readable bytes of input into output. setMode(false, ...) must come first,
     * or it throws with message entry 0. Checked exceptions such as DataFormatException pass
     * through rethrow unwrapped.
     */
    public void inflate(ByteBuf input, ByteBuf output) {
        try {
            if (inflater == null) {
                throw new IllegalStateException(inflateMessage(offsetMask & mask, key));
            } else {
                byte[] data = new byte[input.readableBytes()];
                input.readBytes(data);
                inflater.setInput(data);
                // The loop stops once the stream ends or all of this call's bytes are consumed.
                // getTotalIn counts from the last reset, which is why reset follows the loop.
                while (!inflater.finished() && inflater.getTotalIn() < data.length) {
                    int length = inflater.inflate(buffer);
                    output.writeBytes(buffer, outOffset, length);
                }
                inflater.reset();
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Frees the native zlib state of whichever of the two objects exists.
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
     * Throws any Throwable unwrapped, because the cast to T is erased and checked exceptions
     * escape undeclared. The RuntimeException return type only lets callers write throw
     * rethrow(x), so the compiler sees that path end.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String deflateMessage(int index, long seed) {
        // Slot 0 holds the deflate call site. It is resolved once through the bootstrap handle in
        // slot 1, and a LinkageError is stored and rethrown on every later call.
        CallSiteCache cache = CallSiteCache.cells.get(0);
        if (cache == null) try {
            cache = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), new String(new byte[]{}, StandardCharsets.UTF_8), stringSiteType()), null);
        } catch (LinkageError error) {
            cache = CallSiteCache.keep(0, null, error);
        }
        try {
            // invokeExact needs the exact type (int, long)String, which the argument types and the
            // String cast supply.
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }


    private static MethodHandle bootstrapHandle() {
        // Slot 1 caches the bootstrap method handle. A reflective failure is turned into the
        // matching LinkageError so it can be stored like the others.
        CallSiteCache cache = CallSiteCache.cells.get(1);
        if (cache == null) try {
            cache = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(ZlibStringCodec.class, new String(new byte[]{}, StandardCharsets.UTF_8), bootstrapType()), null);
        } catch (ReflectiveOperationException error) {
            cache = CallSiteCache.keep(1, null, CallSiteCache.failure(error));
        } catch (LinkageError error) {
            cache = CallSiteCache.keep(1, null, error);
        }
        return (MethodHandle) cache.get();
    }

    /**
     * The bootstrap signature is (Lookup, String, MethodType) and returns Object.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * This call-site type is (int, long) returning String, the same shape as method a.
     */
    private static MethodType stringSiteType() {
        Class<?>[] parameters = {Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, parameters);
    }


    private static String inflateMessage(int index, long seed) {
        // Works like deflateMessage, but its call site sits in slot 2 and it shares the bootstrap
        // handle in slot 1.
        CallSiteCache cache = CallSiteCache.cells.get(2);
        if (cache == null) try {
            cache = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), new String(new byte[]{}, StandardCharsets.UTF_8), stringSiteType()), null);
        } catch (LinkageError error) {
            cache = CallSiteCache.keep(2, null, error);
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Holds either a resolved value or the LinkageError raised while resolving it.
     */
    private static final class CallSiteCache {

        /**
         * Slot 0 is the deflate call site, slot 1 the bootstrap handle and slot 2 the inflate call
         * site.
         */
        static final AtomicReferenceArray<CallSiteCache> cells
                = new AtomicReferenceArray<CallSiteCache>(3);
        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCache keep(int index, Object value, LinkageError error) {
            // compareAndSet keeps whichever entry was stored first, so threads racing on one slot
            // all get the same value or error back.
            cells.compareAndSet(index, null, new CallSiteCache(value, error));
            return cells.get(index);
        }

        /**
         * A stored error is thrown again on each call and is never retried.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Calls the bootstrap with (lookup, name, type) and checks that the result is a CallSite
         * whose target type equals args[2].
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                // The bootstrap must take at least two parameters, the first a Lookup. Its result
                // then goes through MethodHandles.identity for the class in args[2], which
                // converts it to that class.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * A LinkageError cause is returned as it is. Otherwise the exception maps to
         * IllegalAccessError, NoSuchMethodError or NoSuchFieldError, with
         * IncompatibleClassChangeError as the default.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError err = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                err = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                err = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                err = new NoSuchFieldError(e.getMessage());
            }
            // Chains the exception's own cause if it has one, or else the exception itself.
            err.initCause(e.getCause() == null ? e : e.getCause());
            return err;
        }

        /**
         * Uses the same erased-cast rethrow as rethrow, so a call-site target's exceptions come
         * out unwrapped.
         */
        static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
            throw (T) e;
        }
    }
}
