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

public class CheckEntryCodec implements ByteBufCodec {
    private static int flagH;
    private static int flagE;
    private static int flagG;
    private static long resultsMessageMask;
    private static int TYPE_NUMBER;
    private static long startTimeMessageKey;
    private static int decodeStart;
    private static long entriesSuffixKey;
    private static int flagD;
    private static int flagF;
    private static String[] identifierArray;
    private static int encodeStart;
    private static int maxLabelReadLength;
    private static int indexMask;
    private static int OFFSET_SIZE;
    private static int encryptedSize;
    private static int maxLabelWriteLength;
    private static int maxResults;
    private static int resultStart;
    private static int limitDigits;
    private static int singleSize = Integer.reverse(Integer.MIN_VALUE);
    private static int maxEntries;
    private static long startTimeMessageMask;
    private static long labelMessageMask;
    private static int TYPE_NULL;
    private static int TYPE_STRING;
    private static long keySeed;
    private static long entriesMessageKey;
    private static long labelMessageKey;
    private static long resultsMessageKey;
    private static String[] objArray;

    static {
        encryptedSize = (0 >>> 144 | 0 << ~144 + 1) & ~0;
        decodeStart = (0 >>> 245 | 0 << ~245 + 1) & ~0;
        maxEntries = Integer.reverse(-65536);
        flagH = (0 >>> 1 | 0 << -1) & ~0;
        entriesMessageKey = Long.reverse(-2240247126891690582L);
        TYPE_NULL = Integer.reverse(Integer.MIN_VALUE);
        indexMask = Integer.reverse(-1);
        entriesSuffixKey = Long.reverse(-2240247126891690582L);
        limitDigits = Integer.reverse(2147418112);
        flagF = 16384 >>> 110 | 16384 << ~110 + 1;
        encodeStart = Integer.reverse(0);
        maxResults = Integer.reverse(1342177280);
        OFFSET_SIZE = Integer.reverse(1073741824);
        resultsMessageKey = Long.reverse(-4834320512257096278L);
        resultsMessageMask = Long.reverse(6629298651489370112L);
        resultStart = Integer.reverse(0);
        flagE = 24 >>> 195 | 24 << -195;
        startTimeMessageKey = Long.reverse(-4834320512257096278L);
        startTimeMessageMask = Long.reverse(6629298651489370112L);
        maxLabelReadLength = (2097152 >>> 235 | 2097152 << ~235 + 1) & ~0;
        flagG = Integer.reverse(536870912);
        labelMessageKey = Long.reverse(-4834320512257096278L);
        labelMessageMask = Long.reverse(6629298651489370112L);
        flagD = 0 >>> 181 | 0 << ~181 + 1;
        maxLabelWriteLength = Integer.reverse(8388608);
        TYPE_STRING = Integer.reverse(-1610612736);
        TYPE_NUMBER = Integer.reverse(-1610612736);
        identifierArray = new String[TYPE_STRING];
        objArray = new String[TYPE_NUMBER];
        initStrings();
    }

    private RuleConfig[] decryptedStrings;

    // Bootstrap that links call sites to the string decryptor of this class
    private static Object bootstrap(MethodHandles.Lookup lookup, String ignored, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(CheckEntryCodec.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(LinkerText.unscramble("", (byte) 119, 65), CheckEntryCodec.class.getClassLoader())).asType(type));
        } catch (Exception exception) {
            throw new RuntimeException(LinkerText.unpack("", (byte) 119, 69) + ignored + FailureText.reveal("", (byte) 119, 70) + type.toString(), exception);
        }
    }

    // Fills the encrypted string table
    private static void initStrings() {
        try {
            keySeed = 6169950189127767869L;
            long key = keySeed ^ 0xd9a661d84ec589c0L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++)
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            for (int i = 0; i < 1; i++) {
                switch (i) {
                    case 0:
                        objArray[0] = PrimaryText.reveal("", (byte) 117, 70);
                        objArray[1] = HeaderText.unmask("", (byte) 117, 68);
                        objArray[2] = SharedText.reveal("", (byte) 117, 70);
                        objArray[3] = SharedText.decipher("", (byte) 117, 67);
                        objArray[4] = TrailerText.decode("", (byte) 117, 66);
                        break;
                    case 1:
                        objArray[0] = SharedText.decode("", (byte) 117, 66);
                        objArray[1] = DetailText.decipher("", (byte) 117, 67);
                        objArray[2] = FailureText.decode("", (byte) 117, 66);
                        objArray[3] = NoticeText.unmask("", (byte) 117, 68);
                        objArray[4] = SummaryText.decode("", (byte) 117, 66);
                        break;
                    case 2:
                        objArray[0] = FallbackText.unpack("", (byte) 117, 69);
                        continue;
                    case 4:
                        objArray[0] = SpareText.unmask("", (byte) 117, 68);
                        continue;
                    default:
                }
            }
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    // Decrypts and caches a table string; looked up by name from the bootstrap
    private static String a(int index, long value) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long key = value ^ 58L ^ 0xd9a661d84ec589c0L;
        if (identifierArray[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception exception) {
                throw new RuntimeException(CipherText.unscramble("", (byte) 12, 65));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++)
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            identifierArray[index] = new String(cipher.doFinal(Base64.getDecoder().decode(objArray[index])), StandardCharsets.UTF_8);
        }
        return identifierArray[index];
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable exception) throws T {
        throw (T) exception;
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(CheckEntryCodec.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException exception) {
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(exception));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType siteType() {
        Class[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, parameters);
    }

    @Override
    public void encode(ByteBuf out, int version) {
        if (decryptedStrings.length > maxEntries) {
            throw new IllegalArgumentException(concatSite0(flagH, entriesMessageKey) + decryptedStrings.length +
                concatSite1(TYPE_NULL & indexMask, entriesSuffixKey) + limitDigits + flagF);
        }
        out.writeShort(decryptedStrings.length);
        for (RuleConfig rule : decryptedStrings) {
            out.writeMedium(rule.rawPrimaryRules);
            PacketIO.writeUuid(out, rule.ipHash);
            PacketIO.writeUuid(out, rule.uuid);
            out.writeBoolean(rule.hasSecondaryRule);
            out.writeMedium(rule.secondaryRuleHash);
            out.writeMedium(rule.joinLimit);
            encodeResults(out, version, rule.failedAttempts);
            encodeResults(out, version, rule.filteredReason);
            encodeResults(out, version, rule.packetReason);
            encodeResults(out, version, rule.uniqueCheck);
            out.writeLong(rule.lastSeen);
            out.writeLong(rule.lastFlushed);
        }
    }

    public void encodeResults(ByteBuf out, int version, TimedSession[] results) {
        PacketIO.writeVarInt(out, results.length);
        for (TimedSession result : results) {
            out.writeLong(result.startTime);
            PacketIO.writeString(out, result.label, maxLabelWriteLength);
            PacketIO.writeVarInt(out, result.count);
        }
    }

    public TimedSession[] decodeResults(ByteBuf in, int version) {
        int length = PacketIO.readVarInt(in);
        if (length > maxResults)
            throw new DecoderException(concatSite2(OFFSET_SIZE, resultsMessageKey ^ resultsMessageMask) + length);
        TimedSession[] results = new TimedSession[length];
        for (int i = resultStart; i < length; i++) {
            long startTime = in.readLong();
            if (startTime < 0L)
                throw new DecoderException(concatSite3(flagE, startTimeMessageKey ^ startTimeMessageMask));
            String label = PacketIO.readString(in, maxLabelReadLength);
            if (label == null)
                throw new DecoderException(concatSite4(flagG, labelMessageKey ^ labelMessageMask));
            int count = PacketIO.readVarInt(in);
            results[i] = new TimedSession(startTime, label, count);
        }
        return results;
    }

    @Override
    public void decode(ByteBuf in, int version) {
        int size = in.readUnsignedShort();
        decryptedStrings = new RuleConfig[size];
        for (int i = decodeStart; i < size; i++) {
            decryptedStrings[i] = new RuleConfig(
                in.readUnsignedMedium(),
                PacketIO.readUuid(in),
                PacketIO.readUuid(in),
                in.readBoolean(),
                in.readUnsignedMedium(),
                in.readUnsignedMedium(),
                decodeResults(in, version),
                decodeResults(in, version),
                decodeResults(in, version),
                decodeResults(in, version),
                in.readLong(),
                in.readLong()
            );
        }
    }

    public CheckEntryCodec(RuleConfig rule) {
        decryptedStrings = new RuleConfig[singleSize];
        decryptedStrings[encryptedSize] = rule;
    }

    @Generated
    public CheckEntryCodec() {
    }

    @Generated
    public RuleConfig[] getDecryptedStrings() {
        return decryptedStrings;
    }

    @Generated
    public CheckEntryCodec(RuleConfig[] decryptedStrings) {
        this.decryptedStrings = decryptedStrings;
    }

    private static String concatSite0(int value, long timestamp) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(value, timestamp);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String concatSite1(int value, long timestamp) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(value, timestamp);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String concatSite2(int value, long timestamp) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(3, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(value, timestamp);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String concatSite3(int value, long timestamp) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(4, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(value, timestamp);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String concatSite4(int value, long timestamp) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(5, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(value, timestamp);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray(6);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
            return cells.get(index);
        }

        Object get() {
            if (this.error != null)
                throw this.error;
            return this.value;
        }

        static Object link(MethodHandle bootstrap, Object... args) {
            try {
                Object o = bootstrap.invokeWithArguments(args);
                if (!(o instanceof CallSite))
                    throw new ClassCastException();
                if (!((CallSite) o).getTarget().type().equals(args[2]))
                    throw new WrongMethodTypeException();
                return o;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError)
                return (LinkageError) e.getCause();
            Object object = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException)
                object = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException)
                object = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException)
                object = new NoSuchFieldError(e.getMessage());
            ((LinkageError) object).initCause(e.getCause() == null ? e : e.getCause());
            return (LinkageError) object;
        }

        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
