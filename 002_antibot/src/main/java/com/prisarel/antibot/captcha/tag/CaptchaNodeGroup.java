/*
 * Holds an ordered list of named child tags and treats them as one group: it reads such groups
 * from a data stream, writes them back with a closing marker byte, prints them as indented text,
 * and compares and hashes them without regard to child order. Lookups go by name and return the
 * first match. The fixed strings it prints are produced lazily. Each one comes through a cached
 * call site whose target decrypts a Base64 text from a static table, and the plaintext is then
 * kept in a second table. The static block must fill both tables before any of these strings is
 * requested.
 */
package com.prisarel.antibot.captcha.tag;

import com.prisarel.antibot.StringDecoderD;
import com.prisarel.antibot.StringDecoderF;
import com.prisarel.antibot.StringDecoderE;
import com.prisarel.antibot.StringDecoderA;
import com.prisarel.antibot.StringDecoderK;
import com.prisarel.antibot.StringDecoderE2;
import com.prisarel.antibot.BaseDecryptorC;
import com.prisarel.antibot.StringDecoderH;
import com.prisarel.antibot.BlockDecryptor;
import com.prisarel.antibot.StringDecoderC2;
import com.prisarel.antibot.StringDecoder04;
import com.prisarel.antibot.StringDecoderF2;
import com.prisarel.antibot.DescriptorDecoder;
import com.prisarel.antibot.StringDecoderE3;
import com.prisarel.antibot.ExceptionMessageDecoder;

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
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class CaptchaNodeGroup extends DataBlock implements Iterable<NamedTag> {

    /**
     * Base64 ciphertexts filled by initEncryptedStrings; slot i is decrypted by a when it is
     * called with indexTag i.
     */
    private static String[] encryptedTexts;
    /**
     * Plaintext cache parallel to encryptedTexts: a null slot means not yet decrypted. A valid
     * indexTag must fit both arrays, which are sized separately.
     */
    private static String[] decryptedCache;
    /**
     * Insertion order is kept and duplicates are allowed; write and appendTo follow this order,
     * while equals and hashCode ignore it.
     */
    final List<NamedTag> children;

    /**
     * Set in initEncryptedStrings and XORed into that method's key; a derives its own key from its
     * argument instead.
     */
    private static long cipherSeed;

    static private int priority;

    static private int titleInt;

    static private int hashSeed;

    static private int enabledFlag;

    static private int tableSize;

    /**
     * Byte written after the last child by write; readers of a group stop when they meet their own
     * end condition.
     */
    static private int endMarker = Integer.reverse(0);

    static private long titleSeedA;

    static private long titleSeedB;

    /**
     * The equals outcomes are not literals. Each is read from one of these ints, set in the static
     * block, and turned into a boolean by a non-zero test.
     */
    static private int otherTypeEqualResult;

    static private int selfEqualResult;

    static private int textTableSize;

    static private int childMissingResult;

    static private int childExtraResult;

    static private int defaultEqualResult;

    private static long offsetLong;

    private static int offsetInt;

    /**
     * Each string site is called with an index and a seed taken from fields like these; the format
     * index is first masked with formatMask.
     */
    private static int formatIndex;

    private static int formatMask;

    private static long formatSeed;

    private static int childPrefixIndex;

    private static long childPrefixSeedA;

    private static long childPrefixSeedB;

    private static int displayNameIndex;

    private static long displayNameSeedA;

    private static long displayNameSeedB;

    private static int messagePrefixIndex;

    private static int messagePrefixMask;

    private static long messagePrefixSeed;

    private static int messageSuffixIndex;

    private static long messageSuffixSeed;

    static {
        // All sizes and keys are computed before the tables are allocated. initEncryptedStrings
        // runs last because it writes into encryptedTexts.
        offsetInt = 0 >>> 5 | 0 << ~5 + 1;
        offsetLong = Long.reverse(-7813250168470203410L);
        formatIndex = Integer.reverse(Integer.MIN_VALUE);
        formatMask = (-1 >>> 92 | -1 << ~92 + 1) & ~0;
        formatSeed = Long.reverse(-7813250168470203410L);
        childPrefixIndex = 4096 >>> 75 | 4096 << -75;
        childPrefixSeedA = Long.reverse(8327650896025654254L);
        childPrefixSeedB = Long.reverse(-2305843009213693952L);
        titleInt = Integer.reverse(-1073741824);
        titleSeedA = Long.reverse(8327650896025654254L);
        titleSeedB = Long.reverse(-2305843009213693952L);
        displayNameIndex = 256 >>> 230 | 256 << -230;
        displayNameSeedA = Long.reverse(8327650896025654254L);
        displayNameSeedB = Long.reverse(-2305843009213693952L);
        priority = Integer.reverse(1342177280);
        enabledFlag = (256 >>> 168 | 256 << ~168 + 1) & ~0;
        messagePrefixIndex = Integer.reverse(-1610612736);
        messagePrefixMask = Integer.reverse(-1);
        messagePrefixSeed = Long.reverse(-7813250168470203410L);
        messageSuffixIndex = Integer.reverse(1610612736);
        messageSuffixSeed = Long.reverse(-7813250168470203410L);
        selfEqualResult = Integer.MIN_VALUE >>> 95 | Integer.MIN_VALUE << ~95 + 1;
        otherTypeEqualResult = (0 >>> 134 | 0 << -134) & ~0;
        childMissingResult = 0 >>> 45 | 0 << -45;
        childExtraResult = (0 >>> 217 | 0 << -217) & ~0;
        defaultEqualResult = (2097152 >>> 245 | 2097152 << ~245 + 1) & ~0;
        hashSeed = (0 >>> 20 | 0 << -20) & ~0;
        tableSize = -2147483645 >>> 223 | -2147483645 << -223;
        textTableSize = Integer.reverse(-536870912);
        decryptedCache = new String[tableSize];
        encryptedTexts = new String[textTableSize];
        initEncryptedStrings();
    }

    // Decrypts and caches an encrypted text; the bootstrap method looks this method up by the name "a"
    private static String a(int indexTag, long staticKey) throws java.security.InvalidAlgorithmParameterException, java.security.InvalidKeyException, java.security.spec.InvalidKeySpecException, javax.crypto.BadPaddingException, javax.crypto.IllegalBlockSizeException
    {
        // The decryption key is the caller's value XORed with two constants, so every call site
        // must pass the matching seed or the bytes will not decrypt.
        final long key =  staticKey ^ 0x7L ^ 0xe73de50e1276b2f9L;
        // Decryption happens once per slot; later calls return the cached string.
        if (decryptedCache[indexTag] == null) {
            final javax.crypto.Cipher cipher;
            final javax.crypto.SecretKeyFactory factory;
            try {
                cipher = javax.crypto.Cipher.getInstance(new String(new byte[] {}, java.nio.charset.StandardCharsets.UTF_8));
                factory = javax.crypto.SecretKeyFactory.getInstance(new String(new byte[] {}, java.nio.charset.StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Failure to get the cipher or key factory becomes an unchecked exception, so
                // callers need not handle it.
                throw new RuntimeException(StringDecoderF2.F("",  (byte) 83, 70));
            }
            // Splits the 64-bit key into 8 big-endian bytes: key 0x0102030405060708 gives bytes
            // 01, 02, up to 08, since each shift by i*8 brings byte i to the top.
            final byte[] keyBytesX = new byte[8];
            keyBytesX[0] = (byte) ((key) >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytesX[i] = (byte) ((key << i * 8) >>> 56);
            }
            // DESKeySpec reads exactly these 8 bytes as the key material.
            final javax.crypto.SecretKey secretKey = factory.generateSecret(new javax.crypto.spec.DESKeySpec(keyBytesX));
            cipher.init(javax.crypto.Cipher.DECRYPT_MODE, secretKey, new javax.crypto.spec.IvParameterSpec(new byte[8]));
            // The stored text is Base64 decoded, decrypted, and read as UTF-8; bad padding or a
            // wrong key throws here, and the slot stays null.
            decryptedCache[indexTag] = new String(cipher.doFinal(java.util.Base64.getDecoder().decode(encryptedTexts[indexTag])), java.nio.charset.StandardCharsets.UTF_8);
        }
        return decryptedCache[indexTag];
    }

    /**
     * Prints the group header, then one formatted line per child from the current prefix and the
     * child's name. The child's value follows with a longer prefix, so nested groups indent one
     * level deeper each time.
     */
    @Override
    public void appendTo(StringBuilder sb, String prefix) {
        sb.append(prefix);
        appendHeader(sb);
        for (final NamedTag child : children) {
            sb.append(String.format(formatSite(formatIndex & formatMask, formatSeed), prefix, child.getName()));
            // Each nesting level extends the prefix by the child-prefix string, so indentation
            // grows with depth.
            child.value.appendTo(sb, prefix + childPrefixSite(childPrefixIndex, childPrefixSeedA ^ childPrefixSeedB));
        }
    }

    /**
     * Fills encryptedTexts from the decoder calls in the switch. Any failure is rethrown unchanged
     * through rethrow0, which makes class initialization fail.
     */
    private static void initEncryptedStrings() {
        try {
            cipherSeed = 8631510410052471246L;
            // Builds a key in the same way as a, turned into bytes below.
            final long key = cipherSeed ^ 0xe73de50e1276b2f9L;
            final javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance(new String(new byte[] {}, java.nio.charset.StandardCharsets.UTF_8));
            final javax.crypto.SecretKeyFactory factory = javax.crypto.SecretKeyFactory.getInstance(new String(new byte[] {}, java.nio.charset.StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) ((key) >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) ((key << i * 8) >>> 56);
            }
            javax.crypto.SecretKey secretKey = factory.generateSecret(new javax.crypto.spec.DESKeySpec(keyBytes));
            cipher.init(javax.crypto.Cipher.DECRYPT_MODE, secretKey, new javax.crypto.spec.IvParameterSpec(new byte[8]));
            int count = 1;
            for (int index = 0; index < count; index++) {
                switch (index) {
                    case 4: {
                        encryptedTexts[0] = DescriptorDecoder.F("",  (byte) 76, 70);
                        break;
                    }
                    case 1: {
                        encryptedTexts[0] = StringDecoderD.A("",  (byte) 76, 65);
                        encryptedTexts[1] = StringDecoderD.F("",  (byte) 76, 70);
                        encryptedTexts[2] = StringDecoderE.D("",  (byte) 76, 68);
                        encryptedTexts[3] = StringDecoderA.E("",  (byte) 76, 69);
                        encryptedTexts[4] = StringDecoderF.D("",  (byte) 76, 68);
                        encryptedTexts[5] = BaseDecryptorC.C("",  (byte) 76, 67);
                        encryptedTexts[6] = StringDecoder04.F("",  (byte) 76, 70);
                        break;
                    }
                    case 2: {
                        encryptedTexts[0] = StringDecoderE3.B("",  (byte) 76, 66);
                        break;
                    }
                    case 0: {
                        encryptedTexts[0] = StringDecoderD.A("",  (byte) 76, 65);
                        encryptedTexts[1] = StringDecoderC2.E("",  (byte) 76, 69);
                        encryptedTexts[2] = ExceptionMessageDecoder.C("",  (byte) 76, 67);
                        encryptedTexts[3] = StringDecoderE3.F("",  (byte) 76, 70);
                        encryptedTexts[4] = BlockDecryptor.A("",  (byte) 76, 65);
                        encryptedTexts[5] = StringDecoder04.A("",  (byte) 76, 65);
                        encryptedTexts[6] = StringDecoderE2.D("",  (byte) 76, 68);
                        break;
                    }
                }
            }
        } catch (Throwable thrown) {
            // Written as a throw so the compiler sees the branch end, although rethrow0 throws the
            // original Throwable itself.
            throw rethrow0(thrown);
        }
    }

    /**
     * Generic erasure lets a checked Throwable escape without a throws clause. The
     * RuntimeException return type exists only so callers can write throw rethrow0(t).
     */
    private static <T extends Throwable> RuntimeException rethrow0(java.lang.Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Consumes a group's entries without keeping them. Each entry is a type byte, a UTF name, and
     * a payload that DataBlock.skip steps over by type.
     */
    static void readNodes(DataInputStream dis) {
        try {
            while (true) {
                byte tag = dis.readByte();
                // A zero type byte closes the group.
                if (tag == 0) return;
                EncodedText.skipUTF(dis);
                DataBlock.skip(tag, dis);
            }
        } catch (IOException e) {
            // the end of the stream ends the read
        }
    }

    /**
     * Starts empty; children are added with add or addElement.
     */
    public CaptchaNodeGroup() {
        this.children = new ArrayList<>();
    }

    /**
     * Copies the given list, so later changes to the caller's list do not change this group.
     */
    public CaptchaNodeGroup(List<? extends NamedTag> elms) {
        this.children = new ArrayList<>(elms);
    }

    @Override
    public Iterator<NamedTag> iterator() {
        // The iterator is over the live list, so removing through it removes children from the
        // group.
        return children.iterator();
    }

    public void add(NamedTag node) {
        children.add(node);
    }

    public boolean isEmpty() {
        return children.isEmpty();
    }

    @Override
    public boolean getEnabled() {
        // The result comes from a static field, so it is the same for every instance.
        return (enabledFlag) != 0;
    }

    @Override
    public boolean equals(Object obj) {
        // Identity is checked first so a group compared with itself skips the child scans.
        if (obj == this) {
            return (selfEqualResult) != 0;
        }
        if (!(obj instanceof CaptchaNodeGroup)) {
            return (otherTypeEqualResult) != 0;
        }
        CaptchaNodeGroup other = (CaptchaNodeGroup) obj;
        // Every child of this group must be found by name in the other group with an equal value.
        // For example, this {a=1} against other {a=1, b=2} passes this loop but fails the next one
        // on b.
        for (NamedTag n : children) {
            if (!other.findNode(n.getName()).equals(n.value)) {
                return (childMissingResult) != 0;
            }
        }
        // The reverse check catches children that exist only in the other group. With duplicate
        // names, findNode returns the first match, so a later duplicate is compared with the first
        // one's value.
        for (NamedTag n : other.children) {
            if (!findNode(n.getName()).equals(n.value)) {
                return (childExtraResult) != 0;
            }
        }
        // Reached only when both directions matched; the outcome comes from defaultEqualResult.
        return (defaultEqualResult) != 0;
    }

    @Override
    public String toString() {
        return describe();
    }

    @Override
    public NbtTag findNode(String key) {
        // Linear scan in insertion order; the first child whose name matches wins.
        for (NbtTag tag : children) {
            if (tag.hasName(key)) {
                return tag.getValue();
            }
        }
        // A missing key does not give null. It gives a CaptchaMessages object whose text is the
        // key wrapped in the prefix and suffix strings, so callers can chain calls without a null
        // check.
        return new CaptchaMessages(messagePrefixSite(messagePrefixIndex & messagePrefixMask, messagePrefixSeed) + key
                + messageSuffixSite(messageSuffixIndex, messageSuffixSeed));
    }

    public void addElement(String name, DataBlock elm) {
        add(new NamedTag(name, elm));
    }

    public int size() {
        return children.size();
    }

    /**
     * Builds a group from NamedTag.readNamed results until one reports isCompressed, which acts as
     * the terminator and is not added.
     */
    public static DataBlock readGroup(DataInputStream dis) {
        CaptchaNodeGroup group = new CaptchaNodeGroup();
        NbtTag e;
        while ((e = NamedTag.readNamed(dis)).isCompressed() == false) {
            // The cast assumes every non-terminating result from readNamed is a NamedTag.
            group.add((NamedTag) e);
        }
        return group;
    }

    public String getName() {
        return nameSite(titleInt, titleSeedA ^ titleSeedB);
    }

    @Override
    public int getPacketId() {
        return priority;
    }

    /**
     * Reads entries into read, building each entry's path as prefix, separator and name. It
     * returns when the zero type byte, an I/O error, or an early stop condition is met.
     */
    static Map<String, NbtTag> readEntries(DataInputStream dis, String prefix, Map<String, NbtTag> read, Set<String> reject, Set<String> match) {
        try {
            while (true) {
                byte tag = dis.readByte();
                if (tag == 0) return read;
                DataBlock willRead = EncodedText.read(dis);
                // NamedTag.readEntry decides from the path, type and the two sets whether to
                // consume the payload; true means it did.
                if (NamedTag.readEntry(dis, read, reject, match, tag, prefix + separatorSite(offsetInt, offsetLong) + willRead.asString())) {
                    // After a consumed entry, an empty reject set ends the scan early and leaves
                    // the rest of the stream unread.
                    if (reject.isEmpty()) return read;
                } else {
                    // A payload not taken must still be skipped so the next type byte lines up.
                    DataBlock.skip(tag, dis);
                }
            }
        } catch (IOException e) {
            // A truncated stream returns the entries gathered so far rather than failing.
            return read;
        }
    }

    @Override
    public void write(DataOutputStream stream) throws IOException {
        // Children are written in list order, each writing its own data.
        for (NbtTag b : children) {
            b.write(stream);
        }
        // The closing byte follows the last child even when the group is empty, so an empty group
        // is this single byte.
        stream.writeByte(endMarker);
    }

    @Override
    public CaptchaNodeGroup asGroup() {
        return this;
    }

    @Override
    public String getDisplayName() {
        return displayNameSite(displayNameIndex, displayNameSeedA ^ displayNameSeedB);
    }

    @Override
    public void putNode(String name, NbtTag write) {
        throw new Error();
    }

    @Override
    public int hashCode() {
        // XOR makes the hash independent of child order, matching equals. Two equal children
        // cancel each other out: a group holding x twice hashes the same as an empty group.
        int hash = hashSeed;
        for (NamedTag n : children) {
            hash ^= n.hashCode();
        }
        return hash;
    }

    // Bootstrap for the text call sites; links them to the decrypting method "a"
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(CaptchaNodeGroup.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecoderE2.B("", (byte) 44, 66),
                            CaptchaNodeGroup.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            throw new RuntimeException(StringDecoderH.A("", (byte) 44, 65) + name
                    + StringDecoderK.F("", (byte) 44, 70) + type.toString(), e);
        }
    }

    /**
     * Resolves its call site once per process, stores it in cell 0, and then calls the site's
     * target with the index and seed. Each sibling site method works the same way with its own
     * cell.
     */
    private static String formatSite(int index, long seed) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // The site is created by running the bootstrap handle with a lookup, a name and
                // the (int, long) to String type. A LinkageError is cached instead, so every later
                // call rethrows that same error.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the call to match siteType exactly: an int, a long and a String
            // result. Any other shape throws WrongMethodTypeException.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            // Rethrows the target's exceptions unchanged, including the checked crypto exceptions
            // from a.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Finds the bootstrap method once and caches its handle in cell 1, which the other site
     * methods share; each of them uses its own cell.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(CaptchaNodeGroup.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                // Reflective lookup failures are turned into the matching LinkageError so they can
                // be cached and rethrown like the others.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * The signature bootstrap must have: a Lookup, a String and a MethodType in, an Object out.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * The type every string site is linked with; it must match the target's parameters after
     * asType.
     */
    private static MethodType siteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String childPrefixSite(int index, long seed) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String messagePrefixSite(int index, long seed) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String messageSuffixSite(int index, long seed) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String nameSite(int index, long seed) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String separatorSite(int index, long seed) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String displayNameSite(int index, long seed) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Holds one lazily resolved value, or the error from resolving it, per cell. Eight cells cover
     * the seven string sites and the bootstrap handle.
     */
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(8);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet keeps the first value stored. If two threads race, both go on to use
            // the winner read back from the cell.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * A cached failure is thrown again on every access, so a failed link never retries.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Runs the bootstrap with the lookup, name and type. The result must be a CallSite whose
         * target type equals the requested type, which is arguments[2].
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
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
            // A LinkageError cause is reused directly.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            // Falls back to IncompatibleClassChangeError when the reflective exception is none of
            // the three specific kinds checked below.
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
            // The cause points to the underlying problem when there is one, otherwise to the
            // reflective exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Throws any Throwable unchecked, in the same way as rethrow0.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
