/*
 * Encrypts and decrypts Netty buffers with one symmetric Cipher per instance, whose transformation
 * and key algorithm names are resolved at construction through lazily linked call sites. decode3
 * draws a fresh random IV, writes it into the output and then writes the ciphertext. encode reads
 * that IV back from the front of a message and decrypts the rest. Both methods re-initialise the
 * same Cipher and overwrite the same iv array on every call, so calls on one instance have to be
 * serialised. The name lookups go through the bootstrap c to a, which decrypts an entry of the
 * static encoded table once and caches the text.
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

public class CipherCodec implements ByteBufCodec3 {

    /**
     * Source of the per-message IV bytes that decode3 writes.
     */
    private final SecureRandom random;
    /**
     * Shared by encode and decode3. Every call runs init first, so the mode left behind by one
     * call never carries into the next.
     */
    private final Cipher cipher;
    private final SecretKeySpec key;
    /**
     * Reused for every message. Its length is fixed by the constructor's length argument. That
     * length is both how many random bytes decode3 writes and how many bytes encode consumes
     * before the ciphertext, so both ends must agree on it.
     */
    private final byte[] iv;

    /**
     * The key bytes are wrapped as given. Both names come from the static fields and the encoded
     * table, so the static initialiser has already run by this point. Failures from the name
     * lookups are rethrown unchanged by Linkage.pass.
     */
    public CipherCodec(SecureRandom random, byte[] key, int length) throws NoSuchAlgorithmException, NoSuchPaddingException {
        this.random = random;
        // The two static longs are combined by XOR into the key argument handed to the resolver.
        this.cipher = Cipher.getInstance(transformationName(transformationSeed, transformationMask ^ transformationKey));
        this.key = new SecretKeySpec(key, keyAlgorithmName(algorithmIndex, algorithmSeed));
        this.iv = new byte[length];
    }

    @Override
    public ByteBuf encode(ByteBufAllocator ctx, ByteBuf msg) {
        // Expects msg to hold iv.length IV bytes followed by ciphertext. Reading the IV advances
        // the reader index, so readableBytes then counts only the ciphertext. For example, a
        // 40-byte message with a 16-byte iv gives len 24. Any failure, such as a short message or
        // bad padding, is rethrown unchecked.
        try {
            msg.readBytes(iv);
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
            int len = msg.readableBytes();
            byte[] buffer = ByteBufCodec.toByteArray(msg);
            // getOutputSize is only an upper bound. Setting the writer index to the count returned
            // by doFinal trims the readable bytes to what was actually produced.
            ByteBuf out = ctx.heapBuffer(cipher.getOutputSize(len));
            // Writes straight into the backing array at arrayOffset, which is why a heap buffer is
            // requested.
            out.writerIndex(cipher.doFinal(
                    buffer, dataOffset,
                    len,
                    out.array(),
                    out.arrayOffset()
            ));
            return out;
        } catch (Throwable cause) {
            throw sneakyThrow(cause);
        }
    }

    @Override
    public void decode3(ByteBuf in, ByteBuf out) {
        // Writes a fresh random IV, then the ciphertext of every readable byte of in, giving the
        // layout that encode reads back.
        try {
            random.nextBytes(iv);
            cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
            out.writeBytes(iv);

            int len = in.readableBytes();
            byte[] input = ByteBufCodec.toByteArray(in);

            // The scratch array is replaced and stored back only when it is smaller than
            // outputSize, so later calls reuse the larger one.
            byte[] outBuffer = ByteBufCodec.sharedScratch.get();
            int outputSize = cipher.getOutputSize(len);
            if (outBuffer.length < outputSize) {
                outBuffer = new byte[outputSize];
                ByteBufCodec.sharedScratch.set(outBuffer);
            }

            // Copies only the count returned by doFinal, so leftover bytes from an earlier, longer
            // message in the scratch array are never written out.
            out.writeBytes(outBuffer, outputOffset, cipher.doFinal(
                    input, reservedIndex,
                    len,
                    outBuffer
            ));
        } catch (Throwable cause) {
            throw sneakyThrow(cause);
        }
    }

    /**
     * Integer.reverse of 0 is 0, so the transformation name is taken from index 0.
     */
    private static int transformationSeed = Integer.reverse(0);
    private static long transformationMask = Long.reverse(-4731499140490652923L);
    private static long transformationKey = Long.reverse(-576460752303423488L);

    /**
     * MIN_VALUE has only the top bit set, so reversing it gives 1, and the key algorithm name is
     * taken from index 1.
     */
    private static int algorithmIndex = Integer.reverse(Integer.MIN_VALUE);
    private static long algorithmSeed = Long.reverse(5068333648667546373L);

    /**
     * All three offsets evaluate to 0, so input and output arrays are used from their start. For
     * dataOffset, both shifts of 0 are 0 and their XOR is 0.
     */
    private static int outputOffset = Integer.reverse(0);
    private static int reservedIndex = Integer.reverse(0);
    private static int dataOffset = 0 >>> 3 ^ 0 << 7;

    /**
     * An int shift uses only the low five bits of its distance. 164 becomes 4, so 32>>>4 is 2.
     * -164 becomes 28, so 32<<28 overflows to 0. 2|0 is 2, and &~0 keeps it, giving 2 cache slots.
     */
    private static int stringCount = (32 >>> 164 | 32 << -164) & ~0;
    /**
     * Reversing 1<<30 moves the bit to position 1, giving 2 entries, one for each slot in strings.
     */
    private static int encodedCount = Integer.reverse(1073741824);

    private static String[] strings = new String[stringCount];
    private static String[] encoded = new String[encodedCount];

    /**
     * Assigned in initStrings; a derives its seed from its own argument instead.
     */
    private static long desKeySeed;

    static {
        // Runs during class initialisation, before any constructor can reach transformationName,
        // so encoded is filled first.
        initStrings();
    }

    // Bootstrap for the call sites that resolve constant strings through a(int, long).
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(CipherCodec.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringBank.decode("\u045e\u0480\u0482\u0462\u0486\u04a5\u049d\u04b3\u049f\u046e\u04ac\u04a2\u04b0\u04aa\u0473\u0498\u04ba\u04b9\u04b1\u04b7\u04b1\u0486",
                    (byte) 43, 67), CipherCodec.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            throw new RuntimeException(StringStore.decode("\u0138\u0145\u0144\u0107\u0147\u0143\u013e\u0147\u0152\u0141\u010e\u0141\u014f\u0156\u014c\u0146\u0154\u015a\u0116\u04b0\u04aa\u04a6\u04aa\u04b2\u04b2\u04ab\u04b0\u04b0\u0484\u04b2\u04b6\u04bd\u012f",
                    (byte) 43, 66) + name + StringDictionary.decode("\u010f", (byte) 43, 65)
                    + type.toString(), e);
        }
    }

    private static void initStrings() {
        // Fills the encoded table with the Base64 text that a later decrypts. A failure is
        // rethrown unchecked and so aborts class initialisation.
        try {
            desKeySeed = -6861023108176123267L;
            long seed = desKeySeed ^ 0x4aebbce5d12b57b2L;
            Cipher cipher = Cipher.getInstance(
                    new String(new byte[]{ 0x44, 0x45, 0x53, 0x2f, 0x43, 0x42, 0x43, 0x2f, 0x50, 0x4b, 0x43, 0x53, 0x35, 0x50, 0x61, 0x64, 0x64, 0x69, 0x6e, 0x67 }, StandardCharsets.UTF_8)
            );
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(
                    new String(new byte[] { 0x44, 0x45, 0x53 }, StandardCharsets.UTF_8)
            );
            // Splits seed big-endian: shifting left by 8i and then unsigned right by 56 isolates
            // byte i. For example, 0x0102030405060708 yields 01 through 08.
            byte[] bytes = new byte[8];
            bytes[0] = (byte) (seed >>> 56);
            for (int i = 1; i < 8; i++)
                bytes[i] = (byte) (seed << i * 8 >>> 56);
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(bytes)), new IvParameterSpec(new byte[8]));
            // e is 1, so the loop runs once with v equal to 0.
            for (int v = 0, e = 1; v < e; v++) {
                switch (v) {
                    case 0x0:
                        encoded[0x0] = StringArchive.decode("\u04f8\u04ff\u051c\u0520\u0543\u0535\u053f\u04fd\u0537\u053a\u04fb\u051a\u052a\u0545\u050d\u0537\u0506\u050f\u0539\u0523\u0520\u0547\u0555\u051e\u053f\u0553\u054f\u0549\u0512\u055c\u053a\u0558",
                                (byte) 10, 69);
                        encoded[0x1] = StringPool.unscramble("\u0539\u051d\u0500\u053b\u0501\u0500\u0500\u053f\u0541\u0508\u0547\u050e",
                                (byte) 10, 69);
                        break;
                    case 0x1:
                        encoded[0x0] = StringRegistry.decode("\u04f8\u04ff\u051c\u0520\u0543\u0535\u053f\u04fd\u0537\u053a\u04fb\u051a\u052a\u0545\u050d\u0537\u0506\u050f\u0539\u0523\u0520\u0542\u0524\u0548\u0541\u0517\u0548\u052e\u0517\u054c\u0531\u054f\u053e\u0561\u0539\u053a\u052f\u055f\u0546\u0563\u0566\u053e\u055f\u052e",
                                (byte) 10, 70);
                        encoded[0x1] = StringCatalog.decode("\u00e8\u010d\u00fc\u00fe\u00db\u010f\u00ef\u00db\u00ee\u0107\u00cd\u00db",
                                (byte) 10, 65);
                        break;
                    case 0x2:
                        encoded[0x0] = StringBank.decode("\u0407\u0415\u043e\u0437\u0423\u0420\u041e\u0432\u0433\u0431\u0431\u044c\u0433\u0443\u042a\u044d\u0451\u041b\u044a\u045a\u045f\u0413\u042f\u045b\u044d\u0435\u0430\u0443\u0426\u043a\u045d\u044c",
                                (byte) 10, 67);
                        break;
                    case 0x4:
                        encoded[0x0] = StringLedger.decode("\u053a\u0510\u0532\u050d\u053e\u0525\u050d\u0503\u0514\u053a\u0502\u0513\u053c\u0527\u054b\u0517\u0546\u0530\u054b\u0531\u0511\u0552\u0519\u051a",
                                (byte) 10, 70);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable cause) {
            throw sneakyThrow(cause);
        }
    }

    // Decrypts the encoded string at the given index once and caches the result.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Once a slot is cached, later calls return it without building a cipher, and the key
        // argument then has no effect.
        long seed = key ^ 0x1fL ^ 0x4aebbce5d12b57b2L;
        if (strings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(
                        new String(new byte[]{ 0x44, 0x45, 0x53, 0x2f, 0x43, 0x42, 0x43, 0x2f, 0x50, 0x4b, 0x43, 0x53, 0x35, 0x50, 0x61, 0x64, 0x64, 0x69, 0x6e, 0x67 }, StandardCharsets.UTF_8)
                );
                keyFactory = SecretKeyFactory.getInstance(
                        new String(new byte[] { 0x44, 0x45, 0x53 }, StandardCharsets.UTF_8)
                );
            } catch (Exception e) {
                throw new RuntimeException(StringPool.decode("\u013c\u0149\u0148\u010b\u014b\u0147\u0142\u014b\u0156\u0145\u0112\u0145\u0153\u015a\u0150\u014a\u0158\u015e\u011a\u04b4\u04ae\u04aa\u04ae\u04b6\u04b6\u04af\u04b4\u04b4\u0488\u04b6\u04ba\u04c1",
                        (byte) 45, 65));
            }
            byte[] bytes = new byte[8];
            bytes[0] = (byte) (seed >>> 56);
            for (int i = 1; i < 8; i++)
                bytes[i] = (byte) (seed << i * 8 >>> 56);
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(bytes)), new IvParameterSpec(new byte[8]));
            // The Base64 text is decoded, decrypted and read as UTF-8.
            strings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encoded[index])), StandardCharsets.UTF_8);
        }
        return strings[index];
    }

    /**
     * T is inferred as an unchecked type, so checked exceptions leave without a throws clause. The
     * RuntimeException return type lets callers write throw sneakyThrow(...), but the method
     * itself never returns.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Links cell 0 on first use by running the bootstrap with a lookup, a site name and the
     * (int,long)String type, then invokes the target. A LinkageError raised while linking is
     * stored, so later calls rethrow it rather than retry.
     */
    private static String transformationName(int index, long key) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptorType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs an exact type match. The int and long arguments and the String
            // cast form (int,long)String, the type that Linkage.site verified.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 holds the handle to c, or its failure converted to a LinkageError, and both name
        // lookups share it.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup()
                        .findStatic(CipherCodec.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // Must match c's parameters exactly, because findStatic matches the full type.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decryptorType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same pattern as transformationName, but with cell 2 and a different site name, so each
     * lookup gets its own call site.
     */
    private static String keyAlgorithmName(int index, long key) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", decryptorType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Lazily linked call sites and method handles, kept once per cell.
    private static final class Linkage {
        /**
         * Cell 0 holds the transformation site, cell 1 the bootstrap handle and cell 2 the key
         * algorithm site.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // Only the first Linkage stored in a cell stays. Returning cells.get rather than the
            // new object makes every racing caller use the winner.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // The stored error is rethrown on every call, so a failed link stays failed while the
            // class is loaded.
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Accepts the bootstrap result only if it is a CallSite whose target type equals the
         * requested type in arguments[2]. Errors pass through unchanged, and any other throwable
         * is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // Requires a bootstrap whose first parameter is a Lookup and which has at least
                // two parameters, then converts its result to the class in arguments[2] through an
                // identity handle.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError cause is returned as it is. Otherwise the most specific matching
            // error replaces the IncompatibleClassChangeError default, and the cause, or the
            // exception itself, is attached.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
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

        /**
         * Rethrows whatever the call-site target threw, unchanged and unchecked, just as
         * sneakyThrow does.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
