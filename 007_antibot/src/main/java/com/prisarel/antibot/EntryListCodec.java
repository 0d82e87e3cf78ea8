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

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Getter
@NoArgsConstructor
@AllArgsConstructor
public class EntryListCodec implements Packet2 {
    // decrypted text, filled lazily per slot
    private static String[] decoded;
    // encrypted text per slot
    private static String[] encrypted;
    private static long keySeed;
    private TimeWindowRecord[] entries;

    static {
        decoded = new String[5];
        encrypted = new String[5];
        loadStrings();
    }

    public EntryListCodec(TimeWindowRecord entry) {
        this.entries = new TimeWindowRecord[1];
        this.entries[0] = entry;
    }

    @Override
    public void read(ByteBuf buf, int version) {
        int len = buf.readUnsignedShort();
        this.entries = new TimeWindowRecord[len];
        for (int i = 0; i < len; ++i) {
            this.entries[i] = new TimeWindowRecord(
                    buf.readUnsignedMedium(),
                    PacketCodec.readString(buf),
                    PacketCodec.readString(buf),
                    buf.readBoolean(),
                    buf.readUnsignedMedium(),
                    buf.readUnsignedMedium(),
                    this.readRecords(buf, version),
                    this.readRecords(buf, version),
                    this.readRecords(buf, version),
                    this.readRecords(buf, version),
                    buf.readLong(),
                    buf.readLong()
            );
        }
    }

    @Override
    public void write(ByteBuf buf, int version) {
        if (this.entries.length > 65535) {
            throw new IllegalArgumentException(entryLimitMessage(0, Long.reverse(2070796840073566400L))
                    + this.entries.length
                    + entryLimitDetail(1, Long.reverse(-955622109519406912L) ^ Long.reverse(-1297036692682702848L))
                    + 65534 + 1);
        }
        buf.writeShort(this.entries.length);
        for (TimeWindowRecord entry : this.entries) {
            buf.writeMedium(entry.count);
            PacketCodec.writeString(buf, entry.label);
            PacketCodec.writeString(buf, entry.description);
            buf.writeBoolean(entry.enabled);
            buf.writeMedium(entry.limit);
            buf.writeMedium(entry.offset);
            this.writeRecords(buf, version, entry.entriesA);
            this.writeRecords(buf, version, entry.entriesB);
            this.writeRecords(buf, version, entry.entriesC);
            this.writeRecords(buf, version, entry.entriesD);
            buf.writeLong(entry.startTime);
            buf.writeLong(entry.endTime);
        }
    }

    public void writeRecords(ByteBuf buf, int version, TimedAttempt[] records) {
        PacketCodec.writeVarInt(buf, records.length);
        for (TimedAttempt record : records) {
            buf.writeLong(record.startMillis);
            PacketCodec.writeBoundedString(buf, record.name, 256);
            PacketCodec.writeVarInt(buf, record.attempts);
        }
    }

    public TimedAttempt[] readRecords(ByteBuf buf, int version) {
        int len = PacketCodec.readVarInt(buf);
        if (len > 10) {
            throw new DecoderException(recordLimitMessage(2, Long.reverse(2070796840073566400L)) + len);
        }
        TimedAttempt[] records = new TimedAttempt[len];
        for (int i = 0; i < len; ++i) {
            long startMillis = buf.readLong();
            if (startMillis < 0L) {
                throw new DecoderException(negativeStartMessage(3,
                        Long.reverse(-955622109519406912L) ^ Long.reverse(-1297036692682702848L)));
            }
            String name = PacketCodec.readBoundedString(buf, 1024);
            if (name == null) {
                throw new DecoderException(missingNameMessage(4,
                        Long.reverse(-955622109519406912L) ^ Long.reverse(-1297036692682702848L)));
            }
            int attempts = PacketCodec.readVarInt(buf);
            records[i] = new TimedAttempt(startMillis, name, attempts);
        }
        return records;
    }

    // looked up by the name "a" from the bootstrap method
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long mixedKey = key ^ 0x77L ^ 0xaa29c046d5f64d1L;
        if (decoded[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(CipherStringDecoder.decode("", (byte) 112, 66));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (mixedKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (mixedKey << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decoded[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encrypted[index])),
                    StandardCharsets.UTF_8);
        }
        return decoded[index];
    }

    private static void loadStrings() {
        try {
            keySeed = 223044061975493967L;
            long key = keySeed ^ 0xaa29c046d5f64d1L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int variants = 1;
            for (int variant = 0; variant < variants; variant++) {
                switch (variant) {
                    case 0:
                        encrypted[0] = SlotStrings.first("", (byte) 88, 67);
                        encrypted[1] = SecondSlotStrings.decode("", (byte) 88, 67);
                        encrypted[2] = ThirdSlotStrings.decode("", (byte) 88, 65);
                        encrypted[3] = SlotStrings.fourth("", (byte) 88, 69);
                        encrypted[4] = FifthSlotStrings.decode("", (byte) 88, 70);
                        break;
                    case 1:
                        encrypted[0] = AlternateFirstSlotStrings.decode("", (byte) 88, 68);
                        encrypted[1] = AlternateSecondSlotStrings.decode("", (byte) 88, 68);
                        encrypted[2] = AlternateThirdSlotStrings.decode("", (byte) 88, 65);
                        encrypted[3] = SlotStrings.fourth("", (byte) 88, 69);
                        encrypted[4] = AlternateFifthSlotStrings.decode("", (byte) 88, 70);
                        break;
                    case 2:
                        encrypted[0] = SpareFirstSlotStrings.decode("", (byte) 88, 70);
                        break;
                    case 4:
                        encrypted[0] = FallbackFirstSlotStrings.decode("", (byte) 88, 69);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(EntryListCodec.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecoder.decode("", (byte) 84, 65),
                            EntryListCodec.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(LookupStringDecoder.decode("", (byte) 84, 66) + name
                    + TypeStringDecoder.decode("", (byte) 84, 67) + type.toString(), e);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteLinker linked = CallSiteLinker.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(1,
                        MethodHandles.lookup().findStatic(EntryListCodec.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLinker.keep(1, null, CallSiteLinker.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType textType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    // each text method decrypts one slot through its own linked call site
    private static String entryLimitMessage(int slot, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", textType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(0, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(slot, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String entryLimitDetail(int slot, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(2, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", textType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(2, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(slot, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String recordLimitMessage(int slot, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(3, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", textType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(3, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(slot, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String negativeStartMessage(int slot, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(4, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", textType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(4, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(slot, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String missingNameMessage(int slot, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(5, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", textType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(5, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(slot, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static final class CallSiteLinker {
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<CallSiteLinker>(6);
        final Object value;
        final LinkageError error;

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static CallSiteLinker keep(int idx, Object val, LinkageError err) {
            cells.compareAndSet(idx, null, new CallSiteLinker(val, err));
            return cells.get(idx);
        }

        static Object site(MethodHandle bootstrap, Object ... arr) {
            try {
                Object result = bootstrap.invokeWithArguments(arr);
                if (!(result instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite)result).getTarget().type().equals(arr[2])) throw new WrongMethodTypeException();
                return result;
            } catch (Throwable thrown) {
                if (thrown instanceof Error) throw (Error)thrown;
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object ... arr) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)arr[2]).invoke(bootstrap.invokeWithArguments(arr));
            } catch (Throwable thrown) {
                if (thrown instanceof Error) throw (Error)thrown;
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            LinkageError output;
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError)thrown.getCause();
            }
            output = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                output = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                output = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                output = new NoSuchFieldError(thrown.getMessage());
            }
            output.initCause(thrown.getCause() != null ? thrown.getCause() : thrown);
            return output;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }

        CallSiteLinker(Object object, LinkageError linkageError) {
            this.value = object;
            this.error = linkageError;
        }
    }
}
