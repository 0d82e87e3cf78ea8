/*
 * Cleans up plugin files on disk. removeStaleJars scans a plugins folder and deletes other jar
 * files whose embedded YAML descriptor carries the same identity value as the given delegate's
 * name. cleanPath walks a directory tree and deletes every file that passes a thirty-day age
 * check. Both fall back to deleteOnExit when immediate deletion fails, and all logging is gated on
 * debug mode except the outer scan-failure path. Message and lookup text comes from an encrypted
 * string table filled during class initialization, and each piece is fetched through an accessor
 * that links a call site once per slot and then calls the decrypting method with an index and a
 * key.
 */
package com.prisarel.antibot;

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
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class CacheCleaner {

    /**
     * 30 days × 86,400,000 ms per day = 2,592,000,000 ms, the age threshold that cleanPath passes
     * to FileUtils.isOlderThan.
     */
    private static final long thirtyDaysMillis = 2592000000L;
    /**
     * One parser is built during class initialization and shared by every loadYaml call.
     * SafeConstructor limits the loaded YAML to standard types such as maps, lists, strings and
     * numbers.
     */
    private static final Yaml yamlParser;

    /**
     * Decrypted-text cache indexed like encryptedStrings. A slot stays null until the first
     * decrypt of that index, and after that the cached text is returned.
     */
    private static String[] decryptedStrings;
    private static int decryptedCacheSize;

    /**
     * Base64 ciphertext per index, filled by initEncryptedStrings. Case 0 there writes slots 0
     * through 11, so the array sized by stringTableSize must hold at least twelve entries or class
     * initialization fails.
     */
    private static String[] encryptedStrings;
    private static int stringTableSize;

    /**
     * Set inside initEncryptedStrings and XORed with a constant there to form that method's DES
     * key.
     */
    private static long cipherSeed;

    private static int streamCloseIndex = Integer.reverse(0);
    private static int jarCloseIndex = Integer.reverse(0);
    private static int streamErrorCloseIndex;
    private static int missingEntryCloseIndex;
    private static int jarErrorCloseIndex;
    private static int directoryStartIndex;
    private static int jarStartIndex;
    private static long maxAgeMillis;

    /**
     * Each logged message piece has an index and a seed. Where a matching mask field exists, the
     * call site XORs seed with mask to form the key, and the ArgCount field sizes the empty
     * argument array passed to the logger.
     */
    private static int expiredPrefixIndex;
    private static long expiredPrefixSeed;
    private static long expiredPrefixMask;
    private static int expiredSuffixIndex;
    private static long expiredSuffixSeed;
    private static long expiredSuffixMask;
    private static int expiredArgCount;

    /**
     * For the descriptor, jar-suffix, identity and some message lookups, an index mask is ANDed
     * with the index before the call, while the seed goes through unchanged as the key.
     */
    private static int primaryDescriptorIndex;
    private static int primaryDescriptorIndexMask;
    private static long primaryDescriptorSeed;
    private static int secondaryDescriptorIndex;
    private static long secondaryDescriptorSeed;

    private static int jarSuffixIndex;
    private static int jarSuffixIndexMask;
    private static long jarSuffixSeed;

    private static int identityKeyIndex;
    private static long identityKeySeed;

    private static int deleteFailedPrefixIndex;
    private static int deleteFailedPrefixIndexMask;
    private static long deleteFailedPrefixSeed;
    private static int deleteFailedSuffixIndex;
    private static long deleteFailedSuffixSeed;
    private static long deleteFailedSuffixMask;
    private static int deleteFailedArgCount;

    private static int readErrorPrefixIndex;
    private static int readErrorPrefixIndexMask;
    private static long readErrorPrefixSeed;
    private static int readErrorMiddleIndex;
    private static long readErrorMiddleSeed;
    private static long readErrorMiddleMask;
    private static int readErrorSuffixIndex;
    private static long readErrorSuffixSeed;
    private static long readErrorSuffixMask;
    private static int readErrorArgCount;

    private static int scanFailedIndex;
    private static long scanFailedSeed;
    private static long scanFailedMask;
    private static int scanFailedArgCount;

    // Index and key tables for the encrypted string lookups
    static {
        streamErrorCloseIndex = Integer.reverse(0);
        missingEntryCloseIndex = Integer.reverse(0);
        jarErrorCloseIndex = (0 >>> 103 | 0 << ~103 + 1) & ~0;
        directoryStartIndex = Integer.reverse(0);
        maxAgeMillis = Long.reverse(5486945274691584L);
        expiredPrefixIndex = 0 >>> 138 | 0 << -138;
        expiredPrefixSeed = Long.reverse(-2659291909877651729L);
        expiredPrefixMask = Long.reverse(-7638104968020361216L);
        expiredSuffixIndex = Integer.reverse(Integer.MIN_VALUE);
        expiredSuffixSeed = Long.reverse(-2659291909877651729L);
        expiredSuffixMask = Long.reverse(-7638104968020361216L);
        expiredArgCount = 0 >>> 40 | 0 << -40;
        primaryDescriptorIndex = Integer.reverse(1073741824);
        primaryDescriptorIndexMask = -1 >>> 25 | -1 << ~25 + 1;
        primaryDescriptorSeed = Long.reverse(5555273810446132975L);
        secondaryDescriptorIndex = 1536 >>> 169 | 1536 << -169;
        secondaryDescriptorSeed = Long.reverse(5555273810446132975L);
        jarStartIndex = Integer.reverse(0);
        jarSuffixIndex = Integer.reverse(536870912);
        jarSuffixIndexMask = (-1 >>> 254 | -1 << -254) & ~0;
        jarSuffixSeed = Long.reverse(5555273810446132975L);
        identityKeyIndex = 320 >>> 6 | 320 << ~6 + 1;
        identityKeySeed = Long.reverse(5555273810446132975L);
        deleteFailedPrefixIndex = Integer.reverse(1610612736);
        deleteFailedPrefixIndexMask = Integer.reverse(-1);
        deleteFailedPrefixSeed = Long.reverse(5555273810446132975L);
        deleteFailedSuffixIndex = (7168 >>> 10 | 7168 << -10) & ~0;
        deleteFailedSuffixSeed = Long.reverse(-2659291909877651729L);
        deleteFailedSuffixMask = Long.reverse(-7638104968020361216L);
        deleteFailedArgCount = 0 >>> 157 | 0 << ~157 + 1;
        readErrorPrefixIndex = Integer.reverse(268435456);
        readErrorPrefixIndexMask = Integer.reverse(-1);
        readErrorPrefixSeed = Long.reverse(5555273810446132975L);
        readErrorMiddleIndex = Integer.reverse(-1879048192);
        readErrorMiddleSeed = Long.reverse(-2659291909877651729L);
        readErrorMiddleMask = Long.reverse(-7638104968020361216L);
        readErrorSuffixIndex = Integer.reverse(1342177280);
        readErrorSuffixSeed = Long.reverse(-2659291909877651729L);
        readErrorSuffixMask = Long.reverse(-7638104968020361216L);
        readErrorArgCount = (0 >>> 53 | 0 << -53) & ~0;
        scanFailedIndex = 2816 >>> 200 | 2816 << ~200 + 1;
        scanFailedSeed = Long.reverse(-2659291909877651729L);
        scanFailedMask = Long.reverse(-7638104968020361216L);
        scanFailedArgCount = Integer.reverse(0);
        // Both arrays must exist before initEncryptedStrings runs, because it writes into
        // encryptedStrings and the decrypt cache is read on every lookup. Reordering these lines
        // would cause a NullPointerException during class initialization.
        decryptedCacheSize = Integer.reverse(805306368);
        stringTableSize = (-2147483647 >>> 189 | -2147483647 << -189) & ~0;
        decryptedStrings = new String[decryptedCacheSize];
        encryptedStrings = new String[stringTableSize];
        initEncryptedStrings();
        // yamlParser is final, so this single assignment in the static block is its only one. It
        // comes after the string table, so a table failure aborts initialization before the parser
        // is built.
        yamlParser = new Yaml(new SafeConstructor());
    }

    // Deletes other jars in the folder whose descriptor entry matches the delegate's name
    public static void removeStaleJars(PluginDelegate<?> delegate, File pluginsFolder) {
        // Picks which jar entry path to read as the descriptor. The primary name is used when the
        // storage's config state equals BotCheckSettings.enabledState, otherwise the secondary
        // one. These two lookups sit outside the try, so a failure here propagates to the caller
        // instead of being logged.
        String fileName2 = delegate.getStorage().getConfig2()==BotCheckSettings.enabledState ? primaryDescriptorName(primaryDescriptorIndex & primaryDescriptorIndexMask, primaryDescriptorSeed) : secondaryDescriptorName(secondaryDescriptorIndex, secondaryDescriptorSeed);
        // The delegate's own jar file name, used below so the running jar is never a deletion
        // candidate.
        String fileName = delegate.getConfig2().getFileName2().getName();

        try {
            File[] files = pluginsFolder.listFiles();
            // File.listFiles returns null when the path is not a directory or cannot be read, and
            // in that case nothing is scanned.
            if (files==null)return;
            for (File file : files) {
                if (file.isDirectory())continue;

                String name = file.getName();
                // Skips this plugin's own file and any name that lacks the jar suffix. The suffix
                // is fetched again on each iteration, but after the first call it comes from the
                // decrypt cache.
                if (fileName.equals(name)||!name.endsWith(jarSuffix(jarSuffixIndex & jarSuffixIndexMask, jarSuffixSeed)))continue;
                try {
                    // Returns null when the jar has no entry at the descriptor path. A jar that
                    // cannot be opened or parsed throws instead, and that is handled by the
                    // per-file catch below.
                    Map<String, Object> yaml = loadYaml(file, fileName2);
                    if (yaml==null)continue;
                    // A non-String value at the identity key fails this cast with
                    // ClassCastException, which the per-file catch absorbs. A missing key yields
                    // null.
                    String uniqueId = (String) yaml.get(identityKey(identityKeyIndex, identityKeySeed));
                    // Only jars whose descriptor identity equals the delegate's name are deleted.
                    // A null uniqueId makes equals return false, so such files are kept.
                    if (!delegate.getName2().equals(uniqueId))continue;
                    // When File.delete fails, for example because the jar is locked while in use,
                    // the file is scheduled for removal at JVM exit instead.
                    if (!file.delete()) {
                        if (ValueTree.isDebugEnabled()) {
                            Logger2.debug(deleteFailedPrefix(deleteFailedPrefixIndex & deleteFailedPrefixIndexMask, deleteFailedPrefixSeed) + name + deleteFailedSuffix(deleteFailedSuffixIndex, deleteFailedSuffixSeed ^ deleteFailedSuffixMask), new Object[deleteFailedArgCount]);
                        }
                        file.deleteOnExit();
                    }
                }
                catch (Throwable throwable) {
                    // A failure on one file is caught here so the loop continues with the next
                    // file. It is only logged, with the exception message and file name, when
                    // debug is on.
                    if (ValueTree.isDebugEnabled()) {
                        Logger2.warn(readErrorPrefix(readErrorPrefixIndex & readErrorPrefixIndexMask, readErrorPrefixSeed) + throwable.getMessage() + readErrorMiddle(readErrorMiddleIndex, readErrorMiddleSeed ^ readErrorMiddleMask) + name + readErrorSuffix(readErrorSuffixIndex, readErrorSuffixSeed ^ readErrorSuffixMask), throwable, new Object[readErrorArgCount]);
                    }
                }
            }
        }
        catch (Exception e) {
            // Reached when something fails outside the per-file try, such as listing the folder or
            // fetching the suffix text. The throwable is always logged, followed by a fixed debug
            // message.
            Logger2.logThrowable(e);
            Logger2.debug(scanFailedMessage(scanFailedIndex, scanFailedSeed ^ scanFailedMask), new Object[scanFailedArgCount]);
        }
    }

    /**
     * Recurses into each child through cleanPath, so nested directories are visited depth-first.
     * Directories themselves are never deleted, only files inside them. A null listing (unreadable
     * or not a directory) ends this branch quietly.
     */
    private static void cleanDirectory(PluginDelegate<?> delegate, File path) throws IOException {
        File[] files = path.listFiles();
        if (files==null)return;
        for (File file : files) {
            cleanPath(delegate, file);
        }
    }

    // Recursively deletes files older than thirty days
    public static void cleanPath(PluginDelegate<?> delegate, File path) throws IOException {
        if (path.isDirectory()) cleanDirectory(delegate, path);
        else {
            // Files the age check does not flag are left untouched. IOException from the check
            // propagates out through cleanDirectory to the top caller.
            if (!(FileUtils.isOlderThan(path,thirtyDaysMillis))) return;
            if (ValueTree.isDebugEnabled()) {
                // The path is logged before deletion is attempted, so the message appears even if
                // the delete then fails.
                Logger2.info(expiredPrefix(expiredPrefixIndex, expiredPrefixSeed ^ expiredPrefixMask) + path + expiredSuffix(expiredSuffixIndex, expiredSuffixSeed ^ expiredSuffixMask), new Object[expiredArgCount]);
            }
            // When immediate deletion fails, the file is queued with deleteOnExit so it can be
            // removed when the JVM shuts down.
            if (!path.delete())path.deleteOnExit();
        }
    }

    /**
     * Reads one YAML entry from inside a jar. It returns null when yamlPath is null or the jar has
     * no such entry, and otherwise returns the parsed top-level object cast to a map. A document
     * whose root is not a mapping fails at the caller's use rather than here.
     */
    @Nullable
    public static Map<String, Object> loadYaml(File jarFile, String yamlPath) {
        try {
            if (yamlPath!=null) {
                // Try-with-resources closes the jar even on the early return inside. The inner
                // stream is closed first, before the jar that owns it.
                try (JarFile file = new JarFile(jarFile)) {
                    JarEntry entry = file.getJarEntry(yamlPath);
                    if (entry!=null) {
                        try (InputStream inputStream = file.getInputStream(entry)) {
                            return yamlParser.load(inputStream);
                        }
                    }
                }
            }
            return null;
        }
        catch (Throwable throwable) {
            // Any failure, including IOException from opening the jar or a YAML parse error, is
            // rethrown unchecked without wrapping, so callers see the original exception type.
            throw rethrow(throwable);
        }
    }

    // Resolved by name from the bootstrap; decrypts and caches the string at the index
    private static String a(int index, final long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The working key is the passed key XORed with two constants. The cache check below
        // ignores the key, so once a slot is filled every later call with that index returns the
        // cached text whatever key is given.
        final long k1=key ^ 0x69L ^ 0xffb26a7ae552f9e1L;
        if (decryptedStrings[index]==null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                // The cipher and key factory are looked up on every cache miss. A lookup failure
                // becomes a RuntimeException, whose message also comes from a TextTable helper.
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            }
            catch (Exception e) {
                throw new RuntimeException(TextTable.unpack("", (byte) 11, 66));
            }
            // Expands the 64-bit key into eight bytes, most significant first. Shifting left by
            // 8·i and then right by 56 isolates byte i, so a key of 0x0102030405060708 gives
            // {1,2,3,4,5,6,7,8}.
            byte[] dkey = new byte[8];
            dkey[0] = (byte)(k1 >>> 56);
            for (int i = 1; i < 8; i++) {
                dkey[i] = (byte)(k1 << 8*i >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE. DESKeySpec takes the eight bytes above, and a fixed
            // eight-byte IV is supplied for the chained mode.
            cipher.init(2, factory.generateSecret(new DESKeySpec(dkey)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored entry, decrypts it, and stores the UTF-8 text in the cache
            // before returning it.
            byte[] bytes = cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index]));
            decryptedStrings[index] = new String(bytes, StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    /**
     * Fills encryptedStrings during class initialization. Any exception is rethrown unchecked,
     * which aborts initialization of this class, so later use of the class fails with
     * NoClassDefFoundError.
     */
    private static void initEncryptedStrings() {
        try {
            cipherSeed = -620311822528800549L;
            long key = cipherSeed ^ 0xffb26a7ae552f9e1L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] dkey = new byte[8];
            dkey[0] = (byte)(key >>> 56);
            for (int i = 1; i < 8; i++) {
                dkey[i] = (byte)(key << 8*i >>> 56);
            }
            // Builds and initializes a decrypting cipher the same way as the per-index method, but
            // with a key derived from cipherSeed.
            cipher.init(2, factory.generateSecret(new DESKeySpec(dkey)), new IvParameterSpec(new byte[8]));
            // The loop index picks which case fills the table. With count at 1, i takes only the
            // value 0, so case 0 supplies slots 0 through 11.
            int count = 1;
            for (int i=0; i<count; i++) {
                switch (i) {
                    case 0: {
                        encryptedStrings[0] = TextBundle.unpack("", (byte) 35, 66);
                        encryptedStrings[1] = TextStore.restore("", (byte) 35, 68);
                        encryptedStrings[2] = TextArchive.resolve("", (byte) 35, 70);
                        encryptedStrings[3] = TextRegistry.unpack("", (byte) 35, 66);
                        encryptedStrings[4] = TextCatalog.decode("", (byte) 35, 65);
                        encryptedStrings[5] = TextTable.decode("", (byte) 35, 65);
                        encryptedStrings[6] = TextBundle.expand("", (byte) 35, 69);
                        encryptedStrings[7] = TextLedger.decode("", (byte) 35, 65);
                        encryptedStrings[8] = TextLedger.decode("", (byte) 35, 65);
                        encryptedStrings[9] = TextCatalog.restore("", (byte) 35, 68);
                        encryptedStrings[10] = TextIndex.unmask("", (byte) 35, 67);
                        encryptedStrings[11] = TextDepot.unmask("", (byte) 35, 67);
                        break;
                    }
                    case 1: {
                        encryptedStrings[0] = TextStore.decode("", (byte) 35, 65);
                        encryptedStrings[1] = TextVault.decode("", (byte) 35, 65);
                        encryptedStrings[2] = TextShelf.restore("", (byte) 35, 68);
                        encryptedStrings[3] = TextIndex.decode("", (byte) 35, 65);
                        encryptedStrings[4] = TextRecords.restore("", (byte) 35, 68);
                        encryptedStrings[5] = TextDirectory.expand("", (byte) 35, 69);
                        encryptedStrings[6] = TextReserve.decode("", (byte) 35, 65);
                        encryptedStrings[7] = TextCollection.restore("", (byte) 35, 68);
                        encryptedStrings[8] = TextPool.decode("", (byte) 35, 65);
                        encryptedStrings[9] = TextCache.restore("", (byte) 35, 68);
                        encryptedStrings[10] = TextTable.resolve("", (byte) 35, 70);
                        encryptedStrings[11] = TextCatalog.resolve("", (byte) 35, 70);
                        break;
                    }
                    case 2: {
                        encryptedStrings[0] = TextRepository.resolve("", (byte) 35, 70);
                        break;
                    }
                    case 4: {
                        encryptedStrings[0] = TextSource.unmask("", (byte) 35, 67);
                        break;
                    }
                    default:
                        break;
                }
            }
        }
        catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    /**
     * Bootstrap method with the (Lookup, String, MethodType) to Object shape from bootstrapType.
     * It finds a static method of this class by a name built from a one-byte UTF-8 array and a
     * descriptor string decoded by TextProvider. asType then adapts that handle to the requested
     * type, and the result is wrapped in a MutableCallSite.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String methodName, MethodType methodType) {
        try {
            return new MutableCallSite(lookup.findStatic(
                    CacheCleaner.class,
                    new String(new byte[]{0x00000061}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(TextProvider.decode("", (byte) 126, 65), CacheCleaner.class.getClassLoader())
            ).asType(methodType));
        }
        catch (Exception e) {
            // Lookup or adaptation failures are wrapped with the requested name and type in the
            // message, and the original exception is kept as the cause.
            throw new RuntimeException(TextSource.decode("", (byte) 126, 65) + methodName + TextRecords.decode("", (byte) 126, 65) + methodType.toString(), e);
        }
    }

    /**
     * Generic rethrow. Because T is erased, the cast does nothing at runtime, so checked
     * exceptions escape without being declared. The RuntimeException return type lets callers
     * write throw rethrow(t) so the compiler treats the branch as ending there.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T)throwable;
    }

    /**
     * Reads slot 0 of CallSiteLinkage.values and links it on first use. bootstrapDispatch supplies
     * the bootstrap handle, and invokeDynamic calls it with this class's lookup and the (int,
     * long) to String type. A LinkageError is stored in the slot instead, so every later call
     * rethrows that same error. invokeExact requires the exact int, long and String shape of
     * dispatchType, and any other shape throws WrongMethodTypeException.
     */
    private static String primaryDescriptorName(int index, long key) {
        CallSite callSite;
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.values.get(0);
        if (callSiteLinkage==null) {
            try {
                callSiteLinkage = CallSiteLinkage.define(0, CallSiteLinkage.invokeDynamic(CacheCleaner.bootstrapDispatch(), MethodHandles.lookup(), "", CacheCleaner.dispatchType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.define(0, null, linkageError);
            }
        }
        try {
            callSite = (CallSite)callSiteLinkage.resolve();
            return (String)callSite.getTarget().invokeExact(index, key);
        }
        catch (Throwable throwable) {
            // Errors from resolve or from the target, including checked ones, pass to the caller
            // unchanged.
            throw CallSiteLinkage.rethrow(throwable);
        }
    }

    /**
     * Caches the bootstrap MethodHandle in slot 1, shared by all accessors. Reflective failures
     * are converted by toLinkageError and stored, so the lookup is attempted at most once per
     * successful define.
     */
    private static MethodHandle bootstrapDispatch() {
        CallSiteLinkage callSiteLinkage2=CallSiteLinkage.values.get(1);
        if (callSiteLinkage2==null) {
            try {
                callSiteLinkage2=CallSiteLinkage.define(1,MethodHandles.lookup().findStatic(CacheCleaner.class,"", CacheCleaner.bootstrapType()),null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                callSiteLinkage2=CallSiteLinkage.define(1,null,CallSiteLinkage.toLinkageError(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                callSiteLinkage2=CallSiteLinkage.define(1,null,linkageError);
            }
        }
        return (MethodHandle)callSiteLinkage2.resolve();
    }

    /**
     * Parameter list (Lookup, String, MethodType) returning Object, matching the bootstrap
     * method's signature. A mismatch would make the findStatic in bootstrapDispatch fail.
     */
    private static MethodType bootstrapType() {
        Class<?>[] clazzArray = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, clazzArray);
    }

    /**
     * (int, long) to String, the shape every accessor passes to invokeExact and the type
     * invokeDynamic checks the call site's target against.
     */
    private static MethodType dispatchType() {
        Class<?>[] clazzArray = new Class<?>[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, clazzArray);
    }

    /**
     * Same linking pattern as primaryDescriptorName, using slot 2.
     */
    private static String secondaryDescriptorName(int index, long key) {
        CallSite callSite;
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.values.get(2);
        if (callSiteLinkage==null) {
            try {
                callSiteLinkage = CallSiteLinkage.define(2, CallSiteLinkage.invokeDynamic(CacheCleaner.bootstrapDispatch(), MethodHandles.lookup(), "", CacheCleaner.dispatchType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.define(2, null, linkageError);
            }
        }
        try {
            callSite = (CallSite)callSiteLinkage.resolve();
            return (String)callSite.getTarget().invokeExact(index, key);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.rethrow(throwable);
        }
    }

    /**
     * Same pattern, using slot 3. removeStaleJars calls this once per file name it checks.
     */
    private static String jarSuffix(int index, long key) {
        CallSite callSite;
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.values.get(3);
        if (callSiteLinkage==null) {
            try {
                callSiteLinkage = CallSiteLinkage.define(3, CallSiteLinkage.invokeDynamic(CacheCleaner.bootstrapDispatch(), MethodHandles.lookup(), "", CacheCleaner.dispatchType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.define(3, null, linkageError);
            }
        }
        try {
            callSite = (CallSite)callSiteLinkage.resolve();
            return (String)callSite.getTarget().invokeExact(index, key);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.rethrow(throwable);
        }
    }

    /**
     * Same pattern, using slot 4. Its result is the map key read from each descriptor.
     */
    private static String identityKey(int index, long key) {
        CallSite callSite;
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.values.get(4);
        if (callSiteLinkage==null) {
            try {
                callSiteLinkage = CallSiteLinkage.define(4, CallSiteLinkage.invokeDynamic(CacheCleaner.bootstrapDispatch(), MethodHandles.lookup(), "", CacheCleaner.dispatchType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.define(4, null, linkageError);
            }
        }
        try {
            callSite = (CallSite)callSiteLinkage.resolve();
            return (String)callSite.getTarget().invokeExact(index, key);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.rethrow(throwable);
        }
    }

    /**
     * Slot 5. Returns the first part of the message logged when a stale jar cannot be deleted
     * immediately.
     */
    private static String deleteFailedPrefix(int index, long key) {
        CallSite callSite;
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.values.get(5);
        if (callSiteLinkage==null) {
            try {
                callSiteLinkage = CallSiteLinkage.define(5, CallSiteLinkage.invokeDynamic(CacheCleaner.bootstrapDispatch(), MethodHandles.lookup(), "", CacheCleaner.dispatchType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.define(5, null, linkageError);
            }
        }
        try {
            callSite = (CallSite)callSiteLinkage.resolve();
            return (String)callSite.getTarget().invokeExact(index, key);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.rethrow(throwable);
        }
    }

    /**
     * Slot 6. Returns the text appended after the file name in the delete-failure message.
     */
    private static String deleteFailedSuffix(int index, long key) {
        CallSite callSite;
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.values.get(6);
        if (callSiteLinkage==null) {
            try {
                callSiteLinkage = CallSiteLinkage.define(6, CallSiteLinkage.invokeDynamic(CacheCleaner.bootstrapDispatch(), MethodHandles.lookup(), "", CacheCleaner.dispatchType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.define(6, null, linkageError);
            }
        }
        try {
            callSite = (CallSite)callSiteLinkage.resolve();
            return (String)callSite.getTarget().invokeExact(index, key);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.rethrow(throwable);
        }
    }

    /**
     * Slot 7. Returns the text placed before the exception message in the per-file warning.
     */
    private static String readErrorPrefix(int index, long key) {
        CallSite callSite;
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.values.get(7);
        if (callSiteLinkage==null) {
            try {
                callSiteLinkage = CallSiteLinkage.define(7, CallSiteLinkage.invokeDynamic(CacheCleaner.bootstrapDispatch(), MethodHandles.lookup(), "", CacheCleaner.dispatchType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.define(7, null, linkageError);
            }
        }
        try {
            callSite = (CallSite)callSiteLinkage.resolve();
            return (String)callSite.getTarget().invokeExact(index, key);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.rethrow(throwable);
        }
    }

    /**
     * Slot 8. Returns the text placed between the exception message and the file name.
     */
    private static String readErrorMiddle(int index, long key) {
        CallSite callSite;
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.values.get(8);
        if (callSiteLinkage==null) {
            try {
                callSiteLinkage = CallSiteLinkage.define(8, CallSiteLinkage.invokeDynamic(CacheCleaner.bootstrapDispatch(), MethodHandles.lookup(), "", CacheCleaner.dispatchType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.define(8, null, linkageError);
            }
        }
        try {
            callSite = (CallSite)callSiteLinkage.resolve();
            return (String)callSite.getTarget().invokeExact(index, key);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.rethrow(throwable);
        }
    }

    /**
     * Slot 9. Returns the closing text of the per-file warning.
     */
    private static String readErrorSuffix(int index, long key) {
        CallSite callSite;
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.values.get(9);
        if (callSiteLinkage==null) {
            try {
                callSiteLinkage = CallSiteLinkage.define(9, CallSiteLinkage.invokeDynamic(CacheCleaner.bootstrapDispatch(), MethodHandles.lookup(), "", CacheCleaner.dispatchType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.define(9, null, linkageError);
            }
        }
        try {
            callSite = (CallSite)callSiteLinkage.resolve();
            return (String)callSite.getTarget().invokeExact(index, key);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.rethrow(throwable);
        }
    }

    /**
     * Slot 10. Returns the debug message logged after a scan-level failure.
     */
    private static String scanFailedMessage(int index, long key) {
        CallSite callSite;
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.values.get(10);
        if (callSiteLinkage==null) {
            try {
                callSiteLinkage = CallSiteLinkage.define(10, CallSiteLinkage.invokeDynamic(CacheCleaner.bootstrapDispatch(), MethodHandles.lookup(), "", CacheCleaner.dispatchType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.define(10, null, linkageError);
            }
        }
        try {
            callSite = (CallSite)callSiteLinkage.resolve();
            return (String)callSite.getTarget().invokeExact(index, key);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.rethrow(throwable);
        }
    }

    /**
     * Slot 11. Returns the text logged before the path of an expired file.
     */
    private static String expiredPrefix(int index, long key) {
        CallSite callSite;
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.values.get(11);
        if (callSiteLinkage==null) {
            try {
                callSiteLinkage = CallSiteLinkage.define(11, CallSiteLinkage.invokeDynamic(CacheCleaner.bootstrapDispatch(), MethodHandles.lookup(), "", CacheCleaner.dispatchType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.define(11, null, linkageError);
            }
        }
        try {
            callSite = (CallSite)callSiteLinkage.resolve();
            return (String)callSite.getTarget().invokeExact(index, key);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.rethrow(throwable);
        }
    }

    /**
     * Slot 12, the last of the thirteen slots. Returns the text logged after the expired file's
     * path.
     */
    private static String expiredSuffix(int index, long key) {
        CallSite callSite;
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.values.get(12);
        if (callSiteLinkage==null) {
            try {
                callSiteLinkage = CallSiteLinkage.define(12, CallSiteLinkage.invokeDynamic(CacheCleaner.bootstrapDispatch(), MethodHandles.lookup(), "", CacheCleaner.dispatchType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.define(12, null, linkageError);
            }
        }
        try {
            callSite = (CallSite)callSiteLinkage.resolve();
            return (String)callSite.getTarget().invokeExact(index, key);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.rethrow(throwable);
        }
    }

    /**
     * Holds the outcome of one linkage attempt, either a linked value or the LinkageError it
     * raised, so each slot is linked once and its failure is replayed rather than retried.
     */
    private static final class CallSiteLinkage {
        /**
         * Thirteen slots, indexes 0 to 12. Slot 1 holds the bootstrap handle, and each of the
         * twelve accessors owns one of the other slots.
         */
        static final AtomicReferenceArray<CallSiteLinkage> values = new AtomicReferenceArray<>(13);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object object, LinkageError linkageError) {
            this.value = object;
            this.error = linkageError;
        }

        static CallSiteLinkage define(int n, Object object, LinkageError linkageError) {
            // The compareAndSet installs a value only when the slot is still empty. When two
            // threads race, both then read and return whichever entry won, so all callers share
            // one linkage.
            values.compareAndSet(n, null, new CallSiteLinkage(object, linkageError));
            return values.get(n);
        }

        /**
         * Throws the stored error when there is one, and otherwise returns the stored value, which
         * the callers cast to CallSite or MethodHandle.
         */
        Object resolve() {
            if (this.error!=null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Calls the bootstrap handle with (lookup, name, type) and checks that the result is a
         * CallSite whose target type equals the requested type at position 2 of the arguments.
         * Errors pass through unchanged, and other throwables are wrapped in BootstrapMethodError.
         */
        static Object invokeDynamic(MethodHandle methodHandle, Object ... objectArray) {
            try {
                Object object = methodHandle.invokeWithArguments(objectArray);
                if (!(object instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)object).getTarget().type().equals(objectArray[2])) {
                    throw new WrongMethodTypeException();
                }
                return object;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Requires a handle with at least two parameters whose first is Lookup. It calls the
         * handle and passes the result through an identity handle of the class at position 2,
         * which casts the result to that class.
         */
        static Object invokeConstant(MethodHandle methodHandle, Object ... objectArray) {
            try {
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)objectArray[2]).invoke(methodHandle.invokeWithArguments(objectArray));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Maps a reflective exception to the matching LinkageError subtype. A cause that is
         * already a LinkageError is returned as is.
         */
        static LinkageError toLinkageError(ReflectiveOperationException reflectiveOperationException) {
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                return (LinkageError)reflectiveOperationException.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
            // These checks run in sequence, so the last matching type decides the result.
            // IncompatibleClassChangeError is kept only when none of them match.
            if (reflectiveOperationException instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(reflectiveOperationException.getMessage());
            }
            // The cause is set to the exception's own cause when it has one, and otherwise to the
            // exception itself, so the chain is kept either way.
            linkageError.initCause(reflectiveOperationException.getCause()==null?reflectiveOperationException:reflectiveOperationException.getCause());
            return linkageError;
        }

        /**
         * Same unchecked-rethrow trick as the outer class's rethrow. It is used by the accessors
         * so their signatures need no throws clause.
         */
        static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
            throw (T)throwable;
        }
    }
}
