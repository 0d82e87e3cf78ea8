/*
 * Finds the Netty Channel behind a Velocity InboundConnection by reading non-public fields through
 * reflection. The static initializer resolves the needed classes and fields once, taking their
 * names from an encrypted string table, and a missing required class or field makes class
 * initialization fail with an exception. Each string is fetched through a decryptSiteN method,
 * which links a cached CallSite on first use and calls its target with an int and a long. That is
 * the same parameter shape as a, which decrypts and memoizes table entries. resolveChannel then
 * walks from the connection, through an optional delegate and a holder object, to the channel
 * field, and returns null after logging if any step throws.
 */
package com.prisarel.antibot;

import com.velocitypowered.api.proxy.InboundConnection;

import io.netty.channel.Channel;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class ChannelResolver {

    /**
     * Derived constants. Each is filled in the static block from Long.reverse, Integer.reverse or
     * a rotate idiom, and is later used as an array size, a field index, or the int or long
     * argument of a decryptSite call, either alone or combined with & or ^.
     */
    private static long keyMaskLongA, keyMaskLongB;
    private static int stringIndexIntA, stringIndexIntB, stringIndexIntC;
    /**
     * Base64 ciphertexts, one slot per table index. populateEncryptedStrings fills them, and a
     * reads a slot when the matching decryptedStrings slot is still empty.
     */
    private static String[] encryptedStrings;
    private static int stringCountIntA, stringCountIntB;
    /**
     * Plaintext cache parallel to encryptedStrings; a null slot means that entry has not been
     * decrypted yet.
     */
    private static String[] decryptedStrings;

    private static int utilityIntA, indexIntD, indexIntE;
    private static long cipherSeedLong, keyMaskLongC;
    /**
     * Field on the first resolved class whose type is channelHolderClass. It is read from a
     * delegate, or directly from the connection, whenever the connection does not match
     * connectionClass.
     */
    private static final Field connectionHolderField;
    /**
     * Connection type whose instances are read through channelHolderFieldOnConnection instead of
     * through the delegate path.
     */
    private static final Class<?> connectionClass;
    private static long keyMaskLongD;
    /**
     * reversedZeroInt, keyLongMask, keyMaskLongP and maskIntO get their values at declaration
     * rather than in the static block. They feed only the decryptSite15 and decryptSite16 calls in
     * the error path of resolveChannel.
     */
    private static int lengthIntA, reversedZeroInt = Integer.reverse(0);
    private static int maskIntA, maskIntB, maskIntC;
    private static long keyMaskLongE;
    private static int maskIntD;

    private static int maskIntE, lengthIntB;
    private static long keyMaskLongF, keyMaskLongG, keyLongSeed;
    /**
     * Type of the intermediate object that carries the Channel; both holder fields are searched by
     * this type.
     */
    private static final Class<?> channelHolderClass;
    private static int indexIntF;
    private static long keyMaskLongH, keyLongMask = Long.reverse(2430387344584870804L);
    /**
     * Field of type Channel declared on channelHolderClass; it is the last hop in resolveChannel.
     */
    private static final Field channelField;
    /**
     * Field of type channelHolderClass declared on connectionClass, used by the first branch of
     * resolveChannel.
     */
    private static final Field channelHolderFieldOnConnection;
    /**
     * Not final because it stays null when the delegating class is absent; resolveChannel uses
     * that null to skip the unwrap step.
     */
    private static Field delegateField;

    private static int maskIntF;
    private static long keyMaskLongI, keyMaskLongJ;
    private static int maskIntG, indexIntG, maskIntH, maskIntI;
    private static long keyMaskLongK, keyMaskLongL;
    private static int maskIntJ;
    private static long keyMaskLongM, keyMaskLongN, keyMaskLongO;
    private static int maskIntK;
    private static long keyMaskLongP = Long.reverse(-1441151880758558720L), keyMaskLongQ;
    private static int arraySizeA, maskIntL, arraySizeB;

    private static long keyMaskLongR;
    private static int arraySizeC, maskIntM;
    private static long keyMaskLongS, keyMaskLongT;
    private static int maskIntN, maskIntO = Integer.reverse(Integer.MIN_VALUE), maskIntP;
    private static long keyMaskLongU;
    private static int maskIntQ, maskIntR, maskIntS, maskIntT;

    // Decrypts and caches the string at the given index; looked up by name from bootstrapCallSite
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The incoming long is XORed with two fixed constants, and the eight bytes of the result
        // become the DES key.
        key = key ^ 0x37L ^ 0xA62252757A3640BL;
        // Decryption runs only on a cache miss; later calls for the same index return the stored
        // string without touching the cipher.
        if (decryptedStrings[index] == null) {
            Cipher cipherCache;
            try {
                // Cipher and key factory are created fresh on every miss. A lookup failure is
                // replaced by a RuntimeException whose message comes from StringCipherH, and the
                // original exception is dropped.
                cipherCache = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringCipherH.decodeE("", (byte) 71, 69));
            }
            
            SecretKeyFactory keyFactoryCache;
            try {
                keyFactoryCache = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringCipherH.decodeE("", (byte) 71, 69));
            }
            byte[] keyBytes = new byte[8];
            // Splits the key big-endian. Byte 0 is bits 63..56, and byte i is taken by shifting
            // the wanted byte to the top and then down to the bottom. For key 0x0102030405060708
            // the bytes are 01, 02, up to 08.
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << (i * 8) >>> 56);
            }
            DESKeySpec keySpec = new DESKeySpec(keyBytes);
            SecretKey secretKey = keyFactoryCache.generateSecret(keySpec);
            // Uses an all-zero 8-byte IV, so the output depends only on the key and the
            // ciphertext.
            cipherCache.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored entry, decrypts it and reads the plaintext as UTF-8. A
            // padding or block-size failure propagates as the declared checked exception.
            decryptedStrings[index] = new String(cipherCache.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    static {
        // All derived constants are set before the arrays are allocated and before any string is
        // fetched, because the sizes and every decryptSite argument read them. The idiom (x >>> n
        // | x << -n) rotates x right with the distance taken mod 32, and & ~0 leaves the value
        // unchanged. For maskIntB, 131072 is 2^17 and 47 mod 32 is 15, so the right shift gives 4,
        // the left shift by 17 overflows to 0, and the result is 4.
        keyMaskLongN = Long.reverse(-3622450554601075820L);
        arraySizeC = Integer.reverse(0);
        arraySizeA = Integer.reverse(-2013265920);
        arraySizeB = (68 >>> 34 | 68 << -34) & ~0;
        maskIntA = (4194304 >>> 53 | 4194304 << -53) & ~0;
        maskIntN = (-1 >>> 194 | -1 << -194) & ~0;
        keyMaskLongF = Long.reverse(-3622450554601075820L);
        maskIntJ = (196608 >>> 80 | 196608 << -80) & ~0;
        stringCountIntB = (-1 >>> 230 | -1 << -230) & ~0;
        keyMaskLongU = Long.reverse(-3622450554601075820L);
        maskIntB = 131072 >>> 47 | 131072 << -47;
        keyMaskLongR = Long.reverse(-3622450554601075820L);
        stringCountIntA = Integer.reverse(0);
        ChannelResolver.utilityIntA = 320 >>> 70 | 320 << ~70 + 1;
        keyLongSeed = Long.reverse(2430387344584870804L);
        keyMaskLongA = Long.reverse(-1441151880758558720L);
        maskIntD = (-2147483647 >>> 222 | -2147483647 << ~222 + 1) & ~0;
        maskIntM = Integer.reverse(-1);
        keyMaskLongO = Long.reverse(-3622450554601075820L);
        lengthIntA = (0 >>> 80 | 0 << ~80 + 1) & ~0;
        maskIntE = 3670016 >>> 51 | 3670016 << ~51 + 1;
        stringIndexIntA = Integer.reverse(-1);
        keyMaskLongC = Long.reverse(-3622450554601075820L);
        maskIntS = (32768 >>> 140 | 32768 << -140) & ~0;
        keyMaskLongM = Long.reverse(2430387344584870804L);
        keyMaskLongD = Long.reverse(-1441151880758558720L);
        lengthIntB = Integer.reverse(0);
        maskIntF = Integer.reverse(-1879048192);
        keyMaskLongG = Long.reverse(-3622450554601075820L);
        indexIntE = Integer.reverse(0);
        maskIntP = Integer.reverse(1342177280);
        keyMaskLongK = Long.reverse(2430387344584870804L);
        keyMaskLongI = Long.reverse(-1441151880758558720L);
        maskIntH = (90112 >>> 173 | 90112 << -173) & ~0;
        maskIntG = Integer.reverse(-1);
        keyMaskLongL = Long.reverse(-3622450554601075820L);
        indexIntF = Integer.reverse(0);
        maskIntQ = 786432 >>> 80 | 786432 << -80;
        maskIntI = Integer.reverse(-1);
        keyMaskLongJ = Long.reverse(-3622450554601075820L);
        maskIntT = (109051904 >>> 183 | 109051904 << -183) & ~0;
        keyMaskLongE = Long.reverse(2430387344584870804L);
        keyMaskLongQ = Long.reverse(-1441151880758558720L);
        stringIndexIntB = (224 >>> 68 | 224 << ~68 + 1) & ~0;
        keyMaskLongS = Long.reverse(2430387344584870804L);
        keyMaskLongH = Long.reverse(-1441151880758558720L);
        maskIntK = (0 >>> 106 | 0 << -106) & ~0;
        stringIndexIntC = (16384 >>> 110 | 16384 << -110) & ~0;
        indexIntD = 0 >>> 59 | 0 << -59;
        maskIntL = (245760 >>> 238 | 245760 << -238) & ~0;
        keyMaskLongT = Long.reverse(-3622450554601075820L);
        indexIntG = (1024 >>> 102 | 1024 << ~102 + 1) & ~0;
        maskIntC = (-1 >>> 0 | -1 << ~0 + 1) & ~0;
        keyMaskLongB = Long.reverse(-3622450554601075820L);
        maskIntR = (0 >>> 193 | 0 << -193) & ~0;
        // Both tables get 17 slots. Integer.reverse of 0x88000000 sets bits 0 and 4, giving 17,
        // and rotating 68 right by 34 mod 32 = 2 also gives 17. That matches indices 0 to 16
        // written by populateEncryptedStrings, and the arrays must exist before that call.
        decryptedStrings = new String[arraySizeA];
        encryptedStrings = new String[arraySizeB];
        populateEncryptedStrings();
        // Fetches two table strings and discards them, which links call-site cells 0 and 2, plus
        // the bootstrap cell 1, before the lookups below.
        decryptSite0(ChannelResolver.maskIntA & ChannelResolver.maskIntN, ChannelResolver.keyMaskLongF);
        decryptSite1(ChannelResolver.maskIntJ & ChannelResolver.stringCountIntB, ChannelResolver.keyMaskLongU);
        Class firstClass;
        // Each required class is resolved from a decrypted name with an empty String array, whose
        // size is Integer.reverse(0) = 0. A null result aborts initialization with an
        // IllegalArgumentException carrying another decrypted message. The else-if chain means
        // each assignment is reached only after every earlier lookup succeeded.
        if ((firstClass = ReflectionUtil.forName(decryptSite2(ChannelResolver.maskIntB, ChannelResolver.keyMaskLongR), new String[ChannelResolver.stringCountIntA])) == null) {
            throw new IllegalArgumentException(decryptSite3(ChannelResolver.utilityIntA, ChannelResolver.keyLongSeed ^ ChannelResolver.keyMaskLongA));
        } else if ((channelHolderClass = ReflectionUtil.forName(decryptSite4(ChannelResolver.maskIntD & ChannelResolver.maskIntM, ChannelResolver.keyMaskLongO), new String[ChannelResolver.lengthIntA])) == null) {
            throw new IllegalArgumentException(decryptSite5(ChannelResolver.maskIntE & ChannelResolver.stringIndexIntA, ChannelResolver.keyMaskLongC));
        } else if ((connectionClass = ReflectionUtil.forName(decryptSite6(ChannelResolver.maskIntS, ChannelResolver.keyMaskLongM ^ ChannelResolver.keyMaskLongD), new String[ChannelResolver.lengthIntB])) == null) {
            throw new IllegalArgumentException(decryptSite7(ChannelResolver.maskIntF, ChannelResolver.keyMaskLongG));
        } else if ((connectionHolderField = ReflectionUtils.findFieldAt(firstClass, ChannelResolver.channelHolderClass, ChannelResolver.indexIntE)) == null) {
            throw new IllegalArgumentException(decryptSite8(ChannelResolver.maskIntP, ChannelResolver.keyMaskLongK ^ ChannelResolver.keyMaskLongI) + ChannelResolver.channelHolderClass + decryptSite9(ChannelResolver.maskIntH & ChannelResolver.maskIntG, ChannelResolver.keyMaskLongL) + firstClass);
        } else if ((channelHolderFieldOnConnection = ReflectionUtils.findFieldAt(ChannelResolver.connectionClass, ChannelResolver.channelHolderClass, ChannelResolver.indexIntF)) == null) {
            throw new IllegalArgumentException(decryptSite10(ChannelResolver.maskIntQ & ChannelResolver.maskIntI, ChannelResolver.keyMaskLongJ) + ChannelResolver.channelHolderClass + decryptSite11(ChannelResolver.maskIntT, ChannelResolver.keyMaskLongE ^ ChannelResolver.keyMaskLongQ) + ChannelResolver.connectionClass);
        }
        Class delegatingClass;
        // The delegating class is optional. When its name resolves, a field must be found from a
        // single candidate name, or initialization fails with a NullPointerException. The array
        // size is 16384 = 2^14 rotated right by 110 mod 32 = 14, which is 1, and the name goes in
        // slot 0. When the class does not resolve, delegateField is set to null.
        if ((delegatingClass = ReflectionUtil.forName(decryptSite12(ChannelResolver.stringIndexIntB, ChannelResolver.keyMaskLongS ^ ChannelResolver.keyMaskLongH), new String[ChannelResolver.maskIntK])) != null) {
            String[] fieldNames;
            (fieldNames = new String[ChannelResolver.stringIndexIntC])[ChannelResolver.indexIntD] = decryptSite13(ChannelResolver.maskIntL, ChannelResolver.keyMaskLongT);
            ChannelResolver.delegateField = ReflectionUtils.findFieldByNames(delegatingClass, fieldNames);
            if (ChannelResolver.delegateField == null) {
                throw new NullPointerException(decryptSite14(ChannelResolver.indexIntG & ChannelResolver.maskIntC, ChannelResolver.keyMaskLongB));
            }
        } else {
            ChannelResolver.delegateField = null;
        }
        // The Channel field on the holder class is resolved last, at index maskIntR, which is a
        // rotation of 0 and so equals 0.
        channelField = ReflectionUtils.findFieldAt(ChannelResolver.channelHolderClass, Channel.class, maskIntR);
    }

    /**
     * Fills encryptedStrings slots 0 to 16 from decode calls on helper classes. It must run after
     * both arrays are allocated, and any Throwable raised here is passed on unchanged.
     */
    private static void populateEncryptedStrings() {
        try {
            ChannelResolver.cipherSeedLong = 3013023752274206084L;
            // Key material is cipherSeedLong XORed with the same constant that a uses, then split
            // into eight big-endian bytes the same way.
            long key = ChannelResolver.cipherSeedLong ^ 0xA62252757A3640BL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << (8 * i) >>> 56);
            }
            DESKeySpec desKeySpec = new DESKeySpec(keyBytes);
            SecretKey secretKey = secretKeyFactory.generateSecret(desKeySpec);
            IvParameterSpec iv = new IvParameterSpec(new byte[8]);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, iv);
            // With i = 0 the case 0 branch writes slots 0 to 16, one entry per table index.
            for (int i = 0; i < 1; i++) {
                switch (i) {
                    case 0:
                        ChannelResolver.encryptedStrings[0] = StringDecoder4.decodeF("", (byte)52, 70);
                        ChannelResolver.encryptedStrings[1] = ParameterStrings.decodeC("", (byte)52, 67);
                        ChannelResolver.encryptedStrings[2] = StringCrypt.decodeC("", (byte)52, 67);
                        ChannelResolver.encryptedStrings[3] = StringDecoder1.decodeD("", (byte)52, 68);
                        ChannelResolver.encryptedStrings[4] = StringDecoderB3.decodeE("", (byte)52, 69);
                        ChannelResolver.encryptedStrings[5] = ErrorStrings.decodeF("", (byte)52, 70);
                        ChannelResolver.encryptedStrings[6] = StringDecoder1.decodeD("", (byte)52, 68);
                        ChannelResolver.encryptedStrings[7] = StringDecoderG.decodeE("", (byte)52, 69);
                        ChannelResolver.encryptedStrings[8] = StringDecoderH.decodeD("", (byte)52, 68);
                        ChannelResolver.encryptedStrings[9] = KeyStrings.decodeD("", (byte)52, 68);
                        ChannelResolver.encryptedStrings[10] = StringDecoderP.decodeB("", (byte)52, 66);
                        ChannelResolver.encryptedStrings[11] = StringCipherF.decodeC("", (byte)52, 67);
                        ChannelResolver.encryptedStrings[12] = StringDecoderL.decodeB("", (byte)52, 66);
                        ChannelResolver.encryptedStrings[13] = CipherErrorStrings.decodeE("", (byte)52, 69);
                        ChannelResolver.encryptedStrings[14] = StringDecoderL.decodeB("", (byte)52, 66);
                        ChannelResolver.encryptedStrings[15] = StringDecoderI.decodeA("", (byte)52, 65);
                        ChannelResolver.encryptedStrings[16] = DescriptorStrings.decodeF("", (byte)52, 70);
                        break;
                    case 1:
                        ChannelResolver.encryptedStrings[0] = DescriptorStrings.decodeC("", (byte)52, 67);
                        ChannelResolver.encryptedStrings[1] = StringDecoderP.decodeE("", (byte)52, 69);
                        ChannelResolver.encryptedStrings[2] = ErrorMessages.decodeB("", (byte)52, 66);
                        ChannelResolver.encryptedStrings[3] = StringDecoderG.decodeA("", (byte)52, 65);
                        ChannelResolver.encryptedStrings[4] = DigestStringHelper.decodeC("", (byte)52, 67);
                        ChannelResolver.encryptedStrings[5] = StringDecoder2.decodeA("", (byte)52, 65);
                        ChannelResolver.encryptedStrings[6] = StringDecoder10.decodeD("", (byte)52, 68);
                        ChannelResolver.encryptedStrings[7] = StringTableG.decodeF("", (byte)52, 70);
                        ChannelResolver.encryptedStrings[8] = StringDecoderB3.decodeF("", (byte)52, 70);
                        ChannelResolver.encryptedStrings[9] = StringDecoderB3.decodeD("", (byte)52, 68);
                        ChannelResolver.encryptedStrings[10] = ParameterStrings.decodeE("", (byte)52, 69);
                        ChannelResolver.encryptedStrings[11] = StringDecoderNine.decodeC("", (byte)52, 67);
                        ChannelResolver.encryptedStrings[12] = CipherErrorStrings.decodeA("", (byte)52, 65);
                        ChannelResolver.encryptedStrings[13] = CipherStringHelper.decodeA("", (byte)52, 65);
                        ChannelResolver.encryptedStrings[14] = StringDecoder2.decodeC("", (byte)52, 67);
                        ChannelResolver.encryptedStrings[15] = DescriptorStrings.decodeB("", (byte)52, 66);
                        ChannelResolver.encryptedStrings[16] = ErrorStrings.decodeB("", (byte)52, 66);
                        break;
                    case 2:
                        ChannelResolver.encryptedStrings[0] = StringDecoder2.decodeB("", (byte)52, 66);
                        break;
                    case 4:
                        ChannelResolver.encryptedStrings[0] = KeyStrings.decodeD("", (byte)52, 68);
                        break;
                }
            }
        } catch (Throwable throwable) {
            // rethrow is typed to return a RuntimeException only so this line can be written as a
            // throw; the original Throwable, checked or not, is what propagates.
            throw rethrow(throwable);
        }
    }

    /**
     * Returns the Netty Channel for a connection, or null after logging when any reflective step
     * fails. proxyPlayer is used only to name its class in the log message.
     */
    @Nullable
    public static Channel resolveChannel(Object proxyPlayer, InboundConnection connection) {
        try {
            Object channelHolder;
            // This branch is taken when connectionClass equals the connection's runtime class or
            // is a subclass of it; the holder is then read straight off the connection.
            if (connection.getClass().isAssignableFrom(connectionClass)) {
                channelHolder = channelHolderFieldOnConnection.get(connection);
            } else if (delegateField != null) {
                InboundConnection delegate = (InboundConnection) delegateField.get(connection);
                channelHolder = connectionHolderField.get(delegate);
            } else {
                channelHolder = connectionHolderField.get(connection);
            }
            // Final hop: reads the Channel from the holder. A null holder or a holder of the wrong
            // type makes Field.get throw, which falls into the catch.
            return (Channel) channelField.get(channelHolder);
        } catch (Exception e) {
            // The log message is two decrypted pieces around the player class's canonical name,
            // followed by the exception and an empty argument array of size Integer.reverse(0) =
            // 0.
            Logger2.error(decryptSite15(ChannelResolver.reversedZeroInt, ChannelResolver.keyLongMask ^ ChannelResolver.keyMaskLongP) + proxyPlayer.getClass().getCanonicalName() + decryptSite16(ChannelResolver.maskIntO, ChannelResolver.keyMaskLongN), e, new Object[ChannelResolver.arraySizeC]);
            return null;
        }
    }

    /**
     * Links a string call site. It finds the static method named a in this class, using a type
     * parsed from a decoded descriptor, adapts it to the requested methodType with asType and
     * wraps it in a MutableCallSite. Any failure becomes a RuntimeException whose message includes
     * the requested name and type and keeps the cause.
     */
    private static Object bootstrapCallSite(MethodHandles.Lookup lookup, String str, MethodType methodType) {
        try {
            MethodHandle target = lookup.findStatic(ChannelResolver.class, new String(new byte[]{'a'}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderNine.decodeF("", (byte)29, 70), ChannelResolver.class.getClassLoader()));
            MutableCallSite callSite = new MutableCallSite(target.asType(methodType));
            return callSite;
        } catch (Exception e) {
            throw new RuntimeException(StringCipherH.decodeA("", (byte)29, 65) + str + StringCipherF.decodeD("", (byte)29, 68) + methodType.toString(), e);
        }
    }

    /**
     * The unchecked cast to T erases to Throwable, so any Throwable, checked ones included, is
     * thrown without being declared or wrapped; the method never returns normally.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Holds one lazily computed linkage result per slot: either a value or the LinkageError met
     * while computing it. Slot 1 caches the bootstrap handle, and slots 0 and 2 to 17 cache the
     * call sites of decryptSite0 to decryptSite16.
     */
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(18);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet keeps only the first stored result, so threads racing to link the same
         * slot all read the same Linkage, including a stored failure.
         */
        static Linkage store(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new Linkage(value, error));
            return (Linkage)cells.get(index);
        }

        /**
         * A cached failure is rethrown on every call, so a slot that failed to link never retries.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Runs the bootstrap with (lookup, name, type) and requires a CallSite whose target type
         * equals arguments[2], the requested type. Errors pass through unchanged. Any other
         * Throwable is wrapped in BootstrapMethodError, including the ClassCastException and
         * WrongMethodTypeException raised here.
         */
        static Object makeCallSite(MethodHandle bootstrap, Object... arguments) {
            try {
                Object result = bootstrap.invokeWithArguments(arguments);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Requires a bootstrap taking at least two parameters with a Lookup first. Its result is
         * passed through an identity handle for the class in arguments[2], which checks and casts
         * it to that type, and a failed cast is wrapped in BootstrapMethodError.
         */
        static Object makeConstant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Maps a reflective failure to a LinkageError. A LinkageError cause is returned as is;
         * otherwise IllegalAccessException, NoSuchMethodException and NoSuchFieldException map to
         * their matching Error, and anything else to IncompatibleClassChangeError. The new error's
         * cause is the original cause, or the exception itself when it has none.
         */
        static LinkageError failure(ReflectiveOperationException x) {
            if (x.getCause() instanceof LinkageError)
                return (LinkageError) x.getCause();
            LinkageError error = new IncompatibleClassChangeError(x.getMessage());
            if (x instanceof IllegalAccessException)
                error = new IllegalAccessError(x.getMessage());
            if (x instanceof NoSuchMethodException)
                error = new NoSuchMethodError(x.getMessage());
            if (x instanceof NoSuchFieldException)
                error = new NoSuchFieldError(x.getMessage());
            error.initCause(x.getCause() == null ? x : x.getCause());
            return error;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T { throw (T) t; }
    }

    /**
     * Links cell 0 on first use and calls its target. Unlike the other sites, the lookup and link
     * steps sit inside the outer try, so their failures also leave through sneakyThrow.
     */
    private static String decryptSite0(int p0, long p1) {
        String result;
        try {
            Linkage cs = Linkage.cells.get(0);
            if (cs == null)
                try {
                    cs = Linkage.store(0, Linkage.makeCallSite(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
                } catch (LinkageError e) {
                    cs = Linkage.store(0, null, e);
                }
            // invokeExact needs the exact (int, long)String type, which makeCallSite already
            // checked against stringType(); the String cast is part of that exact signature.
            result = (String)((CallSite)cs.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable t) {
            throw Linkage.sneakyThrow(t);
        }
        return result;
    }

    /**
     * Looks up once a static method of this class with the bootstrapType signature and caches the
     * handle in cell 1. A reflective failure is stored as the LinkageError from Linkage.failure
     * and rethrown on this call and every later one.
     */
    private static MethodHandle bootstrapHandle() {
        MethodHandle handle;
        Linkage cs = Linkage.cells.get(1);
        if (cs == null) try {
            cs = Linkage.store(1, MethodHandles.lookup().findStatic(ChannelResolver.class, "", bootstrapType()), null);
        }
        catch (ReflectiveOperationException e) {
            cs = Linkage.store(1, null, Linkage.failure(e));
        }
        catch (LinkageError e) {
            cs = Linkage.store(1, null, e);
        }
        handle = (MethodHandle)cs.get();
        return handle;
    }

    /**
     * Signature (Lookup, String, MethodType) returning Object, the shape that makeCallSite invokes
     * with its three arguments.
     */
    private static MethodType bootstrapType() {
        MethodType type;
        Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        type = MethodType.methodType(Object.class, parameters);
        return type;
    }

    /**
     * Signature (int, long) returning String. It is passed as the requested type and checked
     * against the linked target.
     */
    private static MethodType stringType() {
        Class<?>[] parameters = new Class<?>[]{int.class, long.class};
        MethodType type = MethodType.methodType(String.class, parameters);
        return type;
    }

    /**
     * Cell 2. Like every decryptSite from here on, it links its cell once through bootstrapHandle
     * and stringType, caches a link failure that cs.get() rethrows, and invokes the target with
     * the caller's int and long; only the cell index differs.
     */
    private static String decryptSite1(int p0, long p1) {
        Linkage cs = Linkage.cells.get(2);
        if (cs == null) try {
            cs = Linkage.store(2, Linkage.makeCallSite(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
        }
        catch (LinkageError e) {
            cs = Linkage.store(2, null, e);
        }
        try {
            return (String)((CallSite)cs.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable t) {
            throw Linkage.sneakyThrow(t);
        }
    }

    /**
     * Cell 3; supplies the name of the first class resolved in the static block.
     */
    private static String decryptSite2(int p0, long p1) {
        Linkage cs = Linkage.cells.get(3);
        if (cs == null) try {
            cs = Linkage.store(3, Linkage.makeCallSite(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
        }
        catch (LinkageError e) {
            cs = Linkage.store(3, null, e);
        }
        try {
            return (String)((CallSite)cs.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable t) {
            throw Linkage.sneakyThrow(t);
        }
    }

    /**
     * Cell 4; supplies the message used when the first class cannot be resolved.
     */
    private static String decryptSite3(int p0, long p1) {
        Linkage cs = Linkage.cells.get(4);
        if (cs == null) try {
            cs = Linkage.store(4, Linkage.makeCallSite(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
        }
        catch (LinkageError e) {
            cs = Linkage.store(4, null, e);
        }
        try {
            return (String)((CallSite)cs.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable t) {
            throw Linkage.sneakyThrow(t);
        }
    }

    /**
     * Cell 5; supplies the holder class name.
     */
    private static String decryptSite4(int p0, long p1) {
        Linkage cs = Linkage.cells.get(5);
        if (cs == null) try {
            cs = Linkage.store(5, Linkage.makeCallSite(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
        }
        catch (LinkageError e) {
            cs = Linkage.store(5, null, e);
        }
        try {
            return (String)((CallSite)cs.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable t) {
            throw Linkage.sneakyThrow(t);
        }
    }

    /**
     * Cell 6; supplies the message used when the holder class is missing.
     */
    private static String decryptSite5(int p0, long p1) {
        Linkage cs = Linkage.cells.get(6);
        if (cs == null) try {
            cs = Linkage.store(6, Linkage.makeCallSite(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
        }
        catch (LinkageError e) {
            cs = Linkage.store(6, null, e);
        }
        try {
            return (String)((CallSite)cs.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable t) {
            throw Linkage.sneakyThrow(t);
        }
    }

    /**
     * Cell 7; supplies the connection class name.
     */
    private static String decryptSite6(int p0, long p1) {
        Linkage cs = Linkage.cells.get(7);
        if (cs == null) try {
            cs = Linkage.store(7, Linkage.makeCallSite(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
        }
        catch (LinkageError e) {
            cs = Linkage.store(7, null, e);
        }
        try {
            return (String)((CallSite)cs.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable t) {
            throw Linkage.sneakyThrow(t);
        }
    }

    /**
     * Cell 8; supplies the message used when the connection class is missing.
     */
    private static String decryptSite7(int p0, long p1) {
        Linkage cs = Linkage.cells.get(8);
        if (cs == null) try {
            cs = Linkage.store(8, Linkage.makeCallSite(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
        }
        catch (LinkageError e) {
            cs = Linkage.store(8, null, e);
        }
        try {
            return (String)((CallSite)cs.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable t) {
            throw Linkage.sneakyThrow(t);
        }
    }

    /**
     * Cell 9; supplies the leading text of the message used when no holder field is found on the
     * first class.
     */
    private static String decryptSite8(int p0, long p1) {
        Linkage cs = Linkage.cells.get(9);
        if (cs == null) try {
            cs = Linkage.store(9, Linkage.makeCallSite(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
        }
        catch (LinkageError e) {
            cs = Linkage.store(9, null, e);
        }
        try {
            return (String)((CallSite)cs.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable t) {
            throw Linkage.sneakyThrow(t);
        }
    }

    /**
     * Cell 10; supplies the middle text of that same message, placed between the holder class and
     * the searched class.
     */
    private static String decryptSite9(int p0, long p1) {
        Linkage cs = Linkage.cells.get(10);
        if (cs == null) try {
            cs = Linkage.store(10, Linkage.makeCallSite(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
        }
        catch (LinkageError e) {
            cs = Linkage.store(10, null, e);
        }
        try {
            return (String)((CallSite)cs.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable t) {
            throw Linkage.sneakyThrow(t);
        }
    }

    /**
     * Cell 11; supplies the leading text of the message used when no holder field is found on
     * connectionClass.
     */
    private static String decryptSite10(int p0, long p1) {
        Linkage cs = Linkage.cells.get(11);
        if (cs == null) try {
            cs = Linkage.store(11, Linkage.makeCallSite(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
        }
        catch (LinkageError e) {
            cs = Linkage.store(11, null, e);
        }
        try {
            return (String)((CallSite)cs.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable t) {
            throw Linkage.sneakyThrow(t);
        }
    }

    /**
     * Cell 12; supplies the middle text of that message, placed before connectionClass.
     */
    private static String decryptSite11(int p0, long p1) {
        Linkage cs = Linkage.cells.get(12);
        if (cs == null) try {
            cs = Linkage.store(12, Linkage.makeCallSite(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
        }
        catch (LinkageError e) {
            cs = Linkage.store(12, null, e);
        }
        try {
            return (String)((CallSite)cs.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable t) {
            throw Linkage.sneakyThrow(t);
        }
    }

    /**
     * Cell 13; supplies the optional delegating class name.
     */
    private static String decryptSite12(int p0, long p1) {
        Linkage cs = Linkage.cells.get(13);
        if (cs == null) try {
            cs = Linkage.store(13, Linkage.makeCallSite(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
        }
        catch (LinkageError e) {
            cs = Linkage.store(13, null, e);
        }
        try {
            return (String)((CallSite)cs.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable t) {
            throw Linkage.sneakyThrow(t);
        }
    }

    /**
     * Cell 14; supplies the single candidate name used to find delegateField.
     */
    private static String decryptSite13(int p0, long p1) {
        Linkage cs = Linkage.cells.get(14);
        if (cs == null) try {
            cs = Linkage.store(14, Linkage.makeCallSite(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
        }
        catch (LinkageError e) {
            cs = Linkage.store(14, null, e);
        }
        try {
            return (String)((CallSite)cs.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable t) {
            throw Linkage.sneakyThrow(t);
        }
    }

    /**
     * Cell 15; supplies the NullPointerException message used when the delegating class exists but
     * its field is not found.
     */
    private static String decryptSite14(int p0, long p1) {
        Linkage cs = Linkage.cells.get(15);
        if (cs == null) try {
            cs = Linkage.store(15, Linkage.makeCallSite(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
        }
        catch (LinkageError e) {
            cs = Linkage.store(15, null, e);
        }
        try {
            return (String)((CallSite)cs.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable t) {
            throw Linkage.sneakyThrow(t);
        }
    }

    /**
     * Cell 16; supplies the first part of the resolveChannel log message, placed before the player
     * class name.
     */
    private static String decryptSite15(int p0, long p1) {
        Linkage cs = Linkage.cells.get(16);
        if (cs == null) try {
            cs = Linkage.store(16, Linkage.makeCallSite(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
        }
        catch (LinkageError e) {
            cs = Linkage.store(16, null, e);
        }
        try {
            return (String)((CallSite)cs.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable t) {
            throw Linkage.sneakyThrow(t);
        }
    }

    /**
     * Cell 17; supplies the part of the resolveChannel log message that follows the player class
     * name.
     */
    private static String decryptSite16(int p0, long p1) {
        Linkage cs = Linkage.cells.get(17);
        if (cs == null) try {
            cs = Linkage.store(17, Linkage.makeCallSite(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
        }
        catch (LinkageError e) {
            cs = Linkage.store(17, null, e);
        }
        try {
            return (String)((CallSite)cs.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable t) {
            throw Linkage.sneakyThrow(t);
        }
    }
}
