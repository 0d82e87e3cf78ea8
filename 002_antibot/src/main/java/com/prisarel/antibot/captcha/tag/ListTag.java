/*
 * Represents a list of child packets that all share one element type, and reads, skips, writes,
 * prints, hashes and compares such lists. The binary form is a type byte, an int count and then
 * each child in turn: read builds a ListTag from it, skipPayload consumes it without building
 * anything, and readChildren hands each element to NamedTag.readEntry under an indexed path. Error
 * texts, path separators, indents and names come from a six-slot table of encrypted strings,
 * filled when the class loads. Each is decrypted on first use through a lazily linked call site
 * whose link result is cached in the shared Linkage cells.
 */
package com.prisarel.antibot.captcha.tag;

import com.prisarel.antibot.StringDecoderB;
import com.prisarel.antibot.CipherStringDecoder;
import com.prisarel.antibot.Base64TextDecoder;
import com.prisarel.antibot.StringDecoderB2;
import com.prisarel.antibot.StringDecoderE;
import com.prisarel.antibot.KeyStringDecoder;
import com.prisarel.antibot.HexStringDecoder;
import com.prisarel.antibot.StringDecoderF;
import com.prisarel.antibot.StringDecoderG;
import com.prisarel.antibot.StringDecoderN;
import com.prisarel.antibot.Base64StringDecoder;
import com.prisarel.antibot.StringDecoderG2;
import com.prisarel.antibot.ByteStringDecoder;
import com.prisarel.antibot.StringDecoderA3;
import com.prisarel.antibot.HostTextDecoder;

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

public class ListTag extends Packet implements Iterable<Packet> {
    /**
     * Java int shifts use only the low five bits of the count, so 65536 >>> 80 | 65536 << -80
     * shifts by 16 both ways and gives 1. The seeds below follow the same pattern: site two gives
     * 3, site three gives 4, site four gives 5, site five gives 2 and site zero gives 0.
     */
    private static int siteZeroSeed = Integer.reverse(0);
    private static long siteZeroKey = Long.reverse(1476089356991684943L);
    private static int siteOneSeed = (65536 >>> 80 | 65536 << ~80 + 1) & ~0;
    /**
     * Sites one to five all pass the XOR of this same pair of reversed constants as their key.
     */
    private static long siteOneKeyA = Long.reverse(1187858980839973199L);
    private static long siteOneKeyB = Long.reverse(288230376151711744L);
    private static int siteTwoSeed = (786432 >>> 178 | 786432 << -178) & ~0;
    private static long siteTwoKeyA = Long.reverse(1187858980839973199L);
    private static long siteTwoKeyB = Long.reverse(288230376151711744L);
    private static int siteThreeSeed = 33554432 >>> 215 | 33554432 << ~215 + 1;
    private static long siteThreeKeyA = Long.reverse(1187858980839973199L);
    private static long siteThreeKeyB = Long.reverse(288230376151711744L);
    private static int siteFourSeed = Integer.reverse(-1610612736);
    private static long siteFourKeyA = Long.reverse(1187858980839973199L);
    private static long siteFourKeyB = Long.reverse(288230376151711744L);
    private static int siteFiveSeed = Integer.reverse(1073741824);
    private static long siteFiveKeyA = Long.reverse(1187858980839973199L);
    private static long siteFiveKeyB = Long.reverse(288230376151711744L);
    /**
     * All three loop starts evaluate to 0; a shift of 66 or 192 reduces to 2 or 0 bits, and 0
     * shifted stays 0.
     */
    private static int readLoopStart = Integer.reverse(0);
    private static int mapLoopStart = Integer.reverse(0);
    private static int skipLoopStart = 0 >>> 66 | 0 << ~66 + 1;
    /**
     * 192 is a multiple of 32, so both shifts are by zero and the type ID is 9.
     */
    private static int childTypeId = 9 >>> 192 | 9 << -192;
    /**
     * Reversing the bits of 1 << 31 gives 1, so isDirty always returns true.
     */
    private static int listFlag = Integer.reverse(1 << 31);
    /**
     * Built as a fresh ArrayList copy in the constructor, so later changes to the caller's list do
     * not reach it.
     */
    public final List<Packet> children;
    /**
     * Element type byte that write emits; it is not checked against the actual types of the
     * children.
     */
    public final int x;
    /**
     * Reduces to 1 (a shift by 11 each way), while equalsFalseFlag is 0; equals turns them into
     * true and false.
     */
    private static int equalsIdentityFlag = (2048 >>> 43 | 2048 << -43) & ~0;
    private static int equalsFalseFlag = Integer.reverse(0);
    private static int hashSeed = 0 >>> 114 | 0 << ~114 + 1;
    /**
     * Reversing 0xF8000000 gives 31, the multiplier that hashCode applies to the running value on
     * each child.
     */
    private static int hashMultiplier = Integer.reverse(-134217728);
    /**
     * Both tables hold 6 entries: reverse(0x60000000) is 6, and 24576 >>> 12 is 6.
     */
    private static int decodedCacheSize = Integer.reverse(0x60000000);
    private static int encodedArraySize = (24576 >>> 108 | 24576 << ~108 + 1) & ~0;
    private static String[] decodedCache = new String[decodedCacheSize];
    private static String[] encodedStrings = new String[encodedArraySize];

    static {
        // Must run before any string lookup, because the decrypt path reads encodedStrings[n] and
        // would fail on an empty slot.
        initEncryptedStrings();
    }

    public ListTag(int x, List<? extends Packet> list) {
        this.x = x;
        this.children = new ArrayList<>(list);
    }

    /**
     * Returns a Packet rather than a ListTag, because failures come back as a CaptchaMessages
     * value instead of an exception.
     */
    public static Packet read(DataInputStream dataInput) {
        try {
            byte elementType = dataInput.readByte();
            int elementCount = dataInput.readInt();
            // A list that declares element type 0 but a positive count is rejected. Type 0 with
            // count 0 gives an empty ListTag whose x is 0.
            if (elementType == 0 && elementCount > 0) {
                return new CaptchaMessages(linkString0(siteZeroSeed, siteZeroKey));
            }
            ListTag listTag = new ListTag(elementType, Collections.emptyList());
            // Each child is read with the list's single element type, since the stream carries no
            // per-child type byte.
            for (int i = readLoopStart; i < elementCount; ++i) {
                listTag.add(Packet.readPacket(elementType, dataInput));
            }
            return listTag;
        } catch (IOException exception) {
            // Appends the IOException's message to a fixed prefix, so the stream error reaches the
            // caller as message text.
            return new CaptchaMessages(linkString1(siteOneSeed, siteOneKeyA ^ siteOneKeyB) + exception.getMessage());
        }
    }

    /**
     * Consumes one list from the stream so the reader can step past it; element type 0 returns
     * right after the header, whatever the count.
     */
    static void skipPayload(DataInputStream dataInput) {
        try {
            byte elementType = dataInput.readByte();
            int elementCount = dataInput.readInt();
            if (elementType == 0) {
                return;
            }
            for (int i = skipLoopStart; i < elementCount; ++i) {
                Packet.skipPayload(elementType, dataInput);
            }
        } catch (IOException iOException) {
        }
    }

    /**
     * Each element i is offered to NamedTag.readEntry under the path plus a separator plus i, so
     * the fifth element of "a" is keyed as "a", the separator, then 4.
     */
    static Map<String, NbtTag> readChildren(DataInputStream dataInput, String path, Map<String, NbtTag> childMap, Set<String> keepKeys, Set<String> skipKeys) {
        try {
            byte elementType = dataInput.readByte();
            int elementCount = dataInput.readInt();
            // Unlike read, this does not report an error; it returns the map unchanged without
            // reading any element.
            if (elementType == 0 && elementCount > 0) {
                return childMap;
            }
            for (int i = mapLoopStart; i < elementCount; ++i) {
                boolean handled = NamedTag.readEntry(dataInput, childMap, keepKeys, skipKeys, elementType, path + linkString5(siteFiveSeed, siteFiveKeyA ^ siteFiveKeyB) + i);
                // An element that readEntry did not take is skipped, so the stream stays aligned
                // for the next element.
                if (!handled) {
                    Packet.skipPayload(elementType, dataInput);
                    continue;
                }
                // Once keepKeys is empty after a handled entry, the method returns at once and
                // leaves the remaining elements of this list unread in the stream.
                if (keepKeys.isEmpty()) {
                    return childMap;
                }
            }
            return childMap;
        } catch (IOException iOException) {
            // On an I/O error the entries gathered so far are still returned.
            return childMap;
        }
    }

    @Override
    public int getTypeID() {
        return childTypeId;
    }

    @Override
    public boolean isDirty() {
        return listFlag != 0;
    }

    /**
     * A list is its own static end, so callers get this same instance back.
     */
    @Override
    public ListTag getStaticEnd() {
        return this;
    }

    public int getX() {
        return this.x;
    }

    /**
     * Fixed name from string site two; it does not depend on x or the contents.
     */
    public String getListName() {
        return linkString2(siteTwoSeed, siteTwoKeyA ^ siteTwoKeyB);
    }

    public int size() {
        return this.children.size();
    }

    @Override
    public NbtTag getElement(int n) {
        return this.children.get(n);
    }

    @Override
    public void set(int n, Packet element) {
        this.children.set(n, element);
    }

    public void add(Packet element) {
        this.children.add(element);
    }

    /**
     * Mirrors the format that read expects: x as one byte (only its low 8 bits are kept), the
     * child count, then each child's own payload with no type prefix.
     */
    @Override
    public void write(DataOutputStream dataOutput) throws IOException {
        dataOutput.writeByte(this.getX());
        dataOutput.writeInt(this.size());
        for (Packet child : this.children) {
            child.write(dataOutput);
        }
    }

    /**
     * Each nesting level gets the caller's prefix plus the indent string from site three, so
     * children print one step deeper than this list.
     */
    @Override
    public void appendTo(StringBuilder stringBuilder, String string) {
        stringBuilder.append(string);
        this.appendSelf(stringBuilder);
        for (NbtTag child : this.children) {
            child.appendTo(stringBuilder, string + linkString3(siteThreeSeed, siteThreeKeyA ^ siteThreeKeyB));
        }
    }

    @Override
    public String toString() {
        return this.toSnbt();
    }

    @Override
    public int hashCode() {
        // Starts at 0 and folds in each child. For child hashes 5 and 7: 0*31^5 = 5, then 5*31 =
        // 155 and 155^7 = 156.
        int n = hashSeed;
        for (Packet child : this.children) {
            n = n * hashMultiplier ^ child.hashCode();
        }
        return n;
    }

    /**
     * Compares only the children, not x, so two empty lists with different element types are
     * equal; both hash to 0, which keeps hashCode consistent.
     */
    @Override
    public boolean equals(Object object) {
        if (object == this) {
            return equalsIdentityFlag != 0;
        }
        if (!(object instanceof ListTag)) {
            return equalsFalseFlag != 0;
        }
        return this.children.equals(((ListTag) object).children);
    }

    @Override
    public String getDisplayName() {
        return linkString4(siteFourSeed, siteFourKeyA ^ siteFourKeyB);
    }

    @Override
    public Iterator<Packet> iterator() {
        return this.children.iterator();
    }

    public boolean hasNoChildren() {
        return this.children.isEmpty();
    }

    private static void initEncryptedStrings() {
        try {
            int idx;
            long k;
            // The long is spread into 8 key bytes, most significant byte first, for a DESKeySpec;
            // mode 2 is Cipher.DECRYPT_MODE.
            long k2 = -970916970566763000L ^ 0x8df538ce02c85bafL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (k2 >>> 56);
            for (k = 1; k < 8; ++k) {
                keyBytes[(int) k] = (byte) (k2 << (int) (k * 8) >>> 56);
            }
            DESKeySpec keySpec = new DESKeySpec(keyBytes);
            SecretKey key = factory.generateSecret(keySpec);
            IvParameterSpec ivSpec = new IvParameterSpec(new byte[8]);
            cipher.init(2, key, ivSpec);

            k = 1;
            // With the bound set to 1, the loop makes a single pass, and case 0 fills all six
            // slots that the lazy decrypt later reads.
            for (idx = 0; idx < k; ++idx) {
                switch (idx) {
                    case 0: {
                        encodedStrings[0] = Base64TextDecoder.decode("", (byte) 44, 66);
                        encodedStrings[1] = HexStringDecoder.decode("", (byte) 44, 67);
                        encodedStrings[2] = StringDecoderE.decode("", (byte) 44, 66);
                        encodedStrings[3] = StringDecoderB2.decode("", (byte) 44, 68);
                        encodedStrings[4] = CipherStringDecoder.decode("", (byte) 44, 69);
                        encodedStrings[5] = KeyStringDecoder.decode("", (byte) 44, 68);
                        continue;
                    }
                    case 1: {
                        encodedStrings[0] = StringDecoderA3.decode("", (byte) 44, 69);
                        encodedStrings[1] = StringDecoderN.decode("", (byte) 44, 69);
                        encodedStrings[2] = HostTextDecoder.decode("", (byte) 44, 70);
                        encodedStrings[3] = StringDecoderG2.decode("", (byte) 44, 67);
                        encodedStrings[4] = HostTextDecoder.decodeAlternate("", (byte) 44, 65);
                        encodedStrings[5] = StringDecoderG2.decodeAlternate("", (byte) 44, 70);
                        continue;
                    }
                    case 2: {
                        encodedStrings[0] = CipherStringDecoder.decode("", (byte) 44, 69);
                        continue;
                    }
                    case 4: {
                        encodedStrings[0] = StringDecoderB.decode("", (byte) 44, 67);
                        continue;
                    }
                }
            }
        } catch (Throwable throwable) {
            // Rethrows the original throwable unwrapped; the JVM then reports a checked exception
            // as an ExceptionInInitializerError while the class is loading.
            throw ListTag.rethrow(throwable);
        }
    }

    /**
     * Resolves a static method of this class, named and typed by decoded strings, adapts it to the
     * requested call-site type and wraps it in a MutableCallSite. On failure it adds the requested
     * name and type to the error message.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String string, MethodType methodType) {
        try {
            return new MutableCallSite(lookup.findStatic(ListTag.class, new String(new byte[]{0x55 ^ 0x34}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(ByteStringDecoder.decode("", (byte) 93, 69), ListTag.class.getClassLoader())).asType(methodType));
        } catch (Exception e) {
            throw new RuntimeException(Base64StringDecoder.decode("", (byte) 93, 67) + string + StringDecoderF.decode("", (byte) 93, 68) + methodType.toString(), e);
        }
    }

    // Decrypts the string at the given index on first use and caches it; the bootstrap resolves this method by name.
    private static String a(int n, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The incoming key is XORed with two constants before it becomes the 8-byte DES key, so
        // callers never pass the raw key.
        key ^= 0x20L;
        key ^= 0x8df538ce02c85bafL;
        // Each slot is decrypted at most once; later calls return the cached String. Two threads
        // may both decrypt the same slot, but they store equal results.
        if (decodedCache[n] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception exception) {
                throw new RuntimeException(StringDecoderG.decode("", (byte) 94, 65));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            DESKeySpec keySpec = new DESKeySpec(keyBytes);
            SecretKey secretKey = factory.generateSecret(keySpec);
            IvParameterSpec ivSpec = new IvParameterSpec(new byte[8]);
            cipher.init(2, secretKey, ivSpec);
            // The slot text is Base64-decoded, decrypted and read as UTF-8.
            ListTag.decodedCache[n] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[n])), StandardCharsets.UTF_8);
        }
        return ListTag.decodedCache[n];
    }

    /**
     * Generic cast trick: the erased cast does nothing at run time, so any Throwable, checked or
     * not, propagates unchanged.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Links call site cell 0 on first use and then invokes its target with the index and key.
     * invokeExact needs the exact (int, long) String type that stringSiteType describes.
     */
    private static String linkString0(int n, long key) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // The handle from linkHandle is called with the lookup, a name and the site type;
                // Linkage.site checks that the result is a CallSite of that exact type.
                linked = Linkage.keep(0, Linkage.site(linkHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                // A link failure is cached as well, so every later call rethrows the same
                // LinkageError rather than retrying.
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(n, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 1 is reserved for the bootstrap method handle, which is shared by all six string sites.
     */
    private static MethodHandle linkHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(ListTag.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective lookup errors are turned into the matching LinkageError before they
                // are cached.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle)linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] classArray = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, classArray);
    }

    private static MethodType stringSiteType() {
        Class<?>[] classArray = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, classArray);
    }

    /**
     * Same scheme as linkString0, using cell 2; it supplies the prefix for I/O error messages in
     * read.
     */
    private static String linkString1(int n, long key) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(linkHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(n, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same scheme using cell 3; it supplies the list name.
     */
    private static String linkString2(int n, long key) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(linkHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(n, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same scheme using cell 4; it supplies the indent for appendTo.
     */
    private static String linkString3(int n, long key) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(linkHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(n, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same scheme using cell 5; it supplies the display name.
     */
    private static String linkString4(int n, long key) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(linkHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(n, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same scheme using cell 6; it supplies the separator between the path and the element index
     * in readChildren.
     */
    private static String linkString5(int n, long key) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(linkHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(n, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static final class Linkage {
        /**
         * Seven slots: 0 and 2 to 6 hold call sites, and 1 holds the bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        Linkage(Object object, LinkageError linkageError) {
            this.value = object;
            this.error = linkageError;
        }

        /**
         * compareAndSet keeps only the first result stored for a slot; a thread that loses the
         * race gets the winner's entry back, so all callers share one outcome.
         */
        static Linkage keep(int n, Object object, LinkageError linkageError) {
            cells.compareAndSet(n, null, new Linkage(object, linkageError));
            return Linkage.cells.get(n);
        }

        /**
         * Holds either a value or an error; an entry that holds an error throws it on every
         * access.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * objectArray is (lookup, name, type), so index 2 is the expected type that the site's
         * target must match exactly. Errors pass through as they are, and other throwables become
         * BootstrapMethodError.
         */
        static Object site(MethodHandle methodHandle, Object ... objectArray) {
            try {
                Object object = methodHandle.invokeWithArguments(objectArray);
                if (!(object instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)object).getTarget().type().equals(objectArray[2])) {
                    throw new WrongMethodTypeException();
                }
                return object;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Requires a handle with at least two parameters whose first is a Lookup, then returns its
         * result converted to the class given at index 2 via an identity handle.
         */
        static Object constant(MethodHandle methodHandle, Object ... objectArray) {
            try {
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)objectArray[2]).invoke(methodHandle.invokeWithArguments(objectArray));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Prefers a cause that is already a LinkageError. Otherwise it picks IllegalAccessError,
         * NoSuchMethodError or NoSuchFieldError by exception type, falling back to
         * IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                return (LinkageError)reflectiveOperationException.getCause();
            }
            LinkageError e = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
            if (reflectiveOperationException instanceof IllegalAccessException) {
                e = new IllegalAccessError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchMethodException) {
                e = new NoSuchMethodError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchFieldException) {
                e = new NoSuchFieldError(reflectiveOperationException.getMessage());
            }
            e.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
            return e;
        }

        /**
         * Rethrows without wrapping, like rethrow above, so callers can write throw
         * Linkage.pass(t) to satisfy the compiler.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
