/*
 * Represents a validated, immutable server endpoint (name, port, host, credential, path and a
 * properties object), built either directly through create or by parse, which splits a text into a
 * name and an optional port. Every construction path ends in the private constructor, whose checks
 * throw IllegalArgumentException with a message produced at run time. Those messages and the split
 * pattern come from a(index, seed), which decrypts a Base64 entry of encryptedStrings with a key
 * derived from the seed and caches the text per index. The decode methods reach a through a
 * MutableCallSite made by bootstrap, and they keep each linked site, the bootstrap handle or the
 * linkage error in the shared CallSiteLinkage.cells array, so each cell is linked once.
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
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Getter;

/**
 * Lombok generates a getter for each of the six final fields and no setters; the Properties
 * reference is stored as passed in, so later changes the caller makes to it show through.
 */
@Getter
public class ServerEndpoint {

    /**
     * The server name.
     */
    private final String serverName;

    /**
     * The port, between 1 and 65535.
     */
    private final int port;

    /**
     * The host of this endpoint.
     */
    private final String host;

    /**
     * The server credential.
     */
    private final String credential;

    /**
     * The path of this endpoint.
     */
    private final String path;

    /**
     * The properties for this endpoint.
     */
    private final Properties properties;

    /**
     * Checks run in this order and the first failure throws. Name and host must be non-null and
     * non-empty, credential and path only non-null (an empty path is accepted), and properties is
     * not checked at all, so it may be null.
     */
    private ServerEndpoint(String serverName, int port, String host, String credential, String path,
            Properties properties) {
        if (serverName == null || serverName.isEmpty())
            throw new IllegalArgumentException(
                    decodeNameError(nameErrorCode, nameErrorSeed));
        // With maxPort equal to 65535, a port of 0, -1 or 70000 fails here, and the message ends
        // with the rejected number.
        if (port <= 0 || port > maxPort)
            throw new IllegalArgumentException(
                    decodePortRangeError(portErrorBase, portErrorKey ^ portErrorMask) + port);
        if (host == null || host.isEmpty()) {
            throw new IllegalArgumentException(
                    decodeHostError(hostErrorCode, hostErrorKey ^ credentialErrorKey));
        }
        if (credential == null)
            throw new IllegalArgumentException(
                    decodeCredentialError(credentialErrorCode, nameErrorMask));
        if (path == null)
            throw new IllegalArgumentException(
                    decodePathError(portMaskIndex & portMaskValue, nameErrorKey));
        this.serverName = serverName;
        this.port = port;
        this.host = host;
        this.credential = credential;
        this.path = path;
        this.properties = properties;
    }

    /**
     * Parse a input string to a new ServerEndpoint.
     *
     * @param str The input string
     * @return a new ServerEndpoint instance
     */
    public static ServerEndpoint parse(String str, String host, String credential,
            String defDataCapture, Properties properties, int defPort) {
        // The separator is a regular expression taken from message slot 5; a null str throws
        // NullPointerException here, before any validation.
        String[] split = str
                .split(decodeSplitRegex(splitIndex, splitSeed));
        int port;
        try {
            // portLimit and portIndex both evaluate to 1, so the port is read from the second part
            // only when the split yields two or more parts. A lone name falls back to defPort, and
            // any parts after the second are ignored.
            port =
                    split.length > portLimit ? Integer.parseInt(split[portIndex])
                            : defPort;
        } catch (NumberFormatException e) {
            // portSuffixIndex is also 1, so the message ends with the exact text that failed to
            // parse, for example a non-numeric second part.
            throw new IllegalArgumentException(
                    decodePortParseError(messageCode & messageMask, tagKey)
                            + split[portSuffixIndex]);
        }
        // nameIndex is 0. String.split drops trailing empty strings, so an input made only of
        // separators gives an empty array, and the whole input is then used as the name.
        // defDataCapture becomes the path.
        return create(split.length > 0 ? split[nameIndex] : str, port, host, credential, defDataCapture,
                properties);
    }

    /**
     * Skips parsing but applies exactly the same constructor checks as parse.
     */
    public static ServerEndpoint create(String serverName, int port, String host, String credential, String path,
            Properties properties) {
        return new ServerEndpoint(serverName, port, host, credential, path, properties);
    }

    /**
     * Integer.reverse mirrors the bits, so 0xFFFF0000 becomes 0x0000FFFF, which is 65535.
     */
    private final static int maxPort = Integer.reverse(-65536);

    /**
     * The int constants in this block and the next ones are the first argument of the decode
     * methods and select message slots: portErrorBase gives 1, hostErrorCode 2,
     * credentialErrorCode 3 and nameErrorCode 0. The long constants are passed through as seeds.
     */
    private final static int portErrorBase = Integer.reverse(Integer.MIN_VALUE);
    private final static long portErrorKey = Long.reverse(-318908201595112399L);
    private final static long portErrorMask = Long.reverse(-1297036692682702848L);

    private final static int hostErrorCode = Integer.reverse(1073741824);
    private final static long hostErrorKey = Long.reverse(-318908201595112399L);

    private final static long credentialErrorKey = Long.reverse(-1297036692682702848L);
    private final static int credentialErrorCode = Integer.reverse(-1073741824);
    private final static long nameErrorMask = Long.reverse(1554589243391013937L);

    /**
     * Shift distances are taken mod 32, so 512 >>> 167 is 512 >>> 7 = 4, while 512 << 25 overflows
     * to 0. ANDing with portMaskValue (-1) keeps 4, the path message slot.
     */
    private final static int portMaskIndex = 512 >>> 167 | 512 << ~167 + 1;
    private final static int portMaskValue = Integer.reverse(-1);
    private final static long nameErrorKey = Long.reverse(1554589243391013937L);
    private final static int nameErrorCode = (0 >>> 118 | 0 << -118) & ~0;
    private final static long nameErrorSeed = Long.reverse(1554589243391013937L);

    /**
     * Shifting 2621440 right by 51 mod 32 = 19 gives 5; the left shift overflows to 0. The split
     * pattern therefore lives in slot 5, and messageCode & messageMask further down evaluates to
     * 6.
     */
    private final static int splitIndex = (2621440 >>> 51 | 2621440 << ~51 + 1) & ~0;
    private final static long splitSeed = Long.reverse(1554589243391013937L);

    private final static int portLimit = Integer.reverse(Integer.MIN_VALUE);
    private final static int portIndex = (4096 >>> 108 | 4096 << -108) & ~0;
    private final static int messageCode = 48 >>> 131 | 48 << -131;
    private final static int messageMask = -1 >>> 214 | -1 << -214;
    private final static long tagKey = Long.reverse(1554589243391013937L);
    private final static int portSuffixIndex =
            (1073741824 >>> 222 | 1073741824 << -222) & ~0;

    private final static int nameIndex = Integer.reverse(0);

    /**
     * Both sizes evaluate to 7, one slot for each index 0 to 6 that the decode calls use. The two
     * arrays are declared before the static block below, so they already exist when
     * initEncryptedStrings fills them; moving that block above them would leave them null.
     */
    private final static int decryptedSize = -536870912 >>> 253 | -536870912 << ~253 + 1;
    private final static int encryptedSize = Integer.reverse(-536870912);

    // cache de strings decriptadas
    private static final String[] decryptedCache = new String[decryptedSize];

    // strings criptografadas (ex: Base64 do resultado do DES)
    private static final String[] encryptedStrings = new String[encryptedSize];

    // semente da chave de criptografia
    private static final long encryptedKeySeed = -8345328557483832865L;

    static {
        // Inicialização das strings criptografadas
        initEncryptedStrings();
    }

    // Looked up by name ("a") from the call site bootstrap.
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException,
            InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's seed is XORed with 0x77 and then with the shared constant, and the eight
        // bytes of the result become the key.
        seed ^= 0x77;
        long seedConstant = 0xceb78a56a53ca6d5L;
        seed ^= seedConstant;

        // Each slot is decrypted once and afterwards served from decryptedCache. There is no
        // locking, so two threads may both decrypt the same slot on first use; each stores the
        // string it computed.
        if (decryptedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoderL.decrypt("", (byte) 88, 70));
            }

            // The bytes are taken big-endian. Shifting left by i*8 and then unsigned right by 56
            // isolates byte i, so a mixed seed of 0x0102030405060708 gives the key bytes 01 to 08.
            byte[] salt = new byte[8];
            salt[0] = (byte) (seed >>> 56);
            for (int i = 1; i < 8; i++) {
                salt[i] = (byte) (seed << (i * 8) >>> 56);
            }
            DESKeySpec keySpec = new DESKeySpec(salt);
            SecretKey key = factory.generateSecret(keySpec);
            IvParameterSpec ivSpec = new IvParameterSpec(new byte[8]);
            cipher.init(javax.crypto.Cipher.DECRYPT_MODE, key, ivSpec);
            // The stored Base64 text is decoded, decrypted, and read back as UTF-8 before being
            // cached.
            decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])),
                    StandardCharsets.UTF_8);
        }

        return decryptedCache[index];
    }

    /**
     * Runs once from the static initializer. Any Throwable is rethrown unchanged through rethrow,
     * so a failure here surfaces from class initialization and leaves the class unusable.
     */
    private static void initEncryptedStrings() {
        try {
            // Gerar a chave de criptografia
            long seed = encryptedKeySeed;
            long seedConstant = 0xceb78a56a53ca6d5L;
            seed ^= seedConstant;

            // Configura a cifra e a fábrica de chaves
            Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));

            byte[] salt = new byte[8];
            salt[0] = (byte) (seed >>> 56);
            for (int i = 1; i < 8; i++) {
                salt[i] = (byte) (seed << (i * 8) >>> 56);
            }
            DESKeySpec keySpec = new DESKeySpec(salt);
            SecretKey key = factory.generateSecret(keySpec);
            IvParameterSpec ivSpec = new IvParameterSpec(new byte[8]);
            cipher.init(javax.crypto.Cipher.DECRYPT_MODE, key, ivSpec);

            // Apenas o primeiro caso é executado
            int count = 1;
            for (int i = 0; i < count; i++) {
                switch (i) {
                    case 0:
                        // Slot i of encryptedStrings holds the ciphertext that a(i, seed) later
                        // decrypts, and the seven assignments fill slots 0 to 6.
                        encryptedStrings[0] = StringDecoder06.unpack("", (byte) 24, 69);
                        encryptedStrings[1] = StringDecoder03.decode("", (byte) 24, 68);
                        encryptedStrings[2] = PipelineHelper.decode("", (byte) 24, 68);
                        encryptedStrings[3] = StringDecoder103.decrypt("", (byte) 24, 70);
                        encryptedStrings[4] = StringDecoder08.decode("", (byte) 24, 68);
                        encryptedStrings[5] = StringDecoderL.unscramble("", (byte) 24, 66);
                        encryptedStrings[6] = LogCodec.decipher("", (byte) 24, 67);
                        break;
                    case 1:
                        encryptedStrings[0] = StringDecoder03.decrypt("", (byte) 24, 70);
                        encryptedStrings[1] = StringDecoder05.decode("", (byte) 24, 68);
                        encryptedStrings[2] = MessageCodec.decrypt("", (byte) 24, 70);
                        encryptedStrings[3] = StringDecoderJ.unpack("", (byte) 24, 69);
                        encryptedStrings[4] = Descriptor.unscramble("", (byte) 24, 66);
                        encryptedStrings[5] = Descriptor.unmask("", (byte) 24, 65);
                        encryptedStrings[6] = StringDecoder03.unmask("", (byte) 24, 65);
                        break;
                    case 2:
                        encryptedStrings[0] = StringDecoder08.decode("", (byte) 24, 68);
                        break;
                    case 4:
                        encryptedStrings[0] = MessageCodec.unpack("", (byte) 24, 69);
                        break;
                }
            }

        } catch (Throwable ex) {
            // rethrow never returns normally. The throw keyword only tells the compiler that this
            // branch ends.
            throw rethrow(ex);
        }
    }

    /**
     * Bootstrap that links a call site to the string decryption method.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        // Looks up the static decrypt method, with a descriptor produced at run time, and adapts
        // it to the requested type, which the decode methods pass as (int, long)String. A lookup
        // failure is reported with the requested name and type and keeps the original cause.
        try {
            MethodHandle handle = lookup.findStatic(ServerEndpoint.class, new String(new byte[] {
                    97
            }, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoder1.decrypt("", (byte) 23, 70),
                    ServerEndpoint.class.getClassLoader()));
            return new MutableCallSite(handle.asType(type));
        } catch (Exception e) {
            throw new RuntimeException(ResourceKeyTable.decipher("", (byte) 23, 67) + name +
                    ByteStringTool.unpack("", (byte) 23, 69) + type.toString(), e);
        }
    }

    /**
     * Because T is inferred at the call site, a checked exception can be thrown without being
     * declared. The RuntimeException return type lets callers write throw rethrow(ex).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable ex) throws T {
        throw (T) ex;
    }

    /**
     * Uses cell 0. The first call links a call site through bootstrapHandle and
     * CallSiteLinkage.site. A LinkageError is cached in the cell, so every later call rethrows
     * that same error instead of linking again. invokeExact requires the (int, long) arguments and
     * the String cast to match stringType exactly.
     */
    private static String decodeCredentialError(int index, long seed) {
        CallSiteLinkage cached = CallSiteLinkage.cells.get(0);
        if (cached == null) {
            try {
                cached = CallSiteLinkage.keep(
                        0,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()),
                        null);
            } catch (LinkageError ex) {
                cached = CallSiteLinkage.keep(0, null, ex);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 1 holds the bootstrap handle shared by all the decode methods. Reflective failures are
     * turned into LinkageErrors so that they can be cached like link errors.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage cached = CallSiteLinkage.cells.get(1);
        if (cached == null) {
            try {
                cached = CallSiteLinkage.keep(
                        1,
                        MethodHandles.lookup().findStatic(ServerEndpoint.class, "", bootstrapType()),
                        null);
            } catch (java.lang.ReflectiveOperationException ex) {
                cached = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(ex));
            } catch (LinkageError ex) {
                cached = CallSiteLinkage.keep(1, null, ex);
            }
        }
        return (MethodHandle) cached.get();
    }

    /**
     * Matches the signature of bootstrap: (Lookup, String, MethodType) returning Object.
     */
    private static MethodType bootstrapType() {
        Class<?>[] classes = {
                MethodHandles.Lookup.class,
                String.class,
                MethodType.class,
        };
        return MethodType.methodType(Object.class, classes);
    }

    /**
     * The (int, long)String type that a, the linked call sites and every invokeExact call must
     * agree on, because site rejects a target of any other type.
     */
    private static MethodType stringType() {
        Class<?>[] classes = {
                int.class,
                long.class,
        };
        return MethodType.methodType(String.class, classes);
    }

    /**
     * The same lazy linking as decodeCredentialError, using cell 2.
     */
    private static String decodePathError(int index, long seed) {
        CallSiteLinkage cached = CallSiteLinkage.cells.get(2);
        if (cached == null) {
            try {
                cached = CallSiteLinkage.keep(
                        2,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()),
                        null);
            } catch (LinkageError ex) {
                cached = CallSiteLinkage.keep(2, null, ex);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * The same lazy linking, using cell 3.
     */
    private static String decodeHostError(int index, long seed) {
        CallSiteLinkage cached = CallSiteLinkage.cells.get(3);
        if (cached == null) {
            try {
                cached = CallSiteLinkage.keep(
                        3,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()),
                        null);
            } catch (LinkageError ex) {
                cached = CallSiteLinkage.keep(3, null, ex);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * The same lazy linking, using cell 4.
     */
    private static String decodePortRangeError(int index, long seed) {
        CallSiteLinkage cached = CallSiteLinkage.cells.get(4);
        if (cached == null) {
            try {
                cached = CallSiteLinkage.keep(
                        4,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()),
                        null);
            } catch (LinkageError ex) {
                cached = CallSiteLinkage.keep(4, null, ex);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * The same lazy linking, using cell 5.
     */
    private static String decodeNameError(int index, long seed) {
        CallSiteLinkage cached = CallSiteLinkage.cells.get(5);
        if (cached == null) {
            try {
                cached = CallSiteLinkage.keep(
                        5,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()),
                        null);
            } catch (LinkageError ex) {
                cached = CallSiteLinkage.keep(5, null, ex);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * The same lazy linking, using cell 6.
     */
    private static String decodeSplitRegex(int index, long seed) {
        CallSiteLinkage cached = CallSiteLinkage.cells.get(6);
        if (cached == null) {
            try {
                cached = CallSiteLinkage.keep(
                        6,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()),
                        null);
            } catch (LinkageError ex) {
                cached = CallSiteLinkage.keep(6, null, ex);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * The same lazy linking, using cell 7, the last of the eight cells.
     */
    private static String decodePortParseError(int index, long seed) {
        CallSiteLinkage cached = CallSiteLinkage.cells.get(7);
        if (cached == null) {
            try {
                cached = CallSiteLinkage.keep(
                        7,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()),
                        null);
            } catch (LinkageError ex) {
                cached = CallSiteLinkage.keep(7, null, ex);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Caches lazily linked call sites and handles, or the linkage error raised while linking them.
     */
    private static final class CallSiteLinkage {
        /**
         * Eight cells: 0 and 2 to 7 hold call sites for the decode methods, and 1 holds the
         * bootstrap handle.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(8);

        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet installs a value only into an empty cell, so the first finished attempt
         * wins. Returning cells.get lets racing callers share that one entry, and a cached error
         * is never replaced by a later success.
         */
        static CallSiteLinkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
            return cells.get(index);
        }

        /**
         * The error takes priority, so a cell that failed to link throws the same error instance
         * on every use.
         */
        Object get() {
            if (this.error != null)
                throw this.error;
            return this.value;
        }

        /**
         * args[2] must be the requested MethodType. The result has to be a CallSite whose target
         * has exactly that type, otherwise ClassCastException or WrongMethodTypeException is
         * raised and wrapped. Errors pass through unchanged, and any other Throwable becomes a
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bsm, Object... args) {
            try {
                Object raw = bsm.invokeWithArguments(args);
                if (!(raw instanceof CallSite))
                    throw new ClassCastException();
                CallSite site = (CallSite) raw;
                if (!site.getTarget().type().equals(args[2]))
                    throw new WrongMethodTypeException();
                return raw;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Requires a bootstrap that takes at least two parameters with a Lookup first. It then
         * passes the result through an identity handle for the class in args[2], which converts it
         * to that type or throws.
         */
        static Object constant(MethodHandle bsm, Object... args) {
            try {
                if (bsm.type().parameterCount() < 2 ||
                        bsm.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                Object raw = bsm.invokeWithArguments(args);
                return MethodHandles.identity((Class<?>) args[2]).invoke(raw);
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * A cause that is already a LinkageError is returned as it is. Otherwise
         * IllegalAccessException maps to IllegalAccessError, NoSuchMethodException to
         * NoSuchMethodError, NoSuchFieldException to NoSuchFieldError, and anything else to
         * IncompatibleClassChangeError, with the original cause, or the exception itself,
         * attached.
         */
        static LinkageError failure(java.lang.ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError)
                return (LinkageError) ex.getCause();
            LinkageError error = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException)
                error = new IllegalAccessError(ex.getMessage());
            if (ex instanceof NoSuchMethodException)
                error = new NoSuchMethodError(ex.getMessage());
            if (ex instanceof NoSuchFieldException)
                error = new NoSuchFieldError(ex.getMessage());
            error.initCause(ex.getCause() == null ? ex : ex.getCause());
            return error;
        }

        /**
         * Works like rethrow: it rethrows whatever the invoked target threw, checked or not,
         * without wrapping it.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable ex) throws T {
            throw (T) ex;
        }
    }
}
