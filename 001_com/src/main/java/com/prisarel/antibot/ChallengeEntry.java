package com.prisarel.antibot;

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
 * Packet sent in one of two shapes chosen by protocol version: an NBT session, or a name with its
 * challenge nodes. Its label and field-name strings are held encrypted and decrypted on first use
 * through cached call sites.
 */
@SuppressWarnings({"unused", "SameParameterValue"})
public class ChallengeEntry implements PacketInterceptor {

    private static String[] encodedStrings;
    private static long keyHigh;
    private static long keyLow;
    private final com.prisarel.antibot.captcha.nbt.CaptchaSlot session;
    private static int sessionSeed;
    private static int sessionLabelIndex;
    private final ChallengeNode[] children;
    public static final List<ChallengeEntry> ALL_ENTRIES;
    private static long sessionLabelKeyPart;
    private static int sizeStrings;
    private static long answerKeyMask;
    private static long listKeyPart;
    private static String[] decodedCache;
    private final String name;
    private static long nameLabelKey;
    private static long actionsKeyMask;
    private static int sizeCache;
    public static final ChallengeEntry INSTANCE;
    private static int nameLabelIndex;
    private static long childrenLabelKeyPart;
    private static long actionsKeyPart;
    private static long sessionLabelKeyMask;
    private static int emptyLength;
    private static int START_INDEX = (0 >>> 94 | 0 << -94) & ~0; // 0
    public static final List<ChallengeEntry> ENTRIES_ONE;
    private static int nameLabelIndexMask;
    private static long listKeyMask;
    private static int childrenLabelIndex;
    private static int suffixIndex;
    private static long answerKeyPart;
    private static int answerIndex;
    private static int actionsIndex;
    private static long suffixKey;
    private static int suffixIndexMask;

    static {
        // Each index field picks a slot in encodedStrings and decodedCache, and each key pair is
        // combined with XOR at the call. The indexes in use run from 0 to 6, so both arrays need
        // at least 7 slots.
        sessionSeed = Integer.reverse(0);
        listKeyPart = Long.reverse(4218383597969667235L);
        listKeyMask = Long.reverse(4467570830351532032L);
        // Java masks int shift counts to their low five bits, so 249 acts as 25 and -249 acts as
        // 7. 0x2000000 >>> 25 is 1, while 0x2000000 << 7 overflows to 0, so the result is 1.
        answerIndex = 0x2000000 >>> 249 | 0x2000000 << ~249 + 1; // 1
        answerKeyPart = Long.reverse(4218383597969667235L);
        answerKeyMask = Long.reverse(4467570830351532032L);
        actionsIndex = 2 >>> 96 | 2 << -96; // 2
        actionsKeyPart = Long.reverse(4218383597969667235L);
        actionsKeyMask = Long.reverse(4467570830351532032L);
        emptyLength = 0 >>> 154 | 0 << -154; // 0
        sessionLabelIndex = ((0x3000000 >>> 120 | 0x3000000 << -120) & ~0); // 3
        sessionLabelKeyPart = Long.reverse(4218383597969667235L);
        sessionLabelKeyMask = Long.reverse(4467570830351532032L);
        // Integer.reverse mirrors the bit order. 0x20000000 has only bit 29 set, which lands on
        // bit 2, giving 4.
        nameLabelIndex = Integer.reverse(0x20000000); // 4
        // A mask of -1 has every bit set, so nameLabelIndex & nameLabelIndexMask is just
        // nameLabelIndex.
        nameLabelIndexMask = Integer.reverse(-1); // -1
        nameLabelKey = Long.reverse(327273519921558691L);
        childrenLabelIndex = Integer.reverse(-0x60000000); // 5
        childrenLabelKeyPart = Long.reverse(4218383597969667235L);
        keyHigh = Long.reverse(4467570830351532032L);
        suffixIndex = Integer.reverse(0x60000000); // 6
        suffixIndexMask = -1 >>> 217 | -1 << -217; // -1
        suffixKey = Long.reverse(327273519921558691L);
        sizeStrings = Integer.reverse(-0x20000000); // 7
        sizeCache = Integer.reverse(-0x20000000); // 7

        // Both arrays and their contents must exist before the entries below are built. Building
        // them decrypts strings through a(), which reads encodedStrings and writes decodedCache,
        // so moving these lines after the entry constants would fail class initialization.
        decodedCache = new String[sizeStrings];
        encodedStrings = new String[sizeCache];
        initEncodedStrings();

        // INSTANCE carries only a session, so it suits the older encoding. The entry lists carry
        // only a name and nodes, so they suit the newer one.
        INSTANCE = new ChallengeEntry(CallSiteStrings.INSTANCE.buildSlot(ProtocolVersion.BASELINE), null, null);
        ENTRIES_ONE = buildEntries(CallSiteStrings.INSTANCE.buildSlot(ProtocolVersion.BASELINE));
        ALL_ENTRIES = buildEntries(CallSiteStrings.ROOT_SLOT);
    }

    public com.prisarel.antibot.captcha.nbt.CaptchaSlot getSession() {
        return session;
    }

    public String getName() {
        return name;
    }

    // Call-site bootstrap for the string sites; looked up by name
    private static Object c(java.lang.invoke.MethodHandles.Lookup lookup, String name, java.lang.invoke.MethodType type) {
        // The MutableCallSite target is adapted with asType to the requested type, and site()
        // rejects any target whose type differs from (int, long) String. Any failure here, checked
        // or not, becomes a RuntimeException that names the site and the type.
        try {
            return new MutableCallSite(lookup.findStatic(ChallengeEntry.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(EncodedTextF.unmask("\u04d3\u04f5\u04f7\u04d7\u04fb\u051a\u0512\u0528\u0514\u04e3\u0521\u0517\u0525\u051f\u04e8\u050d\u052f\u052e\u0526\u052c\u0526\u04fb", (byte) 82, 67), ChallengeEntry.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(BlockStringDecoder.decode("\u0186\u0193\u0192\u0155\u0195\u0191\u018c\u0195\u01a0\u018f\u015c\u018f\u019d\u01a4\u019a\u0194\u01a2\u01a8\u0164\u04ec\u04e9\u04f2\u0501\u04ed\u04ec\u0505\u04f4\u04f8\u04df\u04e0\u017b", (byte) 82, 65) + name + ActionTextDecoder.restore("\u0548", (byte) 82, 70) + type.toString(), e);
        }
    }

    // Builds one entry per element of the slot, named after the element, with a null session. For
    // each element, every tag in the nested list becomes a node made of answer text plus an
    // actions compound, in list order.
    public static List<ChallengeEntry> buildEntries(com.prisarel.antibot.captcha.nbt.CaptchaSlot nbtSession) {
        List<ChallengeEntry> entries = new ArrayList<>();
        for (com.prisarel.antibot.captcha.nbt.CaptchaElement challenge : nbtSession) {
            String key = challenge.name;
            List<ChallengeNode> nodes = new ArrayList<>();
            // The inner compound name is decrypted string 0. Strings 1 and 2 below name the answer
            // field and the actions field.
            for (com.prisarel.antibot.captcha.nbt.NbtTag nodeTag : nbtSession.createCompound(key).createCompound(decryptSite0(sessionSeed, listKeyPart ^ listKeyMask)).getEmptyList().tags) {
                com.prisarel.antibot.captcha.nbt.CaptchaSlot compound = nodeTag.getEmptyCompound();
                String answer = compound.createCompound(decryptSite1(answerIndex, answerKeyPart ^ answerKeyMask)).getPrefix();
                final com.prisarel.antibot.captcha.nbt.CaptchaSlot actionsCompound = compound.createCompound(decryptSite2(actionsIndex, actionsKeyPart ^ actionsKeyMask)).getEmptyCompound();
                nodes.add(new ChallengeNode(answer, actionsCompound));
            }
            // A zero-length array makes toArray allocate one of exactly the node count, so an
            // element with no tags yields an empty array, not null.
            ChallengeNode[] array = nodes.toArray(new ChallengeNode[emptyLength]);
            entries.add(new ChallengeEntry(null, key, array));
        }
        return entries;
    }

    @Override
    public PacketType getSettings() {
        return PacketType.SETTINGS;
    }

    public ChallengeNode[] getChildren() {
        return this.children;
    }

    public ChallengeEntry(com.prisarel.antibot.captcha.nbt.CaptchaSlot session, String name, ChallengeNode[] children) {
        this.session = session;
        this.name = name;
        this.children = children;
    }

    // Fills encodedStrings with the Base64 ciphertexts that a() decrypts, so it must run before
    // any call to a(). Any throwable, including checked crypto exceptions, is rethrown unchanged
    // and aborts class initialization.
    private static void initEncodedStrings() {
        try {
            keyLow = -4238156826976366244L;
            long key = keyLow ^ 0x79df0f738695858bL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (55 + 13), (byte) (46 + 23),
                    (byte) (33 + 50), (byte) (43 + 4), (byte) (7 + 60), (byte) (24 + 42), (byte) (48 + 19),
                    (byte) (39 + 8), (byte) (50 + 30), (byte) (48 + 27), (byte) (51 + 16), (byte) (67 + 16),
                    (byte) (11 + 42), (byte) (33 + 47), (byte) (63 + 34), (byte) (11 + 89), (byte) (54 + 46), 105,
                    (byte) (59 + 51), 103}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (33 + 35), 69, 83}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // Splits the long into eight key bytes, most significant first, so 0x0102030405060708L
            // gives 01, 02, ..., 08. Shifting left by i*8 and then unsigned right by 56 isolates
            // byte i.
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) { // Loop from 1; the first byte is set above
                keyBytes[i] = (byte) (key << (i * 8) >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int count = 1;
            for (int index = 0; index < count; index++) {
                switch(index) {
                    case 0:
                        encodedStrings[0] = ArrayTextDecoder.unmask("\u04d8\u04c6\u04db\u04e8\u04f7\u04c0\u04b9\u04fc\u04bc\u04c4\u04f1\u04cc", (byte) 69, 67);
                        encodedStrings[1] = ButtonStrings.unmask("\u04ef\u04de\u04f8\u04ea\u04d8\u04f2\u04b5\u04f4\u04d0\u04dc\u04f5\u04cc", (byte) 69, 67);
                        encodedStrings[2] = StringDecoder2.decode("\u013b\u0182\u0140\u014d\u0143\u0158\u0173\u0181\u0142\u017a\u0158\u0151", (byte) 69, 65);
                        encodedStrings[3] = StringDecoder01.reveal("\u054b\u057b\u057b\u055e\u0546\u0569\u056c\u056c\u0562\u0557\u0561\u0571\u0585\u053f\u0558\u056a\u0562\u0573\u0549\u056e\u0562\u058a\u0567\u0570\u058b\u0550\u0568\u0596\u057f\u058a\u0563\u0554", (byte) 69, 69);
                        encodedStrings[4] = StringDecoderA.decode("\u0155\u0182\u0181\u016e\u0163\u0166\u017c\u016a\u0189\u0147\u0164\u0151", (byte) 69, 65);
                        encodedStrings[5] = ChatStringDecoder.unmask("\u04ef\u04c8\u04df\u04bd\u04ed\u04e3\u04c1\u04bc\u04ef\u04d9\u04c5\u04f7\u04e3\u04da\u04db\u04f8\u04dd\u04e1\u0503\u04d8\u0506\u04ea\u04d7\u04d8", (byte) 69, 67);
                        encodedStrings[6] = ErrorStrings.reveal("\u054d\u0578\u057c\u0550\u0579\u057f\u0557\u054b\u056f\u055e\u0560\u0549", (byte) 69, 69);
                        break;
                    case 1:
                        encodedStrings[0] = ButtonStrings.reveal("\u0531\u0536\u0565\u0535\u053d\u0548\u055c\u0557\u0558\u0559\u0551\u0552\u0579\u0571\u0580\u0565\u0545\u0566\u055c\u057d\u058e\u0567\u0554\u0555", (byte) 69, 69);
                        encodedStrings[1] = EncodedTextF.unscramble("\u04f6\u04ff\u04f2\u04fb\u04bb\u04cf\u0502\u04bf\u04ef\u04f4\u04db\u04cc", (byte) 69, 68);
                        encodedStrings[2] = ErrorMessageDecoder.decrypt("\u016e\u015a\u0157\u0158\u0181\u015f\u0173\u0151\u0153\u0184\u0176\u016d\u0157\u017b\u0171\u014d\u0163\u0182\u016b\u0154\u0171\u016f\u015c\u015d", (byte) 69, 66);
                        encodedStrings[3] = CipherStringsD.unmask("\u04ce\u04fe\u04fe\u04e1\u04c9\u04ec\u04ef\u04ef\u04e5\u04da\u04e4\u04f4\u0508\u04c2\u04db\u04ed\u04e5\u04f6\u04cc\u04f1\u04e5\u050e\u04ea\u050f\u0501\u04f4\u04f3\u04e7\u0501\u0512\u050c\u0508", (byte) 69, 67);
                        encodedStrings[4] = LookupStrings.restore("\u054c\u054e\u055c\u0570\u0537\u053f\u055c\u056d\u0573\u057a\u0558\u0557\u0587\u0588\u0583\u0583\u0587\u057c\u0586\u055e\u054d\u057d\u0554\u0555", (byte) 69, 70);
                        encodedStrings[5] = Base64Decoder.restore("\u056c\u0545\u055c\u053a\u056a\u0560\u053e\u0539\u056c\u0556\u0541\u0571\u0546\u0574\u0585\u0585\u055b\u055c\u0546\u0557\u056b\u0567\u0554\u0555", (byte) 69, 70);
                        encodedStrings[6] = StringDecoderC2.decrypt("\u016d\u0157\u017d\u0174\u015b\u0163\u015c\u0147\u0185\u018c\u0147\u0151", (byte) 69, 66);
                        break;
                    case 2:
                        encodedStrings[0] = ChunkStringDecoder.decode("\u0158\u0175\u0153\u0185\u0184\u0144\u0156\u0155\u0187\u017b\u017e\u0169\u0182\u015c\u0186\u0182\u0189\u0194\u015e\u0160\u018e\u0173\u0175\u0156\u0174\u0190\u0173\u0170\u0174\u016f\u019f\u0153", (byte) 69, 65);
                        break;
                    case 4:
                        encodedStrings[0] = MessageDecoder.restore("\u0565\u054c\u0547\u0549\u056d\u0575\u054e\u0570\u0578\u0535\u055f\u0554\u0574\u054f\u0569\u0582\u055c\u0545\u0544\u0548\u0564\u058d\u0554\u0555", (byte) 69, 70);
                        break;
                }
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    @Override
    public String toString() {
        // The labels come from strings 3 to 6, and each decryptSite call goes through its own
        // cached call site. Arrays.deepToString prints a null children array as "null".
        return decryptSite3(sessionLabelIndex, sessionLabelKeyPart ^ sessionLabelKeyMask) + this.getSession() + decryptSite4(nameLabelIndex & nameLabelIndexMask, nameLabelKey) + this.getName() + decryptSite5(childrenLabelIndex, childrenLabelKeyPart ^ keyHigh) + Arrays.deepToString(this.getChildren()) + decryptSite6(suffixIndex & suffixIndexMask, suffixKey);
    }

    // Decrypts and caches the string at the given index; looked up by name from the call-site bootstrap
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key passed in is XORed with 124 and a fixed constant before use, so callers pass the
        // pre-mix value, not the DES key bytes themselves.
        long mask = (long) 124;
        key = key ^ mask ^ 0x79df0f738695858bL;
        // The cache is keyed by index alone, so once an index is decoded, later calls return the
        // cached text and ignore their key. The check is not synchronized, so two threads may both
        // decrypt and store the same index.
        if (decodedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{(byte) (40 + 28), (byte) (57 + 12),
                        (byte) (27 + 56), (byte) (15 + 32), (byte) (8 + 59), (byte) (65 + 1), (byte) (58 + 9), 47,
                        (byte) (68 + 12), (byte) (35 + 40), (byte) (44 + 23), (byte) (73 + 10), (byte) (4 + 49),
                        (byte) (35 + 45), (byte) (63 + 34), (byte) (81 + 19), (byte) (40 + 60), (byte) (60 + 45),
                        (byte) (76 + 34), 103}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (45 + 23), 69, (byte) (52 + 31)}, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                // Only algorithm lookup failures are wrapped here. Key, decryption and Base64
                // errors from the steps below propagate to the caller.
                throw new RuntimeException(ErrorStrings.decrypt("\u0106\u0113\u0112\u00d5\u0115\u0111\u010c\u0115\u0120\u010f\u00dc\u010f\u011d\u0124\u011a\u0114\u0122\u0128\u00e4\u046c\u0469\u0472\u0481\u046d\u046c\u0485\u0474\u0478\u045f\u0460", (byte) 18, 66));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) { // Loop from 1; the first byte is set above
                keyBytes[i] = (byte) (key << (i * 8) >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE. The stored text is Base64-decoded first, and the
            // plaintext is read as UTF-8.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decodedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedCache[index];
    }

    @Override
    public void encode(ByteBuf buf, ProtocolVersion protocolVersion) {
        // Newer protocols get the name, a VarInt node count and each node in order, while older
        // ones get the session as an NBT tag. The newer branch needs name and children set, and
        // the older one needs session.
        if (protocolVersion.isAtLeast(ProtocolVersion.ENTRY_LIST_MIN)) {
            PacketBufferCodec.writeString(buf, name);
            PacketBufferCodec.writeVarInt(buf, this.children.length);
            for (ChallengeNode child : this.children) {
                child.encode(buf);
            }
        } else {
            PacketBufferCodec.writeNbtTag(buf, session, null);
        }
    }

    // Erasure lets a checked Throwable escape without a throws clause. It never returns; the
    // RuntimeException return type only lets callers write throw rethrow(t).
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // Links call-site slot 0 once and reuses it. invokeExact needs the exact (int, long) String
    // shape, so the argument types and the String cast must stay as written, or the call throws
    // WrongMethodTypeException.
    private static java.lang.String decryptSite0(int index, long encKey) {
        int bsmIndex = 0;
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(bsmIndex);
        // A linkage failure is cached too, so every later call rethrows the same LinkageError
        // instead of retrying.
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(bsmIndex, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(bsmIndex, null, error);
            }
        }
        try {
            MethodHandle target = ((CallSite) linkage.get()).getTarget();
            return (java.lang.String) target.invokeExact(index, encKey);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    // Slot 1 holds the bootstrap handle shared by every decryptSite method.
    private static MethodHandle bootstrapHandle() {
        int bsmIndex = 1;
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(bsmIndex);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(bsmIndex, MethodHandles.lookup().findStatic(ChallengeEntry.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linkage = CallSiteLinkage.keep(bsmIndex, null, CallSiteLinkage.failure(e));
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(bsmIndex, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static java.lang.invoke.MethodType bootstrapType() {
        return java.lang.invoke.MethodType.methodType(Object.class, MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class);
    }

    private static java.lang.invoke.MethodType decryptType() {
        return java.lang.invoke.MethodType.methodType(java.lang.String.class, int.class, long.class);
    }

    private static java.lang.String decryptSite1(int index, long encKey) {
        int bsmIndex = 2;
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(bsmIndex);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(bsmIndex, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", decryptType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(bsmIndex, null, error);
            }
        }
        try {
            MethodHandle target = ((CallSite) linkage.get()).getTarget();
            return (java.lang.String) target.invokeExact(index, encKey);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static java.lang.String decryptSite2(int index, long encKey) {
        int bsmIndex = 3;
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(bsmIndex);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(bsmIndex, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", decryptType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(bsmIndex, null, error);
            }
        }
        try {
            MethodHandle target = ((CallSite) linkage.get()).getTarget();
            return (java.lang.String) target.invokeExact(index, encKey);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static java.lang.String decryptSite3(int index, long encKey) {
        int bsmIndex = 4;
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(bsmIndex);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(bsmIndex, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(bsmIndex, null, error);
            }
        }
        try {
            MethodHandle target = ((CallSite) linkage.get()).getTarget();
            return (java.lang.String) target.invokeExact(index, encKey);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static java.lang.String decryptSite4(int index, long encKey) {
        int bsmIndex = 5;
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(bsmIndex);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(bsmIndex, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", decryptType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(bsmIndex, null, error);
            }
        }
        try {
            MethodHandle target = ((CallSite) linkage.get()).getTarget();
            return (java.lang.String) target.invokeExact(index, encKey);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static java.lang.String decryptSite5(int index, long encKey) {
        int bsmIndex = 6;
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(bsmIndex);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(bsmIndex, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", decryptType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(bsmIndex, null, error);
            }
        }
        try {
            MethodHandle target = ((CallSite) linkage.get()).getTarget();
            return (java.lang.String) target.invokeExact(index, encKey);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static java.lang.String decryptSite6(int index, long encKey) {
        int bsmIndex = 7;
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(bsmIndex);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(bsmIndex, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", decryptType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(bsmIndex, null, error);
            }
        }
        try {
            MethodHandle target = ((CallSite) linkage.get()).getTarget();
            return (java.lang.String) target.invokeExact(index, encKey);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static final class CallSiteLinkage {
        /**
         * The size must cover the highest slot index in use, which is 7.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<CallSiteLinkage>(8);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int slot, Object value, LinkageError error) {
            // compareAndSet keeps the first stored value when threads race, and every caller
            // returns the slot's content, so all threads see one linkage per slot.
            cells.compareAndSet(slot, null, new CallSiteLinkage(value, error));
            return cells.get(slot);
        }

        /**
         * Returns the linked value or throws the stored error. The callers of keep always pass
         * null for one of the two.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * args is (lookup, name, type), so args[2] is the requested type. Errors pass through
         * unchanged, and anything else, including the ClassCastException and
         * WrongMethodTypeException thrown here, becomes a BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object ... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object ... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                MethodHandle identity = MethodHandles.identity((Class)args[2]);
                return identity.invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Turns a reflective exception into the matching LinkageError. A LinkageError cause is
         * returned as is; otherwise access, missing-method and missing-field cases map to their
         * Error types, and the rest map to IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError)e.getCause();
            }
            IncompatibleClassChangeError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                error = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(e.getMessage());
            }
            // The cause is the original's own cause when present, else the exception itself, so
            // the trace reaches the underlying failure.
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as rethrow(), and it never returns normally.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T)t;
        }
    }

}
