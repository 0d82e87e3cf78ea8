/*
 * Deletes leftover files in two ways: deleteCacheFile walks a directory tree through
 * cleanDirectory and removes each regular file that FileHelper reports as older than thirty days,
 * while purgeStaleCaches scans a plugins folder for other archives whose embedded YAML entry
 * reports the running plugin's version and deletes them. readYamlEntry opens one jar, parses a
 * single entry with the shared SnakeYAML parser and returns the resulting map. Log text and lookup
 * keys come from the stringSiteN helpers. Each helper links a MutableCallSite once, keeps it in a
 * CallSiteCache slot, and invokes it with an index and key. Method a then decrypts and memoizes
 * that slot of encodedStrings.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.lib.snakeyaml.LoaderOptions;
import com.prisarel.antibot.lib.snakeyaml.Yaml;
import com.prisarel.antibot.lib.snakeyaml.constructor.SafeConstructor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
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
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class JarCacheCleaner {

    /**
     * Built last in the static block, after the string tables. SafeConstructor limits what the
     * YAML is turned into to standard Java types, so arbitrary classes named in an archive's YAML
     * are not instantiated.
     */
    private static final Yaml yamlParser;
    /**
     * Thirty days is 30 * 24 * 60 * 60 * 1000 = 2,592,000,000 ms, which exceeds Integer.MAX_VALUE
     * (2,147,483,647), so the leading 30L keeps the product in long arithmetic instead of
     * overflowing as an int.
     */
    private static final long EXPIRY_MILLIS = 30L * 24 * 60 * 60 * 1000;

    /**
     * Returns null when path is null or the archive has no such entry. A new JarFile is opened on
     * every call, and the nested finally blocks close the entry stream before the jar. Any
     * failure, whether I/O, a YAML syntax error or a root that is not a map, escapes through
     * rethrow unchanged and undeclared.
     */
    @Nullable
    public static Map<String, Object> readYamlEntry(File jar, String path) {
        try {
            if (path != null) {
                JarFile jarFile = new JarFile(jar);
                try {
                    JarEntry entry = jarFile.getJarEntry(path);
                    if (entry != null) {
                        InputStream entryStream = jarFile.getInputStream(entry);
                        try {
                            // T is inferred as Map here, so a document whose root is a list or
                            // scalar fails the implicit cast and lands in the catch below.
                            return yamlParser.load(entryStream);
                        } finally {
                            entryStream.close();
                        }
                    }
                } finally {
                    jarFile.close();
                }
            }
            // Reached both for a null path and, after the inner finally has closed the jar, for a
            // missing entry.
            return null;
        } catch (Throwable ex) {
            // rethrow never returns normally; writing throw in front only tells the compiler that
            // this path ends, so no return value is needed.
            throw rethrow(ex);
        }
    }

    /**
     * Directories are recursed into but never removed themselves, so an emptied tree stays on
     * disk. IOException from the age check or from deeper levels propagates to the caller and
     * stops the walk at that point.
     */
    public static void deleteCacheFile(PluginBridge<?> plugin, File junk) throws IOException {
        if (junk.isDirectory()) {
            cleanDirectory(plugin, junk);
        } else if (FileHelper.isOlderThan(junk, EXPIRY_MILLIS)) {
            if (SettingsRegistry.getEnabled()) {
                // The message is the decrypted slot 0 text, the file path, then the slot 1 text.
                // Each call passes the key expression that method a turns into the decryption key
                // for that slot, so an index and its key argument must be changed together.
                Logger2.info(stringSite0(0, SITE_KEY) + junk + stringSite1(1, SITE_KEY_LEFT ^ SITE_KEY_RIGHT),
                        new Object[0]);
            }
            // A false return does not raise; deleteOnExit only queues the path for removal at
            // normal JVM shutdown, so the file may still exist when this method returns.
            if (!junk.delete()) {
                junk.deleteOnExit();
            }
        }
    }

    /**
     * Only files directly in pluginsFolder are examined; subdirectories are skipped, not recursed.
     * A failure on one archive is logged and the loop moves on, while a failure outside the
     * per-file try ends the scan through the outer catch.
     */
    public static void purgeStaleCaches(PluginBridge<?> plugin, File pluginsFolder) {
        // The YAML entry path depends on whether the environment kind is PRIMARY. These two
        // lookups run before the try, so a failure here propagates to the caller instead of being
        // logged.
        String yamlPath = plugin.getEnvironment().getKind() == CommandKind.PRIMARY ? stringSite2(2, SITE_KEY)
                : stringSite3(3, SITE_KEY);
        // The running jar is recognised by file name alone; any file in the folder with that exact
        // name is skipped.
        String me = plugin.getServerApi().getJarFile().getName();
        try {
            File[] jars = pluginsFolder.listFiles();
            // File.listFiles returns null when the path is not a directory or cannot be read; in
            // that case nothing is deleted.
            if (jars == null) return;
            for (File junk : jars) {
                if (!junk.isDirectory()) {
                    String name = junk.getName();
                    // The name filter uses the suffix decrypted from slot 4. A failure in this
                    // lookup is outside the per-file try, so it aborts the whole scan.
                    if (me.equals(name) || !name.endsWith(stringSite4(4, SITE_KEY))) continue;
                    try {
                        Map<String, Object> data = readYamlEntry(junk, yamlPath);
                        // An archive without the entry is left alone.
                        if (data == null) continue;
                        // A missing key gives null, and equals then returns false, so the archive
                        // is skipped. A non-String value throws ClassCastException, which is
                        // caught and logged below.
                        String version = (String) data.get(stringSite5(5, SITE_KEY));
                        if (!plugin.getVersion().equals(version)) continue;
                        // Only an archive whose version string matches exactly is removed. If
                        // deletion fails, it is queued for shutdown deletion and the failure is
                        // logged at debug level.
                        if (!junk.delete()) {
                            if (SettingsRegistry.getEnabled()) {
                                Logger2.debug(stringSite6(6, SITE_KEY_LEFT ^ SITE_KEY_RIGHT) + name
                                        + stringSite7(7, SITE_KEY), new Object[0]);
                            }
                            junk.deleteOnExit();
                        }
                    } catch (Throwable ex) {
                        if (SettingsRegistry.getEnabled()) {
                            Logger2.warn(stringSite8(8, SITE_KEY_LEFT ^ SITE_KEY_RIGHT) + ex.getMessage()
                                    + stringSite9(9, SITE_KEY_LEFT ^ SITE_KEY_RIGHT) + name
                                    + stringSite10(10, SITE_KEY_LEFT ^ SITE_KEY_RIGHT), ex, new Object[0]);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // Reached for exceptions thrown outside the per-file try, such as from listFiles or
            // the suffix lookup. Errors are not caught here and propagate to the caller.
            Logger2.logException(ex);
            Logger2.debug(stringSite11(11, SITE_KEY), new Object[0]);
        }
    }

    /**
     * Recursion alternates with deleteCacheFile, so the stack depth grows with the directory
     * nesting. A null listing, from an unreadable folder, is treated as empty.
     */
    private static void cleanDirectory(PluginBridge<?> plugin, File folder) throws IOException {
        File[] files = folder.listFiles();
        if (files == null) return;
        for (File junk : files) {
            deleteCacheFile(plugin, junk);
        }
    }

    /**
     * Base64 ciphertext for each string slot, filled by initStrings during class initialization
     * and read only by method a.
     */
    private static String[] encodedStrings;
    /**
     * Memo of plaintexts with the same length as encodedStrings. A slot stays null until its first
     * decryption and is reused afterwards.
     */
    private static String[] decryptedStrings;

    static {
        // Twelve slots match indices 0 to 11 used by stringSite0 through stringSite11. The arrays
        // must exist before initStrings writes into them. SITE_KEY and its companions are declared
        // below this block, so they are still 0 while it runs and must not be read here.
        encodedStrings = new String[12];
        decryptedStrings = new String[encodedStrings.length];
        // Any exception thrown here is rethrown unchecked and fails class initialization, so no
        // method of this class becomes usable.
        initStrings();
        yamlParser = new Yaml(new SafeConstructor(new LoaderOptions()));
    }

    /**
     * Fills encodedStrings; decryption is deferred until method a is called for a slot.
     */
    private static void initStrings() {
        final long key = -7268103825972904461L ^ 0x772bb533f0ea7cf2L;
        try {
            final Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            final SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            final byte[] rawKey = new byte[8];
            rawKey[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                rawKey[i] = (byte) (key << i * 8 >>> 56);
            }
            final DESKeySpec desKeySpec = new DESKeySpec(rawKey);
            final SecretKey secretKey = factory.generateSecret(desKeySpec);
            final IvParameterSpec ivParameterSpec = new IvParameterSpec(new byte[8]);
            cipher.init(2, secretKey, ivParameterSpec);

            final int count = 1;
            for (int i = 0; i < count; i++) {
                switch (i) {
                    case 0: {
                        // With count fixed at 1, the loop body runs once with i = 0, so these
                        // twelve assignments fill every slot of encodedStrings.
                        JarCacheCleaner.encodedStrings[0] = KeyStrings.decodeB("", (byte) 42, 0x42);
                        JarCacheCleaner.encodedStrings[1] = StringDecoderD.decodeE("", (byte) 42, 0x45);
                        JarCacheCleaner.encodedStrings[2] = KeyStrings.decodeF("", (byte) 42, 0x46);
                        JarCacheCleaner.encodedStrings[3] = StringDecoder4.decodeE("", (byte) 42, 0x45);
                        JarCacheCleaner.encodedStrings[4] = StringDecoderA2.decodeA("", (byte) 42, 0x41);
                        JarCacheCleaner.encodedStrings[5] = StringDecoderC2.decodeC("", (byte) 42, 0x43);
                        JarCacheCleaner.encodedStrings[6] = StringDecoderEight.decodeB("", (byte) 42, 0x42);
                        JarCacheCleaner.encodedStrings[7] = ParameterStrings.decodeE("", (byte) 42, 0x45);
                        JarCacheCleaner.encodedStrings[8] = StringDecoderB2.decodeD("", (byte) 42, 0x44);
                        JarCacheCleaner.encodedStrings[9] = StringDecoderH.decodeC("", (byte) 42, 0x43);
                        JarCacheCleaner.encodedStrings[10] = StringDecoderK.decodeF("", (byte) 42, 0x46);
                        JarCacheCleaner.encodedStrings[11] = StringDecoderEight.decodeA("", (byte) 42, 0x41);
                        break;
                    }
                    case 1: {
                        JarCacheCleaner.encodedStrings[0] = StringDecoderD.decodeA("", (byte) 42, 0x41);
                        JarCacheCleaner.encodedStrings[1] = StringDecoderF.decodeA("", (byte) 42, 0x41);
                        JarCacheCleaner.encodedStrings[2] = StringTableG.decodeA("", (byte) 42, 0x41);
                        JarCacheCleaner.encodedStrings[3] = StringDecoderB3.decodeB("", (byte) 42, 0x42);
                        JarCacheCleaner.encodedStrings[4] = StringDecoderF.decodeB("", (byte) 42, 0x42);
                        JarCacheCleaner.encodedStrings[5] = CipherErrorFactory.decodeD("", (byte) 42, 0x44);
                        JarCacheCleaner.encodedStrings[6] = StringDecoderP.decodeD("", (byte) 42, 0x44);
                        JarCacheCleaner.encodedStrings[7] = StringDecoderP.decodeA("", (byte) 42, 0x41);
                        JarCacheCleaner.encodedStrings[8] = DigestStringHelper.decodeB("", (byte) 42, 0x42);
                        JarCacheCleaner.encodedStrings[9] = StringDecoder4.decodeF("", (byte) 42, 0x46);
                        JarCacheCleaner.encodedStrings[10] = ParameterStrings.decodeD("", (byte) 42, 0x44);
                        JarCacheCleaner.encodedStrings[11] = StringDecoderG.decodeB("", (byte) 42, 0x42);
                        break;
                    }
                    case 2: {
                        JarCacheCleaner.encodedStrings[0] = StringCipherF.decodeE("", (byte) 42, 0x45);
                        break;
                    }
                    case 4: {
                        JarCacheCleaner.encodedStrings[0] = KeyStringDecoder.decodeF("", (byte) 42, 0x46);
                        break;
                    }
                }
            }
        } catch (Throwable ex) {
            // Rethrown unchanged so a failure surfaces as the cause of the class-initialization
            // error.
            throw rethrow(ex);
        }
    }

    // Decrypts and caches a string; the call-site bootstrap resolves this method by its name "a".
    private static String a(final int index, final long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The decryption key depends only on the key argument, so a given key always produces the
        // same key bytes.
        final long saltedKey = key ^ 0x16L;
        final long desKey = saltedKey ^ 0x772bb533f0ea7cf2L;
        // No lock is taken; two threads may both decrypt the same slot, and each writes an equal
        // string.
        if (JarCacheCleaner.decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                // The original exception is dropped; only the decrypted message text remains.
                throw new RuntimeException(StringDecoderL.decodeB("", (byte) 42, 0x42));
            }
            // The long is split big-endian into eight bytes. For byte i, shifting left by 8*i
            // discards the higher bytes, and the unsigned shift right by 56 keeps the next eight
            // bits. For i = 1, key << 8 drops the top byte, and >>> 56 yields the second-highest
            // byte.
            final byte[] rawKey = new byte[8];
            rawKey[0] = (byte) (desKey >>> 56);
            for (int i = 1; i < 8; i++) {
                rawKey[i] = (byte) (desKey << i * 8 >>> 56);
            }
            final DESKeySpec desKeySpec = new DESKeySpec(rawKey);
            final SecretKey secretKey = factory.generateSecret(desKeySpec);
            // The IV is eight zero bytes for every slot, so each slot decrypts on its own,
            // independent of the others.
            final IvParameterSpec ivParameterSpec = new IvParameterSpec(new byte[8]);
            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, secretKey, ivParameterSpec);
            // The ciphertext is Base64-decoded, decrypted and read as UTF-8. A wrong key or
            // corrupt data raises BadPaddingException or IllegalBlockSizeException, which reaches
            // the stringSite caller through the invoked handle.
            JarCacheCleaner.decryptedStrings[index] = new String(cipher.doFinal(
                    Base64.getDecoder().decode(JarCacheCleaner.encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return JarCacheCleaner.decryptedStrings[index];
    }

    // Bootstrap for the string call sites; resolved by name in bootstrapHandle().
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        // The call site's target is a static method of this class found by name, with a descriptor
        // decoded at run time and resolved through this class's loader. asType adapts it to the
        // requested type, so the target's type equals that type exactly. Any lookup failure is
        // rethrown with the site name and type in the message.
        try {
            return new MutableCallSite(lookup.findStatic(JarCacheCleaner.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringTableG.decodeE("", (byte) 30, 0x45),
                            JarCacheCleaner.class.getClassLoader()))
                    .asType(type));
        } catch (Exception ex) {
            throw new RuntimeException(ParameterStrings.decodeF("", (byte) 30, 0x46) + name
                    + StringCipherF.decodeC("", (byte) 30, 0x43) + type.toString(), ex);
        }
    }

    /**
     * Because T is inferred as an unchecked type at each call, checked exceptions pass through
     * without a throws clause. The RuntimeException return type lets callers write throw
     * rethrow(ex) so the compiler sees that the path ends.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Computed at run time with Long.reverse, which reverses the bit order, so the value exists
     * only after the static fields below the initializer block have been assigned. Call sites pass
     * either this value or SITE_KEY_LEFT ^ SITE_KEY_RIGHT as the key.
     */
    private static final long SITE_KEY = Long.reverse(-6360106936972524327L);

    private static final long SITE_KEY_LEFT = Long.reverse(-3477803175455406887L);

    private static final long SITE_KEY_RIGHT = Long.reverse(7493989779944505344L);

    /**
     * One immutable outcome per linkage slot: either a value or the LinkageError that linking
     * produced. A cached failure is rethrown on every later use, and linking is never retried.
     */
    private static final class CallSiteCache {

        /**
         * Thirteen cells: slot 1 holds the bootstrap handle, and slots 0 and 2 to 12 hold the call
         * sites of stringSite0 to stringSite11.
         */
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(13);

        final Object value;

        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet installs an entry only into an empty cell, so when threads race, the first
         * writer wins. Reading the cell back returns that winner, and every caller then uses the
         * same site or error.
         */
        static CallSiteCache keep(int ordinal, Object value, LinkageError error) {
            cells.compareAndSet(ordinal, null, new CallSiteCache(value, error));
            return cells.get(ordinal);
        }

        Object get() {
            // The same stored error instance is thrown again on every call.
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Calls the bootstrap with (lookup, name, type) and requires a CallSite whose target type
         * equals the requested type in args[2]. Errors pass through as they are, and any other
         * throwable is wrapped in BootstrapMethodError, as invokedynamic linkage does.
         */
        static Object site(MethodHandle target, Object... args) {
            try {
                Object call = target.invokeWithArguments(args);
                if (!(call instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) call).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return call;
            } catch (Error e) {
                throw e;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle target, Object... args) {
            try {
                if (target.type().parameterCount() < 2 || target.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(target.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Converts a reflective lookup failure into a LinkageError. A LinkageError cause is
         * returned as it is. Otherwise the matching error subclass is chosen, defaulting to
         * IncompatibleClassChangeError. For example, a NoSuchMethodException from findStatic
         * becomes a NoSuchMethodError with the same message and the exception as its cause.
         */
        static LinkageError failure(ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError) cause.getCause();
            }
            LinkageError thrown = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
                thrown = new IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof NoSuchMethodException) {
                thrown = new NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof NoSuchFieldException) {
                thrown = new NoSuchFieldError(cause.getMessage());
            }
            // The cause is the underlying cause when one exists, otherwise the reflective
            // exception itself.
            thrown.initCause(cause.getCause() == null ? cause : cause.getCause());
            return thrown;
        }

        /**
         * Same unchecked rethrow as the outer rethrow, so checked exceptions from a handle
         * invocation escape the stringSite methods unchanged.
         */
        static <T extends Throwable> RuntimeException pass(Throwable exception) throws T {
            throw (T) exception;
        }
    }

    /**
     * The shape (Lookup, String, MethodType) returning Object, which is the signature method c
     * has.
     */
    private static MethodType bootstrapType() {
        Class<?>[] boot = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, (Class<?>[]) boot);
    }

    /**
     * Looks up the bootstrap method once and caches it in slot 1. A lookup failure is stored as a
     * LinkageError, and every stringSite that links later receives that same error.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCache cache = CallSiteCache.cells.get(1);
        if (cache == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                cache = CallSiteCache.keep(1, lookup.findStatic(JarCacheCleaner.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException ex) {
                cache = CallSiteCache.keep(1, null, CallSiteCache.failure(ex));
            } catch (LinkageError le) {
                cache = CallSiteCache.keep(1, null, le);
            }
        }
        return (MethodHandle) cache.get();
    }

    /**
     * (int, long) returning String: the signature of method a and the exact shape used by
     * invokeExact below.
     */
    private static MethodType stringSiteType() {
        Class<?>[] boot = {int.class, long.class};
        return MethodType.methodType(String.class, (Class<?>[]) boot);
    }

    /**
     * Links the site on first use through the bootstrap and stores it in slot 0, or stores the
     * LinkageError if linking fails. Later calls only read the cell.
     */
    private static String stringSite0(int index, long key) {
        CallSiteCache cache = CallSiteCache.cells.get(0);
        if (cache == null) {
            try {
                MethodHandle target = bootstrapHandle();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                cache = CallSiteCache.keep(0, CallSiteCache.site(target, lookup, "", stringSiteType()), null);
            } catch (LinkageError le) {
                cache = CallSiteCache.keep(0, null, le);
            }
        }
        try {
            CallSite site = (CallSite) cache.get();
            // invokeExact requires the call's static types to match the target exactly; the
            // (String) cast and the int and long arguments form the (int, long)String type the
            // site was checked against.
            return (String) site.getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            // Checked crypto exceptions from method a pass through unchanged.
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Same linking as stringSite0, cached in slot 2, because slot 1 holds the bootstrap handle;
     * from here on, each site uses its number plus one.
     */
    private static String stringSite1(int index, long key) {
        CallSiteCache cache = CallSiteCache.cells.get(2);
        if (cache == null) {
            try {
                MethodHandle target = bootstrapHandle();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                cache = CallSiteCache.keep(2, CallSiteCache.site(target, lookup, "", stringSiteType()), null);
            } catch (LinkageError le) {
                cache = CallSiteCache.keep(2, null, le);
            }
        }
        try {
            CallSite site = (CallSite) cache.get();
            return (String) site.getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Linked into slot 3; supplies the YAML entry path used when the environment kind is PRIMARY.
     */
    private static String stringSite2(int index, long key) {
        CallSiteCache cache = CallSiteCache.cells.get(3);
        if (cache == null) {
            try {
                MethodHandle target = bootstrapHandle();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                cache = CallSiteCache.keep(3, CallSiteCache.site(target, lookup, "", stringSiteType()), null);
            } catch (LinkageError le) {
                cache = CallSiteCache.keep(3, null, le);
            }
        }
        try {
            CallSite site = (CallSite) cache.get();
            return (String) site.getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Linked into slot 4; supplies the YAML entry path for every other environment kind.
     */
    private static String stringSite3(int index, long key) {
        CallSiteCache cache = CallSiteCache.cells.get(4);
        if (cache == null) {
            try {
                MethodHandle target = bootstrapHandle();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                cache = CallSiteCache.keep(4, CallSiteCache.site(target, lookup, "", stringSiteType()), null);
            } catch (LinkageError le) {
                cache = CallSiteCache.keep(4, null, le);
            }
        }
        try {
            CallSite site = (CallSite) cache.get();
            return (String) site.getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Linked into slot 5; supplies the file-name suffix that purgeStaleCaches requires.
     */
    private static String stringSite4(int index, long key) {
        CallSiteCache cache = CallSiteCache.cells.get(5);
        if (cache == null) {
            try {
                MethodHandle target = bootstrapHandle();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                cache = CallSiteCache.keep(5, CallSiteCache.site(target, lookup, "", stringSiteType()), null);
            } catch (LinkageError le) {
                cache = CallSiteCache.keep(5, null, le);
            }
        }
        try {
            CallSite site = (CallSite) cache.get();
            return (String) site.getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Linked into slot 6; supplies the map key whose value is compared with the plugin version.
     */
    private static String stringSite5(int index, long key) {
        CallSiteCache cache = CallSiteCache.cells.get(6);
        if (cache == null) {
            try {
                MethodHandle target = bootstrapHandle();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                cache = CallSiteCache.keep(6, CallSiteCache.site(target, lookup, "", stringSiteType()), null);
            } catch (LinkageError le) {
                cache = CallSiteCache.keep(6, null, le);
            }
        }
        try {
            CallSite site = (CallSite) cache.get();
            return (String) site.getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Linked into slot 7; supplies the first part of the debug message for an archive that could
     * not be deleted.
     */
    private static String stringSite6(int index, long key) {
        CallSiteCache cache = CallSiteCache.cells.get(7);
        if (cache == null) {
            try {
                MethodHandle target = bootstrapHandle();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                cache = CallSiteCache.keep(7, CallSiteCache.site(target, lookup, "", stringSiteType()), null);
            } catch (LinkageError le) {
                cache = CallSiteCache.keep(7, null, le);
            }
        }
        try {
            CallSite site = (CallSite) cache.get();
            return (String) site.getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Linked into slot 8; supplies the text that follows the archive name in that debug message.
     */
    private static String stringSite7(int index, long key) {
        CallSiteCache cache = CallSiteCache.cells.get(8);
        if (cache == null) {
            try {
                MethodHandle target = bootstrapHandle();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                cache = CallSiteCache.keep(8, CallSiteCache.site(target, lookup, "", stringSiteType()), null);
            } catch (LinkageError le) {
                cache = CallSiteCache.keep(8, null, le);
            }
        }
        try {
            CallSite site = (CallSite) cache.get();
            return (String) site.getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Linked into slot 9; supplies the first part of the warning logged when reading an archive
     * fails.
     */
    private static String stringSite8(int index, long key) {
        CallSiteCache cache = CallSiteCache.cells.get(9);
        if (cache == null) {
            try {
                MethodHandle target = bootstrapHandle();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                cache = CallSiteCache.keep(9, CallSiteCache.site(target, lookup, "", stringSiteType()), null);
            } catch (LinkageError le) {
                cache = CallSiteCache.keep(9, null, le);
            }
        }
        try {
            CallSite site = (CallSite) cache.get();
            return (String) site.getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Linked into slot 10; supplies the text placed between the exception message and the archive
     * name in that warning.
     */
    private static String stringSite9(int index, long key) {
        CallSiteCache cache = CallSiteCache.cells.get(10);
        if (cache == null) {
            try {
                MethodHandle target = bootstrapHandle();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                cache = CallSiteCache.keep(10, CallSiteCache.site(target, lookup, "", stringSiteType()), null);
            } catch (LinkageError le) {
                cache = CallSiteCache.keep(10, null, le);
            }
        }
        try {
            CallSite site = (CallSite) cache.get();
            return (String) site.getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Linked into slot 11; supplies the text that ends that warning.
     */
    private static String stringSite10(int index, long key) {
        CallSiteCache cache = CallSiteCache.cells.get(11);
        if (cache == null) {
            try {
                MethodHandle target = bootstrapHandle();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                cache = CallSiteCache.keep(11, CallSiteCache.site(target, lookup, "", stringSiteType()), null);
            } catch (LinkageError le) {
                cache = CallSiteCache.keep(11, null, le);
            }
        }
        try {
            CallSite site = (CallSite) cache.get();
            return (String) site.getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Linked into slot 12, the last cell of the array; supplies the debug message logged after the
     * outer failure in purgeStaleCaches.
     */
    private static String stringSite11(int index, long key) {
        CallSiteCache cache = CallSiteCache.cells.get(12);
        if (cache == null) {
            try {
                MethodHandle target = bootstrapHandle();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                cache = CallSiteCache.keep(12, CallSiteCache.site(target, lookup, "", stringSiteType()), null);
            } catch (LinkageError le) {
                cache = CallSiteCache.keep(12, null, le);
            }
        }
        try {
            CallSite site = (CallSite) cache.get();
            return (String) site.getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }
}
