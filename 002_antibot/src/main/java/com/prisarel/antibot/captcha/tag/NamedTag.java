/*
 * Models a named entry in a binary tag tree: a name paired with a DataBlock payload, written as
 * type id, name, payload, and read back in that order by readNamed. readEntries reads selectively:
 * it turns each requested path into its prefix paths, pre-fills every requested name with a
 * CaptchaMessages placeholder, then hands off to readAll and readEntry, which store a requested
 * payload or descend through ListTag or CaptchaNodeGroup for a prefix. The fixed texts used for
 * display, paths and errors come from a table of ten Base64 DES ciphertexts that a decrypts and
 * caches. Each text helper reaches a through a call site that Linkage creates once and shares
 * across threads, so the static initializer must fill the table before any helper runs.
 */
package com.prisarel.antibot.captcha.tag;

import com.prisarel.antibot.MessageDecoder;
import com.prisarel.antibot.StringDecoderA;
import com.prisarel.antibot.StringDecoderC;
import com.prisarel.antibot.StringDecoderK;
import com.prisarel.antibot.StringDecoderE2;
import com.prisarel.antibot.BaseDecryptorC;
import com.prisarel.antibot.StringDecoderH;
import com.prisarel.antibot.StringDecoder04;
import com.prisarel.antibot.CipherStrings;
import com.prisarel.antibot.StringDecoderF2;
import com.prisarel.antibot.StringDecoder4;
import com.prisarel.antibot.AlgorithmStrings;
import com.prisarel.antibot.DescriptorDecoder;
import com.prisarel.antibot.StringDecoderD3;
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
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class NamedTag extends NbtTag {

    /**
     * Plaintext cache that a fills lazily, one slot per table index; sized by cacheSize, so valid
     * ids are 0 to 9.
     */
    private static String[] decodedStrings;
    /**
     * Base64 ciphertexts put in place by initStrings; a decodes the entry with the same index as
     * the cache slot.
     */
    private static String[] encodedStrings;
    private static long keySeed;
    /**
     * Evaluates to 0 and readErrorMask to -1, so readNamed's error text uses slot 0 & -1 = 0.
     */
    private static int readErrorIndex = (0 >>> 163 | 0 << -163) & ~0;
    private static int readErrorMask = -1 >>> 17 | -1 << ~17 + 1;
    private static long readErrorKey;
    /**
     * Each text helper gets a table index plus a key; where a mask field exists, the key passed is
     * key ^ mask, computed on every call.
     */
    private static int separatorIndex;
    private static long separatorKey;
    private static long separatorMask;
    private static int pathStartIndex;
    private static long pathStartKey;
    private static long pathStartMask;
    /**
     * firstElement ends up 0 and skippedElements 1, so readEntries walks every path element except
     * the last.
     */
    private static int firstElement;
    private static int skippedElements;
    private static int joinIndex;
    private static long joinKey;
    private static long joinMask;
    private static int missingIndex;
    private static long missingKey;
    private static long missingMask;
    /**
     * foundResult, pathResult and the equals flags end up 1 and skippedResult 0; callers turn them
     * into booleans with != 0 or & 1.
     */
    private static int foundResult;
    /**
     * Tag ids that readEntry compares against the id byte to choose how to descend into a path
     * prefix; they end up 9 and 10.
     */
    private static int listTagId;
    private static int groupTagId;
    private static int pathResult;
    private static int skippedResult;
    private static int displayNameIndex;
    private static long displayNameKey;
    private static int prefixIndex;
    private static long prefixKey;
    private static long prefixMask;
    private static int labelIndex;
    private static long labelKey;
    private static long labelMask;
    private static int suffixIndex;
    private static int suffixMask;
    private static long suffixKey;
    private static int indentIndex;
    private static long indentKey;
    private static long indentMask;
    private static int selfEqualResult;
    private static int notInstanceResult;
    private static int otherTypeEqualResult;
    private static int notEqualsResult;
    /**
     * Ends up 31; hashCode multiplies the name hash by it before mixing in the value hash.
     */
    private static int hashMultiplier;
    private static int cacheSize;
    private static int encodedCount;
    /**
     * Payload of the entry; getValue, asTag, getStaticEnd and getStaticTag all return or delegate
     * to it.
     */
    public final DataBlock value;
    /**
     * Compared by matchesName and equals, and written between the type id and the payload by
     * write.
     */
    public final String name;

    static {
        // The keys and masks are stored bit-reversed, so the initializer reverses them back before
        // any text helper XORs them together.
        readErrorKey = Long.reverse(5906016360303198670L);
        separatorIndex = Integer.reverse(Integer.MIN_VALUE);
        separatorKey = Long.reverse(-2308549360020586034L);
        separatorMask = Long.reverse(-8214565720323784704L);
        pathStartIndex = Integer.reverse(1073741824);
        pathStartKey = Long.reverse(-2308549360020586034L);
        pathStartMask = Long.reverse(-8214565720323784704L);
        firstElement = Integer.reverse(0);
        skippedElements = Integer.reverse(Integer.MIN_VALUE);
        // Rotation by shift pair: 49152 >>> 14 gives 3 and 49152 << 18 overflows to 0, so
        // joinIndex is 3; missingIndex works the same way, 8388608 >>> 21 giving 4.
        joinIndex = 49152 >>> 142 | 49152 << ~142 + 1;
        joinKey = Long.reverse(-2308549360020586034L);
        joinMask = Long.reverse(-8214565720323784704L);
        missingIndex = 8388608 >>> 117 | 8388608 << -117;
        missingKey = Long.reverse(-2308549360020586034L);
        missingMask = Long.reverse(-8214565720323784704L);
        foundResult = Integer.reverse(Integer.MIN_VALUE);
        // 294912 >>> 15 gives 9 and the left shift by 17 pushes every bit out, so listTagId is 9.
        listTagId = (294912 >>> 111 | 294912 << ~111 + 1) & ~0;
        // 1342177280 has bits 30 and 28 set; reversing moves them to bits 1 and 3, giving 10.
        groupTagId = Integer.reverse(1342177280);
        pathResult = Integer.reverse(Integer.MIN_VALUE);
        skippedResult = (0 >>> 157 | 0 << -157) & ~0;
        displayNameIndex = (671088640 >>> 187 | 671088640 << ~187 + 1) & ~0;
        displayNameKey = Long.reverse(5906016360303198670L);
        prefixIndex = Integer.reverse(1610612736);
        prefixKey = Long.reverse(-2308549360020586034L);
        prefixMask = Long.reverse(-8214565720323784704L);
        labelIndex = Integer.reverse(-536870912);
        labelKey = Long.reverse(-2308549360020586034L);
        labelMask = Long.reverse(-8214565720323784704L);
        suffixIndex = Integer.reverse(268435456);
        suffixMask = Integer.reverse(-1);
        suffixKey = Long.reverse(5906016360303198670L);
        indentIndex = Integer.reverse(-1879048192);
        indentKey = Long.reverse(-2308549360020586034L);
        indentMask = Long.reverse(-8214565720323784704L);
        selfEqualResult = Integer.reverse(Integer.MIN_VALUE);
        notInstanceResult = 0 >>> 236 | 0 << ~236 + 1;
        otherTypeEqualResult = Integer.reverse(Integer.MIN_VALUE);
        notEqualsResult = Integer.reverse(0);
        // 3968 >>> 7 is 31 and 3968 << 25 overflows to 0, so the multiplier is 31.
        hashMultiplier = (3968 >>> 199 | 3968 << ~199 + 1) & ~0;
        // 167772160 >>> 24 and 1342177280 >>> 27 both give 10, so the cache and ciphertext arrays
        // each hold ten entries.
        cacheSize = (167772160 >>> 24 | 167772160 << -24) & ~0;
        encodedCount = (1342177280 >>> 219 | 1342177280 << -219) & ~0;
        // The sizes must be computed before these allocations, and the arrays must exist before
        // initStrings writes into them; reordering would throw a NullPointerException during class
        // initialization.
        decodedStrings = new String[cacheSize];
        encodedStrings = new String[encodedCount];
        initStrings();
    }

    /**
     * Reads a single tag header and, when it is not the end tag, passes the id and name to
     * readEntry, which updates readTags in place.
     */
    private static Map<String, NbtTag> readAll(DataInputStream dataInput, Map<String, NbtTag> readTags, Set<String> names, Set<String> pathNames) {
        try {
            // An id of 0 is the end tag: nothing more is read and the map comes back as it was,
            // placeholders included.
            byte id = dataInput.readByte();
            if (id != 0) {
                // The name must be read before readEntry because readEntry decides on the name
                // alone; its boolean result is dropped here.
                readEntry(dataInput, readTags, names, pathNames, id, EncodedText.read(dataInput).getTypeName());
            }
        } catch (IOException e) {
        }

        // An IOException is swallowed, so a truncated stream yields the map as it stood, with
        // unread names still mapped to their placeholders.
        return readTags;
    }

    /**
     * Writes the header on the indented line, then a second indented line of prefix, label, name
     * and suffix, then the value one indent level deeper, so nested tags indent cumulatively.
     */
    @Override
    public void appendTo(StringBuilder builder, String indent) {
        builder.append(indent);
        appendHeader(builder);
        // Table slots 6, 7 and 8 supply the prefix, label and suffix; suffixIndex & suffixMask is
        // 8 & -1 = 8.
        builder.append(indent).append(prefixText(prefixIndex, prefixKey ^ prefixMask)).append(labelText(labelIndex, labelKey ^ labelMask))
                .append(name).append(suffixText(suffixIndex & suffixMask, suffixKey));
        value.appendTo(builder, indent + indentText(indentIndex, indentKey ^ indentMask));
    }

    /**
     * Returns one map entry per requested name: the payload when it is found, otherwise a
     * CaptchaMessages placeholder. The entries set is handed on and mutated.
     */
    public static Map<String, NbtTag> readEntries(DataInputStream dataInput, Set<String> entries) {
        Map<String, NbtTag> readTags = new HashMap();
        Set<String> pathNames = new HashSet();

        for (String entry : entries) {
            // Splits on the separator from table slot 1; the path is rebuilt with the join text
            // from slot 3 and starts from the text in slot 2, and the code does not require these
            // to match.
            String[] pathElements = entry.split(separatorText(separatorIndex, separatorKey ^ separatorMask));
            String currPath = pathStartText(pathStartIndex, pathStartKey ^ pathStartMask);

            // For a path of elements x, y, z, the loop stops before z and adds start+x and
            // start+x+join+y to pathNames, so only strict ancestors count as prefixes.
            for (int i = firstElement; i < pathElements.length - skippedElements; ++i) {
                // The join text goes between elements only, not before the first.
                if (i > 0) {
                    currPath = currPath + joinText(joinIndex, joinKey ^ joinMask);
                }

                currPath = currPath + pathElements[i];
                pathNames.add(currPath);
            }
        }

        // Every requested name is pre-filled before reading, so a name the stream never contains
        // still maps to a CaptchaMessages built from slot 4's text.
        for (String name : entries) {
            readTags.put(name, new CaptchaMessages(missingText(missingIndex, missingKey ^ missingMask)));
        }

        // Passes the caller's entries set as names, so readEntry's removals shrink that set as
        // names are found.
        return readAll(dataInput, readTags, entries, pathNames);
    }

    /**
     * Example: a name hash of 97 becomes 97 * 31 = 3007, then is XORed with the value hash;
     * overflow wraps as usual for int.
     */
    @Override
    public int hashCode() {
        int result = this.name.hashCode();
        result *= hashMultiplier;
        result ^= this.value.hashCode();
        return result;
    }

    /**
     * A null argument fails the instanceof test and returns false; a null name or value on either
     * side would throw in the field comparison.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            // selfEqualResult is 1, so identity returns true without comparing fields.
            return selfEqualResult != 0;
        } else if (!(obj instanceof NamedTag)) {
            return notInstanceResult != 0;
        } else {
            NamedTag that = (NamedTag)obj;
            // otherTypeEqualResult & 1 is 1 and notEqualsResult & 1 is 0, so this returns true
            // exactly when both name and value are equal.
            return this.name.equals(that.name) && this.value.equals(that.value) ? (otherTypeEqualResult & 1) != 0 : (notEqualsResult & 1) != 0;
        }
    }

    /**
     * Routes one tag by name: a requested name has its payload read and stored, a path prefix is
     * descended into, and anything else is left unread and reported as false.
     */
    static boolean readEntry(DataInputStream dataInput, Map<String, NbtTag> readTags, Set<String> names, Set<String> pathNames, byte id, String name) {
        if (names.contains(name)) {
            // Overwrites the placeholder that readEntries put under this name.
            readTags.put(name, DataBlock.readPacket(id, dataInput));
            // Removing the name means a later tag with the same name goes down the prefix or skip
            // branch instead of overwriting the first value.
            names.remove(name);
            return foundResult != 0;
        } else if (pathNames.contains(name)) {
            // Only ids 9 and 10 are descended into; any other id on a prefix name reads nothing
            // here yet still returns true.
            if (id == listTagId) {
                ListTag.readChildren(dataInput, name, readTags, names, pathNames);
            } else if (id == groupTagId) {
                CaptchaNodeGroup.readEntries(dataInput, name, readTags, names, pathNames);
            }

            return pathResult != 0;
        } else {
            return skippedResult != 0;
        }
    }

    // Resolved by name from the call-site bootstrap; decrypts and caches one string-table entry.
    private static String a(int id, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The per-call seed is XORed with two constants to get the 64-bit DES key material; the
        // check on the cache slot below means a given id is decrypted only once.
        long key = seed ^ 0x71L ^ 0xdd04e9f2733f15eaL;
        if (decodedStrings[id] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                // A new cipher and key factory are created on every cache miss; any lookup failure
                // becomes an unchecked RuntimeException.
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoder04.decrypt("", (byte)42, 66));
            }

            // The key is split big-endian: byte i is bits 63-8i down to 56-8i, so
            // 0x0102030405060708 gives bytes 01 through 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)((int)(key >>> 56));

            for(int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte)((int)(key << i * 8 >>> 56));
            }

            DESKeySpec desKeySpec = new DESKeySpec(keyBytes);
            SecretKey secretKey = secretKeyFactory.generateSecret(desKeySpec);
            // Mode 2 is Cipher.DECRYPT_MODE; the IV is eight zero bytes.
            cipher.init(2, secretKey, new IvParameterSpec(new byte[8]));
            // The plaintext is stored so later calls skip decryption; two threads missing at once
            // would both decrypt the same ciphertext with the same key and store equal strings.
            decodedStrings[id] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[id])), StandardCharsets.UTF_8);
        }

        return decodedStrings[id];
    }

    @Override
    public ListTag getStaticEnd() {
        return this.value.getStaticEnd();
    }

    /**
     * Reads one complete entry in write order (id byte, name, payload); the end tag returns the
     * shared NbtTag.END instead of a new entry.
     */
    public static NbtTag readNamed(DataInputStream dataInput) {
        try {
            byte id = dataInput.readByte();
            if (id == 0) {
                return NbtTag.END;
            } else {
                DataBlock nameTag = EncodedText.read(dataInput);
                // The name must be consumed before the payload because the stream stores it first;
                // readPacket uses the id byte to choose the payload format.
                DataBlock valueTag = DataBlock.readPacket(id, dataInput);
                String name = nameTag.getTypeName();
                return new NamedTag(name, valueTag);
            }
        } catch (IOException e) {
            // Read failures become a CaptchaMessages whose text is slot 0's prefix followed by the
            // exception message, rather than an exception.
            return new CaptchaMessages(readErrorText(readErrorIndex & readErrorMask, readErrorKey) + e.getMessage());
        }
    }

    /**
     * Writes type id, name, payload, the order readNamed reads back.
     */
    @Override
    public void write(DataOutputStream output) throws IOException {
        this.getValue().writeType(output);
        EncodedText.writeString(output, this.name);
        this.getValue().write(output);
    }

    /**
     * Builds the call site that links a text helper to a: it looks up a static method of this
     * class by name and by a descriptor resolved with this class's loader, then adapts it to the
     * requested site type.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            MethodHandle target = lookup.findStatic(NamedTag.class, new String(new byte[] {97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderF2.decrypt("", (byte)40, 66), NamedTag.class.getClassLoader()));
            // asType adapts the handle to the caller's type; a mismatch throws inside the try and
            // is rewrapped below with the name and type.
            return new MutableCallSite(target.asType(type));
        } catch (Exception e) {
            throw new RuntimeException(StringDecoderF2.deobfuscate("", (byte)40, 69) + name + StringDecoderD3.unscramble("", (byte)40, 67) + type.toString(), e);
        }
    }

    public NamedTag(String name, DataBlock value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return this.name;
    }

    @Override
    public NbtTag asTag() {
        return this.getValue();
    }

    @Override
    public String getDisplayName() {
        // Every instance returns the same text, from table slot 5.
        return displayNameText(displayNameIndex, displayNameKey);
    }

    @Override
    public CaptchaNodeGroup getStaticTag() {
        return this.value.getStaticTag();
    }

    @Override
    public boolean matchesName(String name) {
        return this.name.equals(name);
    }

    public DataBlock getValue() {
        return this.value;
    }

    // Fills the encrypted string table.
    private static void initStrings() {
        try {
            keySeed = 8322970529137324027L;
            long key = keySeed ^ 0xdd04e9f2733f15eaL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)((int)(key >>> 56));

            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte)((int)(key << i * 8 >>> 56));
            }

            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int parts = 1;
            for (int part = 0; part < parts; ++part) {
                switch (part) {
                    case 0:
                        encodedStrings[0] = StringDecoderE2.unmask("", (byte)90, 68);
                        encodedStrings[1] = CipherStrings.decode("", (byte)90, 65);
                        encodedStrings[2] = StringDecoderD3.deobfuscate("", (byte)90, 69);
                        encodedStrings[3] = StringDecoder4.deobfuscate("", (byte)90, 69);
                        encodedStrings[4] = MessageDecoder.decrypt("", (byte)90, 66);
                        encodedStrings[5] = ExceptionMessageDecoder.reveal("", (byte)90, 70);
                        encodedStrings[6] = StringDecoder4.decode("", (byte)90, 65);
                        encodedStrings[7] = StringDecoder04.unmask("", (byte)90, 68);
                        encodedStrings[8] = DescriptorDecoder.unmask("", (byte)90, 68);
                        encodedStrings[9] = StringDecoderC.deobfuscate("", (byte)90, 69);
                        break;
                    case 1:
                        encodedStrings[0] = StringDecoderF2.decode("", (byte)90, 65);
                        encodedStrings[1] = ExceptionMessageDecoder.unmask("", (byte)90, 68);
                        encodedStrings[2] = StringDecoderH.decode("", (byte)90, 65);
                        encodedStrings[3] = StringDecoderA.decrypt("", (byte)90, 66);
                        encodedStrings[4] = StringDecoderK.unscramble("", (byte)90, 67);
                        encodedStrings[5] = AlgorithmStrings.unmask("", (byte)90, 68);
                        encodedStrings[6] = StringDecoderE2.unmask("", (byte)90, 68);
                        encodedStrings[7] = StringDecoderE2.deobfuscate("", (byte)90, 69);
                        encodedStrings[8] = ExceptionMessageDecoder.unmask("", (byte)90, 68);
                        encodedStrings[9] = AlgorithmStrings.deobfuscate("", (byte)90, 69);
                        break;
                    case 2:
                        encodedStrings[0] = BaseDecryptorC.reveal("", (byte)90, 70);
                        break;
                    case 4:
                        encodedStrings[0] = MessageDecoder.decode("", (byte)90, 65);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable t) {
            // rethrow lets any Throwable, checked or not, leave the static initializer unchanged
            // instead of being wrapped.
            throw rethrow(t);
        }
    }

    /**
     * Generic rethrow: the unchecked cast lets a checked Throwable be thrown without a throws
     * clause; it never returns, and the RuntimeException return type only lets callers write throw
     * rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Uses cell 0 to hold its call site: the first call links and caches it, and a LinkageError
     * during linking is cached too, so every later call rethrows that same error.
     */
    private static String suffixText(int index, long key) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(linkHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the target to have exactly the type (int, long) to String, which
            // Linkage.site checked against siteType when linking.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            // Anything thrown by the target, including a's checked crypto exceptions, propagates
            // unchanged through pass.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 1 caches the handle of a static method of this class with the bootstrap signature; all
     * ten text helpers share it, so it is looked up at most once unless threads race.
     */
    private static MethodHandle linkHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(NamedTag.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective failures are turned into a LinkageError so they can be cached in the
                // cell like the others.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * (Lookup, String, MethodType) to Object, the signature the handle lookup in linkHandle
     * requires.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class[3];
        parameters[0] = MethodHandles.Lookup.class;
        parameters[1] = String.class;
        parameters[2] = MethodType.class;
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * (int, long) to String, the type every text helper invokes with; site rejects call sites
     * whose target differs.
     */
    private static MethodType siteType() {
        Class<?>[] parameters = new Class[2];
        parameters[0] = int.class;
        parameters[1] = long.class;
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same scheme as suffixText on cell 2; appendTo calls it with table slot 7.
     */
    private static String labelText(int index, long key) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(linkHandle(), MethodHandles.lookup(), "", siteType()), null);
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
     * Cell 3; appendTo calls it with slot 6.
     */
    private static String prefixText(int index, long key) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(linkHandle(), MethodHandles.lookup(), "", siteType()), null);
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
     * Cell 4; appendTo appends its result to the current indent for the value's nesting level.
     */
    private static String indentText(int index, long key) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(linkHandle(), MethodHandles.lookup(), "", siteType()), null);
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
     * Cell 5; readNamed calls it with slot 0.
     */
    private static String readErrorText(int index, long key) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(linkHandle(), MethodHandles.lookup(), "", siteType()), null);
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
     * Cell 6; getDisplayName calls it with slot 5.
     */
    private static String displayNameText(int index, long key) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(linkHandle(), MethodHandles.lookup(), "", siteType()), null);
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
     * Cell 7; readEntries calls it once per entry with slot 1.
     */
    private static String separatorText(int index, long key) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(linkHandle(), MethodHandles.lookup(), "", siteType()), null);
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
     * Cell 8; gives the starting text of each rebuilt path, slot 2.
     */
    private static String pathStartText(int index, long key) {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, Linkage.site(linkHandle(), MethodHandles.lookup(), "", siteType()), null);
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
     * Cell 9; placed between path elements, slot 3.
     */
    private static String joinText(int index, long key) {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9, Linkage.site(linkHandle(), MethodHandles.lookup(), "", siteType()), null);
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
     * Cell 10; gives the placeholder text for every requested name, slot 4.
     */
    private static String missingText(int index, long key) {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10, Linkage.site(linkHandle(), MethodHandles.lookup(), "", siteType()), null);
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

    // Call sites linked on first use, one cell each.
    private static final class Linkage {
        /**
         * Eleven cells: 0 and 2 to 10 hold call sites for the text helpers, 1 holds the bootstrap
         * handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(11);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet lets only the first writer fill a cell; threads that lose the race read
         * back the winner, so each cell holds one result, success or error.
         */
        static Linkage keep(int id, Object value, LinkageError error) {
            cells.compareAndSet(id, null, new Linkage(value, error));
            return cells.get(id);
        }

        /**
         * Rethrows the cached error on every call, so a failed link fails the same way each time
         * instead of retrying.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * args are expected as (lookup, name, type); the result must be a CallSite whose target
         * type equals args[2], otherwise it is rejected with an exception that is wrapped below.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object made = bootstrap.invokeWithArguments(args);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                CallSite site = (CallSite) made;
                if (!site.getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Rejects a bootstrap handle that has fewer than two parameters or whose first is not
         * Lookup, then runs it and converts the result to the class given in args[2] through an
         * identity handle.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Object loaded = bootstrap.invokeWithArguments(args);
                return MethodHandles.identity((Class<?>) args[2]).invoke(loaded);
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps a reflective exception to the matching LinkageError, returning an existing
         * LinkageError cause as is; the more specific checks below override the
         * IncompatibleClassChangeError default.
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
            // The cause becomes the original exception's cause when there is one, otherwise the
            // exception itself.
            error.initCause(exception.getCause() == null ? exception : exception.getCause());
            return error;
        }

        /**
         * Same generic rethrow as NamedTag.rethrow, used so invocation failures propagate with
         * their original type.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
