/*
 * Reads text from files or input streams, either as a list of lines or as one joined string, with
 * UTF-8 as the default charset. Every path goes through LineReader: readAllLines and
 * readStreamLines collect lines until readLine returns null, and the text methods join those lines
 * with a separator string. That separator is not a literal: joinSiteA and joinSiteB lazily link a
 * MutableCallSite through bootstrap, and its target a decrypts one entry of encodedStrings and
 * caches it in decodedStrings. The static initializer must size both tables and fill
 * encodedStrings before any text method runs, and CallSiteLinkage caches each linked site, or its
 * failure, for reuse.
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
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.annotation.CheckReturnValue;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class TextFileReader {

    /**
     * Per-slot cache of decrypted text, filled lazily by a; a null entry means that slot has not
     * been decrypted yet.
     */
    private static String[] decodedStrings;
    private static int encodedStringCount;
    private static int decodedStringCount;
    private static long joinMaskD;

    /**
     * Pairs A/C and B/D are reversed from the same constants, so joinMaskA ^ joinMaskB equals
     * joinMaskC ^ joinMaskD and both join paths pass the same payload to a.
     */
    private static long joinMaskA;
    private static long joinMaskB;
    /**
     * Slot index used by readTextFromStream; Integer.reverse(0x80000000) moves the top bit to bit
     * 0, so the value is 1.
     */
    private static int joinSeed;
    /**
     * Slot index used by readFileText; the reverse of 0 is 0.
     */
    private static int splitSeed;
    private static long joinMaskC;
    /**
     * Base64 ciphertext per slot, written by initTables and read by a.
     */
    private static String[] encodedStrings;

    private static long decryptKey;

    static {
        // Java masks int shift distances to five bits, so 0x5a shifts right by 26 and ~0x5a+1
        // (that is -90) shifts left by 6; 2^27>>>26 is 2 and 2^27<<6 overflows to 0, giving 2, and
        // &~0 leaves it unchanged.
        encodedStringCount = (0x8000000>>>0x5a|0x8000000<<~0x5a+0x01)&~0x00;
        // Same rotate pattern: 0x69 masks to 9 and -0x69 to 23, so 0x400>>>9 is 2 and 0x400<<23
        // overflows to 0, giving 2 slots, which matches the two indices initTables fills.
        decodedStringCount = 0x400 >>> 0x69 | 0x400 << -0x69;
        encodedStrings = new String[encodedStringCount];
        decodedStrings = new String[decodedStringCount];
        joinMaskB = Long.reverse(2594073385365405696L);
        splitSeed = Integer.reverse(0x00000000);
        joinSeed = Integer.reverse(0x80000000);
        // Both arrays must already exist here, because initTables writes encodedStrings directly.
        initTables();
        joinMaskA = Long.reverse(8444801875926668438L);
        joinMaskC = Long.reverse(8444801875926668438L);
        joinMaskD = Long.reverse(2594073385365405696L);
    }

    /**
     * A file that cannot be opened surfaces as an unchecked RuntimeException from openFileReader,
     * not as an IOException.
     */
    @CheckReturnValue
    public static LineReader openLineReader(File path) {
        return openFileReader(path, StandardCharsets.UTF_8);
    }

    @CheckReturnValue
    public static LineReader newLineReader(InputStream stream, Charset charset) {
        return new LineReader(stream, charset);
    }

    public static String readFileTextUtf8(File path) throws IOException {
        return readFileText(path, StandardCharsets.UTF_8);
    }

    @CheckReturnValue
    public static LineReader newLineReader(InputStream stream) {
        return newLineReader(stream, StandardCharsets.UTF_8);
    }

    /**
     * Reads the stream to its end and closes the reader afterwards.
     */
    public static List<String> readUtf8Lines(InputStream stream) throws IOException {
        return readStreamLines(stream, StandardCharsets.UTF_8);
    }

    // Bootstrap for the join-separator call sites; binds them to the string decoder "a".
    private static Object bootstrap(final MethodHandles.Lookup lookup, final String invokedName, final MethodType invokedType) {
        try {
            return new MutableCallSite(lookup.findStatic(TextFileReader.class, new String(new byte[]{(byte)0x61}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecryptorD.methodDescriptor("",(byte)0x5b,0x41), TextFileReader.class.getClassLoader())).asType(invokedType));
        }
        catch (Exception ex) {
            // Any lookup or type-adaptation failure becomes a RuntimeException whose message
            // includes the requested call name and type.
            throw new RuntimeException(StringDecoderG.linkFailureMessage("",(byte)0x5b,0x45) + invokedName + DecryptErrorHelper.linkFailureSeparator("",(byte)0x5b,0x46) + invokedType.toString(), ex);
        }
    }

    public static String readStreamText(InputStream stream) throws IOException {
        return readTextFromStream(stream, StandardCharsets.UTF_8);
    }

    public static List<String> readAllLines(File path, Charset charset) throws IOException {
        final List<String> lines = new ArrayList<String>();
        // A missing file yields an empty list instead of an exception.
        if (path.exists()) {
            // try-with-resources closes the reader even when readLine throws.
            try (final LineReader reader = openFileReader(path, charset)) {
                String line;
                while ((line = reader.readLine()) != null) {
                    lines.add(line);
                }
            }
        }
        return lines;
    }

    // Decrypts and caches an entry of the encoded string table; looked up by name from bootstrap.
    private static String a(final int slot, final long payload) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The 64-bit key is the payload XORed with two constants; both join paths pass the same
        // payload.
        final long key = payload ^ 0x24L ^ 0xf57f98e7b0aba2f6L;
        // Decryption happens only on the first request for a slot, and later calls return the
        // cached string.
        if (TextFileReader.decodedStrings[slot] == null) {
            final Cipher cipher;
            final SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            }
            catch (Exception e) {
                throw new RuntimeException(ConstantDecoder.cipherFailureMessage("",(byte)0x05,0x41));
            }
            // Splits the key into eight big-endian bytes: byte 0 is the top 8 bits, and for each i
            // the shifts left by 8*i and then right by 56 isolate byte i. For example, key
            // 0x0102030405060708 gives 01, 02, through 08.
            final byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(key >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte)(key << i * 8 >>> 56);
            }
            final SecretKey secretKey = factory.generateSecret(new DESKeySpec(keyBytes));
            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, secretKey, new IvParameterSpec(new byte[8]));
            // The table entry is Base64-decoded before decryption, and the plaintext bytes are
            // read as UTF-8.
            decodedStrings[slot] = new String(cipher.doFinal(Base64.getDecoder().decode(TextFileReader.encodedStrings[slot])), StandardCharsets.UTF_8);
        }
        return TextFileReader.decodedStrings[slot];
    }

    public static String readTextFromStream(InputStream stream, Charset charset) throws IOException {
        final List<String> lines = readStreamLines(stream, charset);
        // Joins with the separator from slot 1, so no separator follows the last line and an empty
        // stream gives an empty string.
        return String.join(joinSiteA(joinSeed, joinMaskC ^ joinMaskD), lines);
    }

    private static void initTables() {
        final Cipher cipher;
        try {
            decryptKey = 7578032815387675822L;
            final long key = decryptKey ^ 0xf57f98e7b0aba2f6L;
            cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            final SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            final byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(key >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte)(key << i * 8 >>> 56);
            }
            final SecretKey secretKey = factory.generateSecret(new DESKeySpec(keyBytes));
            cipher.init(2, secretKey, new IvParameterSpec(new byte[8]));
            byte temp = 0;
            // The loop runs once with slot 0, so the case 0 branch fills both table entries.
            for (int slot = temp; slot < temp + 1; ++slot) {
                switch (slot) {
                    case 0: {
                        encodedStrings[0] = DecryptErrorHelper.encodedFirstEntry("",(byte)0x38,0x42);
                        encodedStrings[1] = MenuTextDecoder.encodedSecondEntry("",(byte)0x38,0x41);
                        break;
                    }
                    case 1: {
                        encodedStrings[0] = StringDecoderG.encodedFirstEntry("",(byte)0x38,0x41);
                        encodedStrings[1] = StringCipherB.encodedSecondEntry("",(byte)0x38,0x43);
                        break;
                    }
                    case 2: {
                        encodedStrings[0] = MessageDecoder.encodedFirstEntry("",(byte)0x38,0x44);
                        break;
                    }
                    case 4: {
                        encodedStrings[0] = MenuTextDecoder.encodedFirstEntry("",(byte)0x38,0x43);
                        break;
                    }
                }
            }
        }
        catch (Throwable e) {
            // Lets checked exceptions from the key setup leave the static initializer unchanged;
            // the throw keyword only satisfies the compiler.
            throw rethrowUnchecked(e);
        }
    }

    @CheckReturnValue
    public static LineReader openFileReader(File path, Charset charset) {
        try {
            // A file that cannot be opened reaches callers as an unchecked RuntimeException that
            // wraps the FileNotFoundException.
            return newLineReader(new FileInputStream(path), charset);
        }
        catch (FileNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    public static List<String> readFileLines(File path) throws IOException {
        return readAllLines(path, StandardCharsets.UTF_8);
    }

    public static String readFileText(File path, Charset charset) throws IOException {
        final List<String> lines = readAllLines(path, charset);
        // Uses slot 0 for the separator; a missing file gives an empty string because readAllLines
        // returns an empty list.
        return String.join(joinSiteB(splitSeed, joinMaskA ^ joinMaskB), lines);
    }

    public static List<String> readStreamLines(InputStream stream, Charset charset) throws IOException {
        final List<String> lines = new ArrayList<String>();
        try (final LineReader reader = newLineReader(stream, charset)) {
            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
        }
        return lines;
    }

    /**
     * Because of erasure the cast is unchecked, so the original throwable is thrown as-is without
     * a throws clause; the RuntimeException return type lets callers write throw.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(final Throwable throwable) throws T {
        throw (T)throwable;
    }

    /**
     * Cell 0 holds this site. The first call links it through the bootstrap handle and caches
     * either the CallSite or the LinkageError, so a failed link fails the same way on every later
     * call.
     */
    private static String joinSiteA(final int arg0,final long arg1) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(0);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", joinType()), null);
            } catch (LinkageError error) {
                link = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs exactly the (int,long)String type, which site has checked against
            // joinType.
            return (String) ((CallSite) link.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }

    }

    /**
     * Cell 1 caches the resolved bootstrap handle that both join sites share; a reflective lookup
     * failure is converted to a LinkageError and cached as well.
     */
    private static MethodHandle bootstrapHandle() {
        final CallSiteLinkage link = CallSiteLinkage.cells.get(1);
        if (link != null) {
            return (MethodHandle) link.get();
        }
        try {
            return (MethodHandle) CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(TextFileReader.class, "", bootstrapType()), null).get();
        } catch (final ReflectiveOperationException linkage) {
            return (MethodHandle) CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(linkage)).get();
        } catch (final LinkageError linkage) {
            return (MethodHandle) CallSiteLinkage.keep(1, null, linkage).get();
        }
    }

    private static MethodType bootstrapType() {
        final Class<?>[] params = new Class<?>[] {MethodHandles.Lookup.class,String.class,MethodType.class};
        return MethodType.methodType(Object.class, params);
    }

    private static MethodType joinType() {
        final Class<?>[] params = new Class<?>[] {int.class,long.class};
        return MethodType.methodType(String.class, params);
    }

    /**
     * Works like joinSiteA but uses cell 2, so the two text readers link separate call sites.
     */
    private static String joinSiteB(final int arg0,final long arg1) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(2);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", joinType()), null);
            } catch (LinkageError error) {
                link = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }

    }

    /**
     * Holds either a linked value or the LinkageError raised while linking it; cells 0 and 2 are
     * the join sites and cell 1 is the bootstrap handle.
     */
    private static final class CallSiteLinkage {
        static final java.util.concurrent.atomic.AtomicReferenceArray<CallSiteLinkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<CallSiteLinkage>(3);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(final Object value,final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(final int slot, final Object value, final LinkageError error) {
            // compareAndSet keeps the first entry stored, so a thread that loses a race gets the
            // winner's entry from cells.get.
            cells.compareAndSet(slot, null, new CallSiteLinkage(value, error));
            return cells.get(slot);
        }

        Object get() {
            if (error != null) {
                // Rethrowing the stored error makes a linkage failure repeat on each access
                // instead of retrying.
                throw error;
            }
            return value;
        }

        /**
         * Calls the bootstrap with (lookup, name, type) and requires a CallSite whose target type
         * equals args[2]; Errors pass through unchanged and any other throwable becomes a
         * BootstrapMethodError.
         */
        static Object site(final MethodHandle handle, final Object ... args) {
            try {
                final Object result = handle.invokeWithArguments(args);
                if (!(result instanceof java.lang.invoke.CallSite)) {
                    throw new ClassCastException();
                }
                if (!((java.lang.invoke.CallSite)result).getTarget().type().equals(args[2])) {
                    throw new java.lang.invoke.WrongMethodTypeException();
                }
                return result;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }

        }

        /**
         * Requires a handle with at least two parameters whose first is a Lookup, invokes it, and
         * passes the result through identity on the Class given in args[2].
         */
        static Object constant(final MethodHandle handle, final Object ... args) {
            try {
                if (handle.type().parameterCount() < 2 || handle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)args[2]).invoke(handle.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }

        }

        /**
         * Maps a reflective exception to the matching LinkageError subtype: a LinkageError cause
         * is returned directly, and any other exception falls back to
         * IncompatibleClassChangeError. The cause is kept, or the exception itself when it has no
         * cause.
         */
        static LinkageError failure(final ReflectiveOperationException linkage) {
            if (linkage.getCause() instanceof LinkageError) {
                return (LinkageError)linkage.getCause();
            }
            LinkageError translated = new IncompatibleClassChangeError(linkage.getMessage());
            if (linkage instanceof IllegalAccessException) {
                translated = new IllegalAccessError(linkage.getMessage());
            }
            if (linkage instanceof NoSuchMethodException) {
                translated = new NoSuchMethodError(linkage.getMessage());
            }
            if (linkage instanceof NoSuchFieldException) {
                translated = new NoSuchFieldError(linkage.getMessage());
            }
            translated.initCause(linkage.getCause() == null ? linkage : linkage.getCause());
            return translated;
        }

        /**
         * Same unchecked rethrow as rethrowUnchecked; it passes any throwable from invokeExact on
         * unchanged.
         */
        static <T extends Throwable> RuntimeException pass(final Throwable throwable) throws T {
            throw (T)throwable;
        }
    }
}
