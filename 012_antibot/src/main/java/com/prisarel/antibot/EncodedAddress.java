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
import java.util.Arrays;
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
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor(access = AccessLevel.PACKAGE)
@Getter
public class EncodedAddress implements IpAddress2 {

    private static int reservedFlag = 0 >>> 46 | 0 << -46;
    private static long seedMask;
    private static long keyMask = Long.reverse(8621182188521765622L);
    private static int mode = 2097152 >>> 245 | 2097152 << ~245 + 1;
    private static long cipherKey;
    private static String[] encodedStrings;
    private static int stringCount;
    private static int tableSize;
    private static String[] decodedStrings;
	
    static {
        seedMask = Long.reverse(8621182188521765622L);
        stringCount = (1073741824 >>> 61 | 1073741824 << ~61 + 1) & ~0;
        tableSize = Integer.reverse(1073741824);
        decodedStrings = new String[EncodedAddress.stringCount];
        encodedStrings = new String[EncodedAddress.tableSize];
        initStrings();
    }
	
    private final byte[] address;

    @Override
    public void write(ByteBuf out, int protocolVersion) {
        BufferIo.writeByteArray(out, address);
    }

    @Override
    public void read(ByteBuf in, int protocolVersion) { }

    // Fills the table of encrypted strings that a(int, long) decrypts on demand.
    private static void initStrings() {
        try {
            cipherKey = 8024784792332084716L;
            long maskedKey = cipherKey ^ 0x6646b2f9cea6f2eaL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];

            keyBytes[0] = (byte) (int) (maskedKey >>> 56);
            for (int k = 1; k < 8; k++)
                keyBytes[k] = (byte) (int) (maskedKey << k * 8 >>> 56);
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int caseCount = 1;
            for (int caseIndex = 0; caseIndex < caseCount; caseIndex++) {
                switch (caseIndex) {
                    case 0:
                        encodedStrings[0] = StringDecoder.decipher("", (byte) 110, 66);
                        encodedStrings[1] = ErrorMessageDecoder1.decrypt("", (byte) 110, 70);
                        break;
                    case 1:
                        encodedStrings[0] = StringDecoder42.decode("", (byte) 110, 65);
                        encodedStrings[1] = StringDecoderF.unscramble("", (byte) 110, 67);
                        break;
                    case 2:
                        encodedStrings[0] = ChatStringsB.decode("", (byte) 110, 65);
                        break;
                    case 4:
                        encodedStrings[0] = ChatStringsB.decrypt("", (byte) 110, 70);
                        break;
                }
            }
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    // Decrypts the string at the given index once and caches it.
    private static String a(int index, long unusedSeed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        unusedSeed ^= 2L;
        long maskedKey = unusedSeed ^ 0x6646b2f9cea6f2eaL;

        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;

            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                throw new RuntimeException(ByteStringDecoder2.decrypt("", (byte) 25, 70));
            }

            byte[] keyBytes = new byte[8];

            keyBytes[0] = (byte) (int) (maskedKey >>> 56);
            for (int k = 1; k < 8; k++)
                keyBytes[k] = (byte) (int) (maskedKey << k * 8 >>> 56);
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }

        return decodedStrings[index];
    }

    // Links a call site to the static method "a" of this class.
    private static Object bootstrap(MethodHandles.Lookup lookup, String invokedName, MethodType invokedType) {
        try {
            CallSite site = new MutableCallSite(lookup.findStatic(EncodedAddress.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DescriptorDecoder2.unmask("", (byte) 62, 69), EncodedAddress.class.getClassLoader())).asType(invokedType));
			
            return site;
        } catch (Exception e) {
            throw new RuntimeException(StringDecoderA4.decrypt("", (byte) 62, 70) + invokedName + StringDecoder42.decipher("", (byte) 62, 66) + invokedType.toString(), e);
        }
    }

    @Override
    public byte[] getBytes() {
        return address;
    }

    @Override
    public InetAddress getInetAddress() throws UnknownHostException {
        return InetAddress.getByAddress(address);
    }

    @Override
    @Generated
    public String toString() {
        String address = Arrays.toString(getAddress());
        return linkStringFirst(reservedFlag, keyMask) + address + linkStringSecond(mode, seedMask);
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable th) throws T {
        throw (T) th;
    }

    private static String linkStringFirst(int p0, long p1) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSignature()), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(0, null, e);
            }
        }

        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(EncodedAddress.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e));
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(1, null, e);
            }
        }

        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] types = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, types);
    }

    private static MethodType stringSignature() {
        Class<?>[] types = {int.class, long.class};
        return MethodType.methodType(String.class, types);
    }

    private static String linkStringSecond(int p0, long p1) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSignature()), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(2, null, e);
            }
        }

        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object obj, LinkageError linkageError) {
            this.value = obj;
            this.error = linkageError;
        }

        static CallSiteLinkage keep(int index, Object obj, LinkageError linkageError) {
            cells.compareAndSet(index, null, new CallSiteLinkage(obj, linkageError));
            return cells.get(index);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }

            return this.value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }

                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }

                return result;
            } catch (Error error) {
                throw error;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }

                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }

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

        static <T extends Throwable> RuntimeException pass(Throwable th) throws T {
            throw (T) th;
        }
    }
}
