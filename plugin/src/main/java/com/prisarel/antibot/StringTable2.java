/*
 * Reads text and lines from files and streams, mostly by delegating to StringTables with UTF-8 or
 * a given charset, and decrypts entries of StringTables' encoded table on demand. The line-reading
 * methods collect every line into a list and close their reader, keeping a close failure as a
 * suppressed exception of a read failure. readText joins lines with a separator obtained from a
 * lazily linked call site: joinSite asks bootstrapHandle for a bootstrap method, builds a
 * MutableCallSite through it and caches the outcome, success or error, in CallSiteLinkage's
 * two-cell array.
 */
package com.prisarel.antibot;

import java.io.File;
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
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.annotation.CheckReturnValue;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class StringTable2
{
    private static long keySeed;
    private static int stateFlag;
    private static long stringSeed;
    private static long joinSeed;
    private static int joinMode;
    private static int stateIndex;
    private static int stateCount;
    private static String[] decodedCache;
    private static long cipherSeed;
    private static String[] strings;

    public static String readUtf8Text(final InputStream inputStream) throws IOException {
        return StringTables.readText(inputStream, StandardCharsets.UTF_8);
    }

    // Fills the encoded string table of StringTables; the loop only runs the first case.
    private static void initStrings() throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException {
        StringTables.stringSeedB = -7443241811591907L;
        final long n = StringTables.stringSeedB ^ 0xBF676F20AEF96114L;
        final Cipher instance = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
        final SecretKeyFactory instance2 = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
        final byte[] array = new byte[8];
        // Byte i is the i-th byte counted from the most significant end, shifted into the top
        // position and then down to the low 8 bits, so a value 0x0102030405060708 gives the bytes
        // 01, 02, up to 08.
        array[0] = (byte)(n >>> 56);
        for (int i = 1; i < 8; ++i) {
            array[i] = (byte)((long)(n << i * 8) >>> 56);
        }
        // Mode 2 is Cipher.DECRYPT_MODE.
        instance.init(2, instance2.generateSecret(new DESKeySpec(array)), new IvParameterSpec(new byte[8]));
        for (int n2 = 1, j = 0; j < n2; ++j) {
            switch (j) {
                case 0: {
                    StringTables.encodedTable[0] = StringDecoderB2.decode("", (byte)90, 66);
                    StringTables.encodedTable[1] = StringDecoderC.decodeString("", (byte)90, 67);
                    continue;
                }
                case 1: {
                    StringTables.encodedTable[0] = StringDecoderN.decodeString("", (byte)90, 67);
                    StringTables.encodedTable[1] = StringDecoderN2.decodeString("", (byte)90, 67);
                    continue;
                }
                case 2: {
                    StringTables.encodedTable[0] = StringDecoderC.decodeText("", (byte)90, 68);
                    continue;
                }
                case 4: {
                    StringTables.encodedTable[0] = StringDecoderJ2.decode("", (byte)90, 66);
                    continue;
                }
            }
        }
    }

    public static String readFileText(final File file) throws IOException {
        return StringTables.readFileText(file, StandardCharsets.UTF_8);
    }

    public static List<String> readLines(final File file, final Charset charset) throws IOException {
        final ArrayList<String> list = new ArrayList<String>();
        // A missing file is not an error: the result is then an empty list.
        if (file.exists()) {
            LineReader byReader = StringTables.openFileLineReaderWithCharset(file, charset);
            // t records a read failure so that a failure from close is attached to it as
            // suppressed instead of replacing it; with no read failure, a close failure propagates
            // on its own.
            Throwable t = null;
            try {
                String next;
                while ((next = byReader.readLine()) != null) {
                    list.add(next);
                }
            }
            catch (Throwable t2) {
                t = t2;
                throw t2;
            }
            finally {
                if (byReader != null) {
                    if (t != null) {
                        try {
                            byReader.close();
                        }
                        catch (Throwable t3) {
                            t.addSuppressed(t3);
                        }
                    }
                    else {
                        byReader.close();
                    }
                }
            }
        }
        return list;
    }

    public static String readText(final InputStream inputStream, final Charset charset) throws IOException {
        final List<String> lines = StringTables.readLines(inputStream, charset);
        // String.join puts the separator only between lines, so none follows the last line and an
        // empty list gives an empty string.
        return String.join(joinSite(StringTables.joinMode, StringTables.joinSeed), lines);
    }

    // Decrypts the table entry at the given index once and caches the result.
    private static String decryptString(final int n, final long n2) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key depends only on n2, so each index must be called with the seed its entry was
        // encrypted under.
        final long n3 = n2 ^ 0x78L ^ 0xBF676F20AEF96114L;
        // Once an entry is cached, later calls return it without building a cipher; n must be a
        // valid index into both decodedCache and encodedTable.
        if (StringTables.decodedCache[n] == null) {
            Cipher instance;
            SecretKeyFactory instance2;
            try {
                instance = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
                instance2 = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            }
            catch (Exception ex) {
                throw new RuntimeException(StringDecoderH.decodeString("", (byte)4, 67));
            }
            final byte[] array = new byte[8];
            array[0] = (byte)(n3 >>> 56);
            for (int i = 1; i < 8; ++i) {
                array[i] = (byte)((long)(n3 << i * 8) >>> 56);
            }
            instance.init(2, instance2.generateSecret(new DESKeySpec(array)), new IvParameterSpec(new byte[8]));
            // The entry is Base64 text: it is decoded to bytes, decrypted, and the plaintext is
            // read as UTF-8.
            StringTables.decodedCache[n] = new String(instance.doFinal(Base64.getDecoder().decode(StringTables.encodedTable[n])), StandardCharsets.UTF_8);
        }
        return StringTables.decodedCache[n];
    }

    public static List<String> readLines(final File file) throws IOException {
        return StringTables.readLines(file, StandardCharsets.UTF_8);
    }

    private static Object bootstrap(final MethodHandles.Lookup lookup, final String s, final MethodType methodType) {
        try {
            // The target is a static method of StringTables whose name and descriptor are built at
            // run time; asType adapts it to the type the caller asked for, so a mismatch fails
            // here rather than at invocation.
            return new MutableCallSite(lookup.findStatic(StringTables.class, new String(new byte[] { 97 }, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderE3.decodeDescriptor("", (byte)19, 69), StringTables.class.getClassLoader())).asType(methodType));
        }
        catch (Exception ex) {
            // Any failure is rewrapped with the requested name and type in the message and the
            // original exception as cause.
            throw new RuntimeException(StringDecoderC.decodeMessage("", (byte)19, 70) + s + StringDecoderJ.decode("", (byte)19, 66) + methodType.toString(), ex);
        }
    }

    @CheckReturnValue
    public static LineReader openReader(final File file) {
        return StringTables.openFileLineReaderWithCharset(file, StandardCharsets.UTF_8);
    }

    public static List<String> readStreamLines(final InputStream inputStream, final Charset charset) throws IOException {
        final ArrayList<String> list = new ArrayList<String>();
        // Unlike the file variant there is no existence check; the reader is closed with the same
        // suppressed-exception handling.
        LineReader byReader = StringTables.openLineReader(inputStream, charset);
        Throwable t = null;
        try {
            String next;
            while ((next = byReader.readLine()) != null) {
                list.add(next);
            }
        }
        catch (Throwable t2) {
            t = t2;
            throw t2;
        }
        finally {
            if (byReader != null) {
                if (t != null) {
                    try {
                        byReader.close();
                    }
                    catch (Throwable t3) {
                        t.addSuppressed(t3);
                    }
                }
                else {
                    byReader.close();
                }
            }
        }
        return list;
    }

    public static List<String> readStreamLinesUtf8(final InputStream inputStream) throws IOException {
        return StringTables.readLines(inputStream, StandardCharsets.UTF_8);
    }

    private static String joinSite(final int n, final long n2) {
        // Cell 0 holds the linked call site; the first caller links it and later callers reuse it,
        // and a LinkageError from linking is stored too, so every later call rethrows that same
        // error instead of retrying.
        CallSiteLinkage value = CallSiteLinkage.cells.get(0);
        if (value == null) {
            try {
                value = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", joinSiteType()), null);
            }
            catch (LinkageError error) {
                value = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the target type to be exactly (int, long)String; site has already
            // checked the target against joinSiteType before it was cached.
            return (String)((CallSite)value.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable t) {
            // pass rethrows the throwable unchanged, checked or not, so callers see the target's
            // own exception.
            throw CallSiteLinkage.pass(t);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage value = CallSiteLinkage.cells.get(1);
        if (value == null) {
            try {
                // Reflective failures are turned into the matching LinkageError before caching, so
                // cell 1 stores either a handle or a LinkageError.
                value = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(StringTables.class, "", bootstrapType()), null);
            }
            catch (ReflectiveOperationException ex) {
                value = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(ex));
            }
            catch (LinkageError error) {
                value = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle)value.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, (Class[])new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class });
    }

    private static MethodType joinSiteType() {
        return MethodType.methodType(String.class, (Class[])new Class[] { Integer.TYPE, Long.TYPE });
    }

    /**
     * Write-once holder for a lazily computed value or the LinkageError that prevented it; get
     * returns the value or throws the stored error.
     */
    private static final class CallSiteLinkage
    {
        static final AtomicReferenceArray<CallSiteLinkage> cells;
        final Object value;
        final LinkageError error;
        
        CallSiteLinkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }
        
        static CallSiteLinkage keep(final int n, final Object o, final LinkageError linkageError) {
            // compareAndSet from null keeps the first result stored; a thread that loses the race
            // gets the winner's entry back, so all callers agree on one outcome.
            CallSiteLinkage.cells.compareAndSet(n, null, new CallSiteLinkage(o, linkageError));
            return CallSiteLinkage.cells.get(n);
        }
        
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }
        
        /**
         * args are the bootstrap arguments (lookup, name, type); the result must be a CallSite
         * whose target type equals args[2]. Errors pass through unchanged and any other throwable
         * becomes a BootstrapMethodError.
         */
        static Object site(final MethodHandle tail, final Object... args) {
            try {
                final Object value = tail.invokeWithArguments(args);
                if (!(value instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)value).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return value;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        
        /**
         * The bootstrap handle must take at least two parameters with a Lookup first; its result
         * goes through an identity handle for the class in array[2], so a value of another type
         * fails the cast.
         */
        static Object constant(final MethodHandle methodHandle, final Object... array) {
            try {
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class)array[2]).invoke(methodHandle.invokeWithArguments(array));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        
        static LinkageError failure(final ReflectiveOperationException ex) {
            // A LinkageError cause is reused as is; otherwise the exception type picks the error,
            // so a NoSuchMethodException without a cause becomes a NoSuchMethodError whose cause
            // is that exception, and unlisted types fall back to IncompatibleClassChangeError.
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError)ex.getCause();
            }
            LinkageError replacement = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                replacement = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                replacement = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                replacement = new NoSuchFieldError(ex.getMessage());
            }
            replacement.initCause((Throwable)((ex.getCause() == null) ? ex : ex.getCause()));
            return replacement;
        }
        
        /**
         * The unchecked cast to T lets checked throwables escape without a throws clause; it never
         * returns, and the RuntimeException return type lets callers write throw pass(t).
         */
        static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
            throw (T) t;
        }
        
        static {
            cells = new AtomicReferenceArray<CallSiteLinkage>(2);
        }
    }
}
