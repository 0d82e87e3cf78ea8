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

import lombok.Generated;

public class TemplateValue {

    private static long suffixMask;
    private static long replaceKey;
    private static int suffixIndex;
    private static long initKey;
    private final String first;
    private static int replaceIndex;
    private static String[] encryptedStrings;
    private static long searchKey;
    private static int cacheSize;
    private static long suffixKey;
    private static int middleIndex;
    private static long prefixKey;
    private static long middleMask;
    private static int stringCount;
    private static long middleKey;
    private static int searchIndex = Integer.reverse(0);
    private static int prefixIndex;
    private final String second;
    private static String[] decryptedStrings;

    @Generated
    public String getFirst() {
        return this.first;
    }

    @Generated
    public TemplateValue (String firstParam, String secondParam) {
        this.first = firstParam;
        this.second = secondParam;
    }

    public static TemplateValue of(String second, String first) {
        return new TemplateValue(first.replace(TemplateValue.searchText(searchIndex, searchKey), TemplateValue.replacementText(replaceIndex, replaceKey)), second);
    }

    private static Object $createCallSite(MethodHandles.Lookup caller, String name, MethodType type) {
        try {
            return new MutableCallSite(caller.findStatic(TemplateValue.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(MessageTextDecoder.decode("", (byte)126, 65), TemplateValue.class.getClassLoader())).asType(type));
        }
        catch (Exception e) {
            throw new RuntimeException(LogTextDecoder.reveal("", (byte)126, 69) + name + ErrorStringDecoder.decode("", (byte)126, 65) + type.toString(), e);
        }
    }

    static {
        searchKey = Long.reverse(-9128599675630994989L);
        replaceIndex = 65536 >>> 48 | 65536 << ~48 + 1;
        replaceKey = Long.reverse(-9128599675630994989L);
        prefixIndex = (16777216 >>> 87 | 16777216 << ~87 + 1) & 0xFFFFFFFF;
        prefixKey = Long.reverse(-9128599675630994989L);
        middleIndex = Integer.reverse(-1073741824);
        middleKey = Long.reverse(-7831562982948292141L);
        middleMask = Long.reverse(1297036692682702848L);
        suffixIndex = 2 >>> 63 | 2 << ~63 + 1;
        suffixKey = Long.reverse(-7831562982948292141L);
        suffixMask = Long.reverse(1297036692682702848L);
        cacheSize = (1280 >>> 8 | 1280 << -8) & 0xFFFFFFFF;
        stringCount = 327680 >>> 144 | 327680 << ~144 + 1;
        decryptedStrings = new String[cacheSize];
        encryptedStrings = new String[stringCount];
        initStrings();
    }

    private static void initStrings() {
        try {
            initKey = -3774822723171317047L;
            long key = initKey ^ 0x6579151F54C40B1FL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(key >>> 56);
            for (int index = 1; index < 8; index++) {
                keyBytes[index] = (byte)(key << index * 8 >>> 56);
            }
            DESKeySpec keySpec = new DESKeySpec(keyBytes);
            cipher.init(2, secretKeyFactory.generateSecret(keySpec), new IvParameterSpec(new byte[8]));
            int passes = 1;
            for (int pass = 0; pass < passes; pass++) {
                switch (pass) {
                    case 0: {
                        TemplateValue.encryptedStrings[0] = SecretTextDecoder.restore("", (byte)86, 70);
                        TemplateValue.encryptedStrings[1] = CipherTextDecoder.unmask("", (byte)86, 67);
                        TemplateValue.encryptedStrings[2] = ErrorStringDecoder.decrypt("", (byte)86, 66);
                        TemplateValue.encryptedStrings[3] = EncodedTextDecoder.unmask("", (byte)86, 67);
                        TemplateValue.encryptedStrings[4] = ObscuredTextDecoder.unscramble("", (byte)86, 68);
                        break;
                    }
                    case 1: {
                        TemplateValue.encryptedStrings[0] = SecretTextDecoder.unscramble("", (byte)86, 68);
                        TemplateValue.encryptedStrings[1] = MaskedTextDecoder.decrypt("", (byte)86, 66);
                        TemplateValue.encryptedStrings[2] = PackedTextDecoder.reveal("", (byte)86, 69);
                        TemplateValue.encryptedStrings[3] = LogTextDecoder.restore("", (byte)86, 70);
                        TemplateValue.encryptedStrings[4] = LogTextDecoder.unscramble("", (byte)86, 68);
                        break;
                    }
                    case 2: {
                        TemplateValue.encryptedStrings[0] = ScrambledTextDecoder.reveal("", (byte)86, 69);
                        break;
                    }
                    case 4: {
                        TemplateValue.encryptedStrings[0] = HiddenTextDecoder.reveal("", (byte)86, 69);
                        break;
                    }
                    default:
                        break;
                }
            }
        }
        catch (Throwable throwable) {
            throw TemplateValue.rethrow(throwable);
        }
    }

    // Target of the call sites; found by its name "a".
    private static String a(int n, long l) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long key = l ^ 0x48L ^ 0x6579151F54C40B1FL;
        if (decryptedStrings[n] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            }
            catch (Exception exception) {
                throw new RuntimeException(HexStringDecoder.restore("", (byte)64, 70));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(key >>> 56);
            for (int index = 1; index < 8; index++) {
                keyBytes[index] = (byte)(key << index * 8 >>> 56);
            }
            DESKeySpec keySpec = new DESKeySpec(keyBytes);
            cipher.init(2, secretKeyFactory.generateSecret(keySpec), new IvParameterSpec(new byte[8]));
            TemplateValue.decryptedStrings[n] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[n])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[n];
    }

    @Override
    @Generated
    public String toString() {
        return TemplateValue.prefixText(prefixIndex, prefixKey) + this.getFirst() + TemplateValue.middleText(middleIndex, middleKey ^ middleMask) + this.getSecond() + TemplateValue.suffixText(suffixIndex, suffixKey ^ suffixMask);
    }

    @Generated
    public String getSecond() {
        return this.second;
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    private static String searchText(int n, long l) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(0);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.store(0, CallSiteLinkage.link(TemplateValue.bootstrapHandle(), MethodHandles.lookup(), "", TemplateValue.siteType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.store(0, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.passThrough(throwable);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(1);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.store(1, MethodHandles.lookup().findStatic(TemplateValue.class, "", TemplateValue.bootstrapType()), null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                callSiteLinkage = CallSiteLinkage.store(1, null, CallSiteLinkage.toLinkageError(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.store(1, null, linkageError);
            }
        }
        return (MethodHandle)callSiteLinkage.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType siteType() {
        return MethodType.methodType(String.class, new Class[]{Integer.TYPE, Long.TYPE});
    }

    private static String replacementText(int n, long l) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(2);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.store(2, CallSiteLinkage.link(TemplateValue.bootstrapHandle(), MethodHandles.lookup(), "", TemplateValue.siteType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.store(2, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.passThrough(throwable);
        }
    }

    private static String prefixText(int n, long l) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(3);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.store(3, CallSiteLinkage.link(TemplateValue.bootstrapHandle(), MethodHandles.lookup(), "", TemplateValue.siteType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.store(3, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.passThrough(throwable);
        }
    }

    private static String middleText(int n, long l) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(4);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.store(4, CallSiteLinkage.link(TemplateValue.bootstrapHandle(), MethodHandles.lookup(), "", TemplateValue.siteType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.store(4, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.passThrough(throwable);
        }
    }

    private static String suffixText(int n, long l) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(5);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.store(5, CallSiteLinkage.link(TemplateValue.bootstrapHandle(), MethodHandles.lookup(), "", TemplateValue.siteType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.store(5, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.passThrough(throwable);
        }
    }

    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray(6);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object object, LinkageError linkageError) {
            this.value = object;
            this.error = linkageError;
        }

        static CallSiteLinkage store(int n, Object object, LinkageError linkageError) {
            cells.compareAndSet(n, null, new CallSiteLinkage(object, linkageError));
            return (CallSiteLinkage)cells.get(n);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object link(MethodHandle methodHandle, Object ... arguments) {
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

        static Object linkConstant(MethodHandle methodHandle, Object ... arguments) {
            block4 : {
                try {
                    if (methodHandle.type().parameterCount() < 2) break block4;
                    if (methodHandle.type().parameterType(0) == MethodHandles.Lookup.class) {
                        return MethodHandles.identity((Class)arguments[2]).invoke(methodHandle.invokeWithArguments(arguments));
                    }
                }
                catch (Error error) {
                    throw error;
                }
                catch (Throwable throwable) {
                    throw new BootstrapMethodError(throwable);
                }
            }
            throw new BootstrapMethodError();
        }

        static LinkageError toLinkageError(ReflectiveOperationException target) {
            if (target.getCause() instanceof LinkageError) {
                return (LinkageError)target.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(target.getMessage());
            if (target instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(target.getMessage());
            }
            if (target instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(target.getMessage());
            }
            if (target instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(target.getMessage());
            }
            linkageError.initCause(target.getCause() == null ? target : target.getCause());
            return linkageError;
        }

        static <T extends Throwable> RuntimeException passThrough(Throwable target) throws T {
            throw (T) target;
        }
    }

}
