/*
 * Provides Base64 helpers for byte arrays and UTF-8 strings, and decrypts entries of a small table
 * of encoded strings on demand to build their error messages. The static initializer fills
 * encodedTable first. The private method a then decrypts one entry by index under a DES key spec
 * derived from its long argument, and caches the plain text in decodedCache. The public helpers
 * reach a only through call sites: each link method builds its site once through bootstrapHandle
 * and bootstrap, then stores it in its own slot of CallSiteLinker.cells. A linking failure is
 * stored in the same slot and rethrown on every later use.
 */
package com.prisarel.antibot;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodHandles.Lookup;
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

public final class StringCodec {

    /**
     * Each int field written as (x >>> n | x << ~n + 1) is a 32-bit right rotation of x by n,
     * because ~n + 1 equals -n and Java masks int shift counts to their low five bits. The
     * trailing & ~0 leaves the value unchanged.
     */
    private static int baseIndex = (0 >>> 189 | 0 << ~189 + 1) & ~0;
    /**
     * The long fields hold bit-reversed literals that pair up: primaryKey and tableKeyA reverse
     * the same literal, as do tableKeyB and tableKeyC, and maskBits and seedLow.
     */
    private static long maskBits = Long.reverse(5455386746288648329L);
    private static long primaryKey = Long.reverse(-1029796717124865911L);
    private static long seedLow = Long.reverse(5455386746288648329L);
    private static int seedHigh = Integer.reverse(-2147483648);
    private static long tableKeyC = Long.reverse(-5044031582654955520L);
    private static long tableKeyA = Long.reverse(-1029796717124865911L);
    private static long tableKeyB = Long.reverse(-5044031582654955520L);
    private static int tableOffset = (1024 >>> 137 | 1024 << ~137 + 1) & ~0;
    private static int offsetBits = (-1 >>> 144 | -1 << -144) & ~0;
    private static int lengthBits = (-2147483647 >>> 63 | -2147483647 << -63) & ~0;
    private static int encodedCount = Integer.reverse(536870912);
    private static int decodedCount = (1 >>> 62 | 1 << ~62 + 1) & ~0;
    /**
     * decodedCache and encodedTable are parallel by index: one index selects the encoded text in
     * encodedTable and its decrypted text in decodedCache. Any index passed to a must therefore be
     * within both arrays.
     */
    private static String[] decodedCache = new String[decodedCount];
    private static String[] encodedTable = new String[encodedCount];
    /**
     * Set only by loadEncodedTable, which runs during class initialization, before any static
     * method is called from outside the class.
     */
    private static long cipherKey;

    static {
        // Runs after the field initializers above, so the arrays already exist when
        // loadEncodedTable stores into encodedTable.
        loadEncodedTable();
    }

    // Resolved by name ("a") through the bootstrap lookup.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key used for DES is the argument XORed with both constants, key ^ 0x5d ^
        // 0xa19235a5963c587c, not the argument itself.
        key ^= 0x5d;
        key ^= 0xa19235a5963c587cL;

        // Decrypts only on the first request for an index. Later calls return the cached string
        // without touching the cipher.
        if (decodedCache[index] == null) {
            Cipher desCipher;
            SecretKeyFactory keyFactory;
            try {
                desCipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Any failure to obtain the cipher or key factory is replaced by a
                // RuntimeException, and the original exception is not kept.
                throw new RuntimeException(TextDecoder.decrypt("", (byte) 108, 66));
            }

            // Splits the 64-bit key into eight bytes, most significant first. For key
            // 0x0102030405060708, byte 0 is key >>> 56 = 0x01 and byte 1 is (key << 8) >>> 56 =
            // 0x02.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56L);

            for(int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }

            DESKeySpec desKeySpec = new DESKeySpec(keyBytes);
            SecretKey secretKey = keyFactory.generateSecret(desKeySpec);
            // Mode 2 is Cipher.DECRYPT_MODE, and the IV is a fresh 8-byte array.
            desCipher.init(2, secretKey, new IvParameterSpec(new byte[8]));
            // The table entry is Base64 text: it is decoded to cipher bytes, decrypted, and the
            // result is read as UTF-8. A null or invalid entry makes this throw, and nothing is
            // cached for that index.
            decodedCache[index] = new String(desCipher.doFinal(Base64.getDecoder().decode(encodedTable[index])), StandardCharsets.UTF_8);
        }
        return decodedCache[index];
    }

    /**
     * Bootstrap for the string-lookup call sites. It finds the static method a in this class,
     * using a descriptor produced by SignatureDecoder, and adapts it to the requested type. The
     * name argument is used only in the error message.
     */
    private static Object bootstrap(Lookup lookup, String name, MethodType type) {
        try {
            MethodHandle target = lookup.findStatic(
                    StringCodec.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(SignatureDecoder.expand("", (byte) 40, 69), StringCodec.class.getClassLoader())
            );
            // asType converts the handle to the call-site type, so the (int, long)String sites get
            // a target that their invokeExact accepts. A type that cannot be adapted makes asType
            // throw, which the catch below wraps.
            return new MutableCallSite(target.asType(type));
        } catch (Exception e) {
            // The message joins decoded text with the requested name and type, and the underlying
            // exception is kept as the cause.
            throw new RuntimeException(SymbolDecoder.decode("", (byte) 40, 65) + name + ErrorMessageDecoder.decrypt("", (byte) 40, 66) + type.toString(), e);
        }
    }

    /**
     * Fills encodedTable from the decoder classes. Any exception, checked or not, escapes
     * unwrapped through rethrowUnchecked, so class initialization fails.
     */
    private static void loadEncodedTable() {
        try {
            cipherKey = -7994708329073562225L;
            long key = cipherKey;
            key ^= 0xa19235a5963c587cL;

            Cipher desCipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));

            // Uses the same long-to-eight-bytes conversion as a, applied here to cipherKey after
            // one XOR.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56L);

            for(int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }

            DESKeySpec desKeySpec = new DESKeySpec(keyBytes);
            SecretKey secretKey = keyFactory.generateSecret(desKeySpec);
            desCipher.init(2, secretKey, new IvParameterSpec(new byte[8]));
            // The loop runs only with i = 0, so case 0 alone assigns entries. It writes indexes 0
            // through 3, so encodedTable needs at least four slots.
            for(int i = 0; i < 1; i++) {
                switch (i) {
                    case 0 -> {
                        encodedTable[0] = ChunkStringDecoder.unpack("", (byte) 12, 68);
                        encodedTable[1] = SymbolDecoder.restore("", (byte) 12, 70);
                        encodedTable[2] = DescriptorStrings.unscramble("", (byte) 12, 67);
                        encodedTable[3] = LookupStrings.decode("", (byte) 12, 65);
                    }
                    case 1 -> {
                        encodedTable[0] = ErrorMessageDecoder.expand("", (byte) 12, 69);
                        encodedTable[1] = TextDecoder.unscramble("", (byte) 12, 67);
                        encodedTable[2] = ErrorStrings.unscramble("", (byte) 12, 67);
                        encodedTable[3] = MessageDecoder.unpack("", (byte) 12, 68);
                    }
                    case 2 -> encodedTable[0] = ErrorStrings.unscramble("", (byte) 12, 67);
                    case 4 -> encodedTable[0] = CipherErrorTextDecoder.unpack("", (byte) 12, 68);
                }
            }
        } catch (Throwable error) {
            // rethrowUnchecked never returns. The throw keyword is there only to satisfy the
            // compiler.
            throw rethrowUnchecked(error);
        }
    }

    /**
     * Returns the standard Base64 text of data: bytes 0x68 0x69 ("hi") give "aGk=". A null
     * argument throws IllegalArgumentException, whose message comes from the call site in slot 0.
     */
    public static String encodeBase64(byte[] data) {
        // lengthBits & offsetBits equals lengthBits, because offsetBits is -1 rotated, which is
        // still all ones.
        if (data == null)
            throw new IllegalArgumentException(linkEncodeBase64(lengthBits & offsetBits, maskBits));
        // The encoder's output is ASCII, so building the String with the platform charset yields
        // the same characters.
        return new String(Base64.getEncoder().encode(data));
    }

    public static String decodeString(String text) {
        if (text == null)
            throw new IllegalArgumentException(linkDecodeString(baseIndex, seedLow));
        // The text's UTF-8 bytes are Base64-decoded, so "aGk=" yields 0x68 0x69. Invalid input
        // surfaces as the RuntimeException thrown by decodeBase64.
        byte[] bytes = decodeBase64(text.getBytes(StandardCharsets.UTF_8));
        // The decoded bytes are read with the platform default charset.
        return new String(bytes);
    }

    /**
     * Encodes the string's UTF-8 bytes as Base64, so "hi" becomes "aGk=". A null argument throws
     * before any encoding.
     */
    public static String encodeString(String text) {
        // primaryKey ^ tableKeyC equals the tableKeyA ^ tableKeyB used by decodeBase64, because
        // the fields pair up on identical literals.
        if (text == null)
            throw new IllegalArgumentException(linkEncodeString(tableOffset, primaryKey ^ tableKeyC));
        return encodeBase64(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Any decoding failure, including a null array or bytes outside the Base64 alphabet, becomes a
     * RuntimeException that carries the original as its cause, with a message from slot 4.
     */
    public static byte[] decodeBase64(byte[] data) {
        try {
            return Base64.getDecoder().decode(data);
        } catch (Exception ex) {
            throw new RuntimeException(linkDecodeBase64(seedHigh, tableKeyA ^ tableKeyB), ex);
        }
    }

    /**
     * Holds either one resolved value or one linkage failure per slot. Only the first stored
     * outcome is kept, so every later use returns or rethrows that same outcome.
     */
    private static final class CallSiteLinker {
        /**
         * There are five slots: 0, 2, 3 and 4 hold the call sites of the four link methods, and
         * slot 1 holds the bootstrap handle.
         */
        static final java.util.concurrent.atomic.AtomicReferenceArray<CallSiteLinker> cells =
                new java.util.concurrent.atomic.AtomicReferenceArray<>(5);

        final Object value;
        final LinkageError error;

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet fills only an empty slot. When two threads race, both return whichever
         * record was stored first, and the other result is discarded.
         */
        static CallSiteLinker keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteLinker(value, error));
            return cells.get(cell);
        }

        /**
         * Rethrows a stored failure on every call instead of retrying the resolution.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Calls the bootstrap with (lookup, name, type) and accepts the result only if it is a
         * CallSite whose target type equals the requested type in args[2]. Errors pass through
         * unchanged, and any other throwable is wrapped in BootstrapMethodError.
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
            } catch (Error error) {
                throw error;
            } catch (Throwable error) {
                throw new BootstrapMethodError(error);
            }
        }

        /**
         * The bootstrap must have at least two parameters with a Lookup first. Its result is
         * passed through an identity handle for the class in args[2], which casts it to that
         * class. A failed cast is wrapped in BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable error) {
                throw new BootstrapMethodError(error);
            }
        }

        /**
         * Maps a reflective exception to a LinkageError. An existing LinkageError cause is
         * returned as is. Otherwise IllegalAccessException becomes IllegalAccessError,
         * NoSuchMethodException becomes NoSuchMethodError, NoSuchFieldException becomes
         * NoSuchFieldError, and anything else becomes IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException error) {
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError) error.getCause();
            }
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
            // The new error's cause is the original cause when there is one, and otherwise the
            // reflective exception itself.
            linkage.initCause(error.getCause() == null ? error : error.getCause());
            return linkage;
        }

        /**
         * Erasure makes the cast unchecked, so any throwable, checked ones included, leaves
         * unchanged. The RuntimeException return type lets callers write throw pass(e).
         */
        static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
            throw (T) error;
        }
    }

    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable error) throws T {
        throw (T) error;
    }

    /**
     * Looks up the bootstrap method handle once and caches it, or its failure, in slot 1.
     * Reflective lookup errors are turned into LinkageErrors by failure before they are stored.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinker linker = CallSiteLinker.cells.get(1);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(
                        1,
                        MethodHandles.lookup().findStatic(
                                StringCodec.class,
                                "",
                                bootstrapType()
                        ),
                        null);
            } catch (ReflectiveOperationException error) {
                linker = CallSiteLinker.keep(1, null, CallSiteLinker.failure(error));
            } catch (LinkageError error) {
                linker = CallSiteLinker.keep(1, null, error);
            }
        }
        // Throws the stored LinkageError if the lookup failed.
        return (MethodHandle) linker.get();
    }

    /**
     * Builds (Lookup, String, MethodType)Object, the shape of bootstrap above.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class<?>[]{Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Builds (int, long)String, the shape of a and of every link call; invokeExact needs this type
     * to match exactly.
     */
    private static MethodType stringLookupType() {
        Class<?>[] parameters = new Class<?>[]{int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Builds the call site in slot 0 on first use, then invokes its target with index and key to
     * get the message for encodeBase64's null-argument error.
     */
    private static String linkEncodeBase64(int index, long key) {
        CallSiteLinker linker = CallSiteLinker.cells.get(0);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(
                        0,
                        CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringLookupType()),
                        null);
            } catch (LinkageError error) {
                linker = CallSiteLinker.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the static types at this call to be exactly (int, long)String,
            // which the (String) cast and the int and long parameters provide.
            return (String) ((CallSite) linker.get()).getTarget().invokeExact(index, key);
        } catch (Throwable error) {
            // pass rethrows the target's exception unchanged, so a cipher or decoding failure
            // inside a reaches the caller as that exception.
            throw CallSiteLinker.pass(error);
        }
    }

    /**
     * Same steps as linkEncodeBase64, using slot 2 for decodeString's message.
     */
    private static String linkDecodeString(int index, long key) {
        CallSiteLinker linker = CallSiteLinker.cells.get(2);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(
                        2,
                        CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringLookupType()),
                        null);
            } catch (LinkageError error) {
                linker = CallSiteLinker.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linker.get()).getTarget().invokeExact(index, key);
        } catch (Throwable error) {
            throw CallSiteLinker.pass(error);
        }
    }

    /**
     * Same steps again, using slot 3 for encodeString's message.
     */
    private static String linkEncodeString(int index, long key) {
        CallSiteLinker linker = CallSiteLinker.cells.get(3);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(
                        3,
                        CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringLookupType()),
                        null);
            } catch (LinkageError error) {
                linker = CallSiteLinker.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linker.get()).getTarget().invokeExact(index, key);
        } catch (Throwable error) {
            throw CallSiteLinker.pass(error);
        }
    }

    /**
     * Uses slot 4 for decodeBase64's message. Once a LinkageError is stored here, every later
     * decoding failure throws that error instead of the RuntimeException.
     */
    private static String linkDecodeBase64(int index, long key) {
        CallSiteLinker linker = CallSiteLinker.cells.get(4);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(
                        4,
                        CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringLookupType()),
                        null);
            } catch (LinkageError error) {
                linker = CallSiteLinker.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linker.get()).getTarget().invokeExact(index, key);
        } catch (Throwable error) {
            throw CallSiteLinker.pass(error);
        }
    }
}
