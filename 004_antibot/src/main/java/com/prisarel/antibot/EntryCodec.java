/*
 * Reads and writes a list of SessionRecord objects to and from a Netty ByteBuf: an unsigned short
 * count, then for each record its fixed fields, four TimedCounter arrays and two longs, in the
 * same order both ways. Error text for rejected input is not held as plain literals; the static
 * initializer fills encodedStrings, and each errorMessage method lazily links a MutableCallSite
 * through the bootstrap c, whose target a(int, long) DES-decrypts one Base64 slot and caches it in
 * decodedStrings. Linkage memoizes each linked call site, the bootstrap handle, or the
 * LinkageError from linking, in a shared six-slot AtomicReferenceArray, and the first stored
 * result wins.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.DecoderException;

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
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class EntryCodec
implements Packet3 {
    /**
     * Plaintext cache, indexed like encodedStrings; a null slot means a() has not decrypted that
     * entry yet.
     */
    private static String[] decodedStrings;
    private static String[] encodedStrings;
    /**
     * Set by a constructor or by read; write and getEntries rely on it being non-null, which the
     * no-argument constructor leaves to read.
     */
    private SessionRecord[] entries;

    static {
        decodedStrings = new String[5];
        encodedStrings = new String[5];
        // Must follow the two allocations above because initStrings writes straight into
        // encodedStrings.
        initStrings();
    }

    @Override
    public void read(ByteBuf data, int revision) {
        // The count fits 0..65535; zero yields an empty array and the loop reads nothing more.
        int size = data.readUnsignedShort();
        this.entries = new SessionRecord[size];
        for (int i = 0; i < size; ++i) {
            // Java evaluates arguments left to right, so the wire order is medium, nullable
            // string, nullable string, boolean, medium, medium, four counter arrays, long, long,
            // mirroring write exactly; any reordering on one side corrupts every later field.
            this.entries[i] = new SessionRecord(data.readUnsignedMedium(), ByteBufCodec.readNullableString(data), ByteBufCodec.readNullableString(data), data.readBoolean(), data.readUnsignedMedium(), data.readUnsignedMedium(), this.readEntries(data, revision), this.readEntries(data, revision), this.readEntries(data, revision), this.readEntries(data, revision), data.readLong(), data.readLong());
        }
    }

    /**
     * Reads a varint count, then for each counter a long timestamp, a string capped at
     * maxStringLength and a varint count.
     */
    public TimedCounter[] readEntries(ByteBuf data, int revision) {
        int size = ByteBufCodec.readVarInt(data);
        // At most maxEntries (10) counters per array, so a count of 11 is rejected before any
        // array is allocated.
        if (size > maxEntries()) {
            throw new DecoderException(errorMessageA(errorCodeA(), errorSeedE()) + size);
        }
        TimedCounter[] timedCounters = new TimedCounter[size];
        for (int i = 0; i < size; ++i) {
            long timestamp = data.readLong();
            // A negative timestamp aborts the whole packet rather than being clamped.
            if (timestamp < 0L) {
                throw new DecoderException(errorMessageB(errorCode(), seedHigh() ^ errorSeedD()));
            }
            // The read limit (1024) is larger than the write limit (256), so anything writeEntries
            // produces passes this read.
            String label = ByteBufCodec.readString(data, maxStringLength());
            // Labels here are mandatory, unlike the nullable name and label strings of each
            // record.
            if (label == null) {
                throw new DecoderException(errorMessageC(nullMarker(), errorSeedF()));
            }
            int count = ByteBufCodec.readVarInt(data);
            timedCounters[i] = new TimedCounter(timestamp, label, count);
        }
        return timedCounters;
    }

    @Override
    public void write(ByteBuf data, int revision) {
        // 65535 is the largest value readUnsignedShort can return, so this keeps the count written
        // below recoverable by read.
        if (this.entries.length > maxSectionCount()) {
            // The second message is fetched with pageSize() & allBits(), which is 1 & -1 = 1.
            throw new IllegalArgumentException(errorMessageD(errorOffset(), errorSeedC()) + this.entries.length + errorMessageE(pageSize() & allBits(), errorSeedB()) + limitA() + limitB());
        }
        // writeShort keeps only the low 16 bits, which the check above guarantees is the whole
        // count.
        data.writeShort(this.entries.length);
        for (SessionRecord entry : this.entries) {
            // writeMedium keeps the low 24 bits, so kindId, order and level round-trip only within
            // 0..16777215.
            data.writeMedium(entry.kindId);
            ByteBufCodec.writeNullableString(data, entry.name);
            ByteBufCodec.writeNullableString(data, entry.label);
            data.writeBoolean(entry.flagged);
            data.writeMedium(entry.order);
            data.writeMedium(entry.level);
            // The four arrays go out in the same order read passes them to the SessionRecord
            // constructor.
            this.writeEntries(data, revision, entry.primary);
            this.writeEntries(data, revision, entry.ranges);
            this.writeEntries(data, revision, entry.fallbacks);
            this.writeEntries(data, revision, entry.patterns);
            data.writeLong(entry.createdAt);
            data.writeLong(entry.timestamp);
        }
    }

    /**
     * Writes no upper bound on the array length itself; arrays longer than 10 are written but then
     * refused by readEntries, so callers must keep them within that size.
     */
    public void writeEntries(ByteBuf data, int revision, TimedCounter[] entries) {
        ByteBufCodec.writeVarInt(data, entries.length);
        for (TimedCounter entry : entries) {
            data.writeLong(entry.timestamp);
            // writeString receives 256 as its limit, below the 1024 the reader allows.
            ByteBufCodec.writeString(data, entry.label, maxWriteLength());
            ByteBufCodec.writeVarInt(data, entry.count);
        }
    }

    /**
     * Wraps one session in an array of length listCapacity() (1) at firstIndex() (0).
     */
    public EntryCodec(SessionRecord session) {
        SessionRecord[] entryArray = new SessionRecord[listCapacity()];
        entryArray[firstIndex()] = session;
        this.entries = entryArray;
    }

    public EntryCodec(SessionRecord[] entries) {
        // Stores the caller's array reference as is, so later changes by the caller show up in
        // write.
        this.entries = entries;
    }

    /**
     * Leaves entries null; intended to be followed by read.
     */
    public EntryCodec() {
    }

    private static int pageSize() {
        return 1;
    }

    private static int allBits() {
        return -1;
    }

    /**
     * Upper bound on records written, matching the unsigned short count.
     */
    private static int maxSectionCount() {
        return 65535;
    }

    private static int errorOffset() {
        return 0;
    }

    /**
     * Long.reverse flips the bit order of the literal; the result is a seed later mixed into a()
     * to derive a decryption key.
     */
    private static long errorSeedB() {
        return Long.reverse(4170253839052353631L);
    }

    private static int limitA() {
        return 65534;
    }

    private static int limitB() {
        return 1;
    }

    private static long errorSeedC() {
        return Long.reverse(4170253839052353631L);
    }

    /**
     * XORed with errorSeedD() at the negative-timestamp check to form that message's seed.
     */
    private static long seedHigh() {
        return Long.reverse(-4764887821650710433L);
    }

    /**
     * Per-array limit enforced by readEntries.
     */
    private static int maxEntries() {
        return 10;
    }

    private static int errorCodeA() {
        return 2;
    }

    private static long errorSeedD() {
        return Long.reverse(-8935141660703064064L);
    }

    private static long errorSeedE() {
        return Long.reverse(4170253839052353631L);
    }

    private static int errorCode() {
        return 3;
    }

    /**
     * Read-side string length limit, passed to readString.
     */
    private static int maxStringLength() {
        return 1024;
    }

    /**
     * Write-side string length limit, passed to writeString.
     */
    private static int maxWriteLength() {
        return 256;
    }

    private static int nullMarker() {
        return 4;
    }

    private static long errorSeedF() {
        return Long.reverse(4170253839052353631L);
    }

    /**
     * Size and slot used by the single-session constructor.
     */
    private static int listCapacity() {
        return 1;
    }

    private static int firstIndex() {
        return 0;
    }

    /**
     * Returns the internal array itself, so callers can modify the records in place.
     */
    public SessionRecord[] getEntries() {
        return this.entries;
    }

    // Call-site bootstrap, found by its name "c"; links each site to the string decryption method a(int, long).
    private static Object c(MethodHandles.Lookup caller, String invokedName, MethodType invokedType) {
        try {
            // The method descriptor is produced at run time by DescriptorDecoder; asType adapts
            // the handle to invokedType, and fails if the two are not convertible.
            MethodHandle targetMethod = caller.findStatic(EntryCodec.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DescriptorDecoder.decipher("\u0449\u046b\u046d\u044d\u0471\u0490\u0488\u049e\u048a\u0459\u0497\u048d\u049b\u0495\u045e\u0483\u04a5\u04a4\u049c\u04a2\u049c\u0471", (byte) 36, 68), EntryCodec.class.getClassLoader()));
            // Linkage.site requires the target type to equal the requested type exactly, which the
            // asType call above ensures.
            return new MutableCallSite(targetMethod.asType(invokedType));
        }
        catch (Exception exception) {
            // Any lookup failure is wrapped with the requested name and type appended to the
            // decrypted message.
            throw new RuntimeException(StringDecoderF.unmask("\u012a\u0137\u0136\u00f9\u0139\u0135\u0130\u0139\u0144\u0133\u0100\u0133\u0141\u0148\u013e\u0138\u0146\u014c\u0108\u048c\u049a\u0497\u0499\u04a0\u0485\u0496\u0474\u04aa\u0496\u04a8\u049d\u047a\u0482\u0122", (byte) 36, 66) + invokedName + CipherStringDecoderC.decode("\u045b", (byte) 36, 67) + invokedType.toString(), exception);
        }
    }

    /**
     * Fills encodedStrings with the Base64 cipher text that a() later decrypts; it also builds a
     * DES key and cipher the same way a() does.
     */
    private static void initStrings() {
        try {
            long keySeed = -428625015992353859L;
            // The key is the XOR of two long constants; a() applies the same second mask to its
            // own seeds.
            long key = keySeed ^ 0xfd60cc851a7e5632L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{68, 69, 83, 47, 67, 66, 67, 47, 80, 75, 67, 83, 53, 80, 97, 100, 100, 105, 110, 103}, StandardCharsets.UTF_8));

            SecretKeyFactory skf = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, 83}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // Splits the long big-endian: byte 0 is bits 63..56, and for i = 1 the expression key
            // << 8 >>> 56 isolates bits 55..48, and so on to byte 7.
            keyBytes[0] = (byte)(key >>> 56);
            int i = 1;
            while (i < 8) {
                keyBytes[i] = (byte)(key << 8 * i >>> 56);
                ++i;
            }
            SecretKey secretKey = skf.generateSecret(new DESKeySpec(keyBytes));
            IvParameterSpec ivSpec = new IvParameterSpec(new byte[8]);
            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, secretKey, ivSpec);

            int rounds = 1;
            // With rounds set to 1 the loop runs once with round 0, so the case 0 assignments fill
            // all five slots.
            for (int round = 0; round < rounds; round++) {
                switch (round) {
                    case 0:
                        // Each slot is unmasked by its own helper with a shift byte and a tag; the
                        // result must be valid Base64, as a() decodes it that way.
                        EntryCodec.encodedStrings[0] = DescriptorDecoder2.unmask("\u00f6\u00f4\u00e0\u00e2\u00c0\u00dc\u00d1\u00e0\u0104\u0105\u00e6\u00c3\u00de\u00db\u0100\u00c5\u00ea\u010c\u00cf\u00e1\u0114\u0110\u00cd\u00d3\u00d2\u0103\u00da\u00d5\u00e8\u010d\u00db\u00da\u00fa\u00ff\u00ff\u00de\u0119\u010e\u0105\u0123\u0104\u010a\u0106\u00ef", (byte) 4, 66);
                        EntryCodec.encodedStrings[1] = StringDecoderQ.unscramble("\u0508\u0510\u04f1\u0504\u0533\u0512\u0512\u0531\u0518\u050d\u0502\u0508", (byte) 4, 70);
                        EntryCodec.encodedStrings[2] = StringDecoderK.decrypt("\u0529\u052c\u0533\u0516\u0539\u0533\u04f8\u052b\u04fa\u0515\u0523\u050f\u0522\u0534\u0547\u0545\u0549\u054b\u052b\u0538\u052d\u052a\u0550\u051d\u053d\u0546\u051f\u0521\u052e\u052a\u0541\u0514\u0547\u0554\u0514\u052f\u053e\u052d\u051a\u051d\u0519\u051b\u0561\u0528", (byte) 4, 69);
                        EntryCodec.encodedStrings[3] = TextDecoder.decrypt("\u0504\u0511\u0505\u053c\u0505\u052c\u051f\u0537\u04f7\u0523\u0513\u0519\u0512\u04fc\u0548\u0543\u0528\u051f\u0546\u0517\u051b\u050e\u0524\u052f\u052e\u0525\u0546\u0534\u0527\u0546\u0531\u0515\u0550\u0529\u0511\u054d\u0536\u0517\u0547\u0518\u052d\u052b\u0561\u0528", (byte) 4, 69);
                        EntryCodec.encodedStrings[4] = StringDecoderD2.decodeC("\u040e\u043a\u041c\u0413\u040e\u0436\u0411\u0410\u041a\u0400\u0416\u0412\u043e\u0400\u0444\u041f\u043d\u0417\u042b\u0424\u0437\u0443\u040d\u0419\u0449\u0425\u042b\u0425\u0411\u0435\u0452\u0437", (byte) 4, 67);
                        break;
                    case 1:
                        EntryCodec.encodedStrings[0] = StringTableDecoder.decrypt("\u052f\u052d\u0519\u051b\u04f9\u0515\u050a\u0519\u053d\u053e\u051f\u04fc\u0517\u0514\u0539\u04fe\u0523\u0545\u0508\u051a\u054d\u0549\u0506\u050c\u050b\u053c\u0513\u050e\u0521\u0546\u0514\u0513\u0511\u0527\u0525\u054d\u054b\u0516\u052f\u0518\u0534\u053f\u053b\u0528", (byte) 4, 69);
                        EntryCodec.encodedStrings[1] = StringDecoderK.decrypt("\u052e\u0531\u0513\u052e\u0538\u0510\u051a\u0514\u0530\u0520\u050b\u0508", (byte) 4, 69);
                        EntryCodec.encodedStrings[2] = StringDecoderF.unmask("\u00f0\u00f3\u00fa\u00dd\u0100\u00fa\u00bf\u00f2\u00c1\u00dc\u00ea\u00d6\u00e9\u00fb\u010e\u010c\u0110\u0112\u00f2\u00ff\u00f4\u00f1\u0117\u00e4\u0104\u010d\u00e6\u00e8\u00f5\u00f1\u0108\u00db\u010b\u0111\u00ec\u011e\u00f4\u00e1\u0118\u00f9\u011a\u00fa\u010a\u00ef", (byte) 4, 66);
                        EntryCodec.encodedStrings[3] = StringDecoderK.decode("\u0405\u0412\u0406\u043d\u0406\u042d\u0420\u0438\u03f8\u0424\u0414\u041a\u0413\u03fd\u0449\u0444\u0429\u0420\u0447\u0418\u041c\u040f\u0425\u0430\u042f\u0426\u0447\u0435\u0428\u0447\u0432\u0416\u0439\u0429\u044c\u0448\u044a\u044d\u0450\u043a\u0441\u042e\u045e\u0429", (byte) 4, 67);
                        EntryCodec.encodedStrings[4] = ConstantDecoder.decode("\u040e\u043a\u041c\u0413\u040e\u0436\u0411\u0410\u041a\u0400\u0416\u0412\u043e\u0400\u0444\u041f\u043d\u0417\u042b\u0424\u0437\u0445\u0409\u0443\u041b\u0412\u040f\u0433\u0425\u0435\u0448\u0425\u0449\u0437\u0426\u0449\u0455\u043f\u043b\u044e\u0443\u045b\u0423\u0429", (byte) 4, 67);
                        break;
                    case 2:
                        EntryCodec.encodedStrings[0] = LiteralDecoder.decipher("\u0417\u0431\u0404\u0434\u040d\u041d\u041e\u040d\u0443\u043a\u0401\u0420\u043a\u0446\u0448\u0422\u0440\u0420\u0442\u0404\u040c\u043d\u0414\u0415", (byte) 4, 68);
                        break;
                    case 4:
                        EntryCodec.encodedStrings[0] = PoolDecoder.decode("\u0409\u03f8\u043b\u0414\u0414\u043a\u0421\u043a\u03fc\u043b\u03ff\u0409", (byte) 4, 67);
                        break;
                    default:
                        break;
                }
            }
        }
        catch (Throwable undeclared) {
            // Any Throwable, checked or not, leaves the initializer unwrapped by this method; the
            // JVM then reports a non-Error as ExceptionInInitializerError.
            throw EntryCodec.rethrow(undeclared);
        }
    }

    /**
     * The cast to T is erased, so the original throwable is thrown as is; the RuntimeException
     * return type only lets callers write throw.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Links call-site slot 0 on first use; concurrent first callers may each bootstrap, but keep
     * stores only the first result and hands it to all.
     */
    private static String errorMessageA(int outerArg0, long outerArg1) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // The name passed here reaches c only for its failure message; the target is
                // always a(int, long).
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringType()), null);
            }
            catch (LinkageError error) {
                // A LinkageError is cached too, so every later call rethrows the same error
                // instead of retrying.
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact demands the exact (int, long)String type, which Linkage.site verified
            // when linking.
            return (String)((CallSite)linked.get()).getTarget().invokeExact(outerArg0, outerArg1);
        }
        catch (Throwable throwable) {
            // Rethrows whatever a() threw, including checked crypto exceptions, without wrapping.
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Caches a handle to the bootstrap c in slot 1, shared by all five message methods.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(EntryCodec.class, "c", bootstrapType()), null);
            }
            catch (ReflectiveOperationException error) {
                // Reflection failures are turned into the matching LinkageError subclass so they
                // can be cached and rethrown like linkage errors.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            }
            catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle)linked.get();
    }

    /**
     * Signature of c: (Lookup, String, MethodType) returning Object.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Signature every message call site must have, matching a(int, long).
     */
    private static MethodType stringType() {
        Class<?>[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same scheme as errorMessageA, using slot 2.
     */
    private static String errorMessageB(int outerArg0, long outerArg1) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", stringType()), null);
            }
            catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(outerArg0, outerArg1);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Same scheme as errorMessageA, using slot 3.
     */
    private static String errorMessageC(int outerArg0, long outerArg1) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", stringType()), null);
            }
            catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(outerArg0, outerArg1);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Same scheme as errorMessageA, using slot 4; it shares a name with slot 0 but has its own
     * cell and call site.
     */
    private static String errorMessageD(int outerArg0, long outerArg1) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringType()), null);
            }
            catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(outerArg0, outerArg1);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Same scheme as errorMessageA, using slot 5.
     */
    private static String errorMessageE(int outerArg0, long outerArg1) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", stringType()), null);
            }
            catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(outerArg0, outerArg1);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    // Decrypts and caches a string; found by its name "a" from the call-site bootstrap.
    private static String a(int outerArg0, long outerArg1) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        Cipher cipher = null;
        SecretKeyFactory skf = null;
        // The caller's seed is XORed with 0x21 and the same mask as in initStrings to give the
        // 64-bit key material.
        long k = outerArg1 ^ 0x21L ^ 0xfd60cc851a7e5632L;

        // Unsynchronized cache check; two threads may both decrypt, but they store equal strings
        // because decryption is deterministic.
        if (EntryCodec.decodedStrings[outerArg0] == null) {
            try {
                // Algorithm name is assembled from summed byte values at run time.
                cipher = Cipher.getInstance(new String(new byte[]{23+45, 69, 8+75, 5+42, 3+64, 46+20, 67, 39+8, 78+2, 16+59, 46+21, 73+10, 11+42, 21+59, 64+33, 86+14, 95+5, 17+88, 56+54, 97+6}, StandardCharsets.UTF_8));
                skf = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, 6+77}, StandardCharsets.UTF_8));
            }
            catch (Exception err) {
                // A missing algorithm or provider surfaces as a RuntimeException with a decrypted
                // message.
                throw new RuntimeException(TextDecoder.decipher("\u0439\u0446\u0445\u0408\u0448\u0444\u043f\u0448\u0453\u0442\u040f\u0442\u0450\u0457\u044d\u0447\u0455\u045b\u0417\u079b\u07a9\u07a6\u07a8\u07af\u0794\u07a5\u0783\u07b9\u07a5\u07b7\u07ac\u0789\u0791", (byte) 11, 68));
            }

            byte[] keyBytes = new byte[8];
            // Same big-endian split as in initStrings, producing the eight DESKeySpec bytes.
            keyBytes[0] = (byte)(k >>> 56);
            int i = 1;
            while (i < 8) {
                keyBytes[i] = (byte)(k << 8 * i >>> 56);
                ++i;
            }
            SecretKey key = skf.generateSecret(new DESKeySpec(keyBytes));
            IvParameterSpec ivSpec = new IvParameterSpec(new byte[8]);
            cipher.init(2, key, ivSpec);
            // Base64-decodes the slot, decrypts it, and reads the bytes as UTF-8; a wrong seed
            // typically fails here with BadPaddingException, which propagates to the caller.
            EntryCodec.decodedStrings[outerArg0] = new String(cipher.doFinal(Base64.getDecoder().decode(EntryCodec.encodedStrings[outerArg0])), StandardCharsets.UTF_8);
        }
        return EntryCodec.decodedStrings[outerArg0];
    }

    /**
     * Holds either a linked value or the LinkageError from linking it; slot 1 holds the bootstrap
     * handle, slots 0 and 2 to 5 hold call sites.
     */
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(6);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int index, Object value, LinkageError error) {
            // compareAndSet from null makes the first stored result permanent; re-reading the slot
            // gives losing threads the winner's value.
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }

        Object get() {
            // A stored error is thrown on every access, not only the first.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Prefers a LinkageError cause; otherwise maps the exception type, with later checks
         * overriding the default IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException error) {
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError)error.getCause();
            }
            LinkageError result = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) {
                result = new IllegalAccessError(error.getMessage());
            }
            if (error instanceof NoSuchMethodException) {
                result = new NoSuchMethodError(error.getMessage());
            }
            if (error instanceof NoSuchFieldException) {
                result = new NoSuchFieldError(error.getMessage());
            }
            // The cause is the original exception's cause when present, else the exception itself.
            result.initCause(error.getCause() == null ? error : error.getCause());
            return result;
        }

        /**
         * Runs the bootstrap and accepts only a CallSite whose target type equals type exactly,
         * otherwise throwing WrongMethodTypeException or ClassCastException.
         */
        static Object site(MethodHandle factory, MethodHandles.Lookup lookup, String name, MethodType type) {
            try {
                Object answer = factory.invokeWithArguments(lookup, name, type);
                if (answer instanceof CallSite) {
                    if (((CallSite)answer).getTarget().type().equals(type)) {
                        return answer;
                    }
                    throw new WrongMethodTypeException();
                }
                throw new ClassCastException();
            }
            catch (Error error) {
                // Errors pass through unchanged; any other throwable is wrapped in
                // BootstrapMethodError, matching how linkage failures are reported.
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Invokes a factory whose first parameter is a Lookup, then passes the result through an
         * identity handle of type to check and convert it; a factory with fewer than two
         * parameters or another first type gives BootstrapMethodError.
         */
        static Object constant(MethodHandle factory, MethodHandles.Lookup lookup, String name, Class<?> type) {
            try {
                MethodType factoryType = factory.type();
                if (factoryType.parameterCount() >= 2 && factoryType.parameterType(0) == MethodHandles.Lookup.class) {
                    Object original = factory.invokeWithArguments(lookup, name, type);
                    MethodHandle caster = MethodHandles.identity(type);
                    return caster.invoke(original);
                }
                throw new BootstrapMethodError();
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Same erased-cast rethrow as EntryCodec.rethrow, used to pass call-site failures through
         * unwrapped.
         */
        static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
            throw (T) error;
        }
    }
}
