package com.prisarel.antibot;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.net.InetAddress;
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

public class IpAddressFormatter {

    private static int initialBuilderCapacity = (2496 >>> 6 | 2496 << ~6 + 1) & ~0;

    private static int ipv4Index0;
    private static int ipv4Mask1;
    private static int ipv4SiteIntA;
    private static int siteMaskB;
    private static long siteSeedC;
    private static int ipv4Index1;
    private static int ipv4Mask2;
    private static int ipv4SiteIntB;
    private static long separatorSeedA;
    private static long separatorSeedB;
    private static int ipv4Index3;
    private static int ipv4Mask3;
    private static int ipv4SiteInt;
    private static long portSiteSeedA;
    private static long siteKeyHighC;

    private static int ipv4Index4;
    private static int ipv4Mask4;

    private static int errorSiteShift;
    private static long errorSeedA;
    private static long errorSeedB;

    private static long desKeyBits;
    private static int hexLoopStart = (0 >>> 153 | 0 << -153) & ~0;
    private static int hexLoopEnd;
    private static int hexIndexShift;
    private static int hexShift;
    private static int hexMask1;
    private static int hexShiftB;
    private static int hexIndexOffset;
    private static int hexMask2;
    private static int separatorLimit;
    private static int separatorKeyInt;
    private static long separatorSeedD;
    private static long separatorSeedC;

    private static int stringTableSize;
    private static int encryptedStringCount;

    private static String[] decryptedStrings;
    private static String[] encryptedStrings;

    static {
        hexLoopEnd = Integer.reverse(268435456);
        hexIndexShift = 131072 >>> 49 | 131072 << -49;
        hexShift = 1 >>> 253 | 1 << ~253 + 1;
        hexMask1 = -2147483521 >>> 183 | -2147483521 << -183;
        hexShiftB = Integer.reverse(Integer.MIN_VALUE);
        hexIndexOffset = 4 >>> 130 | 4 << ~130 + 1;
        hexMask2 = Integer.reverse(-16777216);
        separatorLimit = 234881024 >>> 249 | 234881024 << ~249 + 1;
        separatorKeyInt = (0 >>> 228 | 0 << ~228 + 1) & ~0;
        separatorSeedD = Long.reverse(1443565367263443670L);
        separatorSeedC = Long.reverse(7493989779944505344L);
        ipv4Index0 = Integer.reverse(0);
        ipv4Mask1 = 510 >>> 225 | 510 << -225;
        ipv4SiteIntA = Integer.reverse(Integer.MIN_VALUE);
        siteMaskB = Integer.reverse(-1);
        siteSeedC = Long.reverse(8937555147207949014L);
        ipv4Index1 = Integer.reverse(Integer.MIN_VALUE);
        ipv4Mask2 = -2147483521 >>> 95 | -2147483521 << ~95 + 1;
        ipv4SiteIntB = Integer.reverse(1073741824);
        separatorSeedA = Long.reverse(1443565367263443670L);
        separatorSeedB = Long.reverse(7493989779944505344L);
        ipv4Index3 = (128 >>> 6 | 128 << ~6 + 1) & ~0;
        ipv4Mask3 = 1069547520 >>> 182 | 1069547520 << ~182 + 1;
        ipv4SiteInt = Integer.reverse(-1073741824);
        portSiteSeedA = Long.reverse(1443565367263443670L);
        siteKeyHighC = Long.reverse(7493989779944505344L);
        ipv4Index4 = Integer.reverse(-1073741824);
        ipv4Mask4 = 66846720 >>> 210 | 66846720 << ~210 + 1;
        errorSiteShift = 32768 >>> 141 | 32768 << ~141 + 1;
        errorSeedA = Long.reverse(1443565367263443670L);
        errorSeedB = Long.reverse(7493989779944505344L);
        stringTableSize = Integer.reverse(-1610612736);
        encryptedStringCount = (20 >>> 226 | 20 << ~226 + 1) & ~0;
        decryptedStrings = new String[stringTableSize];
        encryptedStrings = new String[encryptedStringCount];

        initStrings();
    }

    public static String formatBytes(byte[] bytes) {
        switch (bytes.length) {
            case 4: //IPv4
                return (bytes[ipv4Index0] & ipv4Mask1) + linkedPart0(ipv4SiteIntA & siteMaskB, siteSeedC)
                        + (bytes[ipv4Index1] & ipv4Mask2) + linkedPart1(ipv4SiteIntB, separatorSeedA ^ separatorSeedB)
                        + (bytes[ipv4Index3] & ipv4Mask3) + linkedPart2(ipv4SiteInt, portSiteSeedA ^ siteKeyHighC)
                        + (bytes[ipv4Index4] & ipv4Mask4);

            case 16: { //IPv6
                StringBuilder address = new StringBuilder(initialBuilderCapacity);
                for (int i = hexLoopStart; i < hexLoopEnd; i++) {
                    int seg = ((bytes[i << hexIndexShift] << hexShift) & hexMask1 | (bytes[(i << hexShiftB) + hexIndexOffset] & hexMask2));
                    address.append(Integer.toHexString(seg));
                    if (i < separatorLimit) address.append(linkedPart3(separatorKeyInt, separatorSeedD ^ separatorSeedC));
                }
                return address.toString();
            }
            default:
                throw new IllegalArgumentException(linkedPart4(
                        errorSiteShift,
                        errorSeedA ^ errorSeedB
                ) + bytes.length);
        }
    }

    public static String formatAddress(InetAddress address){
        byte[] bytes = address.getAddress();
        return IpAddressFormatter.formatBytes(bytes);
    }

    // Decrypts the string at the given slot on first use, deriving the DES key from the call-site key.
    private static String a(int seed, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        int keyPartB;
        long keyPartA = key ^ 0x16L ^ 0xb583945cd7cebf70L;

        if (decryptedStrings[seed] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;

            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));

            } catch (Exception e) {
                throw new RuntimeException(StringDecoderD.decodeStringD("", (byte) 78, 68));
            }

            byte[] iv = new byte[8];

            keyPartB = (int) (keyPartA >>> 56);
            iv[0x0] = (byte) keyPartB;

            for (int i = 1; i < 8; i++) {
                keyPartB = (int) (keyPartA << i * 8 >>> 56);
                iv[i] = (byte) keyPartB;
            }

            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(iv)), new IvParameterSpec(new byte[8]));
            decryptedStrings[seed] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[seed])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[seed];
    }

    // Bootstrap for the string call sites: binds them to the decrypting method.
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(IpAddressFormatter.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecoderA6.decodeStringA("",
                    (byte) 83, 65), IpAddressFormatter.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(StringDecoderE.decodeStringE("",
                    (byte) 83, 69) + name
                    + StringDecoderE2.decodeStringE("", (byte) 83, 69)
                    + type.toString(), e);
        }
    }

    private static void initStrings() {
        long key;
        int methodStringsCount;
        SecretKeyFactory secretKeyFactory;
        try {
            desKeyBits = 7736291054404046888L;

            key = desKeyBits ^ 0xb583945cd7cebf70L;

            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));

            byte[] iv = new byte[0x8];

            int step = 0;
            int keyPart = (int) (key >>> 56);
            iv[step] = (byte) keyPart;

            for (step = 1; step < 8; step++) {
                keyPart = (int) ((key << (step * 8)) >>> 56);
                iv[step] = (byte) keyPart;
            }
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(iv)), new IvParameterSpec(new byte[8]));

            methodStringsCount = 1;
            for (int m = 0; m < methodStringsCount; m++) {
                switch (m) {
                    case 0:
                        encryptedStrings[0] = StringDecoderC4.decodeStringF("", (byte) 9, 70);
                        encryptedStrings[1] = StringDecoderB2.decodeStringD("", (byte) 9, 68);
                        encryptedStrings[2] = StringDecoderB4.decodeStringD("", (byte) 9, 68);
                        encryptedStrings[3] = StringDecoderA5.decodeStringB("", (byte) 9, 70);
                        encryptedStrings[4] = StringDecoderB.decodeStringB("", (byte) 9, 66);
                        break;
                    case 1:
                        encryptedStrings[0] = StringDecoderF.decodeStringC("", (byte) 9, 67);
                        encryptedStrings[1] = StringDecoderC3.decodeStringC("", (byte) 9, 67);
                        encryptedStrings[2] = StringDecoderB.decodeStringF("", (byte) 9, 70);
                        encryptedStrings[3] = StringDecoderB.decodeStringF("", (byte) 9, 70);
                        encryptedStrings[4] = StringDecoderA4.decodeStringD("", (byte) 9, 68);
                        break;
                    case 2:
                        encryptedStrings[0] = StringDecoderN.decodeStringC("", (byte) 9, 67);
                        break;
                    case 4:
                        encryptedStrings[0] = StringDecoderC.decodeStringE("", (byte) 9, 69);
                        break;
                    default:
                        break;
                }
            }
        }  catch (Throwable propagation) {throw rethrowUnchecked(propagation);}
    }

    @SuppressWarnings("unchecked")
    private static <V extends Throwable> RuntimeException rethrowUnchecked(Throwable exception) throws V {
        // The cast is erased, so any throwable passes through without being declared.
        throw (V) exception;
    }

    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(6);

        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int i, Object value, LinkageError error) {
            cells.compareAndSet(i, null, new CallSiteLinkage(value, error));
            return cells.get(i);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... parameters) {
            try {
                Object site = bootstrap.invokeWithArguments(parameters);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) site).getTarget().type().equals(parameters[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... parameters) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Object value = bootstrap.invokeWithArguments(parameters);
                return MethodHandles.identity((Class<?>) parameters[2]).invoke(value);
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException exception) {
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError) exception.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(exception.getMessage());
            }
            if (exception instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(exception.getMessage());
            }
            if (exception instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(exception.getMessage());
            }
            linkageError.initCause(exception.getCause() == null ? exception : exception.getCause());
            return linkageError;
        }

        @SuppressWarnings("unchecked")
        static <V extends Throwable> RuntimeException pass(Throwable exception) throws V {
            throw (V) exception;
        }
    }

    private static String linkedPart0(int index, long seed) {
        CallSiteLinkage cached = CallSiteLinkage.cells.get(0);
        if (cached == null) {
            try {
                cached = CallSiteLinkage.keep(0, CallSiteLinkage.site(lookupBootstrapHandle(), MethodHandles.lookup(), "", partType()), null);
            } catch (LinkageError linkageError) {
                cached = CallSiteLinkage.keep(0, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static MethodHandle lookupBootstrapHandle() {
        CallSiteLinkage cached = CallSiteLinkage.cells.get(1);
        if (cached == null) {
            try {
                cached = CallSiteLinkage.keep(1,
                        MethodHandles.lookup().findStatic(IpAddressFormatter.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException exception) {
                cached = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(exception));
            } catch (LinkageError linkageError) {
                cached = CallSiteLinkage.keep(1, null, linkageError);
            }
        }
        return (MethodHandle) cached.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    private static MethodType partType() {
        return MethodType.methodType(String.class, int.class, long.class);
    }

    private static String linkedPart1(int index, long seed) {
        CallSiteLinkage cached = CallSiteLinkage.cells.get(2);
        if (cached == null) {
            try {
                cached = CallSiteLinkage.keep(2, CallSiteLinkage.site(lookupBootstrapHandle(), MethodHandles.lookup(), "", partType()), null);
            } catch (LinkageError linkageError) {
                cached = CallSiteLinkage.keep(2, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String linkedPart2(int index, long seed) {
        CallSiteLinkage cached = CallSiteLinkage.cells.get(3);
        if (cached == null) {
            try {
                cached = CallSiteLinkage.keep(3, CallSiteLinkage.site(lookupBootstrapHandle(), MethodHandles.lookup(), "", partType()), null);
            } catch (LinkageError linkageError) {
                cached = CallSiteLinkage.keep(3, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String linkedPart3(int index, long seed) {
        CallSiteLinkage cached = CallSiteLinkage.cells.get(4);
        if (cached == null) {
            try {
                cached = CallSiteLinkage.keep(4, CallSiteLinkage.site(lookupBootstrapHandle(), MethodHandles.lookup(), "", partType()), null);
            } catch (LinkageError linkageError) {
                cached = CallSiteLinkage.keep(4, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String linkedPart4(int index, long seed) {
        CallSiteLinkage cached = CallSiteLinkage.cells.get(5);
        if (cached == null) {
            try {
                cached = CallSiteLinkage.keep(5, CallSiteLinkage.site(lookupBootstrapHandle(), MethodHandles.lookup(), "", partType()), null);
            } catch (LinkageError linkageError) {
                cached = CallSiteLinkage.keep(5, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }
}
