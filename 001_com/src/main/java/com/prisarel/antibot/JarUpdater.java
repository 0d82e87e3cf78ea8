/*
 * Downloads a plugin update into a file under the plugin's data folder, and on a later call checks
 * it against a configured checksum and registers a shutdown hook that swaps it in for the running
 * jar. applyUpdate schedules the download on the context's channel and guards it with the
 * instance's running flag, which install reads so it skips work while a download is in flight.
 * Every log text, file name part and command word comes from a 39-slot encrypted table, read
 * through per-site cached call sites that Linkage and the bootstrap method build. The static
 * initializer must fill that table before any of those sites can resolve.
 */
package com.prisarel.antibot;

import java.io.File;
import java.io.IOException;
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
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Consumer;

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Each instance serves one plugin context, while the string tables and link cells are static and
 * shared by all instances.
 */
public class JarUpdater {

    /**
     * Integer.reverse moves bit 31 to bit 0, so this is 1; applyUpdate compares it with zero and
     * writes true into the running flag.
     */
    private static int markRunning = Integer.reverse(Integer.MIN_VALUE);
    /**
     * ~12+1 is -12, and Java keeps only the low five bits of an int shift distance, so the left
     * shift is by 20; 4096>>>12 is 1 and 4096<<20 overflows to 0, giving 1, so a caller that finds
     * the updater busy is told true.
     */
    private static int alreadyRunningResult = (4096 >>> 12 | 4096 << ~12 + 1) & ~0;
    /**
     * Evaluates to 1, so the first argument to the channel's schedule call is true.
     */
    private static int downloadAsync = Integer.reverse(Integer.MIN_VALUE);
    /**
     * Table slot of the busy message; reversing 0 gives slot 0. Each ...Key field is XORed with
     * its ...KeyMix partner at the call site when one exists, and the result is what reaches the
     * string resolver.
     */
    private static int busyMessageIndex = Integer.reverse(0);
    private static long busyMessageKey = Long.reverse(-4131404984101311102L);
    private static long busyMessageKeyMix = Long.reverse(7782220156096217088L);
    /**
     * Reversing the sign bit gives 1, the second table slot; the matching mask is ANDed in at the
     * call site.
     */
    private static int tempFolderIndex = Integer.reverse(Integer.MIN_VALUE);
    /**
     * A shift by 67 acts as a shift by 3, and -67 acts as 29, so this rotates -1; any rotation of
     * all one bits is -1, so ANDing an index with this mask changes nothing.
     */
    private static int tempFolderMask = (-1 >>> 67 | -1 << ~67 + 1) & ~0;
    private static long tempFolderKey = Long.reverse(-6149017617163293310L);
    /**
     * 101 masks to 5 and -101 to 27: 64>>>5 is 2 and 64<<27 overflows to 0, so this index is 2.
     */
    private static int tempSuffixIndex = 64 >>> 101 | 64 << -101;
    private static long tempSuffixKey = Long.reverse(-6149017617163293310L);
    /**
     * Rotates 48 right by 4 (100 masks to 4), giving 3.
     */
    private static int installDisabledIndex = (48 >>> 100 | 48 << -100) & ~0;
    /**
     * Reversing -1 leaves -1, so this mask keeps every bit of the index.
     */
    private static int installDisabledMask = Integer.reverse(-1);
    private static long installDisabledKey = Long.reverse(-6149017617163293310L);
    /**
     * Reversing 2^29 moves its single bit to position 2, giving slot 4.
     */
    private static int hashFailedIndex = Integer.reverse(536870912);
    private static long hashFailedKey = Long.reverse(-4131404984101311102L);
    private static long hashFailedKeyMix = Long.reverse(7782220156096217088L);
    /**
     * 69 masks to 5; 160>>>5 is 5 and the left part overflows, so slot 5.
     */
    private static int hashMismatchPrefixIndex = (160 >>> 69 | 160 << -69) & ~0;
    private static int hashMismatchPrefixMask = Integer.reverse(-1);
    private static long hashMismatchPrefixKey = Long.reverse(-6149017617163293310L);
    /**
     * 0x60000000 has bits 30 and 29 set; reversing puts them at bits 1 and 2, giving 6.
     */
    private static int hashMismatchInfixIndex = Integer.reverse(1610612736);
    private static int hashMismatchInfixMask = Integer.reverse(-1);
    private static long hashMismatchInfixKey = Long.reverse(-6149017617163293310L);
    /**
     * 0xE0000000 reverses to bits 0 to 2, giving 7, so the three parts of the checksum mismatch
     * message sit in slots 5, 6 and 7.
     */
    private static int hashMismatchSuffixIndex = Integer.reverse(-536870912);
    private static long hashMismatchSuffixKey = Long.reverse(-4131404984101311102L);
    private static long hashMismatchSuffixKeyMix = Long.reverse(7782220156096217088L);
    /**
     * Rotating 64 right by 3 gives 8.
     */
    private static int jarNameSeparatorIndex = (64 >>> 3 | 64 << ~3 + 1) & ~0;
    private static long jarNameSeparatorKey = Long.reverse(-6149017617163293310L);
    /**
     * 237 masks to 13, and 73728 is 9 times 2^13, so this is 9.
     */
    private static int jarNameExtensionIndex = 73728 >>> 237 | 73728 << -237;
    private static int jarNameExtensionMask = Integer.reverse(-1);
    private static long jarNameExtensionKey = Long.reverse(-6149017617163293310L);
    /**
     * 80 masks to 16, and 655360 is 10 times 2^16, so slot 10; the alternate name parts are used
     * only when the first jar name equals the running jar's name.
     */
    private static int altJarNameSeparatorIndex = (655360 >>> 80 | 655360 << -80) & ~0;
    private static long altJarNameSeparatorKey = Long.reverse(-6149017617163293310L);
    /**
     * 0x60000001 rotated right by 29 gives 3 from the high bits and 8 from the low bit, so slot
     * 11.
     */
    private static int altJarNameExtensionIndex = (1610612737 >>> 93 | 1610612737 << -93) & ~0;
    private static long altJarNameExtensionKey = Long.reverse(-6149017617163293310L);
    /**
     * 42 masks to 10, and 12288 is 12 times 1024, so the system property name sits in slot 12.
     */
    private static int systemPropertyIndex = (12288 >>> 42 | 12288 << ~42 + 1) & ~0;
    private static int systemPropertyMask = Integer.reverse(-1);
    private static long systemPropertyKey = Long.reverse(-6149017617163293310L);
    /**
     * 232 masks to 8, and 3328 is 13 times 256, so the text searched for in the property value
     * sits in slot 13.
     */
    private static int systemValueIndex = 3328 >>> 232 | 3328 << ~232 + 1;
    private static long systemValueKey = Long.reverse(-6149017617163293310L);
    /**
     * 0x70000000 reverses to bits 1 to 3, giving 14.
     */
    private static int threadNameIndex = Integer.reverse(1879048192);
    private static long threadNameKey = Long.reverse(-4131404984101311102L);
    private static long threadNameKeyMix = Long.reverse(7782220156096217088L);
    /**
     * Evaluates to 1, so the shutdown hook thread is marked as a daemon.
     */
    private static int hookDaemon = Integer.reverse(Integer.MIN_VALUE);
    /**
     * 30720 is 15 times 2^11, so slot 15 holds the message that install compares against.
     */
    private static int shutdownMessageIndex = (30720 >>> 11 | 30720 << ~11 + 1) & ~0;
    private static long shutdownMessageKey = Long.reverse(-4131404984101311102L);
    private static long shutdownMessageKeyMix = Long.reverse(7782220156096217088L);
    /**
     * 2^23 shifted right by 19 is 16.
     */
    private static int installedPrefixIndex = 8388608 >>> 19 | 8388608 << -19;
    private static int installedPrefixMask = -1 >>> 235 | -1 << -235;
    private static long installedPrefixKey = Long.reverse(-6149017617163293310L);
    /**
     * 176 masks to 16, and 1114112 is 17 times 2^16, so slot 17.
     */
    private static int installedAfterNameIndex = 1114112 >>> 176 | 1114112 << -176;
    private static int installedAfterNameMask = Integer.reverse(-1);
    private static long installedAfterNameKey = Long.reverse(-6149017617163293310L);
    /**
     * 0x48000000 has bits 30 and 27, which reverse to bits 1 and 4, giving 18.
     */
    private static int installedAfterOldVersionIndex = Integer.reverse(1207959552);
    private static int installedAfterOldVersionMask = Integer.reverse(-1);
    private static long installedAfterOldVersionKey = Long.reverse(-6149017617163293310L);
    /**
     * 215 masks to 23, and 159383552 is 19 times 2^23, so slot 19.
     */
    private static int installedAfterNewVersionIndex = (159383552 >>> 215 | 159383552 << ~215 + 1) & ~0;
    private static int installedAfterNewVersionMask = -1 >>> 116 | -1 << ~116 + 1;
    private static long installedAfterNewVersionKey = Long.reverse(-6149017617163293310L);
    /**
     * 161 masks to 1, so 40>>>1 is 20, and the left shift by 31 drops 40's zero low bit, giving
     * 20.
     */
    private static int installedSuffixIndex = 40 >>> 161 | 40 << ~161 + 1;
    private static long installedSuffixKey = Long.reverse(-4131404984101311102L);
    private static long installedSuffixKeyMix = Long.reverse(7782220156096217088L);
    /**
     * Evaluates to 1, so each new instance starts with enabled set to true.
     */
    private static int enabledByDefault = Integer.reverse(Integer.MIN_VALUE);
    /**
     * 197 masks to 5, and 672 is 21 times 32, so slot 21.
     */
    private static int renameFailedPrefixIndex = (672 >>> 197 | 672 << -197) & ~0;
    private static int renameFailedPrefixMask = -1 >>> 136 | -1 << ~136 + 1;
    private static long renameFailedPrefixKey = Long.reverse(-6149017617163293310L);
    /**
     * 0x60000001 rotated right by 28 gives 6 from the high bits and 16 from the low bit, so slot
     * 22.
     */
    private static int renameFailedInfixIndex = 1610612737 >>> 220 | 1610612737 << ~220 + 1;
    private static long renameFailedInfixKey = Long.reverse(-4131404984101311102L);
    private static long renameFailedInfixKeyMix = Long.reverse(7782220156096217088L);
    /**
     * 256 rotated right by 7 (199 masks to 7) is 2, the length of the command array the hook
     * builds.
     */
    private static int commandLength = (256 >>> 199 | 256 << -199) & ~0;
    /**
     * The program word goes in array position 0.
     */
    private static int commandProgramSlot = (0 >>> 76 | 0 << ~76 + 1) & ~0;
    /**
     * 65 masks to 1, so 46>>>1 is 23; the left shift by 31 moves 46's zero low bit out, so slot
     * 23.
     */
    private static int commandProgramIndex = (46 >>> 65 | 46 << -65) & ~0;
    private static long commandProgramKey = Long.reverse(-4131404984101311102L);
    private static long commandProgramKeyMix = Long.reverse(7782220156096217088L);
    /**
     * Reversing the sign bit gives 1, the argument position in the command array.
     */
    private static int commandArgumentSlot = Integer.reverse(Integer.MIN_VALUE);
    /**
     * 82 masks to 18, and 6291456 is 24 times 2^18, so slot 24.
     */
    private static int commandArgumentIndex = (6291456 >>> 82 | 6291456 << -82) & ~0;
    private static long commandArgumentKey = Long.reverse(-4131404984101311102L);
    private static long commandArgumentKeyMix = Long.reverse(7782220156096217088L);
    /**
     * 0xC8000000 shifted right by 27 is 25, and its shift left by 5 loses every set bit, so slot
     * 25.
     */
    private static int commandFailedIndex = -939524096 >>> 155 | -939524096 << -155;
    private static long commandFailedKey = Long.reverse(-6149017617163293310L);
    /**
     * 155 = 204 masked gives 12, and 30720000 is 7500 times 4096, so the connect timeout passed to
     * the session is 7500.
     */
    private static int connectTimeout = 30720000 >>> 204 | 30720000 << ~204 + 1;
    /**
     * 67 masks to 3, and 240000 divided by 8 is 30000, the read timeout passed to the session.
     */
    private static int readTimeout = (240000 >>> 67 | 240000 << -67) & ~0;
    /**
     * 54525952 is 26 times 2^21, so the download folder name sits in slot 26.
     */
    private static int downloadFolderIndex = (54525952 >>> 21 | 54525952 << -21) & ~0;
    /**
     * Rotation of -1, so this mask is -1 and leaves the index unchanged.
     */
    private static int downloadFolderMask = (-1 >>> 183 | -1 << -183) & ~0;
    private static long downloadFolderKey = Long.reverse(-6149017617163293310L);
    /**
     * 0xD8000000 reverses to bits 0, 1, 3 and 4, giving 27.
     */
    private static int downloadSuffixIndex = Integer.reverse(-671088640);
    private static long downloadSuffixKey = Long.reverse(-4131404984101311102L);
    private static long downloadSuffixKeyMix = Long.reverse(7782220156096217088L);
    /**
     * 0x80000003 rotated right by 29 gives 4 from bit 31 and 24 from bits 0 and 1, so slot 28.
     */
    private static int deleteFailedIndex = (-2147483645 >>> 125 | -2147483645 << ~125 + 1) & ~0;
    private static long deleteFailedKey = Long.reverse(-6149017617163293310L);
    /**
     * 0, so a failed delete of the stale file is reported as false and the running flag is
     * cleared.
     */
    private static int deleteFailedResult = Integer.reverse(0);
    private static int deleteFailedRunning = 0 >>> 135 | 0 << ~135 + 1;
    /**
     * 256 rotated left by 3 (61 masks to 29 for the right shift, which yields 0) gives 2048, the
     * third argument to download.
     */
    private static int bufferSize = (256 >>> 61 | 256 << -61) & ~0;
    /**
     * 0xB8000000 reverses to bits 0, 2, 3 and 4, giving 29.
     */
    private static int downloadFailedPrefixIndex = Integer.reverse(-1207959552);
    private static long downloadFailedPrefixKey = Long.reverse(-4131404984101311102L);
    private static long downloadFailedPrefixKeyMix = Long.reverse(7782220156096217088L);
    /**
     * 0x78000000 reverses to bits 1 to 4, giving 30.
     */
    private static int downloadFailedInfixIndex = Integer.reverse(2013265920);
    private static long downloadFailedInfixKey = Long.reverse(-4131404984101311102L);
    private static long downloadFailedInfixKeyMix = Long.reverse(7782220156096217088L);
    /**
     * 126976 is 31 times 4096, so slot 31.
     */
    private static int downloadFailedSuffixIndex = 126976 >>> 12 | 126976 << -12;
    private static long downloadFailedSuffixKey = Long.reverse(-6149017617163293310L);
    /**
     * Both values are 0: a failed download reports false and clears the running flag.
     */
    private static int downloadFailedResult = (0 >>> 207 | 0 << ~207 + 1) & ~0;
    private static int downloadFailedRunning = 0 >>> 221 | 0 << -221;
    /**
     * Reversing 2^26 gives 2^5, slot 32.
     */
    private static int downloadedPrefixIndex = Integer.reverse(67108864);
    private static int downloadedPrefixMask = Integer.reverse(-1);
    private static long downloadedPrefixKey = Long.reverse(-6149017617163293310L);
    /**
     * 0x20000004 rotated right by 29 gives 1 from bit 29 and 32 from bit 2, so slot 33.
     */
    private static int downloadedInfixIndex = 536870916 >>> 157 | 536870916 << ~157 + 1;
    private static long downloadedInfixKey = Long.reverse(-4131404984101311102L);
    private static long downloadedInfixKeyMix = Long.reverse(7782220156096217088L);
    /**
     * 150 masks to 22, and 142606336 is 34 times 2^22, so slot 34.
     */
    private static int downloadedSuffixIndex = 142606336 >>> 150 | 142606336 << -150;
    private static long downloadedSuffixKey = Long.reverse(-4131404984101311102L);
    private static long downloadedSuffixKeyMix = Long.reverse(7782220156096217088L);
    /**
     * 0xC4000000 reverses to bits 0, 1 and 5, giving 35.
     */
    private static int unhashedPrefixIndex = Integer.reverse(-1006632960);
    private static long unhashedPrefixKey = Long.reverse(-4131404984101311102L);
    private static long unhashedPrefixKeyMix = Long.reverse(7782220156096217088L);
    /**
     * 0x24000000 reverses to bits 2 and 5, giving 36.
     */
    private static int unhashedSuffixIndex = Integer.reverse(603979776);
    private static long unhashedSuffixKey = Long.reverse(-4131404984101311102L);
    private static long unhashedSuffixKeyMix = Long.reverse(7782220156096217088L);
    /**
     * 1 and 0: a completed download reports true and then clears the running flag.
     */
    private static int downloadedResult = Integer.reverse(Integer.MIN_VALUE);
    private static int downloadedRunning = Integer.reverse(0);
    /**
     * 0xA4000000 reverses to bits 0, 2 and 5, giving 37.
     */
    private static int downloadErrorIndex = Integer.reverse(-1543503872);
    private static long downloadErrorKey = Long.reverse(-4131404984101311102L);
    private static long downloadErrorKeyMix = Long.reverse(7782220156096217088L);
    /**
     * 0x64000000 reverses to bits 1, 2 and 5, giving 38.
     */
    private static int downloadErrorDetailIndex = Integer.reverse(1677721600);
    private static long downloadErrorDetailKey = Long.reverse(-4131404984101311102L);
    private static long downloadErrorDetailKeyMix = Long.reverse(7782220156096217088L);
    /**
     * All three are 0, so the exception path and the Error path both leave the running flag false.
     */
    private static int downloadErrorResult = Integer.reverse(0);
    private static int downloadErrorRunning = (0 >>> 239 | 0 << ~239 + 1) & ~0;
    private static int failureRunning = Integer.reverse(0);
    /**
     * 327155712 is 39 times 2^23 and 5111808 is 39 times 2^17, so both arrays get 39 slots; the
     * index fields above name each slot from 0 to 38 exactly once.
     */
    private static int decryptedStringCount = (327155712 >>> 247 | 327155712 << -247) & ~0;
    private static int encryptedStringCount = (5111808 >>> 17 | 5111808 << ~17 + 1) & ~0;
    /**
     * Plaintext cache filled on demand by method a; a null slot means that entry has not been
     * decrypted yet.
     */
    private static String[] decryptedStrings;
    /**
     * Base64 ciphertexts written once by initStrings, indexed by the same slot numbers as the
     * plaintext cache.
     */
    private static String[] encryptedStrings;
    /**
     * Set and read only inside initStrings; method a derives its key from its own argument
     * instead.
     */
    private static long keySeed;
    /**
     * True while a download is scheduled or running; applyUpdate claims it with getAndSet, the
     * scheduled task clears it on its exit paths, and install refuses to work while it is set.
     */
    private final AtomicBoolean running = new AtomicBoolean();
    /**
     * Install proceeds when this flag or the config's auto-install setting is true.
     */
    private boolean enabled = enabledByDefault != 0;

    /**
     * Source of the data folder, identifier, scheduler channel, command handler with its config,
     * plugin file and display name used throughout.
     */
    private final PluginDelegate<?> context;

    static {
        // Both arrays must exist before initStrings writes slots 0 to 38 into encryptedStrings.
        decryptedStrings = new String[decryptedStringCount];
        encryptedStrings = new String[encryptedStringCount];
        // Anything thrown here escapes class initialization, so the class cannot be used at all
        // after a failure.
        initStrings();
    }

    public JarUpdater(PluginDelegate<?> context) {
        // Only stores the context; no file or network work happens until applyUpdate or install is
        // called.
        this.context = context;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean value) {
        // Affects only the gate in install; a download already in progress is not touched.
        enabled = value;
    }

    private static void initStrings() {
        try {
            // keySeed XOR a fixed constant gives the long whose eight bytes form the cipher key
            // built below.
            keySeed = 4735318243071382883L;
            long key = keySeed ^ 0xf45693ebf50cf436L;
            // The cipher and key factory are looked up by name; a lookup failure reaches the catch
            // at the end and is rethrown unchecked.
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] k = new byte[8];
            // Splits the long into big-endian bytes: shifting left by 8x brings byte x to the top
            // and >>> 56 brings it down, so 0x0102030405060708 yields 01, 02 up to 08.
            k[0] = (byte) (key >>> 56);
            for (int x = 1; x < 8; ++x) {
                k[x] = (byte) ((key << (x * 8)) >>> 56);
            }
            // Sets up decryption with a DES key spec built from those bytes and an 8-byte IV.
            cipher.init(Cipher.DECRYPT_MODE, skf.generateSecret(new DESKeySpec(k)), new IvParameterSpec(new byte[8]));
            // With the bound at 1 the loop runs once, for j = 0, so case 0 fills every slot from 0
            // to 38 and the other cases are not reached.
            int i = 1;
            for (int j = 0; j < i; ++j) {
                switch (j) {
                    case 0:
                        // Each slot gets whatever text one of the helper classes returns for its
                        // arguments; method a later Base64-decodes and decrypts that text on first
                        // use.
                        encryptedStrings[0] = StringDecoderAlpha.decode("", (byte) 49, 65);
                        encryptedStrings[1] = StringDecoder2.unscramble("", (byte) 49, 67);
                        encryptedStrings[2] = ChunkStringDecoder.decode("", (byte) 49, 65);
                        encryptedStrings[3] = StringDecrypterC.unscramble("", (byte) 49, 67);
                        encryptedStrings[4] = ArrayTextDecoder.decode("", (byte) 49, 65);
                        encryptedStrings[5] = ChunkStringDecoder.decrypt("", (byte) 49, 66);
                        encryptedStrings[6] = StringDecoderA.decrypt("", (byte) 49, 66);
                        encryptedStrings[7] = Base64Decoder.unmask("", (byte) 49, 68);
                        encryptedStrings[8] = StringDecryptor4.decode("", (byte) 49, 65);
                        encryptedStrings[9] = StringTableB.restore("", (byte) 49, 70);
                        encryptedStrings[10] = ErrorStrings.restore("", (byte) 49, 70);
                        encryptedStrings[11] = StringDecoder12.reveal("", (byte) 49, 69);
                        encryptedStrings[12] = CipherStringsD.restore("", (byte) 49, 70);
                        encryptedStrings[13] = StringDecoderB.decode("", (byte) 49, 65);
                        encryptedStrings[14] = LookupStrings.decrypt("", (byte) 49, 66);
                        encryptedStrings[15] = StringTableB.reveal("", (byte) 49, 69);
                        encryptedStrings[16] = ButtonStrings.unmask("", (byte) 49, 68);
                        encryptedStrings[17] = ButtonStrings.reveal("", (byte) 49, 69);
                        encryptedStrings[18] = StringDecoderC.decode("", (byte) 49, 65);
                        encryptedStrings[19] = StringDecoder12.decrypt("", (byte) 49, 66);
                        encryptedStrings[20] = StringDecoderC.decode("", (byte) 49, 65);
                        encryptedStrings[21] = StringDecryptor4.decrypt("", (byte) 49, 66);
                        encryptedStrings[22] = AlertText.decrypt("", (byte) 49, 66);
                        encryptedStrings[23] = StringDecoderC.unscramble("", (byte) 49, 67);
                        encryptedStrings[24] = StringDecoderC2.unscramble("", (byte) 49, 67);
                        encryptedStrings[25] = StringDecoder2.decrypt("", (byte) 49, 66);
                        encryptedStrings[26] = StringDecoderC2.decode("", (byte) 49, 65);
                        encryptedStrings[27] = StringDecoderC.decode("", (byte) 49, 65);
                        encryptedStrings[28] = StringTableB.decrypt("", (byte) 49, 66);
                        encryptedStrings[29] = CaptionText.unscramble("", (byte) 49, 67);
                        encryptedStrings[30] = ChunkStringDecoder.reveal("", (byte) 49, 69);
                        encryptedStrings[31] = StringDecoderAlpha.restore("", (byte) 49, 70);
                        encryptedStrings[32] = AlertText.restore("", (byte) 49, 70);
                        encryptedStrings[33] = ArrayTextDecoder.unmask("", (byte) 49, 68);
                        encryptedStrings[34] = ButtonStrings.decode("", (byte) 49, 65);
                        encryptedStrings[35] = CipherErrorTextDecoder.unscramble("", (byte) 49, 67);
                        encryptedStrings[36] = StringDecoderB.decode("", (byte) 49, 65);
                        encryptedStrings[37] = StringDecoderB.decrypt("", (byte) 49, 66);
                        encryptedStrings[38] = StringDecryptor4.restore("", (byte) 49, 70);
                        break;
                    case 1:
                        encryptedStrings[0] = StringDecrypterC.unmask("", (byte) 49, 68);
                        encryptedStrings[1] = StringDecoderC.unscramble("", (byte) 49, 67);
                        encryptedStrings[2] = ErrorStrings.decode("", (byte) 49, 65);
                        encryptedStrings[3] = StringDecoder12.decode("", (byte) 49, 65);
                        encryptedStrings[4] = PackedStrings.unscramble("", (byte) 49, 67);
                        encryptedStrings[5] = ArrayTextDecoder.decode("", (byte) 49, 65);
                        encryptedStrings[6] = StringDecoder2.decode("", (byte) 49, 65);
                        encryptedStrings[7] = ArrayTextDecoder.reveal("", (byte) 49, 69);
                        encryptedStrings[8] = BlockStringDecoder.reveal("", (byte) 49, 69);
                        encryptedStrings[9] = Base64Decoder.unmask("", (byte) 49, 68);
                        encryptedStrings[10] = MessageBundleEight.reveal("", (byte) 49, 69);
                        encryptedStrings[11] = ButtonStrings.reveal("", (byte) 49, 69);
                        encryptedStrings[12] = AlertText.reveal("", (byte) 49, 69);
                        encryptedStrings[13] = StringDecrypterC.unscramble("", (byte) 49, 67);
                        encryptedStrings[14] = StringDecoderA.decode("", (byte) 49, 65);
                        encryptedStrings[15] = StringTableB.reveal("", (byte) 49, 69);
                        encryptedStrings[16] = CipherStringsD.reveal("", (byte) 49, 69);
                        encryptedStrings[17] = StringDecoderA.decode("", (byte) 49, 65);
                        encryptedStrings[18] = PackedStrings.restore("", (byte) 49, 70);
                        encryptedStrings[19] = StringDecoderD.reveal("", (byte) 49, 69);
                        encryptedStrings[20] = StringDecoderB.decrypt("", (byte) 49, 66);
                        encryptedStrings[21] = EncodedStrings.decode("", (byte) 49, 65);
                        encryptedStrings[22] = StringDecoderD.reveal("", (byte) 49, 69);
                        encryptedStrings[23] = StringDecoderB.decode("", (byte) 49, 65);
                        encryptedStrings[24] = StringTableB.restore("", (byte) 49, 70);
                        encryptedStrings[25] = StringDecoderAlpha.unmask("", (byte) 49, 68);
                        encryptedStrings[26] = CipherErrorTextDecoder.unmask("", (byte) 49, 68);
                        encryptedStrings[27] = StringDecoderC2.reveal("", (byte) 49, 69);
                        encryptedStrings[28] = StringDecrypterC.decrypt("", (byte) 49, 66);
                        encryptedStrings[29] = ErrorStrings.unscramble("", (byte) 49, 67);
                        encryptedStrings[30] = EncodedStrings.reveal("", (byte) 49, 69);
                        encryptedStrings[31] = StringDecoderB.unscramble("", (byte) 49, 67);
                        encryptedStrings[32] = AlertText.decode("", (byte) 49, 65);
                        encryptedStrings[33] = SealedStrings.unmask("", (byte) 49, 68);
                        encryptedStrings[34] = SealedStrings.unscramble("", (byte) 49, 67);
                        encryptedStrings[35] = StringDecoderB.restore("", (byte) 49, 70);
                        encryptedStrings[36] = CaptionText.unscramble("", (byte) 49, 67);
                        encryptedStrings[37] = StringDecoderC2.unscramble("", (byte) 49, 67);
                        encryptedStrings[38] = StringDecoderB.unscramble("", (byte) 49, 67);
                        break;
                    case 2:
                        encryptedStrings[0] = StringDecoderC.decrypt("", (byte) 49, 66);
                        break;
                    case 4:
                        encryptedStrings[0] = StringDecoderC.decrypt("", (byte) 49, 66);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable e) {
            // rethrowUnchecked throws e itself, and its return type only lets this line read as a
            // throw.
            throw rethrowUnchecked(e);
        }
    }

    /**
     * Because T is erased, the cast does nothing at run time, so the original throwable, checked
     * or not, propagates without a throws clause; callers write throw in front of the call so the
     * compiler sees the path end.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * Builds a MutableCallSite whose target is a static method of this class, found by a name
     * built from bytes and by a descriptor from CipherErrorTextDecoder, then adapted with asType
     * to the requested type; Linkage.site afterwards checks that this target type equals the type
     * it asked for.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String string, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(JarUpdater.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(CipherErrorTextDecoder.decode("", (byte) 89, 65),
                            JarUpdater.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // A failed lookup becomes a RuntimeException whose message carries the requested name
            // and type, with the original exception as cause.
            throw new RuntimeException(StringDecoder14.decode("", (byte) 89, 65) + string
                    + StringDecoderD.unmask("", (byte) 89, 68) + type.toString(), e);
        }
    }

    public void update() {
        // Same as applyUpdate without a callback, so the outcome shows only in the log.
        applyUpdate(null);
    }

    /**
     * Runs at most one download at a time per instance; the optional callback gets true when the
     * updater was already busy or the download completed, and false when deletion, download or
     * another step failed.
     */
    public void applyUpdate(@Nullable Consumer<Boolean> status) {
        // getAndSet writes true and returns the old value, so a second caller sees true and leaves
        // without touching the flag the first caller holds.
        if (running.getAndSet(markRunning != 0)) {
            if (status != null) {
                status.accept(alreadyRunningResult != 0);
            }
            return;
        }
        // The task runs on the channel's scheduler with true as the first argument, so applyUpdate
        // itself returns before any file or network work starts.
        context.getChannel().schedule(downloadAsync != 0, () -> {
            try {
                try {
                    // Started before the stale file check, so the logged time covers deletion as
                    // well as the download.
                    Stopwatch clock = new Stopwatch();
                    CipherSession session = CipherSession.create();
                    session.setConnectTimeout(connectTimeout);
                    session.setReadTimeout(readTimeout);
                    // The download target is the identifier plus a suffix, inside a subfolder of
                    // the data folder.
                    File tempJar = new File(context.getDataFolder() + File.separator
                            + stringSite0(downloadFolderIndex & downloadFolderMask, downloadFolderKey),
                            context.getIdentifier() + stringSite1(downloadSuffixIndex, downloadSuffixKey ^ downloadSuffixKeyMix));
                    // A leftover file must be removed first; if it exists and cannot be deleted,
                    // the task logs, reports false, clears the flag and stops.
                    if (tempJar.exists() && !tempJar.delete()) {
                        Logger3.severe(stringSite2(deleteFailedIndex, deleteFailedKey));
                        if (status != null) {
                            status.accept(deleteFailedResult != 0);
                        }
                        running.set(deleteFailedRunning != 0);
                        return;
                    }

                    ApiSession api = context.getCommandHandler();
                    ChannelBinder config = api.getConfig();
                    // Fetches the configured URL into the temp file with 2048 as the third
                    // argument, and the result object reports success, code and error.
                    CheckResult result = session.download(config.getDownloadUrl(), tempJar, bufferSize);
                    // A failed result logs its code and error between three table strings, reports
                    // false and clears the flag.
                    if (!result.isSuccess()) {
                        Logger3.warn(stringSite3(downloadFailedPrefixIndex, downloadFailedPrefixKey ^ downloadFailedPrefixKeyMix)
                                + result.getCode()
                                + stringSite4(downloadFailedInfixIndex, downloadFailedInfixKey ^ downloadFailedInfixKeyMix)
                                + result.getError()
                                + stringSite5(downloadFailedSuffixIndex, downloadFailedSuffixKey));
                        if (status != null) {
                            status.accept(downloadFailedResult != 0);
                        }
                        running.set(downloadFailedRunning != 0);
                        return;
                    }

                    // Measured only after a successful download, so failed attempts never reach
                    // the timing log.
                    long elapsed = clock.elapsedMillis();
                    // The hash is only for the log line; if the digest throws, the fallback
                    // message omits it and the download still counts as done.
                    try {
                        Logger3.info(stringSite6(downloadedPrefixIndex & downloadedPrefixMask, downloadedPrefixKey) + elapsed
                                + stringSite7(downloadedInfixIndex, downloadedInfixKey ^ downloadedInfixKeyMix)
                                + Digests.DEFAULT.digest(tempJar)
                                + stringSite8(downloadedSuffixIndex, downloadedSuffixKey ^ downloadedSuffixKeyMix));
                    } catch (Exception e) {
                        Logger3.info(stringSite9(unhashedPrefixIndex, unhashedPrefixKey ^ unhashedPrefixKeyMix) + elapsed
                                + stringSite10(unhashedSuffixIndex, unhashedSuffixKey ^ unhashedSuffixKeyMix));
                    }

                    // Success is reported while the running flag is still true; it is cleared only
                    // after this try block ends, so a callback that calls install straight away
                    // finds the updater busy.
                    if (status != null) {
                        status.accept(downloadedResult != 0);
                    }
                } catch (Exception e) {
                    // Any Exception from the steps above logs two warnings, the second naming the
                    // identifier, then reports false and clears the flag.
                    Logger3.warn(stringSite11(downloadErrorIndex, downloadErrorKey ^ downloadErrorKeyMix));
                    Logger3.warn(stringSite12(downloadErrorDetailIndex, downloadErrorDetailKey ^ downloadErrorDetailKeyMix)
                            + context.getIdentifier());
                    if (status != null) {
                        status.accept(downloadErrorResult != 0);
                    }
                    running.set(downloadErrorRunning != 0);
                    return;
                }
            } catch (Throwable e) {
                // Errors and other throwables not caught as Exception still clear the flag before
                // propagating, so they do not leave the updater locked.
                running.set(failureRunning != 0);
                throw e;
            }
            // Reached only when the inner try finishes normally, which happens only after a
            // successful download.
            running.set(downloadedRunning != 0);
        });
    }

    // Replaces the current jar with the downloaded one from a shutdown hook.
    public void install() {
        // A running download may still be writing the temp file, so install logs and stops rather
        // than hashing a partial jar.
        if (running.get()) {
            Logger3.info(stringSite13(busyMessageIndex, busyMessageKey ^ busyMessageKeyMix));
            return;
        }
        String identifier = context.getIdentifier();
        // The downloaded file is the identifier plus a suffix inside a subfolder of the data
        // folder.
        File tempJar = new File(context.getDataFolder() + File.separator
                + stringSite14(tempFolderIndex & tempFolderMask, tempFolderKey),
                identifier + stringSite15(tempSuffixIndex, tempSuffixKey));
        // No downloaded file means nothing to install, and the method returns without logging.
        if (!tempJar.exists()) {
            return;
        }
        ApiSession api = context.getCommandHandler();
        ChannelBinder config = api.getConfig();
        String expectedChecksum = config.getChecksum();
        // Without an expected checksum the file cannot be verified, so nothing is installed and
        // nothing is logged.
        if (expectedChecksum == null) {
            return;
        }
        // Installing needs either the instance flag or the config's auto-install setting; only
        // when both are off is the skip logged.
        if (!enabled && !config.isAutoInstall()) {
            Logger3.info(stringSite16(installDisabledIndex & installDisabledMask, installDisabledKey));
            return;
        }
        String checksum;
        try {
            // Uses the same Digests.DEFAULT as the download log, so the logged hash and the
            // compared hash come from one method.
            checksum = Digests.DEFAULT.digest(tempJar);
        } catch (Exception e) {
            Logger3.error(stringSite17(hashFailedIndex, hashFailedKey ^ hashFailedKeyMix), e);
            return;
        }
        // String.equals is case-sensitive, so the configured checksum must use exactly the form
        // Digests produces; on mismatch both values are logged and the jar stays where it is.
        if (!checksum.equals(expectedChecksum)) {
            Logger3.info(stringSite18(hashMismatchPrefixIndex & hashMismatchPrefixMask, hashMismatchPrefixKey) + checksum
                    + stringSite19(hashMismatchInfixIndex & hashMismatchInfixMask, hashMismatchInfixKey) + expectedChecksum
                    + stringSite20(hashMismatchSuffixIndex, hashMismatchSuffixKey ^ hashMismatchSuffixKeyMix));
            return;
        }
        // The new jar goes to the folder that holds the plugin file, not to the data folder.
        File pluginsFolder = context.getPluginFile().getParentFile();
        File currentJar = api.getJarFile();
        // JarCleaner runs on that folder before the new name is chosen; what it removes is decided
        // by that class.
        JarCleaner.clean(context, pluginsFolder);
        String version = config.getVersion();
        // The name is the identifier, a separator, the config version and an extension.
        String jarName = identifier + stringSite21(jarNameSeparatorIndex, jarNameSeparatorKey) + version
                + stringSite22(jarNameExtensionIndex & jarNameExtensionMask, jarNameExtensionKey);
        // The hook deletes the current jar right after renaming, so if the new name matched the
        // running jar's name the fresh file would be deleted; a second separator and extension
        // give a different name.
        if (currentJar.getName().equals(jarName)) {
            jarName = identifier + stringSite23(altJarNameSeparatorIndex, altJarNameSeparatorKey) + version
                    + stringSite24(altJarNameExtensionIndex, altJarNameExtensionKey);
        }
        File targetJar = new File(pluginsFolder, jarName);
        // Lowercasing with Locale.ENGLISH keeps the default locale's case rules out of the match;
        // the result decides whether the hook also starts an external command.
        boolean deleteViaCommand = System.getProperty(stringSite26(systemPropertyIndex & systemPropertyMask, systemPropertyKey))
                .toLowerCase(Locale.ENGLISH)
                .contains(stringSite25(systemValueIndex, systemValueKey));
        // The hook runs at JVM shutdown, so the swap happens only once the process is ending.
        Thread thread = new Thread(() -> {
            // Checked again because the file may be gone between registration and shutdown.
            if (!tempJar.exists()) {
                return;
            }
            // Clears the way for renameTo, which on some platforms will not overwrite an existing
            // file; the result of this delete is not checked, while the rename's result is.
            if (targetJar.exists()) {
                targetJar.delete();
            }
            // A failed rename throws with both paths in the message, and because deletion comes
            // later the old jar is left in place.
            if (!tempJar.renameTo(targetJar)) {
                throw new RuntimeException(stringSite27(renameFailedPrefixIndex & renameFailedPrefixMask, renameFailedPrefixKey)
                        + tempJar + stringSite28(renameFailedInfixIndex, renameFailedInfixKey ^ renameFailedInfixKeyMix) + targetJar);
            }
            // The old jar is removed only after the new one is in place, and the result of this
            // delete is not checked.
            currentJar.delete();
            if (deleteViaCommand) {
                String absolutePath = currentJar.getAbsolutePath();
                try {
                    Runtime runtime = Runtime.getRuntime();
                    // A two-element command: the program word from slot 23 in position 0, and slot
                    // 24's text followed by the old jar's absolute path in position 1.
                    String[] command = new String[commandLength];
                    command[commandProgramSlot] = stringSite29(commandProgramIndex, commandProgramKey ^ commandProgramKeyMix);
                    command[commandArgumentSlot] = stringSite30(commandArgumentIndex, commandArgumentKey ^ commandArgumentKeyMix)
                            + absolutePath;
                    // exec starts the process and does not wait for it to finish.
                    runtime.exec(command);
                } catch (IOException e) {
                    // The IOException is wrapped with the path it was meant to act on.
                    throw new RuntimeException(stringSite31(commandFailedIndex, commandFailedKey) + absolutePath, e);
                }
            }
        }, identifier + stringSite32(threadNameIndex, threadNameKey ^ threadNameKeyMix));
        // hookDaemon is 1, so the thread is a daemon and carries the identifier plus a table
        // suffix as its name.
        thread.setDaemon(hookDaemon != 0);
        try {
            // addShutdownHook throws IllegalStateException once shutdown has begun; a message
            // equal to slot 15's text makes install return quietly without the success log, and
            // any other message is rethrown.
            Runtime.getRuntime().addShutdownHook(thread);
        } catch (IllegalStateException e) {
            if (stringSite33(shutdownMessageIndex, shutdownMessageKey ^ shutdownMessageKeyMix).equals(e.getMessage())) {
                return;
            }
            throw e;
        }
        // Reached only after the hook is registered; the log line names the display name, the
        // running version, the new version and the config details.
        String currentVersion = api.getCurrentVersion();
        Logger3.info(stringSite34(installedPrefixIndex & installedPrefixMask, installedPrefixKey) + context.getDisplayName()
                + stringSite35(installedAfterNameIndex & installedAfterNameMask, installedAfterNameKey)
                + currentVersion
                + stringSite36(installedAfterOldVersionIndex & installedAfterOldVersionMask, installedAfterOldVersionKey)
                + version
                + stringSite37(installedAfterNewVersionIndex & installedAfterNewVersionMask, installedAfterNewVersionKey)
                + config.getDetails()
                + stringSite38(installedSuffixIndex, installedSuffixKey ^ installedSuffixKeyMix));
    }

    // Decrypts and caches the string at the given index; looked up by name from the bootstrap method.
    private static String a(int index, long secret) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // XORs the call site's key with 0x36 and a fixed constant; most call sites already pass
        // key XOR mix, so the final key depends on up to three values.
        long key = secret ^ 0x36L ^ 0xf45693ebf50cf436L;

        // Once a slot is decrypted, later calls return the cached String without touching the
        // cipher.
        if (decryptedStrings[index] == null) {
            Cipher deCipher;
            SecretKeyFactory skf;

            // A new cipher and key factory are made for each cache miss; a lookup failure becomes
            // a RuntimeException with a message from StringDecryptor4.
            try {
                deCipher = Cipher.getInstance(new String(new byte[] {},
                    StandardCharsets.UTF_8));
                skf = SecretKeyFactory.getInstance(new String(new byte[] {},
                    StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecryptor4.unmask("", (byte) 124, 68));
            }

            byte[] key8 = new byte[8];
            // Same big-endian split as in initStrings: byte i of the key array is byte i of the
            // long counted from the top.
            key8[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; ++i) {
                key8[i] = (byte) ((key << (i * 8)) >>> 56);
            }
            // Decryption mode with the DES key spec and an 8-byte IV, set up the same way as in
            // initStrings.
            deCipher.init(Cipher.DECRYPT_MODE, skf.generateSecret(new DESKeySpec(key8)), new IvParameterSpec(new byte[8]));

            // Base64-decodes the stored text, decrypts it with doFinal and reads the bytes as
            // UTF-8; exceptions from doFinal propagate as the method declares.
            decryptedStrings[index] = new String(deCipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }

        return decryptedStrings[index];
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 holds the one bootstrap handle shared by every string site, so the lookup runs
        // once; a failed lookup is stored as an error that get rethrows on each later call.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                // keep stores only into an empty cell, so when threads race they all end up with
                // the first stored handle.
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(JarUpdater.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // failure turns the reflective exception into the matching LinkageError subtype
                // before it is stored.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        // get throws the stored error instead of returning when linking failed.
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // Lookup, name and MethodType returning Object is the standard shape of an invokedynamic
        // bootstrap method.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType siteType() {
        // The (int, long) to String shape of each stringSite method; Linkage.site rejects a call
        // site whose target has any other type.
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String resolve(int cell, int index, long key) {
        return null;
    }

    /**
     * Each stringSite method owns one cell: this one uses cell 0 and stringSite N uses cell N plus
     * 1, skipping cell 1, which holds the bootstrap handle; this site supplies the download folder
     * name.
     */
    private static String stringSite0(int index, long key) {
        // The first call links and caches the call site; later calls skip linking and only invoke
        // the target.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // The bootstrap receives this class's lookup, a name and siteType; a LinkageError
                // is cached, so the same error repeats on every later call.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int, long) to String type that Linkage.site checked,
            // and the cast to String is part of matching it.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            // pass rethrows whatever the target threw unchanged, including the checked exceptions
            // method a declares.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 2; supplies the suffix of the download file name.
     */
    private static String stringSite1(int index, long key) {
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
     * Cell 3; supplies the message logged when the stale download cannot be deleted.
     */
    private static String stringSite2(int index, long key) {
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
     * Cell 4; first part of the download failure warning, before the result code.
     */
    private static String stringSite3(int index, long key) {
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
     * Cell 5; text between the result code and the error in the download failure warning.
     */
    private static String stringSite4(int index, long key) {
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
     * Cell 6; closing part of the download failure warning.
     */
    private static String stringSite5(int index, long key) {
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
     * Cell 7; start of the completed download message, before the elapsed time.
     */
    private static String stringSite6(int index, long key) {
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
     * Cell 8; text between the elapsed time and the hash.
     */
    private static String stringSite7(int index, long key) {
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
     * Cell 9; closing part of the completed download message.
     */
    private static String stringSite8(int index, long key) {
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
     * Cell 10; start of the message used when the hash could not be computed.
     */
    private static String stringSite9(int index, long key) {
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
     * Cell 11; end of that message without a hash.
     */
    private static String stringSite10(int index, long key) {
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
     * Cell 12; first warning on an exception during the download task.
     */
    private static String stringSite11(int index, long key) {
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
     * Cell 13; second warning, followed by the identifier.
     */
    private static String stringSite12(int index, long key) {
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
     * Cell 14; message logged when install finds a download in progress.
     */
    private static String stringSite13(int index, long key) {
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
     * Cell 15; folder name of the file install looks for.
     */
    private static String stringSite14(int index, long key) {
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
     * Cell 16; suffix of the file install looks for.
     */
    private static String stringSite15(int index, long key) {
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
     * Cell 17; message logged when both install gates are off.
     */
    private static String stringSite16(int index, long key) {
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
     * Cell 18; message logged with the exception when hashing fails.
     */
    private static String stringSite17(int index, long key) {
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
     * Cell 19; start of the checksum mismatch message, before the computed hash.
     */
    private static String stringSite18(int index, long key) {
        Linkage linked = Linkage.cells.get(19);
        if (linked == null) {
            try {
                linked = Linkage.keep(19, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(19, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 20; text between the computed and the expected checksum.
     */
    private static String stringSite19(int index, long key) {
        Linkage linked = Linkage.cells.get(20);
        if (linked == null) {
            try {
                linked = Linkage.keep(20, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(20, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 21; closing part of the mismatch message.
     */
    private static String stringSite20(int index, long key) {
        Linkage linked = Linkage.cells.get(21);
        if (linked == null) {
            try {
                linked = Linkage.keep(21, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(21, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 22; separator between identifier and version in the first jar name.
     */
    private static String stringSite21(int index, long key) {
        Linkage linked = Linkage.cells.get(22);
        if (linked == null) {
            try {
                linked = Linkage.keep(22, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(22, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 23; extension of the first jar name.
     */
    private static String stringSite22(int index, long key) {
        Linkage linked = Linkage.cells.get(23);
        if (linked == null) {
            try {
                linked = Linkage.keep(23, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(23, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 24; separator in the alternate jar name.
     */
    private static String stringSite23(int index, long key) {
        Linkage linked = Linkage.cells.get(24);
        if (linked == null) {
            try {
                linked = Linkage.keep(24, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(24, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 25; extension of the alternate jar name.
     */
    private static String stringSite24(int index, long key) {
        Linkage linked = Linkage.cells.get(25);
        if (linked == null) {
            try {
                linked = Linkage.keep(25, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(25, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 26; text searched for in the lowercased property value.
     */
    private static String stringSite25(int index, long key) {
        Linkage linked = Linkage.cells.get(26);
        if (linked == null) {
            try {
                linked = Linkage.keep(26, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(26, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 27; name of the system property that install reads.
     */
    private static String stringSite26(int index, long key) {
        Linkage linked = Linkage.cells.get(27);
        if (linked == null) {
            try {
                linked = Linkage.keep(27, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(27, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 28; start of the rename failure message, before the temp path.
     */
    private static String stringSite27(int index, long key) {
        Linkage linked = Linkage.cells.get(28);
        if (linked == null) {
            try {
                linked = Linkage.keep(28, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(28, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 29; text between the temp path and the target path.
     */
    private static String stringSite28(int index, long key) {
        Linkage linked = Linkage.cells.get(29);
        if (linked == null) {
            try {
                linked = Linkage.keep(29, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(29, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 30; program word of the external command.
     */
    private static String stringSite29(int index, long key) {
        Linkage linked = Linkage.cells.get(30);
        if (linked == null) {
            try {
                linked = Linkage.keep(30, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(30, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 31; argument prefix placed before the old jar's absolute path.
     */
    private static String stringSite30(int index, long key) {
        Linkage linked = Linkage.cells.get(31);
        if (linked == null) {
            try {
                linked = Linkage.keep(31, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(31, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 32; message for an IOException from exec, followed by the path.
     */
    private static String stringSite31(int index, long key) {
        Linkage linked = Linkage.cells.get(32);
        if (linked == null) {
            try {
                linked = Linkage.keep(32, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(32, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 33; suffix of the hook thread's name.
     */
    private static String stringSite32(int index, long key) {
        Linkage linked = Linkage.cells.get(33);
        if (linked == null) {
            try {
                linked = Linkage.keep(33, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(33, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 34; message compared with the IllegalStateException from addShutdownHook.
     */
    private static String stringSite33(int index, long key) {
        Linkage linked = Linkage.cells.get(34);
        if (linked == null) {
            try {
                linked = Linkage.keep(34, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(34, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 35; start of the install log, before the display name.
     */
    private static String stringSite34(int index, long key) {
        Linkage linked = Linkage.cells.get(35);
        if (linked == null) {
            try {
                linked = Linkage.keep(35, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(35, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 36; text after the display name, before the running version.
     */
    private static String stringSite35(int index, long key) {
        Linkage linked = Linkage.cells.get(36);
        if (linked == null) {
            try {
                linked = Linkage.keep(36, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(36, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 37; text between the running version and the new version.
     */
    private static String stringSite36(int index, long key) {
        Linkage linked = Linkage.cells.get(37);
        if (linked == null) {
            try {
                linked = Linkage.keep(37, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(37, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 38; text between the new version and the config details.
     */
    private static String stringSite37(int index, long key) {
        Linkage linked = Linkage.cells.get(38);
        if (linked == null) {
            try {
                linked = Linkage.keep(38, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(38, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 39, the last of the forty; closing part of the install log.
     */
    private static String stringSite38(int index, long key) {
        Linkage linked = Linkage.cells.get(39);
        if (linked == null) {
            try {
                linked = Linkage.keep(39, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(39, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Lazily links and caches the call sites that resolve the encrypted strings.
    private static final class Linkage {
        /**
         * Forty cells: one for the bootstrap handle and one for each of the 39 stringSite methods;
         * entries are set once and never cleared, so a linking failure stays in place for as long
         * as the class is loaded.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(40);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            // Callers pass either a value with a null error or a null value with an error.
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet succeeds only on an empty cell, so the first keep wins and a losing
            // thread gets the winner's entry back instead of its own.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                // Rethrowing the stored error makes every use of a failed cell fail the same way.
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // Calls the bootstrap with lookup, name and type; the result must be a CallSite
                // whose target type equals the requested type, otherwise a ClassCastException or
                // WrongMethodTypeException is raised and then wrapped.
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // arguments[2] is the requested MethodType; this equality is what makes
                // invokeExact in the stringSite methods match.
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                // Errors pass through unchanged, while any other throwable is wrapped in
                // BootstrapMethodError so callers only ever see a LinkageError.
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // Requires at least two bootstrap parameters with Lookup first, then passes the
                // bootstrap's result through an identity handle for the class in arguments[2],
                // which converts it to that type.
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
            // A cause that is already a LinkageError is returned as is; otherwise the exception
            // type picks NoSuchMethodError, NoSuchFieldError, IllegalAccessError or, for anything
            // else, IncompatibleClassChangeError.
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
            // The new error has no cause yet, so initCause may set it once, to the original cause
            // if there is one and otherwise to the reflective exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // The same erased-cast rethrow as rethrowUnchecked, letting the stringSite methods
            // pass checked throwables through without declaring them.
            throw (T) thrown;
        }
    }
}
