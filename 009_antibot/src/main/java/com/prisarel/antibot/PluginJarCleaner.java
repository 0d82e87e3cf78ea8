/*
 * Deletes files under a directory tree once they pass an age limit, and deletes other jars in a
 * plugins directory whose embedded YAML descriptor names the same plugin as the running one. The
 * descriptor entry name, the jar suffix, the name key and every log message are not written
 * inline. Each one comes from a decodeSiteN method, which links a call site to the method a once;
 * a then Base64-decodes and DES-decrypts one encodedStrings entry and caches the result in
 * decodedCache. The static initializer must run first: it sets the per-site index and key fields,
 * sizes both arrays, fills encodedStrings and creates the YAML parser. Linked call sites, and any
 * errors raised while linking them, live in one shared atomic array with a cell for each site.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.lib.snakeyaml.Yaml;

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
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class PluginJarCleaner {

    // 30 days
    private static final long MAX_AGE_MILLIS = 2592000000L;
    /**
     * One parser shared by every loadYamlFromJar call; it is created last in the static
     * initializer, after the string table is filled.
     */
    private static final Yaml yamlParser;

    /**
     * listFiles returns null when dir is not a directory or cannot be read, so that case is a
     * silent no-op. Each child goes back through cleanFile, which calls this method again for
     * subdirectories, so the whole tree is walked depth-first. Directories themselves are never
     * deleted, only their old files.
     */
    private static void cleanDirectory(PluginWrapper<?> plugin, File dir) throws IOException {
        File[] files = dir.listFiles();
        if (files == null) return;

        for (File child : files) {
            cleanFile(plugin, child);
        }
    }

    /**
     * Directories are walked whatever their age. For a plain file, only the age check decides
     * deletion; the plugin argument is passed along the recursion but does not affect the result.
     */
    public static void cleanFile(PluginWrapper<?> plugin, File file) throws IOException {
        if (file.isDirectory()) {
            cleanDirectory(plugin, file);
            return;
        }

        // Only files that FileUtils.isOlderThan reports as older than MAX_AGE_MILLIS go on to the
        // delete step; any other file is left alone.
        if (!FileUtils.isOlderThan(file, MAX_AGE_MILLIS)) {
            return;
        }

        // The message is built from two decoded pieces with the file path between them. Site 0
        // gets its key XORed with a mask at the call, and site 1 gets its key unchanged.
        if (DebugSettings.isEnabled()) {
            ActionLog.info(decodeSite0(deletedLogPrefixIndex, deletedLogPrefixKey ^ deletedLogPrefixMask) + file + decodeSite1(deletedLogSuffixIndex, deletedLogSuffixKey));
        }

        // If delete fails, for example because the file is still open, the file is queued for
        // removal when the JVM exits instead of raising an error.
        if (!file.delete()) {
            file.deleteOnExit();
        }
    }

    @Nullable
    public static Map<String, Object> loadYamlFromJar(File jarPath, String entryName) {
        try {
            if (entryName == null) {
                return null;
            } else {
                // Both try-with-resources blocks close the entry stream and the jar, whether the
                // parse succeeds or throws.
                try (JarFile jar = new JarFile(jarPath)) {
                    JarEntry entry = jar.getJarEntry(entryName);
                    if (entry == null) {
                        return null;
                    } else {
                        try (InputStream is = jar.getInputStream(entry)) {
                            return (Map) yamlParser.load(is);
                        }
                    }
                }
            }
        } catch (Throwable t) {
            // Every failure is rethrown unchanged and unchecked, without wrapping: an unreadable
            // jar, a YAML error, or a ClassCastException when the root is not a map. Callers must
            // catch Throwable, as cleanPluginJars does.
            throw sneakyThrow(t);
        }
    }

    /**
     * Scans only the top level of pluginsDir. Each jar other than this plugin's own file is
     * opened, its descriptor is read, and the jar is deleted when the descriptor's name value
     * equals plugin.getName().
     */
    public static void cleanPluginJars(PluginWrapper<?> plugin, File pluginsDir) {
        // The command map's type picks which descriptor entry name to look for. PRIMARY uses site
        // 2; every other value uses site 3, whose key is XORed with its mask first.
        String pluginYmlFilename = plugin.getCommandMap().getType() == CacheMode.PRIMARY
                ? decodeSite2(primaryEntryIndex, primaryEntryKey)
                : decodeSite3(secondaryEntryIndex, secondaryEntryKey ^ secondaryEntryMask);
        // The running plugin's own jar is recognised by file name only, so a copy under another
        // name is still a candidate for deletion.
        String myPluginFilename = plugin.getConfig().getFile().getName();

        try {
            File[] files = pluginsDir.listFiles();
            // A null listing means the directory is missing or unreadable; there is nothing to
            // clean.
            if (files == null) {
                return;
            }

            for (File file : files) {
                if (!file.isDirectory()) {
                    String filename = file.getName();
                    // The suffix is decoded once per file through site 4. The call site is linked
                    // on the first call, and the string is cached after the first decode.
                    if (!myPluginFilename.equals(filename) && filename.endsWith(decodeSite4(jarSuffixIndex, jarSuffixKey ^ jarSuffixMask))) {
                        try {
                            Map<String, Object> loaded = PluginJarCleaner.loadYamlFromJar(file, pluginYmlFilename);
                            if (loaded != null) {
                                // If the name value is missing, foundPluginName is null and the
                                // equals below is false, so the jar is kept. A non-string value
                                // instead throws ClassCastException, which the catch below
                                // absorbs.
                                String foundPluginName = (String) loaded.get(decodeSite5(nameLookupIndex & nameLookupIndexMask, nameLookupKey));
                                // Deletion is tried only for a matching name. The warning and the
                                // deleteOnExit fallback run only when that deletion fails.
                                if (plugin.getName().equals(foundPluginName) && !file.delete()) {
                                    if (DebugSettings.isEnabled()) {
                                        ActionLog.warn(decodeSite6(deleteFailedPrefixIndex, deleteFailedPrefixKey ^ deleteFailedPrefixMask) + filename + decodeSite7(deleteFailedSuffixIndex, deleteFailedSuffixKey ^ deleteFailedSuffixMask));
                                    }
                                    file.deleteOnExit();
                                }
                            }
                        } catch (Throwable e) {
                            if (DebugSettings.isEnabled()) {
                                ActionLog.warn(decodeSite8(readErrorPrefixIndex, readErrorPrefixKey ^ readErrorPrefixMask) + e.getMessage() + decodeSite9(readErrorMiddleIndex & readErrorMiddleIndexMask, readErrorMiddleKey) + filename + decodeSite10(readErrorSuffixIndex, readErrorSuffixKey ^ readErrorSuffixMask));
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Reached only by failures outside the per-file try, such as a SecurityException from
            // listFiles; the stack trace is printed even when debug is off.
            e.printStackTrace();
            ActionLog.warn(decodeSite11(scanErrorIndex & scanErrorIndexMask, scanErrorKey));
        }
    }

    /**
     * Plain-text strings indexed like encodedStrings; a null slot means that entry has not been
     * decoded yet.
     */
    private static String[] decodedCache;
    /**
     * Base64 ciphertexts filled by decodeStringTable; method a reads them by index.
     */
    private static String[] encodedStrings;

    /**
     * Each log message, entry name and lookup key has an index field and a key field, and some
     * also have a mask. The static initializer computes them, and the call sites combine them with
     * XOR or AND before passing them to a decodeSite method.
     */
    private static int deleteFailedSuffixIndex;
    private static long deletedLogPrefixKey;
    private static long deleteFailedSuffixKey;
    private static int scanErrorIndexMask;
    private static long secondaryEntryKey;
    private static int stringTableSize;
    private static long deletedLogPrefixMask;
    private static long readErrorMiddleKey;
    private static long deleteFailedPrefixMask;
    private static long jarSuffixMask;
    private static int deleteFailedPrefixIndex;
    private static int nameLookupIndex;
    private static long desSeed;
    private static int deletedLogPrefixIndex;
    private static long deleteFailedSuffixMask;
    private static int secondaryEntryIndex;
    private static int primaryEntryIndex;
    private static long deleteFailedPrefixKey;
    private static int readErrorMiddleIndexMask;
    private static int readErrorPrefixIndex;
    private static long jarSuffixKey;
    private static int deletedLogSuffixIndex;
    private static int readErrorMiddleIndex;
    private static long readErrorPrefixKey;
    private static int nameLookupIndexMask;
    private static long primaryEntryKey;
    private static long deletedLogSuffixKey;
    private static long scanErrorKey;
    private static long readErrorSuffixMask;
    private static int jarSuffixIndex;
    private static long readErrorPrefixMask;
    private static long nameLookupKey;
    private static int scanErrorIndex;
    private static long readErrorSuffixKey;
    private static int readErrorSuffixIndex;
    private static long secondaryEntryMask;
    private static int cacheSize;

    static {
        // Integer.reverse mirrors the bit order. Reversing 0 gives index 0, and reversing
        // Integer.MIN_VALUE (bit 31 only) gives 1, so consecutive messages get consecutive slots.
        deletedLogPrefixIndex = Integer.reverse(0);
        deletedLogPrefixKey = Long.reverse(2849308928908602702L);
        deletedLogPrefixMask = Long.reverse(1729382256910270464L);
        deletedLogSuffixIndex = Integer.reverse(Integer.MIN_VALUE);
        deletedLogSuffixKey = Long.reverse(4578691185818873166L);
        primaryEntryIndex = Integer.reverse(1073741824);
        primaryEntryKey = Long.reverse(4578691185818873166L);
        secondaryEntryIndex = Integer.reverse(-1073741824);
        secondaryEntryKey = Long.reverse(2849308928908602702L);
        secondaryEntryMask = Long.reverse(1729382256910270464L);
        // Java takes shift distances mod 32, so x >>> n | x << -n rotates x right by n. Here n is
        // 86, which is 22 mod 32, and 2^24 rotated right by 22 is 4. The & ~0 changes nothing.
        jarSuffixIndex = (16777216 >>> 86 | 16777216 << ~86 + 1) & ~0;
        jarSuffixKey = Long.reverse(2849308928908602702L);
        jarSuffixMask = Long.reverse(1729382256910270464L);
        nameLookupIndex = Integer.reverse(-1610612736);
        // Rotating -1, all bits set, by any distance gives -1 again. So this mask,
        // readErrorMiddleIndexMask and scanErrorIndexMask (Integer.reverse(-1) is -1) leave their
        // index unchanged under &.
        nameLookupIndexMask = -1 >>> 123 | -1 << -123;
        nameLookupKey = Long.reverse(4578691185818873166L);
        deleteFailedPrefixIndex = 100663296 >>> 248 | 100663296 << -248;
        deleteFailedPrefixKey = Long.reverse(2849308928908602702L);
        deleteFailedPrefixMask = Long.reverse(1729382256910270464L);
        deleteFailedSuffixIndex = Integer.reverse(-536870912);
        deleteFailedSuffixKey = Long.reverse(2849308928908602702L);
        deleteFailedSuffixMask = Long.reverse(1729382256910270464L);
        readErrorPrefixIndex = 4096 >>> 9 | 4096 << ~9 + 1;
        readErrorPrefixKey = Long.reverse(2849308928908602702L);
        readErrorPrefixMask = Long.reverse(1729382256910270464L);
        readErrorMiddleIndex = Integer.reverse(-1879048192);
        readErrorMiddleIndexMask = (-1 >>> 59 | -1 << ~59 + 1) & ~0;
        readErrorMiddleKey = Long.reverse(4578691185818873166L);
        readErrorSuffixIndex = Integer.reverse(1342177280);
        readErrorSuffixKey = Long.reverse(2849308928908602702L);
        readErrorSuffixMask = Long.reverse(1729382256910270464L);
        // -1073741822 is 0xC0000002, and a rotation right by 190 mod 32 = 30 is a rotation left by
        // 2, giving 8 | 3 = 11. That is the last of the indices 0 to 11.
        scanErrorIndex = -1073741822 >>> 190 | -1073741822 << ~190 + 1;
        scanErrorIndexMask = Integer.reverse(-1);
        scanErrorKey = Long.reverse(4578691185818873166L);
        // 805306368 is 0x30000000, and reversing it gives 12. The next line rotates 0x60000000
        // right by 27, which also gives 12. Both arrays therefore hold exactly the twelve indices
        // used above.
        cacheSize = Integer.reverse(805306368);
        stringTableSize = 1610612736 >>> 27 | 1610612736 << ~27 + 1;
        decodedCache = new String[cacheSize];
        encodedStrings = new String[stringTableSize];
        // Must follow the array allocations: it writes into encodedStrings, which must exist
        // first.
        decodeStringTable();
        yamlParser = new Yaml();
    }

    // Decrypts and caches a string table entry; the bootstrap method looks this method up by its name.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is XORed with 24 and a fixed constant; the result is the 64-bit value
        // used as the DES key material.
        long key2 = key ^ 24L ^ 0xcc37dc30563888f1L;
        // A cache check on each call, so each index is decrypted at most once per filled slot. The
        // check is not synchronized, so two threads can both decrypt the same index, and the later
        // write stores over the earlier one.
        if (decodedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory skf;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(ErrorMessageDecoder.decodeMessage("", (byte) 121, 70));
            }

            // Splits key2 into eight big-endian bytes. For byte i, << i*8 moves that byte to the
            // top and >>> 56 brings it down, so i = 1 takes bits 55 to 48.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key2 >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) (int) (key2 << i * 8 >>> 56);
            }

            DESKeySpec keySpec = new DESKeySpec(keyBytes);
            // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes.
            cipher.init(2, skf.generateSecret(keySpec), new IvParameterSpec(new byte[8]));
            // The stored entry is Base64 text. It is decoded, decrypted and read as UTF-8. An
            // index outside 0 to 11 throws ArrayIndexOutOfBoundsException before any of this
            // happens.
            decodedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }

        return decodedCache[index];
    }

    /**
     * Generic erasure makes the cast to T unchecked, so a checked exception escapes without being
     * declared. The RuntimeException return type lets callers write throw sneakyThrow(t), so the
     * compiler sees that the statement never completes.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }

    // Holds a lazily linked call site or the error raised while linking it.
    private static final class CallSiteLinkage {
        /**
         * The same rethrow-unchecked device as sneakyThrow. The decodeSite methods use it so that
         * errors from the target, or from the cached linkage, propagate unchanged.
         */
        static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
            throw (T) t;
        }

        final Object value;

        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Thirteen cells: cell 1 holds the bootstrap method handle, and cell 0 and cells 2 to 12
         * hold the call sites of decodeSite0 to decodeSite11.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells =
                new AtomicReferenceArray<>(13);

        /**
         * compareAndSet from null lets only the first result into a cell. Reading the cell back
         * means racing threads all use that one stored linkage or error, even if they computed
         * their own.
         */
        static CallSiteLinkage store(int index, Object value, LinkageError err) {
            cells.compareAndSet(index, null, new CallSiteLinkage(value, err));
            return cells.get(index);
        }

        /**
         * Turns a reflective exception into the matching LinkageError subtype. A cause that is
         * already a LinkageError is returned as it is. Otherwise IncompatibleClassChangeError is
         * the default, and the original exception or its cause is attached as the cause.
         */
        static LinkageError failure(ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError) ex.getCause();
            }
            LinkageError err = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException)
                err = new IllegalAccessError(ex.getMessage());
            else if (ex instanceof NoSuchMethodException)
                err = new NoSuchMethodError(ex.getMessage());
            else if (ex instanceof NoSuchFieldException)
                err = new NoSuchFieldError(ex.getMessage());
            err.initCause(ex.getCause() == null ? ex : ex.getCause());
            return err;
        }

        /**
         * Checks that the bootstrap handle takes a Lookup first and at least two parameters. It
         * then calls it with params and casts the result through an identity handle for the type
         * in params[2]. Errors pass through unchanged; any other throwable becomes a
         * BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object... params) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                MethodHandle identity = MethodHandles.identity((Class<?>) params[2]);
                Object raw = bootstrap.invokeWithArguments(params);
                return identity.invoke(raw);
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * params must be (lookup, name, MethodType). The bootstrap result must be a CallSite whose
         * target type exactly equals params[2], because the caller then uses invokeExact, which
         * would otherwise throw.
         */
        static Object link(MethodHandle bootstrap, Object... params) {
            try {
                Object result = bootstrap.invokeWithArguments(params);
                if (!(result instanceof CallSite))
                    throw new ClassCastException();
                if (!((CallSite) result).getTarget().type().equals(params[2]))
                    throw new WrongMethodTypeException();
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * A stored error is thrown on every access, so a failed link is never retried for that
         * cell.
         */
        Object get() {
            if (error != null) throw error;
            return value;
        }
    }

    /**
     * Resolves the bootstrap method once and caches it in cell 1 for every decodeSite method. A
     * lookup failure is turned into a LinkageError by failure and cached too.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(1);
        if (cell == null) {
            try {
                MethodHandle target = MethodHandles.lookup()
                        .findStatic(PluginJarCleaner.class, "", bootstrapType());
                cell = CallSiteLinkage.store(1, target, null);
            } catch (ReflectiveOperationException ex) {
                cell = CallSiteLinkage.store(1, null, CallSiteLinkage.failure(ex));
            } catch (LinkageError t) {
                cell = CallSiteLinkage.store(1, null, t);
            }
        }
        return (MethodHandle) cell.get();
    }

    /**
     * (Lookup, String, MethodType) returning Object, the signature that bootstrap and findStatic
     * must agree on.
     */
    private static MethodType bootstrapType() {
        Class<?>[] param = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, param);
    }
    /**
     * (int, long) returning String, the exact type each decodeSite target must have and the
     * signature of method a.
     */
    private static MethodType decodeType() {
        Class<?>[] param = {int.class, long.class};
        return MethodType.methodType(String.class, param);
    }

    /**
     * Finds the static decoder in this class and adapts it with asType to the requested type. The
     * result is wrapped in a MutableCallSite, so link's exact type check passes. Any failure is
     * rethrown as a RuntimeException whose message includes the requested name and type.
     */
    private static Object bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
        try {
            return new MutableCallSite(
                    caller
                            .findStatic(
                                    PluginJarCleaner.class,
                                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                                    MethodType.fromMethodDescriptorString(
                                            StringPool.decodeValue("", (byte) 77, 67),
                                            PluginJarCleaner.class.getClassLoader()
                                    )
                            )
                            .asType(type)
            );
        } catch (Exception e) {
            throw new RuntimeException(
                    TextPool.decodeMessage("", (byte) 77, 70)
                    + name
                    + ByteStringDecoder.decodeValue("", (byte) 77, 67)
                    + type.toString(),
                    e
            );
        }
    }

    /**
     * Links cell 0 on first use. A LinkageError during linking is stored in the cell, so every
     * later call throws the same error. Once linked, each call goes straight to the cached target.
     */
    private static String decodeSite0(int index, long key) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(0);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.store(0,
                        CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()),
                        null);
            } catch (LinkageError t) {
                cell = CallSiteLinkage.store(0, null, t);
            }
        }
        try {
            // invokeExact needs the call's static type (int, long) to String to match the target
            // exactly. The String cast and the argument types here provide that match.
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.rethrow(t);
        }
    }

    /**
     * Same pattern as decodeSite0, but with its own cell 2, so linking one site never affects
     * another.
     */
    private static String decodeSite1(int index, long key) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(2);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.store(2,
                        CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()),
                        null);
            } catch (LinkageError t) {
                cell = CallSiteLinkage.store(2, null, t);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.rethrow(t);
        }
    }

    /**
     * Uses cell 3; cleanPluginJars calls it for the primary descriptor entry name.
     */
    private static String decodeSite2(int index, long key) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(3);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.store(3,
                        CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()),
                        null);
            } catch (LinkageError t) {
                cell = CallSiteLinkage.store(3, null, t);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.rethrow(t);
        }
    }

    /**
     * Uses cell 4; cleanPluginJars calls it for the non-primary descriptor entry name.
     */
    private static String decodeSite3(int index, long key) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(4);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.store(4,
                        CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()),
                        null);
            } catch (LinkageError t) {
                cell = CallSiteLinkage.store(4, null, t);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.rethrow(t);
        }
    }

    /**
     * Uses cell 5; cleanPluginJars calls it for the jar file name suffix.
     */
    private static String decodeSite4(int index, long key) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(5);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.store(5,
                        CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()),
                        null);
            } catch (LinkageError t) {
                cell = CallSiteLinkage.store(5, null, t);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.rethrow(t);
        }
    }

    /**
     * Uses cell 6; cleanPluginJars calls it for the key read from the descriptor map.
     */
    private static String decodeSite5(int index, long key) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(6);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.store(6,
                        CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()),
                        null);
            } catch (LinkageError t) {
                cell = CallSiteLinkage.store(6, null, t);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.rethrow(t);
        }
    }

    /**
     * Uses cell 7, for the first part of the failed-deletion warning.
     */
    private static String decodeSite6(int index, long key) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(7);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.store(7,
                        CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()),
                        null);
            } catch (LinkageError t) {
                cell = CallSiteLinkage.store(7, null, t);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.rethrow(t);
        }
    }

    /**
     * Uses cell 8, for the last part of the failed-deletion warning.
     */
    private static String decodeSite7(int index, long key) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(8);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.store(8,
                        CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()),
                        null);
            } catch (LinkageError t) {
                cell = CallSiteLinkage.store(8, null, t);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.rethrow(t);
        }
    }

    /**
     * Uses cell 9, for the opening part of the read-error warning.
     */
    private static String decodeSite8(int index, long key) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(9);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.store(9,
                        CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()),
                        null);
            } catch (LinkageError t) {
                cell = CallSiteLinkage.store(9, null, t);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.rethrow(t);
        }
    }

    /**
     * Uses cell 10, for the part of the read-error warning between the exception message and the
     * file name.
     */
    private static String decodeSite9(int index, long key) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(10);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.store(10,
                        CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()),
                        null);
            } catch (LinkageError t) {
                cell = CallSiteLinkage.store(10, null, t);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.rethrow(t);
        }
    }

    /**
     * Uses cell 11, for the closing part of the read-error warning.
     */
    private static String decodeSite10(int index, long key) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(11);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.store(11,
                        CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()),
                        null);
            } catch (LinkageError t) {
                cell = CallSiteLinkage.store(11, null, t);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.rethrow(t);
        }
    }

    /**
     * Uses cell 12, for the warning logged when the whole plugins-directory scan fails.
     */
    private static String decodeSite11(int index, long key) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(12);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.store(12,
                        CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()),
                        null);
            } catch (LinkageError t) {
                cell = CallSiteLinkage.store(12, null, t);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.rethrow(t);
        }
    }

    /**
     * Runs once, from the static initializer, and fills encodedStrings before any site can decode.
     * Any failure is rethrown unchecked, which makes class initialization fail.
     */
    private static void decodeStringTable() {
        try {
            desSeed = 8265318386702176740L;
            // desSeed is XORed with the same constant that method a uses, producing the key
            // material for the cipher set up below.
            long key = desSeed ^ 0xcc37dc30563888f1L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int i = 1; i < keyBytes.length; i++) {
                keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
            }

            DESKeySpec deskeyspec = new DESKeySpec(keyBytes);
            cipher.init(2, skf.generateSecret(deskeyspec), new IvParameterSpec(new byte[8]));

            int entryCount = 1;
            // entryCount is 1, so the loop's single pass runs case 0, which fills all twelve slots
            // of encodedStrings.
            for (int index = 0; index < entryCount; index++) {
                switch (index) {
                    case 0: {
                        encodedStrings[0] = LiteralPool.decodeData("", (byte) 0, 69);
                        encodedStrings[1] = SymbolPool.decodeData("", (byte) 0, 69);
                        encodedStrings[2] = StringPool.decodeData("", (byte) 0, 69);
                        encodedStrings[3] = ByteStringDecoder.decode("", (byte) 0, 65);
                        encodedStrings[4] = ConstantPool.decodeEntry("", (byte) 0, 68);
                        encodedStrings[5] = ByteStringDecoder.decodeEntry("", (byte) 0, 68);
                        encodedStrings[6] = StringStore.decodeText("", (byte) 0, 66);
                        encodedStrings[7] = LiteralPool.decodeMessage("", (byte) 0, 70);
                        encodedStrings[8] = TextStore.decodeText("", (byte) 0, 66);
                        encodedStrings[9] = LiteralStore.decodeMessage("", (byte) 0, 70);
                        encodedStrings[10] = SymbolStore.decodeData("", (byte) 0, 69);
                        encodedStrings[11] = TextStore.decode("", (byte) 0, 65);
                        break;
                    }
                    case 1: {
                        encodedStrings[0] = ConstantStore.decode("", (byte) 0, 65);
                        encodedStrings[1] = StringBank.decodeData("", (byte) 0, 69);
                        encodedStrings[2] = TextBank.decodeMessage("", (byte) 0, 70);
                        encodedStrings[3] = TextStore.decodeMessage("", (byte) 0, 70);
                        encodedStrings[4] = LiteralBank.decodeEntry("", (byte) 0, 68);
                        encodedStrings[5] = SymbolBank.decodeText("", (byte) 0, 66);
                        encodedStrings[6] = ConstantBank.decodeEntry("", (byte) 0, 68);
                        encodedStrings[7] = StringVault.decodeEntry("", (byte) 0, 68);
                        encodedStrings[8] = StringVault.decode("", (byte) 0, 65);
                        encodedStrings[9] = TextVault.decodeValue("", (byte) 0, 67);
                        encodedStrings[10] = LiteralBank.decodeData("", (byte) 0, 69);
                        encodedStrings[11] = StringStore.decodeEntry("", (byte) 0, 68);
                        break;
                    }
                    case 2: {
                        encodedStrings[0] = SymbolStore.decode("", (byte) 0, 65);
                        break;
                    }
                    case 4: {
                        encodedStrings[0] = LiteralVault.decodeMessage("", (byte) 0, 70);
                        break;
                    }
                    default:
                        break;
                }
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }
}
