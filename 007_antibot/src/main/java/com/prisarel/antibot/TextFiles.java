/*
 * Reads text from files and input streams, either as a list of lines or as one string with the
 * lines joined, using UTF-8 unless a charset is given. Each convenience overload passes its
 * defaults on to the variant that takes a charset, and the readLines variants drain a LineReader
 * until readLine returns null. The separator used by readText comes from a private string table.
 * The static initializer sizes the table's arrays and fills its encoded entries, and each
 * separator lookup goes through a lazily linked call site that ends in method a, which decrypts an
 * entry and caches it. CallSiteCache stores each linked call site and the bootstrap handle once,
 * and it stores linking failures as well.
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
import java.util.ArrayList;
import java.util.List;

import javax.annotation.CheckReturnValue;
import javax.crypto.spec.IvParameterSpec;

public class TextFiles {
    private static long linkKeyA;
    private static long linkKeyB;
    private static String[] decodedStrings;
    private static String[] encodedStrings;
    private static int decodedCapacity;
    private static int linkMaskB;
    private static long keySeed;
    /**
     * Shifting 0 gives 0, and masking with ~0 keeps it 0. With linkMaskB at -1, decryptSiteA
     * receives index 0.
     */
    private static int linkMaskA = (0 >>> 110 | 0 << -110) & ~0;
    private static int linkKeyC;
    private static long linkKeyD;
    private static int encodedCapacity;

    static {
        // Integer.reverse(-1) is still -1, since every bit is set.
        linkMaskB = Integer.reverse(-1);
        linkKeyA = Long.reverse(-4477830008473333620L);
        // Reversing MIN_VALUE, whose only set bit is the top one, gives 1. So
        // readText(InputStream, Charset) reads table entry 1.
        linkKeyC = Integer.reverse(Integer.MIN_VALUE);
        linkKeyD = Long.reverse(-8224824898445586292L);
        linkKeyB = Long.reverse(5476377146882523136L);
        // Reversing 1 << 30 gives 1 << 1 = 2, so both arrays have two slots, one for each of the
        // indices 0 and 1 used below.
        decodedCapacity = Integer.reverse(1073741824);
        encodedCapacity = Integer.reverse(1073741824);
        // The arrays must exist before initStrings runs, because it writes into encodedStrings.
        decodedStrings = new java.lang.String[decodedCapacity];
        encodedStrings = new java.lang.String[encodedCapacity];
        initStrings();
    }

    @CheckReturnValue
    public static LineReader openReader(InputStream inputStream) {
        return openReader(inputStream, StandardCharsets.UTF_8);
    }

    public static List<String> readLines(File file) throws IOException {
        return readLines(file, StandardCharsets.UTF_8);
    }

    // Resolved by name from the bootstrap method, so the name must stay "a".
    private static java.lang.String a(int n, long l) throws java.security.InvalidAlgorithmParameterException, java.security.InvalidKeyException, java.security.spec.InvalidKeySpecException, javax.crypto.BadPaddingException, javax.crypto.IllegalBlockSizeException {
        long keyLong;
        // The caller's l is XORed with 0x32 and a fixed constant to form the DES key material. A
        // different l gives a different key.
        keyLong = l ^ 0x32L ^ 0x8810eb3bd1883329L;
        // Decoded text is cached per index, so later calls for the same n skip the cipher. An n
        // outside the two slots throws ArrayIndexOutOfBoundsException.
        if (decodedStrings[n] == null) {
            javax.crypto.Cipher cipher;
            javax.crypto.SecretKeyFactory skf;
            try {
                cipher = javax.crypto.Cipher.getInstance(new java.lang.String(new byte[]{}, StandardCharsets.UTF_8));
                skf = javax.crypto.SecretKeyFactory.getInstance(new java.lang.String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (java.lang.Exception e) {
                // Any failure to obtain the cipher or key factory is turned into an unchecked
                // RuntimeException.
                throw new java.lang.RuntimeException(EncodedStringsC.decode("", (byte) 54, 70));
            }
            // The key bytes are keyLong in big-endian order. For example, 0x0102030405060708 gives
            // {1, 2, 3, 4, 5, 6, 7, 8}: each shift moves byte i to the top, and >>> 56 extracts
            // it.
            byte[] key = new byte[8];
            key[0] = (byte) (int) (keyLong >>> 0x38);
            for (int i = 0x01; i < 0x08; i++) {
                key[i] = (byte) (int) (keyLong << i * 0x08 >>> 0x38);
            }
            // The IV is eight zero bytes, so the result depends only on the key and the stored
            // text.
            cipher.init(javax.crypto.Cipher.DECRYPT_MODE, skf.generateSecret(new javax.crypto.spec.DESKeySpec(key)), new IvParameterSpec(new byte[0x08]));
            // The stored entry is Base64 text. It is decoded to bytes, decrypted, and the
            // plaintext is read as UTF-8.
            decodedStrings[n] = new java.lang.String(cipher.doFinal(java.util.Base64.getDecoder().decode(encodedStrings[n])), StandardCharsets.UTF_8);
        }
        return decodedStrings[n];
    }

    public static String readText(File file, Charset charset) throws IOException {
        List<String> lines = readLines(file, charset);
        // The lines are joined with table entry 0 between them, with no trailing separator. A
        // missing or empty file therefore yields an empty string.
        return String.join(decryptSiteA(linkMaskA & linkMaskB, linkKeyA), lines);
    }

    public static String readText(InputStream inputStream, Charset charset) throws IOException {
        List<String> lines = readLines(inputStream, charset);
        // This path uses table entry 1 through its own call site, with linkKeyD ^ linkKeyB as the
        // key argument.
        return String.join(decryptSiteB(linkKeyC, linkKeyD ^ linkKeyB), lines);
    }

    @CheckReturnValue
    public static LineReader openReader(InputStream inputStream, Charset charset) {
        // The caller owns the returned reader and is responsible for closing it, as the
        // @CheckReturnValue annotation signals.
        return new LineReader(inputStream, charset);
    }

    public static List<String> readLines(InputStream inputStream) throws IOException {
        return readLines(inputStream, StandardCharsets.UTF_8);
    }

    public static String readText(File file) throws IOException {
        return readText(file, StandardCharsets.UTF_8);
    }

    public static List<String> readLines(File file, Charset charset) throws IOException {
        List<String> lines = new ArrayList();
        // A file that does not exist yields an empty list instead of an exception.
        if (file.exists()) {
            // Try-with-resources closes the reader even if readLine throws midway.
            try (LineReader reader = openReader(file, charset)) {
                String line;
                // Lines are collected in order, and the loop stops at the first null, which marks
                // the end of input.
                while ((line = reader.readLine()) != null) {
                    lines.add(line);
                }
            }
        }

        return lines;
    }

    private static void initStrings() {
        try {
            long keyLong;
            // keySeed records the starting value. The derived key uses the same XOR constant as
            // method a, but without the 0x32 term.
            keyLong = keySeed = 3533982306856459185L;
            keyLong = keyLong ^ 0x8810eb3bd1883329L;
            javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance(new java.lang.String(new byte[]{}, StandardCharsets.UTF_8));
            javax.crypto.SecretKeyFactory skf = javax.crypto.SecretKeyFactory.getInstance(new java.lang.String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] key = new byte[8];
            key[0] = (byte) (int) (keyLong >>> 0x38);
            for (int i = 0x01; i < 0x08; i++) {
                key[i] = (byte) (int) (keyLong << i * 0x08 >>> 0x38);
            }
            cipher.init(javax.crypto.Cipher.DECRYPT_MODE, skf.generateSecret(new javax.crypto.spec.DESKeySpec(key)), new IvParameterSpec(new byte[0x08]));
            int construction = 0x01;
            // With construction at 1, the bound 0x01 & 1 is 1, so the loop runs once and only case
            // 0 executes.
            for (int i = 0x00; i < (0x01 & construction); i++) {
                switch (i) {
                    case 0x00: {
                        // These entries hold the Base64 text that method a later decrypts on
                        // demand.
                        encodedStrings[0x00] = CredentialTexts.decode("", (byte) 86, 68);
                        encodedStrings[0x01] = EncodedStringsC.decode("", (byte) 86, 70);
                        break;
                    }

                    case 0x01: {
                        encodedStrings[0x00] = ConnectionTexts.decode("", (byte) 86, 66);
                        encodedStrings[0x01] = EncodedStringsA.decode("", (byte) 86, 65);
                        break;
                    }

                    case 0x02: {
                        encodedStrings[0x00] = StringPool.decode("", (byte) 86, 66);
                        break;
                    }

                    case 0x04: {
                        encodedStrings[0x00] = StringPool.decodeAlternate("", (byte) 86, 69);
                        break;
                    }

                }
            }
        } catch (java.lang.Throwable t) {
            // Any failure, checked or not, is rethrown unchanged. Inside the static initializer, a
            // non-Error surfaces as an ExceptionInInitializerError.
            throw rethrow(t);
        }
    }

    public static List<String> readLines(InputStream inputStream, Charset charset) throws IOException {
        List<String> lines = new ArrayList();
        try (LineReader reader = openReader(inputStream, charset)) {
            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
        }

        return lines;
    }

    private static Object bootstrap(MethodHandles.Lookup lookup, String methodName, MethodType methodType) {
        try {
            // Finds the static method named "a" with the decoded descriptor and adapts it with
            // asType to the type the site requests. It then wraps the result in a MutableCallSite.
            return new MutableCallSite(lookup.findStatic(TextFiles.class, new java.lang.String(new byte[]{'a'}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderA.decode("", (byte) 18, 65), TextFiles.class.getClassLoader())).asType(methodType));
        } catch (java.lang.Exception exception) {
            // The error message carries the requested name and type to help diagnose failed
            // linking.
            throw new java.lang.RuntimeException(EncodedStringsL.decode("", (byte) 18, 67) + methodName + StringDecoderI.decode("", (byte) 18, 65) + methodType.toString(), exception);
        }
    }

    @CheckReturnValue
    public static LineReader openReader(File file, Charset charset) {
        try {
            // FileNotFoundException, for example when the file is missing or is a directory, is
            // wrapped so that this method declares no checked exception.
            return openReader(new FileInputStream(file), charset);
        } catch (FileNotFoundException ex) {
            throw new RuntimeException(ex);
        }
    }

    @CheckReturnValue
    public static LineReader openReader(File file) {
        return openReader(file, StandardCharsets.UTF_8);
    }

    public static String readText(InputStream inputStream) throws IOException {
        return readText(inputStream, StandardCharsets.UTF_8);
    }

    private static <T extends java.lang.Throwable> RuntimeException rethrow(java.lang.Throwable t) throws T {
        // T is inferred as RuntimeException at each call site, so checked throwables escape
        // undeclared. The RuntimeException return type lets callers write "throw", which tells the
        // compiler that the path ends there.
        throw (T) t;
    }

    private static String decryptSiteA(int index, long key) {
        // Cell 0 caches the call site for entry 0. Linking happens only while the cell is empty.
        CallSiteCache __cache = CallSiteCache.cells.get(0);
        if (__cache == null) {
            try {
                __cache = CallSiteCache.keep(
                        0,
                        CallSiteCache.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                decryptType()
                        ),
                        null
                );
            } catch (LinkageError __error) {
                // A linking error is stored, so every later call rethrows it instead of retrying.
                __cache = CallSiteCache.keep(0, null, __error);
            }
        }
        try {
            // invokeExact needs an exact (int, long)String call type, and the String cast fixes
            // that return type.
            return (java.lang.String) (java.lang.String) ((CallSite) __cache.get()).getTarget().invokeExact(index, key);
        } catch (java.lang.Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 holds the bootstrap method handle, which both decrypt sites share.
        CallSiteCache __cache = CallSiteCache.cells.get(1);
        if (__cache == null) {
            try {
                __cache = CallSiteCache.keep(
                        1,
                        MethodHandles.lookup().findStatic(
                                TextFiles.class,
                                "",
                                bootstrapType()
                        ), null
                );
            } catch (ReflectiveOperationException __error) {
                // Reflective lookup failures are turned into the matching LinkageError before
                // being stored.
                __cache = CallSiteCache.keep(1, null, CallSiteCache.failure(__error));
            } catch (LinkageError __error) {
                __cache = CallSiteCache.keep(1, null, __error);
            }
        }
        // Returns the cached handle, or rethrows the stored error.
        return (java.lang.invoke.MethodHandle) __cache.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameterTypes = new Class<?>[]{
                MethodHandles.Lookup.class,
                java.lang.String.class,
                MethodType.class
        };
        // This is the standard bootstrap shape: Lookup, name and MethodType in, with the call site
        // returned as Object.
        return MethodType.methodType(Object.class, parameterTypes);
    }

    private static MethodType decryptType() {
        Class<?>[] parameterTypes = new Class<?>[]{
                int.class,
                long.class
        };
        // The type (int, long)String matches what the two decrypt sites pass to invokeExact.
        return MethodType.methodType(String.class, parameterTypes);
    }

    private static String decryptSiteB(int index, long key) {
        // Cell 2 links separately from cell 0, even though both sites use the same bootstrap and
        // type.
        CallSiteCache __cache = CallSiteCache.cells.get(2);
        if (__cache == null) {
            try {
                __cache = CallSiteCache.keep(
                        2,
                        CallSiteCache.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                decryptType()
                        ),
                        null
                );
            } catch (LinkageError __error) {
                __cache = CallSiteCache.keep(2, null, __error);
            }
        }
        try {
            return (java.lang.String) (java.lang.String) ((CallSite) __cache.get()).getTarget().invokeExact(index, key);
        } catch (java.lang.Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    private static final class CallSiteCache {
        /**
         * Three slots: 0 for site A, 1 for the bootstrap handle, and 2 for site B.
         */
        static final java.util.concurrent.atomic.AtomicReferenceArray<CallSiteCache> cells = new java.util.concurrent.atomic.AtomicReferenceArray(3);
        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCache keep(int index, Object site, LinkageError error) {
            // compareAndSet lets the first stored entry win. Reading the slot back returns the
            // winner, which may have been stored by another thread.
            cells.compareAndSet(index, null, new CallSiteCache(site, error));
            return cells.get(index);
        }

        Object get() {
            if (this.error != null) {
                // A stored failure is thrown again on every access.
                throw this.error;
            }
            return this.value;
        }

        static Object site(java.lang.invoke.MethodHandle bootstrap, Object... args) {
            try {
                // The arguments are lookup, name and type, so args[2] is the MethodType the site
                // requested.
                Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof java.lang.invoke.CallSite)) {
                    throw new ClassCastException();
                }
                // The linked target must have exactly the requested type. Otherwise
                // WrongMethodTypeException is thrown, which is then wrapped.
                if (!((java.lang.invoke.CallSite) site).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (java.lang.Error __error) {
                throw __error;
            } catch (java.lang.Throwable __thrown) {
                throw new BootstrapMethodError(__thrown);
            }
        }

        static Object constant(java.lang.invoke.MethodHandle bootstrap, Object... args) {
            try {
                // The bootstrap must accept at least two parameters, the first being a Lookup.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new java.lang.BootstrapMethodError();
                }
                // Passing the result through identity on the class in args[2] converts it to that
                // type, or fails while converting.
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (java.lang.Error error) {
                throw error;
            } catch (java.lang.Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException reflective) {
            // A cause that is already a LinkageError is returned as it is.
            if (reflective.getCause() instanceof LinkageError) {
                return (LinkageError) reflective.getCause();
            }
            // IncompatibleClassChangeError is the default, and it is replaced for access,
            // missing-method and missing-field failures.
            LinkageError error = (LinkageError) (LinkageError) new IncompatibleClassChangeError(reflective.getMessage());
            if (reflective instanceof IllegalAccessException) {
                error = (LinkageError) (LinkageError) new IllegalAccessError(reflective.getMessage());
            }
            if (reflective instanceof NoSuchMethodException) {
                error = (LinkageError) (LinkageError) new NoSuchMethodError(reflective.getMessage());
            }
            if (reflective instanceof NoSuchFieldException) {
                error = (LinkageError) (LinkageError) new NoSuchFieldError(reflective.getMessage());
            }
            // The cause is the original cause when there is one, and otherwise the reflective
            // exception itself.
            error.initCause(reflective.getCause() == null ? reflective : reflective.getCause());
            return error;
        }

        static <T extends java.lang.Throwable> RuntimeException pass(java.lang.Throwable thrown) throws T {
            // This throws the same way as rethrow, letting decrypt sites propagate Throwable from
            // invokeExact undeclared.
            throw (T) thrown;
        }
    }
}
