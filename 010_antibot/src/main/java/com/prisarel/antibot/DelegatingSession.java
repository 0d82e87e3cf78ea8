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
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Generated;

public abstract class DelegatingSession implements ValueProvider, Platform<Object> {

    private static int maskA;

    private static long seedD;

    private static long seedK;

    private static long cipherKey;
    private static long seedH;

    private static int cacheSize;
    private static int encryptedSize;

    static {
        maskA = Integer.reverse(0);
        maskB = Integer.reverse(-1);

        seedD = Long.reverse(1610701844947861911L);
        offsetE = 268435456 >>> 92 | 268435456 << -92;

        seedF = Long.reverse(1610701844947861911L);
        offsetG = 16 >>> 163 | 16 << -163;

        seedH = Long.reverse(1610701844947861911L);
        offsetI = Integer.reverse(-1073741824);

        seedJ = Long.reverse(1466586656872006039L);
        seedK = Long.reverse(144115188075855872L);
        cacheSize = Integer.reverse(536870912);

        encryptedSize = Integer.reverse(536870912);
        decryptedCache = new String[cacheSize];
        encryptedStrings = new String[encryptedSize];
        initStrings();
    }

    // Named "a" because the bootstrap method resolves it by that name.
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long key = seed ^ 64L ^ 0x1ac94f8980f40b20L;
        if (decryptedCache[index] == null) {
            Cipher in;
            SecretKeyFactory keyFactory;
            try {
                in = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                throw new RuntimeException(StringDecoderG.unmask("", (byte) 121, 65));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            in.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decryptedCache[index] = new String(in.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedCache[index];
    }

    private static void initStrings() {
        try {
            cipherKey = -1621026679529252312L;
            long key = cipherKey ^ 0x1ac94f8980f40b20L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            for (int current = 0, n = 1; current < n; ++current) {
                switch (current) {
                    case 0:
            encryptedStrings[0] = MethodDescriptorDecoder.decrypt("", (byte) 54, 67);
            encryptedStrings[1] = DescriptorStrings.restore("", (byte) 54, 70);
            encryptedStrings[2] = MethodDescriptorDecoder.unscramble("", (byte) 54, 68);
            encryptedStrings[3] = StringDecoder10.unscramble("", (byte) 54, 68);
                        break;
                    case 1:
            encryptedStrings[0] = ErrorMessageDecoder.unmask("", (byte) 54, 65);
            encryptedStrings[1] = MessageStrings.decrypt("", (byte) 54, 67);
            encryptedStrings[2] = StringDecoderF2.reveal("", (byte) 54, 69);
            encryptedStrings[3] = StringDecoderTwo.reveal("", (byte) 54, 69);
                        break;
                    case 2:
            encryptedStrings[0] = StringTable.decrypt("", (byte) 54, 67);
                        break;
                    case 4:
            encryptedStrings[0] = StringDecoderG.unscramble("", (byte) 54, 68);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(DelegatingSession.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(MessageStrings.decode("", (byte) 10, 66), DelegatingSession.class.getClassLoader())).asType(type));
        } catch (Exception ex) {
            throw new RuntimeException(ErrorStrings.decrypt("", (byte) 10, 67) + name + DetailStrings.decode("", (byte) 10, 66) + type.toString(), ex);
        }
    }

    private static long seedF;

    protected Platform<?> delegate;

    private static int maskB;

    private static int offsetE;

    private static long seedJ;

    @Override
    public Object lookup(int id) {
        return delegate.lookup(id);
    }

    @Generated
    public DelegatingSession() {
    }

    @Override
    public boolean isEnabled() {
        return delegate.isEnabled();
    }

    @Override
    public PluginCore getDelegate() {
        return delegate.getDelegate();
    }

    @Override
    public <T> T provide() {
        return (T) delegate;
    }

    private static String[] encryptedStrings;

    @Override
    public <T extends DelegatingSession> T getModule() {
        return (T) this;
    }

    @Override
    public TaskScheduler loadConfig(boolean asyncFile) {
        return delegate.loadConfig(asyncFile);
    }

    @Override
    public EncryptedStringHolder getMessenger() {
        return delegate.getMessenger();
    }

    void setDelegate(Platform<?> delegate) {
        this.delegate = delegate;
    }

    @Override
    public String getName2() {
        return delegate.getName2();
    }

    public ProfileSettings[] getItems() {
        return getLogger().getItems();
    }

    @Override
    public void execute(AbstractCheck<?> firstCheck, AbstractCheck<?>... otherChecks) {
        delegate.execute(firstCheck, otherChecks);
    }

    @Override
    public String toString() {
        return delegate.getVersion() + callSite0(maskA & maskB, seedD) + delegate.getName2()
                + (delegate.getRepository() == null ? callSite1(offsetE, seedF)
                        : callSite2(offsetG, seedH) + delegate.getRepository().describe() + callSite3(offsetI, seedJ ^ seedK));
    }

    @Override
    public PacketHandler getLogger() {
        return delegate.getLogger();
    }

    @Override
    public void register(Listener2 listener2, Listener2... listeners) {
        delegate.register(listener2, listeners);
    }

    private static String[] decryptedCache;

    @Override
    public void reload() {
        delegate.reload();
    }

    private static int offsetI;

    @Override
    public DataStore getDataStore() {
        return delegate.getDataStore();
    }

    private static int offsetG;

    @Override
    public PluginInstance getPlugin() {
        return delegate.getPlugin();
    }

    public void onReload() {
    }

    @Override
    public String getVersion() {
        return delegate.getVersion();
    }

    @Override
    public Object getPlugin2() {
        return delegate.getPlugin2();
    }

    @Override
    public File getJarFile() {
        return delegate.getJarFile();
    }

    public void onTick() {
    }

    public void onStart() {
    }

    public void onDisable() {
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // Each call site is linked lazily through the bootstrap method and cached in its own cell.
    private static String callSite0(int offset, long seed) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(offset, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(DelegatingSession.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType siteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String callSite1(int offset, long seed) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(offset, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String callSite2(int offset, long seed) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(offset, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String callSite3(int offset, long seed) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(offset, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static final class Linkage {

        final Object value;

        final LinkageError error;

        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            LinkageError converted = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                converted = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                converted = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                converted = new NoSuchFieldError(thrown.getMessage());
            }
            converted.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return converted;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
