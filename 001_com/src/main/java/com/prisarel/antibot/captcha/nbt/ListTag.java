/*
 * Reads, writes, skips and flattens a list node of a binary NBT-style tree, where one element type
 * id is stored once in front of the length and the elements follow as bare payloads. read builds a
 * ListTag from a stream, write emits the same layout, skipPayload moves past a list without
 * building it, and readInto turns its elements into keyed captcha entries in a shared map. Several
 * fixed texts (an error prefix, an indent, names, a key separator) come from link methods. Each
 * link method lazily binds a call site through the bootstrap c to the decryptor a, which decrypts
 * one table cell on first use and caches the result. The static initializer must size both string
 * tables before initStrings6 fills the encrypted one, and all of this has to finish before any
 * link method runs.
 */
package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.StringDecoder14;
import com.prisarel.antibot.CipherStringsD;
import com.prisarel.antibot.ErrorStrings;
import com.prisarel.antibot.StringDecoder12;
import com.prisarel.antibot.ChunkStringDecoder;
import com.prisarel.antibot.StringDecoderD;
import com.prisarel.antibot.ButtonStrings;
import com.prisarel.antibot.LookupStrings;
import com.prisarel.antibot.MessageDecoder2;
import com.prisarel.antibot.StringDecryptorD;
import com.prisarel.antibot.ChatStringDecoder;
import com.prisarel.antibot.CipherErrorTextDecoder;
import com.prisarel.antibot.ArrayTextDecoder;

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
 * List node whose elements share one type id; it is Iterable, so callers can loop over the
 * elements directly.
 */
public class ListTag extends NbtTag implements Iterable<NbtTag> {
    /**
     * Start index for the skipPayload loop; the rotation in the static block works out to zero.
     */
    private static int readStart;

    private static int encodedStringCount;

    private static long mapKeyA;

    private static int errorPrefixFlag;

    private static int stringCacheSize;

    private static long nameKey;

    private static long emptyMask;

    private static long mapKeyB;

    private static int initialHash;

    private static int typeId;

    private static int separatorFlag;

    private static long descKeyC;

    private static int emptyFlag = Integer.reverse(0);

    private static int hashMultiplier;

    private static int listFlag;

    private static long separatorMask;

    private static long descKeyB;

    private static int readStartMap;

    private static int nameMask;

    private static long keySeed;

    private static int descKeyA;

    private static long errorPrefixKey;

    /**
     * Backing elements. The constructor copies its argument, so later changes to the caller's list
     * do not show here, but this list itself is public and mutable.
     */
    public final List<NbtTag> tags;

    private static int equalsWhenSame;

    private static int readStartTags;

    private static long emptyKey = Long.reverse(1867708039510617745L);

    private static long separatorKey;

    private static int nameFlags;

    /**
     * Base64 ciphertexts, one per string cell, filled by initStrings6 and read by a.
     */
    private static String[] encodedStrings4;

    private static int equalsWhenOther;

    /**
     * Plain-text cache that runs parallel to encodedStrings4; a null slot means that cell has not
     * been decrypted yet.
     */
    private static String[] decodedStrings5;

    private static int mapKeyFlag;

    /**
     * Type id shared by the elements; write emits it as the list header and getTypeId returns it.
     */
    public final int ctorArgCount;

    static {
        // The int and long pairs set here are later passed to the link methods as a cell index and
        // a key, so an altered value decrypts a different cell or uses a different key.
        emptyMask = Long.reverse(1008806316530991104L);
        readStartTags = Integer.reverse(0);
        errorPrefixFlag = Integer.reverse(Integer.MIN_VALUE);
        errorPrefixKey = Long.reverse(1723592851434761873L);
        readStartMap = Integer.reverse(0);
        mapKeyFlag = Integer.reverse(1073741824);
        mapKeyA = Long.reverse(1867708039510617745L);
        mapKeyB = Long.reverse(1008806316530991104L);
        readStart = (0 >>> 64 | 0 << -64) & ~0;
        descKeyA = Integer.reverse(-1073741824);
        descKeyB = Long.reverse(1867708039510617745L);
        descKeyC = Long.reverse(1008806316530991104L);
        separatorFlag = Integer.reverse(536870912);
        separatorKey = Long.reverse(1867708039510617745L);
        separatorMask = Long.reverse(1008806316530991104L);
        nameFlags = Integer.reverse(-1610612736);
        nameMask = (-1 >>> 37 | -1 << -37) & ~0;
        nameKey = Long.reverse(1723592851434761873L);
        typeId = Integer.reverse(-1879048192);
        listFlag = Integer.reverse(Integer.MIN_VALUE);
        // equalsWhenSame works out to one and equalsWhenOther to zero, so equals is true for the
        // same instance and false for a non-list.
        equalsWhenSame = Integer.reverse(Integer.MIN_VALUE);
        equalsWhenOther = Integer.reverse(0);
        initialHash = Integer.reverse(0);
        // Shifting right by 31 and left by minus 31 (taken modulo 32 as one) rotates the constant
        // left by one bit, which gives 31, the multiplier hashCode uses.
        hashMultiplier = -2147483633 >>> 31 | -2147483633 << ~31 + 1;
        // Both tables get six slots: bit-reversing this constant gives 6, and rotating 12 right by
        // one bit (97 modulo 32) also gives 6.
        stringCacheSize = Integer.reverse(1610612736);
        encodedStringCount = (12 >>> 97 | 12 << -97) & ~0;
        decodedStrings5 = new String[stringCacheSize];
        encodedStrings4 = new String[encodedStringCount];
        // Runs last, so both tables already exist when encrypted entries are stored.
        initStrings6();
    }

    /**
     * type is the element type id; read passes an empty list here and then appends the elements.
     */
    public ListTag(int type, List<? extends NbtTag> list) {
        this.ctorArgCount = type;
        this.tags = new ArrayList<>(list);
    }

    /**
     * Advances past a list payload without building tags: it reads the element type and count,
     * then skips each element by its type. An end type has no payloads. An I/O failure returns
     * quietly and leaves the stream wherever reading stopped.
     */
    static void skipPayload(DataInputStream input) {
        try {
            byte type = input.readByte();
            int size = input.readInt();
            if (type == 0) {
                return;
            }
            for (int i = readStart; i < size; i++) {
                NbtTag.skipPayload(type, input);
            }
        } catch (IOException e) {
            // ignored
        }
    }

    @Override
    public ListTag getEmptyList() {
        return this;
    }

    /**
     * Element type id, not the list's own tag id, which getId gives.
     */
    public int getTypeId() {
        return this.ctorArgCount;
    }

    @Override
    public void set(int index, NbtTag tag) {
        // Replaces in place; an index outside zero to size minus one throws from the backing
        // ArrayList.
        this.tags.set(index, tag);
    }

    /**
     * Builds a ListTag from a stream and returns an UnknownTag instead of throwing on bad input.
     */
    public static NbtTag read(DataInputStream dis) {
        try {
            byte listType = dis.readByte();
            int listLength = dis.readInt();
            // An end element type is accepted only for an empty list. With a positive length it
            // yields an UnknownTag carrying the text of cell zero. With a length of zero or below
            // it falls through and gives an empty list of type zero.
            if (listType == 0) {
                if (listLength > 0)
                    return new UnknownTag(linkEmpty(emptyFlag, emptyKey ^ emptyMask));
            }
            ListTag list = new ListTag(listType, Collections.emptyList());
            // A negative length never enters the loop, so the result is an empty list.
            for (int i = readStartTags; i < listLength; i++) {
                NbtTag tag = NbtTag.readTag(listType, dis);
                list.add(tag);
            }
            return list;
        } catch (IOException e) {
            // An I/O error becomes an UnknownTag whose text is the cell-one prefix followed by the
            // exception message; any tags read before it are dropped.
            return new UnknownTag(linkError(errorPrefixFlag, errorPrefixKey) + e.getMessage());
        }
    }

    @Override
    public void write(DataOutputStream dos) throws IOException {
        // The header is the element type byte and then a four-byte count. Elements follow as bare
        // payloads with no type byte each, which is the layout read expects.
        dos.writeByte(this.getTypeId());
        dos.writeInt(this.size());
        for (NbtTag tag : this.tags) {
            tag.write(dos);
        }
    }

    @Override
    public void appendTo(StringBuilder builder, String indent) {
        // Writes the indent and header, then each child with the indent extended by the separator
        // text from cell four.
        builder.append(indent);
        appendHeader(builder);
        for (EndTag tag : this.tags) {
            tag.appendTo(builder, indent + linkSeparator(separatorFlag, separatorKey ^ separatorMask));
        }
    }

    public String getDescription() {
        // Description text comes from decrypting cell three.
        return linkTypeName(descKeyA, descKeyB ^ descKeyC);
    }

    @Override
    public Iterator<NbtTag> iterator() {
        // Iterator of the backing list, so its remove alters this tag.
        return this.tags.iterator();
    }

    public void add(NbtTag value) {
        // Appends without checking that the tag matches the element type id.
        this.tags.add(value);
    }

    @Override
    public boolean equals(Object obj) {
        // Only the element lists are compared, in order. The element type id is not compared, so
        // two empty lists of different types count as equal.
        return obj == this ? equalsWhenSame != 0
                : (obj instanceof ListTag ? this.tags.equals(((ListTag) obj).tags) : equalsWhenOther != 0);
    }

    @Override
    public int hashCode() {
        // Folds element hashes in order, starting from zero: multiply by 31, then XOR the next
        // hash. For hashes 5 then 7: 0*31^5 gives 5, then 155^7 gives 156. Lists that equals
        // treats as equal get equal results.
        int b = initialHash;
        for (NbtTag tag : this.tags) {
            b = (b * hashMultiplier) ^ tag.hashCode();
        }
        return b;
    }

    @Override
    public String getTagName() {
        // nameMask is all ones after its rotation, so nameFlags passes unchanged as cell five.
        return (linkTagName(nameFlags & nameMask, nameKey));
    }

    @Override
    public EndTag createList(int index) {
        // Returns the stored element at index, not a new list.
        return this.tags.get(index);
    }

    public int size() {
        return this.tags.size();
    }

    public boolean isEmpty() {
        return this.tags.isEmpty();
    }

    @Override
    public int getId() {
        // Evaluates to 9, the list tag id in the NBT format; getTypeId gives the element type
        // instead.
        return typeId;
    }

    @Override
    public String toString() {
        return toTreeString();
    }

    // Bootstrap for the string call sites; binds them to the static decryptor "a".
    private static Object c(MethodHandles.Lookup lookup, String s, MethodType type) {
        // Looks up a static method of this class and adapts it to the requested call-site type, so
        // the link methods can call invokeExact with int and long and get a String. The name s is
        // used only in the failure message.
        try {
            return new MutableCallSite(lookup.findStatic(ListTag.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(CipherErrorTextDecoder.decipher("\u04bb\u04dd\u04df\u04bf\u04e3\u0502\u04fa\u0510\u04fc\u04cb\u0509\u04ff\u050d\u0507\u04d0\u04f5\u0517\u0516\u050e\u0514\u050e\u04e3",
                    (byte) 74, 67), ListTag.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // A lookup failure is rethrown unchecked, with the call name and type appended to the
            // message.
            throw new RuntimeException(StringDecoder12.decipher("\u04f6\u0503\u0502\u04c5\u0505\u0501\u04fc\u0505\u0510\u04ff\u04cc\u04ff\u050d\u0514\u050a\u0504\u0512\u0518\u04d4\u0509\u0508\u0518\u051d\u050d\u0513\u050d\u04dc\u051c\u0511\u0524\u04e0\u085a\u086c\u0866\u086e\u087e\u0871\u0881\u084c\u086d\u04f5",
                    (byte) 74, 67) + s + ButtonStrings.unscramble("\u04cd", (byte) 74, 68)
                    + type.toString(), e);
        }
    }

    /**
     * Rethrows any throwable, checked or not, without wrapping it. The cast to T is erased at
     * runtime, and the return type lets callers write throw sneakyThrow(...).
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Lazy link for the cell-zero text. The first caller builds and stores the call site, or
     * stores the LinkageError, so later calls fail the same way.
     */
    private static String linkEmpty(int flags, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                // The name argument reaches c only for its error text; siteType fixes the
                // String(int, long) shape that invokeExact needs.
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs exactly the static types int, long and String; changing a
            // parameter or the cast throws WrongMethodTypeException.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(flags, key);
        } catch (Throwable thrown) {
            // Checked exceptions from the decryptor, such as key or padding errors, propagate
            // unchecked.
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Caches the handle to c in linkage slot one, which every link method shares.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1,
                        MethodHandles.lookup().findStatic(ListTag.class, "c", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                // Reflective failures become the matching LinkageError, so get can rethrow the
                // stored failure.
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // Matches the parameters of c: lookup, name and requested type.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType siteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String linkError(int flags, long key) {
        // Uses linkage slot two, but passes errorPrefixFlag as the decryption cell, so the slot
        // index and the string cell differ.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(flags, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String linkSeparator(int flags, long key) {
        // Same lazy pattern as linkEmpty, kept in linkage slot three.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(flags, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String linkTypeName(int flags, long key) {
        // Same lazy pattern, kept in linkage slot four.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(flags, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String linkTagName(int flags, long key) {
        // Same lazy pattern, kept in linkage slot five.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(flags, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String linkKey(int flags, long key) {
        // Same lazy pattern, kept in linkage slot six; readInto uses it for the key separator.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(flags, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Write-once holder for either a linked value or the error that linking raised, kept in a
     * seven-slot table indexed by call site.
     */
    private static final class CallSiteLinkage {

        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(7);

        final Object value;

        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int index, Object value, LinkageError error) {
            // compareAndSet lets only the first of racing threads store its entry. Every caller
            // then returns the stored entry, so all of them share one call site.
            cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
            return cells.get(index);
        }

        Object get() {
            if (error != null) {
                // The stored error is thrown on every call, so a failed link is never retried.
                throw error;
            }
            return value;
        }

        /**
         * Runs the bootstrap, checks that it returned a CallSite and that the target type equals
         * the expected type in args[2]. Errors pass through; other throwables are wrapped in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle creator, Object... args) {
            try {
                Object o = creator.invokeWithArguments(args);
                if (!(o instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) o).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return o;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Requires a handle with at least two parameters whose first is a Lookup. It runs the
         * handle and passes the result through an identity handle for the class in args[2], which
         * checks the type.
         */
        static Object constant(MethodHandle creator, Object... args) {
            try {
                if (creator.type().parameterCount() < 2 || creator.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(creator.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Maps a reflective exception to the LinkageError the JVM raises for the same failure and
         * keeps the original cause. A cause that is already a LinkageError is returned as it is.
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
            l.initCause(e.getCause() == null ? e : e.getCause());
            return l;
        }

        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }

    /**
     * Decrypts string cell on first use and caches it; the token is the key a link method passes
     * in.
     */
    private static String a(int cell, long token)
            throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Mixes the token with fixed constants into the 64-bit key material q.
        long q = token ^ 0x70L ^ 0x6ebad8458de5b101L;
        if (decodedStrings5[cell] == null) {
            Cipher c;
            SecretKeyFactory f;
            try {
                c = Cipher.getInstance(new String(new byte[]{(byte) (7 + 61), (byte) (64 + 5), (byte) (14 + 69),
                        (byte) (11 + 36), (byte) (32 + 35), 66, (byte) (15 + 52), (byte) (42 + 5), (byte) (18 + 62),
                        (byte) (52 + 23), (byte) (58 + 9), (byte) (11 + 72), 53, (byte) (15 + 65), (byte) (73 + 24),
                        (byte) (17 + 83), (byte) (83 + 17), (byte) (76 + 29), (byte) (53 + 57), (byte) (65 + 38)},
                        StandardCharsets.UTF_8));
                f = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, (byte) (11 + 72)}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoderD.decode(
                        "\u01de\u01eb\u01ea\u01ad\u01ed\u01e9\u01e4\u01ed\u01f8\u01e7\u01b4\u01e7\u01f5\u01fc\u01f2\u01ec\u01fa\u0200\u01bc\u01f1\u01f0\u0200\u0205\u01f5\u01fb\u01f5\u01c4\u0204\u01f9\u020c\u01c8\u0542\u0554\u054e\u0556\u0566\u0559\u0569\u0534\u0555",
                        (byte) 126,
                        65));
            }
            // Splits q into eight bytes, most significant first. Shifting left by i*8 and then
            // unsigned right by 56 isolates byte i, so byte 0 holds bits 63 to 56 and byte 7 holds
            // bits 7 to 0.
            byte[] k = new byte[8];
            k[0] = (byte) (q >>> 56);
            for (int i = 1; i < 8; i++) {
                k[i] = (byte) (q << i * 8 >>> 56);
            }
            // Decrypts with the derived key and an eight-byte IV of zeros.
            c.init(Cipher.DECRYPT_MODE, f.generateSecret(new DESKeySpec(k)), new IvParameterSpec(new byte[8]));
            // The table entry is Base64 text, and its decrypted bytes are read as UTF-8.
            decodedStrings5[cell] = new String(c.doFinal(Base64.getDecoder().decode(encodedStrings4[cell])), StandardCharsets.UTF_8);
        }
        return decodedStrings5[cell];
    }

    /**
     * Flattens list elements into nodes under keys built from keyPrefix, the cell-two separator
     * and the element index. For example, element 3 under prefix p gets the key p, then the
     * separator, then 3.
     */
    static Map<String, EndTag> readInto(DataInputStream in, String keyPrefix, Map<String, EndTag> nodes, Set<String> depth, Set<String> captcha) {
        try {
            byte listType = in.readByte();
            int listLength = in.readInt();
            // An end type with a positive length returns nodes untouched, without reading anything
            // more.
            if (listType == 0) {
                if (listLength > 0) {
                    return nodes;
                }
            }
            for (int index = readStartMap; index < listLength; index++) {
                // When readEntry does not accept an element, the element is skipped here so the
                // stream stays aligned for the next one.
                if (!CaptchaElement.readEntry(in, nodes, depth, captcha, listType, keyPrefix + linkKey(mapKeyFlag, mapKeyA ^ mapKeyB) + index)) {
                    NbtTag.skipPayload(listType, in);
                } else if (depth.isEmpty()) {
                    return nodes;
                }
            }
            return nodes;
        } catch (IOException e) {
            // On I/O failure, the entries added so far are kept and returned.
            return nodes;
        }
    }

    @Override
    public boolean hasFlagT() {
        // listFlag works out to one, so this returns true.
        return listFlag != 0;
    }

    // Fills the table of encrypted strings that the decryptor reads from.
    private static void initStrings6() {
        try {
            // Seeds the same key derivation that a uses, then builds a decryptor in the same way.
            keySeed = -8541123976444323944L;
            long q = keySeed ^ 0x6ebad8458de5b101L;
            Cipher c = Cipher.getInstance(new String(new byte[]{68, (byte) (7 + 62), (byte) (43 + 40),
                    (byte) (29 + 18), (byte) (11 + 56), 66, (byte) (12 + 55), (byte) (21 + 26), (byte) (4 + 76),
                    (byte) (66 + 9), (byte) (51 + 16), (byte) (38 + 45), (byte) (51 + 2), (byte) (20 + 60),
                    (byte) (61 + 36), (byte) (93 + 7), (byte) (5 + 95), (byte) (91 + 14), (byte) (17 + 93),
                    (byte) (15 + 88)}, StandardCharsets.UTF_8));
            SecretKeyFactory f = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (8 + 60), 69, 83},
                    StandardCharsets.UTF_8));
            byte[] k = new byte[8];
            k[0] = (byte) (q >>> 56);
            for (int i = 1; i < 8; i++) {
                k[i] = (byte) (q << i * 8 >>> 56);
            }
            c.init(Cipher.DECRYPT_MODE, f.generateSecret(new DESKeySpec(k)), new IvParameterSpec(new byte[8]));
            for (int index = 0, max = 1; index < max; index++) {
                switch (index) {
                    case 0:
                        // Each entry is first unscrambled by a helper class, and the result is the
                        // Base64 text that a later decrypts.
                        encodedStrings4[0] = CipherStringsD.decrypt("\u016a\u0197\u0190\u0166\u016c\u0173\u016e\u018e\u018c\u0195\u018d\u0177\u0166\u0198\u017b\u0195\u0160\u0184\u019a\u018a\u01a1\u0198\u01ad\u016e\u018c\u0193\u0183\u018a\u01a9\u016e\u01b1\u01b8\u018f\u0188\u018a\u0189\u01b2\u01ae\u0178\u01b3\u01ac\u017f\u01b2\u0189",
                                (byte) 81, 66);
                        encodedStrings4[1] = LookupStrings.decrypt("\u0154\u0157\u0186\u0156\u0158\u0172\u01a1\u017c\u018f\u0172\u018f\u0180\u0166\u019c\u0187\u0191\u018a\u016b\u019c\u016a\u0188\u018b\u0183\u018b\u0188\u01a7\u017c\u0192\u0181\u016d\u0185\u01b6\u01a2\u0184\u01ad\u01b3\u01b7\u018f\u019d\u0193\u017c\u018e\u019c\u017e\u0183\u0183\u01a9\u017f\u01a7\u01bb\u0184\u01c4\u01c5\u01cd\u0194\u0195",
                                (byte) 81, 66);
                        encodedStrings4[2] = StringDecryptorD.unscramble("\u04f5\u050c\u04df\u04ec\u04dc\u0514\u04e5\u0519\u0503\u052b\u04e2\u04f0",
                                (byte) 81, 68);
                        encodedStrings4[3] = ChatStringDecoder.reveal("\u0562\u057f\u057e\u0558\u0542\u0586\u058a\u055d\u0568\u0570\u0590\u0569\u0586\u0585\u0571\u0560\u0580\u0597\u0581\u059a\u056c\u0573\u0560\u0561",
                                (byte) 81, 70);
                        encodedStrings4[4] = ChunkStringDecoder.reveal("\u055d\u0544\u0548\u0575\u057c\u0581\u0565\u0576\u0579\u0558\u0570\u0555",
                                (byte) 81, 70);
                        encodedStrings4[5] = StringDecoder14.decrypt("\u0176\u0193\u0192\u016c\u0156\u019a\u019e\u0171\u017c\u0184\u01a4\u017d\u019a\u0199\u0185\u0174\u0194\u01ab\u0195\u01ae\u0180\u0187\u0174\u0175",
                                (byte) 81, 66);
                        break;
                    case 1:
                        encodedStrings4[0] = LookupStrings.decipher("\u04f1\u051e\u0517\u04ed\u04f3\u04fa\u04f5\u0515\u0513\u051c\u0514\u04fe\u04ed\u051f\u0502\u051c\u04e7\u050b\u0521\u0511\u0528\u051f\u0534\u04f5\u0513\u051a\u050a\u0511\u0530\u04f5\u0538\u053f\u0532\u0536\u053d\u0523\u053c\u0527\u0544\u051c\u0537\u0520\u050b\u0540\u0528\u0537\u054b\u051b\u0525\u0523\u053e\u054d\u0543\u0554\u051b\u051c",
                                (byte) 81, 67);
                        encodedStrings4[1] = ButtonStrings.reveal("\u0540\u0543\u0572\u0542\u0544\u055e\u058d\u0568\u057b\u055e\u057b\u056c\u0552\u0588\u0573\u057d\u0576\u0557\u0588\u0556\u0574\u0577\u056f\u0577\u0574\u0593\u0568\u057e\u056d\u0559\u0571\u05a2\u058e\u0570\u0599\u059f\u05a3\u057b\u0589\u057f\u0568\u057a\u0589\u05a6\u0586\u056d\u05a6\u0592\u0574\u0588\u05a5\u05b2\u05ba\u05b9\u0580\u0581",
                                (byte) 81, 70);
                        encodedStrings4[2] = StringDecoder12.decipher("\u04de\u051e\u04e3\u04e1\u04f3\u050f\u0514\u0510\u04fc\u04e8\u04f3\u04f0",
                                (byte) 81, 67);
                        encodedStrings4[3] = ErrorStrings.decrypt("\u0176\u0193\u0192\u016c\u0156\u019a\u019e\u0171\u017c\u0184\u01a3\u0186\u019e\u0181\u0188\u015b\u0179\u0164\u01ad\u01a0\u01a6\u0177\u0174\u0175",
                                (byte) 81, 66);
                        encodedStrings4[4] = StringDecryptorD.unmask("\u0542\u0570\u053f\u0543\u056b\u0558\u0558\u056a\u055a\u056b\u0586\u0555",
                                (byte) 81, 69);
                        encodedStrings4[5] = StringDecoderD.decrypt("\u0176\u0193\u0192\u016c\u0156\u019a\u019e\u0171\u017c\u0184\u01a3\u016d\u019b\u0177\u0188\u0199\u0181\u0197\u0169\u0196\u019a\u019d\u0174\u0175",
                                (byte) 81, 66);
                        break;
                    case 2:
                        encodedStrings4[0] = MessageDecoder2.decrypt("\u0189\u0154\u017c\u0172\u0177\u0193\u0192\u019f\u015a\u0192\u0190\u015c\u0182\u01a3\u017f\u0161\u0199\u01ac\u0168\u01a3\u018a\u0177\u0174\u0175",
                                (byte) 81, 66);
                        break;
                    case 4:
                        encodedStrings4[0] = ArrayTextDecoder.decipher("\u0522\u0510\u050d\u0515\u0512\u0525\u0513\u04f7\u0527\u04dc\u051c\u04fc\u0523\u0503\u051e\u0505\u051d\u0530\u051c\u04ee\u0502\u050e\u04fb\u04fc",
                                (byte) 81, 67);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Rethrows without wrapping. A checked or runtime exception that leaves the static
            // initializer surfaces as ExceptionInInitializerError, and the class then fails to
            // initialize.
            throw sneakyThrow(thrown);
        }
    }
}
