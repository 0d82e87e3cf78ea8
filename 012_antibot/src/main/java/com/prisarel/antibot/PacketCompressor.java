/*
 * Compresses and decompresses Netty buffers with one java.util.zip Deflater or Inflater per
 * instance, chosen by setConfig, copying bytes through a shared 8192-byte scratch array. When the
 * needed codec is missing, the error text comes from a two-entry encrypted string table. The
 * static initializer fills encodedStrings, and the message helpers link a MutableCallSite through
 * the bootstrap c to the method a, which DES-decrypts each entry and caches it on first use.
 * CallSiteLinker keeps each linked handle, or its linkage error, in one of three atomic cells, so
 * later calls reuse the first stored result.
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
     * Decrypted text per index, filled lazily by a; a null entry means that index has not been
     * decrypted yet.
     */
    private static String[] decryptedCache;
    /**
     * Both tables hold two entries, so only indexes 0 and 1 are valid for a and for the error
     * helpers.
     */
    private static final int stringTableSize = 2;
    private static final int cacheSize = 2;
    /**
     * Seed for initStrings, XORed with the same 64-bit constant that a applies to its key argument
     * before building DES key bytes.
     */
    private static final long cipherKey = 7561058815408567039L;
    private static final int inflateErrorIndex = 0;
    private static final int deflateOffset = 0;
    private static final int inflateOffset = 0;
    /**
     * Integer.reverse of all one bits is still all one bits, so deflateErrorMask &
     * deflateErrorFlags is 1 & -1 = 1. compress therefore asks for entry 1, while decompress uses
     * inflateErrorIndex 0.
     */
    private static final int deflateErrorMask = 1;
    private static final int deflateErrorFlags = Integer.reverse(0xffffffff);
    /**
     * Both keys are Long.reverse of the same literal, so the two messages are decrypted with the
     * same key argument.
     */
    private static final long inflateErrorKey = Long.reverse(3697105982088967958L);
    private static final long deflateErrorKey = Long.reverse(3697105982088967958L);
    private static String[] encodedStrings;
    private static final int bufferSize = 8192;
    /**
     * Created by setConfig(true, level), required by compress and ended by close.
     */
    private Deflater deflater;
    /**
     * Created by setConfig(false, ...), required by decompress and ended by close.
     */
    private Inflater inflater;
    /**
     * Scratch array shared by compress and decompress, so one instance must not run both at once;
     * each deflate or inflate call fills at most 8192 bytes of it.
     */
    private final byte[] buffer = new byte[bufferSize];

    // Bootstrap for the encrypted string call sites; it is looked up by the name "c"
    // and links each site to the static method named "a".
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        // Finds a static method whose descriptor is decoded at run time, adapts it with asType to
        // the requested call-site type and wraps it in a MutableCallSite. Any failure is rethrown
        // unchecked, with the requested name and type appended to the message.
        try {
            return new MutableCallSite(lookup.findStatic(
                    PacketCompressor.class,
                    new String(
                            new byte[]{
                                    (byte) 97
                            },
                            StandardCharsets.UTF_8
                    ),
                    MethodType.fromMethodDescriptorString(
                            LiteralDecoder.decode(
                                    "\u0149\u016b\u016d\u014d\u0171\u0190\u0188\u019e\u018a\u0159\u0197\u018d\u019b\u0195\u015e\u0183\u01a5\u01a4\u019c\u01a2\u019c\u0171",
                                    (byte) 81,
                                    65
                            ),
                            PacketCompressor.class.getClassLoader()
                    )
            ).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(
                    TextDecoder.decode(
                            "\u050b\u0518\u0517\u04da\u051a\u0516\u0511\u051a\u0525\u0514\u04e1\u0514\u0522\u0529\u051f\u0519\u0527\u052d\u04e9\u0882\u0883\u087a\u087f\u0887\u0854\u0883\u0855\u0869\u088a\u0860\u085a\u0501",
                            (byte) 81,
                            68
                    ) + name + CharDecoder.decode(
                            "\u04e2",
                            (byte) 81,
                            67
                    ) + type.toString(),
                    e
            );
        }
    }

    // Decrypts and caches the string at the given index; the call site bootstrap looks this method up by name.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key argument is XORed with 51 and a fixed constant to form the 64-bit DES key, so a
        // wrong key gives unreadable text or a BadPaddingException.
        long derivedKey = (key ^ 51L) ^ 0x89b02402d4ffc713L;
        // Decryption runs only on the first request for an index; later calls return the cached
        // string without using their key.
        if (decryptedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                // If either algorithm lookup fails, the result is a RuntimeException with a fixed
                // message.
                cipher = Cipher.getInstance(
                        new String(
                                new byte[]{
                                        (byte) (64 + 4), (byte) (60 + 9), (byte) 83, (byte) (23 + 24), (byte) (53 + 14), (byte) (61 + 5), (byte) (12 + 55), (byte) (24 + 23), (byte) (62 + 18), (byte) (72 + 3), (byte) (35 + 32), (byte) (66 + 17), (byte) (5 + 48), (byte) 80, (byte) (17 + 80), (byte) (73 + 27), (byte) (46 + 54), (byte) (57 + 48), (byte) (97 + 13), (byte) (102 + 1)
                                },
                                StandardCharsets.UTF_8
                        )
                );
                keyFactory = SecretKeyFactory.getInstance(
                        new String(
                                new byte[]{
                                        (byte) (61 + 7), (byte) 69, (byte) 83
                                },
                                StandardCharsets.UTF_8
                        )
                );
            } catch (Exception e) {
                throw new RuntimeException(
                        ConstantDecoder.decode(
                                "\u0146\u0153\u0152\u0115\u0155\u0151\u014c\u0155\u0160\u014f\u011c\u014f\u015d\u0164\u015a\u0154\u0162\u0168\u0124\u04bd\u04be\u04b5\u04ba\u04c2\u048f\u04be\u0490\u04a4\u04c5\u049b\u0495",
                                (byte) 50,
                                65
                        )
                );
            }

            // Splits the key big-endian into eight bytes, where byte i is (derivedKey << 8i) >>>
            // 56. For i = 1 the left shift drops the top byte and the unsigned shift brings the
            // second byte down to bits 0 to 7; byte 0 needs no left shift.
            byte[] keyBytes = new byte[8];

            keyBytes[0] = (byte) (derivedKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (derivedKey << i * 8 >>> 56);
            }

            // Uses an eight-byte IV of zeros; the stored entry is Base64 text whose decoded bytes
            // are decrypted and read as UTF-8.
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decryptedCache[index] = new String(
                    cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])),
                    StandardCharsets.UTF_8
            );
        }

        return decryptedCache[index];
    }

    private static void initStrings() {
        try {
            // Derives the key the same way as a and prepares a cipher in decrypt mode; the table
            // entries themselves come from the decoder calls in the loop.
            long key = cipherKey ^ 0x89b02402d4ffc713L;
            Cipher cipher = Cipher.getInstance(
                    new String(new byte[]{
                            (byte) 68, (byte) (17 + 52), (byte) (74 + 9), (byte) (21 + 26), (byte) (24 + 43), (byte) (51 + 15), (byte) (6 + 61), (byte) 47, (byte) (9 + 71), (byte) (21 + 54), (byte) (25 + 42), (byte) (21 + 62), (byte) (5 + 48), (byte) (3 + 77), (byte) (75 + 22), (byte) (82 + 18), (byte) (31 + 69), (byte) (70 + 35), (byte) (42 + 68), (byte) (78 + 25)
                    }, StandardCharsets.UTF_8)
            );
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(
                    new String(
                            new byte[]{
                                    (byte) (45 + 23), (byte) (34 + 35), (byte) 83
                            },
                            StandardCharsets.UTF_8
                    )
            );
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }

            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // With count at 1 the loop runs only for index 0, and case 0 fills both encodedStrings
            // slots.
            int count = 1;
            for (int index = 0; index < count; index++) {
                switch (index) {
                    case 0:
                        encodedStrings[0] = TextDecoder.unscramble("\u058c\u055f\u0576\u0553\u0560\u0571\u0583\u059a\u0564\u0555\u0567\u056a\u058c\u0559\u055e\u0573\u055e\u0575\u0572\u057e\u0587\u0579\u0597\u059b\u0569\u05a2\u0578\u0583\u0579\u057f\u057c\u0586", (byte) 95, 70);
                        encodedStrings[1] = MessageDecoder.decode("\u052a\u0524\u054a\u050a\u0520\u0531\u0545\u0531\u050d\u0511\u0542\u050e\u0524\u0540\u0518\u0544\u0511\u0559\u052e\u055f\u051a\u051f\u0534\u0560\u0564\u0563\u051b\u055a\u051e\u0527\u0533\u055a", (byte) 95, 68);
                        break;
                    case 1:
                        encodedStrings[0] = SymbolDecoder.decode("\u058c\u055f\u0576\u0553\u0560\u0571\u0583\u059a\u0564\u0555\u0567\u056a\u058c\u0559\u055e\u0573\u055e\u0575\u0572\u057e\u0587\u0579\u05aa\u057f\u0582\u0564\u0586\u05a2\u0586\u05ab\u0587\u0588", (byte) 95, 69);
                        encodedStrings[1] = TokenDecoder.decode("\u0195\u018f\u01b5\u0175\u018b\u019c\u01b0\u019c\u0178\u017c\u01ad\u0179\u018f\u01ab\u0183\u01af\u017c\u01c4\u0199\u01ca\u0185\u01ca\u01ca\u01b8\u018b\u018d\u01c2\u0183\u01c8\u018f\u01c3\u01c3", (byte) 95, 65);
                        break;
                    case 2:
                        encodedStrings[0] = GlyphDecoder.decode("\u051d\u0503\u0524\u0520\u050c\u0508\u0546\u0547\u0527\u0551\u051d\u0546\u0542\u0551\u0557\u0558\u0544\u050e\u051a\u0551\u0555\u0528\u0525\u0526", (byte) 95, 67);
                        break;
                    case 3:
                    default:
                        break;
                    case 4:
                        encodedStrings[0] = LabelDecoder.decode("\u055e\u0566\u054d\u0596\u0557\u0568\u0590\u0554\u0585\u055b\u0592\u057e\u059c\u056f\u05a2\u0559\u0577\u0563\u0597\u057f\u0599\u0581\u056e\u056f", (byte) 95, 69);
                        break;
                }
            }
        } catch (Throwable thrown) {
            // A failure here escapes the static initializer, so the JVM raises
            // ExceptionInInitializerError and the class fails to initialize.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Ends any existing codec first so its native memory is released, then builds a Deflater at
     * the given level when compress is true, or an Inflater otherwise; Deflater rejects levels
     * outside -1 to 9.
     */
    public void setConfig(boolean compress, int level) {
        this.close();
        if (compress) {
            this.deflater = new Deflater(level);
        } else {
            this.inflater = new Inflater();
        }
    }

    public void compress(ByteBuf input, ByteBuf output) {
        // Calling compress before setConfig(true, ...) throws IllegalStateException whose message
        // is table entry 1.
        if (this.deflater == null) {
            throw new IllegalStateException(
                    deflateErrorMessage(
                            deflateErrorMask & deflateErrorFlags,
                            deflateErrorKey
                    )
            );
        } else {
            // Reads every readable byte, advancing the reader index of input, so the whole buffer
            // becomes one finished zlib stream.
            byte[] data = new byte[input.readableBytes()];
            input.readBytes(data);
            this.deflater.setInput(data);
            this.deflater.finish();

            // Drains the deflater in chunks of at most 8192 bytes; for example, 20000 bytes of
            // compressed output can arrive as 8192, 8192 and 3616.
            while (!this.deflater.finished()) {
                int length = this.deflater.deflate(this.buffer);
                output.writeBytes(this.buffer, deflateOffset, length);
            }

            // reset clears the finished state so the same Deflater can take the next packet;
            // without it, finished() would stay true and later calls would write nothing.
            this.deflater.reset();
        }
    }

    /**
     * The fields are not cleared here, so an ended codec must be replaced through setConfig before
     * it is used again.
     */
    public void close() {
        if (this.deflater != null) {
            this.deflater.end();
        }

        if (this.inflater != null) {
            this.inflater.end();
        }
    }

    public void decompress(ByteBuf input, ByteBuf output) {
        try {
            // Throws IllegalStateException with table entry 0 when no Inflater exists; the catch
            // below rethrows that, and any DataFormatException from inflate, unchecked.
            if (this.inflater == null) {
                throw new IllegalStateException(inflateErrorMessage(inflateErrorIndex, inflateErrorKey));
            } else {
                byte[] data = new byte[input.readableBytes()];
                input.readBytes(data);
                this.inflater.setInput(data);

                // getTotalIn counts from the last reset, so for a 300-byte input the loop ends
                // once 300 bytes are consumed, even if the stream has not reached its end.
                while (!this.inflater.finished() && this.inflater.getTotalIn() < data.length) {
                    output.writeBytes(this.buffer, inflateOffset, this.inflater.inflate(this.buffer));
                }

                // Resetting lets the next call start a new stream, with getTotalIn back at zero.
                this.inflater.reset();
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public PacketCompressor() {
    }

    static {
        // Both tables must exist before initStrings writes into encodedStrings.
        encodedStrings = new String[stringTableSize];
        decryptedCache = new String[cacheSize];
        initStrings();
    }

    /**
     * The unchecked cast to T lets callers rethrow checked exceptions without declaring them. The
     * RuntimeException return type only lets the call be written after throw; the method never
     * returns.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // Resolves the encrypted deflate error message through a lazily linked call site.
    private static String deflateErrorMessage(int index, long key) {
        // Cell 0 caches this call site. The first call links it through bootstrapHandle, and a
        // LinkageError is stored so that later calls rethrow that error instead of retrying.
        CallSiteLinker linked = CallSiteLinker.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the target to be exactly (int, long)String, which site has already
            // checked against decryptType.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 caches the handle to c, shared by both error helpers; if c is missing or
        // inaccessible, failure turns the exception into the matching LinkageError before it is
        // stored.
        CallSiteLinker linked = CallSiteLinker.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(1,
                        MethodHandles.lookup()
                        .findStatic(PacketCompressor.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLinker.keep(1, null, CallSiteLinker.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Must match the signature of c, (Lookup, String, MethodType)Object, or findStatic fails.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * The type both call sites must have, matching the (int, long) parameters and String result of
     * a.
     */
    private static MethodType decryptType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    // Resolves the encrypted inflate error message through a lazily linked call site.
    private static String inflateErrorMessage(int index, long key) {
        // Same scheme as deflateErrorMessage but in cell 2, so the two call sites are linked
        // independently.
        CallSiteLinker linked = CallSiteLinker.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(2, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Immutable record holding a linked value or the LinkageError from linking it; cells 0 and 2
     * hold call sites and cell 1 holds the bootstrap handle.
     */
    private static final class CallSiteLinker {
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray(3);
        final Object value;
        final LinkageError error;

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinker keep(int cell, Object value, LinkageError error) {
            // Only the first record stored in a cell survives; a thread that loses the race gets
            // the winner's record back, so every caller sees one result per cell.
            cells.compareAndSet(cell, null, new CallSiteLinker(value, error));
            return cells.get(cell);
        }

        /**
         * Rethrows the stored error on every call, so a failed link fails each later use in the
         * same way.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * Invokes the bootstrap with (lookup, name, type), where arguments[2] is the requested
         * MethodType; a result that is not a CallSite, or whose target type differs, is rejected.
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
                // Errors pass through unchanged, while any other throwable, including the
                // ClassCastException and WrongMethodTypeException above, is wrapped in
                // BootstrapMethodError.
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // Requires a bootstrap with at least two parameters, the first a Lookup; the
                // result goes through an identity handle for the class in arguments[2], which
                // casts it to that class.
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    Object made = bootstrap.invokeWithArguments(arguments);
                    return MethodHandles.identity((Class<?>) arguments[2]).invoke(made);
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException error) {
            // A cause that is already a LinkageError is returned as is.
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError) error.getCause();
            } else {
                // Maps the exception to the matching linkage error: IllegalAccessException to
                // IllegalAccessError, NoSuchMethodException to NoSuchMethodError,
                // NoSuchFieldException to NoSuchFieldError, and anything else to
                // IncompatibleClassChangeError. Each keeps the message and takes the original
                // cause as its cause, or the exception itself when there is none.
                LinkageError linkage = new IncompatibleClassChangeError(error.getMessage());
                if (error instanceof IllegalAccessException) {
                    linkage = new IllegalAccessError(error.getMessage());
                }

                if (error instanceof NoSuchMethodException) {
                    linkage = new NoSuchMethodError(error.getMessage());
                }

                if (error instanceof NoSuchFieldException) {
                    linkage = new NoSuchFieldError(error.getMessage());
                }

                ((LinkageError) linkage).initCause(error.getCause() == null ? error : error.getCause());
                return (LinkageError) linkage;
            }
        }

        /**
         * Same unchecked rethrow as sneakyThrow, used after invokeExact, whose signature declares
         * Throwable.
         */
        static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
            throw (T) error;
        }
    }
}
