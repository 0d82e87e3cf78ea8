/*
 * Represents one named entry: a name paired with an NbtTag node, which can be read from a
 * DataInputStream, written back, formatted into a StringBuilder, and compared by name and node.
 * loadNodes collects every path prefix of the requested names and seeds the result map with a
 * placeholder per name. readRootEntry then reads the first entry of the stream, and readEntry
 * routes it either to a leaf read or to a ListTag or CompoundTag read that goes deeper. Every text
 * these methods use comes from a helper that links a MutableCallSite once per cell and calls
 * method a. Method a decrypts a Base64 slot of decryptedTable and caches the result in keyTable.
 */
package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.CipherStringsD;
import com.prisarel.antibot.MessageDecoder;
import com.prisarel.antibot.StringDecoder12;
import com.prisarel.antibot.ChunkStringDecoder;
import com.prisarel.antibot.BlockStringDecoder;
import com.prisarel.antibot.StringDecoderD;
import com.prisarel.antibot.ButtonStrings;
import com.prisarel.antibot.StringDecoder15;
import com.prisarel.antibot.MessageDecoder2;
import com.prisarel.antibot.MessageStrings;
import com.prisarel.antibot.StringDecryptorD;
import com.prisarel.antibot.ChatStringDecoder;
import com.prisarel.antibot.StringDecoderA;
import com.prisarel.antibot.ErrorMessages;
import com.prisarel.antibot.StringDecoderC2;

import java.io.DataInputStream;
import java.io.DataOutputStream;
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
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Both instance fields are final, so an element never changes after construction, and equals and
 * hashCode agree because both use only name and node.
 */
public class CaptchaElement extends EndTag {

    private static long keyHigh;
    private static long keyLow;
    /**
     * Cache of decrypted strings, indexed in step with decryptedTable. A null slot means that slot
     * has not been decrypted yet.
     */
    private static String[] keyTable;
    private static int equalsFalseA;
    private static int appendPrefixB;
    private static long splitKeyLow;
    private static long cipherKey;
    private static long appendMaskD;
    private static int typeByteA;
    private static long maskKey;
    private static int hashCodeMask;
    private static long appendKeyC;
    private static int lengthBase;
    private static int equalsFlagB;
    private static long hashSeedLow;
    /**
     * The wrapped tag. getChild, self, getEmptyList and getCompound all return it or delegate to
     * it.
     */
    public final NbtTag node;
    private static int siteOffset;
    private static long appendKeyB;
    private static long appendKeyD;
    private static int stepSize;
    private static int loopStart;
    public final String name;
    private static int typeByteB;
    private static int equalsFlagA;
    private static int tableSizeD;
    private static int hashCodeBase;
    private static long siteKeyHigh;
    private static long stepKeyHigh;
    private static long splitKeyHigh;
    private static long appendKeyA;
    private static long hashSeedHigh;
    private static int maskA;
    private static int nameOffset = 0 >>> 242 | 0 << ~242 + 1;
    private static int flagTrue;
    private static int flagA;
    private static int flagFalse;
    private static long describeKey;
    private static int appendPrefixD;
    private static int lengthMask;
    private static int hashMultiplier;
    /**
     * Holds Base64 text that method a decrypts by index. loadEncryptedTable fills it during class
     * initialisation.
     */
    private static String[] decryptedTable;
    private static long appendMaskC;
    private static int trimCount;
    private static int tableSizeC;
    private static int appendPrefixA;
    private static int equalsTrue;
    private static int appendSeparator;

    static {
        // The long fields below are used in pairs that are XORed together at the call sites, or
        // passed alone as the key argument to a text helper, so changing one value changes the
        // text that helper returns.
        hashSeedLow = Long.reverse(4358329570536130642L);
        hashSeedHigh = Long.reverse(-2161727821137838080L);
        siteOffset = (64 >>> 134 | 64 << -134) & ~0;
        siteKeyHigh = Long.reverse(4358329570536130642L);
        keyHigh = Long.reverse(-2161727821137838080L);
        lengthBase = Integer.reverse(1073741824);
        splitKeyHigh = Long.reverse(4358329570536130642L);
        splitKeyLow = Long.reverse(-2161727821137838080L);
        loopStart = 0 >>> 192 | 0 << -192;
        trimCount = Integer.reverse(Integer.MIN_VALUE);
        stepSize = 49152 >>> 110 | 49152 << ~110 + 1;
        stepKeyHigh = Long.reverse(4358329570536130642L);
        keyLow = Long.reverse(-2161727821137838080L);
        lengthMask = (1048576 >>> 146 | 1048576 << ~146 + 1) & ~0;
        maskA = -1 >>> 199 | -1 << ~199 + 1;
        maskKey = Long.reverse(-2415084269029095342L);
        flagTrue = Integer.reverse(Integer.MIN_VALUE);
        typeByteA = (4718592 >>> 51 | 4718592 << ~51 + 1) & ~0;
        typeByteB = (40 >>> 66 | 40 << ~66 + 1) & ~0;
        flagA = 268435456 >>> 28 | 268435456 << -28;
        flagFalse = Integer.reverse(0);
        hashCodeBase = Integer.reverse(-1610612736);
        hashCodeMask = Integer.reverse(-1);
        describeKey = Long.reverse(-2415084269029095342L);
        appendPrefixA = 24 >>> 66 | 24 << -66;
        appendKeyA = Long.reverse(-2415084269029095342L);
        appendPrefixB = Integer.reverse(-536870912);
        appendKeyB = Long.reverse(-2415084269029095342L);
        appendSeparator = 67108864 >>> 215 | 67108864 << ~215 + 1;
        appendKeyC = Long.reverse(4358329570536130642L);
        appendMaskC = Long.reverse(-2161727821137838080L);
        appendPrefixD = Integer.reverse(-1879048192);
        appendKeyD = Long.reverse(4358329570536130642L);
        appendMaskD = Long.reverse(-2161727821137838080L);
        equalsTrue = 268435456 >>> 28 | 268435456 << -28;
        equalsFalseA = Integer.reverse(0);
        equalsFlagA = 2048 >>> 75 | 2048 << ~75 + 1;
        equalsFlagB = Integer.reverse(0);
        hashMultiplier = -1073741817 >>> 30 | -1073741817 << ~30 + 1;
        tableSizeC = Integer.reverse(1342177280);
        tableSizeD = Integer.reverse(1342177280);
        // Both tables must be allocated before loadEncryptedTable writes into decryptedTable and
        // before method a reads keyTable. Any index passed to a that is at or beyond these sizes
        // throws ArrayIndexOutOfBoundsException.
        keyTable = new String[tableSizeC];
        decryptedTable = new String[tableSizeD];
        // Must stay the last step, because it writes into decryptedTable, which is allocated just
        // above.
        loadEncryptedTable();
    }

    @Override
    public String getTagName() {
        // Uses call-site cell 0. The int argument is a masked with b, so only bits set in both
        // fields reach method a.
        return tagNameText(hashCodeBase & hashCodeMask, describeKey);
    }

    // Bootstrap method that binds each call site to the string decryptor
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(CaptchaElement.class, new String(new byte[] {97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(MessageDecoder.decrypt("", (byte) 54, 66), CaptchaElement.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(StringDecoderD.unmask("", (byte) 54, 68) + name + MessageStrings.unmask("", (byte) 54, 68) + type.toString(), e);
        }
    }

    /**
     * No null checks are made. A null name makes acceptName, hashCode and equals throw
     * NullPointerException, and a null node does the same for the delegating methods.
     */
    public CaptchaElement(String name, NbtTag node) {
        this.name = name;
        this.node = node;
    }

    // Fills the table of encrypted strings
    private static void loadEncryptedTable() {
        try {
            // The key is rebuilt by XOR with the same constant that method a uses, so both paths
            // derive keys the same way.
            cipherKey = 5336985000756108860L;
            long key = cipherKey ^ 0xA2E0C5CCCA9491E9L;
            Cipher instance = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            SecretKeyFactory instance1 = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            // Splits the long into eight bytes, most significant first. For example,
            // 0x0102030405060708 gives 01, 02, 03, 04, 05, 06, 07, 08. Shifting left by byteIndex
            // * 8 and then unsigned right by 56 isolates byte number byteIndex.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int byteIndex = 1; byteIndex < 8; byteIndex++) {
                keyBytes[byteIndex] = (byte) (int) (key << byteIndex * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE.
            instance.init(2, instance1.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int count = 1;
            for (int index = 0; index < count; index++) {
                switch (index) {
                    case 0:
                        // Case 0 writes slots 0 through 9 of decryptedTable, so that table must
                        // hold at least ten entries, or this throws.
                        decryptedTable[0] = MessageDecoder.restore("", (byte) 2, 70);
                        decryptedTable[1] = StringDecryptorD.decrypt("", (byte) 2, 66);
                        decryptedTable[2] = CipherStringsD.decode("", (byte) 2, 65);
                        decryptedTable[3] = BlockStringDecoder.decrypt("", (byte) 2, 66);
                        decryptedTable[4] = ChatStringDecoder.decipher("", (byte) 2, 67);
                        decryptedTable[5] = ErrorMessages.restore("", (byte) 2, 70);
                        decryptedTable[6] = StringDecoder15.decrypt("", (byte) 2, 66);
                        decryptedTable[7] = ChatStringDecoder.unscramble("", (byte) 2, 69);
                        decryptedTable[8] = BlockStringDecoder.unscramble("", (byte) 2, 69);
                        decryptedTable[9] = StringDecoder12.unmask("", (byte) 2, 68);
                        break;
                    case 1:
                        decryptedTable[0] = StringDecoderC2.restore("", (byte) 2, 70);
                        decryptedTable[1] = ButtonStrings.restore("", (byte) 2, 70);
                        decryptedTable[2] = StringDecoderA.decipher("", (byte) 2, 67);
                        decryptedTable[3] = MessageDecoder.unmask("", (byte) 2, 68);
                        decryptedTable[4] = StringDecryptorD.decode("", (byte) 2, 65);
                        decryptedTable[5] = ErrorMessages.unmask("", (byte) 2, 68);
                        decryptedTable[6] = MessageDecoder2.decode("", (byte) 2, 65);
                        decryptedTable[7] = ChatStringDecoder.unscramble("", (byte) 2, 69);
                        decryptedTable[8] = MessageDecoder.decipher("", (byte) 2, 67);
                        decryptedTable[9] = StringDecoderC2.decipher("", (byte) 2, 67);
                        break;
                    case 2:
                        decryptedTable[0] = ChunkStringDecoder.unmask("", (byte) 2, 68);
                        break;
                    case 4:
                        decryptedTable[0] = MessageDecoder2.unmask("", (byte) 2, 68);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Rethrows the original throwable without wrapping it. Because this runs inside the
            // static initializer, a non-Error exception still reaches callers as
            // ExceptionInInitializerError.
            throw rethrow(thrown);
        }
    }

    public NbtTag getChild() {
        return node;
    }

    @Override
    public boolean acceptName(String s) {
        // Matching is exact and case-sensitive. A null argument returns false, since
        // String.equals(null) is false.
        return name.equals(s);
    }

    @Override
    public ListTag getEmptyList() {
        return node.getEmptyList();
    }

    // Decrypts and caches the string at the given index; the bootstrap looks this method up by its name
    private static String a(int encryptedIndex, long encryptedKey) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key is the caller's long XORed with two constants. Keys are rebuilt on each cache
        // miss, and a slot is decrypted at most once per successful store.
        long mixedKey = encryptedKey ^ 0x47L ^ 0xA2E0C5CCCA9491E9L;
        if (keyTable[encryptedIndex] == null) {
            Cipher instance;
            SecretKeyFactory instance1;
            try {
                instance = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                instance1 = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // A failed lookup of the cipher or key factory is wrapped in a RuntimeException
                // whose message text comes from a helper class.
                throw new RuntimeException(StringDecryptorD.decipher("", (byte) 86, 67));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (mixedKey >>> 56);
            for (int byteIndex = 1; byteIndex < 8; byteIndex++) {
                keyBytes[byteIndex] = (byte) (int) (mixedKey << byteIndex * 8 >>> 56);
            }
            instance.init(2, instance1.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Decodes the Base64 slot, decrypts it, and stores the result as UTF-8 text. Later
            // calls with the same index return the cached string without touching the cipher. A
            // null slot in decryptedTable would make Base64 decoding throw NullPointerException.
            keyTable[encryptedIndex] = new String(instance.doFinal(Base64.getDecoder().decode(decryptedTable[encryptedIndex])), StandardCharsets.UTF_8);
        }
        return keyTable[encryptedIndex];
    }

    @Override
    public CompoundTag getCompound() {
        return node.getCompound();
    }

    public String getName() {
        return name;
    }

    private static Map<String, EndTag> readRootEntry(DataInputStream stream, Map<String, EndTag> map, Set<String> leafNames, Set<String> containerNames) {
        try {
            // A type byte of 0 means there is no entry, and the map comes back unchanged with only
            // its placeholders. An IOException is caught below, so whatever the map held at that
            // point is returned.
            byte typeByte = stream.readByte();
            if (typeByte != 0) {
                NbtTag nameTag = StringTag.read(stream);
                String tagName = nameTag.asString();
                // The boolean returned by readEntry is not used here. The map itself carries the
                // result.
                readEntry(stream, map, leafNames, containerNames, typeByte, tagName);
            }
        } catch (IOException e) {
        }
        return map;
    }

    @Override
    public int hashCode() {
        // Multiplies the name's hash before the XOR, so swapping which values sit in name and node
        // usually changes the result. It uses the same two fields as equals.
        return name.hashCode() * hashMultiplier ^ node.hashCode();
    }

    @Override
    public EndTag self() {
        // Returns the wrapped child, not this element.
        return getChild();
    }

    @Override
    public void appendNamed(StringBuilder builder, String prefix) {
        builder.append(prefix);
        // Order matters: the prefix comes first, then the inherited appendTo output, then the
        // prefix again with the label, the name and the closing text.
        appendTo(builder);
        builder.append(prefix).append(openingText(appendPrefixA, appendKeyA)).append(nameLabelText(appendPrefixB, appendKeyB)).append(name).append(closingText(appendSeparator, appendKeyC ^ appendMaskC));
        // The recursive call receives a longer prefix, so each nested level is indented one step
        // further than its parent.
        node.appendNamed(builder, prefix + indentText(appendPrefixD, appendKeyD ^ appendMaskD));
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            // An identical reference yields the equalsTrue flag.
            return equalsTrue != 0;
        }

        if (!(o instanceof CaptchaElement)) {
            // The instanceof test also rejects null, and subclasses of CaptchaElement pass it.
            return equalsFalseA != 0;
        }

        CaptchaElement other = (CaptchaElement) o;
        // Both name and node must be equal. Only bit 0 of each flag field decides the result.
        return name.equals(other.name) && node.equals(other.node) ? (equalsFlagA & 1) != 0 : (equalsFlagB & 1) != 0;
    }

    @Override
    public void write(DataOutputStream stream) throws IOException {
        // readNode reads a type byte, then a name through StringTag.read, then the tag body. The
        // three writes here follow the same order, so write2 must emit what readNode reads first.
        getChild().write2(stream);
        StringTag.writeString(stream, name);
        getChild().write(stream);
    }

    static boolean readEntry(DataInputStream stream, Map<String, EndTag> map, Set<String> leafNames, Set<String> containerNames, byte typeByte, String tagName) {
        // A leaf match reads the tag body into the map, replacing the placeholder, and removes the
        // name. A second entry with the same name is then no longer treated as a leaf.
        if (leafNames.contains(tagName)) {
            map.put(tagName, NbtTag.readTag(typeByte, stream));
            leafNames.remove(tagName);
            return flagTrue != 0;
        } else if (containerNames.contains(tagName)) {
            // A container name descends only for the two listed type bytes. ListTag.readInto and
            // CompoundTag.readInto receive the same map and sets, so deeper matches land in this
            // map. Any other type byte returns flagA without reading the body.
            if (typeByte == typeByteA) {
                ListTag.readInto(stream, tagName, map, leafNames, containerNames);
            } else if (typeByte == typeByteB) {
                CompoundTag.readInto(stream, tagName, map, leafNames, containerNames);
            }
            return flagA != 0;
        }
        // A name in neither set reads nothing further from the stream, so the caller must deal
        // with the body that is left.
        return flagFalse != 0;
    }

    public static EndTag readNode(DataInputStream stream) {
        try {
            byte typeByte = stream.readByte();
            // A type byte of 0 returns the shared EmptyContext instead of a new element.
            if (typeByte == 0) {
                return EndTag.EMPTY_CONTEXT;
            }

            NbtTag nameTag = StringTag.read(stream);
            NbtTag node = NbtTag.readTag(typeByte, stream);
            return new CaptchaElement(nameTag.asString(), node);
        } catch (IOException e) {
            // An IOException never escapes. The caller gets an UnknownTag whose text is a fixed
            // prefix followed by the exception message, which may be null.
            return new UnknownTag(readErrorText(nameOffset, hashSeedLow ^ hashSeedHigh) + e.getMessage());
        }
    }

    public static Map<String, EndTag> loadNodes(DataInputStream stream, Set<String> names) {
        Map<String, EndTag> map = new HashMap<>();
        Set<String> prefixes = new HashSet<>();
        for (String s : names) {
            // String.split takes a regular expression, so the separator text is read as a pattern.
            String[] parts = s.split(pathSeparatorText(siteOffset, siteKeyHigh ^ keyHigh));
            String prefix = pathStartText(lengthBase, splitKeyHigh ^ splitKeyLow);
            // Builds every prefix of the leading parts, stopping trimCount parts before the end.
            // If loopStart were zero and trimCount one, "x", "y", "z" would add "x" and "x" joined
            // to "y", but not the full name. Joining text is added only after the first part.
            for (int t = loopStart; t < parts.length - trimCount; t++) {
                if (t > 0) {
                    prefix += pathJoinText(stepSize, stepKeyHigh ^ keyLow);
                }
                prefix += parts[t];
                prefixes.add(prefix);
            }
        }

        for (String s : names) {
            // Every requested name gets a placeholder UnknownTag, so names never found in the
            // stream still have a value. Reads that succeed overwrite these entries.
            map.put(s, new UnknownTag(missingTagText(lengthMask & maskA, maskKey)));
        }
        // The caller's names set is passed as leafNames, and readEntry removes each name it finds,
        // so that set is changed by this call.
        return readRootEntry(stream, map, names, prefixes);
    }

    /**
     * T is inferred as an unchecked type at the call site, so a checked throwable passes without
     * being declared. Writing "throw rethrow(x)" tells the compiler the path ends there.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    private static String tagNameText(int p0, long p1) {
        // The first call links the site and stores it in cell 0. If two threads race, the first
        // stored value wins. A LinkageError is stored too, and get rethrows it on every later
        // call. invokeExact needs the exact (int, long) String type that decryptType supplies.
        CallSiteCache cache = CallSiteCache.cells.get(0);
        if (cache == null) {
            try {
                cache = CallSiteCache.store(0, CallSiteCache.bootstrapSite(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.store(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable throwable) {
            throw CallSiteCache.rethrowUnchecked(throwable);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 holds the handle to bootstrap, which every text helper reuses. A
        // ReflectiveOperationException is turned into a LinkageError by toError, so it is stored
        // and rethrown like any other linkage failure.
        CallSiteCache cache = CallSiteCache.cells.get(1);
        if (cache == null) {
            try {
                cache = CallSiteCache.store(1, MethodHandles.lookup().findStatic(CaptchaElement.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                cache = CallSiteCache.store(1, null, CallSiteCache.toError(e));
            } catch (LinkageError error) {
                cache = CallSiteCache.store(1, null, error);
            }
        }
        return (MethodHandle) cache.get();
    }

    /**
     * Builds (Lookup, String, MethodType)Object, which matches the signature of bootstrap and the
     * arguments that bootstrapSite passes.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameterTypes = new Class<?>[0];
        parameterTypes = new Class<?>[parameterTypes.length + 3];
        parameterTypes[0] = MethodHandles.Lookup.class;
        parameterTypes[0 + 1] = String.class;
        parameterTypes[0 + 1 + 1] = MethodType.class;
        return MethodType.methodType(Object.class, parameterTypes);
    }

    /**
     * Builds (int, long)String, which matches method a and the invokeExact calls in the text
     * helpers.
     */
    private static MethodType decryptType() {
        Class<?>[] parameterTypes = new Class<?>[0];
        parameterTypes = new Class<?>[parameterTypes.length + 2];
        parameterTypes[0] = int.class;
        parameterTypes[0 + 1] = long.class;
        return MethodType.methodType(String.class, parameterTypes);
    }

    private static String closingText(int p0, long p1) {
        // Uses cell 2. appendNamed calls it to end the label after the name.
        CallSiteCache cache = CallSiteCache.cells.get(2);
        if (cache == null) {
            try {
                cache = CallSiteCache.store(2, CallSiteCache.bootstrapSite(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.store(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable throwable) {
            throw CallSiteCache.rethrowUnchecked(throwable);
        }
    }

    private static String nameLabelText(int p0, long p1) {
        // Uses cell 3. appendNamed calls it for the text before the name.
        CallSiteCache cache = CallSiteCache.cells.get(3);
        if (cache == null) {
            try {
                cache = CallSiteCache.store(3, CallSiteCache.bootstrapSite(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.store(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable throwable) {
            throw CallSiteCache.rethrowUnchecked(throwable);
        }
    }

    private static String openingText(int p0, long p1) {
        // Uses cell 4. appendNamed calls it first, right after the prefix.
        CallSiteCache cache = CallSiteCache.cells.get(4);
        if (cache == null) {
            try {
                cache = CallSiteCache.store(4, CallSiteCache.bootstrapSite(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.store(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable throwable) {
            throw CallSiteCache.rethrowUnchecked(throwable);
        }
    }

    private static String indentText(int p0, long p1) {
        // Uses cell 5. It supplies the text that appendNamed adds to the prefix for the child.
        CallSiteCache cache = CallSiteCache.cells.get(5);
        if (cache == null) {
            try {
                cache = CallSiteCache.store(5, CallSiteCache.bootstrapSite(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.store(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable throwable) {
            throw CallSiteCache.rethrowUnchecked(throwable);
        }
    }

    private static String readErrorText(int p0, long p1) {
        // Uses cell 6. readNode places its result before the IOException message.
        CallSiteCache cache = CallSiteCache.cells.get(6);
        if (cache == null) {
            try {
                cache = CallSiteCache.store(6, CallSiteCache.bootstrapSite(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.store(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable throwable) {
            throw CallSiteCache.rethrowUnchecked(throwable);
        }
    }

    private static String pathSeparatorText(int p0, long p1) {
        // Uses cell 7. Its result is the split pattern in loadNodes.
        CallSiteCache cache = CallSiteCache.cells.get(7);
        if (cache == null) {
            try {
                cache = CallSiteCache.store(7, CallSiteCache.bootstrapSite(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.store(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable throwable) {
            throw CallSiteCache.rethrowUnchecked(throwable);
        }
    }

    private static String pathStartText(int p0, long p1) {
        // Uses cell 8. Its result is the starting value of each prefix in loadNodes.
        CallSiteCache cache = CallSiteCache.cells.get(8);
        if (cache == null) {
            try {
                cache = CallSiteCache.store(8, CallSiteCache.bootstrapSite(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.store(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable throwable) {
            throw CallSiteCache.rethrowUnchecked(throwable);
        }
    }

    private static String pathJoinText(int p0, long p1) {
        // Uses cell 9. Its result is added between parts when loadNodes joins prefixes.
        CallSiteCache cache = CallSiteCache.cells.get(9);
        if (cache == null) {
            try {
                cache = CallSiteCache.store(9, CallSiteCache.bootstrapSite(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.store(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable throwable) {
            throw CallSiteCache.rethrowUnchecked(throwable);
        }
    }

    private static String missingTagText(int p0, long p1) {
        // Uses cell 10. Its result is the text of every placeholder UnknownTag.
        CallSiteCache cache = CallSiteCache.cells.get(10);
        if (cache == null) {
            try {
                cache = CallSiteCache.store(10, CallSiteCache.bootstrapSite(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.store(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable throwable) {
            throw CallSiteCache.rethrowUnchecked(throwable);
        }
    }

    // Holds a linked call site or handle, or the error raised while linking it, per cell
    private static final class CallSiteCache {
        /**
         * Holds eleven cells, and each index from 0 to 10 is used by exactly one method of the
         * outer class.
         */
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(11);
        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCache store(int index, Object value, LinkageError error) {
            // compareAndSet installs a value only into an empty cell. Returning the cell's current
            // content makes every thread use the same value, even a thread whose own value was
            // discarded.
            cells.compareAndSet(index, null, new CallSiteCache(value, error));
            return cells.get(index);
        }

        Object get() {
            // A stored linkage error is thrown again on each call instead of retrying the link.
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * args holds the lookup, name and type in that order, and args[2] is the requested type.
         * The result must be a CallSite whose target type equals that type exactly.
         */
        static Object bootstrapSite(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object bootstrapConstant(MethodHandle bootstrap, Object... args) {
            try {
                // The bootstrap must take at least two parameters, the first being a Lookup. The
                // result is then passed through an identity handle for the class in args[2], which
                // checks that it fits that class.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Object result = bootstrap.invokeWithArguments(args);
                return MethodHandles.identity((Class<?>) args[2]).invoke(result);
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError toError(ReflectiveOperationException exception) {
            // A cause that is already a LinkageError is returned as is. Otherwise the reflective
            // exception type picks the matching error, defaulting to IncompatibleClassChangeError,
            // and the cause is the original cause or else the exception itself.
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError) exception.getCause();
            }

            LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) {
                error = new IllegalAccessError(exception.getMessage());
            }
            if (exception instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(exception.getMessage());
            }
            if (exception instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(exception.getMessage());
            }
            error.initCause(exception.getCause() == null ? exception : exception.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable throwable) throws T {
            // Works like rethrow in the outer class. The generic parameter lets a checked
            // throwable leave without being declared.
            throw (T) throwable;
        }
    }
}
