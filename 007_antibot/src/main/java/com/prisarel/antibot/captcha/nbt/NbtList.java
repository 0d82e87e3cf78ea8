/*
 * Holds an ordered list of child tags together with the element type id that is written in front
 * of them. The list is stored as a type byte, a big-endian int count, and then each child's own
 * payload. Static helpers read that layout into a list, skip it, or pull out only the requested
 * named entries, and they fall back to an ErrorTag or to the caller's map instead of throwing.
 * Text such as error messages, the key prefix and the indent separator is fetched at run time
 * through call sites that link lazily to a, which decrypts Base64 text and caches it per index.
 * CallSiteLinker fixes each linked handle, site or error once in its own atomic slot, and the
 * static initializer must fill encodedStrings before any of those lookups run.
 */
package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.LookupStringDecoder;
import com.prisarel.antibot.StringDecoder15;
import com.prisarel.antibot.StringDecryptorD;
import com.prisarel.antibot.TextDecoderC;
import com.prisarel.antibot.StringDecoderD;
import com.prisarel.antibot.StringDecoder1;
import com.prisarel.antibot.StringDecoder7;
import com.prisarel.antibot.StringDecoderD2;
import com.prisarel.antibot.ErrorMessageDecoder;
import com.prisarel.antibot.CipherTextDecoderOne;
import com.prisarel.antibot.StringDecoderA3;
import com.prisarel.antibot.StringDecoderH;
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

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class NbtList extends NbtTag implements Iterable<NbtTag> {

    /**
     * Element type id that write emits as the leading byte; it is set once in the constructor, and
     * getTagId does not read it.
     */
    public final int typeIdValue;
    public final List<NbtTag> children;

    public NbtList(int typeIdValue, List<? extends NbtTag> childrenTags) {
        this.typeIdValue = typeIdValue;
        // Copies into a fresh ArrayList so add and throwUnsupported work even when the caller
        // passes an immutable list such as Collections.emptyList, as readNbtList does.
        this.children = new ArrayList<>(childrenTags);
    }

    @Override
    public int getTagId() {
        // Returns the static typeId shared by every instance, not this list's typeIdValue.
        return typeId;
    }

    @Override
    public NbtList getEmptyList() {
        // Returns this same instance, children included, rather than a new empty list.
        return this;
    }

    public boolean isEmpty() {
        return children.isEmpty();
    }

    @Override
    public Tag createChild(int index) {
        // Plain positional access; an index outside 0..size()-1 throws IndexOutOfBoundsException.
        return children.get(index);
    }

    @Override
    public void throwUnsupported(int index, NbtTag child) {
        // Replaces the child at index under the same bounds rule as createChild, with no check
        // that the new child matches typeIdValue.
        children.set(index, child);
    }

    public int size() {
        return children.size();
    }

    @Override
    public Iterator<NbtTag> iterator() {
        return children.iterator();
    }

    public int getTypeIdValue() {
        return typeIdValue;
    }

    public void add(NbtTag tag) {
        // Appends without checking the tag against typeIdValue, so write would emit it under the
        // list's type byte anyway.
        children.add(tag);
    }

    @Override
    public boolean hasFlagT() {
        // Depends only on the static hasEntriesFlag, not on whether this list holds any children.
        return hasEntriesFlag != 0;
    }

    @Override
    public void write(DataOutputStream dataOutput) throws IOException {
        // Only the low 8 bits of typeIdValue survive writeByte. Example: two children with type 3
        // produce 03, then 00 00 00 02, then both payloads back to back with no per-child type
        // byte.
        dataOutput.writeByte(this.getTypeIdValue());
        dataOutput.writeInt(this.size());

        for (NbtTag tag : this) {
            tag.write(dataOutput);
        }

    }

    /**
     * Reads the layout that write produces and reports bad or truncated input as an ErrorTag
     * instead of throwing.
     */
    public static NbtTag readNbtList(DataInputStream dataInput) {
        try {
            byte typeId = dataInput.readByte();
            int count = dataInput.readInt();
            // A type of zero cannot carry elements, so a positive count is rejected; zero type
            // with count zero falls through and yields an empty list.
            if (typeId == 0 && count > 0) {
                return new ErrorTag(decodeEmptyType(emptyTypeId, emptyTypeSeed));
            }

            // The type byte is sign-extended to int here, so a stored byte above 127 becomes a
            // negative typeIdValue.
            NbtList nbtList = new NbtList(typeId, Collections.emptyList());
            // A count at or below firstIndex, including a negative count, reads no elements and
            // returns an empty list.
            for (int i = NbtList.firstIndex; i < count; i++) {
                nbtList.add(NbtTag.read(typeId, dataInput));
            }

            return nbtList;
        } catch (IOException e) {
            // Any IOException, including end of stream partway through, discards the elements read
            // so far and returns an ErrorTag whose message is the decoded prefix followed by the
            // exception's message.
            return new ErrorTag(decodeReadError(readStartIndex, readSeed) + e.getMessage());
        }
    }

    /**
     * Advances the stream past a list without building tags; an IOException is swallowed and
     * leaves the stream wherever the failure happened.
     */
    static void skipNbtList(DataInputStream dataInput) {
        try {
            byte tagId = dataInput.readByte();
            int count = dataInput.readInt();

            // Unlike readNbtList, a zero type returns after the header whatever the count is.
            if (tagId == 0) {
                return;
            }

            for (int i = NbtList.writeStartIndex; i < count; i++) {
                NbtTag.skip(tagId, dataInput);
            }
        } catch (IOException e) {
            // ignore
        }
    }

    /**
     * Gives each element the path parent + decoded prefix + index in decimal and offers it to
     * NamedNbtTag.read. When that returns false the element is skipped, so the stream stays
     * aligned for the next one. The same accept map comes back on every path: early exit,
     * completion or IOException.
     */
    static Map<String, Tag> readNamedMap(DataInputStream dataInput, String parent, Map<String, Tag> accept, Set<String> toSearch, Set<String> unknownKeys) {
        try {
            byte tagId = dataInput.readByte();
            int count = dataInput.readInt();

            // A zero type with a positive count returns at once, reading no entries.
            if (tagId == 0 && count > 0) {
                return accept;
            }

            for (int i = NbtList.mapStartIndex; i < count; i++) {
                // The prefix text is decrypted only on the first call and comes from the cache
                // after that, so building it on each pass costs a cache lookup and a
                // concatenation.
                String suffix = decodeKeyPrefix(NbtList.mapKeyPrefixId, NbtList.mapKeyPrefixSeed ^ NbtList.mapKeyPrefixMask) + i;
                if (NamedNbtTag.read(dataInput, accept, toSearch, unknownKeys, tagId, parent + suffix)) {
                    if (toSearch.isEmpty()) {
                        // Stops as soon as toSearch is empty and leaves the rest of the list
                        // unread in the stream, so callers must not expect the stream to be past
                        // the list.
                        return accept;
                    }
                } else {
                    NbtTag.skip(tagId, dataInput);
                }
            }

        } catch (IOException e) {
            // ignore
        }

        return accept;
    }

    @Override
    public void appendWithName(StringBuilder to, String tabs) {
        to.append(tabs);
        appendTo(to);

        for (Tag nbtTag : children) {
            nbtTag.appendWithName(to, tabs + decodeSeparator(NbtList.separatorId, separatorSeed ^ separatorMask));
        }
    }

    @Override
    public int hashCode() {
        // Order-sensitive fold in which multiplication binds tighter than XOR, so each step is
        // (multiplier*result) ^ childHash. Example: with start s, multiplier m and child hashes 5
        // then 7, the result is ((m*s)^5)*m ^ 7.
        int result = NbtList.initialHash;
        for (NbtTag tag : this) {
            result = NbtList.hashMultiplier * result ^ tag.hashCode();
        }
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            // The identity case is decided by the static equalSameFlag rather than returning true
            // directly.
            return NbtList.equalSameFlag != 0;
        }

        if (!(obj instanceof NbtList)) {
            return NbtList.notEqualFlag != 0;
        }

        // Uses List.equals, which needs the same size and pairwise equal children in order;
        // typeIdValue is ignored, as it is in hashCode.
        return children.equals(((NbtList) obj).children);
    }

    public String getName() {
        // Returns a decoded constant string and uses no instance data.
        return decodeStringValue(NbtList.stringId, stringSeed ^ stringMask);
    }

    @Override
    public String getName6() {
        // Same as getName but through its own call-site slot and constants.
        return decodeNameValue(NbtList.nameId, nameSeed ^ nameMask);
    }

    // Obfuscated constants and the state of the string decryption.

    private static int readStartIndex = (32 >>> 5 | 32 << ~5 + 1) & ~0;

    private static int writeStartIndex = (0 >>> 233 | 0 << -233) & ~0;

    /**
     * Length of decodedStrings, which sets how many indexes a can cache.
     */
    private static int decodedCacheSize;

    /**
     * Each mask is XORed with its matching seed at the call site to form the long key passed into
     * a.
     */
    private static long separatorMask = Long.reverse(-7349874591868649472L);

    private static long separatorSeed = Long.reverse(4468502497993607112L);

    private static int emptyTypeId = Integer.reverse(0);

    private static long emptyTypeSeed = Long.reverse(-6628366983847295032L);

    private static int nameId = Integer.reverse(-1610612736);

    private static int hasEntriesFlag = 2 >>> 33 | 2 << -33;

    private static int stringId = Integer.reverse(-1073741824);

    private static int typeId = 72 >>> 227 | 72 << ~227 + 1;

    /**
     * Length of encodedStrings, the table of Base64 ciphertexts that initDecoder fills.
     */
    private static int encodedCacheSize;

    private static long nameSeed = Long.reverse(4468502497993607112L);

    private static long stringSeed = Long.reverse(4468502497993607112L);

    private static int separatorId = (2 >>> 127 | 2 << -127) & ~0;

    private static int firstIndex = Integer.reverse(0);

    private static long stringMask = Long.reverse(-7349874591868649472L);

    /**
     * Assigned in initDecoder before it derives the key there.
     */
    private static long decodeKeySeed;

    private static int hashMultiplier = Integer.reverse(-134217728);

    private static int mapKeyPrefixId = Integer.reverse(1073741824);

    private static int mapStartIndex = Integer.reverse(0);

    private static long readSeed = Long.reverse(-6628366983847295032L);

    private static long mapKeyPrefixMask = Long.reverse(-7349874591868649472L);

    private static long mapKeyPrefixSeed = Long.reverse(4468502497993607112L);

    private static long nameMask = Long.reverse(-7349874591868649472L);

    private static int equalSameFlag = 4194304 >>> 150 | 4194304 << -150;

    private static int notEqualFlag = Integer.reverse(0);

    private static int initialHash = Integer.reverse(0);

    /**
     * Filled lazily by a, where a null slot means the string has not been decrypted yet.
     */
    private static String[] decodedStrings;

    private static String[] encodedStrings;

    static {
        // Both sizes must be set before the arrays are allocated, and initDecoder must run last
        // because it writes into encodedStrings.
        decodedCacheSize = Integer.reverse(1610612736);
        encodedCacheSize = 25165824 >>> 246 | 25165824 << -246;
        decodedStrings = new String[decodedCacheSize];
        encodedStrings = new String[encodedCacheSize];
        initDecoder();
    }

    /**
     * Builds a cipher the same way a does, then loads the Base64 ciphertexts into slots 0 to 5.
     * The loop runs stage 0 only, since stageCount is 1. Any Throwable is rethrown unchecked,
     * which fails class initialization.
     */
    private static void initDecoder() {
        try {
            NbtList.decodeKeySeed = 1433089587645956220L;
            long decodeKeySeed = NbtList.decodeKeySeed ^ 0xb39e4859283c2c98L;
            Cipher cipher = Cipher.getInstance(new String(new byte[] {  }, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {  }, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte['\b'];
            // Key bytes are taken big-endian: byte i is shifted left by 8*i to drop the higher
            // bytes, then right by 56. Example: for i = 1 the top byte is shifted out and the
            // second-highest byte lands in the low 8 bits, which the cast keeps.
            keyBytes[0] = (byte)(int)(decodeKeySeed >>> 56);
            for (int index = 1; index < 8; ++index) {
                keyBytes[index] = (byte)(int)(decodeKeySeed << index * 8 >>> 56);
            }
            DESKeySpec keySpec = new DESKeySpec(keyBytes);
            SecretKey secretKey = keyFactory.generateSecret(keySpec);
            // An eight-byte zero IV, matching what a uses.
            IvParameterSpec ivSpec = new IvParameterSpec(new byte['\b']);
            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, secretKey, ivSpec);
            int stageCount = 1;
            for (int stage = 0; stage < stageCount; ++stage) {
                switch (stage) {
                    case 0: {
                        NbtList.encodedStrings[0] = StringDecoderD.decode("", (byte) 0x65, 0x46);
                        NbtList.encodedStrings[1] = StringDecoder11.decode("", (byte) 0x65, 0x46);
                        NbtList.encodedStrings[2] = StringDecoderD.decodeAlpha("", (byte) 0x65, 0x41);
                        NbtList.encodedStrings[3] = StringDecryptorD.decode("", (byte) 0x65, 0x46);
                        NbtList.encodedStrings[4] = CipherTextDecoderOne.decode("", (byte) 0x65, 0x46);
                        NbtList.encodedStrings[5] = StringDecoder15.decodeDelta("", (byte) 0x65, 0x44);
                        break;
                    }
                    case 1: {
                        NbtList.encodedStrings[0] = StringDecryptorD.decodeEpsilon("", (byte) 0x65, 0x45);
                        NbtList.encodedStrings[1] = StringDecoder7.decodeDelta("", (byte) 0x65, 0x44);
                        NbtList.encodedStrings[2] = StringDecoderA3.decodeBeta("", (byte) 0x65, 0x42);
                        NbtList.encodedStrings[3] = StringDecoderH.decodeDelta("", (byte) 0x65, 0x44);
                        NbtList.encodedStrings[4] = StringDecoderA3.decodeBeta("", (byte) 0x65, 0x42);
                        NbtList.encodedStrings[5] = StringDecoder1.decodeGamma("", (byte) 0x65, 0x43);
                        break;
                    }
                    case 2: {
                        NbtList.encodedStrings[0] = TextDecoderC.decodeGamma("", (byte) 0x65, 0x43);
                        break;
                    }
                    case 4: {
                        NbtList.encodedStrings[0] = LookupStringDecoder.decode("", (byte) 0x65, 0x46);
                        break;
                    }
                    default:
                        break;
                }
            }
        }
        catch (java.lang.Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    @Override
    public String toString() {
        return this.toStringBuilt();
    }

    /**
     * The unchecked cast to the erased T lets a checked Throwable escape without a throws clause;
     * it never returns, and the RuntimeException return type lets callers write throw
     * rethrow(...).
     */
    private static <T extends java.lang.Throwable> RuntimeException rethrow(java.lang.Throwable thrown) throws T {
        throw (T) thrown;
    }

    // Looked up by name from bootstrap(); decrypts and caches the string at the given index.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The cache check comes after the key is derived, so once a slot is filled, later calls
        // return the cached string whatever key they pass.
        long decodeKeySeed = key ^ 0x59L ^ 0xb39e4859283c2c98L;
        if (NbtList.decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[] {  }, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {  }, StandardCharsets.UTF_8));
            }
            catch (Exception e) {
                // A failure to obtain the cipher or key factory is wrapped in a RuntimeException
                // with a decoded message.
                throw new RuntimeException(LookupStringDecoder.decodeDelta("", (byte) 0xf, 0x44));
            }
            byte[] keyBytes = new byte['\b'];
            keyBytes[0] = (byte)(int)(decodeKeySeed >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte)(int)(decodeKeySeed << i * 8 >>> 56);
            }
            DESKeySpec keySpec = new DESKeySpec(keyBytes);
            SecretKey secretKey = keyFactory.generateSecret(keySpec);
            IvParameterSpec ivSpec = new IvParameterSpec(new byte['\b']);
            cipher.init(2, secretKey, ivSpec);
            // Decodes the Base64 text, decrypts it with doFinal and reads the result as UTF-8; a
            // wrong key surfaces here as BadPaddingException or IllegalBlockSizeException.
            NbtList.decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(NbtList.encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return NbtList.decodedStrings[index];
    }

    // Bootstrap method that links the string call sites to a(int, long).
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // Wraps the handle, adapted with asType to the caller's requested type, in a
            // MutableCallSite; any lookup or adaptation failure becomes a RuntimeException naming
            // the requested name and type.
            return new MutableCallSite(lookup.findStatic(NbtList.class,
                    new String(new byte[] {97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecoderD2.decodeAlpha("", (byte) 0x71, 0x41),
                            NbtList.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(ErrorMessageDecoder.decodeEpsilon("", (byte) 0x71, 0x45) + name
                    + StringDecryptorD.decodeBeta("", (byte) 0x71, 0x42) + type.toString(), e);
        }
    }

    /**
     * Caches the bootstrap handle in slot 1 of cells. A reflective failure is turned into a
     * LinkageError and stored, so every later call rethrows that same error instead of retrying
     * the lookup.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinker linked = CallSiteLinker.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(NbtList.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLinker.keep(1, null, CallSiteLinker.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // Matches bootstrap's parameters (Lookup, String, MethodType) and its Object result.
        return MethodType.methodType(Object.class, new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class });
    }

    private static MethodType callSiteType() {
        // Matches a's parameters (int, long) and its String result, which invokeExact in the
        // decode methods requires.
        return MethodType.methodType(String.class, new Class<?>[]{ int.class, long.class });
    }

    /**
     * Each decode helper owns one cells slot (0, 2, 3, 4, 5 or 6), links its call site on first
     * use, and reuses it, or its stored error, afterwards.
     */
    private static String decodeEmptyType(int key, long mask) {
        CallSiteLinker linked = CallSiteLinker.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int, long) String shape given by callSiteType; any
            // Throwable from the target is passed on unchanged.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, mask);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String decodeReadError(int key, long mask) {
        CallSiteLinker linked = CallSiteLinker.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(2, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, mask);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String decodeStringValue(int key, long mask) {
        CallSiteLinker linked = CallSiteLinker.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(3, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, mask);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String decodeKeyPrefix(int key, long mask) {
        CallSiteLinker linked = CallSiteLinker.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(4, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, mask);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String decodeSeparator(int key, long mask) {
        CallSiteLinker linked = CallSiteLinker.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(5, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, mask);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String decodeNameValue(int key, long mask) {
        CallSiteLinker linked = CallSiteLinker.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(6, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, mask);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Holds either a linked value or the LinkageError from linking it. Slot 1 of cells stores the
     * bootstrap handle and the other slots store call sites, seven slots in all.
     */
    private static final class CallSiteLinker {

        static final java.util.concurrent.atomic.AtomicReferenceArray<CallSiteLinker> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(7);

        final Object value;
        final LinkageError error;

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinker keep(int index, Object value, LinkageError error) {
            // compareAndSet installs a value only into an empty slot; when two threads race, the
            // loser's object is dropped and both read back the winner, so each slot settles once.
            cells.compareAndSet(index, null, new CallSiteLinker(value, error));
            return cells.get(index);
        }

        Object get() {
            // A stored linkage error is thrown again on every access rather than relinking.
            if (error != null) throw error;
            return value;
        }

        /**
         * Runs the bootstrap with (lookup, name, type) and accepts the result only if it is a
         * CallSite whose target type equals args[2]. Errors pass through, and any other Throwable
         * is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) result).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                // Rejects bootstrap handles with fewer than two parameters or without a Lookup
                // first, then passes the result through identity on the class in args[2] so it is
                // cast to that type.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Maps a reflective exception to the matching LinkageError and chains its cause. Example:
         * a NoSuchMethodException with no cause becomes a NoSuchMethodError with the same message,
         * whose cause is that exception; a cause that is already a LinkageError is returned as is.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) error = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) error = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException ) error = new NoSuchFieldError(e.getMessage());
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        /**
         * Same unchecked-throw cast as rethrow, so link errors and target exceptions reach callers
         * with their original type.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
