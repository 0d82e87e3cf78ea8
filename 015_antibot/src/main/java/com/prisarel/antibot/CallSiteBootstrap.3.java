/*
 * Registers packet classes and handler factories against check groups, filing each entry under the
 * packet flags that a group covers. registerCheck and registerFactory test every group against the
 * PacketFlag values. A group's level is the lower bound, and the following group's level is the
 * cut-off. Each entry goes into one of three per-flag map arrays, chosen by PacketType. Error
 * texts come from an encrypted string table that decryptString decodes with DES and caches by
 * index, and the static index, key and loop-bound fields feed those lookups and loops.
 */
package com.prisarel.antibot;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class CallSiteBootstrap {
    // encrypted string table and the cache of its decrypted entries
    private static String[] encryptedStrings;
    /**
     * Filled lazily by decryptString, where a null slot means the entry at that index has not been
     * decoded yet.
     */
    private static String[] decryptedStrings;

    // arguments for the string lookups and the loop bounds used below
    private static int checkOverrideIndexA;
    private static int checkFlagStart;
    private static long checkTypeKey;
    private static long checkClassPartKeyA;
    private static long factoryTypeKey;
    private static int factoryGroupStart;
    private static int checkLastOffset;
    private static long checkOverrideKey;
    private static long checkFlagPartKeyA;
    private static long checkFlagPartKeyB;
    private static long checkEmptyKeyA;
    private static int checkNextOffset;
    private static int checkTypeIndex;
    private static long sharedKey;
    private static int checkFlagPartIndex;
    private static long factoryFlagPartKey;
    private static int checkEmptyIndex;
    private static int factoryFlagPartIndexB;
    private static long factoryEmptyKeyB;
    private static long factoryEmptyKeyA;
    private static long factoryOverrideKey;
    private static int sharedIndex;
    private static long checkClassPartKeyB;
    private static int checkGroupStart;
    private static int factoryFlagStart;
    private static int checkOverrideIndexB;
    private static int factoryLastOffset;
    private static int factoryNextOffset;
    private static int factoryFlagPartIndexA;
    private static int factoryOverrideIndex;
    private static long checkEmptyKeyB;
    private static int checkClassPartIndex;
    private static int factoryTypeIndex;
    private static int factoryEmptyIndex;

    /**
     * Each array is indexed by PacketFlag ordinal, with one map per flag, mapping a packet class
     * to the id of the check group that owns it for that flag; registerCheck picks the array
     * matching the PacketType.
     */
    private final Map<Class<? extends PacketWritable>, Integer>[] checkIds = createMapArray(HashMap::new);
    private final Map<Class<? extends PacketWritable>, Integer>[] checkIdsSecond;
    private final Map<Class<? extends PacketWritable>, Integer>[] bidirectionalIds;

    /**
     * These are the factory counterparts, also indexed by flag ordinal, mapping a check group id
     * to the supplier that builds its handler.
     */
    private final Map<Integer, Supplier<? extends PacketHandler>>[] factories;
    private final Map<Integer, Supplier<? extends PacketHandler>>[] factoriesSecond;
    private final Map<Integer, Supplier<? extends PacketHandler>>[] bidirectionalFactories;

    public void registerCheck(Class<? extends PacketWritable> clazz, PacketType type, CheckGroup... groups) {
        // At least one group is required, because with none there is nothing to register.
        if (groups.length == 0) {
            throw new IllegalArgumentException(checkEmptyText(checkEmptyIndex, checkEmptyKeyA ^ checkEmptyKeyB));
        }

        for (int groupIndex = CallSiteBootstrap.checkGroupStart; groupIndex < groups.length; groupIndex++) {
            CheckGroup checkGroup = groups[groupIndex];
            PacketFlag[] flags = PacketFlag.values();
            int length = flags.length;
            for (int flagIndex = CallSiteBootstrap.checkFlagStart; flagIndex < length; flagIndex++) {
                PacketFlag flag = flags[flagIndex];
                // skip the group when this flag comes before it
                if (flag.isBefore(checkGroup.level)) {
                    continue;
                }

                // a following group takes over from this flag
                if (groupIndex < groups.length - checkLastOffset
                        && flag.isAtLeast(groups[groupIndex + checkNextOffset].level)) {
                    continue;
                }

                Map<Class<? extends PacketWritable>, Integer>[] maps;
                // The target array is chosen inside the loop, so any PacketType other than the
                // three register kinds throws at the first flag that passes the level tests,
                // before anything has been stored.
                switch (type) {
                    case TYPE_REGISTER_CHECK:
                        maps = checkIds;
                        break;
                    case TYPE_REGISTER_CHECK_SECOND:
                        maps = checkIdsSecond;
                        break;
                    case TYPE_REGISTER_BIDIRECTIONAL_CHECK:
                        maps = bidirectionalIds;
                        break;
                    default:
                        throw new IllegalArgumentException(checkTypeText(checkTypeIndex, checkTypeKey) + type);
                }

                // put returns the previous group id, so a class already registered for this flag,
                // by this or an earlier call, raises an error naming the group, flag and class.
                // The new id has already replaced the old one in the map when this throws.
                if (maps[flag.ordinal()].put(clazz, checkGroup.id) != null) {
                    throw new IllegalArgumentException(checkOverrideText(checkOverrideIndexA & checkOverrideIndexB, checkOverrideKey)
                            + checkGroup.id + checkFlagPartText(checkFlagPartIndex, checkFlagPartKeyA ^ checkFlagPartKeyB)
                            + flag + checkClassPartText(checkClassPartIndex, checkClassPartKeyA ^ checkClassPartKeyB)
                            + clazz.getCanonicalName());
                }
            }
        }
    }

    private static String decryptString(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The table key is the caller's key mixed by XOR with two fixed constants, so the same
        // argument always yields the same DES key.
        long derivedKey = key ^ 0x2fL ^ 0x549dcd92dbce9b47L;
        // Only the first request for an index runs the cipher, and later calls return the cached
        // text even if they pass a different key.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Failure to obtain the cipher or key factory is rethrown unchecked.
                throw new RuntimeException(StringDecoder.decode("",
                        (byte) 45, 70));
            }
            // the 64-bit key is split into eight big-endian bytes
            byte[] keyBytes = new byte[8];
            // Byte 0 is the top eight bits. For i = 1, the shift left by 8 drops the top byte and
            // >>> 56 brings the next one down, so 0x0102030405060708 becomes 01 02 03 04 05 06 07
            // 08.
            keyBytes[0] = (byte) (int) (derivedKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (derivedKey << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes, which is one DES
            // block.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Entries are Base64 text, and the decoded bytes are decrypted and read as UTF-8
            // before caching.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    public void registerFactory(Supplier<? extends PacketHandler> factory, PacketType type, CheckGroup... groups) {
        if (groups.length == 0) {
            throw new IllegalArgumentException(factoryEmptyText(factoryEmptyIndex, factoryEmptyKeyA ^ factoryEmptyKeyB));
        }

        // Unlike registerCheck, this picks the array once before the loops, so an unknown type
        // fails before any flag is visited.
        Map<Integer, Supplier<? extends PacketHandler>>[] maps;
        switch (type) {
            case TYPE_REGISTER_CHECK:
                maps = factories;
                break;
            case TYPE_REGISTER_CHECK_SECOND:
                maps = factoriesSecond;
                break;
            case TYPE_REGISTER_BIDIRECTIONAL_CHECK:
                maps = bidirectionalFactories;
                break;
            default:
                throw new IllegalArgumentException(factoryTypeText(factoryTypeIndex, factoryTypeKey) + type);
        }

        PacketFlag[] flags = PacketFlag.values();
        int length = flags.length;
        // Flags form the outer loop here and groups the inner one, and the level tests are the
        // same as in registerCheck, so each flag gets the same group assignment.
        for (int flagIndex = CallSiteBootstrap.factoryFlagStart; flagIndex < length; flagIndex++) {
            PacketFlag flag = flags[flagIndex];
            Map<Integer, Supplier<? extends PacketHandler>> map = maps[flag.ordinal()];
            for (int groupIndex = CallSiteBootstrap.factoryGroupStart; groupIndex < groups.length; groupIndex++) {
                CheckGroup checkGroup = groups[groupIndex];
                if (flag.isBefore(checkGroup.level)) {
                    continue;
                }

                if (groupIndex < groups.length - factoryLastOffset
                        && flag.isAtLeast(groups[groupIndex + factoryNextOffset].level)) {
                    continue;
                }

                // Entries are keyed by group id rather than class, so a second factory for a group
                // already set on this flag throws after put has replaced the earlier supplier.
                if (map.put(checkGroup.id, factory) != null) {
                    throw new IllegalArgumentException(factoryOverrideText(factoryOverrideIndex, factoryOverrideKey)
                            + checkGroup.id + factoryFlagPartText(factoryFlagPartIndexA & factoryFlagPartIndexB, factoryFlagPartKey)
                            + flag);
                }
            }
        }
    }

}
