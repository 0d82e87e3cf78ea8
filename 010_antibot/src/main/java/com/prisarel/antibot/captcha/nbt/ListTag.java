/*
 * Holds an ordered list of child packets that share one element type id, and moves them to and
 * from a byte stream as a type byte, an int count, then each element. readList builds a list,
 * skipList reads past one without keeping it, and loadTags walks the elements into a map keyed by
 * parent path plus index, stopping once no wanted keys remain. Display and error texts come from
 * six encrypted slots: the static initializer fills them, and each text helper links a cached call
 * site that runs the static method a, which decrypts a slot once and keeps the result.
 * CallSiteCache holds each linked site or its linking error per slot, so a failure repeats on
 * every later call.
 */
package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.TextArchive;
import com.prisarel.antibot.TextBank;
import com.prisarel.antibot.TextCache;
import com.prisarel.antibot.TextCatalog;
import com.prisarel.antibot.TextChest;
import com.prisarel.antibot.TextCrate;
import com.prisarel.antibot.TextDepot;
import com.prisarel.antibot.TextIndex;
import com.prisarel.antibot.TextLedger;
import com.prisarel.antibot.TextLibrary;
import com.prisarel.antibot.TextPool;
import com.prisarel.antibot.TextRegistry;
import com.prisarel.antibot.TextReserve;
import com.prisarel.antibot.TextStore;
import com.prisarel.antibot.TextTable;
import com.prisarel.antibot.TextVault;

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

public class ListTag extends CaptchaPacket2 implements Iterable<CaptchaPacket2> {

    /**
     * Base64 ciphertexts by slot, filled only by initEncryptedStrings.
     */
    private static String[] encryptedStrings2;
    /**
     * Plain texts by slot, filled lazily by a; null means the slot has not been decrypted yet.
     */
    private static String[] decryptedStrings;
    private static long cipherSeed2;
    /**
     * Both shifts of zero give 0, so the invalid-list text is slot 0.
     */
    private static int invalidListIndex = 0 >>> 85 | 0 << -85;
    private static long invalidListKey;
    private static int readStart;
    private static int readFailureIndex;
    private static long readFailureKey;
    private static int loadStart;
    private static int separatorIndex;
    private static long separatorKey;
    private static long separatorMask;
    private static int skipStart;
    private static int labelIndex;
    private static long labelKey;
    private static long labelMask;
    private static int indentIndex;
    private static long indentKey;
    private static long indentMask;
    private static int typeNameIndex;
    private static long typeNameKey;
    private static long typeNameMask;
    private static int listType;
    private static int namedFlag;
    private static int sameResult;
    private static int differentResult;
    private static int hashSeed;
    private static int hashMultiplier;
    private static int decryptedCount;
    private static int encryptedCount;

    static {
        // Java masks an int shift distance to its low five bits, so each shift pair below folds to
        // one value, with one side shifting every set bit out.
        invalidListKey = Long.reverse(-1270209232599557168L);
        readStart = Integer.reverse(0);
        // 256 >>> 8 is 1 and 256 << 24 overflows to 0, so the read-failure text is slot 1.
        readFailureIndex = (256 >>> 8 | 256 << ~8 + 1) & ~0;
        readFailureKey = Long.reverse(-1270209232599557168L);
        loadStart = (0 >>> 156 | 0 << -156) & ~0;
        // Reversing 0x40000000 moves bit 30 to bit 1, giving slot 2.
        separatorIndex = Integer.reverse(1073741824);
        separatorKey = Long.reverse(-7034816755633792048L);
        separatorMask = Long.reverse(8070450532247928832L);
        skipStart = 0 >>> 61 | 0 << -61;
        // 238 masks to 14 and -238 to 18: 49152 >>> 14 is 3 and 49152 << 18 overflows to 0, so the
        // label is slot 3.
        labelIndex = 49152 >>> 238 | 49152 << ~238 + 1;
        labelKey = Long.reverse(-7034816755633792048L);
        labelMask = Long.reverse(8070450532247928832L);
        // 65536 >>> 14 is 4 and the left shift by 18 overflows to 0, so the indent is slot 4.
        indentIndex = 65536 >>> 46 | 65536 << -46;
        indentKey = Long.reverse(-7034816755633792048L);
        indentMask = Long.reverse(8070450532247928832L);
        // 149 masks to 21: 10485760 >>> 21 is 5 and the left shift by 11 overflows to 0, so the
        // type name is slot 5.
        typeNameIndex = (10485760 >>> 149 | 10485760 << ~149 + 1) & ~0;
        typeNameKey = Long.reverse(-7034816755633792048L);
        typeNameMask = Long.reverse(8070450532247928832L);
        // Both distances mask to 0, so listType is 9.
        listType = 9 >>> 32 | 9 << ~32 + 1;
        // Reversing MIN_VALUE gives 1, and reversing 0 gives 0, so isNamed and the same-instance
        // branch of equals return true, and the other-class branch returns false.
        namedFlag = Integer.reverse(Integer.MIN_VALUE);
        sameResult = Integer.reverse(Integer.MIN_VALUE);
        differentResult = Integer.reverse(0);
        hashSeed = (0 >>> 155 | 0 << -155) & ~0;
        // 0xF8000000 reversed is 0x1F, so hashMultiplier is 31; hashSeed above is 0.
        hashMultiplier = Integer.reverse(-134217728);
        // 0x60000000 reversed is 6, and encryptedCount also folds to 6 (402653184 >>> 26), so both
        // arrays have six slots, covering indices 0 to 5.
        decryptedCount = Integer.reverse(1610612736);
        encryptedCount = 402653184 >>> 218 | 402653184 << ~218 + 1;
        decryptedStrings = new String[decryptedCount];
        encryptedStrings2 = new String[encryptedCount];
        // Must come after both arrays are allocated, because it writes into encryptedStrings2.
        initEncryptedStrings();
    }

    public final int typeId;
    public final List<CaptchaPacket2> tags;

    /**
     * Copies items into a new ArrayList, so the list stays growable even when given
     * Collections.emptyList(), which readList relies on.
     */
    public ListTag(int typeId, List<? extends CaptchaPacket2> items) {
        this.typeId = typeId;
        this.tags = new ArrayList<>(items);
    }

    @Override
    public int getType() {
        // The same value for every list; the element type is held in typeId instead.
        return listType;
    }

    @Override
    public String getTypeName() {
        // Slot 5 with key XOR mask; only the first call decrypts, later calls reuse the cached
        // text.
        return typeNameText(typeNameIndex, typeNameKey ^ typeNameMask);
    }

    public String getLabel() {
        return labelText(labelIndex, labelKey ^ labelMask);
    }

    public int getTypeId() {
        return typeId;
    }

    @Override
    public ListTag getTypeInfo() {
        return this;
    }

    public int size() {
        return tags.size();
    }

    @Override
    public Tag getTag(int index) {
        // ArrayList throws IndexOutOfBoundsException for an index outside 0 to size minus one.
        return tags.get(index);
    }

    @Override
    public void set(int index, CaptchaPacket2 tag) {
        tags.set(index, tag);
    }

    public void add(CaptchaPacket2 tag) {
        tags.add(tag);
    }

    @Override
    public boolean isNamed() {
        return namedFlag != 0;
    }

    public boolean isEmpty() {
        return tags.isEmpty();
    }

    @Override
    public void appendTo(StringBuilder sb, String prefix) {
        // Each child gets the caller's prefix plus one indent text, and a nested list adds
        // another, so an element two levels down is printed with two indents.
        sb.append(prefix);
        appendTo(sb);
        for (Tag tag : tags) {
            tag.appendTo(sb, prefix + indentText(indentIndex, indentKey ^ indentMask));
        }
    }

    @Override
    public String toString() {
        return describe();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return sameResult != 0;
        }
        if (!(obj instanceof ListTag)) {
            return differentResult != 0;
        }
        ListTag other = (ListTag) obj;
        // typeId is not compared, so two empty lists with different element type ids are equal.
        return tags.equals(other.tags);
    }

    @Override
    public int hashCode() {
        // Multiplies by 31, then XORs in each element hash: hashes 5 then 7 give 0*31^5 = 5, then
        // 5*31^7 = 155^7 = 156.
        int result = hashSeed;
        for (CaptchaPacket2 tag : tags) {
            result = (result * hashMultiplier);
            result ^= tag.hashCode();
        }
        return result;
    }

    @Override
    public Iterator<CaptchaPacket2> iterator() {
        return tags.iterator();
    }

    @Override
    public void write(DataOutputStream out) throws IOException {
        // writeByte keeps only the low eight bits; the layout matches what readList, skipList and
        // loadTags read.
        out.writeByte(getTypeId());
        out.writeInt(size());

        for (CaptchaPacket2 tag : tags) {
            tag.write(out);
        }
    }

    public static CaptchaPacket2 readList(DataInputStream in) {
        try {
            byte listTagId = in.readByte();
            int size = in.readInt();
            // Element type 0 with a positive count yields an EncryptedText of slot 0 instead of a
            // list; type 0 with count 0 gives an empty list.
            if (listTagId == 0 && size > 0) {
                return new EncryptedText(invalidListMessage(invalidListIndex, invalidListKey));
            }

            ListTag list = new ListTag(listTagId, Collections.emptyList());
            // readStart is 0; a negative count reads nothing and returns an empty list.
            for (int i = readStart; i < size; i++) {
                list.add(CaptchaPacket2.readPacket(listTagId, in));
            }

            return list;
        } catch (IOException e) {
            // A read error returns slot 1 text plus the exception message instead of throwing, and
            // any elements already read are dropped.
            return new EncryptedText(readFailureMessage(readFailureIndex, readFailureKey) + e.getMessage());
        }
    }

    static void skipList(DataInputStream in) {
        try {
            byte listTagId = in.readByte();
            int size = in.readInt();
            // Unlike readList, element type 0 ends the skip after the header whatever the count.
            if (listTagId == 0) {
                return;
            }

            // skipStart is 0; each element is read past by skipField using the shared type id.
            for (int i = skipStart; i < size; i++) {
                CaptchaPacket2.skipField(listTagId, in);
            }
        } catch (IOException ignored) {
        }
    }

    static Map<String, Tag> loadTags(DataInputStream in, String parentPrefix,
                                     Map<String, Tag> tags, Set<String> remaining, Set<String> visited) {
        try {
            byte listTagId = in.readByte();
            int size = in.readInt();
            // A type-0 list with elements adds nothing and returns the map unchanged.
            if (listTagId == 0 && size > 0) {
                return tags;
            }

            for (int i = loadStart; i < size; ++i) {
                // The child path is the parent prefix, the separator text and the index, so the
                // third element ends in "2".
                if (NamedTag.readEntry(in, tags, remaining, visited, listTagId,
                        parentPrefix + separatorText(separatorIndex, separatorKey ^ separatorMask) + i)) {
                    // Stops as soon as every wanted key is found, leaving any later elements
                    // unread in the stream.
                    if (remaining.isEmpty()) {
                        return tags;
                    }
                } else {
                    // When readEntry returns false, skipField reads past the element so the next
                    // iteration starts at the following one.
                    CaptchaPacket2.skipField(listTagId, in);
                }
            }
        } catch (IOException ignored) {
        }

        // Returns the same map it was given, filled in place.
        return tags;
    }

    // Decrypts and caches one string; the bootstrap method finds it by the name "a".
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {

        // The key is the caller's seed XORed with two fixed constants.
        seed ^= 14L;
        seed ^= 0x295adcafce82840dL;

        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(
                        new String(new byte[] {}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(TextLibrary.unpack("", (byte) 84, 66));
            }
            // Splits the key into eight bytes, most significant first: for i = 1 the shift left by
            // 8 then right by 56 leaves the second-highest byte.
            byte[] buf = new byte[8];
            buf[0] = (byte) (seed >>> 56);
            for (int i = 1; i < 8; i++)
                buf[i] = (byte) (seed << (i * 8) >>> 56);
            // Mode 2 is Cipher.DECRYPT_MODE, with an IV of eight zero bytes.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(buf)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the slot, decrypts it and decodes UTF-8, storing the text so later
            // calls skip the cipher.
            decryptedStrings[index] = new String(
                    cipher.doFinal(Base64.getDecoder().decode(encryptedStrings2[index])),
                    StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    private static void initEncryptedStrings() {

        try {
            cipherSeed2 = 854239391960463993L;
            // Derives the key bytes the same way as a does.
            long key = cipherSeed2 ^ 0x295adcafce82840dL;

            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] buf = new byte[8];
            buf[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                buf[i] = (byte) (key << (i * 8) >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(buf)), new IvParameterSpec(new byte[8]));

            // With count set to 1 the loop runs once, and case 0 fills slots 0 to 5.
            int count = 1;
            for (int step = 0; step < count; step++) {
                switch (step) {
                    case 0:
                        encryptedStrings2[0] = TextVault.reveal("", (byte) 96, 69);
                        encryptedStrings2[1] = TextLedger.restore("", (byte) 96, 70);
                        encryptedStrings2[2] = TextIndex.decode("", (byte) 96, 65);
                        encryptedStrings2[3] = TextPool.decode("", (byte) 96, 65);
                        encryptedStrings2[4] = TextRegistry.unpack("", (byte) 96, 66);
                        encryptedStrings2[5] = TextTable.decode("", (byte) 96, 65);
                        break;
                    case 1:
                        encryptedStrings2[0] = TextCrate.restore("", (byte) 96, 70);
                        encryptedStrings2[1] = TextReserve.unpack("", (byte) 96, 66);
                        encryptedStrings2[2] = TextCatalog.restore("", (byte) 96, 70);
                        encryptedStrings2[3] = TextDepot.restore("", (byte) 96, 70);
                        encryptedStrings2[4] = TextChest.decode("", (byte) 96, 65);
                        encryptedStrings2[5] = TextArchive.decode("", (byte) 96, 65);
                        break;
                    case 2:
                        encryptedStrings2[0] = TextArchive.unpack("", (byte) 96, 66);
                        break;
                    case 4:
                        encryptedStrings2[0] = TextBank.reveal("", (byte) 96, 69);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Any failure leaves the static initializer unchanged; a non-Error then surfaces as
            // ExceptionInInitializerError.
            throw rethrow(thrown);
        }
    }

    /**
     * The cast to T is erased, so the throwable is thrown as-is, checked or not, without a throws
     * clause; the RuntimeException return type lets callers write throw.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType mt) {
        try {
            // Resolves the method type from descriptor text with this class's loader, adapts a to
            // the requested call type with asType, and wraps it in a MutableCallSite.
            return new MutableCallSite(lookup.findStatic(ListTag.class, new String(new byte[]{'a'}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(TextCache.reveal("", (byte) 111, 69),
                            ListTag.class.getClassLoader())).asType(mt));
        } catch (Exception e) {
            // Any lookup failure is rethrown with the requested name and type in the message.
            throw new RuntimeException(TextRegistry.restore("", (byte) 111, 70) + name
                    + TextStore.decode("", (byte) 111, 65) + mt.toString(), e);
        }
    }

    // Each of the following lazily links its own call site slot and resolves one string through it.
    private static String invalidListMessage(int index, long key) {
        // Slot 0; if threads race here, init keeps the first cell stored and all of them use it.
        CallSiteCache cc = CallSiteCache.cells.get(0);
        if (cc == null) {
            try {
                cc = CallSiteCache.init(0, CallSiteCache.bind(bootstrapHandle(), MethodHandles.lookup(), "",
                        stringType()), null);
            } catch (LinkageError e) {
                // The linking error is stored in the slot, so every later call rethrows it through
                // getHandle instead of relinking.
                cc = CallSiteCache.init(0, null, e);
            }
        }
        try {
            // invokeExact needs the exact (int, long) to String type; bind has already checked
            // that the target has stringType.
            return (String) ((CallSite) cc.getHandle()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteCache.throwAsUnchecked(t);
        }
    }

    private static String readFailureMessage(int index, long key) {
        // Same linking pattern as invalidListMessage, using slot 2.
        CallSiteCache cc = CallSiteCache.cells.get(2);
        if (cc == null) {
            try {
                cc = CallSiteCache.init(2, CallSiteCache.bind(bootstrapHandle(), MethodHandles.lookup(), "",
                        stringType()), null);
            } catch (LinkageError e) {
                cc = CallSiteCache.init(2, null, e);
            }
        }
        try {
            return (String) ((CallSite) cc.getHandle()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteCache.throwAsUnchecked(t);
        }
    }

    private static String typeNameText(int index, long key) {
        // Slot 3.
        CallSiteCache cc = CallSiteCache.cells.get(3);
        if (cc == null) {
            try {
                cc = CallSiteCache.init(3, CallSiteCache.bind(bootstrapHandle(), MethodHandles.lookup(), "",
                        stringType()), null);
            } catch (LinkageError e) {
                cc = CallSiteCache.init(3, null, e);
            }
        }
        try {
            return (String) ((CallSite) cc.getHandle()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteCache.throwAsUnchecked(t);
        }
    }

    private static String indentText(int index, long key) {
        // Slot 4.
        CallSiteCache cc = CallSiteCache.cells.get(4);
        if (cc == null) {
            try {
                cc = CallSiteCache.init(4, CallSiteCache.bind(bootstrapHandle(), MethodHandles.lookup(), "",
                        stringType()), null);
            } catch (LinkageError e) {
                cc = CallSiteCache.init(4, null, e);
            }
        }
        try {
            return (String) ((CallSite) cc.getHandle()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteCache.throwAsUnchecked(t);
        }
    }

    private static String labelText(int index, long key) {
        // Slot 5.
        CallSiteCache cc = CallSiteCache.cells.get(5);
        if (cc == null) {
            try {
                cc = CallSiteCache.init(5, CallSiteCache.bind(bootstrapHandle(), MethodHandles.lookup(), "",
                        stringType()), null);
            } catch (LinkageError e) {
                cc = CallSiteCache.init(5, null, e);
            }
        }
        try {
            return (String) ((CallSite) cc.getHandle()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteCache.throwAsUnchecked(t);
        }
    }

    private static String separatorText(int index, long key) {
        // Slot 6.
        CallSiteCache cc = CallSiteCache.cells.get(6);
        if (cc == null) {
            try {
                cc = CallSiteCache.init(6, CallSiteCache.bind(bootstrapHandle(), MethodHandles.lookup(), "",
                        stringType()), null);
            } catch (LinkageError e) {
                cc = CallSiteCache.init(6, null, e);
            }
        }
        try {
            return (String) ((CallSite) cc.getHandle()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteCache.throwAsUnchecked(t);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Slot 1 holds the bootstrap handle shared by all six text helpers.
        CallSiteCache cc = CallSiteCache.cells.get(1);
        if (cc == null) {
            try {
                cc = CallSiteCache.init(1,
                        MethodHandles.lookup().findStatic(ListTag.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                // Reflective failures become the matching LinkageError before being stored.
                cc = CallSiteCache.init(1, null, CallSiteCache.broadcastReallyFail(e));
            } catch (LinkageError e) {
                cc = CallSiteCache.init(1, null, e);
            }
        }
        // Throws the stored error if the lookup failed.
        return (MethodHandle) cc.getHandle();
    }

    private static MethodType bootstrapType() {
        // Lookup, String and MethodType returning Object, the parameters of bootstrap.
        final Class<?>[] parameters = new Class[] {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType stringType() {
        // (int, long) returning String, the signature of a.
        final Class<?>[] parameters = new Class[]{int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }


    private static final class CallSiteCache {
        /**
         * Seven slots: 1 holds the bootstrap handle, 0 and 2 to 6 hold one call site each.
         */
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCache init(int idx, Object callSite, LinkageError error) {
            // compareAndSet stores only into an empty slot, so the first writer wins and get hands
            // every racer the same cell.
            cells.compareAndSet(idx, null, new CallSiteCache(callSite, error));
            return cells.get(idx);
        }

        Object getHandle() {
            // A failure is sticky: every call on a failed cell throws the same error.
            if (error != null)
                throw error;
            return value;
        }

        static Object linkCondy(MethodHandle MH_bootstrap, Object... args) {
            try {
                // The handle must take at least two parameters with Lookup first, otherwise
                // BootstrapMethodError.
                if (MH_bootstrap.type().parameterCount() < 2
                        || MH_bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                // The identity handle for the class in args[2], called with invoke, converts the
                // bootstrap result to that type.
                return MethodHandles.identity((Class<?>) args[2]).invoke(
                        MH_bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                // Errors pass through unchanged; any other throwable is wrapped in
                // BootstrapMethodError.
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object bind(MethodHandle bootstrap, Object... args) {
            try {
                // args are lookup, name and type; the result must be a CallSite whose target type
                // equals args[2].
                Object callsite = bootstrap.invokeWithArguments(args);
                if (!(callsite instanceof CallSite))
                    throw new ClassCastException();
                if (!((CallSite) callsite).getTarget().type().equals(args[2]))
                    throw new WrongMethodTypeException();
                return callsite;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                // ClassCastException and WrongMethodTypeException land here as
                // BootstrapMethodError, a LinkageError, which the text helpers catch and store.
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError broadcastReallyFail(ReflectiveOperationException roe) {
            // A LinkageError cause is returned as-is; otherwise the error class follows the
            // exception class, IncompatibleClassChangeError by default.
            if (roe.getCause() instanceof LinkageError)
                return (LinkageError) roe.getCause();
            LinkageError e = new IncompatibleClassChangeError(roe
                    .getMessage());
            if (roe instanceof IllegalAccessException)
                e = new IllegalAccessError(roe.getMessage());
            if (roe instanceof NoSuchMethodException)
                e = new NoSuchMethodError(roe.getMessage());
            if (roe instanceof NoSuchFieldException)
                e = new NoSuchFieldError(roe.getMessage());
            // The new error's cause is the exception's own cause, or the exception itself when it
            // has none.
            e.initCause(roe.getCause() == null ? roe : roe.getCause());
            return e;
        }

        static <T extends Throwable> RuntimeException throwAsUnchecked(
                Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

}
