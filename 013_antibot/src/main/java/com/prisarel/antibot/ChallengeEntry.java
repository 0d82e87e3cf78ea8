/*
 * Builds configuration-phase packets, each holding a named entry with a list of options read from
 * NBT compound tags, and writes them as either a label plus an option list or a raw NBT compound,
 * depending on protocol version. The static initializer first sets numeric keys and fills the
 * encrypted string table, then builds the shared EMPTY, DEFAULTS, IMAGES and ALL instances from
 * tags held by AntiBotGuardState. Tag key names and toString text come from the decrypt helpers.
 * Each helper lazily links a MutableCallSite through bootstrap c to method a, which decrypts and
 * caches a table entry. IndyLinkage's array keeps each linked site or linking error, so the first
 * stored result is reused by every later call.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.captcha.nbt.CaptchaElement;
import com.prisarel.antibot.captcha.nbt.CompoundTag;
import com.prisarel.antibot.captcha.nbt.Tag;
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

public class ChallengeEntry implements Packet {

    /**
     * Built with only a category compound; its label and children are null, so its content lives
     * in the NBT form.
     */
    public static final ChallengeEntry EMPTY;
    /**
     * DEFAULTS, IMAGES and ALL come from loadEntries over different compounds, so their entries
     * have a label and children but a null category.
     */
    public static final List<ChallengeEntry> DEFAULTS;
    public static final List<ChallengeEntry> IMAGES;
    public static final List<ChallengeEntry> ALL;

    /**
     * Written only on the older-protocol branch of write; label and children are written on the
     * newer branch.
     */
    private final CompoundTag category;
    private final String label;
    private final ChallengeOption[] children;

    /**
     * These statics are set in the static block and only read as the index and seed arguments
     * passed through the decrypt helpers to a.
     */
    private static long denyFlag;
    private static int keyKappa;
    private static long maskU;
    private static long flagQ;
    private static String[] decryptedCache;
    private static long joinChain;
    private static long encodedStrings;
    private static String[] encryptedStrings;
    private static int keyH;
    private static int queueChain;
    private static long partCount;
    private static long seed;
    private static long maskR;
    private static int keyTau;
    private static int encodedCount;
    private static int cooldownChain;
    private static long secondFlag;
    private static long indexI;
    private static int flagS;
    private static int allowChain;
    private static int emptyLength;
    private static int indexP;
    private static int clock = (0 >>> 0 | 0 << ~0 + 1) & ~0;
    private static int cacheSize;

    static {
        // Values come from bit reversal and from the rotate idiom x >>> n | x << -n, where ~n + 1
        // equals -n. Some are combined by XOR or AND at the call site before reaching a.
        encodedStrings = Long.reverse(-214559689582958373L);
        cooldownChain = (8 >>> 67 | 8 << ~67 + 1) & ~0;
        denyFlag = Long.reverse(8288236406892538075L);
        secondFlag = Long.reverse(-8214565720323784704L);
        keyH = Integer.reverse(1073741824);
        indexI = Long.reverse(-214559689582958373L);
        emptyLength = (0 >>> 207 | 0 << ~207 + 1) & ~0;
        keyKappa = 384 >>> 103 | 384 << ~103 + 1;
        joinChain = Long.reverse(-214559689582958373L);
        queueChain = (4194304 >>> 244 | 4194304 << ~244 + 1) & ~0;
        allowChain = -1 >>> 114 | -1 << -114;
        partCount = Long.reverse(-214559689582958373L);
        indexP = Integer.reverse(-1610612736);
        flagQ = Long.reverse(8288236406892538075L);
        maskR = Long.reverse(-8214565720323784704L);
        flagS = 393216 >>> 112 | 393216 << -112;
        keyTau = Integer.reverse(-1);
        maskU = Long.reverse(-214559689582958373L);
        cacheSize = Integer.reverse(-536870912);
        encodedCount = Integer.reverse(-536870912);
        // Both arrays must exist before initStrings writes encryptedStrings and before a stores
        // results in decryptedCache.
        decryptedCache = new String[cacheSize];
        encryptedStrings = new String[encodedCount];
        // Must run before the lists below are built, because loadEntries reaches a through the
        // decrypt helpers and a reads encryptedStrings.
        initStrings();
        EMPTY = new ChallengeEntry(AntiBotGuardState.auxState.forVersion(ChunkType.secondFlag), null, null);
        DEFAULTS = loadEntries(AntiBotGuardState.auxState.forVersion(ChunkType.secondFlag));
        IMAGES = loadEntries(AntiBotGuardState.body);
        ALL = loadEntries(AntiBotGuardState.captchaFontA);
    }

    /**
     * Returns the field's array itself, not a copy, so changes by a caller are seen by write and
     * toString.
     */
    public ChallengeOption[] getChildren() {
        return children;
    }

    /**
     * For each named element of files, finds that element's compound and reads a list under a
     * decrypted key. Each list item becomes a ChallengeOption from a decrypted-key string and a
     * decrypted-key compound. For example, files with two names, the first holding three list
     * items, gives two entries, the first with three options. An empty files gives an empty list.
     */
    public static List<ChallengeEntry> loadEntries(CompoundTag files) {
        List<ChallengeEntry> entries = new ArrayList<>();
        for (CaptchaElement prefix : files) {
            String id = prefix.name;
            List<ChallengeOption> children = new ArrayList<>();
            // The decrypt helper runs on every iteration; only the first call links the call site
            // and decrypts, and later calls return the cached string.
            for (Tag prefixChild : files.fromName(id).fromName(decryptName(clock, encodedStrings)).asList().entries) {
                CompoundTag child = prefixChild.asCompound();
                children.add(new ChallengeOption(child.fromName(decryptValue(cooldownChain, denyFlag ^ secondFlag)).asString(), child.fromName(decryptType(keyH, indexI)).asCompound()));
            }
            // toArray allocates a correctly sized array whenever the array passed in is too short,
            // so the option count is kept.
            entries.add(new ChallengeEntry(null, id, children.toArray(new ChallengeOption[emptyLength])));
        }

        return entries;
    }

    public CompoundTag getCategory() {
        return category;
    }

    // Decrypts and caches the string at the given index; the bootstrap method looks this method up by name.
    private static String a(int index, long seedKey) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Folds seedKey with two constants; initStrings folds its seed with the same final
        // constant, so both derive keys the same way.
        long newKey = seedKey ^ 0x71L ^ 0x48106b9c73d6c0f1L;

        // A null slot means not yet decrypted; there is no locking, so two threads may both
        // decrypt, storing the same string.
        if (decryptedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;

            try {
                cipher = Cipher.getInstance(new String(new byte[]{(byte) (49 + 19), (byte) (28 + 41), (byte) (44 + 39), (byte) (27 + 20), (byte) (44 + 23), (byte) (37 + 29), (byte) (59 + 8), (byte) (6 + 41), (byte) (49 + 31), (byte) (60 + 15), (byte) (39 + 28), (byte) (34 + 49), (byte) (9 + 44), (byte) (37 + 43), (byte) (7 + 90), (byte) (70 + 30), (byte) 100, (byte) (76 + 29), (byte) (24 + 86), (byte) (46 + 57)}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) 68, (byte) 69, (byte) (40 + 43)}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Failure to obtain the cipher or key factory is wrapped unchecked, so it escapes
                // the declared checked exceptions.
                throw new RuntimeException(ErrorStrings.decode("\u013a\u0147\u0146\u0109\u0149\u0145\u0140\u0149\u0154\u0143\u0110\u0143\u0151\u0158\u014e\u0148\u0156\u015c\u0118\u04a0\u049d\u04a6\u04b5\u04a1\u04a0\u04b9\u04a8\u04ac\u0493\u0494", (byte) 44, 65));
            }

            // Splits the 64-bit key into eight bytes, most significant first. Shifting left by 8*i
            // and then unsigned-right by 56 isolates the i-th byte from the top, so
            // 0x0102030405060708 gives bytes 01, 02, ... 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (newKey >>> 56);

            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) (int) (newKey << i * 8 >>> 56);
            }

            // Mode 2 is Cipher.DECRYPT_MODE; the key goes through a DESKeySpec and the IV is eight
            // zero bytes.
            cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The stored text is Base64-decoded, decrypted, and read as UTF-8 before caching.
            decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }

        return decryptedCache[index];
    }

    @Override
    public void write(ByteBuf byteBuf, ChunkType protocolVersion) {
        if (protocolVersion.isAtLeast(ChunkType.cipherSeed2)) {
            PacketBuffers.writeString(byteBuf, this.label);
            PacketBuffers.writeVarInt(byteBuf, this.children.length);
            for (ChallengeOption option : this.children) {
                option.write(byteBuf);
            }
        } else {
            PacketBuffers.writeNbt(byteBuf, this.category, null);
        }
    }

    /**
     * Stores the given references as-is, with no copying or null checks.
     */
    public ChallengeEntry(CompoundTag category, String label, ChallengeOption[] children) {
        this.category = category;
        this.label = label;
        this.children = children;
    }

    @Override
    public ProtocolState getState() {
        return ProtocolState.CONFIGURATION;
    }

    @Override
    public String toString() {
        return decryptPrefix(keyKappa, joinChain) + this.getCategory() + decryptSeparator(queueChain & allowChain, partCount) + this.getLabel() + decryptChildren(indexP, flagQ ^ maskR) + Arrays.deepToString((Object[]) this.getChildren()) + decryptSuffix(flagS & keyTau, maskU);
    }

    // Bootstrap method for the string call sites; looked up by name.
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(ChallengeEntry.class, new String(new byte[]{'a'}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DescriptorStrings.reveal("\u04a6\u04c8\u04ca\u04aa\u04ce\u04ed\u04e5\u04fb\u04e7\u04b6\u04f4\u04ea\u04f8\u04f2\u04bb\u04e0\u0502\u0501\u04f9\u04ff\u04f9\u04ce", (byte) 67, 68), ChallengeEntry.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(LinkStrings.restore("\u0562\u056f\u056e\u0531\u0571\u056d\u0568\u0571\u057c\u056b\u0538\u056b\u0579\u0580\u0576\u0570\u057e\u0584\u0540\u08c8\u08c5\u08ce\u08dd\u08c9\u08c8\u08e1\u08d0\u08d4\u08bb\u08bc\u0557", (byte) 67, 69) + name + SeparatorStrings.unmask("\u013f", (byte) 67, 66) + type.toString(), e);
        }
    }

    public String getLabel() {
        return label;
    }

    /**
     * Sets seed, derives the key bytes as a does, initializes a cipher in decrypt mode, then fills
     * encryptedStrings through the switch.
     */
    private static void initStrings() {
        try {
            seed = -2660410243609157426L;
            long key = seed ^ 0x48106b9c73d6c0f1L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (51 + 17), (byte) (53 + 16), (byte) (44 + 39), (byte) (38 + 9), (byte) (48 + 19), (byte) (22 + 44), (byte) (55 + 12), (byte) (39 + 8), (byte) (36 + 44), (byte) 75, (byte) (7 + 60), (byte) (29 + 54), (byte) (36 + 17), (byte) (16 + 64), (byte) 97, (byte) (15 + 85), (byte) (77 + 23), (byte) (101 + 4), (byte) (100 + 10), (byte) (75 + 28)}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) 68, (byte) (30 + 39), (byte) (32 + 51)}, StandardCharsets.UTF_8));

            byte[] keyBytes = new byte[8];

            keyBytes[0] = (byte) (int) (key >>> 56);

            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
            }

            cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

            // size is 1, so the loop body runs once with x equal to 0, and case 0 fills slots 0
            // through 6.
            int size = 1;

            for (int x = 0; x < size; x++) {
                switch (x) {
                    case 0: {
                        encryptedStrings[0] = StringPool.unmask("\u01cc\u01a4\u018c\u01a9\u01c6\u01b3\u01da\u01db\u019f\u01d2\u01e0\u01a7", (byte) 112, 66);
                        encryptedStrings[1] = StringVault.unmask("\u01a9\u01b4\u01ab\u01af\u01d7\u019c\u01cc\u01b0\u01dd\u01ba\u01e0\u01a7", (byte) 112, 66);
                        encryptedStrings[2] = StringStore.restore("\u055e\u05a1\u05a2\u0598\u0577\u05a4\u05a4\u05a7\u056b\u0569\u059d\u0574", (byte) 112, 69);
                        encryptedStrings[3] = StringShelf.unscramble("\u0572\u0552\u055c\u0554\u054f\u0552\u056c\u0578\u0557\u054f\u0552\u0571\u0578\u057c\u0587\u053f\u056e\u054d\u0586\u0561\u055b\u0569\u058d\u054b\u058b\u058b\u058c\u058d\u0597\u056e\u059c\u0569", (byte) 112, 67);
                        encryptedStrings[4] = StringChest.restore("\u0595\u057f\u0573\u05a3\u0575\u05a8\u0595\u0584\u0567\u0585\u05a1\u0574", (byte) 112, 69);
                        encryptedStrings[5] = StringCrate.restore("\u0564\u058f\u059e\u0598\u0579\u059d\u05a0\u0594\u058d\u058c\u057b\u05ae\u05ae\u059c\u0580\u05a5\u056e\u05b1\u05ad\u0589\u05a7\u05b8\u057f\u0580", (byte) 112, 69);
                        encryptedStrings[6] = StringBox.unmask("\u01d5\u01b2\u01ae\u0199\u01a9\u01dd\u01be\u01b4\u01cb\u01cc\u01d4\u01a7", (byte) 112, 66);
                        break;
                    }

                    case 1: {
                        encryptedStrings[0] = DescriptorStrings.reveal("\u0571\u0535\u0576\u0582\u0580\u0583\u057d\u0574\u0540\u053e\u0550\u054d", (byte) 112, 68);
                        encryptedStrings[1] = LinkStrings.decode("\u01a1\u01cf\u018c\u01b3\u01a9\u01af\u01c9\u01a9\u01ab\u01de\u01ba\u01a7", (byte) 112, 65);
                        encryptedStrings[2] = StringBin.unmask("\u018e\u01cc\u01b5\u01c7\u01b9\u01af\u0197\u01bd\u01bf\u01d2\u01cb\u01d4\u01a4\u01a1\u01a4\u01af\u01d3\u01e0\u01c1\u01cc\u01a6\u01db\u01b2\u01b3", (byte) 112, 66);
                        encryptedStrings[3] = StringStore.reveal("\u0572\u0552\u055c\u0554\u054f\u0552\u056c\u0578\u0557\u054f\u0552\u0571\u0578\u057c\u0587\u053f\u056e\u054d\u0586\u0561\u055b\u0568\u0594\u0586\u0560\u0596\u054f\u0596\u0591\u0578\u057a\u058b", (byte) 112, 68);
                        encryptedStrings[4] = ErrorStrings.unscramble("\u053c\u0579\u0571\u0540\u0578\u0571\u057a\u053f\u0573\u0543\u0542\u0582\u0545\u054b\u0544\u058e\u056e\u0546\u057e\u0548\u0581\u055b\u0558\u0559", (byte) 112, 67);
                        encryptedStrings[5] = StringCase.unmask("\u0197\u01c2\u01d1\u01cb\u01ac\u01d0\u01d3\u01c7\u01c0\u01bf\u01b1\u01d0\u01d8\u01da\u01e3\u01de\u01b6\u01dc\u01e7\u01e9\u01e7\u01db\u01b2\u01b3", (byte) 112, 66);
                        encryptedStrings[6] = StringSack.unmask("\u01ac\u0194\u01ba\u0197\u01a6\u01b8\u01bd\u01b0\u01b9\u01ae\u01dc\u01a7", (byte) 112, 66);
                        break;
                    }

                    case 2: {
                        encryptedStrings[0] = StringCase.restore("\u0577\u0561\u057f\u055e\u0569\u05a8\u0596\u0595\u056c\u0576\u056e\u0574", (byte) 112, 69);
                        break;
                    }

                    case 4: {
                        encryptedStrings[0] = StringJar.unmask("\u01c7\u01d0\u01ba\u01d2\u01c8\u01b3\u0190\u01cd\u01a9\u01d3\u0198\u019d\u01af\u01c5\u01de\u01e3\u01b6\u01c0\u01c1\u01a2\u01dc\u01b5\u01b2\u01b3", (byte) 112, 66);
                        break;
                    }

                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Any Throwable, checked or not, is rethrown unchanged, so a failure here fails the
            // static initializer.
            throw rethrow(thrown);
        }
    }

    /**
     * The cast to E is erased at runtime, so a checked exception passes without a throws clause.
     * The RuntimeException return type only lets callers write throw rethrow(...); the method
     * never returns.
     */
    private static <E extends Throwable> RuntimeException rethrow(Throwable thrown) throws E {
        throw (E) thrown;
    }

    /**
     * Slot 0 of the table caches the linked site. On first use it calls the bootstrap with a name
     * and the type (int, long) returning String. A LinkageError is stored too, so later calls
     * rethrow the same error. invokeExact needs exactly that type, hence the String cast and
     * callSiteType.
     */
    private static String decryptName(int index, long key) {
        IndyLinkage linked = IndyLinkage.table.get(0);
        if (linked == null) {
            try {
                linked = IndyLinkage.keep(0, IndyLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", callSiteType()), null);
            } catch (LinkageError e) {
                linked = IndyLinkage.keep(0, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw IndyLinkage.pass(thrown);
        }
    }

    /**
     * Slot 1 caches the handle to c; a ReflectiveOperationException is turned into the matching
     * LinkageError by failure before storing.
     */
    private static MethodHandle bootstrapHandle() {
        IndyLinkage linked = IndyLinkage.table.get(1);
        if (linked == null) {
            try {
                linked = IndyLinkage.keep(1, MethodHandles.lookup().findStatic(ChallengeEntry.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linked = IndyLinkage.keep(1, null, IndyLinkage.failure(e));
            } catch (LinkageError e) {
                linked = IndyLinkage.keep(1, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Must match c's parameters exactly for findStatic to succeed.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Also the type that IndyLinkage.site compares against the linked target.
     */
    private static MethodType callSiteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same linking pattern as decryptName, using slot 2.
     */
    private static String decryptValue(int index, long key) {
        IndyLinkage linked = IndyLinkage.table.get(2);
        if (linked == null) {
            try {
                linked = IndyLinkage.keep(2, IndyLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", callSiteType()), null);
            } catch (LinkageError e) {
                linked = IndyLinkage.keep(2, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw IndyLinkage.pass(thrown);
        }
    }

    /**
     * Same pattern, slot 3.
     */
    private static String decryptType(int index, long key) {
        IndyLinkage linked = IndyLinkage.table.get(3);
        if (linked == null) {
            try {
                linked = IndyLinkage.keep(3, IndyLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", callSiteType()), null);
            } catch (LinkageError e) {
                linked = IndyLinkage.keep(3, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw IndyLinkage.pass(thrown);
        }
    }

    /**
     * Same pattern, slot 4; it passes the same name as decryptName, and c uses the name only in
     * its error text.
     */
    private static String decryptPrefix(int index, long key) {
        IndyLinkage linked = IndyLinkage.table.get(4);
        if (linked == null) {
            try {
                linked = IndyLinkage.keep(4, IndyLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", callSiteType()), null);
            } catch (LinkageError e) {
                linked = IndyLinkage.keep(4, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw IndyLinkage.pass(thrown);
        }
    }

    /**
     * Same pattern, slot 5.
     */
    private static String decryptSeparator(int index, long key) {
        IndyLinkage linked = IndyLinkage.table.get(5);
        if (linked == null) {
            try {
                linked = IndyLinkage.keep(5, IndyLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", callSiteType()), null);
            } catch (LinkageError e) {
                linked = IndyLinkage.keep(5, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw IndyLinkage.pass(thrown);
        }
    }

    /**
     * Same pattern, slot 6.
     */
    private static String decryptChildren(int index, long key) {
        IndyLinkage linked = IndyLinkage.table.get(6);
        if (linked == null) {
            try {
                linked = IndyLinkage.keep(6, IndyLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", callSiteType()), null);
            } catch (LinkageError e) {
                linked = IndyLinkage.keep(6, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw IndyLinkage.pass(thrown);
        }
    }

    /**
     * Same pattern, slot 7, the last slot of the table.
     */
    private static String decryptSuffix(int index, long key) {
        IndyLinkage linked = IndyLinkage.table.get(7);
        if (linked == null) {
            try {
                linked = IndyLinkage.keep(7, IndyLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", callSiteType()), null);
            } catch (LinkageError e) {
                linked = IndyLinkage.keep(7, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw IndyLinkage.pass(thrown);
        }
    }

    // Lazily linked call sites standing in for invokedynamic instructions.
    private static final class IndyLinkage {
        /**
         * Eight slots: slot 1 holds the bootstrap handle, and slots 0 and 2 to 7 hold one call
         * site each for the decrypt helpers.
         */
        static final AtomicReferenceArray<IndyLinkage> table = new AtomicReferenceArray<>(8);
        final Object value;
        final LinkageError error;

        IndyLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Stores only into an empty slot and then returns whatever the slot holds, so racing
         * threads all use the first stored result.
         */
        static IndyLinkage keep(int i, Object value, LinkageError error) {
            table.compareAndSet(i, null, new IndyLinkage(value, error));
            return table.get(i);
        }

        /**
         * A stored error is thrown again on every call rather than retrying the link.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Invokes the bootstrap with the lookup, name and type. It checks that the result is a
         * CallSite whose target type equals arguments[2]. Errors pass through, and any other
         * Throwable is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object site = bootstrap.invokeWithArguments(arguments);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) site).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Requires at least two parameters with a Lookup first, then passes the bootstrap result
         * through an identity handle for the class in arguments[2], which casts it to that class.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Maps reflective failures to linkage errors: IllegalAccessException to
         * IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException to
         * NoSuchFieldError, anything else to IncompatibleClassChangeError. A cause that is already
         * a LinkageError is returned directly.
         */
        static LinkageError failure(ReflectiveOperationException cause) {
            Throwable ex;

            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError) cause.getCause();
            }

            LinkageError e = new IncompatibleClassChangeError(cause.getMessage());

            if (cause instanceof IllegalAccessException) { e = new IllegalAccessError(cause.getMessage()); }
            if (cause instanceof NoSuchMethodException) { e = new NoSuchMethodError(cause.getMessage()); }
            if (cause instanceof NoSuchFieldException) { e = new NoSuchFieldError(cause.getMessage()); }
            ex = cause.getCause();

            // The new error's cause is the wrapped exception's own cause when present, otherwise
            // the exception itself.
            if (ex == null) { ex = cause; }

            e.initCause(ex);
            return e;
        }

        /**
         * Same erased-cast rethrow as rethrow, used by the decrypt helpers to pass on whatever
         * invokeExact throws.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
