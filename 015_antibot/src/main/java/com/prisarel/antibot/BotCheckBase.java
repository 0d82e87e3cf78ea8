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

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public abstract class BotCheckBase<V extends PluginContext2<?>> implements ClassSession {

    private static String[] decryptedCache;
    private static String[] encryptedStrings;
    private static int cacheSize;
    private static int encryptedTableSize;
    private static long cipherKey;
    private static long keyA;
    private static long keyB;
    private static long keyC;

    // Decrypts and caches a string table entry; looked up by the name "a" from the call site bootstrap.
    private static String a(int n, long l) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        int n2;
        long l2 = l;
        int n3 = n;
        long l3 = l2 ^ 0x40L ^ 0x7d5596bea6b2e8a8L;
        if (decryptedCache[n3] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            }
            catch (Exception e) {
                throw new RuntimeException(StringDecoderI.decodeE("", (byte) 14, 69));
            }
            byte[] byArray = new byte[8];
            byArray[0] = (byte)(l3 >>> 56);
            n2 = 1;
            while (n2 < 8) {
                byArray[n2] = (byte)((int)(l3 << n2 * 8 >>> 56));
                ++n2;
            }
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(byArray)), new IvParameterSpec(new byte[8]));
            decryptedCache[n3] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[n3])), StandardCharsets.UTF_8);
        }
        return decryptedCache[n3];
    }
    static {
        BotCheckBase.keyA = Long.reverse(-642214571001677983L);
        BotCheckBase.keyB = Long.reverse(-642214571001677983L);
        BotCheckBase.keyC = Long.reverse(-642214571001677983L);
        BotCheckBase.cacheSize = 3;
        BotCheckBase.encryptedTableSize = 3;
        BotCheckBase.decryptedCache = new String[cacheSize];
        BotCheckBase.encryptedStrings = new String[encryptedTableSize];
        BotCheckBase.initStrings();
    }

    protected final V context;
    private static final int DEFAULT_INDEX = 0;
    private static final int EMPTY_MESSAGE_INDEX = 1;
    private static final int NULL_ARRAY_INDEX = 2;
    private static final int ACCEPT_RESULT = 1;
    private static final int ACCEPT_RESULT_LOOP = 1;
    private static final int REJECT_RESULT = 0;

    private static String resolveString2(int n, long l) {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(2, Linkage.site(resolveHandle(), MethodHandles.lookup(), "", BotCheckBase.stringType()), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(2, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static String resolveString(int n, long l) {
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(0, Linkage.site(resolveHandle(), MethodHandles.lookup(), "", BotCheckBase.stringType()), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(0, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static String resolveString3(int n, long l) {
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(3, Linkage.site(resolveHandle(), MethodHandles.lookup(), "", BotCheckBase.stringType()), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(3, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodHandle resolveHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(BotCheckBase.class, "", BotCheckBase.bootstrapType()), null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                linkage = Linkage.keep(1, null, Linkage.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(1, null, linkageError);
            }
        }
        return (MethodHandle)linkage.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType stringType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    // Call site bootstrap that binds to the string decryption method.
    private static Object bootstrap(MethodHandles.Lookup lookup, String s, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(BotCheckBase.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorStrings.decodeF("", (byte) 57, 70),
                            BotCheckBase.class.getClassLoader()))
                    .asType(type));
        }
        catch (Exception e) {
            throw new RuntimeException(BootstrapMessages.decodeA("", (byte) 57, 65) + s
                    + BootstrapDetails.decodeA("", (byte) 57, 65) + type.toString(), e);
        }
    }

    @Override
    public boolean process(PlatformPlayer listener, ChannelFlag type, Object message, byte[] array) {
        if (message == null) {
            throw new IllegalArgumentException(BotCheckBase.resolveString(DEFAULT_INDEX, keyA));
        }
        if (message instanceof String) {
            String string = (String)message;
            if (string.isEmpty()) {
                throw new IllegalArgumentException(BotCheckBase.resolveString2(EMPTY_MESSAGE_INDEX, keyB));
            }
        }
        if (array == null) {
            throw new IllegalArgumentException(BotCheckBase.resolveString3(NULL_ARRAY_INDEX, keyC));
        }
        if (listener != null) {
            listener.process(this.context, type, message, array);
            return ACCEPT_RESULT != 0;
        }
        for (PlatformPlayer player : this.context.getSettings().getListeners()) {
            if (!player.isConnected()) continue;
            player.process(this.context, type, message, array);
            return ACCEPT_RESULT_LOOP != 0;
        }
        return REJECT_RESULT != 0;
    }

    private static void initStrings() {
        try {
            cipherKey = -8723829235335665489L;
            long l = cipherKey ^ 0x7d5596bea6b2e8a8L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] byArray = new byte[8];
            byArray[0] = (byte)(l >>> 56);
            for (int i = 1; i < 8; ++i) {
                byArray[i] = (byte)((int)(l << i * 8 >>> 56));
            }
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(byArray)), new IvParameterSpec(new byte[8]));
            int n = 1;
            for (int i = 0; i < n; ++i) {
                switch (i) {
                    case 0: {
                        encryptedStrings[0] = ExceptionMessageDecoder2.decodeB("", (byte) 112, 66);
                        encryptedStrings[1] = StringDecoder22.decodeD("", (byte) 112, 68);
                        encryptedStrings[2] = StringTableSource.decodeD("", (byte) 112, 68);
                        break;
                    }
                    case 1: {
                        encryptedStrings[0] = ParameterStrings.decodeE("", (byte) 112, 69);
                        encryptedStrings[1] = MethodDescriptorParser.decodeF("", (byte) 112, 70);
                        encryptedStrings[2] = StringDecoderNine.decodeD("", (byte) 112, 68);
                        break;
                    }
                    case 4: {
                        encryptedStrings[0] = StringDecoder11.decodeA("", (byte) 112, 65);
                        break;
                    }
                    case 2: {
                        encryptedStrings[0] = SpareStringTable.decodeD("", (byte) 112, 68);
                        break;
                    }
                    default:
                        break;
                }
            }
        }
        catch (Throwable throwable) {
            throw BotCheckBase.rethrow(throwable);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    private static final class Linkage {
        final Object value;
        final LinkageError error;
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray(4);

        Linkage(Object e, LinkageError e2) {
            this.value = e;
            this.error = e2;
        }

        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }

        static Object constant(MethodHandle methodHandle, Object ... objectArray) {
            try {
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class)objectArray[2]).invoke(methodHandle.invokeWithArguments(objectArray));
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
            LinkageError linkageError2 = !(reflectiveOperationException instanceof IllegalAccessException) ? new IncompatibleClassChangeError(reflectiveOperationException.getMessage()) : new IllegalAccessError(reflectiveOperationException.getMessage());
            if (reflectiveOperationException instanceof NoSuchMethodException) {
                linkageError2 = new NoSuchMethodError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchFieldException) {
                linkageError2 = new NoSuchFieldError(reflectiveOperationException.getMessage());
            }
            linkageError2.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
            return linkageError2;
        }

        static Object site(MethodHandle methodHandle, Object ... objectArray) {
            try {
                Object obj = methodHandle.invokeWithArguments(objectArray);
                if (!(obj instanceof CallSite)) {
                    throw new ClassCastException();
                }
                Object obj2 = (CallSite)obj;
                if (!((CallSite)obj2).getTarget().type().equals(objectArray[2])) {
                    throw new WrongMethodTypeException();
                }
                return obj;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Linkage keep(int n, Object obj, LinkageError linkageError) {
            Linkage.cells.compareAndSet(n, null, new Linkage(obj, linkageError));
            return cells.get(n);
        }

        Object get() {
            LinkageError e = this.error;
            if (this.error != null) {
                throw e;
            }
            return this.value;
        }
    }
}
