/*
 * Holds one named entry of a tagged binary tree: a name paired with an AbstractPacket payload,
 * which it uses for its value, list reader and compound reader. readNamed parses an entry from a
 * stream as a type byte, a name and a payload, and write emits the same three pieces. readEntries,
 * readAll and readEntry pull chosen keys out of a stream into a map that starts with placeholder
 * messages. Display and error texts come from a ten-slot encrypted string table, filled by the
 * static initializer and decrypted on first use through lazily linked call sites kept in Linkage
 * cells.
 */
package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.ErrorMessageDecoder;
import com.prisarel.antibot.StringDecoderQ;
import com.prisarel.antibot.StringDecryptorP;
import com.prisarel.antibot.StringDecoderD2;
import com.prisarel.antibot.StringTableA;
import com.prisarel.antibot.StringDecoderE;
import com.prisarel.antibot.StringDecoderA;
import com.prisarel.antibot.StringDecryptorB;
import com.prisarel.antibot.DescriptorDecoder;
import com.prisarel.antibot.StringDecoderC2;
import com.prisarel.antibot.DescriptorDecryptor;
import com.prisarel.antibot.CipherStringDecoderC;
import com.prisarel.antibot.StringDecoderH;
import com.prisarel.antibot.StringDecoderK;
import com.prisarel.antibot.DescriptorDecoder2;
import com.prisarel.antibot.CipherStringDecoderE;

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
 * A Tag whose own value is its payload; name and tag are set once in the constructor.
 */
public class PartSource extends Tag {
    public final String name;
    public final AbstractPacket tag;
    public String getName() {
        return this.name;
    }
    public PartSource(String name, AbstractPacket tag) {
        this.name = name;
        this.tag = tag;
    }
    public AbstractPacket getPayload() {
        return this.tag;
    }
    @Override
    public void write(DataOutputStream stream) throws IOException {
        // readNamed reads back a type byte, then the name, then the payload, so these three writes
        // keep that order; getPayload returns the tag field, so both payload calls act on the same
        // object.
        getPayload().writeTo(stream);
        StringTag.writeString(stream, this.name);
        getPayload().write(stream);
    }
    @Override
    public void appendNamed(StringBuilder builder, String prefix) {
        // Writes the prefix and the inherited appendTo text, then a line built from the prefix,
        // table slots 6 and 7, the name and table slot 8.
        builder.append(prefix);
        appendTo(builder);
        builder.append(prefix).append(decodeString2(stringIndex2, stringKey2)).append(decodeString1(stringIndex1, stringKey1)).append(this.name).append(decodeString0(stringIndex0 & stringIndexMask0, stringKey0));
        // stringIndex3 rotates to 9 and its mask is -1, so the payload is printed with the prefix
        // lengthened by table slot 9, and each nesting level adds one more copy in front of its
        // lines.
        this.tag.appendNamed(builder, prefix + decodeString3(stringIndex3 & stringIndexMask3, stringKey3));
    }
    @Override
    public String describe() {
        // stringIndex4 reverses to 5, so this is table slot 5, with the seed XOR-ed with its mask
        // before decryption.
        return decodeString4(stringIndex4, stringKey4 ^ stringKeyMask4);
    }
    @Override
    public Tag asTag() {
        return getPayload();
    }
    public static Map<String, Tag> readEntries(DataInputStream is, Set<String> neededKeys) {
        Map<String, Tag> map = new HashMap<>();
        Set<String> normalizedKeys = new HashSet<>();
        for (String neededKey : neededKeys) {
            // stringIndex5 reverses to 1, so each needed key is split on table slot 1;
            // String.split reads that text as a regular expression.
            String[] splitter = neededKey.split(decodeString5(stringIndex5, stringKey5 ^ stringKeyMask5));
            // Every prefix starts from table slot 2, and the pieces after the first are joined
            // with table slot 3.
            String normalizedKey = decodeString6(stringIndex6, stringKey6 ^ stringKeyMask6);
            // firstPart is 0 and skipCount is 1, so the last piece is never added: a key split
            // into p0, p1, p2 adds two entries, start+p0 and start+p0+joiner+p1, and a key of one
            // piece adds none. These parent paths tell readEntry which containers to open.
            for (int sk = firstPart; sk < splitter.length - skipCount; sk++) {
                if (sk > 0) {
                    normalizedKey += decodeString7(stringIndex7, stringKey7);
                }
                normalizedKey += splitter[sk];
                normalizedKeys.add(normalizedKey);
            }
        }
        for (String neededKey2 : neededKeys) {
            // stringIndex8 reverses to 4, so each needed key is first mapped to a message holding
            // table slot 4; keys that the stream never supplies keep this placeholder, and
            // readEntry overwrites it when it finds the key.
            map.put(neededKey2, new NbtCaptchaMessage(decodeString8(stringIndex8 & stringIndexMask8, stringKey8)));
        }
        // readEntry removes each key it fills from neededKeys, so the caller's own set shrinks.
        return readAll(is, map, neededKeys, normalizedKeys);
    }
    @Override
    public int hashCode() {
        // hashMultiplier reverses to 31, so the hash is name.hashCode() * 31 XOR tag.hashCode();
        // it uses the same two fields as equals, so equal entries hash alike.
        return (this.name.hashCode() * hashMultiplier) ^ this.tag.hashCode();
    }
    public static Tag readNamed(DataInputStream input) {
        try {
            byte type = input.readByte();
            // A type byte of 0 carries no name or payload, so TAG_FACTORY is returned instead of
            // building an entry.
            if (type == 0) {
                return TAG_FACTORY;
            }
            // The name comes before the payload in the stream, and the type byte already read
            // selects how readPacket parses the payload.
            AbstractPacket nameTag = StringTag.read(input);
            AbstractPacket tag = AbstractPacket.readPacket(type, input);
            return new PartSource(nameTag.asString(), tag);
        } catch (IOException ex) {
            // Read failures are not thrown: stringIndex9 is 0, so the caller gets a message tag
            // holding table slot 0 followed by the exception message.
            return new NbtCaptchaMessage(decodeString9(stringIndex9, stringKey9 ^ stringKeyMask9) + ex.getMessage());
        }
    }
    @Override
    public boolean hasName(String name) {
        return this.name.equals(name);
    }
    @Override
    public boolean equals(Object o) {
        // identityFlag is 1, notInstanceFlag 0, equalsFlag 1 and equalsFallbackFlag 0, so equals
        // is true for the same object, false for other types, and otherwise true only when both
        // name and payload are equal.
        if (o == this) {
            return identityFlag != 0;
        }
        if (!(o instanceof PartSource)) {
            return notInstanceFlag != 0;
        }
        PartSource other = (PartSource)o;
        return this.name.equals(other.name) && this.tag.equals(other.tag) ? (equalsFlag & 1) != 0 : (equalsFallbackFlag & 1) != 0;
    }
    @Override
    public ListTag getListReader() {
        return this.tag.getListReader();
    }
    @Override
    public CompoundTag getCompoundReader() {
        return this.tag.getCompoundReader();
    }
    static boolean readEntry(DataInputStream is, Map<String, Tag> map, Set<String> neededKeys, Set<String> normalizedKeys, byte type, String key) {
        // A key listed exactly is read in full, replaces its placeholder and leaves neededKeys, so
        // a later entry with the same name is no longer a hit; hitFlag is 1, so this returns true.
        if (neededKeys.contains(key)) {
            map.put(key, AbstractPacket.readPacket(type, is));
            neededKeys.remove(key);
            return hitFlag != 0;
        }
        // A parent path of a needed key is entered, not stored: typeListFlag is 9 and typeMapFlag
        // is 10, so lists and compounds go to their readNeeded methods with the same map and sets.
        // Other types under a parent path read nothing here, and setFlag is 1, so the result is
        // true.
        if (normalizedKeys.contains(key)) {
            if (type == typeListFlag) {
                ListTag.readNeeded(is, key, map, neededKeys, normalizedKeys);
            } else if (type == typeMapFlag) {
                CompoundTag.readNeeded(is, key, map, neededKeys, normalizedKeys);
            }
            return setFlag != 0;
        }
        // missFlag is 0: the key is neither needed nor a parent path, and the method returns false
        // without reading further from the stream.
        return missFlag != 0;
    }
    private static Map<String, Tag> readAll(DataInputStream is, Map<String, Tag> map, Set<String> neededKeys, Set<String> normalizedKeys) {
        try {
            // Reads one entry header, a type byte and, unless it is 0, the entry's name, then
            // hands both to readEntry.
            byte type = is.readByte();
            if (type != 0) {
                readEntry(is, map, neededKeys, normalizedKeys, type, StringTag.read(is).asString());
            }
        } catch (IOException e) {
        }
        // On an IOException the map is returned as far as it was filled, placeholders included.
        return map;
    }

/**
 * Table slot numbers and masks, all set by the static initializer; a decodeStringN call receives
 * the slot left after any AND with its mask, and every mask here is -1.
 */
private static int stringIndex0, stringIndexMask0, stringIndex1, stringIndex2, stringIndex3, stringIndexMask3, stringIndex4, stringIndex5, stringIndex6, stringIndex7, stringIndex8, stringIndexMask8;
/**
 * Rotating 0 by any distance gives 0, so stringIndex9 selects slot 0.
 */
private static int stringIndex9 = 0 >>> 67 | 0 << ~67 + 1;
/**
 * Decryption seeds; some are XOR-ed with their mask at the call site before use.
 */
private static long stringKey0, stringKey1, stringKey2, stringKey3, stringKey4, stringKeyMask4, stringKey5, stringKeyMask5, stringKey6, stringKeyMask6, stringKey7, stringKey8, stringKey9, stringKeyMask9;
/**
 * Loop bounds, the hash factor, the type codes for lists and compounds, and results for equals and
 * readEntry, stored as ints and turned into booleans by comparing with 0.
 */
private static int firstPart, skipCount, hashMultiplier, identityFlag, notInstanceFlag, equalsFlag, equalsFallbackFlag, hitFlag, setFlag, missFlag, typeListFlag, typeMapFlag;
private static int cacheSize, tableSize;
/**
 * Cache of decrypted texts, one per slot, filled lazily by a.
 */
private static String[] decodedStrings;
/**
 * Base64 ciphertexts filled by initStrings; a decrypts slot n of this array into slot n of
 * decodedStrings.
 */
private static String[] encodedStrings;
/**
 * Base seed from which initStrings derives its DES key.
 */
private static long seedKey;

static {
    // Integer.reverse and Long.reverse mirror the bit order, and x >>> n | x << -n rotates right
    // by n mod 32. For example, Integer.reverse(Integer.MIN_VALUE) moves the top bit to bit 0 and
    // gives 1, and 98304 (3 shifted left by 15) rotated right by 175 mod 32 = 15 gives 3.
    stringKey9 = Long.reverse(-8726584199444209673L);
    stringKeyMask9 = Long.reverse(-432345564227567616L);
    stringIndex5 = Integer.reverse(Integer.MIN_VALUE);
    stringKey5 = Long.reverse(-8726584199444209673L);
    stringKeyMask5 = Long.reverse(-432345564227567616L);
    stringIndex6 = Integer.reverse(1073741824);
    stringKey6 = Long.reverse(-8726584199444209673L);
    stringKeyMask6 = Long.reverse(-432345564227567616L);
    firstPart = Integer.reverse(0);
    skipCount = Integer.reverse(Integer.MIN_VALUE);
    stringIndex7 = (98304 >>> 175 | 98304 << ~175 + 1) & ~0;
    stringKey7 = Long.reverse(8999583933886062583L);
    stringIndex8 = Integer.reverse(536870912);
    stringIndexMask8 = -1 >>> 246 | -1 << ~246 + 1;
    stringKey8 = Long.reverse(8999583933886062583L);
    hitFlag = Integer.reverse(Integer.MIN_VALUE);
    typeListFlag = Integer.reverse(-1879048192);
    typeMapFlag = Integer.reverse(1342177280);
    setFlag = Integer.reverse(Integer.MIN_VALUE);
    missFlag = Integer.reverse(0);
    stringIndex4 = Integer.reverse(-1610612736);
    stringKey4 = Long.reverse(-8726584199444209673L);
    stringKeyMask4 = Long.reverse(-432345564227567616L);
    stringIndex2 = 6 >>> 192 | 6 << -192;
    stringKey2 = Long.reverse(8999583933886062583L);
    stringIndex1 = Integer.reverse(-536870912);
    stringKey1 = Long.reverse(8999583933886062583L);
    stringIndex0 = Integer.reverse(268435456);
    stringIndexMask0 = (-1 >>> 41 | -1 << -41) & ~0;
    stringKey0 = Long.reverse(8999583933886062583L);
    stringIndex3 = 536870913 >>> 29 | 536870913 << ~29 + 1;
    stringIndexMask3 = -1 >>> 33 | -1 << -33;
    stringKey3 = Long.reverse(8999583933886062583L);
    identityFlag = Integer.reverse(Integer.MIN_VALUE);
    notInstanceFlag = Integer.reverse(0);
    equalsFlag = Integer.reverse(Integer.MIN_VALUE);
    equalsFallbackFlag = 0 >>> 154 | 0 << ~154 + 1;
    hashMultiplier = Integer.reverse(-134217728);
    cacheSize = Integer.reverse(1342177280);
    tableSize = Integer.reverse(1342177280);
    // cacheSize and tableSize both reverse to 10, matching the ten slots that initStrings fills;
    // initStrings runs last because it writes into encodedStrings.
    decodedStrings = new String[cacheSize];
    encodedStrings = new String[tableSize];
    initStrings();
}
/* fills the table of encrypted strings */
private static void initStrings(){
    try {
        seedKey = -1154353550192597151L;
        // The key bits come from seedKey XOR a fixed constant; a derives its key the same way from
        // a per-call seed, with an extra XOR by 0x5f.
        long desKey = seedKey ^ 0x6badc660d97c32b6L;
        Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
        SecretKeyFactory skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
        // Splits the 64-bit value into 8 bytes, most significant first: shifting left by 8 * i and
        // then right by 56 isolates byte i counted from the top.
        byte[] keyBytes = new byte[8];
        keyBytes[0] = (byte) (desKey >>> 56);
        for (int i = 1; i < 8; i++) {
            keyBytes[i] = (byte) (desKey << i * 8 >>> 56);
        }
        cipher.init(Cipher.DECRYPT_MODE, skf.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
        // blockCount is 1, so the loop runs once and case 0 fills slots 0 through 9.
        int blockCount = 1;
        for (int block = 0; block < blockCount; block++) {
            switch (block) {
                case 0:
                    encodedStrings[0] = CipherStringDecoderC.decodeGamma("", (byte) 9, 67);
                    encodedStrings[1] = StringDecoderQ.decodeEpsilon("", (byte) 9, 69);
                    encodedStrings[2] = CipherStringDecoderC.decodeZeta("", (byte) 9, 70);
                    encodedStrings[3] = StringDecoderH.decodeBeta("", (byte) 9, 66);
                    encodedStrings[4] = StringDecryptorP.decodeAlpha("", (byte) 9, 65);
                    encodedStrings[5] = ErrorMessageDecoder.decodeZeta("", (byte) 9, 70);
                    encodedStrings[6] = DescriptorDecoder2.decodeEpsilon("", (byte) 9, 69);
                    encodedStrings[7] = StringDecoderC2.decodeGamma("", (byte) 9, 67);
                    encodedStrings[8] = StringDecoderA.decodeDelta("", (byte) 9, 68);
                    encodedStrings[9] = ErrorMessageDecoder.decodeEpsilon("", (byte) 9, 69);
                    break;
                case 1:
                    encodedStrings[0] = StringDecoderE.decodeGamma("", (byte) 9, 67);
                    encodedStrings[1] = CipherStringDecoderC.decodeZeta("", (byte) 9, 70);
                    encodedStrings[2] = DescriptorDecoder.decodeZeta("", (byte) 9, 70);
                    encodedStrings[3] = StringDecoderQ.decodeBeta("", (byte) 9, 66);
                    encodedStrings[4] = StringTableA.decodeEpsilon("", (byte) 9, 69);
                    encodedStrings[5] = StringDecryptorB.decodeBeta("", (byte) 9, 66);
                    encodedStrings[6] = ErrorMessageDecoder.decodeBeta("", (byte) 9, 66);
                    encodedStrings[7] = DescriptorDecryptor.decodeAlpha("", (byte) 9, 65);
                    encodedStrings[8] = ErrorMessageDecoder.decodeAlpha("", (byte) 9, 65);
                    encodedStrings[9] = StringDecoderA.decodeAlpha("", (byte) 9, 65);
                    break;
                case 2:
                    encodedStrings[0] = StringDecoderK.decodeEpsilon("", (byte) 9, 69);
                    break;
                case 4:
                    encodedStrings[0] = StringDecoderD2.decodeBeta("", (byte) 9, 66);
                    break;
                default:
                    break;
            }
        }
    } catch (Throwable thrown) {
        // Any failure, checked or not, leaves the initializer unchecked through sneakyThrow and
        // aborts static initialization of the class.
        throw sneakyThrow(thrown);
    }
}
/* decrypts and caches the string at the given position; linked by name through the call sites below */
private static String a(int stringPosition, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException,
        InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
    // The seed matters only on a cache miss: once a slot is decrypted, later calls return the
    // cached text whatever seed they pass.
    long desKey = seed ^ 0x5fL ^ 0x6badc660d97c32b6L;
    if (decodedStrings[stringPosition] == null) {
        Cipher cipher;
        SecretKeyFactory skf;
        try {
            cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new RuntimeException(StringDecryptorB.decodeDelta("", (byte) 58, 68));
        }
        byte[] keyBytes = new byte[8];
        keyBytes[0] = (byte) (desKey >>> 56);
        for (int i = 1; i < 8; i++) {
            keyBytes[i] = (byte) (desKey << i * 8 >>> 56);
        }
        cipher.init(Cipher.DECRYPT_MODE, skf.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
        // The slot text is Base64-decoded, decrypted and read as UTF-8, and the result stays
        // cached for the life of the class.
        decodedStrings[stringPosition] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[stringPosition])), StandardCharsets.UTF_8);
    }
    return decodedStrings[stringPosition];
}

    /* bootstrap that binds a call site to the string decryption method */
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // The found method is adapted with asType to the type the call site asks for, and
            // Linkage.site then checks that the target type equals that type exactly.
            return new MutableCallSite(lookup.findStatic(PartSource.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecoderE.decodeGamma("",
                    (byte) 85, 67), PartSource.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            // A failure carries the call site name and type in its message and the original
            // exception as its cause.
            throw new RuntimeException(CipherStringDecoderE.decodeZeta("",
                    (byte) 85, 70) + name
                    + StringDecoderD2.decodeZeta("", (byte) 85, 70)
                    + type.toString(), e);
        }
    }

    /**
     * The cast to T is erased, so the original throwable propagates unchanged and checked
     * exceptions escape without a throws clause; the return type lets callers write throw
     * sneakyThrow(...).
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String decodeString0(int index, long key) {
        // Cell 0 holds this call site; bootstrapHandle uses cell 1, and decodeString1 through
        // decodeString9 use cells 2 through 10, one each, covering all eleven slots of
        // Linkage.cells.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // First use links the site through Linkage.site; a LinkageError is stored in the
                // cell instead, so every later call rethrows that same error rather than linking
                // again.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the call to match the target type exactly, which is why the
            // arguments are an int and a long and the result is cast to String, as siteType
            // declares.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            // Linkage.pass rethrows whatever the target throws without wrapping it.
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 caches the bootstrap handle; a reflective lookup failure is turned by
        // Linkage.failure into the matching LinkageError and cached like any other.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup()
                        .findStatic(PartSource.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        // get throws the cached error, if there is one, on every call.
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // (Lookup, String, MethodType) returning Object is the shape of c and the usual bootstrap
        // argument list.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType siteType() {
        // (int, long) returning String is the shape of a and of every decodeStringN.
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same linking as decodeString0 with its own cell, 2; appendNamed passes slot 7.
     */
    private static String decodeString1(int index, long key) {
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
     * Cell 3; appendNamed passes slot 6.
     */
    private static String decodeString2(int index, long key) {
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
     * Cell 4; appendNamed passes slot 9 for the nested prefix.
     */
    private static String decodeString3(int index, long key) {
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
     * Cell 5; describe passes slot 5 with a masked seed.
     */
    private static String decodeString4(int index, long key) {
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
     * Cell 6; readEntries passes slot 1, the split pattern.
     */
    private static String decodeString5(int index, long key) {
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
     * Cell 7; readEntries passes slot 2, the start of each prefix.
     */
    private static String decodeString6(int index, long key) {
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
     * Cell 8; readEntries passes slot 3, the joiner between pieces.
     */
    private static String decodeString7(int index, long key) {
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
     * Cell 9; readEntries passes slot 4 for placeholder messages.
     */
    private static String decodeString8(int index, long key) {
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
     * Cell 10; readNamed passes slot 0 for its error prefix.
     */
    private static String decodeString9(int index, long key) {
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

    /* lazily linked call site or handle, remembering a linkage failure */
    private static final class Linkage {
        /**
         * Eleven cells: 0 and 2 through 10 for the decodeStringN sites, and 1 for the bootstrap
         * handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(11);
        /**
         * A cell holds either a linked object or the error met while linking, and it is not
         * replaced once set.
         */
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet installs only into an empty cell, so if two threads link at once the
            // first one wins and both return the stored Linkage, keeping every caller on one call
            // site.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // The bootstrap gets (lookup, name, type), and arguments[2] is that type; a call
                // site whose target type differs is refused with WrongMethodTypeException, which
                // becomes a BootstrapMethodError below.
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                // Errors pass through as they are; any other throwable, including the checks
                // above, is wrapped in a BootstrapMethodError, a LinkageError that callers store
                // in their cell.
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // Requires a bootstrap that takes at least two arguments with a Lookup first, then
                // passes its result through an identity handle for the class in arguments[2],
                // which casts or unboxes it to that type.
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
            // A LinkageError cause is returned as is; otherwise the error type follows the
            // exception, so a NoSuchMethodException becomes a NoSuchMethodError with the same
            // message, and unmatched kinds become IncompatibleClassChangeError.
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
            // The cause is the exception's own cause if it has one, else the exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // Same erased cast as sneakyThrow, used to rethrow target failures unchanged.
            throw (T) thrown;
        }
    }
}
