/*
 * Encrypts or decrypts whole packet buffers with one javax.crypto Cipher built in the constructor
 * from a caller-supplied key and IV. transform writes into a new heap buffer, and transformInto
 * appends to an existing buffer through a shared scratch array. The key algorithm name and the
 * transformation are not literals. The constructor gets them from algorithmName and
 * transformationName, which link a MutableCallSite through the bootstrap c to a. a DES-decrypts
 * the entries of encodedStrings that the static initializer filled, then caches them.
 * CallSiteCache keeps the first stored linking result, success or failure, in three cells and
 * reuses it, while rethrow and pass let checked exceptions escape unwrapped.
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

public class DesCipherCodec implements PacketCipher {

    /**
     * Evaluates to 1, the value of Cipher.ENCRYPT_MODE. decryptMode below evaluates to 2,
     * Cipher.DECRYPT_MODE: int shifts use only the low five bits, so 39 becomes 7 and -39 becomes
     * 25, giving 256>>>7 = 2 and 256<<25, which overflows to 0.
     */
    private static final int encryptMode = Integer.reverse(Integer.MIN_VALUE);

    private static final int decryptMode = 256 >>> 39 | 256 << -39;

    /**
     * Evaluates to 0, and keyIndexMask evaluates to -1, so the constructor passes 0 & -1 = 0 to
     * algorithmName, which selects slot 0.
     */
    private static final int keyIndex = 0 >>> 250 | 0 << ~250 + 1;

    private static final int keyIndexMask = Integer.reverse(-1);

    private static final long keySeed = Long.reverse(2623419682610862528L);

    /**
     * Evaluates to 1, so transformationName selects slot 1; its seed is transformationSeed ^
     * transformationMask.
     */
    private static final int transformationIndex = Integer.reverse(Integer.MIN_VALUE);

    private static final long transformationSeed = Long.reverse(-835344831209678400L);

    private static final long transformationMask = Long.reverse(-3458764513820540928L);

    private static final int outputOffset = Integer.reverse(0);

    private static final int inputOffset = Integer.reverse(0);

    private static final int heapInputOffset = (0 >>> 156 | 0 << ~156 + 1) & ~0;

    /**
     * Integer.reverse moves bit 30 to bit 1, so both counts are 2 and each string array has only
     * slots 0 and 1.
     */
    private static final int decodedCount = Integer.reverse(1073741824);

    private static final int encodedCount = Integer.reverse(1073741824);

    /**
     * Lazily filled plaintext cache with one slot per encodedStrings entry; a null slot means it
     * has not been decrypted yet.
     */
    private static final String[] decodedStrings = new String[decodedCount];

    private static final String[] encodedStrings = new String[encodedCount];

    private static long stringKey;

    /**
     * Initialized once in the constructor; per the JCE contract each doFinal returns it to that
     * initialized state, so every packet is processed on its own with the same key and IV.
     */
    private final Cipher cipher;

    static {
        initStrings();
    }

    @Override
    public ByteBuf transform(ByteBufAllocator allocator, ByteBuf in) {
        try {
            // Captured before reading because it bounds both the doFinal input range and the
            // output size; getOutputSize allows for padding.
            int length = in.readableBytes();
            byte[] input = ByteBufCodec.readIntoScratch(in);
            // A heap buffer is needed because doFinal writes straight into its backing array
            // through array() and arrayOffset().
            ByteBuf out = allocator.heapBuffer(this.cipher.getOutputSize(length));
            // doFinal returns the byte count it actually produced, which becomes the writer index;
            // this can be below the allocated size, for example when decryption strips padding.
            out.writerIndex(this.cipher.doFinal(input, heapInputOffset, length, out.array(), out.arrayOffset()));
            return out;
        } catch (Throwable thrown) {
            // rethrow lets checked cipher exceptions such as BadPaddingException leave a method
            // that declares none, without wrapping them.
            throw rethrow(thrown);
        }
    }

    private static void initStrings() {
        try {
            stringKey = 259963455610689071L;
            // XORs with the same constant that a applies to its seed; the 64-bit result supplies
            // the DES key bytes.
            long ptr = stringKey ^ 0x17dcf8606c21446dL;
            Cipher desCipher = Cipher.getInstance(new String(new byte[]{68, 69, 83, 47, 67, 66, 67, 47, 80, 75, 67, 83, 53, 80, 97, 100, 100, 105, 110, 103}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, 83}, StandardCharsets.UTF_8));
            // Splits ptr into 8 bytes, most significant first: byte i is the top byte after
            // shifting left by 8i, so i = 1 takes bits 55 to 48.
            byte[] desKey = new byte[8];
            desKey[0] = (byte) (ptr >>> 56);
            for (int i = 1; i < 8; i++) {
                desKey[i] = (byte) (ptr << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes.
            desCipher.init(2, keyFactory.generateSecret(new DESKeySpec(desKey)), new IvParameterSpec(new byte[8]));
            // only the first case is ever reached
            for (int strId = 0; strId < 1; strId++) {
                switch (strId) {
                    case 0:
                        // Slot 0 later supplies the key algorithm name and slot 1 the
                        // transformation; a Base64-decodes and decrypts them.
                        encodedStrings[0] = EncodedStrings.decode("\u0540\u052c\u0539\u053b\u0548\u0568\u054e\u052e\u053d\u0532\u0574\u053b", (byte) 106, 67);
                        encodedStrings[1] = HiddenStrings.unscramble("\u0588\u058e\u0573\u0560\u0584\u0563\u059c\u055d\u059c\u059f\u0599\u0560\u057c\u057d\u05ab\u0597\u056d\u05b1\u057d\u059e\u058e\u05b0\u057d\u058a\u058a\u0597\u05ba\u0582\u058d\u0591\u0591\u05bc",
                                (byte) 106, 70);
                        break;
                    case 1:
                        encodedStrings[0] = CipherErrors.decode("\u0544\u0535\u054d\u0567\u056a\u053a\u0551\u0545\u0554\u0554\u054a\u053b", (byte) 106, 67);
                        encodedStrings[1] = MaskedStrings.decode("\u0555\u055b\u0540\u052d\u0551\u0530\u0569\u052a\u0569\u056c\u0566\u052d\u0549\u054a\u0578\u0564\u053a\u057e\u054a\u056b\u055b\u0574\u057e\u056f\u055a\u0585\u0578\u0570\u0570\u0558\u0562\u0556\u057f\u055b\u055c\u0548\u055a\u057b\u056f\u0572\u055d\u0581\u0584\u055b",
                                (byte) 106, 67);
                        break;
                    case 2:
                        encodedStrings[0] = SealedStrings.unscramble("\u0596\u058a\u057a\u0597\u05a3\u055f\u055e\u0563\u0587\u0590\u0562\u05a8\u058a\u0568\u05aa\u057b\u05a5\u056b\u058e\u059b\u059e\u05a2\u0579\u057a", (byte) 106, 70);
                        break;
                    case 4:
                        encodedStrings[0] = PackedStrings.reveal("\u0560\u055e\u0529\u052f\u055f\u054b\u053e\u055e\u0569\u052e\u0568\u0547\u0572\u056c\u0557\u0537\u0577\u0572\u054a\u0559\u055b\u057f\u0546\u0547", (byte) 106, 68);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Found by name from the bootstrap method c; decrypts and caches encodedStrings[index].
    private static String a(int index, long ptr2) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key depends on the seed the caller passes, so each slot decrypts correctly only with
        // the seed that matches it; any other seed leads doFinal to fail on padding or produce
        // wrong text.
        long keyPart = ptr2 ^ 11 ^ 0x17dcf8606c21446dL;
        Cipher desCipher;
        // Only the first call for a slot decrypts; later calls return the cached string.
        if (decodedStrings[index] == null) {
            SecretKeyFactory keyFactory;
            try {
                desCipher = Cipher.getInstance(new String(new byte[]{68, 69, 83, 47, 67, 66, 67, 47, 80, 75, 67, 83, 53, 80, 97, 100, 100, 105, 110, 103}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, 83}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Lookup failures become an unchecked RuntimeException, so this method need not
                // declare NoSuchAlgorithmException or NoSuchPaddingException.
                throw new RuntimeException(CipherErrors.unmask("\u0162\u016f\u016e\u0131\u0171\u016d\u0168\u0171\u017c\u016b\u0138\u016b\u0179\u0180\u0176\u0170\u017e\u0184\u0140\u04c5\u04c4\u04a8\u04a9\u04d1\u04d9\u04c1\u04c1", (byte) 64, 65));
            }
            byte[] desKey = new byte[8];
            desKey[0] = (byte) (keyPart >>> 56);
            for (int i = 1; i < 8; i++) {
                desKey[i] = (byte) (keyPart << i * 8 >>> 56);
            }
            desCipher.init(2, keyFactory.generateSecret(new DESKeySpec(desKey)), new IvParameterSpec(new byte[8]));
            // The stored text is Base64 of the ciphertext, and the plaintext bytes are read as
            // UTF-8.
            decodedStrings[index] = new String(desCipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    @Override
    public void transformInto(ByteBuf in, ByteBuf out) {
        try {
            int length = in.readableBytes();
            byte[] input = ByteBufCodec.readIntoScratch(in);
            // Reuses the shared scratch array as the output target and grows it only when the
            // cipher's bound for length exceeds it. The larger array is stored back so later calls
            // reuse it.
            byte[] scratch = (byte[]) ByteBufCodec.sharedScratch.get();
            int size = this.cipher.getOutputSize(length);
            if (scratch.length < size) {
                scratch = new byte[size];
                ByteBufCodec.sharedScratch.set(scratch);
            }
            // doFinal writes from offset 0 of scratch and returns its byte count; only that many
            // bytes are copied into out.
            out.writeBytes(scratch, outputOffset, this.cipher.doFinal(input, inputOffset, length, scratch));
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Bootstrap for the string call sites; found by name in bootstrapHandle() and links to a(int, long).
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // Finds a static method of this class with a descriptor decoded at run time, then
            // adapts it to the requested call-site type with asType, which throws if the types
            // cannot be converted.
            return new MutableCallSite(
                    lookup.findStatic(
                            DesCipherCodec.class,
                            new String(new byte[]{97}, StandardCharsets.UTF_8),
                            MethodType.fromMethodDescriptorString(
                                    CipherErrors.decode(
                                            "\u041c\u043e\u0440\u0420\u0444\u0463\u045b\u0471\u045d\u042c\u046a\u0460\u046e\u0468\u0431\u0456\u0478\u0477\u046f\u0475\u046f\u0444",
                                            (byte) 21,
                                            67
                                    ),
                                    DesCipherCodec.class.getClassLoader()
                            )
                    ).asType(type)
            );
        } catch (Exception e) {
            // The message carries the requested name and type, and the original failure is kept as
            // the cause.
            throw new RuntimeException(
                    new StringBuilder()
                            .append(
                                    ScrambledStrings.reveal(
                                            "\u0457\u0464\u0463\u0426\u0466\u0462\u045d\u0466\u0471\u0460\u042d\u0460\u046e\u0475\u046b\u0465\u0473\u0479\u0435\u07ba\u07b9\u079d\u079e\u07c6\u07ce\u07b6\u07b6\u0449",
                                            (byte) 21,
                                            68
                                    )
                            )
                            .append(name)
                            .append(
                                    PoolTexts.decode(
                                            "\u042e",
                                            (byte) 21,
                                            67
                                    )
                            )
                            .append(type.toString())
                            .toString(),
                    e
            );
        }
    }

    public DesCipherCodec(boolean encrypt, byte[] key, byte[] iv) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
        // The first construction triggers linking and the decryption of slots 0 and 1, because
        // both names come through the linked decoder.
        int mode = encrypt ? encryptMode : decryptMode;
        SecretKeySpec spec = new SecretKeySpec(key, algorithmName(keyIndex & keyIndexMask, keySeed));
        this.cipher = Cipher.getInstance(transformationName(transformationIndex, transformationSeed ^ transformationMask));
        this.cipher.init(mode, spec, new IvParameterSpec(iv));
    }

    /**
     * The cast to T is erased at run time, so the original Throwable is thrown unchanged; the
     * RuntimeException return type only lets callers write throw rethrow(x).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String algorithmName(int index, long seed) {
        // Cell 0 caches this method's call site, linked once with type (int, long) String. If
        // linking fails, the LinkageError is stored instead, so later calls rethrow it from get.
        CallSiteCache linked = CallSiteCache.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the static types to match the call-site type exactly, hence the
            // int and long arguments and the String cast.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 caches the handle to c; failure converts reflective lookup errors into
        // LinkageErrors so they can be cached and rethrown the same way.
        CallSiteCache linked = CallSiteCache.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(
                        1, MethodHandles.lookup().findStatic(DesCipherCodec.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteCache.keep(1, null, CallSiteCache.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decodeType() {
        Class<?>[] parameters = new Class[]{int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String transformationName(int index, long seed) {
        // Same scheme as algorithmName, but in cell 2, so each name has its own call site.
        CallSiteCache linked = CallSiteCache.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Immutable cell entry that holds either a linked value or the LinkageError that linking
     * produced.
     */
    private static final class CallSiteCache {
        static final AtomicReferenceArray<CallSiteCache> cells;
        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCache keep(int cell, Object value, LinkageError error) {
            // compareAndSet keeps only the first entry stored for a cell; a caller that lost a
            // race gets the winning entry from the following get.
            CallSiteCache.cells.compareAndSet(cell, null, new CallSiteCache(value, error));
            return CallSiteCache.cells.get(cell);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * Runs the bootstrap with (lookup, name, type) and accepts the result only if it is a
         * CallSite whose target type equals arguments[2]. Errors pass through; any other Throwable
         * becomes a BootstrapMethodError.
         */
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
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Needs a bootstrap with at least two parameters and Lookup first. Invoking identity on
         * the class in arguments[2] casts the result to that class, so a mismatch surfaces as a
         * BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    MethodHandle identity = MethodHandles.identity((Class<?>) arguments[2]);
                    Object result = bootstrap.invokeWithArguments(arguments);
                    return identity.invoke(result);
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * A LinkageError cause is reused as is. Otherwise the exception type picks the error, with
         * IncompatibleClassChangeError for any other ReflectiveOperationException, and the cause
         * chain is kept.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            } else {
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

                error.initCause(thrown.getCause() != null ? thrown.getCause() : thrown);
                return error;
            }
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }

        static {
            // Cell 0 holds algorithmName's call site, cell 1 the bootstrap handle, and cell 2
            // transformationName's call site.
            cells = new AtomicReferenceArray<>(3);
        }
    }
}
