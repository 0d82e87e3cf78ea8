/*
 * Holds an ordered list of named child tags for the captcha NBT code: it builds them, looks them
 * up by name, compares and hashes them, writes them to a DataOutputStream and reads them back or
 * skips them. Writing emits each entry followed by the endTag byte, and every reader loop stops on
 * that same byte. Most user-visible text (format strings, separators, type names, messages) comes
 * from the decodeSite methods. Each decodeSite lazily links a CallSite once, caches it in a shared
 * AtomicReferenceArray, and calls its target with an int and a long key. Method a decrypts entries
 * of the static string table and caches the results.
 */
package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.StringDecoderB;
import com.prisarel.antibot.StringDecoderI;
import com.prisarel.antibot.StringDecoder7;
import com.prisarel.antibot.StringDecoderC;
import com.prisarel.antibot.StringDecoderE;
import com.prisarel.antibot.ConfigTextLookup;
import com.prisarel.antibot.StringDecoderG;
import com.prisarel.antibot.StringDecoder11;
import com.prisarel.antibot.StringDecoder72;
import com.prisarel.antibot.StringDecoderG2;
import com.prisarel.antibot.StringDecoderB6;
import com.prisarel.antibot.StringDecoderK;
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
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Iteration follows insertion order of entries, the same order writeTo emits and appendWithText
 * prints.
 */
public class CompoundTag extends Tag implements Iterable<NamedTag> {

    /**
     * This int and long are passed unchanged to decodeSite5 to get the piece placed between a
     * parent path and a child name in readNamedTags.
     */
    private static int nestSeedInt = (0 >>> 224 | 0 << -224) & ~0;

    private static long nestSeedLong = Long.reverse(4248043760620546936L);

    /**
     * The int and the XOR of the two longs form the key pair that decodeSite0 turns into the
     * format string used for each entry line in appendWithText.
     */
    private static int formatInt = Integer.reverse(Integer.MIN_VALUE);

    private static long formatLongA = Long.reverse(3095122256013699960L);

    private static long formatLongB = Long.reverse(1152921504606846976L);

    /**
     * Length of the argument array built for that format string, and the two slots the indent and
     * the entry name are written to; changing one without the others can leave a null argument or
     * throw ArrayIndexOutOfBoundsException.
     */
    private static int argCount = Integer.reverse(1073741824);

    private static int argIndexA = 0 >>> 122 | 0 << ~122 + 1;

    private static int argIndexB = Integer.reverse(Integer.MIN_VALUE);

    /**
     * Key pair for decodeSite1, whose result is appended to the indent for each nested level.
     */
    private static int separatorInt = Integer.reverse(1073741824);

    private static long separatorLongA = Long.reverse(3095122256013699960L);

    private static long separatorLongB = Long.reverse(1152921504606846976L);

    /**
     * describe combines this int with the mask by bitwise AND before decoding, while the long is
     * passed through unchanged.
     */
    private static int describeInt = 3072 >>> 138 | 3072 << ~138 + 1;

    private static int describeMask = Integer.reverse(-1);

    private static long describeLong = Long.reverse(4248043760620546936L);

    private static int typeNameInt = (8192 >>> 203 | 8192 << ~203 + 1) & ~0;

    private static long typeNameLongA = Long.reverse(3095122256013699960L);

    private static long typeNameLongB = Long.reverse(1152921504606846976L);

    /**
     * Returned as-is by getTypeId, so it is the id this tag reports for itself.
     */
    private static int tagType = Integer.reverse(1342177280);

    private static int namedFlag = 32 >>> 229 | 32 << -229;

    /**
     * The int and the XOR of the two longs feed decodeSite2, and suffixInt and suffixLong feed
     * decodeSite3; the two results bracket the missing name in childNamed.
     */
    private static int missingPrefixInt = 327680 >>> 208 | 327680 << ~208 + 1;

    private static long missingPrefixKey = Long.reverse(3095122256013699960L);

    private static long missingPrefixMask = Long.reverse(1152921504606846976L);

    private static int suffixInt = Integer.reverse(1610612736);

    private static long suffixLong = Long.reverse(4248043760620546936L);

    /**
     * equals returns each of these compared against zero, so the boolean for each branch is fixed
     * by the field's value and not by literals in the method.
     */
    private static int equalsSelfResult = Integer.MIN_VALUE >>> 223 | Integer.MIN_VALUE << ~223 + 1;

    private static int equalsNonTagResult = (0 >>> 162 | 0 << -162) & ~0;

    private static int equalsMissingResult = Integer.reverse(0);

    private static int equalsExtraResult = Integer.reverse(0);

    private static int equalsDefaultResult = 2 >>> 161 | 2 << -161;

    /**
     * Starting value for the XOR fold in hashCode, which is also the hash of an empty compound.
     */
    private static int hashSeed = 0 >>> 213 | 0 << -213;

    /**
     * Package-private and final, but the list itself can change; add and put append to it, and
     * duplicate names are kept as separate entries.
     */
    final List<NamedTag> entries;

    public CompoundTag() {
        this.entries = new ArrayList<>();
    }

    /**
     * new ArrayList copies the references, so later changes to the caller's list do not reach this
     * compound, although the NamedTag objects are shared.
     */
    public CompoundTag(List<? extends NamedTag> entries) {
        this.entries = new ArrayList<>(entries);
    }

    public String describe() {
        // The AND must run before the call; decodeSite4 receives only the combined int and the
        // unchanged long.
        return CompoundTag.decodeSite4(describeInt & describeMask, describeLong);
    }

    @Override
    public String typeName() {
        return CompoundTag.decodeSite6(typeNameInt, typeNameLongA ^ typeNameLongB);
    }

    @Override
    public int getTypeId() {
        return tagType;
    }

    @Override
    public boolean hasFlagP() {
        return namedFlag != 0;
    }

    @Override
    public void appendWithText(StringBuilder builder, String indent) {
        // The caller's indent comes first, then this tag's own header from appendTo, then one
        // formatted line and one recursive block for each child.
        builder.append(indent);
        appendTo(builder);
        for (NamedTag namedTag : entries) {
            String format = CompoundTag.decodeSite0(formatInt, formatLongA ^ formatLongB);
            Object[] args = new Object[argCount];
            args[argIndexA] = indent;
            args[argIndexB] = namedTag.getName();
            builder.append(String.format(format, args));
            // Each child receives the indent plus the decoded separator, so depth adds one
            // separator per level; a child that is itself a compound recurses through this same
            // method.
            namedTag.tag.appendWithText(builder, indent + CompoundTag.decodeSite1(separatorInt, separatorLongA ^ separatorLongB));
        }
    }

    public boolean isEmptyTag() {
        return this.entries.isEmpty();
    }

    public int size() {
        return this.entries.size();
    }

    @Override
    public void writeTo(DataOutputStream output) throws IOException {
        for (NbtTag entry : this.entries) {
            entry.writeTo(output);
        }
        output.writeByte(endTag);
    }

    @Override
    public CompoundTag asCompoundTag() {
        return this;
    }

    @Override
    public NbtTag childNamed(String name) {
        for (NbtTag entry : this.entries) {
            if (entry.hasFlagName(name)) {
                return entry.self();
            }
        }
        // No match does not give null: it returns an EncryptedStrings built from the decoded
        // prefix, the name and the decoded suffix. Because of this, equals can call equals on the
        // result without a null check.
        return new EncryptedStrings(CompoundTag.decodeSite2(missingPrefixInt, missingPrefixKey ^ missingPrefixMask)
                + name
                + CompoundTag.decodeSite3(suffixInt, suffixLong));
    }

    public void put(String name, Tag tag) {
        this.add(new NamedTag(name, tag));
    }

    /**
     * Calls through this overload always throw Error; entries are added only through put(String,
     * Tag) or add.
     */
    @Override
    public void put(String name, NbtTag tag) {
        throw new Error();
    }

    public void add(NamedTag namedTag) {
        this.entries.add(namedTag);
    }

    @Override
    public Iterator<NamedTag> iterator() {
        return this.entries.iterator();
    }

    /**
     * Reads named tags one after another into a new compound until NamedTag.readNamedTag returns a
     * tag whose hasFlagR is true; that terminating tag is not stored.
     */
    public static Tag readTag(DataInputStream input) {
        CompoundTag tag = new CompoundTag();

        NbtTag tmp;
        // Any tag other than the terminator is cast to NamedTag, so readNamedTag must return
        // NamedTag for every real entry, or a ClassCastException follows.
        while (!(tmp = NamedTag.readNamedTag(input)).hasFlagR()) {
            tag.add((NamedTag) tmp);
        }
        return tag;
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return equalsSelfResult != 0;
        } else if (!(other instanceof CompoundTag)) {
            return equalsNonTagResult != 0;
        } else {
            CompoundTag that = (CompoundTag) other;

            // Lookup goes through childNamed, so with duplicate names only the first entry of each
            // name on the other side is compared.
            for (NamedTag namedTag : this.entries) {
                if (!that.childNamed(namedTag.getName()).equals(namedTag.tag)) {
                    return equalsMissingResult != 0;
                }
            }

            for (NamedTag namedTag : that.entries) {
                if (!this.childNamed(namedTag.getName()).equals(namedTag.tag)) {
                    return equalsExtraResult != 0;
                }
            }

            return equalsDefaultResult != 0;
        }
    }

    @Override
    public int hashCode() {
        int ret = hashSeed;
        for (NamedTag namedTag : this.entries) {
            ret ^= namedTag.hashCode();
        }
        return ret;
    }

    @Override
    public String toString() {
        return this.buildText();
    }

    /**
     * Streams entries without building a compound. It reads an id byte, stops on endTag, reads the
     * name, and extends path with it. It then lets NamedTag.readEntry decide whether to record the
     * value into output, and skips the value when readEntry returns false.
     */
    static Map<String, NbtTag> readNamedTags(DataInputStream input, String path, Map<String, NbtTag> output,
            Set<String> filter, Set<String> blacklist) {
        try {
            while (true) {
                byte tagId = input.readByte();
                if (tagId == endTag) {
                    return output;
                }

                Tag tag = CaptchaText.read(input);
                // Every child path has the form parent + separator + name, so nested compounds
                // read further down can build full paths from this one.
                String newPath = path + CompoundTag.decodeSite5(nestSeedInt, nestSeedLong) + tag.decodeName();
                if (NamedTag.readEntry(input, output, filter, blacklist, tagId, newPath)) {
                    // After a recorded entry, an empty filter ends the scan at once, leaving the
                    // rest of the compound unread in the stream.
                    if (filter.isEmpty()) {
                        return output;
                    }
                } else {
                    // A value that is not recorded still has to be consumed by its type id, or the
                    // next readByte would land inside its payload.
                    Tag.skipField(tagId, input);
                }
            }
        } catch (IOException e) {
            // Ignore
        }
        // An IOException, including end of stream, ends the loop silently, and the caller gets
        // whatever was collected so far.
        return output;
    }

    /**
     * Moves the stream past a whole compound: for each entry until endTag it skips the
     * length-prefixed name, then the value by type id. End of stream is treated as the end.
     */
    static void readEntries(DataInputStream input) {
        try {
            while (true) {
                byte tagId = input.readByte();
                if (tagId == endTag) {
                    return;
                }

                CaptchaText.skipPrefixedBytes(input);
                Tag.skipField(tagId, input);
            }
        } catch (IOException e) {
            // EOF reached.
        }
    }

    /**
     * These two fields are declared before the static block, so the table array exists when
     * initStrings stores into it. Moving them below the block would leave encryptedStrings null
     * during initStrings.
     */
    private static int stringTableSize = -536870912 >>> 189 | -536870912 << -189;

    private static String[] encryptedStrings = new String[stringTableSize];

    static {
        // Runs in textual order with the static field initializers: after every field above it and
        // before decryptKey, endTag, cacheSize and decryptedCache are set.
        CompoundTag.initStrings();
    }

    /**
     * Has no initializer, so the value initStrings assigns during the static block is not
     * overwritten afterwards.
     */
    private static long decryptKey;

    /**
     * The byte that ends a compound on write and that each reader compares the id byte against.
     */
    private static int endTag = (0 >>> 46 | 0 << ~46 + 1) & ~0;

    private static int cacheSize = 114688 >>> 174 | 114688 << -174;

    /**
     * Holds one slot per string index, each filled the first time a filled by a; the array is
     * created after initStrings, which never touches it.
     */
    private static String[] decryptedCache = new String[cacheSize];

    // Fills the encrypted string table.
    private static void initStrings() {
        try {
            CompoundTag.decryptKey = 2221497757794316116L;
            // The long used for the key is decryptKey XOR a fixed mask, and its eight bytes become
            // the key material.
            long derivedKey = CompoundTag.decryptKey ^ 0x11bd1ab195b49788L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // Splits the long into bytes most significant first: for 0x0102030405060708, keyBytes
            // becomes 01,02,03,04,05,06,07,08.
            byte keyByte = (byte) (derivedKey >>> 56);
            keyBytes[0] = keyByte;
            int i = 1;
            while (i < 8) {
                keyByte = (byte) (derivedKey << (i * 8) >>> 56);
                keyBytes[i] = keyByte;
                ++i;
            }
            DESKeySpec pbeKeySpec = new DESKeySpec(keyBytes);
            SecretKey secretKey = keyFactory.generateSecret(pbeKeySpec);
            // An all-zero 8-byte IV; mode 2 on the next line is Cipher.DECRYPT_MODE.
            IvParameterSpec ivParameterSpec = new IvParameterSpec(new byte[8]);
            cipher.init(2, secretKey, ivParameterSpec);
            i = 0;
            while (i < 1) {
                switch (i) {
                case 0:
                    CompoundTag.encryptedStrings[0] = StringDecoderG2.F("",
                            (byte) 30,
                            70);
                    CompoundTag.encryptedStrings[1] = StringDecoder22.B("",
                            (byte) 30,
                            66);
                    CompoundTag.encryptedStrings[2] = StringDecoderG.F("",
                            (byte) 30,
                            70);
                    CompoundTag.encryptedStrings[3] = StringDecoderE.D("",
                            (byte) 30,
                            68);
                    CompoundTag.encryptedStrings[4] = StringDecoderG2.C("", (byte) 30,
                            67);
                    CompoundTag.encryptedStrings[5] = StringDecoderG2.C("", (byte) 30,
                            67);
                    CompoundTag.encryptedStrings[6] = StringDecoderB.E("", (byte) 30, 69);
                    break;
                case 1:
                    CompoundTag.encryptedStrings[0] = StringDecoder11.D("",
                            (byte) 30,
                            68);
                    CompoundTag.encryptedStrings[1] = StringDecoderG.A("", (byte) 30,
                            65);
                    CompoundTag.encryptedStrings[2] = StringDecoderC.B("", (byte) 30,
                            66);
                    CompoundTag.encryptedStrings[3] = StringDecoderC.B("", (byte) 30,
                            66);
                    CompoundTag.encryptedStrings[4] = StringDecoderE.F("",
                            (byte) 30,
                            70);
                    CompoundTag.encryptedStrings[5] = StringDecoder7.B("", (byte) 30,
                            66);
                    CompoundTag.encryptedStrings[6] = StringDecoderK.C("",
                            (byte) 30,
                            67);
                    break;
                case 2:
                    CompoundTag.encryptedStrings[0] = StringDecoder72.B("",
                            (byte) 30, 66);
                    break;
                case 4:
                    CompoundTag.encryptedStrings[0] = StringDecoder11.D("",
                            (byte) 30, 68);
                    break;
                default:
                    break;
                }
                ++i;
            }
        } catch (Throwable thrown) {
            // Any failure, checked or not, is rethrown unwrapped and makes class initialization
            // fail.
            throw CompoundTag.rethrow(thrown);
        }
    }

    // Decrypts the string table entry at index once and caches it.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key argument is XORed with a fixed mask to get the DES key long, so callers pass a
        // key pair rather than raw key bytes.
        long derivedKey = key ^ (0x11bd1ab195b49788L ^ 8L);
        // Cached strings return before any cipher work; only the first call for an index pays for
        // decryption.
        if (CompoundTag.decryptedCache[index] != null) {
            return CompoundTag.decryptedCache[index];
        }
        Cipher cipher = null;
        SecretKeyFactory keyFactory = null;
        try {
            cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
        } catch (Exception e) {
            // Failure to obtain the cipher or key factory becomes an unchecked RuntimeException
            // with a decoded message.
            throw new RuntimeException(StringDecoderI.C("", (byte) 41, 67));
        }
        // Same most-significant-first byte split as in initStrings, so equal longs give equal keys
        // in both places.
        byte[] keyBytes = new byte[8];
        byte keyByte = (byte) (derivedKey >>> 56);
        keyBytes[0] = keyByte;
        int i = 1;
        while (i < 8) {
            keyByte = (byte) (derivedKey << (i * 8) >>> 56);
            keyBytes[i] = keyByte;
            ++i;
        }
        DESKeySpec pbeKeySpec = new DESKeySpec(keyBytes);
        SecretKey secretKey = keyFactory.generateSecret(pbeKeySpec);
        IvParameterSpec ivParameterSpec = new IvParameterSpec(new byte[8]);
        cipher.init(2, secretKey, ivParameterSpec);
        // The table entry is Base64-decoded, decrypted, read as UTF-8 and stored in the cache
        // before returning; an index outside the table size throws ArrayIndexOutOfBoundsException.
        CompoundTag.decryptedCache[index] = new String(
                cipher.doFinal(Base64.getDecoder().decode(CompoundTag.encryptedStrings[index])),
                StandardCharsets.UTF_8);
        return CompoundTag.decryptedCache[index];
    }

    /**
     * The unchecked cast to T lets checked exceptions pass without a throws clause; the
     * RuntimeException return type only lets callers write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    // Bootstrap that binds a call site to the static method named "a".
    private static Object linkSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // The looked-up method handle is adapted with asType to the type the call site asks
            // for, and is wrapped in a MutableCallSite. Lookup failures become a RuntimeException
            // naming the requested name and type.
            return new MutableCallSite(lookup.findStatic(CompoundTag.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(ConfigTextLookup.C("",
                    (byte) 13, 67), CompoundTag.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            throw new RuntimeException(StringDecoderG2.E("",
                    (byte) 13, 69) + name + StringDecoderB6.B("", (byte) 13, 66)
                    + type.toString(), e);
        }
    }

    /**
     * Cell 0 is linked on first use through the bootstrap handle with the (int, long) to String
     * site type. A LinkageError is stored in place of the site, so later calls rethrow it without
     * linking again.
     */
    private static String decodeSite0(int site_key, long site_arg) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(CompoundTag.bootstrapHandle(),
                        MethodHandles.lookup(), "", CompoundTag.stringSiteType()), null);
            } catch (LinkageError site_bootstrap_error) {
                linked = CallSiteLinkage.keep(0, null, site_bootstrap_error);
            }
        }

        try {
            // invokeExact needs the argument and return types to match exactly, which the int,
            // long and String cast here do.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(site_key, site_arg);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 1 caches the bootstrap method handle. Reflective failures are turned into the matching
     * LinkageError by failure, and that error is stored and thrown from get on every use.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1,
                        MethodHandles.lookup().findStatic(CompoundTag.class, "", CompoundTag.bootstrapType()), null);
            } catch (ReflectiveOperationException site_bootstrap_reflective_error) {
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(site_bootstrap_reflective_error));
            } catch (LinkageError site_bootstrap_error) {
                linked = CallSiteLinkage.keep(1, null, site_bootstrap_error);
            }
        }

        return (MethodHandle) linked.get();
    }

    /**
     * Shape of the bootstrap method: it takes Lookup, name and MethodType and returns Object.
     */
    private static MethodType bootstrapType() {
        Class[] parameters = new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Type every decode site must end up with; CallSiteLinkage.site rejects a site whose target
     * has any other type.
     */
    private static MethodType stringSiteType() {
        Class[] parameters = new Class[] { int.class, long.class };
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same lazy linking as decodeSite0, using cell 2.
     */
    private static String decodeSite1(int site_key, long site_arg) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(CompoundTag.bootstrapHandle(),
                        MethodHandles.lookup(), "", CompoundTag.stringSiteType()), null);
            } catch (LinkageError site_bootstrap_error) {
                linked = CallSiteLinkage.keep(2, null, site_bootstrap_error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(site_key, site_arg);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Same lazy linking, using cell 3.
     */
    private static String decodeSite2(int site_key, long site_arg) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(CompoundTag.bootstrapHandle(),
                        MethodHandles.lookup(), "", CompoundTag.stringSiteType()), null);
            } catch (LinkageError site_bootstrap_error) {
                linked = CallSiteLinkage.keep(3, null, site_bootstrap_error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(site_key, site_arg);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Same lazy linking, using cell 4.
     */
    private static String decodeSite3(int site_key, long site_arg) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(CompoundTag.bootstrapHandle(),
                        MethodHandles.lookup(), "", CompoundTag.stringSiteType()), null);
            } catch (LinkageError site_bootstrap_error) {
                linked = CallSiteLinkage.keep(4, null, site_bootstrap_error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(site_key, site_arg);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Same lazy linking, using cell 5.
     */
    private static String decodeSite4(int site_key, long site_arg) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(5, CallSiteLinkage.site(CompoundTag.bootstrapHandle(),
                        MethodHandles.lookup(), "", CompoundTag.stringSiteType()), null);
            } catch (LinkageError site_bootstrap_error) {
                linked = CallSiteLinkage.keep(5, null, site_bootstrap_error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(site_key, site_arg);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Same lazy linking, using cell 6.
     */
    private static String decodeSite5(int site_key, long site_arg) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(6, CallSiteLinkage.site(CompoundTag.bootstrapHandle(),
                        MethodHandles.lookup(), "", CompoundTag.stringSiteType()), null);
            } catch (LinkageError site_bootstrap_error) {
                linked = CallSiteLinkage.keep(6, null, site_bootstrap_error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(site_key, site_arg);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Same lazy linking, using cell 7, the last of the eight cells.
     */
    private static String decodeSite6(int site_key, long site_arg) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(7, CallSiteLinkage.site(CompoundTag.bootstrapHandle(),
                        MethodHandles.lookup(), "", CompoundTag.stringSiteType()), null);
            } catch (LinkageError site_bootstrap_error) {
                linked = CallSiteLinkage.keep(7, null, site_bootstrap_error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(site_key, site_arg);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Immutable record of one linking outcome, either a value or the LinkageError that stopped it.
     */
    private static final class CallSiteLinkage {
        /**
         * Eight slots: 0 and 2 to 7 for the decode sites, 1 for the bootstrap handle.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(8);

        final Object value;

        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet keeps only the first stored outcome; a thread that loses the race gets the
         * winner's record, so every caller shares one site or one error.
         */
        static CallSiteLinkage keep(int n, Object value, LinkageError error) {
            CallSiteLinkage created = new CallSiteLinkage(value, error);
            cells.compareAndSet(n, null, created);
            return cells.get(n);
        }

        /**
         * A stored error is thrown again on every access, so a failed link stays failed.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * Calls the bootstrap with the given arguments and accepts only a CallSite whose target
         * type equals args[2]. Errors pass through and anything else is wrapped in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle method, Object ... args) {
            try {
                Object made = method.invokeWithArguments(args);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                } else {
                    MethodType targetType = ((CallSite) made).getTarget().type();
                    if (!targetType.equals(args[2])) {
                        throw new WrongMethodTypeException();
                    } else {
                        return made;
                    }
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Requires a bootstrap whose first parameter is Lookup, and passes its result through an
         * identity handle for the class in args[2], so a result of the wrong class fails the cast.
         */
        static Object constant(MethodHandle method, Object ... args) {
            try {
                if (method.type().parameterCount() >= 2 && method.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class<?>) args[2]).invoke(method.invokeWithArguments(args));
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Uses a LinkageError cause directly; otherwise it maps the exception type to the nearest
         * LinkageError, with IncompatibleClassChangeError as the fallback.
         */
        static LinkageError failure(ReflectiveOperationException exception) {
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError) exception.getCause();
            } else {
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
                // Keeps the original cause chain, or the exception itself when it has no cause.
                error.initCause(exception.getCause() == null ? exception : exception.getCause());
                return error;
            }
        }

        /**
         * Same unchecked rethrow as CompoundTag.rethrow, used so the invokeExact Throwable leaves
         * the decode sites unchanged.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
