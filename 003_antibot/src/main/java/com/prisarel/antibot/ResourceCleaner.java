/*
 * Cleans up plugin files: deleteExpired walks a folder tree and deletes files older than MAX_AGE,
 * and removeDuplicateJars deletes other jars in a folder whose embedded YAML descriptor names the
 * same plugin as the running facade. Log texts, the resource name and the descriptor key come from
 * an encrypted string table that is filled at class load and decrypted on first use by a(int,
 * long), reached through invokeDynamic. invokeDynamic caches one call site per cell in Linkage.
 * readYamlFromJar loads one YAML entry from a jar with the shared Yaml instance, and checked
 * exceptions escape unchecked through sneakyThrow.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.lib.snakeyaml.LoaderOptions;
import com.prisarel.antibot.lib.snakeyaml.Yaml;
import com.prisarel.antibot.lib.snakeyaml.constructor.Constructor;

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

public class ResourceCleaner {

    // 30 days in milliseconds
    private static final long MAX_AGE = 2592000000L;
    /**
     * Each constant is bit-reversed at class load. Some lookups pass KEY_PART_A ^ KEY_PART_B as
     * the seed and others KEY_SINGLE, so the seed given with an index must be the one that index
     * was encrypted for.
     */
    private static final long KEY_PART_A = Long.reverse(-643580947961214084L);
    private static final long KEY_PART_B = Long.reverse(3746994889972252672L);
    private static final long KEY_SINGLE = Long.reverse(-4390575837933466756L);
    /**
     * Lazily filled cache: slot i holds the decrypted form of encryptedStrings[i], and stays null
     * until a(i, seed) first runs. Valid indices are 0 to 11.
     */
    private static final String[] decryptedStrings = new String[12];
    private static final String[] encryptedStrings = new String[12];
    private static final Yaml yaml;

    static {
        // Both arrays are declared above this block, so they already exist when
        // initEncryptedStrings writes into encryptedStrings. Moving this block above those fields
        // would hit a null array.
        initEncryptedStrings();
        yaml = new Yaml(new Constructor(new LoaderOptions()));
    }

    // Bootstrap for the string lookups: links each call site to a(int, long)
    private static Object bsm(MethodHandles.Lookup lookup, String name, MethodType expectedType) {
        try {
            // asType adapts the resolved handle to the type the caller asked for.
            // Linkage.bootstrap then checks that the call site's target type equals that requested
            // type.
            return new MutableCallSite(lookup.findStatic(ResourceCleaner.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringsPhi.decodeSixth("", (byte) 93, 70), ResourceCleaner.class.getClassLoader())).asType(expectedType));
        } catch (Exception e) {
            throw new RuntimeException(StringsUpsilon.decodeFifth("", (byte) 93, 69) + name + StringsChi.decodeFirst("", (byte) 93, 65) + expectedType.toString(), e);
        }
    }

    // Decrypts the string at the given index once and caches it
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key depends on the caller's seed, so the right index paired with the wrong seed
        // yields a wrong key and decryption fails or returns garbage.
        long longKey = seed ^ 44L ^ 0xe11aec711b6cce9fL;
        // Decryption runs only while the slot is still null; later calls return the cached string
        // without touching the cipher.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringsAlpha.decodeSixth("", (byte) 125, 70));
            }
            byte[] key = new byte[8];
            key[0] = (byte) (longKey >>> 56);
            // Spreads longKey into eight bytes, most significant first: shifting left by 8*i and
            // then right by 56 keeps byte i counted from the top. For 0x0102030405060708 the key
            // becomes {1,2,3,4,5,6,7,8}.
            for (int i = 1; i < 8; i++) {
                key[i] = (byte) (longKey << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));
            // The stored entry is Base64 text; it is decoded to bytes, decrypted, and read as
            // UTF-8 before caching.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    private static void initEncryptedStrings() {
        try {
            long longKey = 4526127682463828207L ^ 0xe11aec711b6cce9fL;
            Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            byte[] key = new byte[8];
            key[0] = (byte) (longKey >>> 56);
            for (int i = 1; i < 8; i++) {
                key[i] = (byte) (longKey << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));
            for (int i = 0; i < 1; i++) {
                switch (i) {
                    case 0:
                        encryptedStrings[0] = StringsBeta.decodeSixth("", (byte) 75, 70);
                        encryptedStrings[1] = StringsGamma.decodeSixth("", (byte) 75, 70);
                        encryptedStrings[2] = StringsDelta.decodeSecond("", (byte) 75, 66);
                        encryptedStrings[3] = StringsEpsilon.decodeFourth("", (byte) 75, 68);
                        encryptedStrings[4] = StringsZeta.decodeSixth("", (byte) 75, 70);
                        encryptedStrings[5] = StringsEpsilon.decodeSecond("", (byte) 75, 66);
                        encryptedStrings[6] = StringsEta.decodeSecond("", (byte) 75, 66);
                        encryptedStrings[7] = StringsTheta.decodeThird("", (byte) 75, 67);
                        encryptedStrings[8] = StringsIota.decodeSixth("", (byte) 75, 70);
                        encryptedStrings[9] = StringsKappa.decodeFourth("", (byte) 75, 68);
                        encryptedStrings[10] = StringsLambda.decodeSixth("", (byte) 75, 70);
                        encryptedStrings[11] = StringsMu.decodeThird("", (byte) 75, 67);
                        break;
                    case 1:
                        encryptedStrings[0] = StringsNu.decodeSecond("", (byte) 75, 66);
                        encryptedStrings[1] = StringsEpsilon.decodeFirst("", (byte) 75, 65);
                        encryptedStrings[2] = StringsXi.decodeFourth("", (byte) 75, 68);
                        encryptedStrings[3] = StringsNu.decodeSixth("", (byte) 75, 70);
                        encryptedStrings[4] = StringsXi.decodeFirst("", (byte) 75, 65);
                        encryptedStrings[5] = StringsOmicron.decodeFourth("", (byte) 75, 68);
                        encryptedStrings[6] = StringsLambda.decodeSecond("", (byte) 75, 66);
                        encryptedStrings[7] = StringsPi.decodeSecond("", (byte) 75, 66);
                        encryptedStrings[8] = StringsRho.decodeFirst("", (byte) 75, 65);
                        encryptedStrings[9] = StringsSigma.decodeFourth("", (byte) 75, 68);
                        encryptedStrings[10] = StringsGamma.decodeSecond("", (byte) 75, 66);
                        encryptedStrings[11] = StringsTau.decodeThird("", (byte) 75, 67);
                        break;
                    case 2:
                        encryptedStrings[0] = StringsUpsilon.decodeFifth("", (byte) 75, 69);
                        break;
                    case 4:
                        encryptedStrings[0] = StringsGamma.decodeThird("", (byte) 75, 67);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable throwable) {
            // Any failure while building the table propagates from the static initializer, so the
            // class fails to load.
            throw sneakyThrow(throwable);
        }
    }

    public static void deleteExpired(PluginFacade<?> facade, File file) throws IOException {
        // Directories are never deleted themselves; their contents are handled one entry at a time
        // through deleteExpiredChildren, which calls back here, so nested folders are walked
        // recursively.
        if (file.isDirectory()) {
            deleteExpiredChildren(facade, file);
            return;
        }
        if (!JarLocator.isOlderThan(file, MAX_AGE)) {
            return;
        }
        if (CachedSettings.isEnabled()) {
            Library.info(invokeDynamic(11, 0, KEY_PART_A ^ KEY_PART_B) + file + invokeDynamic(12, 1, KEY_SINGLE), new Object[0]);
        }
        // If the immediate delete fails, the file is queued for removal when the JVM exits
        // instead.
        if (!file.delete()) {
            file.deleteOnExit();
        }
    }

    public static void removeDuplicateJars(PluginFacade<?> facade, File file) {
        // The jar entry to read depends on whether the plugin data kind is
        // DefaultsHolder.SECONDARY.
        String resourceName = facade.getData().getKind() == DefaultsHolder.SECONDARY ? invokeDynamic(0, 2, KEY_SINGLE) : invokeDynamic(2, 3, KEY_PART_A ^ KEY_PART_B);
        // The file name of facade.getListeners2().getFile() is excluded below, so that file is
        // never read or deleted here.
        String mainClassName = facade.getListeners2().getFile().getName();
        try {
            File[] list = file.listFiles();
            // listFiles returns null when the path is not a directory or cannot be read; the
            // method then does nothing.
            if (list == null) {
                return;
            }
            for (File temp : list) {
                if (temp.isDirectory()) {
                    continue;
                }
                String tempName = temp.getName();
                if (!mainClassName.equals(tempName) && tempName.endsWith(invokeDynamic(3, 4, KEY_PART_A ^ KEY_PART_B))) {
                    try {
                        Map<String, Object> content = readYamlFromJar(temp, resourceName);
                        // Null means the jar has no such entry or the YAML document is empty, so
                        // the jar is skipped.
                        if (content == null) {
                            continue;
                        }

                        String checkPluginName = (String) content.get(invokeDynamic(4, 5, KEY_SINGLE));
                        // Because of the short circuit, delete is only attempted when the
                        // descriptor's name matches getName2(); the warning and deleteOnExit
                        // follow only when that delete returns false.
                        if (facade.getName2().equals(checkPluginName) && !temp.delete()) {
                            if (CachedSettings.isEnabled()) {
                                Library.warn(invokeDynamic(5, 6, KEY_PART_A ^ KEY_PART_B) + tempName + invokeDynamic(6, 7, KEY_PART_A ^ KEY_PART_B), new Object[0]);
                            }
                            temp.deleteOnExit();
                        }
                    } catch (Throwable e) {
                        if (CachedSettings.isEnabled()) {
                            Library.warnException(invokeDynamic(7, 8, KEY_SINGLE) + e.getMessage() + invokeDynamic(8, 9, KEY_PART_A ^ KEY_PART_B) + tempName + invokeDynamic(9, 10, KEY_PART_A ^ KEY_PART_B), e, new Object[0]);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Catches failures outside the per-file handling, such as a SecurityException from
            // listFiles.
            Library.error(e);
            Library.warn(invokeDynamic(10, 11, KEY_PART_A ^ KEY_PART_B), new Object[0]);
        }
    }

    private static void deleteExpiredChildren(PluginFacade<?> facade, File folder) throws IOException {
        File[] files = folder.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            deleteExpired(facade, file);
        }
    }

    @Nullable
    public static Map<String, Object> readYamlFromJar(File jarFile, @Nullable String resourceName) {
        try {
            // A null resource name gives null without opening the jar.
            if (resourceName == null) {
                return null;
            }
            // Both the jar and the entry stream are closed by try-with-resources, even when YAML
            // parsing throws.
            try (JarFile jar = new JarFile(jarFile)) {
                JarEntry entry = jar.getJarEntry(resourceName);
                if (entry == null) {
                    return null;
                }

                try (InputStream in = jar.getInputStream(entry)) {
                    return yaml.load(in);
                }
            }
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    /**
     * T is inferred as RuntimeException at each call site, so checked exceptions are rethrown
     * without being declared. The method never returns normally; its return type only lets callers
     * write throw sneakyThrow(...) so the compiler sees the path end.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    private static String invokeDynamic(int cell, int index, long seed) {
        // Each cell caches its own call site: cells 0 and 2 to 12 are used here, and cell 1 is
        // kept by lookupCheck for the bootstrap handle.
        Linkage site = Linkage.cells.get(cell);
        if (site == null) {
            try {
                site = Linkage.create(cell, Linkage.bootstrap(lookupCheck(), MethodHandles.lookup(), "", MethodType.methodType(String.class, new Class[] {int.class, long.class})), null);
            } catch (LinkageError e) {
                // A linkage failure is stored in the cell, so every later call to get() on that
                // cell throws the same error again instead of retrying.
                site = Linkage.create(cell, null, e);
            }
        }
        try {
            // invokeExact needs the exact type (int, long)String: the String cast and the int and
            // long arguments produce it, matching the type given to Linkage.bootstrap above.
            return (String) ((CallSite) site.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    private static class Linkage {
        /**
         * Holds 13 slots, one per cell number 0 to 12.
         */
        private static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(13);
        private final Object value;
        private final LinkageError error;

        private Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        private static Linkage create(int index, Object value, LinkageError error) {
            // compareAndSet keeps only the first Linkage stored in a slot. The returned value may
            // therefore be another thread's entry rather than the one built here.
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }

        private Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        private static LinkageError error(ReflectiveOperationException reason) {
            // A LinkageError already wrapped as the cause is returned as is. Otherwise the most
            // specific matching subclass wins, and IncompatibleClassChangeError is the default.
            if (reason.getCause() instanceof LinkageError) {
                return (LinkageError) reason.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(reason.getMessage());
            if (reason instanceof IllegalAccessException) {
                error = new IllegalAccessError(reason.getMessage());
            }
            if (reason instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(reason.getMessage());
            }
            if (reason instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(reason.getMessage());
            }
            // The cause is the underlying cause when there is one, else the reflective exception
            // itself.
            error.initCause(reason.getCause() == null ? reason : reason.getCause());
            return error;
        }

        private static Object bootstrap(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (result instanceof CallSite) {
                    // args[2] is the requested MethodType; a call site whose target has any other
                    // type is rejected before it can be cached.
                    if (!((CallSite) result).getTarget().type().equals(args[2])) {
                        throw new WrongMethodTypeException();
                    }
                    return result;
                }
                throw new ClassCastException();
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        private static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                // Requires a bootstrap handle with at least two parameters whose first is a
                // Lookup. The result is then converted to the class in args[2] through an identity
                // handle, which throws if it does not fit.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Object value = bootstrap.invokeWithArguments(args);
                return MethodHandles.identity((Class<?>) args[2]).invoke(value);
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
    }

    private static MethodHandle lookupCheck() {
        // The handle is resolved once and shared in cell 1. Reflective failures are turned into
        // the matching LinkageError through Linkage.error, so later calls throw that error instead
        // of resolving again.
        Linkage site = Linkage.cells.get(1);
        if (site == null) {
            try {
                // Looks for a static method of this class with the bsm shape (Lookup, String,
                // MethodType) returning Object.
                site = Linkage.create(1, MethodHandles.lookup().findStatic(ResourceCleaner.class, "", MethodType.methodType(Object.class, new Class[] {MethodHandles.Lookup.class, String.class, MethodType.class})), null);
            } catch (ReflectiveOperationException e) {
                site = Linkage.create(1, null, Linkage.error(e));
            } catch (LinkageError e) {
                site = Linkage.create(1, null, e);
            }
        }
        return (MethodHandle) site.get();
    }

}
