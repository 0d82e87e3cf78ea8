/*
 * Models a named tag, a name paired with an NbtTag payload, that can be written to and read from a
 * data stream and rendered as text. It is written as the payload's type byte, then the name, then
 * the payload body, and readNode reads the same order back. readNodes reads selectively: it turns
 * each wanted name into its leading prefixes, fills a result map with placeholder text nodes, and
 * then readInto and readEntry read one entry and pass it to the NbtTag, ListTag or CompoundTag
 * readers. Fixed strings come from private decode methods. Each one links a MutableCallSite on
 * first use and keeps it, or the linkage error, in a shared slot table. The static initializer
 * must run first, because it sets every key and allocates and fills the string tables those
 * decoders read.
 */
package com.prisarel.antibot.captcha.bootstrap;

import com.prisarel.antibot.Decoder6;
import com.prisarel.antibot.StringDecoder1;
import com.prisarel.antibot.Decoder15;
import com.prisarel.antibot.ChatStrings;
import com.prisarel.antibot.Decoder4;
import com.prisarel.antibot.DescriptorDecoder;
import com.prisarel.antibot.ErrorStrings;
import com.prisarel.antibot.Decoder10;
import com.prisarel.antibot.MessageDecoderH;
import com.prisarel.antibot.MessageDecoderE;
import com.prisarel.antibot.CountDecoder;
import com.prisarel.antibot.ChainDecoder;
import com.prisarel.antibot.Decryptor;
import com.prisarel.antibot.Decoder14;
import com.prisarel.antibot.Decoder3;
import com.prisarel.antibot.CipherFailureFactory;
import com.prisarel.antibot.ConfigStrings;
import com.prisarel.antibot.StringDecoder10;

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

public class CaptchaSerialNode extends CaptchaRenderer {
    /**
     * Factor applied to the name's hash in hashCode before it is XORed with the payload hash.
     */
    public static int hashMultiplier;
    /**
     * Tag body written after the name; equals, hashCode, getCharSet, getFontCache and payloadView
     * all use it.
     */
    public final NbtTag payload;
    public static long splitKey;
    public static int splitMask;
    public static int equalsSameFlag;
    public static int typeTagA;
    public static int joinKey;
    public static long hashSalt;
    public static long printSeedB;
    /**
     * Key argument for the error-prefix string that readNode puts in front of an IOException
     * message.
     */
    public static int nameTag = Integer.reverse(0);
    public static long printKeyA;
    public static int readMissFlag;
    public static int printLength;
    /**
     * Base64 ciphertexts filled by initEncodedStrings; the decryptor reads them by index.
     */
    public static String[] encodedStrings11;
    public static int readNoneFlag;
    /**
     * Lazy cache of decrypted text, one slot per index in encodedStrings11; a null slot means that
     * index has not been decrypted yet.
     */
    public static String[] decodedStrings11;
    public static long joinSeed;
    public static int printPosition;
    public static int readHitFlag;
    public static int equalsFalseFlag;
    public static int printTag;
    public static int printPrefixLength;
    public static long printPrefixSeed;
    /**
     * Identity of the node together with payload; matchesName, equals and hashCode depend on it,
     * and write emits it between the type byte and the body.
     */
    public final String name;
    public static int encodedCount;
    public static int splitSkip;
    public static int equalsNotInstanceFlag;
    public static long printSeedC;
    public static long nameSeedHigh = Long.reverse(-2406754413257315656L);
    public static long hashSeedB;
    public static int splitLimit;
    public static long printSeedA;
    public static int toStringTag;
    public static int joinTag;
    public static int decodedLength;
    public static long printKeyB;
    public static long desSeed;
    public static long desKeyMask;
    public static long printSeedD;
    public static int joinCount;
    public static int equalsTrueFlag;
    public static long joinKeyB;
    public static int typeTagB;
    public static int mapKey;
    public static int startIndex;
    public static long joinSeedB;

    static {
        // Each value is computed once when the class loads, using bit reversal or an expression of
        // the form x >>> n | x << ~n + 1. Since ~n + 1 equals -n and Java masks int shift counts
        // to five bits, that expression is a right rotation by n. The masks & ~0 keep every bit,
        // so they change nothing.
        hashSalt = Long.reverse(-8791026472627208192L);
        splitMask = Integer.reverse(Integer.MIN_VALUE);
        splitLimit = Integer.reverse(-1);
        splitKey = Long.reverse(6384272059369892536L);
        joinKey = (268435456 >>> 59 | 268435456 << ~59 + 1) & ~0;
        printKeyA = Long.reverse(-2406754413257315656L);
        desKeyMask = Long.reverse(-8791026472627208192L);
        startIndex = Integer.reverse(0);
        splitSkip = 1024 >>> 170 | 1024 << ~170 + 1;
        joinTag = Integer.reverse(-1073741824);
        joinKeyB = Long.reverse(-2406754413257315656L);
        joinSeedB = Long.reverse(-8791026472627208192L);
        mapKey = 1073741824 >>> 188 | 1073741824 << ~188 + 1;
        joinCount = -1 >>> 218 | -1 << ~218 + 1;
        joinSeed = Long.reverse(6384272059369892536L);
        readHitFlag = Integer.reverse(Integer.MIN_VALUE);
        typeTagA = Integer.reverse(-1879048192);
        typeTagB = 320 >>> 37 | 320 << ~37 + 1;
        readMissFlag = (524288 >>> 179 | 524288 << ~179 + 1) & ~0;
        readNoneFlag = 0 >>> 183 | 0 << ~183 + 1;
        toStringTag = Integer.reverse(-1610612736);
        hashSeedB = Long.reverse(6384272059369892536L);
        printTag = Integer.reverse(1610612736);
        printSeedA = Long.reverse(-2406754413257315656L);
        printSeedD = Long.reverse(-8791026472627208192L);
        printPosition = (58720256 >>> 247 | 58720256 << ~247 + 1) & ~0;
        printSeedB = Long.reverse(6384272059369892536L);
        printLength = (2 >>> 190 | 2 << ~190 + 1) & ~0;
        printKeyB = Long.reverse(-2406754413257315656L);
        printSeedC = Long.reverse(-8791026472627208192L);
        // Same rotation as the lines above, with -202 written directly instead of ~202 + 1.
        printPrefixLength = 9216 >>> 202 | 9216 << -202;
        printPrefixSeed = Long.reverse(6384272059369892536L);
        equalsSameFlag = Integer.reverse(Integer.MIN_VALUE);
        equalsNotInstanceFlag = Integer.reverse(0);
        equalsTrueFlag = 2097152 >>> 21 | 2097152 << ~21 + 1;
        equalsFalseFlag = 0 >>> 110 | 0 << ~110 + 1;
        hashMultiplier = Integer.reverse(-134217728);
        decodedLength = Integer.reverse(1342177280);
        encodedCount = Integer.reverse(1342177280);
        // Both tables must exist before initEncodedStrings runs, because it stores into
        // encodedStrings11 and the decryptor caches into decodedStrings11.
        decodedStrings11 = new String[decodedLength];
        encodedStrings11 = new String[encodedCount];
        initEncodedStrings();
    }

    /**
     * Routes one entry whose type byte and name have already been read. A wanted name gets its
     * payload read and stored, and the name is removed from wantedTypes so a later entry with the
     * same name falls through. A name on the prefix path descends into a list or compound
     * container. Any other name is left alone, and no payload bytes are consumed in that branch.
     * The returned boolean comes from whichever flag field belongs to the branch taken.
     */
    public static boolean readEntry(DataInputStream in,
                                    Map<String, CaptchaRenderer> bindings,
                                    Set<String> wantedTypes,
                                    Set<String> subtypes,
                                    byte typeId,
                                    String currentTag) {
        if (wantedTypes.contains(currentTag)) {            // tipo que você quer ler
            CaptchaRenderer node = NbtTag.readTag(typeId, in);
            bindings.put(currentTag, node);
            // wantedTypes is the caller's own set, passed straight through from readNodes, so this
            // removal changes that set.
            wantedTypes.remove(currentTag);
            return readHitFlag != 0;
        } else if (subtypes.contains(currentTag)) {        // contêiner útil
            // Only the two container type ids recurse. A prefix match with any other type id
            // returns the miss flag without reading anything.
            if (typeId == typeTagA) {
                ListTag.readEntries(in, currentTag, bindings, wantedTypes, subtypes);
            } else if (typeId == typeTagB) {
                CompoundTag.readMatching(in, currentTag, bindings, wantedTypes, subtypes);
            }
            return readMissFlag != 0;
        } else {
            return readNoneFlag != 0;                                      // skip
        }
    }

    /**
     * Stores both references as given; nothing checks for null. A null name would fail later in
     * equals, hashCode or write.
     */
    public CaptchaSerialNode(String name, NbtTag payload) {
        this.name = name;
        this.payload = payload;
    }

    @Override
    public void write(DataOutputStream out) throws IOException {
        // The order here must match readNode: type byte from the payload, then the name, then the
        // body.
        getPayload().writeTag(out);
        EncryptedString.writeTo(out, name);
        getPayload().write(out);
    }

    @Override
    public String getTypeName() {
        // Decoded through call-site slot 0 with this class's key pair.
        return decodeTypeName(toStringTag, hashSeedB);
    }

    public String getName() {
        return name;
    }

    @Override
    public CompoundTag getCharSet() {
        return payload.getCharSet();
    }

    @Override
    public ListTag getFontCache() {
        return payload.getFontCache();
    }

    public NbtTag getPayload() {
        return payload;
    }

    /**
     * Reads one named entry. A type byte of 0 returns the shared CaptchaRenderer.TASK_TAG instance
     * instead of a new node. Otherwise it reads the name and then the payload for that type. An
     * IOException is not thrown to the caller; it becomes an NbtCaptchaText holding a decoded
     * prefix plus the exception message.
     */
    public static CaptchaRenderer readNode(DataInputStream in) {
        try {
            byte i = in.readByte();
            if (i == 0) {
                return CaptchaRenderer.TASK_TAG;
            }

            NbtTag nameSource = EncryptedString.readFrom(in);
            NbtTag payload = NbtTag.readTag(i, in);
            return new CaptchaSerialNode(nameSource.asString(), payload);
        } catch (IOException e) {
            return new NbtCaptchaText(decodeErrorPrefix(nameTag, nameSeedHigh ^ hashSalt) + e.getMessage());
        }
    }

    /**
     * Reads a single entry rather than looping to the end marker. Type 0 or any IOException
     * returns the map unchanged. The result of readEntry is ignored, so the same map object always
     * comes back, with whatever was bound before a failure.
     */
    public static Map<String, CaptchaRenderer> readInto(
            DataInputStream in,
            Map<String, CaptchaRenderer> bindings,
            Set<String> wantedTypes,
            Set<String> subtypes
    ) {
        try {
            byte typeId = in.readByte();
            if (typeId == 0) return bindings;

            NbtTag nameSource = EncryptedString.readFrom(in);
            String currentTag = nameSource.asString();

            readEntry(in, bindings, wantedTypes, subtypes, typeId, currentTag);
            return bindings;
        } catch (IOException ignored) {
            return bindings;
        }
    }

    /**
     * Builds the prefix set that readEntry uses to decide whether to descend into containers, then
     * reads into a fresh HashMap. If wantedTypeNames is empty, the map stays empty and only the
     * single read in readInto runs. The set passed in is the one readEntry shrinks.
     */
    public static Map<String, CaptchaRenderer> readNodes(DataInputStream in, Set<String> wantedTypeNames) {
        Map<String, CaptchaRenderer> bindings = new HashMap<>();

        // 1) Pré-processamento: constrói o conjunto de subprefixos úteis
        Set<String> subtypes = new HashSet<>();
        for (String typeS : wantedTypeNames) {
            // Each wanted name is split on a decoded regex. The loop then adds the joined prefix
            // at each step, starting from the decoded initial text, so a name in three parts adds
            // prefixes built from the first part and from the first two parts.
            String[] parts = typeS.split(decodeSplitRegex(splitMask & splitLimit, splitKey));
            String acc = decodeNamePrefix(joinKey, printKeyA ^ desKeyMask);
            // The upper bound drops the last splitSkip parts, so the full name is not added as a
            // subtype; only the containers that lead to it are.
            for (int j = startIndex; j < parts.length - splitSkip; j++) {
                // The separator is added only between parts, never before the first one, so each
                // prefix is built the same way the names are split.
                if (j > 0) acc += decodeJoinTag(joinTag, joinKeyB ^ joinSeedB);
                acc += parts[j];
                subtypes.add(acc);
            }
        }

        // 2) Prepara bindings iniciais
        for (String typeS : wantedTypeNames) {
            // Every wanted name starts bound to a placeholder text node, so names that are never
            // found still have an entry in the returned map.
            bindings.put(typeS, new NbtCaptchaText(decodeEmptyText(mapKey & joinCount, joinSeed)));
        }

        // 3) Leitura pura
        return readInto(in, bindings, wantedTypeNames, subtypes);
    }

    @Override
    public CaptchaRenderer payloadView() {
        // Returns the payload itself as the view; nothing is copied or wrapped here.
        return getPayload();
    }

    @Override
    public boolean matchesName(String s) {
        return name.equals(s);
    }

    @Override
    public int hashCode() {
        // Consistent with equals: both use only name and payload, so equal nodes hash the same.
        return name.hashCode() * hashMultiplier ^ payload.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        // Each answer comes from a flag field. The & 0b1 masks below check only the lowest bit of
        // those flags.
        if (obj == this) return equalsSameFlag != 0;
        if (!(obj instanceof CaptchaSerialNode)) return equalsNotInstanceFlag != 0;

        CaptchaSerialNode other = (CaptchaSerialNode) obj;
        // Two nodes match only when both the name and the payload compare equal. The name
        // comparison runs first, so a mismatched name never reaches payload.equals.
        return name.equals(other.name) && payload.equals(other.payload) ? (equalsTrueFlag & 0b1) != 0 : (equalsFalseFlag & 0b1) != 0;
    }

    @Override
    public void appendTo(StringBuilder builder, String indent) {
        // The indent goes in before the header, and again before the name line, so both lines line
        // up at the same depth.
        builder.append(indent);
        appendHeader(builder);
        builder.append(indent).append(decodePrintTag(printTag, printSeedA ^ printSeedD)).append(decodeOpenTag(printPosition, printSeedB)).append(name).append(decodeCloseTag(printLength, printKeyB ^ printSeedC));
        // The payload is printed with the indent made longer by a decoded suffix, so nested tags
        // appear one level deeper.
        payload.appendTo(builder, indent + decodePrefixSuffix(printPrefixLength, printPrefixSeed));
    }

    /**
     * Runs from the static initializer and fills encodedStrings11 at indices 0 through 9. The loop
     * bound count is 1, so only case 0 runs. Any failure is rethrown unchanged through
     * sneakyThrow, which makes class initialization fail.
     */
    public static void initEncodedStrings() {
        try {
            desSeed = 2113749648681113979L;
            // l1 is the seed XORed with the same constant that the per-string decryptor XORs in.
            long l1 = desSeed ^ 0x7362af59f7a6b660L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (l1 >>> 56);
            // Splits the 64-bit value into eight key bytes, most significant first. The left shift
            // by i*8 followed by an unsigned right shift by 56 isolates byte i.
            for (int i8 = 1; i8 < 8; i8++) keyBytes[i8] = (byte) (l1 << (i8 * 8) >>> 56);
            // Mode 2 is the value of Cipher.DECRYPT_MODE, with an all-zero eight-byte IV.
            cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int count = 1;
            for (int caseIndex = 0; caseIndex < count; caseIndex++) {
                switch (caseIndex) {
                    case 0:
                        encodedStrings11[0] = ConfigStrings.decodeEcho("", (byte) 70, 69);
                        encodedStrings11[1] = Decoder4.decodeEcho("", (byte) 70, 69);
                        encodedStrings11[2] = Decoder4.decodeCharlie("", (byte) 70, 67);
                        encodedStrings11[3] = CountDecoder.decodeAlpha("", (byte) 70, 65);
                        encodedStrings11[4] = ErrorStrings.decodeFoxtrot("", (byte) 70, 70);
                        encodedStrings11[5] = Decoder10.decodeBravo("", (byte) 70, 66);
                        encodedStrings11[6] = Decryptor.decodeAlpha("", (byte) 70, 65);
                        encodedStrings11[7] = CipherFailureFactory.decodeAlpha("", (byte) 70, 65);
                        encodedStrings11[8] = Decoder15.decodeEcho("", (byte) 70, 69);
                        encodedStrings11[9] = Decoder6.decodeAlpha("", (byte) 70, 65);
                        break;
                    case 1:
                        encodedStrings11[0] = Decoder15.decodeCharlie("", (byte) 70, 67);
                        encodedStrings11[1] = ErrorStrings.decodeFoxtrot("", (byte) 70, 70);
                        encodedStrings11[2] = MessageDecoderH.decodeBravo("", (byte) 70, 66);
                        encodedStrings11[3] = MessageDecoderH.decodeAlpha("", (byte) 70, 65);
                        encodedStrings11[4] = ChainDecoder.decodeFoxtrot("", (byte) 70, 70);
                        encodedStrings11[5] = StringDecoder1.decodeBravo("", (byte) 70, 66);
                        encodedStrings11[6] = ChainDecoder.decodeDelta("", (byte) 70, 68);
                        encodedStrings11[7] = Decoder15.decodeEcho("", (byte) 70, 69);
                        encodedStrings11[8] = MessageDecoderE.decodeBravo("", (byte) 70, 66);
                        encodedStrings11[9] = Decoder3.decodeAlpha("", (byte) 70, 65);
                        break;
                    case 2:
                        encodedStrings11[0] = ChatStrings.decodeAlpha("", (byte) 70, 65);
                        break;
                    case 4:
                        encodedStrings11[0] = Decoder14.decodeDelta("", (byte) 70, 68);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Generic trick that lets a checked Throwable leave a method that does not declare it. The
     * declared RuntimeException return type lets callers write throw in front of the call.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // Decrypts the string at the given index once and caches it; looked up by name from the bootstrap.
    private static String a(int decodedSubstringNumber, long keySeed) throws InvalidKeySpecException, InvalidKeyException, InvalidAlgorithmParameterException, BadPaddingException, IllegalBlockSizeException {
        // Mixes the caller's key with two fixed constants. The result supplies the eight DES key
        // bytes, most significant first, as in initEncodedStrings.
        long seedNumber = keySeed ^ 0x61L ^ 0x7362af59f7a6b660L;
        // Decrypts at most once per index; later calls return the cached string. Two threads
        // racing here may both decrypt, but they store the same result.
        if (decodedStrings11[decodedSubstringNumber] == null) {
            Cipher cipherInstance;
            SecretKeyFactory secretKeyFactoryInstance;
            try {
                cipherInstance = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactoryInstance = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Cipher lookup problems become an unchecked RuntimeException with a decoded
                // message instead of the checked exceptions listed in the signature.
                throw new RuntimeException(StringDecoder10.decodeFoxtrot("", (byte) 101, 70));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (seedNumber >>> 56);
            for (int i = 1; i < 8; ++i) keyBytes[i] = (byte) (seedNumber << (i * 8) >>> 56);
            cipherInstance.init(Cipher.DECRYPT_MODE, secretKeyFactoryInstance.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored ciphertext, decrypts it, and reads the bytes as UTF-8
            // before caching the text.
            decodedStrings11[decodedSubstringNumber] = new String(cipherInstance.doFinal(Base64.getDecoder().decode(encodedStrings11[decodedSubstringNumber])), StandardCharsets.UTF_8);
        }
        return decodedStrings11[decodedSubstringNumber];
    }

    /**
     * Each decode method has its own slot in CallSiteLinkage.cells: 0 here, 2 to 10 below; slot 1
     * holds the bootstrap handle. On first use it builds a call site through the bootstrap handle
     * and keeps it, or keeps the LinkageError, so later calls reuse the same result or rethrow the
     * same error.
     */
    private static String decodeTypeName(int v0, long 크립트키) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keepLinkage(0, CallSiteLinkage.createCallSite(indyHandle(), MethodHandles.lookup(), "", decodeSiteType()), null);
            } catch (LinkageError 에러) {
                linked = CallSiteLinkage.keepLinkage(0, null, 에러);
            }
        }

        try {
            // invokeExact needs the call to match the site type exactly: an int and a long in,
            // with the result cast to String, as decodeSiteType declares.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(v0, 크립트키);
        } catch (Throwable t) {
            // Anything the target throws, including checked exceptions from decryption, goes to
            // the caller without being wrapped.
            throw CallSiteLinkage.rethrowUnchecked(t);
        }
    }

    private static String decodeSplitRegex(int v0, long 크립트키) {
        // Same linkage pattern as decodeTypeName, using slot 2; readNodes uses it for the regex
        // that splits wanted names.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keepLinkage(2, CallSiteLinkage.createCallSite(indyHandle(), MethodHandles.lookup(), "", decodeSiteType()), null);
            } catch (LinkageError 에러) {
                linked = CallSiteLinkage.keepLinkage(2, null, 에러);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(v0, 크립트키);
        } catch (Throwable t) {
            throw CallSiteLinkage.rethrowUnchecked(t);
        }
    }

    private static String decodeNamePrefix(int v0, long 크립트키) {
        // Slot 3; supplies the text each prefix accumulation in readNodes starts from.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keepLinkage(3, CallSiteLinkage.createCallSite(indyHandle(), MethodHandles.lookup(), "", decodeSiteType()), null);
            } catch (LinkageError 에러) {
                linked = CallSiteLinkage.keepLinkage(3, null, 에러);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(v0, 크립트키);
        } catch (Throwable t) {
            throw CallSiteLinkage.rethrowUnchecked(t);
        }
    }

    private static String decodeJoinTag(int v0, long 크립트키) {
        // Slot 4; supplies the separator placed between joined parts in readNodes.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keepLinkage(4, CallSiteLinkage.createCallSite(indyHandle(), MethodHandles.lookup(), "", decodeSiteType()), null);
            } catch (LinkageError 에러) {
                linked = CallSiteLinkage.keepLinkage(4, null, 에러);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(v0, 크립트키);
        } catch (Throwable t) {
            throw CallSiteLinkage.rethrowUnchecked(t);
        }
    }

    private static String decodeEmptyText(int v0, long 크립트키) {
        // Slot 5; supplies the text for the placeholder nodes that readNodes binds to every wanted
        // name.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keepLinkage(5, CallSiteLinkage.createCallSite(indyHandle(), MethodHandles.lookup(), "", decodeSiteType()), null);
            } catch (LinkageError 에러) {
                linked = CallSiteLinkage.keepLinkage(5, null, 에러);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(v0, 크립트키);
        } catch (Throwable t) {
            throw CallSiteLinkage.rethrowUnchecked(t);
        }
    }

    private static String decodeCloseTag(int v0, long 크립트키) {
        // Slot 6; supplies the text written after the name in appendTo.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keepLinkage(6, CallSiteLinkage.createCallSite(indyHandle(), MethodHandles.lookup(), "", decodeSiteType()), null);
            } catch (LinkageError 에러) {
                linked = CallSiteLinkage.keepLinkage(6, null, 에러);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(v0, 크립트키);
        } catch (Throwable t) {
            throw CallSiteLinkage.rethrowUnchecked(t);
        }
    }

    private static String decodeOpenTag(int v0, long 크립트키) {
        // Slot 7; supplies the text written just before the name in appendTo.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keepLinkage(7, CallSiteLinkage.createCallSite(indyHandle(), MethodHandles.lookup(), "", decodeSiteType()), null);
            } catch (LinkageError 에러) {
                linked = CallSiteLinkage.keepLinkage(7, null, 에러);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(v0, 크립트키);
        } catch (Throwable t) {
            throw CallSiteLinkage.rethrowUnchecked(t);
        }
    }

    private static String decodePrintTag(int v0, long 크립트키) {
        // Slot 8; supplies the leading label on the name line in appendTo.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(8);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keepLinkage(8, CallSiteLinkage.createCallSite(indyHandle(), MethodHandles.lookup(), "", decodeSiteType()), null);
            } catch (LinkageError 에러) {
                linked = CallSiteLinkage.keepLinkage(8, null, 에러);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(v0, 크립트키);
        } catch (Throwable t) {
            throw CallSiteLinkage.rethrowUnchecked(t);
        }
    }

    private static String decodePrefixSuffix(int v0, long 크립트키) {
        // Slot 9; supplies the suffix that makes the payload's indent deeper in appendTo.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(9);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keepLinkage(9, CallSiteLinkage.createCallSite(indyHandle(), MethodHandles.lookup(), "", decodeSiteType()), null);
            } catch (LinkageError 에러) {
                linked = CallSiteLinkage.keepLinkage(9, null, 에러);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(v0, 크립트키);
        } catch (Throwable t) {
            throw CallSiteLinkage.rethrowUnchecked(t);
        }
    }

    private static String decodeErrorPrefix(int v0, long 크립트키) {
        // Slot 10; supplies the prefix that readNode puts in front of IOException messages.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(10);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keepLinkage(10, CallSiteLinkage.createCallSite(indyHandle(), MethodHandles.lookup(), "", decodeSiteType()), null);
            } catch (LinkageError 에러) {
                linked = CallSiteLinkage.keepLinkage(10, null, 에러);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(v0, 크립트키);
        } catch (Throwable t) {
            throw CallSiteLinkage.rethrowUnchecked(t);
        }
    }

    /**
     * (int, long) to String, the exact shape every decode method calls with invokeExact;
     * createCallSite rejects a site whose target type differs.
     */
    private static MethodType decodeSiteType() {
        Class<?>[] parameters = new Class[2];
        parameters[0] = int.class;
        parameters[1] = long.class;
        return MethodType.methodType(String.class, parameters);
    }

    private static MethodHandle indyHandle() {
        // Slot 1 is shared by every decode method, so the handle is looked up at most once, and a
        // failed lookup is rethrown on each later call.
        CallSiteLinkage handle = CallSiteLinkage.cells.get(1);

        if (handle == null) {
            try {
                handle = CallSiteLinkage.keepLinkage(1,
                        MethodHandles.lookup()
                        .findStatic(
                            CaptchaSerialNode.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                // Reflective failures are turned into the matching LinkageError subtype so get()
                // can throw them unchecked.
                handle = CallSiteLinkage.keepLinkage(1, null, CallSiteLinkage.toLinkageError(e));
            } catch (LinkageError e) {
                handle = CallSiteLinkage.keepLinkage(1, null, e);
            }
        }
        return (MethodHandle) handle.get();
    }

    /**
     * (Lookup, String, MethodType) to Object, the parameter layout that bootstrap declares.
     */
    private static MethodType bootstrapType() {

        Class<?>[] parameters = new Class[3];
        parameters[0] = MethodHandles.Lookup.class;
        parameters[1] = String.class;
        parameters[2] = MethodType.class;

        return MethodType.methodType(
                Object.class,
                parameters
        );
    }

    // Links the string-decoding call sites to the static decoder above.
    public static Object bootstrap(MethodHandles.Lookup lookup, String bootstrapName, MethodType bootstrapType) {
        try {
            // Finds a static method of this class by a name built from bytes and a descriptor from
            // DescriptorDecoder. It adapts the handle to the requested type and wraps it in a
            // MutableCallSite, which createCallSite then checks against that type.
            return new MutableCallSite(lookup.findStatic(CaptchaSerialNode.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DescriptorDecoder.decodeBravo("", (byte) 9, 66), CaptchaSerialNode.class.getClassLoader())).asType(bootstrapType));
        } catch (Exception e) {
            // Lookup or adaptation failures become a RuntimeException naming the requested site
            // and type, with the original exception as cause.
            throw new RuntimeException(Decoder6.decodeEcho("", (byte) 9, 69) + bootstrapName + Decoder14.decodeAlpha("", (byte) 9, 65) + bootstrapType.toString(), e);
        }
    }

    /**
     * Holds either a linked value or the LinkageError from trying to link it. The shared
     * eleven-slot table keeps one holder per call site or handle.
     */
    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(11);
        final Object value;
        final LinkageError error;
        CallSiteLinkage(Object $value, LinkageError $error) { value = $value; error = $error; }
        static CallSiteLinkage keepLinkage(int $slot, Object $site, LinkageError $failure) {
            // compareAndSet lets only the first result stored in a slot stay. A thread that loses
            // a race returns the winner's holder, so every caller sees the same site or the same
            // error.
            cells.compareAndSet($slot, null, new CallSiteLinkage($site, $failure));
            return cells.get($slot);
        }
        /**
         * A stored failure is thrown again on every access instead of linking again.
         */
        Object get() { if (error != null) throw error; return value; }
        static Object createCallSite(MethodHandle $handle, Object... $args) {
            try {
                Object $site = $handle.invokeWithArguments($args);
                if (!($site instanceof CallSite)) throw new ClassCastException();
                // args[2] is the requested MethodType, so a site whose target has a different type
                // is rejected before it is cached.
                if (!((CallSite)$site).getTarget().type().equals($args[2])) throw new WrongMethodTypeException();
                return $site;
            } catch (Error $error) { throw $error; } catch (Throwable $t) { throw new BootstrapMethodError($t); }
        }
        static Object createConstant(MethodHandle $handle, Object... $args) {
            try {
                // Requires a handle taking at least two parameters, the first a Lookup. The result
                // goes through an identity handle of the class in args[2], which casts it to that
                // type.
                if ($handle.type().parameterCount() < 2 || $handle.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>)$args[2]).invoke($handle.invokeWithArguments($args));
            } catch (Error $error) { throw $error; } catch (Throwable $t) { throw new BootstrapMethodError($t); }
        }
        static LinkageError toLinkageError(ReflectiveOperationException $e) {
            // A cause that is already a LinkageError is returned as is. Otherwise the exception
            // type picks the error: IllegalAccessError, NoSuchMethodError or NoSuchFieldError, and
            // IncompatibleClassChangeError for anything else.
            if ($e.getCause() instanceof LinkageError) return (LinkageError)$e.getCause();
            LinkageError $error = new IncompatibleClassChangeError($e.getMessage());
            if ($e instanceof IllegalAccessException) $error = new IllegalAccessError($e.getMessage());
            if ($e instanceof NoSuchMethodException)  $error = new NoSuchMethodError($e.getMessage());
            if ($e instanceof NoSuchFieldException)   $error = new NoSuchFieldError($e.getMessage());
            // Keeps the underlying cause, or the reflective exception itself when it has none, so
            // the original failure stays visible.
            $error.initCause($e.getCause() == null ? $e : $e.getCause());
            return $error;
        }
        /**
         * Same unchecked rethrow as sneakyThrow; callers write throw in front of it so the
         * compiler knows the method does not return normally.
         */
        static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable $t) throws T { throw (T)$t; }
    }
}
