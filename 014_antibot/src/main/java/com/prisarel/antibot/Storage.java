/*
 * Opens a plugin's on-disk data store and migrates legacy entries in it, taking every text
 * constant it uses from an indexed, lazily decrypted string table. The constructor finds the
 * loader file, builds the installer, creates the data folder and a subfolder, opens a DataStore
 * named after the plugin, moves two legacy keys, turns a legacy state string into a BotState
 * ordinal byte, and saves once if anything changed. Each decryptLinkedN helper links a CallSite
 * through bootstrap, whose target is a(int, long); a decrypts and caches table entry N. Link
 * results, including errors, are kept per slot in CallSiteLinkage.cells.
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
 * Instance fields hold the opened store, the installer and the loader file; the string table and
 * its cache are static, so every instance shares them.
 */
public class Storage {

    /**
     * Base64 ciphertext per slot 0 to 17; slot i must hold the text that a(i, key) is expected to
     * return.
     */
    private static String[] encryptedStrings;
    /**
     * Parallel plaintext cache: a null slot means not yet decrypted, and once filled, a returns
     * the stored text without touching the cipher.
     */
    private static String[] decryptedStrings;
    /**
     * Seed that initStrings XORs with a fixed constant to form the 64-bit key material.
     */
    private static long keySeed;

    static {
        // Both arrays must be allocated before initStrings writes into encryptedStrings; length 18
        // covers indexes 0 to 17, the range that decryptLinked0 through decryptLinked17 pass to a.
        decryptedStrings = new String[18];
        encryptedStrings = new String[18];
        initStrings();
    }

    /**
     * Not final, so it stays null when the constructor returns early because a folder can't be
     * created; callers of getCache must handle null.
     */
    @Getter private DataStore cache;
    /**
     * Both final fields are assigned before the first early return, since Java requires them to be
     * definitely assigned on every path out of the constructor.
     */
    @Getter private final UpdateInstaller cacheRoot;
    @Getter private final File loaderFile;

    /**
     * Any early return leaves cache null but the object still usable for its installer and loader
     * file; each legacy rewrite is applied only when its source entry exists.
     */
    public Storage(PluginDelegate<?> plugin) {
        try {
            // A failure to resolve the location aborts construction with a RuntimeException that
            // keeps the original cause.
            this.loaderFile = FileUtils.getClassLocation(LoaderBootstrap.class);
        } catch (Exception ex) {
            throw new RuntimeException(decryptLinked0(0, Long.reverse(7141265723107820599L) ^ Long.reverse(-864691128455135232L)), ex);
        }
        // Created before the folder checks, so the installer exists even when the store can't be
        // opened.
        cacheRoot = new UpdateInstaller(plugin);

        File file = plugin.getFile();
        // Creation is tried only if the folder is missing; mkdirs returning false while it is
        // still missing is the failure case.
        if (!file.exists() && !file.mkdirs()) {
            // Logs and returns without throwing, so construction succeeds with a null cache.
            PluginLogger.error(decryptLinked1(1, Long.reverse(7141265723107820599L) ^ Long.reverse(-864691128455135232L)), new Object[0]);
            return;
        }

        // The store lives in a subfolder of the plugin folder, created with the same
        // missing-then-mkdirs rule.
        File dbParent = new File(file, decryptLinked2(2, Long.reverse(-7558483460629478345L)));
        if (!dbParent.exists() && !dbParent.mkdirs()) {
            PluginLogger.error(decryptLinked3(3, Long.reverse(-7558483460629478345L)), new Object[0]);
            return;
        }

        String pluginName = plugin.getPluginName();
        // Locale.ENGLISH keeps the file name stable whatever the default locale; under a Turkish
        // locale, for example, "I" would lowercase to a dotless ı and name a different file.
        File oldFile = new File(dbParent, pluginName.toLowerCase(Locale.ENGLISH) + decryptLinked4(4, Long.reverse(7141265723107820599L) ^ Long.reverse(-864691128455135232L)));
        // Opens the store file, using the plugin name as given (not lowercased) for the store
        // itself.
        cache = new DataStore(pluginName, oldFile);
        // Collects whether any step changed the store, so all migrations share one write at the
        // end.
        boolean save = false;

        // Moves stored values from old keys to new ones
        if (cache.contains(decryptLinked5(5, Long.reverse(7141265723107820599L) ^ Long.reverse(-864691128455135232L)))) {
            // The value is copied to the new key before the old key is removed; reversing the two
            // steps would lose it. Keys written as Long.reverse(x) ^ Long.reverse(y) equal
            // Long.reverse(x ^ y), since reversal only permutes bits.
            cache.put(decryptLinked6(6, Long.reverse(7141265723107820599L) ^ Long.reverse(-864691128455135232L)), cache.getBytes(decryptLinked7(7, Long.reverse(-7558483460629478345L))));
            cache.remove(decryptLinked8(8, Long.reverse(7141265723107820599L) ^ Long.reverse(-864691128455135232L)));
            save = true;
        }
        // Second legacy key, handled in the same copy-then-remove order.
        if (cache.contains(decryptLinked9(9, Long.reverse(-7558483460629478345L)))) {
            cache.put(decryptLinked10(10, Long.reverse(-7558483460629478345L)), cache.getBytes(decryptLinked11(11, Long.reverse(-7558483460629478345L))));
            cache.remove(decryptLinked12(12, Long.reverse(7141265723107820599L) ^ Long.reverse(-864691128455135232L)));
            save = true;
        }

        // A null result skips the state conversion altogether and leaves the store unchanged.
        String last = cache.getStringOrNull(decryptLinked13(13, Long.reverse(7141265723107820599L) ^ Long.reverse(-864691128455135232L)));
        if (last != null) {
            // Candidates are compared by hash first, so each is only decrypted on a hash match
            int choice = -1;
            // The case labels are fixed hashCode values, so if the text in slot 14 or 15 ever
            // changes, its label must be recomputed from the new text or the branch silently never
            // matches; the equals check under each label rejects another string with the same
            // hash.
            switch (last.hashCode()) {
                case -892499141:
                    if (last.equals(decryptLinked14(14, Long.reverse(7141265723107820599L) ^ Long.reverse(-864691128455135232L)))) {
                        choice = 0;
                    }
                    break;
                case -224813765:
                    if (last.equals(decryptLinked15(15, Long.reverse(7141265723107820599L) ^ Long.reverse(-864691128455135232L)))) {
                        choice = 1;
                    }
                    break;
                default:
                    break;
            }
            // choice stays -1 for any other text, so unrecognised values cause no write.
            switch (choice) {
                case 0: {
                    // Stored as the enum ordinal cast to a byte, so reordering BotState constants
                    // changes what bytes already on disk mean.
                    cache.putByte(decryptLinked16(16, Long.reverse(7141265723107820599L) ^ Long.reverse(-864691128455135232L)), (byte) BotState.ACTIVE.ordinal());
                    save = true;
                    break;
                }
                case 1: {
                    // Same conversion for the other recognised value, keyed by the text in slot
                    // 17.
                    cache.putByte(decryptLinked17(17, Long.reverse(-7558483460629478345L)), (byte) BotState.INACTIVE.ordinal());
                    save = true;
                    break;
                }
                default:
                    break;
            }
        }

        // A single save covers both key moves and the state conversion.
        if (save) {
            cache.save();
        }
    }

    // Fills the table of Base64 payloads that a(int, long) decrypts on demand
    private static void initStrings() {
        // Any Throwable from key or cipher setup is rethrown unchanged through rethrow; thrown
        // from the static initializer, a non-Error surfaces as ExceptionInInitializerError and the
        // class fails to initialise.
        try {
            // Stored so the seed stays in the static field after initialisation.
            keySeed = -1431088001790027578L;
            // XOR with the same constant that a applies, giving the eight key bytes below.
            long key = keySeed ^ 0x1b8aecef465b33ceL;
            final Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            final SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            // Splits the long into eight big-endian bytes: shifting left by k*8 and then unsigned
            // right by 56 isolates byte k, so for 0x0102030405060708L, k = 2 gives 0x03.
            byte[] bc = new byte[]{
                    (byte) (key >>> 56), (byte) (key << 1 * 8 >>> 56), (byte) (key << 2 * 8 >>> 56), (byte) (key << 3 * 8 >>> 56),
                    (byte) (key << 4 * 8 >>> 56), (byte) (key << 5 * 8 >>> 56), (byte) (key << 6 * 8 >>> 56), (byte) (key << 7 * 8 >>> 56)
            };
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(bc)), new IvParameterSpec(new byte[8]));

            int count = 1;
            for (int i = 0; i < count; i++) {
                switch (i) {
                    case 0: {
                        // Slot numbers here must line up with the indexes that the constructor's
                        // decryptLinked calls pass through to a.
                        encryptedStrings[0] = TextVault.deobfuscate("", (byte) 52, 68);
                        encryptedStrings[1] = TextCodec.unmask("", (byte) 52, 69);
                        encryptedStrings[2] = CipherText.decode("", (byte) 52, 65);
                        encryptedStrings[3] = StringMask.reveal("", (byte) 52, 70);
                        encryptedStrings[4] = StringScrambler.decrypt("", (byte) 52, 66);
                        encryptedStrings[5] = ByteShuffler.deobfuscate("", (byte) 52, 68);
                        encryptedStrings[6] = CipherText.decrypt("", (byte) 52, 66);
                        encryptedStrings[7] = StringMask.decrypt("", (byte) 52, 66);
                        encryptedStrings[8] = StringMask.reveal("", (byte) 52, 70);
                        encryptedStrings[9] = StringScrambler.unmask("", (byte) 52, 69);
                        encryptedStrings[10] = KeyStream.deobfuscate("", (byte) 52, 68);
                        encryptedStrings[11] = XorTable.unscramble("", (byte) 52, 67);
                        encryptedStrings[12] = CharRotator.reveal("", (byte) 52, 70);
                        encryptedStrings[13] = SecretText.deobfuscate("", (byte) 52, 68);
                        encryptedStrings[14] = ByteShuffler.unmask("", (byte) 52, 69);
                        encryptedStrings[15] = HiddenText.unscramble("", (byte) 52, 67);
                        encryptedStrings[16] = TypeText.deobfuscate("", (byte) 52, 68);
                        encryptedStrings[17] = TextUnpacker.unscramble("", (byte) 52, 67);

                        break;
                    }
                    case 1: {
                        encryptedStrings[0] = CharRotator.unscramble("", (byte) 52, 67);
                        encryptedStrings[1] = ByteShuffler.decode("", (byte) 52, 65);
                        encryptedStrings[2] = EncodedText.unscramble("", (byte) 52, 67);
                        encryptedStrings[3] = SecretText.decode("", (byte) 52, 65);
                        encryptedStrings[4] = StringKeys.unscramble("", (byte) 52, 67);
                        encryptedStrings[5] = MaskedText.decrypt("", (byte) 52, 66);
                        encryptedStrings[6] = TextSeal.unscramble("", (byte) 52, 67);
                        encryptedStrings[7] = XorTable.deobfuscate("", (byte) 52, 68);
                        encryptedStrings[8] = SealedString.decrypt("", (byte) 52, 66);
                        encryptedStrings[9] = ObscuredText.deobfuscate("", (byte) 52, 68);
                        encryptedStrings[10] = PackedString.decrypt("", (byte) 52, 66);
                        encryptedStrings[11] = TextUnpacker.reveal("", (byte) 52, 70);
                        encryptedStrings[12] = EncodedText.decode("", (byte) 52, 65);
                        encryptedStrings[13] = StringScrambler.reveal("", (byte) 52, 70);
                        encryptedStrings[14] = StringMask.decode("", (byte) 52, 65);
                        encryptedStrings[15] = MaskedText.decrypt("", (byte) 52, 66);
                        encryptedStrings[16] = StringLock.decode("", (byte) 52, 65);
                        encryptedStrings[17] = StringLock.deobfuscate("", (byte) 52, 68);

                        break;
                    }
                    case 2: {
                        encryptedStrings[0] = ObscuredText.decrypt("", (byte) 52, 66);

                        break;
                    }
                    case 4: {
                        encryptedStrings[0] = SealedString.unscramble("", (byte) 52, 67);

                        break;
                    }
                }
            }

        } catch (Throwable t) { throw rethrow(t); }
    }

    // Named "a" because bootstrap() looks it up by that name
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is mixed with 0x2f and the initStrings constant before use, so changing
        // either constant changes the derived key for every slot.
        key = key ^ 0x2fL ^ 0x1b8aecef465b33ceL;

        // The key argument only matters on the first call for an index; later calls return the
        // cached text whatever key they pass. An index outside 0 to 17 throws
        // ArrayIndexOutOfBoundsException.
        String string = decryptedStrings[index];
        if (string == null) {
            final Cipher cipher;
            final SecretKeyFactory secretKeyFactory;
            try {
                // A fresh Cipher is made per miss because Cipher objects hold state between init
                // and doFinal.
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                // Setup failures become an unchecked exception whose message comes from the
                // helper.
                throw new RuntimeException(Descriptor.unscramble("", (byte) 42, 67));
            }
            // Same big-endian split as initStrings: byte 0 is the top eight bits of the mixed key.
            byte[] bytes = new byte[]{(byte) (key >>> 56), (byte) (key << 1 * 8 >>> 56), (byte) (key << 2 * 8 >>> 56), (byte) (key << 3 * 8 >>> 56), (byte) (key << 4 * 8 >>> 56), (byte) (key << 5 * 8 >>> 56), (byte) (key << 6 * 8 >>> 56), (byte) (key << 7 * 8 >>> 56)};
            // Each miss builds its own key from the caller's mixed value, so slots can use
            // different keys.
            cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(bytes)), new IvParameterSpec(new byte[8]));
            // Base64 is decoded, decrypted, then read as UTF-8; if decryption throws, the slot
            // stays null and the next call tries again.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        // Re-read from the array so a hit and a fresh decryption return the same way.
        return decryptedStrings[index];
    }

    /**
     * Has the (Lookup, String, MethodType)Object shape that bootstrapType describes, which
     * decryptLinked calls use to build their call sites.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String callSiteName, MethodType type) {
        try {
            // The descriptor is parsed with this class's loader so that any class names in it
            // resolve.
            MethodHandle mh = lookup.findStatic(Storage.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(TypeText.decode("", (byte) 119, 65), Storage.class.getClassLoader()));
            // asType adapts a's handle to the requested type; site() then checks that the result
            // equals decryptType(), (int, long)String. A MutableCallSite allows its target to be
            // replaced later.
            return new MutableCallSite(mh.asType(type));
        } catch (Exception ex) {
            // The message carries the call-site name and requested type, and the original
            // exception is kept as the cause.
            throw new RuntimeException(MessageCodec.unmask("", (byte) 119, 69) + callSiteName + MessageMask.deobfuscate("", (byte) 119, 68) + type.toString(), ex);
        }
    }

    /**
     * Generic type erasure turns the cast into a no-op, so a checked Throwable escapes without
     * being declared; the RuntimeException return type lets callers write throw rethrow(t) so the
     * compiler sees the path end.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Uses cell 0; decryptLinked1 to 17 use cells 2 to 18, because cell 1 holds the handle shared
     * by bootstrapHandle().
     */
    private static String decryptLinked0(int index, long key) {
        AtomicReferenceArray<CallSiteLinkage> cells = CallSiteLinkage.cells;
        CallSiteLinkage linkage = cells.get(0);
        if (linkage == null) {
            try {
                // The lookup passed in is this class's own, so the bootstrap can find the private
                // method a.
                linkage = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                // A LinkageError is cached like a success, so every later call rethrows the same
                // error from linkage.get() instead of linking again, as the JVM does for a failed
                // invokedynamic.
                linkage = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact call type (int, long)String; the int and long arguments
            // and the String cast provide it, and site() has already checked that the target has
            // that type.
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            // Anything a throws, checked or not, is rethrown unchanged through pass.
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Cached in cell 1 and shared by every decryptLinked helper, so the reflective lookup runs
     * only once per class.
     */
    private static MethodHandle bootstrapHandle() {
        AtomicReferenceArray<CallSiteLinkage> cells = CallSiteLinkage.cells;
        CallSiteLinkage linkage = cells.get(1);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(Storage.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective failures become the matching LinkageError so they can be cached and
                // rethrown like any other link failure.
                linkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(1, null, error);
            }
        }
        // Returns the cached handle or throws the cached error, so a broken lookup fails the same
        // way on every call.
        return (MethodHandle) linkage.get();
    }

    /**
     * Standard bootstrap shape: caller lookup, call-site name and requested type in, call site
     * returned as Object.
     */
    private static MethodType bootstrapType() {
        Class[] parameters = new Class[3];
        parameters[0] = MethodHandles.Lookup.class;
        parameters[1] = String.class;
        parameters[2] = MethodType.class;
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Matches a's parameters and return type, and is the exact type that every invokeExact call
     * here relies on.
     */
    private static MethodType decryptType() {
        Class[] parameters = new Class[2];
        parameters[0] = Integer.TYPE;
        parameters[1] = Long.TYPE;
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same link-then-invoke pattern as decryptLinked0, with cell 2; its text is the message logged
     * when the plugin folder can't be created.
     */
    private static String decryptLinked1(int index, long key) {
        AtomicReferenceArray<CallSiteLinkage> cells = CallSiteLinkage.cells;
        CallSiteLinkage linkage = cells.get(2);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Cell 3; its result names the subfolder that holds the store file.
     */
    private static String decryptLinked2(int index, long key) {
        AtomicReferenceArray<CallSiteLinkage> cells = CallSiteLinkage.cells;
        CallSiteLinkage linkage = cells.get(3);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Cell 4; supplies the message logged when that subfolder can't be created.
     */
    private static String decryptLinked3(int index, long key) {
        AtomicReferenceArray<CallSiteLinkage> cells = CallSiteLinkage.cells;
        CallSiteLinkage linkage = cells.get(4);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Cell 5; its result is appended to the lowercased plugin name to form the store file name.
     */
    private static String decryptLinked4(int index, long key) {
        AtomicReferenceArray<CallSiteLinkage> cells = CallSiteLinkage.cells;
        CallSiteLinkage linkage = cells.get(5);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Cell 6; its text is the first legacy key whose presence triggers a move.
     */
    private static String decryptLinked5(int index, long key) {
        AtomicReferenceArray<CallSiteLinkage> cells = CallSiteLinkage.cells;
        CallSiteLinkage linkage = cells.get(6);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String decryptLinked6(int index, long key) {
        AtomicReferenceArray<CallSiteLinkage> cells = CallSiteLinkage.cells;
        CallSiteLinkage linkage = cells.get(7);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Cell 8; reads the value that is copied to the new key during the first move.
     */
    private static String decryptLinked7(int index, long key) {
        AtomicReferenceArray<CallSiteLinkage> cells = CallSiteLinkage.cells;
        CallSiteLinkage linkage = cells.get(8);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(8, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String decryptLinked8(int index, long key) {
        AtomicReferenceArray<CallSiteLinkage> cells = CallSiteLinkage.cells;
        CallSiteLinkage linkage = cells.get(9);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(9, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Cell 10; its text is the second legacy key checked.
     */
    private static String decryptLinked9(int index, long key) {
        AtomicReferenceArray<CallSiteLinkage> cells = CallSiteLinkage.cells;
        CallSiteLinkage linkage = cells.get(10);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(10, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String decryptLinked10(int index, long key) {
        AtomicReferenceArray<CallSiteLinkage> cells = CallSiteLinkage.cells;
        CallSiteLinkage linkage = cells.get(11);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(11, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String decryptLinked11(int index, long key) {
        AtomicReferenceArray<CallSiteLinkage> cells = CallSiteLinkage.cells;
        CallSiteLinkage linkage = cells.get(12);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(12, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String decryptLinked12(int index, long key) {
        AtomicReferenceArray<CallSiteLinkage> cells = CallSiteLinkage.cells;
        CallSiteLinkage linkage = cells.get(13);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(13, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(13, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Cell 14; its text names the entry that holds the legacy state string.
     */
    private static String decryptLinked13(int index, long key) {
        AtomicReferenceArray<CallSiteLinkage> cells = CallSiteLinkage.cells;
        CallSiteLinkage linkage = cells.get(14);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(14, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(14, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Cell 15; its text is compared only after the hash label matches.
     */
    private static String decryptLinked14(int index, long key) {
        AtomicReferenceArray<CallSiteLinkage> cells = CallSiteLinkage.cells;
        CallSiteLinkage linkage = cells.get(15);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(15, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(15, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String decryptLinked15(int index, long key) {
        AtomicReferenceArray<CallSiteLinkage> cells = CallSiteLinkage.cells;
        CallSiteLinkage linkage = cells.get(16);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(16, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(16, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Cell 17; keys the byte written for the ACTIVE state.
     */
    private static String decryptLinked16(int index, long key) {
        AtomicReferenceArray<CallSiteLinkage> cells = CallSiteLinkage.cells;
        CallSiteLinkage linkage = cells.get(17);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(17, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(17, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Cell 18, the last of the 19 cells, gives the key for the INACTIVE byte.
     */
    private static String decryptLinked17(int index, long key) {
        AtomicReferenceArray<CallSiteLinkage> cells = CallSiteLinkage.cells;
        CallSiteLinkage linkage = cells.get(18);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(18, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(18, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Immutable record of one link attempt: exactly one of value or error is meant to be set, and
     * get() hands back the value or throws the error.
     */
    private static final class CallSiteLinkage {
        /**
         * 19 slots: 0 for decryptLinked0, 1 for bootstrapHandle, 2 to 18 for decryptLinked1 to 17;
         * a null slot means the link hasn't been tried yet.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(19);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet stores only the first result for a slot; racing threads that built their
         * own results all get back the stored one from cells.get.
         */
        static CallSiteLinkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
            return cells.get(index);
        }

        /**
         * Throwing the stored error on each call keeps a failed link failing the same way every
         * time.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Follows JVM invokedynamic linkage rules: the bootstrap result must be a CallSite whose
         * target type equals the requested type in arguments[2].
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object result = bootstrap.invokeWithArguments(arguments);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // This check is what makes the later invokeExact calls on the target type-correct.
                if (!((CallSite) result).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error error) {
                // Errors, including LinkageError, pass through unchanged so the callers' catch
                // blocks can cache them.
                throw error;
            } catch (Throwable throwable) {
                // Any other Throwable is wrapped in BootstrapMethodError, which is itself a
                // LinkageError.
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Links a constant value instead of a call site: the bootstrap result is passed through an
         * identity handle for the class in arguments[2].
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // The bootstrap must take at least a Lookup plus one more argument, with the
                // Lookup first.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // invoke (not invokeExact) converts the result to that class, so an incompatible
                // result throws and ends up wrapped in BootstrapMethodError.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException source) {
            // A LinkageError cause is returned as it is rather than wrapped again.
            if (source.getCause() instanceof LinkageError) {
                return (LinkageError) source.getCause();
            }
            // Starts from IncompatibleClassChangeError; each later instanceof check replaces it
            // with a more specific error, so NoSuchMethodException becomes NoSuchMethodError.
            LinkageError error = new IncompatibleClassChangeError(source.getMessage());
            if (source instanceof IllegalAccessException) {
                error = new IllegalAccessError(source.getMessage());
            }
            if (source instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(source.getMessage());
            }
            if (source instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(source.getMessage());
            }
            // The cause is the source's own cause when present, otherwise the source itself, so
            // the original detail is kept.
            error.initCause(source.getCause() == null ? source : source.getCause());
            return error;
        }

        /**
         * Same erasure trick as rethrow, used by the decryptLinked helpers to pass on whatever the
         * call-site target throws.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
