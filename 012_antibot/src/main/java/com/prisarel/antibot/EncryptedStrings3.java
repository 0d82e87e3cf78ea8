package com.prisarel.antibot;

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
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Generated;

public class EncryptedStrings3 {

    private static String[] encryptedStrings;
    private static int encryptedCount;
    final AlertLevel owner;
    final IpAddress2 channel;
    private static long channelTextKey;
    private static int labelTextIndex;
    private static int ownerTextIndexMask;
    private static long stringKeySeed;
    private static int ownerTextIndex;
    private static String[] decryptedStrings;
    private static int decryptedCount;
    private static long ownerTextKey;
    private static int closingTextIndexMask;
    private static long labelTextKey;
    @Nullable
    final String label;
    private static int closingTextIndex;
    private static long closingTextKey;
    private static long channelTextKeyMask;
    private static int channelTextIndex = 0 >>> 51 | 0 << ~51 + 1;

    // Decrypts the string at the given index once and caches it; looked up by name from the bootstrap.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long desKey = key ^ 48L ^ 0xc86052169399630fL;
        String decrypted;
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringCipherA2.decrypt("", (byte)66, 65));
            }

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)((int)(desKey >>> 56));

            for(int position = 1; position < 8; ++position) {
                keyBytes[position] = (byte)((int)(desKey << position * 8 >>> 56));
            }

            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decrypted = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
            decryptedStrings[index] = decrypted;
        }

        return decryptedStrings[index];
    }

    @Generated
    public IpAddress2 getChannel() {
        return this.channel;
    }

    @Override
    @Generated
    public String toString() {
        return linkCall0(channelTextIndex, channelTextKey ^ channelTextKeyMask)
                + this.getChannel()
                + linkCall1(labelTextIndex, labelTextKey)
                + this.getLabel()
                + linkCall2(ownerTextIndex & ownerTextIndexMask, ownerTextKey)
                + this.getOwner()
                + linkCall3(closingTextIndex & closingTextIndexMask, closingTextKey);
    }

    private static void loadStrings() {
        try {
            stringKeySeed = -6028710885244384444L;
            long desKey = stringKeySeed ^ 0xc86052169399630fL;
            Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)((int)(desKey >>> 56));
            int index = 1;

            while(true) {
                if (index >= 8) {
                    cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
                    index = 1;

                    for(int step = 0; step < index; ++step) {
                        switch(step) {
                            case 0:
                                encryptedStrings[0] = StringDecoderG.decrypt("", (byte)56, 68);
                                encryptedStrings[1] = StringCipherA.decrypt("", (byte)56, 68);
                                encryptedStrings[2] = StringCipherB3.decryptStringA("", (byte)56, 69);
                                encryptedStrings[3] = StringCipherG2.decrypt("", (byte)56, 65);
                                break;
                            case 1:
                                encryptedStrings[0] = StringCipherG2.decode("", (byte)56, 70);
                                encryptedStrings[1] = StringCipherG.decrypt("", (byte)56, 66);
                                encryptedStrings[2] = DecryptErrorHelper.decrypt("", (byte)56, 66);
                                encryptedStrings[3] = StringCipherD.decrypt("", (byte)56, 65);
                                break;
                            case 2:
                                encryptedStrings[0] = StringTableDecoder.decrypt("", (byte)56, 67);
                            case 3:
                            default:
                                break;
                            case 4:
                                encryptedStrings[0] = ConstantDecoder.decrypt("", (byte)56, 70);
                        }
                    }

                    return;
                }

                keyBytes[index] = (byte)((int)(desKey << index * 8 >>> 56));
                ++index;
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    @Nullable
    @Generated
    public String getLabel() {
        return this.label;
    }

    @Generated
    public AlertLevel getOwner() {
        return this.owner;
    }

    // Bootstrap that links call sites to the static string decryptor of this class.
    private static Object boostrapStatic(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(
                    lookup.findStatic(
                            EncryptedStrings3.class,
                            new String(new byte[] {97}, StandardCharsets.UTF_8),
                            MethodType.fromMethodDescriptorString(
                                    ErrorTextDecoder.decrypt("", (byte)79, 69), EncryptedStrings3.class.getClassLoader()
                            )
                    )
                            .asType(type)
            );
        } catch (Exception e) {
            throw new RuntimeException(
                    StringCipherF.decrypt("", (byte)79, 70) + name + StringDecryptorL.decrypt("", (byte)79, 69) + type.toString(), e
            );
        }
    }

    @Generated
    public EncryptedStrings3(IpAddress2 channel, @Nullable String label, AlertLevel owner) {
        this.channel = channel;
        this.label = label;
        this.owner = owner;
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T)thrown;
    }

    private static String linkCall0(int index, long key) {
        CallSiteLinkage linked = EncryptedStrings3.CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = EncryptedStrings3.CallSiteLinkage.keep(
                        0,
                        EncryptedStrings3.CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "", linkTypeCall()),
                        null
                );
            } catch (LinkageError error) {
                linked = EncryptedStrings3.CallSiteLinkage.keep(0, null, error);
            }
        }

        try {
            String result = (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
            return result;
        } catch (Throwable thrown) {
            throw EncryptedStrings3.CallSiteLinkage.pass(thrown);
        }
    }

    private static MethodHandle linkHandle() {
        CallSiteLinkage linked = EncryptedStrings3.CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = EncryptedStrings3.CallSiteLinkage.keep(
                        1, MethodHandles.lookup().findStatic(EncryptedStrings3.class, "", linkTypeBootstrap()), null
                );
            } catch (ReflectiveOperationException error) {
                linked = EncryptedStrings3.CallSiteLinkage.keep(1, null, EncryptedStrings3.CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linked = EncryptedStrings3.CallSiteLinkage.keep(1, null, error);
            }
        }

        return (MethodHandle)linked.get();
    }

    private static MethodType linkTypeBootstrap() {
        Class<?>[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType linkTypeCall() {
        Class<?>[] parameters = new Class[]{int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String linkCall1(int index, long key) {
        CallSiteLinkage linked = EncryptedStrings3.CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = EncryptedStrings3.CallSiteLinkage.keep(
                        2,
                        EncryptedStrings3.CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "", linkTypeCall()),
                        null
                );
            } catch (LinkageError error) {
                linked = EncryptedStrings3.CallSiteLinkage.keep(2, null, error);
            }
        }

        try {
            String result = (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
            return result;
        } catch (Throwable thrown) {
            throw EncryptedStrings3.CallSiteLinkage.pass(thrown);
        }
    }

    private static String linkCall2(int index, long key) {
        CallSiteLinkage linked = EncryptedStrings3.CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = EncryptedStrings3.CallSiteLinkage.keep(
                        3,
                        EncryptedStrings3.CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "", linkTypeCall()),
                        null
                );
            } catch (LinkageError error) {
                linked = EncryptedStrings3.CallSiteLinkage.keep(3, null, error);
            }
        }

        try {
            String result = (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
            return result;
        } catch (Throwable thrown) {
            throw EncryptedStrings3.CallSiteLinkage.pass(thrown);
        }
    }

    private static String linkCall3(int index, long key) {
        CallSiteLinkage linked = EncryptedStrings3.CallSiteLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = EncryptedStrings3.CallSiteLinkage.keep(
                        4,
                        EncryptedStrings3.CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "", linkTypeCall()),
                        null
                );
            } catch (LinkageError error) {
                linked = EncryptedStrings3.CallSiteLinkage.keep(4, null, error);
            }
        }

        try {
            String result = (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
            return result;
        } catch (Throwable thrown) {
            throw EncryptedStrings3.CallSiteLinkage.pass(thrown);
        }
    }

    private static final class CallSiteLinkage {

        static final AtomicReferenceArray<EncryptedStrings3.CallSiteLinkage> cells;
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static EncryptedStrings3.CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new EncryptedStrings3.CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return made;
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError)thrown.getCause();
            } else {
                Object error = new IncompatibleClassChangeError(thrown.getMessage());
                if (thrown instanceof IllegalAccessException) {
                    error = new IllegalAccessError(thrown.getMessage());
                }

                if (thrown instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(thrown.getMessage());
                }

                if (thrown instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(thrown.getMessage());
                }

                ((LinkageError)error).initCause(thrown.getCause() == null ? thrown : thrown.getCause());
                return (LinkageError)error;
            }
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T)thrown;
        }

        static {
            cells = new AtomicReferenceArray(5);
        }
    }

    static {
        channelTextKey = Long.reverse(2509172345116928565L);
        channelTextKeyMask = Long.reverse(864691128455135232L);
        labelTextIndex = 1073741824 >>> 62 | 1073741824 << -62;
        labelTextKey = Long.reverse(3373863473572063797L);
        ownerTextIndex = Integer.reverse(1073741824);
        ownerTextIndexMask = -1 >>> 239 | -1 << -239;
        ownerTextKey = Long.reverse(3373863473572063797L);
        closingTextIndex = (24576 >>> 13 | 24576 << ~13 + 1) & ~0;
        closingTextIndexMask = Integer.reverse(-1);
        closingTextKey = Long.reverse(3373863473572063797L);
        decryptedCount = (256 >>> 230 | 256 << ~230 + 1) & ~0;
        encryptedCount = Integer.reverse(536870912);
        decryptedStrings = new String[decryptedCount];
        encryptedStrings = new String[encryptedCount];
        loadStrings();
    }
}
