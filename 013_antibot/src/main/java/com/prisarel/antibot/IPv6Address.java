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

public class IPv6Address implements AddressKeys {

    private static int prefixIndex = (0 >>> 67 | 0 << ~67 + 1) & ~0;
    private static long prefixSeed = Long.reverse(-7281344191228100981L);
    private static long keyPartA;
    private static long keyPartB;
    private static String[] stringCache;
    private static int stringCount;
    private static String[] encodedStrings;
    private static int encodedCount;
    private static long decryptKey;

    static {
        keyPartA = Long.reverse(2806718974081810059L);
        keyPartB = Long.reverse(-4899916394579099648L);
        stringCount = Integer.reverse(1073741824);
        encodedCount = Integer.reverse(1073741824);
        stringCache = new String[stringCount];
        encodedStrings = new String[encodedCount];
        initEncodedStrings();
    }

    private static int suffixIndex = 1048576 >>> 244 | 1048576 << ~244 + 1;

    private static void initEncodedStrings() {
        try {
            decryptKey = -3351383654623424668L;
            long DSK = decryptKey ^ 0x3eded63edfce090cL;
            Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            byte[] keyBuf = new byte[8];
            keyBuf[0] = (byte) (DSK >>> (7 << 3));
            for (int i = 1; i < keyBuf.length; i++) {
                keyBuf[i] = (byte) (DSK << (8 * i) >>> (7 << 3));
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBuf)), new IvParameterSpec(new byte[8]));
            int passes = 1;
            for (int pass = 0; pass < passes; pass++) {
                switch (pass) {
                    case 0:
                        encodedStrings[0] = PrimaryEntryDecoder.decode("", (byte) 89, 66);
                        encodedStrings[1] = SecondaryEntryDecoder.decode("", (byte) 89, 70);
                        break;
                    case 1:
                        encodedStrings[0] = SeparatorTextDecoder.decodeEntry("", (byte) 89, 69);
                        encodedStrings[1] = AlternateEntryDecoder.decode("", (byte) 89, 66);
                        break;
                    case 2:
                        encodedStrings[0] = DescriptorTextDecoder.decodeEntry("", (byte) 89, 66);
                        break;
                    case 4:
                        encodedStrings[0] = FallbackEntryDecoder.decode("", (byte) 89, 65);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Resolved by name from the call-site bootstrap.
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long DSK = seed ^ 0x3dL ^ 0x3eded63edfce090cL;
        if (stringCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            } catch (Exception crypEx) {
                throw new RuntimeException(ErrorTextDecoder.decode("", (byte) 6, 66));
            }
            byte[] keyBuf = new byte[8];
            keyBuf[0] = (byte) (DSK >>> (7 << 3));
            for (int i = 1; i < keyBuf.length; i++) {
                keyBuf[i] = (byte) (DSK << (8 * i) >>> (7 << 3));
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBuf)), new IvParameterSpec(new byte[8]));
            stringCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return stringCache[index];
    }

    /**
     * The raw address bytes.
     */
    private final byte[] rawAddress;

    IPv6Address(byte[] addrBytes) {
        this.rawAddress = addrBytes;
    }

    @Override
    public byte[] getRawAddress() {
        return this.rawAddress;
    }

    @Override
    public String toString() {
        return prefixText(prefixIndex, prefixSeed) + Arrays.toString(this.toBytes()) + suffixText(suffixIndex, keyPartA ^ keyPartB);
    }

    public byte[] toBytes() {
        return this.rawAddress;
    }

    @Override
    public void decode3(ByteBuf buf, int protocolVersion) {

    }

    @Override
    public void encode(ByteBuf buf, int protocolVersion) {
        ByteArrayReader.writeByteArray(buf, this.rawAddress);
    }

    @Override
    public InetAddress getAddress() throws UnknownHostException {
        return InetAddress.getByAddress(this.rawAddress);
    }

    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(IPv6Address.class,
                    new String(new byte[] { 97 }, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorTextDecoder.decodeDescriptor("", (byte) 25, 68),
                            IPv6Address.class.getClassLoader()))
                    .asType(type));
        } catch (Exception bootEx) {
            throw new RuntimeException(LinkErrorTextDecoder.decode("", (byte) 25, 69) + name
                    + SeparatorTextDecoder.decodeSeparator("", (byte) 25, 66) + type.toString(), bootEx);
        }
    }

    private static String prefixText(int index, long seed) {
        IndyCallsite callSite = IndyCallsite.CALLSITES.get(0);
        if (callSite == null) {
            try {
                callSite = IndyCallsite.create(0, IndyCallsite.link(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError boot0CEr) {
                callSite = IndyCallsite.create(0, null, boot0CEr);
            }
        }
        try {
            return (String) ((CallSite) callSite.target()).getTarget().invokeExact(index, seed);
        } catch (Throwable throw0) {
            throw IndyCallsite.pass(throw0);
        }
    }

    private static MethodHandle bootstrapHandle() {
        IndyCallsite callSite = IndyCallsite.CALLSITES.get(1);
        if (callSite == null) {
            try {
                callSite = IndyCallsite.create(1,
                        MethodHandles.lookup().findStatic(IPv6Address.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException reflOEx) {
                callSite = IndyCallsite.create(1, null, IndyCallsite.translateError(reflOEx));
            } catch (LinkageError boot0CEr) {
                callSite = IndyCallsite.create(1, null, boot0CEr);
            }
        }
        return (MethodHandle) callSite.target();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType siteType() {
        Class<?>[] parameters = { int.class, long.class };
        return MethodType.methodType(String.class, parameters);
    }

    private static String suffixText(int index, long seed) {
        IndyCallsite callSite = IndyCallsite.CALLSITES.get(2);
        if (callSite == null) {
            try {
                callSite = IndyCallsite.create(2, IndyCallsite.link(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError boot0CEr) {
                callSite = IndyCallsite.create(2, null, boot0CEr);
            }
        }
        try {
            return (String) ((CallSite) callSite.target()).getTarget().invokeExact(index, seed);
        } catch (Throwable throw0) {
            throw IndyCallsite.pass(throw0);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    private static final class IndyCallsite {
        static final AtomicReferenceArray<IndyCallsite> CALLSITES = new AtomicReferenceArray<>(3);
        final Object callSite;
        final LinkageError thrownError;
        IndyCallsite(Object callSite, LinkageError thrownError) {
            this.callSite = callSite;
            this.thrownError = thrownError;
        }

        static IndyCallsite create(int siteNumber, Object csv, LinkageError thrown) {
            CALLSITES.compareAndSet(siteNumber, null, new IndyCallsite(csv, thrown));
            return CALLSITES.get(siteNumber);
        }

        Object target() {
            if (this.thrownError != null) throw this.thrownError;
            return this.callSite;
        }

        static Object link(MethodHandle boot0bNdIr, Object... args) {
            try {
                Object csV = boot0bNdIr.invokeWithArguments(args);
                if(!(csV instanceof CallSite)) throw new java.lang.ClassCastException();
                if(!((CallSite)csV).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return csV;
            } catch (Error boot0Cer) {
                throw boot0Cer;
            } catch (Throwable boot0Er) {
                throw new BootstrapMethodError(boot0Er);
            }
        }

        static Object raw(MethodHandle boot0drNd, Object... args) {
            try {
                Class thisType0 = MethodHandles.Lookup.class;
                if(boot0drNd.type().parameterCount() < 2) throw new BootstrapMethodError();
                if(boot0drNd.type().parameterType(0) != thisType0) throw new BootstrapMethodError();
                return MethodHandles.identity((Class)args[2]).invoke(boot0drNd.invokeWithArguments(args));
            } catch (Error boot0Cer) {
                throw boot0Cer;
            } catch (Throwable boot0Er) {
                throw new BootstrapMethodError(boot0Er);
            }
        }

        static LinkageError translateError(ReflectiveOperationException reflOEx) {
            if (reflOEx.getCause() instanceof LinkageError) return (LinkageError)reflOEx.getCause();
            LinkageError linkEr = new IncompatibleClassChangeError(reflOEx.getMessage());
            if (reflOEx instanceof IllegalAccessException) linkEr = new IllegalAccessError(reflOEx.getMessage());
            if (reflOEx instanceof NoSuchMethodException) linkEr = new NoSuchMethodError(reflOEx.getMessage());
            if (reflOEx instanceof NoSuchFieldException) linkEr = new NoSuchFieldError(reflOEx.getMessage());
            linkEr.initCause(reflOEx.getCause() == null ? reflOEx : reflOEx.getCause());
            return linkEr;
        }

        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
