/*
 * Deletes old or duplicate plugin files. cleanPath walks a directory tree and removes files older
 * than thirty days, and cleanStaleCaches removes other jars in a directory whose embedded YAML
 * metadata reports the same version as the running plugin. The log texts, the metadata entry path,
 * the jar suffix and the version key all come from encoded strings: the static block fills
 * decryptedCache, and siteString links a per-index call site through bootstrap to a(), which
 * decodes the text and memoizes it in plainCache. Linkage keeps each linked site, and the
 * bootstrap handle, in a shared atomic array, where only the first stored result per slot is kept.
 * The static block must finish before any siteString or readYamlFromJar call, since both rely on
 * what it builds.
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

public class StaleCacheCleaner {
    /**
     * The long literals matter: 30 * 24 * 60 * 60 * 1000 = 2,592,000,000 ms, which is larger than
     * Integer.MAX_VALUE (2,147,483,647), so int arithmetic would overflow.
     */
    private static final long thirtyDaysMillis = 30L * 24L * 60L * 60L * 1000L;
    /**
     * The age limit that cleanPath passes to FileUtils.isOlderThan.
     */
    private static final long maxAgeMillis = thirtyDaysMillis;
    // Keys handed to the string call sites.
    private static final long firstSiteKey = Long.reverse(-1155687427375111559L) ^ Long.reverse(-6629298651489370112L);
    /**
     * Used for string indices 1, 3, 4, 8 and 9; firstSiteKey is used for 0, 2, 5, 6, 7, 10 and 11.
     */
    private static final long secondSiteKey = Long.reverse(5473611224114258553L);
    /**
     * Built with SafeConstructor and shared by every readYamlFromJar call; it is created only
     * after decryptStrings has run in the static block.
     */
    private static final Yaml yaml;
    /**
     * Set inside decryptStrings and XORed with a fixed constant there to form the eight key bytes.
     */
    private static long cipherSeed;
    /**
     * Base64 ciphertext for each of the twelve string indices, filled once during class
     * initialization and read by a().
     */
    private static String[] decryptedCache;
    /**
     * Memoized plaintext per index; a null slot means a() has not decoded that index yet.
     */
    private static String[] plainCache;

    static {
        // Both arrays must exist before decryptStrings writes into them; a failure there is
        // rethrown unchanged and aborts class initialization.
        plainCache = new String[12];
        decryptedCache = new String[12];
        decryptStrings();
        yaml = new Yaml(new SafeConstructor(new LoaderOptions()));
    }

    // Bootstrap for the string call sites: links them to a(int, long).
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // Finds a static method in this class, adapts it with asType to the requested site
            // type, and wraps it in a MutableCallSite; Linkage.site later checks that the target
            // type equals the requested type.
            return new MutableCallSite(lookup.findStatic(StaleCacheCleaner.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(Base64Decoder.deobfuscate("", (byte) 101, 68),
                            StaleCacheCleaner.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // Any lookup failure becomes a RuntimeException carrying the site name and type;
            // Linkage.site wraps it in a BootstrapMethodError because it is not an Error.
            throw new RuntimeException(ErrorMessages.unscramble("", (byte) 101, 67) + name
                    + MessageDecoder.unmask("", (byte) 101, 69) + type.toString(), e);
        }
    }

    /**
     * Returns null when entry is null or the jar has no such entry; otherwise returns the parsed
     * top-level YAML value. A top-level value that is not a map fails the implicit cast with
     * ClassCastException, which is rethrown.
     */
    @Nullable
    public static Map<String, Object> readYamlFromJar(File file, String entry) {
        if (entry != null) {
            try {
                // The nested finally blocks close the entry stream first and then the jar, on both
                // normal return and exception.
                JarFile jf = new JarFile(file);
                try {
                    JarEntry je = jf.getJarEntry(entry);

                    if (je != null) {
                        InputStream is = jf.getInputStream(je);
                        try {
                            Map<String, Object> map = yaml.load(is);
                            return map;
                        } finally {
                            if (is != null) {
                                is.close();
                            }
                        }
                    }
                } finally {
                    if (jf != null) {
                        jf.close();
                    }
                }
            } catch (Throwable t) {
                // rethrow lets checked exceptions such as IOException from JarFile escape even
                // though the method has no throws clause; cleanStaleCaches catches them per file.
                throw rethrow(t);
            }
        }

        return null;
    }

    /**
     * Works with cleanPath through mutual recursion; each child, file or directory, goes back
     * through cleanPath.
     */
    private static void cleanDirectory(PluginWrapper<?> plugin, File directory) throws IOException {
        File[] files = directory.listFiles();
        // listFiles returns null when the path is not a directory or cannot be read; the subtree
        // is then skipped without any error.
        if (files == null) {
            return;
        }
        for (File file : files) {
            cleanPath(plugin, file);
        }
    }

    /**
     * Entry point for age-based cleanup. A directory is descended into but never deleted itself;
     * only regular files past maxAgeMillis are removed.
     */
    public static void cleanPath(PluginWrapper<?> plugin, File file) throws IOException {
        if (file.isDirectory()) {
            cleanDirectory(plugin, file);
            return;
        }
        if (FileUtils.isOlderThan(file, maxAgeMillis)) {
            if (SettingsRegistry.isEnabled()) {
                // The message is site string 0, then the file path, then site string 1; it is
                // logged only when SettingsRegistry.isEnabled() returns true.
                Logger2.logInfo(siteString(0, firstSiteKey) + file + siteString(1, secondSiteKey), new Object[0]);
            }
            // A failed delete raises no error; deleteOnExit instead asks the JVM to remove the
            // file when it shuts down.
            if (!file.delete()) {
                file.deleteOnExit();
            }
        }
    }

    /**
     * Builds a cipher key from cipherSeed and fills decryptedCache. With count set to 1, the loop
     * body runs once, for step 0, which fills all twelve slots.
     */
    private static void decryptStrings() {
        try {
            cipherSeed = -7041422177874972681L;

            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));

            SecretKeyFactory skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));

            long l = cipherSeed ^ 0x5177ba9111297433L;
            byte[] keyBytes = new byte[8];
            // Splits l into bytes, most significant first: shifting left by 8*i and then unsigned
            // right by 56 isolates byte i. For l = 0x0102030405060708 the bytes are 01, 02, …, 08.
            keyBytes[0] = (byte) (l >>> 56);
            keyBytes[1] = (byte) (l << 1 * 8 >>> 56);
            keyBytes[2] = (byte) (l << 2 * 8 >>> 56);
            keyBytes[3] = (byte) (l << 3 * 8 >>> 56);
            keyBytes[4] = (byte) (l << 4 * 8 >>> 56);
            keyBytes[5] = (byte) (l << 5 * 8 >>> 56);
            keyBytes[6] = (byte) (l << 6 * 8 >>> 56);
            keyBytes[7] = (byte) (l << 7 * 8 >>> 56);
            DESKeySpec keySpec = new DESKeySpec(keyBytes);
            SecretKey key = skf.generateSecret(keySpec);

            // Mode 2 is Cipher.DECRYPT_MODE, used with an eight-byte IV.
            cipher.init(2, key, new IvParameterSpec(new byte[8]));
            for (int count = 1, step = 0; step < count; ++step) {
                switch (step) {
                    case 0:
                        decryptedCache[0] = StringDecoder.decrypt("", (byte) 92, 66);
                        decryptedCache[1] = ErrorMessageDecoder.decrypt("", (byte) 92, 66);
                        decryptedCache[2] = ErrorMessages.decode("", (byte) 92, 65);
                        decryptedCache[3] = SymbolDecoder.unscramble("", (byte) 92, 67);
                        decryptedCache[4] = CipherErrorMessages.decode("", (byte) 92, 65);
                        decryptedCache[5] = ConfigStrings.reveal("", (byte) 92, 70);
                        decryptedCache[6] = TokenDecoder.decrypt("", (byte) 92, 66);
                        decryptedCache[7] = TextDecoder.decrypt("", (byte) 92, 66);
                        decryptedCache[8] = ValueDecoder.decode("", (byte) 92, 65);
                        decryptedCache[9] = DecoderSeven.deobfuscate("", (byte) 92, 68);
                        decryptedCache[10] = PayloadDecoder.unscramble("", (byte) 92, 67);
                        decryptedCache[11] = DecoderSeven.reveal("", (byte) 92, 70);
                        break;
                    case 1:
                        decryptedCache[0] = Base64Decoder.decode("", (byte) 92, 65);
                        decryptedCache[1] = EntryDecoder.decode("", (byte) 92, 65);
                        decryptedCache[2] = LabelDecoder.unscramble("", (byte) 92, 67);
                        decryptedCache[3] = ErrorMessages.deobfuscate("", (byte) 92, 68);
                        decryptedCache[4] = StringCipherGamma.reveal("", (byte) 92, 70);
                        decryptedCache[5] = BlockDecoder.unscramble("", (byte) 92, 67);
                        decryptedCache[6] = EntryDecoder.unmask("", (byte) 92, 69);
                        decryptedCache[7] = PayloadDecoder.deobfuscate("", (byte) 92, 68);
                        decryptedCache[8] = LabelDecoder.decrypt("", (byte) 92, 66);
                        decryptedCache[9] = Base64Decoder.deobfuscate("", (byte) 92, 68);
                        decryptedCache[10] = PhraseDecoder.decode("", (byte) 92, 65);
                        decryptedCache[11] = Base64Decoder.decode("", (byte) 92, 65);
                        break;
                    case 2:
                        decryptedCache[0] = PhraseDecoder.reveal("", (byte) 92, 70);
                        break;
                    case 4:
                        decryptedCache[0] = NoticeDecoder.decode("", (byte) 92, 65);
                        break;
                    default:
                        break;
                }
            }

        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Removes sibling jars that carry the same version as this plugin. The metadata entry path
     * depends on whether the environment kind is SECONDARY, which selects string 2 instead of
     * string 3.
     */
    public static void cleanStaleCaches(PluginWrapper<?> plugin, File staleCacheDirectory) {
        String metadataPath = plugin.getEnvironment().getKind() == ActionKind.SECONDARY
                ? siteString(2, firstSiteKey) : siteString(3, secondSiteKey);
        String localName = plugin.getLoader().getFile().getName();
        try {
            File[] children = staleCacheDirectory.listFiles();
            // A missing or unreadable directory returns without logging.
            if (children == null) {
                return;
            }
            for (File child : children) {
                if (child.isDirectory()) {
                    // Only top-level files are checked; subdirectories are skipped, not walked.
                    continue;
                }
                String fileName = child.getName();
                // The plugin's own jar is skipped by exact, case-sensitive name match, and a file
                // must also end with the suffix from string 4.
                if (!localName.equals(fileName) && fileName.endsWith(siteString(4, secondSiteKey))) {
                    try {
                        Map<String, Object> pluginMetadata = readYamlFromJar(child, metadataPath);
                        if (pluginMetadata != null) {
                            // A version value that is not a String throws ClassCastException and
                            // is logged below; a missing value is null, which never equals the
                            // plugin version.
                            String version = (String) pluginMetadata.get(siteString(5, firstSiteKey));
                            // Because of short-circuiting, delete is attempted only on a version
                            // match; the warning and deleteOnExit follow only when that delete
                            // returns false.
                            if (plugin.getVersion().equals(version) && !child.delete()) {
                                if (SettingsRegistry.isEnabled()) {
                                    Logger2.logWarning(siteString(6, firstSiteKey) + fileName + siteString(7, firstSiteKey), new Object[0]);
                                }
                                child.deleteOnExit();
                            }
                        }
                    } catch (Throwable e) {
                        // A failure on one file is logged, if logging is enabled, and the loop
                        // moves on to the next file.
                        if (SettingsRegistry.isEnabled()) {
                            Logger2.logError(siteString(8, secondSiteKey) + e.getMessage() + siteString(9, secondSiteKey) + fileName + siteString(10, firstSiteKey), e, new Object[0]);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // Reached only for failures outside the per-file handler; this path logs regardless of
            // SettingsRegistry.
            Logger2.logException(ex);
            Logger2.logWarning(siteString(11, firstSiteKey), new Object[0]);
        }
    }

    // Looked up by this name from bootstrap; the name has to stay.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The derived key depends on the caller's key, so the same index must always be requested
        // with the same site key to decode correctly.
        long l = key ^ 0x25L ^ 0x5177ba9111297433L;
        if (plainCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory skf;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                // Failure to obtain the cipher or key factory becomes an unchecked
                // RuntimeException.
                throw new RuntimeException(Base64Decoder.decrypt("", (byte) 15, 66));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (l >>> 56);
            keyBytes[1] = (byte) (l << 1 * 8 >>> 56);
            keyBytes[2] = (byte) (l << 2 * 8 >>> 56);
            keyBytes[3] = (byte) (l << 3 * 8 >>> 56);
            keyBytes[4] = (byte) (l << 4 * 8 >>> 56);
            keyBytes[5] = (byte) (l << 5 * 8 >>> 56);
            keyBytes[6] = (byte) (l << 6 * 8 >>> 56);
            keyBytes[7] = (byte) (l << 7 * 8 >>> 56);
            DESKeySpec keySpec = new DESKeySpec(keyBytes);
            SecretKey key2 = skf.generateSecret(keySpec);
            cipher.init(2, key2, new IvParameterSpec(new byte[8]));
            // The stored text is Base64-decoded, decrypted, and read as UTF-8; a wrong key
            // surfaces as BadPaddingException from doFinal.
            plainCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(decryptedCache[index])), StandardCharsets.UTF_8);
        }
        return plainCache[index];
    }

    /**
     * Throws t unchanged, checked or not, because the cast to the erased type T is unchecked. The
     * return type only lets callers write "throw rethrow(t)"; the method never returns.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    // Each string index has its own lazily linked call site.
    private static String siteString(int index, long key) {
        // Slots 0 to 11 hold one call site per string index; slot 12 holds the bootstrap handle.
        Linkage linked = Linkage.cells.get(index);
        if (linked == null) {
            try {
                // A link failure is cached as well, so later calls for that index throw the same
                // LinkageError instead of retrying.
                linked = Linkage.keep(index, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(index, null, error);
            }
        }
        try {
            // invokeExact needs the exact type (int, long)String; changing the cast or the
            // argument types here would raise WrongMethodTypeException.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            // Rethrows whatever the target threw, checked or not, without wrapping it.
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cached in slot 12, so the bootstrap method is looked up at most once per successful
        // store.
        Linkage linked = Linkage.cells.get(12);
        if (linked == null) {
            try {
                linked = Linkage.keep(12,
                        MethodHandles.lookup()
                        .findStatic(StaleCacheCleaner.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // The ReflectiveOperationException is turned into a LinkageError, because a
                // Linkage holds only that error type and get() rethrows it.
                linked = Linkage.keep(12, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(12, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Must match the bootstrap method's signature (Lookup, String, MethodType) returning Object.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Must match a(int, long) returning String, because bootstrap adapts the target to this type
     * and siteString invokes it exactly.
     */
    private static MethodType siteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Holds either a linked value or the LinkageError that linking produced; get() returns the
     * first or throws the second.
     */
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(13);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Stores only into an empty slot, so under a race the first writer wins; the caller gets
         * whatever now occupies the slot, which may be another thread's result.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Calls the bootstrap with (lookup, name, type), then requires a CallSite whose target
         * type equals arguments[2]. Errors pass through unchanged, and anything else is wrapped in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Requires a bootstrap taking a Lookup first and at least two parameters. Its result is
         * passed through an identity handle for the class in arguments[2], which under invoke
         * casts or unboxes the result, or fails.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps a reflective failure to the matching LinkageError: NoSuchMethodException becomes
         * NoSuchMethodError, IllegalAccessException becomes IllegalAccessError, and other kinds
         * become IncompatibleClassChangeError. A cause that is already a LinkageError is returned
         * as is.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            // The new error's cause is set to the underlying cause when there is one, otherwise to
            // the reflective exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as the outer rethrow, used by siteString to pass target
         * exceptions through.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
