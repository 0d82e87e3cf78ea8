/*
 * Writes and reads an array of SessionInfo2 entries on a Netty ByteBuf, each entry carrying
 * fixed-width numbers, two strings, a flag, four JoinAttempt lists and two longs, with read
 * consuming fields in exactly the order write produces them. A static layer supports this: class
 * initialisation allocates two string tables and fills the encrypted one, and a(...) decrypts and
 * caches entries on demand. Exception message text comes from decodeText0 to decodeText4, each
 * linking a MutableCallSite on first use through bootstrapHandle() and c(...). Linked sites and
 * linking errors are kept in CallSiteCache cells shared by all threads.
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

public class RecordCodec implements ByteWriter {
    /**
     * Filled by the constructors or replaced wholesale by read; write serialises whatever array is
     * held here.
     */
    SessionInfo2[] entries;

    /**
     * Wire layout per list is a VarInt count, then for each attempt a long time, a string bounded
     * by sizeLimit and a VarInt attempt count; readTaggedRecords must consume the same sequence.
     */
    public void writeTaggedRecords(ByteBuf buf, int version, JoinAttempt[] attempts) {
        // The VarInt count lets readTaggedRecords size its array before reading any element.
        VarIntReader.writeVarInt(buf, attempts.length);
        for (JoinAttempt attempt : attempts) {
            buf.writeLong(attempt.time);
            VarIntReader.writeString(buf, attempt.name, sizeLimit);
            VarIntReader.writeVarInt(buf, attempt.attempts);
        }
    }

    /**
     * Hands back the held array itself, so a caller's changes to its elements show up in the next
     * write.
     */
    public SessionInfo2[] getEntries() {
        return this.entries;
    }

    /**
     * Keeps the given array reference as the entries to write.
     */
    public RecordCodec(SessionInfo2[] entries) {
        this.entries = entries;
    }

    @Override
    public void write(ByteBuf buf, int version) {
        // maxEntryCount is Integer.reverse(0xFFFF0000), which is 0x0000FFFF or 65535, the largest
        // count a 16-bit short can carry; a longer array would wrap in writeShort and break
        // decoding, so it is rejected here instead.
        if (this.entries.length > maxEntryCount) {
            throw new IllegalArgumentException(decodeText0(textStartIndex, textSeed) + this.entries.length
                    + decodeText1(textIndexA, textKey) + RecordCodec.protocolVersion + protocolSuffix);
        }
        // read takes this back with readUnsignedShort, so counts from 0 to 65535 round-trip
        // unchanged.
        buf.writeShort(this.entries.length);
        for (SessionInfo2 entry : this.entries) {
            // writeMedium keeps only the low 24 bits; read gets them back with readUnsignedMedium,
            // so values from 0 to 16777215 round-trip and larger ones lose their high bits.
            buf.writeMedium(entry.height);
            VarIntReader.writeNullableString(buf, entry.name);
            VarIntReader.writeNullableString(buf, entry.label);
            buf.writeBoolean(entry.enabled);
            buf.writeMedium(entry.width);
            buf.writeMedium(entry.depth);
            // The four lists go out in a fixed order that read's constructor arguments follow one
            // to one; reordering either side shifts every later field.
            writeTaggedRecords(buf, version, entry.firstSlots);
            writeTaggedRecords(buf, version, entry.secondSlots);
            writeTaggedRecords(buf, version, entry.thirdSlots);
            writeTaggedRecords(buf, version, entry.fourthSlots);
            // The two trailing longs close the entry, so the next entry's medium starts right
            // after them.
            buf.writeLong(entry.timestamp);
            buf.writeLong(entry.expiry);
        }
    }

    /**
     * Cache of plaintexts indexed like encryptedStrings; a null slot means that entry has not been
     * decrypted yet.
     */
    static String[] decryptedStrings;
    /**
     * Base64 ciphertexts that a(...) decodes and decrypts on first request.
     */
    static String[] encryptedStrings;
    static long decryptSeed;
    /**
     * Both table sizes are declared above the static block, so they are set before it allocates
     * the arrays.
     */
    static int stringTableCapacity = Integer.reverse(-1610612736);
    static int stringTableSize = 5242880 >>> 180 | 5242880 << ~180 + 1;

    // Looked up by name from the call site bootstrap below.
    private static String a(int stringId, long keyId) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is XORed with two constants to give the 64-bit value whose bytes form
        // the cipher key.
        long decryptKeyId = keyId ^ 0x19L ^ 0xf08c8f020dbd827cL;
        // Decrypts only on the first request for a slot; later calls return the cached string, so
        // the cipher and key factory are built at most once per slot.
        if (decryptedStrings[stringId] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{(byte) (21 + 47), (byte) (67 + 2), (byte) (51 + 32),
                        (byte) (41 + 6), (byte) (62 + 5), (byte) (43 + 23), (byte) (62 + 5), (byte) (19 + 28),
                        (byte) (23 + 57), (byte) (54 + 21), (byte) (36 + 31), (byte) (78 + 5), (byte) (9 + 44),
                        (byte) (52 + 28), 97, (byte) (79 + 21), 100, (byte) (85 + 20), (byte) (94 + 16),
                        (byte) (76 + 27)}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (20 + 48), (byte) (20 + 49), 83},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoder12.decodeText("\u0568\u0575\u0574\u0537\u0577\u0573\u056e\u0577\u0582\u0571\u053e\u0571\u057f\u0586\u057c\u0576\u0584\u058a\u0546\u08d2\u08ad\u08cb\u08d4\u08d8\u08d1\u08db\u08c8\u08e9\u08dc\u08e2\u08d8",
                        (byte) 112, 68));
            }
            // The key is the 64-bit value split into 8 bytes, most significant first.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (decryptKeyId >>> 56);
            for (int i = 1; i < 8; i++) {
                // Shifting left by i*8 and then right by 56 isolates byte i; for i = 1 that is
                // bits 48 to 55 of the value.
                keyBytes[i] = (byte) (decryptKeyId << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE; the IV is eight zero bytes and the key comes from a
            // DESKeySpec over the derived bytes.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The result is stored before returning, so concurrent first calls may each decrypt,
            // but all write the same text into the slot.
            decryptedStrings[stringId] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[stringId])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[stringId];
    }

    /**
     * Runs once from the static block after both tables exist; it fills encryptedStrings, which
     * a(...) needs before it can decrypt anything.
     */
    static void initStrings() {
        try {
            decryptSeed = 150850323165920169L;
            long decryptKeyId = decryptSeed ^ 0xf08c8f020dbd827cL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (23 + 45), (byte) (42 + 27),
                    (byte) (36 + 47), (byte) (40 + 7), (byte) (47 + 20), 66, (byte) (20 + 47), (byte) (11 + 36),
                    (byte) (61 + 19), (byte) (70 + 5), (byte) (36 + 31), (byte) (45 + 38), (byte) (24 + 29), 80,
                    (byte) (66 + 31), (byte) (12 + 88), (byte) (16 + 84), (byte) (78 + 27), (byte) (103 + 7),
                    (byte) (13 + 90)}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (39 + 29), 69, 83},
                    StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (decryptKeyId >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (decryptKeyId << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // With rounds set to 1, the loop runs once with round 0 and fills slots 0 to 4.
            int rounds = 1;
            for (int round = 0; round < rounds; round++) {
                switch (round) {
                    case 0:
                        encryptedStrings[0] = StringDecoderC.decode("\u059b\u057a\u05a9\u0572\u0561\u0585\u05a3\u05ab\u058c\u059e\u05a8\u057f\u05ad\u0573\u0580\u05a8\u05ac\u05b4\u05b8\u0587\u0598\u0573\u0599\u05bd\u05b1\u0598\u057f\u05b6\u05b4\u05c2\u058f\u059f\u05c3\u0586\u05c2\u059d\u05cb\u05a5\u0587\u05a7\u05a5\u05a4\u05a1\u0596", (byte) 114, 69);
                        encryptedStrings[1] = StringDecryptor7.decode("\u019c\u01c8\u01c6\u01d0\u01da\u01d6\u01d9\u01e1\u01cd\u01d8\u01c2\u01ab", (byte) 114, 65);
                        encryptedStrings[2] = StringDecoderB3.decodeText("\u054f\u053e\u0582\u0541\u0556\u0566\u0576\u0558\u0567\u057f\u0557\u056a\u0584\u058e\u0573\u0586\u055e\u058f\u058e\u0584\u0597\u0562\u056b\u0564\u055c\u0587\u0567\u059e\u055f\u0559\u0598\u058b\u0581\u059e\u058f\u0577\u05a7\u055b\u0561\u0561\u05a0\u05a0\u0565\u0573", (byte) 114, 68);
                        encryptedStrings[3] = StringCipherF.decode("\u01c8\u01cb\u01a8\u01ac\u019e\u01b9\u01b4\u01d2\u01c2\u01cf\u01c1\u01a4\u01b6\u01c9\u01d5\u01a3\u01a4\u01e2\u01a6\u01e0\u01db\u01bd\u01e1\u01e8\u01c5\u01f1\u01e8\u01ef\u01ef\u01d8\u01d4\u01d0\u01ec\u01e7\u01e7\u01ee\u01bc\u01d0\u0203\u0200\u01e0\u01c3\u01de\u01cb", (byte) 114, 66);
                        encryptedStrings[4] = StringDecoderE3.decode("\u01b9\u01dd\u01bd\u01b1\u01d8\u019c\u01e1\u01ae\u01e0\u01b3\u01d2\u01b7\u01e7\u01ca\u01a5\u01e5\u01c4\u01bf\u01c3\u01a5\u01e1\u01cb\u01ed\u01e8\u01de\u01d1\u01ef\u01b5\u01b5\u01cd\u01d2\u01b9", (byte) 114, 65);
                        break;
                    case 1:
                        encryptedStrings[0] = StringDecoderTwo.decode("\u01d0\u01af\u01de\u01a7\u0196\u01ba\u01d8\u01e0\u01c1\u01d3\u01dd\u01b4\u01e2\u01a8\u01b5\u01dd\u01e1\u01e9\u01ed\u01bc\u01cd\u01a8\u01ce\u01f2\u01e6\u01cd\u01b4\u01eb\u01e9\u01f7\u01c4\u01d4\u01ed\u01d0\u01f3\u01ec\u01e9\u0200\u0201\u01fe\u0204\u01e6\u01de\u01cb", (byte) 114, 66);
                        encryptedStrings[1] = StringDecoderA2.decode("\u01aa\u01d0\u01de\u01a8\u01cc\u01db\u019a\u01b8\u019e\u01dc\u01d8\u01ab", (byte) 114, 66);
                        encryptedStrings[2] = StringDecoderB2.decode("\u054f\u053e\u0582\u0541\u0556\u0566\u0576\u0558\u0567\u057f\u0557\u056a\u0584\u058e\u0573\u0586\u055e\u058f\u058e\u0584\u0597\u0562\u056b\u0564\u055c\u0587\u0567\u059e\u055f\u0559\u0598\u058b\u0581\u0594\u058f\u059c\u0571\u05a3\u057f\u058a\u057f\u0583\u05a8\u0573", (byte) 114, 68);
                        encryptedStrings[3] = StringDecoderB3.decodeString("\u01c8\u01cb\u01a8\u01ac\u019e\u01b9\u01b4\u01d2\u01c2\u01cf\u01c1\u01a4\u01b6\u01c9\u01d5\u01a3\u01a4\u01e2\u01a6\u01e0\u01db\u01bd\u01e1\u01e8\u01c5\u01f1\u01e8\u01ef\u01ef\u01d8\u01d4\u01d0\u01f7\u01e9\u01f7\u01ed\u01f8\u01f3\u01f4\u01f2\u01bb\u01b7\u01bd\u01cb", (byte) 114, 65);
                        encryptedStrings[4] = DescriptorDecoder.decode("\u0584\u05a8\u0588\u057c\u05a3\u0567\u05ac\u0579\u05ab\u057e\u059d\u0582\u05b2\u0595\u0570\u05b0\u058f\u058a\u058e\u0570\u05ac\u059a\u0586\u058a\u0587\u05af\u0577\u059e\u0598\u05a2\u0596\u0584\u05ba\u057e\u05a4\u0589\u0584\u0596\u05b6\u0587\u0589\u05a5\u05c7\u0596", (byte) 114, 70);
                        break;
                    case 2:
                        encryptedStrings[0] = StringDecoder12.decode("\u055e\u0572\u0579\u059e\u0568\u058d\u057d\u0566\u0583\u0589\u0590\u05a3\u059c\u05a7\u0592\u0573\u05a2\u0597\u05b3\u05ae\u05b1\u0594\u0581\u0582", (byte) 114, 70);
                        break;
                    case 4:
                        encryptedStrings[0] = StringDecoderN2.decode("\u053c\u0578\u055b\u0578\u0551\u055d\u0574\u055b\u0563\u0555\u056c\u056d\u0558\u056d\u054b\u0590\u0580\u0563\u0564\u058d\u0572\u0587\u055e\u055f", (byte) 114, 68);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable throwable) {
            // Any failure, checked or not, leaves through rethrow unchanged, so class
            // initialisation fails with the original exception.
            throw rethrow(throwable);
        }
    }

    static int lengthErrorCode = Integer.reverse(1073741824);
    static long idSalt = Long.reverse(-7647831885519263680L);
    static long lengthKey = Long.reverse(-7493989779944505344L);
    static int maxArrayLength = 327680 >>> 207 | 327680 << -207;

    /**
     * Mirrors writeTaggedRecords: reads a VarInt count, then a long, a length-limited string and a
     * VarInt for each record.
     */
    public JoinAttempt[] readTaggedRecords(ByteBuf buf, int version) {
        int count = VarIntReader.readVarInt(buf);
        // Caps the allocation against maxArrayLength before reading any element, so a large count
        // is rejected without building an array of that size.
        if (count > maxArrayLength) {
            throw new DecoderException(decodeText2(lengthErrorCode, idSalt ^ lengthKey) + count);
        }
        JoinAttempt[] records = new JoinAttempt[count];
        // readStart evaluates to 0, so the loop fills indices 0 through count - 1.
        int index = readStart;
        while (index < count) {
            long id = buf.readLong();
            // A negative first field is rejected, so every returned JoinAttempt has a non-negative
            // time.
            if (id < 0L) throw new DecoderException(decodeText3(idErrorCode, idKey ^ idSaltB));
            String name =
                    VarIntReader.readStringWithLimit(buf, textKeyB);
            // readStringWithLimit may yield null, and that case fails the whole read rather than
            // storing a null name.
            if (name == null) throw new DecoderException(decodeText4(nameErrorCode, textErrorKey));
            int attempts = VarIntReader.readVarInt(buf);
            // Each record is built only after all three of its fields are read, so a failure
            // midway leaves nothing half-filled in the returned array.
            records[index] = new JoinAttempt(id, name, attempts);
            ++index;
        }
        return records;
    }

    // Bootstrap for the string call sites; looked up by name in bootstrapHandle().
    static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // Finds a static method of this class by name and descriptor, adapts it to the call
            // site's type with asType, and wraps it in a MutableCallSite; any lookup failure
            // becomes a RuntimeException naming the requested site and type.
            return new MutableCallSite(lookup.findStatic(RecordCodec.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoder2.decode("\u0530\u0552\u0554\u0534\u0558\u0577\u056f\u0585\u0571\u0540\u057e\u0574\u0582\u057c\u0545\u056a\u058c\u058b\u0583\u0589\u0583\u0558", (byte) 113, 68), RecordCodec.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(StringDecoderB3.decode("\u056b\u0578\u0577\u053a\u057a\u0576\u0571\u057a\u0585\u0574\u0541\u0574\u0582\u0589\u057f\u0579\u0587\u058d\u0549\u08d5\u08b0\u08ce\u08d7\u08db\u08d4\u08de\u08cb\u08ec\u08df\u08e5\u08db\u0561", (byte) 113, 67) + name + TextDecoder.decode("\u0567", (byte) 113, 69) + type.toString(), e);
        }
    }

    static long idKey = Long.reverse(-7647831885519263680L);
    static long idSaltB = Long.reverse(-7493989779944505344L);
    static int sizeLimit = Integer.reverse(8388608);
    static int textKeyB = 65536 >>> 134 | 65536 << -134;
    static int firstIndex = Integer.reverse(0);
    static int entryArraySize = Integer.reverse(Integer.MIN_VALUE);
    /**
     * Declared above the static block like the other constants here, so class initialisation has
     * set it before any instance can call write.
     */
    static int maxEntryCount = Integer.reverse(-65536);
    static int nameErrorCode = 67108864 >>> 184 | 67108864 << -184;

    /**
     * Leaves entries null; read must run before write or getEntries return anything useful.
     */
    public RecordCodec() {
    }

    public RecordCodec(SessionInfo2 entry) {
        // entryArraySize is Integer.reverse(Integer.MIN_VALUE), which is 1, and firstIndex is 0,
        // giving a one-element array holding the given entry.
        SessionInfo2[] entries = new SessionInfo2[entryArraySize];
        entries[firstIndex] = entry;
        this.entries = entries;
    }

    static int protocolVersion = Integer.reverse(2147418112);
    static int protocolSuffix = 1048576 >>> 244 | 1048576 << ~244 + 1;
    static long textSeed = Long.reverse(999079399032088640L);
    static long textKey = Long.reverse(999079399032088640L);

    @Override
    public void read(ByteBuf buf, int version) {
        // The count is unsigned, 0 to 65535, and any previous array is replaced rather than
        // appended to.
        int count = buf.readUnsignedShort();
        this.entries = new SessionInfo2[count];
        // entryStart is Integer.reverse(0), which is 0.
        int index = entryStart;
        while (index < count) {
            // Java evaluates constructor arguments left to right, so the buffer reads happen in
            // write's order: medium, two strings, boolean, two mediums, four lists, two longs.
            this.entries[index] = new SessionInfo2(buf.readUnsignedMedium(), VarIntReader.readString(buf), VarIntReader.readString(buf), buf.readBoolean(), buf.readUnsignedMedium(), buf.readUnsignedMedium(), this.readTaggedRecords(buf, version), this.readTaggedRecords(buf, version), this.readTaggedRecords(buf, version), this.readTaggedRecords(buf, version), buf.readLong(), buf.readLong());
            ++index;
        }
    }

    /**
     * Throws its argument through an unchecked cast, so checked throwables escape without being
     * declared; the RuntimeException return type lets callers write throw rethrow(x).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable exception) throws T {
        throw (T) exception;
    }

    // Holds a linked call site or method handle, or the error raised while linking it.
    private static final class CallSiteCache {
        /**
         * Six cells: 1 holds the bootstrap handle, and 0, 2, 3, 4 and 5 hold the call sites of
         * decodeText0 to decodeText4.
         */
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(6);

        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCache keep(int index, Object value, LinkageError error) {
            // compareAndSet from null means the first stored result wins when threads race, and
            // every caller gets that stored result back, not necessarily its own.
            cells.compareAndSet(index, null, new CallSiteCache(value, error));
            return cells.get(index);
        }

        Object get() {
            // A stored linking error is thrown again on every use, so a site that failed to link
            // fails the same way each time without retrying.
            if (error != null) throw error;
            return value;
        }

        /**
         * Calls the bootstrap with lookup, name and type, then requires a CallSite whose target
         * type equals arguments[2]; Errors pass through and other throwables are wrapped in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object result = bootstrap.invokeWithArguments(arguments);
                if (!(result instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) result).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
                return result;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Accepts only a bootstrap whose first parameter is a Lookup and which has at least two
         * parameters.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                // Passing the bootstrap result through an identity handle for the class in
                // arguments[2] checks that the value fits that type.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Turns a reflective lookup failure into a LinkageError, reusing a LinkageError cause as
         * is.
         */
        static LinkageError failure(ReflectiveOperationException exception) {
            if (exception.getCause() instanceof LinkageError) return (LinkageError) exception.getCause();
            LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
            // The specific checks run after the general default, so each matching subtype replaces
            // IncompatibleClassChangeError with the matching linkage error.
            if (exception instanceof IllegalAccessException) error = new IllegalAccessError(exception.getMessage());
            if (exception instanceof NoSuchMethodException) error = new NoSuchMethodError(exception.getMessage());
            if (exception instanceof NoSuchFieldException) error = new NoSuchFieldError(exception.getMessage());
            // The cause is the underlying exception when there is one, otherwise the reflective
            // exception itself.
            error.initCause(exception.getCause() == null ? exception : exception.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as rethrow, used so each decodeText method can throw whatever the
         * invoked target throws unchanged.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    /**
     * Evaluates to 0, the first index filled by readTaggedRecords.
     */
    static int readStart = 0 >>> 63 | 0 << ~63 + 1;
    static int entryStart = Integer.reverse(0);
    static int idErrorCode = Integer.reverse(-1073741824);
    static int textStartIndex = (0 >>> 41 | 0 << -41) & ~0;
    static int textIndexA = Integer.reverse(Integer.MIN_VALUE);
    static long textErrorKey = Long.reverse(999079399032088640L);

    /**
     * Looks up cell 0 and links it on first use; later calls reuse the cached site or rethrow the
     * cached linking error.
     */
    private static String decodeText0(int code, long key) {
        CallSiteCache cached = CallSiteCache.cells.get(0);
        if (cached == null) {
            try {
                // Links through the shared bootstrap handle with a name string and decodeType(),
                // and stores the outcome whether linking succeeds or fails.
                cached = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decodeType()), null);
            } catch (LinkageError error) {
                cached = CallSiteCache.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int, long) to String type, so the argument types and
            // the String cast must match decodeType().
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(code, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Resolves the static method c with bootstrapType() once and caches the handle or the linking
     * error in cell 1, which the five decodeText methods share.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCache cached;
        CallSiteCache cached2 = cached = CallSiteCache.cells.get(1);
        if (cached == null) {
            try {
                cached2 = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(RecordCodec.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective exceptions are mapped through failure so the cell always holds a
                // LinkageError.
                cached2 = CallSiteCache.keep(1, null, CallSiteCache.failure(error));
            } catch (LinkageError error) {
                cached2 = CallSiteCache.keep(1, null, error);
            }
        }
        return (MethodHandle) cached2.get();
    }

    /**
     * Matches c's signature (Lookup, String, MethodType) returning Object; findStatic fails if the
     * two differ.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * The (int, long) to String type each decodeText call site is linked and invoked with.
     */
    private static MethodType decodeType() {
        Class<?>[] parameters = new Class[]{int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same lazy linking as decodeText0, but with cell 2 and its own name string.
     */
    private static String decodeText1(int code, long key) {
        CallSiteCache cached = CallSiteCache.cells.get(2);
        if (cached == null) {
            try {
                cached = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", decodeType()), null);
            } catch (LinkageError error) {
                cached = CallSiteCache.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(code, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Uses cell 3 with the same name string as decodeText0, yet links its own separate call site.
     */
    private static String decodeText2(int code, long key) {
        CallSiteCache cached = CallSiteCache.cells.get(3);
        if (cached == null) {
            try {
                cached = CallSiteCache.keep(3, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decodeType()), null);
            } catch (LinkageError error) {
                cached = CallSiteCache.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(code, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static String decodeText3(int code, long key) {
        CallSiteCache cached = CallSiteCache.cells.get(4);
        if (cached == null) {
            try {
                cached = CallSiteCache.keep(4, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", decodeType()), null);
            } catch (LinkageError error) {
                cached = CallSiteCache.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(code, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Uses cell 5; like the other four, it links only when first called.
     */
    private static String decodeText4(int code, long key) {
        CallSiteCache cached = CallSiteCache.cells.get(5);
        if (cached == null) {
            try {
                cached = CallSiteCache.keep(5, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", decodeType()), null);
            } catch (LinkageError error) {
                cached = CallSiteCache.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(code, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    static {
        // Both tables must exist before initStrings runs, because it writes into encryptedStrings
        // and a(...) reads and writes both.
        decryptedStrings = new String[stringTableCapacity];
        encryptedStrings = new String[stringTableSize];
        // A failure here aborts class initialisation, so later uses of RecordCodec fail with
        // NoClassDefFoundError.
        initStrings();
    }
}
