/*
 * Holds an NBT list, with type id 9, as an element type and an ordered list of children. It
 * serializes as a type byte, an int count and then each child in order. The static readers parse
 * that same layout from a DataInputStream in one of three ways: into a ListTag, into a map of
 * named entries through CaptchaEntry.readEntry, or by skipping it. Display text is fetched by
 * index from a cache that method a fills by DES-decrypting Base64 entries; each decodeSite method
 * reaches it through a call site it creates lazily and keeps in a Linkage cell. The static
 * initializer must run first, because it sets the indices, keys and flags and fills the encoded
 * strings.
 */
package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.StringDecoderA;
import com.prisarel.antibot.StringDecoder06;
import com.prisarel.antibot.StringDecoderD;
import com.prisarel.antibot.StringDecoder26;
import com.prisarel.antibot.StringDecoder03;
import com.prisarel.antibot.ErrorStrings;
import com.prisarel.antibot.StringDecoder11;
import com.prisarel.antibot.StringDecoderH;
import com.prisarel.antibot.StringDecoder1;
import com.prisarel.antibot.StringDecoderA2;
import com.prisarel.antibot.CipherErrorMessages;
import com.prisarel.antibot.ErrorMessageDecoder;
import com.prisarel.antibot.StringDecoder4;
import com.prisarel.antibot.StringDecoder04;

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
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Equality and hashing look only at the children, so two lists with different element types but
 * equal children compare equal and hash alike.
 */
public class ListTag extends NbtTag implements Iterable<NbtTag> {

    /**
     * Element type id shared by every child; write emits only its low 8 bits, and read stores the
     * signed byte it reads, so 0xFF becomes -1.
     */
    public final int type;
    /**
     * Mutable backing list that add, set, get and iterator all work on directly.
     */
    public final List<NbtTag> children;

    /**
     * Copies the given children into a fresh ArrayList, so later changes to the caller's list do
     * not reach this tag; read passes Collections.emptyList() and then appends.
     */
    public ListTag(int type, List<? extends NbtTag> children) {
        this.type = type;
        this.children = new ArrayList<>(children);
    }

    public void add(NbtTag tag) {
        children.add(tag);
    }

    public int size() {
        return children.size();
    }

    public boolean isEmpty() {
        return children.isEmpty();
    }

    /**
     * Replaces position i in place; an index outside 0..size()-1 throws IndexOutOfBoundsException
     * from ArrayList.
     */
    @Override
    public void set(int i, NbtTag tag) {
        children.set(i, tag);
    }

    /**
     * Returns the stored child as a Tag, with no copy.
     */
    @Override
    public Tag get(int i) {
        return children.get(i);
    }

    @Override
    public ListTag getEndTag() {
        return this;
    }

    @Override
    public int typeId() {
        return 9;
    }

    /**
     * containerFlag is set to 1 in the static initializer (Integer.reverse(MIN_VALUE)), so this
     * returns true once the class is initialized.
     */
    @Override
    public boolean isContainer() {
        return containerFlag != 0;
    }

    @Override
    public Iterator<NbtTag> iterator() {
        return children.iterator();
    }

    /**
     * Layout matches what read consumes: a type byte, an int count, and then each element as
     * produced by the child's own write.
     */
    @Override
    public void write(DataOutputStream dos) throws IOException {
        dos.writeByte(getType());
        dos.writeInt(size());
        for (NbtTag tag : children) {
            tag.write(dos);
        }
    }

    public int getType() {
        return type;
    }

    /**
     * typeNameIndex is 5 and typeNameMask is -1, so the masked index stays 5 and selects slot 5 of
     * the decoded-string cache.
     */
    @Override
    public String getTypeName() {
        return decodeSite0(typeNameIndex & typeNameMask, typeNameKey);
    }

    /**
     * Each level of nesting extends the prefix by one decoded indent string (cache slot 4), so
     * children print indented one step deeper than their parent header.
     */
    @Override
    public void print(StringBuilder stringBuilder, String prefix) {
        stringBuilder.append(prefix);
        appendHeader(stringBuilder);
        for (Tag tag : this.children) {
            tag.print(stringBuilder, prefix + decodeSite5(indentIndex & indentMask, indentKey));
        }
    }

    /**
     * Fills res with named entries from one list and returns it; res is returned partly filled
     * when an IOException stops the read, because the exception is swallowed.
     */
    static Map<String, Tag> readNamedTags(
            DataInputStream dis,
            String startKey,
            Map<String, Tag> res,
            Set<String> keySkips,
            Set<String> checkKeys) {
        try {

            byte type = dis.readByte();
            int size = dis.readInt();
            // An end-type list with a positive count carries no readable payload, so res comes
            // back unchanged; a count of zero or below just skips the loop.
            if (type == 0 && size > 0) {
                return res;
            }

            for (int i = 0; i < size; i++) {
                // The entry name is startKey, then the separator from cache slot 2, then the
                // position, so element 3 under "root" gets "root", the separator and "3".
                String name = startKey + decodeSite4(entryNameIndex & entryNameMask, entryNameKey) + i;
                boolean read = CaptchaEntry.readEntry(dis, res, keySkips, checkKeys, type, name);
                if (read) {
                    // Returning here leaves the stream positioned inside the list, so a caller
                    // that keeps reading after an early exit is no longer aligned with the data.
                    if (keySkips.isEmpty()) {
                        // no keys left to look for
                        return res;
                    }
                } else {
                    // skip the payload of an entry that was not read
                    NbtTag.skipPayload(type, dis);
                }
            }
        } catch (IOException ignored) {
        }
        return res;
    }

    /**
     * Returns a ListTag on success and an ErrorPacket otherwise, never throwing the IOException to
     * the caller.
     */
    public static NbtTag read(DataInputStream dis) {
        try {
            int type = dis.readByte();
            int size = dis.readInt();

            // Only an end type with a positive count is rejected; type 0 with count 0 yields an
            // empty ListTag.
            if (type == 0 && size > 0) {
                return new ErrorPacket(decodeSite2(emptyTypeMessageIndex, emptyTypeMessageKey ^ emptyTypeMessageKeyMask));
            } else {
                ListTag list = new ListTag(type, Collections.emptyList());

                for(int i = 0; i < size; ++i) {
                    // The int type is cast back to a byte, which restores the original signed
                    // byte, so readTag sees the same type value that was read from the stream.
                    list.add(readTag((byte)type, dis));
                }

                return list;
            }
        } catch (IOException e) {
            // The message is the decoded text from cache slot 1 followed by the IOException's own
            // message.
            return new ErrorPacket(decodeSite3(readErrorIndex, readErrorKey ^ readErrorKeyMask) + e.getMessage());
        }
    }

    /**
     * Advances the stream past one list without building tags; read errors are swallowed, leaving
     * the stream wherever it stopped.
     */
    static void skipList(DataInputStream dis) {
        try {
            byte type = dis.readByte();
            int size = dis.readInt();

            // Unlike read, an end type here returns at once whatever the count, so no element
            // payloads are skipped for it.
            if (type == 0) {
                return;
            }

            for(int i = 0; i < size; ++i) {
                skipPayload(type, dis);
            }
        } catch (IOException ignored) {
        }
    }

    /**
     * Written by initStrings0 and used there to build the DES key bytes.
     */
    private static long cipherKeyLong;
    /**
     * decodedStrings3 caches decrypted text by index, and encodedStrings5 holds the Base64
     * ciphertext for the same index; both have 6 slots.
     */
    private static String[] decodedStrings3, encodedStrings5;
    private static int stringCacheSize, encodedCount2;
    /**
     * Each index and key pair below feeds one decodeSite call. The indices work out to 0 for the
     * empty-type message, 1 for the read error, 2 for the entry separator, 3 for the display name,
     * 4 for the indent and 5 for the type name.
     */
    private static int emptyTypeMessageIndex = Integer.reverse(0);
    private static long emptyTypeMessageKey, emptyTypeMessageKeyMask;
    private static int readErrorIndex;
    private static long readErrorKey, readErrorKeyMask;
    private static int entryNameIndex, entryNameMask;
    private static long entryNameKey;
    private static int displayNameIndex, displayNameMask;
    private static long displayNameKey;
    private static int indentIndex, indentMask;
    private static long indentKey;
    private static int typeNameIndex, typeNameMask;
    private static long typeNameKey;
    /**
     * These are set in the static block: containerFlag 1, equalsSameFlag 1, notEqualFlag 0,
     * hashSeed 0 and hashMultiplier 31.
     */
    private static int containerFlag, equalsSameFlag, notEqualFlag, hashSeed, hashMultiplier;

    // decrypts and caches the string at the given index; resolved by name from the bootstrap method
    private static String a(int i, long l) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException
    {
        // prepare decode key
        long key = l ^ 0xbL ^ 0x99e6159ddc8b86cL;
        // initialize cache entry
        if (decodedStrings3[i] == null) {
            // decode
            Cipher cPri;
            SecretKeyFactory cSfa;
            try
            {
                cPri = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                cSfa = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e)
            {
                // A failure to obtain the cipher or the key factory turns into an unchecked
                // RuntimeException, so callers up through the decodeSite methods see no checked
                // exception.
                throw new RuntimeException(StringDecoderD.decode("", (byte) 109, 67));
            }
            // Splits the long big-endian into eight key bytes; for a key of 0x0102030405060708,
            // byte i2 is (key << 8*i2) >>> 56, giving 01 through 08.
            byte[] encodedKey = new byte[8];
            encodedKey[0] = (byte) (key >>> 56);
            for (int i2 = 1; i2 < encodedKey.length; i2++)
            {
                encodedKey[i2] = (byte) (key << 8 * i2 >>> 56);
            }
            // An all-zero 8-byte IV is passed, so decrypting the same ciphertext with the same key
            // always yields the same text.
            cPri.init(Cipher.DECRYPT_MODE, cSfa.generateSecret(new DESKeySpec(encodedKey)), new IvParameterSpec(new byte[8]));
            // The Base64 entry is decoded, decrypted and read as UTF-8, then stored, so later
            // calls for the same index skip the cipher entirely.
            decodedStrings3[i] = new String(cPri.doFinal(Base64.getDecoder().decode(encodedStrings5[i])), StandardCharsets.UTF_8);
        }
        return decodedStrings3[i];
    }

    /**
     * Serves as the bootstrap target. It finds a static method of this class by a name built from
     * bytes and a descriptor from StringDecoderH, adapts it to the requested methodType with
     * asType, and wraps it in a MutableCallSite.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String string, MethodType methodType) {
        try {
            String targetName = new String(new byte[]{97},StandardCharsets.UTF_8);
            return new MutableCallSite(lookup.findStatic(ListTag.class,targetName, MethodType.fromMethodDescriptorString(StringDecoderH.decode("",(byte)48, 67), ListTag.class.getClassLoader())).asType(methodType));
        } catch (Exception e) {
            // Any lookup or adaptation failure becomes a RuntimeException that names the requested
            // name and type and keeps the original exception as its cause.
            throw new RuntimeException(StringDecoder03.decode("",(byte)48, 66) + string + StringDecoder04.decodeMessage("",(byte)48,67) + methodType.toString(),e);
        }
    }

    static {
        emptyTypeMessageKey = Long.reverse(-8242091153907574133L);
        emptyTypeMessageKeyMask = Long.reverse(-3458764513820540928L);
        readErrorIndex = Integer.reverse(Integer.MIN_VALUE);
        readErrorKey = Long.reverse(-8242091153907574133L);
        readErrorKeyMask = Long.reverse(-3458764513820540928L);
        entryNameIndex = Integer.reverse(1073741824);
        // Shift distances use only their low 5 bits and any rotation of -1 is still -1, so this
        // mask, like the display and indent masks, is -1 and masking leaves the index unchanged.
        entryNameMask = (-1 >>> 123 | -1 << -123) & ~0;
        entryNameKey = Long.reverse(6745888405981436555L);
        displayNameIndex = Integer.reverse(-1073741824);
        displayNameMask = -1 >>> 238 | -1 << ~238 + 1;
        displayNameKey = Long.reverse(6745888405981436555L);
        indentIndex = Integer.reverse(536870912);
        indentMask = (-1 >>> 94 | -1 << ~94 + 1) & ~0;
        indentKey = Long.reverse(6745888405981436555L);
        typeNameIndex = Integer.reverse(-1610612736);
        typeNameMask = Integer.reverse(-1);
        typeNameKey = Long.reverse(6745888405981436555L);
        containerFlag = Integer.reverse(Integer.MIN_VALUE);
        equalsSameFlag = Integer.reverse(Integer.MIN_VALUE);
        notEqualFlag = Integer.reverse(0);
        hashSeed = (0 >>> 171 | 0 << -171) & ~0;
        // 248 >>> 3 is 31, and 248 << 29 drops every set bit, so hashMultiplier becomes 31.
        hashMultiplier = (248 >>> 3 | 248 << ~3 + 1) & ~0;
        stringCacheSize = Integer.reverse(1610612736);
        encodedCount2 = Integer.reverse(1610612736);
        // Both arrays must be allocated here, before initStrings0 writes into encodedStrings5.
        decodedStrings3 = new String[stringCacheSize];
        encodedStrings5 = new String[encodedCount2];
        initStrings0();
    }

    /**
     * Fills encodedStrings5 with the Base64 inputs that method a later decrypts.
     */
    private static void initStrings0()
    {
        try
        {
            cipherKeyLong = -3361709343548606031L;
            long key = cipherKeyLong;
            key ^= 0x99e6159ddc8b86cL;
            Cipher c = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory cf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] encodedKey = new byte[8];
            encodedKey[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++)
            {
                encodedKey[i] = (byte) (key << i * 8 >>> 56);
            }
            c.init(Cipher.DECRYPT_MODE, cf.generateSecret(new DESKeySpec(encodedKey)), new IvParameterSpec(new byte[8]));
            // Since passes is 1, the loop body runs once with i = 0, and the case 0 assignments
            // fill all six slots.
            int passes = 1;
            for (int i = 0; i < passes; i++) {
                switch (i) {
                    case 0:
                        encodedStrings5[0] = StringDecoderA.decode("",(byte) 119, 69);
                        encodedStrings5[1] = StringDecoder06.decode("",(byte) 119, 66);
                        encodedStrings5[2] = StringDecoder06.decode("",(byte) 119, 66);
                        encodedStrings5[3] = StringDecoderA2.decode("",(byte) 119, 70);
                        encodedStrings5[4] = StringDecoder4.decode("",(byte) 119, 67);
                        encodedStrings5[5] = StringDecoder11.decode("",(byte) 119, 66);
                        break;
                    case 1:
                        encodedStrings5[0] = StringDecoder04.decode("",(byte) 119, 66);
                        encodedStrings5[1] = ErrorMessageDecoder.decode("",(byte) 119, 67);
                        encodedStrings5[2] = StringDecoder1.decode("",(byte) 119, 69);
                        encodedStrings5[3] = StringDecoder26.decode("",(byte) 119, 66);
                        encodedStrings5[4] = CipherErrorMessages.decode("",(byte) 119, 68);
                        encodedStrings5[5] = StringDecoder26.decodeTail("",(byte) 119, 65);
                        break;
                    case 2:
                        encodedStrings5[0] = StringDecoder1.decodeHead("",(byte) 119, 67);
                        break;
                    case 4:
                        encodedStrings5[0] = ErrorStrings.decode("",(byte) 119, 68);
                        break;
                }
            }
        }
        catch (Throwable e)
        {
            // Any failure is rethrown unchecked, so it aborts class initialization.
            throw rethrow(e);
        }
    }

    @Override
    public int hashCode() {
        int h = hashSeed;
        for (NbtTag e : children) {
            // Works like List.hashCode but with XOR; for child hashes 1 and 2, h goes 0, then
            // 31*0^1 = 1, then 31*1^2 = 29.
            h = hashMultiplier * h ^ e.hashCode();
        }
        return h;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            // equalsSameFlag is 1, so identity comparison returns true; notEqualFlag is 0, so any
            // non-ListTag gives false.
            return equalsSameFlag != 0;
        }

        if (!(o instanceof ListTag)) {
            return notEqualFlag != 0;
        }

        ListTag e2 = (ListTag)o;
        // Compares children in order through List.equals; the element type field plays no part.
        return (children.equals(e2.children));
    }

    @Override
    public String toString() {
        return toDisplayString();
    }

    /**
     * Uses cell 0. The first call builds a call site from the bootstrap handle and stores it, or
     * stores the LinkageError it hit; later calls reuse that cell, so a stored error is rethrown
     * every time.
     */
    private static String decodeSite0(int t, long n) {
        Linkage c = Linkage.cells.get(0);
        if (c == null) {
            try {
                MethodHandle b = bootstrapHandle();
                c = Linkage.keep(0, Linkage.site(b, MethodHandles.lookup(), "",
                        decodeType()), null);
            } catch (LinkageError e) {
                c = Linkage.keep(0, null, e);
            }
        }
        try {
            // invokeExact needs the target to be exactly (int,long)String; Linkage.site has
            // already checked the target type against decodeType().
            return (String)((CallSite)c.get()).getTarget().invokeExact(t, n);
        } catch (Throwable x) {
            throw Linkage.pass(x);
        }
    }

    /**
     * Same lazy pattern as decodeSite0, but on cell 2; getDisplayName is its caller.
     */
    private static String decodeSite1(int t, long n) {
        Linkage c = Linkage.cells.get(2);
        if (c == null) {
            try {
                MethodHandle b = bootstrapHandle();
                c = Linkage.keep(2, Linkage.site(b, MethodHandles.lookup(), "",
                        decodeType()), null);
            } catch (LinkageError e) {
                c = Linkage.keep(2, null, e);
            }
        }
        try {
            return (String)((CallSite)c.get()).getTarget().invokeExact(t, n);
        } catch (Throwable x) {
            throw Linkage.pass(x);
        }
    }

    private static String decodeSite2(int t, long n) {
        Linkage c = Linkage.cells.get(3);
        if (c == null) {
            try {
                MethodHandle b = bootstrapHandle();
                c = Linkage.keep(3, Linkage.site(b, MethodHandles.lookup(), "",
                        decodeType()), null);
            } catch (LinkageError e) {
                c = Linkage.keep(3, null, e);
            }
        }
        try {
            return (String)((CallSite)c.get()).getTarget().invokeExact(t, n);
        } catch (Throwable x) {
            throw Linkage.pass(x);
        }
    }

    private static String decodeSite3(int t, long n) {
        Linkage c = Linkage.cells.get(4);
        if (c == null) {
            try {
                MethodHandle b = bootstrapHandle();
                c = Linkage.keep(4, Linkage.site(b, MethodHandles.lookup(), "",
                        decodeType()), null);
            } catch (LinkageError e) {
                c = Linkage.keep(4, null, e);
            }
        }
        try {
            return (String)((CallSite)c.get()).getTarget().invokeExact(t, n);
        } catch (Throwable x) {
            throw Linkage.pass(x);
        }
    }

    private static String decodeSite4(int t, long n) {
        Linkage c = Linkage.cells.get(5);
        if (c == null) {
            try {
                MethodHandle b = bootstrapHandle();
                c = Linkage.keep(5, Linkage.site(b, MethodHandles.lookup(), "",
                        decodeType()), null);
            } catch (LinkageError e) {
                c = Linkage.keep(5, null, e);
            }
        }
        try {
            return (String)((CallSite)c.get()).getTarget().invokeExact(t, n);
        } catch (Throwable x) {
            throw Linkage.pass(x);
        }
    }

    private static String decodeSite5(int t, long n) {
        Linkage c = Linkage.cells.get(6);
        if (c == null) {
            try {
                MethodHandle b = bootstrapHandle();
                c = Linkage.keep(6, Linkage.site(b, MethodHandles.lookup(), "",
                        decodeType()), null);
            } catch (LinkageError e) {
                c = Linkage.keep(6, null, e);
            }
        }
        try {
            return (String)((CallSite)c.get()).getTarget().invokeExact(t, n);
        } catch (Throwable x) {
            throw Linkage.pass(x);
        }
    }

    /**
     * Looks up a static method with the bootstrap signature once and keeps it in cell 1;
     * reflective failures are converted to a LinkageError and kept, so each later call throws the
     * same error.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage c = Linkage.cells.get(1);
        if (c == null) {
            try {
                c = Linkage.keep(1, MethodHandles.lookup().findStatic(ListTag.class,
                        "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                c = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError e) {
                c = Linkage.keep(1, null, e);
            }
        }
        return (MethodHandle)c.get();
    }

    /**
     * Signature (Lookup, String, MethodType) returning Object, matching bootstrap.
     */
    private static MethodType bootstrapType() {
        Class<?>[] p = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, p);
    }

    /**
     * Signature (int, long) returning String, matching the decode method a and the invokeExact
     * calls.
     */
    private static MethodType decodeType() {
        Class<?>[] p = {int.class, long.class};
        return MethodType.methodType(String.class, p);
    }

    /**
     * Holds the result of one linkage attempt, either a value or the LinkageError it raised, in
     * one of seven shared slots.
     */
    private static final class Linkage {

        /**
         * Slot 1 holds the bootstrap handle; slots 0 and 2 through 6 hold the call sites of
         * decodeSite0 through decodeSite5.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);

        final Object value;

        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet installs only into an empty slot, so when threads race, every one of them
         * gets back the first stored result and not its own.
         */
        static Linkage keep(int n, Object value, LinkageError e) {
            cells.compareAndSet(n, null, new Linkage(value, e));
            return cells.get(n);
        }

        /**
         * Throws the stored error, if there is one, each time it is called, so a failed link is
         * never retried.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Rejects handles with fewer than two parameters or a first parameter that is not a
         * Lookup, then invokes the handle and casts its result through an identity on the class
         * given in a[2].
         */
        static Object constant(MethodHandle h, Object... a) {
            try {
                if (h.type().parameterCount() < 2 || h.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) a[2]).invoke(h.invokeWithArguments(a));
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static Object site(MethodHandle h, Object... a) {
            try {
                Object o = h.invokeWithArguments(a);
                if (!(o instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // a[2] is the MethodType requested by the caller, so a site whose target has any
                // other type is refused before invokeExact could fail.
                if (!((CallSite) o).getTarget().type().equals(a[2])) {
                    throw new WrongMethodTypeException();
                }
                return o;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Maps a reflective exception to the matching LinkageError subtype, defaulting to
         * IncompatibleClassChangeError; a LinkageError already present as the cause is returned
         * unchanged.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError l = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                l = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                l = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                l = new NoSuchFieldError(e.getMessage());
            }
            // The deepest available cause is attached, so the original reflective failure stays
            // visible in the stack trace.
            l.initCause(e.getCause() == null ? e : e.getCause());
            return l;
        }

        /**
         * Generic erasure lets any Throwable, checked ones included, escape without a throws
         * clause; the return type only lets callers write throw in front of the call.
         */
        static <T extends Throwable> RuntimeException pass(Throwable x) throws T {
            throw (T) x;
        }
    }

    /**
     * Same unchecked rethrow as Linkage.pass, used by the static string setup.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable x) throws T {
        throw (T) x;
    }

    /**
     * displayNameIndex is 3 and its mask is -1, so this reads cache slot 3 through the call site
     * in cell 2.
     */
    public String getDisplayName() {
        return decodeSite1(displayNameIndex & displayNameMask, displayNameKey);
    }

}
