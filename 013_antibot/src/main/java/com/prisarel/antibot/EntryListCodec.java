/*
 * Serializes an array of TableRow records to a Netty ByteBuf and reads it back. Each row carries
 * fixed fields plus four length-prefixed lists of TimedEntry2 items, which writeEntries writes and
 * readEntries reads. encode and decode2 must stay in step field for field, because the reader
 * relies on the exact byte order the writer produces. Size limits and loop starts are static
 * fields that the static block computes with bit reversals and rotations. Error messages are built
 * from strings fetched through lazily linked call sites, which are cached together with any
 * linkage failure in Linkage.cells.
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
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class EntryListCodec implements Packet {

   /**
    * Set by a constructor or by decode2; the no-argument constructor leaves it null, so encode
    * must not run before decode2 has filled it.
    */
   private TableRow[] entries;
    private static int maskS;
    private static int firstIndex;
    private static long nullKeyW;
    private static int zeroM;
    private static long errorKeyG;
    private static int limitK;
    private static int nameLimit;
    private static int offsetH;
    private static long nullKeyX;
    private static int maxCount;
    private static int startIndex;
    private static int maxStringLength;
    private static long typeKeyJ;
    private static int readStart;
    private static int errorOffsetO;
    private static int stringCacheSize;
    /**
     * Java takes int shift distances mod 32, so this is a right rotation of 2^18 by 18 (left part
     * shifted by 14 overflows to 0), giving 1.
     */
    private static int bufferSize = (262144 >>> 242 | 262144 << -242) & ~0;
    private static int startIndexY;
    private static int nullStringOffset;
    private static int encodedStringCount;
    private static long readErrorKey;
    private static int maskR;
    private static int limitL;
    private static long errorKeyF;
    /**
     * Filled by initEncodedStrings and indexed by the idx argument of a, which Base64-decodes the
     * slot before decrypting it.
     */
    private static String[] encodedStrings;
    private static long keySeed;
    private static long errorKeyP;
    private static int maxEntries;
    private static int offsetMask;
    private static int errorOffsetE;
    /**
     * Parallel to encodedStrings; a null slot means that index has not been decrypted yet.
     */
    private static String[] decryptedCache;

    public EntryListCodec(TableRow[] entries) {
        this.entries = entries;
    }

    /**
     * Builds an array of length bufferSize (1) and stores the row at firstIndex (0), so the packet
     * carries exactly this one row.
     */
    public EntryListCodec(TableRow row) {
        this.entries = new TableRow[bufferSize];
        this.entries[firstIndex] = row;
    }

    public TableRow[] getEntries() {
        return this.entries;
    }

    /**
     * Must run after the static block has allocated encodedStrings, or the slot writes below throw
     * NullPointerException; with passes at 1 the loop assigns all five slots from case 0.
     */
    private static void initEncodedStrings() {
        try {
            keySeed = -8346163470694706961L;
            long keyBits = keySeed ^ 0x9eddff7d942a3341L;
            Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // Key bytes are taken big-endian: byte i is keyBits shifted left by 8*i and then right
            // by 56, so i = 1 yields the second-highest byte.
            keyBytes[0] = (byte)(int)(keyBits >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte)(int)(keyBits << i * 8 >>> 56);
            }

            // Mode 2 is Cipher.DECRYPT_MODE, used with an 8-byte DESKeySpec and an IV of eight
            // zero bytes.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int passes = 1;

            for(int pass = 0; pass < passes; ++pass) {
                switch (pass) {
                case 0:
                    // Because a Base64-decodes whatever lands here, each of these five values must
                    // be valid Base64 for its later decryption to succeed.
                    encodedStrings[0] = StringDecoderI.decode("", (byte)119, 69);
                    encodedStrings[1] = StringDecoderF3.decode("", (byte)119, 67);
                    encodedStrings[2] = StringDecoderH2.decode("", (byte)119, 67);
                    encodedStrings[3] = StringDecryptorH.decode("", (byte)119, 68);
                    encodedStrings[4] = StringDecoderE.decode("", (byte)119, 70);
                    break;
                case 1:
                    encodedStrings[0] = StringDecoderB3.decode("", (byte)119, 68);
                    encodedStrings[1] = StringDecoderB2.decode("", (byte)119, 65);
                    encodedStrings[2] = StringDecoderC2.decode("", (byte)119, 70);
                    encodedStrings[3] = StringDecoderA4.decode("", (byte)119, 67);
                    encodedStrings[4] = StringDecoderD.decode("", (byte)119, 67);
                    break;
                case 2:
                    encodedStrings[0] = StringDecoderB4.decode("", (byte)119, 67);
                    break;
                default:
                    break;
                case 4:
                    encodedStrings[0] = StringDecoderB4.decodeAlt("", (byte)119, 70);
                }
            }
        } catch (Throwable thrown) {
            // Rethrows any failure unchanged; a non-Error thrown during static initialization
            // reaches the caller as ExceptionInInitializerError and leaves the class unusable.
            throw rethrow(thrown);
        }
    }

    /**
     * Looks up a static method of this class from a name and a decoded descriptor, adapts it to
     * the requested type with asType and wraps it in a MutableCallSite; reflective failures become
     * a RuntimeException that includes the name and type, while Errors pass through.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(EntryListCodec.class, new String(new byte[]{(byte)97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderF2.decode("", (byte)107, 65), EntryListCodec.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(CipherStrings.decode("", (byte)107, 69) + name + BootstrapStrings.decode("", (byte)107, 65) + type.toString(), e);
        }
    }

    public EntryListCodec() {
    }

    @Override
    public void encode(ByteBuf buf, int version) {
        // decode2 reads the count with readUnsignedShort, whose top value is maxEntries (65535),
        // so a longer array would wrap in the 16-bit prefix.
        if (this.entries.length > maxEntries) {
            // Building this message links the call sites in cells 4 and 5, plus the bootstrap
            // handle in cell 1, on first use.
            throw new IllegalArgumentException(decryptSite3(errorOffsetE, errorKeyF ^ errorKeyG) + this.entries.length + decryptSite4(offsetH & offsetMask, typeKeyJ) + limitK + limitL);
        } else {
            // Everything written after this prefix must follow the order of the TableRow
            // constructor arguments in decode2.
            buf.writeShort(this.entries.length);
            TableRow[] rows = this.entries;
            int count = rows.length;

            for(int index = zeroM; index < count; ++index) {
                TableRow row = rows[index];
                // writeMedium keeps only the low 24 bits and decode2 reads them unsigned, so
                // index, width and height round-trip only within 0 to 16777215.
                buf.writeMedium(row.index);
                ByteBufCodec.writeString(buf, row.title);
                ByteBufCodec.writeString(buf, row.subtitle);
                buf.writeBoolean(row.visible);
                buf.writeMedium(row.width);
                buf.writeMedium(row.height);
                // The four lists go in a fixed order: headers, footers, left cells, right cells;
                // decode2 hands its four readEntries results to TableRow by position, so swapping
                // any two here swaps them on read.
                this.writeEntries(buf, version, row.headers);
                this.writeEntries(buf, version, row.footers);
                this.writeEntries(buf, version, row.leftCells);
                this.writeEntries(buf, version, row.rightCells);
                buf.writeLong(row.createdAt);
                buf.writeLong(row.expiresAt);
            }

        }
    }

    @Override
    public void decode2(ByteBuf buf, int version) {
        // A zero count gives an empty array and the loop reads nothing more.
        int count = buf.readUnsignedShort();
        this.entries = new TableRow[count];

        for(int index = startIndex; index < count; ++index) {
            // Java evaluates constructor arguments left to right, so the reads consume the buffer
            // in exactly the order encode wrote the fields.
            this.entries[index] = new TableRow(buf.readUnsignedMedium(), ByteBufCodec.readStringValue(buf), ByteBufCodec.readStringValue(buf), buf.readBoolean(), buf.readUnsignedMedium(), buf.readUnsignedMedium(), this.readEntries(buf, version), this.readEntries(buf, version), this.readEntries(buf, version), this.readEntries(buf, version), buf.readLong(), buf.readLong());
        }

    }

    /**
     * Writes a varint length, then for each entry a long timestamp, the name capped at nameLimit
     * (256) and a varint attempt count; the array must not be null.
     */
    public void writeEntries(ByteBuf buf, int version, TimedEntry2[] entries) {
        ByteBufCodec.writeVarInt(buf, entries.length);
        TimedEntry2[] items = entries;
        int count = entries.length;

        for(int index = startIndexY; index < count; ++index) {
            TimedEntry2 entry = items[index];
            buf.writeLong(entry.timestamp);
            ByteBufCodec.writeStringLimited(buf, entry.name, nameLimit);
            ByteBufCodec.writeVarInt(buf, entry.attempts);
        }

    }

    public TimedEntry2[] readEntries(ByteBuf buf, int version) {
        int count = ByteBufCodec.readVarInt(buf);
        // maxCount is 10, so a larger length prefix throws before any array is allocated; a
        // negative varint passes this test and then fails at allocation with
        // NegativeArraySizeException.
        if (count > maxCount) {
            throw new DecoderException(decryptSite0(errorOffsetO, errorKeyP) + count);
        } else {
            TimedEntry2[] result = new TimedEntry2[count];

            for(int index = readStart; index < count; ++index) {
                long timestamp = buf.readLong();
                String name;
                // A negative timestamp aborts the whole list, so readEntries never returns a
                // partial array.
                if (timestamp < 0L) {
                    throw new DecoderException(decryptSite1(maskR & maskS, readErrorKey));
                }

                // The read cap is maxStringLength (1024), while writeEntries writes names with the
                // nameLimit cap of 256.
                name = ByteBufCodec.readString(buf, maxStringLength);
                // A null from readString is treated as a decode error here.
                if (name == null) {
                    throw new DecoderException(decryptSite2(nullStringOffset, nullKeyW ^ nullKeyX));
                }

                int attempts = ByteBufCodec.readVarInt(buf);
                result[index] = new TimedEntry2(timestamp, name, attempts);
            }

            return result;
        }
    }

    /**
     * Casting to the type variable is erased, so the throwable leaves unchanged without being
     * declared; the return type lets callers write throw rethrow(...) and satisfy flow analysis.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T)thrown;
    }

    /**
     * Uses cell 0: the first call links a call site from bootstrapHandle and caches it, and a
     * LinkageError raised while linking is cached in its place so later calls rethrow that same
     * error.
     */
    private static String decryptSite0(int index, long key) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the call's type to match the target exactly; the String cast and
            // the int and long arguments give (int,long)String, the type Linkage.site checked
            // against siteType.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Uses cell 1; a reflective failure is turned into a LinkageError by Linkage.failure so it can
     * be cached like any other linkage error.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(EntryListCodec.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType siteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same scheme on cell 2; readEntries calls it for a negative timestamp.
     */
    private static String decryptSite1(int index, long key) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same scheme on cell 3; readEntries calls it when a name read returns null.
     */
    private static String decryptSite2(int index, long key) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same scheme on cell 4; encode calls it for an oversized row count.
     */
    private static String decryptSite3(int index, long key) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same scheme on cell 5, which also forms part of encode's oversized-count message.
     */
    private static String decryptSite4(int index, long key) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Lazily resolved call sites and handles, one cell each.
    private static final class Linkage {
        /**
         * Cells 0, 2, 3, 4 and 5 belong to the five decryptSite methods and cell 1 to the
         * bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(6);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet installs only into an empty cell, and returning the stored cell rather
            // than the new object gives every racing thread the same instance.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A cached failure is thrown again on every use, so a site that failed to link stays
            // failed for the life of the class.
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * The call must produce a CallSite whose target type equals arguments[2], the requested
         * MethodType passed after the lookup and name; a checked or runtime failure is wrapped in
         * BootstrapMethodError, while Errors pass through as they are.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Keeps the cause if it is already a LinkageError; otherwise maps IllegalAccessException,
         * NoSuchMethodException and NoSuchFieldException to their Error twins and anything else to
         * IncompatibleClassChangeError, with the cause set to the original's cause or to the
         * original itself.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as the outer rethrow, so a failure from invokeExact leaves with
         * its own type.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    static {
        // Every value here is computed before the arrays are allocated and before
        // initEncodedStrings runs; moving that call above the array allocations would hit null
        // arrays. Integer.reverse(0) is simply 0.
        firstIndex = Integer.reverse(0);
        startIndex = Integer.reverse(0);
        // Integer.reverse mirrors the bits, so 0xFFFF0000 becomes 0x0000FFFF, which is 65535.
        maxEntries = Integer.reverse(-65536);
        errorOffsetE = (0 >>> 172 | 0 << -172) & ~0;
        errorKeyF = Long.reverse(-645870959351417807L);
        errorKeyG = Long.reverse(-5764607523034234880L);
        // 268435456 is 2^28; the distances 124 and -124 reduce mod 32 to 28 and 4, so the result
        // is 1. offsetMask rotates all ones and stays -1, making offsetH & offsetMask equal to 1.
        offsetH = (268435456 >>> 124 | 268435456 << -124) & ~0;
        offsetMask = -1 >>> 238 | -1 << ~238 + 1;
        typeKeyJ = Long.reverse(5118736563682817073L);
        limitK = Integer.reverse(2147418112);
        limitL = Integer.reverse(Integer.MIN_VALUE);
        zeroM = Integer.reverse(0);
        // 1342177280 is 0x50000000, with bits 30 and 28 set; reversal moves them to bits 1 and 3,
        // giving 10. The next line likewise turns bit 30 into bit 1, giving 2.
        maxCount = Integer.reverse(1342177280);
        errorOffsetO = Integer.reverse(1073741824);
        errorKeyP = Long.reverse(5118736563682817073L);
        readStart = 0 >>> 55 | 0 << -55;
        // 48 rotated right by 4 is 3, with the left part overflowing to 0; maskS stays -1, so
        // maskR & maskS passes 3.
        maskR = 48 >>> 100 | 48 << ~100 + 1;
        maskS = (-1 >>> 212 | -1 << ~212 + 1) & ~0;
        readErrorKey = Long.reverse(5118736563682817073L);
        // 2^19 rotated right by 9 is 2^10, which is 1024.
        maxStringLength = (524288 >>> 41 | 524288 << ~41 + 1) & ~0;
        // Bit 29 reverses to bit 2, giving 4; the next reversal of 2^23 gives nameLimit 2^8, which
        // is 256.
        nullStringOffset = Integer.reverse(536870912);
        nullKeyW = Long.reverse(-645870959351417807L);
        nullKeyX = Long.reverse(-5764607523034234880L);
        startIndexY = (0 >>> 143 | 0 << -143) & ~0;
        nameLimit = Integer.reverse(8388608);
        // 0xA0000000 has bits 31 and 29 set; reversing gives 5, and rotating right by 29 on the
        // next line also gives 5. The two sizes must match, because a uses the same idx in both
        // arrays.
        stringCacheSize = Integer.reverse(-1610612736);
        encodedStringCount = -1610612736 >>> 125 | -1610612736 << ~125 + 1;
        decryptedCache = new String[stringCacheSize];
        encodedStrings = new String[encodedStringCount];
        initEncodedStrings();
    }

    // Resolved by name from the bootstrap method; decrypts and caches the string at the given index.
    private static String a(int idx, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Once a slot is cached, later calls with the same idx return it without touching the
        // cipher, and the key argument is then ignored.
        long keyBits = key ^ 0xdL ^ 0x9eddff7d942a3341L;
        if (decryptedCache[idx] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            } catch (Exception e) {
                // A failure to obtain the cipher or key factory becomes an unchecked
                // RuntimeException with a decoded message.
                throw new RuntimeException(CipherErrors.decode("", (byte)64, 67));
            }

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)((int)(keyBits >>> 56));

            for(int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte)((int)(keyBits << i * 8 >>> 56));
            }

            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored text, decrypts it and reads the bytes as UTF-8; two
            // threads may both reach this line for one idx, and whichever writes last is the value
            // that stays.
            decryptedCache[idx] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[idx])), StandardCharsets.UTF_8);
        }

        return decryptedCache[idx];
    }
}
