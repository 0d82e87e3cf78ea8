/*
 * Builds an installer for a plugin. It resolves the source file of LoaderBootstrap through
 * FileUtil, wraps the plugin in an UpdateInstaller, makes sure the data folder and a config
 * subfolder exist, then opens a per-plugin properties file, rewrites older entries into their
 * current form and saves only when something changed. Each string the constructor needs comes from
 * one of eighteen decryptSiteN methods. Each of these lazily links a MutableCallSite with a handle
 * of bootstrap's signature, caches the link in CallSiteLinkage.cells and invokes its target with
 * an (index, key) pair. a(index, seed) decrypts one Base64 entry of encryptedStrings and caches
 * the text in decryptedStrings, so the static block must allocate both arrays and run initStrings
 * before any constructor call.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.loader.LoaderBootstrap;

import java.io.File;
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
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Getter;

/**
 * Lombok generates getters only for the three instance fields. properties can still be null after
 * construction when either folder could not be created, so callers of getProperties must allow for
 * that.
 */
@Getter
public class LoaderInstaller {
    private final UpdateInstaller loader;
    /**
     * Holds whatever FileUtil returns for LoaderBootstrap; if resolving it throws, construction
     * fails before anything else is created.
     */
    private final File bootstrapFile;
    /**
     * Not final because it is assigned only on the branch where both folders exist or were
     * created.
     */
    private PropertiesFile properties;
    /**
     * Call site N passes siteIndexN, ANDed with siteIndexMaskN where one exists, as the index, and
     * siteKeyN, XORed with siteMaskN where one exists, as the key. Only site 0's values are set
     * here and the rest in the static block; textual order makes these three initializers run
     * before that block.
     */
    private static int siteIndex0 = Integer.reverse(0);
    private static long siteKey0 = Long.reverse(8099507131595006122L);
    private static long siteMask0 = Long.reverse(576460752303423488L);
    private static int siteIndex1;
    private static long siteKey1;
    private static long siteMask1;
    private static int emptyArgsA;
    private static int siteIndex2;
    private static long siteKey2;
    private static long siteMask2;
    private static int siteIndex3;
    private static long siteKey3;
    private static long siteMask3;
    private static int emptyArgsB;
    private static int siteIndex4;
    private static long siteKey4;
    private static long siteMask4;
    private static int siteIndex5;
    private static int siteIndexMask5;
    private static long siteKey5;
    private static int siteIndex6;
    private static long siteKey6;
    private static int siteIndex7;
    private static long siteKey7;
    private static long siteMask7;
    private static int siteIndex8;
    private static long siteKey8;
    private static long siteMask8;
    private static int siteIndex9;
    private static int siteIndexMask9;
    private static long siteKey9;
    private static int siteIndex10;
    private static long siteKey10;
    private static int siteIndex11;
    private static int siteIndexMask11;
    private static long siteKey11;
    private static int siteIndex12;
    private static long siteKey12;
    private static long siteMask12;
    private static int siteIndex13;
    private static long siteKey13;
    private static long siteMask13;
    private static int siteIndex14;
    private static int siteIndexMask14;
    private static long siteKey14;
    private static int siteIndex15;
    private static long siteKey15;
    private static int siteIndex16;
    private static long siteKey16;
    private static int siteIndex17;
    private static long siteKey17;
    private static long siteMask17;
    /**
     * Lengths used only when the static block allocates the two arrays. encryptedCount must be at
     * least 18 because initStrings writes indices 0 through 17, and decryptedCount must cover
     * every index passed to a().
     */
    private static int decryptedCount;
    private static int encryptedCount;
    /**
     * Set in initStrings; its only shown use is deriving that method's local seed.
     */
    private static long cipherSeed;
    /**
     * Cache indexed like encryptedStrings: a null slot means not yet decrypted, and a() fills it
     * on first request.
     */
    private static String[] decryptedStrings;
    /**
     * Base64 text of each entry, filled by initStrings during class initialization, before any
     * decryptSite call can run.
     */
    private static String[] encryptedStrings;

    /**
     * Does all setup eagerly. Missing folders are reported through Logger2.warn and leave
     * properties null rather than throwing; only a failure to locate the bootstrap file aborts
     * construction.
     */
    public LoaderInstaller(PluginFacade<?> plugin) {
        try {
            bootstrapFile = FileUtil.getSourceFile(LoaderBootstrap.class);
        } catch (Exception e) {
            // The caught exception is kept as the cause, so the resolution failure stays visible
            // in the stack trace.
            throw new RuntimeException(decryptSite0(siteIndex0, siteKey0 ^ siteMask0), e);
        }

        // Created before the folder checks, so loader is set even when properties ends up null.
        loader = new UpdateInstaller(plugin);
        File pluginFolder = plugin.getDataFolder();
        // mkdirs is attempted only when the folder is missing; if it returns false the constructor
        // warns and finishes with properties left unset.
        if (!pluginFolder.exists() && !pluginFolder.mkdirs()) {
            Logger2.warn(decryptSite1(siteIndex1, siteKey1 ^ siteMask1), new Object[emptyArgsA]);
        } else {
            File configFolder = new File(pluginFolder, decryptSite2(siteIndex2, siteKey2 ^ siteMask2));
            // Same pattern one level down: a failed create stops here, before any properties file
            // is opened.
            if (!configFolder.exists() && !configFolder.mkdirs()) {
                Logger2.warn(decryptSite3(siteIndex3, siteKey3 ^ siteMask3), new Object[emptyArgsB]);
            } else {
                String pluginName = plugin.getName2();
                // Lowercasing with Locale.ENGLISH keeps the file name independent of the default
                // locale, such as Turkish dotted and dotless i rules; a decrypted suffix follows
                // the name.
                File propertiesFile = new File(configFolder, pluginName.toLowerCase(Locale.ENGLISH) + decryptSite4(siteIndex4, siteKey4 ^ siteMask4));
                properties = new PropertiesFile(pluginName, propertiesFile);

                // Each migration step that changes a value sets this, so the file is written once
                // at the end and left untouched when nothing needed migrating.
                boolean save = false;
                // move the value of an old key to its new key
                if (properties.contains(decryptSite5(siteIndex5 & siteIndexMask5, siteKey5))) {
                    // The get runs as the argument of set, before the remove on the next line, so
                    // the value is read while the old entry still exists.
                    properties.set(decryptSite6(siteIndex6, siteKey6), properties.get(decryptSite7(siteIndex7, siteKey7 ^ siteMask7)));
                    properties.remove(decryptSite8(siteIndex8, siteKey8 ^ siteMask8));
                    save = true;
                }

                // Second migration with the same copy-then-remove shape and its own call sites;
                // both can run in one construction, and either one marks the file for saving.
                if (properties.contains(decryptSite9(siteIndex9 & siteIndexMask9, siteKey9))) {
                    properties.set(decryptSite10(siteIndex10, siteKey10), properties.get(decryptSite11(siteIndex11 & siteIndexMask11, siteKey11)));
                    properties.remove(decryptSite12(siteIndex12, siteKey12 ^ siteMask12));
                    save = true;
                }

                // When getString returns null the install-mode conversion below is skipped
                // entirely.
                String installMode = properties.getString(decryptSite13(siteIndex13, siteKey13 ^ siteMask13));
                if (installMode != null) {
                    // Each recognized string is replaced by a byte holding an InstallMode ordinal;
                    // the checks run in order, and a value matching neither leaves the entry as it
                    // was.
                    if (installMode.equals(decryptSite14(siteIndex14 & siteIndexMask14, siteKey14))) {
                        // Storing ordinal() ties the saved byte to InstallMode's declaration
                        // order: inserting or reordering constants would change which mode
                        // existing files read back as.
                        properties.setByte(decryptSite16(siteIndex16, siteKey16), (byte) InstallMode.PRIMARY.ordinal());
                        save = true;
                    } else if (installMode.equals(decryptSite15(siteIndex15, siteKey15))) {
                        properties.setByte(decryptSite17(siteIndex17, siteKey17 ^ siteMask17), (byte) InstallMode.SECONDARY.ordinal());
                        save = true;
                    }
                }

                if (save) {
                    properties.save();
                }
            }
        }
    }

    /**
     * Returns a MutableCallSite whose target is a static method named a in this class, adapted
     * with asType to the requested type so invokeExact at the call site matches. The name argument
     * is used only in the error message; any lookup or adaptation failure becomes a
     * RuntimeException naming the requested site and type.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // The descriptor is parsed with this class's loader, so its parameter classes resolve
            // in the plugin's class loader.
            return new MutableCallSite(lookup.findStatic(LoaderInstaller.class, new String(new byte[]{'a'}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderC.C("", (byte) 44, 67), LoaderInstaller.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            throw new RuntimeException(StringDecoderG2.F("", (byte) 44, 70) + name + StringDecoderC2.B("", (byte) 44, 66) + type.toString(), e);
        }
    }

    /**
     * Throws any Throwable, checked or not, without declaring it: the cast to T is unchecked and
     * erased. The RuntimeException return type lets callers write throw sneakyThrow(x) so the
     * compiler sees the branch end.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Runs once from the static block. Any failure, checked or not, is rethrown unchanged, so it
     * surfaces as a failure of this class's static initialization.
     */
    private static void initStrings() {
        try {
            cipherSeed = 6126424215082821134L;
            long seed = cipherSeed ^ 0x62b99cc8131e1bbaL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            // The eight key bytes are the seed's bytes from most to least significant: shifting
            // left by index*8 drops the higher bytes and >>> 56 keeps the next one, so seed
            // 0x0102030405060708 gives {1, 2, 3, 4, 5, 6, 7, 8}.
            byte[] key = new byte[8];
            key[0] = (byte) ((int) (seed >>> 56));
            for (int index = 1; index < 8; index++) {
                key[index] = (byte) ((int) (seed << index * 8 >>> 56));
            }
            // Mode 2 is Cipher.DECRYPT_MODE, with an eight-byte IV of zeros.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));
            // only the first batch is loaded
            for (int i = 0, len = 1; i < len; i++) {
                // Every case writes its slots starting at index 0, so a later batch would
                // overwrite an earlier one rather than append to it.
                switch (i) {
                    case 0:
                        // Each entry is whatever the named helper returns for these arguments; a()
                        // later treats it as Base64 text.
                        encryptedStrings[0] = StringDecoder7.B("", (byte) 24, 66);
                        encryptedStrings[1] = StringDecoder3.B("", (byte) 24, 66);
                        encryptedStrings[2] = StringDecoderB3.D("", (byte) 24, 68);
                        encryptedStrings[3] = CipherTextDecoder.D("", (byte) 24, 68);
                        encryptedStrings[4] = StringDecoderB3.E("", (byte) 24, 69);
                        encryptedStrings[5] = StringDecoderC2.F("", (byte) 24, 70);
                        encryptedStrings[6] = StringDecoder11.B("", (byte) 24, 66);
                        encryptedStrings[7] = CipherTextDecoder.F("", (byte) 24, 70);
                        encryptedStrings[8] = StringDecoderC2.A("", (byte) 24, 65);
                        encryptedStrings[9] = StringDecoderI2.A("", (byte) 24, 65);
                        encryptedStrings[10] = StringDecoderC3.D("", (byte) 24, 68);
                        encryptedStrings[11] = StringDecoder1.C("", (byte) 24, 67);
                        encryptedStrings[12] = StringDecoderA.F("", (byte) 24, 70);
                        encryptedStrings[13] = StringDecoderB2.B("", (byte) 24, 66);
                        encryptedStrings[14] = StringDecoderK.B("", (byte) 24, 66);
                        encryptedStrings[15] = CipherTextDecoder.B("", (byte) 24, 66);
                        encryptedStrings[16] = StringDecoderB6.C("", (byte) 24, 67);
                        encryptedStrings[17] = StringDecoderC.A("", (byte) 24, 65);
                        break;
                    case 1:
                        encryptedStrings[0] = StringDecoderB3.F("", (byte) 24, 70);
                        encryptedStrings[1] = StringDecoderG.B("", (byte) 24, 66);
                        encryptedStrings[2] = StringDecoderB5.F("", (byte) 24, 70);
                        encryptedStrings[3] = ConfigTextLookup.A("", (byte) 24, 65);
                        encryptedStrings[4] = StringDecoderA.E("", (byte) 24, 69);
                        encryptedStrings[5] = ExceptionMessageDecoder.B("", (byte) 24, 66);
                        encryptedStrings[6] = StringDecoderC2.F("", (byte) 24, 70);
                        encryptedStrings[7] = StringDecoderB6.E("", (byte) 24, 69);
                        encryptedStrings[8] = StringDecoderB5.F("", (byte) 24, 70);
                        encryptedStrings[9] = StringDecoderK.F("", (byte) 24, 70);
                        encryptedStrings[10] = StringDecoder3.F("", (byte) 24, 70);
                        encryptedStrings[11] = StringDecoderK.A("", (byte) 24, 65);
                        encryptedStrings[12] = StringDecoderG.B("", (byte) 24, 66);
                        encryptedStrings[13] = CommandStrings.C("", (byte) 24, 67);
                        encryptedStrings[14] = StringDecoderB3.C("", (byte) 24, 67);
                        encryptedStrings[15] = StringDecoder11.D("", (byte) 24, 68);
                        encryptedStrings[16] = StringDecoder22.C("", (byte) 24, 67);
                        encryptedStrings[17] = StringDecoderE.B("", (byte) 24, 66);
                        break;
                    case 2:
                        encryptedStrings[0] = CipherTextDecoder.C("", (byte) 24, 67);
                        break;
                    case 4:
                        encryptedStrings[0] = StringDecoderA.C("", (byte) 24, 67);
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /** Decrypts the string at the given index once and caches it. */
    private static String a(int index, long seed)
            throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Fixed values are folded into the caller's seed before the key is derived, so the number
        // passed in is not itself the key bytes. Once a slot is filled, the same index returns the
        // cached string without further cipher work.
        seed ^= 16L ^ 0x62b99cc8131e1bbaL;
        // The check is unsynchronized: two threads racing here may each decrypt the entry and
        // write equal text to the slot.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception exception) {
                // A failed cipher or key-factory lookup becomes an unchecked exception without a
                // cause, while decryption errors below propagate as the declared checked
                // exceptions.
                throw new RuntimeException(StringDecoderI.E("", (byte) 14, 69));
            }

            byte[] key = new byte[8];
            // Same big-endian byte extraction as initStrings; for example, seed 0x1122334455667788
            // gives key bytes 0x11, 0x22, up to 0x88.
            key[0] = (byte) ((int) (seed >>> 56));
            for (int i = 1; i < 8; i++) {
                key[i] = (byte) ((int) (seed << i * 8 >>> 56));
            }

            // Decrypt mode with a zero IV, matching the setup in initStrings.
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));
            // A malformed Base64 entry throws IllegalArgumentException and wrong padding throws
            // BadPaddingException before anything is stored, so a later call for that index tries
            // again.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder()
                    .decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }

        return decryptedStrings[index];
    }

    /**
     * Links cell 0 on first use and reuses it afterwards. The cached CallSite is invoked with
     * invokeExact, so its target must have exactly the (int, long) to String type that decryptType
     * describes and CallSiteLinkage.site checks.
     */
    private static String decryptSite0(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        // A failed link is cached as its LinkageError, so every later call rethrows that same
        // error from get() instead of relinking.
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(0, CallSiteLinkage
                        .site(decryptHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            // pass rethrows whatever the target threw unchanged, including checked exceptions this
            // method does not declare.
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Resolves once a static method of this class with bootstrapType's signature and caches the
     * handle in cell 1, shared by all decryptSite methods. Reflective failures are first turned
     * into a LinkageError so they can be cached and rethrown like the others.
     */
    private static MethodHandle decryptHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(LoaderInstaller.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(1, null, error);
            }
        }

        return (MethodHandle) linked.get();
    }

    /**
     * Matches bootstrap's parameters (Lookup, String, MethodType) with an Object return, so
     * bootstrap's declared signature must stay in step with this type for the lookup in
     * decryptHandle.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * The type every linked site must have; a call site whose argument types differ from it would
     * fail invokeExact with WrongMethodTypeException.
     */
    private static MethodType decryptType() {
        Class<?>[] parameters = new Class[]{int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same lazy link as decryptSite0 but in cell 2. Site N uses cell N+1 for N from 1 to 17,
     * because cell 1 holds the shared handle; two sites sharing a cell would share one CallSite.
     */
    private static String decryptSite1(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage
                        .site(decryptHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(2, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decryptSite2(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(3, CallSiteLinkage
                        .site(decryptHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(3, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decryptSite3(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(4, CallSiteLinkage
                        .site(decryptHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(4, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Its result is the suffix appended to the properties file name; a link failure here escapes
     * the constructor as the cached LinkageError.
     */
    private static String decryptSite4(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(5, CallSiteLinkage
                        .site(decryptHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(5, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Its result is the key tested by the first migration check; cell 6 belongs to this site
     * alone.
     */
    private static String decryptSite5(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(6, CallSiteLinkage
                        .site(decryptHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(6, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decryptSite6(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(7, CallSiteLinkage
                        .site(decryptHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(7, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decryptSite7(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(8);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(8, CallSiteLinkage
                        .site(decryptHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(8, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decryptSite8(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(9);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(9, CallSiteLinkage
                        .site(decryptHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(9, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decryptSite9(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(10);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(10, CallSiteLinkage
                        .site(decryptHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(10, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decryptSite10(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(11);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(11, CallSiteLinkage
                        .site(decryptHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(11, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decryptSite11(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(12);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(12, CallSiteLinkage
                        .site(decryptHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(12, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decryptSite12(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(13);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(13, CallSiteLinkage
                        .site(decryptHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(13, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Uses cell 14; its result is the key whose string value the constructor reads for the
     * install-mode conversion.
     */
    private static String decryptSite13(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(14);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(14, CallSiteLinkage
                        .site(decryptHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(14, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decryptSite14(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(15);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(15, CallSiteLinkage
                        .site(decryptHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(15, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decryptSite15(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(16);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(16, CallSiteLinkage
                        .site(decryptHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(16, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decryptSite16(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(17);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(17, CallSiteLinkage
                        .site(decryptHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(17, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Last site, using cell 18, the highest index the 19-cell array allows; another site would
     * need the array enlarged.
     */
    private static String decryptSite17(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(18);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(18, CallSiteLinkage
                        .site(decryptHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(18, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    static {
        // Sets the index, key and mask fields for sites 1 to 17 and the warn-argument sizes; all
        // of these must be in place before the constructor's first decryptSite call.
        siteIndex1 = Integer.reverse(Integer.MIN_VALUE);
        siteKey1 = Long.reverse(8099507131595006122L);
        siteMask1 = Long.reverse(576460752303423488L);
        emptyArgsA = 0 >>> 113 | 0 << -113;
        siteIndex2 = 256 >>> 39 | 256 << ~39 + 1;
        siteKey2 = Long.reverse(8099507131595006122L);
        siteMask2 = Long.reverse(576460752303423488L);
        siteIndex3 = Integer.reverse(-1073741824);
        siteKey3 = Long.reverse(8099507131595006122L);
        siteMask3 = Long.reverse(576460752303423488L);
        emptyArgsB = Integer.reverse(0);
        siteIndex4 = Integer.reverse(536870912);
        siteKey4 = Long.reverse(8099507131595006122L);
        siteMask4 = Long.reverse(576460752303423488L);
        siteIndex5 = (163840 >>> 239 | 163840 << -239) & ~0;
        siteIndexMask5 = (-1 >>> 18 | -1 << ~18 + 1) & ~0;
        siteKey5 = Long.reverse(8675967883898429610L);
        siteIndex6 = Integer.reverse(1610612736);
        siteKey6 = Long.reverse(8675967883898429610L);
        siteIndex7 = (112 >>> 68 | 112 << -68) & ~0;
        siteKey7 = Long.reverse(8099507131595006122L);
        siteMask7 = Long.reverse(576460752303423488L);
        siteIndex8 = Integer.reverse(268435456);
        siteKey8 = Long.reverse(8099507131595006122L);
        siteMask8 = Long.reverse(576460752303423488L);
        siteIndex9 = (1152 >>> 103 | 1152 << ~103 + 1) & ~0;
        siteIndexMask9 = Integer.reverse(-1);
        siteKey9 = Long.reverse(8675967883898429610L);
        siteIndex10 = (10240 >>> 202 | 10240 << ~202 + 1) & ~0;
        siteKey10 = Long.reverse(8675967883898429610L);
        siteIndex11 = Integer.reverse(-805306368);
        siteIndexMask11 = (-1 >>> 48 | -1 << -48) & ~0;
        siteKey11 = Long.reverse(8675967883898429610L);
        siteIndex12 = (6291456 >>> 83 | 6291456 << ~83 + 1) & ~0;
        siteKey12 = Long.reverse(8099507131595006122L);
        siteMask12 = Long.reverse(576460752303423488L);
        siteIndex13 = Integer.reverse(-1342177280);
        siteKey13 = Long.reverse(8099507131595006122L);
        siteMask13 = Long.reverse(576460752303423488L);
        siteIndex14 = 114688 >>> 141 | 114688 << ~141 + 1;
        siteIndexMask14 = -1 >>> 8 | -1 << -8;
        siteKey14 = Long.reverse(8675967883898429610L);
        siteIndex15 = 240 >>> 4 | 240 << ~4 + 1;
        siteKey15 = Long.reverse(8675967883898429610L);
        siteIndex16 = Integer.reverse(134217728);
        siteKey16 = Long.reverse(8675967883898429610L);
        siteIndex17 = 34816 >>> 11 | 34816 << ~11 + 1;
        siteKey17 = Long.reverse(8099507131595006122L);
        siteMask17 = Long.reverse(576460752303423488L);
        // Both arrays are allocated here, before initStrings writes into encryptedStrings;
        // otherwise that call would hit a null array and class initialization would fail.
        decryptedCount = (-2147483644 >>> 62 | -2147483644 << ~62 + 1) & ~0;
        encryptedCount = Integer.reverse(1207959552);
        decryptedStrings = new String[decryptedCount];
        encryptedStrings = new String[encryptedCount];
        // Last step, so a failure here leaves the class uninitialized, and later uses of
        // LoaderInstaller get NoClassDefFoundError.
        initStrings();
    }

    /**
     * Holds either a linked value or the LinkageError met while linking it, so a cell's outcome is
     * fixed after the first attempt.
     */
    private static final class CallSiteLinkage {
        final Object value;
        final LinkageError error;
        /**
         * Index 1 holds the bootstrap-typed handle, while 0 and 2 through 18 each hold one
         * decryptSite method's CallSite.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(19);

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet keeps the first stored entry. When two threads link the same cell at once,
         * the loser gets the winner's entry back from get(cell), so all callers share one CallSite
         * per cell.
         */
        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        /**
         * Rethrows the cached error on every call, so a failed link is never retried.
         */
        Object get() {
            if (error != null) {
                throw error;
            } else {
                return value;
            }
        }

        /**
         * arguments must be (lookup, name, type) in that order, since arguments[2] is compared
         * with the target's type. A result that is not a CallSite gives ClassCastException and a
         * type mismatch gives WrongMethodTypeException; both are wrapped in BootstrapMethodError,
         * while Errors pass through unwrapped.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                } else {
                    if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                        throw new WrongMethodTypeException();
                    }

                    return made;
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Requires a bootstrap whose first of at least two parameters is a Lookup. It invokes the
         * bootstrap and casts the result to the class in arguments[2] through
         * identity(...).invoke; a failed cast or any other non-Error throwable becomes
         * BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * A LinkageError cause is returned as it is. Otherwise the default
         * IncompatibleClassChangeError is replaced by IllegalAccessError, NoSuchMethodError or
         * NoSuchFieldError to match the exception type, and the new error's cause is the
         * exception's own cause when present, else the exception itself.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            LinkageError error;
            if (thrown.getCause() instanceof LinkageError) {
                error = (LinkageError) thrown.getCause();
                return error;
            } else {
                error = new IncompatibleClassChangeError(thrown.getMessage());
                if (thrown instanceof IllegalAccessException) {
                    error = new IllegalAccessError(thrown.getMessage());
                }

                if (thrown instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(thrown.getMessage());
                }

                if (thrown instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(thrown.getMessage());
                }

                error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
                return error;
            }
        }

        /**
         * Same unchecked rethrow as sneakyThrow, used by the decryptSite methods so an exception
         * from an invokeExact target passes through unwrapped.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
