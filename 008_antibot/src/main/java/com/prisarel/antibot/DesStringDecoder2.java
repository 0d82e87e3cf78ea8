package com.prisarel.antibot;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class DesStringDecoder2 {

    private static int string11Index;
    private static int string13Index;
    private static int thirdReplacementCount;
    private static long string7KeyMask;
    private static long string9KeyMask;
    private static long string13KeyMask;
    private static long string5Key;
    private static long string5KeyMask;
    private static long string4Key;
    private static long string11KeyMask;
    private static int string1Index;
    private static int string2Index;
    private static int thirdHandlerFlag;
    private static String[] decodedStrings;
    private static int string6IndexMask;
    private static int secondReplacementCount;
    private static long string12Key;
    private static int string0Index;
    public static final String keyName;
    private static int encodedCount;
    private static long string9Key;
    private static int secondHandlerSlot;
    private static final Set<PathProvider> handlerSet;
    private static int string8Index;
    private static int stringCount;
    private static long string0Key;
    private static int thirdHandlerSlot;
    private static int string5Index;
    private static int handlerCount;
    private static int string12Index;
    private static String[] encodedStrings;
    private static int string3Index;
    private static long string0KeyMask;
    private static final String siteName;
    private static int string6Index;
    private static long string8Key;
    private static long string11Key;
    private static long string1Key;
    private static int string1IndexMask;
    private static long string3Key;
    private static long string12KeyMask;
    private static int firstHandlerSlot;
    private static long string6Key;
    private static int string7Index;
    private static int string8IndexMask;
    private static int string2IndexMask;
    private static long string2Key;
    private static long string3KeyMask;
    private static int string4Index;
    private static int firstHandlerFlag;
    private static int firstReplacementCount;
    private static long string7Key;
    private static int string9Index;
    private static int secondHandlerFlag;
    private static int string10Index;
    private static long string10Key;
    private static long string13Key;
    private static long cipherKey;

    static {
        DesStringDecoder2.stringCount = 1792 >>> 103 | 1792 << ~103 + 1;
        DesStringDecoder2.encodedCount = Integer.reverse(1879048192);
        DesStringDecoder2.string0Index = Integer.reverse(0);
        DesStringDecoder2.string0Key = Long.reverse(3756413998186307231L);
        DesStringDecoder2.string0KeyMask = Long.reverse(-5620492334958379008L);
        DesStringDecoder2.string1Index = Integer.reverse(Integer.MIN_VALUE);
        DesStringDecoder2.string1IndexMask = (-1 >>> 132 | -1 << -132) & ~0;
        DesStringDecoder2.string1Key = Long.reverse(-8781607364413153633L);
        DesStringDecoder2.handlerCount = 3 >>> 128 | 3 << -128;
        DesStringDecoder2.firstHandlerSlot = 0 >>> 100 | 0 << ~100 + 1;
        DesStringDecoder2.string2Index = Integer.reverse(1073741824);
        DesStringDecoder2.string2IndexMask = (-1 >>> 163 | -1 << ~163 + 1) & ~0;
        DesStringDecoder2.string2Key = Long.reverse(-8781607364413153633L);
        DesStringDecoder2.string3Index = 3145728 >>> 20 | 3145728 << ~20 + 1;
        DesStringDecoder2.string3Key = Long.reverse(3756413998186307231L);
        DesStringDecoder2.string3KeyMask = Long.reverse(-5620492334958379008L);
        DesStringDecoder2.string4Index = 2097152 >>> 51 | 2097152 << -51;
        DesStringDecoder2.string4Key = Long.reverse(-8781607364413153633L);
        DesStringDecoder2.string5Index = Integer.reverse(-1610612736);
        DesStringDecoder2.string5Key = Long.reverse(3756413998186307231L);
        DesStringDecoder2.string5KeyMask = Long.reverse(-5620492334958379008L);
        DesStringDecoder2.firstHandlerFlag = 0 >>> 227 | 0 << -227;
        DesStringDecoder2.firstReplacementCount = Integer.reverse(0);
        DesStringDecoder2.secondHandlerSlot = Integer.reverse(Integer.MIN_VALUE);
        DesStringDecoder2.string6Index = 201326592 >>> 217 | 201326592 << -217;
        DesStringDecoder2.string6IndexMask = -1 >>> 255 | -1 << -255;
        DesStringDecoder2.string6Key = Long.reverse(-8781607364413153633L);
        DesStringDecoder2.string7Index = Integer.reverse(-536870912);
        DesStringDecoder2.string7Key = Long.reverse(3756413998186307231L);
        DesStringDecoder2.string7KeyMask = Long.reverse(-5620492334958379008L);
        DesStringDecoder2.string8Index = (1048576 >>> 177 | 1048576 << -177) & ~0;
        DesStringDecoder2.string8IndexMask = Integer.reverse(-1);
        DesStringDecoder2.string8Key = Long.reverse(-8781607364413153633L);
        DesStringDecoder2.string9Index = (4608 >>> 201 | 4608 << -201) & ~0;
        DesStringDecoder2.string9Key = Long.reverse(3756413998186307231L);
        DesStringDecoder2.string9KeyMask = Long.reverse(-5620492334958379008L);
        DesStringDecoder2.secondHandlerFlag = 0 >>> 168 | 0 << -168;
        DesStringDecoder2.secondReplacementCount = Integer.reverse(0);
        DesStringDecoder2.thirdHandlerSlot = Integer.reverse(1073741824);
        DesStringDecoder2.string10Index = Integer.reverse(1342177280);
        DesStringDecoder2.string10Key = Long.reverse(-8781607364413153633L);
        DesStringDecoder2.string11Index = Integer.reverse(-805306368);
        DesStringDecoder2.string11Key = Long.reverse(3756413998186307231L);
        DesStringDecoder2.string11KeyMask = Long.reverse(-5620492334958379008L);
        DesStringDecoder2.string12Index = 1572864 >>> 17 | 1572864 << -17;
        DesStringDecoder2.string12Key = Long.reverse(3756413998186307231L);
        DesStringDecoder2.string12KeyMask = Long.reverse(-5620492334958379008L);
        DesStringDecoder2.string13Index = Integer.reverse(-1342177280);
        DesStringDecoder2.string13Key = Long.reverse(3756413998186307231L);
        DesStringDecoder2.string13KeyMask = Long.reverse(-5620492334958379008L);
        DesStringDecoder2.thirdHandlerFlag = Integer.reverse(0);
        DesStringDecoder2.thirdReplacementCount = (0 >>> 175 | 0 << -175) & ~0;
        DesStringDecoder2.decodedStrings = new String[DesStringDecoder2.stringCount];
        DesStringDecoder2.encodedStrings = new String[DesStringDecoder2.encodedCount];
        try {
            initEncodedStrings();
        } catch (GeneralSecurityException e) {
            throw new ExceptionInInitializerError(e);
        }
        keyName = linkString0(DesStringDecoder2.string0Index,
                DesStringDecoder2.string0Key ^ DesStringDecoder2.string0KeyMask);
        siteName = linkString1(DesStringDecoder2.string1Index
                & DesStringDecoder2.string1IndexMask, DesStringDecoder2.string1Key);
        PathProvider[] handlers = new PathProvider[DesStringDecoder2.handlerCount];
        handlers[DesStringDecoder2.firstHandlerSlot] = new GuardEntry(linkString2(DesStringDecoder2.string2Index
                & DesStringDecoder2.string2IndexMask, DesStringDecoder2.string2Key),
                linkString3(DesStringDecoder2.string3Index,
                DesStringDecoder2.string3Key ^ DesStringDecoder2.string3KeyMask),
                linkString4(DesStringDecoder2.string4Index, DesStringDecoder2.string4Key),
                linkString5(DesStringDecoder2.string5Index,
                DesStringDecoder2.string5Key ^ DesStringDecoder2.string5KeyMask),
                DesStringDecoder2.firstHandlerFlag != 0,
                new ReplacedText[DesStringDecoder2.firstReplacementCount]);
        handlers[DesStringDecoder2.secondHandlerSlot] = new GuardEntry(linkString6(DesStringDecoder2.string6Index
                & DesStringDecoder2.string6IndexMask, DesStringDecoder2.string6Key),
                linkString7(DesStringDecoder2.string7Index,
                DesStringDecoder2.string7Key ^ DesStringDecoder2.string7KeyMask),
                linkString8(DesStringDecoder2.string8Index & DesStringDecoder2.string8IndexMask,
                DesStringDecoder2.string8Key),
                linkString9(DesStringDecoder2.string9Index,
                DesStringDecoder2.string9Key ^ DesStringDecoder2.string9KeyMask),
                DesStringDecoder2.secondHandlerFlag != 0,
                new ReplacedText[DesStringDecoder2.secondReplacementCount]);
        handlers[DesStringDecoder2.thirdHandlerSlot] = new GuardEntry(linkString10(DesStringDecoder2.string10Index,
                DesStringDecoder2.string10Key),
                linkString11(DesStringDecoder2.string11Index,
                DesStringDecoder2.string11Key ^ DesStringDecoder2.string11KeyMask),
                linkString12(DesStringDecoder2.string12Index,
                DesStringDecoder2.string12Key ^ DesStringDecoder2.string12KeyMask),
                linkString13(DesStringDecoder2.string13Index,
                DesStringDecoder2.string13Key ^ DesStringDecoder2.string13KeyMask),
                DesStringDecoder2.thirdHandlerFlag != 0,
                new ReplacedText[DesStringDecoder2.thirdReplacementCount]);
        handlerSet = WrappedSet.of(handlers);
    }

    public static ParallelUrlClassLoader3 wrapHandlers(FileLocation httpsConnection) {
        return httpsConnection.resolve(DesStringDecoder2.handlerSet);
    }

    private static void initEncodedStrings() throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException {
        DesStringDecoder2.cipherKey = -470400896376863700L;
        long key = 0x923b30fe61199d7eL ^ DesStringDecoder2.cipherKey;
        Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
        SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
        byte[] keyBytes = new byte[8];
        keyBytes[0] = (byte) (key >>> 56);
        for (int i = 1; i < keyBytes.length; i++) {
            keyBytes[i] = (byte) ((key << i * 8) >>> 56);
        }
        cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
        // Only the first case is reached, the loop runs once.
        for (int i = 0, length = 1; i < length; ++i) switch (i) {
            case 1 -> {
                DesStringDecoder2.encodedStrings[0] = CipherFailureFactory.decodeF("", (byte) 52, 70);
                DesStringDecoder2.encodedStrings[1] = StringDecoder10.decodeA("", (byte) 52, 65);
                DesStringDecoder2.encodedStrings[2] = StringDecoder7.decodeF("", (byte) 52, 70);
                DesStringDecoder2.encodedStrings[3] = CipherFailureFactory.decodeE("", (byte) 52, 69);
                DesStringDecoder2.encodedStrings[4] = StringDecoder1.decodeA("", (byte) 52, 65);
                DesStringDecoder2.encodedStrings[5] = ChainDecoder.decodeD("", (byte) 52, 68);
                DesStringDecoder2.encodedStrings[6] = ErrorStrings.decodeF("", (byte) 52, 70);
                DesStringDecoder2.encodedStrings[7] = Decoder15.decodeF("", (byte) 52, 70);
                DesStringDecoder2.encodedStrings[8] = Decoder5.decodeD("", (byte) 52, 68);
                DesStringDecoder2.encodedStrings[9] = CodeDecoder.decodeC("", (byte) 52, 67);
                DesStringDecoder2.encodedStrings[10] = TextDecoder.decodeB("", (byte) 52, 66);
                DesStringDecoder2.encodedStrings[11] = Decoder15.decodeB("", (byte) 52, 66);
                DesStringDecoder2.encodedStrings[12] = CountDecoder.decodeA("", (byte) 52, 65);
                DesStringDecoder2.encodedStrings[13] = Decoder6.decodeE("", (byte) 52, 69);
            }
            case 0 -> {
                DesStringDecoder2.encodedStrings[0] = Decoder4.decodeF("", (byte) 52, 70);
                DesStringDecoder2.encodedStrings[1] = MessageDecoderH.decodeD("", (byte) 52, 68);
                DesStringDecoder2.encodedStrings[2] = Decoder3.decodeF("", (byte) 52, 70);
                DesStringDecoder2.encodedStrings[3] = Decoder6.decodeD("", (byte) 52, 68);
                DesStringDecoder2.encodedStrings[4] = MessageDecoderF.decodeA("", (byte) 52, 65);
                DesStringDecoder2.encodedStrings[5] = CipherMessageDecoder.decodeE("", (byte) 52, 69);
                DesStringDecoder2.encodedStrings[6] = ConfigStrings.decodeA("", (byte) 52, 65);
                DesStringDecoder2.encodedStrings[7] = ChainDecoder.decodeF("", (byte) 52, 70);
                DesStringDecoder2.encodedStrings[8] = ConfigStrings.decodeA("", (byte) 52, 65);
                DesStringDecoder2.encodedStrings[9] = Decryptor.decodeB("", (byte) 52, 66);
                DesStringDecoder2.encodedStrings[10] = CountDecoder.decodeF("", (byte) 52, 70);
                DesStringDecoder2.encodedStrings[11] = Decoder15.decodeF("", (byte) 52, 70);
                DesStringDecoder2.encodedStrings[12] = Decoder14.decodeD("", (byte) 52, 68);
                DesStringDecoder2.encodedStrings[13] = MessageDecoderE.decodeB("", (byte) 52, 66);
            }
            case 2 -> DesStringDecoder2.encodedStrings[0] = Decoder8.decodeD("", (byte) 52, 68);
            case 4 -> DesStringDecoder2.encodedStrings[0] = ChainDecoder.decodeE("", (byte) 52, 69);
            default -> {
            }
        }
    }

    // Decrypts the encoded string at the given index once and caches the result.
    private static String decodeString(int id, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long key = seed ^ 0x4dL ^ 0x923b30fe61199d7eL;
        if (DesStringDecoder2.decodedStrings[id] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(CountDecoder.decodeA("", (byte) 119, 65));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < keyBytes.length; i++) {
                keyBytes[i] = (byte) ((key << i * 8) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            DesStringDecoder2.decodedStrings[id] = new String(cipher.doFinal(Base64.getDecoder().decode(DesStringDecoder2.encodedStrings[id])), StandardCharsets.UTF_8);
        }
        return DesStringDecoder2.decodedStrings[id];
    }

    public static boolean hasHandler(FileLocation httpsConnection) {
        return httpsConnection.contains(DesStringDecoder2.handlerSet);
    }

    private static String linkString0(int id, long value) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.link(DesStringDecoder2.bootstrap(), MethodHandles.lookup(), "", DesStringDecoder2.stringSiteType()), null);
            } catch (LinkageError linkageError) {
                linked = CallSiteLinkage.keep(0, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, value);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static MethodHandle bootstrap() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1,
                        MethodHandles.lookup().findStatic(DesStringDecoder2.class, "", DesStringDecoder2.bootstrapType()),
                        null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                linked = CallSiteLinkage.keep(1, null, linkageError);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType stringSiteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String linkString1(int n, long l) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.link(DesStringDecoder2.bootstrap(), MethodHandles.lookup(), "", DesStringDecoder2.stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                linked = CallSiteLinkage.keep(2, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String linkString2(int id, long value) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(3, CallSiteLinkage.link(DesStringDecoder2.bootstrap(), MethodHandles.lookup(), "", DesStringDecoder2.stringSiteType()), null);
            } catch (LinkageError linkageError) {
                linked = CallSiteLinkage.keep(3, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, value);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String linkString3(int id, long value) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(4, CallSiteLinkage.link(DesStringDecoder2.bootstrap(), MethodHandles.lookup(), "", DesStringDecoder2.stringSiteType()), null);
            } catch (LinkageError linkageError) {
                linked = CallSiteLinkage.keep(4, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, value);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String linkString4(int n, long l) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(5, CallSiteLinkage.link(DesStringDecoder2.bootstrap(), MethodHandles.lookup(), "", DesStringDecoder2.stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                linked = CallSiteLinkage.keep(5, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String linkString5(int n, long l) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(6, CallSiteLinkage.link(DesStringDecoder2.bootstrap(), MethodHandles.lookup(), "", DesStringDecoder2.stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                linked = CallSiteLinkage.keep(6, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String linkString6(int id, long value) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(7, CallSiteLinkage.link(DesStringDecoder2.bootstrap(), MethodHandles.lookup(), "", DesStringDecoder2.stringSiteType()), null);
            } catch (LinkageError linkageError) {
                linked = CallSiteLinkage.keep(7, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, value);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String linkString7(int n, long l) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(8);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(8, CallSiteLinkage.link(DesStringDecoder2.bootstrap(), MethodHandles.lookup(), "", DesStringDecoder2.stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                linked = CallSiteLinkage.keep(8, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String linkString8(int n, long l) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(9);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(9, CallSiteLinkage.link(DesStringDecoder2.bootstrap(), MethodHandles.lookup(), "", DesStringDecoder2.stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                linked = CallSiteLinkage.keep(9, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String linkString9(int n, long l) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(10);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(10, CallSiteLinkage.link(DesStringDecoder2.bootstrap(), MethodHandles.lookup(), "", DesStringDecoder2.stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                linked = CallSiteLinkage.keep(10, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String linkString10(int n, long l) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(11);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(11, CallSiteLinkage.link(DesStringDecoder2.bootstrap(), MethodHandles.lookup(), "", DesStringDecoder2.stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                linked = CallSiteLinkage.keep(11, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String linkString11(int n, long l) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(12);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(12, CallSiteLinkage.link(DesStringDecoder2.bootstrap(), MethodHandles.lookup(), "", DesStringDecoder2.stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                linked = CallSiteLinkage.keep(12, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String linkString12(int n, long l) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(13);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(13, CallSiteLinkage.link(DesStringDecoder2.bootstrap(), MethodHandles.lookup(), "", DesStringDecoder2.stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                linked = CallSiteLinkage.keep(13, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String linkString13(int n, long l) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(14);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(14, CallSiteLinkage.link(DesStringDecoder2.bootstrap(), MethodHandles.lookup(), "", DesStringDecoder2.stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                linked = CallSiteLinkage.keep(14, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(15);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int n, Object object, LinkageError linkageError) {
            cells.compareAndSet(n, null, new CallSiteLinkage(object, linkageError));
            return cells.get(n);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object link(MethodHandle m, Object... arrobject) {
            Object object;
            try {
                object = m.invokeWithArguments(arrobject);
                if (!(object instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) object).getTarget().type().equals(arrobject[2])) {
                    throw new WrongMethodTypeException();
                }
                return object;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle m, Object... arrobject) {
            try {
                if (m.type().parameterCount() < 2 || m.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arrobject[2]).invoke(m.invokeWithArguments(arrobject));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                return (LinkageError) reflectiveOperationException.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
            if (reflectiveOperationException instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(reflectiveOperationException.getMessage());
            }
            linkageError.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
            return linkageError;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
