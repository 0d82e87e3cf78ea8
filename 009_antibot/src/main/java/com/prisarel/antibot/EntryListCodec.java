/*
 * Serializes an array of SessionRecord objects to and from a Netty ByteBuf as a Packet3. encode
 * writes a 16-bit record count and then, for each record, 24-bit numbers, two strings, a flag,
 * four JoinAttempt lists and two longs; decode reads them back in the same order. readEntries and
 * writeEntries handle each JoinAttempt list as a VarInt length followed by a time, an address and
 * an attempt count. Rejection messages come from call sites that are linked once, cached in a
 * shared slot table and then invoked, while method a decrypts a Base64 string and caches the
 * plaintext. The static initializer sizes and fills the string tables before any message is
 * requested.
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

public class EntryListCodec
        implements Packet3 {

    /**
     * Records written by encode or filled by decode; the no-argument constructor leaves this null,
     * so decode must run before encode or getEntries.
     */
    private SessionRecord[] entries;

    /**
     * Wraps one record in a one-element array, so encode writes a count of 1 followed by that
     * record.
     */
    public EntryListCodec(SessionRecord record) {
        SessionRecord[] records = new SessionRecord[1];
        entries = records;
        records[0] = record;
    }

    /**
     * The limit of 10 bounds how much a sender can make this allocate; a VarInt of 11 is rejected
     * before the array exists.
     */
    public JoinAttempt[] readEntries(ByteBuf in, int version) {
        int size = PacketCodec.readVarInt(in);
        if (size > 10) {
            throw new DecoderException(countErrorMessage(2, EntryListCodec.keyA ^ EntryListCodec.keyB) + size);
        } else {
            JoinAttempt[] logEntries = new JoinAttempt[size];

            // Each entry is read field by field in the order writeEntries writes them, so the two
            // methods must change together.
            for (int i = 0; i < size; ++i) {
                long time = in.readLong();
                // Timestamps are signed longs on the wire, so a sender can send a negative value,
                // and that is rejected here.
                if (time < 0L) {
                    throw new DecoderException(negativeTimestampMessage(3, EntryListCodec.tagOne));
                }

                // Addresses up to 1024 long are accepted here, while writeEntries bounds them at
                // 256, so anything this side writes also reads back.
                String address = PacketCodec.readString(in, 1024);
                if (address == null) {
                    throw new DecoderException(nullStringMessage(4, EntryListCodec.keyF ^ EntryListCodec.key2));
                }

                int attempts = PacketCodec.readVarInt(in);
                logEntries[i] = new JoinAttempt(time, address, attempts);
            }

            return logEntries;
        }
    }

    /**
     * Keeps the caller's array itself, so later changes the caller makes to it show up in what
     * encode writes.
     */
    public EntryListCodec(SessionRecord[] records) {
        this.entries = records;
    }

    public EntryListCodec() {
    }

    /**
     * The version argument is passed through but not read; the list length is written as a VarInt
     * before the entries, which is what readEntries expects.
     */
    public void writeEntries(ByteBuf out, int version, JoinAttempt[] attempts) {
        PacketCodec.writeVarInt(out, attempts.length);
        JoinAttempt[] list = attempts;
        int length = list.length;

        // Per entry the order is: 8-byte time, address string bounded at 256, then the attempt
        // count as a VarInt.
        for (int index = 0; index < length; ++index) {
            JoinAttempt attempt = list[index];
            out.writeLong(attempt.time);
            PacketCodec.writeBoundedString(out, attempt.address, 256);
            PacketCodec.writeVarInt(out, attempt.attempts);
        }
    }

    @Override
    public void encode(ByteBuf out, int i) {
        // The count goes out as an unsigned short, so 65535 is the largest length that round-trips
        // through decode's readUnsignedShort.
        if (this.entries.length > 65535) {
            throw new IllegalArgumentException(tooManyEntriesMessage(0, EntryListCodec.keyC ^ EntryListCodec.keyD) + this.entries.length + limitMessage(1, EntryListCodec.idMask ^ EntryListCodec.keyE) + 65534 + 1);
        } else {
            out.writeShort(this.entries.length);
            SessionRecord[] records = this.entries;
            int length = records.length;

            for (int index = 0; index < length; ++index) {
                SessionRecord record = records[index];
                // writeMedium keeps only the low 24 bits, and decode reads the value back
                // unsigned, so count, width and height round-trip only within 0 to 16777215; for
                // example, a count of 16777216 reads back as 0.
                out.writeMedium(record.count);
                PacketCodec.writeString(out, record.label);
                PacketCodec.writeString(out, record.title);
                out.writeBoolean(record.enabled);
                out.writeMedium(record.width);
                out.writeMedium(record.height);
                // The four lists go out in the order inputs, outputs, hints, extras, and decode
                // passes its four readEntries results to the constructor in that same order.
                this.writeEntries(out, i, record.inputs);
                this.writeEntries(out, i, record.outputs);
                this.writeEntries(out, i, record.hints);
                this.writeEntries(out, i, record.extras);
                out.writeLong(record.createdAt);
                out.writeLong(record.expiresAt);
            }
        }

    }

    /**
     * Replaces any records already held with a new array sized by the 16-bit count; a count of 0
     * gives an empty array.
     */
    @Override
    public void decode(ByteBuf in, int i) {
        int count = in.readUnsignedShort();
        this.entries = new SessionRecord[count];

        for (int idx = 0; idx < count; ++idx) {
            // Java evaluates constructor arguments left to right, so the buffer reads below happen
            // in exactly the order encode writes the fields.
            this.entries[idx] =
                    new SessionRecord(
                            in.readUnsignedMedium(),
                            PacketCodec.readNullableString(in),
                            PacketCodec.readNullableString(in),
                            in.readBoolean(),
                            in.readUnsignedMedium(),
                            in.readUnsignedMedium(),
                            this.readEntries(in, i),
                            this.readEntries(in, i),
                            this.readEntries(in, i),
                            this.readEntries(in, i),
                            in.readLong(),
                            in.readLong());
        }
    }

    /**
     * Returns the internal array itself rather than a copy.
     */
    public SessionRecord[] getEntries() {
        return entries;
    }

    // Decrypts and caches the string at the given index; linked by name through the bootstrap method.
    private static String a(int index, long keyMask)
            throws InvalidAlgorithmParameterException,
            InvalidKeyException,
            InvalidKeySpecException,
            BadPaddingException,
            IllegalBlockSizeException {
        // The per-call keyMask is folded with two constants to give the 64-bit value that the 8
        // key bytes are cut from.
        long key = keyMask ^ 0x56L ^ 0x587e62dacca9aa7L;
        // Each slot is decrypted only on its first request; later calls return the cached
        // plaintext without touching the cipher.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoderI.decrypt("", (byte) 12, 65));
            }
            // The key bytes are taken big-endian: byte i is bits 63-8i down to 56-8i, so
            // 0x0102030405060708 gives bytes 01 through 08.
            byte[] rawKey = new byte[8];
            rawKey[0] = (byte) ((int) ((key) >>> 0x38));
            for (int i = 1; i < 8; i++) {
                int sh = i * 8;
                // Shifting left by 8i drops the higher bytes, and the unsigned right shift by 56
                // then isolates the next byte with no sign fill.
                rawKey[i] = (byte) ((int) ((key) << sh >>> 0x38));
            }
            // An all-zero 8-byte IV is used, matching the one in initEncryptedStrings.
            cipher.init(
                    Cipher.DECRYPT_MODE,
                    factory.generateSecret(new DESKeySpec(rawKey)),
                    new IvParameterSpec(new byte[8]));
            decryptedStrings[index] = new String(
                    cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    // Bootstrap for the message call sites: binds them to the decryption method.
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // The static target is found by a name built from bytes, and asType adapts it to the
            // call site's exact type so that invokeExact at the call site matches.
            return new MutableCallSite(lookup.findStatic(EntryListCodec.class,
                    new String(new byte[] {97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecoderC3.unscramble("", (byte) 94, 69),
                            EntryListCodec.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            // The error message carries the requested name and type, and the original exception is
            // attached as the cause.
            throw new RuntimeException(BootstrapStrings.unscramble("", (byte) 94, 69) + name
                    + TypeStrings.decode("", (byte) 94, 67) + type.toString(), e);
        }
    }

    // Rethrows any throwable without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        // The type parameter is erased, so the cast is unchecked and a checked exception leaves
        // without being declared; the RuntimeException return type lets callers write throw
        // rethrow(e).
        throw (T) throwable;
    }

    /**
     * The first call links slot 0 and stores either the call site or the LinkageError; later calls
     * reuse whichever was stored, so a failed link fails the same way on every call without
     * retrying.
     */
    private static String countErrorMessage(int value, long keyFragment) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(callSiteHandle(), MethodHandles.lookup(), "", intLongStringType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the static types (int, long) to String, which is what
            // intLongStringType declares for the site; a mismatch throws WrongMethodTypeException.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(value, keyFragment);
        } catch (Throwable thrown) {
            // Anything the target throws is passed on unwrapped through pass.
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Resolves the bootstrap handle once and shares it through slot 1 across all five message
     * methods; a failed lookup is turned into a LinkageError and cached the same way.
     */
    private static MethodHandle callSiteHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1,
                        MethodHandles.lookup()
                                .findStatic(EntryListCodec.class, "", lookupBootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * This is the standard bootstrap shape (Lookup, String, MethodType) returning Object, the same
     * signature as bootstrap.
     */
    private static MethodType lookupBootstrapType() {
        return MethodType.methodType(
                Object.class, new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType intLongStringType() {
        return MethodType.methodType(String.class, new Class<?>[] {int.class, long.class});
    }

    /**
     * Same lazy link-and-invoke pattern as countErrorMessage, but using slot 2.
     */
    private static String negativeTimestampMessage(int value, long keyFragment) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(callSiteHandle(), MethodHandles.lookup(), "", intLongStringType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(value, keyFragment);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Same pattern, slot 3.
     */
    private static String nullStringMessage(int value, long keyFragment) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(callSiteHandle(), MethodHandles.lookup(), "", intLongStringType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(value, keyFragment);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Same pattern, slot 4.
     */
    private static String tooManyEntriesMessage(int value, long keyFragment) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(callSiteHandle(), MethodHandles.lookup(), "", intLongStringType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(value, keyFragment);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Same pattern, slot 5, the last of the six slots in CallSiteLinkage.cells.
     */
    private static String limitMessage(int value, long keyFragment) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(5, CallSiteLinkage.site(callSiteHandle(), MethodHandles.lookup(), "", intLongStringType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(value, keyFragment);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    // One cached link result (value or error) per call-site slot.
    private static final class CallSiteLinkage {
        /**
         * Slot indices are fixed per caller: 0, 2, 3, 4 and 5 hold call sites and 1 holds the
         * bootstrap handle.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(6);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet stores only when the slot is empty, so if threads race the first result
         * wins, and every caller gets back the value that was actually stored.
         */
        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        /**
         * A stored error is rethrown on each access, so one failed link keeps failing the same
         * way.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * The arguments are (lookup, name, type); the result must be a CallSite whose target type
         * equals the requested MethodType in arguments[2].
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
         * Rejects handles whose first parameter is not a Lookup or that take fewer than two
         * parameters, then casts the bootstrap result to the class given in arguments[2] through
         * an identity handle.
         */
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
         * A cause that is already a LinkageError is returned as is; otherwise the reflective
         * exception becomes the matching Error subtype, with IncompatibleClassChangeError as the
         * fallback.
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
            // Prefers the inner cause, so the new error points at the root failure rather than at
            // the wrapper.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    /**
     * The key fields are filled only in the static block, and each message call site passes a pair
     * of them XORed together as its key argument.
     */
    private static long keySeed;
    private static long keyA;
    private static long keyB;
    private static long keyC;
    private static long keyD;
    private static long keyE;
    private static long keyF;
    private static long key2;
    private static long idMask;
    private static long tagOne;
    /**
     * Capacity of the plaintext cache indexed by method a.
     */
    private static int stringTableSize;
    private static int encryptedStringCount;
    private static String[] decryptedStrings;
    private static String[] encryptedStrings;

    static {
        // keyA, keyC, idMask and keyF get the same reversed value, and keyB, keyD, keyE and key2
        // get the other, so each XOR pair passed at the message call sites yields the same long.
        keyC = Long.reverse(403816073965410404L);
        keyD = Long.reverse(7638104968020361216L);
        idMask = Long.reverse(403816073965410404L);
        keyE = Long.reverse(7638104968020361216L);
        keyA = Long.reverse(403816073965410404L);
        keyB = Long.reverse(7638104968020361216L);
        tagOne = Long.reverse(8041921041985771620L);
        keyF = Long.reverse(403816073965410404L);
        key2 = Long.reverse(7638104968020361216L);
        // Shift distances on an int use only their low 5 bits: 234 acts as 10 and -234 as 22, so
        // 5120 >>> 10 is 5, while 5120 << 22 overflows to 0, leaving 5.
        stringTableSize = 5120 >>> 234 | 5120 << ~234 + 1;
        // -1610612736 is 0xA0000000, with bits 31 and 29 set; reversing moves them to bits 2 and
        // 0, giving 5.
        encryptedStringCount = Integer.reverse(-1610612736);
        decryptedStrings = new String[stringTableSize];
        encryptedStrings = new String[encryptedStringCount];
        // This must run last, after both arrays exist, because it writes into encryptedStrings.
        initEncryptedStrings();
    }

    private static void initEncryptedStrings() {
        try {
            // keySeed is folded with the same constant that method a uses, and the key bytes are
            // sliced the same big-endian way.
            keySeed = 2745140605765376416L;
            long mask = keySeed ^ 0x587e62dacca9aa7L;
            Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) ((int) ((mask) >>> 0x38));
            for (int i = 1; i < 8; i++) {
                int sh = i * 8;
                keyBytes[i] = (byte) ((int) ((mask) << sh >>> 0x38));
            }
            cipher.init(
                    Cipher.DECRYPT_MODE,
                    factory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));
            // With n fixed at 1, the loop runs once with i equal to 0, which fills slots 0 through
            // 4, the whole table.
            for (int i = 0, n = 1; i < n; i++) {
                switch (i) {
                    case 0:
                        encryptedStrings[0] = StringDecoderD2.unpack("", (byte) 3, 68);
                        encryptedStrings[1] = StringDecoder2.unpack("", (byte) 3, 68);
                        encryptedStrings[2] = Cipher1.decrypt("", (byte) 3, 65);
                        encryptedStrings[3] = StringDecoderC2.unpack("", (byte) 3, 68);
                        encryptedStrings[4] = StringDecoderA4.unscramble("", (byte) 3, 69);
                        break;
                    case 1:
                        encryptedStrings[0] = ByteStringDecoder.reveal("", (byte) 3, 70);
                        encryptedStrings[1] = StringDecoderA4.decode("", (byte) 3, 67);
                        encryptedStrings[2] = StringDecoderF2.decipher("", (byte) 3, 66);
                        encryptedStrings[3] = Cipher6.decode("", (byte) 3, 67);
                        encryptedStrings[4] = StringDecoderC3.decode("", (byte) 3, 67);
                        break;
                    case 2:
                        encryptedStrings[0] = StringDecoderG.decrypt("", (byte) 3, 65);
                        break;
                    case 4:
                        encryptedStrings[0] = StringDecoderI.unpack("", (byte) 3, 68);
                        break;
                }
            }
        } catch (Throwable e) {
            // Any failure here escapes the static initializer unwrapped, which makes class
            // initialization fail.
            throw rethrow(e);
        }
    }
}
