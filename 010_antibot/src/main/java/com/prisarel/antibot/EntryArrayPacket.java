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

import lombok.Generated;

public class EntryArrayPacket implements Packet2 {
    private static long cipherSeedHigh;
    private ProfileData[] entries;
    private static long cipherSeed;
    private static int entryLengthLimit;
    private static int stringTableSize;
    private static int maxEntryCount = (1073741824 >>> 30 | 1073741824 << 2);
    private static int encodedTableSize;
    private static long tagSeedI;
    private static long keyMaskF;
    private static int writeStartIndex;
    private static int tagSeedH;
    private static int keyMaskE;
    private static int readStartIndex;
    private static String[] decodedStrings;
    private static int entryFlagX;
    private static int nameLimitT;
    private static int nameMaskN;
    private static int loopStartL;
    private static long keyMaskV;
    private static int stringLengthS;
    private static long keyMaskU;
    private static int tagLimitJ;
    private static long keyMaskG;
    private static int entryLimitM;
    private static int zeroIndexC;
    private static String[] encodedStrings;
    private static long keyMaskO;
    private static int sizeLimitD;
    private static int firstIndexB = 0;
    private static int tagMaskK;

    // Bootstrap for the message call sites; links them to the static decoder a(int, long).
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(EntryArrayPacket.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(BootstrapDescriptorText.decode("",
                    (byte) 125, 67), EntryArrayPacket.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            throw new RuntimeException(LinkFailurePrefix.decode("",
                    (byte) 125, 69) + name + LinkFailureTypeLabel.decode("", (byte) 125, 69)
                    + type.toString(), e);
        }
    }

    @Generated
    public ProfileData[] getEntries() {
        return this.entries;
    }

    @Generated
    public EntryArrayPacket(ProfileData[] entries) {
        this.entries = entries;
    }

    @Generated
    public EntryArrayPacket() {
    }

    @Override
    public void encode(ByteBuf buf, int version) {
        if (this.entries.length > sizeLimitD) {
            throw new IllegalArgumentException(messageSite0(keyMaskE, keyMaskF ^ keyMaskG) + this.entries.length + messageSite1(tagSeedH, tagSeedI) + tagLimitJ + tagMaskK);
        } else {
            buf.writeShort(this.entries.length);
            ProfileData[] profiles = this.entries;
            int length = profiles.length;

            for (int index = loopStartL; index < length; ++index) {
                ProfileData profile = profiles[index];
                buf.writeMedium(profile.count);
                BufferUtils.writeString(buf, profile.label);
                BufferUtils.writeString(buf, profile.description);
                buf.writeBoolean(profile.enabled);
                buf.writeMedium(profile.limit);
                buf.writeMedium(profile.total);
                this.writeEntryRecords(buf, version, profile.entries);
                this.writeEntryRecords(buf, version, profile.pending);
                this.writeEntryRecords(buf, version, profile.finished);
                this.writeEntryRecords(buf, version, profile.failed);
                buf.writeLong(profile.createdAt);
                buf.writeLong(profile.expiresAt);
            }

        }
    }

    @Override
    public void decode3(ByteBuf buf, int version) {
        int count = buf.readUnsignedShort();
        this.entries = new ProfileData[count];

        for (int index = zeroIndexC; index < count; ++index) {
            this.entries[index] = new ProfileData(buf.readUnsignedMedium(), BufferUtils.readString(buf), BufferUtils.readString(buf), buf.readBoolean(), buf.readUnsignedMedium(), buf.readUnsignedMedium(), this.readEntryRecords(buf, version), this.readEntryRecords(buf, version), this.readEntryRecords(buf, version), this.readEntryRecords(buf, version), buf.readLong(), buf.readLong());
        }

    }

    public ConnectionAttempt[] readEntryRecords(ByteBuf buf, int version) {
        int count = BufferUtils.readVarInt(buf);
        if (count > entryLimitM) {
            throw new DecoderException(messageSite2(nameMaskN, keyMaskO) + count);
        } else {
            ConnectionAttempt[] records = new ConnectionAttempt[count];

            for (int index = readStartIndex; index < count; ++index) {
                long startTime = buf.readLong();
                if (startTime < 0L) {
                    throw new DecoderException(messageSite3(entryLengthLimit, cipherSeedHigh));
                }

                String playerName = BufferUtils.readString(buf, stringLengthS);
                if (playerName == null) {
                    throw new DecoderException(messageSite4(nameLimitT, keyMaskU ^ keyMaskV));
                }

                int attempts = BufferUtils.readVarInt(buf);
                records[index] = new ConnectionAttempt(startTime, playerName, attempts);
            }

            return records;
        }
    }

    public void writeEntryRecords(ByteBuf buf, int version, ConnectionAttempt[] attempts) {
        BufferUtils.writeVarInt(buf, attempts.length);
        ConnectionAttempt[] records = attempts;
        int length = records.length;

        for (int index = writeStartIndex; index < length; ++index) {
            ConnectionAttempt record = records[index];
            buf.writeLong(record.startTime);
            BufferUtils.writeString(buf, record.playerName, entryFlagX);
            BufferUtils.writeVarInt(buf, record.attempts);
        }

    }

    // Decrypts and caches the string table entry at the given index.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        key ^= 43L ^ 0x13ae33505e05188eL;
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                throw new RuntimeException(CipherFailureText.decode("", (byte) 80, 70));
            }

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << (i * 8) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));

            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])),
                    StandardCharsets.UTF_8);
        }

        return decodedStrings[index];
    }

    public EntryArrayPacket(ProfileData entry) {
        ProfileData[] wrapped = new ProfileData[maxEntryCount];
        wrapped[firstIndexB] = entry;
        entries = wrapped;
    }

    private static void initStringTables() {
        try {
            cipherSeed = -7846199666898446467L;
            long key = cipherSeed ^ 0x13ae33505e05188eL;

            Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << (i * 8) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));

            for (int sw = 0, END = 1; sw < END; sw++) {
                switch (sw) {
                    case 0: {
                        encodedStrings[0] = TableEntryZero.decode("",
                                (byte) 33, 70);
                        encodedStrings[1] = TableEntryOne.decode("",
                                (byte) 33, 65);
                        encodedStrings[2] = TableEntryTwo.decode("",
                                (byte) 33, 69);
                        encodedStrings[3] = TableEntryThree.decode("",
                                (byte) 33, 66);
                        encodedStrings[4] = TableEntryFour.decode("",
                                (byte) 33, 66);
                        break;
                    }
                    case 1: {
                        encodedStrings[0] = SpareEntryZero.decode("",
                                (byte) 33, 66);
                        encodedStrings[1] = SpareEntryOne.decode("",
                                (byte) 33, 66);
                        encodedStrings[2] = TableEntryTwo.decode("",
                                (byte) 33, 69);
                        encodedStrings[3] = SpareEntryThree.decode("",
                                (byte) 33, 67);
                        encodedStrings[4] = SpareEntryOne.decode("",
                                (byte) 33, 66);
                        break;
                    }
                    case 2: {
                        encodedStrings[0] = FallbackEntryTwo.decode("",
                                (byte) 33, 66);
                        break;
                    }
                    case 4: {
                        encodedStrings[0] = FallbackEntryFour.decode("",
                                (byte) 33, 69);
                        break;
                    }
                    default:
                        break;
                }
            }

        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    private static String messageSite0(int keyMaskE, long keyMaskF) {
        CallSiteLinker site = CallSiteLinker.cells.get(0);
        if (site == null) {
            try {
                site = CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", (MethodType) messageType()), null);
            } catch (LinkageError cause) {
                site = CallSiteLinker.keep(0, null, cause);
            }
        }
        try {
            return (String) ((CallSite) site.get()).getTarget().invokeExact(keyMaskE, keyMaskF);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteLinker site = CallSiteLinker.cells.get(1);
        if (site == null) {
            try {
                site = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(EntryArrayPacket.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException lookupError) {
                site = CallSiteLinker.keep(1, null, CallSiteLinker.failure(lookupError));
            } catch (LinkageError cause) {
                site = CallSiteLinker.keep(1, null, cause);
            }
        }
        return (MethodHandle) site.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] types = new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(Object.class, types);
    }

    private static MethodType messageType() {
        Class<?>[] types = new Class<?>[] { Integer.TYPE, Long.TYPE };
        return MethodType.methodType(String.class, types);
    }

    private static String messageSite1(int tagSeedH, long tagSeedI) {
        CallSiteLinker site = CallSiteLinker.cells.get(2);
        if (site == null) {
            try {
                site = CallSiteLinker.keep(2, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", (MethodType) messageType()), null);
            } catch (LinkageError cause) {
                site = CallSiteLinker.keep(2, null, cause);
            }
        }
        try {
            return (String) ((CallSite) site.get()).getTarget().invokeExact(tagSeedH, tagSeedI);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    private static String messageSite2(int nameMaskN, long keyMaskO) {
        CallSiteLinker site = CallSiteLinker.cells.get(3);
        if (site == null) {
            try {
                site = CallSiteLinker.keep(3, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", (MethodType) messageType()), null);
            } catch (LinkageError cause) {
                site = CallSiteLinker.keep(3, null, cause);
            }
        }
        try {
            return (String) ((CallSite) site.get()).getTarget().invokeExact(nameMaskN, keyMaskO);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    private static String messageSite3(int entryLengthLimit, long cipherSeedHigh) {
        CallSiteLinker site = CallSiteLinker.cells.get(4);
        if (site == null) {
            try {
                site = CallSiteLinker.keep(4, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", (MethodType) messageType()), null);
            } catch (LinkageError cause) {
                site = CallSiteLinker.keep(4, null, cause);
            }
        }
        try {
            return (String) ((CallSite) site.get()).getTarget().invokeExact(entryLengthLimit, cipherSeedHigh);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    private static String messageSite4(int nameLimitT, long keyMaskU) {
        CallSiteLinker site = CallSiteLinker.cells.get(5);
        if (site == null) {
            try {
                site = CallSiteLinker.keep(5, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", (MethodType) messageType()), null);
            } catch (LinkageError cause) {
                site = CallSiteLinker.keep(5, null, cause);
            }
        }
        try {
            return (String) ((CallSite) site.get()).getTarget().invokeExact(nameLimitT, keyMaskU);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    static {
        zeroIndexC = Integer.reverse(0);
        sizeLimitD = (-262141 >>> 18 | -262141 << 14);
        keyMaskE = 0;
        keyMaskF = Long.reverse(-4689551737016731447L);
        keyMaskG = Long.reverse(-3170534137668829184L);
        tagSeedH = Integer.reverse(-2147483648);
        tagSeedI = Long.reverse(7704354437506873545L);
        tagLimitJ = (1073709056 >>> 14 | 1073709056 << 18);
        tagMaskK = Integer.reverse(-2147483648);
        loopStartL = Integer.reverse(0);
        entryLimitM = Integer.reverse(1342177280);
        nameMaskN = 128 >>> 6 | 128 << 26;
        keyMaskO = Long.reverse(7704354437506873545L);
        readStartIndex = Integer.reverse(0);
        entryLengthLimit = Integer.reverse(-1073741824);
        cipherSeedHigh = Long.reverse(7704354437506873545L);
        stringLengthS = (2 >>> 23 | 2 << 9);
        nameLimitT = 4096 >>> 10 | 4096 << 22;
        keyMaskU = Long.reverse(-4689551737016731447L);
        keyMaskV = Long.reverse(-3170534137668829184L);
        writeStartIndex = Integer.reverse(0);
        entryFlagX = Integer.reverse(8388608);
        stringTableSize = Integer.reverse(-1610612736);
        encodedTableSize = Integer.reverse(-1610612736);
        decodedStrings = new String[stringTableSize];
        encodedStrings = new String[encodedTableSize];
        initStringTables();

    }

    private static final class CallSiteLinker {
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(6);
        final Object value;
        final LinkageError error;

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinker keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new CallSiteLinker(value, error));
            return cells.get(index);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object returnValue = bootstrap.invokeWithArguments(args);
                if (!(returnValue instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) returnValue).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return returnValue;
            } catch (Error rethrow) {
                throw rethrow;
            } catch (Throwable cause) {
                throw new BootstrapMethodError(cause);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error rethrow) {
                throw rethrow;
            } catch (Throwable cause) {
                throw new BootstrapMethodError(cause);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError result = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                result = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                result = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                result = new NoSuchFieldError(e.getMessage());
            }
            result.initCause(e.getCause() == null ? e : e.getCause());
            return result;
        }

        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
