/*
 * Reads text from files and input streams through LineReader2, returning either a list of lines or
 * one string joined by a separator. The UTF-8 overloads delegate to the charset-taking versions,
 * and every reader is created by newLineReader. The two separators come from a string table:
 * decodeJoinSeparator and decodeDelimiter link a call site once through a bootstrap handle, cache
 * it in BootstrapLinkage.cells, and invoke its target with an index and a key. The static
 * initializer must size both string arrays and fill encodedStrings before any join runs.
 */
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

public class TextFileUtil {
    /**
     * Ciphertext table, read by index in a; its slots are written by initStrings.
     */
    private static String[] encodedStrings;
    /**
     * Per-index cache of decrypted text, parallel to encodedStrings; a null slot means the entry
     * has not been decoded yet.
     */
    private static String[] decodedStrings;
    /**
     * XORed with keyPartB to form the key passed with joinSeparatorIndex.
     */
    private static long keyPartA;
    /**
     * Length of decodedStrings; the static initializer sets it to Integer.reverse(2^30), which is
     * 2.
     */
    private static int decodedCapacity;
    private static long keyPartB;
    private static int encodedCapacity;

    private static long  decryptKey;

    private static long delimiterKey;

    private static int delimiterIndex;

    private static int joinSeparatorIndex;

    // Resolved by name ("a") from the bootstrap method, so the name must stay.
    private static String a(int index, long encKey) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Decryption runs only on the first request for an index; later calls return the cached
        // string, so repeated joins cost one array read.
        if (decodedStrings[index] == null) {
            // The caller's key is mixed with two constants before use, so the same index decodes
            // correctly only with the matching encKey.
            long saltedKey = encKey ^ 12L ^ 0xd1e895b6dbb0291fL;
            Cipher cipher;
            SecretKeyFactory skf;
            try {

                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                // Any failure to obtain the cipher objects is rethrown unchecked, so callers of
                // the join methods never see a checked exception from this step.
                throw new RuntimeException(ErrorStringDecoder.decode("", (byte)6, 68));
            }
            // The 64-bit key is split big-endian into eight bytes: for 0x0102030405060708, byte 0
            // is the top byte 0x01, and byte i is (key << 8i) >>> 56, giving 0x02 through 0x08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(saltedKey >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte)(saltedKey << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes, so each entry depends
            // only on the key and its ciphertext.
            cipher.init(2, skf.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The stored entry is Base64 text; it is decoded to bytes, decrypted, and the
            // plaintext is read as UTF-8 before being cached.
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }

        return decodedStrings[index];
    }

    static {
        // Each constant is stored bit-reversed and restored with Long.reverse or Integer.reverse.
        // For example, Integer.reverse(0) is 0 for delimiterIndex, and
        // Integer.reverse(Integer.MIN_VALUE) is 1 for joinSeparatorIndex.
        delimiterKey = Long.reverse(-564081186494744847L);
        delimiterIndex = Integer.reverse(0);
        joinSeparatorIndex = Integer.reverse(Integer.MIN_VALUE);
        keyPartA = Long.reverse(-4022845700315285775L);
        keyPartB = Long.reverse(3458764513820540928L);
        decodedCapacity = Integer.reverse(1073741824);
        encodedCapacity = Integer.reverse(1073741824);
        // Both arrays get length 2 here, and they must exist before initStrings writes
        // encodedStrings[0] and [1].
        decodedStrings = new String[decodedCapacity];
        encodedStrings = new String[encodedCapacity];
        initStrings();
    }

    @CheckReturnValue
    public static LineReader2 openReader(File file) {
        return openFileReader(file, StandardCharsets.UTF_8);
    }

    public static String readText(InputStream inputStream, Charset charset) throws IOException {
        // The reader is closed by readLines, so the stream cannot be reused afterwards.
        List lines = TextFileUtil.readLines(inputStream, charset);
        // The key is keyPartA XOR keyPartB and the index is 1; an empty line list joins to an
        // empty string.
        String joinSeparator = TextFileUtil.decodeJoinSeparator((int)joinSeparatorIndex, (long)(keyPartA ^ keyPartB));
        return String.join((CharSequence)joinSeparator, lines);
    }

    public static List<String> readLines(File file, Charset charset) throws IOException {
        ArrayList<String> lines = new ArrayList<String>();
        // A missing file yields an empty list rather than an exception. If the file vanishes
        // between this check and the open, openFileReader throws a RuntimeException instead.
        if (file.exists()) {
            // try-with-resources closes the reader whether the loop ends normally or throws.
            try (LineReader2 reader = TextFileUtil.openFileReader(file, charset);){
                String line;
                while ((line = reader.readLine()) != null) {
                    lines.add(line);
                }
            }
        }
        return lines;
    }

    /**
     * Finds a static method by name, adapts it with asType to the type the caller requests, and
     * returns it wrapped in a MutableCallSite. Any lookup or adaptation failure becomes a
     * RuntimeException whose message includes the requested name and type.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(TextFileUtil.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(ReflectionNames.decode("", (byte)27, 66), TextFileUtil.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(DescriptorDecoder2.decodeMessage("", (byte)27, 65) + name + ConfigTextDecoder.decode("", (byte)27, 67) + type.toString(), e);
        }
    }

    private static void initStrings() {
    long key;
        try {
            // The key is held as a constant and mixed with the same constant that a uses for its
            // salt.
            decryptKey = -8110984705318333421L;

            key = decryptKey ^ 0xd1e895b6dbb0291fL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(key >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte)(key << i * 8 >>> 56);
            }
            cipher.init(2, skf.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Slot contents are chosen by the counter in a switch; when i is 0, both slots of
            // encodedStrings are filled.
            int i = 0;
            int l = 0 + 1;
            while (i < l) {
                switch (i) {
                    case 0: {
                        encodedStrings[0] = MethodNameStrings.decode("", (byte)102, 67);
                        encodedStrings[1] = StringTableDecoder.decode("", (byte)102, 69);
                        break;
                    }
                    case 1: {
                        encodedStrings[0] = ErrorMessageDecoder.decode("", (byte)102, 66);
                        encodedStrings[1] = ConfigStringDecoder.decode("", (byte)102, 69);
                        break;
                    }
                    case 2: {
                        encodedStrings[0] = DescriptorDecoder2.decode("", (byte)102, 70);
                        break;
                    }
                    case 4: {
                        encodedStrings[0] = CaptchaLogStringDecoder.decode("", (byte)102, 65);
                    }
                }
                ++i;
            }
        } catch (Throwable throwable) {
            // rethrow passes the original throwable out unchanged, even if it is checked, so a
            // failure here aborts class initialization.
            throw TextFileUtil.rethrow(throwable);
        }
              }

    public static String readFileText(File file, Charset charset) throws IOException {
        List lines = TextFileUtil.readLines(file, charset);
        // Uses index 0 and delimiterKey, unlike readText, which uses index 1 and the XORed key.
        String delimiter = TextFileUtil.decodeDelimiter((int)delimiterIndex, (long)delimiterKey);
        return String.join((CharSequence)delimiter, lines);
    }

    @CheckReturnValue
    public static LineReader2 openReader(InputStream inputStream) {
        return TextFileUtil.newLineReader(inputStream, StandardCharsets.UTF_8);
    }

    public static List<String> readLines(InputStream inputStream, Charset charset) throws IOException {
        ArrayList<String> lines = new ArrayList<String>();
        try (LineReader2 reader = TextFileUtil.newLineReader(inputStream, charset);){
            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
        }
        return lines;
    }

    @CheckReturnValue
    public static LineReader2 newLineReader(InputStream inputStream, Charset charset) {
        // Every other reader factory and read method funnels through here, so changing reader
        // construction in this one place affects them all.
        return new LineReader2(inputStream, charset);
    }

    @CheckReturnValue
    public static LineReader2 openFileReader(File file, Charset charset) {
        try {
            // The FileNotFoundException is wrapped unchecked so the factory needs no throws
            // clause.
            return TextFileUtil.newLineReader(new FileInputStream(file), charset);
        } catch (FileNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    public static List<String> readLines(File file) throws IOException {
        return TextFileUtil.readLines(file, StandardCharsets.UTF_8);
    }

    public static List<String> readLines(InputStream inputStream) throws IOException {
        return TextFileUtil.readLines(inputStream, StandardCharsets.UTF_8);
    }

    public static String readFileText(File file) throws IOException {
        return TextFileUtil.readFileText(file, StandardCharsets.UTF_8);
    }

    public static String readText(InputStream inputStream) throws IOException {
        return TextFileUtil.readText(inputStream, StandardCharsets.UTF_8);
    }

    /**
     * Because T is inferred as an unchecked type at the call site, any throwable, checked or not,
     * escapes without being wrapped or declared. The RuntimeException return type lets callers
     * write throw rethrow(t) so the compiler sees the path end.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    private static String decodeJoinSeparator(int n, long l) {
        // Cell 0 caches this call site. On the first call it is linked, and a LinkageError is also
        // cached, so every later call rethrows that same error instead of retrying.
        BootstrapLinkage bootstrapLinkage = (BootstrapLinkage)BootstrapLinkage.cells.get(0);
        if (bootstrapLinkage == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                bootstrapLinkage = BootstrapLinkage.keep(0, BootstrapLinkage.site(TextFileUtil.bootstrapHandle(), lookup, "", TextFileUtil.decodeType()), null);
            } catch (LinkageError linkageError) {
                bootstrapLinkage = BootstrapLinkage.keep(0, null, linkageError);
            }
        }
        try {
            // invokeExact needs the exact type (int,long)String, which is why the arguments are
            // cast at the call in readText and the result is cast to String.
            return (String)((CallSite)bootstrapLinkage.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            throw BootstrapLinkage.pass(throwable);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 caches the bootstrap handle, which is shared by both decode methods so it is
        // looked up only once.
        BootstrapLinkage bootstrapLinkage = (BootstrapLinkage)BootstrapLinkage.cells.get(1);
        if (bootstrapLinkage == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                bootstrapLinkage = BootstrapLinkage.keep(1, lookup.findStatic(TextFileUtil.class, "", TextFileUtil.bootstrapType()), null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                // Reflective failures are turned into the matching LinkageError subclass by
                // failure, so get() can rethrow them later without a checked exception.
                bootstrapLinkage = BootstrapLinkage.keep(1, null, BootstrapLinkage.failure((ReflectiveOperationException)reflectiveOperationException));
            } catch (LinkageError linkageError) {
                bootstrapLinkage = BootstrapLinkage.keep(1, null, linkageError);
            }
        }
        return (MethodHandle)bootstrapLinkage.get();
    }

    private static MethodType bootstrapType() {
        // This is the standard bootstrap signature (Lookup, String, MethodType) returning Object,
        // the same shape that bootstrap declares.
        Class<?>[] clsArray = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, clsArray);
    }

    private static MethodType decodeType() {
        // The call-site type is (int,long)String. site checks the linked target against this exact
        // value.
        Class<?>[] clsArray = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, clsArray);
    }

    private static String decodeDelimiter(int n, long l) {
        // Cell 2 plays the same role for this method that cell 0 plays for decodeJoinSeparator.
        BootstrapLinkage bootstrapLinkage = (BootstrapLinkage)BootstrapLinkage.cells.get(2);
        if (bootstrapLinkage == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                bootstrapLinkage = BootstrapLinkage.keep(2, BootstrapLinkage.site(TextFileUtil.bootstrapHandle(), lookup, "", TextFileUtil.decodeType()), null);
            } catch (LinkageError linkageError) {
                bootstrapLinkage = BootstrapLinkage.keep(2, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)bootstrapLinkage.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            throw BootstrapLinkage.pass(throwable);
        }
    }

    /**
     * Holds either a linked value or the LinkageError from linking it, stored in one of three
     * cells: 0 and 2 for the two call sites, and 1 for the bootstrap handle.
     */
    private static final class BootstrapLinkage {
        final LinkageError error;
        static final AtomicReferenceArray cells = new AtomicReferenceArray(3);
        final Object value;

        BootstrapLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static BootstrapLinkage keep(int n, Object object, LinkageError linkageError) {
            // compareAndSet keeps only the first result stored in a cell. A thread that loses the
            // race returns the winner's entry, so every caller sees a single outcome.
            cells.compareAndSet(n, null, new BootstrapLinkage(object, linkageError));
            return (BootstrapLinkage)cells.get(n);
        }

        Object get() {
            // A stored error is thrown on every access, so a failed link is never retried.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle methodHandle, Object ... objectArray) {
            try {
                // The arguments are the lookup, the name and the MethodType, which is why
                // objectArray[2] is compared with the target type below.
                Object object = methodHandle.invokeWithArguments(objectArray);
                if (!(object instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)object).getTarget().type().equals(objectArray[2])) {
                    throw new WrongMethodTypeException();
                }
                return object;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle methodHandle, Object ... objectArray) {
            try {
                // This requires a bootstrap that takes at least two parameters with a Lookup
                // first; the result is then passed through identity for the class in
                // objectArray[2], which casts it to that type.
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class)((Class)objectArray[2])).invoke(methodHandle.invokeWithArguments(objectArray));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            LinkageError linkageError;
            // A LinkageError cause is returned as is. Otherwise IllegalAccessException maps to
            // IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException
            // to NoSuchFieldError, and anything else to IncompatibleClassChangeError.
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                return (LinkageError)reflectiveOperationException.getCause();
            }
            LinkageError linkageError2 = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
            if (reflectiveOperationException instanceof IllegalAccessException) {
                linkageError2 = new IllegalAccessError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchMethodException) {
                linkageError2 = new NoSuchMethodError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchFieldException) {
                linkageError2 = new NoSuchFieldError(reflectiveOperationException.getMessage());
            }
            LinkageError linkageError3 = linkageError = linkageError2;
            Throwable throwable = reflectiveOperationException;
            // The new error's cause is the exception's own cause when there is one, and otherwise
            // the exception itself.
            if (reflectiveOperationException.getCause() != null) {
                throwable = reflectiveOperationException.getCause();
            }
            linkageError3.initCause(throwable);
            return linkageError;
        }

        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            // This works like rethrow: the throwable escapes unwrapped, so a checked exception
            // thrown by the call-site target reaches the caller of readText or readFileText
            // unchanged.
            throw (T) throwable;
        }
    }
}
