/*
 * Encrypts and decrypts byte payloads with a symmetric cipher and an IV that is either supplied by
 * the caller or stored as a prefix of the payload. The cipher transformation and key algorithm
 * names are not literals. They are fetched on every createCipher call through call sites linked
 * lazily by method handles. Each call site ends in a, which decrypts a Base64 entry of
 * encodedStrings with DES and caches the text in decodedStrings under the same index. The static
 * initializer must run in its order: allocate both tables, fill encodedStrings, then link TOKEN.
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
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class StringCipher2 {
    /**
     * Holds the text decoded for slot tagId (2), computed last during class initialization.
     */
    private static final String TOKEN;
    /**
     * This is the cache that a fills, one slot for each id in encodedStrings.
     */
    private static String[] decodedStrings;
    private static String[] encodedStrings;
    private static long keyHigh;
    private static long keyLow;
    private static int tagId;
    /**
     * Mixed into the DES key only in a, not in initEncodedStrings.
     */
    private static final int xor = 0x7c;
    private static int transformationId;
    private static long transformationKey;
    private static int algorithmId;
    private static long algorithmKey;
    private static int decodedSlots;
    private static int encodedSlots;
    private static long desSeed;
    private static int decryptMode;
    private static int encryptMode;
    private static int decryptModeB;
    private static int encryptModeB = 1;
    private static int srcOffset;
    private static int dstOffset;
    private static int srcStart;
    private static int dstStart;
    private static int inputOffset;

    /**
     * Takes the first length bytes of data as the IV and deciphers the rest, which is the layout
     * encryptPayload produces. For example, with length 16 and 48 bytes of data, bytes 0 to 15
     * become the IV and 32 bytes are deciphered starting at offset 16. Checked failures leave the
     * method undeclared through rethrow.
     */
    public static byte[] decryptPayload(byte[] data, byte[] key, int length) {
        try {
            byte[] prefix = new byte[length];
            System.arraycopy(data, srcStart, prefix, dstStart, prefix.length);
            Cipher cipher = createCipher(decryptMode, key, prefix);
            return cipher.doFinal(data, prefix.length, data.length - prefix.length);
        } catch (Throwable ex) {
            throw rethrow(ex);
        }
    }

    private static void initEncodedStrings() {
        try {
            StringCipher2.desSeed = 1751024096240018953L;
            // The key is desSeed XOR a fixed mask; a uses the same mask plus xor.
            long deskey = StringCipher2.desSeed ^ 0xeb21e1373d6c28f4L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];

            int encodedLength = 1;
            // Splits the long into 8 big-endian bytes. Shifting left by 8*i and then unsigned
            // right by 56 isolates byte i from the top. For example, 0x0102030405060708 gives the
            // bytes 01 through 08.
            keyBytes[0] = (byte) (deskey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (deskey << (8 * i) >>> 56);
            }

            DESKeySpec desKeySpec = new DESKeySpec(keyBytes);

            SecretKey secretKey = skf.generateSecret(desKeySpec);

            cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(new byte[8]));

            // encodedLength is 1, so only case 0 runs, and it fills exactly the three slots
            // allocated by encodedSlots.
            for (int i = 0; i < encodedLength; i++) {
                switch (i) {
                    case 0:
                        encodedStrings[0] = EntryStrings.decode("", (byte) 56, 69);
                        encodedStrings[1] = TableStrings.decode("", (byte) 56, 70);
                        encodedStrings[2] = DescriptorStrings.decode("", (byte) 56, 68);
                        break;
                    case 1:
                        encodedStrings[0] = PoolStrings.decode("", (byte) 56, 69);
                        encodedStrings[1] = ChannelStringsF.resolve("", (byte) 56, 69);
                        encodedStrings[2] = ConstantStrings.decode("", (byte) 56, 68);
                        break;
                    case 2:
                        encodedStrings[0] = LiteralStrings.decode("", (byte) 56, 65);
                        break;
                    case 4:
                        encodedStrings[0] = ResourceStrings.decode("", (byte) 56, 66);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable ex) {
            throw rethrow(ex);
        }
    }

    /**
     * The output is a fresh random prefix of length bytes, used as the IV, followed by the
     * ciphertext, sized from getOutputSize. For example, with length 16 and a cipher that reports
     * 32 output bytes for 20 input bytes, the result is 48 bytes and the ciphertext starts at
     * index 16.
     */
    public static byte[] encryptPayload(byte[] data, byte[] key, int length) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, ShortBufferException {
        byte[] prefix = SecurityUtils.randomBytes(length);
        Cipher cipher = createCipher(encryptModeB, key, prefix);
        byte[] result = new byte[prefix.length + cipher.getOutputSize(data.length)];
        System.arraycopy(prefix, srcOffset, result, dstOffset, prefix.length);
        cipher.doFinal(data, inputOffset, data.length, result, prefix.length);
        return result;
    }

    private static Cipher createCipher(int mode, byte[] key, byte[] prefix) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
        // Transformation and algorithm names come from slots 0 and 1 through separate call sites,
        // both using the same key value. A new Cipher is built on each call, so no cipher state is
        // shared between calls.
        String transformation = StringCipher2.linkTransformation(transformationId, transformationKey);
        Cipher cipher = Cipher.getInstance(transformation);
        String algorithm = StringCipher2.linkAlgorithm(algorithmId, algorithmKey);
        // The prefix is the IV, so its length must suit the transformation, or init throws
        // InvalidAlgorithmParameterException.
        cipher.init(mode, new SecretKeySpec(key, algorithm), new IvParameterSpec(prefix));
        return cipher;
    }

    /**
     * Bootstrap method that links the dynamic string call sites to the string decoding method {@code a}.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        // asType adapts the decoder handle to the requested type. This matters because
        // CallSiteLinkage.site rejects a target whose type differs from the requested MethodType.
        // A lookup failure becomes a RuntimeException that names the site and its type.
        try {
            // Reference to the string decoding method
            MethodHandle handle = lookup.findStatic(
                    StringCipher2.class,
                    new String(new byte[]{(byte) 97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorStrings.decode("", (byte) 101, 68), StringCipher2.class.getClassLoader())
            );
            // Return the linked callsite
            return new MutableCallSite(handle.asType(type));
        } catch (Exception ex) {
            throw new RuntimeException(ChannelStringsF.decrypt("", (byte) 101, 67)
                    + name
                    + MessageStrings.decode("", (byte) 101, 69)
                    + type.toString(), ex);
        }
    }

    /**
     * Lazily decrypts the encoded string at the given index and caches the result.
     */
    private static String a(int id, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key long combines the caller seed, the 0x7c constant and the same mask used in
        // initEncodedStrings.
        long deskey = seed ^ xor ^ 0xeb21e1373d6c28f4L;
        // Decode the string only once
        if (decodedStrings[id] == null) {
            Cipher cipher;
            SecretKeyFactory skf;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                throw new RuntimeException(ErrorStrings.decode("", (byte) 15, 70));
            }

            // This is the same big-endian split into an 8-byte DES key as in initEncodedStrings.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (deskey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (deskey << (8*i) >>> 56);
            }

            DESKeySpec desKeySpec = new DESKeySpec(keyBytes);

            SecretKey secretKey = skf.generateSecret(desKeySpec);

            cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(new byte[8]));
            // The stored entry is Base64 text; its deciphered bytes are read back as UTF-8.
            byte[] dst = Base64.getDecoder().decode(encodedStrings[id]);

            // Store the value in the decoded Strings cache
            decodedStrings[id] = new String(cipher.doFinal(dst), StandardCharsets.UTF_8);
        }
        // Reuse decoded String from cache
        return decodedStrings[id];
    }

    /**
     * Unlike decryptPayload, the IV is passed in separately, and the whole of data is ciphertext.
     */
    public static byte[] decryptBlock(byte[] data, byte[] key, byte[] prefix) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Cipher cipher = createCipher(decryptModeB, key, prefix);

        return cipher.doFinal(data);
    }

    public static byte[] encryptBlock(byte[] data, byte[] key, byte[] prefix) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // encryptMode is set to 1, which is Cipher.ENCRYPT_MODE, in the static initializer.
        Cipher cipher = createCipher(encryptMode, key, prefix);

        return cipher.doFinal(data);
    }

    /**
     * The cast is erased, so the original Throwable, checked or not, is thrown unwrapped. The
     * RuntimeException return type only lets callers write throw rethrow(ex); this method never
     * returns.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Cell 0 keeps the linked call site, or the LinkageError from linking, so later calls reuse it
     * or rethrow that same error. invokeExact needs the site type to be exactly (int,long)String,
     * which is what stringCallType requests and what the int, long and String cast here supply.
     */
    private static String linkToken(int id, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringCallType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, seed);
        } catch (Throwable ex) {
            // Anything thrown by the target, including the checked exceptions of a, passes through
            // unchanged.
            throw CallSiteLinkage.pass(ex);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 caches the bootstrap handle; each of the three link methods shares it.
        CallSiteLinkage cached = CallSiteLinkage.cells.get(1);
        if (cached == null) {
            try {
                cached = CallSiteLinkage.keep(1,
                        MethodHandles.lookup().findStatic(StringCipher2.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException ex) {
                // Reflective failures are turned into the matching LinkageError so they can be
                // stored and rethrown like linkage errors.
                cached = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(ex));
            } catch (LinkageError e) {
                cached = CallSiteLinkage.keep(1, null, e);
            }
        }
        return (MethodHandle) cached.get();
    }

    private static MethodType bootstrapType() {
        // Method type parameters for boot-strapping the dynamic String linkage
        Class<?>[] methodTypeParameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        // The result matches the signature of bootstrap: lookup, name and type in, Object out.
        return MethodType.methodType(Object.class, methodTypeParameters);
    }

    private static MethodType stringCallType() {
        // This must equal the declared type of a, (int,long)String, for the call sites to be
        // built.
        Class<?>[] mtParameters = {int.class, long.class};
        return MethodType.methodType(String.class, mtParameters);
    }

    /**
     * Works like linkToken but uses its own cell, 2. Callers pass id 0 to select the
     * transformation name.
     */
    private static String linkTransformation(int id, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringCallType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, seed);
        } catch (Throwable ex) {
            throw CallSiteLinkage.pass(ex);
        }
    }

    /**
     * Works like linkToken but uses cell 3. Callers pass id 1 to select the key algorithm name.
     */
    private static String linkAlgorithm(int id, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringCallType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, seed);
        } catch (Throwable ex) {
            throw CallSiteLinkage.pass(ex);
        }
    }

    /**
     * Holds either a linked value or the LinkageError raised while linking it. cells has 4 slots:
     * 0 for the token site, 1 for the bootstrap handle, 2 for the transformation site and 3 for
     * the algorithm site.
     */
    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(4);

        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int cell, Object payload, LinkageError error){
            // compareAndSet installs a value only into an empty cell, and the cell is then read
            // back. If threads race, all of them use whichever entry landed first, and a stored
            // failure stays for good.
            cells.compareAndSet(cell, null, new CallSiteLinkage(payload, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * args are lookup, name and type, in that order, so args[2] is the requested MethodType.
         * The bootstrap result must be a CallSite whose target has exactly that type. Errors pass
         * through, and any other Throwable is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)result).getTarget().type().equals(args[2])) {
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
                // The bootstrap handle must take at least two parameters and start with a Lookup,
                // or it is rejected.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // Passing the bootstrap result through identity of the class args[2] casts it to
                // that class. A mismatch surfaces as BootstrapMethodError.
                return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException ex) {
            // A LinkageError cause is returned as is. Otherwise IllegalAccessException,
            // NoSuchMethodException and NoSuchFieldException map to their Error counterparts, and
            // anything else becomes IncompatibleClassChangeError.
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError)ex.getCause();
            }
            LinkageError e = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                e = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                e = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                e = new NoSuchFieldError(ex.getMessage());
            }
            // The cause of the new error is the original exception's cause, or the original
            // exception itself when that cause is null.
            e.initCause(ex.getCause() == null ? ex : ex.getCause());
            return e;
        }

        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T)t;
        }
    }

    static {
        // All offsets are zero, so the payload methods place the IV at the very start of both the
        // array and the copy.
        srcOffset = 0;
        dstOffset = 0;
        inputOffset = 0;
        srcStart = 0;
        dstStart = 0;
        // 2 and 1 are the values of Cipher.DECRYPT_MODE and Cipher.ENCRYPT_MODE.
        decryptMode = 2;
        encryptMode = 1;
        decryptModeB = 2;
        transformationId = 0;
        transformationKey = Long.reverse(-5880415205425991144L);
        algorithmId = 1;
        algorithmKey = Long.reverse(-5880415205425991144L);
        // Three slots each, covering ids 0 (transformation), 1 (algorithm) and 2 (tagId).
        decodedSlots = 3;
        encodedSlots = 3;
        tagId = 2;
        keyHigh = Long.reverse(-8042143026563829224L);
        keyLow = Long.reverse(4467570830351532032L);
        // Both arrays must exist before initEncodedStrings writes into encodedStrings and before a
        // reads and fills the tables.
        decodedStrings = new String[decodedSlots];
        encodedStrings = new String[encodedSlots];
        initEncodedStrings();
        // This must come last because it decrypts slot 2 through the call site chain, which needs
        // the filled table. Any failure here makes class initialization fail.
        TOKEN = linkToken(tagId, keyHigh ^ keyLow);
    }
}
