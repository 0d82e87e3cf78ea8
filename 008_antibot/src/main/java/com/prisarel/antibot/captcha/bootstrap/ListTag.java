/*
 * Holds an ordered list of child tags that share one element type byte, and moves it to and from
 * binary streams. readTag and write use the same layout: a type byte, an int count, then the
 * elements in order. skipTag and readEntries walk that layout without building a list. Text used
 * for error tags, entry keys and indentation is not written as literals here. It comes from six
 * link helpers that each bind a call site once, store it in the shared Linkage cells, and call it
 * with an int and a long taken from the static fields. The static initializer must size both
 * string arrays before initStrings fills one of them.
 */
package com.prisarel.antibot.captcha.bootstrap;

import com.prisarel.antibot.StringDecoder2;
import com.prisarel.antibot.StringDecoderC;
import com.prisarel.antibot.StringDecoderB;
import com.prisarel.antibot.DescriptorDecoder;
import com.prisarel.antibot.StringDecoder12;
import com.prisarel.antibot.StringDecoderN;
import com.prisarel.antibot.StringDecoderH;
import com.prisarel.antibot.StringDecoderD;
import com.prisarel.antibot.DecoderZeta;
import com.prisarel.antibot.StringDecryptor7;
import com.prisarel.antibot.StringDecoderB3;
import com.prisarel.antibot.StringDecoderF;
import com.prisarel.antibot.StringDecoderF2;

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

public class ListTag extends NbtTag implements Iterable<NbtTag> {

    /**
     * The type byte shared by the elements. It is written as the first header byte and passed to
     * NbtTag.readTag or skipTag for each element. add and set accept any tag, so keeping the
     * elements of this type is up to the callers.
     */
    public final int elementType;

    /**
     * This is an own ArrayList copy made in the constructor. That lets readTag pass the immutable
     * Collections.emptyList and still append to the list afterwards.
     */
    public final List<NbtTag> tags;

    /**
     * Evaluates to 0. Together with errorInt 1, keyInt 2, titleInt 3, separator 4 and nameInt 5 it
     * forms six distinct ints from 0 to 5, the same range as the six-slot string cache.
     */
    public static int emptyInt = (0 >>> 37 | 0 << ~37 + 1) & ~0;
    /**
     * Each pair of longs is combined by XOR where a link helper is called, so only the pair
     * together gives the long argument.
     */
    public static long emptyLong, emptyLongB;
    public static int readStart;
    public static int errorInt;
    public static long errorLong, errorLongB;
    public static int entryStart;
    public static int keyInt;
    public static long keyLong, keyLongB;
    public static int skipStart;
    public static int titleInt;
    public static long titleLong, titleLongB;
    public static int separator;
    public static long separatorLong;
    public static int nameInt;
    public static long nameLong, nameLongB;
    public static int typeId, flagValue, sameFlag, notInstanceFlag;
    public static int hashSeed, hashMultiplier;
    public static int cacheSize, encodedCount;
    public static long seedLong;
    public static String[] stringCache, encodedStrings4;

    static {
        // The order here matters: the link helpers read these values, and both arrays must exist
        // before initStrings writes into encodedStrings4.
        emptyLong = Long.reverse(-4187865566563065742L);
        emptyLongB = Long.reverse(4899916394579099648L);
        // Zero, the first element index for readTag's loop. skipStart and entryStart also evaluate
        // to 0, so every loop covers indices 0 to size-1.
        readStart = Integer.reverse(0);
        errorInt = Integer.reverse(Integer.MIN_VALUE);
        errorLong = Long.reverse(-4187865566563065742L);
        errorLongB = Long.reverse(4899916394579099648L);
        entryStart = (0 >>> 43 | 0 << -43) & ~0;
        keyInt = Integer.reverse(1073741824);
        keyLong = Long.reverse(-4187865566563065742L);
        keyLongB = Long.reverse(4899916394579099648L);
        skipStart = Integer.reverse(0);
        // Shift distances on an int are taken modulo 32, so this is a rotation. It shifts right by
        // 156 mod 32 = 28 and left by -156 mod 32 = 4. The left shift overflows to 0, and
        // 0x30000000 >>> 28 gives 3.
        titleInt = (805306368 >>> 156 | 805306368 << -156) & ~0;
        titleLong = Long.reverse(-4187865566563065742L);
        titleLongB = Long.reverse(4899916394579099648L);
        separator = 134217728 >>> 153 | 134217728 << -153;
        separatorLong = Long.reverse(-9087781961142165390L);
        nameInt = Integer.reverse(-1610612736);
        nameLong = Long.reverse(-4187865566563065742L);
        nameLongB = Long.reverse(4899916394579099648L);
        // 0x90000000 has bits 31 and 28 set. Integer.reverse moves them to bits 0 and 3, so typeId
        // is 9.
        typeId = Integer.reverse(-1879048192);
        flagValue = Integer.reverse(Integer.MIN_VALUE);
        sameFlag = Integer.reverse(Integer.MIN_VALUE);
        // Evaluates to 0, so equals answers false for any object that is not a ListTag.
        notInstanceFlag = (0 >>> 169 | 0 << -169) & ~0;
        hashSeed = Integer.reverse(0);
        // 520093696 is 0x1F000000. Rotating it right by 216 mod 32 = 24 gives 0x1F, so the hash
        // multiplier is 31.
        hashMultiplier = 520093696 >>> 216 | 520093696 << -216;
        // 0x300000 rotated right by 83 mod 32 = 19 gives 6, and the left shift by 13 overflows to
        // 0. encodedCount is 6 rotated by 0, also 6, so both string arrays have six slots.
        cacheSize = (3145728 >>> 83 | 3145728 << ~83 + 1) & ~0;
        encodedCount = (6 >>> 192 | 6 << -192) & ~0;
        stringCache = new String[cacheSize];
        encodedStrings4 = new String[encodedCount];
        // This must come after both allocations because it writes into encodedStrings4.
        initStrings();
    }

    public int               size                  () { return this.tags.size(); }

    public boolean           isEmpty               () { return this.tags.isEmpty(); }

    @Override
    public CaptchaRenderer   get                   (int index) { return this.tags.get(index); }

    @Override
    public void              set                   (int index, NbtTag tag) { this.tags.set(index, tag); }

    public void              add                   (NbtTag tag) { this.tags.add(tag); }

    @Override
    public Iterator<NbtTag>  iterator              () { return this.tags.iterator(); }

    @Override
    public ListTag           getFontCache          () { return this; }

    public int               getType               () { return this.elementType; }

    @Override
    public boolean           isObfuscatedFlag      () { return flagValue != 0; }

    /**
     * The name is resolved on every call through linkName, which links its call site only on the
     * first call.
     */
    @Override
    public String getTypeName() { return linkName(nameInt, nameLong ^ nameLongB); }

    public String getTitle() { return linkTitle(titleInt, titleLong ^ titleLongB); }

    @Override
    public  int   getTypeId   () { return typeId;   }

    /**
     * The incoming list is copied, so later changes to the caller's list do not reach this tag.
     */
    public ListTag (int elementType, List<? extends NbtTag> tags) {

        super();

        this.elementType = elementType;
        this.tags = new ArrayList<>(tags);

    }

    /**
     * Reads a type byte and an int count, then that many elements of that type. A failure becomes
     * a text tag instead of an exception.
     */
    public static NbtTag readTag(DataInputStream stream) {
        try {
            byte type = stream.readByte();
            int size = stream.readInt();
            // A type-0 header with a positive count gets a text tag instead of a list. A type-0
            // header with count 0 still gives an empty list.
            if (type == 0 && size > 0) {
                return new NbtCaptchaText(linkEmpty(emptyInt, emptyLong ^ emptyLongB));
            }
            ListTag list = new ListTag(type, Collections.emptyList());
            // A negative count runs no iterations and gives an empty list. If one element fails,
            // the catch below discards the elements read so far.
            for (int i = readStart; i < size; ++i) list.add(NbtTag.readTag(type, stream));
            return list;
        } catch (IOException ex) {
            // The linked error text is followed by the IOException message. The stream is left
            // wherever the failed read stopped.
            return new NbtCaptchaText(linkError(errorInt, errorLong ^ errorLongB) + ex.getMessage());
        }
    }

    /**
     * Moves the stream past one list without keeping any element. A type-0 list returns right
     * after its five header bytes.
     */
    public static void skipTag(DataInputStream stream) {
        try {
            byte type = stream.readByte();
            int size = stream.readInt();
            if (type == 0) {
                // end-typed lists carry no elements to skip
                return;
            }
            // An IOException is swallowed, so callers cannot tell a full skip from one that
            // stopped partway.
            for (int i = skipStart; i < size; ++i) NbtTag.skipTag(type, stream);
        } catch (IOException ignore) {
        }
    }

    /**
     * Walks one list and offers each element to CaptchaSerialNode.readEntry under a key built from
     * prefix and index. It stops early once filter is empty and returns the same map it was given.
     */
    public static Map<String, CaptchaRenderer> readEntries(DataInputStream stream, String prefix, Map<String, CaptchaRenderer> map, Set<String> filter, Set<String> visited) {
        try {
            byte type = stream.readByte();
            int size = stream.readInt();
            // The header is consumed but the elements are not, so the stream stays at the first
            // element.
            if (type == 0 && size > 0) {
                // an end-typed list with elements is not read
                return map;
            }

            for (int i = entryStart; i < size; ++i) {
                // The key is prefix, then the linked key text, then the decimal index. For
                // example, the third element uses i = 2 and ends in "2".
                String key = prefix + linkKey(keyInt, keyLong ^ keyLongB) + i;
                if (CaptchaSerialNode.readEntry(stream, map, filter, visited, type, key)) {
                    // stop once nothing is left to look for
                    if (filter.isEmpty()) return map;
                } else {
                    // otherwise skip tag
                    NbtTag.skipTag(type, stream);
                }
            }
            return map;
        } catch (IOException ignore) {
            // Entries added before the failure stay in the map.
            return map;
        }
    }

    @Override
    public String toString() {
        return buildString();
    }

    @Override
    public void appendTo(StringBuilder builder, String indent) {
        builder.append(indent);
        // The list's own line comes first. Each child then gets the current indent plus one linked
        // separator, so nesting depth shows as repeated separators.
        appendToBuffer(builder);
        for (CaptchaRenderer entry : tags) {
            entry.appendTo(builder, indent + linkSeparator(separator, separatorLong));
        }
    }

    @Override
    public void write(DataOutputStream output) throws IOException {
        // The header mirrors readTag: type byte, int count, then each element's own write in list
        // order.
        output.writeByte(getType());
        output.writeInt(size());
        for (NbtTag tag : tags) {
            tag.write(output);
        }
    }

    @Override
    public int hashCode() {
        // Starts at 0 and folds in each element as h * 31 ^ hash. For element hashes 5 and 7:
        // 0*31^5 = 5, then 5*31 = 155, and 155 ^ 7 = 156.
        int h = hashSeed;
        for (NbtTag t : tags) {
            h = h * hashMultiplier ^ t.hashCode();
        }
        return h;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) return sameFlag != 0;
        if (!(obj instanceof ListTag)) return notInstanceFlag != 0;
        ListTag other = (ListTag) obj;
        // elementType is not compared, so two empty lists of different types are equal. Both also
        // hash to 0, which keeps hashCode consistent with equals.
        return tags.equals(other.tags);
    }

    // looked up by name from the bootstrap method
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Mixes the seed with a fixed constant to get a 64-bit key. A filled cache slot is
        // returned without any cipher setup.
        long key = seed ^ 0x22L ^ 0xc7098522ecde9e4eL;
        if (stringCache[index] == null) {
            Cipher _cipher;
            SecretKeyFactory _factory;
            try {
                _cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                _factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                throw new RuntimeException(StringDecoder2.decode("", (byte) 67, 66));
            }

            // The key is split big-endian into the eight DES key bytes. Byte i takes bits 63-8i
            // down to 56-8i; for example, i = 1 shifts left 8 then right 56 to get the
            // second-highest byte.
            byte[] _desKeyData = new byte[8];
            _desKeyData[0] = ((byte) (key >>> 56));
            for (int i = 1; i < _desKeyData.length; i++)
                _desKeyData[i] = ((byte) ((key << (i * 8)) >>> 56));

            DESKeySpec _desKeySpec = new DESKeySpec(_desKeyData);
            SecretKey _secretKey = _factory.generateSecret(_desKeySpec);
            // An all-zero eight-byte IV is used, so the result depends only on the key and the
            // Base64 data.
            _cipher.init(Cipher.DECRYPT_MODE, _secretKey, new IvParameterSpec(new byte[8]));
            // The text in encodedStrings4 at the same index is Base64-decoded, run through the
            // cipher and read as UTF-8. The result is kept in the cache for later calls.
            stringCache[index] = new String(_cipher.doFinal(Base64.getDecoder().decode(encodedStrings4[index])), StandardCharsets.UTF_8);
        }
        return stringCache[index];
    }

    public static void initStrings() {
        try {
            seedLong = 5621855287774119843L;
            // The working seed is seedLong XORed with the same constant that a mixes into its key.
            long _seed = seedLong ^ 0xc7098522ecde9e4eL;
            Cipher _cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory _factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] _desKeyData = new byte[8];
            _desKeyData[0] = ((byte) (_seed >>> 56));
            for (int i = 1; i < _desKeyData.length; i++)
                _desKeyData[i] = ((byte) ((_seed << (i * 8)) >>> 56));

            DESKeySpec _desKeySpec = new DESKeySpec(_desKeyData);
            SecretKey _secretKey = _factory.generateSecret(_desKeySpec);
            _cipher.init(Cipher.DECRYPT_MODE, _secretKey, new IvParameterSpec(new byte[8]));

            int rounds = 1;
            for (int round = 0; round < rounds; round++) {
                switch (round) {
                    case 0: {
                        // The six slots that a later reads by index are filled here.
                        encodedStrings4[0] = StringDecoderB3.decipher("", ((byte) 32), 67);
                        encodedStrings4[1] = StringDecryptor7.unmask("", ((byte) 32), 68);
                        encodedStrings4[2] = StringDecoderC.unmask("", ((byte) 32), 68);
                        encodedStrings4[3] = DescriptorDecoder.decode("", ((byte) 32), 66);
                        encodedStrings4[4] = StringDecoderB.decode("", ((byte) 32), 66);
                        encodedStrings4[5] = StringDecoder12.reveal("", ((byte) 32), 70);
                        break;
                    }
                    case 1: {
                        encodedStrings4[0] = StringDecoderN.unscramble("", ((byte) 32), 69);
                        encodedStrings4[1] = StringDecryptor7.decode("", ((byte) 32), 66);
                        encodedStrings4[2] = StringDecoderN.decipher("", ((byte) 32), 67);
                        encodedStrings4[3] = StringDecoderH.reveal("", ((byte) 32), 70);
                        encodedStrings4[4] = StringDecoder2.unscramble("", ((byte) 32), 69);
                        encodedStrings4[5] = StringDecoderD.decipher("", ((byte) 32), 67);
                        break;
                    }
                    case 2: {
                        encodedStrings4[0] = StringDecoderF2.decipher("", ((byte) 32), 67);
                        break;
                    }
                    case 4: {
                        encodedStrings4[0] = StringDecoderC.unscramble("", ((byte) 32), 69);
                        break;
                    }
                    default:
                        break;
                }
            }

        } catch (Throwable ex) {
            // rethrow throws the caught Throwable unchanged without declaring it. Its return type
            // only lets the throw statement compile.
            throw rethrow(ex);
        }
    }

    /**
     * Finds a static method on ListTag and adapts it with asType to the requested type, returning
     * it as a MutableCallSite. A lookup failure becomes a RuntimeException that names the
     * requested name and type.
     */
    public static Object bootstrap(MethodHandles.Lookup caller, String invokedName, MethodType invokedType) {
        try {
            return new MutableCallSite(caller.findStatic(ListTag.class, new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecoderF.decode("", ((byte) 79), 66), ListTag.class.getClassLoader())).asType(invokedType));
        } catch (Exception ex) {
            throw new RuntimeException(StringDecoderF2.unmask("", (byte) 79, 68) + invokedName + DecoderZeta.reveal(
                    "", (byte) 79, 70) + invokedType.toString(), ex);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Cell 1 caches either the handle of a static method with bootstrap's parameter shape or the
     * error from finding it, so each later call gets the same outcome.
     */
    private static MethodHandle linkHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                MethodType type = MethodType.methodType(Object.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class});
                linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(ListTag.class, "", type), null);
            } catch (ReflectiveOperationException error) {
                linkage = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linkage = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * Holds the result of one link attempt: either a value or the LinkageError that stopped it.
     */
    private static final class Linkage {
        /**
         * There are seven cells. Cell 1 holds the bootstrap handle; cells 0 and 2 to 6 hold the
         * call sites of linkName, linkSeparator, linkKey, linkEmpty, linkError and linkTitle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);

        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet lets only the first writer of a cell win. A thread that loses the race
         * returns the stored Linkage, so all callers share one result.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A stored failure is thrown again on every call, so a broken link fails the same way
            // each time instead of being retried.
            if (error != null) throw error;
            return value;
        }

        /**
         * Calls the bootstrap handle with lookup, name and type, then checks that the result is a
         * CallSite. Errors pass through unchanged; any other Throwable is wrapped in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle handle, Object... args) {
            try {
                Object site = handle.invokeWithArguments(args);
                if (!(site instanceof CallSite))
                    throw new ClassCastException();
                // args[2] is the requested MethodType. The later invokeExact calls need the target
                // to match it exactly.
                if (!((CallSite) site).getTarget().type().equals(args[2]))
                    throw new WrongMethodTypeException();
                return site;
            } catch (Error error) {
                throw error;
            } catch (Throwable error) {
                throw new BootstrapMethodError(error);
            }
        }

        static Object constant(MethodHandle handle, Object... args) {
            try {
                if (handle.type().parameterCount() < 2 || handle.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) args[2]).invoke(handle.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable error) {
                throw new BootstrapMethodError(error);
            }
        }

        /**
         * Turns a reflective exception into a LinkageError. A cause that is already a LinkageError
         * is returned as is; otherwise the error becomes IllegalAccessError, NoSuchMethodError or
         * NoSuchFieldError by exception class, with IncompatibleClassChangeError as the fallback.
         */
        static LinkageError failure(ReflectiveOperationException error) {
            if (error.getCause() instanceof LinkageError) return (LinkageError) error.getCause();
            LinkageError link = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) link = new IllegalAccessError(error.getMessage());
            if (error instanceof NoSuchMethodException) link = new NoSuchMethodError(error.getMessage());
            if (error instanceof NoSuchFieldException) link = new NoSuchFieldError(error.getMessage());
            // The original cause is preferred over the wrapper, so the chain points at the
            // underlying problem.
            link.initCause(error.getCause() == null ? error : error.getCause());
            return link;
        }

        /**
         * Throws any Throwable unchecked. The RuntimeException return type only lets callers write
         * "throw pass(...)".
         */
        static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
            throw (T) error;
        }
    }

    /**
     * The first call links cell 0 through linkHandle and site; later calls reuse that call site. A
     * link failure is stored too, so every call rethrows it.
     */
    private static String linkName(int arg0, long arg1) {
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                Object site = Linkage.site(linkHandle(),
                        MethodHandles.lookup(),
                        "",
                        MethodType.methodType(String.class, int.class, long.class));
                linkage = Linkage.keep(0, site, null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(0, null, error);
            }
        }

        try {
            MethodHandle handle = ((CallSite) linkage.get()).getTarget();
            // invokeExact needs the exact (int, long) to String type, which site has already
            // checked against the requested type.
            return (String) handle.invokeExact(arg0, arg1);
        } catch (Throwable error) {
            // Whatever the target throws is passed on unchanged through Linkage.pass.
            throw Linkage.pass(error);
        }
    }

    /**
     * Works the same way as linkName, using cell 2 for the separator that appendTo adds for each
     * nesting level.
     */
    private static String linkSeparator(int arg0, long arg1) {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                Object site = Linkage.site(linkHandle(),
                        MethodHandles.lookup(),
                        "",
                        MethodType.methodType(String.class, int.class, long.class));
                linkage = Linkage.keep(2, site, null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(2, null, error);
            }
        }

        try {
            MethodHandle handle = ((CallSite) linkage.get()).getTarget();
            return (String) handle.invokeExact(arg0, arg1);
        } catch (Throwable error) {
            throw Linkage.pass(error);
        }
    }

    /**
     * Works the same way as linkName, using cell 3 for the text that readEntries places between
     * prefix and index.
     */
    private static String linkKey(int arg0, long arg1) {
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                Object site = Linkage.site(linkHandle(),
                        MethodHandles.lookup(),
                        "",
                        MethodType.methodType(String.class, int.class, long.class));
                linkage = Linkage.keep(3, site, null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(3, null, error);
            }
        }

        try {
            MethodHandle handle = ((CallSite) linkage.get()).getTarget();
            return (String) handle.invokeExact(arg0, arg1);
        } catch (Throwable error) {
            throw Linkage.pass(error);
        }
    }

    /**
     * Works the same way as linkName, using cell 4 for the text of the tag readTag returns for a
     * type-0 list with elements.
     */
    private static String linkEmpty(int arg0, long arg1) {
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                Object site = Linkage.site(linkHandle(),
                        MethodHandles.lookup(),
                        "",
                        MethodType.methodType(String.class, int.class, long.class));
                linkage = Linkage.keep(4, site, null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(4, null, error);
            }
        }

        try {
            MethodHandle handle = ((CallSite) linkage.get()).getTarget();
            return (String) handle.invokeExact(arg0, arg1);
        } catch (Throwable error) {
            throw Linkage.pass(error);
        }
    }

    /**
     * Works the same way as linkName, using cell 5 for the text that readTag puts before an
     * IOException message.
     */
    private static String linkError(int arg0, long arg1) {
        Linkage linkage = Linkage.cells.get(5);
        if (linkage == null) {
            try {
                Object site = Linkage.site(linkHandle(),
                        MethodHandles.lookup(),
                        "",
                        MethodType.methodType(String.class, int.class, long.class));
                linkage = Linkage.keep(5, site, null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(5,
                                       null,
                                       error);
            }
        }

        try {
            MethodHandle handle = ((CallSite) linkage.get()).getTarget();
            return (String) handle.invokeExact(arg0, arg1);
        } catch (Throwable error) {
            throw Linkage.pass(error);
        }
    }

    /**
     * Works the same way as linkName, using cell 6 for the text returned by getTitle.
     */
    private static String linkTitle(int arg0, long arg1) {
        Linkage linkage = Linkage.cells.get(6);
        if (linkage == null) {
            try {
                Object site = Linkage.site(linkHandle(),
                        MethodHandles.lookup(),
                        "",
                        MethodType.methodType(String.class, int.class, long.class));
                linkage = Linkage.keep(6, site, null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(6, null, error);
            }
        }

        try {
            MethodHandle handle = ((CallSite) linkage.get()).getTarget();
            return (String) handle.invokeExact(arg0, arg1);
        } catch (Throwable error) {
            throw Linkage.pass(error);
        }
    }

}
