/*
 * Holds an ordered list of named child nodes as a compound tag. Entries are read from a
 * DataInputStream until a zero type byte or a terminator node, written back with a trailing zero
 * byte, looked up by name, and compared and hashed without regard to order. The fields below
 * mostly hold constants computed from shift or bit-reverse expressions. Text fragments used by
 * getName, getTag, appendTo, textBody and readMatching come from seven lazily linked call sites of
 * type (int,long)String. These call sites share one cached bootstrap handle and a static string
 * table that initStrings fills during class initialisation, and a() decrypts and caches entries of
 * that table by index.
 */
package com.prisarel.antibot.captcha.bootstrap;

import com.prisarel.antibot.StringDecoderB;
import com.prisarel.antibot.DescriptorDecoder;
import com.prisarel.antibot.StringDecoderN;
import com.prisarel.antibot.StringDecoderE3;
import com.prisarel.antibot.StringCipherF;
import com.prisarel.antibot.ErrorMessages;
import com.prisarel.antibot.StringDecoderJ2;
import com.prisarel.antibot.StringDecoderD2;
import com.prisarel.antibot.StringDecoderB2;
import com.prisarel.antibot.StringDecryptor7;
import com.prisarel.antibot.StringDecoderFive;
import com.prisarel.antibot.StringDecoderDelta;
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

public class CompoundTag extends NbtTag implements Iterable<CaptchaSerialNode> {

    /**
     * Child entries in insertion order; duplicates are allowed, and getTag returns only the first
     * entry whose name matches.
     */
    public final List<CaptchaSerialNode> tags;

    /**
     * Integer.reverse(0) is 0, so hashCode starts from zero.
     */
    public static int hashSeed = Integer.reverse(0);

    /**
     * Skips one compound in the stream without building it. For each entry it reads the type byte,
     * then the name, then the payload. It returns on the zero end byte and also on any
     * IOException, so a truncated stream simply ends the skip and the caller is not told.
     */
    public static void readEntries(DataInputStream input) {
        while (true) {
            try {
                byte type = input.readByte();
                if (type == endMarker) {
                    break;
                }

                EncryptedString.skipString(input);
                NbtTag.skipTag(type, input);
            } catch (IOException ex) {
                break;
            }
        }
    }

    /**
     * Evaluates to 0: both shifted terms of 0 are 0. This is the end byte that write emits and
     * that readEntries and readMatching stop on.
     */
    public static int endMarker = (0 >>> 80 | 0 << ~80 + 1) & ~0;
    /**
     * Also 0; readMatching passes it as the selector for its path separator.
     */
    public static int saltA = 0 >>> 59 | 0 << -59;

    @Override
    public void write(DataOutputStream out) throws IOException {
        // Each node serialises itself (type, name and payload are up to CaptchaSerialNode). The
        // zero byte written afterwards is what lets readers find the end.
        for (CaptchaSerialNode tag : tags) {
            tag.write(out);
        }
        out.writeByte(endMarker);
    }

    public CompoundTag() {
        this.tags = new ArrayList<>();
    }

    public boolean isEmpty() {
        return this.tags.isEmpty();
    }

    /**
     * Cache of decrypted strings indexed by selector; a slot stays null until a() first decodes
     * it.
     */
    public static String[] decodedStrings6;
    /**
     * Base64 ciphertexts filled by initStrings; it must have at least as many slots as any
     * selector passed to a().
     */
    public static String[] encodedStrings6;

    /**
     * Set by initStrings before the key bytes are derived from it.
     */
    public static long desKey;

    // Looked up by name "a" from the invokedynamic bootstrap
    private static String a(int sid, long keyStream) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Only the first call for a given sid uses keyStream. Later calls return the cached string
        // from decodedStrings6 whatever key they pass.
        long k = keyStream ^ 2L ^ 0x453f9a6aaeb067aeL;
        String e;
        if ((e = decodedStrings6[sid]) == null) {

            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{
                }, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{
                }, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                throw new RuntimeException(StringCipherF.reveal("", (byte) 81, 70));
            }
            // Splits k into eight big-endian bytes. rawKey[0] is bits 63 to 56. For i = 1, k << 8
            // >>> 56 gives bits 55 to 48, and so on down to bits 7 to 0 at i = 7.
            byte[] rawKey = new byte[8];
            rawKey[0] = (byte) (k >>> 56);
            for (int i = 1; i < 8; ++i) {
                rawKey[i] = (byte) (k << (i << 3) >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE; the IV is eight zero bytes.
            cipher.init(2, factory.generateSecret(new DESKeySpec(rawKey)), new IvParameterSpec(new byte[8]));
            e = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings6[sid])), StandardCharsets.UTF_8);
            // Not synchronised, so two threads may both decrypt the same slot; each stores the
            // same result.
            decodedStrings6[sid] = e;
        }
        return e;
    }

    /**
     * Reads nodes until one reports isUnderlineFlag() as true. That terminating node is dropped
     * rather than added. Every other node is cast to CaptchaSerialNode, so readNode must return
     * that subtype for non-terminators.
     */
    public static NbtTag read(DataInputStream dis) {
        CompoundTag tag = new CompoundTag();
        while (true) {
            CaptchaRenderer node = CaptchaSerialNode.readNode(dis);
            if (node.isUnderlineFlag()) {
                break;
            }
            tag.add((CaptchaSerialNode) node);
        }
        return tag;
    }

    @Override
    public boolean isItalicFlag() {
        // presentFlag is 1, so this always returns true for a compound.
        return presentFlag != 0;
    }

    public void put(String name, NbtTag tag) {
        this.add(new CaptchaSerialNode(name, tag));
    }

    /**
     * Integer.reverse(Integer.MIN_VALUE) moves bit 31 to bit 0, giving 1.
     */
    public static int presentFlag = Integer.reverse(Integer.MIN_VALUE);

    @Override
    public int hashCode() {
        // XOR makes the hash independent of entry order. Two entries with equal hashes cancel out:
        // a compound holding the same node twice hashes like an empty one, which is 0.
        int hashCode = hashSeed;
        for (CaptchaSerialNode tag : this.tags) {
            hashCode ^= tag.hashCode();
        }
        return hashCode;
    }

    public String getName() {
        // lengthBp is 3. The string comes from the call site in cell 0, whose target has the same
        // (int,long)String type as a().
        return callSite0(lengthBp, keyBq ^ keyBr);
    }

    public void add(CaptchaSerialNode tag) {
        this.tags.add(tag);
    }

    @Override
    public boolean equals(Object object) {
        if (object == this) {
            // identityFlag is 1, so comparing with itself gives true. The two flags below are 0,
            // giving false.
            return identityFlag != 0;
        }
        if (!(object instanceof CompoundTag)) {
            return equalsIdentityFlag != 0;
        }
        CompoundTag compound = (CompoundTag) object;
        // Equality is checked both ways, so every name in each compound must map to an equal
        // payload in the other. A name absent from the other side yields getTag's placeholder text
        // node, which is then compared against the real payload.
        for (CaptchaSerialNode tag : this.tags) {
            if (!compound.getTag(tag.getName()).equals(tag.payload)) {
                return equalsFallbackFlag != 0;
            }
        }
        for (CaptchaSerialNode tag : compound.tags) {
            if (!this.getTag(tag.getName()).equals(tag.payload)) {
                return equalsListFlag != 0;
            }
        }
        // emptyFlag is 1, so two compounds that pass both loops are equal; two empty compounds are
        // equal as well.
        return emptyFlag != 0;
    }

    @Override
    public int getTypeId() {
        // typeId works out to 10: 640 >>> 6 is 10, and 640 << 26 overflows to 0.
        return typeId;
    }

    @Override
    public void appendTo(StringBuilder buffer, String name) {
        buffer.append(name);
        // Calls the one-argument appendTo inherited or declared elsewhere, after the prefix name.
        this.appendTo(buffer);
        for (CaptchaSerialNode tag : this.tags) {
            // Each child gets one formatted line built from the selector-1 pattern, with the
            // prefix and the child name as arguments. The child then recurses with the prefix
            // extended by the selector-2 string, so nesting depth shows in the prefix.
            buffer.append(String.format(
                    callSite1(keyBg & maskBh, keyBi),
                    new Object[]{name,
                            tag.getName()}));
            tag.payload.appendTo(buffer, name + callSite2(shiftBm & maskBn, keyBo));
        }
    }

    @Override
    public void put(String name, CaptchaRenderer tag) {
        // This overload is unsupported and always throws Error; entries are added through
        // put(String, NbtTag) or add.
        throw new Error();
    }

    @Override
    public CaptchaRenderer getTag(String name) {
        // Linear scan, so lookups cost O(n) per call.
        for (CaptchaRenderer node : this.tags) {
            if (node.matchesName(name)) {
                return node.payloadView();
            }
        }
        // Never returns null. A missing name yields a new text node that wraps the name between
        // the selector-5 prefix (offsetBw is 5) and the selector-6 suffix (6 & -1 is 6).
        return new NbtCaptchaText(callSite3(offsetBw, keyBx) + name + callSite4(offsetBy & maskBz, keyCa));
    }

    @Override
    public Iterator<CaptchaSerialNode> iterator() {
        return tags.iterator();
    }

    @Override
    public String textBody() {
        // keyBs is Integer.reverse(1 << 29), which is 4.
        return callSite6(keyBs, keyBt);
    }

    /**
     * Reads entries of one compound and lets CaptchaSerialNode.readEntry consume those it wants,
     * keyed by line plus a separator plus the entry's text suffix. Entries it declines are
     * skipped.
     */
    public static Map<String, CaptchaRenderer> readMatching(DataInputStream input, String line, Map<String, CaptchaRenderer> map, Set<String> missing, Set<String> found) {
        while (true) {
            try {
                byte type = input.readByte();
                if (type == endMarker) {
                    break;
                }

                NbtTag tag = EncryptedString.readFrom(input);
                if (CaptchaSerialNode.readEntry(
                        input,
                        map,
                        missing,
                        found,
                        type,
                        line + callSite5(saltA, keyAn ^ keyAq) + tag.textSuffix())) {
                    // Once missing is empty the loop stops at once. Any remaining entries and the
                    // end byte are then left unread in the stream.
                    if (missing.isEmpty()) {
                        break;
                    }
                } else {
                    NbtTag.skipTag(type, input);
                }
            } catch (IOException ex) {
                // An IOException ends the scan quietly, and the map holds whatever was filled so
                // far.
                break;
            }
        }

        // Returns the same map instance it was given, not a copy.
        return map;
    }

    @Override
    public CompoundTag getCharSet() {
        return this;
    }

    public static long keyAn = Long.reverse(649221000822263487L);
    public static long keyAq = Long.reverse(4611686018427387904L);

    public int size() {
        return this.tags.size();
    }

    @Override
    public String toString() {
        return this.toText();
    }

    public CompoundTag(List<? extends CaptchaSerialNode> nodes) {
        // Copies the given list into a fresh ArrayList, so later changes to the argument do not
        // affect this compound.
        this.tags = new ArrayList<>(nodes);
    }

    /**
     * These constants feed the call-site helpers: keyBg & maskBh is 1 & -1, so 1. shiftBm works
     * out to 2 (1 >>> 31 is 0 and 1 << 1 is 2). Each selector is paired with a long key.
     */
    public static int keyBg = Integer.reverse(Integer.MIN_VALUE);
    public static int maskBh = Integer.reverse(-1);
    public static long keyBi = Long.reverse(5260907019249651391L);
    public static int pairCount = (16777216 >>> 23 | 16777216 << -23) & ~0;
    public static int zeroIndex = (0 >>> 12 | 0 << ~12 + 1) & ~0;
    public static int indexOne = Integer.reverse(Integer.MIN_VALUE);
    public static int shiftBm = 1 >>> 223 | 1 << -223;
    public static int maskBn = Integer.reverse(-1);
    public static long keyBo = Long.reverse(5260907019249651391L);
    public static int lengthBp = (3072 >>> 10 | 3072 << ~10 + 1) & ~0;
    public static long keyBq = Long.reverse(649221000822263487L);
    public static long keyBr = Long.reverse(4611686018427387904L);
    public static int keyBs = Integer.reverse(536870912);
    public static long keyBt = Long.reverse(5260907019249651391L);
    public static int typeId = 640 >>> 134 | 640 << ~134 + 1;
    public static int offsetBw = (1342177280 >>> 220 | 1342177280 << ~220 + 1) & ~0;
    public static long keyBx = Long.reverse(5260907019249651391L);
    public static int offsetBy = Integer.reverse(1610612736);
    public static int maskBz = (-1 >>> 214 | -1 << ~214 + 1) & ~0;
    public static long keyCa = Long.reverse(5260907019249651391L);
    public static int identityFlag = 16384 >>> 142 | 16384 << -142;
    public static int equalsIdentityFlag = Integer.reverse(0);
    public static int equalsFallbackFlag = Integer.reverse(0);
    public static int equalsListFlag = 0 >>> 202 | 0 << ~202 + 1;
    public static int emptyFlag = Integer.reverse(Integer.MIN_VALUE);
    /**
     * 0xC0000001 >>> 30 is 3 and its << 2 leaves 4, so decodedSize is 3 | 4, which is 7.
     * encodedSize is the bit reverse of 0xE0000000, also 7.
     */
    public static int decodedSize = -1073741823 >>> 94 | -1073741823 << ~94 + 1;
    public static int encodedSize = Integer.reverse(-536870912);

    static {
        // Both tables are allocated before initStrings runs, because it writes into
        // encodedStrings6.
        decodedStrings6 = new String[decodedSize];
        encodedStrings6 = new String[encodedSize];
        initStrings();
    }

    /**
     * One cache cell per link target, holding either the resolved object or the LinkageError hit
     * while resolving it. A failure is thus rethrown identically on every later use instead of
     * being retried.
     */
    private static final class Linkage {
        /**
         * Eight cells. Cell 1 holds the bootstrap handle; cells 0 and 2 to 7 hold the call sites
         * used by callSite0 to callSite6.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(8);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet lets the first thread to finish win. Losers discard their own result
            // and read back the winner's, so every caller sees one shared value.
            cells.compareAndSet(cell, (Linkage) null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Runs a bootstrap handle with (lookup, name, type) arguments. The result must be a
         * CallSite whose target type equals arguments[2] exactly, which is what the later
         * invokeExact depends on. Errors pass through, and any other Throwable is wrapped in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object value = bootstrap.invokeWithArguments(arguments);
                if (!(value instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) value).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return value;
            } catch (Error error) {
                throw error;
            } catch (Throwable error) {
                throw new BootstrapMethodError(error);
            }
        }

        /**
         * Requires a handle taking a Lookup first and at least two parameters. The identity handle
         * for the class in arguments[2] casts the bootstrap's result to that class.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if ((bootstrap.type().parameterCount() < 2) || (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable error) {
                throw new BootstrapMethodError(error);
            }
        }

        /**
         * Maps a reflective exception to the matching LinkageError; for example,
         * NoSuchMethodException becomes NoSuchMethodError with the same message. The original
         * exception becomes the cause when it has no cause of its own. A cause that is already a
         * LinkageError is returned unchanged.
         */
        static LinkageError failure(ReflectiveOperationException error) {
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError) error.getCause();
            }
            LinkageError copy = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) {
                copy = new IllegalAccessError(error.getMessage());
            }
            if (error instanceof NoSuchMethodException) {
                copy = new NoSuchMethodError(error.getMessage());
            }
            if (error instanceof NoSuchFieldException) {
                copy = new NoSuchFieldError(error.getMessage());
            }
            copy.initCause(error.getCause() == null ? error : error.getCause());
            return copy;
        }

        /**
         * The unchecked cast makes the compiler treat any Throwable as unchecked, so checked
         * exceptions escape without a throws clause. The RuntimeException return type only allows
         * callers to write throw Linkage.pass(e).
         */
        static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
            throw (T) error;
        }
    }

    public static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // MutableCallSite around a static method of this class, adapted with asType to the
            // requested call type. Lookup or adaptation failures become a RuntimeException naming
            // the requested name and type.
            return new MutableCallSite(lookup.findStatic(CompoundTag.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderF2.unscramble("", (byte) 116, 68), CompoundTag.class.getClassLoader()))
                    .asType(type));
        } catch (Exception exception) {
            throw new RuntimeException(StringDecoderFive.reveal("", (byte) 116, 70) + name + StringDecoderD2.decrypt("", (byte) 116, 66) + type.toString(), exception);
        }
    }


    private static MethodHandle lookupHandle() {
        // Resolved once, in cell 1, and then shared by all seven call-site helpers. The method
        // found must have the (Lookup, String, MethodType)Object shape given by bootstrapType.
        Linkage cached = Linkage.cells.get(1);
        if (cached == null) {
            try {
                cached = Linkage.keep(1, MethodHandles.lookup().findStatic(CompoundTag.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                cached = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError e) {
                cached = Linkage.keep(1, null, e);
            }
        }
        return (MethodHandle) cached.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] P = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, P);
    }

    private static MethodType callSiteType() {
        Class<?>[] P = {int.class, long.class};
        return MethodType.methodType(String.class, P);
    }

    private static String callSite0(int p0, long p1) {
        // Every callSiteN helper follows this pattern with its own cell. It links on first use and
        // caches the site or the LinkageError. It then invokes the target with invokeExact, which
        // site's type check guarantees will match.
        Linkage C = Linkage.cells.get(0);
        if (C == null) {
            try {
                C = Linkage.keep(0, Linkage.site(lookupHandle(), MethodHandles.lookup(), "", callSiteType()), null);
            } catch (LinkageError e) {
                C = Linkage.keep(0, null, e);
            }
        }
        try {
            CallSite S = (CallSite) C.get();
            return (String) S.getTarget().invokeExact(p0, p1);
        } catch (Throwable e) {
            // Whatever the target throws is rethrown unchanged through pass.
            throw Linkage.pass(e);
        }
    }

    private static String callSite1(int p0, long p1) {
        Linkage C = Linkage.cells.get(2);
        if (C == null) {
            try {
                C = Linkage.keep(2, Linkage.site(lookupHandle(), MethodHandles.lookup(), "", callSiteType()), null);
            } catch (LinkageError e) {
                C = Linkage.keep(2, null, e);
            }
        }
        try {
            CallSite S = (CallSite) C.get();
            return (String) S.getTarget().invokeExact(p0, p1);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    private static String callSite2(int p0, long p1) {
        Linkage C = Linkage.cells.get(3);
        if (C == null) {
            try {
                C = Linkage.keep(3, Linkage.site(lookupHandle(), MethodHandles.lookup(), "", callSiteType()), null);
            } catch (LinkageError e) {
                C = Linkage.keep(3, null, e);
            }
        }
        try {
            CallSite S = (CallSite) C.get();
            return (String) S.getTarget().invokeExact(p0, p1);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    private static String callSite3(int p0, long p1) {
        Linkage C = Linkage.cells.get(4);
        if (C == null) {
            try {
                C = Linkage.keep(4, Linkage.site(lookupHandle(), MethodHandles.lookup(), "", callSiteType()), null);
            } catch (LinkageError e) {
                C = Linkage.keep(4, null, e);
            }
        }
        try {
            CallSite S = (CallSite) C.get();
            return (String) S.getTarget().invokeExact(p0, p1);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    private static String callSite4(int p0, long p1) {
        Linkage C = Linkage.cells.get(5);
        if (C == null) {
            try {
                C = Linkage.keep(5, Linkage.site(lookupHandle(), MethodHandles.lookup(), "", callSiteType()), null);
            } catch (LinkageError e) {
                C = Linkage.keep(5, null, e);
            }
        }
        try {
            CallSite S = (CallSite) C.get();
            return (String) S.getTarget().invokeExact(p0, p1);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    private static String callSite5(int p0, long p1) {
        Linkage C = Linkage.cells.get(6);
        if (C == null) {
            try {
                C = Linkage.keep(6, Linkage.site(lookupHandle(), MethodHandles.lookup(), "", callSiteType()), null);
            } catch (LinkageError e) {
                C = Linkage.keep(6, null, e);
            }
        }
        try {
            CallSite S = (CallSite) C.get();
            return (String) S.getTarget().invokeExact(p0, p1);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    private static String callSite6(int p0, long p1) {
        Linkage C = Linkage.cells.get(7);
        if (C == null) {
            try {
                C = Linkage.keep(7, Linkage.site(lookupHandle(), MethodHandles.lookup(), "", callSiteType()), null);
            } catch (LinkageError e) {
                C = Linkage.keep(7, null, e);
            }
        }
        try {
            CallSite S = (CallSite) C.get();
            return (String) S.getTarget().invokeExact(p0, p1);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    public static void initStrings() {
        try {
            desKey = -184579969303822192L;
            long k = desKey ^ 0x453f9a6aaeb067aeL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] rawKey = new byte[8];
            rawKey[0] = (byte) (k >>> 56);
            for (int i = 1; i < 8; ++i) {
                rawKey[i] = (byte) (k << (i << 3) >>> 56);
            }
            cipher.init(2, factory.generateSecret(new DESKeySpec(rawKey)), new IvParameterSpec(new byte[8]));
            // The bound of 1 means the body runs once with sid 0. That case fills slots 0 to 6,
            // matching the length 7 of encodedStrings6.
            for (int sid = 0; sid < 1; ++sid) {
                switch (sid) {
                    case 0:
                        encodedStrings6[0] = StringDecoderFive.unscramble("", (byte) 25, 68);
                        encodedStrings6[1] = DescriptorDecoder.reveal("", (byte) 25, 70);
                        encodedStrings6[2] = StringDecoderJ2.decrypt("", (byte) 25, 66);
                        encodedStrings6[3] = StringDecoderN.unmask("", (byte) 25, 69);
                        encodedStrings6[4] = StringDecoderE3.decrypt("", (byte) 25, 66);
                        encodedStrings6[5] = StringDecryptor7.reveal("", (byte) 25, 70);
                        encodedStrings6[6] = ErrorMessages.decode("", (byte) 25, 65);
                        break;
                    case 1:
                        encodedStrings6[0] = StringDecoderN.reveal("", (byte) 25, 70);
                        encodedStrings6[1] = StringDecoderB2.decode("", (byte) 25, 65);
                        encodedStrings6[2] = StringDecoderB.decipher("", (byte) 25, 67);
                        encodedStrings6[3] = ErrorMessages.unmask("", (byte) 25, 69);
                        encodedStrings6[4] = DescriptorDecoder.unscramble("", (byte) 25, 68);
                        encodedStrings6[5] = StringDecoderB.reveal("", (byte) 25, 70);
                        encodedStrings6[6] = StringDecoderN.decode("", (byte) 25, 65);
                        break;
                    case 2:
                        encodedStrings6[0] = StringDecoderDelta.decipher("", (byte) 25, 67);
                        break;
                    case 4:
                        encodedStrings6[0] = StringDecoderF2.reveal("", (byte) 25, 70);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable t) {
            // Rethrows unchanged. Since this runs from the static initialiser, a failure here
            // makes the class fail to initialise.
            throw rethrow(t);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }
}
