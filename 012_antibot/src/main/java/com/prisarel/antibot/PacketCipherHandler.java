package com.prisarel.antibot;

import com.prisarel.antibot.cloud.exception.QuietException;

import io.netty.channel.ChannelPipeline;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class PacketCipherHandler implements Stage {

    private static int seedZ;
    private static int seedAh;
    private static int firstStringIndex = 0 >>> 124 | 0 << ~124 + 1;
    private static long tableD;
    private static int limitF;
    private static long limitL;
    private static int seedAc;
    private static int codeX;
    private static long keyBaseC;
    private static int markerSeedC;
    private static int errorCodeA;
    private static long decodedCacheSize;
    private static long markerB;
    private static long firstKeyPart = Long.reverse(2390370468273839669L);
    private static int encryptedCount;
    private static int seedE;
    private static long seedAg;
    private static int maskB;
    private static long resultStartIndex;
    private static String[] decryptedStrings;
    private static long seedAm;
    private static long seedAl;
    private static long maskAb;
    private static long keySeed;
    private static long indexI;
    private static int flagMaskA;
    private static int errorMaskB;
    private static long codeV;
    private static int sizeH;
    private static int flagE;
    private static int errorCodeB;
    private static int decryptedSize;
    private static long maxStringLength;
    private static long errorSaltB;
    private static String[] encryptedStrings;
    private static int errorSaltA;
    private static long decryptedCount;
    private static int errorSaltC;
    private static long firstKeyMask = Long.reverse(-2305843009213693952L);
    private static long markerSeedA;
    private static long errorMaskA;
    private static int encryptedSize;
    private static int keyBaseD;

    private final PublicKey publicKey;
    private final PluginContext2 loginSession;
    private byte[] nonce;

    @Override
    public CheckState produce() {
        return CheckState.ENCRYPTION;
    }

    @Override
    public void handlePacket(BufferCodec PacketParam) {
        if (PacketParam instanceof IntRange) {
            IntRange precaptchaPacket = (IntRange) PacketParam;
            int encryptedTokenLength = precaptchaPacket.getEnd();
            if (encryptedTokenLength <= 0) {
                throw new IllegalArgumentException(PacketCipherHandler.decryptString0(firstStringIndex, firstKeyPart ^ firstKeyMask) + encryptedTokenLength);
            }
            this.nonce = SecureStrings.randomBytes(encryptedTokenLength);
            final byte[] nonceEncrypted = RsaKeyCipher.encryptChecked(this.nonce, this.publicKey);
            this.loginSession.getSession().send(new ByteArrayField(nonceEncrypted));
        } else if (PacketParam instanceof LoginPayload) {
            if (this.nonce == null) {
                throw new QuietException(PacketCipherHandler.decryptString4(flagE & flagMaskA, markerSeedA));
            }
            LoginPayload encryptionResponse = (LoginPayload) PacketParam;
            int version = encryptionResponse.getProtocolVersion();
            if (version <= 0) {
                throw new IllegalArgumentException(PacketCipherHandler.decryptString5(sizeH, indexI ^ keyBaseC) + version);
            }
            int payLoadSize = encryptionResponse.getPacketFlags();
            if (payLoadSize <= 0) {
                throw new IllegalArgumentException(PacketCipherHandler.decryptString6(keyBaseD, limitL ^ markerB) + payLoadSize);
            }
            final byte[] aesKeyBytes = CipherHelper.ivOffset(encryptionResponse.getPayload(), this.nonce, version);
            if (aesKeyBytes.length != payLoadSize) {
                throw new IllegalArgumentException(PacketCipherHandler.decryptString7(errorCodeA & errorSaltA, errorMaskA) + aesKeyBytes.length + PacketCipherHandler.decryptString8(markerSeedC & errorCodeB, errorSaltB) + payLoadSize);
            }
            ChannelPipeline pipeline = this.loginSession.getSession().getServer();
            pipeline.addBefore(PacketCipherHandler.decryptString9(errorMaskB, maxStringLength ^ codeV), PacketCipherHandler.decryptString10(errorSaltC & codeX, resultStartIndex), EncryptingEncoder.forKey(aesKeyBytes, version));
            pipeline.addBefore(PacketCipherHandler.decryptString11(seedZ & maskB, maskAb), PacketCipherHandler.decryptString12(seedAc, tableD), CipherFrameDecoder.createWithSeed(aesKeyBytes, version));
            this.loginSession.install(new SessionHandler(this.loginSession));
        } else {
            throw new IllegalArgumentException(PacketCipherHandler.decryptString1(seedE & limitF, seedAg) + PacketParam.getClass().getCanonicalName() + PacketCipherHandler.decryptString2(seedAh, decodedCacheSize ^ decryptedCount) + this.produce() + PacketCipherHandler.decryptString3(encryptedCount, seedAl ^ seedAm));
        }
    }

    private static void initStrings() {
        try {
            keySeed = -6017986896507816828L;
            long salt = keySeed ^ 0x15ab7a140cb2b0ecL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) ((long) (salt >>> 56L));

            int astoringSize = 1;
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (salt << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

            for (int i = 0; i < astoringSize; ++i) {
                switch (i) {
                    case 0: {
                        encryptedStrings[0] = StringCipherG2.decode("", (byte) 48, 65);
                        encryptedStrings[1] = StringCipherD.reveal("", (byte) 48, 69);
                        encryptedStrings[2] = StringCipherB2.restore("", (byte) 48, 70);
                        encryptedStrings[3] = MessageDecoder.unscramble("", (byte) 48, 67);
                        encryptedStrings[4] = StringCipherB.reveal("", (byte) 48, 69);
                        encryptedStrings[5] = MessageDecoder.decode("", (byte) 48, 65);
                        encryptedStrings[6] = StringCipherG.unmask("", (byte) 48, 68);
                        encryptedStrings[7] = ButtonTextDecoder.decode("", (byte) 48, 65);
                        encryptedStrings[8] = MethodDescriptorDecoder.restore("", (byte) 48, 70);
                        encryptedStrings[9] = ErrorTextDecoder.decode("", (byte) 48, 65);
                        encryptedStrings[10] = StringCipherG.restore("", (byte) 48, 70);
                        encryptedStrings[11] = ButtonTextDecoder.decode("", (byte) 48, 65);
                        encryptedStrings[12] = StringCipherD.decode("", (byte) 48, 65);
                        break;
                    }
                    case 1: {
                        encryptedStrings[0] = StringCipherA2.unscramble("", (byte) 48, 67);
                        encryptedStrings[1] = MessageCipher.restore("", (byte) 48, 70);
                        encryptedStrings[2] = StringCipherL.unmask("", (byte) 48, 68);
                        encryptedStrings[3] = MenuTextDecoder.decrypt("", (byte) 48, 66);
                        encryptedStrings[4] = StringCipherH.decode("", (byte) 48, 65);
                        encryptedStrings[5] = StringCipherA2.reveal("", (byte) 48, 69);
                        encryptedStrings[6] = MessageCipher.unscramble("", (byte) 48, 67);
                        encryptedStrings[7] = StringCipherC2.reveal("", (byte) 48, 69);
                        encryptedStrings[8] = StringDecryptorD.unmask("", (byte) 48, 68);
                        encryptedStrings[9] = ErrorMessageDecoder2.unscramble("", (byte) 48, 67);
                        encryptedStrings[10] = StringCipherH.unmask("", (byte) 48, 68);
                        encryptedStrings[11] = StringCipherB.decode("", (byte) 48, 65);
                        encryptedStrings[12] = MessageDecoder.decode("", (byte) 48, 65);
                        break;
                    }
                    case 2: {
                        encryptedStrings[0] = StringCipherC2.unscramble("", (byte) 48, 67);
                        break;
                    }
                    case 4: {
                        encryptedStrings[0] = StringCipherB2.unscramble("", (byte) 48, 67);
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

    // Key and index parts for the encrypted message strings
    static {
        flagE = (0x4000 >>> 78 | 0x4000 << ~78 + 1) & -1;
        flagMaskA = Integer.reverse(0xFFFFFFFF);
        markerSeedA = Long.reverse(-4527158559367242187L);
        sizeH = (64 >>> 133 | 64 << ~133 + 1) & ~0;
        indexI = Long.reverse(2390370468273839669L);
        keyBaseC = Long.reverse(-2305843009213693952L);
        keyBaseD = (6291456 >>> 85 | 6291456 << ~85 + 1) & ~0;
        limitL = Long.reverse(2390370468273839669L);
        markerB = Long.reverse(-2305843009213693952L);
        errorCodeA = 32 >>> 35 | 32 << -35;
        errorSaltA = 0xFFFFFFFF >>> 8 | 0xFFFFFFFF << -8;
        errorMaskA = Long.reverse(-4527158559367242187L);
        markerSeedC = (1342177280 >>> 124 | 1342177280 << -124) & ~0;
        errorCodeB = Integer.reverse(0xFFFFFFFF);
        errorSaltB = Long.reverse(-4527158559367242187L);
        errorMaskB = 98304 >>> 142 | 98304 << -142;
        maxStringLength = Long.reverse(2390370468273839669L);
        codeV = Long.reverse(-2305843009213693952L);
        errorSaltC = 917504 >>> 241 | 917504 << ~241 + 1;
        codeX = (0xFFFFFFFF >>> 49 | 0xFFFFFFFF << ~49 + 1) & -1;
        resultStartIndex = Long.reverse(-4527158559367242187L);
        seedZ = Integer.reverse(0x10000000);
        maskB = Integer.reverse(0xFFFFFFFF);
        maskAb = Long.reverse(-4527158559367242187L);
        seedAc = (576 >>> 70 | 576 << -70) & ~0;
        tableD = Long.reverse(-4527158559367242187L);
        seedE = 163840 >>> 78 | 163840 << -78;
        limitF = 0xFFFFFFFF >>> 191 | 0xFFFFFFFF << ~191 + 1;
        seedAg = Long.reverse(-4527158559367242187L);
        seedAh = Integer.reverse(0xD0000000);
        decodedCacheSize = Long.reverse(2390370468273839669L);
        decryptedCount = Long.reverse(-2305843009213693952L);
        encryptedCount = Integer.reverse(0x30000000);
        seedAl = Long.reverse(2390370468273839669L);
        seedAm = Long.reverse(-2305843009213693952L);
        decryptedSize = 106496 >>> 237 | 106496 << -237;
        encryptedSize = 1664 >>> 231 | 1664 << -231;
        decryptedStrings = new String[decryptedSize];
        encryptedStrings = new String[encryptedSize];
        PacketCipherHandler.initStrings();
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable exception) throws T {
        throw (T) exception;
    }

    // Bootstrap for the string call sites; links them to the static method "a"
    private static Object bootstrap(MethodHandles.Lookup lookup, String methodName, MethodType methodType) {
        try {
            return new MutableCallSite(lookup.findStatic(PacketCipherHandler.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(com.prisarel.antibot.StringDecoderA.unscramble("", (byte) 69, 67), PacketCipherHandler.class.getClassLoader())).asType(methodType));
        } catch (Exception throwable) {
            throw new RuntimeException(com.prisarel.antibot.StringDecoderG.unscramble("", (byte) 69, 67) + methodName + com.prisarel.antibot.StringDecryptorD.decrypt("", (byte) 69, 66) + methodType.toString(), throwable);
        }
    }

    // Decrypts and caches the string at the given index
    private static String a(int decryptsStoringStringsSizePos, long decryptsStoringStringsKeyPos) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long salt = decryptsStoringStringsKeyPos ^ 7L ^ 0x15ab7a140cb2b0ecL;
        if (decryptedStrings[decryptsStoringStringsSizePos] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            }
            catch (Exception e) {
                throw new RuntimeException(DescriptorDecoder.unscramble("", (byte) 52, 67));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (salt >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (salt << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decryptedStrings[decryptsStoringStringsSizePos] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[decryptsStoringStringsSizePos])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[decryptsStoringStringsSizePos];
    }

    private static String decryptString0(int i, long l) {
        CallSiteLinkage callSiteCell = (CallSiteLinkage) CallSiteLinkage.cells.get(0);
        if (callSiteCell == null) {
            try {
                callSiteCell = CallSiteLinkage.keep(0, CallSiteLinkage.site(handle0(), MethodHandles.lookup(), new String(new byte[]{}), type1()), null);
            }
            catch (LinkageError error) {
                callSiteCell = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) callSiteCell.get()).getTarget().invokeExact(i, l);
        }
        catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static MethodHandle handle0() {
        CallSiteLinkage callSiteCell = (CallSiteLinkage) CallSiteLinkage.cells.get(1);
        if (callSiteCell == null) {
            try {
                callSiteCell = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(PacketCipherHandler.class, new String(new byte[]{}), type0()), null);
            }
            catch (ReflectiveOperationException roe) {
                callSiteCell = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(roe));
            }
            catch (LinkageError le) {
                callSiteCell = CallSiteLinkage.keep(1, null, le);
            }
        }
        return (MethodHandle) callSiteCell.get();
    }

    private static MethodType type0() {
        Class<?>[] parameters = new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType type1() {
        Class<?>[] parameters = new Class[] { int.class, long.class };
        return MethodType.methodType(String.class, parameters);
    }

    private static String decryptString1(int i, long l) {
        CallSiteLinkage callSiteCell = (CallSiteLinkage) CallSiteLinkage.cells.get(2);
        if (callSiteCell == null) {
            try {
                callSiteCell = CallSiteLinkage.keep(2, CallSiteLinkage.site(handle0(), MethodHandles.lookup(), new String(new byte[]{}), type1()), null);
            }
            catch (LinkageError error) {
                callSiteCell = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) callSiteCell.get()).getTarget().invokeExact(i, l);
        }
        catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String decryptString2(int i, long l) {
        CallSiteLinkage callSiteCell = (CallSiteLinkage) CallSiteLinkage.cells.get(3);
        if (callSiteCell == null) {
            try {
                callSiteCell = CallSiteLinkage.keep(3, CallSiteLinkage.site(handle0(), MethodHandles.lookup(), new String(new byte[]{}), type1()), null);
            }
            catch (LinkageError error) {
                callSiteCell = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) callSiteCell.get()).getTarget().invokeExact(i, l);
        }
        catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String decryptString3(int i, long l) {
        CallSiteLinkage callSiteCell = (CallSiteLinkage) CallSiteLinkage.cells.get(4);
        if (callSiteCell == null) {
            try {
                callSiteCell = CallSiteLinkage.keep(4, CallSiteLinkage.site(handle0(), MethodHandles.lookup(), new String(new byte[]{}), type1()), null);
            }
            catch (LinkageError error) {
                callSiteCell = CallSiteLinkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) callSiteCell.get()).getTarget().invokeExact(i, l);
        }
        catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String decryptString4(int i, long l) {
        CallSiteLinkage callSiteCell = (CallSiteLinkage) CallSiteLinkage.cells.get(5);
        if (callSiteCell == null) {
            try {
                callSiteCell = CallSiteLinkage.keep(5, CallSiteLinkage.site(handle0(), MethodHandles.lookup(), new String(new byte[]{}), type1()), null);
            }
            catch (LinkageError error) {
                callSiteCell = CallSiteLinkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) callSiteCell.get()).getTarget().invokeExact(i, l);
        }
        catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String decryptString5(int i, long l) {
        CallSiteLinkage callSiteCell = (CallSiteLinkage) CallSiteLinkage.cells.get(6);
        if (callSiteCell == null) {
            try {
                callSiteCell = CallSiteLinkage.keep(6, CallSiteLinkage.site(handle0(), MethodHandles.lookup(), new String(new byte[]{}), type1()), null);
            }
            catch (LinkageError error) {
                callSiteCell = CallSiteLinkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) callSiteCell.get()).getTarget().invokeExact(i, l);
        }
        catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String decryptString6(int i, long l) {
        CallSiteLinkage callSiteCell = (CallSiteLinkage) CallSiteLinkage.cells.get(7);
        if (callSiteCell == null) {
            try {
                callSiteCell = CallSiteLinkage.keep(7, CallSiteLinkage.site(handle0(), MethodHandles.lookup(), new String(new byte[]{}), type1()), null);
            }
            catch (LinkageError error) {
                callSiteCell = CallSiteLinkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) callSiteCell.get()).getTarget().invokeExact(i, l);
        }
        catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String decryptString7(int i, long l) {
        CallSiteLinkage callSiteCell = (CallSiteLinkage) CallSiteLinkage.cells.get(8);
        if (callSiteCell == null) {
            try {
                callSiteCell = CallSiteLinkage.keep(8, CallSiteLinkage.site(handle0(), MethodHandles.lookup(), new String(new byte[]{}), type1()), null);
            }
            catch (LinkageError error) {
                callSiteCell = CallSiteLinkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) callSiteCell.get()).getTarget().invokeExact(i, l);
        }
        catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String decryptString8(int i, long l) {
        CallSiteLinkage callSiteCell = (CallSiteLinkage) CallSiteLinkage.cells.get(9);
        if (callSiteCell == null) {
            try {
                callSiteCell = CallSiteLinkage.keep(9, CallSiteLinkage.site(handle0(), MethodHandles.lookup(), new String(new byte[]{}), type1()), null);
            }
            catch (LinkageError error) {
                callSiteCell = CallSiteLinkage.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) callSiteCell.get()).getTarget().invokeExact(i, l);
        }
        catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String decryptString9(int i, long l) {
        CallSiteLinkage callSiteCell = (CallSiteLinkage) CallSiteLinkage.cells.get(10);
        if (callSiteCell == null) {
            try {
                callSiteCell = CallSiteLinkage.keep(10, CallSiteLinkage.site(handle0(), MethodHandles.lookup(), new String(new byte[]{}), type1()), null);
            }
            catch (LinkageError error) {
                callSiteCell = CallSiteLinkage.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) callSiteCell.get()).getTarget().invokeExact(i, l);
        }
        catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String decryptString10(int i, long l) {
        CallSiteLinkage callSiteCell = (CallSiteLinkage) CallSiteLinkage.cells.get(11);
        if (callSiteCell == null) {
            try {
                callSiteCell = CallSiteLinkage.keep(11, CallSiteLinkage.site(handle0(), MethodHandles.lookup(), new String(new byte[]{}), type1()), null);
            }
            catch (LinkageError error) {
                callSiteCell = CallSiteLinkage.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) callSiteCell.get()).getTarget().invokeExact(i, l);
        }
        catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String decryptString11(int i, long l) {
        CallSiteLinkage callSiteCell = (CallSiteLinkage) CallSiteLinkage.cells.get(12);
        if (callSiteCell == null) {
            try {
                callSiteCell = CallSiteLinkage.keep(12, CallSiteLinkage.site(handle0(), MethodHandles.lookup(), new String(new byte[]{}), type1()), null);
            }
            catch (LinkageError error) {
                callSiteCell = CallSiteLinkage.keep(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) callSiteCell.get()).getTarget().invokeExact(i, l);
        }
        catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String decryptString12(int i, long l) {
        CallSiteLinkage callSiteCell = (CallSiteLinkage) CallSiteLinkage.cells.get(13);
        if (callSiteCell == null) {
            try {
                callSiteCell = CallSiteLinkage.keep(13, CallSiteLinkage.site(handle0(), MethodHandles.lookup(), new String(new byte[]{}), type1()), null);
            }
            catch (LinkageError error) {
                callSiteCell = CallSiteLinkage.keep(13, null, error);
            }
        }
        try {
            return (String) ((CallSite) callSiteCell.get()).getTarget().invokeExact(i, l);
        }
        catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static final class CallSiteLinkage {

        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(14);

        final Object value;

        final LinkageError error;

        CallSiteLinkage(Object v, LinkageError e) {
            this.value = v;
            this.error = e;
        }

        static CallSiteLinkage keep(int cell, Object v, LinkageError e) {
            cells.compareAndSet(cell, null, new CallSiteLinkage(v, e));
            return (CallSiteLinkage) cells.get(cell);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle boot, Object... args) {
            try {
                Object site = boot.invokeWithArguments(args);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) site).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            }
            catch (Error e) {
                throw e;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle boot, Object... args) {
            try {
                if (boot.type().parameterCount() < 2 || boot.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class) args[2]).invoke(boot.invokeWithArguments(args));
            }
            catch (Error e) {
                throw e;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException roe) {
            if (roe.getCause() instanceof LinkageError) {
                return (LinkageError) roe.getCause();
            }
            LinkageError le = new IncompatibleClassChangeError(roe.getMessage());
            if (roe instanceof IllegalAccessException) {
                le = new IllegalAccessError(roe.getMessage());
            }
            if (roe instanceof NoSuchMethodException) {
                le = new NoSuchMethodError(roe.getMessage());
            }
            if (roe instanceof NoSuchFieldException) {
                le = new NoSuchFieldError(roe.getMessage());
            }
            le.initCause(roe.getCause() == null ? roe : roe.getCause());
            return le;
        }

        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
