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

public class HostAddress2 implements ElementReader {
    private static int xorMaskL;
    private static long xorMaskJ;
    private static int xorMaskO;
    private static long xorMaskM;
    private static int offsetA = 0 >>> 19 | 0 << -19;
    private static int xorMaskF;
    private static int indexE;
    private static int countN;
    private static long xorMaskG;
    private static long xorMaskD;
    private static long cipherSeed;
    private String host;
    private static int xorMaskI;
    private static String[] encryptedStrings;
    private static String[] decryptedStrings;
    private static int xorMaskK;
    private static int xorMaskH;
    private static long cipherKey = Long.reverse(2094208374726646064L);

    static {
        xorMaskD = Long.reverse(6485183463413514240L);
        indexE = Integer.reverse(Integer.MIN_VALUE);
        xorMaskF = (-1 >>> 231 | -1 << ~231 + 1) & ~0;
        xorMaskG = Long.reverse(5120627324319619376L);
        xorMaskH = (4194304 >>> 149 | 4194304 << -149) & ~0;
        xorMaskI = Integer.reverse(-1);
        xorMaskJ = Long.reverse(5120627324319619376L);
        xorMaskK = -1073741824 >>> 94 | -1073741824 << ~94 + 1;
        xorMaskL = (-1 >>> 211 | -1 << ~211 + 1) & ~0;
        xorMaskM = Long.reverse(5120627324319619376L);
        countN = Integer.reverse(536870912);
        xorMaskO = (32 >>> 131 | 32 << -131) & ~0;
        decryptedStrings = new String[countN];
        encryptedStrings = new String[xorMaskO];
        initStrings();
    }

    @Override
    public void decode$4(ByteBuf in, int schemaVersion) {
        String host = StringCodec2.readString(in);
        if (host == null) {
            throw new IllegalArgumentException(decryptFirst(offsetA, cipherKey ^ xorMaskD));
        }
        if (host.isEmpty()) {
            throw new IllegalArgumentException(decryptSecond(indexE & xorMaskF, xorMaskG));
        }
        this.host = host;
    }

    @Override
    public String toString() {
        return decryptThird(xorMaskH & xorMaskI, xorMaskJ) + this.getHost() + decryptFourth(xorMaskK & xorMaskL, xorMaskM);
    }

    public String getHost() {
        return this.host;
    }

    private static void initStrings() {
        try {
            cipherSeed = 908421642961029304L;
            long l = cipherSeed ^ 0x4d5deef7698c004cL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory fac = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyData = new byte[8];
            keyData[0] = (byte) (l >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyData[i] = (byte) (l << i * 8 >>> 56);
            }
            cipher.init(2, fac.generateSecret(new DESKeySpec(keyData)), new IvParameterSpec(new byte[8]));
            int i = 1;
            for (int k = 0; k < i; ++k) {
                switch (k) {
                    case 0: {
                        encryptedStrings[0] = ArrayStringDecoder.E("", (byte)90, 69);
                        encryptedStrings[1] = StringDecoderB.D("", (byte)90, 68);
                        encryptedStrings[2] = StringDecoderA3.C("", (byte)90, 67);
                        encryptedStrings[3] = MessageTextDecoder.C("", (byte)90, 67);
                        continue;
                    }
                    case 1: {
                        encryptedStrings[0] = StringDecoderD.E("", (byte)90, 69);
                        encryptedStrings[1] = ArrayStringDecoder.C("", (byte)90, 67);
                        encryptedStrings[2] = HostTextDecoder.F("", (byte)90, 70);
                        encryptedStrings[3] = ConfigTextDecoder.A("", (byte)90, 65);
                        continue;
                    }
                    case 2: {
                        encryptedStrings[0] = StringDecoderK.A("", (byte)90, 65);
                        continue;
                    }
                    case 4: {
                        encryptedStrings[0] = StringDecoderA2.A("", (byte)90, 65);
                    }
                }
            }
        }
        catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    // Bootstrap that binds each call site to the string decryption method "a".
    private static Object bootstrap(MethodHandles.Lookup lookup, String string, MethodType methodType) {
        try {
            return new MutableCallSite(lookup.findStatic(HostAddress2.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderD.F("", (byte)59, 70), HostAddress2.class.getClassLoader())).asType(methodType));
        }
        catch (Exception exception) {
            throw new RuntimeException(DescriptorDecoder.D("", (byte)59, 68) + string + CipherStringDecoder.E("", (byte)59, 69) + methodType.toString(), exception);
        }
    }

    @Override
    public InetAddress toInetAddress() throws UnknownHostException {
        return InetAddress.getByName(this.host);
    }

    @Override
    public byte[] toBytes() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void encode(ByteBuf out, int schemaVersion) {
        StringCodec2.writeString(out, this.host);
    }

    HostAddress2() {
    }

    // Looked up by name from the bootstrap; decrypts and caches the string at the given index.
    private static String a(int n, long l) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long l2 = l ^ 0x5AL ^ 0x4D5DEEF7698C004CL;
        if (decryptedStrings[n] == null) {
            Cipher cipher;
            SecretKeyFactory fac;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                fac = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            }
            catch (Exception exception) {
                throw new RuntimeException(DescriptorDecoder.D("", (byte)104, 68));
            }
            byte[] keyData = new byte[8];
            keyData[0] = (byte) (l2 >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyData[i] = (byte) (l2 << i * 8 >>> 56);
            }
            cipher.init(2, fac.generateSecret(new DESKeySpec(keyData)), new IvParameterSpec(new byte[8]));
            HostAddress2.decryptedStrings[n] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[n])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[n];
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    private static String decryptFirst(int n, long l) {
        CallSiteLinkage object = CallSiteLinkage.cells.get(0);
        if (object == null) {
            try {
                object = CallSiteLinkage.keep(0, CallSiteLinkage.site(HostAddress2.bootstrapHandle(), MethodHandles.lookup(), "", HostAddress2.decryptType()), null);
            }
            catch (LinkageError linkageError) {
                object = CallSiteLinkage.keep(0, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)object.get()).getTarget().invokeExact((int) n, (long) l);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage object = CallSiteLinkage.cells.get(1);
        if (object == null) {
            try {
                object = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(HostAddress2.class, "", HostAddress2.bootstrapType()), null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                object = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                object = CallSiteLinkage.keep(1, null, linkageError);
            }
        }
        return (MethodHandle)object.get();
    }

    private static MethodType bootstrapType() {
        Class[] arrclass = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, arrclass);
    }

    private static MethodType decryptType() {
        Class[] arrclass = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, arrclass);
    }

    private static String decryptSecond(int n, long l) {
        CallSiteLinkage object = CallSiteLinkage.cells.get(2);
        if (object == null) {
            try {
                object = CallSiteLinkage.keep(2, CallSiteLinkage.site(HostAddress2.bootstrapHandle(), MethodHandles.lookup(), "", HostAddress2.decryptType()), null);
            }
            catch (LinkageError linkageError) {
                object = CallSiteLinkage.keep(2, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) object.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String decryptThird(int n, long l) {
        CallSiteLinkage object = CallSiteLinkage.cells.get(3);
        if (object == null) {
            try {
                object = CallSiteLinkage.keep(3, CallSiteLinkage.site(HostAddress2.bootstrapHandle(), MethodHandles.lookup(), "", HostAddress2.decryptType()), null);
            }
            catch (LinkageError linkageError) {
                object = CallSiteLinkage.keep(3, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)object.get()).getTarget().invokeExact((int) n, (long) l);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String decryptFourth(int n, long l) {
        CallSiteLinkage object = CallSiteLinkage.cells.get(4);
        if (object == null) {
            try {
                object = CallSiteLinkage.keep(4, CallSiteLinkage.site(HostAddress2.bootstrapHandle(), MethodHandles.lookup(), "", HostAddress2.decryptType()), null);
            }
            catch (LinkageError linkageError) {
                object = CallSiteLinkage.keep(4, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)object.get()).getTarget().invokeExact((int) n, (long) l);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray(5);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object object, LinkageError linkageError) {
            this.value = object;
            this.error = linkageError;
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

        static Object site(MethodHandle methodHandle, Object ... arrobject) {
            try {
                Object object = methodHandle.invokeWithArguments(arrobject);
                if (!(object instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (((CallSite)object).getTarget().type().equals(arrobject[2])) return object;
                throw new WrongMethodTypeException();
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle methodHandle, Object ... arrobject) {
            try {
                if (methodHandle.type().parameterCount() < 2) throw new BootstrapMethodError();
                if (methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return MethodHandles.identity((Class) arrobject[2]).invoke(methodHandle.invokeWithArguments(arrobject));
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

        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

}
