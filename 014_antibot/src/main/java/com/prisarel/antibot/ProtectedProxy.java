package com.prisarel.antibot;

import java.io.File;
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
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Generated;

public class ProtectedProxy implements ValueSupplier, PluginDelegate<Object> {
    private static long keySalt;
    private static int keyMask;
    private static String[] decryptedCache;
    private static int keyOffset;
    private static long keyShift;
    private static long keyPad;
    protected PluginDelegate<?> delegate;
    private static long keyTail;
    private static long cipherKey;
    private static int plainCacheSize;
    private static int keyMix;

    @Override
    public Object lookup(int objectKey) {
        return this.delegate.lookup(objectKey);
    }

    private static int cipherCacheSize;

    @Override
    public String getName2() {
        return this.delegate.getName2();
    }

    @Override
    public String getVersion() {
        return this.delegate.getVersion();
    }

    @Override
    public void reload() {
        this.delegate.reload();
    }

    @Override
    public boolean isEnabled() {
        return this.delegate.isEnabled();
    }

    @Override
    public <T extends ProtectedProxy> T getService() {
        return (T) this;
    }

    private static String[] encryptedStrings;

    @Override
    public PayloadCodec getLogger() {
        return this.delegate.getLogger();
    }

    private static int keyFold;
    private static int keyPart;
    private static int zeroMask = Integer.reverse(0);

    @Override
    public void attachAll(ObjectHandler handler, ObjectHandler... handlers) {
        this.delegate.attachAll(handler, handlers);
    }

    public DataFileNaming[] getHandlers() {
        return this.delegate.getCommandManager().getPlugins();
    }

    @Override
    public File getDataFolder() {
        return this.delegate.getDataFolder();
    }

    @Override
    public Object getPluginInstance() {
        return this.delegate.getPluginInstance();
    }

    @Override
    public <T> T get2() {
        return (T) this.delegate;
    }

    public void onDisable() {
    }

    @Override
    public ConsoleLogger getScheduler() {
        return this.delegate.getScheduler();
    }

    @Generated
    public ProtectedProxy() {
    }

    static {
        ProtectedProxy.keyMask = Integer.reverse(-1);
        keySalt = Long.reverse(-9204108446601188044L);
        keyOffset = Integer.reverse(Integer.MIN_VALUE);
        keyPad = Long.reverse(-9204108446601188044L);
        keyPart = 0x8000 >>> 46 | 0x8000 << -46;
        keyMix = -1 >>> 249 | -1 << ~249 + 1;
        keyShift = Long.reverse(-9204108446601188044L);
        keyFold = 0x3000 >>> 44 | 0x3000 << -44;
        keyTail = Long.reverse(-9204108446601188044L);
        plainCacheSize = Integer.reverse(67108864 << 3);
        cipherCacheSize = (0x1000 >>> 202 | 0x1000 << -202) & ~0;
        decryptedCache = new String[plainCacheSize];
        encryptedStrings = new String[cipherCacheSize];
        initStrings();
    }

    private static void initStrings() {
        try {
            cipherKey = 3222207302665642522L;
            long effectiveKey = cipherKey ^ 0x41ddaed7248f8cc5L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyMaterial = new byte[8];
            keyMaterial[0] = (byte) (effectiveKey >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyMaterial[i] = (byte) (effectiveKey << i * 8 >>> 56);
            }
            SecretKey secretKey = keyFactory.generateSecret(new DESKeySpec(keyMaterial));
            cipher.init(2, secretKey, new IvParameterSpec(new byte[8]));
            for (int s : new int[]{0}) {
                switch (s) {
                    case 0: {
                        ProtectedProxy.encryptedStrings[0] = StringDecoder12.F("", (byte) 59, 70);
                        ProtectedProxy.encryptedStrings[1] = StringDecoder.A("", (byte) 59, 65);
                        ProtectedProxy.encryptedStrings[2] = StringDecoder1.D("", (byte) 59, 68);
                        ProtectedProxy.encryptedStrings[3] = StringDecoder10.D("", (byte) 59, 68);
                        break;
                    }
                    case 1: {
                        ProtectedProxy.encryptedStrings[0] = StringTable.F("", (byte) 59, 70);
                        ProtectedProxy.encryptedStrings[1] = StringDecoder3.F("", (byte) 59, 70);
                        ProtectedProxy.encryptedStrings[2] = StringDecoder.B("", (byte) 59, 66);
                        ProtectedProxy.encryptedStrings[3] = PipelineHelper.D("", (byte) 59, 68);
                        break;
                    }
                    case 2: {
                        ProtectedProxy.encryptedStrings[0] = CipherMessages.C("", (byte) 59, 67);
                        break;
                    }
                    case 4: {
                        ProtectedProxy.encryptedStrings[0] = StringDecoder102.D("", (byte) 59, 68);
                    }
                }
            }
        }
        catch (Throwable throwable) {
            throw rethrowUnchecked(throwable);
        }
    }

    @Override
    public AntiBotCipherText getStorage() {
        return this.delegate.getStorage();
    }

    @Override
    public ChallengeHandler getCommandManager() {
        return this.delegate.getCommandManager();
    }

    @Override
    public String toString() {
        return this.delegate.getName2() + decodeText0(zeroMask & ProtectedProxy.keyMask, ProtectedProxy.keySalt) + this.delegate.getVersion() + (this.delegate.getConfig() == null ? decodeText1(ProtectedProxy.keyOffset, ProtectedProxy.keyPad) : decodeText2(ProtectedProxy.keyPart & ProtectedProxy.keyMix, ProtectedProxy.keyShift) + this.delegate.getConfig().describe() + decodeText3(ProtectedProxy.keyFold, ProtectedProxy.keyTail));
    }

    public void onSave() {
    }

    public void onStart() {
    }

    void setDelegate(PluginDelegate<?> delegate) {
        this.delegate = delegate;
    }

    @Override
    public void attachAllSelected(AbstractBotCheck<?> startUpHandler, AbstractBotCheck<?>... startUpHandlers) {
        this.delegate.attachAllSelected(startUpHandler, startUpHandlers);
    }

    public void onUnload() {
    }

    // Decrypts and caches a string; found by name ("a") from the bootstrap method.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long effectiveKey = key ^ 27L ^ 0x41ddaed7248f8cc5L;
        if (ProtectedProxy.decryptedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            }
            catch (Exception e) {
                throw new RuntimeException(CipherMessages.F("", (byte) 5, 70));
            }
            byte[] keyMaterial = new byte[8];
            keyMaterial[0] = (byte) (effectiveKey >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyMaterial[i] = (byte) (effectiveKey << i * 8 >>> 56);
            }
            SecretKey secretKey = keyFactory.generateSecret(new DESKeySpec(keyMaterial));
            cipher.init(2, secretKey, new IvParameterSpec(new byte[8]));
            ProtectedProxy.decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(ProtectedProxy.encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return ProtectedProxy.decryptedCache[index];
    }

    private static Object bootstrap(MethodHandles.Lookup lookup, String invokedName, MethodType invokedType) {
        try {
            MutableCallSite callSite = new MutableCallSite(lookup.findStatic(ProtectedProxy.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(Descriptor.F("", (byte) 77, 70), ProtectedProxy.class.getClassLoader())).asType(invokedType));
            return callSite;
        }
        catch (Exception e) {
            throw new RuntimeException(Descriptor.B("", (byte) 77, 66) + invokedName + StringDecoder7.F("", (byte) 77, 70) + invokedType.toString(), e);
        }
    }

    @Override
    public TaskScheduler setActive(boolean active) {
        return this.delegate.setActive(active);
    }

    @Override
    public AntiBotConstants getDelegate() {
        return this.delegate.getDelegate();
    }

    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable throwable) throws T {
        throw (T) throwable;
    }

    private static String decodeText0(int index, long key) {
        CallSiteCache callSiteCache = CallSiteCache.cells.get(0);
        if (callSiteCache == null) {
            try {
                callSiteCache = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            }
            catch (LinkageError error) {
                callSiteCache = CallSiteCache.keep(0, null, error);
            }
        }
        try {
            return (String)((CallSite)callSiteCache.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    private static String decodeText1(int index, long key) {
        CallSiteCache callSiteCache = CallSiteCache.cells.get(2);
        if (callSiteCache == null) {
            try {
                callSiteCache = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            }
            catch (LinkageError error) {
                callSiteCache = CallSiteCache.keep(2, null, error);
            }
        }
        try {
            return (String)((CallSite)callSiteCache.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteCache callSiteCache = CallSiteCache.cells.get(1);
        if (callSiteCache == null) {
            try {
                callSiteCache = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(ProtectedProxy.class, "", bootstrapType()), null);
            }
            catch (ReflectiveOperationException error) {
                callSiteCache = CallSiteCache.keep(1, null, CallSiteCache.failure(error));
            }
            catch (LinkageError error) {
                callSiteCache = CallSiteCache.keep(1, null, error);
            }
        }
        return (MethodHandle)callSiteCache.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] argumentTypes = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, argumentTypes);
    }

    private static String decodeText3(int index, long key) {
        CallSiteCache callSiteCache = CallSiteCache.cells.get(4);
        if (callSiteCache == null) {
            try {
                callSiteCache = CallSiteCache.keep(4, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            }
            catch (LinkageError error) {
                callSiteCache = CallSiteCache.keep(4, null, error);
            }
        }
        try {
            return (String)((CallSite)callSiteCache.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    private static MethodType decodeType() {
        Class<?>[] argumentTypes = new Class<?>[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, argumentTypes);
    }

    private static String decodeText2(int index, long key) {
        CallSiteCache callSiteCache = CallSiteCache.cells.get(3);
        if (callSiteCache == null) {
            try {
                callSiteCache = CallSiteCache.keep(3, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            }
            catch (LinkageError error) {
                callSiteCache = CallSiteCache.keep(3, null, error);
            }
        }
        try {
            return (String)((CallSite)callSiteCache.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    private static final class CallSiteCache {
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCache keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new CallSiteCache(value, error));
            return cells.get(index);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle bootstrap, Object ... args) {
            try {
                Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)site).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle bootstrap, Object ... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException error) {
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError)error.getCause();
            }
            LinkageError linkage = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) {
                linkage = new IllegalAccessError(error.getMessage());
            }
            if (error instanceof NoSuchMethodException) {
                linkage = new NoSuchMethodError(error.getMessage());
            }
            if (error instanceof NoSuchFieldException) {
                linkage = new NoSuchFieldError(error.getMessage());
            }
            linkage.initCause(error.getCause() == null ? error : error.getCause());
            return linkage;
        }

        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
