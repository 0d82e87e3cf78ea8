/*
 * Sets up a plugin's on-disk key-value store and keeps its entries current, taking the storage
 * folder name, file suffix, log messages and store keys from strings decrypted at run time. The
 * constructor builds the settings helper, creates the data and storage folders, opens a
 * PersistentStore for the platform, moves two legacy keys, turns a stored text value into a
 * ChallengeStage ordinal and saves only if one of those steps changed something. Each decryptLinkN
 * method links a call site once through a bootstrap method, keeps it in a CallSiteLinkage cell,
 * then calls method a, which DES-decrypts one slot of encryptedStrings and caches the result. The
 * static initializer fills encryptedStrings before any decryptLinkN call can run.
 */
package com.prisarel.antibot;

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

/**
 * Holds the settings helper and the store; fileStore stays null when a folder cannot be created,
 * so callers of getFileStore must be ready for null.
 */
public class SecretStore {

    private final JarUpdater settings;
    /**
     * Not final because the constructor can return before assigning it.
     */
    private PersistentStore fileStore;

    public SecretStore(PluginDelegate<?> plugin) {
        // Built before any folder check, so getSettings works even when store setup fails later in
        // the constructor.
        settings = new JarUpdater(plugin);

        File dataFolder = plugin.getDataFolder();
        // The exists check comes first because mkdirs also returns false for a folder that already
        // exists, which would log a false error.
        if (!dataFolder.exists() && !dataFolder.mkdirs()) {
            // Logs and returns without throwing, leaving fileStore null; nothing after this point
            // runs.
            Logger2.error(decryptLink0(command, stringSeedB ^ firstFontNameKey));
            return;
        }

        // The storage subfolder lives inside the data folder; its name comes from slot 1 of the
        // string table, and its creation fails the same way as the data folder's.
        File storageFolder = new File(dataFolder, decryptLink1(errorMessageIndex, firstFontSize ^ commandMapKey));
        if (!storageFolder.exists() && !storageFolder.mkdirs()) {
            Logger2.error(decryptLink2(commandMapKeyLow, inputOffset));
            return;
        }

        String platformIdentifier = plugin.getIdentifier();
        // Locale.ENGLISH keeps the lowercase file name the same on every default locale, for
        // example a Turkish locale would otherwise lowercase 'I' to a dotless i; the index
        // argument is 3 & 0xFFFFFFFF, which is 3.
        File grandmaFile = new File(storageFolder, platformIdentifier.toLowerCase(Locale.ENGLISH) + decryptLink3(decryptedCacheSize & encryptedTableSize2, aliasSeparatorIndex));
        fileStore = new PersistentStore(platformIdentifier, grandmaFile);

        // Moves legacy entries to their new keys
        boolean save = aliasSeparatorKeyA != 0;
        // save starts false because aliasSeparatorKeyA is 0; the bytes are copied to the new key
        // before the old key is removed, since removing first would lose the value.
        if (fileStore.containsKey(decryptLink4(aliasSeparatorKeyB, aliasPrefixIndex ^ aliasPrefixKeyA))) {
            fileStore.putBytes(decryptLink5(aliasPrefixKeyB & codeSeedBits, loopStart), fileStore.getBytes(decryptLink6(asyncFlag, ctorParamCount)));
            fileStore.remove(decryptLink7(commandNameIndex & imageWidth, ctorArgCount));
            // imageType is 1, so save becomes true; every later assignment to save also uses a
            // field holding 1, so once raised the flag stays true.
            save = imageType != 0;
        }
        // Second legacy move, same copy-then-remove order as above; it runs independently, so
        // either, both or neither move can happen.
        if (fileStore.containsKey(decryptLink8(clearX, clearY ^ clearWidth))) {
            fileStore.putBytes(decryptLink9(clearHeight, drawX ^ drawY), fileStore.getBytes(decryptLink10(readyWhenPending, encryptedTableSize)));
            fileStore.remove(decryptLink11(wrapIndex & resetIndex, codeBaseA));
            save = codeBaseB != 0;
        }

        // Converts the stored string value into a stage ordinal
        String pathToEEncryptionKeyType = fileStore.getString(decryptLink12(codeExpOffsetA, codeBaseC));
        // A null value means nothing is stored under that key, so no conversion happens and save
        // keeps its earlier value.
        if (pathToEEncryptionKeyType != null) {
            // stage starts at -1 (codeExpOffsetB is 0xFFFFFFFF), which matches no case in the
            // second switch, so an unrecognised string writes nothing.
            int stage = codeExpOffsetB;
            // Switching on hashCode and then checking equals means a different string that shares
            // the hash still fails equals and leaves stage at -1.
            switch (pathToEEncryptionKeyType.hashCode()) {
                case -892499141:
                    if (pathToEEncryptionKeyType.equals(decryptLink13(runnableLoopStart, imageKeyA))) {
                        // imageKeyB is 0, which selects the PRIMARY branch below.
                        stage = imageKeyB;
                    }
                    break;
                case -224813765:
                    if (pathToEEncryptionKeyType.equals(decryptLink14(bufferSizeA & bufferSizeB, sumSeedA))) {
                        // sumSeedB is 1, which selects the SECONDARY branch below.
                        stage = sumSeedB;
                    }
                    break;
                default:
                    break;
            }
            switch (stage) {
                case 0:
                    // The stage is written as the byte value of the enum ordinal, so reordering
                    // the ChallengeStage constants would change what existing files mean.
                    fileStore.putByte(decryptLink15(sumSeedC, bufferLoopStart), (byte) ChallengeStage.PRIMARY.ordinal());
                    save = messageKeyA != 0;
                    break;
                case 1:
                    // Same write as case 0 but with the SECONDARY ordinal; messageMaskA is 1, so
                    // save becomes true.
                    fileStore.putByte(decryptLink16(keyMixA, messageKeyC ^ messageKeyD), (byte) ChallengeStage.SECONDARY.ordinal());
                    save = messageMaskA != 0;
                    break;
                default:
                    break;
            }
        }

        // The file is written only when a move or a stage conversion changed the store.
        if (save) {
            fileStore.save();
        }
    }

    public JarUpdater getSettings() {
        return settings;
    }

    /**
     * Returns null when the constructor stopped early because a folder could not be created.
     */
    public PersistentStore getFileStore() {
        return fileStore;
    }

    /**
     * Each decryptLinkN call takes an int slot index and a long seed built from these fields; the
     * indices work out to 0 through 16 in order, for example 3 & 0xFFFFFFFF gives 3 for
     * decryptLink3, so decryptLinkN reads slot N. Static initializers run in source order, so all
     * of these and both arrays exist before the static block below runs.
     */
    private static int command = 0x00000000;
    private static long stringSeedB = Long.reverse(-1693715424070208270L);
    private static long firstFontNameKey = Long.reverse(8791026472627208192L);
    private static int errorMessageIndex = 0x00000001;
    private static long firstFontSize = Long.reverse(-1693715424070208270L);
    private static long commandMapKey = Long.reverse(8791026472627208192L);
    private static int commandMapKeyLow = 0x00000002;
    private static long inputOffset = Long.reverse(-7890668511332010766L);
    private static int decryptedCacheSize = 0x00000003;
    private static int encryptedTableSize2 = 0xFFFFFFFF;
    private static long aliasSeparatorIndex = Long.reverse(-7890668511332010766L);
    private static int aliasSeparatorKeyA = 0x00000000;
    private static int aliasSeparatorKeyB = 0x00000004;
    private static long aliasPrefixIndex = Long.reverse(-1693715424070208270L);
    private static long aliasPrefixKeyA = Long.reverse(8791026472627208192L);
    private static int aliasPrefixKeyB = 0x00000005;
    private static int codeSeedBits = 0xFFFFFFFF;
    private static long loopStart = Long.reverse(-7890668511332010766L);
    private static int asyncFlag = 0x00000006;
    private static long ctorParamCount = Long.reverse(-7890668511332010766L);
    private static int commandNameIndex = 0x00000007;
    private static int imageWidth = 0xFFFFFFFF;
    private static long ctorArgCount = Long.reverse(-7890668511332010766L);
    private static int imageType = 0x00000001;
    private static int clearX = 0x00000008;
    private static long clearY = Long.reverse(-1693715424070208270L);
    private static long clearWidth = Long.reverse(8791026472627208192L);
    private static int clearHeight = 0x00000009;
    private static long drawX = Long.reverse(-1693715424070208270L);
    private static long drawY = Long.reverse(8791026472627208192L);
    private static int readyWhenPending = 0x0000000A;
    private static long encryptedTableSize = Long.reverse(-7890668511332010766L);
    private static int wrapIndex = 0x0000000B;
    private static int resetIndex = 0xFFFFFFFF;
    private static long codeBaseA = Long.reverse(-7890668511332010766L);
    private static int codeBaseB = 0x00000001;
    private static int codeExpOffsetA = 0x0000000C;
    private static long codeBaseC = Long.reverse(-7890668511332010766L);
    private static int codeExpOffsetB = 0xFFFFFFFF;
    private static int runnableLoopStart = 0x0000000D;
    private static long imageKeyA = Long.reverse(-7890668511332010766L);
    private static int imageKeyB = 0x00000000;
    private static int bufferSizeA = 0x0000000E;
    private static int bufferSizeB = 0xFFFFFFFF;
    private static long sumSeedA = Long.reverse(-7890668511332010766L);
    private static int sumSeedB = 0x00000001;
    private static int sumSeedC = 0x0000000F;
    private static long bufferLoopStart = Long.reverse(-7890668511332010766L);
    private static int messageKeyA = 0x00000001;
    private static int keyMixA = 0x00000010;
    private static long messageKeyC = Long.reverse(-1693715424070208270L);
    private static long messageKeyD = Long.reverse(8791026472627208192L);
    private static int messageMaskA = 0x00000001;
    /**
     * 17 slots, matching the highest index used (16) plus one; a larger index would throw
     * ArrayIndexOutOfBoundsException in a.
     */
    private static int decryptedStringCount = 0x00000011;
    /**
     * Decryption cache: a null slot means that string has not been decrypted yet.
     */
    private static String[] decryptedStrings = new String[decryptedStringCount];
    private static int encryptedStringCount = 0x00000011;
    /**
     * Base64 ciphertexts, one per slot, read by a on a cache miss.
     */
    private static String[] encryptedStrings = new String[encryptedStringCount];
    private static long cipherSeed;

    static {
        // Runs after the field initializers above, so encryptedStrings is already allocated when
        // initEncryptedStrings writes into it.
        initEncryptedStrings();
    }

    /**
     * Prepares a DES cipher from cipherSeed and fills encryptedStrings; any failure escapes
     * through rethrow and fails class initialization.
     */
    private static void initEncryptedStrings() {
        try {
            cipherSeed = 5705934996257996311L;
            // The key material is cipherSeed XOR a fixed constant; a uses the same constant, so
            // both derive keys the same way.
            long lb = cipherSeed ^ 0x6A45C2188BA26857L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] ab = new byte[8];
            // The 8 key bytes are taken most significant first: shifting left by i*8 and then
            // right by 56 isolates byte i, so lb = 0x0102030405060708 gives ab = {1, 2, 3, 4, 5,
            // 6, 7, 8}.
            ab[0] = (byte) (lb >>> 56);
            for (int i = 1; i < 8; i++) {
                ab[i] = (byte) ((lb << (i * 8)) >>> 56);
            }
            // An all-zero 8-byte IV, matching the DES block size; a uses the same IV, so both
            // paths decrypt alike.
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(ab)), new IvParameterSpec(new byte[8]));
            for (int c = 0; c < 1; c++) {
                switch (c) {
                    case 0:
                        // Each slot is filled from a decode method on another class; slot N is the
                        // one decryptLinkN reads through a.
                        encryptedStrings[0] = CipherMessages.decodeEpsilon("", (byte) 49, 69);
                        encryptedStrings[1] = ErrorTextTable.decodeEpsilon("", (byte) 49, 69);
                        encryptedStrings[2] = AlertText.decodeZeta("", (byte) 49, 70);
                        encryptedStrings[3] = CipherMessages.decodeZeta("", (byte) 49, 70);
                        encryptedStrings[4] = HintText.decodeBeta("", (byte) 49, 66);
                        encryptedStrings[5] = DescriptorStrings.decodeZeta("", (byte) 49, 70);
                        encryptedStrings[6] = EncodedTextD.decodeDelta("", (byte) 49, 68);
                        encryptedStrings[7] = EncodedTextI.decodeAlpha("", (byte) 49, 65);
                        encryptedStrings[8] = ProtocolStrings.decodeGamma("", (byte) 49, 67);
                        encryptedStrings[9] = EncodedTextI.decodeAlpha("", (byte) 49, 65);
                        encryptedStrings[10] = EncodedTextL.decodeAlpha("", (byte) 49, 65);
                        encryptedStrings[11] = EncodedTextJ.decodeDelta("", (byte) 49, 68);
                        encryptedStrings[12] = ReasonMessages.decodeAlpha("", (byte) 49, 65);
                        encryptedStrings[13] = DetailText.decodeGamma("", (byte) 49, 67);
                        encryptedStrings[14] = DescriptorStrings.decodeBeta("", (byte) 49, 66);
                        encryptedStrings[15] = EncodedTextJ.decodeBeta("", (byte) 49, 66);
                        encryptedStrings[16] = EncodedTextD.decodeDelta("", (byte) 49, 68);
                        break;
                    case 1:
                        encryptedStrings[0] = MessageBundleEight.decodeEpsilon("", (byte) 49, 69);
                        encryptedStrings[1] = EncodedTextN.decodeEpsilon("", (byte) 49, 69);
                        encryptedStrings[2] = FooterText.decodeBeta("", (byte) 49, 66);
                        encryptedStrings[3] = AlertText.decodeZeta("", (byte) 49, 70);
                        encryptedStrings[4] = EncodedTextL.decodeBeta("", (byte) 49, 66);
                        encryptedStrings[5] = CipherMessages.decodeBeta("", (byte) 49, 66);
                        encryptedStrings[6] = ErrorTextTable.decodeDelta("", (byte) 49, 68);
                        encryptedStrings[7] = EncodedTextI.decodeAlpha("", (byte) 49, 65);
                        encryptedStrings[8] = EncodedTextO.decodeZeta("", (byte) 49, 70);
                        encryptedStrings[9] = EncodedTextE.decodeZeta("", (byte) 49, 70);
                        encryptedStrings[10] = DescriptorStrings.decodeAlpha("", (byte) 49, 65);
                        encryptedStrings[11] = MessageBundleFour.decodeAlpha("", (byte) 49, 65);
                        encryptedStrings[12] = EncodedTextA.decodeAlpha("", (byte) 49, 65);
                        encryptedStrings[13] = EncodedTextD.decodeAlpha("", (byte) 49, 65);
                        encryptedStrings[14] = EncodedTextL.decodeEpsilon("", (byte) 49, 69);
                        encryptedStrings[15] = MessageBundleSeven.decodeEpsilon("", (byte) 49, 69);
                        encryptedStrings[16] = ErrorText.decodeGamma("", (byte) 49, 67);
                        break;
                    case 2:
                        encryptedStrings[0] = CipherStrings.decodeEpsilon("", (byte) 49, 69);
                        break;
                    case 4:
                        encryptedStrings[0] = CipherMessages.decodeAlpha("", (byte) 49, 65);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable t) {
            // The original throwable is rethrown unchanged; thrown from a static initializer, it
            // makes class initialization fail, and later uses of SecretStore in the same class
            // loader fail with NoClassDefFoundError.
            throw rethrow(t);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    // Bootstrap that binds each string call site to the static method "a"
    private static Object createBootstrapCallSite(
            MethodHandles.Lookup caller,
            String name,
            MethodType type
    ) {
        try {
            Class<?> hostClass = SecretStore.class;
            // asType adapts the found handle to the type the call site asked for; link later
            // checks that the target's type equals that requested type.
            MethodHandle handle = caller.findStatic(
                    hostClass,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(EncodedTextF.decodeGamma("", (byte) 112, 67), hostClass.getClassLoader())
            ).asType(type);
            // A MutableCallSite allows its target to be replaced later; the shown code only reads
            // the target through getTarget.
            return new MutableCallSite(handle);
        } catch (Exception e) {
            // The error message includes the requested name and type, and the lookup failure stays
            // attached as the cause.
            throw new RuntimeException(CipherStrings.decodeAlpha("", (byte) 112, 65) + name + AlertText.decodeBeta("", (byte) 112, 66) + type.toString(), e);
        }
    }

    // Looked up by name from the bootstrap method; decrypts and caches a string
    private static String a(int id, long magic) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key is derived like initEncryptedStrings' key, with an extra XOR of 0x5E, so a magic
        // of cipherSeed ^ 0x5E yields the same key bytes.
        long lb = magic ^ 0x5EL ^ 0x6A45C2188BA26857L;
        // On a hit the cached string is returned and magic is ignored, so whatever seed the first
        // successful call used decides the text for that slot.
        if (decryptedStrings[id] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                // A new Cipher and key factory are made on each miss, so no Cipher object is
                // shared between calls.
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                // Failure to get the algorithms becomes a RuntimeException with no cause attached.
                throw new RuntimeException(EncodedTextM.decodeDelta("", (byte) 87, 68));
            }
            byte[] ab = new byte[8];
            ab[0] = (byte) (lb >>> 56);
            for (int i = 1; i < 8; i++) {
                ab[i] = (byte) ((lb << (i * 8)) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(ab)), new IvParameterSpec(new byte[8]));
            // Base64 decode, then decrypt, then UTF-8; if doFinal throws, for example a
            // BadPaddingException from a wrong key, the slot stays null and the next call tries
            // again.
            decryptedStrings[id] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[id])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[id];
    }

    /**
     * Links its call site lazily on the first call and reuses it afterwards; it uses cell 0, while
     * cell 1 holds the shared bootstrap handle.
     */
    private static String decryptLink0(int index, long seed) {
        // A non-null cell holds either a linked call site or a stored error, so linking is
        // attempted at most once per cell.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(0);
        if (linkage == null) {
            try {
                // link receives the lookup, an empty name and the (int, long) to String type, and
                // rejects any call site whose target type differs from that type.
                linkage = CallSiteLinkage.keep(0, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                // The LinkageError is stored, so every later call rethrows the same error through
                // get instead of linking again.
                linkage = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the call's static type to be exactly (int, long) to String, which
            // is why the result is cast to String; without the cast the call would fail with
            // WrongMethodTypeException.
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, seed);
        } catch (final Throwable t) {
            // Passes the throwable on unchanged, including the checked exceptions that a declares.
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * The bootstrap handle is looked up once into cell 1 and shared by every decryptLinkN method.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(1,
                        MethodHandles.lookup().findStatic(SecretStore.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                // A reflective failure is turned into a LinkageError by failure so the cell can
                // store it.
                linkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(1, null, error);
            }
        }
        // get throws the stored error if the lookup failed, so each decryptLinkN that needs the
        // handle fails with the same error.
        return (MethodHandle) linkage.get();
    }

    /**
     * Matches createBootstrapCallSite's parameters (Lookup, String, MethodType) and its Object
     * return.
     */
    private static MethodType bootstrapType() {
        final Class<?>[] parameterTypes = new Class<?>[]{
                MethodHandles.Lookup.class,
                String.class,
                MethodType.class
        };
        return MethodType.methodType(Object.class, parameterTypes);
    }

    /**
     * Matches a's signature of (int, long) returning String; the call sites in decryptLinkN depend
     * on exactly this type.
     */
    private static MethodType decryptType() {
        final Class<?>[] parameterTypes = new Class<?>[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, parameterTypes);
    }

    /**
     * Same pattern as decryptLink0; from decryptLink1 on, decryptLinkN uses cell N + 1 because
     * cell 1 is taken by the bootstrap handle.
     */
    private static String decryptLink1(int index, long seed) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(2, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, seed);
        } catch (final Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 3; used for the message logged when the storage folder cannot be created.
     */
    private static String decryptLink2(int index, long seed) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(3, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, seed);
        } catch (final Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String decryptLink3(int index, long seed) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(4, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, seed);
        } catch (final Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 5; supplies the first legacy key checked in the constructor.
     */
    private static String decryptLink4(int index, long seed) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(5, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, seed);
        } catch (final Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String decryptLink5(int index, long seed) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(6, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, seed);
        } catch (final Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String decryptLink6(int index, long seed) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(7);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(7, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, seed);
        } catch (final Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String decryptLink7(int index, long seed) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(8);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(8, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, seed);
        } catch (final Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 9; supplies the second legacy key checked in the constructor.
     */
    private static String decryptLink8(int index, long seed) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(9);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(9, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, seed);
        } catch (final Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String decryptLink9(int index, long seed) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(10);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(10, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, seed);
        } catch (final Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String decryptLink10(int index, long seed) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(11);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(11, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, seed);
        } catch (final Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String decryptLink11(int index, long seed) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(12);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(12, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, seed);
        } catch (final Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 13; supplies the key whose string value is turned into a stage ordinal.
     */
    private static String decryptLink12(int index, long seed) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(13);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(13, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(13, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, seed);
        } catch (final Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String decryptLink13(int index, long seed) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(14);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(14, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(14, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, seed);
        } catch (final Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String decryptLink14(int index, long seed) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(15);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(15, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(15, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, seed);
        } catch (final Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 16; supplies the key that receives the PRIMARY ordinal.
     */
    private static String decryptLink15(int index, long seed) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(16);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(16, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(16, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, seed);
        } catch (final Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 17, the last of the 18 cells.
     */
    private static String decryptLink16(int index, long seed) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(17);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(17, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(17, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, seed);
        } catch (final Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Remembers, per cell, either a linked value or the LinkageError raised while linking, so each
     * link is tried once and its outcome is replayed.
     */
    private static final class CallSiteLinkage {

        /**
         * 18 cells: 0 for decryptLink0, 1 for the bootstrap handle and 2 to 17 for decryptLink1 to
         * decryptLink16.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells =
                new AtomicReferenceArray<>(18);

        final Object value;

        final LinkageError error;

        CallSiteLinkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet lets only the first writer fill a cell; reading the cell back afterwards
         * means a thread that lost the race uses the winner's entry, so all threads share one call
         * site.
         */
        static CallSiteLinkage keep(final int index, final Object value, final LinkageError error) {
            cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
            return cells.get(index);
        }

        /**
         * Replays a stored linking failure on each call instead of returning a value.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Runs the bootstrap with args spread as (lookup, name, type) and checks what comes back.
         */
        static Object link(final MethodHandle bootstrap, final Object... args) {
            try {
                final Object candidate = bootstrap.invokeWithArguments(args);
                if (!(candidate instanceof CallSite)) {
                    // A result that is not a CallSite is rejected; the catch below wraps the
                    // exception in a BootstrapMethodError.
                    throw new ClassCastException();
                }
                // args[2] is the requested MethodType; a target of any other type is rejected the
                // same way.
                if (!((CallSite) candidate).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return candidate;
            } catch (final Error e) {
                throw e;
            } catch (final Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Runs a bootstrap that must take at least two parameters with a Lookup first, then passes
         * its result through an identity handle for the Class in args[2], which converts it to
         * that type or fails.
         */
        static Object constant(final MethodHandle bootstrap, final Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2])
                        .invoke(bootstrap.invokeWithArguments(args));
            } catch (final Error e) {
                throw e;
            } catch (final Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Maps a reflective exception to the matching LinkageError: an existing LinkageError cause
         * is returned as is, otherwise access, method and field failures get their own error types
         * and anything else becomes IncompatibleClassChangeError.
         */
        static LinkageError failure(final ReflectiveOperationException error) {
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError) error.getCause();
            }
            LinkageError result = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) {
                result = new IllegalAccessError(error.getMessage());
            }
            if (error instanceof NoSuchMethodException) {
                result = new NoSuchMethodError(error.getMessage());
            }
            if (error instanceof NoSuchFieldException) {
                result = new NoSuchFieldError(error.getMessage());
            }
            // The new error gets the original cause when there is one, otherwise the reflective
            // exception itself.
            result.initCause(error.getCause() != null ? error.getCause() : error);
            return result;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
            throw (T) t;
        }
    }

}
