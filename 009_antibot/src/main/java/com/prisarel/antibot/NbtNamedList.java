/*
 * Holds one named list of entries together with an optional tag compound, and writes it to a Netty
 * buffer in one of two layouts chosen by the protocol version. The static initializer first sets
 * the index and key fields and fills the encrypted string table, then builds a default instance
 * and five lists from template compounds through parseNamedLists. The literal texts used by
 * toString and parseNamedLists come from small accessor methods. Each accessor links a call site
 * once through the bootstrap method c, caches it in a CallSiteCache slot, and invokes its target
 * with an index and a key to get a decrypted, cached string.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.captcha.cipher.CaptchaPacket;
import com.prisarel.antibot.captcha.cipher.Compound;
import com.prisarel.antibot.captcha.cipher.NamedTag;
import io.netty.buffer.ByteBuf;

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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Acts as a SessionHandler of type NAMED_LIST. An instance built by parseNamedLists has a name and
 * entries but a null tag, while defaultInstance has a tag but a null name and null entries.
 */
public class NbtNamedList implements SessionHandler {
    private static int entriesKeyIndex;
    private static int suffixMask;
    private static int namePrefixIndex;
    /**
     * Carries only the tag compound of the current version's templates; its name and entries are
     * null.
     */
    public static final NbtNamedList defaultInstance;
    private static long entryValueKeyHigh;
    private static int suffixIndex;
    private static int stringCount;
    private static long namePrefixKeyLow;
    private static long entriesPrefixKeyHigh;
    private static int entriesPrefixIndex;
    /**
     * One of the lists parsed from a template compound in the static initializer; the other list
     * fields are built the same way from other template sources.
     */
    public static final List<NbtNamedList> firstList;
    private static int entryNameIndex;
    public static final List<NbtNamedList> secondList;
    private static long entryNameKeyLow;
    private static int tagPrefixIndex;
    private final String name;
    private static long encryptedKeyBits;
    public static final List<NbtNamedList> fourthList;
    private static long namePrefixKeyHigh;
    private static int encryptedCount;
    private static long entryValueKeyLow;
    private static long suffixKey;
    public static final List<NbtNamedList> thirdList;
    private static int entryValueIndex;
    private static long entriesKey;
    /**
     * Plaintexts filled lazily, one slot per index from 0 to 6; a null slot means that index has
     * not been decrypted yet.
     */
    private static String[] decryptedCache;
    private static long entriesPrefixKeyLow;
    /**
     * Written in array order after the name and count; null for defaultInstance.
     */
    private final NamedListEntry[] entries;
    private static int zeroLength;
    /**
     * Written for protocol versions without FEATURE_ENTRIES; null for lists built by
     * parseNamedLists.
     */
    private final Compound tagHandle;
    private static long entryNameKeyHigh;
    public static final List<NbtNamedList> initialList;
    /**
     * Base64 ciphertexts filled by initEncryptedStrings; slot i is decrypted into slot i of
     * decryptedCache.
     */
    private static String[] encryptedStrings;
    private static long tagPrefixKey;

    static {
        // Indices are computed with bit reversals and rotations. For example, Integer.reverse(0)
        // is 0, so the entries key uses string slot 0.
        entriesKeyIndex = Integer.reverse(0);
        entriesKey = Long.reverse(-3880343130166460316L);
        // The form (x >>> n | x << -n) is a right rotation by n mod 32. Here 237 mod 32 is 13 and
        // 8192 is 2 to the 13th, so the entry name key uses slot 1.
        entryNameIndex = (8192 >>> 237 | 8192 << -237) & ~0;
        entryNameKeyHigh = Long.reverse(-3736227942090604444L);
        entryNameKeyLow = Long.reverse(432345564227567616L);
        // Integer.reverse moves bit 30 to bit 1, which gives slot 2 for the entry value key.
        entryValueIndex = Integer.reverse(1073741824);
        entryValueKeyHigh = Long.reverse(-3736227942090604444L);
        entryValueKeyLow = Long.reverse(432345564227567616L);
        // Rotating 0 gives 0, the length of the empty array passed to toArray in parseNamedLists.
        zeroLength = (0 >>> 227 | 0 << ~227 + 1) & ~0;
        // 187 mod 32 is 27, and 402653184 is 3 shifted left by 27, so the tag prefix uses slot 3.
        // Likewise the name prefix rotates 8 right by 1 to get slot 4, and reversing the next two
        // constants gives slots 5 and 6.
        tagPrefixIndex = 402653184 >>> 187 | 402653184 << ~187 + 1;
        tagPrefixKey = Long.reverse(-3880343130166460316L);
        namePrefixIndex = 8 >>> 225 | 8 << -225;
        namePrefixKeyHigh = Long.reverse(-3736227942090604444L);
        namePrefixKeyLow = Long.reverse(432345564227567616L);
        entriesPrefixIndex = Integer.reverse(-1610612736);
        entriesPrefixKeyHigh = Long.reverse(-3736227942090604444L);
        entriesPrefixKeyLow = Long.reverse(432345564227567616L);
        suffixIndex = Integer.reverse(1610612736);
        // Reversing -1 leaves all 32 bits set, so suffixIndex & suffixMask in toString is just
        // suffixIndex.
        suffixMask = Integer.reverse(-1);
        suffixKey = Long.reverse(-3880343130166460316L);
        // Both counts come out as 7. Reversing the top three bits gives 7, and rotating 7 shifted
        // left by 22 right by 118 mod 32, which is 22, also gives 7. Slots 0 to 6 therefore cover
        // every index above.
        stringCount = Integer.reverse(-536870912);
        encryptedCount = (29360128 >>> 118 | 29360128 << ~118 + 1) & ~0;
        decryptedCache = new String[stringCount];
        encryptedStrings = new String[encryptedCount];
        // Must run before any list is parsed, because parseNamedLists reads its keys through the
        // string accessors, and those decrypt from encryptedStrings.
        initEncryptedStrings();
        // Both the default instance and initialList take the current protocol version's templates
        // from CaptchaConfig.
        defaultInstance = new NbtNamedList(CaptchaConfig.templates.forVersion(ProtocolVersion.CURRENT), null,
                (NamedListEntry[]) null);
        initialList = parseNamedLists(CaptchaConfig.templates.forVersion(ProtocolVersion.CURRENT));
        firstList = parseNamedLists(CaptchaConfig.primaryTemplates);
        secondList = parseNamedLists(CaptchaConfig.secondaryTemplates);
        thirdList = parseNamedLists(CaptchaConfig.legacyTemplates);
        fourthList = parseNamedLists(CaptchaConfig.fallbackTemplates);
    }

    /**
     * Joins the decrypted prefix texts with the tag, the name and the entries. Arrays.deepToString
     * prints each entry's toString, and a null array prints as null instead of throwing.
     */
    @Override
    public String toString() {
        return tagPrefixText(tagPrefixIndex, tagPrefixKey) + getTag()
                + namePrefixText(namePrefixIndex, namePrefixKeyHigh ^ namePrefixKeyLow)
                + getName() + entriesPrefixText(entriesPrefixIndex, entriesPrefixKeyHigh ^ entriesPrefixKeyLow)
                + Arrays.deepToString(getEntries())
                + suffixText(suffixIndex & suffixMask, suffixKey);
    }

    /**
     * Stores the three references as given, with no copying or null checks; either the tag or the
     * name and entries may be null.
     */
    public NbtNamedList(Compound tag, String name, NamedListEntry[] entries) {
        this.tagHandle = tag;
        this.name = name;
        this.entries = entries;
    }

    public NamedListEntry[] getEntries() {
        return entries;
    }

    // Bootstrap method for the string call sites; looked up by name.
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // The target is a static method of this class, found by name and descriptor, adapted
            // with asType to the requested type, and wrapped in a MutableCallSite. The name
            // argument appears only in the failure message, so every site links to the same method
            // and the index argument selects the string.
            return new MutableCallSite(lookup.findStatic(NbtNamedList.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorDecoder.reveal("\u0419\u043b\u043d\u041d\u0441\u0460\u0458\u046e\u045a\u0429\u0467\u045d\u046b\u0465\u042e\u0453\u0475\u0474\u046c\u0472\u046c\u0441",
                    (byte) 20, 68), NbtNamedList.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // Any lookup or descriptor failure is rethrown with the site name and type appended to
            // the message, and the original exception is kept as the cause.
            throw new RuntimeException(MessageDecoder.decode("\u010a\u0117\u0116\u00d9\u0119\u0115\u0110\u0119\u0124\u0113\u00e0\u0113\u0121\u0128\u011e\u0118\u0126\u012c\u00e8\u0470\u046d\u0476\u0485\u0471\u0470\u0489\u0478\u047c\u0463\u0464\u00ff",
                    (byte) 20, 65) + name
                    + TextDecoder.unmask("\u00e1", (byte) 20, 66)
                    + type.toString(), e);
        }
    }

    // Decrypts and caches the string at the given index; looked up by name from the bootstrap method.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is mixed with two constants, one of them shared with
        // initEncryptedStrings, to give the 64 bits later split for DESKeySpec.
        long keyBits = key ^ 0x60L ^ 0x4f26b107a73985c7L;
        // Decryption runs once per index; later calls return the cached plaintext.
        if (decryptedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{(byte) (21 + 47), (byte) (61 + 8), (byte) (35 + 48),
                        (byte) (20 + 27), (byte) (60 + 7), (byte) (20 + 46), (byte) (5 + 62), (byte) (31 + 16), 80,
                        (byte) (73 + 2), (byte) (53 + 14), (byte) (78 + 5), (byte) (10 + 43), (byte) (46 + 34), 97,
                        (byte) (44 + 56), (byte) (46 + 54), (byte) (58 + 47), (byte) (105 + 5), (byte) (11 + 92)},
                        StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte) (67 + 2), (byte) (33 + 50)},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(ErrorDecoder.unmask("\u0148\u0155\u0154\u0117\u0157\u0153\u014e\u0157\u0162\u0151\u011e\u0151\u015f\u0166\u015c\u0156\u0164\u016a\u0126\u04ae\u04ab\u04b4\u04c3\u04af\u04ae\u04c7\u04b6\u04ba\u04a1\u04a2",
                        (byte) 51, 66));
            }
            // Splits keyBits into eight bytes, most significant first. Byte i is (keyBits << 8i)
            // >>> 56, so 0x0102030405060708L becomes the bytes 1 through 8.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (keyBits >>> 56);
            for (int byteIndex = 1; byteIndex < 8; byteIndex++) {
                keyBytes[byteIndex] = (byte) (int) (keyBits << byteIndex * 8 >>> 56);
            }
            // The IV is eight zero bytes. The key passes through SecretKeyFactory so that the
            // eight bytes of the DESKeySpec become a SecretKey for the cipher.
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));
            // The slot text is Base64-decoded, decrypted in one doFinal call and read as UTF-8.
            // Padding or block-size failures leave as the declared checked exceptions.
            decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])),
                    StandardCharsets.UTF_8);
        }
        return decryptedCache[index];
    }

    /**
     * Always reports NAMED_LIST, whatever the instance holds.
     */
    @Override
    public HandlerType getType() {
        return HandlerType.NAMED_LIST;
    }

    /**
     * Turns each top-level tag of root into one list, in iteration order. The tag's name becomes
     * the list name, and the entries come from the list stored under the entries key inside that
     * child. An empty root yields an empty list.
     */
    public static List<NbtNamedList> parseNamedLists(Compound root) {
        List<NbtNamedList> lists = new ArrayList<>();
        for (NamedTag tag : root) {
            String listName = tag.name;
            List<NamedListEntry> listEntries = new ArrayList<>();
            // Each element must carry a compound with a name string under the entry name key and a
            // payload under the entry value key.
            for (CaptchaPacket element : root.child(listName).child(entriesKeyText(entriesKeyIndex, entriesKey))
                    .getPayloadReader().entries) {
                Compound compound = element.getCompound();
                listEntries.add(new NamedListEntry(
                        compound.child(entryNameKeyText(entryNameIndex, entryNameKeyHigh ^ entryNameKeyLow)).asString(),
                        compound.child(entryValueKeyText(entryValueIndex, entryValueKeyHigh ^ entryValueKeyLow))
                                .getPayloadWriter()));
            }
            // The new list has a null tag. Passing a zero-length array to toArray makes it
            // allocate an array sized to the entry count.
            lists.add(new NbtNamedList(null, listName, listEntries.toArray(new NamedListEntry[zeroLength])));
        }
        return lists;
    }

    public Compound getTag() {
        return tagHandle;
    }

    /**
     * Fills slots 0 to 6 of encryptedStrings with Base64 ciphertexts returned by decoder calls.
     * Any failure, checked or not, is rethrown unchanged through rethrow.
     */
    private static void initEncryptedStrings() {
        try {
            encryptedKeyBits = 2738386377589810227L;
            // Derives the key bits from encryptedKeyBits and the same constant used by a, then
            // splits them into eight bytes, most significant first.
            long keyBits = encryptedKeyBits ^ 0x4f26b107a73985c7L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (11 + 57), (byte) (12 + 57),
                    (byte) (44 + 39), (byte) (9 + 38), (byte) (32 + 35), (byte) (10 + 56), (byte) (60 + 7),
                    (byte) (14 + 33), 80, 75, (byte) (57 + 10), (byte) (11 + 72), (byte) (20 + 33), (byte) (22 + 58),
                    (byte) (39 + 58), (byte) (20 + 80), (byte) (43 + 57), (byte) (84 + 21), (byte) (22 + 88),
                    (byte) (51 + 52)}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte) (48 + 21), 83},
                    StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (keyBits >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (keyBits << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));
            // With length 1 the loop runs once, for step 0, so the case 0 branch sets all seven
            // slots.
            int length = 1;
            for (int step = 0; step < length; step++) {
                switch (step) {
                    case 0:
                        encryptedStrings[0] = StringDecoder.decode("\u0187\u01b6\u0199\u01c8\u0197\u018d\u01be\u01bb\u01b0\u01cd\u0193\u0199",
                                (byte) 105, 65);
                        encryptedStrings[1] = LiteralDecoder.restore("\u0593\u059e\u0557\u0581\u057b\u055b\u0578\u0596\u055d\u0574\u0563\u056d",
                                (byte) 105, 69);
                        encryptedStrings[2] = CharDecoder.unshift("\u0559\u0569\u054c\u0541\u053b\u055a\u0529\u0570\u0550\u0553\u053b\u0538",
                                (byte) 105, 67);
                        encryptedStrings[3] = ConstantDecoder.reveal("\u0541\u0564\u0541\u0555\u0560\u0546\u0557\u054f\u0542\u056e\u0542\u055e\u0546\u0533\u0564\u052e\u0562\u0548\u0558\u057d\u0558\u0557\u055e\u0539\u056d\u0576\u0550\u057b\u0552\u0559\u053e\u0551",
                                (byte) 105, 68);
                        encryptedStrings[4] = ValueDecoder.unscramble("\u0574\u055a\u0560\u0577\u056a\u0593\u05a2\u055e\u0599\u059b\u0592\u056d",
                                (byte) 105, 70);
                        encryptedStrings[5] = TokenDecoder.restore("\u0571\u059b\u056f\u0599\u0571\u0582\u0579\u058e\u057d\u057e\u059e\u059d\u05aa\u0583\u056c\u0597\u05a2\u057d\u0587\u05b0\u0592\u057b\u0578\u0579",
                                (byte) 105, 69);
                        encryptedStrings[6] = MessageDecoder.reveal("\u0527\u0569\u0536\u056c\u0543\u052e\u053e\u054f\u053b\u0529\u0571\u0538",
                                (byte) 105, 68);
                        break;

                    case 1:
                        encryptedStrings[0] = EntryDecoder.unscramble("\u0555\u0574\u056e\u058d\u055b\u0581\u059e\u055d\u05a3\u0580\u0560\u05a9\u05a8\u0576\u0589\u0596\u057f\u0566\u057d\u0589\u0586\u057b\u0578\u0579",
                                (byte) 105, 70);
                        encryptedStrings[1] = KeyDecoder.restore("\u056b\u057c\u0576\u057c\u056e\u05a3\u059b\u0574\u0577\u055f\u055f\u056d",
                                (byte) 105, 69);
                        encryptedStrings[2] = DataDecoder.reveal("\u055f\u0542\u0524\u0554\u053e\u0542\u055f\u052a\u0550\u055f\u0574\u0572\u0530\u0553\u0555\u0570\u0570\u054a\u057b\u0570\u0550\u0556\u0543\u0544",
                                (byte) 105, 68);
                        encryptedStrings[3] = TextDecoder.restore("\u0576\u0599\u0576\u058a\u0595\u057b\u058c\u0584\u0577\u05a3\u0577\u0593\u057b\u0568\u0599\u0563\u0597\u057d\u058d\u05b2\u058d\u0591\u05b2\u05ab\u059f\u0598\u0583\u05af\u05a6\u05a3\u058e\u05b4",
                                (byte) 105, 69);
                        encryptedStrings[4] = PayloadDecoder.reveal("\u0539\u0523\u053f\u0536\u055f\u052b\u052d\u053b\u054e\u0564\u055c\u0549\u055d\u0572\u0552\u0565\u0565\u0577\u0570\u0573\u0574\u0556\u0543\u0544",
                                (byte) 105, 68);
                        encryptedStrings[5] = DataDecoder.unscramble("\u0571\u059b\u056f\u0599\u0571\u0582\u0579\u058e\u057d\u057e\u05a0\u0591\u0576\u0565\u05ad\u0582\u05ab\u05a3\u057a\u0570\u058d\u058b\u0578\u0579",
                                (byte) 105, 70);
                        encryptedStrings[6] = LiteralDecoder.reveal("\u053e\u054b\u052b\u0523\u0560\u0520\u053f\u054f\u054b\u053a\u053f\u0538",
                                (byte) 105, 68);
                        break;

                    case 2:
                        encryptedStrings[0] = DescriptorDecoder.unmask("\u01be\u01c6\u0184\u0189\u01ae\u01ad\u01b0\u0187\u01c8\u01c6\u01b4\u01d4\u01c1\u01cd\u01c7\u01d9\u01ad\u01d9\u01c8\u018f\u01ba\u01a7\u01a4\u01a5",
                                (byte) 105, 66);
                        break;

                    case 4:
                        encryptedStrings[0] = KeyDecoder.decode("\u01a7\u019a\u01aa\u0186\u01c8\u01d0\u01cd\u0183\u01a5\u01a0\u01b4\u0199",
                                (byte) 105, 65);
                        break;

                    default:
                        break;
                }
            }
        } catch (Throwable throwable) {
            // rethrow lets checked exceptions leave this method without a throws clause or a
            // wrapper.
            throw rethrow(throwable);
        }
    }

    public String getName() {
        return name;
    }

    /**
     * Chooses the layout by version. Versions with FEATURE_ENTRIES get the name as a protocol
     * string, the entry count as a VarInt, then each entry in array order; older versions get the
     * whole tag compound.
     */
    @Override
    public void write(ByteBuf buf, ProtocolVersion protocolVersion) {
        if (protocolVersion.supports(ProtocolVersion.FEATURE_ENTRIES)) {
            ProtocolUtil.writeString(buf, name);
            ProtocolUtil.writeVarInt(buf, entries.length);
            for (NamedListEntry entry : entries) {
                entry.write(buf);
            }
        } else {
            ProtocolUtil.writeTag(buf, tagHandle, null);
        }
    }

    /**
     * Throws the given Throwable as is. The cast to T is erased at run time, so checked exceptions
     * pass through without wrapping, and the RuntimeException return type lets callers write throw
     * rethrow(t) so the compiler sees the path end.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Links call site slot 0 on first use and calls its target with the index and key. The three
     * prefix and suffix accessors and the three key accessors below repeat this pattern with slots
     * 2 to 7.
     */
    private static String tagPrefixText(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(0);
        // Two threads may both link here, but keep stores only the first result, and both threads
        // then use the stored one.
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(0,
                        CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError error) {
                // A linkage failure is stored, so each later call rethrows the same error from get
                // instead of retrying the link.
                linked = CallSiteCache.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the argument types (int, long) and the String cast to match
            // siteType exactly, or it throws WrongMethodTypeException.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Resolves the method handle of c once and caches it in slot 1, where every accessor's linking
     * step shares it.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCache linked = CallSiteCache.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(NbtNamedList.class,
                        "c", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective lookup failures are turned into the matching LinkageError by failure
                // before being stored.
                linked = CallSiteCache.keep(1, null, CallSiteCache.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * (Lookup, String, MethodType) returning Object, matching the parameters of c.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    /**
     * (int, long) returning String; site checks that the linked target has exactly this type.
     */
    private static MethodType siteType() {
        return MethodType.methodType(String.class, new Class<?>[]{int.class, long.class});
    }

    /**
     * Slot 2; called from toString between the tag and the name.
     */
    private static String namePrefixText(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(2,
                        CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Slot 3; called from toString between the name and the entries.
     */
    private static String entriesPrefixText(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(3,
                        CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Slot 4; supplies the text after the entries in toString.
     */
    private static String suffixText(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(4,
                        CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Slot 5; its text is the child key under which parseNamedLists finds each list's entries.
     */
    private static String entriesKeyText(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(5,
                        CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Slot 6; gives the key of an entry's name string.
     */
    private static String entryNameKeyText(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(6,
                        CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Slot 7; gives the key of an entry's value payload.
     */
    private static String entryValueKeyText(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(7,
                        CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Holds either a linked value or the LinkageError raised while linking it; the accessors
     * always store exactly one of the two as non-null.
     */
    private static final class CallSiteCache {
        /**
         * Eight slots: slot 1 holds the bootstrap handle, and slots 0 and 2 to 7 hold the call
         * sites.
         */
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(8);
        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCache keep(int id, Object value, LinkageError error) {
            // compareAndSet from null means the first stored cell wins. The method returns
            // whatever cell is in the slot afterwards, which may be another thread's.
            cells.compareAndSet(id, null, new CallSiteCache(value, error));
            return cells.get(id);
        }

        Object get() {
            // Rethrows the stored error on every call, so a failed link fails the same way each
            // time.
            if (error != null) throw error;
            return value;
        }

        /**
         * Calls the bootstrap with (lookup, name, type) and accepts only a CallSite whose target
         * type equals the requested type in args[2].
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) site).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return site;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Requires a bootstrap with at least two parameters, the first a Lookup, then invokes it.
         * The result goes through an identity handle of the class in args[2], which casts it to
         * that type.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Maps a reflective exception to a LinkageError. A LinkageError cause is returned as is.
         * IllegalAccessException, NoSuchMethodException and NoSuchFieldException get their
         * matching errors, and anything else becomes IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) error = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) error = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) error = new NoSuchFieldError(e.getMessage());
            // The cause is the exception's own cause when present, otherwise the exception itself.
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        /**
         * The same erased-cast throw as rethrow, used by the accessors to rethrow the target's
         * exceptions unchanged.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
