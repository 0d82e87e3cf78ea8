/*
 * Holds a list tag as a type code plus an ordered, mutable list of child NbtTag elements, and
 * moves it to and from a stream laid out as one type byte, one int count and that many payloads.
 * readList builds a ListTag from that layout, readTags skips it, readNamedTags hands each element
 * to NbtTagReader under an indexed path, and write emits the same layout back. Text such as names,
 * path separators and error messages comes from decodeString0 to decodeString5, each of which
 * links a call site once through bootstrap to the decryptor a, which decrypts a Base64 slot of
 * encryptedStrings and caches it in decryptedStrings. The static initializer must finish first,
 * since it sets the slot indexes and keys and fills encryptedStrings.
 */
package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.StringDecoder;
import com.prisarel.antibot.StringDecoder2;
import com.prisarel.antibot.StringDecoderA2;
import com.prisarel.antibot.StringDecoderB2;
import com.prisarel.antibot.CipherErrorDecoder;
import com.prisarel.antibot.StringDecoderG;
import com.prisarel.antibot.StringDecoderB3;
import com.prisarel.antibot.ByteStringDecoder2;
import com.prisarel.antibot.StringDecoderJ;
import com.prisarel.antibot.DescriptorDecoder2;
import com.prisarel.antibot.ErrorMessageDecoder;
import com.prisarel.antibot.StringDecoderE;
import com.prisarel.antibot.StringDecoder42;
import com.prisarel.antibot.StringDecoder11;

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

public class ListTag extends NbtTag implements Iterable<NbtTag> {

    /**
     * Cache of decrypted text, indexed by the same slot numbers as encryptedStrings; a null entry
     * means that slot has not been decrypted yet.
     */
    private static String[] decryptedStrings;
    /**
     * Base64 ciphertext per slot, filled by initStrings after the static initializer allocates the
     * array.
     */
    private static String[] encryptedStrings;

    /**
     * Throws any Throwable, checked or not, without declaring it, because the cast to T is erased;
     * the RuntimeException return type only lets callers write throw sneakyThrow(t) so the
     * compiler sees the branch end.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }

    private static long keyA;
    private static long keyB;
    private static long keyC;
    private static long keyD;
    private static long keyE;
    private static long keyF;
    private static long keyG;
    private static long keyH;
    private static long keyI;
    private static int emptyMarker = 0;
    private static int loopStart;
    private static int maxCount;
    private static int startIndex;
    private static int startCounter;
    private static int seedHigh;
    private static int typeMask;
    private static int typeNameMask;
    private static int maskB;
    private static int typeBits;
    private static int cacheSize6;
    private static int elementType;
    private static int nonEmptyFlag;
    private static int selfEqualFlag;
    private static int nonListEqualFlag;
    private static int hashSeed;
    private static int hashMultiplier;
    private static int fieldCount;
    private static long cipherKey;

    private static void initStrings() {
        try {
            cipherKey = -1511952025974510091L;
            // The DES key bytes come from this long XORed with the same constant that a XORs into
            // its key argument.
            long key = cipherKey ^ 0x142fff92a2aa43b0L;
            Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            SecretKeyFactory skf = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            byte[] arrayOfByte = new byte[8];
            // Splits the long into 8 bytes, most significant first: byte j is (key << 8j) >>> 56,
            // so 0x0102030405060708 gives bytes 1 through 8.
            arrayOfByte[0] = (byte)(int)(key >>> 56L);
            for (int j = 1; j < 8; j++)
                arrayOfByte[j] = (byte)(int)(key << j * 8 >>> 56L);
            // Mode 2 is Cipher.DECRYPT_MODE, used with an all-zero 8-byte IV.
            cipher.init(2, skf.generateSecret(new DESKeySpec(arrayOfByte)), new IvParameterSpec(new byte[8]));
            int a = 1;
            for (int b = 0; b < a; b++) {
                switch (b) {
                    case 0:
                        // Writes slots 0 to 5, so encryptedStrings must already hold at least six
                        // slots when this runs.
                        encryptedStrings[0] = StringDecoder42.encryptedData("", (byte)85, 69);
                        encryptedStrings[1] = StringDecoder.encryptedData("", (byte)85, 70);
                        encryptedStrings[2] = StringDecoderE.encryptedData("", (byte)85, 70);
                        encryptedStrings[3] = ByteStringDecoder2.encryptedData("", (byte)85, 65);
                        encryptedStrings[4] = DescriptorDecoder2.encryptedData("", (byte)85, 65);
                        encryptedStrings[5] = CipherErrorDecoder.encryptedData("", (byte)85, 69);
                        continue;
                    case 1:
                        encryptedStrings[0] = StringDecoderG.encryptedAltData("", (byte)85, 70);
                        encryptedStrings[1] = StringDecoderA2.encryptedAltData("", (byte)85, 66);
                        encryptedStrings[2] = StringDecoderB2.encryptedAltData("", (byte)85, 68);
                        encryptedStrings[3] = StringDecoderE.encryptedAltData("", (byte)85, 65);
                        encryptedStrings[4] = StringDecoderJ.encryptedAltData("", (byte)85, 67);
                        encryptedStrings[5] = StringDecoderB3.encryptedAltData("", (byte)85, 65);
                        continue;
                    case 2:
                        encryptedStrings[0] = StringDecoderJ.encryptedSpareData("", (byte)85, 65);
                        continue;
                    case 4:
                        encryptedStrings[0] = StringDecoder.encryptedSpareData("", (byte)85, 66);
                        continue;
                }
            }
        } catch (Throwable t) {
            // Rethrows any failure unchanged, so a problem here surfaces while ListTag is being
            // initialized.
            throw sneakyThrow(t);
        }
    }

    // Looked up by this name from the bootstrap method.
    private static String a(int stringID, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Both constants are XORed into the caller's key before the DES key bytes are derived; the
        // key only matters on the first call for a slot, since the result is cached.
        key ^= 0x6cL;
        key ^= 0x142fff92a2aa43b0L;
        if (decryptedStrings[stringID] == null) {
            Cipher cipher;
            SecretKeyFactory skf;
            try {
                cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                skf = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Failure to obtain the cipher or key factory becomes an unchecked
                // RuntimeException with a decoded message.
                throw new RuntimeException(StringDecoder2.cipherFailureMessage("", (byte)76, 70));
            }
            byte[] arrayOfByte = new byte[8];
            arrayOfByte[0] = (byte)(int)(key >>> 56L);
            for (int j = 1; j < 8; j++)
                arrayOfByte[j] = (byte)(int)(key << j * 8 >>> 56L);
            cipher.init(2, skf.generateSecret(new DESKeySpec(arrayOfByte)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the slot's ciphertext, decrypts it and reads the plaintext as UTF-8.
            decryptedStrings[stringID] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[stringID])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[stringID];
    }

    /**
     * Element type code taken from the stream's leading byte and written back by write; unlike
     * getId it varies per instance.
     */
    public final int codeT;
    public final List<NbtTag> items;

    public ListTag(int codeT, List<? extends NbtTag> items) {
        this.codeT = codeT;
        // Copies the given elements into a new ArrayList, so later add and set calls change this
        // tag's own list, not the caller's collection.
        this.items = new ArrayList<>(items);
    }

    @Override
    public NbtTag2 fromIndex(int index) {
        // Throws IndexOutOfBoundsException for an index outside 0 to size() - 1, as List.get does.
        return items.get(index);
    }

    @Override
    public boolean isHidden() {
        // nonEmptyFlag is Integer.reverse(Integer.MIN_VALUE), which is 1, so this returns true for
        // every ListTag whatever its contents.
        return nonEmptyFlag != 0;
    }

    public int size() {
        return this.items.size();
    }

    public boolean isEmpty() {
        return this.items.isEmpty();
    }

    @Override
    public int hashCode() {
        // hashSeed is 0 and hashMultiplier is Integer.reverse(0xF8000000), which is 31, so
        // elements fold as i = i * 31 ^ hash; element hashes 5 then 7 give 5, then 155 ^ 7 = 156,
        // and an empty list hashes to 0. Order matters and codeT is ignored, as in equals.
        int i = hashSeed;
        for (NbtTag tag : this.items)
            i = i * hashMultiplier ^ tag.hashCode();
        return i;
    }

    @Override
    public boolean equals(Object obj) {
        // selfEqualFlag is 1, so the same object is equal; nonListEqualFlag is 0, so any
        // non-ListTag, null included, is unequal.
        if (obj == this)
            return (selfEqualFlag != 0);
        if (!(obj instanceof ListTag))
            return (nonListEqualFlag != 0);
        ListTag listTag = (ListTag)obj;
        // Compares only the element lists in order; lists with different codeT but equal elements
        // are equal.
        return this.items.equals(listTag.items);
    }

    @Override
    public ListTag getEmptyList() {
        // Returns this same instance, so changes made through the result change this tag.
        return this;
    }

    public void add(NbtTag tag) {
        this.items.add(tag);
    }

    @Override
    public int getId() {
        // elementType is Integer.reverse(0x90000000), which is 9, the same for every instance;
        // getType gives the per-instance code.
        return elementType;
    }

    @Override
    public void set(int index, NbtTag tag) {
        this.items.set(index, tag);
    }

    /**
     * Finds a static ListTag method by name and a descriptor from StringDecoder11, adapts it with
     * asType to the requested call type and wraps it in a MutableCallSite; any failure becomes a
     * RuntimeException naming the requested name and type.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup
                    .findStatic(ListTag.class, new String(new byte[] { 97 }, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoder11.methodDescriptor("", (byte)72, 65), ListTag.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            throw new RuntimeException(StringDecoderJ.bootstrapFailurePrefix("", (byte)72, 66) + name + ErrorMessageDecoder.bootstrapFailureSeparator("", (byte)72, 67) + type
                    .toString(), e);
        }
    }

    @Override
    public String getName() {
        // typeBits is Integer.reverse(0xA0000000), which is 5, so the name comes from string slot
        // 5.
        return decodeString5(typeBits, keyD);
    }

    @Override
    public void write(DataOutputStream stream) throws IOException {
        // Order is element type byte, element count as an int, then each element's own output in
        // list order; readList expects this same order.
        stream.writeByte(getType());
        stream.writeInt(size());
        for (NbtTag tag : this.items)
            tag.write(stream);
    }

    @Override
    public void appendTo(StringBuilder builder, String prefix) {
        builder.append(prefix);
        appendTo(builder);
        for (NbtTag2 tag : this.items)
            tag.appendTo(builder, prefix + decodeString1(maskB, keyI ^ keyH));
    }

    public int getType() {
        return this.codeT;
    }

    public String getTypeName() {
        // Integer.reverse(-1) stays -1, so typeMask & typeNameMask is 3 & -1 = 3 and the type name
        // comes from slot 3.
        return decodeString2(typeMask & typeNameMask, keyC);
    }

    @Override
    public Iterator<NbtTag> iterator() {
        return this.items.iterator();
    }

    @Override
    public String toString() {
        return asString();
    }

    static void readTags(DataInputStream in) {
        try {
            byte type = in.readByte();
            int size = in.readInt();
            // A type of 0 ends the list at once, whatever the count, with no payload read.
            if (type == 0)
                return;
            // startCounter is 0, so exactly size payloads are skipped; a zero or negative count
            // skips none.
            for (int i = startCounter; i < size; i++)
                NbtTag.skipPayload(type, in);
        } catch (IOException e) {}
    }

    /**
     * Each element goes to NbtTagReader.readEntry under path, the decoded slot 2 separator and the
     * index, so index 3 gives path + separator + "3"; the same tags map is returned.
     */
    static Map<String, NbtTag2> readNamedTags(DataInputStream in, String path, Map<String, NbtTag2> tags, Set<String> names, Set<String> handled) {
        try {
            byte type = in.readByte();
            int size = in.readInt();
            // A type of 0 with a positive count returns tags unchanged without reading elements;
            // with a zero count the loop simply runs no times.
            if (type == 0 && size > 0)
                return tags;
            for (int i = startIndex; i < size; i++) {
                String index = path + decodeString0(seedHigh, keyB ^ keyG) + i;
                if (NbtTagReader.readEntry(in, tags, names, handled, type, index)) {
                    // When readEntry accepts an element and no names remain wanted, the rest of
                    // the list is left unread.
                    if (names.isEmpty())
                        return tags;
                    continue;
                }
                // Elements readEntry did not accept still have their payload consumed here, so the
                // next element starts at the right byte.
                NbtTag.skipPayload(type, in);
            }
        } catch (IOException e) {}
        // After a read failure, entries added before it stay in tags.
        return tags;
    }

    public static NbtTag readList(DataInputStream in) {
        try {
            // This local shadows the static elementType field; it holds the stream's type byte and
            // becomes the new list's codeT.
            byte elementType = in.readByte();
            int size = in.readInt();
            if (elementType == 0 && size > 0)
                return new EncodedStrings(decodeString3(emptyMarker, keyA));
            ListTag list = new ListTag(elementType, Collections.emptyList());
            // loopStart is 0, so exactly size elements are read through NbtTag.readTag; a negative
            // count gives an empty list.
            for (int i = loopStart; i < size; i++)
                list.add(NbtTag.readTag(elementType, in));
            return list;
        } catch (IOException e) {
            // On IOException the result is an EncodedStrings holding the slot 1 text followed by
            // the exception message, so callers cannot assume a ListTag comes back.
            return new EncodedStrings(decodeString4(maxCount, keyF ^ keyE) + e.getMessage());
        }
    }

    static {
        // Every slot index, key and array size must be set before initStrings runs at the end;
        // each key is stored bit-reversed and restored with Long.reverse.
        keyA = -7370463526282977065L;
        keyA = Long.reverse(keyA);
        loopStart = 0;
        maxCount = 1;
        keyF = -5785196457448562473L;
        keyF = Long.reverse(keyF);
        keyE = 3891110078048108544L;
        keyE = Long.reverse(keyE);
        startIndex = 0;
        seedHigh = 2;
        keyB = -5785196457448562473L;
        keyB = Long.reverse(keyB);
        keyG = 3891110078048108544L;
        keyG = Long.reverse(keyG);
        startCounter = 0;
        typeMask = 3;
        typeNameMask = -1;
        typeNameMask = Integer.reverse(typeNameMask);
        keyC = -7370463526282977065L;
        keyC = Long.reverse(keyC);
        maskB = 4;
        keyI = -5785196457448562473L;
        keyI = Long.reverse(keyI);
        keyH = 3891110078048108544L;
        keyH = Long.reverse(keyH);
        typeBits = -1610612736;
        typeBits = Integer.reverse(typeBits);
        keyD = -7370463526282977065L;
        keyD = Long.reverse(keyD);
        elementType = -1879048192;
        elementType = Integer.reverse(elementType);
        nonEmptyFlag = Integer.MIN_VALUE;
        nonEmptyFlag = Integer.reverse(nonEmptyFlag);
        selfEqualFlag = Integer.MIN_VALUE;
        selfEqualFlag = Integer.reverse(selfEqualFlag);
        nonListEqualFlag = 0;
        nonListEqualFlag = Integer.reverse(nonListEqualFlag);
        hashSeed = 0;
        hashSeed = Integer.reverse(hashSeed);
        hashMultiplier = -134217728;
        hashMultiplier = Integer.reverse(hashMultiplier);
        // fieldCount and cacheSize6 are both Integer.reverse(0x60000000), which is 6, giving six
        // slots in each cache for slots 0 to 5.
        fieldCount = 1610612736;
        fieldCount = Integer.reverse(fieldCount);
        cacheSize6 = 1610612736;
        cacheSize6 = Integer.reverse(cacheSize6);
        decryptedStrings = new String[fieldCount];
        encryptedStrings = new String[cacheSize6];
        // Must come last, because it writes into encryptedStrings allocated just above.
        initStrings();
    }

    /**
     * Keeps one-time link results in seven cells: cell 1 holds the bootstrap handle, cells 0 and 2
     * to 6 hold the call sites of decodeString0 to decodeString5. A failure is stored too, so
     * later calls rethrow the same error instead of linking again.
     */
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);

        final Object value;

        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int i, Object value, LinkageError error) {
            // compareAndSet keeps whatever was stored first, so racing threads all get the same
            // cell contents back even when their own result is dropped.
            cells.compareAndSet(i, null, new Linkage(value, error));
            return cells.get(i);
        }

        Object get() {
            if (this.error != null)
                throw this.error;
            return this.value;
        }

        /**
         * Calls the bootstrap with lookup, name and type, then requires a CallSite whose target
         * type equals the requested type in args[2]; Errors pass through and other throwables
         * become BootstrapMethodError.
         */
        static Object site(MethodHandle bsm, Object... args) {
            try {
                Object o = bsm.invokeWithArguments(args);
                if (!(o instanceof CallSite))
                    throw new ClassCastException();
                if (!((CallSite)o).getTarget().type().equals(args[2]))
                    throw new WrongMethodTypeException();
                return o;
            } catch (Error er) {
                throw er;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Requires a bootstrap taking at least two parameters with a Lookup first, then casts its
         * result to the class in args[2] through an identity handle, so a wrong result type ends
         * in BootstrapMethodError.
         */
        static Object constant(MethodHandle bsm, Object... args) {
            try {
                if (bsm.type().parameterCount() < 2 ||
                        bsm.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>)args[2])
                        .invoke(bsm.invokeWithArguments(args));
            } catch (Error er) {
                throw er;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Maps IllegalAccessException to IllegalAccessError, NoSuchMethodException to
         * NoSuchMethodError, NoSuchFieldException to NoSuchFieldError and anything else to
         * IncompatibleClassChangeError; a cause already a LinkageError is returned as is.
         */
        static LinkageError failure(ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError)
                return (LinkageError)ex.getCause();
            LinkageError er = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException)
                er = new IllegalAccessError(ex.getMessage());
            if (ex instanceof NoSuchMethodException)
                er = new NoSuchMethodError(ex.getMessage());
            if (ex instanceof NoSuchFieldException)
                er = new NoSuchFieldError(ex.getMessage());
            // The new error's cause is the exception's own cause when present, else the exception
            // itself.
            er.initCause((ex.getCause() == null) ? ex : ex.getCause());
            return er;
        }

        /**
         * Same unchecked rethrow as sneakyThrow, so checked exceptions from an invoked target pass
         * through unchanged.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }

    private static String decodeString0(int arg0, long arg1) {
        // Links into cell 0 on first use, then invokes the call site's current target; invokeExact
        // needs the (int, long) arguments and the String cast to match stringCallType exactly.
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null)
            try {
                linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringCallType()), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(0, null, e);
            }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null)
            try {
                // Looks up a static ListTag method with bootstrapType's signature; reflective
                // failures are cached as linkage errors through failure.
                linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(ListTag.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linkage = Linkage.keep(1, null, e);
            }
        return (MethodHandle)linkage.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] params = { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(Object.class, params);
    }

    private static MethodType stringCallType() {
        Class<?>[] params = { int.class, long.class };
        return MethodType.methodType(String.class, params);
    }

    private static String decodeString1(int arg0, long arg1) {
        // Same linking and invocation as decodeString0, using cell 2.
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null)
            try {
                linkage = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringCallType()), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(2, null, e);
            }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static String decodeString2(int arg0, long arg1) {
        // Same as decodeString0, using cell 3.
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null)
            try {
                linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringCallType()), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(3, null, e);
            }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static String decodeString3(int arg0, long arg1) {
        // Same as decodeString0, using cell 4.
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null)
            try {
                linkage = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringCallType()), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(4, null, e);
            }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static String decodeString4(int arg0, long arg1) {
        // Same as decodeString0, using cell 5.
        Linkage linkage = Linkage.cells.get(5);
        if (linkage == null)
            try {
                linkage = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringCallType()), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(5, null, e);
            }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static String decodeString5(int arg0, long arg1) {
        // Same as decodeString0, using cell 6.
        Linkage linkage = Linkage.cells.get(6);
        if (linkage == null)
            try {
                linkage = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringCallType()), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(6, null, e);
            }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }
}
