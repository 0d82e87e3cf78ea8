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

public class AddressFormatter {

    private static String[] decrypted;
    private static int octetMask2;
    private static int lowByteMask;
    private static int groupStart;
    private static int octetMask1;
    private static int errorMessageIdMask;
    private static int octetMask3;
    private static long separatorKey1;
    private static int decryptedCount;
    private static int separatorId0;
    private static int errorMessageId;
    private static int separatorId1;
    private static int octetIndex1;
    private static String[] encrypted;
    private static int octetIndex0;
    private static int highByteMask;
    private static int octetIndex3;
    private static int lowByteOffset;
    private static int lastGroup;
    private static int separatorIdMask0;
    private static long separatorKey2;
    private static int lowByteIndexShift;
    private static long separatorKeyMask2;
    private static int octetMask0;
    private static int byteIndexShift;
    private static long groupSeparatorKey;
    private static int octetIndex2;
    private static int separatorId2;
    private static long errorMessageKey;
    private static int highByteShift;
    private static long keySeed;
    private static int groupCount;
    private static int separatorIdMask1;
    private static int ipv6Capacity = (78 >>> 225 | 78 << -225) & ~0;
    private static int encryptedCount;
    private static long separatorKey0;
    private static int groupSeparatorId;

    static {
        AddressFormatter.groupStart = Integer.reverse(0);
        AddressFormatter.groupCount = Integer.reverse(268435456);
        AddressFormatter.byteIndexShift = Integer.reverse(Integer.MIN_VALUE);
        AddressFormatter.highByteShift = (33554432 >>> 22 | 33554432 << ~22 + 1) & ~0;
        AddressFormatter.highByteMask = (2088960 >>> 37 | 2088960 << ~37 + 1) & ~0;
        AddressFormatter.lowByteIndexShift = Integer.reverse(Integer.MIN_VALUE);
        AddressFormatter.lowByteOffset = 8388608 >>> 23 | 8388608 << ~23 + 1;
        AddressFormatter.lowByteMask = (2040 >>> 227 | 2040 << ~227 + 1) & ~0;
        AddressFormatter.lastGroup = 28 >>> 130 | 28 << ~130 + 1;
        AddressFormatter.groupSeparatorId = (0 >>> 104 | 0 << ~104 + 1) & ~0;
        AddressFormatter.groupSeparatorKey = Long.reverse(-4513725564986914770L);
        AddressFormatter.octetIndex0 = (0 >>> 153 | 0 << -153) & ~0;
        AddressFormatter.octetMask0 = Integer.reverse(-16777216);
        AddressFormatter.separatorId0 = Integer.reverse(Integer.MIN_VALUE);
        AddressFormatter.separatorIdMask0 = -1 >>> 48 | -1 << -48;
        AddressFormatter.separatorKey0 = Long.reverse(-4513725564986914770L);
        AddressFormatter.octetIndex1 = Integer.reverse(Integer.MIN_VALUE);
        AddressFormatter.octetMask1 = (16320 >>> 134 | 16320 << -134) & ~0;
        AddressFormatter.separatorId1 = 33554432 >>> 184 | 33554432 << ~184 + 1;
        AddressFormatter.separatorIdMask1 = -1 >>> 200 | -1 << ~200 + 1;
        AddressFormatter.separatorKey1 = Long.reverse(-4513725564986914770L);
        AddressFormatter.octetIndex2 = (65536 >>> 47 | 65536 << ~47 + 1) & ~0;
        AddressFormatter.octetMask2 = (1069547520 >>> 118 | 1069547520 << ~118 + 1) & ~0;
        AddressFormatter.separatorId2 = Integer.reverse(-1073741824);
        AddressFormatter.separatorKey2 = Long.reverse(8456641361840113710L);
        AddressFormatter.separatorKeyMask2 = Long.reverse(-5476377146882523136L);
        AddressFormatter.octetIndex3 = Integer.reverse(-1073741824);
        AddressFormatter.octetMask3 = (4177920 >>> 174 | 4177920 << ~174 + 1) & ~0;
        AddressFormatter.errorMessageId = Integer.reverse(536870912);
        AddressFormatter.errorMessageIdMask = (-1 >>> 242 | -1 << -242) & ~0;
        AddressFormatter.errorMessageKey = Long.reverse(-4513725564986914770L);
        AddressFormatter.decryptedCount = Integer.reverse(-1610612736);
        AddressFormatter.encryptedCount = (5242880 >>> 84 | 5242880 << ~84 + 1) & ~0;
        AddressFormatter.decrypted = new String[AddressFormatter.decryptedCount];
        AddressFormatter.encrypted = new String[AddressFormatter.encryptedCount];
        AddressFormatter.invoke();
    }

    // Looked up by the name "a" in bootstrapCallSite, so the name must stay.
    private static String a(int id, long keyPart)
            throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        keyPart ^= 45L;
        long cipherKey = keyPart ^ 0xba40312b11ae1dcbL;
        if (AddressFormatter.decrypted[id] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecryptorE.E("", (byte) 74, 69));
            }

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (cipherKey >>> 56);
            for (int i = 1; i < 8; i++)
                keyBytes[i] = (byte) (int) ((cipherKey << (i * 8)) >>> 56);

            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            AddressFormatter.decrypted[id] = new String(cipher.doFinal(Base64.getDecoder().decode(AddressFormatter.encrypted[id])),
                    StandardCharsets.UTF_8);
        }
        return AddressFormatter.decrypted[id];
    }

    private static Object bootstrapCallSite(MethodHandles.Lookup caller, String name, MethodType type) {
        try {
            return new MutableCallSite(
                    caller.findStatic(AddressFormatter.class, new String(new byte[]{97}, StandardCharsets.UTF_8),
                            MethodType.fromMethodDescriptorString(CaptchaStringDecoder.B("", (byte) 125, 66), AddressFormatter.class.getClassLoader())
                    ).asType(type)
            );
        } catch (Exception e) {
            throw new RuntimeException(DescriptorDecoder.D("", (byte) 125, 68) + name + StringDecoder2.E("", (byte) 125, 69) + type.toString(), e);
        }
    }

    // Fills the table of encrypted strings that a(int, long) decrypts on demand.
    private static void invoke() {
        try {
            AddressFormatter.keySeed = 8363424986490223278L;
            long cipherKey = AddressFormatter.keySeed ^ 0xba40312b11ae1dcbL;
            Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (cipherKey >>> 56);
            for (int i = 1; i < 8; i++)
                keyBytes[i] = (byte) (int) ((cipherKey << (i * 8)) >>> 56);

            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

            for (int i = 0, o = 1; i < o; i++) {
                switch (i) {
                    case 0:
                        AddressFormatter.encrypted[0] = StringDecryptorG.C("", (byte) 85, 67);
                        AddressFormatter.encrypted[1] = StringDecoderF.B("", (byte) 85, 66);
                        AddressFormatter.encrypted[2] = StringDecoderF.C("", (byte) 85, 67);
                        AddressFormatter.encrypted[3] = StringDecoderB.B("", (byte) 85, 66);
                        AddressFormatter.encrypted[4] = StringDecoderD.C("", (byte) 85, 67);
                        break;
                    case 1:
                        AddressFormatter.encrypted[0] = ByteStringDecoder.C("", (byte) 85, 67);
                        AddressFormatter.encrypted[1] = StringDecoderH2.F("", (byte) 85, 70);
                        AddressFormatter.encrypted[2] = StringDecryptorG.D("", (byte) 85, 68);
                        AddressFormatter.encrypted[3] = StringDecoderC.F("", (byte) 85, 70);
                        AddressFormatter.encrypted[4] = StringDecoderB.B("", (byte) 85, 66);
                        break;
                    case 2:
                        AddressFormatter.encrypted[0] = StringDecoderE.D("", (byte) 85, 68);
                        break;
                    case 4:
                        AddressFormatter.encrypted[0] = StringDecoderB.A("", (byte) 85, 65);
                        break;
                }
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    public static String formatAddress(InetAddress address) {
        byte[] bytes = address.getAddress();
        return formatBytes(bytes);
    }

    public static String formatBytes(byte[] bytes) {
        switch (bytes.length) {
            case 4: {
                return (bytes[octetIndex0] & octetMask0) + AddressFormatter.linkString0(separatorId0 & separatorIdMask0, separatorKey0)
                        + (bytes[octetIndex1] & octetMask1) + AddressFormatter.linkString1(separatorId1 & separatorIdMask1, separatorKey1)
                        + (bytes[octetIndex2] & octetMask2) + AddressFormatter.linkString2(separatorId2, separatorKey2 ^ separatorKeyMask2)
                        + (bytes[octetIndex3] & octetMask3);
            }

            case 16: {
                StringBuilder sb = new StringBuilder(ipv6Capacity);
                for (int i = groupStart; i < groupCount; i++) {
                    sb.append(Integer.toHexString(
                            ((bytes[i << byteIndexShift] << highByteShift) & highByteMask) |
                                    (bytes[(i << lowByteIndexShift) + lowByteOffset] & lowByteMask)
                    ));
                    if (i < lastGroup)
                        sb.append(AddressFormatter.linkString3(groupSeparatorId, groupSeparatorKey));
                }
                return sb.toString();
            }

            default:
                throw new IllegalArgumentException(AddressFormatter.linkString4(errorMessageId & errorMessageIdMask, errorMessageKey) + bytes.length);
        }
    }

    private static String linkString0(int id, long key) {
        CallSiteCache linked;
        if ((linked = CallSiteCache.cells.get(0)) == null) {
            try {
                linked = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringCallType()), null);
            } catch (LinkageError error) {
               linked = CallSiteCache.keep(0, null, error);
            }
        }
        try {
            Object result = (String) ((CallSite)linked.get()).getTarget().invokeExact(id,key);return (String)result;
        } catch (Throwable th) {throw CallSiteCache.pass(th);}
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteCache linked;
        if ((linked = CallSiteCache.cells.get(1)) == null) {
            try {
                linked = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(AddressFormatter.class,
                        "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
              linked = CallSiteCache.keep(1, null, CallSiteCache.failure(error));
            } catch (LinkageError error) {
            linked = CallSiteCache.keep(1, null, error);
            }
        }
        return (MethodHandle)linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] types = new Class[]{MethodHandles.Lookup.class,String.class,MethodType.class};
        return MethodType.methodType(Object.class, types);
    }

    private static MethodType stringCallType() {
        Class<?>[] types = new Class[]{int.class,long.class};
        return MethodType.methodType(String.class, types);
    }

    private static String linkString1(int id, long key) {
        CallSiteCache linked;
        if ((linked = CallSiteCache.cells.get(2)) == null) {
            try {
                linked = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringCallType()), null);
            } catch (LinkageError error) {
            linked = CallSiteCache.keep(2, null, error);
            }
        }
        try {
            Object result = (String) ((CallSite)linked.get()).getTarget().invokeExact(id,key);return (String)result;
        } catch (Throwable th) {throw CallSiteCache.pass(th);}
   }

    private static String linkString2(int id, long key) {
        CallSiteCache linked;
        if ((linked = CallSiteCache.cells.get(3)) == null) {
            try {
                linked = CallSiteCache.keep(3, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringCallType()), null);
            } catch (LinkageError error) {
               linked = CallSiteCache.keep(3, null, error);
            }
        }
        try {
            Object result = (String) ((CallSite)linked.get()).getTarget().invokeExact(id,key);return (String)result;
        } catch (Throwable th) {throw CallSiteCache.pass(th);}
   }

    private static String linkString3(int id, long key) {
        CallSiteCache linked;
        if ((linked = CallSiteCache.cells.get(4)) == null) {
            try {
                linked = CallSiteCache.keep(4, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringCallType()), null);
            } catch (LinkageError error) {
            linked = CallSiteCache.keep(4, null, error);
            }
        }
        try {
            Object result = (String) ((CallSite)linked.get()).getTarget().invokeExact(id,key);return (String)result;
        } catch (Throwable th) {throw CallSiteCache.pass(th);}
   }

    private static String linkString4(int id, long key) {
        CallSiteCache linked;
        if ((linked = CallSiteCache.cells.get(5)) == null) {
            try {
                linked = CallSiteCache.keep(5, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringCallType()), null);
            } catch (LinkageError error) {
              linked = CallSiteCache.keep(5, null, error);
            }
        }
        try {
            Object result = (String) ((CallSite)linked.get()).getTarget().invokeExact(id,key);return (String)result;
        } catch (Throwable th) {throw CallSiteCache.pass(th);}
    }

    // Holds one linked call site or bootstrap handle per slot, or the error met while linking it.
    private static final class CallSiteCache {

        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray(6);

        final Object value;

        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCache keep(int i, Object value, LinkageError error) {
            CallSiteCache.cells.compareAndSet(i, null, new CallSiteCache(value, error));
            return CallSiteCache.cells.get(i);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        static Object site(MethodHandle factory, Object... args) {
            try {
                Object site = factory.invokeWithArguments(args);
                if (site instanceof CallSite && ((CallSite) site).getTarget().type().equals(args[2])) {
                    return site;
                } else {
                    throw site instanceof CallSite ? new WrongMethodTypeException() : new ClassCastException();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle factory, Object... args) {
            try {
                if (factory.type().parameterCount() >= 2 && factory.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class) args[2]).invoke(factory.invokeWithArguments(args));
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException noProduce) {
            LinkageError contingency;
            if (noProduce.getCause() instanceof LinkageError) {
                contingency = (LinkageError) noProduce.getCause();
            } else {
                contingency = new IncompatibleClassChangeError(noProduce.getMessage());
                if (noProduce instanceof IllegalAccessException) {
                    contingency = new IllegalAccessError(noProduce.getMessage());
                }

                if (noProduce instanceof NoSuchMethodException) {
                    contingency = new NoSuchMethodError(noProduce.getMessage());
                }

                if (noProduce instanceof NoSuchFieldException) {
                    contingency = new NoSuchFieldError(noProduce.getMessage());
                }

                contingency.initCause(noProduce.getCause() == null ? noProduce : noProduce.getCause());
            }

            return contingency;
        }

        static <T extends Throwable> RuntimeException pass(Throwable fault) throws T {
            throw (T) fault;
        }
    }
}
