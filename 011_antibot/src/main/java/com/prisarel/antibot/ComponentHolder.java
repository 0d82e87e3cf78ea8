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

public class ComponentHolder implements ProjectDirectory<Object>, MessageSource {

    protected ProjectDirectory<?> delegate;

    @Generated
    public ComponentHolder() {}

    void attach(ProjectDirectory<?> delegate) {
        this.delegate = delegate;
    }

    @Override
    public Object getPlugin() {
        return delegate.getPlugin();
    }

    public void onStart() {}

    public void onStop() {}

    public void onReload() {}

    @Override
    public TaskScheduler getSettings() {
        return delegate.getSettings();
    }

    @Override
    public PluginLogger getStorage() {
        return delegate.getStorage();
    }

    public void getBlockedNames() {}

    public StorageTarget[] getStateArray() {
        return delegate.getStorage().getPlayers();
    }

    @Override
    public <T> T unwrap() {
        return (T) delegate;
    }

    @Override
    public <T extends ComponentHolder> T getService() {
        return (T) this;
    }

    @Override
    public AntiBotBootstrap getBridge() {
        return delegate.getBridge();
    }

    @Override
    public MessageHandler getProtocol() {
        return delegate.getProtocol();
    }

    @Override
    public Object get(int index) {
        return delegate.get(index);
    }

    @Override
    public AntiBotListener getEventBus() {
        return delegate.getEventBus();
    }

    @Override
    public File getDataFolder() {
        return delegate.getDataFolder();
    }

    @Override
    public AntiBotExecutor getScheduler() {
        return delegate.getScheduler();
    }

    @Override
    public void execute() {
        delegate.execute();
    }

    private static int emptyPrefix = 0 >>> 42 | 0 << ~42 + 1;
    private static long longMaskD;
    private static long longMaskF;
    private static int intMaskD;
    private static long longMaskE;
    private static long longMaskB;
    private static int intMaskF;
    private static int intMaskC;
    private static long seedJ;
    private static int timeSeedB;
    private static int intMaskE;
    private static long listSizeHint;
    private static int cacheSize;
    private static int seedO;
    private static long cipherKey;

    // decrypted values, filled lazily by a(int, long)
    private static String[] decodedCache;
    // encrypted Base64 values, filled by reset()
    private static String[] decodedStrings;

    static {
        longMaskD = Long.reverse(-7752608061360121721L);
        longMaskF = Long.reverse(5188146770730811392L);
        intMaskD = (1024 >>> 106 | 1024 << -106) & ~0;
        longMaskE = Long.reverse(-7752608061360121721L);
        longMaskB = Long.reverse(5188146770730811392L);
        intMaskF = Integer.reverse(1073741824);
        intMaskC = Integer.reverse(-1);
        seedJ = Long.reverse(-2564461290629310329L);
        timeSeedB = Integer.reverse(-1073741824);
        intMaskE = (-1 >>> 191 | -1 << ~191 + 1) & ~0;
        listSizeHint = Long.reverse(-2564461290629310329L);
        cacheSize = Integer.reverse(536870912);
        seedO = (16384 >>> 76 | 16384 << ~76 + 1) & ~0;

        decodedCache = new String[cacheSize];
        decodedStrings = new String[seedO];
        reset();
    }
    private static void reset() {

        try {
            cipherKey = -2226128653225519575L;
            long key = cipherKey;
            key ^= 0x1e64261ea53de439L;

            Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8 ; i++) {
                keyBytes[i] = (byte) (key << (i * 8) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

            int i = 0;
            while (i < 1) {
                switch(i) {
                    case 0:
                        decodedStrings[0] = ErrorMessageDecoder.decodeFourth("", (byte) 122, 68);
                        decodedStrings[1] = StringDecoderC2.decodeFirst("", (byte) 122, 65);
                        decodedStrings[2] = StringDecoderD.decodeSecond("", (byte) 122, 66);
                        decodedStrings[3] = StringDecoderC2.decodeFirst("", (byte) 122, 65);
                        break;
                    case 1:
                        decodedStrings[0] = StringDecoderB4.decodeFirst("", (byte) 122, 65);
                        decodedStrings[1] = StringDecoderJ.decodeSixth("", (byte) 122, 70);
                        decodedStrings[2] = StringDecoderB2.decodeFifth("", (byte) 122, 69);
                        decodedStrings[3] = StringDecoderF3.decodeFourth("", (byte) 122, 68);
                        break;
                    case 2:
                        decodedStrings[0] = StringDecoderC2.decodeFourth("", (byte) 122, 68);
                        break;
                    case 4:
                        decodedStrings[0] = ErrorMessageDecoder.decodeThird("", (byte) 122, 67);
                        break;
                }
                i++;
            }
        } catch (Throwable t) {
                throw rethrow(t);
        }
    }

    private static Object bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
        try {
            Class<?> cls = ComponentHolder.class;
            return new MutableCallSite(caller.findStatic(cls, new String(new byte[]{ 97, }, StandardCharsets.UTF_8),
                  MethodType.fromMethodDescriptorString(StringDecoderG.decodeFifth("", (byte) 1, 69), cls.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(StringDecoderF3.decodeFifth("", (byte) 1, 69) + name + StringDecoder6.decodeSixth("", (byte) 1, 70) + type.toString(), e);
        }
    }

    @Override
    public void registerTask(BotCheck handler, BotCheck... handlers) {
        delegate.registerTask(handler, handlers);
    }

    @Override
    public void registerHandler(ChannelCallback<?> command, ChannelCallback<?>... commands) {
        delegate.registerHandler(command, commands);
    }

    @Override
    public String getPrefix() {
        return delegate.getPrefix();
    }

    @Override
    public boolean isEnabled() {
        return delegate.isEnabled();
    }

    @Override
    public String toString() {
        return delegate.getPrefix() + decryptSite0(emptyPrefix, longMaskD ^ longMaskF) + delegate.getVersion() + (delegate.getSessions() == null ? decryptSite1(intMaskD, longMaskE ^ longMaskB) : decryptSite2(intMaskF & intMaskC, seedJ)  + delegate.getSessions().isLoaded() + decryptSite3(timeSeedB & intMaskE, listSizeHint));
    }

    @Override
    public String getVersion() {
        return delegate.getVersion();
    }

    // named "a" because bootstrap looks it up by that name
    private static String a(int id, long nonce) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {

        long key = nonce;
        key ^= 0x12L;
        key ^= 0x1e64261ea53de439L;
        if (decodedCache[id] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringCipherD.decodeSixth("", (byte) 14, 70));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8 ; i++) {
                keyBytes[i] = (byte) (key << (i * 8) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decodedCache[id] = new String(cipher.doFinal(Base64.getDecoder().decode(decodedStrings[id])), StandardCharsets.UTF_8);
        }

        return decodedCache[id];
    }

    // rethrows any throwable unchanged without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable cause) throws T {
        throw (T) cause;
    }

    private static String decryptSite0(int id, long nonce) {
        LinkageCell linked = LinkageCell.cells.get(0);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(0, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, nonce);
        } catch (Throwable t) {
            throw LinkageCell.pass(t);
        }
    }

    private static MethodHandle bootstrapHandle() {
        LinkageCell linked = LinkageCell.cells.get(1);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(1, MethodHandles.lookup().findStatic(ComponentHolder.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException ex) {
                linked = LinkageCell.keep(1, null, LinkageCell.failure(ex));
            } catch (LinkageError error) {
                linked = LinkageCell.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class }; return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decryptType() {
        Class<?>[] parameters = { int.class, long.class }; return MethodType.methodType(String.class, parameters);
    }

    private static String decryptSite1(int id, long nonce) {
        LinkageCell linked = LinkageCell.cells.get(2);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(2, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, nonce);
        } catch (Throwable t) {
            throw LinkageCell.pass(t);
        }
    }

    private static String decryptSite2(int id, long nonce) {
        LinkageCell linked = LinkageCell.cells.get(3);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(3, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, nonce);
        } catch (Throwable t) {
            throw LinkageCell.pass(t);
        }
    }

    private static String decryptSite3(int id, long nonce) {
        LinkageCell linked = LinkageCell.cells.get(4);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(4, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, nonce);
        } catch (Throwable t) {
            throw LinkageCell.pass(t);
        }
    }

    private static final class LinkageCell {

        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(5);

        final Object value;
        final LinkageError error;

        LinkageCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static LinkageCell keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new LinkageCell(value, error));
            return cells.get(index);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) site).getTarget().type().equals((Object) args[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error e) {
                throw e;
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
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError) ex.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                error = new IllegalAccessError(ex.getMessage());
            } else if (ex instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(ex.getMessage());
            } else if (ex instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(ex.getMessage());
            }
            error.initCause(ex.getCause() == null ? ex : ex.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
