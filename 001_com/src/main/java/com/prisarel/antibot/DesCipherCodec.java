/*
 * Encrypts or decrypts whole packet buffers with a JCE Cipher that is set up once per codec from a
 * caller-supplied key and IV. The key-spec algorithm name and the cipher transformation are not
 * literals: they come from a two-entry table of Base64 ciphertexts, which the static initializer
 * fills and the private decryptor decrypts on first use and caches. Those lookups go through
 * lazily built method-handle call sites, which CallSiteCache stores in three atomic cells. The
 * static initializer must finish before any constructor runs. encode writes into a fresh heap
 * buffer, and decode3 writes through a shared scratch array into the caller's buffer.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.charset.StandardCharsets;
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
import javax.crypto.spec.SecretKeySpec;

/**
 * Each instance holds one initialised Cipher, used by every encode and decode3 call, so calls on
 * the same instance share its state.
 */
public class DesCipherCodec implements PacketCodec2 {

    private static int encodedCount;
    private static int decryptMode;
    private static int encryptMode = Integer.reverse(Integer.MIN_VALUE);
    private static long keyAlgorithmKey;
    private static int outputOffset;
    private static int transformationIndex;
    private static int cacheSize;
    private static long transformationKey;
    private static int decodeInputOffset;
    private static long seed;
    private static int keyAlgorithmIndex;
    /**
     * Holds the decrypted text for each table index; a slot stays null until its first lookup
     * fills it.
     */
    private static String[] cache;
    private final Cipher entry;
    private static int encodeInputOffset;
    /**
     * Holds the Base64 ciphertext for each index that the decryptor reads; it is filled by
     * loadStrings.
     */
    private static String[] encodedStrings;

    static {
        // Rotating 2^27 right by 122 mod 32 = 26 bits gives 2, the value Cipher.init takes as
        // decrypt mode. encryptMode is reverse(0x80000000) = 1, the encrypt mode.
        decryptMode = (134217728 >>> 122 | 134217728 << ~122 + 1) & ~0;
        keyAlgorithmIndex = (0 >>> 33 | 0 << ~33 + 1) & ~0;
        keyAlgorithmKey = Long.reverse(-5765280366900337242L);
        transformationIndex = Integer.reverse(Integer.MIN_VALUE);
        transformationKey = Long.reverse(-5765280366900337242L);
        outputOffset = Integer.reverse(0);
        decodeInputOffset = 0 >>> 182 | 0 << -182;
        encodeInputOffset = Integer.reverse(0);
        // 64 rotated right by 69 mod 32 = 5 bits gives 2, and encodedCount reverses 2^30 to 2.
        // Both tables therefore have two slots, matching indices 0 and 1 used below.
        cacheSize = (64 >>> 69 | 64 << -69) & ~0;
        encodedCount = Integer.reverse(1073741824);
        cache = new String[cacheSize];
        encodedStrings = new String[encodedCount];
        // This must come after both arrays are allocated, because loadStrings writes into
        // encodedStrings.
        loadStrings();
    }

    public DesCipherCodec(boolean encrypt, byte[] key, byte[] iv)
        throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
        // A true flag selects mode 1 (encrypt); false selects mode 2 (decrypt).
        int mode = encrypt ? encryptMode : decryptMode;

        // The first call links call-site cell 0 and decrypts table entry 0 to get the key
        // algorithm name. Later codecs reuse the cached site and the cached string.
        SecretKeySpec spec = new SecretKeySpec(key, keyAlgorithmName(keyAlgorithmIndex, keyAlgorithmKey));
        // Table entry 1 (transformationIndex evaluates to 1) supplies the transformation name. The
        // same iv is given to init, and doFinal returns the cipher to this initialised state, so
        // every packet starts from it.
        this.entry = Cipher.getInstance(transformationName(transformationIndex, transformationKey));
        this.entry.init(mode, spec, new IvParameterSpec(iv));
    }

    @Override
    public ByteBuf encode(ByteBufAllocator alloc, ByteBuf in) {
        try {
            int readable = in.readableBytes();
            // The array is read from offset encodeInputOffset (0) for exactly readable bytes, so
            // only that prefix matters.
            byte[] input = CompressionWrapper.copyToThreadBuffer(in);
            // getOutputSize is an upper bound that allows for padding. The writer index below is
            // set from the count doFinal actually wrote.
            int outputSize = this.entry.getOutputSize(readable);
            // A heap buffer is requested so array() is available. Writing at arrayOffset() is
            // needed because a pooled heap buffer can start partway into a shared array.
            ByteBuf buf = alloc.heapBuffer(outputSize);
            buf.writerIndex(this.entry.doFinal(input, encodeInputOffset, readable, buf.array(), buf.arrayOffset()));
            return buf;
        } catch (Throwable thrown) {
            // Crypto failures are rethrown unwrapped even though encode declares no checked
            // exceptions.
            throw sneakyThrow(thrown);
        }
    }

    // Decrypts the string table entry at the given index once and caches it
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is mixed with 9 and a fixed constant to form the 64-bit DES key
        // material. loadStrings mixes its seed with the same constant but without the 9.
        long desKey = key ^ 9L ^ 0x57509e84c4e92b21L;
        if (cache[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{(byte)(59 + 9), (byte)(48 + 21), (byte)(10 + 73), (byte)(28 + 19), (byte)67, (byte)(3 + 63), (byte)(46 + 21), (byte)47, (byte)(40 + 40), (byte)(32 + 43), (byte)(18 + 49), (byte)(49 + 34), (byte)(24 + 29), (byte)(13 + 67), (byte)(36 + 61), (byte)(6 + 94), (byte)(76 + 24), (byte)(84 + 21), (byte)(106 + 4), (byte)(10 + 93)}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{(byte)(68), (byte)69, (byte)(24 + 59)}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(ErrorText.decode("\u056c\u0579\u0578\u053b\u057b\u0577\u0572\u057b\u0586\u0575\u0542\u0575\u0583\u058a\u0580\u057a\u0588\u058e\u054a\u08e4\u08de\u08da\u08de\u08e6\u08e6\u08df\u08e4\u08e4\u08b8\u08e6\u08ea\u08f1",
                        (byte) 77, 69));
            }
            byte[] keyBytes = new byte[8];
            // The key bytes are laid out big-endian. Byte i is obtained by shifting left i*8 bits
            // to drop the higher bytes, then unsigned-shifting right 56; for i = 1 this keeps bits
            // 55..48.
            keyBytes[0] = (byte)((int)(desKey >>> 56));
            int length = 8;


            for(int i = 1; i < length; ++i) {
                keyBytes[i] = (byte)((int)(desKey << i * 8 >>> 56));
            }

            // Mode 2 is decrypt, and the IV is eight zero bytes.
            cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The stored text is Base64-decoded, decrypted and read as UTF-8. No lock is taken, so
            // concurrent first calls may each compute and store the same string.
            cache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }

        return cache[index];
    }

    @Override
    public void decode3(ByteBuf buf, ByteBuf out) {
        try {
            int readable = buf.readableBytes();
            byte[] input = CompressionWrapper.copyToThreadBuffer(buf);
            // Decrypted output goes into a scratch array shared through
            // CompressionWrapper.sharedCache rather than a new allocation per packet.
            byte[] bs = (byte[]) CompressionWrapper.sharedCache.get();
            int expected = this.entry.getOutputSize(readable);
            // If the scratch array is smaller than the worst-case output size, a larger one
            // replaces it. It is stored back so later calls reuse the grown array.
            if (bs.length < expected) {
                bs = new byte[expected];
                CompressionWrapper.sharedCache.set(bs);
            }
            // Only the number of bytes doFinal reports, starting at outputOffset (0), is copied
            // into out, so stale bytes beyond it in the scratch array never reach the caller.
            out.writeBytes(bs, outputOffset, this.entry.doFinal(input, decodeInputOffset, readable, bs));
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Bootstrap method: links a call site to the static string decryptor "a"
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // asType adapts the found handle to the type the call site asked for.
            // CallSiteCache.site then checks that the resulting target type equals that requested
            // type.
            return new MutableCallSite(lookup.findStatic(
                DesCipherCodec.class,
                new String(new byte[]{(byte)(96 + 1)}, StandardCharsets.UTF_8),
                MethodType.fromMethodDescriptorString(
                    DescriptorText.decode("\u0525\u0547\u0549\u0529\u054d\u056c\u0564\u057a\u0566\u0535\u0573\u0569\u0577\u0571\u053a\u055f\u0581\u0580\u0578\u057e\u0578\u054d",
                        (byte) 65, 70),
                    DesCipherCodec.class.getClassLoader()))
                .asType(type));
        } catch (Exception e) {
            // The failure message appends the requested name and type so a failed link can be
            // traced to its call site.
            throw new RuntimeException(BootstrapErrorText.decode("\u04db\u04e8\u04e7\u04aa\u04ea\u04e6\u04e1\u04ea\u04f5\u04e4\u04b1\u04e4\u04f2\u04f9\u04ef\u04e9\u04f7\u04fd\u04b9\u0853\u084d\u0849\u084d\u0855\u0855\u084e\u0853\u0853\u0827\u0855\u0859\u0860\u04d2",
                    (byte) 65, 67) + name + SeparatorText.decode("\u0537", (byte) 65, 69) + type.toString(), e);
        }
    }

    private static void loadStrings() {
        try {
            // The seed is stored in a static field and XORed with the same constant the decryptor
            // uses.
            seed = 7324253955263414268L;
            long desKey = seed ^ 0x57509e84c4e92b21L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte)(53 + 15), (byte)(31 + 38), (byte)(79 + 4), (byte)(7 + 40), (byte)(58 + 9), (byte)(32 + 34), (byte)(8 + 59), (byte)(20 + 27), (byte)80, (byte)(56 + 19), (byte)(45 + 22), (byte)(32 + 51), (byte)(13 + 40), (byte)(21 + 59), (byte)(14 + 83), (byte)(38 + 62), (byte)100, (byte)(90 + 15), (byte)(44 + 66), (byte)(10 + 93)}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{(byte)(68), (byte)(18 + 51), (byte)83}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)((int)(desKey >>> 56));


            for(int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte)((int)(desKey << i * 8 >>> 56));
            }

            cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // With count 1 the loop runs only step 0, which fills both table slots.
            int count = 1;


            for(int step = 0; step < count; ++step) {
                switch (step) {
                    case 0:
                        encodedStrings[0] = PrimaryText.decode("\u0449\u044b\u0432\u0458\u045b\u040f\u0456\u042d\u041e\u0434\u043e\u0427",
                                (byte) 14, 67);
                        encodedStrings[1] = SecondaryText.decode("\u042e\u0441\u0442\u043b\u0415\u042a\u0458\u0428\u0419\u043d\u045b\u044d\u045a\u0458\u0433\u0419\u0434\u0423\u0443\u0425\u0462\u044e\u0467\u0449\u044f\u0463\u042d\u046b\u043d\u0435\u0450\u0449",
                                (byte) 14, 68);
                        break;
                    case 1:
                        encodedStrings[0] = AlternateText.decode("\u0447\u0415\u0424\u0433\u045c\u0458\u0414\u043d\u0461\u0460\u045c\u0427",
                                (byte) 14, 68);
                        encodedStrings[1] = SecondaryText.unmask("\u00ea\u00fd\u00fe\u00f7\u00d1\u00e6\u0114\u00e4\u00d5\u00f9\u0117\u0109\u0116\u0114\u00ef\u00d5\u00f0\u00df\u00ff\u00e1\u011e\u0114\u00e2\u011a\u0127\u00e9\u00e6\u00eb\u010b\u00f1\u00eb\u00ea",
                                (byte) 14, 65);
                        break;
                    case 2:
                        encodedStrings[0] = SpareText.decode("\u00ca\u00d0\u00ed\u0105\u00f3\u00f3\u010c\u00e8\u0112\u00d3\u00d7\u00ff\u00fd\u0117\u010e\u010f\u011a\u0114\u00f8\u00f1\u0122\u0127\u00ee\u00ef",
                                (byte) 14, 65);
                        break;
                    case 4:
                        encodedStrings[0] = ReserveText.decode("\u0434\u0450\u0437\u0453\u042a\u0457\u044c\u0453\u043c\u0420\u0460\u044c\u0457\u045d\u0438\u045c\u0438\u044a\u043e\u0445\u0445\u0435\u0432\u0433",
                                (byte) 14, 67);
                        break;
                    default:
                        break;
                }
            }

        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Erasure makes the cast to T unchecked, so any Throwable, checked or not, propagates without
     * a declaration. The RuntimeException return type only lets callers write throw
     * sneakyThrow(...); the method never returns.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T)thrown;
    }

    private static String keyAlgorithmName(int index, long key) {
        // Cell 0 caches this site, cell 1 the bootstrap handle and cell 2 the transformation site.
        // A null cell means linking has not been attempted yet.
        CallSiteCache linked = CallSiteCache.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(
                    0,
                    CallSiteCache.site(
                        bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptorType()),
                    null);
            } catch (LinkageError error) {
                // A linkage failure is cached too, so every later call rethrows the same error
                // from get() instead of retrying.
                linked = CallSiteCache.keep(0, null, error);
            }
        }

        try {
            // invokeExact needs the call to match (int, long)String exactly, which is why the
            // result is cast to String at the call.
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            // Checked crypto exceptions from the decryptor pass through unchanged.
            throw CallSiteCache.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteCache linked = CallSiteCache.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(
                    1,
                    MethodHandles.lookup().findStatic(DesCipherCodec.class, "c", bootstrapType()),
                    null);
            } catch (ReflectiveOperationException error) {
                // Reflective failures are first converted to a matching LinkageError, so cell 1
                // only ever stores errors of that type.
                linked = CallSiteCache.keep(1, null, CallSiteCache.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(1, null, error);
            }
        }

        return (MethodHandle)linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decryptorType() {
        Class<?>[] parameters = new Class<?>[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, parameters);
    }

    private static String transformationName(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(
                    2,
                    CallSiteCache.site(
                        bootstrapHandle(), MethodHandles.lookup(), "\u3e83", decryptorType()),
                    null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(2, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    // Lazily linked call sites and handles, or the linkage error they failed with
    private static final class CallSiteCache {
        /**
         * The three cells are written once through compareAndSet, so racing threads all end up
         * with the first stored result.
         */
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCache keep(int cell, Object value, LinkageError error) {
            // If another thread stored a value first, this new entry is discarded and the stored
            // one is returned.
            cells.compareAndSet(cell, null, new CallSiteCache(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * The arguments are (lookup, name, type), so arguments[2] is the requested MethodType used
         * in the target check.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return made;
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // The bootstrap handle must take at least two parameters, with Lookup first. The
                // bootstrap result is then converted to the class in arguments[2] by invoking an
                // identity handle for that class.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                } else {
                    return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError already present as the cause is returned unchanged.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError)thrown.getCause();
            } else {
                // The error defaults to IncompatibleClassChangeError, and the instanceof checks
                // below replace it with a more specific error. The cause is the original
                // exception's cause, or the exception itself when it has none.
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

                error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
                return error;
            }
        }

        /**
         * This is the same unchecked rethrow as the outer sneakyThrow, so invoking a target can
         * surface checked exceptions without declaring them.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T)thrown;
        }
    }
}
