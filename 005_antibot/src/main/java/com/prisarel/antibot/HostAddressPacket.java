package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.net.InetAddress;
import java.net.UnknownHostException;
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

public class HostAddressPacket implements IpAddress {

    private static int decryptedCount = Integer.reverse(536870912);
    private static int encryptedCount = Integer.reverse(536870912);
    private static String[] encryptedStrings = new String[encryptedCount];
    private static String[] decryptedStrings = new String[decryptedCount];
    private static long keyC;
    private static long keyB = Long.reverse(5589999849031967425L);
    private static long keyD = Long.reverse(3314649325744685056L);
    private static int offset = 0 >>> 101 | 0 << -101;
    private static int keyE = Integer.reverse(Integer.MIN_VALUE);
    private static long keyF = Long.reverse(5589999849031967425L);
    private static long xorKeyG = Long.reverse(3314649325744685056L);
    private static int tokenH = 16777216 >>> 55 | 16777216 << -55;
    private static long keyI = Long.reverse(5589999849031967425L);
    private static long keyJ = Long.reverse(3314649325744685056L);
    private static int maskK = Integer.reverse(-1073741824);
    private static long keyM = Long.reverse(7175266917866382017L);
    private static int mask = (-1 >>> 169 | -1 << -169) & ~0;

    private String host;

    // Decrypts and caches the string at the given index; found by name from the bootstrap method.
    private static String a(int stringId, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        key ^= 0x4D1FFB00B3C3AFF9L ^ 0x0074L;
        if (decryptedStrings[stringId] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{(byte) (28 + 40), (byte) (31 + 38), 83,
                        (byte) (28 + 19), (byte) (34 + 33), (byte) (63 + 3), (byte) (7 + 60), 47, (byte) (62 + 18),
                        (byte) (33 + 42), (byte) (15 + 52), (byte) (5 + 78), (byte) (11 + 42), (byte) (61 + 19),
                        (byte) (75 + 22), (byte) (85 + 15), (byte) (26 + 74), (byte) (58 + 47), (byte) (92 + 18),
                        (byte) (68 + 35)}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, 83}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(CipherSetupStrings.decode("\u018c\u0199\u0198\u015b\u019b\u0197\u0192\u019b\u01a6\u0195\u0162\u0195\u01a3\u01aa\u01a0\u019a\u01a8\u01ae\u016a\u0504\u0501\u0505\u0507\u04f7\u04dc\u0504\u04f4\u050c\u04ed\u04f9", (byte) 85, 66));
            }
            byte[] byteKey = new byte[8];
            byteKey[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; ++i) {
                byteKey[i] = (byte) (key << i * 8 >>> 56);
            }
            cipher.init(2, factory.generateSecret(new DESKeySpec(byteKey)), new IvParameterSpec(new byte[8]));
            decryptedStrings[stringId] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[stringId])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[stringId];
    }

    static {
        init();
    }

    // Fills the table of encrypted strings.
    private static void init() {
        try {
            keyC = -8987619119514400334L;
            long realKey = keyC ^ 0x4D1FFB00B3C3AFF9L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (12 + 56), (byte) (14 + 55),
                    (byte) (33 + 50), (byte) (8 + 39), (byte) (7 + 60), (byte) (52 + 14), (byte) (31 + 36),
                    (byte) (40 + 7), (byte) (44 + 36), (byte) (41 + 34), 67, (byte) (36 + 47), (byte) (33 + 20), 80,
                    (byte) (74 + 23), (byte) (98 + 2), (byte) (2 + 98), (byte) (38 + 67), (byte) (86 + 24),
                    (byte) (88 + 15)}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, 83}, StandardCharsets.UTF_8));
            byte[] byteKey = new byte[8];
            byteKey[0] = (byte) (realKey >>> 56);
            for (int i = 1; i < 8; ++i) {
                byteKey[i] = (byte) (realKey << i * 8 >>> 56);
            }
            cipher.init(2, factory.generateSecret(new DESKeySpec(byteKey)), new IvParameterSpec(new byte[8]));
            for (int id = 0; id < 1; ++id) {
                switch (id) {
                    case 0:
                        encryptedStrings[0] = EncodedTableStrings.decode("\u055c\u0585\u0576\u0541\u0578\u0546\u0564\u0544\u058a\u0566\u055d\u058c\u056f\u0590\u058d\u054b\u0554\u058b\u0575\u0566\u058c\u0582\u0557\u057c\u056a\u0595\u058f\u055e\u0591\u059d\u0583\u0590\u057b\u0583\u057c\u055a\u05a1\u05a2\u057f\u0574\u05ab\u0569\u05ad\u0574", (byte) 80, 70);
                        encryptedStrings[1] = EncodedTableStrings.unmask("\u016f\u0198\u0189\u0154\u018b\u0159\u0177\u0157\u019d\u0179\u0170\u019f\u0182\u01a3\u01a0\u015e\u0167\u019e\u0188\u0179\u019f\u0187\u01a9\u018e\u0183\u0184\u016c\u019d\u0166\u0193\u0183\u0169\u01aa\u0194\u0179\u0197\u0186\u0196\u0189\u01b4\u0179\u017c\u01bc\u0187", (byte) 80, 65);
                        encryptedStrings[2] = DescriptorStrings.unmask("\u0186\u0152\u018f\u0187\u0176\u0193\u016b\u019a\u018c\u0160\u016b\u0176\u017a\u0194\u0180\u0160\u017d\u0172\u0192\u019e\u019c\u0175\u0172\u0173", (byte) 80, 66);
                        encryptedStrings[3] = TableTailStrings.decode("\u0582\u055f\u0552\u0572\u0562\u0583\u0568\u056b\u0578\u0569\u055b\u0554", (byte) 80, 70);
                        break;
                    case 1:
                        encryptedStrings[0] = AlternateTableStrings.decode("\u055c\u0585\u0576\u0541\u0578\u0546\u0564\u0544\u058a\u0566\u055d\u058c\u056f\u0590\u058d\u054b\u0554\u058b\u0575\u0566\u058c\u0582\u0557\u057c\u056a\u0595\u058f\u055e\u0591\u059d\u0583\u0590\u0571\u0590\u0590\u0597\u05a9\u0583\u0575\u0579\u0597\u0589\u05ad\u0574", (byte) 80, 70);
                        encryptedStrings[1] = SecondaryTableStrings.decode("\u055c\u0585\u0576\u0541\u0578\u0546\u0564\u0544\u058a\u0566\u055d\u058c\u056f\u0590\u058d\u054b\u0554\u058b\u0575\u0566\u058c\u0574\u0596\u057b\u0570\u0571\u0559\u058a\u0553\u0580\u0570\u0556\u059c\u0578\u05a3\u0563\u059e\u0596\u0580\u0594\u05aa\u059b\u059d\u0574", (byte) 80, 70);
                        encryptedStrings[2] = TertiaryTableStrings.decode("\u0573\u053f\u057c\u0574\u0563\u0580\u0558\u0587\u0579\u054d\u0557\u0585\u054e\u0551\u0573\u058c\u0576\u0569\u0598\u056f\u058d\u0578\u058d\u0575\u0599\u059a\u059a\u056b\u059b\u0571\u057c\u0585", (byte) 80, 70);
                        encryptedStrings[3] = AlternateTableStrings.unmask("\u018c\u016e\u0151\u016d\u0190\u0156\u0156\u018f\u019a\u016e\u0161\u0167", (byte) 80, 66);
                        break;
                    case 2:
                        encryptedStrings[0] = AlternateTableStrings.decode("\u056d\u0576\u0547\u0556\u0567\u058b\u0544\u0575\u056e\u0589\u0584\u058f\u0581\u0563\u0589\u0569\u0593\u0583\u0567\u0592\u0586\u0595\u0576\u059c\u0574\u0575\u0570\u059a\u0578\u0591\u0580\u0590", (byte) 80, 70);
                        break;
                    case 4:
                        encryptedStrings[0] = SpareTableStrings.decode("\u0541\u055c\u0586\u0586\u0555\u0540\u0576\u0579\u055a\u0583\u0588\u0566\u0568\u0550\u056e\u0546\u0564\u0597\u056d\u0576\u0591\u056e\u058e\u0576\u0556\u0570\u057e\u059b\u0579\u058e\u056f\u0562", (byte) 80, 69);
                        break;
                }
            }
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    @Override
    public void readFrom(ByteBuf byteBuf, int protocol) {
        String host = BufferCodec.readString(byteBuf);
        if (host == null) {
            throw new IllegalArgumentException(callSite0(offset, keyB ^ keyD));
        }
        if (host.isEmpty()) {
            throw new IllegalArgumentException(callSite1(keyE, keyF ^ xorKeyG));
        }
        this.host = host;
    }

    @Override
    @Generated
    public String toString() {
        return callSite2(tokenH, keyI ^ keyJ) + getHost() + callSite3(maskK & mask, keyM);
    }

    @Override
    public void writeTo(ByteBuf byteBuf, int protocol) {
        BufferCodec.writeString(byteBuf, host);
    }

    // Bootstrap for the string call sites; links them to a(int, long). Found by name from bootstrapHandle().
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(HostAddressPacket.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DescriptorStrings.decode("\u00fd\u011f\u0121\u0101\u0125\u0144\u013c\u0152\u013e\u010d\u014b\u0141\u014f\u0149\u0112\u0137\u0159\u0158\u0150\u0156\u0150\u0125", (byte) 43, 65), HostAddressPacket.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(BootstrapErrorStrings.decode("\u0499\u04a6\u04a5\u0468\u04a8\u04a4\u049f\u04a8\u04b3\u04a2\u046f\u04a2\u04b0\u04b7\u04ad\u04a7\u04b5\u04bb\u0477\u0811\u080e\u0812\u0814\u0804\u07e9\u0811\u0801\u0819\u07fa\u0806\u048e", (byte) 43, 68) + name + SeparatorStrings.decode("\u010f", (byte) 43, 66) + type.toString(), e);
        }
    }

    @Generated
    HostAddressPacket() {
    }

    @Override
    public InetAddress getInetAddress() throws UnknownHostException {
        return InetAddress.getByName(this.host);
    }

    @Generated
    public String getHost() {
        return this.host;
    }

    @Override
    public byte[] getBytes() {
        throw new UnsupportedOperationException();
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    private static String callSite0(int i, long l) {
        CallSiteLinkage l2 = CallSiteLinkage.cells.get(0);
        if (l2 == null) {
            try {
                l2 = CallSiteLinkage.keep(0, CallSiteLinkage.site(HostAddressPacket.bootstrapHandle(), MethodHandles.lookup(), "\u3e80", HostAddressPacket.callSiteType()), null);
            } catch (LinkageError e) {
                l2 = CallSiteLinkage.keep(0, null, e);
            }
        }
        try {
            return (String) ((CallSite) l2.get()).getTarget().invokeExact(i, l);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage l = CallSiteLinkage.cells.get(1);
        if (l == null) {
            try {
                l = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(HostAddressPacket.class, "c", HostAddressPacket.bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                l = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e));
            } catch (LinkageError e) {
                l = CallSiteLinkage.keep(1, null, e);
            }
        }
        return (MethodHandle) l.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] args = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, args);
    }

    private static MethodType callSiteType() {
        Class<?>[] argTypes = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, argTypes);
    }

    private static String callSite1(int i, long l) {
        CallSiteLinkage l2 = CallSiteLinkage.cells.get(2);
        if (l2 == null) {
            try {
                l2 = CallSiteLinkage.keep(2, CallSiteLinkage.site(HostAddressPacket.bootstrapHandle(), MethodHandles.lookup(), "\u3e83", HostAddressPacket.callSiteType()), null);
            } catch (LinkageError e) {
                l2 = CallSiteLinkage.keep(2, null, e);
            }
        }
        try {
            return (String) ((CallSite) l2.get()).getTarget().invokeExact(i, l);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    private static String callSite2(int i, long l) {
        CallSiteLinkage l2 = CallSiteLinkage.cells.get(3);
        if (l2 == null) {
            try {
                l2 = CallSiteLinkage.keep(3, CallSiteLinkage.site(HostAddressPacket.bootstrapHandle(), MethodHandles.lookup(), "\u3e80", HostAddressPacket.callSiteType()), null);
            } catch (LinkageError e) {
                l2 = CallSiteLinkage.keep(3, null, e);
            }
        }
        try {
            return (String) ((CallSite) l2.get()).getTarget().invokeExact(i, l);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    private static String callSite3(int i, long l) {
        CallSiteLinkage l2 = CallSiteLinkage.cells.get(4);
        if (l2 == null) {
            try {
                l2 = CallSiteLinkage.keep(4, CallSiteLinkage.site(HostAddressPacket.bootstrapHandle(), MethodHandles.lookup(), "\u3e83", HostAddressPacket.callSiteType()), null);
            } catch (LinkageError e) {
                l2 = CallSiteLinkage.keep(4, null, e);
            }
        }
        try {
            return (String) ((CallSite) l2.get()).getTarget().invokeExact(i, l);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(5);

        final Object value;

        final LinkageError error;

        CallSiteLinkage(Object o, LinkageError linkageError) {
            this.value = o;
            this.error = linkageError;
        }

        static CallSiteLinkage keep(int id, Object o, LinkageError linkageError) {
            cells.compareAndSet(id, null, new CallSiteLinkage(o, linkageError));
            return cells.get(id);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle method, Object... args) {
            try {
                Object o = method.invokeWithArguments(args);
                if (!(o instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) o).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return o;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle method, Object... args) {
            try {
                if (method.type().parameterCount() < 2 || method.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Class<?> cls = (Class<?>) args[2];
                MethodHandle identity = MethodHandles.identity(cls);
                Object o = method.invokeWithArguments(args);
                return identity.invoke(o);
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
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

        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
