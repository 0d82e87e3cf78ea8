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

public class PacketLongValue
implements ProtocolEncoder,
BufferSerializable {
    private static long MIN_VALUE_KEY;
    private static String[] decryptedStrings;
    private static long keyHigh;
    private static long keyLow;
    private static int mask;
    private static String[] encryptedStrings;
    private static int offset = 0 >>> 179 | 0 << ~179 + 1;
    private static int decryptedCount;
    private static int flagKey;
    private long value;
    private static long cipherKey;
    private static int encryptedCount;

    @Override
    public PacketType2 getCodec() {
        return PacketType2.PLAY;
    }

    @Generated
    public long getValue() {
        return this.value;
    }

    @Override
    @Generated
    public String toString() {
        return PacketLongValue.decryptSiteA(offset & mask, keyLow) + this.getValue() + PacketLongValue.decryptSiteB(flagKey, keyHigh ^ MIN_VALUE_KEY);
    }

    private static void initStrings() {
        try {
            cipherKey = -4614156663304654312L;
            long l = cipherKey ^ 0x7DA60F28C1D7943FL;
            Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            byte[] arrby = new byte[8];
            arrby[0] = (byte)(l >>> 56);
            for (int i = 1; i < 8; ++i) {
                arrby[i] = (byte)(l << i * 8 >>> 56);
            }
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(arrby)), new IvParameterSpec(new byte[8]));
            int n = 1;
            for (int i = 0; i < n; ++i) {
                switch (i) {
                    case 0: {
                        PacketLongValue.encryptedStrings[0] = ChannelStringsB.decode("", (byte)72, 67);
                        PacketLongValue.encryptedStrings[1] = ChannelStringsG.decodeString("", (byte)72, 70);
                        break;
                    }
                    case 1: {
                        PacketLongValue.encryptedStrings[0] = ChannelStringsC.decodeString("", (byte)72, 70);
                        PacketLongValue.encryptedStrings[1] = StringDecoder7.decodeString("", (byte)72, 70);
                        break;
                    }
                    case 2: {
                        PacketLongValue.encryptedStrings[0] = StringDecoder22.decode("", (byte)72, 67);
                        break;
                    }
                    case 4: {
                        PacketLongValue.encryptedStrings[0] = ChannelStringsH.decodeText("", (byte)72, 68);
                    }
                }
            }
        }
        catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    @Generated
    public PacketLongValue() {
    }

    @Generated
    public PacketLongValue(long value) {
        this.value = value;
    }

    @Override
    public void read(ByteBuf buf, ProtocolVersion version) {
        this.value = version.isAtLeast(ProtocolVersion.LONG_VALUE) ? buf.readLong() : ByteBufCodec.readVarInt(buf);
    }

    @Override
    public void write(ByteBuf buf, ProtocolVersion version) {
        if (version.isAtLeast(ProtocolVersion.LONG_VALUE)) {
            buf.writeLong(this.value);
        } else {
            ByteBufCodec.writeVarInt(buf, (int)this.value);
        }
    }

    // Links a call site to the static string method looked up by name
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(PacketLongValue.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(MethodTypeDecoder.decode("", (byte)29, 67), PacketLongValue.class.getClassLoader())).asType(type));
        }
        catch (Exception exception) {
            throw new RuntimeException(ConnectionLimiter.decodeText("", (byte)29, 68) + name + ChannelStringsF.decodeText("", (byte)29, 68) + type.toString(), exception);
        }
    }

    static {
        mask = Integer.reverse(-1);
        keyLow = Long.reverse(-7471861470916186115L);
        flagKey = Integer.reverse(Integer.MIN_VALUE);
        keyHigh = Long.reverse(1751510565938589693L);
        MIN_VALUE_KEY = Long.reverse(Long.MIN_VALUE);
        decryptedCount = (4 >>> 129 | 4 << ~129 + 1) & ~0;
        encryptedCount = 128 >>> 230 | 128 << ~230 + 1;
        decryptedStrings = new String[decryptedCount];
        encryptedStrings = new String[encryptedCount];
        PacketLongValue.initStrings();
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T)t;
    }

    // Decrypts the string at the given index once and caches it
    private static String a(int n, long l) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long l2 = l ^ 1L ^ 0x7DA60F28C1D7943FL;
        if (PacketLongValue.decryptedStrings[n] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            }
            catch (Exception exception) {
                throw new RuntimeException(StringDecoder22.decodeString("", (byte)8, 70));
            }
            byte[] arrby = new byte[8];
            arrby[0] = (byte)(l2 >>> 56);
            for (int j = 1; j < 8; ++j) {
                arrby[j] = (byte)(l2 << j * 8 >>> 56);
            }
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(arrby)), new IvParameterSpec(new byte[8]));
            PacketLongValue.decryptedStrings[n] = new String(cipher.doFinal(Base64.getDecoder().decode(PacketLongValue.encryptedStrings[n])), StandardCharsets.UTF_8);
        }
        return PacketLongValue.decryptedStrings[n];
    }

    private static String decryptSiteA(int n2, long l) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(0);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptSiteType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(0, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(n2, l);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(1);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(PacketLongValue.class, "", PacketLongValue.bootstrapType()), null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                callSiteLinkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(1, null, linkageError);
            }
        }
        return (MethodHandle)callSiteLinkage.get();
    }

    private static MethodType bootstrapType() {
        Class[] clsArray = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, clsArray);
    }

    private static MethodType decryptSiteType() {
        Class[] clsArray = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, clsArray);
    }

    private static String decryptSiteB(int n2, long l) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(2);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptSiteType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(2, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(n2, l);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    // Caches each linked value, or the error from linking it, per cell
    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray(3);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int n, Object object, LinkageError error) {
            cells.compareAndSet(n, null, new CallSiteLinkage(object, error));
            return cells.get(n);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle methodHandle, Object ... objectArray) {
            try {
                Object object = methodHandle.invokeWithArguments(objectArray);
                if (!(object instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)object).getTarget().type().equals(objectArray[2])) {
                    throw new WrongMethodTypeException();
                }
                return object;
            }
            catch (Error throwable) {
                throw throwable;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle methodHandle, Object ... objectArray) {
            try {
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class)objectArray[2]).invoke(methodHandle.invokeWithArguments(objectArray));
            }
            catch (Error throwable) {
                throw throwable;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                return (LinkageError)reflectiveOperationException.getCause();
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
            throw (T)throwable;
        }
    }
}
