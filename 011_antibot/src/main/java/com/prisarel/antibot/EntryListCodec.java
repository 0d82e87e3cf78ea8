/*
 * Serializes a list of EntryRecord values to and from a Netty ByteBuf: write() emits an unsigned
 * 16-bit count, then each record's fixed fields and four length-prefixed TimedEntry arrays, and
 * read() consumes the same fields in the same order, so the two must change together. Limits on
 * counts, timestamps and names raise exceptions whose texts come from message helpers. Each helper
 * links a call site once through the bootstrap c(), caches it in a Linkage cell, and invokes a().
 * a() decrypts a Base64 entry of the string table that the static initializer loads, and caches
 * the plain text.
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

public class EntryListCodec implements Packet2 {
    private static int writeStart;
    private static long rangeMessageKey;
    /**
     * The idiom x >>> k | x << -k (here written with ~k + 1, which equals -k) rotates x right by k
     * mod 32 bits, and & ~0 leaves the result unchanged; the static block sets several limits the
     * same way.
     */
    private static int singleCount = (262144 >>> 210 | 262144 << ~210 + 1) & ~0;
    /**
     * Base64 ciphertexts filled by loadStringTable(); a() decrypts slot i into
     * decryptedStrings[i], so both arrays share one message index.
     */
    private static String[] encryptedStrings;
    private static int rangeMessageIndex;
    private static int maxTimedEntries;
    private static int maxNameLength;
    private static int timedReadStart;
    private static int maxEntryCount;
    private static int nameMessageIndex;
    private static int lengthMessageIndex;
    private static int countMessageIndex;
    private static int timedWriteStart;
    private static long negativeMessageKey;
    private static int readStart;
    private static int rangeLimitOffset;
    private static long countMessageKey;
    private static long keySeed;
    private static int decryptedCount;
    private static int indexMask;
    private static int writeNameLength;
    private static int firstIndex = Integer.reverse(0);
    private static int encryptedCount;
    private static int negativeIndexMask;
    private static long nameMessageKey;
    private static String[] decryptedStrings;
    /**
     * Records carried by this packet; read() replaces the whole array and getEntries() returns
     * this same array, so callers share it.
     */
    private EntryRecord[] entries;
    /**
     * XORed with countMessageKey where countMessage() is called, forming the key handed on to a().
     */
    private static long countMessageKeyMask;
    private static long nameMessageKeyMask;
    private static int negativeMessageIndex;
    private static int rangeLimitBase;
    private static long lengthMessageKey;

    static {
        // Integer.reverse and Long.reverse are bit reversals evaluated once at class load; every
        // loop start, limit and message key used by the instance methods comes from this block.
        readStart = Integer.reverse(0);
        maxEntryCount = -524281 >>> 83 | -524281 << -83;
        lengthMessageIndex = Integer.reverse(0);
        indexMask = Integer.reverse(-1);
        // lengthMessageKey, rangeMessageKey and negativeMessageKey share one constant, while
        // countMessageKey and nameMessageKey share another and are XORed with their masks before
        // use.
        lengthMessageKey = Long.reverse(-7404805637616311734L);
        rangeMessageIndex = Integer.reverse(Integer.MIN_VALUE);
        rangeMessageKey = Long.reverse(-7404805637616311734L);
        rangeLimitBase = 536854528 >>> 205 | 536854528 << ~205 + 1;
        rangeLimitOffset = Integer.reverse(Integer.MIN_VALUE);
        writeStart = 0 >>> 39 | 0 << -39;
        maxTimedEntries = Integer.reverse(1342177280);
        countMessageIndex = Integer.reverse(1073741824);
        countMessageKey = Long.reverse(-7548920825692167606L);
        countMessageKeyMask = Long.reverse(1008806316530991104L);
        timedReadStart = (0 >>> 8 | 0 << ~8 + 1) & ~0;
        negativeMessageIndex = Integer.reverse(-1073741824);
        negativeIndexMask = Integer.reverse(-1);
        negativeMessageKey = Long.reverse(-7404805637616311734L);
        maxNameLength = (268435456 >>> 82 | 268435456 << -82) & ~0;
        nameMessageIndex = Integer.reverse(536870912);
        nameMessageKey = Long.reverse(-7548920825692167606L);
        nameMessageKeyMask = Long.reverse(1008806316530991104L);
        timedWriteStart = Integer.reverse(0);
        writeNameLength = (1 >>> 24 | 1 << ~24 + 1) & ~0;
        decryptedCount = Integer.reverse(-1610612736);
        encryptedCount = 327680 >>> 208 | 327680 << -208;
        // Both string arrays must exist before loadStringTable() writes into encryptedStrings and
        // before a() caches into decryptedStrings, so this allocation has to stay ahead of that
        // call.
        decryptedStrings = new String[decryptedCount];
        encryptedStrings = new String[encryptedCount];
        loadStringTable();
    }

    /**
     * Wraps a single record: the array length comes from singleCount and the record goes at
     * firstIndex, both fixed in the static block.
     */
    public EntryListCodec(EntryRecord entry) {
        EntryRecord[] entries = new EntryRecord[singleCount];
        entries[firstIndex] = entry;
        this.entries = entries;
    }

    // Bootstrap for the message call sites; looked up by the name "c" in bootstrapHandle().
    private static Object c(MethodHandles.Lookup lookup, String s, MethodType type) {
        // Resolves the static decrypting method from a built name and a descriptor decoded at run
        // time. asType then adapts it to the requested type, so the helpers' invokeExact on (int,
        // long) returning String matches. A MutableCallSite lets the target be replaced later.
        try {
            return new MutableCallSite(lookup.findStatic(EntryListCodec.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(MethodDescriptorDecoder.decode("\u011d\u013f\u0141\u0121\u0145\u0164\u015c\u0172\u015e\u012d\u016b\u0161\u016f\u0169\u0132\u0157\u0179\u0178\u0170\u0176\u0170\u0145",
                    (byte) 59, 65), EntryListCodec.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            // Any lookup or adaptation failure becomes a RuntimeException whose message carries
            // the site name s and the requested type; s is used nowhere else.
            throw new RuntimeException(LinkErrorDecoder.decode("\u0158\u0165\u0164\u0127\u0167\u0163\u015e\u0167\u0172\u0161\u012e\u0161\u016f\u0176\u016c\u0166\u0174\u017a\u0136\u04ba\u04c8\u04c5\u04c7\u04ce\u04b3\u04c4\u04a2\u04d8\u04c4\u04d6\u04cb\u04a8\u04b0\u0150",
                    (byte) 59, 65) + s + SharedTextDecoder.decodeMessage("\u0531", (byte) 59, 70)
                    + type.toString(), e);
        }
    }

    @Override
    public void write(ByteBuf buf, int n) {
        // The message appends rangeLimitBase and rangeLimitOffset to an expression that is already
        // a String, so they appear as two decimal numbers one after the other (12 and 3 give
        // "123"), not as a sum.
        if (this.entries.length > maxEntryCount) {
            throw new IllegalArgumentException(lengthMessage(lengthMessageIndex & indexMask, lengthMessageKey) + this.entries.length
                    + rangeMessage(rangeMessageIndex, rangeMessageKey) + rangeLimitBase + rangeLimitOffset);
        }
        // writeShort keeps only the low 16 bits and read() takes them as unsigned, so a count
        // round-trips only below 65536; the check above must keep maxEntryCount within that range.
        buf.writeShort(this.entries.length);
        EntryRecord[] entries = this.entries;
        int length = entries.length;
        for (int index = writeStart; index < length; index++) {
            EntryRecord record = entries[index];
            // writeMedium keeps 24 bits and read() uses readUnsignedMedium, so id, limitA and
            // limitB round-trip only within 0 to 16777215; for example, an id of -1 is written as
            // 0xFFFFFF and reads back as 16777215.
            buf.writeMedium(record.id);
            PacketIO.writeString(buf, record.keyByteT);
            PacketIO.writeString(buf, record.intTableIndexE);
            buf.writeBoolean(record.active);
            buf.writeMedium(record.limitA);
            buf.writeMedium(record.limitB);
            // The four TimedEntry arrays go out in this order, and read() passes four
            // readEntries() results to the EntryRecord constructor in the same positions.
            this.writeRecords(buf, n, record.defaultThreshold);
            this.writeRecords(buf, n, record.zeroOffset);
            this.writeRecords(buf, n, record.cipherKeySeed);
            this.writeRecords(buf, n, record.seedD);
            buf.writeLong(record.seedJ);
            buf.writeLong(record.timeSeedB);
        }
    }

    /**
     * Writes a VarInt element count, then for each entry its timestamp as 8 bytes, its name
     * through writeBoundedString with writeNameLength, and its count as a VarInt; readEntries()
     * reads back exactly this layout.
     */
    public void writeRecords(ByteBuf buf, int n, TimedEntry[] array) {
        PacketIO.writeVarInt(buf, array.length);
        TimedEntry[] records = array;
        int length = records.length;
        for (int index = timedWriteStart; index < length; index++) {
            TimedEntry timedEntry = records[index];
            buf.writeLong(timedEntry.timestamp);
            PacketIO.writeBoundedString(buf, timedEntry.name, writeNameLength);
            PacketIO.writeVarInt(buf, timedEntry.count);
        }
    }

    /**
     * Reverses writeRecords(). The element count is checked against maxTimedEntries before the
     * array is allocated, so a large prefix cannot force a large allocation, and each element is
     * validated as it is read.
     */
    public TimedEntry[] readEntries(ByteBuf buf, int n) {
        int readVarInt = PacketIO.readVarInt(buf);
        if (readVarInt > maxTimedEntries) {
            // The exception text is built from countMessageKey ^ countMessageKeyMask, and the
            // rejected count is appended.
            throw new DecoderException(countMessage(countMessageIndex, countMessageKey ^ countMessageKeyMask) + readVarInt);
        }
        TimedEntry[] array = new TimedEntry[readVarInt];
        for (int index = timedReadStart; index < readVarInt; index++) {
            long timestamp = buf.readLong();
            // A negative timestamp aborts the whole decode, so every TimedEntry built here has
            // timestamp >= 0.
            if (timestamp < 0L) {
                throw new DecoderException(negativeMessage(negativeMessageIndex & negativeIndexMask, negativeMessageKey));
            }
            // The read side bounds the name with maxNameLength while writeRecords() uses
            // writeNameLength; a null result aborts decoding with a DecoderException.
            String name = PacketIO.readBoundedString(buf, maxNameLength);
            if (name == null) {
                throw new DecoderException(nameMessage(nameMessageIndex, nameMessageKey ^ nameMessageKeyMask));
            }
            int count = PacketIO.readVarInt(buf);
            array[index] = new TimedEntry(timestamp, name, count);
        }
        return array;
    }

    // Fills the table of encrypted message strings; only the first variant is used.
    private static void loadStringTable() {
        // Derives an 8-byte DES key from keySeed and initialises a decrypting cipher with a zero
        // IV, then fills encryptedStrings slots 0 to 4 through the table decoders; a() later
        // decrypts those Base64 strings.
        try {
            keySeed = 5928857803427626217L;
            long key = keySeed ^ 0xbd711e186838154cL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (12 + 56), (byte) (8 + 61), 83,
                    (byte) (16 + 31), (byte) (25 + 42), (byte) (41 + 25), (byte) (35 + 32), (byte) (9 + 38), 80,
                    (byte) (46 + 29), (byte) (28 + 39), (byte) (19 + 64), (byte) (47 + 6), (byte) (63 + 17),
                    (byte) (92 + 5), (byte) (75 + 25), (byte) (7 + 93), (byte) (34 + 71), (byte) (104 + 6),
                    (byte) (69 + 34)}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, (byte) (80 + 3)},
                    StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // Splits the 64-bit key most significant byte first: byte 0 is key >>> 56, and for i =
            // 3, key << 24 >>> 56 isolates bits 39 to 32.
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE; the IV is eight zero bytes.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int variantCount = 1;
            for (int variant = 0; variant < variantCount; variant++) {
                switch (variant) {
                    case 0:
                        encryptedStrings[0] = PrimaryTableDecoder.decode("\u0467\u04a6\u0498\u048c\u0491\u0467\u04a7\u0488\u046c\u049e\u04b0\u0477\u048b\u0477\u0473\u049a\u0493\u047a\u0493\u049e\u04ab\u04aa\u048f\u049f\u04a2\u0496\u0497\u04af\u0493\u049a\u04b6\u04b4\u04c6\u04ad\u0489\u04af\u04ae\u04a5\u04d0\u04c7\u04a3\u04a0\u04c8\u049b",
                                (byte) 42, 67);
                        encryptedStrings[1] = SecondaryTableDecoder.decode("\u0106\u0125\u0107\u013a\u011e\u012d\u0126\u0121\u014a\u0150\u011e\u011b",
                                (byte) 42, 66);
                        encryptedStrings[2] = TertiaryTableDecoder.decode("\u0497\u04a6\u0485\u049f\u0468\u049e\u0472\u046e\u047d\u048c\u0485\u04b4\u04a2\u04a4\u04ac\u04a6\u04bc\u048f\u04b3\u0497\u04b3\u049a\u048e\u04b2\u0481\u047e\u0481\u04a0\u04b0\u04b4\u0485\u04c5\u04c3\u04c6\u04a7\u04c5\u04a2\u04a3\u04c2\u04c0\u0492\u049d\u04c4\u049b",
                                (byte) 42, 67);
                        encryptedStrings[3] = SharedTextDecoder.decodeEntry("\u011c\u0106\u0126\u0108\u0124\u0110\u013b\u0147\u010c\u0148\u010c\u012d\u0111\u0121\u0134\u0129\u0154\u0137\u0130\u013e\u0148\u0156\u011f\u0138\u0139\u0166\u014e\u013f\u0139\u0146\u0141\u013a\u014a\u015d\u0165\u0144\u014b\u016b\u012c\u016b\u0143\u0145\u014e\u013b",
                                (byte) 42, 66);
                        encryptedStrings[4] = SharedTextDecoder.decodeEntry("\u0137\u011f\u0106\u014b\u0141\u0141\u011b\u012f\u0113\u0110\u011e\u0140\u014a\u0122\u0148\u0145\u0139\u015d\u012d\u0133\u0117\u013a\u0133\u0134\u015e\u0159\u0166\u0126\u0140\u0168\u0124\u0142",
                                (byte) 42, 66);
                        break;
                    case 1:
                        encryptedStrings[0] = FallbackTextDecoder.decodeEntry("\u0467\u04a6\u0498\u048c\u0491\u0467\u04a7\u0488\u046c\u049e\u04b0\u0477\u048b\u0477\u0473\u049a\u0493\u047a\u0493\u049e\u04ab\u04aa\u048f\u049f\u04a2\u0496\u0497\u04af\u0493\u049a\u04b6\u04b4\u04b7\u04cc\u04a2\u0497\u0486\u0491\u04a4\u04ae\u04bc\u04a0\u04aa\u049b",
                                (byte) 42, 68);
                        encryptedStrings[1] = AlternateTableDecoder.decode("\u013e\u0105\u0126\u0129\u014c\u0151\u0126\u0140\u0155\u010e\u0140\u011b",
                                (byte) 42, 65);
                        encryptedStrings[2] = AlternateListDecoder.decode("\u0497\u04a6\u0485\u049f\u0468\u049e\u0472\u046e\u047d\u048c\u0485\u04b4\u04a2\u04a4\u04ac\u04a6\u04bc\u048f\u04b3\u0497\u04b3\u049a\u048e\u04b2\u0481\u047e\u0481\u04a0\u04b0\u04b4\u0485\u04c5\u04ab\u048c\u049a\u04aa\u048f\u04ac\u04d0\u04c8\u04a3\u04ce\u04aa\u049b",
                                (byte) 42, 67);
                        encryptedStrings[3] = AlternateBlockDecoder.decode("\u052f\u0519\u0539\u051b\u0537\u0523\u054e\u055a\u051f\u055b\u051f\u0540\u0524\u0534\u0547\u053c\u0567\u054a\u0543\u0551\u055b\u0569\u0532\u054b\u054c\u0579\u0561\u0552\u054c\u0559\u0554\u054d\u057b\u0568\u0560\u0562\u057d\u056c\u053e\u0553\u0579\u0554\u0587\u054e",
                                (byte) 42, 70);
                        encryptedStrings[4] = AlternateTailDecoder.decode("\u054a\u0532\u0519\u055e\u0554\u0554\u052e\u0542\u0526\u0523\u0531\u0553\u055d\u0535\u055b\u0558\u054c\u0570\u0540\u0546\u052a\u054f\u054f\u0562\u0562\u0563\u0564\u0531\u0539\u0567\u0534\u0534\u0537\u053a\u057f\u0577\u0543\u056f\u0570\u0557\u0564\u0548\u0565\u054e",
                                (byte) 42, 69);
                        break;
                    case 2:
                        encryptedStrings[0] = ReserveTableDecoder.decode("\u0537\u0557\u0529\u055a\u0537\u053b\u051e\u053f\u0559\u055c\u055e\u054b\u0560\u0546\u054d\u0557\u055f\u052d\u0566\u0566\u055f\u0572\u0539\u053a",
                                (byte) 42, 70);
                        break;
                    case 4:
                        encryptedStrings[0] = SpareTableDecoder.decode("\u052c\u055a\u0521\u0541\u0535\u0551\u054d\u0522\u0519\u0533\u0524\u052e",
                                (byte) 42, 70);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable t) {
            // rethrow() passes the Throwable on without wrapping; because this runs from the
            // static initializer, the JVM reports any non-Error as ExceptionInInitializerError and
            // the class fails to initialise.
            throw rethrow(t);
        }
    }

    /**
     * Keeps the given array itself; write() rejects it if it is longer than maxEntryCount.
     */
    public EntryListCodec(EntryRecord[] entries) {
        this.entries = entries;
    }

    /**
     * Instance for decoding: entries stays null until read() runs, so getEntries() returns null
     * before that and write() throws NullPointerException.
     */
    public EntryListCodec() {}

    @Override
    public void read(ByteBuf buf, int n) {
        // The count is read unsigned, from 0 to 65535, so the array size here is never negative.
        int readUnsignedShort = buf.readUnsignedShort();
        this.entries = new EntryRecord[readUnsignedShort];
        for (int index = readStart; index < readUnsignedShort; index++) {
            // Java evaluates constructor arguments left to right, so these calls consume the
            // buffer in the order write() produced: id, two strings, flag, two 24-bit values, four
            // TimedEntry arrays, then two longs.
            this.entries[index] = new EntryRecord(buf.readUnsignedMedium(), PacketIO.readString(buf),
                    PacketIO.readString(buf), buf.readBoolean(), buf.readUnsignedMedium(), buf.readUnsignedMedium(),
                    this.readEntries(buf, n), this.readEntries(buf, n), this.readEntries(buf, n),
                    this.readEntries(buf, n), buf.readLong(), buf.readLong());
        }
    }

    // Decrypts and caches the message string at the given index; looked up by the name "a" in c().
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The DES key is the caller's key XORed with two constants. Each message helper passes its
        // own key, so a different key gives a different plaintext or a decryption exception.
        long desKey = key ^ 0x70L ^ 0xbd711e186838154cL;
        // Only the first call for an index decrypts; later calls return the cached string.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{(byte) (7 + 61), (byte) (2 + 67), (byte) (40 + 43),
                        (byte) (12 + 35), (byte) (45 + 22), 66, (byte) (58 + 9), (byte) (13 + 34), (byte) (67 + 13),
                        (byte) (42 + 33), (byte) (2 + 65), (byte) (76 + 7), (byte) (50 + 3), (byte) (2 + 78),
                        (byte) (14 + 83), (byte) (5 + 95), (byte) (93 + 7), (byte) (31 + 74), (byte) (105 + 5), 103},
                        StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (40 + 28), 69, 83},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Failure to create the cipher or key factory becomes a RuntimeException that
                // carries no cause.
                throw new RuntimeException(FallbackTextDecoder.decodeMessage("\u0104\u0111\u0110\u00d3\u0113\u010f\u010a\u0113\u011e\u010d\u00da\u010d\u011b\u0122\u0118\u0112\u0120\u0126\u00e2\u0466\u0474\u0471\u0473\u047a\u045f\u0470\u044e\u0484\u0470\u0482\u0477\u0454\u045c",
                        (byte) 17, 66));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (desKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (desKey << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The stored text is Base64-decoded and then decrypted; invalid Base64 makes the
            // decoder throw IllegalArgumentException.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])),
                    StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    public EntryRecord[] getEntries() {
        return this.entries;
    }

    /**
     * Generic throw: the cast to trashAt is unchecked and erased, so any Throwable, even a checked
     * one, leaves as itself, and callers write throw rethrow(t) to satisfy the compiler; nothing
     * is ever returned.
     */
    private static <trashAt extends Throwable> RuntimeException rethrow(Throwable looseThrowable) throws trashAt {
        throw (trashAt) looseThrowable;
    }

    /**
     * Links cell 0 on first use by running the bootstrap through Linkage.site and storing either
     * the call site or the LinkageError, then invokes the site's target with (p0, p1).
     */
    private static String lengthMessage(int p0, long p1) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the symbolic type (int, long) String, which the int and long
            // parameters and the (String) cast supply; site() has already checked that the target
            // has exactly that type.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            // pass() rethrows whatever the target threw unchanged, including the checked
            // exceptions declared by a().
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 1 caches the MethodHandle for c(); reflective failures are turned into LinkageErrors by
     * failure(), so every later call throws the same error.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup()
                        .findStatic(EntryListCodec.class, "c", bootstrapType()),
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

    private static MethodType stringSiteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same pattern as lengthMessage(), cached in cell 2.
     */
    private static String rangeMessage(int p0, long p1) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Uses the same site name as lengthMessage() but its own cell 3, so c() is run again and a
     * separate call site is made.
     */
    private static String countMessage(int p0, long p1) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same pattern, cached in cell 4.
     */
    private static String negativeMessage(int p0, long p1) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same pattern, cached in cell 5.
     */
    private static String nameMessage(int p0, long p1) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * One-time link result per cell: either a value (a call site or a method handle) or the
     * LinkageError raised while making it. cells has six slots, one for each index 0 to 5 used by
     * the helpers.
     */
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(6);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet fills only an empty cell, so when threads race the first stored result
            // wins and every caller gets that same Linkage from the following get.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A stored failure is thrown again on every call, so linking is never retried after it
            // fails once.
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Calls the bootstrap with (lookup, name, type), where arguments[2] is the requested
         * MethodType, then checks that the result is a CallSite whose target has that type. Errors
         * pass through unchanged and anything else is wrapped in BootstrapMethodError.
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

        /**
         * Requires a bootstrap that takes at least two parameters, the first a Lookup, then
         * returns its result converted to the class in arguments[2].
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // invoke (not invokeExact) on identity converts the bootstrap result to that class
                // by casting or unboxing, so a mismatched result fails with ClassCastException,
                // which is then wrapped in BootstrapMethodError.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps a reflective failure to the matching LinkageError. A LinkageError cause is returned
         * as is; IllegalAccessException, NoSuchMethodException and NoSuchFieldException map to
         * their Error counterparts, and anything else to IncompatibleClassChangeError.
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
            // The cause is the underlying cause if there is one, otherwise the exception itself,
            // so the original stack trace stays reachable.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Same unchecked generic throw as rethrow(), used by the message helpers to let any
         * failure from the call target pass through.
         */
        static <trashAt extends Throwable> RuntimeException pass(Throwable looseThrowable) throws trashAt {
            throw (trashAt) looseThrowable;
        }
    }
}
