/*
 * Provides file helpers that locate the file a class was loaded from, unpack bundled resources,
 * create, copy, name, read, hash, age-check and delete files, mostly by routing through
 * openInputStream, openOutputStream and the ResourceStreams copy and read calls. The text those
 * helpers need (the charset for URL decoding, the regex and separator for base names, the
 * missing-resource message prefix) comes from a four-slot table that the accessor a decrypts on
 * first use and caches. Each of the four string accessors links a call site on its first call and
 * keeps it, or the error from linking, in a shared atomic cell, so later calls skip linking. The
 * static initializer must fill the encrypted table before any accessor runs.
 */
package com.prisarel.antibot;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.OpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;
import java.util.Base64;

import javax.annotation.CheckReturnValue;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class ClassLocator
{
    /**
     * Ciphertext table filled once by initStrings; slot i is decoded by a and stored in
     * decryptedStrings at the same index.
     */
    private static final String[] encryptedStrings;
    /**
     * Lazily filled cache of plaintexts; a null slot means that index has not been decoded yet.
     */
    private static final String[] decryptedStrings;
    private static final long cipherKey = 8243107988407842919L;

    private static final long charsetKeyA = Long.reverse(-1864529393000995250L);
    private static final long charsetKeyB = Long.reverse(-1873497444986126336L);
    /**
     * Rotating zero by any amount stays zero, so the charset string is read from slot 0.
     */
    private static final int charsetSiteIndex = (0x00000000 >>> 67) | (0x00000000 << (-67));

    private static final int splitKeyInt = Integer.reverse(0x80000000);
    private static final long splitKeyLong = Long.reverse(-1864529393000995250L);
    private static final long splitKeyB = Long.reverse(-1873497444986126336L);
    /**
     * Evaluates to 1, the part count split yields when the name contains no match of the pattern.
     */
    private static final int splitCount = Integer.reverse(0x80000000);

    private static final int joinMaskTwo = Integer.reverse(0x40000000);
    private static final int joinMask = ((-1 >>> 92) | ((-1) << (-92))) & ~0;
    private static final long joinKeyLong = Long.reverse(8968051985131086L);
    private static final int baseStartIndex = Integer.reverse(0x00000000);

    /**
     * Right rotation of 0x10000000 by 28 evaluates to 1, the number of trailing parts getBaseName
     * drops.
     */
    private static final int joinIndexOffset = ((0x10000000 >>> 28) | (0x10000000 << (-28))) & ~0;
    private static final int fileCounterStart = Integer.reverse(0x00000000);
    private static final int messageKeyIndex = (0x00001800 >>> 75) | (0x00001800 << (~75 + 1));
    private static final long messageKeyA = Long.reverse(-1864529393000995250L);
    private static final long deleteKeyB = Long.reverse(-1873497444986126336L);
    /**
     * Evaluates to 0, giving an empty LinkOption array, so attribute reads follow symbolic links.
     */
    private static final int linkOptionCount = 0x00000000 >>> 189 | 0x00000000 << (~189 + 1);
    /**
     * Rotating 0x00020000 right by 175 (15 mod 32) gives 4, matching stringTableSize so both
     * tables hold four slots.
     */
    private static final int stringTableLength = ((0x00020000 >>> 175) | (0x00020000 << (-175))) & ~0;
    private static final int stringTableSize = Integer.reverse(0x20000000);

    /**
     * These fields are not compile-time constants, so they are set in textual order; they must
     * stay declared above this block or the arrays would be sized with 0.
     */
    static
    {
        decryptedStrings = new String[stringTableLength];
        encryptedStrings = new String[stringTableSize];
        initStrings();
    }

    /**
     * Code-source URLs percent-encode characters such as spaces (%20), so the path is decoded
     * before it becomes a File; URLDecoder also turns '+' into a space.
     */
    public static File getJarLocation(Class<?> cls)
    {
        try
        {
            String path = URLDecoder.decode(cls.getProtectionDomain().getCodeSource().getLocation().getPath(), decodeCharset(charsetSiteIndex, charsetKeyA ^ charsetKeyB));
            return new File(path);
        }
        catch (UnsupportedEncodingException e)
        {
            // The charset name comes from the table, so an unsupported name is a setup failure and
            // is rethrown unchecked.
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns true once the resource is written; an existing file is kept and then truncated and
     * rewritten, because the output stream opens with the default create, truncate and write
     * options.
     */
    public static boolean extractResource(String resourceName, File file) throws IOException
    {
        try (InputStream stream = ResourceStreams.openResourceDefault(resourceName))
        {
            if (stream == null)
            {
                // Fails instead of writing an empty file when the resource cannot be found, naming
                // the resource in the message.
                throw new IOException(ioErrorPrefix(messageKeyIndex, messageKeyA ^ deleteKeyB) + resourceName);
            }
            if (ensureFileExists(file))
            {
                writeStreamToFile(stream, file);
                return true;
            }
            {
                // Reached when the parent directories cannot be made or createNewFile reports
                // false; the stream is still closed by the try block.
                return false;
            }
        }
    }

    public static void writeStreamToFile(InputStream stream, File file) throws IOException
    {
        try (OutputStream os = openOutputStream(file))
        {
            ResourceStreams.copy(stream, os);
        }
    }

    /**
     * Copies source to target only after the target and its parent directories exist; the inner
     * try closes the output before the input.
     */
    public static boolean copyFile(File source, File target) throws IOException
    {
        if (ensureFileExists(target))
        {
            try (InputStream is = openInputStream(source))
            {
                try (OutputStream os = openOutputStream(target))
                {
                    ResourceStreams.copy(is, os);
                }
            }
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * With overwrite set and the file present, createNewFile reports false, so the result is false
     * and nothing is deleted. Without overwrite, an existing file returns true at once.
     */
    public static boolean createFile(File file, boolean overwrite) throws IOException
    {
        if (overwrite || !file.exists())
        {
            File parent = file.getParentFile();
            if (parent != null && !parent.exists())
            {
                // mkdirs false means the parent chain could not be made, so createNewFile would
                // fail; stop with false.
                if (!parent.mkdirs())
                {
                    return false;
                }
            }
            return file.createNewFile();
        }
        else
        {
            return true;
        }
    }

    public static boolean ensureFileExists(File file) throws IOException
    {
        return createFile(file, false);
    }

    /**
     * Looks in the directory that contains parent, not inside parent. With name "log-%d.txt" and
     * log-0.txt present, it tries log-0.txt then log-1.txt and returns the latter. A pattern with
     * no format specifier gives the same name each pass, so the loop ends only when that file is
     * absent.
     */
    public static File nextAvailableFile(File parent, String name)
    {
        int count = fileCounterStart;
        // A parent with no parent of its own gives null here, and new File(null, child) then
        // resolves the name against the working directory.
        File parentDir = parent.getParentFile();
        File file;
        do
        {
            file = new File(parentDir, String.format(name, count++));
        }
        while (file.exists());
        return file;
    }

    /**
     * Reads the whole file into memory and returns its standard Base64 text; the encoded bytes are
     * ASCII, so turning them into a String with the default charset keeps them intact.
     */
    public static String readBase64(File file) throws IOException
    {
        try (InputStream is = openInputStream(file))
        {
            return new String(Base64.getEncoder().encode(ResourceStreams.readFully(is)));
        }
    }

    /**
     * True when at least ms milliseconds have passed since the file's creation time; for ms =
     * 60000 and a file created 90000 ms ago, 90000 >= 60000 gives true, and exactly equal also
     * counts.
     */
    public static boolean isOlderThan(File file, long ms) throws IOException
    {
        long creation = Files.readAttributes(file.toPath(), BasicFileAttributes.class, new LinkOption[linkOptionCount]).creationTime().toMillis();
        return (System.currentTimeMillis() - creation) >= ms;
    }

    /**
     * Children go first because a non-empty directory cannot be deleted; a child that fails to
     * delete leaves the directory non-empty, which shows up as false from the final delete.
     */
    public static boolean deleteRecursively(File file)
    {
        if (file.isDirectory())
        {
            File[] children = file.listFiles();
            // listFiles returns null on an I/O error; the loop is skipped and the delete below
            // reports the outcome.
            if (children != null)
            {
                for (File child : children)
                {
                    deleteRecursively(child);
                }
            }
        }
        return file.delete();
    }

    @CheckReturnValue
    public static BufferedInputStream openInputStream(File file, OpenOption ...options) throws IOException
    {
        return new BufferedInputStream(Files.newInputStream(file.toPath(), options));
    }

    @CheckReturnValue
    public static BufferedOutputStream openOutputStream(File file, OpenOption ...options) throws IOException
    {
        return new BufferedOutputStream(Files.newOutputStream(file.toPath(), options));
    }

    @CheckReturnValue
    public static BufferedInputStream openBufferedInput(File file, int size, OpenOption ...options) throws IOException
    {
        return new BufferedInputStream(Files.newInputStream(file.toPath(), options), size);
    }

    @CheckReturnValue
    public static BufferedOutputStream openBufferedOutput(File file, int size, OpenOption ...options) throws IOException
    {
        return new BufferedOutputStream(Files.newOutputStream(file.toPath(), options), size);
    }

    /**
     * Drops the last part after splitting on the table's pattern and rejoins the rest; a name that
     * splits into three parts keeps the first two joined by the separator, while a name with no
     * match comes back whole.
     */
    public static String getBaseName(File file)
    {
        String name = file.getName();
        String[] names = name.split(splitPattern(splitKeyInt, splitKeyLong ^ splitKeyB));
        if (names.length == splitCount)
        {
            return name;
        }
        // joinMaskTwo evaluates to 2 and joinMask is all ones, so the separator comes from slot 2.
        int joinOffset = joinMaskTwo & joinMask;
        return String.join(joinSeparator(joinOffset, joinKeyLong), Arrays.copyOfRange(names, baseStartIndex, names.length - joinIndexOffset));
    }

    /**
     * Reads the file through a buffered stream so the digest sees its full content; the stream
     * closes even if digesting throws.
     */
    public static String hashFile(File file, MessageDigest messageDigest) throws IOException
    {
        try (InputStream is = openInputStream(file))
        {
            return ResourceStreams.digestStream(is, messageDigest);
        }
    }

    private static void initStrings()
    {
        try
        {
            // The key is folded with a fixed mask; a applies the same mask after its own key fold.
            long k = cipherKey ^ 0x5c51c20a14215cbfL;
            Cipher c = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // Bytes are taken high byte first: for k = 0x0102030405060708 the array becomes 01 02
            // 03 04 05 06 07 08.
            keyBytes[0] = (byte)(k >>> 56);
            for (int i = 1; i < 8; i++)
            {
                keyBytes[i] = (byte)((k << (i * 8)) >>> 56);
            }
            DESKeySpec dks = new DESKeySpec(keyBytes);
            c.init(javax.crypto.Cipher.DECRYPT_MODE, skf.generateSecret(dks), new IvParameterSpec(new byte[8]));

            int iterations = 1;
            // One iteration means only index 0 runs, which sets all four ciphertext slots the
            // accessors read.
            for (int index = 0; index < iterations; index++)
            {
                switch (index)
                {
                    case 4:

                        encryptedStrings[0] = ByteStringDecoder.decryptString("", (byte) 0x0A, 0x41);
                        break;

                    case 0:

                        encryptedStrings[0] = ErrorMessageDecoder.decode("", (byte) 0x0A, 0x46);
                        encryptedStrings[1] = ConfigTextDecoder.decode("", (byte) 0x0A, 0x43);
                        encryptedStrings[2] = StringDecoderQ.decode("", (byte) 0x0A, 0x46);
                        encryptedStrings[3] = StringDecoderK.decode("", (byte) 0x0A, 0x43);
                        break;

                    case 1:

                        encryptedStrings[0] = StringDecoderK.decodeEntry("", (byte) 0x0A, 0x42);
                        encryptedStrings[1] = ConfigStringDecoder.decode("", (byte) 0x0A, 0x41);
                        encryptedStrings[2] = HintStringDecoder.decode("", (byte) 0x0A, 0x42);
                        encryptedStrings[3] = StringDecoder06.decode("", (byte) 0x0A, 0x42);
                        break;

                    case 2:

                        encryptedStrings[0] = ActionStrings.decode("", (byte) 0x0A, 0x41);
                        break;
                }
            }
        }
        catch (Throwable t)
        {
            // Rethrows without wrapping, so a failure here surfaces from class initialization
            // unchanged.
            throw sneakyThrow(t);
        }
    }

    // Resolved reflectively by name from the call-site bootstrap.
    private static String a(int i, long key)
        throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException,
            BadPaddingException, IllegalBlockSizeException
    {
        // The supplied key is folded with two masks before use, so call sites pass a pre-folded
        // key instead of the raw one.
        long k = key ^ (0x67L) ^ 0x5c51c20a14215cbfL;
        // Decodes each slot at most once per run; later calls return the cached String. Two
        // threads racing here both compute the slot and both write it.
        if (decryptedStrings[i] == null)
        {
            Cipher c;
            SecretKeyFactory skf;
            try
            {
                c = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            }
            catch (Exception e)
            {
                // Failing to build the cipher or key factory leaves the string unrecoverable, so
                // it stops with an unchecked error.
                throw new RuntimeException(CaptchaLogStringDecoder.decode("", (byte) 0x11, 0x46));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(k >>> 56);
            for (int j = 1; j < 8; j++)
            {
                keyBytes[j] = (byte)((k << (j * 8)) >>> 56);
            }
            DESKeySpec dks = new DESKeySpec(keyBytes);
            c.init(javax.crypto.Cipher.DECRYPT_MODE, skf.generateSecret(dks), new IvParameterSpec(new byte[8]));
            // The ciphertext is Base64-decoded before decryption, and the plaintext bytes are read
            // as UTF-8.
            decryptedStrings[i] = new String(c.doFinal(Base64.getDecoder().decode(encryptedStrings[i])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[i];
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        // Erasure makes the cast unchecked, so any Throwable passes through; the RuntimeException
        // return type lets callers write throw sneakyThrow(t) to end control flow.
        throw (T) thrown;
    }

    // Lazily linked call sites and handles, one cell per site.
    private static final class Linkage
    {
        /**
         * Cell 0 holds the split-pattern site, 1 the bootstrap handle, 2 the join separator, 3 the
         * I/O message prefix and 4 the charset site.
         */
        static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells
                = new java.util.concurrent.atomic.AtomicReferenceArray<>(5);

        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error)
        {
            this.value = value;
            this.error = error;
        }

        /**
         * The first writer wins: a thread that loses the race gets the other thread's entry, so
         * every caller sees the same site or error.
         */
        static Linkage store(int index, Object value, LinkageError error)
        {
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }

        /**
         * A cached linking error is thrown again on every use, so a failed link never retries.
         */
        Object resolve()
        {
            if (error != null)
            {
                throw error;
            }
            return value;
        }

        static Object bootstrapSite(java.lang.invoke.MethodHandle factory, Object... args)
        {
            try
            {
                Object result = factory.invokeWithArguments(args);
                if (!(result instanceof java.lang.invoke.CallSite))
                {
                    throw new ClassCastException();
                }
                // args[2] is the expected MethodType; a target of another type would make the
                // later invokeExact fail.
                if (!(((java.lang.invoke.CallSite) result).getTarget().type().equals(args[2])))
                {
                    throw new java.lang.invoke.WrongMethodTypeException();
                }
                return result;
            }
            catch (Error e)
            {
                throw e;
            }
            catch (Throwable t)
            {
                // Errors pass through as they are; any other failure is wrapped as a linkage
                // failure.
                throw new BootstrapMethodError(t);
            }
        }

        static Object bootstrapConstant(java.lang.invoke.MethodHandle factory, Object... args)
        {
            try
            {
                // The factory must take a Lookup first and at least one more argument, as a
                // bootstrap method does.
                if (factory.type().parameterCount() < 2
                        || factory.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class)
                {
                    throw new BootstrapMethodError();
                }
                // The identity handle for the class in args[2] casts the factory result to that
                // type, failing if it does not fit.
                return java.lang.invoke.MethodHandles.identity((Class<?>) args[2])
                        .invoke(factory.invokeWithArguments(args));
            }
            catch (Error e)
            {
                throw e;
            }
            catch (Throwable t)
            {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Reuses a LinkageError cause as it is; otherwise it maps the reflective exception to the
         * matching error. The exception types are disjoint, so at most one override applies.
         */
        static LinkageError toLinkageError(ReflectiveOperationException e)
        {
            if (e.getCause() instanceof LinkageError)
            {
                return (LinkageError) e.getCause();
            }
            LinkageError result = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException)
            {
                result = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException)
            {
                result = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException)
            {
                result = new NoSuchFieldError(e.getMessage());
            }
            result.initCause(e.getCause() == null ? e : e.getCause());
            return result;
        }

        static <T extends Throwable> RuntimeException propagate(Throwable t) throws T
        {
            throw (T) t;
        }
    }

    /**
     * Builds a mutable call site whose target is a static method of this class adapted to the
     * requested type; a lookup failure is reported with the site name and type.
     */
    private static Object bootstrap(java.lang.invoke.MethodHandles.Lookup caller, String name,
            java.lang.invoke.MethodType type)
    {
        try
        {
            return new java.lang.invoke.MutableCallSite(caller
                    .findStatic(ClassLocator.class, new String(new byte[]{0x61}, StandardCharsets.UTF_8),
                            java.lang.invoke.MethodType.fromMethodDescriptorString(LookupMessages.decode("", (byte) 0x22, 0x46),
                                    ClassLocator.class.getClassLoader()))
                    .asType(type));
        }
        catch (Exception e)
        {
            throw new RuntimeException(DescriptorDecoder.decode("", (byte) 0x22, 0x42) + name
                    + LookupMessages.decodeMessage("", (byte) 0x22, 0x45) + type.toString(), e);
        }
    }

    private static java.lang.invoke.MethodHandle bootstrapHandle()
    {
        // The bootstrap handle is looked up once and shared by all four sites through cell 1.
        Linkage cached = Linkage.cells.get(1);
        if (cached == null)
        {
            try
            {
                cached = Linkage.store(1, java.lang.invoke.MethodHandles.lookup()
                        .findStatic(ClassLocator.class, "", bootstrapType()), null);
            }
            catch (ReflectiveOperationException e)
            {
                cached = Linkage.store(1, null, Linkage.toLinkageError(e));
            }
            catch (LinkageError e)
            {
                cached = Linkage.store(1, null, e);
            }
        }
        return (java.lang.invoke.MethodHandle) cached.resolve();
    }

    private static java.lang.invoke.MethodType bootstrapType()
    {
        return java.lang.invoke.MethodType.methodType(Object.class, new Class<?>[]
        {
                java.lang.invoke.MethodHandles.Lookup.class,
                String.class,
                java.lang.invoke.MethodType.class
        });
    }

    /**
     * Must match exactly the (int, long) String shape used by invokeExact in the accessors, or the
     * call throws WrongMethodTypeException.
     */
    private static java.lang.invoke.MethodType siteType()
    {
        return java.lang.invoke.MethodType.methodType(String.class, new Class<?>[]
        {
                int.class,
                long.class
        });
    }

    /**
     * Links its call site on first use through the shared bootstrap, then calls the target with
     * the slot index and key; the other three accessors follow the same pattern with their own
     * cells.
     */
    private static String splitPattern(int index, long key)
    {
        Linkage site = Linkage.cells.get(0);
        if (site == null)
        {
            try
            {
                site = Linkage.store(0, Linkage.bootstrapSite(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", siteType()), null);
            }
            catch (LinkageError e)
            {
                site = Linkage.store(0, null, e);
            }
        }
        try
        {
            // invokeExact requires the int and long argument types and the String cast to match
            // siteType exactly.
            return (String) ((java.lang.invoke.CallSite) site.resolve()).getTarget().invokeExact(index, key);
        }
        catch (Throwable t)
        {
            // Propagates whatever the target threw, checked or not, without wrapping.
            throw Linkage.propagate(t);
        }
    }

    private static String joinSeparator(int index, long key)
    {
        Linkage site = Linkage.cells.get(2);
        if (site == null)
        {
            try
            {
                site = Linkage.store(2, Linkage.bootstrapSite(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", siteType()), null);
            }
            catch (LinkageError e)
            {
                site = Linkage.store(2, null, e);
            }
        }
        try
        {
            return (String) ((java.lang.invoke.CallSite) site.resolve()).getTarget().invokeExact(index, key);
        }
        catch (Throwable t)
        {
            throw Linkage.propagate(t);
        }
    }

    /**
     * Cell 3 backs the prefix used in extractResource's missing-resource message; it is called
     * with index 3.
     */
    private static String ioErrorPrefix(int index, long key)
    {
        Linkage site = Linkage.cells.get(3);
        if (site == null)
        {
            try
            {
                site = Linkage.store(3, Linkage.bootstrapSite(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", siteType()), null);
            }
            catch (LinkageError e)
            {
                site = Linkage.store(3, null, e);
            }
        }
        try
        {
            return (String) ((java.lang.invoke.CallSite) site.resolve()).getTarget().invokeExact(index, key);
        }
        catch (Throwable t)
        {
            throw Linkage.propagate(t);
        }
    }

    /**
     * Cell 4 backs the charset name used by getJarLocation; it is called with index 0.
     */
    private static String decodeCharset(int index, long key)
    {
        Linkage site = Linkage.cells.get(4);
        if (site == null)
        {
            try
            {
                site = Linkage.store(4, Linkage.bootstrapSite(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", siteType()), null);
            }
            catch (LinkageError e)
            {
                site = Linkage.store(4, null, e);
            }
        }
        try
        {
            return (String) ((java.lang.invoke.CallSite) site.resolve()).getTarget().invokeExact(index, key);
        }
        catch (Throwable t)
        {
            throw Linkage.propagate(t);
        }
    }
}
