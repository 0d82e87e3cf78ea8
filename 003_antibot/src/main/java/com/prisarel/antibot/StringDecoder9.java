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

import lombok.Generated;

public class StringDecoder9
implements BufferSerializable {
    public static final byte HIGH_MARKER;
    private static int LOW_MARKER_RAW;
    private static String[] encryptedStrings;
    private static int leadingSkip;
    private static String[] decryptedStrings;
    private static int STRING_TABLE_SIZE;
    private static int partA;
    private static long headKey;
    private static int trailingSkip;
    public static final byte LOW_MARKER;
    private static int tailCode;
    private static int partB;
    private static long keySeed;
    private static int DECRYPTED_TABLE_SIZE;
    private byte flag;
    private static int HIGH_MARKER_RAW;
    private static long tailKey;

    static {
        leadingSkip = 67108864 >>> 55 | 67108864 << -55;
        partA = Integer.reverse(0);
        partB = Integer.reverse(-1);
        headKey = Long.reverse(1041949475612341663L);
        trailingSkip = 64 >>> 6 | 64 << -6;
        tailCode = 32 >>> 101 | 32 << ~101 + 1;
        tailKey = Long.reverse(1041949475612341663L);
        DECRYPTED_TABLE_SIZE = Integer.reverse(1073741824);
        STRING_TABLE_SIZE = 512 >>> 8 | 512 << ~8 + 1;
        LOW_MARKER_RAW = Integer.reverse(536870912);
        HIGH_MARKER_RAW = Integer.reverse(-1073741824);
        decryptedStrings = new String[DECRYPTED_TABLE_SIZE];
        encryptedStrings = new String[STRING_TABLE_SIZE];
        StringDecoder9.initEncryptedStrings();
        LOW_MARKER = (byte)LOW_MARKER_RAW;
        HIGH_MARKER = (byte)HIGH_MARKER_RAW;
    }

    @Override
    public void write(ByteBuf byteBuf, ProtocolVersion protocolVersion) {
        this.flag = byteBuf.readByte();
        byteBuf.skipBytes(leadingSkip);
        byteBuf.skipBytes(trailingSkip);
        if (protocolVersion.isAtLeast(ProtocolVersion.TRAILING_VAR_INT)) {
            ByteBufCodec.readVarInt(byteBuf);
        }
    }

    @Override
    @Generated
    public String toString() {
        return StringDecoder9.linkFirst(partA & partB, headKey) + this.getFlag() + StringDecoder9.linkSecond(tailCode, tailKey);
    }

    private static void initEncryptedStrings() {
        try {
            keySeed = -455738838548107739L;
            long l = keySeed ^ 0x3649A421E5387536L;
            Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            byte[] byArray = new byte[8];
            byArray[0] = (byte)(l >>> 56);
            for (int i = 1; i < 8; ++i) {
                byArray[i] = (byte)(l << i * 8 >>> 56);
            }
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(byArray)), new IvParameterSpec(new byte[8]));
            int count = 1;
            for (int index = 0; index < count; ++index) {
                switch (index) {
                    case 0:
                        encryptedStrings[0] = CoreStringPool.decode("", (byte)0, 68);
                        encryptedStrings[1] = AuxStringPool.decode("", (byte)0, 68);
                        break;
                    case 1:
                        encryptedStrings[0] = AltStringPool.decode("", (byte)0, 65);
                        encryptedStrings[1] = CoreStringPool.decode("", (byte)0, 68);
                        break;
                    case 2:
                        encryptedStrings[0] = FallbackStringPool.decode("", (byte)0, 68);
                        break;
                    case 4:
                        encryptedStrings[0] = ReserveStringPool.decode("", (byte)0, 67);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable throwable) {
            throw StringDecoder9.sneakyThrow(throwable);
        }
    }

    @Generated
    public byte getFlag() {
        return this.flag;
    }

    // Looked up by the name "a" from the bootstrap method.
    private static String a(int n, long l) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long l2 = l ^ 0x55L ^ 0x3649A421E5387536L;
        if (decryptedStrings[n] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            } catch (Exception exception) {
                throw new RuntimeException(ErrorStringPool.decode("", (byte)125, 67));
            }
            byte[] byArray = new byte[8];
            byArray[0] = (byte)(l2 >>> 56);
            for (int i = 1; i < 8; ++i) {
                byArray[i] = (byte)(l2 << i * 8 >>> 56);
            }
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(byArray)), new IvParameterSpec(new byte[8]));
            StringDecoder9.decryptedStrings[n] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[n])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[n];
    }

    private static Object bootstrap(MethodHandles.Lookup lookup, String string, MethodType methodType) {
        try {
            return new MutableCallSite(lookup.findStatic(StringDecoder9.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DescriptorStringPool.decode("", (byte)19, 68), StringDecoder9.class.getClassLoader())).asType(methodType));
        } catch (Exception exception) {
            throw new RuntimeException(MessageStringPool.decode("", (byte)19, 69) + string + CoreStringPool.decode("", (byte)19, 68) + methodType.toString(), exception);
        }
    }

    @Generated
    public StringDecoder9() {
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    private static String linkFirst(int n, long l) {
        CallSiteCell callSiteCell = CallSiteCell.cells.get(0);
        if (callSiteCell == null) {
            try {
                callSiteCell = CallSiteCell.keep(0, CallSiteCell.site(StringDecoder9.bootstrapHandle(), MethodHandles.lookup(), "", StringDecoder9.decryptType()), null);
            } catch (LinkageError linkageError) {
                callSiteCell = CallSiteCell.keep(0, null, linkageError);
            }
        }
        try {
            String string = (String)((CallSite)callSiteCell.get()).getTarget().invokeExact(n, l);
            return string;
        } catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteCell callSiteCell = CallSiteCell.cells.get(1);
        if (callSiteCell == null) {
            try {
                callSiteCell = CallSiteCell.keep(1, MethodHandles.lookup().findStatic(StringDecoder9.class, "", StringDecoder9.bootstrapType()), null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                callSiteCell = CallSiteCell.keep(1, null, CallSiteCell.failure(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                callSiteCell = CallSiteCell.keep(1, null, linkageError);
            }
        }
        return (MethodHandle)callSiteCell.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] classArray = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, classArray);
    }

    private static MethodType decryptType() {
        Class<?>[] classArray = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, classArray);
    }

    private static String linkSecond(int n, long l) {
        CallSiteCell callSiteCell = CallSiteCell.cells.get(2);
        if (callSiteCell == null) {
            try {
                callSiteCell = CallSiteCell.keep(2, CallSiteCell.site(StringDecoder9.bootstrapHandle(), MethodHandles.lookup(), "", StringDecoder9.decryptType()), null);
            } catch (LinkageError linkageError) {
                callSiteCell = CallSiteCell.keep(2, null, linkageError);
            }
        }
        try {
            String string = (String)((CallSite)callSiteCell.get()).getTarget().invokeExact(n, l);
            return string;
        } catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }
    }

    private static final class CallSiteCell {
        static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        CallSiteCell(Object object, LinkageError linkageError) {
            this.value = object;
            this.error = linkageError;
        }

        static CallSiteCell keep(int n, Object object, LinkageError linkageError) {
            cells.compareAndSet(n, null, new CallSiteCell(object, linkageError));
            return cells.get(n);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle methodHandle, Object ... objectArray) {
            Object obj;
            try {
                obj = methodHandle.invokeWithArguments(objectArray);
                if (!(obj instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)obj).getTarget().type().equals(objectArray[2])) {
                    throw new WrongMethodTypeException();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
            return obj;
        }

        static Object constant(MethodHandle methodHandle, Object ... objectArray) {
            Object object;
            try {
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                object = methodHandle.invokeWithArguments(objectArray);
                return MethodHandles.identity((Class<?>)objectArray[2]).invoke(object);
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            LinkageError linkageError;
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                return (LinkageError)reflectiveOperationException.getCause();
            }
            linkageError = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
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
