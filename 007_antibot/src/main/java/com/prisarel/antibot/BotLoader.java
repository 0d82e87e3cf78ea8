/*
 * Sets up the loader's data folder and a per-plugin byte store, and upgrades old store entries the
 * first time it runs against them. Every text it needs, including folder names, store keys and
 * warning messages, comes from encrypted tables in a static cache. Each string accessor links a
 * call site once and keeps it in a shared slot array, then calls it with an index and a key. A
 * Base64 entry is decrypted on first use and served from the cache after that. The constructor
 * finds the folders, opens the store, copies or removes entries and records the save format, and
 * it writes the store back only if something changed.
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
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Getter;

/**
 * Lombok's Getter generates accessors for the instance fields. The static tables, the cache and
 * the linkage helpers are shared by every instance.
 */
@SuppressWarnings("ALL") @Getter
public class BotLoader {

    // Indexes and keys passed to the string decryption call sites
    private static int locateErrorIndex = 0 >>> 250 | 0 << -250;
    /**
     * Each call site takes an index and a key from these fields. The caller either ANDs an index
     * with its matching IndexMask or XORs a key with its matching KeyMask before the call. The
     * fields must stay paired: changing one half of a pair changes which entry is read or how it
     * is decrypted.
     */
    private static long locateErrorKey = Long.reverse(-1994191828032244453L);
    private static long locateErrorKeyMask = Long.reverse(-8070450532247928832L);
    private static int dataFolderErrorIndex = 4 >>> 2 | 4 << ~2 + 1;
    private static int dataFolderErrorIndexMask = (-1 >>> 34 | -1 << -34) & ~0;
    private static long dataFolderErrorKey = Long.reverse(8382101713429378331L);
    private static int storageFolderNameIndex = Integer.reverse(1073741824);
    private static int storageFolderNameIndexMask = -1 >>> 200 | -1 << -200;
    private static long storageFolderNameKey = Long.reverse(8382101713429378331L);
    private static int storageFolderErrorIndex = 48 >>> 228 | 48 << ~228 + 1;
    private static long storageFolderErrorKey = Long.reverse(-1994191828032244453L);
    private static long storageFolderErrorKeyMask = Long.reverse(-8070450532247928832L);
    private static int storeFileSuffixIndex = (4194304 >>> 180 | 4194304 << ~180 + 1) & ~0;
    private static long storeFileSuffixKey = Long.reverse(-1994191828032244453L);
    private static long storeFileSuffixKeyMask = Long.reverse(-8070450532247928832L);
    private static int firstLegacyEntryIndex = (2560 >>> 73 | 2560 << -73) & ~0;
    private static int firstLegacyEntryIndexMask = Integer.reverse(-1);
    private static long firstLegacyEntryKey = Long.reverse(8382101713429378331L);
    private static int firstTargetEntryIndex = Integer.reverse(1610612736);
    private static long firstTargetEntryKey = Long.reverse(-1994191828032244453L);
    private static long firstTargetEntryKeyMask = Long.reverse(-8070450532247928832L);
    private static int firstSourceEntryIndex = (1879048192 >>> 92 | 1879048192 << ~92 + 1) & ~0;
    private static long firstSourceEntryKey = Long.reverse(-1994191828032244453L);
    private static long firstSourceEntryKeyMask = Long.reverse(-8070450532247928832L);
    private static int firstRemovedEntryIndex = (2048 >>> 72 | 2048 << -72) & ~0;
    private static long firstRemovedEntryKey = Long.reverse(-1994191828032244453L);
    private static long firstRemovedEntryKeyMask = Long.reverse(-8070450532247928832L);
    private static int secondLegacyEntryIndex = Integer.reverse(-1879048192);
    private static int secondLegacyEntryIndexMask = Integer.reverse(-1);
    private static long secondLegacyEntryKey = Long.reverse(8382101713429378331L);
    private static int secondTargetEntryIndex = Integer.reverse(1342177280);
    private static long secondTargetEntryKey = Long.reverse(-1994191828032244453L);
    private static long secondTargetEntryKeyMask = Long.reverse(-8070450532247928832L);
    private static int secondSourceEntryIndex = (22 >>> 1 | 22 << ~1 + 1) & ~0;
    private static int secondSourceEntryIndexMask = Integer.reverse(-1);
    private static long secondSourceEntryKey = Long.reverse(8382101713429378331L);
    private static int secondRemovedEntryIndex = (98304 >>> 45 | 98304 << ~45 + 1) & ~0;
    private static long secondRemovedEntryKey = Long.reverse(-1994191828032244453L);
    private static long secondRemovedEntryKeyMask = Long.reverse(-8070450532247928832L);
    private static int formatEntryIndex = Integer.reverse(-1342177280);
    private static long formatEntryKey = Long.reverse(-1994191828032244453L);
    private static long formatEntryKeyMask = Long.reverse(-8070450532247928832L);
    private static int firstFormatNameIndex = Integer.reverse(1879048192);
    private static long firstFormatNameKey = Long.reverse(8382101713429378331L);
    private static int secondFormatNameIndex = 240 >>> 4 | 240 << -4;
    private static int secondFormatNameIndexMask = Integer.reverse(-1);
    private static long secondFormatNameKey = Long.reverse(8382101713429378331L);
    private static int firstFormatEntryIndex = (512 >>> 229 | 512 << -229) & ~0;
    private static long firstFormatEntryKey = Long.reverse(-1994191828032244453L);
    private static long firstFormatEntryKeyMask = Long.reverse(-8070450532247928832L);
    private static int secondFormatEntryIndex = 8912896 >>> 115 | 8912896 << ~115 + 1;
    private static long secondFormatEntryKey = Long.reverse(-1994191828032244453L);
    private static long secondFormatEntryKeyMask = Long.reverse(-8070450532247928832L);
    /**
     * These counts set the sizes of the two tables below. Static initializers run in text order,
     * so they must stay above the array fields, or the arrays would be created with length zero.
     */
    private static int decryptedCount = (536870913 >>> 28 | 536870913 << ~28 + 1) & ~0;
    private static int encryptedCount = Integer.reverse(1207959552);
    /**
     * Assigned only by initStrings. It is the seed that initStrings derives its key from.
     */
    private static long stringSeed;
    /**
     * Holds decrypted text by index and stays null until a() fills a slot. STRINGS_2 holds the
     * Base64 ciphertext under the same index.
     */
    private static String[] STRINGS_1 = new String[decryptedCount];
    private static String[] STRINGS_2 = new String[encryptedCount];

    static {
        // This must come after the table fields, so that initStrings writes into arrays that
        // already exist.
        initStrings();
    }

    // Links each string call site to the decryptor a(int, long)
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // Looks up a static method of this class by a name built from bytes and a descriptor
            // returned by StringDecoder1. It is adapted with asType to the requested call-site
            // type, so a compatible signature is enough and an exact match is not required.
            return new MutableCallSite(lookup.findStatic(BotLoader.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecoder1.unwrap("", (byte) 85, 68),
                            BotLoader.class.getClassLoader())).asType(type));
        } catch (Exception ex) {
            // Any lookup or adaptation failure becomes a RuntimeException whose message carries
            // the requested name and type, with the original exception kept as the cause.
            throw new RuntimeException(StringDecoder12.unmask("", (byte) 85, 70) + name
                    + InlineStringDecoder.unwrap("", (byte) 85, 68) + type.toString(), ex);
        }
    }

    private static String a(int id, long seed)
            throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Folds the caller's seed with two fixed values to get the 64-bit key for this entry. Any
        // change to a seed field or its mask changes the key and breaks decryption.
        long key = seed ^ 9L ^ 0xb73d8a5856609e0bL;
        // Each slot is decrypted only once and served from STRINGS_1 afterwards. The check is not
        // synchronized, so two threads that race on the same slot may both decrypt it and store
        // the same text.
        if (STRINGS_1[id] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                // The cipher and key factory are fetched again on every cache miss and are not
                // kept between calls.
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                // A missing algorithm is reported as an unchecked RuntimeException. The checked
                // exceptions in the throws clause only cover later key and decryption steps.
                throw new RuntimeException(StringDecoderA2.decrypt("", (byte) 40, 66));
            }
            byte[] keyBytes = new byte[8];
            // Splits the key into eight bytes, most significant byte first. For example, a key of
            // 0x0102030405060708L gives the bytes 1, 2, 3, 4, 5, 6, 7, 8.
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                // Shifting left by i*8 drops the higher bytes, and the unsigned shift right by 56
                // then brings byte i down to the low end.
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            // DESKeySpec reads the first eight bytes of the array, which here is the whole array.
            final SecretKey desKey = keyFactory.generateSecret(new DESKeySpec(keyBytes));
            // Mode 2 is Cipher.DECRYPT_MODE. The IV is eight zero bytes, so the same key and
            // ciphertext always decrypt to the same text.
            cipher.init(2, desKey, new IvParameterSpec(new byte[8]));
            // The stored entry is Base64 text. It is decoded to bytes, decrypted, and read back as
            // UTF-8 before it is cached.
            STRINGS_1[id] = new String(cipher.doFinal(Base64.getDecoder().decode(STRINGS_2[id])), StandardCharsets.UTF_8);
        }
        return STRINGS_1[id];
    }

    private static void initStrings() {
        // Sets the shared seed before anything else reads it.
        stringSeed = -2833498396303767001L;
        final long key = stringSeed ^ 0xb73d8a5856609e0bL;
        try {
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            final SecretKey desKey = keyFactory.generateSecret(new DESKeySpec(keyBytes));
            cipher.init(2, desKey, new IvParameterSpec(new byte[8]));
            int nr = 1;
            for (int i = 0; i < nr; i++) {
                switch (i) {
                    case 0:
                        // Each entry stored here is a Base64 ciphertext that a() later decrypts at
                        // the same index.
                        STRINGS_2[0] = StringDecoderH.reveal("", (byte) 41, 69);
                        STRINGS_2[1] = StringDecryptorD.unwrap("", (byte) 41, 68);
                        STRINGS_2[2] = StringDecoder5.reveal("", (byte) 41, 69);
                        STRINGS_2[3] = StringDecoderA.reveal("", (byte) 41, 69);
                        STRINGS_2[4] = StringDecoder12.unwrap("", (byte) 41, 68);
                        STRINGS_2[5] = StringDecoder15.unwrap("", (byte) 41, 68);
                        STRINGS_2[6] = StringDecoder8.decode("", (byte) 41, 65);
                        STRINGS_2[7] = StringDecoderJ.unmask("", (byte) 41, 70);
                        STRINGS_2[8] = StringDecoder2.unwrap("", (byte) 41, 68);
                        STRINGS_2[9] = StringDecoderJ.unwrap("", (byte) 41, 68);
                        STRINGS_2[10] = ErrorMessageDecoder.decrypt("", (byte) 41, 66);
                        STRINGS_2[11] = ChatMessageTable.decrypt("", (byte) 41, 66);
                        STRINGS_2[12] = CipherStringsDelta.reveal("", (byte) 41, 69);
                        STRINGS_2[13] = StringDecoder7.restore("", (byte) 41, 67);
                        STRINGS_2[14] = StringDecoder16.reveal("", (byte) 41, 69);
                        STRINGS_2[15] = StringDecoderH.restore("", (byte) 41, 67);
                        STRINGS_2[16] = ErrorMessageDecoder.restore("", (byte) 41, 67);
                        STRINGS_2[17] = StringDecoder17.unmask("", (byte) 41, 70);
                        break;
                    case 1:
                        STRINGS_2[0] = StringDecoder11.restore("", (byte) 41, 67);
                        STRINGS_2[1] = ConfigTextDecoder.unwrap("", (byte) 41, 68);
                        STRINGS_2[2] = StringDecoder1.unmask("", (byte) 41, 70);
                        STRINGS_2[3] = StringDecoder.decode("", (byte) 41, 65);
                        STRINGS_2[4] = EncodedStringTable.restore("", (byte) 41, 67);
                        STRINGS_2[5] = CipherTextDecoderOne.unmask("", (byte) 41, 70);
                        STRINGS_2[6] = StringDecoderC.decrypt("", (byte) 41, 66);
                        STRINGS_2[7] = StringDecryptorD.decrypt("", (byte) 41, 66);
                        STRINGS_2[8] = StringDecoder15.reveal("", (byte) 41, 69);
                        STRINGS_2[9] = StringDecoder5.unwrap("", (byte) 41, 68);
                        STRINGS_2[10] = StringDecoder5.decode("", (byte) 41, 65);
                        STRINGS_2[11] = StringDecoder8.unmask("", (byte) 41, 70);
                        STRINGS_2[12] = StringDecoderC.decode("", (byte) 41, 65);
                        STRINGS_2[13] = StringDecoderA2.reveal("", (byte) 41, 69);
                        STRINGS_2[14] = StringDecoderD.unmask("", (byte) 41, 70);
                        STRINGS_2[15] = StringDecoder12.decrypt("", (byte) 41, 66);
                        STRINGS_2[16] = CipherStringPool.unmask("", (byte) 41, 70);
                        STRINGS_2[17] = ConfigTextDecoder.decode("", (byte) 41, 65);
                        break;
                    case 2:
                        STRINGS_2[0] = StringDecoder15.unmask("", (byte) 41, 70);
                        break;
                    case 4:
                        STRINGS_2[0] = StringDecoder.unmask("", (byte) 41, 70);
                        break;
                    default:
                        break;
                }
            }
        } catch (final Throwable throwable) {
            // Passes any failure on unchanged, checked exceptions included. Because this runs
            // during class initialization, the JVM reports the failure as an
            // ExceptionInInitializerError.
            throw BotLoader.rethrow(throwable);
        }
    }

    /**
     * Created from the plugin in the constructor and never replaced.
     */
    @Getter private final CachedFileRestorer context;
    /**
     * The folder holding the jar that contains LoaderBootstrap.
     */
    @Getter private final File directory;
    /**
     * Not final, because it is assigned only when both folders exist or can be created. Otherwise
     * it stays null.
     */
    @Getter private FileByteStore store;

    /**
     * Throws any Throwable without declaring it, because the cast to T is erased. The
     * RuntimeException return type only lets callers write "throw rethrow(t)", and the method
     * never actually returns.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * The jar location is resolved first, because a failure there aborts construction. Folder
     * problems later on only log a warning and leave the store null.
     */
    public BotLoader(PluginBridge<?> plugin) {
        try {
            this.directory = AntiBotFileUtils.getJarLocation(LoaderBootstrap.class);
        } catch (Exception ex) {
            // The message text comes from string slot locateError. The original exception is kept
            // as the cause.
            throw new RuntimeException(locateError(locateErrorIndex, locateErrorKey ^ locateErrorKeyMask), ex);
        }
        this.context = new CachedFileRestorer(plugin);
        File dir = plugin.getDataFolder();
        // Because of the short-circuit, mkdirs runs only when the folder is missing, and a folder
        // that already exists counts as success.
        boolean dirCreated = dir.exists() || dir.mkdirs();
        if (dirCreated) {
            File dataDir = new File(dir, storageFolderName(storageFolderNameIndex & storageFolderNameIndexMask, storageFolderNameKey));
            if (dataDir.exists() || dataDir.mkdirs()) {
                String instName = plugin.getName();
                // Lowercasing with Locale.ENGLISH keeps the file name the same whatever the
                // default locale is. Some locales would otherwise map letters differently, such as
                // the Turkish dotted and dotless i.
                File storeFile = new File(dataDir, instName.toLowerCase(Locale.ENGLISH)
                        + storeFileSuffix(storeFileSuffixIndex, storeFileSuffixKey ^ storeFileSuffixKeyMask));
                this.store = new FileByteStore(instName, storeFile);
                // Each migration step sets its own bit: 1 and 2 for the legacy copies, 8 and 16
                // for the format records. If both legacy entries exist and the first format
                // matches, flags is 1|2|8 = 11.
                int flags = 0x0;
                if (this.store.contains(firstLegacyEntry(firstLegacyEntryIndex & firstLegacyEntryIndexMask, firstLegacyEntryKey))) {
                    // The source value is read and written under the target key before the remove.
                    // This keeps the read safe even if the removed key is the source itself.
                    this.store.put(firstTargetEntry(firstTargetEntryIndex, firstTargetEntryKey ^ firstTargetEntryKeyMask),
                            this.store.getBytes(firstSourceEntry(firstSourceEntryIndex, firstSourceEntryKey ^ firstSourceEntryKeyMask)));
                    this.store.remove(firstRemovedEntry(firstRemovedEntryIndex, firstRemovedEntryKey ^ firstRemovedEntryKeyMask));
                    flags |= 1;
                }
                // The second migration is independent of the first, and both can run in the same
                // construction.
                if (this.store.contains(secondLegacyEntry(secondLegacyEntryIndex & secondLegacyEntryIndexMask, secondLegacyEntryKey))) {
                    this.store.put(secondTargetEntry(secondTargetEntryIndex, secondTargetEntryKey ^ secondTargetEntryKeyMask),
                            this.store.getBytes(secondSourceEntry(secondSourceEntryIndex & secondSourceEntryIndexMask, secondSourceEntryKey)));
                    this.store.remove(secondRemovedEntry(secondRemovedEntryIndex, secondRemovedEntryKey ^ secondRemovedEntryKeyMask));
                    flags |= 2;
                }
                // If the store has no format entry, this returns null and the whole format step is
                // skipped.
                String fmtStr = this.store.getString(formatEntry(formatEntryIndex, formatEntryKey ^ formatEntryKeyMask));
                if (fmtStr != null) {
                    // Matches the configured format by hash first, then by value
                    int match = -1;
                    // The hash only narrows the choice. The equals call confirms the match,
                    // because different strings can share a hash, and a string that matches
                    // neither leaves match at -1.
                    switch (fmtStr.hashCode()) {
                        case -892499141:
                            if (fmtStr.equals(firstFormatName(firstFormatNameIndex, firstFormatNameKey))) {
                                match = 0;
                            }
                            break;
                        case -224813765:
                            if (fmtStr.equals(secondFormatName(secondFormatNameIndex & secondFormatNameIndexMask, secondFormatNameKey))) {
                                match = 1;
                            }
                            break;
                        default:
                            break;
                    }
                    switch (match) {
                        case 0:
                            // The ordinal is stored as a byte, so reordering the SaveFormat
                            // constants would change what existing and future files mean.
                            this.store.putByte(firstFormatEntry(firstFormatEntryIndex, firstFormatEntryKey ^ firstFormatEntryKeyMask),
                                    (byte) SaveFormat.PRIMARY.ordinal());
                            flags |= 8;
                            break;
                        case 1:
                            this.store.putByte(secondFormatEntry(secondFormatEntryIndex, secondFormatEntryKey ^ secondFormatEntryKeyMask),
                                    (byte) SaveFormat.SECONDARY.ordinal());
                            flags |= 16;
                            break;
                        default:
                            break;
                    }
                }
                // The file is written only when at least one step changed the store. A store that
                // needed no migration is left untouched on disk.
                if (flags != 0) {
                    this.store.save();
                }
            } else {
                // The store is left null here. Callers of getStore must handle that.
                Logger2.warn(storageFolderError(storageFolderErrorIndex, storageFolderErrorKey ^ storageFolderErrorKeyMask), new Object[0]);
            }
        } else {
            // Reached when the plugin's data folder neither exists nor can be created. The
            // subfolder is not attempted.
            Logger2.warn(dataFolderError(dataFolderErrorIndex & dataFolderErrorIndexMask, dataFolderErrorKey), new Object[0]);
        }
    }

    /**
     * The first call links a call site through bootstrapHandle and keeps it in slot 0 of
     * Linkage.cells. Later calls reuse that site, and a linkage failure is stored so every later
     * call throws the same error.
     */
    private static String locateError(int index, long key) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // The empty name and siteType() are passed to the bootstrap as the call site's
                // name and type.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact type (int, long) to String. The String cast and the
            // argument types together form that type, so changing a parameter type would throw
            // WrongMethodTypeException.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            // Rethrows whatever the target throws, checked exceptions included, without wrapping
            // it.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Shared by all string accessors through slot 1. Lookup failures are turned into LinkageError
     * subtypes and cached, just like call-site failures.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(BotLoader.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // ReflectiveOperationException is checked, so failure() converts it into the
                // LinkageError that Linkage stores.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        // Throws the cached error if the lookup failed.
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        // This must match the bootstrap method's parameters (Lookup, String, MethodType) and its
        // Object return type, or findStatic fails.
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType siteType() {
        Class<?>[] parameters = {int.class, long.class};
        // This is the type every string call site must have. Linkage.site rejects a site whose
        // target type differs.
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same pattern as locateError, using slot 2. Each accessor owns one slot, and reusing a slot
     * number would hand back another accessor's call site.
     */
    private static String dataFolderError(int index, long key) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Uses slot 3. The result names the subfolder inside the plugin data folder.
     */
    private static String storageFolderName(int index, long key) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Uses slot 4, for the warning shown when the subfolder cannot be created.
     */
    private static String storageFolderError(int index, long key) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Uses slot 5, for the text appended to the lowercased plugin name to form the store file
     * name.
     */
    private static String storeFileSuffix(int index, long key) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Uses slot 6, for the key whose presence triggers the first migration.
     */
    private static String firstLegacyEntry(int index, long key) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Uses slot 7, for the key that receives the copied bytes in the first migration.
     */
    private static String firstTargetEntry(int index, long key) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Uses slot 8, for the key whose bytes are copied in the first migration.
     */
    private static String firstSourceEntry(int index, long key) {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Uses slot 9, for the key removed after the first copy.
     */
    private static String firstRemovedEntry(int index, long key) {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Uses slot 10, for the key whose presence triggers the second migration.
     */
    private static String secondLegacyEntry(int index, long key) {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Uses slot 11, for the target key of the second copy.
     */
    private static String secondTargetEntry(int index, long key) {
        Linkage linked = Linkage.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage.keep(11, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Uses slot 12, for the source key of the second copy.
     */
    private static String secondSourceEntry(int index, long key) {
        Linkage linked = Linkage.cells.get(12);
        if (linked == null) {
            try {
                linked = Linkage.keep(12, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Uses slot 13, for the key removed after the second copy.
     */
    private static String secondRemovedEntry(int index, long key) {
        Linkage linked = Linkage.cells.get(13);
        if (linked == null) {
            try {
                linked = Linkage.keep(13, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(13, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Uses slot 14, for the key under which the format name is read.
     */
    private static String formatEntry(int index, long key) {
        Linkage linked = Linkage.cells.get(14);
        if (linked == null) {
            try {
                linked = Linkage.keep(14, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(14, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Uses slot 15, for the first format name compared against the stored value.
     */
    private static String firstFormatName(int index, long key) {
        Linkage linked = Linkage.cells.get(15);
        if (linked == null) {
            try {
                linked = Linkage.keep(15, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(15, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Uses slot 16, for the second format name compared against the stored value.
     */
    private static String secondFormatName(int index, long key) {
        Linkage linked = Linkage.cells.get(16);
        if (linked == null) {
            try {
                linked = Linkage.keep(16, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(16, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Uses slot 17, for the key that receives the primary format ordinal.
     */
    private static String firstFormatEntry(int index, long key) {
        Linkage linked = Linkage.cells.get(17);
        if (linked == null) {
            try {
                linked = Linkage.keep(17, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(17, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Uses slot 18, the last slot. Adding an accessor means enlarging the cells array.
     */
    private static String secondFormatEntry(int index, long key) {
        Linkage linked = Linkage.cells.get(18);
        if (linked == null) {
            try {
                linked = Linkage.keep(18, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(18, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Caches either a linked value or the error raised while linking it, one per slot. This gives
     * each slot a single permanent outcome.
     */
    private static final class Linkage {
        /**
         * There are 19 slots, 0 through 18, one for each accessor that uses them. Using an index
         * of 19 or above throws IndexOutOfBoundsException.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(19);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet lets only the first result into an empty slot. A thread that loses the
            // race gets the winner's Linkage back, so all callers share one outcome.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                // A failed linkage throws the same stored error on every call and never retries.
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // The arguments go to the bootstrap in order (lookup, name, type). A non-CallSite
                // result, or a target whose type differs from the requested type in arguments[2],
                // is rejected.
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                // Errors pass through unchanged, and any other Throwable is wrapped in
                // BootstrapMethodError. This way callers only have to catch LinkageError subtypes.
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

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

        static LinkageError failure(ReflectiveOperationException thrown) {
            // If reflection already wrapped a LinkageError, that error is returned as it is.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            // Starts from a general IncompatibleClassChangeError. The later checks replace it with
            // a more specific error for access, method and field failures.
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
            // Chains the deepest known cause, or the reflective exception itself when it has no
            // cause.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow trick as BotLoader.rethrow, used to pass invocation failures up
         * from the accessors.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
