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

public abstract class ObfuscatedDelegate implements PluginFacade<Object>, LogBase {

    // site keys for access
    private static int siteMaskB = Integer.reverse(0);
    private static int decryptedCount;
    private static long stringLongB;
    private static int encryptedCount;
    private static long siteKeyA;
    private static String[] encryptedStrings;
    private static int stringSeedA;
    private static int siteMaskA;
    private static long keySeed;
    private static int stringSeedE;
    private static long stringLongD;
    protected PluginFacade<?> delegate;
    private static int stringSeedD;
    private static int stringSeedC;
    private static long stringLongC;
    private static String[] decryptedCache;
    private static int stringSeedB;
    private static long stringLongA;

    static {
        siteMaskA = Integer.reverse(-1);
        siteKeyA = Long.reverse(971759427394528729L);
        stringSeedA = Integer.reverse(Integer.MIN_VALUE);
        stringSeedB = Integer.reverse(-1);
        stringLongA = Long.reverse(971759427394528729L);
        stringSeedC = Integer.reverse(0x40000000);
        stringSeedD = (-1) >>> (79) | (-1) << (-79);
        stringLongB = Long.reverse(971759427394528729L);
        stringSeedE = Integer.reverse(0xc0000000);
        stringLongC = Long.reverse(6304021386201195993L);
        stringLongD = Long.reverse(6485183463413514240L);
        decryptedCount = Integer.reverse(1073741824 >> (1));
        encryptedCount = ((1 << 19) >>> (241) | (1 << 19) << (-241)) & (~0);
        decryptedCache = new String[decryptedCount];
        encryptedStrings = new String[encryptedCount];
        isEnabled();
    }

    @Override
    public String toString() {
        return delegate.getName2()
                + callSite0(siteMaskB & siteMaskA, siteKeyA)
                + delegate.getVersion()
                + (delegate.getConfig3() == null ? callSite1(stringSeedA & stringSeedB, stringLongA)
                : callSite2(stringSeedC & stringSeedD, stringLongB)
                + delegate.getConfig3().describe() + callSite3(stringSeedE, stringLongC ^ stringLongD));
    }

    public void hook() {
    }

    @Override
    public TaskScheduler setEnabled(boolean enabled) {
        return delegate.setEnabled(enabled);
    }

    @Override
    public Object getPlugin() {
        return delegate.getPlugin();
    }

    @Override
    public File getDataFile() {
        return delegate.getDataFile();
    }

    @Override
    public boolean isReady() {
        return delegate.isReady();
    }

    @Override
    public ProtectionConfig getData() {
        return delegate.getData();
    }

    @Override
    public ConnectionController getScheduler() {
        return delegate.getScheduler();
    }

    @Override
    public CallSiteStrings getCore() {
        return delegate.getCore();
    }

    @Override
    public void reload() {
        delegate.reload();
    }

    // looked up by the name "a" in bootstrap
    private static String a(int index, long k) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long key = k ^ 0x5aL ^ (0x71cb00664ae5af13L);
        if (decryptedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(ConfigTextLookup.unscramble("", (byte) 0x79, 0x44));
            }
            byte[] buf = new byte[8];
            buf[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; ++i) buf[i] = (byte) (key << (i * 8) >>> 56);
            SecretKey secretKey = keyFactory.generateSecret(new DESKeySpec(buf));
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(new byte[8]));
            decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedCache[index];
    }

    public void flush() {
    }

    public void reset() {
    }

    @Override
    public <T> T getDelegate() {
        return (T) this.delegate;
    }

    @Generated
    public ObfuscatedDelegate() {
    }

    @Override
    public String getName2() {
        return delegate.getName2();
    }

    @Override
    public Object getOption(int id) {
        return delegate.getOption(id);
    }

    public void verify() {
    }

    @Override
    public void registerHandlers(AbstractTextLookup<?> h1, AbstractTextLookup<?>... handlers) {
        delegate.registerHandlers(h1, handlers);
    }

    void setDelegate(PluginFacade<?> delegate) {
        this.delegate = delegate;
    }

    @Override
    public String getVersion() {
        return delegate.getVersion();
    }

    @Override
    public void attachAll(PlayerHandle info, PlayerHandle... infos) {
        delegate.attachAll(info, infos);
    }

    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType descriptor) {
        try {
            Class<?> cls = ObfuscatedDelegate.class;
            MethodType resolveType = MethodType
                    .fromMethodDescriptorString(DescriptorDecoder.resolve("", (byte) 0x1F, 0x46), cls.getClassLoader());
            return new MutableCallSite(lookup.findStatic(cls, new String(new byte[]{0x61}, StandardCharsets.UTF_8), resolveType)
                    .asType(descriptor));
        } catch (Exception e) {
            throw new RuntimeException(ReflectionUtil.reveal("", (byte) 0x1F, 0x45) + name + KeyedTextDecoder.decode("", (byte) 0x1F, 0x41) + descriptor.toString(), e);
        }
    }

    @Override
    public JsonFrameCodec getLogger() {
        return delegate.getLogger();
    }

    private static void isEnabled() {
        try {
            keySeed = -7230741204814119190L;
            long seed = keySeed;
            seed ^= (0x71cb00664ae5af13L);
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, java.nio.charset.StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, java.nio.charset.StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];

            keyBytes[0] = (byte) (seed >>> 56);
            for (int i = 1; i < 8; i++) keyBytes[i] = (byte) (seed << (i * 8) >>> 56);

            SecretKey secretKey = keyFactory.generateSecret(new DESKeySpec(keyBytes));
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(new byte[8]));

            int loops = 1;
            for (int i = 0; i < loops; i++) {
                switch (i) {
                    case (0): {
                        encryptedStrings[0] = StringDecoderC3.resolve("", (byte) 0x66, 0x46);
                        encryptedStrings[1] = MethodTypeDecoder.decrypt("", (byte) 0x66, 0x42);
                        encryptedStrings[2] = ChannelStringsH.reveal("", (byte) 0x66, 0x45);
                        encryptedStrings[3] = ErrorMessageDecoder.resolve("", (byte) 0x66, 0x46);
                        break;
                    }
                    case (1): {
                        encryptedStrings[0] = CipherUtil.reveal("", (byte) 0x66, 0x45);
                        encryptedStrings[1] = MessageSender.decrypt("", (byte) 0x66, 0x42);
                        encryptedStrings[2] = StringDecoderG.unmask("", (byte) 0x66, 0x43);
                        encryptedStrings[3] = ChannelStringsF.resolve("", (byte) 0x66, 0x46);
                        break;
                    }
                    case (2): {
                        encryptedStrings[0] = ChannelStringsH.decrypt("", (byte) 0x66, 0x42);
                        break;
                    }
                    case (4): {
                        encryptedStrings[0] = ChannelStringsA.unmask("", (byte) 0x66, 0x43);
                        break;
                    }
                }
            }
        } catch (Throwable ignored) {
            throw rethrowUnchecked(ignored);
        }
    }

    @Override
    public <T extends ObfuscatedDelegate> T getCachedData() {
        return (T) this;
    }

    @Override
    public AntiBotLogger getSettings() {
        return delegate.getSettings();
    }

    public DataFileSource[] getModules() {
        return getScheduler().getListeners();
    }

    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t) throws T {
        throw (T) t;
    }

    private static String callSite0(int arg0, long arg1) {
        CallSiteCache linked = CallSiteCache.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteCache
                        .keep(0, CallSiteCache.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()),
                                null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable ignored) {
            throw CallSiteCache.rethrowUnchecked(ignored);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteCache linked = CallSiteCache.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteCache
                        .keep(1, MethodHandles.lookup()
                                        .findStatic(ObfuscatedDelegate.class, "", bootstrapType()),
                                null);
            } catch (ReflectiveOperationException exc) {
                linked = CallSiteCache.keep(1, null, CallSiteCache.toLinkageError(exc));
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType callSiteType() {
        Class<?>[] parameters = new Class<?>[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, parameters);
    }

    private static String callSite1(int arg0, long arg1) {
        CallSiteCache linked = CallSiteCache.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteCache
                        .keep(2, CallSiteCache.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()),
                                null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable ignored) {
            throw CallSiteCache.rethrowUnchecked(ignored);
        }
    }

    private static String callSite2(int arg0, long arg1) {
        CallSiteCache linked = CallSiteCache.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteCache
                        .keep(3, CallSiteCache.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()),
                                null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable ignored) {
            throw CallSiteCache.rethrowUnchecked(ignored);
        }
    }

    private static String callSite3(int arg0, long arg1) {
        CallSiteCache linked = CallSiteCache.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteCache
                        .keep(4, CallSiteCache.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()),
                                null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable ignored) {
            throw CallSiteCache.rethrowUnchecked(ignored);
        }
    }

    private static final class CallSiteCache {

        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError linkError) {
            this.value = value;
            error = linkError;
        }

        static CallSiteCache keep(int index, Object value, LinkageError linkError) {
            cells.compareAndSet(index, null, new CallSiteCache(value, linkError));
            return cells.get(index);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object linkSite(MethodHandle handle, Object... args) {
            try {
                Object result = handle.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }

                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }

                return result;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object linkConstant(MethodHandle handle, Object... args) {
            try {
                if (handle.type().parameterCount() >= 2
                        && handle.type().parameterType(0) == MethodHandles.Lookup.class) {
                    Class<?> target = (Class<?>) args[2];
                    MethodHandle identity = MethodHandles.identity(target);
                    Object result = handle.invokeWithArguments(args);
                    return identity.invoke(result);
                }

                throw new BootstrapMethodError();
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError toLinkageError(ReflectiveOperationException exc) {
            if (exc.getCause() instanceof LinkageError) {
                return (LinkageError) exc.getCause();
            }

            LinkageError err = new IncompatibleClassChangeError(exc.getMessage());
            if (exc instanceof IllegalAccessException) {
                err = new IllegalAccessError(exc.getMessage());
            }

            if (exc instanceof NoSuchMethodException) {
                err = new NoSuchMethodError(exc.getMessage());
            }

            if (exc instanceof NoSuchFieldException) {
                err = new NoSuchFieldError(exc.getMessage());
            }

            err.initCause(exc.getCause() == null ? exc : exc.getCause());
            return err;
        }

        static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t) throws T {
            throw (T) t;
        }
    }
}
