package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufOutputStream;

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
import java.util.Base64;
import java.util.BitSet;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class HandshakePacket implements Packable {

    private static int defaultThreshold = Integer.reverse(Integer.MIN_VALUE);
    private static int allOnesCb;
    private static int defaultAddressFlags;
    private static int shiftBitsBm;
    private static int intTableIndexK;
    private static int zeroBx;
    private static int intTableIndexE;
    private static int zeroCh;
    private static int seedJ;
    private static int valueDb;
    private static int zeroCr;
    private static int intSeedI;
    private static int startCi;
    private static long keySeed;
    private static long longKeyDa;
    private static int varIntCn;
    private static int zeroOffset = Integer.reverse(Integer.MIN_VALUE);
    private static int zeroBh;
    private static int deniedResult;
    private static int intConstCq;
    private static int sixthIndex;
    private static int maskAll;
    private static int maskBk;
    private static int eighthIndex;
    private static int trueResult;
    private static int ninthIndex;
    private static int emptyArrayLength;
    private static int shiftBitsCc;
    private static int sizeIndex;
    private static int seventhIndex;
    private static int intTableIndexG;
    private static int catchIndexDh;
    private static int resetValue;
    private static int minValueBn;
    private static int arraySizeDj;
    private static int zeroFlag;
    private static int finallyIndexDg;
    private static String[] encryptedStrings;
    private static int trailingCutCj;
    private static int varIntCl;
    private static int zeroBj;
    private static int maskBz;
    private static int stringCacheSize;
    private static int arraySizeDi;
    private static int zeroBt;
    private static int seedG;
    private static int maskCg;
    private static int intTableIndexJ;
    private static int varIntCm;
    private static long longKeyCz;
    private static int timeSeedB;
    private static int seedP;
    private static int seedH;
    private static int timeSeedA;
    private static int hostNameDefaultFlags;
    private static int secondListEnabled;
    private static int zeroBl;
    private static int longTableSize;
    private final int protocolVersion;
    private static int loopStartDd;
    private static int seedS;
    private static int bitValueCy;
    private static int intSeedF;
    private static int keyByteU;
    private static int allowedFlags;
    private static int varIntCt;
    private static int keyByteT;
    private static long longKeyCw;
    private static int loopStartCo;
    private static int seedW;
    private static long longKeyCs;
    private static int zeroBe;
    private static int blockedFlags;
    private static int active;
    private static int shortValueC2 = Integer.reverse(Integer.MIN_VALUE);
    private static int fourthCounterIndex;
    private static int maskCa;
    private static int varIntCu;
    private static int loopEndCp;
    private static int maskCd;
    private static int zeroDe;
    private static int fifthIndex;
    private static int shiftBitsBf;
    private static int encryptedStringCount;
    private static long longKeyCv;
    private static int intTableIndexH;
    private static int intTableIndexD;
    private static int zeroBv;
    private static int maskCe;
    private static int indexBs;
    private static int firstCounterIndex;
    private static int seedD = Integer.reverse(0);
    private static int zeroCk;
    private static int intSeedN;
    private static int seedO;
    private static int maskBg;
    private static int valueDc;
    private static int bitValueBi;
    private static int intervalMillis;
    private static int varIntCx;
    private static int intTableIndexI;
    private final int clientVersion;
    private static int zeroBr;
    private static int zeroDf;
    private static int limitTable;
    private static int longTableIndexA;
    private static int maskBo;
    private static int listSizeHint;
    private static int zeroBp;
    private static int intTableIndexC;
    private static int maskBq;
    private static int zeroCf;
    private static String[] decryptCache;
    private static int intTableIndexB;
    private static int shiftBitsBy;
    private static int maskBw;
    private static int counterArrayLength;
    private static int maskBu;
    private static int longTableIndexB;

    // Bootstrap for the call sites that resolve the encrypted strings
    private static Object bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
        try {
            return new MutableCallSite(caller.findStatic(HandshakePacket.class, new String(new byte[]{(byte) 'a'}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(MessageTextL.decode("", (byte) 8, 66), HandshakePacket.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(MessageDecoder.decode("", (byte) 8, 66) + name + ErrorDecoder2.decode("", (byte) 8, 66) + type.toString(), e);
        }
    }

    static {
        emptyArrayLength = Integer.reverse(0);
        intSeedF = Integer.reverse(134217728);
        seedG = 0 >>> 229 | 0 << -229;
        seedH = Integer.reverse(0);
        intSeedI = (16384 >>> 36 | 16384 << ~36 + 1) & ~0;
        seedJ = Integer.reverse(0);
        timeSeedB = Integer.reverse(2097152);
        zeroFlag = 131072 >>> 209 | 131072 << ~209 + 1;
        listSizeHint = Integer.reverse(0);
        intSeedN = (4096 >>> 34 | 4096 << ~34 + 1) & ~0;
        seedO = (0 >>> 225 | 0 << -225) & ~0;
        seedP = Integer.reverse(8388608);
        limitTable = Integer.reverse(2097152);
        maskAll = Integer.reverse(0);
        seedS = (3072 >>> 201 | 3072 << ~201 + 1) & ~0;
        keyByteT = Integer.reverse(0);
        intTableIndexE = (0 >>> 152 | 0 << -152) & ~0;
        timeSeedA = 16384 >>> 46 | 16384 << ~46 + 1;
        seedW = Integer.reverse(0);
        allowedFlags = 8 >>> 194 | 8 << -194;
        hostNameDefaultFlags = Integer.reverse(0);
        blockedFlags = 786432 >>> 242 | 786432 << ~242 + 1;
        defaultAddressFlags = Integer.reverse(0);
        intervalMillis = Integer.reverse(536870912);
        resetValue = Integer.reverse(0);
        trueResult = Integer.reverse(-1610612736);
        deniedResult = 524288 >>> 19 | 524288 << ~19 + 1;
        stringCacheSize = (134217728 >>> 24 | 134217728 << ~24 + 1) & ~0;
        encryptedStringCount = Integer.reverse(0);
        seventhIndex = 0 >>> 186 | 0 << ~186 + 1;
        intTableIndexJ = Integer.reverse(Integer.MIN_VALUE);
        keyByteU = Integer.reverse(0);
        ninthIndex = 1073741824 >>> 93 | 1073741824 << -93;
        counterArrayLength = 0 >>> 52 | 0 << ~52 + 1;
        firstCounterIndex = Integer.reverse(-1073741824);
        fifthIndex = (0 >>> 76 | 0 << ~76 + 1) & ~0;
        sixthIndex = Integer.reverse(536870912);
        fourthCounterIndex = Integer.reverse(0);
        active = 160 >>> 69 | 160 << -69;
        secondListEnabled = Integer.reverse(0);
        intTableIndexG = (6144 >>> 170 | 6144 << -170) & ~0;
        eighthIndex = Integer.reverse(Integer.MIN_VALUE);
        intTableIndexK = 1879048192 >>> 220 | 1879048192 << -220;
        intTableIndexI = (0 >>> 156 | 0 << -156) & ~0;
        intTableIndexC = (96 >>> 2 | 96 << -2) & ~0;
        intTableIndexH = 8 >>> 31 | 8 << -31;
        intTableIndexD = (0 >>> 232 | 0 << ~232 + 1) & ~0;
        longTableSize = Integer.reverse(0);
        longTableIndexA = 0 >>> 10 | 0 << ~10 + 1;
        longTableIndexB = Integer.reverse(1610612736);
        intTableIndexB = 0 >>> 34 | 0 << ~34 + 1;
        sizeIndex = 31457280 >>> 181 | 31457280 << -181;
        zeroBe = (0 >>> 209 | 0 << ~209 + 1) & ~0;
        shiftBitsBf = 512 >>> 9 | 512 << ~9 + 1;
        maskBg = (67108864 >>> 154 | 67108864 << -154) & ~0;
        zeroBh = 0 >>> 193 | 0 << -193;
        bitValueBi = Integer.reverse(1073741824);
        zeroBj = (0 >>> 169 | 0 << ~169 + 1) & ~0;
        maskBk = (12 >>> 98 | 12 << ~98 + 1) & ~0;
        zeroBl = (0 >>> 165 | 0 << -165) & ~0;
        shiftBitsBm = Integer.reverse(536870912);
        minValueBn = Integer.reverse(Integer.MIN_VALUE);
        maskBo = Integer.reverse(-1610612736);
        zeroBp = Integer.reverse(0);
        maskBq = (805306368 >>> 155 | 805306368 << ~155 + 1) & ~0;
        zeroBr = Integer.reverse(0);
        indexBs = (112 >>> 228 | 112 << -228) & ~0;
        zeroBt = Integer.reverse(0);
        maskBu = Integer.reverse(268435456);
        zeroBv = (0 >>> 216 | 0 << -216) & ~0;
        maskBw = Integer.reverse(-1879048192);
        zeroBx = (0 >>> 197 | 0 << ~197 + 1) & ~0;
        shiftBitsBy = 1280 >>> 199 | 1280 << ~199 + 1;
        maskBz = (402653184 >>> 251 | 402653184 << -251) & ~0;
        maskCa = (720896 >>> 176 | 720896 << -176) & ~0;
        allOnesCb = Integer.reverse(-1);
        shiftBitsCc = Integer.reverse(805306368);
        maskCd = -1 >>> 8 | -1 << -8;
        maskCe = (3407872 >>> 242 | 3407872 << -242) & ~0;
        zeroCf = Integer.reverse(0);
        maskCg = (1879048192 >>> 251 | 1879048192 << -251) & ~0;
        zeroCh = Integer.reverse(0);
        startCi = (1024 >>> 106 | 1024 << -106) & ~0;
        trailingCutCj = (64 >>> 134 | 64 << -134) & ~0;
        zeroCk = Integer.reverse(0);
        varIntCl = Integer.reverse(Integer.MIN_VALUE);
        varIntCm = (8 >>> 33 | 8 << ~33 + 1) & ~0;
        varIntCn = 606208 >>> 78 | 606208 << -78;
        loopStartCo = (0 >>> 2 | 0 << -2) & ~0;
        loopEndCp = Integer.reverse(-1543503872);
        intConstCq = Integer.reverse(1342177280);
        zeroCr = 0 >>> 206 | 0 << ~206 + 1;
        longKeyCs = Long.reverse(-7303709878444049208L);
        varIntCt = 163840 >>> 46 | 163840 << -46;
        varIntCu = 2048 >>> 235 | 2048 << ~235 + 1;
        longKeyCv = Long.reverse(7540154493369105608L);
        longKeyCw = Long.reverse(-1008806316530991104L);
        varIntCx = 384 >>> 197 | 384 << -197;
        bitValueCy = Integer.reverse(1073741824);
        longKeyCz = Long.reverse(7540154493369105608L);
        longKeyDa = Long.reverse(-1008806316530991104L);
        valueDb = Integer.reverse(603979776);
        valueDc = Integer.reverse(-1543503872);
        loopStartDd = Integer.reverse(0);
        zeroDe = 0 >>> 91 | 0 << ~91 + 1;
        zeroDf = Integer.reverse(0);
        finallyIndexDg = Integer.reverse(0);
        catchIndexDh = (0 >>> 31 | 0 << ~31 + 1) & ~0;
        arraySizeDi = Integer.reverse(-1073741824);
        arraySizeDj = 3 >>> 160 | 3 << ~160 + 1;
        decryptCache = new String[arraySizeDi];
        encryptedStrings = new String[arraySizeDj];
        initStrings();
    }

    public HandshakePacket(int s, int cv) {
        protocolVersion = s;
        clientVersion = cv;
    }

    @Override
    public PacketState getType() {
        return PacketState.PLAY;
    }

    @Override
    public void write(ByteBuf out, ProtocolDirection dir) {
        out.writeInt(protocolVersion);
        out.writeInt(clientVersion);
        if (dir.isBefore(ProtocolDirection.BITMASK_REMOVED)) out.writeBoolean(defaultThreshold != 0);
        if (dir.isAtLeast(ProtocolDirection.OLD_DATA_FLAG_ADDED)) {
            if (dir.isBefore(ProtocolDirection.OLD_DATA_FLAG_REMOVED)) out.writeBoolean(zeroOffset != 0);
        }
        if (dir.isBefore(ProtocolDirection.BITMASK_REMOVED)) {
            if (dir == ProtocolDirection.SHORT_BITMASK) out.writeShort(shortValueC2);
            else ByteBufWriter.writeVarInt(out, seedD);
        } else if (dir.isBefore(ProtocolDirection.BITSET_REMOVED)) {
            BitSet bitSet = new BitSet();
            for (int i = emptyArrayLength; i < intSeedF; ++i) {
                bitSet.set(i, seedG != 0);
            }
            long[] longs = bitSet.toLongArray();
            ByteBufWriter.writeVarInt(out, longs.length);
            int length = longs.length;
            for (int i = seedH; i < length; ++i) {
                out.writeLong(longs[i]);
            }
        }
        if (dir.isAtLeast(ProtocolDirection.HEIGHTMAPS_ADDED)) {
            writeExtra(out, dir);
            if (dir.isAtLeast(ProtocolDirection.BIOMES_MOVED)) {
                if (dir.isBefore(ProtocolDirection.BITSET_REMOVED)) {
                    if (dir.isAtLeast(ProtocolDirection.OLD_DATA_FLAG_REMOVED)) {
                        ByteBufWriter.writeVarInt(out, intSeedI);
                        for (int i = seedJ; i < timeSeedB; ++i) {
                            ByteBufWriter.writeVarInt(out, zeroFlag);
                        }
                    } else {
                        for (int i = listSizeHint; i < intSeedN; ++i) {
                            out.writeInt(seedO);
                        }
                    }
                }
            }
        }
        if (dir.isBefore(ProtocolDirection.LEGACY_DATA_REMOVED)) {
            ByteBufWriter.writeByteArray(out, new byte[seedP]);
        } else if (dir.isBefore(ProtocolDirection.BIOMES_MOVED)) {
            ByteBufWriter.writeByteArray(out, new byte[limitTable]);
        } else if (dir.isBefore(ProtocolDirection.BITSET_REMOVED)) {
            ByteBufWriter.writeVarInt(out, maskAll);
        } else {
            byte[] sixteenBitIndices;
            if (dir.isAtLeast(ProtocolDirection.HEIGHTMAP_ARRAYS)) {
                sixteenBitIndices = new byte[seedS];
                sixteenBitIndices[keyByteT] = (byte) intTableIndexE;
                sixteenBitIndices[timeSeedA] = (byte) seedW;
                sixteenBitIndices[allowedFlags] = (byte) hostNameDefaultFlags;
                sixteenBitIndices[blockedFlags] = (byte) defaultAddressFlags;
                sixteenBitIndices[intervalMillis] = (byte) resetValue;
                sixteenBitIndices[trueResult] = (byte) deniedResult;
            } else {
                sixteenBitIndices = new byte[stringCacheSize];
                sixteenBitIndices[encryptedStringCount] = (byte) seventhIndex;
                sixteenBitIndices[intTableIndexJ] = (byte) keyByteU;
                sixteenBitIndices[ninthIndex] = (byte) counterArrayLength;
                sixteenBitIndices[firstCounterIndex] = (byte) fifthIndex;
                sixteenBitIndices[sixthIndex] = (byte) fourthCounterIndex;
                sixteenBitIndices[active] = (byte) secondListEnabled;
                sixteenBitIndices[intTableIndexG] = (byte) eighthIndex;
                sixteenBitIndices[intTableIndexK] = (byte) intTableIndexI;
            }
            int i = dir.isAtLeast(ProtocolDirection.EXTENDED_HEIGHT) ? intTableIndexC : intTableIndexH;
            ByteBufWriter.writeVarInt(out, sixteenBitIndices.length * i);
            for (int j = intTableIndexD; j < i; ++j) {
                out.writeBytes(sixteenBitIndices);
            }
        }
        if (dir.isAtLeast(ProtocolDirection.BLOCK_ENTITIES_ADDED)) {
            ByteBufWriter.writeVarInt(out, longTableSize);
        }
        if (dir.isAtLeast(ProtocolDirection.EXTENDED_HEIGHT)) {
            for (int i = longTableIndexA; i < longTableIndexB; ++i) {
                ByteBufWriter.writeVarInt(out, intTableIndexB);
            }
        } else if (dir.isAtLeast(ProtocolDirection.BITSET_REMOVED)) {
            byte[] numeric = new byte[sizeIndex];
            numeric[zeroBe] = (byte) shiftBitsBf;
            numeric[maskBg] = (byte) zeroBh;
            numeric[bitValueBi] = (byte) zeroBj;
            numeric[maskBk] = (byte) zeroBl;
            numeric[shiftBitsBm] = (byte) minValueBn;
            numeric[maskBo] = (byte) zeroBp;
            numeric[maskBq] = (byte) zeroBr;
            numeric[indexBs] = (byte) zeroBt;
            numeric[maskBu] = (byte) zeroBv;
            numeric[maskBw] = (byte) zeroBx;
            numeric[shiftBitsBy] = (byte) maskBz;
            numeric[maskCa] = (byte) allOnesCb;
            numeric[shiftBitsCc] = (byte) maskCd;
            numeric[maskCe] = (byte) zeroCf;
            numeric[maskCg] = (byte) zeroCh;
            int start;
            int length;
            if (dir.isAtLeast(ProtocolDirection.TRIMMED_LIGHT)) {
                start = startCi;
                length = numeric.length - trailingCutCj;
            } else {
                start = zeroCk;
                length = numeric.length;
            }
            out.writeBytes(numeric, start, length);
        }
    }

    private void writeExtra(ByteBuf b, ProtocolDirection dir) {
        if (dir.isAtLeast(ProtocolDirection.HEIGHTMAP_ARRAYS)) {
            ByteBufWriter.writeVarInt(b, varIntCl);
            ByteBufWriter.writeVarInt(b, varIntCm);
            ByteBufWriter.writeVarInt(b, varIntCn);
            for (int i = loopStartCo; i < loopEndCp; ++i) {
                b.writeLong(0L);
            }
        } else {
            try {
                ByteBufOutputStream out = new ByteBufOutputStream(b);
                try {
                    out.writeByte(intConstCq);
                    if (dir.isBefore(ProtocolDirection.UNNAMED_NBT))
                        out.writeUTF(linkDecryptA(zeroCr, longKeyCs));
                    out.writeByte(varIntCt);
                    out.writeUTF(linkDecryptB(varIntCu, longKeyCv ^ longKeyCw));
                    out.writeByte(varIntCx);
                    out.writeUTF(linkDecryptC(bitValueCy, longKeyCz ^ longKeyDa));
                    int bytes = dir.isBefore(ProtocolDirection.BITSET_REMOVED) ? valueDb : valueDc;
                    out.writeInt(bytes);
                    for (int i = loopStartDd; i < bytes; ++i) {
                        out.writeLong(0L);
                    }
                    b.writeByte(zeroDe);
                    b.writeByte(zeroDf);
                } catch (Throwable thrown) {
                    if (Collections.singletonList(out).get(catchIndexDh) != null) out.close();
                    throw thrown;
                }
                if (Collections.singletonList(out).get(finallyIndexDg) != null) out.close();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    // Resolved by name from the bootstrap; decrypts and caches one string
    private static String a(int index, long sk) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long k = sk;
        k ^= 0x4fL;
        long d = k ^ 0x561fd245dfbd1458L;
        if (decryptCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(CipherDecoder.decode("", (byte) 88, 67));
            }
            byte[] key = new byte[8];
            key[0] = (byte) (d >>> 56);
            for (int i1 = 1; i1 < 8; ++i1) {
                key[i1] = (byte) ((d << i1 * 8) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));
            decryptCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptCache[index];
    }

    private static void initStrings() {
        try {
            keySeed = 1386311607771997462L;
            long key = keySeed ^ 0x561fd245dfbd1458L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i1 = 1; i1 < 8; ++i1) {
                keyBytes[i1] = (byte) ((key << i1 * 8) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int caseCount = 1;
            for (int i1 = 0; i1 < caseCount; ++i1) {
                switch (i1) {
                    case 0:
                        encryptedStrings[0] = ChannelDecoder.decode("", (byte) 107, 69);
                        encryptedStrings[1] = MessageTextV.decode("", (byte) 107, 68);
                        encryptedStrings[2] = StringDecoderD2.decode("", (byte) 107, 68);
                        break;
                    case 1:
                        encryptedStrings[0] = MessageTextD.decode("", (byte) 107, 70);
                        encryptedStrings[1] = LiteralDecoderSeven.decode("", (byte) 107, 65);
                        encryptedStrings[2] = LiteralDecoderTwo.decode("", (byte) 107, 67);
                        break;
                    case 2:
                        encryptedStrings[0] = StringDecoderJ.decode("", (byte) 107, 70);
                        break;
                    case 4:
                        encryptedStrings[0] = MessageTextG.decode("", (byte) 107, 65);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            throw rethrow$(thrown);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // Lazily linked call sites and handles, one cell each
    private static final class Linkage$ {

        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(4);

        final Object value;

        final LinkageError error;

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage$ keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage$(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) throw error;
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) site).getTarget().type().equals(args[2]))
                    throw new WrongMethodTypeException();
                return site;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) args[2])
                        .invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) return (LinkageError) thrown.getCause();
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) error = new IllegalAccessError(thrown.getMessage());
            if (thrown instanceof NoSuchMethodException) error = new NoSuchMethodError(thrown.getMessage());
            if (thrown instanceof NoSuchFieldException) error = new NoSuchFieldError(thrown.getMessage());
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    private static String linkDecryptA(int arg0, long arg1) {
        Linkage$ linked = Linkage$.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage$.keep(0, Linkage$.site(linkBootstrap(), MethodHandles.lookup(), "", linkDecryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodHandle linkBootstrap() {
        Linkage$ linked = Linkage$.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage$.keep(1, MethodHandles.lookup().findStatic(HandshakePacket.class, "", linkBootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(1, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType linkBootstrapType() {
        Class<?>[] types = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, types);
    }

    private static MethodType linkDecryptType() {
        Class<?>[] types = new Class<?>[]{int.class, long.class};
        return MethodType.methodType(String.class, types);
    }

    private static String linkDecryptB(int arg0, long arg1) {
        Linkage$ linked = Linkage$.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage$.keep(2, Linkage$.site(linkBootstrap(), MethodHandles.lookup(), "", linkDecryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String linkDecryptC(int arg0, long arg1) {
        Linkage$ linked = Linkage$.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage$.keep(3, Linkage$.site(linkBootstrap(), MethodHandles.lookup(), "", linkDecryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }
}
