package com.prisarel.antibot;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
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
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.annotation.CheckReturnValue;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class TextFiles {
    private static long joinKeyA = Long.reverse(-8503931251170709469L);
    private static long joinKeyB = Long.reverse(-8503931251170709469L);
    private static int joinModeB = Integer.reverse(-1);
    private static int joinModeA = Integer.reverse(Integer.MIN_VALUE);
    private static int flagsB = Integer.reverse(-1);
    private static int flagsA = Integer.reverse(0);
    private static String[] encodedStrings;
    private static int blockedFlag = 1 >>> 127 | 1 << ~127 + 1;
    private static int rejectedFlag = 1 >>> 127 | 1 << ~127 + 1;
    private static long cipherKey;
    private static String[] decodedStrings = new String[blockedFlag];

    static {
        // Load encoded strings
        encodedStrings = new String[rejectedFlag];
        initEncodedStrings();
    }

    // Looked up by name from the bootstrap method; decrypts and caches the string at the given index
    private static String a(int id, long seed)
            throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException,
            IllegalBlockSizeException {
        long masterKey = seed ^ 6L ^ 0x8d45e4a198d0315aL;

        // Initialize
        if (decodedStrings[id] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;

            try {
                cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                secretKeyFactory =
                        SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(
                        com.prisarel.antibot.DecoderSix.decipher("", (byte) 70, 67));
            } // catch

            // Get key buffer from seed
            byte[] bufferLong = new byte[Long.BYTES];

            // Set first byte
            bufferLong[0] = (byte) (masterKey >>> Long.BYTES * 7);
            for (int bufferLongIndex = 1; bufferLongIndex < bufferLong.length;
                    bufferLongIndex++) // One step for every byte of the key
                bufferLong[bufferLongIndex] =
                        (byte) (masterKey << bufferLongIndex * Long.BYTES >>> Long.BYTES * 7);

            // Decrypt string
            cipher.init(Cipher.DECRYPT_MODE,
                    secretKeyFactory.generateSecret(new DESKeySpec(bufferLong)),
                    new IvParameterSpec(new byte[Long.BYTES]));
            decodedStrings[id] =
                    new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[id])),
                            StandardCharsets.UTF_8);
        } // end if

        // Return now
        return decodedStrings[id];
    } // end a

    private static void initEncodedStrings() {
        try {
            cipherKey = -4319508616019189865L;
            long masterKey = cipherKey ^ 0x8d45e4a198d0315aL;

            Cipher cipher;
            SecretKeyFactory secretKeyFactory;

            cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            secretKeyFactory =
                    SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));

            // Get key buffer from seed
            byte[] bufferLong = new byte[Long.BYTES];

            // Set first byte
            bufferLong[0] = (byte) (masterKey >>> Long.BYTES * 7);
            for (int bufferLongIndex = 1; bufferLongIndex < bufferLong.length;
                    bufferLongIndex++) // One step for every byte of the key
                bufferLong[bufferLongIndex] =
                        (byte) (masterKey << bufferLongIndex * Long.BYTES >>> Long.BYTES * 7);

            cipher.init(Cipher.DECRYPT_MODE,
                    secretKeyFactory.generateSecret(new DESKeySpec(bufferLong)),
                    new IvParameterSpec(new byte[Long.BYTES]));

            // Fill encoded strings
            for (int index = 0, encoderMax = 1; index < encoderMax; index++)
                switch (index) {
                    case 0:
                        encodedStrings[0] =
                                        com.prisarel.antibot.EncodedStrings10.decode("",
                                                (byte) 5, 70);
                        encodedStrings[1] =
                                com.prisarel.antibot.Decoder.unmask("",
                                        (byte) 5, 65);
                        break;

                    case 1:
                        encodedStrings[0] = com.prisarel.antibot.EncodedStrings04
                                .decode("", (byte) 5, 70);
                        encodedStrings[1] =
                                com.prisarel.antibot.MessageStringsJ.unmask("",
                                        (byte) 5, 65);
                        break;

                    case 2:
                        encodedStrings[0] = com.prisarel.antibot.CipherStringsEight.unscramble("",
                                (byte) 5,
                                66);
                        break;

                    default:
                        break;

                    case 4:
                        encodedStrings[0] = com.prisarel.antibot.DecoderSix.decode("",
                                (byte) 5,
                                70);
                        break;
                } // end switch
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        } // catch
    } // end initEncodedStrings

    /**
     * Lê o conteúdo de um arquivo como uma lista de linhas, usando a codificação UTF-8.
     *
     * @param inputStream O arquivo de entrada.
     * @return A lista de linhas lidas.
     * @throws IOException Caso ocorra algum erro durante a leitura
     */
    public static List<String> readLines(InputStream inputStream) throws IOException {
        return readLines(inputStream, StandardCharsets.UTF_8);
    } // end readLines

    /**
     * Lê o conteúdo de um arquivo como uma lista de linhas, usando a codificação UTF-8.
     *
     * @param file O arquivo de entrada.
     * @return A lista de linhas lidas.
     * @throws IOException Caso ocorra algum erro durante a leitura
     */
    public static List<String> readLines(File file) throws IOException {
        return readLines(file, StandardCharsets.UTF_8);
    } // end readLines

    /**
     * Lê o conteúdo de um arquivo como uma lista de linhas, usando a codificação indicada.
     *
     * @param inputStream O arquivo de entrada.
     * @param charset A codificação a ser usada.
     * @return A lista de linhas lidas.
     * @throws IOException Caso ocorra algum erro durante a leitura
     */
    public static List<String> readLines(InputStream inputStream, Charset charset)
            throws IOException {
        String line;
        List<String> lines = new ArrayList<>();
        try (LineReader reader = openReader(inputStream, charset)) {
            while ((line = reader.readLine()) != null)
                lines.add(line);
        } // end try
        return lines;
    } // end readLines

    /**
     * Lê o conteúdo de um arquivo como uma lista de linhas, usando a codificação indicada.
     *
     * @param file O arquivo de entrada.
     * @param charset A codificação a ser usada.
     * @return A lista de linhas lidas.
     * @throws IOException Caso ocorra algum erro durante a leitura
     */
    public static List<String> readLines(File file, Charset charset) throws IOException {
        String line;
        List<String> lines = new ArrayList<>();
        if (file.exists())
            try (LineReader reader = openReader(file, charset)) {
                while ((line = reader.readLine()) != null)
                    lines.add(line);
            } // end try
        return lines;
    } // end readLines

    /**
     * Lê o conteúdo de um arquivo em uma String, usando a codificação UTF-8.
     *
     * @param inputStream O arquivo de entrada.
     * @return A String lida.
     * @throws IOException Caso ocorra algum erro durante a leitura
     */
    public static String readText(InputStream inputStream) throws IOException {
        return readText(inputStream, StandardCharsets.UTF_8);
    } // readText

    /**
     * Lê o conteúdo de um arquivo em uma String, usando a codificação UTF-8.
     *
     * @param file O arquivo de entrada.
     * @return A String lida.
     * @throws IOException Caso ocorra algum erro durante a leitura
     */
    public static String readText(File file) throws IOException {
        return readText(file, StandardCharsets.UTF_8);
    } // end readText

    /**
     * Lê o conteúdo de um arquivo em uma String, usando a codificação indicada.
     *
     * @param inputStream O arquivo de entrada.
     * @param charset A codificação a ser usada.
     * @return A String lida.
     * @throws IOException Caso ocorra algum erro durante a leitura
     */
    public static String readText(InputStream inputStream, Charset charset) throws IOException {
        List<String> lines = readLines(inputStream, charset);
        return String.join(callFirst(joinModeA & joinModeB, joinKeyA),
                lines);
    } // end readText

    /**
     * Lê o conteúdo de um arquivo em uma String, usando a codificação indicada.
     *
     * @param file O arquivo de entrada.
     * @param charset A codificação a ser usada.
     * @return A String lida.
     * @throws IOException Caso ocorra algum erro durante a leitura
     */
    public static String readText(File file, Charset charset) throws IOException {
        List<String> lines = readLines(file, charset);
        return String.join(callSecond(flagsA & flagsB, joinKeyB),
                lines);
    } // end readText

    /**
     * Cria uma instância de {@link LineReader} a partir de um arquivo de entrada, usando a
     * codificação UTF-8.
     *
     * @param inputStream O arquivo de entrada.
     * @return O leitor aberto.
     */
    @CheckReturnValue
    public static LineReader openReader(InputStream inputStream) {
        return openReader(inputStream, StandardCharsets.UTF_8);
    } // end openReader

    /**
     * Cria uma instância de {@link LineReader} a partir de um arquivo de entrada, usando a
     * codificação UTF-8.
     *
     * @param file O arquivo de entrada.
     * @return O leitor aberto.
     * @throws RuntimeException Caso o arquivo não exista
     */
    @CheckReturnValue
    public static LineReader openReader(File file) {
        return openReader(file, StandardCharsets.UTF_8);
    } // end openReader

    /**
     * Cria uma instância de {@link LineReader} a partir de um arquivo de entrada, usando a
     * codificação indicada.
     *
     * @param inputStream O arquivo de entrada.
     * @param charset A codificação a ser usada.
     * @return O leitor aberto.
     */
    @CheckReturnValue
    public static LineReader openReader(InputStream inputStream, Charset charset) {
            return new LineReader(inputStream, charset);
    } // openReader

    /**
     * Cria uma instância de {@link LineReader} a partir de um arquivo de entrada, usando a
     * codificação indicada.
     *
     * @param file O arquivo de entrada.
     * @param charset A codificação a ser usada.
     * @return O leitor aberto.
     * @throws RuntimeException Caso o arquivo não exista
     */
    @CheckReturnValue
    public static LineReader openReader(File file, Charset charset) {
        try {
            return openReader(new FileInputStream(file), charset);
        } catch (FileNotFoundException throwable) {
            throw new RuntimeException(throwable);
        } // end catch
    } // end openReader

    // Bootstrap for the string call sites: binds them to the decrypting method "a"
    private static Object bootstrap(MethodHandles.Lookup method$handles$lookup, String string,
            MethodType methodType) {
        try {
            return new MutableCallSite(method$handles$lookup.findStatic(
                    com.prisarel.antibot.TextFiles.class,
                    new String(new byte[] {97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(
                            com.prisarel.antibot.CipherStringsTen.unscramble("",
                                    (byte) 105,
                                    66),
                    com.prisarel.antibot.TextFiles.class.getClassLoader()))
                    .asType(methodType));
        } catch (Exception e) {
            throw new RuntimeException(com.prisarel.antibot.EncodedStrings12.unscramble("",
                    (byte) 105,
                    66) + string +
                    com.prisarel.antibot.EncodedStrings14.decode("",
                            (byte) 105,
                            70) + methodType.toString(), e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    @SuppressWarnings("unused")
    static private final class CallSiteCell {
        static private final AtomicReferenceArray<CallSiteCell> cells =
                new AtomicReferenceArray<CallSiteCell>(3);
        private final Object value;
        private final LinkageError error;
        private CallSiteCell(Object value, LinkageError error) {
        super();
            this.value = value;
            this.error = error;
        }
        static private CallSiteCell keep(int string,
                Object object,
                LinkageError linkageError) {
            cells.compareAndSet(string,
                    null,
                    new CallSiteCell(object,
                            linkageError));
            return cells.get(string);
        }

        private Object get() {
            if (this.error != null) {
                throw this.error;
            } // end if
            return this.value;
        }

        static Object site(MethodHandle methodHandle, Object... objects) {
            try {
                Object object = methodHandle.invokeWithArguments(objects);
                if (!(object instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) object).getTarget()
                        .type().equals(objects[2])) throw new WrongMethodTypeException();
                return object;
            } catch (Error err){
                throw err;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            } // end catch
        } // end site

        static Object constant(MethodHandle methodHandle, Object... objects) {
            try {
                if (methodHandle.type().parameterCount() < 2 || MethodHandles.Lookup.class !=
                        methodHandle.type().parameterType(0)) throw new
                            BootstrapMethodError();
                return MethodHandles
                        .identity((Class<?>) objects[2])
                        .invoke(methodHandle.invokeWithArguments(objects));
            } catch (Error err){
                throw err;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            } // end catch
        } // end constant

        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            if (reflectiveOperationException.getCause() instanceof LinkageError)
                return (LinkageError) reflectiveOperationException.getCause();
            LinkageError linkageError =
                    new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
            if (reflectiveOperationException instanceof IllegalAccessException)
                linkageError = new IllegalAccessError(reflectiveOperationException.getMessage());
            if (reflectiveOperationException instanceof NoSuchMethodException)
                linkageError = new NoSuchMethodError(reflectiveOperationException.getMessage());
            if (reflectiveOperationException instanceof NoSuchFieldException)
                linkageError = new NoSuchFieldError(reflectiveOperationException.getMessage());
            linkageError.initCause(reflectiveOperationException.getCause() == null ?
                    reflectiveOperationException :
                    reflectiveOperationException.getCause());
            return linkageError;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
    private static String callFirst(int n, long l) {
        Object object = CallSiteCell.cells.get(0);
        if (object == null) try {
            object = CallSiteCell.keep(0,
                    CallSiteCell.site(bootstrapHandle(),
                            MethodHandles.lookup(),
                            "",
                            TextFiles.callType()),
                    null);
        } catch (LinkageError linkageError) {
            object = CallSiteCell.keep(0, null, linkageError);
        }
        Object object2 = (CallSite) ((CallSiteCell) object).get();
        try {
            return (String) ((CallSite) object2).getTarget().invokeExact(n,
                    l);
        } catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Object object = CallSiteCell.cells.get(1);
        if (object == null) {
            try {
                object = CallSiteCell.keep(1,
                        MethodHandles.lookup()
                                .findStatic(TextFiles.class,
                                        "",
                                        TextFiles.bootstrapType()),
                        null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                object = CallSiteCell.keep(1,
                        null,
                        CallSiteCell.failure(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                object = CallSiteCell.keep(1, null, linkageError);
            }
        }
        MethodHandle methodHandle = (MethodHandle) ((CallSiteCell) object).get();
        return methodHandle;
    }

    private static MethodType bootstrapType() {
        Class<?>[] classArray = new Class<?>[3];
        classArray[0] = MethodHandles.Lookup.class;
        classArray[1] = String.class;
        classArray[2] = MethodType.class;
        Class<?>[] classArray2 = classArray;
        MethodType methodType = MethodType.methodType(Object.class,
                classArray2);
        return methodType;
    }

    private static MethodType callType() {
        Class<?>[] classArray = new Class<?>[2];
        classArray[0] = Integer.TYPE;
        classArray[1] = Long.TYPE;
        Class<?>[] classArray2 = classArray;
        MethodType methodType = MethodType.methodType(String.class,
                classArray2);
        return methodType;
    }

    private static String callSecond(int n, long l) {
        Object object = CallSiteCell.cells.get(2);
        if (object == null) try {
            object = CallSiteCell.keep(2,
                    CallSiteCell.site(TextFiles.bootstrapHandle(),
                            MethodHandles.lookup(),
                            "",
                            TextFiles.callType()),
                    null);
        } catch (LinkageError linkageError) {
            object = CallSiteCell.keep(2, null, linkageError);
        }
        Object object2 = (CallSite) ((CallSiteCell) object).get();
        try {
            return (String) ((CallSite) object2).getTarget().invokeExact(n,
                    l);
        } catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }
    }
} // end TextFiles
