package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.StringDecoder14;
import com.prisarel.antibot.StringDecoder12;
import com.prisarel.antibot.StringDecryptorD;
import com.prisarel.antibot.Base64Decoder;
import com.prisarel.antibot.StringDecoder2;
import com.prisarel.antibot.CipherErrorTextDecoder;
import com.prisarel.antibot.ErrorMessageDecoder;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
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

public abstract class NbtTag extends EndTag {
    private static int byteSize;
    private static int intSize;
    private static int indexMask;
    private static int longSize;
    private static int shortSize;
    private static int doubleSize;
    private static String[] encryptedStrings;
    private static long stringSeed;
    private static int decryptedCount;
    private static int encryptedCount;
    private static long messageKey;
    private static String[] decryptedStrings;
    private static int messageIndex = Integer.reverse(0);
    private static int floatSize;

    static {
        indexMask = -1 >>> 126 | -1 << -126;
        messageKey = Long.reverse(167439098478500798L);
        byteSize = 2048 >>> 107 | 2048 << -107;
        shortSize = 1048576 >>> 83 | 1048576 << -83;
        intSize = (536870912 >>> 123 | 536870912 << -123) & ~0;
        longSize = (67108864 >>> 87 | 67108864 << ~87 + 1) & ~0;
        floatSize = (536870912 >>> 27 | 536870912 << -27) & ~0;
        doubleSize = Integer.reverse(268435456);
        decryptedCount = 4 >>> 162 | 4 << -162;
        encryptedCount = Integer.reverse(Integer.MIN_VALUE);
        decryptedStrings = new String[decryptedCount];
        encryptedStrings = new String[encryptedCount];
        initStrings();
    }

    // Decrypts the string at the given index once and caches it; resolved by name from the bootstrap method
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long key = seed ^ 9L ^ 0x6a0118596cb8f490L;
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoder12.decrypt("",
                        (byte) 50, 69));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int byteIndex = 1; byteIndex < 8; byteIndex++) {
                keyBytes[byteIndex] = (byte) (int) (key << byteIndex * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])),
                    StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(NbtTag.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(ErrorMessageDecoder.decode("",
                    (byte) 0, 68), NbtTag.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(CipherErrorTextDecoder.decode("",
                    (byte) 0, 68) + name
                    + Base64Decoder.decrypt("", (byte) 0, 69)
                    + type.toString(), e);
        }
    }

    // Skips over the payload of a tag with the given type id
    static void skipTag(byte b, DataInputStream stream) {
        try {
            switch (b) {
                case 1:
                    {
                        stream.skipBytes(byteSize);
                        break;
                    }
                case 2:
                    {
                        stream.skipBytes(shortSize);
                        break;
                    }
                case 3:
                    {
                        stream.skipBytes(intSize);
                        break;
                    }
                case 4:
                    {
                        stream.skipBytes(longSize);
                        break;
                    }
                case 5:
                    {
                        stream.skipBytes(floatSize);
                        break;
                    }
                case 6:
                    {
                        stream.skipBytes(doubleSize);
                        break;
                    }
                case 7:
                    ByteArrayTag.skip(stream);
                    break;
                case 8:
                    StringTag.skip(stream);
                    break;
                case 9:
                    ListTag.skip(stream);
                    break;
                case 10:
                    CompoundTag.skip(stream);
                    break;
                case 11:
                    IntArrayTag.skip(stream);
                    break;
                case 12:
                    LongArrayTag.skip(stream);
                    break;
                default:
                    break;
            }
        } catch (IOException e) {}
    }

    public static NbtTag readTag(byte b, DataInputStream stream) {
        switch (b) {
            case 1:
                return ByteTag.read(stream);
            case 2:
                return ShortTag.read(stream);
            case 3:
                return IntTag.read(stream);
            case 4:
                return LongTag.read(stream);
            case 5:
                return FloatTag.read(stream);
            case 6:
                return DoubleTag.read(stream);
            case 7:
                return ByteArrayTag.read(stream);
            case 8:
                return StringTag.read(stream);
            case 9:
                return ListTag.read(stream);
            case 10:
                return CompoundTag.read(stream);
            case 11:
                return IntArrayTag.read(stream);
            case 12:
                return LongArrayTag.read(stream);
            default:
                return new InvalidTag(callSiteValue(messageIndex & indexMask, messageKey) + b);
        }
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }

    public abstract int getTypeId();

    private static void initStrings() {
        try {
            stringSeed = 9068361000456768073L;
            long key = stringSeed ^ 0x6a0118596cb8f490L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int byteIndex = 1; byteIndex < 8; byteIndex++) {
                keyBytes[byteIndex] = (byte) (int) (key << byteIndex * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int count = 1;
            for (int index = 0; index < count; index++) {
                switch (index) {
                    case 0:
                        encryptedStrings[0] = StringDecryptorD.unscramble("",
                                (byte) 43, 70);
                        break;
                    case 1:
                        encryptedStrings[0] = StringDecoder2.unmask("",
                                (byte) 43, 65);
                        break;
                    case 2:
                        encryptedStrings[0] = StringDecoder14.decode("",
                                (byte) 43, 68);
                        break;
                    case 4:
                        encryptedStrings[0] = StringDecoder14.unscramble("",
                                (byte) 43, 70);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public void writeType(DataOutputStream stream) throws IOException {
        stream.writeByte(getTypeId());
    }

    public NbtTag copy() throws CloneNotSupportedException {
        return (NbtTag) super.clone();
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String callSiteValue(int n, long l) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(0);
        if (callSiteLinkage == null) {
            try {
                MethodHandle methodHandle = bootstrapHandle();
                MethodType methodType = callSiteType();
                callSiteLinkage = CallSiteLinkage.keep(0, CallSiteLinkage.site(methodHandle, MethodHandles.lookup(), "", methodType), null);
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
                MethodType methodType = bootstrapType();
                MethodHandle methodHandle = MethodHandles.lookup().findStatic(NbtTag.class, "", methodType);
                callSiteLinkage = CallSiteLinkage.keep(1, methodHandle, null);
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
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    private static MethodType callSiteType() {
        return MethodType.methodType(String.class, Integer.TYPE, Long.TYPE);
    }

    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(2);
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

        static Object site(MethodHandle methodHandle, Object ... objectArray) {
            try {
                Object object = methodHandle.invokeWithArguments(objectArray);
                if (object instanceof CallSite) {
                    if (((CallSite)object).getTarget().type().equals(objectArray[2])) {
                        return object;
                    }
                    throw new WrongMethodTypeException();
                }
                throw new ClassCastException();
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle methodHandle, Object ... objectArray) {
            try {
                if (methodHandle.type().parameterCount() >= 2 && methodHandle.type().parameterType(0) == MethodHandles.Lookup.class) {
                    Object object = methodHandle.invokeWithArguments(objectArray);
                    return MethodHandles.identity((Class<?>)objectArray[2]).invoke(object);
                }
                throw new BootstrapMethodError();
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            LinkageError linkageError;
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                linkageError = (LinkageError)reflectiveOperationException.getCause();
                return linkageError;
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

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
