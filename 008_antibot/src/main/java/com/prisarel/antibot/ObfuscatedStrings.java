package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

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

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class ObfuscatedStrings implements PacketEncoder, PacketEncoder14 {
    static int cacheSize;
    static String[] decryptedCache;
    static long keyBits;
    static int prefixFlagA = Integer.reverse(0);
    static int dataSize;
    static long keyBitsTwo;
    static long maskBits;
    static String[] encryptedStrings;
    long value;
    static int prefixFlagB;
    static long maskBitsTwo;

    static {
        keyBits = Long.reverse(7638404468751188550L);
        prefixFlagB = (4194304 >>> 150 | 4194304 << -150) & ~0;
        maskBitsTwo = Long.reverse(-4467271329620704698L);
        maskBits = Long.reverse(-6341068275337658368L);
        cacheSize = Integer.reverse(1073741824);
        dataSize = Integer.reverse(1073741824);
        decryptedCache = new String[cacheSize];
        encryptedStrings = new String[dataSize];
        initStrings();
    }

    public long getValue() {
        return this.value;
    }

    // Found by name through the bootstrap method, so it keeps the name "a".
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        Cipher cipher = null;
        SecretKeyFactory keyFactory = null;
        long mixedKey = key ^ 0x15L ^ 0x11dd776dbf008ab8L;
        if (decryptedCache[index] == null) {
            try {
                cipher = Cipher.getInstance((new String(new byte[]{}, StandardCharsets.UTF_8)));
                keyFactory = SecretKeyFactory.getInstance((new String(new byte[]{}, StandardCharsets.UTF_8)));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoderN2.decode("", (byte) 34, 67));
            }

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) ((int) (mixedKey >>> 56));
            for(int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) ((int) (mixedKey << i * 8 >>> 56));
            }

            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }

        return decryptedCache[index];
    }

    public ObfuscatedStrings(long value) {
        this.value = value;
    }

    @Override
    public void encode(ByteBuf buf, PacketContext flags) {
        this.value = flags.supports(PacketContext.LONG_VALUE) ? buf.readLong() : ByteBufCodec.readVarInt(buf);
    }

    @Override
    public void write(ByteBuf buf, PacketContext flags) {
        if (flags.supports(PacketContext.LONG_VALUE)) {
            buf.writeLong(value);
        } else {
            ByteBufCodec.writeVarInt(buf, (int) value);
        }
    }

    public String toString() {
        return decryptPrefix(prefixFlagA, keyBits) + this.getValue() + decryptSuffix(prefixFlagB, maskBitsTwo ^ maskBits);
    }

    static void initStrings() {
        try {
            keyBitsTwo = 7080737575073775683L;
            long mixedKey = keyBitsTwo ^ 0x11dd776dbf008ab8L;
            Cipher cipher = Cipher.getInstance((new String(new byte[]{}, StandardCharsets.UTF_8)));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance((new String(new byte[]{}, StandardCharsets.UTF_8)));

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) ((int) (mixedKey >>> 56));

            for(int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) ((int) (mixedKey << i * 8 >>> 56));
            }

            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

            int count = 1;

            for(int index = 0; index < count; ++index) {
                switch (index) {
                    case 0:
                        encryptedStrings[0] = StringDecryptor8.decode("", (byte) 105, 68);
                        encryptedStrings[1] = DecoderZeta.decode("", (byte) 105, 70);
                        break;
                    case 1:
                        encryptedStrings[0] = StringDecoderDelta.decode("", (byte) 105, 70);
                        encryptedStrings[1] = StringDecoderB.decode("", (byte) 105, 70);
                        break;
                    case 2:
                        encryptedStrings[0] = StringDecoderF3.decode("", (byte) 105, 65);
                    case 3:
                    default:
                        break;
                    case 4:
                        encryptedStrings[0] = StringDecoderA.decode("", (byte) 105, 68);
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public ObfuscatedStrings() {}

    static Object bootstrap(MethodHandles.Lookup lookup, String no, MethodType mt) {
        try {
            return new MutableCallSite(lookup.findStatic(ObfuscatedStrings.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderB2.decode("", (byte) 101, 67), ObfuscatedStrings.class.getClassLoader())).asType(mt));
        } catch (Exception e) {
            throw new RuntimeException(StringDecoderA.decodeMessage("", (byte) 101, 69) + no + StringDecoderA2.decode("", (byte) 101, 69) + mt.toString(), e);
        }
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String decryptPrefix(int flag, long key) {
        ObfuscatedStrings.CallSiteLink link = (CallSiteLink) ObfuscatedStrings.CallSiteLink.cells.get(0);
        if (link == null) {
            try {
                link = ObfuscatedStrings.CallSiteLink.keep(0, ObfuscatedStrings.CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), (LinkageError) null);
            } catch (LinkageError error) {
                link = ObfuscatedStrings.CallSiteLink.keep(0, (Object) null, error);
            }
        }

        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(flag, key);
        } catch (Throwable thrown) {
            throw ObfuscatedStrings.CallSiteLink.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        ObfuscatedStrings.CallSiteLink link = (CallSiteLink) ObfuscatedStrings.CallSiteLink.cells.get(1);
        if (link == null) {
            try {
                link = ObfuscatedStrings.CallSiteLink.keep(1, MethodHandles.lookup().findStatic(ObfuscatedStrings.class, "", bootstrapType()), (LinkageError) null);
            } catch (ReflectiveOperationException error) {
                link = ObfuscatedStrings.CallSiteLink.keep(1, (Object) null, ObfuscatedStrings.CallSiteLink.failure(error));
            } catch (LinkageError error) {
                link = ObfuscatedStrings.CallSiteLink.keep(1, (Object) null, error);
            }
        }

        return (MethodHandle) ((MethodHandle) link.get());
    }

    private static MethodType bootstrapType() {
        Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType stringSiteType() {
        Class[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, parameters);
    }

    private static String decryptSuffix(int flag, long key) {
        ObfuscatedStrings.CallSiteLink link = (CallSiteLink) ObfuscatedStrings.CallSiteLink.cells.get(2);
        if (link == null) {
            try {
                link = ObfuscatedStrings.CallSiteLink.keep(2, ObfuscatedStrings.CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), (LinkageError) null);
            } catch (LinkageError error) {
                link = ObfuscatedStrings.CallSiteLink.keep(2, (Object) null, error);
            }
        }

        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(flag, key);
        } catch (Throwable thrown) {
            throw ObfuscatedStrings.CallSiteLink.pass(thrown);
        }
    }

    private static final class CallSiteLink {
        final Object value;
        final LinkageError error;
        static final AtomicReferenceArray<CallSiteLink> cells = new AtomicReferenceArray(3);

        CallSiteLink(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLink keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteLink(value, error));
            return (CallSiteLink) cells.get(cell);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            Object made;
            try {
                made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }

                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }

            return made;
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                } else {
                    return MethodHandles.identity((Class) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            } else {
                IncompatibleClassChangeError error = new IncompatibleClassChangeError(thrown.getMessage());
                if (thrown instanceof IllegalAccessException) {
                    error = new IllegalAccessError(thrown.getMessage());
                }

                if (thrown instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(thrown.getMessage());
                }

                if (thrown instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(thrown.getMessage());
                }

                error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
                return error;
            }
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
