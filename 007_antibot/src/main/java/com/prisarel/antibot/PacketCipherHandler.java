/*
 * Runs a two-step key handshake for one Netty connection. A VersionRange packet makes the handler
 * request maxVersion random bytes as a nonce, encrypt them with the configured public key and send
 * the result back. A later DataPacket2 is decrypted with that nonce and its status, checked
 * against its declared size, and the decrypted bytes then seed a CipherEncoder and a
 * PacketDecoder3 inserted into the channel pipeline, after which control passes to a
 * MessageDispatcher. The nonce field carries state between the two steps, so the VersionRange must
 * come first, and every other packet type is rejected with an exception. Exception and
 * handler-name texts come from lazily decrypted static tables reached through method-handle call
 * sites.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.cloud.exception.QuietException;

import io.netty.channel.ChannelPipeline;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.RequiredArgsConstructor;
import lombok.SneakyThrows;

/**
 * Lombok generates a constructor taking publicKey and then channelContext, the final fields in
 * declaration order; nonce is not final, so it is left out and starts as null.
 */
@RequiredArgsConstructor
public class PacketCipherHandler implements PacketHandler {

    /**
     * Used only in the VersionRange step to encrypt the nonce, so only the holder of the matching
     * private key can recover it.
     */
    private final PublicKey publicKey;
    /**
     * Gives access to the session state, which is used both to send the encrypted nonce and to
     * reach the pipeline, and receives the replacement handler once the handshake ends.
     */
    private final NettyAntiBotHandler channelContext;

    /**
     * Null until a VersionRange has been handled; a second VersionRange replaces it with fresh
     * bytes, and the DataPacket2 branch then decrypts against the newest one.
     */
    private byte[] nonce;

    @Override
    public void handle(Packet2 packet) {
        // Dispatch is by runtime type, with VersionRange first, DataPacket2 second and anything
        // else an error.
        if (packet instanceof VersionRange) {
            int maxVersion = ((VersionRange) packet).getMaxVersion();
            // Zero or negative lengths are rejected before any bytes are requested, and the
            // offending value is appended to the message.
            if (maxVersion <= 0) {
                throw new IllegalArgumentException(linkedString0(maskSite0Alt & maskSite0, seedSite0Alt) + maxVersion);
            }
            // The requested length comes straight from the peer's maxVersion field, so a value of
            // 16 asks for 16 random bytes.
            nonce = RandomTokens.randomBytes(maxVersion);

            byte[] encrypted = RsaCipherUtil.encryptUnchecked(nonce, publicKey);
            // The ciphertext is wrapped in a ByteArrayField and sent through the session state
            // rather than written to the channel directly.
            channelContext.getSessionState().send(new ByteArrayField(encrypted));
        } else if (packet instanceof DataPacket2) { // handle encrypted packet
            // A DataPacket2 that arrives before any VersionRange has no key to decrypt with, so it
            // is refused with a QuietException instead of failing inside the decryption call.
            if (nonce == null) {
                throw new QuietException(linkedString4(driverNameIndex, cachedLinks));
            }
            DataPacket2 dataPacket = (DataPacket2) packet;
            // The same status value is passed to decryption and to both pipeline factories, so it
            // is validated once here and must be positive.
            int status = dataPacket.getStatus();
            if (status <= 0) {
                throw new IllegalArgumentException(linkedString5(keyLowPart, maskH) + status);
            }
            // The declared size is the exact plaintext length the peer claims to have encrypted,
            // and it is checked against the result below.
            int size = dataPacket.getSize();
            if (size <= 0) {
                throw new IllegalArgumentException(linkedString6(keyMidPart, site6Seed ^ seedLowA) + size);
            }

            // The nonce acts as the key material; going by the method name, the data begins with
            // its IV.
            byte[] decrypted = StringCipher2.decryptPrefixedIv(dataPacket.getData(), nonce, status);
            // An exact length match is required, so a declared size of 32 with 31 decrypted bytes
            // is rejected, and the message names both numbers.
            if (decrypted.length != size) {
                throw new IllegalArgumentException(linkedString7(seedL & seedM, flagN) + decrypted.length + linkedString8(maskO, site8Seed ^ seedQ) + size);
            }

            // add pipelines
            ChannelPipeline pipeline = channelContext.getSessionState().getPipeline();
            // In Netty, addBefore(baseName, name, handler) inserts the new handler ahead of the
            // one named by the first string and throws if that name is absent or the new name is
            // already taken. Both added handlers get the same decrypted bytes and status, so
            // encoding and decoding share one secret.
            pipeline.addBefore(linkedString9(countR & seedHighA, keyHighPart), linkedString10(cacheSize, site10Seed ^ flagV), CipherEncoder.create(decrypted, status));
            // Runs after the encoder has been added, so if the encoder is the reference handler
            // here, this decoder lands directly in front of it.
            pipeline.addBefore(linkedString11(encodedSize & flagY, indexZ), linkedString12(seedAa & seedAb, seedSite0), PacketDecoder3.fromSeed(decrypted, status));

            // hand in
            channelContext.setHandler(new MessageDispatcher(channelContext));
        } else {
            // The message is built from three table strings around the unexpected class's
            // canonical name and this handler's ConnectionInfo.
            throw new IllegalArgumentException(linkedString1(flagAd, seedAe) + packet.getClass().getCanonicalName()
                    + linkedString2(zeroCodeA & flagsB, seedSite2) + getInfo() + linkedString3(zeroFlagA & stringCacheSize, seedSite3));
        }
    }

    /**
     * Returns the constant ConnectionInfo.zeroB whatever the state of the handshake, and the
     * unknown-packet message in handle embeds it.
     */
    @Override
    public ConnectionInfo getInfo() {
        return ConnectionInfo.zeroB;
    }

    // arguments passed to the linked string call sites
    private static int maskSite0Alt = (0 >>> 28 | 0 << -28) & ~0;
    /**
     * Each linkedString call in handle combines two int fields with & to form the table index, and
     * passes one long field, sometimes XORed with another, as the phrase. All of them except
     * maskSite0Alt get their values in the static initializer.
     */
    private static int maskSite0;
    private static long seedSite0Alt;
    private static int driverNameIndex;
    private static long cachedLinks;
    private static int keyLowPart;
    private static long maskH;
    private static int keyMidPart;
    private static long site6Seed;
    private static long seedLowA;
    private static int seedL;
    private static int seedM;
    private static long flagN;
    private static int maskO;
    private static long site8Seed;
    private static long seedQ;
    private static int countR;
    private static int seedHighA;
    private static long keyHighPart;
    private static int cacheSize;
    private static long site10Seed;
    private static long flagV;
    private static int encodedSize;
    private static int flagY;
    private static long indexZ;
    private static int seedAa;
    private static int seedAb;
    private static long seedSite0;
    private static int flagAd;
    private static long seedAe;
    private static int zeroCodeA;
    private static int flagsB;
    private static long seedSite2;
    private static int zeroFlagA;
    private static int stringCacheSize;
    private static long seedSite3;
    /**
     * These two lengths size the decrypted cache and the ciphertext table, so every id passed to a
     * must be below both or the array access throws.
     */
    private static int decryptedCacheSize;
    private static int encodedTableSize;
    /**
     * Assigned in initEncryptedStrings and combined there with a constant to form the table key.
     */
    private static long stringKeySeed;
    // strings decrypted on first use
    private static String[] decryptedStrings;
    // Base64 encoded ciphertexts of the strings
    private static String[] encryptedStrings;

    static {
        // The expression x >>> n | x << -n rotates x right by n modulo the bit width, and
        // Integer.reverse and Long.reverse flip the bit order. Each argument field is derived this
        // way when the class initializes, before any instance can call handle.
        maskSite0 = -1 >>> 235 | -1 << -235;
        seedSite0Alt = Long.reverse(1328153030022510008L);
        driverNameIndex = Integer.reverse(Integer.MIN_VALUE);
        cachedLinks = Long.reverse(1328153030022510008L);
        keyLowPart = (262144 >>> 49 | 262144 << -49) & ~0;
        maskH = Long.reverse(1328153030022510008L);
        keyMidPart = Integer.reverse(-1073741824);
        site6Seed = Long.reverse(5651608672298186168L);
        seedLowA = Long.reverse(6629298651489370112L);
        seedL = (1 >>> 126 | 1 << ~126 + 1) & ~0;
        seedM = Integer.reverse(-1);
        flagN = Long.reverse(1328153030022510008L);
        maskO = -1610612736 >>> 253 | -1610612736 << -253;
        site8Seed = Long.reverse(5651608672298186168L);
        seedQ = Long.reverse(6629298651489370112L);
        countR = Integer.reverse(1610612736);
        seedHighA = Integer.reverse(-1);
        keyHighPart = Long.reverse(1328153030022510008L);
        cacheSize = 896 >>> 39 | 896 << ~39 + 1;
        site10Seed = Long.reverse(5651608672298186168L);
        flagV = Long.reverse(6629298651489370112L);
        encodedSize = 1024 >>> 135 | 1024 << -135;
        flagY = Integer.reverse(-1);
        indexZ = Long.reverse(1328153030022510008L);
        seedAa = (2359296 >>> 146 | 2359296 << -146) & ~0;
        seedAb = Integer.reverse(-1);
        seedSite0 = Long.reverse(1328153030022510008L);
        flagAd = Integer.reverse(1342177280);
        seedAe = Long.reverse(1328153030022510008L);
        zeroCodeA = 1476395008 >>> 123 | 1476395008 << -123;
        flagsB = (-1 >>> 177 | -1 << ~177 + 1) & ~0;
        seedSite2 = Long.reverse(1328153030022510008L);
        zeroFlagA = Integer.reverse(805306368);
        stringCacheSize = Integer.reverse(-1);
        seedSite3 = Long.reverse(1328153030022510008L);
        decryptedCacheSize = 208 >>> 164 | 208 << -164;
        encodedTableSize = Integer.reverse(-1342177280);
        // Both arrays must exist before initEncryptedStrings runs, because that method writes into
        // encryptedStrings and a later lookup in a reads decryptedStrings.
        decryptedStrings = new String[decryptedCacheSize];
        encryptedStrings = new String[encodedTableSize];
        initEncryptedStrings();
    }

    /**
     * SneakyThrows lets checked crypto exceptions leave without declarations; because this runs
     * from the static initializer, any such failure surfaces as ExceptionInInitializerError and
     * the class becomes unusable.
     */
    @SneakyThrows
    private static void initEncryptedStrings() {
        stringKeySeed = 2138536488700311154L;
        // The 64-bit phrase is the seed XORed with a constant, and its bytes become the key
        // material below.
        long phrase = stringKeySeed ^ 0xe114cacd93e93a1bL;

        Cipher dCipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
        SecretKeyFactory skf = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
        // Splits the long big-endian: byte 0 is the top eight bits, and byte i comes from shifting
        // left by i*8 and then unsigned right by 56, so 0x0102030405060708 yields the bytes 01
        // through 08.
        byte[] phraseBuffer = new byte[8];
        phraseBuffer[0] = (byte) (phrase >>> 56);
        for (int i = 1; i < 8; i++) {
            phraseBuffer[i] = (byte) (phrase << (i * 8) >>> 56);
        }
        dCipher.init(Cipher.DECRYPT_MODE, skf.generateSecret(new DESKeySpec(phraseBuffer)), new IvParameterSpec(new byte[8]));

        // With l set to 1 the loop body runs once, with i equal to 0, and that case fills slots 0
        // through 12 of encryptedStrings.
        int l = 1;
        for (int i = 0; i < l; i++) {
            switch (i) {
                case 0: {
                    encryptedStrings[0] = StringDecoderJ.A("", (byte) 92, 65);
                    encryptedStrings[1] = StringDecoderF.C("", (byte) 92, 67);
                    encryptedStrings[2] = CipherStringsDelta.E("", (byte) 92, 69);
                    encryptedStrings[3] = StringDecoderA2.D("", (byte) 92, 68);
                    encryptedStrings[4] = StringDecoderJ.C("", (byte) 92, 67);
                    encryptedStrings[5] = DescriptorDecoder.E("", (byte) 92, 69);
                    encryptedStrings[6] = StringDecoder13.F("", (byte) 92, 70);
                    encryptedStrings[7] = ErrorMessageDecoder.A("", (byte) 92, 65);
                    encryptedStrings[8] = StringDecoder15.B("", (byte) 92, 66);
                    encryptedStrings[9] = StringDecoder17.F("", (byte) 92, 70);
                    encryptedStrings[10] = StringDecoderD2.B("", (byte) 92, 66);
                    encryptedStrings[11] = StringDecoderA2.C("", (byte) 92, 67);
                    encryptedStrings[12] = StringDecoderA3.B("", (byte) 92, 66);
                    break;
                }
                case 1: {
                    encryptedStrings[0] = StringDecoder.D("", (byte) 92, 68);
                    encryptedStrings[1] = StringDecoder16.B("", (byte) 92, 66);
                    encryptedStrings[2] = StringDecoderH.F("", (byte) 92, 70);
                    encryptedStrings[3] = StringDecoderC.E("", (byte) 92, 69);
                    encryptedStrings[4] = StringDecoderH.E("", (byte) 92, 69);
                    encryptedStrings[5] = StringDecoder7.B("", (byte) 92, 66);
                    encryptedStrings[6] = StringDecoderA2.F("", (byte) 92, 70);
                    encryptedStrings[7] = StringDecoder.A("", (byte) 92, 65);
                    encryptedStrings[8] = StringDecoder.E("", (byte) 92, 69);
                    encryptedStrings[9] = StringDecoder1.B("", (byte) 92, 66);
                    encryptedStrings[10] = StringDecoderJ.B("", (byte) 92, 66);
                    encryptedStrings[11] = StringDecoder15.A("", (byte) 92, 65);
                    encryptedStrings[12] = StringDecoderD2.E("", (byte) 92, 69);
                    break;
                }
                case 2: {
                    encryptedStrings[0] = StringDecoder2.F("", (byte) 92, 70);
                    break;
                }
                case 4: {
                    encryptedStrings[0] = StringDecoder2.B("", (byte) 92, 66);
                    break;
                }
                default:
                    break;
            }
        }
    }

    // looked up by name from bootstrap
    private static String a(int id, long phrase) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Callers pass the raw phrase fields, and the key is derived only after this XOR with two
        // constants, so both the field value and these constants determine which key decrypts the
        // entry.
        phrase ^= 0x3aL ^ 0xe114cacd93e93a1bL;

        // Each id is decrypted at most once on the normal path, and later calls return the cached
        // string without touching the crypto classes.
        if (decryptedStrings[id] != null) {
            return decryptedStrings[id];
        }

        Cipher dCipher;
        SecretKeyFactory skf;
        // If the cipher or key factory cannot be obtained, the checked exception is replaced by an
        // unchecked RuntimeException whose message comes from a decoder call.
        try {
            dCipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            skf = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
        } catch (Exception exception) {
            throw new RuntimeException(StringDecoder.D("", (byte) 89, 68));
        }

        // Builds the key bytes with the same big-endian split as initEncryptedStrings, but from
        // the per-call phrase.
        byte[] phraseBuffer = new byte[8];
        phraseBuffer[0] = (byte) (phrase >>> 56);
        for (int i = 1; i < 8; i++) {
            phraseBuffer[i] = (byte) (phrase << (i * 8) >>> 56);
        }
        dCipher.init(Cipher.DECRYPT_MODE, skf.generateSecret(new DESKeySpec(phraseBuffer)), new IvParameterSpec(new byte[8]));
        // The table entry is Base64-decoded, decrypted in one doFinal call and read as UTF-8, and
        // the result is stored before it is returned so the next lookup hits the cache.
        decryptedStrings[id] = new String(dCipher.doFinal(Base64.getDecoder().decode(encryptedStrings[id])), StandardCharsets.UTF_8);
        return decryptedStrings[id];
    }

    /**
     * One handle per linkedString method, each null until its method is first called and then
     * holding the dynamic invoker of its own MutableCallSite.
     */
    private static MethodHandle linkedString0Bytecode;
    private static MethodHandle linkedString1Bytecode;
    private static MethodHandle linkedString2Bytecode;
    private static MethodHandle linkedString3Bytecode;
    private static MethodHandle linkedString4Bytecode;
    private static MethodHandle linkedString5Bytecode;
    private static MethodHandle linkedString6Bytecode;
    private static MethodHandle linkedString7Bytecode;
    private static MethodHandle linkedString8Bytecode;
    private static MethodHandle linkedString9Bytecode;
    private static MethodHandle linkedString10Bytecode;
    private static MethodHandle linkedString11Bytecode;
    private static MethodHandle linkedString12Bytecode;

    /**
     * The first call links a call site through bootstrap and turns a RuntimeException from it into
     * a BootstrapMethodError; later calls reuse the stored handle. invokeExact needs the (int,
     * long) to String shape, which the String cast and the primitive arguments provide. It
     * supplies the text for the invalid maxVersion message.
     */
    @SneakyThrows
    private static String linkedString0(int callsiteId, long phrase) {
        if (linkedString0Bytecode == null) {
            MethodType mt = MethodType.methodType(String.class, int.class, long.class);

            try {
                linkedString0Bytecode = ((CallSite) bootstrap(MethodHandles.lookup(), "", mt)).dynamicInvoker();
            } catch (RuntimeException exception) {
                throw new BootstrapMethodError(exception);
            }
        }

        String decode = (String) linkedString0Bytecode.invokeExact(callsiteId, phrase);

        return decode;
    }

    /**
     * Same lazy pattern as linkedString0, with its own handle; handle uses it for the first part
     * of the unknown-packet message.
     */
    @SneakyThrows
    private static String linkedString1(int callsiteId, long phrase) {
        if (linkedString1Bytecode == null) {
            MethodType mt = MethodType.methodType(String.class, int.class, long.class);

            try {
                linkedString1Bytecode = ((CallSite) bootstrap(MethodHandles.lookup(), "", mt)).dynamicInvoker();
            } catch (RuntimeException exception) {
                throw new BootstrapMethodError(exception);
            }
        }

        String decode = (String) linkedString1Bytecode.invokeExact(callsiteId, phrase);

        return decode;
    }

    /**
     * Same lazy pattern; handle uses it for the text between the class name and the ConnectionInfo
     * in the unknown-packet message.
     */
    @SneakyThrows
    private static String linkedString2(int callsiteId, long phrase) {
        if (linkedString2Bytecode == null) {
            MethodType mt = MethodType.methodType(String.class, int.class, long.class);

            try {
                linkedString2Bytecode = ((CallSite) bootstrap(MethodHandles.lookup(), "", mt)).dynamicInvoker();
            } catch (RuntimeException exception) {
                throw new BootstrapMethodError(exception);
            }
        }

        String decode = (String) linkedString2Bytecode.invokeExact(callsiteId, phrase);

        return decode;
    }

    /**
     * Same lazy pattern; handle uses it for the closing text of the unknown-packet message.
     */
    @SneakyThrows
    private static String linkedString3(int callsiteId, long phrase) {
        if (linkedString3Bytecode == null) {
            MethodType mt = MethodType.methodType(String.class, int.class, long.class);

            try {
                linkedString3Bytecode = ((CallSite) bootstrap(MethodHandles.lookup(), "", mt)).dynamicInvoker();
            } catch (RuntimeException exception) {
                throw new BootstrapMethodError(exception);
            }
        }

        String decode = (String) linkedString3Bytecode.invokeExact(callsiteId, phrase);

        return decode;
    }

    /**
     * Same lazy pattern; handle uses it for the QuietException raised when no nonce exists yet.
     */
    @SneakyThrows
    private static String linkedString4(int callsiteId, long phrase) {
        if (linkedString4Bytecode == null) {
            MethodType mt = MethodType.methodType(String.class, int.class, long.class);

            try {
                linkedString4Bytecode = ((CallSite) bootstrap(MethodHandles.lookup(), "", mt)).dynamicInvoker();
            } catch (RuntimeException exception) {
                throw new BootstrapMethodError(exception);
            }
        }

        String decode = (String) linkedString4Bytecode.invokeExact(callsiteId, phrase);

        return decode;
    }

    /**
     * Same lazy pattern; handle uses it for the message about a non-positive status, with the
     * value appended.
     */
    @SneakyThrows
    private static String linkedString5(int callsiteId, long phrase) {
        if (linkedString5Bytecode == null) {
            MethodType mt = MethodType.methodType(String.class, int.class, long.class);

            try {
                linkedString5Bytecode = ((CallSite) bootstrap(MethodHandles.lookup(), "", mt)).dynamicInvoker();
            } catch (RuntimeException exception) {
                throw new BootstrapMethodError(exception);
            }
        }

        String decode = (String) linkedString5Bytecode.invokeExact(callsiteId, phrase);

        return decode;
    }

    /**
     * Same lazy pattern; handle uses it for the message about a non-positive size, and its phrase
     * is an XOR of two fields.
     */
    @SneakyThrows
    private static String linkedString6(int callsiteId, long phrase) {
        if (linkedString6Bytecode == null) {
            MethodType mt = MethodType.methodType(String.class, int.class, long.class);

            try {
                linkedString6Bytecode = ((CallSite) bootstrap(MethodHandles.lookup(), "", mt)).dynamicInvoker();
            } catch (RuntimeException exception) {
                throw new BootstrapMethodError(exception);
            }
        }

        String decode = (String) linkedString6Bytecode.invokeExact(callsiteId, phrase);

        return decode;
    }

    /**
     * Same lazy pattern; handle uses it for the text placed before the decrypted length in the
     * size-mismatch message.
     */
    @SneakyThrows
    private static String linkedString7(int callsiteId, long phrase) {
        if (linkedString7Bytecode == null) {
            MethodType mt = MethodType.methodType(String.class, int.class, long.class);

            try {
                linkedString7Bytecode = ((CallSite) bootstrap(MethodHandles.lookup(), "", mt)).dynamicInvoker();
            } catch (RuntimeException exception) {
                throw new BootstrapMethodError(exception);
            }
        }

        String decode = (String) linkedString7Bytecode.invokeExact(callsiteId, phrase);

        return decode;
    }

    /**
     * Same lazy pattern; handle uses it for the text placed between the decrypted length and the
     * declared size.
     */
    @SneakyThrows
    private static String linkedString8(int callsiteId, long phrase) {
        if (linkedString8Bytecode == null) {
            MethodType mt = MethodType.methodType(String.class, int.class, long.class);

            try {
                linkedString8Bytecode = ((CallSite) bootstrap(MethodHandles.lookup(), "", mt)).dynamicInvoker();
            } catch (RuntimeException exception) {
                throw new BootstrapMethodError(exception);
            }
        }

        String decode = (String) linkedString8Bytecode.invokeExact(callsiteId, phrase);

        return decode;
    }

    /**
     * Same lazy pattern; handle uses it for the existing pipeline handler name that CipherEncoder
     * is inserted before.
     */
    @SneakyThrows
    private static String linkedString9(int callsiteId, long phrase) {
        if (linkedString9Bytecode == null) {
            MethodType mt = MethodType.methodType(String.class, int.class, long.class);

            try {
                linkedString9Bytecode = ((CallSite) bootstrap(MethodHandles.lookup(), "", mt)).dynamicInvoker();
            } catch (RuntimeException exception) {
                throw new BootstrapMethodError(exception);
            }
        }

        String decode = (String) linkedString9Bytecode.invokeExact(callsiteId, phrase);

        return decode;
    }

    /**
     * Same lazy pattern; handle uses it for the name given to the new CipherEncoder in the
     * pipeline.
     */
    @SneakyThrows
    private static String linkedString10(int callsiteId, long phrase) {
        if (linkedString10Bytecode == null) {
            MethodType mt = MethodType.methodType(String.class, int.class, long.class);

            try {
                linkedString10Bytecode = ((CallSite) bootstrap(MethodHandles.lookup(), "", mt)).dynamicInvoker();
            } catch (RuntimeException exception) {
                throw new BootstrapMethodError(exception);
            }
        }

        String decode = (String) linkedString10Bytecode.invokeExact(callsiteId, phrase);

        return decode;
    }

    /**
     * Same lazy pattern; handle uses it for the existing pipeline handler name that PacketDecoder3
     * is inserted before.
     */
    @SneakyThrows
    private static String linkedString11(int callsiteId, long phrase) {
        if (linkedString11Bytecode == null) {
            MethodType mt = MethodType.methodType(String.class, int.class, long.class);

            try {
                linkedString11Bytecode = ((CallSite) bootstrap(MethodHandles.lookup(), "", mt)).dynamicInvoker();
            } catch (RuntimeException exception) {
                throw new BootstrapMethodError(exception);
            }
        }

        String decode = (String) linkedString11Bytecode.invokeExact(callsiteId, phrase);

        return decode;
    }

    /**
     * Same lazy pattern; handle uses it for the name given to the new PacketDecoder3 in the
     * pipeline.
     */
    @SneakyThrows
    private static String linkedString12(int callsiteId, long phrase) {
        if (linkedString12Bytecode == null) {
            MethodType mt = MethodType.methodType(String.class, int.class, long.class);

            try {
                linkedString12Bytecode = ((CallSite) bootstrap(MethodHandles.lookup(), "", mt)).dynamicInvoker();
            } catch (RuntimeException exception) {
                throw new BootstrapMethodError(exception);
            }
        }

        String decode = (String) linkedString12Bytecode.invokeExact(callsiteId, phrase);

        return decode;
    }

    // links a call site to the string decoder a(int, long)
    private static Object bootstrap(MethodHandles.Lookup lookup, String methodName, MethodType mt) {
        // Finds a static method of this class using a descriptor string from a decoder call,
        // adapts it with asType to the requested type, and wraps it in a MutableCallSite. A lookup
        // created inside this class can reach private methods, and methodName is only used in the
        // failure message.
        try {
            return new MutableCallSite(lookup.findStatic(PacketCipherHandler.class,
                    new String(new byte[] {97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecoderG.F("", (byte) 20, 70),
                            PacketCipherHandler.class.getClassLoader())).asType(mt));
        } catch (Exception exception) {
            // Any failure to find or adapt the method is rethrown with the requested name and type
            // in the message and the original exception kept as its cause.
            throw new RuntimeException(StringDecoderA2.F("", (byte) 20, 70) + methodName + StringDecoderA.D("", (byte) 20, 68) + mt.toString(), exception);
        }
    }
}
