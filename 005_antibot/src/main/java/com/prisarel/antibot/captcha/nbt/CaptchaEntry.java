/*
 * Holds one named NBT entry (a name plus a value tag), writes it as id, name and payload, and
 * reads entries back either singly or only for a requested set of names. readTags builds the
 * prefixes of each requested name, fills placeholders, then readRequested reads one entry header
 * and passes it to readEntry, which reads the payload, descends into compound or list tags, or
 * does neither. Display, separator and error text comes from the decodeText helpers. Each helper
 * links a call site once into a shared atomic slot table and calls it with an (int, long) pair,
 * reaching method a, which decrypts and caches a string by index. The static block must run first,
 * because the keys, array sizes and string table it sets are read by every helper.
 */
package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.Base64Decoder;
import com.prisarel.antibot.CipherErrorMessages;
import com.prisarel.antibot.CipherMessages;
import com.prisarel.antibot.ErrorMessageDecoder;
import com.prisarel.antibot.MessageDecoder;
import com.prisarel.antibot.StringDecoder03;
import com.prisarel.antibot.StringDecoder04;
import com.prisarel.antibot.StringDecoder1;
import com.prisarel.antibot.StringDecoder12;
import com.prisarel.antibot.StringDecoder15;
import com.prisarel.antibot.StringDecoder26;
import com.prisarel.antibot.StringDecoder4;
import com.prisarel.antibot.StringDecoderC3;
import com.prisarel.antibot.StringDecoderC4;
import com.prisarel.antibot.StringDecoderE2;
import com.prisarel.antibot.StringDecoderH;
import com.prisarel.antibot.StringDecoderK;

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
 * Immutable pairing of an entry name with its value tag; most tag queries are forwarded to the
 * value.
 */
@SuppressWarnings("all")
public class CaptchaEntry extends Tag {

    /**
     * Entry name as written before the payload; equals, hashCode and matchesName compare it
     * exactly.
     */
    public final String name;
    /**
     * Payload tag; getTagTable, getEndTag and asTag all forward to it.
     */
    public final NbtTag value;

    /**
     * Stores both references without checks; a null name or value only fails later, in write,
     * equals, hashCode or appendTo.
     */
    public CaptchaEntry(String name, NbtTag value) {
        this.name = name;
        this.value = value;
    }

    /**
     * Returns the wrapped value rather than this entry, so callers see the payload without the
     * name.
     */
    @Override
    public Tag asTag() {
        return getValueTag();
    }

    /**
     * With the static fields below, supplies the int and long arguments passed to the decodeText
     * helpers; call sites combine specific pairs with & or ^, so changing one value changes which
     * cache slot and key that call uses.
     */
    private static int siteMaskZero = 0 >>> 34 | 0 << ~34 + 1;

    private static long siteKeyA;

    private static int fieldMaskA;

    private static int splitFlag;

    private static int splitMaskB;

    private static long splitKeyB;

    private static int joinShift;

    private static long decodeKeyD;

    private static int startIndex;

    private static int endOffset;

    private static int splitMask;

    private static long splitKeyA;

    private static long decodeKeyC;

    private static int lookupMaskB;

    private static int lookupMaskA;

    private static long decodeKeyG;

    /**
     * readEntry and equals report booleans as comparisons of these ints with zero, so the values
     * set in the static block decide what those methods return.
     */
    private static int readEntryTrue;

    private static int listTypeId;

    private static int listTypeTag;

    private static int readSetResult;

    private static int readEntryFalse;

    private static int describeShift;

    private static int decodeMaskC;

    private static int decodeMaskB;

    private static long hashKeyA;

    private static long decodeKeyI;

    private static long decodeKeyJ;

    private static int decodeShiftC;

    private static long decodeKeyHigh;

    private static int decodeShiftA;

    private static long decodeKeyE;

    private static long decodeKeyBB;

    private static int decodeShiftB;

    private static long decodeKeyF;

    private static long decodeKeyH;

    private static int equalsSameResult;

    private static int equalsNullResult;

    private static int equalsTrueResult;

    private static int equalsFalseResult;

    /**
     * Factor applied to the name hash in hashCode before mixing in the value hash.
     */
    private static int hashMultiplier;

    /**
     * Length of decryptedCache; an index passed to a must stay below it.
     */
    private static int cacheSize;

    /**
     * Length of encryptedStrings.
     */
    private static int encryptedCount;

    /**
     * Base64 ciphertexts that a decrypts by index; filled by initEncryptedStrings.
     */
    private static String[] encryptedStrings;

    /**
     * Seed kept from initEncryptedStrings; the cipher key there is derived from it by XOR.
     */
    private static long encryptedKey;

    /**
     * Decrypted strings by index; a null slot means not yet decrypted.
     */
    private static String[] decryptedCache;

    static {
        // Every key and mask must be assigned before initEncryptedStrings and before any
        // decodeText call, because both read these fields.
        fieldMaskA = -1 >>> 157 | -1 << -157;
        siteKeyA = Long.reverse(-6789815839770067360L);
        splitFlag = (8388608 >>> 215 | 8388608 << ~215 + 1) & ~0;
        splitMaskB = Integer.reverse(-1);
        splitKeyB = Long.reverse(-6789815839770067360L);
        joinShift = 131072 >>> 144 | 131072 << ~144 + 1;
        decodeKeyD = Long.reverse(-6789815839770067360L);
        startIndex = (0 >>> 35 | 0 << ~35 + 1) & ~0;
        endOffset = Integer.reverse(Integer.MIN_VALUE);
        splitMask = Integer.reverse(-1073741824);
        splitKeyA = Long.reverse(5315859958601825888L);
        decodeKeyC = Long.reverse(-1729382256910270464L);
        lookupMaskA = 16 >>> 194 | 16 << ~194 + 1;
        lookupMaskB = Integer.reverse(-1);
        decodeKeyG = Long.reverse(-6789815839770067360L);
        readEntryTrue = 134217728 >>> 123 | 134217728 << ~123 + 1;
        listTypeId = Integer.reverse(-1879048192);
        listTypeTag = 163840 >>> 110 | 163840 << ~110 + 1;
        readSetResult = Integer.reverse(Integer.MIN_VALUE);
        readEntryFalse = 0 >>> 108 | 0 << ~108 + 1;
        describeShift = 167772160 >>> 57 | 167772160 << -57;
        hashKeyA = Long.reverse(5315859958601825888L);
        decodeKeyI = Long.reverse(-1729382256910270464L);
        decodeMaskC = Integer.reverse(1610612736);
        decodeMaskB = Integer.reverse(-1);
        decodeKeyJ = Long.reverse(-6789815839770067360L);
        decodeShiftC = (28 >>> 66 | 28 << -66) & ~0;
        decodeKeyHigh = Long.reverse(-6789815839770067360L);
        decodeShiftA = 16384 >>> 107 | 16384 << ~107 + 1;
        decodeKeyE = Long.reverse(5315859958601825888L);
        decodeKeyBB = Long.reverse(-1729382256910270464L);
        decodeShiftB = 9216 >>> 202 | 9216 << ~202 + 1;
        decodeKeyF = Long.reverse(5315859958601825888L);
        decodeKeyH = Long.reverse(-1729382256910270464L);
        equalsSameResult = Integer.reverse(Integer.MIN_VALUE);
        equalsNullResult = Integer.reverse(0);
        equalsTrueResult = Integer.MIN_VALUE >>> 63 | Integer.MIN_VALUE << ~63 + 1;
        equalsFalseResult = Integer.reverse(0);
        hashMultiplier = 1984 >>> 230 | 1984 << -230;
        cacheSize = (40960 >>> 236 | 40960 << ~236 + 1) & ~0;
        encryptedCount = 5 >>> 63 | 5 << -63;
        // The arrays are allocated before initEncryptedStrings runs; reversing the order would
        // make its stores fail on a null array.
        decryptedCache = new String[cacheSize];
        encryptedStrings = new String[encryptedCount];
        initEncryptedStrings();
    }

    /**
     * Same object as asTag returns; write uses it for both the type id and the payload.
     */
    public NbtTag getValueTag() {
        return value;
    }

    /**
     * Name given at construction, unchanged.
     */
    public String getName() {
        return name;
    }

    @Override
    public void write(DataOutputStream dataOutput) throws IOException {
        // Order is type id, then name, then payload; readTag consumes exactly this order, so the
        // two must change together.
        getValueTag().writeId(dataOutput);
        CaptchaAnswer.writeString(dataOutput, name);
        getValueTag().write(dataOutput);
    }

    @Override
    public CompoundTag getTagTable() {
        return value.getTagTable();
    }

    @Override
    public ListTag getEndTag() {
        return value.getEndTag();
    }

    @Override
    public String getTypeName() {
        return decodeText9(describeShift, hashKeyA ^ decodeKeyI);
    }

    @Override
    public void appendTo(StringBuilder builder, String indent) {
        builder.append(indent);
        appendPrefix(builder);
        builder.append(indent).append(decodeText3(decodeMaskC & decodeMaskB, decodeKeyJ))
                .append(decodeText2(decodeShiftC, decodeKeyHigh)).append(name)
                .append(decodeText1(decodeShiftA, decodeKeyE ^ decodeKeyBB));
        value.appendTo(builder, indent + decodeText4(decodeShiftB, decodeKeyF ^ decodeKeyH));
    }

    public static Tag readTag(DataInputStream in) {
        try {
            // An id of zero marks the end of a compound; in that case no name or payload follows.
            byte nextElementId = in.readByte();
            if (nextElementId == 0) {
                return Tag.END;
            }
            // Name is read before the payload, matching the order in write.
            NbtTag idTag = CaptchaAnswer.read(in);
            NbtTag contents = NbtTag.readTag(nextElementId, in);
            return new CaptchaEntry(idTag.asString(), contents);
        } catch (IOException ex) {
            // I/O failures come back as an ErrorPacket holding a decoded prefix plus the exception
            // message, not as a thrown exception.
            return new ErrorPacket(decodeText0(siteMaskZero & fieldMaskA, siteKeyA) + ex.getMessage());
        }
    }

    /**
     * Fills a map with every requested name, then reads from the stream only what those names
     * need; the targets set is shared with readEntry, which removes names as they are found, so
     * the caller's set is changed.
     */
    public static Map<String, Tag> readTags(DataInputStream input, Set<String> targets) {
        Map<String, Tag> results = new HashMap<>();
        Set<String> subpaths = new HashSet<>();
        for (String target : targets) {
            // Each target is split on a decoded delimiter, and prefixes are built from the pieces
            // between startIndex and elements.length - endOffset.
            String[] elements = target.split(decodeText5(splitFlag & splitMaskB, splitKeyB));
            String subpath = decodeText6(joinShift, decodeKeyD);
            for (int i = startIndex; i < elements.length - endOffset; i++) {
                if (i > 0) {
                    // A decoded separator goes before every piece after the first; for pieces p0,
                    // p1, p2 the loop adds the running prefixes p0, then p0 plus separator plus
                    // p1, and so on.
                    subpath += decodeText7(splitMask, splitKeyA ^ decodeKeyC);
                }
                subpath += elements[i];
                // subpaths collects these prefixes so readEntry can tell which compound or list
                // names lead toward a target.
                subpaths.add(subpath);
            }
        }
        for (String target : targets) {
            // Every target starts with an ErrorPacket placeholder, so a name never found in the
            // stream still has an entry in the result map.
            results.put(target, new ErrorPacket(decodeText8(lookupMaskA & lookupMaskB, decodeKeyG)));
        }
        return readRequested(input, results, targets, subpaths);
    }

    /**
     * Reads a single entry header; an id of zero means nothing follows, and the placeholders stay
     * as they are.
     */
    private static Map<String, Tag> readRequested(
            DataInputStream input, Map<String, Tag> results, Set<String> targets, Set<String> subpaths) {
        try {
            byte nextElementId = input.readByte();
            if (nextElementId != 0) {
                NbtTag nextElementIdTag = CaptchaAnswer.read(input);
                String nextElementName = nextElementIdTag.asString();
                readEntry(input, results, targets, subpaths, nextElementId, nextElementName);
            }
        } catch (IOException ex) {
            //Just ignore
        }
        return results;
    }

    /**
     * Dispatches one entry whose id and name are already read; the payload is read only when the
     * name is a target or a prefix with a matching container id.
     */
    static boolean readEntry(
            DataInputStream in, Map<String, Tag> results, Set<String> targets, Set<String> subpaths, byte id, String name) {
        // Targets are checked before prefixes, so a name that is both is read whole and not
        // descended into.
        if (targets.contains(name)) {
            results.put(name, NbtTag.readTag(id, in));
            // Removing the name means a later entry with the same name is not read again as a
            // target.
            targets.remove(name);
            return readEntryTrue != 0;
        } else if (subpaths.contains(name)) {
            // Only the two container ids descend; a prefix name with any other id reads nothing
            // here.
            if (id == listTypeId) {
                // Descends with the current name as the path prefix, so nested names can be
                // matched against targets.
                CompoundTag.readNamedTags(in, name, results, targets, subpaths);
            } else if (id == listTypeTag) {
                ListTag.readNamedTags(in, name, results, targets, subpaths);
            }
            return readSetResult != 0;
        } else {
            return readEntryFalse != 0;
        }
    }

    @Override
    public boolean equals(Object o) {
        // Same reference is decided before any field is compared.
        if (o == this) {
            return equalsSameResult != 0;
        }
        // instanceof also fails for null, so null is handled here without a separate check.
        if (!(o instanceof CaptchaEntry)) {
            return equalsNullResult != 0;
        }
        CaptchaEntry compound = (CaptchaEntry) o;
        // Equal only when both the name and the value are equal; a null name in this entry would
        // throw here.
        if (name.equals(compound.name) && value.equals(compound.value)) {
            return equalsTrueResult != 0;
        } else {
            return equalsFalseResult != 0;
        }
    }

    @Override
    public int hashCode() {
        int nameHash = name.hashCode();
        int valueHash = value.hashCode();
        nameHash *= hashMultiplier;
        nameHash ^= valueHash;
        return nameHash;
    }

    @Override
    public boolean matchesName(String requestedName) {
        return name.equals(requestedName);
    }

    // Links each call site to the static method named "a" of this class
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // The found method is adapted with asType to the call-site type and wrapped in a
            // MutableCallSite, which makeCallSite checks has exactly that type.
            return new MutableCallSite(
                    lookup.findStatic(CaptchaEntry.class, new String(new byte[] { 97 }, StandardCharsets.UTF_8),
                            MethodType.fromMethodDescriptorString(
                                    CipherMessages.reveal("", (byte) 20, 69), CaptchaEntry.class.getClassLoader())
                    ).asType(type));
        } catch (Exception ex) {
            // Any lookup or adaptation failure is rethrown unchecked, with the call-site name and
            // type added to the message.
            throw new RuntimeException(StringDecoder04.reveal("", (byte) 20, 69) + name + StringDecoderC4.unpack("", (byte) 20, 66) + type.toString(), ex);
        }
    }

    // Looked up by name from bootstrap; decrypts and caches the string at the given index
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key is adjusted by two fixed XORs before it is turned into cipher bytes.
        key ^= 23;
        key ^= 0xd35d1c02a43b9927L;
        // Only the first call for an index decrypts; later calls return the cached string.
        String finalString = decryptedCache[index];
        if (finalString == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                // Cipher or key-factory lookup failures are rethrown unchecked with a decoded
                // message.
                throw new RuntimeException(StringDecoder1.restore("", (byte) 95, 70));
            }
            // Key bytes are taken big-endian from the long: for key 0x0102030405060708 they come
            // out as 01, 02, up to 08.
            byte[] cipherKey = new byte[8];
            cipherKey[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                cipherKey[i] = (byte) (key << i * 8 >>> 56);
            }
            // Eight-byte DES key, decrypt mode, with an eight-byte IV.
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(cipherKey)), new IvParameterSpec(new byte[8]));
            // Ciphertext is Base64-decoded, decrypted and read as UTF-8, then cached under the
            // same index.
            finalString = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
            decryptedCache[index] = finalString;
        }
        return finalString;
    }

    private static void initEncryptedStrings() {
        // Derives the cipher key the same way a does, then fills encryptedStrings.
        try {
            encryptedKey = 467517008168985490L;
            long cipherKeySeed = encryptedKey ^ 0xd35d1c02a43b9927L;
            Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            byte[] cipherKey = new byte[8];
            cipherKey[0] = (byte) (cipherKeySeed >>> 56);
            for (int i = 1; i < 8; i++) {
                cipherKey[i] = (byte) (cipherKeySeed << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(cipherKey)), new IvParameterSpec(new byte[8]));
            // count is 1, so the loop runs once, with i equal to 0, and only the first case runs.
            int count = 1;
            for (int i = 0; i < count; i++) {
                switch (i) {
                case 0:
                    encryptedStrings[0] = ErrorMessageDecoder.unmask("", (byte) 41, 67);
                    encryptedStrings[1] = StringDecoderH.unscramble("", (byte) 41, 68);
                    encryptedStrings[2] = StringDecoder26.decode("", (byte) 41, 65);
                    encryptedStrings[3] = Base64Decoder.unmask("", (byte) 41, 67);
                    encryptedStrings[4] = StringDecoderC3.unscramble("", (byte) 41, 68);
                    encryptedStrings[5] = CipherErrorMessages.decode("", (byte) 41, 65);
                    encryptedStrings[6] = StringDecoderK.reveal("", (byte) 41, 69);
                    encryptedStrings[7] = StringDecoder03.restore("", (byte) 41, 70);
                    encryptedStrings[8] = StringDecoderC4.reveal("", (byte) 41, 69);
                    encryptedStrings[9] = StringDecoder04.unmask("", (byte) 41, 67);
                    break;
                case 1:
                    encryptedStrings[0] = MessageDecoder.unpack("", (byte) 41, 66);
                    encryptedStrings[1] = StringDecoder15.unscramble("", (byte) 41, 68);
                    encryptedStrings[2] = StringDecoder1.restore("", (byte) 41, 70);
                    encryptedStrings[3] = StringDecoderE2.reveal("", (byte) 41, 69);
                    encryptedStrings[4] = StringDecoderC4.reveal("", (byte) 41, 69);
                    encryptedStrings[5] = MessageDecoder.decode("", (byte) 41, 65);
                    encryptedStrings[6] = StringDecoderK.unmask("", (byte) 41, 67);
                    encryptedStrings[7] = Base64Decoder.unpack("", (byte) 41, 66);
                    encryptedStrings[8] = StringDecoder4.reveal("", (byte) 41, 69);
                    encryptedStrings[9] = StringDecoder1.reveal("", (byte) 41, 69);
                    break;
                case 2:
                    encryptedStrings[0] = StringDecoder12.restore("", (byte) 41, 70);
                    break;
                case 4:
                    encryptedStrings[0] = StringDecoder12.reveal("", (byte) 41, 69);
                    break;
                default:
                    break;
                }
            }
        } catch (Throwable thrown) {
            // Any throwable is rethrown as it is, so a failure here surfaces as a failure of class
            // initialization.
            throw rethrow(thrown);
        }
    }

    // Rethrows any throwable without wrapping it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast means callers need not declare checked exceptions, and the return
        // type lets them write throw rethrow(...).
        throw (T) thrown;
    }

    /**
     * Uses slot 0: links its call site on first use and caches either the site or the linkage
     * error, so later calls reuse it or rethrow the same error.
     */
    private static String decodeText0(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.makeCallSite(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError linkageError) {
                linked = CallSiteLinkage.keep(0, null, linkageError);
            }
        }
        try {
            // invokeExact needs the target to be exactly (int, long) to String, which makeCallSite
            // checks.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Caches the bootstrap handle in slot 1; every decodeText helper shares it.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1, MethodHandles.lookup()
                        .findStatic(CaptchaEntry.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                // Reflective lookup failures are turned into the matching LinkageError so they can
                // be stored and rethrown like other link failures.
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage
                        .failure(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                linked = CallSiteLinkage.keep(1, null, linkageError);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Signature the bootstrap handle is looked up with: lookup, name and type in, Object out.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Call-site type of every decodeText helper and the type makeCallSite requires of the target.
     */
    private static MethodType decodeType() {
        Class<?>[] parameters = { int.class, long.class };
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same pattern as decodeText0, in slot 2; appendTo uses it for text after the name.
     */
    private static String decodeText1(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.makeCallSite(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError linkageError) {
                linked = CallSiteLinkage.keep(2, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Slot 3; appendTo uses it for text right before the name.
     */
    private static String decodeText2(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(3, CallSiteLinkage.makeCallSite(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError linkageError) {
                linked = CallSiteLinkage.keep(3, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Slot 4; appendTo uses it for the text after the second indent.
     */
    private static String decodeText3(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(4, CallSiteLinkage.makeCallSite(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError linkageError) {
                linked = CallSiteLinkage.keep(4, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Slot 5; appendTo uses it to extend the indent for the nested value.
     */
    private static String decodeText4(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(5, CallSiteLinkage.makeCallSite(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError linkageError) {
                linked = CallSiteLinkage.keep(5, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Slot 6; readTags uses it for the delimiter targets are split on.
     */
    private static String decodeText5(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(6, CallSiteLinkage.makeCallSite(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError linkageError) {
                linked = CallSiteLinkage.keep(6, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Slot 7; readTags uses it for the starting value of each prefix.
     */
    private static String decodeText6(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(7, CallSiteLinkage.makeCallSite(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError linkageError) {
                linked = CallSiteLinkage.keep(7, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Slot 8; readTags uses it for the separator between prefix pieces.
     */
    private static String decodeText7(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(8);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(8, CallSiteLinkage.makeCallSite(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError linkageError) {
                linked = CallSiteLinkage.keep(8, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Slot 9; readTags uses it for the placeholder message of unfound targets.
     */
    private static String decodeText8(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(9);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(9, CallSiteLinkage.makeCallSite(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError linkageError) {
                linked = CallSiteLinkage.keep(9, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Slot 10, the last of the 11 cells; getTypeName uses it.
     */
    private static String decodeText9(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(10);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(10, CallSiteLinkage.makeCallSite(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError linkageError) {
                linked = CallSiteLinkage.keep(10, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * One link result per slot: either a value or the LinkageError that stopped it.
     */
    private static final class CallSiteLinkage {
        /**
         * Slots 0 and 2 to 10 hold call sites and slot 1 holds the bootstrap handle, so the length
         * must cover index 10.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray(11);
        final Object value;

        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int index, Object value, LinkageError error) {
            // compareAndSet lets only the first stored result win; a thread that loses the race
            // gets the winner's cell back, so all callers share one result.
            cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
            return cells.get(index);
        }

        Object get() {
            // A stored failure is rethrown on every call rather than retried.
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Runs the bootstrap with lookup, name and type, and requires a CallSite whose target type
         * equals the requested type in args[2].
         */
        static Object makeCallSite(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!(((CallSite) result).getTarget().type().equals(args[2]))) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Checks that the bootstrap takes a Lookup first and at least two arguments, invokes it,
         * and passes the result through an identity handle of the class in args[2], which casts it
         * to that class.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException failure) {
            // A LinkageError cause is returned as it is; otherwise the exception is mapped to the
            // nearest LinkageError subtype, with IncompatibleClassChangeError as the default.
            if (failure.getCause() instanceof LinkageError) {
                return (LinkageError) failure.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(failure.getMessage());
            if (failure instanceof IllegalAccessException) {
                error = new IllegalAccessError(failure.getMessage());
            }
            if (failure instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(failure.getMessage());
            }
            if (failure instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(failure.getMessage());
            }
            // The cause is kept so the original reflective failure stays visible in the stack
            // trace.
            error.initCause(failure.getCause() == null ? failure : failure.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as rethrow, used when invoking a call-site target.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
