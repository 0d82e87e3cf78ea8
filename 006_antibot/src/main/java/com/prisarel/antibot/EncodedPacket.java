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
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class EncodedPacket implements Handler2 {

    private static long seedKey;
    /**
     * Every initializer here is a constant expression. Java uses only the low five bits of an int
     * shift distance, and ~n + 1 equals -n, so x >>> n | x << -n rotates x right by n mod 32.
     * Integer.reverse mirrors the bit order. For example, 16 >>> 4 | 16 << -4 is 1,
     * Integer.reverse(0x80000000) is 1 and Integer.reverse(2097152) is 1024.
     */
    private static int flagTrue = 16 >>> 4 | 16 << -4;
    private static int flagB = (128 >>> 199 | 128 << ~199 + 1) & ~0;
    private static int shortValue = Integer.reverse(0x80000000);
    private static int countD = Integer.reverse(0);
    private static int startE = Integer.reverse(0);
    private static int endF = Integer.reverse(134217728);
    private static int bitValueG = Integer.reverse(0);
    private static int startH = Integer.reverse(0);
    private static int paddingI = Integer.reverse(2097152);
    private static int startJ = (0 >>> 225 | 0 << -225) & ~0;
    private static int endK = Integer.reverse(2097152);
    private static int paddingL = (262144 >>> 114 | 262144 << ~114 + 1) & ~0;
    private static int startM = 0 >>> 133 | 0 << ~133 + 1;
    private static int endN = Integer.reverse(2097152);
    private static int markerO = 0 >>> 22 | 0 << ~22 + 1;
    private static int sizeP = 16384 >>> 134 | 16384 << -134;
    private static int sizeQ = Integer.reverse(2097152);
    private static int countR = (0 >>> 130 | 0 << ~130 + 1) & ~0;
    private static int sizeS = Integer.reverse(268435456);
    private static int indexT = 0 >>> 158 | 0 << ~158 + 1;
    private static int byteU = Integer.reverse(0);
    private static int indexV = Integer.reverse(0x80000000);
    private static int byteW = Integer.reverse(0);
    private static int indexX = Integer.reverse(1073741824);
    private static int byteY = Integer.reverse(0);
    private static int indexZ = Integer.reverse(-1073741824);
    private static int byteAa = Integer.reverse(0);
    private static int indexAb = (16777216 >>> 86 | 16777216 << -86) & ~0;
    private static int byteAc = Integer.reverse(0);
    private static int indexAd = Integer.reverse(-1610612736);
    private static int byteAe = Integer.reverse(0);
    private static int indexAf = Integer.reverse(1610612736);
    private static int byteAg = Integer.reverse(0x80000000);
    private static int indexAh = (448 >>> 102 | 448 << -102) & ~0;
    private static int byteAi = (0 >>> 115 | 0 << -115) & ~0;
    private static int countAj = Integer.reverse(402653184);
    private static int countAk = Integer.reverse(134217728);
    private static int startAl = Integer.reverse(0);
    private static int valueAm = Integer.reverse(0);
    private static int startAn = Integer.reverse(0);
    private static int endAo = Integer.reverse(1610612736);
    private static int valueAp = Integer.reverse(0);
    private static int sizeAq = Integer.reverse(-268435456);
    private static int indexAr = 0 >>> 57 | 0 << ~57 + 1;
    private static int byteAs = Integer.reverse(0x80000000);
    private static int indexAt = Integer.reverse(0x80000000);
    private static int byteAu = (0 >>> 150 | 0 << -150) & ~0;
    private static int indexAv = Integer.reverse(1073741824);
    private static int byteAw = Integer.reverse(0);
    private static int indexAx = Integer.reverse(-1073741824);
    private static int byteAy = Integer.reverse(0);
    private static int indexAz = (4194304 >>> 212 | 4194304 << -212) & ~0;
    private static int byteBa = (16 >>> 68 | 16 << -68) & ~0;
    private static int indexBb = Integer.reverse(-1610612736);
    private static int byteBc = Integer.reverse(0);
    private static int indexBd = Integer.reverse(1610612736);
    private static int byteBe = Integer.reverse(0);
    private static int indexBf = (-1073741823 >>> 94 | -1073741823 << ~94 + 1) & 0xFFFFFFF;
    private static int byteBg = Integer.reverse(0);
    private static int indexBh = (33554432 >>> 182 | 33554432 << ~182 + 1) & 0xFFFFF;
    private static int byteBi = Integer.reverse(0);
    private static int indexBj = (2359296 >>> 18 | 2359296 << -18) & ~0;
    private static int byteBk = 0 >>> 108 | 0 << ~108 + 1;
    private static int indexBl = Integer.reverse(1342177280);
    private static int byteBm = Integer.reverse(-1073741824);
    private static int indexBn = (352 >>> 197 | 352 << -197) & ~0;
    private static int byteBo = -1 >>> 77 | -1 << -77;
    private static int indexBp = Integer.reverse(805306368);
    private static int byteBq = -1 >>> 86 | -1 << ~86 + 1;
    private static int indexBr = Integer.reverse(-1342177280);
    private static int byteBs = 0 >>> 222 | 0 << -222;
    private static int indexBt = (14336 >>> 202 | 14336 << -202) & ~0;
    private static int byteBu = 0 >>> 107 | 0 << -107;
    private static int startBv = Integer.reverse(0x80000000);
    private static int trailerBw = 2 >>> 97 | 2 << ~97 + 1;
    private static int startBx = 0 >>> 158 | 0 << ~158 + 1;
    private static int markerBy = 1342177280 >>> 123 | 1342177280 << -123;
    private static int byteBz = 0 >>> 255 | 0 << -255;
    private static int maskCa = -1 >>> 45 | -1 << -45;
    private static long keyCb = Long.reverse(3487856544347968006L);
    private static int byteCc = Integer.reverse(1342177280);
    private static int maskCd = (524288 >>> 147 | 524288 << ~147 + 1) & ~0;
    private static long keyCe = Long.reverse(3487856544347968006L);
    private static int byteCf = 1536 >>> 39 | 1536 << ~39 + 1;
    private static int maskCg = Integer.reverse(1073741824);
    private static long keyCh = Long.reverse(-8041358501720501754L);
    private static long keyCi = Long.reverse(-6917529027641081856L);
    private static int countCj = (536870913 >>> 91 | 536870913 << -91) & 0x3FFFFFFF;
    private static int countCk = 2368 >>> 166 | 2368 << ~166 + 1;
    private static int startCl = (0 >>> 82 | 0 << ~82 + 1) & ~0;
    private static int byteCm = (0 >>> 209 | 0 << ~209 + 1) & ~0;
    private static int byteCn = 0 >>> 142 | 0 << -142;
    private static int indexCo = 0 >>> 63 | 0 << ~63 + 1;
    private static int indexCp = Integer.reverse(0);
    private static int sizeCq = Integer.reverse(-1073741824);
    private static int sizeCr = (-2147483647 >>> 159 | -2147483647 << ~159 + 1) & ~0;
    /**
     * Both arrays have 3 slots (sizeCq and sizeCr each evaluate to 3). Only indexes 0 to 2 are
     * valid in a.
     */
    private static String[] encryptedStrings;
    private static String[] decryptedStrings;

    static {
        // The arrays must be sized before initEncryptedStrings fills slots 0 to 2.
        EncodedPacket.decryptedStrings = new String[EncodedPacket.sizeCq];
        EncodedPacket.encryptedStrings = new String[EncodedPacket.sizeCr];
        initEncryptedStrings();
    }

    private final int protocolId;
    private final int sessionId;

    public EncodedPacket(final int protocolId, final int sessionId) {
        this.protocolId = protocolId;
        this.sessionId = sessionId;
    }

    @Override
    public PacketType getType() {
        return PacketType.CHUNK_DATA;
    }

    @Override
    public void write(final ByteBuf buffer, final ProtocolFeature protocolFeature) {
        // Fields are written back to back with no per-field length. Each version branch must emit
        // exactly its fields in this order, or every later field is read at the wrong offset.
        buffer.writeInt(this.protocolId);
        buffer.writeInt(this.sessionId);
        if (protocolFeature.isBefore(ProtocolFeature.V1_17)) {
            buffer.writeBoolean(EncodedPacket.flagTrue != 0);
        }
        // flagB evaluates to 1. The boolean is written only from 1.16 up to, but not including,
        // 1.16.2.
        if (protocolFeature.isAtLeast(ProtocolFeature.V1_16) && protocolFeature.isBefore(ProtocolFeature.V1_16_2)) {
            buffer.writeBoolean(EncodedPacket.flagB != 0);
        }
        if (protocolFeature.isBefore(ProtocolFeature.V1_17)) {
            // 1.8 gets a 16-bit value of 1; the other versions before 1.17 get a VarInt 0.
            if (protocolFeature == ProtocolFeature.V1_8) {
                buffer.writeShort(EncodedPacket.shortValue);
            } else {
                VarIntWriter.writeVarInt(buffer, EncodedPacket.countD);
            }
        } else if (protocolFeature.isBefore(ProtocolFeature.V1_18)) {
            final BitSet bitSet = new BitSet();
            // bitValueG is 0, so each set call clears a bit that was never set. The BitSet stays
            // empty and toLongArray returns a zero-length array, so only a VarInt 0 is written and
            // the loop below never runs.
            for (int b = EncodedPacket.startE; b < EncodedPacket.endF; ++b) {
                bitSet.set(b, EncodedPacket.bitValueG != 0);
            }
            final long[] longArray = bitSet.toLongArray();
            VarIntWriter.writeVarInt(buffer, longArray.length);
            for (int h = EncodedPacket.startH; h < longArray.length; ++h) {
                buffer.writeLong(longArray[h]);
            }
        }
        if (protocolFeature.isAtLeast(ProtocolFeature.V1_14)) {
            this.writeMetadata(buffer, protocolFeature);
            if (protocolFeature.isAtLeast(ProtocolFeature.V1_15) && protocolFeature.isBefore(ProtocolFeature.V1_18)) {
                // From 1.16.2 to before 1.18, this writes a VarInt count of 1024 followed by 1024
                // VarInts of 1. From 1.15 to before 1.16.2, it writes 1024 plain ints of 0 with no
                // count prefix.
                if (protocolFeature.isAtLeast(ProtocolFeature.V1_16_2)) {
                    VarIntWriter.writeVarInt(buffer, EncodedPacket.paddingI);
                    for (int i = EncodedPacket.startJ; i < EncodedPacket.endK; ++i) {
                        VarIntWriter.writeVarInt(buffer, EncodedPacket.paddingL);
                    }
                } else {
                    for (int j = EncodedPacket.startM; j < EncodedPacket.endN; ++j) {
                        buffer.writeInt(EncodedPacket.markerO);
                    }
                }
            }
        }
        // These arrays are zero-filled: 256 bytes before 1.13 and 1024 bytes before 1.15. From
        // 1.15 to before 1.18, only a VarInt 0 is written.
        if (protocolFeature.isBefore(ProtocolFeature.V1_13)) {
            VarIntWriter.writeByteArray(buffer, new byte[EncodedPacket.sizeP]);
        } else if (protocolFeature.isBefore(ProtocolFeature.V1_15)) {
            VarIntWriter.writeByteArray(buffer, new byte[EncodedPacket.sizeQ]);
        } else if (protocolFeature.isBefore(ProtocolFeature.V1_18)) {
            VarIntWriter.writeVarInt(buffer, EncodedPacket.countR);
        } else {
            // The index constants evaluate to 0 through 7, each used once. Every byte is 0 except
            // index 6, which holds 1. The block is repeated n times (24 from 1.20.5, 16 before),
            // after a VarInt of the total length: 8 * 24 = 192 or 8 * 16 = 128.
            final byte[] bytes = new byte[EncodedPacket.sizeS];
            bytes[EncodedPacket.indexT] = (byte) EncodedPacket.byteU;
            bytes[EncodedPacket.indexV] = (byte) EncodedPacket.byteW;
            bytes[EncodedPacket.indexX] = (byte) EncodedPacket.byteY;
            bytes[EncodedPacket.indexZ] = (byte) EncodedPacket.byteAa;
            bytes[EncodedPacket.indexAb] = (byte) EncodedPacket.byteAc;
            bytes[EncodedPacket.indexAd] = (byte) EncodedPacket.byteAe;
            bytes[EncodedPacket.indexAf] = (byte) EncodedPacket.byteAg;
            bytes[EncodedPacket.indexAh] = (byte) EncodedPacket.byteAi;
            final int n = protocolFeature.isAtLeast(ProtocolFeature.V1_20_5) ? EncodedPacket.countAj : EncodedPacket.countAk;
            VarIntWriter.writeVarInt(buffer, bytes.length * n);
            for (int k = EncodedPacket.startAl; k < n; ++k) {
                buffer.writeBytes(bytes);
            }
        }
        if (protocolFeature.isAtLeast(ProtocolFeature.V1_9_4)) {
            VarIntWriter.writeVarInt(buffer, EncodedPacket.valueAm);
        }
        // From 1.20.5, six VarInt zeros take the place of the byte block used from 1.18.
        if (protocolFeature.isAtLeast(ProtocolFeature.V1_20_5)) {
            for (int l = EncodedPacket.startAn; l < EncodedPacket.endAo; ++l) {
                VarIntWriter.writeVarInt(buffer, EncodedPacket.valueAp);
            }
        } else if (protocolFeature.isAtLeast(ProtocolFeature.V1_18)) {
            // The index constants evaluate to 0 through 14, each used once, so every slot of the
            // 15-byte array is set. The (byte) casts keep the low 8 bits, so -1 becomes 0xFF.
            final byte[] array = new byte[EncodedPacket.sizeAq];
            array[EncodedPacket.indexAr] = (byte) EncodedPacket.byteAs;
            array[EncodedPacket.indexAt] = (byte) EncodedPacket.byteAu;
            array[EncodedPacket.indexAv] = (byte) EncodedPacket.byteAw;
            array[EncodedPacket.indexAx] = (byte) EncodedPacket.byteAy;
            array[EncodedPacket.indexAz] = (byte) EncodedPacket.byteBa;
            array[EncodedPacket.indexBb] = (byte) EncodedPacket.byteBc;
            array[EncodedPacket.indexBd] = (byte) EncodedPacket.byteBe;
            array[EncodedPacket.indexBf] = (byte) EncodedPacket.byteBg;
            array[EncodedPacket.indexBh] = (byte) EncodedPacket.byteBi;
            array[EncodedPacket.indexBj] = (byte) EncodedPacket.byteBk;
            array[EncodedPacket.indexBl] = (byte) EncodedPacket.byteBm;
            array[EncodedPacket.indexBn] = (byte) EncodedPacket.byteBo;
            array[EncodedPacket.indexBp] = (byte) EncodedPacket.byteBq;
            array[EncodedPacket.indexBr] = (byte) EncodedPacket.byteBs;
            array[EncodedPacket.indexBt] = (byte) EncodedPacket.byteBu;
            final byte[] data = array;
            final int offset;
            final int length;
            // From 1.20, startBv is 1 and trailerBw is 1, so bytes 1 to 14 are sent and index 0 is
            // dropped. Before 1.20 the whole array goes out from offset 0.
            if (protocolFeature.isAtLeast(ProtocolFeature.V1_20)) {
                offset = EncodedPacket.startBv;
                length = data.length - EncodedPacket.trailerBw;
            } else {
                offset = EncodedPacket.startBx;
                length = data.length;
            }
            buffer.writeBytes(data, offset, length);
        }
    }

    // Writes a nested NBT compound holding a zero-filled long array.
    private void writeMetadata(final ByteBuf buffer, final ProtocolFeature protocolFeature) {
        try (final ByteBufOutputStream byteBufOutputStream = new ByteBufOutputStream(buffer)) {
            byteBufOutputStream.writeByte(EncodedPacket.markerBy);
            // Slot 0 is used here because byteBz & maskCa is 0 & -1. writeUTF adds a 2-byte length
            // before the modified UTF-8 bytes. From 1.20.2 this name is left out.
            if (protocolFeature.isBefore(ProtocolFeature.V1_20_2)) {
                byteBufOutputStream.writeUTF(linkedString0(EncodedPacket.byteBz & EncodedPacket.maskCa, EncodedPacket.keyCb));
            }
            byteBufOutputStream.writeByte(EncodedPacket.byteCc);
            byteBufOutputStream.writeUTF(linkedString1(EncodedPacket.maskCd, EncodedPacket.keyCe));
            byteBufOutputStream.writeByte(EncodedPacket.byteCf);
            byteBufOutputStream.writeUTF(linkedString2(EncodedPacket.maskCg, EncodedPacket.keyCh ^ EncodedPacket.keyCi));
            // This writes 36 zero longs before 1.18 and 37 from 1.18, after a 4-byte count. At 8
            // bytes each, that is 288 or 296 bytes.
            final int n = protocolFeature.isBefore(ProtocolFeature.V1_18) ? EncodedPacket.countCj : EncodedPacket.countCk;
            byteBufOutputStream.writeInt(n);
            for (int i = EncodedPacket.startCl; i < n; ++i) {
                byteBufOutputStream.writeLong(0L);
            }
            // ByteBufOutputStream writes straight into buffer, so these two zero bytes land after
            // the long array.
            buffer.writeByte(EncodedPacket.byteCm);
            buffer.writeByte(EncodedPacket.byteCn);
        } catch (final IOException ex) {
            // write declares no checked exceptions, so the IOException is rethrown wrapped.
            throw new RuntimeException(ex);
        }
    }

    private static void initEncryptedStrings() {
        try {
            EncodedPacket.seedKey = 6938787587567576585L;
            final long key = EncodedPacket.seedKey ^ 0xA08E2F1C7A831D3FL;
            final Cipher cipher = Cipher.getInstance(new String(new byte[] { (byte) (30 + 38), (byte) (18 + 51), (byte) (80 + 3), (byte) (18 + 29), (byte) (51 + 16), (byte) (15 + 51), (byte) (40 + 27), (byte) (27 + 20), (byte) (51 + 29), (byte) (55 + 20), (byte) (10 + 57), (byte) (71 + 12), (byte) (43 + 10), (byte) (37 + 43), (byte) (23 + 74), (byte) (51 + 49), (byte) (75 + 25), (byte) (73 + 32), (byte) (16 + 94), (byte) (96 + 7), }, StandardCharsets.UTF_8));
            final SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[] { (byte) (6 + 62), 69, 83, }, StandardCharsets.UTF_8));
            final byte[] keyBytes = new byte[8];
            // The key is split big-endian, so 0x0102030405060708L gives the bytes 01 02 03 04 05
            // 06 07 08.
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE. The IV is eight zero bytes.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // count is 1, so the loop runs once with j = 0 and fills all three slots.
            final int count = 1;
            for (int j = 0; j < count; ++j) {
                switch (j) {
                    case 0: {
                        EncodedPacket.encryptedStrings[0] = StringCipherG.decode("\u05a3\u05a9\u0583\u05a7\u057a\u057e\u0564\u0582\u057c\u0591\u05a0\u0577", (byte) 126, 67);
                        EncodedPacket.encryptedStrings[1] = ErrorMessages.decode("\u0587\u0591\u0577\u05a0\u05a1\u057d\u0576\u056a\u0569\u056c\u057a\u0577", (byte) 126, 67);
                        EncodedPacket.encryptedStrings[2] = CaptchaStringDecoder.decode("\u05a5\u058f\u0587\u0576\u0580\u05b3\u056b\u05a2\u05b6\u0585\u05b0\u057d\u05ac\u05b3\u059f\u05bb\u05b6\u0599\u057f\u05be\u059e\u05b6\u058d\u058e", (byte) 126, 69);
                        break;
                    }
                    case 1: {
                        EncodedPacket.encryptedStrings[0] = StringDecoderD.decode("\u01c2\u01d2\u01d5\u01d7\u01e3\u01f7\u01cf\u01fa\u01f0\u01e7\u01ca\u01c3", (byte) 126, 65);
                        EncodedPacket.encryptedStrings[1] = ErrorMessages2.decode("\u01e9\u01d0\u01cd\u01f6\u01f7\u01ec\u01b9\u01dc\u01e8\u01ce\u01fc\u01c3", (byte) 126, 66);
                        EncodedPacket.encryptedStrings[2] = StringDecoderBeta.decode("\u059a\u0584\u057c\u056b\u0575\u05a8\u0560\u0597\u05ab\u057a\u05a7\u0590\u05b5\u0593\u05a5\u058c\u05b1\u05b2\u05ba\u0590\u0585\u05b6\u057b\u05b2\u05b1\u0579\u05c2\u0590\u05b0\u0583\u0583\u05bf", (byte) 126, 67);
                        break;
                    }
                    case 2: {
                        EncodedPacket.encryptedStrings[0] = BlacklistTexts.decode("\u05a5\u0583\u056c\u056c\u05b7\u0570\u05a3\u0585\u05a4\u05bb\u0596\u058e\u05a7\u0593\u058f\u058c\u0582\u058f\u0580\u058e\u05b4\u0590\u058d\u058e", (byte) 126, 70);
                        break;
                    }
                    case 4: {
                        EncodedPacket.encryptedStrings[0] = StringDecoderC3.decode("\u0588\u055b\u0587\u0582\u0562\u056b\u0588\u058e\u056e\u0587\u0564\u059e\u058c\u05b2\u056f\u05b7\u05a5\u0578\u059b\u059c\u05b5\u05ab\u0582\u0583", (byte) 126, 67);
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        } catch (final Throwable t) {
            // Failures leave static initialization unchanged by this code. The JVM then wraps
            // anything that is not an Error in ExceptionInInitializerError, and the class cannot
            // be used afterwards.
            throw sneakyThrow(t);
        }
    }

    // Bootstrap that links the string call sites to the decryptor "a".
    private static Object c(final MethodHandles.Lookup lookup, final String s, final MethodType type) {
        try {
            // The looked-up handle is adapted with asType to the requested site type. Any failure,
            // including an impossible conversion, is reported with the site name and type.
            return new MutableCallSite(lookup.findStatic(EncodedPacket.class, new String(new byte[] { 97 }, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderC4.decode("\u012f\u0151\u0153\u0133\u0157\u0176\u016e\u0184\u0170\u013f\u017d\u0173\u0181\u017b\u0144\u0169\u018b\u018a\u0182\u0188\u0182\u0157", (byte) 68, 66), EncodedPacket.class.getClassLoader())).asType(type));
        } catch (final Exception ex) {
            throw new RuntimeException(StringDecoderBeta.decodeText("\u016a\u0177\u0176\u0139\u0179\u0175\u0170\u0179\u0184\u0173\u0140\u0173\u0181\u0188\u017e\u0178\u0186\u018c\u0148\u04d4\u04d1\u04d6\u04d1\u04c4\u04de\u04e9\u04e0\u04d8\u04e1\u04b8\u04ed\u04e2\u04ba\u0162", (byte) 68, 65) + s + BootstrapStrings.decode("\u0141", (byte) 68, 65) + type.toString(), ex);
        }
    }

    // Decrypts the encrypted string at the given index once and caches it.
    private static String a(final int i, final long l) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key depends on l. A wrong l gives a different key, so doFinal either throws
        // BadPaddingException or returns different text.
        final long key = l ^ 5L ^ 0xA08E2F1C7A831D3FL;
        // Each slot is decrypted only on first use. There is no lock, so concurrent first calls
        // may each decrypt the slot and store an equal string.
        if (EncodedPacket.decryptedStrings[i] == null) {
            final Cipher cipher;
            final SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[] { (byte) (53 + 15), (byte) (68 + 1), (byte) (33 + 50), (byte) (37 + 10), (byte) (51 + 16), (byte) (10 + 56), 67, (byte) (44 + 3), (byte) (31 + 49), (byte) (74 + 1), (byte) (5 + 62), (byte) (62 + 21), 53, (byte) (37 + 43), (byte) (57 + 40), (byte) (98 + 2), (byte) (11 + 89), (byte) (84 + 21), (byte) (73 + 37), (byte) (66 + 37), }, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[] { (byte) (62 + 6), 69, (byte) (75 + 8), }, StandardCharsets.UTF_8));
            } catch (final Exception ex) {
                throw new RuntimeException(CipherStrings.decode("\u017c\u0189\u0188\u014b\u018b\u0187\u0182\u018b\u0196\u0185\u0152\u0185\u0193\u019a\u0190\u018a\u0198\u019e\u015a\u04e6\u04e3\u04e8\u04e3\u04d6\u04f0\u04fb\u04f2\u04ea\u04f3\u04ca\u04ff\u04f4\u04cc", (byte) 77, 65));
            }
            final byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int index = 1; index < 8; ++index) {
                keyBytes[index] = (byte) (key << index * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The stored text is Base64-decoded, then decrypted, then read as UTF-8.
            EncodedPacket.decryptedStrings[i] = new String(cipher.doFinal(Base64.getDecoder().decode(EncodedPacket.encryptedStrings[i])), StandardCharsets.UTF_8);
        }
        return EncodedPacket.decryptedStrings[i];
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable t) throws T {
        // The unchecked cast is erased, so checked exceptions leave unwrapped and the caller needs
        // no throws clause.
        throw (T) t;
    }

    private static String linkedString0(final int p0, final long p1) {
        // Slot 0 caches this call site. If linking fails, the LinkageError is stored instead, so
        // later calls rethrow the same error rather than retry.
        LinkageCell linkageCell = LinkageCell.cells.get(0);
        if (linkageCell == null) {
            try {
                linkageCell = LinkageCell.keep(0, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringIntLongType()), null);
            } catch (final LinkageError linkageError) {
                linkageCell = LinkageCell.keep(0, null, linkageError);
            }
        }
        try {
            // invokeExact requires the static types (int, long) to String to match the target
            // exactly. The primitive arguments and the String cast supply that.
            return (String)((CallSite)linkageCell.get()).getTarget().invokeExact(p0, p1);
        } catch (final Throwable t) {
            // Throwables from the target pass through unwrapped, checked ones included.
            throw LinkageCell.pass(t);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Slot 1 holds the handle to c and is shared by the three string sites.
        LinkageCell linkageCell = LinkageCell.cells.get(1);
        if (linkageCell == null) {
            try {
                linkageCell = LinkageCell.keep(1, MethodHandles.lookup().findStatic(EncodedPacket.class, "c", bootstrapType()), null);
            } catch (final ReflectiveOperationException ex) {
                // ReflectiveOperationException is turned into a LinkageError so it can be cached
                // and rethrown like the other slots.
                linkageCell = LinkageCell.keep(1, null, LinkageCell.failure(ex));
            } catch (final LinkageError linkageError) {
                linkageCell = LinkageCell.keep(1, null, linkageError);
            }
        }
        return (MethodHandle)linkageCell.get();
    }

    private static MethodType bootstrapType() {
        final Class<?>[] array = new Class[3];
        array[0] = MethodHandles.Lookup.class;
        array[1] = String.class;
        array[2] = MethodType.class;
        return MethodType.methodType(Object.class, array);
    }

    private static MethodType stringIntLongType() {
        final Class<?>[] array = { int.class, long.class };
        return MethodType.methodType(String.class, array);
    }

    private static String linkedString1(final int p0, final long p1) {
        // This site uses slot 2; the pattern is the same as linkedString0.
        LinkageCell linkageCell = LinkageCell.cells.get(2);
        if (linkageCell == null) {
            try {
                linkageCell = LinkageCell.keep(2, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", stringIntLongType()), null);
            } catch (final LinkageError linkageError) {
                linkageCell = LinkageCell.keep(2, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linkageCell.get()).getTarget().invokeExact(p0, p1);
        } catch (final Throwable t) {
            throw LinkageCell.pass(t);
        }
    }

    private static String linkedString2(final int p0, final long p1) {
        // This site uses slot 3.
        LinkageCell linkageCell = LinkageCell.cells.get(3);
        if (linkageCell == null) {
            try {
                linkageCell = LinkageCell.keep(3, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", stringIntLongType()), null);
            } catch (final LinkageError linkageError) {
                linkageCell = LinkageCell.keep(3, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linkageCell.get()).getTarget().invokeExact(p0, p1);
        } catch (final Throwable t) {
            throw LinkageCell.pass(t);
        }
    }

    /**
     * Each cell holds either a linked value or the LinkageError from trying to link it. Slots 0, 2
     * and 3 hold call sites and slot 1 holds the bootstrap handle, so the array needs exactly 4
     * slots.
     */
    private static final class LinkageCell
    {
        static final AtomicReferenceArray<LinkageCell> cells;
        static LinkageCell keep(final int n, final Object o, final LinkageError linkageError) {
            // compareAndSet keeps the first cell stored. A thread that loses the race reads back
            // the winner's cell, so all callers see one value per slot.
            LinkageCell.cells.compareAndSet(n, null, new LinkageCell(o, linkageError));
            return LinkageCell.cells.get(n);
        }
        static LinkageError failure(final ReflectiveOperationException cause) {
            // A LinkageError cause is returned as it is. Otherwise the exception type picks the
            // error, defaulting to IncompatibleClassChangeError. The three checks match disjoint
            // types, so at most one replaces the default.
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError)cause.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(cause.getMessage());
            }
            // The cause is the underlying cause when there is one, else the exception itself.
            linkageError.initCause(cause.getCause() == null ? cause : cause.getCause());
            return linkageError;
        }
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
            throw (T)t;
        }
        static Object constant(final MethodHandle methodHandle, final Object... array) {
            try {
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)array[2]).invoke(methodHandle.invokeWithArguments(array));
            }
            catch (final Error error) {
                throw error;
            }
            catch (final Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        static Object site(final MethodHandle methodHandle, final Object... array) {
            try {
                final Object invokeWithArguments = methodHandle.invokeWithArguments(array);
                // The result must be a CallSite whose target type equals array[2], the requested
                // type. Errors propagate unchanged, and anything else becomes
                // BootstrapMethodError.
                if (!(invokeWithArguments instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)invokeWithArguments).getTarget().type().equals(array[2])) {
                    throw new WrongMethodTypeException();
                }
                return invokeWithArguments;
            }
            catch (final Error error) {
                throw error;
            }
            catch (final Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        LinkageCell(final Object o, final LinkageError linkageError) {
            this.value = o;
            this.error = linkageError;
        }
        Object get() {
            // A failed cell throws the same error instance on every get.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }
        static {
            cells = new AtomicReferenceArray<LinkageCell>(4);
        }
        private final LinkageError error;
        private final Object value;
    }
}
