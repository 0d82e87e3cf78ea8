/*
 * Runs a two-step key exchange on one connection. A HandshakeRequest makes a random secret of the
 * requested size, encrypts it with the configured public key and sends it back. A later DataPacket
 * is decrypted with that secret, and the result keys an encoder and a decoder added to the Netty
 * pipeline, after which the connection gets a MessageHandler. The secret field is the only state
 * shared between the two steps, so the handshake must come first. Error messages come from
 * per-site CallSite lookups cached in one atomic array, and the target method decrypts Base64
 * table entries on first use and caches them by index.
 */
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

/**
 * Lombok builds a constructor taking only the final fields, publicKey then connection, so
 * sharedSecret always starts as null.
 */
@RequiredArgsConstructor
public class PacketEncryptionHandler implements PacketHandler3 {

    /**
     * Null until a HandshakeRequest arrives; each later handshake replaces it, and the DataPacket
     * branch refuses to run while it is null.
     */
    private byte[] sharedSecret;

    private final PublicKey publicKey;
    private final ConnectionGuard connection;

    @Override
    public void handle(Packet packet) {
        // Handshake step: the requested size decides how many random bytes the secret has.
        if (packet instanceof HandshakeRequest) {
            int high = ((HandshakeRequest) packet).getHigh();

            // Zero or negative sizes are rejected before any bytes are made; the message is a
            // looked-up prefix followed by the bad value.
            if (high <= 0) {
                // zeroMask is 0 and cacheMaskA is -1, so the index passed is 0 & -1 = 0.
                throw new IllegalArgumentException(linkedString0(zeroMask & cacheMaskA, stringKeyQ) + high);
            }
            // For example, high = 16 gives a 16-byte secret, kept here for the DataPacket step.
            sharedSecret = RandomUtil.randomBytes(high);

            // Only the bytes returned by PublicKeyEncryption.encrypt under publicKey are sent; the
            // plain secret stays in the field.
            byte[] bytes = PublicKeyEncryption.encrypt(sharedSecret, publicKey);
            connection.getSession().sendPacket(new BytesPayload(bytes));
        } else if (packet instanceof DataPacket) {
            // A DataPacket that arrives before any handshake fails here with QuietException rather
            // than the IllegalArgumentException used by the other checks.
            if (sharedSecret == null) {
                throw new QuietException(linkedString4(missingSecretIndex, missingSecretKey ^ missingSecretKeyMask));
            }

            DataPacket dataPacket = (DataPacket) packet;
            int length = dataPacket.getLength();
            // Length and count must both be positive; each failure message appends the rejected
            // value.
            if (length <= 0) {
                throw new IllegalArgumentException(linkedString5(lengthErrorTag, lengthErrorKey ^ lengthErrorKeyMask) + length);
            }

            int count = dataPacket.getCount();
            if (count <= 0) {
                throw new IllegalArgumentException(linkedString6(countErrorIndex, countErrorKey ^ countErrorKeyMask) + count);
            }

            // The payload is decrypted with the stored secret, and length is passed along; the
            // resulting bytes become the key material for both pipeline handlers.
            byte[] bytes = PayloadCipher.decryptPayload(dataPacket.getPayload(), sharedSecret, length);
            // count is the size the decrypted bytes must have; for example, 24 decrypted bytes
            // against a count of 32 throws, and the message carries 24 and then 32.
            if (bytes.length != count) {
                throw new IllegalArgumentException(
                        linkedString7(sizeErrorIndex & sizeErrorMask, sizeErrorKey) +
                        bytes.length +
                        linkedString8(bytesLengthIndex & bytesLengthMask, bytesLengthKey) +
                        count);
            }

            // Both handlers are added before named existing handlers. Netty's addBefore throws if
            // the anchor name is absent or the new name is already taken, and that leaves the
            // connection handler unchanged.
            ChannelPipeline pipeline = connection.getSession().getPipeline();
            pipeline.addBefore(
                    linkedString9(encoderAnchorIndex & encoderNameMask, stringKeyV),
                    linkedString10(encoderNameIndex, encoderNameKey),
                    EncryptingEncoder.ofCipher(bytes, length));
            // The decoder is built from the same bytes and length as the encoder, so both
            // directions share one key.
            pipeline.addBefore(
                    linkedString11(decoderAnchorIndex & decoderAnchorMask, decoderAnchorKey),
                    linkedString12(decoderNameIndex & decoderNameMask, decoderNameKey),
                    EncryptedPacketDecoder.createDes(bytes, length));
            // The handler is swapped only after both pipeline inserts have succeeded.
            connection.setHandler(new MessageHandler(connection));
        } else {
            // Any other packet type is rejected; the message names its canonical class and this
            // handler's channel from getHandler().
            throw new IllegalArgumentException(
                    linkedString1(unexpectedPacketIndex, unexpectedPacketKey) +
                    packet.getClass().getCanonicalName() +
                    linkedString2(handlerLabelIndex, handlerLabelKey ^ handlerLabelKeyMask) +
                    getHandler() +
                    linkedString3(unexpectedSuffixIndex, unexpectedSuffixKey ^ unexpectedSuffixKeyMask));
        }
    }

    /**
     * Identifies this stage as ENCRYPTION; handle() also puts this value into its
     * unexpected-packet message.
     */
    @Override
    public Channel2 getHandler() {
        return Channel2.ENCRYPTION;
    }

    /**
     * Pairs like x >>> n | x << -n rotate x, because Java uses only the low 5 bits of an int shift
     * distance; rotating 0 gives 0, so this field is 0.
     */
    private static int zeroMask = 0 >>> 166 | 0 << -166;
    private static String[] decryptedStringCache;
    private static String[] decryptedStrings;
    private static long initSeed;
    /**
     * Rotating -1 leaves every bit set, so this is -1 and works as a no-op mask in an AND.
     */
    private static int cacheMaskA = -1 >>> 83 | -1 << -83;
    /**
     * Long.reverse mirrors the bit order of its argument; the key fields that share the same pair
     * of reversed constants are XORed together at each call site.
     */
    private static long stringKeyQ = Long.reverse(4172792435307154623L);
    private static int missingSecretIndex = Integer.reverse(Integer.MIN_VALUE);
    private static long missingSecretKey = Long.reverse(-7500537798837171009L);
    private static long missingSecretKeyMask = Long.reverse(-5908722711110090752L);
    /**
     * 137 acts as 9 and -137 acts as 23, so 1024 is rotated right by 9, which is 2; the trailing &
     * ~0 ANDs with -1 and changes nothing.
     */
    private static int lengthErrorTag = (1024 >>> 137 | 1024 << -137) & ~0;
    private static long lengthErrorKey = Long.reverse(-7500537798837171009L);
    private static long lengthErrorKeyMask = Long.reverse(-5908722711110090752L);
    private static int countErrorIndex = Integer.reverse(-1073741824);
    private static long countErrorKey = Long.reverse(-7500537798837171009L);
    private static long countErrorKeyMask = Long.reverse(-5908722711110090752L);
    /**
     * ~66 + 1 equals -66, so this is the same rotate pattern written another way.
     */
    private static int sizeErrorIndex = (16 >>> 66 | 16 << ~66 + 1) & ~0;
    private static int sizeErrorMask = Integer.reverse(-1);
    private static long sizeErrorKey = Long.reverse(4172792435307154623L);
    private static int bytesLengthIndex = (640 >>> 7 | 640 << ~7 + 1) & ~0;
    private static int bytesLengthMask = (-1 >>> 211 | -1 << -211) & ~0;
    private static long bytesLengthKey = Long.reverse(4172792435307154623L);
    private static int encoderAnchorIndex = Integer.reverse(1610612736);
    private static int encoderNameMask = -1 >>> 89 | -1 << -89;
    private static long stringKeyV = Long.reverse(4172792435307154623L);
    private static int encoderNameIndex = (229376 >>> 15 | 229376 << -15) & ~0;
    private static long encoderNameKey = Long.reverse(4172792435307154623L);
    private static int decoderAnchorIndex = (8 >>> 0 | 8 << ~0 + 1) & ~0;
    private static int decoderAnchorMask = Integer.reverse(-1);
    private static long decoderAnchorKey = Long.reverse(4172792435307154623L);
    private static int decoderNameIndex = Integer.reverse(-1879048192);
    private static int decoderNameMask = Integer.reverse(-1);
    private static long decoderNameKey = Long.reverse(4172792435307154623L);
    private static int unexpectedPacketIndex = Integer.reverse(1342177280);
    private static long unexpectedPacketKey = Long.reverse(4172792435307154623L);
    private static int handlerLabelIndex = Integer.reverse(-805306368);
    private static long handlerLabelKey = Long.reverse(-7500537798837171009L);
    private static long handlerLabelKeyMask = Long.reverse(-5908722711110090752L);
    private static int unexpectedSuffixIndex = Integer.reverse(805306368);
    private static long unexpectedSuffixKey = Long.reverse(-7500537798837171009L);
    private static long unexpectedSuffixKeyMask = Long.reverse(-5908722711110090752L);
    /**
     * A shift distance of 64 acts as 0, so this is 13 | 13 = 13.
     */
    private static int stringCacheSize = 13 >>> 64 | 13 << ~64 + 1;
    /**
     * 208 acts as 16, and 851968 >>> 16 is 13, which matches the 13 slots that initStrings fills.
     */
    private static int stringKeyCount = (851968 >>> 208 | 851968 << ~208 + 1) & ~0;

    static {
        // Both arrays must exist before initStrings runs, because it writes into decryptedStrings
        // by index.
        decryptedStringCache = new String[stringCacheSize];
        decryptedStrings = new String[stringKeyCount];
        initStrings();
    }

    private static void initStrings() {
        try {
            // The seed is kept in initSeed, and its XOR with the same constant that a() uses gives
            // this key.
            long seed = -202143214646519831L;
            initSeed = seed;
            long key = seed ^ 0x237a12e7fffa06caL;
            Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            // The 64-bit key is split big-endian into 8 bytes. For 0x0102030405060708, index 1
            // shifts left by 8 to 0x0203040506070800, and >>> 56 leaves 0x02.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = ((byte) (key >>> 56));
            int index = 1;
            while (index < 8) {
                keyBytes[index] = ((byte) (key << (8 * index) >>> 56));
                index++;
            }

            // Mode 2 is Cipher.DECRYPT_MODE; the 8-byte key goes through DESKeySpec and the IV is
            // all zero bytes.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int passes = 1;
            for (int pass = 0; pass < passes; pass++) {
                switch (pass) {
                    // Fills table slots 0 to 12, one Base64 entry for each index that a() may be
                    // asked for.
                    case 0: {
                        decryptedStrings[0] = ConfigTextLookup.B("", (byte) 72, 66);
                        decryptedStrings[1] = StringDecoder3.B("", (byte) 72, 66);
                        decryptedStrings[2] = AddressFilter.C("", (byte) 72, 67);
                        decryptedStrings[3] = StringDecoderI2.F("", (byte) 72, 70);
                        decryptedStrings[4] = StringDecoderB3.A("", (byte) 72, 65);
                        decryptedStrings[5] = StringDecoderB.F("", (byte) 72, 70);
                        decryptedStrings[6] = StringDecoder8.B("", (byte) 72, 66);
                        decryptedStrings[7] = ChannelStringsC.E("", (byte) 72, 69);
                        decryptedStrings[8] = ChannelStringsH.B("", (byte) 72, 66);
                        decryptedStrings[9] = StringDecoder7.C("", (byte) 72, 67);
                        decryptedStrings[10] = StringDecoderG.A("", (byte) 72, 65);
                        decryptedStrings[11] = ReflectionUtil.E("", (byte) 72, 69);
                        decryptedStrings[12] = DescriptorDecoder.E("", (byte) 72, 69);
                        break;
                    }
                    case 1: {
                        decryptedStrings[0] = ChallengeStore.E("", (byte) 72, 69);
                        decryptedStrings[1] = StringDecoderD.B("", (byte) 72, 66);
                        decryptedStrings[2] = AddressFilter.A("", (byte) 72, 65);
                        decryptedStrings[3] = StringDecoder22.D("", (byte) 72, 68);
                        decryptedStrings[4] = ConfigTextLookup.C("", (byte) 72, 67);
                        decryptedStrings[5] = DescriptorDecoder.D("", (byte) 72, 68);
                        decryptedStrings[6] = CommandStrings.E("", (byte) 72, 69);
                        decryptedStrings[7] = AddressFilter.A("", (byte) 72, 65);
                        decryptedStrings[8] = StringDecoderB.D("", (byte) 72, 68);
                        decryptedStrings[9] = StringDecoderC.C("", (byte) 72, 67);
                        decryptedStrings[10] = ChannelStringsD.B("", (byte) 72, 66);
                        decryptedStrings[11] = StringDecoder8.E("", (byte) 72, 69);
                        decryptedStrings[12] = ChannelStringsC.A("", (byte) 72, 65);
                        break;
                    }
                    case 2: {
                        decryptedStrings[0] = StringDecoderA.A("", (byte) 72, 65);
                        break;
                    }
                    case 4: {
                        decryptedStrings[0] = DescriptorDecoder.D("", (byte) 72, 68);
                        break;
                    }
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // The failure is rethrown unchanged, even if checked, so class initialization fails
            // with the original cause.
            throw rethrow(thrown);
        }
    }

    // Resolved by name ("a") from the bootstrap method below.
    private static String a(int index, long offset) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key comes from the caller's long argument, so each call site supplies its own key
        // bits next to its index.
        long key = offset ^ 0x75L ^ 0x237a12e7fffa06caL;
        // Each entry is decrypted once and then served from the cache; two threads racing on the
        // first call compute the same text from the same inputs.
        if (decryptedStringCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Failing to get the cipher or key factory becomes an unchecked error with a
                // looked-up message.
                throw new RuntimeException(DescriptorDecoder.D("", (byte) 93, 68));
            }

            // Same big-endian split of the key into 8 bytes as in initStrings.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = ((byte)(key >>> 56));

            int position = 1;
            while (position < 8) {
                keyBytes[position] = ((byte)(key << (8 * position) >>> 56));
                position++;
            }

            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The table entry is Base64-decoded, decrypted, and read as UTF-8 before it is cached.
            decryptedStringCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(decryptedStrings[index])), StandardCharsets.UTF_8);
        }

        return decryptedStringCache[index];
    }

    /**
     * Bootstrap-shaped method: it finds the static string method by name and builds a call site
     * for the requested type.
     */
    private static Object bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
        try {
            MethodHandle handle = caller.findStatic(PacketEncryptionHandler.class, new String(new byte[] {(byte) 97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(ChannelStringsD.D("", (byte) 42, 68), PacketEncryptionHandler.class.getClassLoader()));
            // asType adapts the found handle to the exact type the caller asked for, so that
            // site() can check it with equals.
            return new MutableCallSite(handle.asType(type));
        } catch (Exception e) {
            // The wrapping error names the site and its requested type, and keeps the original
            // exception as its cause.
            throw new RuntimeException(ExceptionMessageDecoder.B("", (byte) 42, 66) + name + StringDecoderB.E("", (byte) 42, 69) + type.toString(), e);
        }
    }

    /**
     * Casting to the type variable is unchecked, so any Throwable leaves as itself without a
     * throws clause; the RuntimeException return type lets callers write throw rethrow(x).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * Lazily links cell 0 and calls through it. Every later call reuses the stored CallSite or
     * rethrows the stored linkage failure.
     */
    private static String linkedString0(int callsite, long keyBits) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                // The site is built once from the shared bootstrap handle with the (int, long) ->
                // String type; keep() makes the first stored result win if threads race.
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(linkedHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                // A failed link is stored too, so later calls rethrow the same error instead of
                // trying again.
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the target type to be exactly (int, long) -> String, which site()
            // checked when it linked.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(callsite, keyBits);
        } catch (Throwable thrown) {
            // Anything the target throws, checked or not, passes through unchanged.
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 1 holds the bootstrap handle shared by all thirteen string sites, so it is looked up
     * once.
     */
    private static MethodHandle linkedHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(PacketEncryptionHandler.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective lookup failures are turned into the matching LinkageError before they
                // are stored.
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * (Lookup, String, MethodType) -> Object, the shape of a call-site bootstrap.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * The type every string call site must have: an int index and long key bits in, a String out.
     */
    private static MethodType stringSiteType() {
        Class<?>[] parameters = { int.class, long.class };
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same pattern as linkedString0, with cell 2; cell 1 is skipped because it holds the bootstrap
     * handle.
     */
    private static String linkedString1(int callsite, long keyBits) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(linkedHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(callsite, keyBits);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Same pattern with cell 3.
     */
    private static String linkedString2(int callsite, long keyBits) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(linkedHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(callsite, keyBits);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Same pattern with cell 4.
     */
    private static String linkedString3(int callsite, long keyBits) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(linkedHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(callsite, keyBits);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Same pattern with cell 5, used for the missing-secret message.
     */
    private static String linkedString4(int callsite, long keyBits) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(5, CallSiteLinkage.site(linkedHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(callsite, keyBits);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Same pattern with cell 6, used for the non-positive length message.
     */
    private static String linkedString5(int callsite, long keyBits) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(6, CallSiteLinkage.site(linkedHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(callsite, keyBits);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Same pattern with cell 7, used for the non-positive count message.
     */
    private static String linkedString6(int callsite, long keyBits) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(7, CallSiteLinkage.site(linkedHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(callsite, keyBits);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Same pattern with cell 8, the first part of the size-mismatch message.
     */
    private static String linkedString7(int callsite, long keyBits) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(8);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(8, CallSiteLinkage.site(linkedHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(callsite, keyBits);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Same pattern with cell 9, the part between the actual and the expected size.
     */
    private static String linkedString8(int callsite, long keyBits) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(9);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(9, CallSiteLinkage.site(linkedHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(callsite, keyBits);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Same pattern with cell 10, which gives the name the encoder is inserted before.
     */
    private static String linkedString9(int callsite, long keyBits) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(10);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(10, CallSiteLinkage.site(linkedHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(callsite, keyBits);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Same pattern with cell 11, which gives the encoder's own pipeline name.
     */
    private static String linkedString10(int callsite, long keyBits) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(11);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(11, CallSiteLinkage.site(linkedHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(callsite, keyBits);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Same pattern with cell 12, which gives the name the decoder is inserted before.
     */
    private static String linkedString11(int callsite, long keyBits) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(12);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(12, CallSiteLinkage.site(linkedHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(callsite, keyBits);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Same pattern with cell 13, the last cell, which gives the decoder's pipeline name.
     */
    private static String linkedString12(int callsite, long keyBits) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(13);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(13, CallSiteLinkage.site(linkedHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(13, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(callsite, keyBits);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Immutable record of one linking attempt: either the linked value or the LinkageError it
     * raised.
     */
    private static final class CallSiteLinkage {

        /**
         * 14 cells: 0 and 2 to 13 for the string sites, 1 for the bootstrap handle.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(14);

        final Object value;

        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet only stores into an empty cell, and the cell is then read back, so every
         * racing caller gets the single stored record.
         */
        static CallSiteLinkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
            return cells.get(index);
        }

        /**
         * A stored failure is thrown on every access, so one failed link keeps failing the same
         * way.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Runs the bootstrap with the given arguments; arguments[2] must be the expected
         * MethodType.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object value = bootstrap.invokeWithArguments(arguments);
                if (!(value instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // A CallSite of the wrong type would make invokeExact fail later, so the mismatch
                // is caught here at link time.
                if (!((CallSite) value).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return value;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Requires a bootstrap whose first parameter is a Lookup and that has at least two
         * parameters, then passes its result through an identity handle for the class in
         * arguments[2], which fails if the value does not fit that class.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Object declared = bootstrap.invokeWithArguments(arguments);
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(declared);
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * If the reflective exception's cause is already a LinkageError, that cause is returned.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            // Otherwise the default is IncompatibleClassChangeError, replaced by the error that
            // matches an access, method or field lookup failure.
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
            // The cause is the original cause when there is one, and otherwise the reflective
            // exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as the outer rethrow, here for use inside the linking helpers.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
