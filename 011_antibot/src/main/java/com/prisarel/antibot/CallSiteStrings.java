/*
 * Builds the NBT compound trees of a registry codec, laid out by protocol version, and decrypts
 * string resources by index with a cache. buildCodec is the entry point. For versions past
 * ELEMENT_LIST_VERSION it wraps one buildElement result in a list. Otherwise it assembles the
 * leading, type, shared and, for one version, version registries. Every tag key comes from a call
 * that takes an int index and a long, often a seed XORed with a salt or an index ANDed with a
 * mask. buildSharedRegistry writes into a public static base compound, so its changes are shared
 * by every instance and every call.
 */
package com.prisarel.antibot;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import com.prisarel.antibot.captcha.cipher.ByteTag;
import com.prisarel.antibot.captcha.cipher.CompoundTag;
import com.prisarel.antibot.captcha.cipher.FloatTag;
import com.prisarel.antibot.captcha.cipher.IntTag;
import com.prisarel.antibot.captcha.cipher.LongTag;
import com.prisarel.antibot.captcha.cipher.NbtList;
import com.prisarel.antibot.captcha.cipher.StringTag;
import com.prisarel.antibot.captcha.cipher.Tag;

/**
 * Instance fields hold the values of one codec element (texts, flags, numbers, records). Static
 * fields hold the indices, seeds, salts, masks and on/off byte values that every instance uses for
 * key lookup and flag encoding.
 */
public class CallSiteStrings {
    private static int firstFlagKeyIndex;
    private static int eighthFlagOn;
    private static long typeKeySalt;
    private static long thirdRemovedKeySalt;
    private static int thirdRemovedKeyIndex;
    private static int entriesKeyMask;
    /**
     * Written to the element only for versions at or after EXTENDED_VERSION, together with
     * fourthIntValue.
     */
    private final int thirdIntValue;
    private static long innerFloatKeySalt;
    private static long elementListKeySalt;
    private static long textPrefixSeed;
    private static int registryTypeIndex;
    private static int secondFlagKeyIndex;
    private static long fourthFlagKeySeed;
    private static int textPrefixIndex;
    private static long innerFirstKeySalt;
    /**
     * Each record becomes one entry of the type registry's list, in list order.
     */
    private final List<CaptchaRecord> items;
    private static long thirdIntKeySeed;
    private static int fourthFlagKeyMask;
    private static int fixedByteKeyMask;
    private static int newerFloatKeyIndex;
    private static long primaryTextKeySalt;
    private static int sixthFlagOff;
    private static int thirdIntKeyIndex;
    private static int firstRemovedKeyMask;
    private final int firstIntValue;
    private static long newerTextKeySalt;
    private static int fourthFlagOff;
    private static int prefixedTextKeyMask;
    private static long innerCompoundKeySeed;
    private static int innerFirstValueMask;
    private static int fourthFlagKeyIndex;
    private static int firstIntKeyIndex;
    private static long entriesKeySeed;
    private final float elementFloat;
    private static int fourthIntKeyIndex;
    private static int typeKeyIndex;
    private static int seventhFlagOn;
    private static int entryListType;
    private static long prefixedTextKeySeed;
    private static long thirdIntKeySalt;
    private static long sixthFlagKeySalt;
    private static int eighthFlagKeyIndex;
    private static long fourthIntKeySeed;
    private static int seventhFlagKeyIndex;
    private static int fixedByteKeyIndex;
    private static long versionRegistryKeySeed;
    private final String newerText;
    private static int fixedByteValue;
    private static int thirdFlagKeyIndex;
    private static long spareKeySeed;
    private static long firstIntKeySeed;
    private static long fifthFlagKeySalt;
    private static long firstFlagKeySeed;
    private final boolean eighthFlag;
    private static long thirdFlagKeySalt;
    private static long seventhFlagKeySalt;
    private static int innerCompoundKeyIndex;
    private static long thirdRemovedKeySeed;
    private static int secondFlagOn;
    private static long fixedLongKeySeed;
    private final float newerFloat;
    private static int secondRemovedKeyIndex;
    private static long versionRegistryKeySalt;
    private static long registryTypeSalt;
    private static long fixedLongValue;
    private static long innerFirstKeySeed;
    private static int typeRegistryKeyIndex;
    private final boolean thirdFlag;
    private static long typeKeySeed;
    private static long firstRemovedKeySeed;
    private static int spareKeyIndex;
    private static long sixthFlagKeySeed;
    private final String primaryText;
    private static float innerFloatValue;
    private final boolean fifthFlag;
    /**
     * Public and static, so any code can replace it. buildSharedRegistry uses it below
     * NEWER_BASE_VERSION and puts an inner compound into it, rather than into a copy.
     */
    public static CompoundTag olderBaseCompound;
    private static long primaryTextKeySeed;
    private static long innerSecondKeySeed;
    private final int secondIntValue;
    private static long registryTypeSeed;
    private static long newerFloatKeySeed;
    private static int innerFirstKeyIndex;
    private static long typeRegistryKeySeed;
    private static int thirdFlagOff;
    private static long seventhFlagKeySeed;
    private final boolean fourthFlag;
    private static int eighthFlagOff;
    private static int innerFloatKeyIndex;
    private static int fourthFlagOn;
    private static long secondRemovedKeySalt;
    private static int typeRegistryKeyMask;
    private static int fifthFlagKeyIndex;
    private static long innerCompoundKeySalt;
    private static int thirdFlagOn;
    private static int secondFlagOff;
    private static long secondIntKeySeed;
    private final int fourthIntValue;
    private final String secondaryText;
    /**
     * Cache that runs parallel to encryptedStrings. A null slot means that index has not been
     * decrypted yet, and decryptString fills it on first use.
     */
    private static String[] decryptedStrings;
    private static int versionRegistryKeyIndex;
    private final boolean seventhFlag;
    /**
     * buildElement writes firstFlagOn or firstFlagOff as the byte for firstFlag; the other flag
     * on/off pairs work the same way.
     */
    private static int firstFlagOn;
    private static int innerFirstValueIndex;
    private static int firstFlagOff;
    private static long secondIntKeySalt;
    private static int sixthFlagOn;
    private static int fixedLongKeyIndex;
    private static int firstRemovedKeyIndex;
    private static int leadingRegistryKeyIndex;
    private static int innerSecondKeyIndex;
    private static int entriesKeyIndex;
    private static long byteValueKeySeed;
    private static long elementFloatKeySeed;
    private static int secondaryTextKeyIndex;
    private static int elementFloatKeyIndex;
    private final int byteValue;
    private final boolean firstFlag;
    private static long fourthIntKeySalt;
    private static int sharedRegistryKeyIndex;
    private final boolean secondFlag;
    private static int prefixedTextKeyIndex;
    private static long fixedByteKeySeed;
    private static long secondaryTextKeySeed;
    private static int newerTextKeyIndex;
    private static long leadingRegistryKeySeed;
    private static long sharedRegistryKeySeed;
    private static long eighthFlagKeySeed;
    private static long firstFlagKeySalt;
    private static long innerSecondKeySalt;
    private static int elementListType;
    private static long secondFlagKeySeed;
    private static long innerFloatKeySeed;
    private static int sixthFlagKeyIndex;
    private static long secondRemovedKeySeed;
    private static int byteValueKeyIndex;
    private static long innerFirstValueSeed;
    private static long byteValueKeySalt;
    private static int fifthFlagOn;
    /**
     * Base64 ciphertexts, read by index in decryptString. An index outside this array throws
     * ArrayIndexOutOfBoundsException.
     */
    private static String[] encryptedStrings;
    private static long newerTextKeySeed;
    private static int seventhFlagOff;
    private final boolean sixthFlag;
    private static int innerSecondValueMask;
    private static int fifthFlagOff;
    private static int secondIntKeyIndex;
    private static int elementListKeyIndex;
    private static long thirdFlagKeySeed;
    private static int primaryTextKeyIndex;
    private static long fifthFlagKeySeed;
    private static long innerSecondValueSeed;
    private static int innerSecondValueIndex;
    private static long elementListKeySeed;
    /**
     * The base compound buildSharedRegistry uses from NEWER_BASE_VERSION onward. It is mutated in
     * place like olderBaseCompound.
     */
    public static CompoundTag newerBaseCompound;

    public int getSecondIntValue() {
        return secondIntValue;
    }

    /**
     * Returns one of two layouts: for the newest versions, a single list holding one element, and
     * for older versions, a compound of up to four registries.
     */
    public CompoundTag buildCodec(ProtocolVersion version) {
        if (version.isAfter(ProtocolVersion.ELEMENT_LIST_VERSION)) {
            CompoundTag compound = new CompoundTag();
            // The list has exactly one element, built from this instance's fields for the given
            // version.
            compound.put(elementListKey(elementListKeyIndex, elementListKeySeed ^ elementListKeySalt),
                    new NbtList(elementListType,
                    Collections.singletonList(buildElement(version))));
            return compound;
        }
        CompoundTag compound = new CompoundTag();
        compound.put(leadingRegistryKey(leadingRegistryKeyIndex, leadingRegistryKeySeed),
                buildLeadingRegistry(version));
        // The index is ANDed with typeRegistryKeyMask before the key call; other masked keys in
        // this class follow the same pattern.
        compound.put(typeRegistryKey(typeRegistryKeyIndex & typeRegistryKeyMask, typeRegistryKeySeed),
                buildTypeRegistry(version));
        // The shared registry is added only from SHARED_REGISTRY_VERSION onward. Below that the
        // codec holds just the leading and type registries.
        if (version.isAtLeast(ProtocolVersion.SHARED_REGISTRY_VERSION)) {
            compound.put(sharedRegistryKey(sharedRegistryKeyIndex, sharedRegistryKeySeed),
                    buildSharedRegistry(version));
        }
        // The == check matches only the EXTENDED_VERSION constant itself, so later versions that
        // also reach this branch get no version registry.
        if (version == ProtocolVersion.EXTENDED_VERSION) {
            compound.put(versionRegistryKey(versionRegistryKeyIndex, versionRegistryKeySeed ^ versionRegistryKeySalt),
                    buildVersionRegistry(version));
        }
        return compound;
    }

    public String getSecondaryText() {
        return secondaryText;
    }

    public boolean isFourthFlag() {
        return fourthFlag;
    }

    public int getFirstIntValue() {
        return firstIntValue;
    }

    /**
     * Returns the static base compound itself. Every call adds the inner compound to that shared
     * object, so results from earlier calls and other instances see the same contents. A null base
     * compound makes the put throw NullPointerException.
     */
    public CompoundTag buildSharedRegistry(ProtocolVersion version) {
        // Shared base compound, extended in place on every call
        CompoundTag compound = version.isAtLeast(ProtocolVersion.NEWER_BASE_VERSION)
                ? newerBaseCompound : olderBaseCompound;
        // The inner compound holds two strings and a float, all taken from static fields, so it is
        // the same for every instance.
        CompoundTag inner = new CompoundTag();
        inner.put(innerFirstKey(innerFirstKeyIndex, innerFirstKeySeed ^ innerFirstKeySalt),
                new StringTag(innerFirstValue(innerFirstValueIndex & innerFirstValueMask, innerFirstValueSeed)));
        inner.put(innerSecondKey(innerSecondKeyIndex, innerSecondKeySeed ^ innerSecondKeySalt),
                new StringTag(innerSecondValue(innerSecondValueIndex & innerSecondValueMask, innerSecondValueSeed)));
        inner.put(innerFloatKey(innerFloatKeyIndex, innerFloatKeySeed ^ innerFloatKeySalt),
                new FloatTag(innerFloatValue));
        compound.put(innerCompoundKey(innerCompoundKeyIndex, innerCompoundKeySeed ^ innerCompoundKeySalt),
                inner);
        return compound;
    }

    /**
     * Builds a compound with a type string and a list that has one entry per record, written
     * through writeEntry with the same version.
     */
    public CompoundTag buildTypeRegistry(ProtocolVersion version) {
        CompoundTag compound = new CompoundTag();
        if (!version.isBefore(ProtocolVersion.TYPE_REGISTRY_VERSION)) {}
        compound.put(typeKey(typeKeyIndex, typeKeySeed ^ typeKeySalt),
                new StringTag(registryType(registryTypeIndex, registryTypeSeed ^ registryTypeSalt)));
        // With no records the list is empty but still carries entryListType and is still written.
        List list = new ArrayList<>();
        for (CaptchaRecord record : items) {
            list.add(writeEntry(version, record));
        }
        compound.put(entriesKey(entriesKeyIndex & entriesKeyMask, entriesKeySeed),
                new NbtList(entryListType, list));
        return compound;
    }

    /**
     * Decrypts the string at index with a key derived from the given long and caches it. The first
     * call per index does the cipher work, and later calls return the cached string whatever key
     * they pass.
     */
    private static String decryptString(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The derived key is computed on every call, even when the cached value is returned and
        // the key goes unused.
        long derivedKey = key ^ 0x21L ^ 0x37c96e2ddc8744c6L;
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                // If the cipher or key factory cannot be obtained, the checked exception becomes a
                // RuntimeException whose message comes from StringDecoder.
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoder.decode("",
                        (byte) 91, 67));
            }
            // Key bytes taken from the derived key, most significant byte first
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (derivedKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (derivedKey << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE. DESKeySpec reads the first eight bytes of keyBytes as
            // the key.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The Base64 text is decoded, decrypted and read as UTF-8. The result is stored before
            // it is returned, so the cache is filled only when decryption succeeds.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    /**
     * Collects the element's tags in a HashMap first, so a later put under an equal key replaces
     * the earlier tag and removals can drop tags. The final compound gets the entries in HashMap
     * iteration order, not insertion order.
     */
    public CompoundTag buildElement(ProtocolVersion version) {
        Map map = new HashMap<>();
        map.put(primaryTextKey(primaryTextKeyIndex, primaryTextKeySeed ^ primaryTextKeySalt), new StringTag(primaryText));
        // Each boolean flag becomes a ByteTag holding one of its two static byte values, not a
        // literal 0 or 1.
        map.put(firstFlagKey(firstFlagKeyIndex, firstFlagKeySeed ^ firstFlagKeySalt),
                new ByteTag(firstFlag ? firstFlagOn : firstFlagOff));
        map.put(secondFlagKey(secondFlagKeyIndex, secondFlagKeySeed),
                new ByteTag(secondFlag ? secondFlagOn : secondFlagOff));
        map.put(thirdFlagKey(thirdFlagKeyIndex, thirdFlagKeySeed ^ thirdFlagKeySalt),
                new ByteTag(thirdFlag ? thirdFlagOn : thirdFlagOff));
        map.put(fixedLongKey(fixedLongKeyIndex, fixedLongKeySeed),
                new LongTag(fixedLongValue));
        map.put(fixedByteKey(fixedByteKeyIndex & fixedByteKeyMask, fixedByteKeySeed), new ByteTag(fixedByteValue));
        map.put(elementFloatKey(elementFloatKeyIndex, elementFloatKeySeed), new FloatTag(elementFloat));
        map.put(fourthFlagKey(fourthFlagKeyIndex & fourthFlagKeyMask, fourthFlagKeySeed),
                new ByteTag(fourthFlag ? fourthFlagOn : fourthFlagOff));
        map.put(fifthFlagKey(fifthFlagKeyIndex, fifthFlagKeySeed ^ fifthFlagKeySalt),
                new ByteTag(fifthFlag ? fifthFlagOn : fifthFlagOff));
        map.put(sixthFlagKey(sixthFlagKeyIndex, sixthFlagKeySeed ^ sixthFlagKeySalt),
                new ByteTag(sixthFlag ? sixthFlagOn : sixthFlagOff));
        map.put(seventhFlagKey(seventhFlagKeyIndex, seventhFlagKeySeed ^ seventhFlagKeySalt),
                new ByteTag(seventhFlag ? seventhFlagOn : seventhFlagOff));
        map.put(eighthFlagKey(eighthFlagKeyIndex, eighthFlagKeySeed),
                new ByteTag(eighthFlag ? eighthFlagOn : eighthFlagOff));
        map.put(secondaryTextKey(secondaryTextKeyIndex, secondaryTextKeySeed), new StringTag(secondaryText));
        map.put(byteValueKey(byteValueKeyIndex, byteValueKeySeed ^ byteValueKeySalt), new ByteTag(byteValue));
        // From REPLACED_KEYS_VERSION onward, three keys are removed after all earlier puts and two
        // newer tags are added. Removing a key that is not present leaves the map unchanged. Tags
        // put after this block are never removed.
        if (version.isAtLeast(ProtocolVersion.REPLACED_KEYS_VERSION)) {
            map.remove(firstRemovedKey(firstRemovedKeyIndex & firstRemovedKeyMask, firstRemovedKeySeed));
            map.remove(secondRemovedKey(secondRemovedKeyIndex, secondRemovedKeySeed ^ secondRemovedKeySalt));
            map.remove(thirdRemovedKey(thirdRemovedKeyIndex, thirdRemovedKeySeed ^ thirdRemovedKeySalt));
            map.put(newerTextKey(newerTextKeyIndex, newerTextKeySeed ^ newerTextKeySalt), new StringTag(newerText));
            map.put(newerFloatKey(newerFloatKeyIndex, newerFloatKeySeed), new FloatTag(newerFloat));
        }
        map.put(firstIntKey(firstIntKeyIndex, firstIntKeySeed), new IntTag(firstIntValue));
        map.put(secondIntKey(secondIntKeyIndex, secondIntKeySeed ^ secondIntKeySalt), new IntTag(secondIntValue));
        // The stored text is a prefix joined to secondaryText. For example, a prefix "p:" and
        // secondaryText "abc" give "p:abc", and a null secondaryText gives "p:null" through string
        // concatenation.
        if (version.isAtLeast(ProtocolVersion.PREFIXED_TEXT_VERSION)) {
            map.put(prefixedTextKey(prefixedTextKeyIndex & prefixedTextKeyMask, prefixedTextKeySeed),
                    new StringTag(textPrefix(textPrefixIndex, textPrefixSeed) + secondaryText));
        }
        // Uses isAtLeast, so every version from EXTENDED_VERSION onward gets the third and fourth
        // ints. buildCodec's version registry is limited to that one version.
        if (version.isAtLeast(ProtocolVersion.EXTENDED_VERSION)) {
            map.put(thirdIntKey(thirdIntKeyIndex, thirdIntKeySeed ^ thirdIntKeySalt), new IntTag(thirdIntValue));
            map.put(fourthIntKey(fourthIntKeyIndex, fourthIntKeySeed ^ fourthIntKeySalt), new IntTag(fourthIntValue));
        }
        CompoundTag compound = new CompoundTag();
        // The raw entry set is cast so each key and value can be copied into the CompoundTag. A
        // non-String key or non-Tag value would throw ClassCastException here.
        for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
            compound.put((String) entry.getKey(),
                    (Tag) entry.getValue());
        }
        return compound;
    }
}
