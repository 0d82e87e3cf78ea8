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

public class EncryptedStringPayload implements ProtocolEncoder {
    private static String[] decodedStrings;
    private static int decodedCapacity;
    private static int keyIndex = Integer.reverse(0);
    private static long keySeed = Long.reverse(-580305085864442152L);
    private static int mask;
    private static String[] encodedStrings;
    private final String text;
    private final byte[] payload;
    private static int linkIndex = 262144 >>> 82 | 262144 << ~82 + 1;
    private static long linkSeed;
    private static int encodedCapacity;
    private static long secretKey;

    // Links the call sites to the string decoder a(int, long), which is looked up by name
    private static Object bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
        try {
            MutableCallSite mutableCallSite = new MutableCallSite(caller.findStatic(EncryptedStringPayload.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DescriptorStringDecoder.decode("", (byte)67, 67), EncryptedStringPayload.class.getClassLoader())).asType(type));
            return mutableCallSite;
        } catch (Exception e) {
            throw new RuntimeException(CipherUtil.decode("", (byte)67, 66) + name + ChallengeStore.decode("", (byte)67, 65) + type.toString(), e);
        }
    }

    @Override
    public void write(ByteBuf buf, CaptchaSession session) {
        BufferWriter.writeString(buf, session.isAtLeast(CaptchaSession.MINIMUM) && decodeCall(keyIndex, keySeed).equals(text) ?
                decodeCallAgain(linkIndex & mask, linkSeed) : text);
        buf.writeBytes(payload);
    }

    @Generated
    public EncryptedStringPayload(String text, byte[] payload) {
        this.text = text;
        this.payload = payload;
    }

    private static void initEncodedStrings() {
        try {
            secretKey = 1972943781764943758L;
            long key = secretKey ^ 0xC307D51D41785BCFL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            // Derive the 8-byte DES key from the seed, most significant byte first
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte)(key << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int count = 1;
            for (int index = 0; index < count; index++) {
                switch (index) {
                    case 0:
                        encodedStrings[0] = FirstEntryDecoder.decode("", (byte)85, 69);
                        encodedStrings[1] = SecondEntryDecoder.decode("", (byte)85, 70);
                        break;
                    case 1:
                        encodedStrings[0] = FallbackFirstEntryDecoder.decode("", (byte)85, 66);
                        encodedStrings[1] = FallbackSecondEntryDecoder.decode("", (byte)85, 65);
                        break;
                    case 2:
                        encodedStrings[0] = AlternateEntryDecoder.decode("", (byte)85, 68);
                        break;
                    case 4:
                        encodedStrings[0] = ExtraEntryDecoder.decode("", (byte)85, 68);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long key = seed ^ 0x61L ^ 0xC307D51D41785BCFL;
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            }
            catch (Exception exception) {
                throw new RuntimeException(ConfigTextLookup.decode("", (byte)35, 70));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(key >>> 56);
            int i = 1;
            while (i < 8) {
                keyBytes[i] = (byte)(key << i * 8 >>> 56);
                ++i;
            }
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            EncryptedStringPayload.decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    @Override
    public PacketType2 getCodec() {
        return PacketType2.PAYLOAD;
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String decodeCall(int n, long l) {
        CallSiteLinkage callSiteLinkage;
        callSiteLinkage = CallSiteLinkage.cells.get(0);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(0, CallSiteLinkage.site(EncryptedStringPayload.bootstrapHandle(), MethodHandles.lookup(), "", EncryptedStringPayload.decodeType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(0, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(1);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(EncryptedStringPayload.class, "", bootstrapType()), null);
            }
            catch (ReflectiveOperationException error) {
                callSiteLinkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            }
            catch (LinkageError error) {
                callSiteLinkage = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle)callSiteLinkage.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decodeType() {
        Class<?>[] parameters = new Class<?>[]{int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String decodeCallAgain(int n, long l) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(2);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(2, CallSiteLinkage.site(EncryptedStringPayload.bootstrapHandle(), MethodHandles.lookup(), "", EncryptedStringPayload.decodeType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(2, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    static {
        mask = (-1 >>> 139 | -1 << -139) & ~0;
        linkSeed = Long.reverse(-580305085864442152L);
        decodedCapacity = Integer.reverse(1073741824);
        encodedCapacity = 0x4000000 >>> 121 | 0x4000000 << ~121 + 1;
        EncryptedStringPayload.decodedStrings = new String[decodedCapacity];
        EncryptedStringPayload.encodedStrings = new String[EncryptedStringPayload.encodedCapacity];
        EncryptedStringPayload.initEncodedStrings();
    }

    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(3);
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

        static Object site(MethodHandle methodHandle, Object ... arguments) {
            try {
                Object object = methodHandle.invokeWithArguments(arguments);
                if (!(object instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)object).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return object;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle methodHandle, Object ... arguments) {
            try {
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)arguments[2]).invoke(methodHandle.invokeWithArguments(arguments));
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
            throw (T) throwable;
        }
    }
}
