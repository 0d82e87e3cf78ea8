/*
 * Holds an ordered list of named child entries and reads, writes, compares and prints them as one
 * compound in a tagged binary stream. Entries are written one after another and closed by an end
 * byte. readCompound reads them back until a terminating tag, while readMap and readEntries walk a
 * stream without building the object, either collecting requested entries into a pool or skipping
 * all of them. The text this class returns (prefix, key name, missing-entry message, print
 * formats) comes from decryptString0 to decryptString6, each of which links a call site once,
 * keeps it in an IndyLinkage cell and invokes its target with an (int, long) pair.
 */
package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.StringDecoderF;
import com.prisarel.antibot.DescriptorDecoder;
import com.prisarel.antibot.StringDecoderG;
import com.prisarel.antibot.StringDecoder10;
import com.prisarel.antibot.StringDecoderE2;
import com.prisarel.antibot.StringDecoderC2;
import com.prisarel.antibot.StringDecoderH;
import com.prisarel.antibot.StringDecoderA2;
import com.prisarel.antibot.StringDecoderB3;
import com.prisarel.antibot.StringDecoderI;
import com.prisarel.antibot.CipherErrors;
import com.prisarel.antibot.StringDecoderF2;
import com.prisarel.antibot.StringDecoderF3;
import com.prisarel.antibot.StringDecoderA4;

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
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Iteration walks the live entries list, so an iterator's remove changes this compound directly.
 */
public class CompoundTag extends Tag implements Iterable<CaptchaElement> {
    private static long slotsBg;
    private static long hostLimit;
    private static int indexBi;
    private static int blockLimitB;
    private static int arrayLengthBk;
    private static int slotsBl;
    private static long slotsBm;
    private static long blockBitsN;
    private static int sizeBo;
    private static long seedBp;
    private static long slotsBq;
    private static int nameFlag;
    /**
     * Written by write after the last entry to close the compound; readers stop on a zero type
     * byte.
     */
    private static int endMarker = (0 >>> 208 | 0 << ~208 + 1) & ~0;
    private static long timeoutWindowBs;
    private static long blockFlagT;
    private static int indexLimit;
    private static int blockBitsV;
    private static int decodedCacheSize;
    private static int blockBitsB;
    private static long stringCacheSize;
    private static long encryptedCount;
    private static int stringTableSize;
    private static long encryptedSize;
    private static int identityFlag;
    private static int nonCompoundFlag;
    private static int firstMismatchFlag;
    private static int secondMismatchFlag;
    private static int defaultEqualFlag;
    private static int hashSeed;
    private static int encodedStringCount;
    private static long decodeKey;
    private static long argCount;
    private static long divisorThreshold;
    private static int cacheSize;
    private static String[] encodedStrings9;
    private static String[] decodedCache;
    private static int slotsBf;
    static {
        cacheSize = (0 >>> 108 | 0 << -108) & ~0;
        argCount = Long.reverse(2286962734297925919L);
        divisorThreshold = Long.reverse(-8791026472627208192L);
        slotsBf = Integer.reverse(-2147483648);
        slotsBg = Long.reverse(2286962734297925919L);
        hostLimit = Long.reverse(-8791026472627208192L);
        indexBi = (134217728 >>> 90 | 134217728 << ~90 + 1) & ~0;
        blockLimitB = 0 >>> 43 | 0 << ~43 + 1;
        arrayLengthBk = (524288 >>> 211 | 524288 << ~211 + 1) & ~0;
        slotsBl = (1 >>> 223 | 1 << -223) & ~0;
        slotsBm = Long.reverse(2286962734297925919L);
        blockBitsN = Long.reverse(-8791026472627208192L);
        sizeBo = Integer.reverse(-1073741824);
        seedBp = Long.reverse(2286962734297925919L);
        slotsBq = Long.reverse(-8791026472627208192L);
        nameFlag = Integer.reverse(536870912);
        timeoutWindowBs = Long.reverse(2286962734297925919L);
        blockFlagT = Long.reverse(-8791026472627208192L);
        indexLimit = (40960 >>> 140 | 40960 << ~140 + 1) & ~0;
        blockBitsV = Integer.reverse(-2147483648);
        blockBitsB = (10485760 >>> 181 | 10485760 << ~181 + 1) & ~0;
        stringCacheSize = Long.reverse(2286962734297925919L);
        encryptedCount = Long.reverse(-8791026472627208192L);
        stringTableSize = Integer.reverse(1610612736);
        encryptedSize = Long.reverse(-7368754866784417505L);
        identityFlag = (131072 >>> 49 | 131072 << -49) & ~0;
        nonCompoundFlag = Integer.reverse(0);
        firstMismatchFlag = 0 >>> 164 | 0 << ~164 + 1;
        secondMismatchFlag = Integer.reverse(0);
        defaultEqualFlag = -2147483648 >>> 127 | -2147483648 << ~127 + 1;
        hashSeed = Integer.reverse(0);
        decodedCacheSize = Integer.reverse(-536870912);
        encodedStringCount = Integer.reverse(-536870912);
        decodedCache = new String[decodedCacheSize];
        encodedStrings9 = new String[encodedStringCount];

        // Runs last, after encodedStrings9 has been allocated; any failure inside is rethrown
        // unchanged and fails class initialization.
        initStrings();
    }

    /**
     * Final reference, but the list itself stays mutable through addEntry, putTag and the
     * iterator; insertion order is kept and duplicate names are allowed.
     */
    final List<CaptchaElement> entries;

    public CompoundTag(List<? extends CaptchaElement> src) {
        // Copies the source, so later changes to the caller's list do not reach this compound.
        this.entries = new ArrayList<>(src);
    }

    public CompoundTag() {
        this.entries = new ArrayList<>();
    }

    // Collects the requested entries into the pool; stops early once the name set is empty.
    static Map<String, CaptchaCode2> readMap(DataInputStream stream, String prefix, Map<String, CaptchaCode2> stringTagPool, Set<String> names, Set<String> namesCopy) {
        try {
            byte type;
            // A zero type byte ends the compound. An IOException, including running out of input,
            // is swallowed below, so the caller gets whatever was collected up to that point.
            while ((type = stream.readByte()) != 0) {
                Tag stringTag = StringTag.read(stream);
                // The entry's path is the caller's prefix, a decrypted separator and the entry
                // name, so nested compounds build paths level by level. When readIfRequested
                // returns false the payload has not been consumed and must be skipped in the else
                // branch to keep the stream aligned.
                if (CaptchaElement.readIfRequested(stream, stringTagPool, names, namesCopy, type, prefix + decryptString3(cacheSize, argCount ^ divisorThreshold) + stringTag.asString())) {
                    // Early exit once every requested name has been found: the rest of this
                    // compound, including its end byte, is left unread in the stream.
                    if (names.isEmpty()) {
                        break;
                    }
                } else {
                    Tag.skipPayload(type, stream);
                }
            }
        } catch (IOException ignored) {
        }
        return stringTagPool;
    }

    /**
     * Consumes a whole compound without keeping anything: for each entry it skips the name, then
     * the payload of the given type, until the zero end byte. Read errors end the walk silently.
     */
    static void readEntries(DataInputStream stream) {
        try {
            byte type;
            while ((type = stream.readByte()) != 0) {
                StringTag.skipField(stream);
                Tag.skipPayload(type, stream);
            }
        } catch (IOException ignored) {
        }
    }

    // Fills the table of encrypted strings.
    private static void initStrings() {
        try {
            decodeKey = -535288376568889864L;
            // The stored key is XORed with a fixed constant before use; a() applies the same
            // constant, so both build their DES keys the same way.
            long rawKey = decodeKey;
            long decryptKey = rawKey ^ 0x360385933b8cdc58L;
            Cipher encodeCipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // Splits the 64-bit key big-endian into eight bytes: byte k is (key << 8k) >>> 56. For
            // 0x0102030405060708 this gives 01, 02, ..., 08.
            keyBytes[0]=(byte)(decryptKey>>>56);
            for (int k = 1; k < 8; k++) keyBytes[k]=(byte)(decryptKey<<k*8>>>56);
            // Mode 2 is Cipher.DECRYPT_MODE.
            encodeCipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The loop bound is 1, so only index 0 is visited and the case 0 branch fills slots 0
            // to 6.
            for (int string = 0, length = 1; string < length; string++) {
                switch (string) {
                    case 0: {
                        encodedStrings9[0] = StringDecoderE2.decode("", (byte) 121, 65);
                        encodedStrings9[1] = StringDecoderA2.unmask("", (byte) 121, 68);
                        encodedStrings9[2] = StringDecoderF3.decode("", (byte) 121, 65);
                        encodedStrings9[3] = StringDecoderF2.unscramble("", (byte) 121, 67);
                        encodedStrings9[4] = DescriptorDecoder.decipher("", (byte) 121, 66);
                        encodedStrings9[5] = DescriptorDecoder.decipher("", (byte) 121, 66);
                        encodedStrings9[6] = StringDecoder10.reveal("", (byte) 121, 70);
                        break;
                    }
                    case 1: {
                        encodedStrings9[0] = StringDecoderC2.decipher("", (byte) 121, 66);
                        encodedStrings9[1] = StringDecoderF3.decode("", (byte) 121, 65);
                        encodedStrings9[2] = StringDecoderC2.decode("", (byte) 121, 65);
                        encodedStrings9[3] = StringDecoderA2.unscramble("", (byte) 121, 67);
                        encodedStrings9[4] = StringDecoderH.unscramble("", (byte) 121, 67);
                        encodedStrings9[5] = StringDecoderA4.decipher("", (byte) 121, 66);
                        encodedStrings9[6] = StringDecoderG.unscramble("", (byte) 121, 67);
                        break;
                    }
                    case 2: {
                        encodedStrings9[0] = StringDecoderF.decode("", (byte) 121, 65);
                        break;
                    }
                    case 4: {
                        encodedStrings9[0] = StringDecoderE2.unwrap("", (byte) 121, 69);
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        } catch (Throwable throwable) {
            // rethrow lets checked exceptions pass out of the initializer without wrapping them.
            throw rethrow(throwable);
        }
    }

    /**
     * Looks up a static method of this class by name and descriptor, adapts it to the type the
     * caller asked for, and wraps it in a MutableCallSite. Any lookup or adaptation failure
     * becomes a RuntimeException whose message includes the requested name and type.
     */
    private static Object bootstrap(MethodHandles.Lookup caller, String invokedName, MethodType invokedType) {
        try {
            return new MutableCallSite(caller.findStatic(CompoundTag.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(CipherErrors.unwrap("", (byte)112, 69), CompoundTag.class.getClassLoader())).asType(invokedType));
        } catch (Exception e) {
            throw new RuntimeException(StringDecoderI.decode("", (byte)112, 65) + invokedName + StringDecoderB3.decode("", (byte)112, 65) + invokedType.toString(), e);
        }
    }

    // Decrypts the string at the given index once and caches it.
    private static String a(int i, long l) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Derives the DES key from the caller's long: XOR with 97, then with the same constant
        // initStrings uses. For the same index, a different long gives a different key.
        long l2 = l ^ (long) 97 ^ 0x360385933b8cdc58L;
        // Decryption runs only on the first request for an index; later calls return the cached
        // string even if a different key is passed.
        if (decodedCache[i] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            }
            catch (Exception e) {
                throw new RuntimeException(StringDecoderE2.unscramble("", (byte)54, 67));
            }
            byte[] desKeyBytes = new byte[8];
            // Same big-endian byte split as in initStrings.
            desKeyBytes[0] = (byte) (l2 >>> 56);
            for (int keyIndex = 1; keyIndex < 8; keyIndex++) {
                desKeyBytes[keyIndex] = (byte) (l2 << keyIndex * 8 >>> 56);
            }
            SecretKey secretKey = secretKeyFactory.generateSecret(new DESKeySpec(desKeyBytes));
            IvParameterSpec iv = new IvParameterSpec(new byte[8]);
            cipher.init(2, secretKey, iv);
            // The stored entry is Base64 text, so it is decoded to raw bytes before decryption;
            // the plaintext is read as UTF-8.
            byte[] cipherText = Base64.getDecoder().decode(encodedStrings9[i]);
            decodedCache[i] = new String(cipher.doFinal(cipherText), StandardCharsets.UTF_8);
        }
        return decodedCache[i];
    }

    /**
     * Java erases the cast to T, so any Throwable, checked or not, is thrown as it is. The
     * RuntimeException return type lets callers write throw rethrow(t) so the compiler treats the
     * path as ending.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable cause) throws T {
        throw (T) cause;
    }

    public String getKeyName() {
        return decryptString0(sizeBo, seedBp ^ slotsBq);
    }

    @Override
    public boolean isVisible() {
        // Visibility is a fixed flag set in the static initializer, the same for every instance.
        return blockBitsV != 0;
    }

    @Override
    public int getTypeId() {
        // Fixed type identifier set in the static initializer, shared by all instances.
        return indexLimit;
    }

    @Override
    public String getPrefix() {
        return decryptString6(nameFlag, timeoutWindowBs ^ blockFlagT);
    }

    public int size() {
        return this.entries.size();
    }

    public boolean isEmpty() {
        return this.entries.isEmpty();
    }

    public void putTag(String name, Tag entry) {
        // Wraps the tag with its name and appends it; an existing entry with the same name is not
        // replaced.
        this.addEntry(new CaptchaElement(name, entry));
    }

    public void addEntry(CaptchaElement entry) {
        this.entries.add(entry);
    }

    @Override
    public CompoundTag getCodec() {
        return this;
    }

    @Override
    public int hashCode() {
        // XOR does not depend on order, so two compounds with the same entries in any order get
        // the same hash, which fits equals comparing by name. Two entries with equal hashes cancel
        // out: entries hashing to 5 and 3 give hashSeed ^ 6, and two entries both hashing to 5
        // give hashSeed.
        int hash = hashSeed;
        for (CaptchaElement entry : this.entries) {
            hash ^= entry.hashCode();
        }
        return hash;
    }

    @Override
    public boolean equals(Object other) {
        // Each branch returns the truth value of a flag set in the static initializer.
        if (other == this) {
            return (boolean)(identityFlag != 0);
        }
        if (!(other instanceof CompoundTag)) {
            return (boolean)(nonCompoundFlag != 0);
        }
        CompoundTag otherCompound = (CompoundTag)other;
        for (CaptchaElement entry : this.entries) {
            // fromName never returns null; for a missing name it returns a holder object, so the
            // value is compared against that holder. With duplicate names, lookup finds only the
            // first match, so later duplicates are compared against it.
            if (otherCompound.fromName(entry.getName()).equals(entry.value)) continue;
            return (boolean)(firstMismatchFlag != 0);
        }
        // The second pass catches names that exist only in the other compound; together the two
        // passes make the comparison independent of entry order.
        for (CaptchaElement entry : otherCompound.entries) {
            if (this.fromName(entry.getName()).equals(entry.value)) continue;
            return (boolean)(secondMismatchFlag != 0);
        }
        return (boolean)(defaultEqualFlag != 0);
    }

    @Override
    public String toString() {
        return this.toPrettyString();
    }

    @Override
    public void write(DataOutputStream stream) throws IOException {
        // Each entry writes its own type, name and payload; the end byte after the loop is what
        // lets readers find the end of the compound.
        for (CaptchaCode2 entry : this.entries) {
            entry.write(stream);
        }
        stream.writeByte(endMarker);
    }

    public static Tag readCompound(DataInputStream stream) {
        CompoundTag compoundTag = new CompoundTag();
        while (true) {
            // Reads one named tag at a time; the tag for which isNoisy() is true ends the compound
            // and is not added. Every other tag must be a CaptchaElement, or the cast throws a
            // ClassCastException.
            CaptchaCode2 tag = CaptchaElement.readNamedTag(stream);
            if (tag.isNoisy()) {
                return compoundTag;
            }
            compoundTag.addEntry((CaptchaElement) tag);
        }
    }

    @Override
    public CaptchaCode2 fromName(String name) {
        // Linear scan in insertion order; the first entry for which isBlank(name) is true wins,
        // and its self() is returned.
        for (CaptchaCode2 tag : this.entries) {
            if (!tag.isBlank(name)) continue;
            return tag.self();
        }
        // A missing name gives a holder whose text is the name placed between two decrypted
        // fragments, instead of null.
        return new EncryptedStringHolder(decryptString1(blockBitsB, stringCacheSize ^ encryptedCount) + name + decryptString2(stringTableSize, encryptedSize));
    }

    @Override
    public void failWith(String reason, CaptchaCode2 details) {
        // Always throws, whatever reason and details are passed.
        throw new Error();
    }

    @Override
    public void appendTo(StringBuilder sb, String prefix) {
        sb.append(prefix);
        this.appendPrefixSuffix(sb);
        for (CaptchaElement entry : this.entries) {
            // Each entry gets one line formatted from the current prefix and its name, then its
            // value prints itself with a longer prefix, so nested compounds indent one more level
            // per depth.
            sb.append(String.format(decryptString4(slotsBf, slotsBg ^ hostLimit), prefix, entry.getName()));
            entry.value.appendTo(sb, prefix + decryptString5(slotsBl, slotsBm ^ blockBitsN));
        }
    }

    @Override
    public Iterator<CaptchaElement> iterator() {
        return this.entries.iterator();
    }
    
    private static final class IndyLinkage {
        /**
         * Eight slots: slot 1 holds the bootstrap-signature handle from linkHandle, and slots 0
         * and 2 to 7 hold the call sites of decryptString0 to decryptString6, in that order.
         */
        static final AtomicReferenceArray<IndyLinkage> cells = new AtomicReferenceArray<IndyLinkage>(8);
        final Object value;
        final LinkageError error;
        IndyLinkage(Object value, LinkageError error) { this.value = value; this.error = error; }
        /**
         * compareAndSet keeps only the first stored result, and the read afterwards returns
         * whichever value won, so racing threads all use the same call site or the same error.
         */
        static IndyLinkage keep(int index, Object value, LinkageError error) { cells.compareAndSet(index, null, new IndyLinkage(value, error)); return cells.get(index); }
        /**
         * A cached failure is thrown again on every use, so a failed link stays failed and is not
         * retried.
         */
        Object get() { if (error != null) throw error; return value; }
        /**
         * Checks that the bootstrap returned a CallSite whose target type equals args[2], the
         * requested MethodType. Errors pass through unchanged, and any other Throwable becomes a
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) { try { Object result = bootstrap.invokeWithArguments(args); if (!(result instanceof CallSite)) throw new ClassCastException(); if (!((CallSite)result).getTarget().type().equals(args[2])) throw new WrongMethodTypeException(); return result; } catch (Error error) { throw error; } catch (Throwable throwable) { throw new BootstrapMethodError(throwable); } }
        /**
         * Requires a bootstrap whose first parameter is a Lookup and which takes at least two
         * parameters. It then passes the result through an identity handle of type args[2], which
         * checks the value against that class.
         */
        static Object constant(MethodHandle bootstrap, Object... args) { try { if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError(); return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args)); } catch (Error error) { throw error; } catch (Throwable throwable) { throw new BootstrapMethodError(throwable); } }
        /**
         * A LinkageError cause is returned as it is. Otherwise the exception type picks the error:
         * IllegalAccessException gives IllegalAccessError, NoSuchMethodException gives
         * NoSuchMethodError, NoSuchFieldException gives NoSuchFieldError, and anything else gives
         * IncompatibleClassChangeError. The new error's cause is the original cause, or the
         * exception itself when there is none.
         */
        static LinkageError failure(ReflectiveOperationException exception) { if (exception.getCause() instanceof LinkageError) return (LinkageError)exception.getCause(); LinkageError linkage = new IncompatibleClassChangeError(exception.getMessage()); if (exception instanceof IllegalAccessException) linkage = new IllegalAccessError(exception.getMessage()); if (exception instanceof NoSuchMethodException) linkage = new NoSuchMethodError(exception.getMessage()); if (exception instanceof NoSuchFieldException) linkage = new NoSuchFieldError(exception.getMessage()); linkage.initCause(exception.getCause() == null ? exception : exception.getCause()); return linkage; }
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T { throw (T)throwable; }
    }

    /**
     * Finds a static method of this class with the bootstrap signature (Lookup, String,
     * MethodType) returning Object, and caches it in slot 1. A reflective failure is turned into a
     * LinkageError and cached too.
     */
    private static java.lang.invoke.MethodHandle linkHandle() {
        IndyLinkage link = IndyLinkage.cells.get(1);
        if (link == null) {
            try {
                java.lang.invoke.MethodHandle handle = java.lang.invoke.MethodHandles.lookup().findStatic(CompoundTag.class, "", bootstrapType());
                link = IndyLinkage.keep(1, handle, null);
            } catch (ReflectiveOperationException e) {
                link = IndyLinkage.keep(1, null, IndyLinkage.failure(e));
            } catch (LinkageError e) {
                link = IndyLinkage.keep(1, null, e);
            }
        }
        return (java.lang.invoke.MethodHandle) link.get();
    }

    private static java.lang.invoke.MethodType decryptType() {
        // (int, long) returning String is the exact type every decryptString method passes to
        // invokeExact, so this must stay in step with those calls.
        java.lang.Class<?>[] paramClasses = {java.lang.Integer.TYPE, java.lang.Long.TYPE};
        return java.lang.invoke.MethodType.methodType(java.lang.String.class, paramClasses);
    }

    private static java.lang.invoke.MethodType bootstrapType() {
        java.lang.Class<?>[] paramClasses = {java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class};
        return java.lang.invoke.MethodType.methodType(java.lang.Object.class, paramClasses);
    }

    /**
     * The first call links a call site through linkHandle and caches it in slot 0; later calls
     * reuse it. A LinkageError during linking is cached and rethrown on every later call.
     */
    private static java.lang.String decryptString0(int encryptedIndex, long decryptKey) {
        IndyLinkage link = IndyLinkage.cells.get(0);
        if (link == null) {
            try {
                java.lang.Object callSite = IndyLinkage.site(linkHandle(), java.lang.invoke.MethodHandles.lookup(), "", decryptType());
                link = IndyLinkage.keep(0, callSite, null);
            } catch (LinkageError e) {
                link = IndyLinkage.keep(0, null, e);
            }
        }
        try {
            java.lang.invoke.CallSite callSite = (java.lang.invoke.CallSite) link.get();
            java.lang.invoke.MethodHandle target = callSite.getTarget();
            // invokeExact needs the argument types and the String cast to match the call site's
            // type exactly; changing either throws WrongMethodTypeException. Any throwable from
            // the target is passed on unchanged.
            return (java.lang.String) target.invokeExact(encryptedIndex, decryptKey);
        } catch (Throwable throwable) {
            throw IndyLinkage.pass(throwable);
        }
    }

    /**
     * Same lazy link-then-invoke pattern as decryptString0, cached in slot 2; used for the text
     * before the name in a missing-entry message.
     */
    private static java.lang.String decryptString1(int encryptedIndex, long decryptKey) {
        IndyLinkage link = IndyLinkage.cells.get(2);
        if (link == null) {
            try {
                java.lang.Object callSite = IndyLinkage.site(linkHandle(), java.lang.invoke.MethodHandles.lookup(), "", decryptType());
                link = IndyLinkage.keep(2, callSite, null);
            } catch (LinkageError e) {
                link = IndyLinkage.keep(2, null, e);
            }
        }
        try {
            java.lang.invoke.CallSite callSite = (java.lang.invoke.CallSite) link.get();
            java.lang.invoke.MethodHandle target = callSite.getTarget();
            return (java.lang.String) target.invokeExact(encryptedIndex, decryptKey);
        } catch (Throwable throwable) {
            throw IndyLinkage.pass(throwable);
        }
    }

    /**
     * Same pattern, cached in slot 3; used for the text after the name in a missing-entry message.
     */
    private static java.lang.String decryptString2(int encryptedIndex, long decryptKey) {
        IndyLinkage link = IndyLinkage.cells.get(3);
        if (link == null) {
            try {
                java.lang.Object callSite = IndyLinkage.site(linkHandle(), java.lang.invoke.MethodHandles.lookup(), "", decryptType());
                link = IndyLinkage.keep(3, callSite, null);
            } catch (LinkageError e) {
                link = IndyLinkage.keep(3, null, e);
            }
        }
        try {
            java.lang.invoke.CallSite callSite = (java.lang.invoke.CallSite) link.get();
            java.lang.invoke.MethodHandle target = callSite.getTarget();
            return (java.lang.String) target.invokeExact(encryptedIndex, decryptKey);
        } catch (Throwable throwable) {
            throw IndyLinkage.pass(throwable);
        }
    }

    /**
     * Same pattern, cached in slot 4; used for the separator that readMap puts between the path
     * prefix and each entry name.
     */
    private static java.lang.String decryptString3(int encryptedIndex, long decryptKey) {
        IndyLinkage link = IndyLinkage.cells.get(4);
        if (link == null) {
            try {
                java.lang.Object callSite = IndyLinkage.site(linkHandle(), java.lang.invoke.MethodHandles.lookup(), "", decryptType());
                link = IndyLinkage.keep(4, callSite, null);
            } catch (LinkageError e) {
                link = IndyLinkage.keep(4, null, e);
            }
        }
        try {
            java.lang.invoke.CallSite callSite = (java.lang.invoke.CallSite) link.get();
            java.lang.invoke.MethodHandle target = callSite.getTarget();
            return (java.lang.String) target.invokeExact(encryptedIndex, decryptKey);
        } catch (Throwable throwable) {
            throw IndyLinkage.pass(throwable);
        }
    }

    /**
     * Same pattern, cached in slot 5; the result is the String.format pattern for each entry line
     * in appendTo, so it must accept the prefix and the name as arguments.
     */
    private static java.lang.String decryptString4(int encryptedIndex, long decryptKey) {
        IndyLinkage link = IndyLinkage.cells.get(5);
        if (link == null) {
            try {
                java.lang.Object callSite = IndyLinkage.site(linkHandle(), java.lang.invoke.MethodHandles.lookup(), "", decryptType());
                link = IndyLinkage.keep(5, callSite, null);
            } catch (LinkageError e) {
                link = IndyLinkage.keep(5, null, e);
            }
        }
        try {
            java.lang.invoke.CallSite callSite = (java.lang.invoke.CallSite) link.get();
            java.lang.invoke.MethodHandle target = callSite.getTarget();
            return (java.lang.String) target.invokeExact(encryptedIndex, decryptKey);
        } catch (Throwable throwable) {
            throw IndyLinkage.pass(throwable);
        }
    }

    /**
     * Same pattern, cached in slot 6; used for the extra indent added to the prefix for each
     * nested level in appendTo.
     */
    private static java.lang.String decryptString5(int encryptedIndex, long decryptKey) {
        IndyLinkage link = IndyLinkage.cells.get(6);
        if (link == null) {
            try {
                java.lang.Object callSite = IndyLinkage.site(linkHandle(), java.lang.invoke.MethodHandles.lookup(), "", decryptType());
                link = IndyLinkage.keep(6, callSite, null);
            } catch (LinkageError e) {
                link = IndyLinkage.keep(6, null, e);
            }
        }
        try {
            java.lang.invoke.CallSite callSite = (java.lang.invoke.CallSite) link.get();
            java.lang.invoke.MethodHandle target = callSite.getTarget();
            return (java.lang.String) target.invokeExact(encryptedIndex, decryptKey);
        } catch (Throwable throwable) {
            throw IndyLinkage.pass(throwable);
        }
    }

    /**
     * Same pattern, cached in slot 7; used by getPrefix.
     */
    private static java.lang.String decryptString6(int encryptedIndex, long decryptKey) {
        IndyLinkage link = IndyLinkage.cells.get(7);
        if (link == null) {
            try {
                java.lang.Object callSite = IndyLinkage.site(linkHandle(), java.lang.invoke.MethodHandles.lookup(), "", decryptType());
                link = IndyLinkage.keep(7, callSite, null);
            } catch (LinkageError e) {
                link = IndyLinkage.keep(7, null, e);
            }
        }
        try {
            java.lang.invoke.CallSite callSite = (java.lang.invoke.CallSite) link.get();
            java.lang.invoke.MethodHandle target = callSite.getTarget();
            return (java.lang.String) target.invokeExact(encryptedIndex, decryptKey);
        } catch (Throwable throwable) {
            throw IndyLinkage.pass(throwable);
        }
    }
}
