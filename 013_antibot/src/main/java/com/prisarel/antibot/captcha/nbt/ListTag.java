/*
 * Holds an ordered list of child tags that share one element type byte, and reads and writes them
 * on a binary stream as a type byte, an int count, then each child in turn. Static readers can
 * build a ListTag from a stream, pour a list's entries into a caller's map under indexed paths, or
 * skip past a list without keeping it. Display strings come from a six-slot table of Base64 DES
 * ciphertexts. The static block fills that table once, and the strings are decrypted lazily
 * through call sites that are linked on first use and cached per slot in IndyLinkage.
 */
package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.StringDecoderC;
import com.prisarel.antibot.StringDecoderF;
import com.prisarel.antibot.StringDecoderD;
import com.prisarel.antibot.StringDecoder10;
import com.prisarel.antibot.StringDecoderE;
import com.prisarel.antibot.StringDecryptorH;
import com.prisarel.antibot.StringDecoderB2;
import com.prisarel.antibot.StringDecoder11;
import com.prisarel.antibot.StringDecoderB3;
import com.prisarel.antibot.StringDecoderA3;
import com.prisarel.antibot.CipherErrors;
import com.prisarel.antibot.StringDecoderA4;
import com.prisarel.antibot.StringDecoderB4;
import com.prisarel.antibot.StringDecoderH2;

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
import java.util.Collections;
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

public class ListTag extends Tag implements Iterable<Tag> {
    
    /**
     * Plaintext per slot, filled lazily by a(). The static block sizes it from stringCacheSize.
     */
    private static String[] decryptedCache;
    
    /**
     * Base64 ciphertext per slot, written by initStrings before any decryption can run.
     */
    private static String[] encryptedStrings3;
    
    private static long seed2;
    
    /**
     * Evaluates to 0, since both shifts of zero give zero. It is passed as the slot argument of
     * linkDecrypt3.
     */
    private static int emptyTagType = 0 >>> 196 | 0 << -196;

   
   
    /**
     * Element type byte. write emits it first and readList stores the byte it read here. equals
     * does not compare it.
     */
    public final int arrayLenX;
    
    /**
     * This tag's own mutable copy. add and set change it in place after construction.
     */
    public final List<Tag> items;

   
   
    /**
     * The ArrayList copy constructor means later changes to the caller's list do not reach this
     * tag, though the child objects themselves are shared.
     */
    public ListTag(int arrayLenX, List<? extends Tag> list) {
        this.arrayLenX = arrayLenX;
        this.items = new ArrayList<>(list);
    }

   
   
    /**
     * Delegates to ArrayList.get, so an index outside 0..size()-1 throws
     * IndexOutOfBoundsException.
     */
    @Override
    public CaptchaCode2 fromIndex(int index) {
        return this.items.get(index);
    }

    public void add(Tag tag) {
        this.items.add(tag);
    }

    @Override
    public void set(int index, Tag tag) {
        this.items.set(index, tag);
    }

   
   
    /**
     * collectionFlag evaluates to 1: 0x400000 >>> 22 is 1, and the shift by -22 (that is, by 10)
     * pushes the bit out of the int. So this returns true.
     */
    @Override
    public boolean isCaseSensitive() {
        return collectionFlag != 0;
    }

    @Override
    public String getPrefix() {
        // typeKey & typeMask is 5 & -1 = 5, so this asks the linked decryptor for slot 5, keyed
        // with typeSeed.
        return linkDecrypt0(typeKey & typeMask, typeSeed);
    }

    @Override
    public int getTypeId() {
        // typeId evaluates to 9: 73728 is 0x12000, and rotating it right by 77 & 31 = 13 bits
        // gives 0x9.
        return typeId;
    }

    public boolean isEmpty() {
        return this.items.isEmpty();
    }

    /**
     * Writes the given indent, then the header, then each child. Each child's indent is the
     * current one extended by the slot-4 string (separatorKey rotates 2^27 right by 25, giving 4),
     * so each nesting level adds one more separator.
     */
    @Override
    public void appendTo(StringBuilder stringBuilder, String string) {
        stringBuilder.append(string);
        appendHeader(stringBuilder);
        for (CaptchaCode2 child : this.items) {
            child.appendTo(stringBuilder, string + linkDecrypt2(separatorKey, separatorSeed ^ separatorMask));
        }
    }

    /**
     * Reads the type byte, then a signed int count. A negative count runs no iterations and yields
     * an empty list. An IOException part way through becomes a holder of the slot-1 text plus the
     * exception message, so callers never see the exception, and any children read before the
     * failure are dropped.
     */
    public static Tag readList(DataInputStream stream) {
        try {
            byte type = stream.readByte();
            int length = stream.readInt();
            // Type 0 with a positive count is rejected with a message holder instead of a list.
            // Type 0 with count 0 falls through to an empty list.
            if (type == 0 && length > 0) {
                return new EncryptedStringHolder(linkDecrypt3(emptyTagType, emptyTagKey));
            }
            ListTag list = new ListTag(type, Collections.emptyList());
            // firstIndex is 0, so exactly length children are read, each using the list's own type
            // byte.
            for (int i = firstIndex; i < length; i++) list.add(Tag.readTag(type, stream));
            return list;
        } catch (IOException ex) {
            return new EncryptedStringHolder(linkDecrypt4(errorPrefixKey & errorSuffixKey, errorSeed) +
                    ex.getMessage());
        }
    }

    /**
     * Streams a list's children into map without building a ListTag. Each child's path is string +
     * the slot-2 text + its index; for example, index 3 under path p gives p, that text, then "3".
     * An IOException ends reading silently and returns the map with whatever was added so far.
     */
    static Map<String, CaptchaCode2> readEntries(DataInputStream stream, String string, Map<String, CaptchaCode2> map, Set<String> set, Set<String> set2) {
        try {
            byte type = stream.readByte();
            int length = stream.readInt();
            if (type == 0 && length > 0) return map;
            for (int i = initialIndex; i < length; i++) {
                // keyPrefix & keySuffix is 2 & -1 = 2, selecting slot 2.
                if (CaptchaElement.readEntry(stream, map, set, set2, type, string + linkDecrypt1(keyPrefix & keySuffix, keySeed) +
                        i)) {
                    // Returns early once an entry is accepted and set is empty, leaving the rest
                    // of this list unread in the stream.
                    if (set.isEmpty()) return map;
                } else {
                    // A child that readEntry did not accept must still be consumed, otherwise the
                    // next child would be read from the middle of this payload.
                    Tag.skipPayload(type, stream);
                }
            }
            return map;
        } catch (IOException ex) {
        }
        return map;
    }

    @Override
    public String toString() {
        return toPrettyString();
    }

   
   
    @Override
    public Iterator<Tag> iterator() {
        return this.items.iterator();
    }

    /**
     * Counterpart of readList: the type byte and the count come first, so a reader knows how many
     * children of which type follow. The byte written is arrayLenX as given to the constructor,
     * and it is not checked against the children.
     */
    @Override
    public void write(DataOutputStream stream) throws IOException {
        // writeByte keeps only the low 8 bits of arrayLenX.
        stream.writeByte(this.getTagType());
        stream.writeInt(this.size());
        for (Tag tag : this.items) {
            tag.write(stream);
        }
    }

    public int getTagType() {
        return this.arrayLenX;
    }

    public int size() {
        return this.items.size();
    }

    /**
     * Moves the stream past one list by reading the header, then skipping length payloads of the
     * element type. An IOException ends silently, leaving the stream wherever the failure
     * happened.
     */
    static void skipEntries(DataInputStream stream) {
        try {
            byte type = stream.readByte();
            int length = stream.readInt();
            // With type 0 it returns right after the header, whatever the count.
            if (type == 0) {
                return;
            }
            for (int i = startIndex; i < length; i++) {
                Tag.skipPayload(type, stream);
            }
        } catch (IOException iOException) {
        }
    }

   
   
    @Override
    public boolean equals(Object object) {
        // identityEqualResult evaluates to 1 (Integer.reverse moves the sign bit to bit 0), so the
        // same instance compares equal.
        if (object == this) {
            return identityEqualResult != 0;
        }
        // otherTypeEqualFlag evaluates to 0, so null or any non-ListTag gives false.
        if (!(object instanceof ListTag)) {
            return otherTypeEqualFlag != 0;
        }
        ListTag listTag = (ListTag) object;
        // Compares the children in order only. Two empty lists with different type bytes are
        // therefore equal.
        return this.items.equals(listTag.items);
    }

    // Bootstrap for the string call sites: links them to the decryptor a(int, long).
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // Adapts the found handle with asType to the exact type the call site asks for.
            // IndyLinkage.site later checks that the target type matches.
            return new MutableCallSite(lookup.findStatic(ListTag.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecoderC.D("", (byte) 16, 68),
                            ListTag.class.getClassLoader())).asType(type));
        } catch (Exception exception) {
            // Any lookup failure is wrapped with the requested call-site name and type in the
            // message.
            throw new RuntimeException(StringDecoderB4.D("", (byte) 16, 68) + name
                    + CipherErrors.F("", (byte) 16, 70) + type.toString(), exception);
        }
    }

   
   
    @Override
    public ListTag getRegistry() {
        return this;
    }

    @Override
    public int hashCode() {
        // hashSeed is 0, and hashMultiplier is Integer.reverse(0xF8000000) = 31. Each child folds
        // in as n * 31 ^ child hash. For child hashes 5 then 7: 0*31^5 = 5, then 5*31 = 155 and
        // 155^7 = 156. An empty list hashes to 0. Only items are hashed, which keeps this
        // consistent with equals.
        int n = hashSeed;
        for (Tag tag : this.items) {
            n = n * hashMultiplier ^ tag.hashCode();
        }
        return n;
    }

    public String describe() {
        // descriptionKey: 1572864 is 0x180000, and rotating it right by 19 gives 3, so this reads
        // slot 3.
        return linkDecrypt5(descriptionKey, descriptionSeed);
    }

    // Decrypts the string in the given slot once and caches it.
    private static String a(int slot, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Mixes the call-site key with the byte 117 and a fixed constant to get the 64-bit DES key
        // material.
        long n = key ^ (long)((byte)117) ^ 0x948c217e330ec0c8L;
        // The null check makes a slot decrypt at most once in normal use. Two threads racing on a
        // first call may both decrypt, and the later store wins.
        if (decryptedCache[slot] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception exception) {
                throw new RuntimeException(StringDecoderB4.E("", (byte) 87, 69));
            }
            byte[] byArray = new byte[8];
            // Key bytes are taken big-endian: byte i is (n << 8i) >>> 56. For example, byte 1
            // holds bits 55..48 of n.
            byArray[0] = (byte)(n >>> 56);
            for (int i = 1; i < byArray.length; ++i) {
                byArray[i] = (byte)(n << i * 8 >>> 56);
            }
            SecretKey secretKey = secretKeyFactory.generateSecret(new DESKeySpec(byArray));
            // Mode 2 is Cipher.DECRYPT_MODE, used with an IV of eight zero bytes.
            cipher.init(2, secretKey, new IvParameterSpec(new byte[8]));
            // The slot's Base64 text is decoded, decrypted, read as UTF-8, and the result is
            // cached.
            decryptedCache[slot] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings3[slot])), StandardCharsets.UTF_8);
        }
        return decryptedCache[slot];
    }

    /**
     * Fills encryptedStrings3. Because n2 is fixed at 1, the loop runs once with i = 0, so case
     * 0's six assignments are the ones that take effect. Any failure is rethrown unchanged, which
     * fails class initialisation.
     */
    private static void initStrings() {
        try {
            seed2 = -7546199469565020156L;
            long n = seed2 ^ 0x948c217e330ec0c8L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] byArray = new byte[8];
            byArray[0] = (byte)(n >>> 56);
            for (int i = 1; i < byArray.length; ++i) {
                byArray[i] = (byte)(n << i * 8 >>> 56);
            }
            SecretKey secretKey = secretKeyFactory.generateSecret(new DESKeySpec(byArray));
            cipher.init(2, secretKey, new IvParameterSpec(new byte[8]));
            int n2 = 1;
            for (int i = 0; i < n2; ++i) {
                switch (i) {
                    case 0: {
                        encryptedStrings3[0] = StringDecoderF.D("", (byte) 1, 68);
                        encryptedStrings3[1] = StringDecoderH2.B("", (byte) 1, 66);
                        encryptedStrings3[2] = StringDecoderA4.E("", (byte) 1, 69);
                        encryptedStrings3[3] = StringDecoderA3.E("", (byte) 1, 69);
                        encryptedStrings3[4] = StringDecoderA4.F("", (byte) 1, 70);
                        encryptedStrings3[5] = StringDecryptorH.E("", (byte) 1, 69);
                        break;
                    }
                    case 1: {
                        encryptedStrings3[0] = StringDecoder10.C("", (byte) 1, 67);
                        encryptedStrings3[1] = StringDecoderB2.C("", (byte) 1, 67);
                        encryptedStrings3[2] = StringDecoderD.F("", (byte) 1, 70);
                        encryptedStrings3[3] = StringDecoderB3.D("", (byte) 1, 68);
                        encryptedStrings3[4] = StringDecoderA4.A("", (byte) 1, 65);
                        encryptedStrings3[5] = StringDecoder11.D("", (byte) 1, 68);
                        break;
                    }
                    case 2: {
                        encryptedStrings3[0] = StringDecoderA4.F("", (byte) 1, 70);
                        break;
                    }
                    case 4: {
                        encryptedStrings3[0] = StringDecoderE.A("", (byte) 1, 65);
                    }
                }
            }
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    /**
     * The generic cast is erased at runtime, so the original Throwable is thrown as is, checked or
     * not. The RuntimeException return type only lets callers write throw rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    private static int otherTypeEqualFlag = 0 >>> 164 | 0 << ~164 + 1;

    /**
     * Links cell 0 once: the bootstrap handle is invoked with a lookup, an empty name and
     * (int,long)String, and the resulting CallSite is stored. A LinkageError is stored too, so
     * later calls rethrow it instead of retrying. invokeExact needs the static type
     * (int,long)String exactly, which the argument types and the String cast provide.
     */
    private static String linkDecrypt0(int cellIndex, long key) {
        IndyLinkage linkage = IndyLinkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = IndyLinkage.keep(0, IndyLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linkage = IndyLinkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(cellIndex, key);
        } catch (Throwable throwable) {
            throw IndyLinkage.pass(throwable);
        }
    }

    /**
     * Cell 1 holds the bootstrap handle that all linkDecrypt methods share, so the reflective
     * lookup happens once. Reflective failures pass through failure so they are cached as
     * LinkageErrors like the rest.
     */
    private static MethodHandle bootstrapHandle() {
        IndyLinkage linkage = IndyLinkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = IndyLinkage.keep(1, MethodHandles.lookup().findStatic(ListTag.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linkage = IndyLinkage.keep(1, null, IndyLinkage.failure(error));
            } catch (LinkageError error) {
                linkage = IndyLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * (Lookup, String, MethodType)Object, the shape bootstrap is declared with.
     */
    private static MethodType bootstrapType() {
        Class<?>[] ptypes = new Class<?>[3];
        ptypes[0] = MethodHandles.Lookup.class;
        ptypes[1] = String.class;
        ptypes[2] = MethodType.class;
        return MethodType.methodType(Object.class, ptypes);
    }

    /**
     * (int,long)String. site checks each call-site target against this type.
     */
    private static MethodType decryptType() {
        Class<?>[] ptypes = new Class<?>[2];
        ptypes[0] = int.class;
        ptypes[1] = long.class;
        return MethodType.methodType(String.class, ptypes);
    }

    private static int collectionFlag = 0x400000 >>> 22 | 0x400000 << -22;

    /**
     * Same linking pattern as linkDecrypt0, cached in cell 2.
     */
    private static String linkDecrypt1(int cellIndex, long key) {
        IndyLinkage linkage = IndyLinkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = IndyLinkage.keep(2, IndyLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linkage = IndyLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(cellIndex, key);
        } catch (Throwable throwable) {
            throw IndyLinkage.pass(throwable);
        }
    }

    /**
     * Same pattern, cached in cell 3.
     */
    private static String linkDecrypt2(int cellIndex, long key) {
        IndyLinkage linkage = IndyLinkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = IndyLinkage.keep(3, IndyLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linkage = IndyLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(cellIndex, key);
        } catch (Throwable throwable) {
            throw IndyLinkage.pass(throwable);
        }
    }

    private static int identityEqualResult = Integer.reverse(Integer.MIN_VALUE);

    /**
     * Both sizes evaluate to 6: 0x60000000 reversed sets bits 1 and 2. That gives slots 0..5 in
     * each table.
     */
    private static int stringCacheSize = Integer.reverse(1610612736);

    private static int encryptedSize = Integer.reverse(1610612736);

    private static int hashSeed = Integer.reverse(0);

    private static int hashMultiplier = Integer.reverse(-134217728);

    private static int typeKey = Integer.reverse(-1610612736);

    private static int typeMask = Integer.reverse(-1);

    private static int typeId = (73728 >>> 77 | 73728 << -77) & ~0;


    private static int descriptionKey = 1572864 >>> 19 | 1572864 << ~19 + 1;

    private static long descriptionSeed = Long.reverse(-8205652829797260567L);

    private static int separatorKey = 134217728 >>> 121 | 134217728 << -121;

    private static long separatorSeed = Long.reverse(2314755899740218089L);

    private static long separatorMask = Long.reverse(-5908722711110090752L);

    private static long typeSeed = Long.reverse(-8205652829797260567L);

    /**
     * initialIndex, startIndex and firstIndex all evaluate to 0, so each loop covers the full
     * count.
     */
    private static int initialIndex = (0 >>> 123 | 0 << -123) & ~0;

    private static long keySeed = Long.reverse(-8205652829797260567L);

    private static int startIndex = Integer.reverse(0);

    private static int keyPrefix = Integer.reverse(1073741824);

    private static int keySuffix = Integer.reverse(-1);

    private static long emptyTagKey = Long.reverse(-8205652829797260567L);

    private static int firstIndex = Integer.reverse(0);

    private static int errorPrefixKey = 131072 >>> 17 | 131072 << ~17 + 1;

    private static int errorSuffixKey = Integer.reverse(-1);

    private static long errorSeed = Long.reverse(-8205652829797260567L);

    static {
        // Static initialisers run in textual order. This block must follow the size fields, or the
        // arrays would be allocated with length 0.
        decryptedCache = new String[stringCacheSize];
        encryptedStrings3 = new String[encryptedSize];
        initStrings();
    }

    /**
     * Same pattern, cached in cell 4.
     */
    private static String linkDecrypt3(int cellIndex, long key) {
        IndyLinkage linkage = IndyLinkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = IndyLinkage.keep(4, IndyLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linkage = IndyLinkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(cellIndex, key);
        } catch (Throwable throwable) {
            throw IndyLinkage.pass(throwable);
        }
    }

    /**
     * Same pattern, cached in cell 5.
     */
    private static String linkDecrypt4(int cellIndex, long key) {
        IndyLinkage linkage = IndyLinkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = IndyLinkage.keep(5, IndyLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linkage = IndyLinkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(cellIndex, key);
        } catch (Throwable throwable) {
            throw IndyLinkage.pass(throwable);
        }
    }

    /**
     * Same pattern, cached in cell 6.
     */
    private static String linkDecrypt5(int cellIndex, long key) {
        IndyLinkage linkage = IndyLinkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = IndyLinkage.keep(6, IndyLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linkage = IndyLinkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(cellIndex, key);
        } catch (Throwable throwable) {
            throw IndyLinkage.pass(throwable);
        }
    }

    /**
     * Caches, per cell, either a linked value or the LinkageError hit while linking it. There are
     * seven cells: six linkDecrypt sites plus the bootstrap handle.
     */
    private static final class IndyLinkage {
        static final AtomicReferenceArray<IndyLinkage> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        IndyLinkage(Object object, LinkageError error) {
            this.value = object;
            this.error = error;
        }

        static IndyLinkage keep(int n, Object object, LinkageError error) {
            // compareAndSet stores only into an empty cell. When two threads link at once, the
            // first store wins and both return that stored entry.
            cells.compareAndSet(n, null, new IndyLinkage(object, error));
            return cells.get(n);
        }

        Object get() {
            // Returns the value, or throws the stored error again on every call.
            if (this.error == null) return this.value;
            throw this.error;
        }

        /**
         * Runs the bootstrap with (lookup, name, type) and requires a CallSite whose target type
         * equals the requested type. Errors pass through unchanged, and any other throwable is
         * wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle methodHandle, Object ... objectArray) {
            try {
                Object it = methodHandle.invokeWithArguments(objectArray);
                if (!(it instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)it).getTarget().type().equals(objectArray[2])) {
                    throw new WrongMethodTypeException();
                }
                return it;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle methodHandle, Object ... objectArray) {
            try {
                // Requires at least two parameters with a Lookup first. The result is then passed
                // through identity of the class in objectArray[2], which casts it to that class.
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>)objectArray[2]).invoke(methodHandle.invokeWithArguments(objectArray));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * A LinkageError cause is returned as is. Otherwise the checks run in order, each
         * overriding the default IncompatibleClassChangeError. The cause is the original cause
         * when present, or else the exception itself.
         */
        static LinkageError failure(ReflectiveOperationException exception) {
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError)exception.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(exception.getMessage());
            }
            if (exception instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(exception.getMessage());
            }
            if (exception instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(exception.getMessage());
            }
            linkageError.initCause(exception.getCause() != null ? exception.getCause() : exception);
            return linkageError;
        }

        /**
         * Same unchecked rethrow as rethrow, for use inside this nested class.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
