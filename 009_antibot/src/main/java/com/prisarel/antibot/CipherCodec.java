/*
 * Encrypts and decrypts Netty buffers with a javax.crypto Cipher, framing each message as a fresh
 * random IV followed by the ciphertext. The constructor does not take the cipher transformation
 * and key algorithm names as literals. It asks linkStringA and linkStringB for them, and these
 * bind a MutableCallSite through the bootstrap method c to a, which decrypts and caches entries of
 * encryptedStrings. The static block fills encryptedStrings once, at class initialization, before
 * any constructor can run. CallLinkage keeps the first linked handle or linkage error for each of
 * three atomic cells.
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
import java.security.SecureRandom;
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

public class CipherCodec implements CipherCodec2 {

    /**
     * The string queries work out to 0 for the transformation and 1 for the key algorithm.
     * transformIndex is 0 | 0 = 0. keyBits is 64 >>> 70 | 64 << -70, where Java masks the shift
     * counts to 6 and 26, giving 1 | 0 = 1. If ivSize gives an IV length the transformation
     * rejects, init fails on every call.
     */
    public CipherCodec(SecureRandom random, byte[] key, int ivSize) throws NoSuchAlgorithmException, NoSuchPaddingException {
        this.random = random;
        this.cipher = Cipher.getInstance(linkStringA(transformIndex, transformSeed));
        this.keySpec = new SecretKeySpec(key, linkStringB(keyBits, keySeedHigh ^ keySeedLow));
        this.iv = new byte[ivSize];
    }

    private final SecureRandom random;
    /**
     * Reused by every call: encrypt fills it with new random bytes and decrypt overwrites it from
     * the input, so one instance must not serve two threads at once. The same holds for cipher,
     * which each call re-initializes.
     */
    private final byte[] iv;

    private final Cipher cipher;
    private final SecretKeySpec keySpec;

    /**
     * Appends to output the iv.length bytes of IV and then the ciphertext; input is read from its
     * readable region.
     */
    @Override
    public void encrypt(ByteBuf input, ByteBuf output) {
        try {
            // A new IV per message means equal plaintexts encrypt differently, and the IV is
            // written in clear so decrypt can read it back.
            this.random.nextBytes(this.iv);
            this.cipher.init(CipherCodec.encryptMode, this.keySpec, new IvParameterSpec(this.iv));
            output.writeBytes(this.iv);
            int inputLength = input.readableBytes();
            byte[] in = BufferEncoder.copyToArray(input);
            // The scratch array from BufferEncoder.threadBuffer is reused across calls and
            // replaced only when getOutputSize exceeds its length.
            byte[] out = (byte[]) BufferEncoder.threadBuffer.get();
            int outputSize = this.cipher.getOutputSize(inputLength);
            if (out.length < outputSize) {
                BufferEncoder.threadBuffer.set(out = new byte[outputSize]);
            }
            // encryptOffset and outputOffset are Integer.reverse(0) = 0, so doFinal reads in from
            // its start and only the first length bytes of the possibly larger scratch array are
            // written out.
            int length = this.cipher.doFinal(in, CipherCodec.encryptOffset, inputLength, out);
            output.writeBytes(out, CipherCodec.outputOffset, length);
        } catch (Throwable t) {
            // Checked cipher exceptions such as IllegalBlockSizeException leave undeclared through
            // sneakyThrow instead of being wrapped.
            throw sneakyThrow(t);
        }
    }

    /**
     * Expects the layout encrypt writes: iv.length bytes of IV, then ciphertext running to the end
     * of the readable bytes.
     */
    @Override
    public ByteBuf decrypt(ByteBufAllocator alloc, ByteBuf input) {
        try {
            // readBytes throws if fewer than iv.length bytes are readable, before the cipher is
            // touched.
            input.readBytes(this.iv);
            // decryptMode is Integer.reverse(1 << 30), which is 2.
            this.cipher.init(CipherCodec.decryptMode, this.keySpec, new IvParameterSpec(this.iv));
            int inputLength = input.readableBytes();
            byte[] in = BufferEncoder.copyToArray(input);
            // getOutputSize is an upper bound, so the buffer may be larger than the plaintext; it
            // must be a heap buffer because doFinal writes straight into output.array() at
            // arrayOffset.
            ByteBuf output = alloc.heapBuffer(this.cipher.getOutputSize(inputLength));
            int outputLength = this.cipher.doFinal(in, CipherCodec.decryptOffset, inputLength, output.array(), output.arrayOffset());
            // Only the count doFinal returned becomes readable, so padding removed during
            // decryption is not exposed; a 32-byte upper bound with 20 plaintext bytes leaves
            // writerIndex at 20.
            output.writerIndex(outputLength);
            return output;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // Decrypts and caches the string constant at the given index; looked up by name from the bootstrap method.
    private static String a(int query, long dummy) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // XOR with fixed constants turns the caller's seed into the 64-bit key value. A wrong seed
        // gives a wrong key, and doFinal then fails or yields wrong text.
        dummy ^= 0x4eL ^ 0xe8cd2e08e92161a9L;
        // query must be below cacheSize, which is 2; each entry is decrypted only on first use and
        // served from the cache afterwards.
        if (decryptedCache[query] == null) {
            Cipher tmpCipher;
            SecretKeyFactory tmpSecretKeyFactory;
            try {
                tmpCipher =             Cipher.getInstance(new String(new byte[] {(byte) (27 + 41), (byte) (53 + 16), (byte) (21 + 62), (byte) (43 + 4), (byte) (62 + 5), (byte) (11 + 55), (byte) (59 + 8), (byte) (30 + 17), (byte) (65 + 15), (byte) (47 + 28), 67, 83, (byte) (5 + 48), (byte) (44 + 36), (byte) (8 + 89), (byte) (28 + 72), (byte) (87 + 13), (byte) (40 + 65), (byte) (34 + 76), (byte) (36 + 67)}, StandardCharsets.UTF_8));
                tmpSecretKeyFactory =   SecretKeyFactory.getInstance(new String(new byte[] {68, (byte) (62 + 7), 83}, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                // this should never happen since these algorithms certainly exist.
                throw new RuntimeException(StringDecoderE2.decodeMessage("\u01a2\u01af\u01ae\u0171\u01b1\u01ad\u01a8\u01b1\u01bc\u01ab\u0178\u01ab\u01b9\u01c0\u01b6\u01b0\u01be\u01c4\u0180\u04f8\u0507\u050a\u051b\u050d\u050f\u04fb\u0520", (byte) 96, 65));
            }
            // Splits the long into eight bytes, most significant first. Shifting left by 8*i drops
            // the higher bytes and >>> 56 keeps byte i, so 0x0102030405060708L gives
            // {1,2,3,4,5,6,7,8}.
            byte[] keyByte = new byte[8];
            keyByte[0] = (byte) (dummy >>> 56);
            for (int i = 1; i < 8; ++i)
                keyByte[i] = (byte) (dummy << i*8 >>> 56);
            // The IV is eight zero bytes, so the result depends only on the key and the
            // Base64-decoded input.
            tmpCipher.init(Cipher.DECRYPT_MODE, tmpSecretKeyFactory.generateSecret(new DESKeySpec(keyByte)), new IvParameterSpec(new byte[8]));
            decryptedCache[query] = new String(tmpCipher.doFinal(Base64.getDecoder().decode(encryptedStrings[query])), StandardCharsets.UTF_8);
        }
        return decryptedCache[query];
    }

    private static int transformIndex = (0 >>> 146 | 0 << -146) & ~0;

    // Resolves a string constant through a lazily linked call site.
    private static String linkStringA(int query, long dummy) {
        // Cell 0 holds this call site, cell 1 the bootstrap handle and cell 2 the site for
        // linkStringB.
        CallLinkage linkage = CallLinkage.cells.get(0);
        if (linkage == null) {
            try {
                // The name argument reaches c only for its error message. stringSiteType must
                // equal the bound target's type, or site throws WrongMethodTypeException.
                linkage = CallLinkage.keep(0, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringSiteType()), null);
            } catch (LinkageError e) {
                // A linkage failure is cached too, so every later call rethrows the same error
                // through get.
                linkage = CallLinkage.keep(0, null, e);
            }
        }
        try {
            // invokeExact needs the exact type (int, long)String, which the int and long arguments
            // and the String cast provide.
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(query, dummy);
        } catch (Throwable t) {
            // Whatever the target throws, including checked exceptions from a, is rethrown
            // unwrapped.
            throw CallLinkage.pass(t);
        }
    }

    private static long transformSeed = Long.reverse(6991731680195983359L);

    private static MethodHandle bootstrapHandle()  {
        CallLinkage linkage = CallLinkage.cells.get(1);
        if (linkage == null) {
            try {
                // findStatic needs bootstrapType to match c's declared signature exactly. A
                // reflective failure is turned into a LinkageError by failure and stored.
                linkage = CallLinkage.keep(1, MethodHandles.lookup().findStatic(CipherCodec.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException cause) {
                linkage = CallLinkage.keep(1, null, CallLinkage.failure(cause));
            } catch (LinkageError e) {
                linkage = CallLinkage.keep(1, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }

    // Bootstrap method that binds a string call site to the decrypting method.
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // The target is a's handle adapted with asType to the requested type, which fails if
            // the types cannot be converted.
            return new MutableCallSite(lookup.findStatic(CipherCodec.class,
                    new String(new byte[] {97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecoderH.decode("\u00ab\u00cd\u00cf\u00af\u00d3\u00f2\u00ea\u0100\u00ec\u00bb\u00f9\u00ef\u00fd\u00f7\u00c0\u00e5\u0107\u0106\u00fe\u0104\u00fe\u00d3", (byte) 2, 66),
                            CipherCodec.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // Any lookup or adaptation failure becomes a RuntimeException whose message ends with
            // the site name and type.
            throw new RuntimeException(BootstrapMessageDecoder.decode("\u00e6\u00f3\u00f2\u00b5\u00f5\u00f1\u00ec\u00f5\u0100\u00ef\u00bc\u00ef\u00fd\u0104\u00fa\u00f4\u0102\u0108\u00c4\u043c\u044b\u044e\u045f\u0451\u0453\u043f\u0464\u00d8", (byte) 2, 66) + name
                    + MessagePartDecoder.decode("\u00bd", (byte) 2, 66)
                    + type.toString(), e);
        }
    }

    private static MethodType bootstrapType() {
        Class<?>[] params = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, params);
    }

    private static MethodType stringSiteType() {
        // Shared by both link methods and compared against each bound target's type in site.
        return MethodType.methodType(String.class, int.class, long.class);
    }

    /**
     * Assigned only in initStrings, where it is XORed with the same constant a uses.
     */
    private static long keySeed;
    /**
     * keySeedHigh ^ keySeedLow is the seed the constructor passes with the key-algorithm query.
     */
    private static long keySeedHigh = Long.reverse(1371239345237604351L);
    private static long keySeedLow = Long.reverse(8214565720323784704L);

    private static int keyBits = 64 >>> 70 | 64 << ~70 + 1;

    private static String linkStringB(int query, long dummy) {
        CallLinkage linkage = CallLinkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(2, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", stringSiteType()), null);
            } catch (LinkageError e) {
                linkage = CallLinkage.keep(2, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(query, dummy);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Holds either a linked value or the LinkageError raised while linking, for one cell of cells.
     */
    private static final class CallLinkage {
        static final java.util.concurrent.atomic.AtomicReferenceArray<CallLinkage> cells =
                new java.util.concurrent.atomic.AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        CallLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallLinkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet from null keeps only the first result. A thread that loses the race
            // discards its own and returns the stored one, so all callers see the same value or
            // error.
            cells.compareAndSet(cell, null, new CallLinkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * arguments are (lookup, name, type), so arguments[2] is the expected MethodType. Errors
         * pass unchanged, and other throwables become BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object value = bootstrap.invokeWithArguments(arguments);
                if (!(value instanceof CallSite)) {
                    throw new ClassCastException();
                }
                CallSite site = (CallSite) value;
                if (!site.getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return value;
            } catch (Error x) {
                throw x;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Rejects bootstraps without a leading Lookup or with fewer than two parameters. It then
         * passes the bootstrap result through identity of the class in arguments[2], so a result
         * of the wrong class fails with BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return java.lang.invoke.MethodHandles.identity((Class<?>) arguments[2])
                        .invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error x) {
                throw x;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException cause) {
            // A LinkageError already wrapped inside the reflective exception is returned as is.
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError) cause.getCause();
            }
            // Defaults to IncompatibleClassChangeError; the later checks replace it for access,
            // missing-method and missing-field cases.
            LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
                error = new IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(cause.getMessage());
            }
            // Records the underlying cause, or the reflective exception itself when it has none.
            error.initCause(cause.getCause() == null ? cause : cause.getCause());
            return error;
        }

        /**
         * T is inferred as RuntimeException at call sites and the erased cast never checks, so any
         * throwable escapes. The return type only lets callers write throw.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }

    /**
     * Integer.reverse(1 << 30) is 2. stringCount is 128 >>> 6 | 128 << 26 = 2 | 0 = 2 after
     * shift-count masking, so both arrays hold two entries, for queries 0 and 1.
     */
    private static int cacheSize = Integer.reverse(1073741824);
    private static int stringCount = (128 >>> 166 | 128 << ~166 + 1) & ~0;

    private static String[] decryptedCache = new String[cacheSize];

    private static String [] encryptedStrings = new String[stringCount];

    /**
     * 4 >>> 162 masks to 4 >>> 2 = 1, and 4 << -162 becomes 4 << 30, which overflows to 0, giving
     * 1, the value of Cipher.ENCRYPT_MODE.
     */
    private static int encryptMode = (4 >>> 162 | 4 << -162) & ~0;

    private static int outputOffset = Integer.reverse(0);

    private static int encryptOffset = Integer.reverse(0);

    private static int decryptMode = Integer.reverse(1073741824);

    private static int decryptOffset = Integer.reverse(0);

    private static void initStrings() {
        try {
            keySeed = -5427898744184632L;
            long key = keySeed ^ 0xe8cd2e08e92161a9L;
            Cipher tmpCipher = Cipher.getInstance(new String(new byte[] {(byte) (18 + 50), (byte) (53 + 16), (byte) (73 + 10), (byte) (5 + 42), (byte) (15 + 52), (byte) (55 + 11), (byte) (31 + 36), (byte) (40 + 7), (byte) (66 + 14), (byte) (31 + 44), 67, (byte) (35 + 48), (byte) (3 + 50), (byte) (28 + 52), 97, (byte) (75 + 25), (byte) (14 + 86), (byte) (59 + 46), (byte) (105 + 5), (byte) (93 + 10)}, StandardCharsets.UTF_8));
            SecretKeyFactory tmpSecretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[] {68, (byte) (52 + 17), (byte) (29 + 54)}, StandardCharsets.UTF_8));
            byte[] keyByte = new byte[8];
            keyByte[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; ++i)
                keyByte[i] = (byte) (key << i*8 >>> 56);
            tmpCipher.init(Cipher.DECRYPT_MODE, tmpSecretKeyFactory.generateSecret(new DESKeySpec(keyByte)), new IvParameterSpec(new byte[8]));
            // With t fixed at 1 the loop runs once, for p equal to 0, so case 0 supplies both
            // encryptedStrings entries.
            for (int p = 0, t = 1; p < t; p++) {
                switch (p) {
                    case 0: {
                        encryptedStrings[0] = StringDecoderG.decode("\u0110\u0135\u0152\u013a\u0114\u0124\u0147\u015a\u0148\u014a\u0159\u011b\u0141\u0152\u0144\u011d\u0167\u0125\u0140\u0132\u0122\u0168\u012a\u0125\u012e\u0143\u016f\u0142\u0173\u016a\u0170\u016b", (byte) 47, 66);
                        encryptedStrings[1] = StringDecoderE.decode("\u0487\u049b\u04bb\u04a6\u048a\u0479\u048f\u04c1\u04c2\u049c\u04c3\u048a", (byte) 47, 68);
                        break;
                    }
                    case 1: {
                        encryptedStrings[0] = StringDecoderI.decode("\u0475\u049a\u04b7\u049f\u0479\u0489\u04ac\u04bf\u04ad\u04af\u04be\u0480\u04a6\u04b7\u04a9\u0482\u04cc\u048a\u04a5\u0497\u0487\u04c3\u04af\u04ac\u04cc\u04b3\u04b3\u04a1\u04aa\u04b8\u04a7\u04b5", (byte) 47, 67);
                        encryptedStrings[1] = StringDecoderI.decode("\u048b\u04b7\u04a7\u04b5\u048c\u04bd\u04b7\u0482\u04b5\u0495\u04a1\u048a", (byte) 47, 67);
                        break;
                    }
                    case 2: {
                        encryptedStrings[0] = StringDecoderE2.decode("\u0553\u0565\u0556\u0537\u0520\u0521\u054b\u0549\u0543\u0559\u0528\u0543\u0526\u0547\u0541\u054d\u052c\u0547\u053e\u0548\u0570\u0577\u053e\u053f", (byte) 47, 69);
                        break;
                    }
                    case 4: {
                        encryptedStrings[0] = StringDecoderI.decode("\u0497\u0495\u0473\u0497\u049f\u048d\u0493\u04be\u048e\u049d\u0499\u048a", (byte) 47, 67);
                        break;
                    }
                    default:
                        break;
                }
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    static {
        // Java runs static initializers in source order and this block comes after every field
        // initializer, so encryptedStrings is already allocated when initStrings stores into it.
        initStrings();
    }
}
