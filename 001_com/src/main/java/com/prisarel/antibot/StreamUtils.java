package com.prisarel.antibot;

import com.prisarel.antibot.loader.MemClassLoader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Consumer;

import javax.annotation.CheckReturnValue;
import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class StreamUtils {

    private static int bufferSize = Integer.reverse(524288);
    private static int hexStart;
    private static int prefixChar;

    private static final int bufferSizeCopy;

    private static int copyBufferSize;
    private static int normalIndex;
    private static int radix;
    private static int bufferSizeLimit;

    private static String[] decryptedStrings;
    private static String[] encodedStrings;

    private static int startIndex;
    private static int byteMask;
    private static long cipherKey;
    private static int siteIndex;
    private static int eofMarker;
    private static int encodedCount;
    private static int decryptedCount;
    private static int byteOffset;
    private static int digestBufferSize;
    private static int writeOffset;
    private static int errorIndex;
    private static long decryptKey;
    private static int updateOffset;
    private static int readOffset;

    static {
        copyBufferSize = 67108864 >>> 78 | 67108864 << -78;
        errorIndex = Integer.reverse(0);
        normalIndex = Integer.reverse(0);
        eofMarker = Integer.reverse(-1);
        writeOffset = Integer.reverse(0);
        digestBufferSize = Integer.reverse(262144);
        updateOffset = (0 >>> 199 | 0 << -199) & ~0;
        startIndex = (0 >>> 12 | 0 << -12) & ~0;
        byteMask = Integer.reverse(-16777216);
        byteOffset = Integer.reverse(8388608);
        radix = (67108864 >>> 22 | 67108864 << ~22 + 1) & ~0;
        prefixChar = Integer.reverse(-201326592);
        decryptedCount = (2048 >>> 171 | 2048 << ~171 + 1) & ~0;
        encodedCount = Integer.reverse(Integer.MIN_VALUE);
        bufferSizeLimit = Integer.reverse(524288);
        decryptedStrings = new String[decryptedCount];
        encodedStrings = new String[encodedCount];
        initStrings();
        readOffset = Integer.reverse(0);
        bufferSizeCopy = bufferSizeLimit;
        hexStart = (Integer.MIN_VALUE >>> 255 | Integer.MIN_VALUE << -255) & ~0;
        siteIndex = Integer.reverse(0);
        cipherKey = Long.reverse(32886220524478120L);
    }

    public static byte[] writeToBytes(Consumer<DataWriter> consumer) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        consumer.accept(new DataWriter(new DataOutputStream(stream)));
        return stream.toByteArray();
    }

    @CheckReturnValue
    public static ByteArrayInputStream base64Stream(byte[] base64) {
        return new ByteArrayInputStream(Base64.getDecoder().decode(base64));
    }

    @CheckReturnValue
    public static ByteArrayInputStream encodedStream(String textStr, Charset charset) {
        return StreamUtils.base64Stream(textStr.getBytes(charset));
    }

    @CheckReturnValue
    public static ByteArrayInputStream utf8Stream(String utf8Str) {
        return StreamUtils.encodedStream(utf8Str, StandardCharsets.UTF_8);
    }

    @CheckReturnValue
    @Nullable
    public static InputStream openResource(String resource) {
        ClassLoader classLoader = StreamUtils.class.getClassLoader();
        if (classLoader instanceof MemClassLoader) {
            MemClassLoader memClassLoader = (MemClassLoader) classLoader;
            InputStream inputStream = memClassLoader.getInJarResourceAsStream(resource);
            if (inputStream == null) {
                inputStream = memClassLoader.getInJarResourceAsStream((char) prefixChar + resource);
            }
            return inputStream;
        } else {
            throw new IllegalArgumentException(decryptSite(siteIndex, cipherKey) + classLoader.getClass().getCanonicalName());
        }
    }

    @CheckReturnValue
    public static byte[] readAllBytes(InputStream inputStream) throws IOException {
        return readBytes(inputStream, bufferSize);
    }

    @CheckReturnValue
    public static byte[] readBytes(InputStream inputStream, int bufferSize) throws IOException {
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            copyStreamBuffered(inputStream, out, bufferSize);
            return out.toByteArray();
        }
    }

    public static void copyStream(InputStream inputStream, OutputStream outputStream) throws IOException {
        copyStreamBuffered(inputStream, outputStream, copyBufferSize);
    }

    public static String digestHex(InputStream dataStream, MessageDigest digest) {
        try {
            byte[] buffer = new byte[digestBufferSize];
            int read;
            while ((read = dataStream.read(buffer)) > 0) {
                digest.update(buffer, updateOffset, read);
            }
            StringBuilder builder = new StringBuilder();
            for (byte data : digest.digest()) {
                builder.append(Integer.toString((data & byteMask) + byteOffset, radix).substring(hexStart));
            }
            return builder.toString();
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    public static void copyStreamBuffered(InputStream inputStream, OutputStream outputStream, int bufferSize) throws IOException {
        byte[] buffer = new byte[bufferSize];
        int read;
        while ((read = inputStream.read(buffer, readOffset, bufferSize)) != eofMarker) {
            outputStream.write(buffer, writeOffset, read);
        }
        outputStream.flush();
    }

    private static void initStrings() {
        try {
            decryptKey = 1548035577552252469L;
            long keyBits = decryptKey ^ 0xfb961679abd9fbd7L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] key = new byte[8];
            key[0] = (byte) (keyBits >>> 56);
            for (int i = 1; i < 8; i++) {
                key[i] = (byte) (keyBits << (i * 8) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));
            int count = 1;
            for (int index = 0; index < count; index++) {
                switch (index) {
                    case 0:
                        encodedStrings[0] = EncodedTextDecoder.decode("", (byte) 34, 69);
                        break;
                    case 1:
                        encodedStrings[0] = PackedTextDecoder.decode("", (byte) 34, 66);
                        break;
                    case 2:
                        encodedStrings[0] = TableTextDecoder.decode("", (byte) 34, 67);
                        break;
                    case 4:
                        encodedStrings[0] = BlockTextDecoder.decode("", (byte) 34, 70);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    // Looked up by name "a" from the call site bootstrap
    private static String a(int id, long decryptKey) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        decryptKey ^= 0x35L ^ 0xfb961679abd9fbd7L;

        if (decryptedStrings[id] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                throw new RuntimeException(StringDecryptorD.decrypt("", (byte) 17, 67));
            }

            byte[] key = new byte[8];
            key[0] = (byte) (decryptKey >>> 56);
            for (int i = 1; i < 8; i++) {
                key[i] = (byte) (decryptKey << (i * 8) >>> 56);
            }

            SecretKey secretKey = secretKeyFactory.generateSecret(new DESKeySpec(key));
            IvParameterSpec ivParameterSpec = new IvParameterSpec(new byte[8]);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, ivParameterSpec);

            String decodedString = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[id])), StandardCharsets.UTF_8);
            decryptedStrings[id] = decodedString;
        }

        return decryptedStrings[id];
    }

    // Call site bootstrap: binds the site to the static method named "a"
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(StreamUtils.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(CipherErrorTextDecoder.decode("", (byte) 20, 68), StreamUtils.class.getClassLoader())).asType(type));
        } catch (Exception ex) {
            throw new RuntimeException(ErrorMessages.decode("", (byte) 20, 69)
                    + name
                    + ArrayTextDecoder.decode("", (byte) 20, 66)
                    + type.toString(), ex);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    private static String decryptSite(int id, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(0);
        if (linkage == null) {
            try {
                MethodHandle bootstrap = decryptHandle();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                String name = "";
                MethodType type = siteType();
                Object callSite = CallSiteLinkage.site(bootstrap, lookup, name, type);
                linkage = CallSiteLinkage.keep(0, callSite, null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(0, null, error);
            }
        }

        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(id, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static MethodHandle decryptHandle() {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(StreamUtils.class, "", handleType()), null);
            } catch (ReflectiveOperationException ex) {
                linkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(ex));
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(1, null, error);
            }
        }

        return (MethodHandle) linkage.get();
    }

    private static MethodType handleType() {
        Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType siteType() {
        Class<?>[] parameters = new Class<?>[]{int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(2);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
            return cells.get(index);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object value = bootstrap.invokeWithArguments(args);
                if (!(value instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) value).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return value;
            } catch (Error error) {
                throw error;
            } catch (Throwable ex) {
                throw new BootstrapMethodError(ex);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Object value = bootstrap.invokeWithArguments(args);
                return MethodHandles.identity((Class<?>) args[2]).invoke(value);
            } catch (Error error) {
                throw error;
            } catch (Throwable ex) {
                throw new BootstrapMethodError(ex);
            }
        }

        static LinkageError failure(ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError) ex.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                error = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(ex.getMessage());
            }
            error.initCause(ex.getCause() == null ? ex : ex.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable ex) throws T {
            throw (T) ex;
        }
    }
}
