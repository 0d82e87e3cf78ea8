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

import lombok.AccessLevel;
import lombok.Generated;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.experimental.FieldDefaults;

@FieldDefaults(level = AccessLevel.PRIVATE)
@Getter
@NoArgsConstructor(access = AccessLevel.PACKAGE)
public class AddressPacket2 implements NetworkAddress {

    String address;

    @Override
    public InetAddress toInetAddress() throws UnknownHostException {
        return InetAddress.getByName(address);
    }

    @Override
    public byte[] getAddressBytes() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void writeTo(ByteBuf out, int version) {
        PacketIO.writeString(out, address);
    }

    @Override
    public void readFrom(ByteBuf in, int version) {
        String text = PacketIO.readString(in);
        if (text == null) {
            throw new IllegalArgumentException(linkedString0(messageId, messageKey ^ decryptKey));
        }
        if (text.isEmpty()) {
            throw new IllegalArgumentException(linkedString1(errorCode, encryptKey));
        }
        address = text;
    }

    @Override
    @Generated
    public String toString() {
        return linkedString2(textIndex, seedHigh) + getAddress() + linkedString3(lengthOne, seedLow ^ decryptSeed);
    }

    private static int messageId = 0 >>> 133 | 0 << ~133 + 1;
    private static long messageKey = Long.reverse(4270370019176512629L);

    private static int errorCode = Integer.reverse(Integer.MIN_VALUE);

    private static int  textIndex = Integer.reverse(1073741824),  lengthOne = 6291456 >>> 53 | 6291456 << -53;
    private static long seedHigh = Long.reverse(5279176335707503733L), seedLow = Long.reverse(4270370019176512629L);
    private static long decryptKey = Long.reverse(8214565720323784704L), encryptKey = Long.reverse(5279176335707503733L);
    private static String[] decryptedStrings;
    private static String[] encryptedStrings;
    private static int decryptedCount = Integer.reverse(536870912), encryptedCount = (4 >>> 160 | 4 << -160) & ~0;
    private static long decryptSeed = Long.reverse(8214565720323784704L);
    private static long keySeed;

    static {
        decryptedStrings = new String[decryptedCount];
        encryptedStrings = new String[encryptedCount];
        initStrings();
    }

    private static void initStrings() {
        try {
            keySeed = -5891132534717758756L;
            long k = keySeed ^ 0x1cd37635cf3b3fa5L;
            Cipher cipher = Cipher.getInstance(new String(new byte[] { (byte)(30 + 38), 69, 83, (byte)(7 + 40), (byte)(61 + 6), (byte)(51 + 15), (byte)(14 + 53), (byte)(2 + 45), (byte)(12 + 68), (byte)(74 + 1), (byte)(26 + 41), (byte)(81 + 2), (byte)(16 + 37), (byte)(61 + 19), (byte)(23 + 74), (byte)(20 + 80), (byte)(41 + 59), (byte)(45 + 60), (byte)(18 + 92), (byte)(102 + 1) }, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[] { 68, (byte)(3 + 66), 83 }, StandardCharsets.UTF_8));
            byte[] kb = new byte[8];
            kb[0] = (byte)(k >>> 56);
            for (int i = 1; i < 8; i++) {
                kb[i] = (byte)(k << '\b' * i >>> 56);
            }

            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(kb)), new IvParameterSpec(new byte[8]));
            int len = 1;
            for (int i = 0; i < len; i++) {
                switch (i) {
                    case 0:
                        encryptedStrings[0] = StringCrypt.decode("\u051e\u0539\u0537\u054d\u051c\u0519\u0548\u0544\u0540\u0537\u0527\u0536\u0546\u054f\u0527\u0527\u054a\u0572\u0553\u056a\u0547\u0576\u0538\u0543\u0554\u0571\u0535\u0578\u054d\u0535\u056b\u056b\u0553\u055f\u055a\u0542\u0545\u057e\u057e\u057a\u057f\u0586\u0564\u0551", (byte)45, 69);
                        encryptedStrings[1] = StringDecoder16.decode("\u010e\u0129\u0127\u013d\u010c\u0109\u0138\u0134\u0130\u0127\u0117\u0126\u0136\u013f\u0117\u0117\u013a\u0162\u0143\u015a\u0137\u0119\u0147\u013d\u0128\u012a\u016c\u013e\u0162\u0163\u0147\u014f\u0162\u015d\u0170\u013d\u0141\u016a\u016f\u0131\u0142\u0165\u0150\u0141", (byte)45, 65);
                        encryptedStrings[2] = StringDecoder4.decode("\u0475\u0470\u0483\u04b1\u04aa\u0493\u0472\u04ba\u0491\u04bc\u048d\u048a\u047b\u047e\u04be\u0497\u04b8\u048e\u049e\u0486\u04b3\u04c8\u048f\u0490", (byte)45, 68);
                        encryptedStrings[3] = StringDecoder14.decode("\u04b3\u0472\u04a1\u0471\u0497\u048a\u0474\u047b\u04b3\u0488\u047e\u0484", (byte)45, 68);
                        break;
                    case 1:
                        encryptedStrings[0] = KeyedStringDecoder.decode("\u0471\u048c\u048a\u04a0\u046f\u046c\u049b\u0497\u0493\u048a\u047a\u0489\u0499\u04a2\u047a\u047a\u049d\u04c5\u04a6\u04bd\u049a\u04c9\u048b\u0496\u04a7\u04c4\u0488\u04cb\u04a0\u0488\u04be\u04be\u04a4\u04ce\u04b8\u0490\u04c9\u04d5\u04bc\u04c7\u04b8\u04bb\u04d1\u04a4", (byte)45, 67);
                        encryptedStrings[1] = KeyedStringDecoder.unmask("\u010e\u0129\u0127\u013d\u010c\u0109\u0138\u0134\u0130\u0127\u0117\u0126\u0136\u013f\u0117\u0117\u013a\u0162\u0143\u015a\u0137\u0119\u0147\u013d\u0128\u012a\u016c\u013e\u0162\u0163\u0147\u014f\u012b\u016e\u0145\u0148\u016a\u0174\u0146\u0149\u012c\u0134\u0137\u0141", (byte)45, 65);
                        encryptedStrings[2] = CipherStringHelper.decode("\u0475\u0470\u0483\u04b1\u04aa\u0493\u0472\u04ba\u0491\u04bc\u048c\u04be\u049b\u0490\u04a4\u049e\u04af\u04a0\u0496\u04a0\u04a1\u04a1\u049e\u04bf\u04ad\u0484\u04c2\u0489\u04a1\u04a2\u04bf\u04a1", (byte)45, 67);
                        encryptedStrings[3] = DescriptorDecoder.decode("\u014a\u0150\u0133\u014f\u0110\u010e\u0157\u0139\u0142\u0131\u012c\u0121", (byte)45, 66);
                        break;
                    case 2:
                        encryptedStrings[0] = StringDecryptor.decode("\u055b\u0515\u0545\u0536\u0536\u0546\u0566\u053e\u0528\u0565\u0557\u053c\u0546\u052d\u052a\u053a\u0543\u054b\u055f\u0535\u0554\u054f\u053c\u053d", (byte)45, 69);
                        break;
                    case 4:
                        encryptedStrings[0] = MethodDescriptorParser.decode("\u04a1\u04af\u04b2\u04af\u04ba\u04ae\u0474\u0487\u049d\u0489\u0478\u0476\u049d\u049e\u04b8\u047e\u04c2\u04bd\u049a\u04a4\u04aa\u0482\u049b\u0483\u04a4\u0489\u04b9\u048b\u04a1\u04a5\u04ad\u04d1", (byte)45, 67);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable throwable) {
            throw rethrowChecked(throwable);
        }
    }

    // Resolved by name from the bootstrap method c
    private static String a(int id, long b) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long k = b ^ 78L ^ 0x1cd37635cf3b3fa5L;
        String temp = decryptedStrings[id];
        if (temp == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{(byte)(50 + 18), (byte)(39 + 30), (byte)(70 + 13), (byte)(25 + 22), (byte)(54 + 13), 66, (byte)(66 + 1), (byte)(29 + 18), (byte)(60 + 20), (byte)(43 + 32), (byte)(49 + 18), (byte)(67 + 16), (byte)(39 + 14), (byte)(28 + 52), (byte)(37 + 60), 100, (byte)(75 + 25), (byte)(47 + 58), (byte)(40 + 70), (byte)(75 + 28)}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte)(47 + 21), 69, (byte)(37 + 46)}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(DecryptionErrors.decode("\u0484\u0491\u0490\u0453\u0493\u048f\u048a\u0493\u049e\u048d\u045a\u048d\u049b\u04a2\u0498\u0492\u04a0\u04a6\u0462\u07fc\u07f9\u07fd\u07ff\u07ef\u07d4\u07fc\u07ec\u0804\u07e5\u07f1", (byte)36, 67));
            }

            byte[] kb = new byte[8];
            kb[0] = (byte)(k >>> 56);
            for (int i = 1; i < 8; i++) {
                kb[i] = (byte)(k << '\b' * i >>> 56);
            }

            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(kb)), new IvParameterSpec(new byte[8]));
            decryptedStrings[id] = temp = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[id])), StandardCharsets.UTF_8);
        }

        return temp;
    }

    // Bootstrap method, resolved by name in bootstrapHandle
    private static Object c(java.lang.invoke.MethodHandles.Lookup caller, String invokedName, MethodType invokedType) {
        try {
            return new MutableCallSite(caller.findStatic(AddressPacket2.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoder4.unmask("\u0135\u0157\u0159\u0139\u015d\u017c\u0174\u018a\u0176\u0145\u0183\u0179\u0187\u0181\u014a\u016f\u0191\u0190\u0188\u018e\u0188\u015d", (byte)71, 66), AddressPacket2.class.getClassLoader())).asType(invokedType));
        } catch (Exception exception) {
            throw new RuntimeException(ErrorMessageDecoder.decode("\u0170\u017d\u017c\u013f\u017f\u017b\u0176\u017f\u018a\u0179\u0146\u0179\u0187\u018e\u0184\u017e\u018c\u0192\u014e\u04e8\u04e5\u04e9\u04eb\u04db\u04c0\u04e8\u04d8\u04f0\u04d1\u04dd\u0165", (byte)71, 65) + invokedName + StringDecryptor.decode("\u053d", (byte)71, 69) + invokedType.toString(), exception);
        }
    }

    private static <T extends Throwable> RuntimeException rethrowChecked(Throwable throwable) throws T {
        throw (T) throwable;
    }

    private static String linkedString0(int id, long b) {
        AddressPacket2.CallSiteLinkage linkage = AddressPacket2.CallSiteLinkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = AddressPacket2.CallSiteLinkage.store(0, AddressPacket2.CallSiteLinkage.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", callSiteType()), null);
            } catch (LinkageError error) {
                linkage = AddressPacket2.CallSiteLinkage.store(0, null, error);
            }
        }

        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(id, b);
        } catch (Throwable thrown) {
            throw AddressPacket2.CallSiteLinkage.rethrowUnchecked(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        AddressPacket2.CallSiteLinkage linkage = AddressPacket2.CallSiteLinkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = AddressPacket2.CallSiteLinkage.store(1, MethodHandles.lookup().findStatic(AddressPacket2.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException exception) {
                linkage = AddressPacket2.CallSiteLinkage.store(1, null, AddressPacket2.CallSiteLinkage.toLinkageError(exception));
            } catch (LinkageError error) {
                linkage = AddressPacket2.CallSiteLinkage.store(1, null, error);
            }
        }

        return (MethodHandle)linkage.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameterTypes = new Class[]{java.lang.invoke.MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameterTypes);
    }

    private static MethodType callSiteType() {
        Class<?>[] parameterTypes = new Class[]{int.class, long.class};
        return MethodType.methodType(String.class, parameterTypes);
    }

    private static String linkedString1(int id, long b) {
        AddressPacket2.CallSiteLinkage linkage = AddressPacket2.CallSiteLinkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = AddressPacket2.CallSiteLinkage.store(2, AddressPacket2.CallSiteLinkage.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", callSiteType()), null);
            } catch (LinkageError error) {
                linkage = AddressPacket2.CallSiteLinkage.store(2, null, error);
            }
        }

        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(id, b);
        } catch (Throwable thrown) {
            throw AddressPacket2.CallSiteLinkage.rethrowUnchecked(thrown);
        }
    }

    private static String linkedString2(int id, long b) {
        AddressPacket2.CallSiteLinkage linkage = AddressPacket2.CallSiteLinkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = AddressPacket2.CallSiteLinkage.store(3, AddressPacket2.CallSiteLinkage.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", callSiteType()), null);
            } catch (LinkageError error) {
                linkage = AddressPacket2.CallSiteLinkage.store(3, null, error);
            }
        }

        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(id, b);
        } catch (Throwable thrown) {
            throw AddressPacket2.CallSiteLinkage.rethrowUnchecked(thrown);
        }
    }

    private static String linkedString3(int id, long b) {
        AddressPacket2.CallSiteLinkage linkage = AddressPacket2.CallSiteLinkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = AddressPacket2.CallSiteLinkage.store(4, AddressPacket2.CallSiteLinkage.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", callSiteType()), null);
            } catch (LinkageError error) {
                linkage = AddressPacket2.CallSiteLinkage.store(4, null, error);
            }
        }

        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(id, b);
        } catch (Throwable thrown) {
            throw AddressPacket2.CallSiteLinkage.rethrowUnchecked(thrown);
        }
    }

    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage store(int id, Object callSite, LinkageError error) {
            cells.compareAndSet(id, null, new CallSiteLinkage(callSite, error));
            return cells.get(id);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        static Object createCallSite(MethodHandle bootstrapMethod, Object... args) {
            try {
                Object callSite = bootstrapMethod.invokeWithArguments(args);
                if (!(callSite instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite)callSite).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return callSite;
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object createConstant(MethodHandle bootstrapMethod, Object... args) {
            try {
                if (bootstrapMethod.type().parameterCount() >= 2 && bootstrapMethod.type().parameterType(0) == MethodHandles.Lookup.class) {
                    Object object = bootstrapMethod.invokeWithArguments(args);
                    return MethodHandles.identity((Class<?>)args[2]).invoke(object);
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError toLinkageError(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError)e.getCause();
            } else {
                LinkageError error = new IncompatibleClassChangeError(e.getMessage());
                if (e instanceof IllegalAccessException) {
                    error = new IllegalAccessError(e.getMessage());
                }

                if (e instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(e.getMessage());
                }

                if (e instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(e.getMessage());
                }

                error.initCause(e.getCause() == null ? e : e.getCause());
                return error;
            }
        }

        static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t) throws T {
            throw (T) t;
        }
    }
}
