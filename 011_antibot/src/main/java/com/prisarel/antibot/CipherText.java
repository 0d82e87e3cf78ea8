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
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Getter;

public class CipherText {

    @Getter
    private final byte[] payload;
    @Getter
    private final int flags;
    @Getter
    private final Throwable cause;

    public CipherText(byte[] payload, int flags) {
        this(payload, flags, null);
    }

    public String payloadText() {
        if (payload == null) {
            return null;
        }
        return new String(payload, StandardCharsets.UTF_8);
    }

    @Override
    public String toString() {
        return linkText0(mixD, cipherMaskA)
                + Arrays.toString(getPayload())
                + linkText1(mixC, cipherSeedA ^ cipherSeedB)
                + getFlags()
                + linkText2(mixA, cipherMaskC ^ cipherSeedC)
                + getCause()
                + linkText3(mixB, cipherMaskB ^ cipherSeedD);
    }

    public boolean hasFlag() {
        return flags != 0 ? (trueFlags & 1) != 0 : (mixE & 1) != 0;
    }

    private static final int decryptedCount;
    private static final int encodedCount;
    private static final String[] decryptedStrings;
    private static final String[] encodedStrings;
    private static int trueFlags;
    private static long keySeed;
    private static final int mixE = 0;
    private static final int mixD;
    private static final int mixC;
    private static final int mixB;
    private static final int mixA;
    private static final long cipherMaskA;
    private static final long cipherSeedA;
    private static final long cipherSeedB;
    private static final long cipherMaskC;
    private static final long cipherSeedC;
    private static final long cipherMaskB;
    private static final long cipherSeedD;

    static {
        trueFlags = 0x80000000;
        trueFlags = Integer.reverse(trueFlags);
    }

    // Looked up by the name "a" from the bootstrap method.
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(CipherFailureText.unmask("", (byte)84,66));
            }
            long key = seed ^ 0x4dL ^ 0xFC7E2DC2FED6532CL;
            byte[] bytes = new byte[8];
            bytes[0] = (byte)(key >>> 56);
            for (int i = 1; i < 8; i++) {
                bytes[i] = (byte)((key << i * 8) >>> 56);
            }
            DESKeySpec desKeySpec = new DESKeySpec(bytes);
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(desKeySpec), new IvParameterSpec(new byte[8]));
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    private static void initStrings() {
        try {
            keySeed = 1144286337345431625L;
            long key = keySeed ^ 0xFC7E2DC2FED6532CL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] bytes = new byte[8];
            bytes[0] = (byte)(key >>> 56);
            for (int i = 1; i < 8; i++) {
                bytes[i] = (byte)((key << i * 8) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(bytes)), new IvParameterSpec(new byte[8]));
            int stages = 1;
            for (int stage = 0; stage < stages; stage++) {
                switch (stage) {
                    case 0:
                        encodedStrings[0] = LiteralDecoderTwo.unmask("", (byte)125,66);
                        encodedStrings[1] = MessageTextD.unmask("", (byte)125,66);
                        encodedStrings[2] = StringDecoderA.expand("", (byte)125,70);
                        encodedStrings[3] = StringDecoderC.reveal("", (byte)125,69);
                        break;
                    case 1:
                        encodedStrings[0] = LiteralDecoderOne.reveal("", (byte)125,69);
                        encodedStrings[1] = LiteralDecoderTwo.expand("", (byte)125,70);
                        encodedStrings[2] = DescriptorDecoder.expand("", (byte)125,70);
                        encodedStrings[3] = MessageTextQ.expand("", (byte)125,70);
                        break;
                    case 2:
                        encodedStrings[0] = CipherFailureText.unscramble("", (byte)125,67);
                        break;
                    case 4:
                        encodedStrings[0] = ErrorDecoder.unscramble("", (byte)125,67);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable t) {
            throw rethrowUnchecked(t);
        }
    }

    private static Object bootstrap(MethodHandles.Lookup lookup, String methodName, MethodType methodType) {
        try {
            MethodHandle implementation = lookup.findStatic(CipherText.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderL.restore("", (byte)54,68), CipherText.class.getClassLoader()));
            return new MutableCallSite(implementation.asType(methodType));
        } catch (Exception e) {
            throw new RuntimeException(StringDecoderA.expand("", (byte)54,70) + methodName + LinkFailureText.reveal("", (byte)54,69) + methodType.toString(), e);
        }
    }

    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable throwable) throws T {
        throw (T) throwable;
    }

    // Each linkText method binds its call site once and then invokes the decoded text lookup.
    private static String linkText0(int mix, long cipher) {
        String result;
        CipherText.CallSiteLink link = CipherText.CallSiteLink.links.get(0);
        if (link == null) {
            try {
                link = CipherText.CallSiteLink.keep(0, CipherText.CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(),new String(""), textSiteType()), null);
            } catch (LinkageError bindFailure) {
                link = CipherText.CallSiteLink.keep(0, null, bindFailure);
            }
        }
        try {
            result = (String) ((CallSite) link.get()).getTarget().invokeExact(mix, cipher);
        } catch (Throwable t) {
            throw CipherText.CallSiteLink.pass(t);
        }
        return result;
    }

    private static MethodHandle bootstrapHandle() {
        CipherText.CallSiteLink link = CipherText.CallSiteLink.links.get(1);
        if (link == null) {
            try {
                link = CipherText.CallSiteLink.keep(1, MethodHandles.lookup().findStatic(CipherText.class, new String(""), bootstrapType()), null);
            } catch (ReflectiveOperationException bindFailure) {
                link = CipherText.CallSiteLink.keep(1, null, CipherText.CallSiteLink.failure(bindFailure));
            } catch (LinkageError bindFailure) {
                link = CipherText.CallSiteLink.keep(1, null, bindFailure);
            }
        }
        return (MethodHandle) link.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType textSiteType() {
        return MethodType.methodType(String.class, new Class<?>[]{int.class, long.class});
    }

    private static String linkText1(int mix, long cipher) {
        String result;
        CipherText.CallSiteLink link = CipherText.CallSiteLink.links.get(2);
        if (link == null) {
            try {
                link = CipherText.CallSiteLink.keep(2, CipherText.CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(),new String(""), textSiteType()), null);
            } catch (LinkageError bindFailure) {
                link = CipherText.CallSiteLink.keep(2, null, bindFailure);
            }
        }
        try {
            result = (String) ((CallSite) link.get()).getTarget().invokeExact(mix, cipher);
        } catch (Throwable t) {
            throw CipherText.CallSiteLink.pass(t);
        }
        return result;
    }

    private static String linkText2(int mix, long cipher) {
        String result;
        CipherText.CallSiteLink link = CipherText.CallSiteLink.links.get(3);
        if (link == null) {
            try {
                link = CipherText.CallSiteLink.keep(3, CipherText.CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(),new String(""), textSiteType()), null);
            } catch (LinkageError bindFailure) {
                link = CipherText.CallSiteLink.keep(3, null, bindFailure);
            }
        }
        try {
            result = (String) ((CallSite) link.get()).getTarget().invokeExact(mix, cipher);
        } catch (Throwable t) {
            throw CipherText.CallSiteLink.pass(t);
        }
        return result;
    }

    private static String linkText3(int mix, long cipher) {
        String result;
        CipherText.CallSiteLink link = CipherText.CallSiteLink.links.get(4);
        if (link == null) {
            try {
                link = CipherText.CallSiteLink.keep(4, CipherText.CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(),new String(""), textSiteType()), null);
            } catch (LinkageError bindFailure) {
                link = CipherText.CallSiteLink.keep(4, null, bindFailure);
            }
        }
        try {
            result = (String) ((CallSite) link.get()).getTarget().invokeExact(mix, cipher);
        } catch (Throwable t) {
            throw CipherText.CallSiteLink.pass(t);
        }
        return result;
    }

    private static final class CallSiteLink {

        static final AtomicReferenceArray<CallSiteLink> links = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        CallSiteLink(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CipherText.CallSiteLink keep(int idx, Object value,LinkageError error) {
            links.compareAndSet(idx, null, new CipherText.CallSiteLink(value, error));
            return links.get(idx);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle bootstrap,Object... args) {
            Object result;
            try {
                Object object = bootstrap.invokeWithArguments(args);
                if (!(object instanceof CallSite)) {
                    throw new ClassCastException();
                }
                CallSite callSite = (CallSite) object;
                boolean typeMatches = callSite.getTarget().type().equals(args[2]);
                if (!typeMatches) {
                    throw new WrongMethodTypeException();
                }
                result = object;
            } catch (Error error) {
                throw error;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
            return result;
        }

        static Object constant(MethodHandle bootstrap,Object... args) {
            Object result;
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Object object = bootstrap.invokeWithArguments(args);
                result = MethodHandles.identity((Class<?>) args[2]).invoke(object);
            } catch (Error error) {
                throw error;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
            return result;
        }

        static LinkageError failure(ReflectiveOperationException bindFailure) {
            if (bindFailure.getCause() instanceof LinkageError) {
                return (LinkageError) bindFailure.getCause();
            }
            LinkageError wrapped = new IncompatibleClassChangeError(bindFailure.getMessage());
            if (bindFailure instanceof IllegalAccessException) {
                wrapped = new IllegalAccessError(bindFailure.getMessage());
            }
            if (bindFailure instanceof NoSuchMethodException) {
                wrapped = new NoSuchMethodError(bindFailure.getMessage());
            }
            if (bindFailure instanceof NoSuchFieldException) {
                wrapped = new NoSuchFieldError(bindFailure.getMessage());
            }
            wrapped.initCause(bindFailure.getCause() != null ? bindFailure.getCause() : bindFailure);
            return wrapped;
        }

        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }

    static {
        mixD = Integer.reverse(0);
        cipherMaskA = Long.reverse(2311880763547224048L);
        mixC = Integer.reverse(Integer.MIN_VALUE);
        cipherSeedA = Long.reverse(-7920297589838542864L);
        cipherSeedB = Long.reverse(-5620492334958379008L);
        mixA = 16 >>> 163 | 16 << ~163 + 1;
        cipherMaskC = Long.reverse(-7920297589838542864L);
        cipherSeedC = Long.reverse(-5620492334958379008L);
        mixB = Integer.reverse(-1073741824);
        cipherMaskB = Long.reverse(-7920297589838542864L);
        cipherSeedD = Long.reverse(-5620492334958379008L);
        decryptedCount = 2 >>> 31 | 2 << -31;
        encodedCount = Integer.reverse(536870912);
        decryptedStrings = new String[decryptedCount];
        encodedStrings = new String[encodedCount];
        initStrings();
    }

    public CipherText(byte[] payload, int flags, Throwable cause) {
        this.payload = payload;
        this.flags = flags;
        this.cause = cause;
    }
}
