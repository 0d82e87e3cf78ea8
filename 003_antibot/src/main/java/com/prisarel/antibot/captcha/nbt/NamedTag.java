/*
 * Pairs a name with a Tag payload, writes and prints that pair, and reads named entries from a
 * DataInputStream while keeping only the entries whose paths were requested. readTags expands each
 * requested path into its parent prefixes, seeds a default value per path and hands off to
 * readNamedTags and readEntry, which send list and compound types to NbtList and CompoundTag.
 * Every separator, label and default text comes from the decodeSite methods, which link lazily
 * through CallSiteLinkage to a static decoder that decrypts entries of encryptedStrings once into
 * decryptedStrings. The static initializer must set the numeric constants and allocate both arrays
 * before initCipherTable fills the table, and all of that happens before any decodeSite call.
 */
package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.DescriptorDecoder;
import com.prisarel.antibot.StringDecoder8;
import com.prisarel.antibot.StringDecoderB2;
import com.prisarel.antibot.StringDecoderD;
import com.prisarel.antibot.StringDecoder6;
import com.prisarel.antibot.StringDecoderE;
import com.prisarel.antibot.StringDecoderB4;
import com.prisarel.antibot.ConfigTextLookup;
import com.prisarel.antibot.StringDecoderG;
import com.prisarel.antibot.ExceptionMessageDecoder;
import com.prisarel.antibot.StringDecoderA;
import com.prisarel.antibot.StringDecoderA2;
import com.prisarel.antibot.CommandStrings;
import com.prisarel.antibot.StringDecoderC3;
import com.prisarel.antibot.StringDecoder22;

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
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Immutable pair of a name and a payload; self, asList and asCompound forward to the payload, so
 * the name only matters for lookup, equality, hashing, output and printing.
 */
public class NamedTag extends NbtTag {

    private static long keyHighBits;
    private static int hashMultiplier;
    private static int encryptedCount;
    private static int splitKeyLow;
    private static int closeShift;
    private static long seedLongA;
    private static int indentShift;
    private static long seedLongB;
    private static int separatorShift;
    private static int falseFlag;
    private static int openShift;
    /**
     * Lazily filled cache with one slot per index passed to a; a null slot means that index has
     * not been decrypted yet.
     */
    private static String[] decryptedStrings;
    private static int equalsFlagB;
    private static int maskZ;
    private static long keyLongA;
    private static int flagMaskB;
    private static int maskY;
    private static int cacheSize;
    private static int maskX;
    private static int zeroOffset;
    private static int flagTrueB;
    private static long keyLongB;
    private static int equalsNotInstanceFlag;
    private static int keyIntA;
    private static int flagTrueA;
    private static int skipCount;
    private static long keyLongC;
    private static int maskW;
    private static int allOnesA;
    private static long keyLongD;
    private static int equalsTrueFlag;
    private static long seedLongC;
    private static int keyIntB;
    private static long keyLongE;
    private static long seedLongD;
    /**
     * Base64 ciphertexts filled by initCipherTable; its length of 10, from encryptedCount, bounds
     * the indexes a can accept.
     */
    private static String[] encryptedStrings;
    private static long keyLongF;
    private static long cipherKeyLong;
    private static long seedLongE;
    private static int maskV;
    /**
     * Evaluates to 0 because both shifts of zero stay zero; readNamedTag ANDs it with keyIntA, so
     * the first argument there is 0 whatever keyIntA holds.
     */
    private static int zeroKey = 0 >>> 123 | 0 << -123;
    private static int equalsSelfFlag;
    private static long keyLongG;
    private static int continueFlag;

    /**
     * Neither field is checked for null; hasFlagName, equals and hashCode dereference both, so a
     * null name or tag fails there with a NullPointerException.
     */
    public final String name;
    public final Tag tag;

    public NamedTag(String name, Tag tag) {
        this.name = name;
        this.tag = tag;
    }

    public Tag getTag() {
        return this.tag;
    }

    /**
     * Returns the payload rather than this wrapper, so code that unwraps through self sees the
     * inner Tag and loses the name.
     */
    @Override
    public NbtTag self() {
        return this.getTag();
    }

    public String getName() {
        return this.name;
    }

    /**
     * Exact, case-sensitive comparison against the stored name.
     */
    @Override
    public boolean hasFlagName(String name) {
        return this.name.equals(name);
    }

    /**
     * readNamedTag reads a type byte, then the name through CaptchaText, then the payload through
     * Tag.read, so the three writes here must keep this order for the output to be read back.
     */
    @Override
    public void writeTo(DataOutputStream out) throws IOException {
        this.getTag().write(out);
        CaptchaText.writeText(out, this.name);
        this.getTag().writeTo(out);
    }

    /**
     * The flag constants resolve so this is plain value equality: equalsSelfFlag is 1 (true for
     * the same object), equalsNotInstanceFlag is 0 (false for other types), equalsTrueFlag & 1 is
     * 1 when name and tag both match, and equalsFlagB & 1 is 0 otherwise.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) return equalsSelfFlag != 0;
        if (!(obj instanceof NamedTag)) return equalsNotInstanceFlag != 0;
        NamedTag whatever = (NamedTag) obj;
        return this.name.equals(whatever.name) && this.tag.equals(whatever.tag) ? (equalsTrueFlag & 1) != 0 : (equalsFlagB & 1) != 0;
    }

    /**
     * hashMultiplier rotates to 31, so the result is name.hashCode() * 31 XOR tag.hashCode(); it
     * uses the same two fields as equals, so equal pairs hash alike, and overflow wraps as
     * ordinary int arithmetic.
     */
    @Override
    public int hashCode() {
        return this.name.hashCode() * hashMultiplier ^ this.tag.hashCode();
    }

    /**
     * The type label is not stored; it is produced on every call through the decodeSite8 link.
     */
    @Override
    public String typeName() {
        return decodeSite8(maskW & maskZ, seedLongC);
    }

    /**
     * Writes the indent and the output of appendTo, then the indent again with two decoded
     * fragments, the name and a closing fragment, and finally prints the payload one level deeper.
     */
    @Override
    public void appendTree(StringBuilder sb, String indent) {
        sb.append(indent);
        this.appendTo(sb);
        sb.append(indent).append(decodeSite6(openShift, seedLongD)).append(decodeSite5(indentShift, keyLongF ^ seedLongE)).append(this.name).append(decodeSite4(closeShift, keyLongG ^ keyHighBits));
        // The child indent is this indent plus the fragment from decodeSite7, so each nesting
        // level adds one more copy of it.
        this.tag.appendTree(sb, indent + decodeSite7(maskX & maskY, seedLongB));
    }

    @Override
    public NbtList asList() {
        return this.tag.asList();
    }

    @Override
    public CompoundTag asCompound() {
        return this.tag.asCompound();
    }

    /**
     * Never throws: an end of stream or other IOException becomes an EncryptedStrings value whose
     * text is a decoded prefix followed by the exception message, which string concatenation turns
     * into the text null when the message is null.
     */
    public static NbtTag readNamedTag(DataInputStream in) {
        try {
            byte b = in.readByte();
            // A zero type byte stops before any name is read and returns the shared
            // NbtTag.tagRegistry object instead of a new NamedTag.
            if (b == 0) return NbtTag.tagRegistry;
            Tag nbtText = CaptchaText.read(in);
            // The name is read before the payload, matching the order writeTo produces.
            Tag nbtTag = Tag.read(b, in);
            return new NamedTag(nbtText.asString(), nbtTag);
        } catch (IOException ioe) {
            return new EncryptedStrings(decodeSite9(zeroKey & keyIntA, keyLongA) + ioe.getMessage());
        }
    }

    /**
     * Every prefix of a requested path except the full path goes into compounds, so readEntry
     * knows which containers to descend into. Example: a path with segments A, B and C runs the
     * loop for i = 0 and 1 (zeroOffset is 0, skipCount is 1) and adds the start prefix plus A,
     * then that plus the separator plus B. The caller's valueNames set is later modified by
     * readEntry.
     */
    public static Map<String, NbtTag> readTags(DataInputStream in, Set<String> valueNames) {
        Map<String, NbtTag> values = new HashMap();
        Set<String> compounds = new HashSet();
        Iterator nameIterator = valueNames.iterator();

        while(nameIterator.hasNext()) {
            String valueName = (String)nameIterator.next();
            // String.split treats the decoded separator as a regular expression and drops trailing
            // empty segments.
            String[] decoded = valueName.split(decodeSite0(splitKeyLow, keyLongB));
            // Each path restarts from the same decoded prefix, so prefixes from different paths
            // are built independently and duplicates collapse in the HashSet.
            String prefix = decodeSite1(keyIntB, keyLongE ^ keyLongC);

            // A path with one segment runs no iterations and adds nothing, because decoded.length
            // - skipCount is 0.
            for(int i = zeroOffset; i < decoded.length - skipCount; ++i) {
                if (i > 0) {
                    // The separator goes only between segments, never before the first one.
                    prefix = prefix + decodeSite2(separatorShift, keyLongD);
                }

                prefix = prefix + decoded[i];
                compounds.add(prefix);
            }
        }

        // Both loops finish iterating valueNames before readNamedTags runs, which matters because
        // readEntry removes names from that same set.
        Iterator valueIterator = valueNames.iterator();

        while(valueIterator.hasNext()) {
            String valueName = (String)valueIterator.next();
            // Every requested name gets a default EncryptedStrings entry first, so a name that
            // never appears in the stream still has a value in the result.
            values.put(valueName, new EncryptedStrings(decodeSite3(maskV & allOnesA, seedLongA)));
        }

        return readNamedTags(in, values, valueNames, compounds);
    }

    /**
     * Returns true for a requested name or a known container (continueFlag and flagTrueB both
     * evaluate to 1) and false otherwise (falseFlag is 0). A requested name is read once and then
     * dropped from valueNames, so a later entry with the same name no longer matches the first
     * branch.
     */
    static boolean readEntry(DataInputStream in, Map<String, NbtTag> values, Set<String> valueNames, Set<String> compounds, byte tagTypeId, String name) {
        if (valueNames.contains(name)) {
            // Overwrites the default that readTags stored under this name.
            values.put(name, Tag.read(tagTypeId, in));
            valueNames.remove(name);
            return continueFlag != 0;
        } else if (compounds.contains(name)) {
            // flagTrueA evaluates to 9 and flagMaskB to 10 after their rotations; those ids send a
            // container to NbtList or CompoundTag along with this name and the shared maps and
            // sets. For any other id nothing is read from the stream here.
            if (tagTypeId == flagTrueA) {
                NbtList.readNamedTags(in, name, values, valueNames, compounds);
            } else if (tagTypeId == flagMaskB) {
                CompoundTag.readNamedTags(in, name, values, valueNames, compounds);
            }

            return flagTrueB != 0;
        } else {
            // Names outside both sets leave the maps untouched, and this branch reads nothing from
            // the stream.
            return falseFlag != 0;
        }
    }

    // Bootstrap for the decodeSite call sites; binds them to the static string decoder of this class.
    private static Object bootstrapSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // Resolves a static method of NamedTag from a name and descriptor produced at link
            // time, adapts it with asType to the requested call type and wraps it in a
            // MutableCallSite, whose target type site() then checks.
            return new MutableCallSite(lookup.findStatic(NamedTag.class, new String(new byte[] { 97 }, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecoder22.C("", (byte) 97, 67), NamedTag.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            // Any lookup failure becomes an unchecked exception whose message includes the
            // requested name and type.
            throw new RuntimeException(StringDecoderG.A("", (byte) 97, 65) + name + DescriptorDecoder.D("", (byte) 97, 68) + type.toString(), e);
        }
    }

    /**
     * Reads a single type byte; a non-zero byte makes it read the entry name and pass both to
     * readEntry, whose result is not used. An IOException is swallowed, so the map still holds the
     * defaults readTags seeded plus anything stored before the failure.
     */
    private static Map<String, NbtTag> readNamedTags(DataInputStream in, Map<String, NbtTag> values, Set<String> valueNames, Set<String> compounds) {
        try {
            byte next = in.readByte();
            if (next != 0) {
                readEntry(in, values, valueNames, compounds, next, CaptchaText.read(in).asString());
            }
        } catch (IOException ignored) {

        }

        // Returns the same map instance it was given.
        return values;
    }

    /**
     * Runs once from the static initializer and writes into encryptedStrings, so that array must
     * already be allocated.
     */
    private static void initCipherTable() {
        try {
            cipherKeyLong = -5175603367591931360L;
            // The cipher below derives its eight key bytes from this value the same way a does,
            // most significant byte first.
            long cipherKey = cipherKeyLong ^ 0x6b9ddc7aadd520cL;
            Cipher cipher = Cipher.getInstance(new String(new byte[] { }, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[] { }, StandardCharsets.UTF_8));
            byte[] key = new byte[8];
            key[0] = (byte) (cipherKey >>> 56);
            for (int i = 1; i < key.length; i++) {
                key[i] = (byte) (cipherKey << (i * 8) >>> 56);
            }

            // Decrypt mode with an all-zero eight-byte IV.
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));

            // With count fixed at 1 the loop runs index 0 only, which fills slots 0 to 9 through
            // case 0.
            int count = 1;
            for (int index = 0; index < count; index++) {
                switch (index) {
                    case 0:
                        encryptedStrings[0] = StringDecoderA2.D("", (byte) 14, 68);
                        encryptedStrings[1] = StringDecoderA2.F("", (byte) 14, 70);
                        encryptedStrings[2] = StringDecoderE.A("", (byte) 14, 65);
                        encryptedStrings[3] = ExceptionMessageDecoder.D("", (byte) 14, 68);
                        encryptedStrings[4] = StringDecoderA.F("", (byte) 14, 70);
                        encryptedStrings[5] = StringDecoder6.C("", (byte) 14, 67);
                        encryptedStrings[6] = CommandStrings.F("", (byte) 14, 70);
                        encryptedStrings[7] = CommandStrings.A("", (byte) 14, 65);
                        encryptedStrings[8] = StringDecoderB4.E("", (byte) 14, 69);
                        encryptedStrings[9] = StringDecoderC3.E("", (byte) 14, 69);
                        break;

                    case 1:
                        encryptedStrings[0] = StringDecoder22.D("", (byte) 14, 68);
                        encryptedStrings[1] = StringDecoderB4.B("", (byte) 14, 66);
                        encryptedStrings[2] = StringDecoderG.C("", (byte) 14, 67);
                        encryptedStrings[3] = StringDecoderC3.F("", (byte) 14, 70);
                        encryptedStrings[4] = StringDecoderB2.B("", (byte) 14, 66);
                        encryptedStrings[5] = StringDecoderA.D("", (byte) 14, 68);
                        encryptedStrings[6] = StringDecoderC3.A("", (byte) 14, 65);
                        encryptedStrings[7] = ExceptionMessageDecoder.E("", (byte) 14, 69);
                        encryptedStrings[8] = StringDecoderA2.F("", (byte) 14, 70);
                        encryptedStrings[9] = StringDecoderD.C("", (byte) 14, 67);
                        break;

                    case 2:
                        encryptedStrings[0] = ConfigTextLookup.A("", (byte) 14, 65);
                        break;

                    case 4:
                        encryptedStrings[0] = StringDecoder8.C("", (byte) 14, 67);
                        break;

                    default:
                        break;
                }
            }
        } catch (Throwable t) {
            // Any failure, checked or not, is rethrown unchanged through rethrow, so static
            // initialization of the class fails with it.
            throw rethrow(t);
        }
    }

    /**
     * Lets a checked Throwable leave a method that does not declare it: the cast to T is erased,
     * so the original object is thrown as is, and the RuntimeException return type only lets
     * callers write throw rethrow(t).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    // Decrypts the string at the given index once and caches it.
    private static String a(int index, long fallbackKey) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException,
            IllegalBlockSizeException {

        // The key depends on fallbackKey, but only the first call for an index decrypts; later
        // calls return the cached text whatever fallbackKey they pass.
        long cipherKey = fallbackKey ^ 3L ^ 0x6b9ddc7aadd520cL;

        // index must lie in 0 to 9, the length of both arrays; any other value throws
        // ArrayIndexOutOfBoundsException.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;

            try {
                cipher = Cipher.getInstance(new String(new byte[] { }, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[] { }, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoderB2.A("", (byte) 'v', 65));
            }

            // Splits the 64-bit key into eight bytes, most significant first: key[i] is (cipherKey
            // << 8i) >>> 56, so for i = 1 the left shift by 8 drops the top byte and >>> 56 keeps
            // bits 55 to 48.
            byte[] key = new byte[8];
            key[0] = (byte) (cipherKey >>> 56);
            for (int i = 1; i < key.length; i++) {
                key[i] = (byte) (cipherKey << (i * 8) >>> 56);
            }

            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));
            // The stored text is Base64-decoded, decrypted and read as UTF-8; a padding or block
            // size failure propagates as the declared checked exception and leaves the slot null,
            // so the next call tries again.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }

        return decryptedStrings[index];
    }

    static {
        // The constants are computed with Integer.reverse, Long.reverse or rotate expressions;
        // Integer.reverse(Integer.MIN_VALUE) moves bit 31 to bit 0 and gives 1, which is how
        // continueFlag, skipCount and equalsTrueFlag become 1, while Integer.reverse(-1) stays -1.
        keyIntA = Integer.reverse(-1);
        keyLongA = Long.reverse(-4303055281722936291L);
        splitKeyLow = Integer.reverse(Integer.MIN_VALUE);
        keyLongB = Long.reverse(-4303055281722936291L);
        keyIntB = Integer.reverse(1073741824);
        keyLongE = Long.reverse(308630736704451613L);
        keyLongC = Long.reverse(-4611686018427387904L);
        zeroOffset = Integer.reverse(0);
        skipCount = Integer.reverse(Integer.MIN_VALUE);
        separatorShift = Integer.reverse(-1073741824);
        keyLongD = Long.reverse(-4303055281722936291L);
        maskV = Integer.reverse(536870912);
        allOnesA = Integer.reverse(-1);
        seedLongA = Long.reverse(-4303055281722936291L);
        continueFlag = Integer.reverse(Integer.MIN_VALUE);
        // An (x >>> n | x << -n) pair is a rotate right by n mod 32; here 18 rotates right by 1 to
        // 9 because its low bit is 0.
        flagTrueA = (18 >>> 1 | 18 << -1);
        // 171 mod 32 is 11, and 20480 >>> 11 is 10 while the left shift by 21 pushes all its set
        // bits out, so flagMaskB is 10.
        flagMaskB = (20480 >>> 171 | 20480 << -171);
        flagTrueB = (2048 >>> 235 | 2048 << -235);
        falseFlag = Integer.reverse(0);
        maskW = Integer.reverse(-1610612736);
        maskZ = Integer.reverse(-1);
        seedLongC = Long.reverse(-4303055281722936291L);
        openShift = (768 >>> 135 | 768 << -135) & ~0;
        seedLongD = Long.reverse(-4303055281722936291L);
        indentShift = Integer.reverse(-536870912);
        keyLongF = Long.reverse(308630736704451613L);
        seedLongE = Long.reverse(-4611686018427387904L);
        closeShift = (256 >>> 197 | 256 << -197) & ~0;
        keyLongG = Long.reverse(308630736704451613L);
        keyHighBits = Long.reverse(-4611686018427387904L);
        maskX = Integer.reverse(-1879048192);
        maskY = Integer.reverse(-1);
        seedLongB = Long.reverse(-4303055281722936291L);
        // 2^29 rotated right by 29 (125 mod 32) gives 1; equalsNotInstanceFlag ends at 0 because
        // 156 rotated by 14 has no bit 5 where 33 & 34 keeps only 32, and equalsFlagB is ANDed
        // with 0.
        equalsSelfFlag = (536870912 >>> 125 | 536870912 << -125);
        equalsNotInstanceFlag = ((156 >>> 110 | 156 << -110) & ((33 >>> 160 | 33 << -160) & 34));
        equalsTrueFlag = Integer.reverse(Integer.MIN_VALUE);
        equalsFlagB = ((4 >>> 117 | 4 << -117) & ((13 >>> 1 | 13 << -1) & 0));
        hashMultiplier = (260046848 >>> 87 | 260046848 << -87);
        // 1342177280 has only bits 30 and 28 set, which reverse to bits 1 and 3, so cacheSize is
        // 10; encryptedCount rotates 2560 right by 8 to the same 10.
        cacheSize = Integer.reverse(1342177280);
        encryptedCount = (2560 >>> 40 | 2560 << -40) & ~0;
        // Both arrays are allocated before initCipherTable runs, since it writes into
        // encryptedStrings and a reads from both.
        decryptedStrings = new String[cacheSize];
        encryptedStrings = new String[encryptedCount];
        initCipherTable();
    }

    /**
     * Each decodeSite method owns one slot of CallSiteLinkage.cells (this one slot 0, the
     * bootstrap handle slot 1, the rest slots 2 to 10) and links it on first use; a LinkageError
     * is stored in the slot too, so every later call rethrows that error instead of retrying.
     */
    private static String decodeSite0(int encryptedKeyLow, long encryptedAux) {
        NamedTag.CallSiteLinkage linkage = CallSiteLinkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeSiteType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(0, null, error);
            }
        }

        try {
            // invokeExact needs the call's static type to be exactly (int, long) returning String,
            // which is why the result is cast to String and the arguments keep their declared
            // types; any exception from the target leaves unchanged through pass.
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(encryptedKeyLow, encryptedAux);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Looks up and caches in slot 1 a static method of this class with type bootstrapType; a
     * reflective failure is turned by failure into the matching LinkageError and cached like any
     * other.
     */
    private static MethodHandle bootstrapHandle() {
        NamedTag.CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(NamedTag.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linkage = CallSiteLinkage.keep(1, null, NamedTag.CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(1, null, error);
            }
        }

        return (MethodHandle) linkage.get();
    }

    /**
     * Lookup, String and MethodType returning Object, the same parameter list bootstrapSite
     * declares.
     */
    private static MethodType bootstrapType() {
        Class<?>[] ARGUMENTS = new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(Object.class, ARGUMENTS);
    }

    /**
     * The call type every decodeSite link is created with and checked against in site; it has the
     * same shape as a.
     */
    private static MethodType decodeSiteType() {
        Class<?>[] ARGUMENTS = new Class<?>[] { int.class, long.class };
        return MethodType.methodType(String.class, ARGUMENTS);
    }

    /**
     * Slot 2; supplies the starting prefix for each path in readTags.
     */
    private static String decodeSite1(int encryptedKeyLow, long encryptedAux) {
        NamedTag.CallSiteLinkage linkage = CallSiteLinkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeSiteType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(2, null, error);
            }
        }

        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(encryptedKeyLow, encryptedAux);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Slot 3; supplies the separator inserted between path segments.
     */
    private static String decodeSite2(int encryptedKeyLow, long encryptedAux) {
        NamedTag.CallSiteLinkage linkage = CallSiteLinkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeSiteType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(3, null, error);
            }
        }

        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(encryptedKeyLow, encryptedAux);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Slot 4; supplies the text of the default EncryptedStrings value for each requested name.
     */
    private static String decodeSite3(int encryptedKeyLow, long encryptedAux) {
        NamedTag.CallSiteLinkage linkage = CallSiteLinkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeSiteType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(4, null, error);
            }
        }

        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(encryptedKeyLow, encryptedAux);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Slot 5; supplies the closing fragment printed after the name in appendTree.
     */
    private static String decodeSite4(int encryptedKeyLow, long encryptedAux) {
        NamedTag.CallSiteLinkage linkage = CallSiteLinkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeSiteType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(5, null, error);
            }
        }

        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(encryptedKeyLow, encryptedAux);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Slot 6; supplies the fragment printed right before the name in appendTree.
     */
    private static String decodeSite5(int encryptedKeyLow, long encryptedAux) {
        NamedTag.CallSiteLinkage linkage = CallSiteLinkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeSiteType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(6, null, error);
            }
        }

        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(encryptedKeyLow, encryptedAux);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Slot 7; supplies the first fragment printed after the second indent in appendTree.
     */
    private static String decodeSite6(int encryptedKeyLow, long encryptedAux) {
        NamedTag.CallSiteLinkage linkage = CallSiteLinkage.cells.get(7);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeSiteType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(7, null, error);
            }
        }

        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(encryptedKeyLow, encryptedAux);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Slot 8; supplies the fragment appended to the indent for each nested level.
     */
    private static String decodeSite7(int encryptedKeyLow, long encryptedAux) {
        NamedTag.CallSiteLinkage linkage = CallSiteLinkage.cells.get(8);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(8, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeSiteType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(8, null, error);
            }
        }

        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(encryptedKeyLow, encryptedAux);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Slot 9; supplies the text returned by typeName.
     */
    private static String decodeSite8(int encryptedKeyLow, long encryptedAux) {
        NamedTag.CallSiteLinkage linkage = CallSiteLinkage.cells.get(9);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(9, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeSiteType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(9, null, error);
            }
        }

        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(encryptedKeyLow, encryptedAux);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Slot 10; supplies the prefix of the error text readNamedTag returns on an IOException.
     */
    private static String decodeSite9(int encryptedKeyLow, long encryptedAux) {
        NamedTag.CallSiteLinkage linkage = CallSiteLinkage.cells.get(10);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(10, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeSiteType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(10, null, error);
            }
        }

        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(encryptedKeyLow, encryptedAux);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Holds the outcome of one lazy link, either a value or the LinkageError that stopped it, so
     * success and failure are both remembered per slot.
     */
    private static final class CallSiteLinkage {

        /**
         * Eleven slots, one for the bootstrap handle and one per decodeSite method; an atomic
         * array lets concurrent first callers race without locking.
         */
        static final java.util.concurrent.atomic.AtomicReferenceArray<NamedTag.CallSiteLinkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<NamedTag.CallSiteLinkage>(
                11);

        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet only stores into an empty slot, so when threads race the first result wins
         * and every caller gets that stored object back, not necessarily the one it built.
         */
        static NamedTag.CallSiteLinkage keep(int slot, Object value, LinkageError error) {
            cells.compareAndSet(slot, null, new NamedTag.CallSiteLinkage(value, error));
            return cells.get(slot);
        }

        /**
         * Throws the stored error when the link failed, otherwise returns the linked object.
         */
        Object get() {
            if (error != null) {
                throw error;
            }

            return value;
        }

        /**
         * Invokes the bootstrap with lookup, name and type, then requires a CallSite whose target
         * type equals args[2], the requested MethodType; Errors pass through unchanged and any
         * other throwable is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof java.lang.invoke.CallSite)) {
                    throw new ClassCastException();
                }

                java.lang.invoke.CallSite site = (java.lang.invoke.CallSite) result;
                if (!site.getTarget().type().equals(args[2])) {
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
         * Requires a bootstrap with at least two parameters and a Lookup first, invokes it and
         * passes the result through an identity handle on the class in args[2], which converts it
         * to that type; failures are reported as in site.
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
         * Prefers a LinkageError already set as the cause; otherwise maps IllegalAccessException,
         * NoSuchMethodException and NoSuchFieldException to their Error counterparts and anything
         * else to IncompatibleClassChangeError, keeping the original cause chain.
         */
        static LinkageError failure(ReflectiveOperationException exception) {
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

        /**
         * Same unchecked rethrow as rethrow, used to pass target exceptions out of the decodeSite
         * methods untouched.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }

    }

}
