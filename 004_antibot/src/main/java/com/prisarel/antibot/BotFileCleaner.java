/*
 * Deletes files older than thirty days from a file tree, and deletes other JAR files in a
 * directory whose embedded YAML descriptor reports this plugin's version. Log texts, the
 * descriptor entry name, the version key and the JAR suffix come from the decryptSiteN methods
 * rather than from literals. Each of those methods links once through CallSiteCache and then calls
 * a(int, long), which Base64-decodes and deciphers one entry of encryptedStrings and keeps the
 * result in decryptedCache. The static initializer must finish before any public method runs,
 * because it sets the int and long site arguments, allocates both tables and fills
 * encryptedStrings.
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

public class BotFileCleaner {

    /**
     * Thirty days in milliseconds: 30 × 24 × 60 × 60 × 1000 = 2,592,000,000. The leading 30L keeps
     * the product in long arithmetic, because the value exceeds Integer.MAX_VALUE (2,147,483,647)
     * and would overflow as an int.
     */
    private static final long MONTH_MILLIS = 30L * 24 * 60 * 60 * 1000L;
    /**
     * One parser is shared by every descriptor read. SafeConstructor limits loading to standard
     * YAML types such as maps, lists and scalars instead of arbitrary classes.
     */
    private static final Yaml yamlParser = new Yaml(new SafeConstructor());

    /**
     * Deletes the file, or every file below the directory, once it is older than thirty days.
     *
     * <p>If a file cannot be removed immediately, it will be deleted on JVM exit.
     */
    public static void cleanFile(BotPlugin<?> plugin, File file) throws IOException {
        // A directory recurses through cleanDirectory and returns here, so a directory itself is
        // never deleted; only the files below it can be.
        if (file.isDirectory()) {
            cleanDirectory(plugin, file);
            return;
        }

        // The age check is left to FileUtils with the thirty-day window; a newer file is left
        // untouched.
        if (!FileUtils.isOlderThan(file, MONTH_MILLIS)) {
            return;
        }

        // The log line is written only once settings are loaded, but the deletion below happens
        // either way. The int argument is two masks combined with a bitwise AND.
        if (SettingsCache.isLoaded()) {
            Logger2.info(decryptSite0(maskH & maskI, seedJ) + file + decryptSite1(maskK & maskL, seedM));
        }
        // File.delete reports failure by returning false, for example when the file is locked or
        // already gone. The fallback schedules removal at JVM shutdown, so this method never
        // reports a failed deletion to its caller.
        if (!file.delete()) {
            file.deleteOnExit();
        }
    }

    /**
     * Deletes the other JAR files in the directory whose embedded descriptor entry matches this plugin's version.
     *
     * <p>The plugin's own JAR is skipped. A file that cannot be removed immediately is deleted on JVM exit.
     */
    public static void cleanOwnedJars(BotPlugin<?> plugin, File directory) {
        String resource;
        // The descriptor entry name depends on the check mode. SECONDARY uses one string site and
        // every other mode uses another, and the result is handed to loadYamlFromJar as resource.
        if (plugin.getEnvironment().getMode() == CheckMode.SECONDARY) {
            resource = decryptSite2(maskN, seedO ^ seedP);
        } else {
            resource = decryptSite3(maskQ, seedR ^ packedLong70);
        }

        // Only the bare file name of the running plugin's JAR is kept, so a candidate is excluded
        // by name alone, not by full path.
        String currentName = plugin.getBootstrap().getJarFile().getName();
        try {
            File[] files = directory.listFiles();
            // listFiles returns null when the path is not a directory or cannot be read, and the
            // scan then does nothing.
            if (files == null) {
                return;
            }

            for (File file : files) {
                if (file.isDirectory()) {
                    continue;
                }

                String name = file.getName();
                // A candidate must differ from the running JAR's name and end with the suffix
                // produced by the string site; all other files are ignored.
                if (!currentName.equals(name) && name.endsWith(decryptSite4(maskU & maskV, seedW))) {
                    try {
                        Map<String, Object> yaml = loadYamlFromJar(file, resource);
                        // A JAR without the descriptor entry, or with an empty descriptor, is not
                        // treated as a copy of this plugin and is kept.
                        if (yaml == null) {
                            continue;
                        }

                        // The value under the version key is cast to String. A non-string value
                        // throws ClassCastException, which the inner catch logs. A missing key
                        // gives null, which never equals the plugin version, so that file is kept.
                        String version = (String) yaml.get(decryptSite5(maskX, seedY ^ seedZ));
                        if (!plugin.getVersion().equals(version)) {
                            continue;
                        }

                        // Only a JAR whose version matches exactly reaches this point. If deletion
                        // fails, a warning naming the file is logged when settings are loaded, and
                        // removal is deferred to JVM exit.
                        if (!file.delete()) {
                            if (SettingsCache.isLoaded()) {
                                Logger2.warn(decryptSite6(maskAa, seedAb ^ seedAc) + name + decryptSite7(maskAd, seedAe ^ seedAf));
                            }
                            file.deleteOnExit();
                        }
                    } catch (Throwable t) {
                        if (SettingsCache.isLoaded()) {
                            Logger2.warn(decryptSite8(maskAg & maskAh, seedAi) + t.getMessage()
                                    + decryptSite9(maskAj & maskAk, seedAl) + name + decryptSite10(maskAm, seedAn ^ seedAo));
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Only exceptions outside the per-file handler reach here, such as one raised while
            // listing the directory, and they end the whole scan. This warning is logged without
            // the settings check used elsewhere.
            e.printStackTrace();
            Logger2.warn(decryptSite11(maskAp, seedAq));
        }
    }

    /**
     * Calls cleanFile on every entry, and cleanFile comes back here for each subdirectory, so the
     * whole tree is walked depth first. An IOException from any entry stops the rest of the walk.
     */
    private static void cleanDirectory(BotPlugin<?> plugin, File dir) throws IOException {
        File[] files = dir.listFiles();
        // An unreadable directory or a path that is not a directory yields null and is skipped
        // silently.
        if (files == null) {
            return;
        }

        for (File file : files) {
            cleanFile(plugin, file);
        }
    }

    /**
     * Parses one embedded YAML resource of a JAR file.
     *
     * @return parsed resource map or {@code null} when no resource name is given or the entry is absent
     */
    @Nullable
    public static Map<String, Object> loadYamlFromJar(File file, String resource) {
        try {
            // A null resource name returns null without opening the file.
            if (resource != null) {
                // try-with-resources closes the stream and then the archive, on success or
                // failure.
                try (JarFile jar = new JarFile(file)) {
                    JarEntry entry = jar.getJarEntry(resource);
                    if (entry == null) {
                        return null;
                    }

                    try (InputStream stream = jar.getInputStream(entry)) {
                        // load returns null for an empty document. A root that is not a mapping
                        // fails the implicit cast to Map and is rethrown like any other error.
                        return yamlParser.load(stream);
                    }
                }
            }
            return null;
        } catch (Throwable th) {
            // sneakyThrow rethrows the original Throwable unwrapped, checked IOException included,
            // so callers receive it even though this method declares no throws clause.
            throw sneakyThrow(th);
        }
    }

    /**
     * Length of decryptedCache, computed in the static initializer.
     */
    private static final int stringCount;
    /**
     * Length of encryptedStrings. initEncryptedStrings writes indices 0 to 11, so this must be at
     * least 12.
     */
    private static final int cacheCount;
    /**
     * Plaintexts by index, filled lazily by a and returned on every later call for the same index.
     */
    private static final String[] decryptedCache;
    /**
     * Encoded inputs to a, each Base64 text read by index; filled once by initEncryptedStrings.
     */
    private static final String[] encryptedStrings;
    /**
     * Assigned in initEncryptedStrings and combined there with a fixed constant to form the cipher
     * key.
     */
    private static long seedC;

    /**
     * Fills the encrypted string table.
     */
    private static void initEncryptedStrings() {
        try {
            seedC = 2395107533130291393L;
            long key = seedC ^ 0x3e8615456af57637L;
            Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            // The long key is split big-endian into eight bytes. Byte k is isolated by shifting
            // the key left 8k bits and then right 56 bits unsigned. For example, key
            // 0x0102030405060708 gives bytes 01, 02 and so on through 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) ((int) (key >>> 56));
            for (int k = 1; k < 8; k++) {
                keyBytes[k] = (byte) ((int) ((key << (k * 8)) >>> 56));
            }
            // Mode 2 is Cipher.DECRYPT_MODE. The key bytes go through DESKeySpec and the key
            // factory, with an eight-byte IV.
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // passes is 1, so the loop runs once with i = 0 and only case 0 assigns entries; cases
            // 1, 2 and 4 are never reached.
            int passes = 1;
            for (int i = 0; i < passes; i++) {
                switch (i) {
                    case 0:
                        // Each slot receives the result of a helper called with an empty text,
                        // byte 67 and a selector number. The slot index is the i that a later
                        // reads.
                        encryptedStrings[0] = StringDecoderC3.resolve("", (byte) 67, 69);
                        encryptedStrings[1] = StringDecoderD2.decode("", (byte) 67, 65);
                        encryptedStrings[2] = StringDecoderC2.expand("", (byte) 67, 66);
                        encryptedStrings[3] = DescriptorDecryptor.restore("", (byte) 67, 70);
                        encryptedStrings[4] = StringDecoderA.unscramble("", (byte) 67, 67);
                        encryptedStrings[5] = StringDecoderA.unmask("", (byte) 67, 68);
                        encryptedStrings[6] = StringDecryptorB.restore("", (byte) 67, 70);
                        encryptedStrings[7] = StringDecoderK.unmask("", (byte) 67, 68);
                        encryptedStrings[8] = StringDecoderI2.unscramble("", (byte) 67, 67);
                        encryptedStrings[9] = CipherStringDecoderC.resolve("", (byte) 67, 69);
                        encryptedStrings[10] = BootstrapTextsB.unscramble("", (byte) 67, 67);
                        encryptedStrings[11] = StringDecoderK.unmask("", (byte) 67, 68);
                        break;
                    case 1:
                        encryptedStrings[0] = StringDecoderC.unmask("", (byte) 67, 68);
                        encryptedStrings[1] = ErrorMessages.restore("", (byte) 67, 70);
                        encryptedStrings[2] = DescriptorDecryptor.restore("", (byte) 67, 70);
                        encryptedStrings[3] = StringDecoder9.expand("", (byte) 67, 66);
                        encryptedStrings[4] = StringDecoderA.decode("", (byte) 67, 65);
                        encryptedStrings[5] = StringDecoderH.decode("", (byte) 67, 65);
                        encryptedStrings[6] = StringTableA.decode("", (byte) 67, 65);
                        encryptedStrings[7] = StringDecoder10.resolve("", (byte) 67, 69);
                        encryptedStrings[8] = BootstrapTextsB.resolve("", (byte) 67, 69);
                        encryptedStrings[9] = ErrorMessages.expand("", (byte) 67, 66);
                        encryptedStrings[10] = StringDecryptorB.resolve("", (byte) 67, 69);
                        encryptedStrings[11] = DescriptorDecryptor.resolve("", (byte) 67, 69);
                        break;
                    case 2:
                        encryptedStrings[0] = CipherStringDecoderE.unmask("", (byte) 67, 68);
                        break;
                    case 4:
                        encryptedStrings[0] = StringDecoderH.resolve("", (byte) 67, 69);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable th) {
            // Any failure is rethrown unchecked. Because this runs from the static initializer, it
            // aborts class initialization.
            throw sneakyThrow(th);
        }
    }

    /**
     * Call-site bootstrap; links the string sites to {@code a(int, long)}.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        // Resolves the static target by name, using a descriptor returned by a helper. It then
        // adapts the target with asType to the type the call site asks for and wraps it in a
        // MutableCallSite. A lookup failure becomes a RuntimeException whose message includes the
        // site name and type.
        try {
            return new MutableCallSite(lookup.findStatic(BotFileCleaner.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecoderH.resolve("", (byte) 37, 69),
                            BotFileCleaner.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            throw new RuntimeException(StringDecoderC.restore("", (byte) 37, 70) + name
                    + LinkageMessages.decode("", (byte) 37, 65) + type.toString(), e);
        }
    }

    // Looked up by its name "a" from the call-site bootstrap.
    private static String a(int i, long j) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key is derived from j the same way initEncryptedStrings derives it from seedC,
        // except for the extra XOR with 6 applied first.
        long key = (j ^ 6) ^ 0x3e8615456af57637L;
        // Each index is deciphered only on first use, and later calls return the cached plaintext.
        // There is no lock, so two threads may both decipher the same index, but both store the
        // same deterministic result.
        if (decryptedCache[i] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            } catch (Exception e) {
                // A failure to create the cipher or the key factory becomes a RuntimeException
                // with a message only; the original exception is not attached as its cause.
                throw new RuntimeException(CipherErrorMessages.decode("", (byte) 51, 65));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) ((int) (key >>> 56));
            for (int k = 1; k < 8; k++) {
                keyBytes[k] = (byte) ((int) ((key << (k * 8)) >>> 56));
            }
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The stored text is Base64-decoded, deciphered and read as UTF-8. A wrong key or
            // corrupt entry raises one of the checked exceptions this method declares.
            decryptedCache[i] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[i])), StandardCharsets.UTF_8);
        }
        return decryptedCache[i];
    }

    // Arguments passed to the encrypted string call sites
    private static final int maskH;
    private static final int maskI;
    /**
     * Some sites combine two masks with a bitwise AND, such as maskH & maskI, while others pass a
     * single mask unchanged as the int argument.
     */
    private static final int maskK;
    private static final int maskL;
    private static final int maskN;
    private static final int maskQ;
    private static final int maskU;
    private static final int maskV;
    private static final int maskX;
    private static final int maskAa;
    private static final int maskAd;
    private static final int maskAg;
    private static final int maskAh;
    private static final int maskAj;
    private static final int maskAk;
    private static final int maskAm;
    private static final int maskAp;
    /**
     * Each seed is passed alone or XORed with a partner, such as seedO ^ seedP or seedR ^
     * packedLong70, to form the long argument of a string site.
     */
    private static final long seedJ;
    private static final long seedM;
    private static final long seedO;
    private static final long seedP;
    private static final long seedR;
    private static final long seedY;
    private static final long seedZ;
    private static final long seedAb;
    private static final long seedAc;
    private static final long seedAe;
    private static final long seedAf;
    private static final long packedLong70;
    private static final long seedW;
    private static final long seedAi;
    private static final long seedAl;
    private static final long seedAn;
    private static final long seedAo;
    private static final long seedAq;

    /**
     * Slot 1 of CallSiteCache.cells holds the bootstrap handle shared by every string site and is
     * resolved on first use. A reflective failure is converted by failure, and a LinkageError is
     * stored as is. Every later call then rethrows the stored error instead of retrying.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCache callSite = (CallSiteCache) CallSiteCache.cells.get(1);
        if (callSite == null) {
            try {
                callSite = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(BotFileCleaner.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                callSite = CallSiteCache.keep(1, null, CallSiteCache.failure(e));
            } catch (LinkageError e) {
                callSite = CallSiteCache.keep(1, null, e);
            }
        }
        return (MethodHandle) callSite.get();
    }

    /**
     * Lookup, String and MethodType to Object is the shape of an invokedynamic bootstrap method,
     * and it matches the signature of bootstrap.
     */
    private static MethodType bootstrapType() {
        Class[] parameters = new Class[3];
        parameters[0] = MethodHandles.Lookup.class;
        parameters[1] = String.class;
        parameters[2] = MethodType.class;
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * int and long to String is the type of a and of each decryptSite method; site checks every
     * linked target against it.
     */
    private static MethodType stringSiteType() {
        Class[] parameters = new Class[2];
        parameters[0] = Integer.TYPE;
        parameters[1] = Long.TYPE;
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Holds one linked value or its linkage error per slot.
     */
    private static final class CallSiteCache {
        /**
         * Thirteen slots: slot 1 holds the bootstrap handle, and slots 0 and 2 to 12 hold the call
         * sites of decryptSite0 to decryptSite11 in order.
         */
        static final AtomicReferenceArray cells = new AtomicReferenceArray(13);
        /**
         * Every keep call in this class sets exactly one of value and error and leaves the other
         * null.
         */
        final Object value;
        final LinkageError error;

        CallSiteCache(Object obj, LinkageError linkageError) {
            this.value = obj;
            this.error = linkageError;
        }

        static CallSiteCache keep(int index, Object value, LinkageError error) {
            // compareAndSet from null makes the first stored entry win. Racing threads all read
            // back that same entry, whether it holds a site or an error.
            cells.compareAndSet(index, null, new CallSiteCache(value, error));
            return (CallSiteCache) cells.get(index);
        }

        /**
         * A stored error is thrown again on every call, so a failed link fails the same way each
         * time.
         */
        Object get() {
            LinkageError linkageError = this.error;
            if (linkageError != null) {
                throw linkageError;
            }
            return this.value;
        }

        /**
         * Runs the bootstrap handle with lookup, name and type and accepts only a CallSite.
         */
        static Object site(MethodHandle methodHandle, Object... arguments) {
            try {
                Object created = methodHandle.invokeWithArguments(arguments);
                if (!(created instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // arguments[2] is the MethodType passed by the caller. A site with any other
                // target type would make the caller's invokeExact fail, so it is rejected here.
                if (!((CallSite) created).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return created;
            } catch (Error e) {
                throw e;
            } catch (Throwable th) {
                throw new BootstrapMethodError(th);
            }
        }

        /**
         * Accepts only a handle with at least two parameters whose first is a Lookup. It invokes
         * the handle and passes the result through an identity handle of the class in
         * arguments[2], which converts it to that type.
         */
        static Object constant(MethodHandle methodHandle, Object... arguments) {
            try {
                if (methodHandle.type().parameterCount() < 2
                        || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class) arguments[2]).invoke(methodHandle.invokeWithArguments(arguments));
            } catch (Error e) {
                throw e;
            } catch (Throwable th) {
                throw new BootstrapMethodError(th);
            }
        }

        /**
         * A LinkageError cause is returned as is. Otherwise the error type follows the exception:
         * IllegalAccessError, NoSuchMethodError or NoSuchFieldError, defaulting to
         * IncompatibleClassChangeError. For example, a NoSuchMethodException without a cause
         * becomes a NoSuchMethodError whose cause is that exception.
         */
        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                return (LinkageError) reflectiveOperationException.getCause();
            }
            LinkageError incompatibleClassChangeError = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
            if (reflectiveOperationException instanceof IllegalAccessException) {
                incompatibleClassChangeError = new IllegalAccessError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchMethodException) {
                incompatibleClassChangeError = new NoSuchMethodError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchFieldException) {
                incompatibleClassChangeError = new NoSuchFieldError(reflectiveOperationException.getMessage());
            }
            incompatibleClassChangeError.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
            return incompatibleClassChangeError;
        }

        /**
         * The unchecked cast to T is erased, so any Throwable leaves unwrapped. The
         * RuntimeException return type only lets callers write throw pass(th).
         */
        static <T extends Throwable> RuntimeException pass(Throwable th) throws T {
            throw (T) th;
        }
    }

    /**
     * On first call, links slot 0 by running the bootstrap handle through site with this class's
     * lookup and stringSiteType, then stores either the site or the linkage error. It then calls
     * the target, and any Throwable from the target leaves unwrapped through pass.
     */
    private static String decryptSite0(int i, long j) {
        CallSiteCache callSite = (CallSiteCache) CallSiteCache.cells.get(0);
        if (callSite == null) {
            try {
                callSite = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                callSite = CallSiteCache.keep(0, null, e);
            }
        }
        try {
            // invokeExact needs these exact static types, int and long in and String out through
            // the cast, to match the target; the type check in site ensures that match.
            return (String) ((CallSite) callSite.get()).getTarget().invokeExact(i, j);
        } catch (Throwable th) {
            throw CallSiteCache.pass(th);
        }
    }

    /**
     * Works like decryptSite0, but on slot 2, because slot 1 holds the bootstrap handle.
     */
    private static String decryptSite1(int i, long j) {
        CallSiteCache callSite = (CallSiteCache) CallSiteCache.cells.get(2);
        if (callSite == null) {
            try {
                callSite = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                callSite = CallSiteCache.keep(2, null, e);
            }
        }
        try {
            return (String) ((CallSite) callSite.get()).getTarget().invokeExact(i, j);
        } catch (Throwable th) {
            throw CallSiteCache.pass(th);
        }
    }

    /**
     * Works like decryptSite0, on slot 3.
     */
    private static String decryptSite2(int i, long j) {
        CallSiteCache callSite = (CallSiteCache) CallSiteCache.cells.get(3);
        if (callSite == null) {
            try {
                callSite = CallSiteCache.keep(3, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                callSite = CallSiteCache.keep(3, null, e);
            }
        }
        try {
            return (String) ((CallSite) callSite.get()).getTarget().invokeExact(i, j);
        } catch (Throwable th) {
            throw CallSiteCache.pass(th);
        }
    }

    /**
     * Works like decryptSite0, on slot 4.
     */
    private static String decryptSite3(int i, long j) {
        CallSiteCache callSite = (CallSiteCache) CallSiteCache.cells.get(4);
        if (callSite == null) {
            try {
                callSite = CallSiteCache.keep(4, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                callSite = CallSiteCache.keep(4, null, e);
            }
        }
        try {
            return (String) ((CallSite) callSite.get()).getTarget().invokeExact(i, j);
        } catch (Throwable th) {
            throw CallSiteCache.pass(th);
        }
    }

    /**
     * Works like decryptSite0, on slot 5.
     */
    private static String decryptSite4(int i, long j) {
        CallSiteCache callSite = (CallSiteCache) CallSiteCache.cells.get(5);
        if (callSite == null) {
            try {
                callSite = CallSiteCache.keep(5, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                callSite = CallSiteCache.keep(5, null, e);
            }
        }
        try {
            return (String) ((CallSite) callSite.get()).getTarget().invokeExact(i, j);
        } catch (Throwable th) {
            throw CallSiteCache.pass(th);
        }
    }

    /**
     * Works like decryptSite0, on slot 6.
     */
    private static String decryptSite5(int i, long j) {
        CallSiteCache callSite = (CallSiteCache) CallSiteCache.cells.get(6);
        if (callSite == null) {
            try {
                callSite = CallSiteCache.keep(6, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                callSite = CallSiteCache.keep(6, null, e);
            }
        }
        try {
            return (String) ((CallSite) callSite.get()).getTarget().invokeExact(i, j);
        } catch (Throwable th) {
            throw CallSiteCache.pass(th);
        }
    }

    /**
     * Works like decryptSite0, on slot 7.
     */
    private static String decryptSite6(int i, long j) {
        CallSiteCache callSite = (CallSiteCache) CallSiteCache.cells.get(7);
        if (callSite == null) {
            try {
                callSite = CallSiteCache.keep(7, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                callSite = CallSiteCache.keep(7, null, e);
            }
        }
        try {
            return (String) ((CallSite) callSite.get()).getTarget().invokeExact(i, j);
        } catch (Throwable th) {
            throw CallSiteCache.pass(th);
        }
    }

    /**
     * Works like decryptSite0, on slot 8.
     */
    private static String decryptSite7(int i, long j) {
        CallSiteCache callSite = (CallSiteCache) CallSiteCache.cells.get(8);
        if (callSite == null) {
            try {
                callSite = CallSiteCache.keep(8, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                callSite = CallSiteCache.keep(8, null, e);
            }
        }
        try {
            return (String) ((CallSite) callSite.get()).getTarget().invokeExact(i, j);
        } catch (Throwable th) {
            throw CallSiteCache.pass(th);
        }
    }

    /**
     * Works like decryptSite0, on slot 9.
     */
    private static String decryptSite8(int i, long j) {
        CallSiteCache callSite = (CallSiteCache) CallSiteCache.cells.get(9);
        if (callSite == null) {
            try {
                callSite = CallSiteCache.keep(9, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                callSite = CallSiteCache.keep(9, null, e);
            }
        }
        try {
            return (String) ((CallSite) callSite.get()).getTarget().invokeExact(i, j);
        } catch (Throwable th) {
            throw CallSiteCache.pass(th);
        }
    }

    /**
     * Works like decryptSite0, on slot 10.
     */
    private static String decryptSite9(int i, long j) {
        CallSiteCache callSite = (CallSiteCache) CallSiteCache.cells.get(10);
        if (callSite == null) {
            try {
                callSite = CallSiteCache.keep(10, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                callSite = CallSiteCache.keep(10, null, e);
            }
        }
        try {
            return (String) ((CallSite) callSite.get()).getTarget().invokeExact(i, j);
        } catch (Throwable th) {
            throw CallSiteCache.pass(th);
        }
    }

    /**
     * Works like decryptSite0, on slot 11.
     */
    private static String decryptSite10(int i, long j) {
        CallSiteCache callSite = (CallSiteCache) CallSiteCache.cells.get(11);
        if (callSite == null) {
            try {
                callSite = CallSiteCache.keep(11, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                callSite = CallSiteCache.keep(11, null, e);
            }
        }
        try {
            return (String) ((CallSite) callSite.get()).getTarget().invokeExact(i, j);
        } catch (Throwable th) {
            throw CallSiteCache.pass(th);
        }
    }

    /**
     * Works like decryptSite0, on slot 12, the last slot of cells.
     */
    private static String decryptSite11(int i, long j) {
        CallSiteCache callSite = (CallSiteCache) CallSiteCache.cells.get(12);
        if (callSite == null) {
            try {
                callSite = CallSiteCache.keep(12, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                callSite = CallSiteCache.keep(12, null, e);
            }
        }
        try {
            return (String) ((CallSite) callSite.get()).getTarget().invokeExact(i, j);
        } catch (Throwable th) {
            throw CallSiteCache.pass(th);
        }
    }

    static {
        // Order matters here. The int and long site arguments are set first, then both table
        // lengths, then the two arrays. initEncryptedStrings runs last because it writes into
        // encryptedStrings.
        maskH = 0 >>> 12 | 0 << ~12 + 1;
        maskI = Integer.reverse(-1);
        seedJ = Long.reverse(-2081814279978959740L);
        maskK = Integer.reverse(Integer.MIN_VALUE);
        maskL = Integer.reverse(-1);
        seedM = Long.reverse(-2081814279978959740L);
        maskN = Integer.reverse(1073741824);
        seedO = Long.reverse(-8999343307620041596L);
        seedP = Long.reverse(6917529027641081856L);
        maskQ = (384 >>> 103 | 384 << -103) & ~0;
        seedR = Long.reverse(-8999343307620041596L);
        packedLong70 = Long.reverse(6917529027641081856L);
        maskU = Integer.reverse(536870912);
        maskV = (-1 >>> 255 | -1 << ~255 + 1) & ~0;
        seedW = Long.reverse(-2081814279978959740L);
        maskX = Integer.reverse(-1610612736);
        seedY = Long.reverse(-8999343307620041596L);
        seedZ = Long.reverse(6917529027641081856L);
        maskAa = Integer.reverse(1610612736);
        seedAb = Long.reverse(-8999343307620041596L);
        seedAc = Long.reverse(6917529027641081856L);
        maskAd = 57344 >>> 237 | 57344 << -237;
        seedAe = Long.reverse(-8999343307620041596L);
        seedAf = Long.reverse(6917529027641081856L);
        maskAg = Integer.reverse(268435456);
        maskAh = (-1 >>> 128 | -1 << -128) & ~0;
        seedAi = Long.reverse(-2081814279978959740L);
        maskAj = 9 >>> 128 | 9 << ~128 + 1;
        maskAk = Integer.reverse(-1);
        seedAl = Long.reverse(-2081814279978959740L);
        maskAm = Integer.reverse(1342177280);
        seedAn = Long.reverse(-8999343307620041596L);
        seedAo = Long.reverse(6917529027641081856L);
        maskAp = Integer.reverse(-805306368);
        seedAq = Long.reverse(-2081814279978959740L);
        // The table lengths are computed the same way as the masks. stringCount sizes
        // decryptedCache and cacheCount sizes encryptedStrings.
        stringCount = (49152 >>> 108 | 49152 << ~108 + 1) & ~0;
        cacheCount = Integer.reverse(805306368);
        decryptedCache = new String[stringCount];
        encryptedStrings = new String[cacheCount];
        // A failure here surfaces as ExceptionInInitializerError, and every later use of the class
        // then fails with NoClassDefFoundError.
        initEncryptedStrings();
    }

    /**
     * The unchecked cast to T is erased, so any Throwable, checked ones included, is rethrown
     * without wrapping. The RuntimeException return type only lets callers write throw
     * sneakyThrow(th).
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable th) throws T {
        throw (T) th;
    }
}
